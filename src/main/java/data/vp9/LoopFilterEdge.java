/*
 * Snapshot of one filtered line: filter type, level, direction, position, plane c, and its 16
 * samples copied, each narrowed to its low 8 bits.
 */
package data.vp9;

public class LoopFilterEdge {

	public final int type;
	public final int level;
	public final int x;
	public final int y;
	public final int c;
	public final boolean vert;
	public final byte[] input;
	
	public LoopFilterEdge(int type, int level, boolean vert, int[] pels, int x, int y, int c) {
		this.type = type;
		this.level = level;
		this.vert = vert;
		this.input = new byte[16];
		this.x = x;
		this.y = y;
		this.c = c;
		for (int i = 0; i < 16; i++)
			input[i] = (byte)pels[i];
	}
	
}
