package data.hevc;

import data.Util;

/**
 * Candidate motion vector predictor with its origin (predType). When scaled, it also keeps the
 * values from before scaling.
 */
public class MVPred {
	public static final int TYPE_SPATIAL_A0 = 0;
	public static final int TYPE_SPATIAL_A1 = 1;
	public static final int TYPE_SPATIAL_B0 = 2;
	public static final int TYPE_SPATIAL_B1 = 3;
	public static final int TYPE_SPATIAL_B2 = 4;
	public static final int TYPE_TEMPORAL = 5;
	public static final int TYPE_TEMPORAL_ALT = 6;
	public static final int TYPE_COMBINED = 7;
	public static final int TYPE_ZERO = 8;

	/**
	 * Shared instance, so scaling or editing it changes it for every user.
	 */
	public static final MVPred defaultPredictor
		= new MVPred(0,0,0,-1, -1, TYPE_ZERO);
	
	/**
	 * x component of motion vector prediction (maybe scaled)
	 */
	public int x;
	
	/**
	 * y component of motion vector prediction (maybe scaled)
	 */
	public int y;
	
	/**
	 * refIdx for AMVP -> refIdx of the mv that predicted from
	 */
	public int refIdx;
	
	/**
	 * POC of the picture the predictor was taken from, used for scaling
	 */
	public int predPoc;

	/**
	 * POC of the reference frame the motion vector initially correlates to,
	 * used for scaling.
	 */
	public int predRefPoc;
	
	/** The prediction type TYPE_xxx */
	public int predType = -1;
	
	/**
	 * The combIdx, if predType==7
	 */
	public int combIdx = -1;
	
	/**
	 * True if this MVP prediction was scaled
	 */
	public boolean scaled = false;
	
	/**
	 * The distance scale factor derived from tb/td. Only set if scaled==true;
	 */
	public int dsf = 0;

	/**
	 * the original mv x component of the unscaled MV
	 */
	public int unscaledX;
	
	/**
	 * the original mv y component of the unscaled MV
	 */
	public int unscaledY;
	
	/**
	 * True if the predictor is a longterm reference picture
	 */
	public boolean isLongTerm = false;
	
	/**
	 * Creates a new MVPred object.
	 * @param x x component of mvp
	 * @param y y component of mvp
	 * @param refIdx the reference index the mvp targets
	 * @param predPoc POC of the picture the predictor was taken from
	 * @param predRefPoc POC of the reference frame of the predictor
	 * @param predType the prediction type index
	 */
	public MVPred(int x, int y, int refIdx, int predPoc, int predRefPoc, int predType) {
		this.x = x;
		this.y = y;
		this.refIdx = refIdx;
		this.predPoc = predPoc;
		this.predRefPoc = predRefPoc;
		this.predType = predType;
	}

	/**
	 * Generates a predictor from a MV. In general, the predictor
	 * just needs all information of the mv.
	 * @param mv The mv to convert into a predictor
	 */
	public MVPred(MV mv, int predPoc, int predType) {
		this.x = mv.x;
		this.y = mv.y;
		this.refIdx = mv.refIdx;
		this.predPoc = predPoc;
		this.predRefPoc = mv.refPoc;
		this.predType = predType;
	}
	
	/**
	 * Scales x,y with a scale factor derived from poc of current pic and refpic.
	 * @param curPoc current pic poc (scale base)
	 * @param refPoc refpic poc (scale base)
	 */
	public void scale(int curPoc, int refPoc) {
		// POC distances are clipped to [-128,127]. tb is the predictor's own distance and serves
		// as the divisor; td is the current distance. Equal distances leave the predictor
		// untouched, with scaled still false.
		final int tb = Util.clip(predPoc - predRefPoc, -128, 127),
		          td = Util.clip(curPoc - refPoc, -128, 127);

		if (tb == td) return;

		// Holds the values from before this call. A second call overwrites them with already
		// scaled values.
		this.unscaledX = x;
		this.unscaledY = y;
		// Example: tb=2, td=1 gives tx=(16384+1)/2=8192 and dsf=(8192+32)>>6=128, a factor of
		// 128/256. x=10 becomes (1280+127)>>8=5 and x=-10 becomes (-1280+128)>>8=-5, so rounding
		// is symmetric around zero.
		final int tx = (16384 + Math.abs(tb / 2)) / tb;
		// dsf is a factor in units of 1/256, clipped to [-4096,4095], so scaling is limited to
		// about 16 times either way.
		dsf = Util.clip(td * tx + 32 >> 6, -4096, 4095);
		x = Util.clip16((dsf*x + 127 + ((dsf*x < 0) ? 1 : 0)) >> 8);
		y = Util.clip16((dsf*y + 127 + ((dsf*y < 0) ? 1 : 0)) >> 8);
		scaled = true;
	}
	
	/**
	 * @param pred The other mvprediction
	 * @return True if the motions are equal (scaling completely ignored!)
	 */
	public boolean equalMotion(MVPred pred) {
		// Ignores refIdx, POCs and type; only the resulting vectors are compared.
		return (x == pred.x && y == pred.y);
	}
	
	public String getTypeText() {
		switch(predType) {
		case TYPE_SPATIAL_A0: return "Spatial A0 (lower left)";
		case TYPE_SPATIAL_A1: return "Spatial A1 (left)";
		case TYPE_SPATIAL_B0: return "Spatial B0 (upper right)";
		case TYPE_SPATIAL_B1: return "Spatial B1 (upper)";
		case TYPE_SPATIAL_B2: return "Spatial B2 (upper left)";
		case TYPE_TEMPORAL: return "Temporal (lower right)";
		case TYPE_TEMPORAL_ALT: return "Temporal (center)";
		case TYPE_COMBINED: return "Combined, combIdx=" + Util.f(combIdx);
		case TYPE_ZERO: return "Zero Predictor";
		// Unknown types, including the initial -1, give this text.
		default: return "Error!";
		}
	}
}
