/*
 * Turns the bits of r into bins with an arithmetic decoder and maps bin strings to the values of
 * syntax elements. Each read method calls one or more of decodeDecision, decodeBypass and
 * decodeTerminate. These three share the range and offset registers and advance r, and
 * context-coded bins also update one state in the ContextBuffer picked by a *_CTX index and a
 * context increment. Before the first read, resetState must set the contexts and init the
 * registers, or loadState must restore both. saveState takes the registers, all context states and
 * the bit position together.
 */
package data.hevc;

import data.BitStreamReader;
import data.RangeValueInfo;

import java.io.IOException;
import java.text.ParseException;

/**
 * Bit-serial CABAC decoding engine of H.265 9.3.4.3 with one ContextBuffer per context-coded
 * syntax element. The 9-bit offset register holds every bit read so far, so r always stands just
 * behind the arithmetic codeword (alignment bits and PCM samples are read straight from r).
 */
public class CABACDecoder {

	/**
	 * Width of the LPS subrange, indexed by pStateIdx and by bits 7..6 of range; decodeDecision
	 * takes column 3 when range is 510, since (510 >> 6) & 3 = 3.
	 */
	private static final int[][] RANGE_TAB_LPS = {
		{ 128, 176, 208, 240 }, { 128, 167, 197, 227 }, { 128, 158, 187, 216 }, { 123, 150, 178, 205 },
		{ 116, 142, 169, 195 }, { 111, 135, 160, 185 }, { 105, 128, 152, 175 }, { 100, 122, 144, 166 },
		{ 95, 116, 137, 158 }, { 90, 110, 130, 150 }, { 85, 104, 123, 142 }, { 81, 99, 117, 135 },
		{ 77, 94, 111, 128 }, { 73, 89, 105, 122 }, { 69, 85, 100, 116 }, { 66, 80, 95, 110 },
		{ 62, 76, 90, 104 }, { 59, 72, 86, 99 }, { 56, 69, 81, 94 }, { 53, 65, 77, 89 },
		{ 51, 62, 73, 85 }, { 48, 59, 69, 80 }, { 46, 56, 66, 76 }, { 43, 53, 63, 72 },
		{ 41, 50, 59, 69 }, { 39, 48, 56, 65 }, { 37, 45, 54, 62 }, { 35, 43, 51, 59 },
		{ 33, 41, 48, 56 }, { 32, 39, 46, 53 }, { 30, 37, 43, 50 }, { 29, 35, 41, 48 },
		{ 27, 33, 39, 45 }, { 26, 31, 37, 43 }, { 24, 30, 35, 41 }, { 23, 28, 33, 39 },
		{ 22, 27, 32, 37 }, { 21, 26, 30, 35 }, { 20, 24, 29, 33 }, { 19, 23, 27, 31 },
		{ 18, 22, 26, 30 }, { 17, 21, 25, 28 }, { 16, 20, 23, 27 }, { 15, 19, 22, 25 },
		{ 14, 18, 21, 24 }, { 14, 17, 20, 23 }, { 13, 16, 19, 22 }, { 12, 15, 18, 21 },
		{ 12, 14, 17, 20 }, { 11, 14, 16, 19 }, { 11, 13, 15, 18 }, { 10, 12, 15, 17 },
		{ 10, 12, 14, 16 }, { 9, 11, 13, 15 }, { 9, 11, 12, 14 }, { 8, 10, 12, 14 },
		{ 8, 9, 11, 13 }, { 7, 9, 11, 12 }, { 7, 9, 10, 12 }, { 7, 8, 10, 11 },
		{ 6, 8, 9, 11 }, { 6, 7, 9, 10 }, { 6, 7, 8, 9 }, { 2, 2, 2, 2 } };

	/**
	 * Next pStateIdx after an LPS, indexed by the current pStateIdx; after an MPS decodeDecision
	 * just increments it, up to 62.
	 */
	private static final int[] TRANS_IDX_LPS = { 0, 0, 1, 2, 2, 4, 4, 5, 6, 7, 8, 9, 9, 11, 11, 12, 13, 13, 15, 15, 16, 16, 18, 18, 19, 19, 21, 21, 22, 22, 23, 24, 24, 25, 26, 26, 27, 27, 28, 29, 29, 30, 30, 30, 31, 32, 32, 33, 33, 33, 34, 34, 35, 35, 35, 36, 36, 36, 37, 37, 37, 38, 38, 63 };

	// Context init values per syntax element, one row per initType 0, 1, 2. Rows of -1 mark
	// elements that are not coded in I slices.
	private static final int[][] SAO_MERGE = { { 153 }, { 153 }, { 153 } };
	private static final int[][] SAO_TYPE_IDX = { { 200 }, { 185 }, { 160 } };
	private static final int[][] SPLIT_CU_FLAG = { { 139, 141, 157 }, { 107, 139, 126 }, { 107, 139, 126 } };
	private static final int[][] CU_TRANSQUANT_BYPASS_FLAG = { { 154 }, { 154 }, { 154 } };
	private static final int[][] CU_SKIP_FLAG = { { -1, -1, -1 }, { 197, 185, 201 }, { 197, 185, 201 } };
	private static final int[][] PRED_MODE_FLAG = { { -1 }, { 149 }, { 134 } };
	private static final int[][] PART_MODE = { { 184 }, { 154, 139, 154, 154 }, { 154, 139, 154, 154 } };
	private static final int[][] PREV_INTRA_LUMA_PRED_FLAG = { { 184 }, { 154 }, { 183 } };
	private static final int[][] INTRA_CHROMA_PRED_MODE = { { 63 }, { 152 }, { 152 } };
	private static final int[][] RQT_ROOT_CBF = { { -1 }, { 79 }, { 79 } };
	private static final int[][] MERGE_FLAG = { { -1 }, { 110 }, { 154 } };
	private static final int[][] MERGE_IDX = { { -1 }, { 122 }, { 137 } };
	private static final int[][] INTER_PRED_IDC = { { -1, -1, -1, -1, -1 }, { 95, 79, 63, 31, 31 }, { 95, 79, 63, 31, 31 } };
	private static final int[][] REF_IDX = { { -1, -1 }, { 153, 153 }, { 153, 153 } };
	private static final int[][] MVP_FLAG = { { -1 }, { 168 }, { 168 } };
	private static final int[][] ABS_MVD_GREATER0_FLAG = { { -1 }, { 140 }, { 169 } };
	private static final int[][] ABS_MVD_GREATER1_FLAG = { { -1 }, { 198 }, { 198 } };
	private static final int[][] SPLIT_TRANSFORM_FLAG = { { 153, 138, 138 }, { 124, 138, 94 }, { 224, 167, 122 } };
	private static final int[][] CBF_LUMA = { { 111, 141 }, { 153, 111 }, { 153, 111 } };
	private static final int[][] CBF_CHROMA = { { 94, 138, 182, 154 }, { 149, 107, 167, 154 }, { 149, 92, 167, 154 } };
	private static final int[][] CU_QP_DELTA_ABS = { { 154, 154 }, { 154, 154 }, { 154, 154 } };
	private static final int[][] TRANSFORM_SKIP_FLAG = { { 139, 139 }, { 139, 139 }, { 139, 139 } };
	/**
	 * Eighteen per row: offsets 0..14 serve luma and 15..17 chroma, matching the ctxOffset
	 * computed in readLastSigCoeffPrefix.
	 */
	private static final int[][] LAST_SIG_COEFF_PREFIX = {
		{ 110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111, 79, 108, 123, 63 },
		{ 125, 110, 94, 110, 95, 79, 125, 111, 110, 78, 110, 111, 111, 95, 94, 108, 123, 108 },
		{ 125, 110, 124, 110, 95, 94, 125, 111, 111, 79, 125, 126, 111, 111, 79, 108, 123, 93 } };
	private static final int[][] CODED_SUB_BLOCK_FLAG = { { 91, 171, 134, 141 }, { 121, 140, 61, 154 }, { 121, 140, 61, 154 } };
	/**
	 * Forty-two per row: 27 luma sigCtx values, then 15 chroma ones at 27 and up, as produced by
	 * TU.sigCtxInc.
	 */
	private static final int[][] SIG_COEFF_FLAG = {
		{ 111, 111, 125, 110, 110, 94, 124, 108, 124, 107, 125, 141, 179, 153, 125, 107, 125, 141, 179, 153, 125, 107, 125, 141, 179, 153, 125, 140, 139, 182, 182, 152, 136, 152, 136, 153, 136, 139, 111, 136, 139, 111 },
		{ 155, 154, 139, 153, 139, 123, 123, 63, 153, 166, 183, 140, 136, 153, 154, 166, 183, 140, 136, 153, 154, 166, 183, 140, 136, 153, 154, 170, 153, 123, 123, 107, 121, 107, 121, 167, 151, 183, 140, 151, 183, 140 },
		{ 170, 154, 139, 153, 139, 123, 123, 63, 124, 166, 183, 140, 136, 153, 154, 166, 183, 140, 136, 153, 154, 166, 183, 140, 136, 153, 154, 170, 153, 138, 138, 122, 121, 122, 121, 167, 151, 183, 140, 151, 183, 140 } };
	/**
	 * Twenty-four per row: 16 luma contexts (4 * ctxSet + greater1Ctx), then 8 chroma contexts at
	 * 16 and up.
	 */
	private static final int[][] COEFF_ABS_LEVEL_GREATER1_FLAG = {
		{ 140, 92, 137, 138, 140, 152, 138, 139, 153, 74, 149, 92, 139, 107, 122, 152, 140, 179, 166, 182, 140, 227, 122, 197 },
		{ 154, 196, 196, 167, 154, 152, 167, 182, 182, 134, 149, 136, 153, 121, 136, 137, 169, 194, 166, 167, 154, 167, 137, 182 },
		{ 154, 196, 167, 167, 154, 152, 167, 182, 182, 134, 149, 136, 153, 121, 136, 122, 169, 208, 166, 167, 154, 152, 167, 182 } };
	/**
	 * Four luma contexts by ctxSet, then two chroma contexts at 4 and 5.
	 */
	private static final int[][] COEFF_ABS_LEVEL_GREATER2_FLAG = { { 138, 153, 136, 167, 152, 152 }, { 107, 167, 91, 122, 107, 167 }, { 107, 167, 91, 107, 107, 167 } };

	/**
	 * Row i seeds buffers[i]; LAST_SIG_COEFF_PREFIX appears twice so the x and y prefixes adapt in
	 * separate buffers from the same init values, and the *_CTX constants below must follow this
	 * order.
	 */
	private static final int[][][] INIT_VALUES = { SAO_MERGE, SAO_TYPE_IDX, SPLIT_CU_FLAG, CU_TRANSQUANT_BYPASS_FLAG, CU_SKIP_FLAG,
		PRED_MODE_FLAG, PART_MODE, PREV_INTRA_LUMA_PRED_FLAG, INTRA_CHROMA_PRED_MODE, RQT_ROOT_CBF, MERGE_FLAG, MERGE_IDX,
		INTER_PRED_IDC, REF_IDX, MVP_FLAG, ABS_MVD_GREATER0_FLAG, ABS_MVD_GREATER1_FLAG, SPLIT_TRANSFORM_FLAG, CBF_LUMA,
		CBF_CHROMA, CU_QP_DELTA_ABS, TRANSFORM_SKIP_FLAG, LAST_SIG_COEFF_PREFIX, LAST_SIG_COEFF_PREFIX, CODED_SUB_BLOCK_FLAG,
		SIG_COEFF_FLAG, COEFF_ABS_LEVEL_GREATER1_FLAG, COEFF_ABS_LEVEL_GREATER2_FLAG };

	// Buffer index of each element in INIT_VALUES order.
	private static final int SAO_MERGE_CTX = 0, SAO_TYPE_CTX = 1, SPLIT_CU_CTX = 2, TRANSQUANT_BYPASS_CTX = 3, SKIP_CTX = 4,
		PRED_MODE_CTX = 5, PART_MODE_CTX = 6, PREV_INTRA_CTX = 7, CHROMA_MODE_CTX = 8, RQT_ROOT_CBF_CTX = 9, MERGE_FLAG_CTX = 10,
		MERGE_IDX_CTX = 11, INTER_DIR_CTX = 12, REF_IDX_CTX = 13, MVP_CTX = 14, MVD_GT0_CTX = 15, MVD_GT1_CTX = 16,
		SPLIT_TRANSFORM_CTX = 17, CBF_LUMA_CTX = 18, CBF_CHROMA_CTX = 19, QP_DELTA_CTX = 20, TRANSFORM_SKIP_CTX = 21,
		LAST_X_CTX = 22, LAST_Y_CTX = 23, CSBF_CTX = 24, SIG_CTX = 25, GT1_CTX = 26, GT2_CTX = 27;

	/**
	 * Callers may also read raw bits from it directly, as readPCMSample does, between
	 * arithmetic-coded runs.
	 */
	public BitStreamReader r;
	/**
	 * bins counts every decision, bypass and terminate bin, bypassBins only bypass bins;
	 * TU.parseTransformTree takes differences of bins for its own share.
	 */
	public int bins = 0, bypassBins = 0;

	/**
	 * Between bins range is at least 256 and below 512, except after a terminate bin of 1, which
	 * skips renormalisation; each decision and bypass bin keeps offset below range if it was below
	 * before.
	 */
	private int range, offset;
	/**
	 * Indexed by the *_CTX constants; each buffer holds one packed state per context increment.
	 */
	private final ContextBuffer[] buffers = new ContextBuffer[INIT_VALUES.length];

	/**
	 * Reads no bits: init() or loadState() must come before the first bin.
	 */
	public CABACDecoder(BitStreamReader r) {
		this.r = r;
		for (int i = 0; i < buffers.length; i++)
			buffers[i] = new ContextBuffer();
	}

	public void init() throws IOException, ParseException {
		// The first 9 bits of the codeword fill offset; each later renormalisation step shifts in
		// one more bit.
		range = 510;
		offset = r.readBits(9);
	}

	/**
	 * initType is 0 for I slices; P slices use 1 (2 with cabac_init_flag), B slices 2 (1 with
	 * cabac_init_flag).
	 */
	public void resetState(int sliceType, int sliceQpY, boolean cabacInitFlag) {
		// Any type other than I_SLICE and 1 falls into the last branch.
		int initType = sliceType == Slice.I_SLICE ? 0 : sliceType == 1 ? (cabacInitFlag ? 2 : 1) : (cabacInitFlag ? 1 : 2);
		// Every buffer is reset, so all adapted states are discarded.
		for (int i = 0; i < buffers.length; i++)
			buffers[i].init(sliceQpY, INIT_VALUES[i][initType]);
	}

	public CABACState saveState() {
		// The bit position is taken together with the registers so they match; range fits a short
		// because it stays below 512.
		CABACState state = new CABACState(r.getLongBitPosition(), (short) range, (short) offset);
		// Cloned, so later decoding cannot change the snapshot.
		for (ContextBuffer buf : buffers)
			state.add(buf.states.clone());
		return state;
	}

	public void loadState(CABACState state) {
		// Restored in buffer index order, the order saveState added them; r is not moved here, so
		// the reader must already be at the matching position.
		for (int i = 0; i < buffers.length; i++)
			buffers[i].load(state.states.get(i));
		range = state.range;
		offset = state.value;
	}

	/**
	 * Snapshot of the registers before the next element; TU passes it to addSE with every element
	 * it records.
	 */
	public RangeValueInfo getInfo() {
		return new RangeValueInfo(range, offset);
	}

	// 9.3.4.3.2
	private int decodeDecision(int buffer, int ctxInc) throws IOException, ParseException {
		int[] states = buffers[buffer].states;
		int state = states[ctxInc];
		// A negative state marks a context this slice type does not use, and decoding stops with a
		// ParseException.
		if (state < 0)
			throw new ParseException("Context " + buffer + "/" + ctxInc + " is not used in this slice type", 0);
		// State packs pStateIdx in the upper bits and valMps in bit 0.
		int pStateIdx = state >> 1, valMps = state & 1, bin;
		// Worked case: pStateIdx 0 with range 510 gives lps 240 and an MPS subrange of 270; offset
		// 300 then decodes the LPS and leaves offset 30 and range 240.
		int lps = RANGE_TAB_LPS[pStateIdx][(range >> 6) & 3];
		range -= lps;
		if (offset >= range) {
			bin = 1 - valMps;
			offset -= range;
			range = lps;
			// Only at pStateIdx 0 does an LPS swap which symbol is most probable.
			if (pStateIdx == 0)
				valMps = 1 - valMps;
			pStateIdx = TRANS_IDX_LPS[pStateIdx];
		} else {
			bin = valMps;
			if (pStateIdx < 62)
				pStateIdx++;
		}
		// Stored before renormalisation; the next use of this ctxInc sees the updated state.
		states[ctxInc] = (pStateIdx << 1) | valMps;
		// Each doubling reads one bit; an LPS width of 6 needs six steps to reach 384.
		while (range < 256) {
			range <<= 1;
			offset = (offset << 1) | r.readBits(1);
		}
		bins++;
		return bin;
	}

	// 9.3.4.3.4
	private int decodeBypass() throws IOException, ParseException {
		bins++;
		bypassBins++;
		// Range is left unchanged: one bit is shifted into offset and compared; range 300, offset
		// 200 and bit 1 give 401, so the bin is 1 and offset becomes 101.
		offset = (offset << 1) | r.readBits(1);
		if (offset >= range) {
			offset -= range;
			return 1;
		}
		return 0;
	}

	/**
	 * 9.3.4.3.5: a 1 ends the arithmetic codeword without renormalisation.
	 */
	private boolean decodeTerminate() throws IOException, ParseException {
		bins++;
		// A terminate bin of 1 is the case where offset falls in the top 2 of range.
		range -= 2;
		if (offset >= range)
			return true;
		// On a 0 at most one doubling is needed, since range - 2 is at least 254.
		while (range < 256) {
			range <<= 1;
			offset = (offset << 1) | r.readBits(1);
		}
		return false;
	}

	/**
	 * Most significant bin first; n of 0 reads nothing and returns 0.
	 */
	private int decodeBypassBits(int n) throws IOException, ParseException {
		int v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 1) | decodeBypass();
		return v;
	}

	// Truncated unary of bypass bins
	private int decodeBypassTR(int cMax) throws IOException, ParseException {
		int v = 0;
		// No closing 0 is read once v reaches cMax: with cMax 2 the bins 1, 1 give 2 after two
		// bins.
		while (v < cMax && decodeBypass() == 1)
			v++;
		return v;
	}

	// k-th order Exp-Golomb of bypass bins (9.3.3.3)
	private int decodeEGk(int k) throws IOException, ParseException {
		int v = 0;
		// Each prefix 1 adds 2^k and raises k; with k = 1 the bins 1, 0 and then suffix bins 0, 1
		// give 2 + 1 = 3.
		while (decodeBypass() == 1) {
			v += 1 << k;
			k++;
			// Keeps 1 << k and the suffix width within an int.
			if (k > 31)
				throw new ParseException("Exp-Golomb prefix too long", 0);
		}
		return v + decodeBypassBits(k);
	}

	public boolean readSAOMerge() throws IOException, ParseException {
		return decodeDecision(SAO_MERGE_CTX, 0) == 1;
	}

	/**
	 * Returns the SAOOffsets code: 0 not applied, 5 band offset, 1 edge offset (the caller adds the
	 * edge class).
	 */
	public int readSAOTypeIdx() throws IOException, ParseException {
		if (decodeDecision(SAO_TYPE_CTX, 0) == 0)
			return 0;
		return decodeBypass() == 0 ? 5 : 1;
	}

	public int readSAOUVLCMax(int bitDepth) throws IOException, ParseException {
		// cMax is 7 at 8-bit depth and 31 at 10 bits or more.
		return decodeBypassTR((1 << (Math.min(bitDepth, 10) - 5)) - 1);
	}

	public boolean readSAOBandOffsetSign() throws IOException, ParseException {
		return decodeBypass() == 1;
	}

	public int readSAOBandPos() throws IOException, ParseException {
		return decodeBypassBits(5);
	}

	public int readSAOSubTypeIdx() throws IOException, ParseException {
		return decodeBypassBits(2);
	}

	public boolean readSplitFlag(CU left, CU above, int depth) throws IOException, ParseException {
		// ctxInc counts the neighbours deeper than depth, 0 to 2; a null neighbour counts as not
		// deeper.
		int ctxInc = (left != null && left.depth > depth ? 1 : 0) + (above != null && above.depth > depth ? 1 : 0);
		return decodeDecision(SPLIT_CU_CTX, ctxInc) == 1;
	}

	public boolean readTransQuantBypassFlag() throws IOException, ParseException {
		return decodeDecision(TRANSQUANT_BYPASS_CTX, 0) == 1;
	}

	public boolean readSkipFlag(CU left, CU above) throws IOException, ParseException {
		// ctxInc counts the neighbours coded as skipped, 0 to 2; null counts as not skipped.
		int ctxInc = (left != null && left.predmode == CU.PRED_SKIP ? 1 : 0) + (above != null && above.predmode == CU.PRED_SKIP ? 1 : 0);
		return decodeDecision(SKIP_CTX, ctxInc) == 1;
	}

	public boolean readPredModeFlag() throws IOException, ParseException {
		return decodeDecision(PRED_MODE_CTX, 0) == 1;
	}

	/**
	 * Intra: returns the single bin (1 = 2Nx2N). Inter: returns CU.PART_*.
	 */
	public int readPartSize(boolean intra, boolean minSizeAbove8, boolean ampAllowed) throws IOException, ParseException {
		// A first bin of 1 is the unsplit case for both intra and inter.
		if (decodeDecision(PART_MODE_CTX, 0) == 1)
			return intra ? 1 : CU.PART_2Nx2N;
		if (intra)
			return 0;
		// Second bin, on context 1, picks a horizontal (1) or vertical (0) split.
		boolean horiz = decodeDecision(PART_MODE_CTX, 1) == 1;
		if (ampAllowed) {
			// With AMP a third bin on context 3 chooses the symmetric split when 1; otherwise one
			// bypass bin picks the upper or left (0) versus the lower or right (1) asymmetric
			// split.
			if (decodeDecision(PART_MODE_CTX, 3) == 1)
				return horiz ? CU.PART_2NxN : CU.PART_Nx2N;
			if (decodeBypass() == 0)
				return horiz ? CU.PART_2NxnU : CU.PART_nLx2N;
			return horiz ? CU.PART_2NxnD : CU.PART_nRx2N;
		}
		if (horiz)
			return CU.PART_2NxN;
		// Without AMP a vertical split reads a third bin only when minSizeAbove8; its 0 means NxN,
		// and without that bin Nx2N is returned.
		if (minSizeAbove8 && decodeDecision(PART_MODE_CTX, 2) == 0)
			return CU.PART_NxN;
		return CU.PART_Nx2N;
	}

	public boolean readPCMFlag() throws IOException, ParseException {
		return decodeTerminate();
	}

	public int readPCMSample(int nBits) throws IOException, ParseException {
		// Skips the arithmetic engine entirely; range and offset are left untouched.
		return r.readBits(nBits);
	}

	public boolean readEndOfSliceFlag() throws IOException, ParseException {
		return decodeTerminate();
	}

	public boolean readEofSubstreamFlag() throws IOException, ParseException {
		return decodeTerminate();
	}

	public boolean readPrevIntraLumaPredFlag() throws IOException, ParseException {
		return decodeDecision(PREV_INTRA_CTX, 0) == 1;
	}

	public int readMPMIdx() throws IOException, ParseException {
		// Bins 0, 10 and 11 give 0, 1 and 2.
		return decodeBypassTR(2);
	}

	public int readIntraLumaRemainder() throws IOException, ParseException {
		// Five bypass bins give a value in 0..31.
		return decodeBypassBits(5);
	}

	/**
	 * Returns 4 (PU.INTRA_DM_CHROMA_IDX) for "same as luma", otherwise the chroma mode, with 34
	 * replacing a mode equal to the luma mode.
	 */
	public int readIntraPredModeChroma(int lumaMode) throws IOException, ParseException {
		if (decodeDecision(CHROMA_MODE_CTX, 0) == 0)
			return PU.INTRA_DM_CHROMA_IDX;
		// Two bypass bins, most significant first, index the four candidate modes.
		int mode = new int[] { PU.INTRA_PLANAR_IDX, PU.INTRA_VERTICAL_IDX, PU.INTRA_HORIZONTAL_IDX, PU.INTRA_DC_IDX }[decodeBypassBits(2)];
		return mode == lumaMode ? 34 : mode;
	}

	public boolean readMergeFlag() throws IOException, ParseException {
		return decodeDecision(MERGE_FLAG_CTX, 0) == 1;
	}

	public int readMergeIdx(int maxNumMergeCand, int cuDepth) throws IOException, ParseException {
		// With one candidate or none, no bin is read and the index is 0; otherwise only the first
		// bin is context coded.
		if (maxNumMergeCand <= 1 || decodeDecision(MERGE_IDX_CTX, 0) == 0)
			return 0;
		// With 5 candidates the bins 1, 1, 1, 1 give 1 + 3 = 4, the largest index.
		return 1 + decodeBypassTR(maxNumMergeCand - 2);
	}

	/**
	 * Returns 1 for list 0, 2 for list 1 and 3 for bi-prediction.
	 */
	public int readInterDir(int cuDepth, boolean notSmall) throws IOException, ParseException {
		// The bi-prediction bin is read only when notSmall, on context cuDepth; the other bin
		// always uses context 4 and maps 0 to 1 and 1 to 2.
		if (notSmall && decodeDecision(INTER_DIR_CTX, cuDepth) == 1)
			return 3;
		return decodeDecision(INTER_DIR_CTX, 4) + 1;
	}

	public int readRefIdx(int cMax) throws IOException, ParseException {
		int v = 0;
		// The first two bins use contexts 0 and 1, later ones are bypass; with cMax 3 the bins 1,
		// 1, 0 give 2.
		while (v < cMax && (v < 2 ? decodeDecision(REF_IDX_CTX, v) : decodeBypass()) == 1)
			v++;
		return v;
	}

	public int readAMVPIndex() throws IOException, ParseException {
		return decodeDecision(MVP_CTX, 0);
	}

	public boolean readMVDGtXFlag(int k) throws IOException, ParseException {
		// k of 0 reads the greater-than-0 flag, any other k the greater-than-1 flag.
		return decodeDecision(k == 0 ? MVD_GT0_CTX : MVD_GT1_CTX, 0) == 1;
	}

	public int readMVDRem() throws IOException, ParseException {
		// First-order Exp-Golomb: a 0 prefix bin followed by one suffix bin gives 0 or 1.
		return decodeEGk(1);
	}

	public boolean readMVDSign() throws IOException, ParseException {
		return decodeBypass() == 1;
	}

	// Transform tree and residual coding (7.3.8.8 - 7.3.8.11)

	public boolean readRqtRootCbf() throws IOException, ParseException {
		return decodeDecision(RQT_ROOT_CBF_CTX, 0) == 1;
	}

	public boolean readSplitTransformFlag(int log2TrafoSize) throws IOException, ParseException {
		// ctxInc is 0 for 32x32, 1 for 16x16 and 2 for 8x8 blocks.
		return decodeDecision(SPLIT_TRANSFORM_CTX, 5 - log2TrafoSize) == 1;
	}

	public boolean readCbfLuma(int trafoDepth) throws IOException, ParseException {
		// Context 1 at the root of the tree, 0 at any deeper level.
		return decodeDecision(CBF_LUMA_CTX, trafoDepth == 0 ? 1 : 0) == 1;
	}

	public boolean readCbfChroma(int trafoDepth) throws IOException, ParseException {
		// One context per trafoDepth, four in the table, so depth must be 0..3.
		return decodeDecision(CBF_CHROMA_CTX, trafoDepth) == 1;
	}

	/**
	 * cu_qp_delta_abs: TR prefix with cMax 5, then an EG0 suffix.
	 */
	public int readCuQpDeltaAbs() throws IOException, ParseException {
		int v = 0;
		// The first prefix bin uses context 0 and the rest context 1; a prefix of 5, then bins 1,
		// 0 and suffix 1, gives 5 + 2 = 7.
		while (v < 5 && decodeDecision(QP_DELTA_CTX, v == 0 ? 0 : 1) == 1)
			v++;
		return v < 5 ? v : v + decodeEGk(0);
	}

	public boolean readCuQpDeltaSign() throws IOException, ParseException {
		return decodeBypass() == 1;
	}

	public boolean readTransformSkipFlag(int cIdx) throws IOException, ParseException {
		// Luma uses context 0, and both chroma components share context 1.
		return decodeDecision(TRANSFORM_SKIP_CTX, cIdx > 0 ? 1 : 0) == 1;
	}

	/**
	 * last_sig_coeff_x_prefix (y false) or last_sig_coeff_y_prefix (y true), 9.3.4.2.3.
	 */
	public int readLastSigCoeffPrefix(boolean y, int cIdx, int log2TrafoSize) throws IOException, ParseException {
		// Luma offsets per size are 0 for 4x4, 3 for 8x8, 6 for 16x16 and 10 for 32x32 (3 * 3 +
		// 1); every chroma size starts at 15.
		int ctxOffset = cIdx == 0 ? 3 * (log2TrafoSize - 2) + ((log2TrafoSize - 1) >> 2) : 15;
		// Consecutive bins share a context in groups of 2^ctxShift; for a 16x16 chroma block the
		// shift is 2, so bins 0..3 use 15 and bins 4..6 use 16.
		int ctxShift = cIdx == 0 ? (log2TrafoSize + 1) >> 2 : log2TrafoSize - 2;
		// cMax is 2 * log2TrafoSize - 1, for example 7 for 16x16.
		int cMax = (log2TrafoSize << 1) - 1, v = 0;
		while (v < cMax && decodeDecision(y ? LAST_Y_CTX : LAST_X_CTX, ctxOffset + (v >> ctxShift)) == 1)
			v++;
		return v;
	}

	public int readLastSigCoeffSuffix(int prefix) throws IOException, ParseException {
		// Suffix width is (prefix >> 1) - 1: 1 bit for prefixes 4 and 5, 2 bits for 6 and 7.
		return decodeBypassBits((prefix >> 1) - 1);
	}

	public boolean readCodedSubBlockFlag(int ctxInc) throws IOException, ParseException {
		return decodeDecision(CSBF_CTX, ctxInc) == 1;
	}

	public boolean readSigCoeffFlag(int ctxInc) throws IOException, ParseException {
		return decodeDecision(SIG_CTX, ctxInc) == 1;
	}

	public boolean readCoeffAbsLevelGreater1Flag(int ctxInc) throws IOException, ParseException {
		return decodeDecision(GT1_CTX, ctxInc) == 1;
	}

	public boolean readCoeffAbsLevelGreater2Flag(int ctxInc) throws IOException, ParseException {
		return decodeDecision(GT2_CTX, ctxInc) == 1;
	}

	/**
	 * coeff_abs_level_remaining (9.3.3.11): prefix of up to four ones with a cRiceParam-bit
	 * suffix, beyond that an Exp-Golomb code of order cRiceParam + 1.
	 */
	public int readCoeffAbsLevelRemaining(int cRiceParam) throws IOException, ParseException {
		int prefix = 0;
		// Counts the unary prefix of 1 bins; more than 32 is rejected so the shifts below stay
		// within an int.
		while (decodeBypass() == 1)
			if (++prefix > 32)
				throw new ParseException("coeff_abs_level_remaining prefix too long", 0);
		if (prefix <= 3)
			return (prefix << cRiceParam) + decodeBypassBits(cRiceParam);
		// With cRiceParam 0, prefix 4 gives 4 plus one suffix bit (4..5) and prefix 5 gives 6 plus
		// two bits (6..9), continuing on from prefix 3's value of 3.
		return (((1 << (prefix - 3)) + 2) << cRiceParam) + decodeBypassBits(prefix - 3 + cRiceParam);
	}

	public boolean readCoeffSignFlag() throws IOException, ParseException {
		return decodeBypass() == 1;
	}
}
