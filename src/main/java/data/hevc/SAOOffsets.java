/*
 * Holds one CTB's SAO parameters and formats them as text. One type is kept for luma and one is
 * shared by both chroma components, while band positions and the four offsets are kept per
 * component index 0 to 2. copy produces an instance with its own arrays.
 */
package data.hevc;

import data.Util;

/**
 * SAO information for a CTB
 * 7.3.8.3
 *
 */
public class SAOOffsets {

	/**
	 * These type codes are the values SAOFilter compares against: 1 to 4 are edge directions and 5
	 * is band.
	 */
	public static final int NO_OPERATION = 0;
	public static final int EDGE_0DEG = 1;
	public static final int EDGE_90DEG = 2;
	public static final int EDGE_135DEG = 3;
	public static final int EDGE_45DEG = 4;
	public static final int BAND = 5;
	
	public int type_luma = NO_OPERATION;
	public int type_chroma = NO_OPERATION;
	public int[] bandPos = new int[] {0, 0, 0};
	public int[][] offsets = new int[][]{{0,0,0,0},{0,0,0,0},{0,0,0,0}};
	public boolean mergeLeft = false;
	public boolean mergeUp = false;
	
	public String getName(boolean longName, boolean chroma) {
		// Band has no separate short form, and a type outside 0 to 5 yields "Error!".
		switch (chroma ? type_chroma : type_luma) {
		case NO_OPERATION: return longName ? "No Operation" : "NOP";
		case EDGE_0DEG   : return longName ? "0-Degree Edge" : "0D";
		case EDGE_90DEG  : return longName ? "90-Degree Edge" : "90D";
		case EDGE_135DEG : return longName ? "135-Degree Edge" : "135D";
		case EDGE_45DEG  : return longName ? "45-Degree Edge" : "45D";
		case BAND        : return "Band";
		}
		return "Error!";
	}
	
	public String getOffsetsString(boolean longName, int cIdx) {
		// Chroma components 1 and 2 read the shared chroma type but their own offsets and band
		// position.
		int type = cIdx > 0 ? type_chroma : type_luma;
		
		if (type == BAND) {
			return (longName ? "Position = " : "Pos:") +
					Util.f(bandPos[cIdx]) +
					" ( " + Util.fs(offsets[cIdx][0]) +
					", " + Util.fs(offsets[cIdx][1]) +
					", " + Util.fs(offsets[cIdx][2]) +
					", " + Util.fs(offsets[cIdx][3]) +
					" )";
		} else if (type == NO_OPERATION) {
			// No operation prints nothing; edge types print the four offsets without a position.
			return "";
		} else {
			return "( " + Util.fs(offsets[cIdx][0]) +
					", " + Util.fs(offsets[cIdx][1]) +
					", " + Util.fs(offsets[cIdx][2]) +
					", " + Util.fs(offsets[cIdx][3]) +
					" )";
		}
	}

	public SAOOffsets copy() {
		// The new instance allocates fresh arrays and values are copied element by element, so
		// later edits to either object do not affect the other.
		SAOOffsets copy = new SAOOffsets();
		copy.type_luma = type_luma;
		copy.type_chroma = type_chroma;
		copy.bandPos[0] = bandPos[0];
		copy.bandPos[1] = bandPos[1];
		copy.bandPos[2] = bandPos[2];
		copy.offsets[0][0] = offsets[0][0];copy.offsets[0][1] = offsets[0][1];copy.offsets[0][2] = offsets[0][2];copy.offsets[0][3] = offsets[0][3];
		copy.offsets[1][0] = offsets[1][0];copy.offsets[1][1] = offsets[1][1];copy.offsets[1][2] = offsets[1][2];copy.offsets[1][3] = offsets[1][3];
		copy.offsets[2][0] = offsets[2][0];copy.offsets[2][1] = offsets[2][1];copy.offsets[2][2] = offsets[2][2];copy.offsets[2][3] = offsets[2][3];
		return copy;
	}
}
