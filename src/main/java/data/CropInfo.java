/*
 * Immutable holder of the four crop margins of a picture; the no-argument constructor means no
 * cropping, with every margin set to zero.
 */
package data;

/**
 * Stores picture crop parameters
 *
 */
public class CropInfo {
	
	private final int cropLeft, cropRight, cropTop, cropBottom;

	public CropInfo(int cropLeft, int cropRight, int cropTop, int cropBottom) {
		this.cropLeft = cropLeft;
		this.cropRight = cropRight;
		this.cropTop = cropTop;
		this.cropBottom = cropBottom;
	}
	
	public CropInfo() {
		this(0,0,0,0);
	}

	public int getCropLeft() {
		return cropLeft;
	}
	public int getCropRight() {
		return cropRight;
	}
	public int getCropTop() {
		return cropTop;
	}
	public int getCropBottom() {
		return cropBottom;
	}
}
