/*
 * Declares what each main-window panel for one input type must offer: loading a YUV file or a
 * bitstream, switching among numbered display modes, reporting the current picture and crop,
 * reacting to radix, full-screen and pixel-position changes, and exiting through Exitable. Every
 * panel keeps the AnalyzerGUI passed to its constructor.
 */
package gui;

import data.CropInfo;
import data.Picture;
import data.SimPixYUV;
import data.YUVFile;

import java.io.File;

import javax.swing.JPanel;

import utils.Exitable;

@SuppressWarnings("serial")
// This class provides a common panel to display each input type within
public abstract class AbstractAnalyzerPanel extends JPanel implements Exitable {
	protected AnalyzerGUI gui;
	
	public AbstractAnalyzerPanel(AnalyzerGUI a) {
		gui = a;
	}
	
	public abstract void loadYUV(YUVFile yuv);
	public abstract void setMode(int mode);
	public abstract int getNumModes();
	public abstract String getModeName(int mode);
	public abstract int getYUVModeNum();
	public abstract int getStartupMode();
	public abstract Picture getCurrentPic();
	public abstract CropInfo getCropInfo();
	public abstract void loadBitstream(File selectedFile);
	public abstract void radixChanged();
	public abstract void setFullScreen(boolean fullScreenMode);
	public abstract void updateUIWithPixelPos(int xPos, int yPos);
	/**
	 * Defaults to doing nothing, so only panels that use the format need to override it.
	 */
	public void setSimPix(SimPixYUV simPixFormat) { }
}
