package data.vp9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules a frame context follows: the Pareto extension of the coefficient nodes and the
 * backward adaptation after a frame.
 */
public class ProbabilitiesTest {
	@Test
	public void extendsCoefficientNodesFromNode2() {
		Probabilities p = new Probabilities(false);
		// defaults are extended from the start: node 2 of coef_probs_4x4[0][0][0][0] is 183
		assertArrayEquals(new int[] { 195, 29, 183, 242, 179, 195, 250, 202, 255, 246, 254 }, p.coef_probs_4x4[0][0][0][0]);

		int[] c = p.coef_probs_32x32[1][1][5][5];
		int[][] pivots = { { 1, 3, 86, 128, 6, 86, 23, 88, 29 }, { 128, 213, 145, 170, 238, 173, 255, 237, 252 },
				{ 255, 255, 246, 247, 255, 239, 255, 253, 255 } };
		for (int[] row : pivots) {
			c[2] = row[0];
			p.extendCoeffProbablilities();
			assertArrayEquals(Arrays.copyOfRange(row, 1, 9), Arrays.copyOfRange(c, 3, 11));
		}
	}

	/**
	 * Adaptation starts from the context before the header's updates, so adapting twice gives the
	 * same result; an intra frame adapts only the coefficients.
	 */
	@Test
	public void adaptsFromPreHeaderContext() {
		Probabilities pre = new Probabilities(true);
		ContextCounts counts = new ContextCounts();
		counts.skip_counts[1][0] = 10;
		// 24 ONE tokens, never an end of block
		counts.coeff_counts[0][0][0][1][0][1] = 24;
		counts.eob_branch_count[0][0][0][1][0] = 24;

		Probabilities p = pre.clone();
		p.mbskip_probs[1] = 50; // as if the header had updated it
		p.adaptFromCounts(counts, pre, false, false, false);
		// skip: 128 merged with probability 255 at factor 128 * 10 / 20
		assertEquals(160, p.mbskip_probs[1]);
		// coefficients: factor 112; {31, 107, 169} with counts {1, 1, 255}
		assertArrayEquals(new int[] { 18, 61, 207, 249, 197, 207, 253, 213, 255, 249, 254 }, p.coef_probs_4x4[0][0][1][0]);
		assertEquals(173, pre.inter_mode_probs[0][1]); // pre is left alone
		p.adaptFromCounts(counts, pre, false, false, false);
		assertEquals(160, p.mbskip_probs[1]);
		assertEquals(207, p.coef_probs_4x4[0][0][1][0][2]);

		// after a key frame the coefficients adapt faster (factor 128)
		p = pre.clone();
		p.adaptFromCounts(counts, pre, false, true, false);
		assertEquals(212, p.coef_probs_4x4[0][0][1][0][2]);

		// intra frame: the header's skip probability stays
		p = pre.clone();
		p.mbskip_probs[1] = 50;
		p.adaptFromCounts(counts, pre, true, false, false);
		assertEquals(50, p.mbskip_probs[1]);
		assertEquals(207, p.coef_probs_4x4[0][0][1][0][2]);
	}

	/** Trees merge bottom-up; inter mode leaves are the absolute modes 10..13. */
	@Test
	public void adaptsTreesAndMotionVectors() {
		Probabilities pre = new Probabilities(true);
		ContextCounts counts = new ContextCounts();
		// NEARESTMV 4, NEARMV 0, ZEROMV 10, NEWMV 6 against {2, 173, 34}
		counts.inter_mode_counts[0] = new int[] { 4, 0, 10, 6 };
		counts.mv_hp[0][1] = 20;

		Probabilities p = pre.clone();
		p.adaptFromCounts(counts, pre, false, false, false);
		assertArrayEquals(new int[] { 65, 155, 29 }, p.inter_mode_probs[0]);
		assertEquals(128, p.mv_hp[0]); // high precision only adapts when allowed

		p.adaptFromCounts(counts, pre, false, false, true);
		assertEquals(65, p.mv_hp[0]);
	}
}
