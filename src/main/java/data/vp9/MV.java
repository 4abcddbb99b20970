/*
 * Motion vector components plus a reference index defaulting to -1. equals compares only x and y
 * and ignores ref; toString names ref 1..3 as L, G and A, and a negative ref as Error.
 */
package data.vp9;

import data.Util;

/**
 * A motion vector with a reference frame index
 */

public class MV {
	public int x = 0, y = 0, ref = -1;
	
	public MV(final int x, final int y, final int ref) {
		this.x = x;
		this.y = y;
		this.ref = ref;
	}
	
	public MV() {}
	
	@Override
	public boolean equals(Object m) {
		if (m instanceof MV) {
			MV mv = (MV) m;
			return(mv.x == x && mv.y == y);
		}
		return(false);
	}
	
	@Override
	public String toString() {
		final String[] refNames = {"Error", "L", "G", "A"};
		return(Util.f16(x) + "," + Util.f16(y) + "=>" + (ref < 0 ? refNames[0] : refNames[ref]));
	}
}
