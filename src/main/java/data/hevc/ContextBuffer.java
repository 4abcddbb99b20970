/*
 * Turns per-context init values and the slice QP into context states, each stored as a state index
 * shifted left one bit with the most probable symbol in the low bit; load replaces the states with
 * a copy.
 */
package data.hevc;

import data.Util;

public class ContextBuffer{

	int[] states;
		
	public void init(int SliceQpY, int[] initvalues) {
		states = new int[initvalues.length];
		for(int i=0; i< states.length; i++) {
			if(initvalues[i]<0) states[i] = -1;
			else {
				// For example, init value 154 gives m=0 and n=64, so preCtxState is 64, mps
				// becomes 1 and the stored state is 1.
				int m = 5*(initvalues[i]>>4)-45;
				int n = ((initvalues[i]&15)<<3)-16;
				int preCtxState = Util.clip((m*Util.clip(SliceQpY, 0, 51)>>4)+n, 1, 126);
				int mps = 0;
				if(preCtxState >= 64) {
					preCtxState-=64;
					mps=1;
				} else {
					preCtxState = 63-preCtxState;
				}
				states[i] = preCtxState << 1;
				if(mps!=0) states[i]++;
			}
		}
	}
	public int getSize() {
		return states.length;
	}
	public void load(int[] contexts) {
		states = contexts.clone();
	}
}
