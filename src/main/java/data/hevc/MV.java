package data.hevc;

import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * Motion vector for one reference list. It also records the MVD syntax elements parsed into it.
 */
public class MV extends SyntaxElementList {
	/** POC of reference frame, -1 if frame not available */
	public int refPoc = -1;
	/** x component of motion vector */
	public int x = 0;
	/** y component of motion vector */
	public int y = 0;
	/** x difference (MVD) (element of mvp = dx+x, dx=0 for MERGE) */
	public int dx = 0;
	/** y difference (MVD) (element of mvp = dy+y, dy=0 for MERGE) */
	public int dy = 0;
	/** reference index to refer to the right reflist,
	 * -1 if MV not available (intra mode) */
	public int refIdx = -1;
	/** AMVP Index */
	public int amvpIdx = -1;
	/** true if used refIdx refers to a long term reference frame */
	public boolean isLongTerm = false;

	public MV() {
		super(true);
	}

	/**
	 * Constructor for MV class for easy generating all parameters.
	 * No reference to SE elements
	 * @param refPoc POC of the reference frame
	 * @param x MV x component
	 * @param y MV y component
	 * @param refIdx Reference index
	 * @param isLongTerm true if the reference is a long term reference frame
	 */
	public MV(int refPoc, int x, int y, int refIdx, boolean isLongTerm) {
		super(true);
		this.refPoc = refPoc;
		this.x = x;
		this.y = y;
		this.refIdx = refIdx;
		this.isLongTerm = isLongTerm;
	}

	/**
	 * Parses the mvd for this MV into dx and dy (previous mvd values are overwritten).
	 * This does not set refIdx; this has to be done at the syntax level
	 * @param decoder The CABACDecoder
	 * @throws IOException IOException
	 * @throws ParseException ParseException
	 */
	public void parseMVD(CABACDecoder decoder) throws IOException, ParseException {
		// The read order follows the bitstream: both greater0 flags, then greater1 for each
		// nonzero component, then remainder and sign for x and then for y. Example: greater0=1,
		// greater1=1, minus2=3, sign=1 gives dx=-(2+3)=-5.
		boolean[] abs_mvd_greater0 = new boolean[2];
		boolean[] abs_mvd_greater1 = new boolean[2];
		int[] abs_mvd_minus2 = new int[2];
		boolean[] mvd_sign = new boolean[2];

		// Reset first because each magnitude is built by increments. A component whose greater0
		// flag is 0 stays 0 and reads no greater1, remainder or sign.
		dx = 0; dy = 0;
		addSE(decoder.getInfo(), abs_mvd_greater0[0]=
			decoder.readMVDGtXFlag(0), "abs_mvd_greater0_flag[0]");
		if (abs_mvd_greater0[0]) dx++;
		addSE(decoder.getInfo(), abs_mvd_greater0[1]=
			decoder.readMVDGtXFlag(0), "abs_mvd_greater0_flag[1]");
		if (abs_mvd_greater0[1]) dy++;
		if (dx > 0) {
			addSE(decoder.getInfo(), abs_mvd_greater1[0]=
				decoder.readMVDGtXFlag(1), "abs_mvd_greater1_flag[0]");
			if (abs_mvd_greater1[0]) dx++;
		}
		if (dy > 0) {
			addSE(decoder.getInfo(), abs_mvd_greater1[1]=
				decoder.readMVDGtXFlag(1), "abs_mvd_greater1_flag[1]");
			if (abs_mvd_greater1[1]) dy++;
		}
		if (dx > 0) {
			if (dx > 1) {
				addSE(decoder.getInfo(), abs_mvd_minus2[0]=
					decoder.readMVDRem(), "abs_mvd_minus2[0]");
				dx+=abs_mvd_minus2[0];
			}
			addSE(decoder.getInfo(), mvd_sign[0] = decoder.readMVDSign(), "mvd_sign_flag[0]");
			if (mvd_sign[0]) dx = -dx;
		}
		if (dy > 0) {
			if (dy > 1) {
				addSE(decoder.getInfo(), abs_mvd_minus2[1]=
					decoder.readMVDRem(), "abs_mvd_minus2[1]");
				dy+=abs_mvd_minus2[1];
			}
			addSE(decoder.getInfo(), mvd_sign[1] = decoder.readMVDSign(), "mvd_sign_flag[1]");
			if (mvd_sign[1]) dy = -dy;
		}
	}

	/**
	 * Compares only x, y and refIdx. refPoc, dx, dy, amvpIdx and isLongTerm are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MV)
			return (this.x == ((MV) o).x &&
					this.y == ((MV) o).y &&
					this.refIdx == ((MV) o).refIdx);
		else
			return false;
	}

	@Override
	public String toString() {
		return (this.x + "," + this.y +"=>" + this.refIdx);
	}
}
