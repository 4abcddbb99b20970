package gui;

import data.Picture;
import data.Stat;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class StatsPanel extends JPanel {
	private PieChartPanel pieChartPanel;
	private JTextArea statsTextArea;
	private JPanel panel;
	private JComboBox<Stat> statComboBox;
	private JPanel comboPanel;
	private JCheckBox chckbxNormalize;
	
	private Picture pic;

	private JSplitPane splitPane;
	
	private int statIdx = 0; // Current stat idx.
	/**
	 * Set just before setStats so the combo listener keeps the zoom. The listener clears it.
	 */
	private boolean normalizing = false; // Basically, normalizing was checked while the stats are already shown. Hack to clean current state up.
	private boolean noActions = false;

	public StatsPanel() {
		setLayout(new BorderLayout(0, 0));

		splitPane = new JSplitPane();
		splitPane.setResizeWeight(0.3);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		
		// Don't use the arrows for 'moving' the splitter, only use them
		// for the actual text scrolling.
		SwingUtilities.replaceUIInputMap(splitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
		
		JScrollPane scrollPane = new JScrollPane();
		splitPane.setLeftComponent(scrollPane);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		statsTextArea = new JTextArea();
		statsTextArea.setEditable(false);
		statsTextArea.setRows(10);
		statsTextArea.setFont(GUITools.WORKSPACE_TEXT_FONT);
		scrollPane.setViewportView(statsTextArea);
		
		panel = new JPanel();
		splitPane.setRightComponent(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		pieChartPanel = new PieChartPanel();
		panel.add(pieChartPanel);
		
		comboPanel = new JPanel();
		panel.add(comboPanel, BorderLayout.NORTH);
		GridBagLayout gbl_comboPanel = new GridBagLayout();
		comboPanel.setLayout(gbl_comboPanel);
		
		chckbxNormalize = new JCheckBox("Normalize");
		chckbxNormalize.setToolTipText("Weight stats by area");
		chckbxNormalize.setSelected(true);
		// Rebuild the stats data with normalization enabled / disabled.
		chckbxNormalize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Without a picture there is nothing to rebuild.
				if(pic == null) return;
				normalizing = true;
				setStats(pic.getStats(chckbxNormalize.isSelected(), false));
			}
		});
		GridBagConstraints gbc_chckbxNormalize = new GridBagConstraints();
		gbc_chckbxNormalize.anchor = GridBagConstraints.NORTHWEST;
		gbc_chckbxNormalize.gridx = 0;
		gbc_chckbxNormalize.gridy = 0;
		comboPanel.add(chckbxNormalize, gbc_chckbxNormalize);
		
		statComboBox = new JComboBox<Stat>();
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.weightx = 1.0;
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.anchor = GridBagConstraints.WEST;
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 0;
		comboPanel.add(statComboBox, gbc_comboBox);
		statComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if(noActions) return;
				Stat stat = (Stat)statComboBox.getSelectedItem();
				
				// Index 0 is the placeholder. Picking it leaves statIdx alone, so the last real
				// choice is restored on the next setStats.
				if(statComboBox.getSelectedIndex() > 0) {
					statIdx = statComboBox.getSelectedIndex();
				}
				pieChartPanel.setStat(stat);
				
				// Reset zoom and position.
				// Exception: The statistics were rebuilt because of a normalize
				// option change. Don't reset zoom then.
				if(!normalizing)
					pieChartPanel.resetZoom();
				normalizing = false;
				
				// Disable the normalize option if the current stat
				// isn't normalizable.
				if(stat != null)
					chckbxNormalize.setEnabled(stat.isNormalizable());
			}
		});
		// Don't allow the scrollpane below to change the front stats.
		SwingUtilities.replaceUIInputMap(statComboBox, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);		
	}

	/**
	 * null only detaches the picture. The shown stats and text stay until clear().
	 */
	public void setPic(Picture pic) {
		this.pic = pic;
		if(pic == null) return;
		setStats(pic.getStats(chckbxNormalize.isSelected(), false));
		statsTextArea.setText(pic.getStatText());
		statsTextArea.setCaretPosition(0); // Scroll to top.
	}
	
	private void setStats(List<Stat> stats) {
		// removeAllItems and addItem fire combo events. noActions keeps the listener from reacting
		// to them.
		noActions = true;
		
		statComboBox.removeAllItems();
		// The placeholder keeps real stats at indices 1 and up.
		statComboBox.addItem(new Stat("Select a statistic...", false));
		if(stats == null) {
			noActions = false;
			return;
		}
		for(Stat stat : stats)
			statComboBox.addItem(stat);
		
		noActions = false;
		
		// Small hack to prevent selecting all stats successively.
		if(stats.size() >= statIdx)
			statComboBox.setSelectedIndex(statIdx);
		else {
			statComboBox.setSelectedIndex(0);
			statIdx = 0;
		}
	}

	/**
	 * Removes all statistics shown.
	 */
	public void clear() {
		// statIdx is kept, so the next picture reopens the same stat.
		statsTextArea.setText("");
		statComboBox.removeAllItems();
		
	}
}
