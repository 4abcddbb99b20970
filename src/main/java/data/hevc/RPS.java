/*
 * Parses a short-term reference picture set into picture order count deltas, each marked as used
 * or not by the current picture. A set is either coded explicitly as negative and positive delta
 * lists, or predicted from an earlier set stored in sps.shortTermRPS. That earlier set must
 * therefore be parsed before any set that refers to it. Every parsed element is recorded by name
 * through addSE, and failures are reported as ParseException carrying the reader's byte offset.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reference picture set
 *
 */
public class RPS extends SyntaxElementList {

	/**
	 * Total entries in deltaPOCs; when a later set is predicted from this one, this value sets the
	 * length of the prediction loop.
	 */
	int numberOfPictures = 0;
	int numberOfNegativePictures = 0;
	int numberOfPositivePictures = 0;
	DeltaPOC[] deltaPOCs;
	boolean interRPSPrediction = false;
	int numberOfRefIdc;
	
	/**
	 * st_ref_pic_set
	 */
	public RPS(BitStreamReader bitReader, SPS sps, int rpsIdx) throws IOException, ParseException {
		super(false);
		int i;
		int deltaIdxMinus1 = 0; //assume deltaIdxMinus1 = 0 if not exists
		List<Integer> pocs = new ArrayList<Integer>();
		
		// The first set (rpsIdx 0) has no prediction flag and is always coded explicitly.
		if (rpsIdx > 0) {
			addSE(interRPSPrediction = bitReader.readFlag(), "inter_ref_pic_set_prediction_flag");
		}
		
		this.numberOfNegativePictures = 0;
		numberOfPositivePictures = 0;
		
		if (interRPSPrediction) {
			List<Boolean> useds = new ArrayList<Boolean>();
			// delta_idx_minus1 is coded only when rpsIdx equals num_short_term_ref_pic_sets; for
			// lower indices it stays 0, so prediction uses the set just before.
			if (rpsIdx == sps.num_short_term_ref_pic_sets) {
				addSE(deltaIdxMinus1 = bitReader.readUVLC(), "delta_idx_minus1");
			}
			// Example: rpsIdx = 3 with deltaIdxMinus1 = 1 predicts from set 1; an index outside
			// the array or an unparsed slot is rejected.
			int rIdx = rpsIdx - (1 + deltaIdxMinus1);
			if (rIdx < 0 || rIdx > sps.shortTermRPS.length-1 || sps.shortTermRPS[rIdx]==null) {
				throw new ParseException("Prediction RPS does not exist!", bitReader.getBitPosition()>>3);
			}
			RPS rps = sps.shortTermRPS[rIdx];
			int deltaRps;
			int absDeltaRpsMinus1;
			int refRpsIdx;
			int usedByCurrPicFlag;
			int useDeltaFlag;
			boolean deltaRpsSign;
			addSE(deltaRpsSign = bitReader.readFlag(), "delta_rps_sign");
			addSE(absDeltaRpsMinus1 = bitReader.readUVLC(), "abs_delta_rps_minus1");
			// Example: sign set and abs_delta_rps_minus1 = 0 give deltaRps = -1.
			deltaRps = (1 + absDeltaRpsMinus1) * (deltaRpsSign ? -1 : 1);
			refRpsIdx = 0;
			int dPoc;
			// Runs one step past the reference set's entries; the extra step stands for the
			// reference picture itself, whose delta is taken as 0, so its candidate is deltaRps
			// alone.
			for (int j = 0; j < rps.numberOfPictures + 1; j++) {
				addSE(usedByCurrPicFlag = bitReader.readFlag() ? 1 : 0, "used_by_curr_pic_flag");
				if (usedByCurrPicFlag==0) {
					// useDeltaFlag ends up 1 for kept and used, 2 for kept but unused, and 0 for
					// dropped, so one value carries both decisions.
					addSE(useDeltaFlag = bitReader.readFlag() ? 2 : 0, "use_delta_flag");
				}
				else {
					useDeltaFlag = usedByCurrPicFlag;
				}
				if (useDeltaFlag > 0) {
					// Example: a reference delta of -2 with deltaRps -1 gives -3. A resulting
					// delta of 0 is counted as positive.
					dPoc = deltaRps + (j < rps.numberOfPictures ? rps.deltaPOCs[j].deltaPOC : 0);
					pocs.add(dPoc);
					useds.add(useDeltaFlag==1);
					if (dPoc < 0) {
						this.numberOfNegativePictures++;
					} else {
						numberOfPositivePictures++;
					}
					refRpsIdx++;
				}
			}
			
			numberOfPictures = refRpsIdx;
			deltaPOCs = new DeltaPOC[numberOfPictures];
			for (i = 0; i < numberOfPictures; i++) {
				deltaPOCs[i] = new DeltaPOC(pocs.get(i), useds.get(i));
			}
			// Sorting puts negative deltas first, nearest first, then the rest ascending, so {2,
			// -3, -1} becomes {-1, -3, 2}.
			Arrays.sort(deltaPOCs);
			
		} else {
			int prev;
			int deltaPocS0Minus1;
			int deltaPoc;
			boolean usedS0;
			addSE(this.numberOfNegativePictures = bitReader.readUVLC(), "num_negative_pics");
			addSE(numberOfPositivePictures = bitReader.readUVLC(), "num_positive_pics");
			//the number of reference pictures cannot exceed MaxDpbSize (A.4.2)
			final int maxDpbSize = 16;
			if (this.numberOfNegativePictures < 0 || numberOfPositivePictures < 0
					|| this.numberOfNegativePictures > maxDpbSize
					|| numberOfPositivePictures > maxDpbSize - this.numberOfNegativePictures) {
				throw new ParseException("Invalid number of reference pictures!", bitReader.getBitPosition()>>3);
			}
			numberOfPictures = numberOfPositivePictures + this.numberOfNegativePictures;
			deltaPOCs = new DeltaPOC[numberOfPictures];
			
			prev = 0;
			for (i = 0; i < numberOfNegativePictures; i++) {
				addSE(deltaPocS0Minus1 = bitReader.readUVLC(), "delta_poc_s0_minus1");
				// Negative deltas accumulate downward from 0: minus1 values 0 then 2 give -1 then
				// -4.
				deltaPoc = prev - deltaPocS0Minus1 - 1;
				prev = deltaPoc;
				addSE(usedS0 = bitReader.readFlag(), "used_by_curr_pic_s0_flag");
				deltaPOCs[i] = new DeltaPOC(deltaPoc, usedS0);
			}
			
			prev = 0;
			for (i = numberOfNegativePictures; i < numberOfNegativePictures + numberOfPositivePictures; i++) {
				int deltaPocS1Minus1;
				int deltaPocS1;
				boolean usedS1;
				addSE(deltaPocS1Minus1 = bitReader.readUVLC(), "delta_poc_s1_minus1");
				// Positive deltas accumulate upward from 0: minus1 values 0 then 1 give 1 then 3.
				deltaPocS1 = prev + deltaPocS1Minus1 + 1;
				prev = deltaPocS1;
				addSE(usedS1 = bitReader.readFlag(), "used_by_curr_pic_s1_flag");
				deltaPOCs[i] = new DeltaPOC(deltaPocS1, usedS1);
			}
		}
	}


	/**
	 * One reference entry: its POC delta and whether the current picture uses it.
	 */
	class DeltaPOC implements Comparable<DeltaPOC> {
		int deltaPOC;
		boolean used;
		public DeltaPOC(int deltaPOC, boolean used) {
			this.deltaPOC = deltaPOC;
			this.used = used;
		}
		@Override
		public int compareTo(DeltaPOC o) {
			// Two negatives compare by magnitude, so -1 precedes -4. Any other pair compares
			// numerically, which places every negative before every non-negative.
			if (deltaPOC < 0 && o.deltaPOC < 0) {
				return new Integer(-deltaPOC).compareTo(-o.deltaPOC);
			}
			return new Integer(deltaPOC).compareTo(o.deltaPOC);
		}
		
	}
	
}
