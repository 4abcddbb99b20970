package data.vp9;

public class MVPredictorCandidate {
	
	/**
	 * Motion vector predictor candidate
	 */
	
	//Variables
	public int x, y;

	//Values
	public final int ref;
	public final int px, py;
	public final int candIdx; //Index of the candidate

	//Attributes
	public final boolean matchedRef; //This is a motion vector which matches the current ref
	public final boolean temporal; //This is a temporal candidate
	public final boolean scaled; //Scaling applied
	public final int subBlock;
	
	public boolean precisionLowered = false; //Precision lowered
	public boolean clamped = false; //Clamped motion vector
	
	/**
	 * Only x and y stay mutable after construction, along with the two flags set later. Everything
	 * else is fixed.
	 */
	public MVPredictorCandidate(final int x, final int y, final int ref, final int px, final int py, final int candIdx, final boolean matchedRef, final boolean temporal, final boolean scaled, final int subBlock) {
		this.x = x;
		this.y = y;
		
		this.ref = ref;
		this.px = px;
		this.py = py;
		this.candIdx = candIdx;
		
		this.matchedRef = matchedRef;
		this.temporal = temporal;
		this.scaled = scaled;
		this.subBlock = subBlock;
	}
	
	@Override
	public boolean equals(Object c) {
		if (c instanceof MVPredictorCandidate) {
			MVPredictorCandidate can = (MVPredictorCandidate) c;
			// Candidates are equal when x and y match. Ref, source position, index and all flags
			// are ignored.
			return(can.x == x && can.y == y);
		}
		return(false);
	}
}
