/*
 * Shows the JVM's heap use as "used / total / max" in megabytes in a centered label, coloured
 * green, orange or red by how full the heap is. A timer samples Runtime after a half-second delay
 * and then every two seconds, keeps the fill ratio and text in fields, and hands the label update
 * to the Swing event thread. Calling stop() cancels the timer for good.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MemoryInfoPanel extends JPanel {
	private JLabel memLabel;
	private final Timer timer;
	
	private static final Color MEM_GREEN = new Color(20, 160, 20);
	private static final Color MEM_ORANGE = new Color(210, 120, 20);
	private static final Color MEM_RED = new Color(160, 20, 20);
	private double ratio = 0;
	private String memString = "";
	
	public MemoryInfoPanel() {
		setLayout(new BorderLayout(0, 0));
		
		memLabel = new JLabel("0 / 0 / 0");
		memLabel.setHorizontalAlignment(SwingConstants.CENTER);
		memLabel.setToolTipText("Used / Total / Heap Max");
		add(memLabel);
		setPreferredSize(new Dimension(180, 20));
		
		JSeparator separator = new JSeparator();
		separator.setOrientation(SwingConstants.VERTICAL);
		add(separator, BorderLayout.WEST);
		
		// The true argument makes the timer thread a daemon, so it alone does not keep the JVM
		// running.
		timer = new java.util.Timer(true);
		
		// Timer task to update the information in the memLabel.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long free = Runtime.getRuntime().freeMemory();
				long total =  Runtime.getRuntime().totalMemory();
				long max =  Runtime.getRuntime().maxMemory();
				// Ratio is measured against max, not total: for example, 600MB used of a 1000MB
				// max gives 0.6, which paints orange.
				long used = total - free;
				ratio = ((double)used) / ((double)max);
				// Shifting right by 20 divides bytes by 1,048,576, truncating to whole megabytes.
				memString = String.format("%dMB / %dMB / %dMB",
						used >> 20, total >> 20, max >> 20);
				
				// The timer runs on its own thread, so the label change is queued onto the Swing
				// event thread.
				SwingUtilities.invokeLater(new Runnable() {					
					@Override
					public void run() {
						if(ratio < 0.5) memLabel.setForeground(MEM_GREEN);
						else if(ratio < 0.75) memLabel.setForeground(MEM_ORANGE);
						else memLabel.setForeground(MEM_RED);
						memLabel.setText(memString);
					}
				});
			}
		}, 500, 2000);
	}
	
	/**
	 * Stops this timer task from running.
	 */
	public void stop() {
		timer.cancel();
	}
}
