/*
 * Immutable picture width and height, luma and chroma bit depths, and crop margins; the
 * constructor takes width before height.
 */
package data;

/**
 * Stores image size parameters
 *
 */
public class PicSize {
	public final int h,w,bdLuma,bdChroma;
	public final CropInfo ci;
	public PicSize(int w, int h, int bdLuma, int bdChroma, CropInfo ci) {
		this.h = h;
		this.w = w;
		this.bdLuma = bdLuma;
		this.bdChroma = bdChroma;
		this.ci = ci;
	}
}
