/*
 * Base for a picture that subclasses can decode, render as thumbnails, export and describe with
 * statistics. This class holds only the decode and display indices, which are -1 until set, and
 * the decoded flag that isDecoded reports. Subclasses supply decoding, image data and all text and
 * size queries.
 */
package data;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

public abstract class Picture {
	
	protected int decodeIndex = -1;
	protected int displayIndex = -1;
	protected boolean decoded, decodable;

	/**
	 * Sample planes are indexed as [plane][row][column]; Util.getImg reads arrays of this shape
	 * with chroma planes at half resolution.
	 */
	public short[][][] yuv;

	public abstract void decode(ProgressHandler h, boolean on)
			throws IOException, ParseException;

	public boolean isDecoded() {
		return decoded;
	}
	
	public abstract boolean isDecodable();
	public abstract BufferedImage getRGBThumbnail(int width, int height);
	public abstract void clear(boolean complete);
	public abstract short[][][] getImgData(int maxmemory);
	public abstract void writeImage(OutputStream os) throws IOException;
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract List<Stat> getStats(boolean relativeValues, boolean bits);
	public abstract int getCompressedSizeInBits();
	public abstract String getThumbnailTopText();
	public abstract String getThumbnailBottomText();
	public int getDecodeIndex() {
		return decodeIndex;
	}

	public int getDisplayIndex() {
		return displayIndex;
	}

	public void setDisplayIndex(int displayIndex) {
		this.displayIndex = displayIndex;
	}
	public abstract String getStatText();
}
