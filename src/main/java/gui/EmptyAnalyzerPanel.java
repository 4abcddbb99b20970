/*
 * Stands in as the analyzer panel when no file is open. A SpringLayout pins a bundled image 5
 * pixels from the top-left corner and a fixed version label 5 pixels from the bottom-right corner.
 * Every interface method is empty or returns zero or null, so callers get no modes, mode number 0,
 * no picture and no crop info, and load requests are ignored.
 */
package gui;

import data.CropInfo;
import data.Picture;
import data.YUVFile;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

@SuppressWarnings("serial")
// This class provides a placeholder panel for display when no file is opened
public class EmptyAnalyzerPanel extends AbstractAnalyzerPanel {
	private JLabel versionLabel;
	
	public EmptyAnalyzerPanel(AnalyzerGUI a) {
		super(a);
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);
		
		JLabel imageLabel = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(AnalyzerGUI.class.getResource("/img/initial.png"))));
		layout.putConstraint(SpringLayout.NORTH, imageLabel, 5, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, imageLabel, 5, SpringLayout.WEST, this);
		this.add(imageLabel);
		
		versionLabel = new JLabel("Version 1.0.0");
		// Negative offsets against the SOUTH and EAST edges keep the label's bottom-right corner 5
		// pixels inside the panel, and it moves with that corner when the panel is resized.
		layout.putConstraint(SpringLayout.SOUTH, versionLabel, -5, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.EAST, versionLabel, -5, SpringLayout.EAST, this);
		this.add(versionLabel);
	}
	
	// Mostly empty functions as this is just a placeholder display panel
	public void loadYUV(YUVFile yuv) { }
	public void setMode(int mode) { }
	/**
	 * With zero modes reported, getModeName returning null is never meant to be reached through a
	 * valid mode number.
	 */
	public int getNumModes() { return 0; }
	public String getModeName(int mode) { return null; }
	public int getYUVModeNum() { return 0; }
	public CropInfo getCropInfo() { return null; }
	public Picture getCurrentPic() { return null; }
	public void loadBitstream(File selectedFile) { }
	public void exit() { }
	public int getStartupMode() { return 0; }
	public void radixChanged() { }
	public void setFullScreen(boolean fullScreenMode) { }
	public void updateUIWithPixelPos(int xPos, int yPos) { }
}
