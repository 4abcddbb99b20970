/*
 * Plain mutable holder of six int fields, with no methods.
 */
package data.vp9;

public class InterPredInfo {
	public int sx;
	public int sy;
	public int phaseX;
	public int phaseY;
	public int maxX;
	public int maxY;
}
