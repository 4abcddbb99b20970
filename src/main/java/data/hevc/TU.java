/*
 * Builds a transform tree from CABAC bins and turns its residual levels into sample residuals.
 * parseTransformTree reads split and cbf flags and recurses into four children in z-order. At each
 * leaf, parseTransformUnit reads an optional QP delta and calls parseResidualCoding per coded
 * component, which fills the level arrays and the sig, gt1, gt2 and sigGroup lists, then scales
 * them into coeffs. Every element read is recorded with addSE along with the decoder's register
 * snapshot. inverseTransform gives a non-zero residual only after parsing has filled coeffs, and
 * parsing reads and writes the static CU.dqpDecodeNeeded and CU.currentQP.
 */
package data.hevc;

import data.SyntaxElementList;
import data.Util;
import data.XYData;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a CU's transform tree (7.3.8.8 - 7.3.8.11) with its residual levels, the scaling of
 * 8.6.2 - 8.6.4 and the inverse transform. Chroma of an 8x8 node split into 4x4 luma blocks is
 * kept in that 8x8 node.
 */
public class TU extends SyntaxElementList {

	/**
	 * Labels appended to element names, indexed by cIdx.
	 */
	public static final String[] CMP_CHARS = { "Y", "Cb", "Cr" };

	// QpC for qPi 30..43 (4:2:0)
	private static final int[] CHROMA_QP = { 29, 30, 31, 32, 33, 33, 34, 34, 35, 35, 36, 36, 37, 37 };

	/**
	 * Picked by qp % 6 and shifted left by qp / 6 in scale, so each step of 6 in qp doubles the
	 * scale.
	 */
	private static final int[] LEVEL_SCALE = { 40, 45, 51, 57, 64, 72 };

	// sigCtx of the positions of a 4x4 transform block
	private static final int[] CTX_IDX_MAP = { 0, 1, 4, 5, 2, 3, 4, 5, 6, 6, 8, 8, 7, 7, 8 };

	/**
	 * Used only for 4x4 blocks, since matrix() reads DST[k][n] whatever log2 is.
	 */
	private static final int[][] DST = {
		{ 29, 55, 74, 84 },
		{ 74, 74, 0, -74 },
		{ 84, -29, -74, 55 },
		{ 55, -84, 74, -29 } };

	// [row k][column n]; the NxN matrix takes rows 0, 32/N, 2*32/N, ... and the first N columns
	private static final int[][] DCT = {
		{ 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64 },
		{ 90, 90, 88, 85, 82, 78, 73, 67, 61, 54, 46, 38, 31, 22, 13, 4, -4, -13, -22, -31, -38, -46, -54, -61, -67, -73, -78, -82, -85, -88, -90, -90 },
		{ 90, 87, 80, 70, 57, 43, 25, 9, -9, -25, -43, -57, -70, -80, -87, -90, -90, -87, -80, -70, -57, -43, -25, -9, 9, 25, 43, 57, 70, 80, 87, 90 },
		{ 90, 82, 67, 46, 22, -4, -31, -54, -73, -85, -90, -88, -78, -61, -38, -13, 13, 38, 61, 78, 88, 90, 85, 73, 54, 31, 4, -22, -46, -67, -82, -90 },
		{ 89, 75, 50, 18, -18, -50, -75, -89, -89, -75, -50, -18, 18, 50, 75, 89, 89, 75, 50, 18, -18, -50, -75, -89, -89, -75, -50, -18, 18, 50, 75, 89 },
		{ 88, 67, 31, -13, -54, -82, -90, -78, -46, -4, 38, 73, 90, 85, 61, 22, -22, -61, -85, -90, -73, -38, 4, 46, 78, 90, 82, 54, 13, -31, -67, -88 },
		{ 87, 57, 9, -43, -80, -90, -70, -25, 25, 70, 90, 80, 43, -9, -57, -87, -87, -57, -9, 43, 80, 90, 70, 25, -25, -70, -90, -80, -43, 9, 57, 87 },
		{ 85, 46, -13, -67, -90, -73, -22, 38, 82, 88, 54, -4, -61, -90, -78, -31, 31, 78, 90, 61, 4, -54, -88, -82, -38, 22, 73, 90, 67, 13, -46, -85 },
		{ 83, 36, -36, -83, -83, -36, 36, 83, 83, 36, -36, -83, -83, -36, 36, 83, 83, 36, -36, -83, -83, -36, 36, 83, 83, 36, -36, -83, -83, -36, 36, 83 },
		{ 82, 22, -54, -90, -61, 13, 78, 85, 31, -46, -90, -67, 4, 73, 88, 38, -38, -88, -73, -4, 67, 90, 46, -31, -85, -78, -13, 61, 90, 54, -22, -82 },
		{ 80, 9, -70, -87, -25, 57, 90, 43, -43, -90, -57, 25, 87, 70, -9, -80, -80, -9, 70, 87, 25, -57, -90, -43, 43, 90, 57, -25, -87, -70, 9, 80 },
		{ 78, -4, -82, -73, 13, 85, 67, -22, -88, -61, 31, 90, 54, -38, -90, -46, 46, 90, 38, -54, -90, -31, 61, 88, 22, -67, -85, -13, 73, 82, 4, -78 },
		{ 75, -18, -89, -50, 50, 89, 18, -75, -75, 18, 89, 50, -50, -89, -18, 75, 75, -18, -89, -50, 50, 89, 18, -75, -75, 18, 89, 50, -50, -89, -18, 75 },
		{ 73, -31, -90, -22, 78, 67, -38, -90, -13, 82, 61, -46, -88, -4, 85, 54, -54, -85, 4, 88, 46, -61, -82, 13, 90, 38, -67, -78, 22, 90, 31, -73 },
		{ 70, -43, -87, 9, 90, 25, -80, -57, 57, 80, -25, -90, -9, 87, 43, -70, -70, 43, 87, -9, -90, -25, 80, 57, -57, -80, 25, 90, 9, -87, -43, 70 },
		{ 67, -54, -78, 38, 85, -22, -90, 4, 90, 13, -88, -31, 82, 46, -73, -61, 61, 73, -46, -82, 31, 88, -13, -90, -4, 90, 22, -85, -38, 78, 54, -67 },
		{ 64, -64, -64, 64, 64, -64, -64, 64, 64, -64, -64, 64, 64, -64, -64, 64, 64, -64, -64, 64, 64, -64, -64, 64, 64, -64, -64, 64, 64, -64, -64, 64 },
		{ 61, -73, -46, 82, 31, -88, -13, 90, -4, -90, 22, 85, -38, -78, 54, 67, -67, -54, 78, 38, -85, -22, 90, 4, -90, 13, 88, -31, -82, 46, 73, -61 },
		{ 57, -80, -25, 90, -9, -87, 43, 70, -70, -43, 87, 9, -90, 25, 80, -57, -57, 80, 25, -90, 9, 87, -43, -70, 70, 43, -87, -9, 90, -25, -80, 57 },
		{ 54, -85, -4, 88, -46, -61, 82, 13, -90, 38, 67, -78, -22, 90, -31, -73, 73, 31, -90, 22, 78, -67, -38, 90, -13, -82, 61, 46, -88, 4, 85, -54 },
		{ 50, -89, 18, 75, -75, -18, 89, -50, -50, 89, -18, -75, 75, 18, -89, 50, 50, -89, 18, 75, -75, -18, 89, -50, -50, 89, -18, -75, 75, 18, -89, 50 },
		{ 46, -90, 38, 54, -90, 31, 61, -88, 22, 67, -85, 13, 73, -82, 4, 78, -78, -4, 82, -73, -13, 85, -67, -22, 88, -61, -31, 90, -54, -38, 90, -46 },
		{ 43, -90, 57, 25, -87, 70, 9, -80, 80, -9, -70, 87, -25, -57, 90, -43, -43, 90, -57, -25, 87, -70, -9, 80, -80, 9, 70, -87, 25, 57, -90, 43 },
		{ 38, -88, 73, -4, -67, 90, -46, -31, 85, -78, 13, 61, -90, 54, 22, -82, 82, -22, -54, 90, -61, -13, 78, -85, 31, 46, -90, 67, 4, -73, 88, -38 },
		{ 36, -83, 83, -36, -36, 83, -83, 36, 36, -83, 83, -36, -36, 83, -83, 36, 36, -83, 83, -36, -36, 83, -83, 36, 36, -83, 83, -36, -36, 83, -83, 36 },
		{ 31, -78, 90, -61, 4, 54, -88, 82, -38, -22, 73, -90, 67, -13, -46, 85, -85, 46, 13, -67, 90, -73, 22, 38, -82, 88, -54, -4, 61, -90, 78, -31 },
		{ 25, -70, 90, -80, 43, 9, -57, 87, -87, 57, -9, -43, 80, -90, 70, -25, -25, 70, -90, 80, -43, -9, 57, -87, 87, -57, 9, 43, -80, 90, -70, 25 },
		{ 22, -61, 85, -90, 73, -38, -4, 46, -78, 90, -82, 54, -13, -31, 67, -88, 88, -67, 31, 13, -54, 82, -90, 78, -46, 4, 38, -73, 90, -85, 61, -22 },
		{ 18, -50, 75, -89, 89, -75, 50, -18, -18, 50, -75, 89, -89, 75, -50, 18, 18, -50, 75, -89, 89, -75, 50, -18, -18, 50, -75, 89, -89, 75, -50, 18 },
		{ 13, -38, 61, -78, 88, -90, 85, -73, 54, -31, 4, 22, -46, 67, -82, 90, -90, 82, -67, 46, -22, -4, 31, -54, 73, -85, 90, -88, 78, -61, 38, -13 },
		{ 9, -25, 43, -57, 70, -80, 87, -90, 90, -87, 80, -70, 57, -43, 25, -9, -9, 25, -43, 57, -70, 80, -87, 90, -90, 87, -80, 70, -57, 43, -25, 9 },
		{ 4, -13, 22, -31, 38, -46, 54, -61, 67, -73, 78, -82, 85, -88, 90, -90, 90, -90, 88, -85, 82, -78, 73, -67, 61, -54, 46, -38, 31, -22, 13, -4 } };

	/**
	 * Shared by the root and all its descendants.
	 */
	public CU cu;
	/**
	 * Null only at the root; 4x4 leaves take their chroma flags and blocks through it.
	 */
	public TU parent = null;
	/**
	 * Four children in z-order once isSplit is true, otherwise null.
	 */
	public TU[] subTUs = null;
	/**
	 * impliedSplit is set when the split follows from the size or partition rules without a
	 * split_transform_flag bin.
	 */
	public boolean isSplit = false, impliedSplit = false;
	/**
	 * depth is the trafoDepth, 0 at the root; index_in_parent is the blkIdx given by the parent.
	 */
	public int depth = 0, index_in_parent = 0;
	/**
	 * Chroma sizes are half the luma sizes in each direction.
	 */
	public int size, size_uv, log2size, log2size_uv;
	/**
	 * Luma sample corners, both inclusive.
	 */
	public int pix_x1, pix_y1, pix_x2, pix_y2;
	/**
	 * Bins consumed by this node, children included; it stays 0 for a skipped CU.
	 */
	public int bins = 0;
	/**
	 * Index 0 luma, 1 Cb, 2 Cr; false until read, and chroma flags stay false under a parent whose
	 * flag is false.
	 */
	public boolean[] cbf = new boolean[3];
	/**
	 * Set only for 4x4 blocks when the PPS enables transform skip.
	 */
	public boolean[] transformSkip = new boolean[3];
	// Per component, in decode order; sigList starts with the last significant position.
	public List<XYData>[] sigList, gt1List, gt2List, sigGroupList;
	// TransCoeffLevel [cIdx][y][x] and the scaled coefficients [cIdx][y * n + x]
	public int[][][] unscaled_coeffs;
	/**
	 * Stays null for a component with no coded residual, and inverseTransform then writes a zero
	 * residual.
	 */
	public int[][] coeffs;

	/**
	 * Handed down from the root to every child.
	 */
	private PPS pps;
	private SPS sps;

	/**
	 * The root of a CU's tree; it covers the CU. Blocks are square, so size2 and log2size2 repeat
	 * size and log2size.
	 */
	public TU(CU cu, int size, int size2, int log2size, int log2size2, PPS pps, SPS sps) {
		super(true);
		this.cu = cu;
		this.pps = pps;
		this.sps = sps;
		this.size = size;
		this.log2size = log2size;
		// The root starts at the CU's top-left sample.
		this.pix_x1 = cu.pix_x1;
		this.pix_y1 = cu.pix_y1;
		// Must come last: it derives the other sizes and corners from size, log2size and the
		// top-left corner.
		setSizes();
	}

	/**
	 * blkIdx in z-order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 */
	private TU(TU parent, int blkIdx) {
		super(true);
		this.parent = parent;
		this.cu = parent.cu;
		this.pps = parent.pps;
		this.sps = parent.sps;
		this.depth = parent.depth + 1;
		this.index_in_parent = blkIdx;
		this.size = parent.size >> 1;
		this.log2size = parent.log2size - 1;
		// An odd blkIdx moves right and 2 or 3 move down by the child size; child 3 of a 16x16
		// node at (16, 0) sits at (24, 8).
		this.pix_x1 = parent.pix_x1 + (blkIdx % 2 == 1 ? size : 0);
		this.pix_y1 = parent.pix_y1 + (blkIdx > 1 ? size : 0);
		setSizes();
	}

	@SuppressWarnings("unchecked")
	private void setSizes() {
		// A 4x4 node's chroma is coded in its parent (see parseTransformUnit), so its own chroma
		// size is not used for parsing.
		size_uv = size >> 1;
		log2size_uv = log2size - 1;
		pix_x2 = pix_x1 + size - 1;
		pix_y2 = pix_y1 + size - 1;
		// Each node is built with fresh, empty lists for every component.
		sigList = new List[3];
		gt1List = new List[3];
		gt2List = new List[3];
		sigGroupList = new List[3];
		for (int c = 0; c < 3; c++) {
			sigList[c] = new ArrayList<XYData>();
			gt1List[c] = new ArrayList<XYData>();
			gt2List[c] = new ArrayList<XYData>();
			sigGroupList[c] = new ArrayList<XYData>();
		}
		// Only the outer arrays; parseResidualCoding fills the entries of coded components.
		unscaled_coeffs = new int[3][][];
		coeffs = new int[3][];
	}

	/**
	 * transform_tree at trafoDepth; at depth 0 also rqt_root_cbf, and nothing for skipped CUs.
	 */
	public void parseTransformTree(CABACDecoder decoder, int trafoDepth) throws IOException, ParseException {
		// Read at entry so that bins can be set as a difference on every exit path except the skip
		// return.
		int startBins = decoder.bins;
		boolean intra = cu.predmode == CU.PRED_INTRA;
		if (trafoDepth == 0) {
			// A skipped CU has no transform tree at all.
			if (cu.predmode == CU.PRED_SKIP)
				return;
			// rqt_root_cbf is read for non-intra CUs except a 2Nx2N merge; a 0 leaves every cbf
			// false and no children.
			if (!intra && !(cu.partmode == CU.PART_2Nx2N && cu.pu.mergeFlag)) {
				boolean rqtRootCbf;
				addSE(decoder.getInfo(), rqtRootCbf = decoder.readRqtRootCbf(), "rqt_root_cbf");
				if (!rqtRootCbf) {
					bins = decoder.bins - startBins;
					return;
				}
			}
		}
		boolean intraSplit = intra && cu.partmode == CU.PART_NxN;
		// Intra NxN allows one more level, because its first split is forced rather than
		// signalled.
		int maxTrafoDepth = intra ? sps.max_transform_hierarchy_depth_intra + (intraSplit ? 1 : 0) : sps.max_transform_hierarchy_depth_inter;
		// The flag is read only between the min and max transform sizes, below maxTrafoDepth, and
		// not at the forced intra NxN root.
		if (log2size <= sps.log2MaxTrafoSize && log2size > sps.log2MinTrafoSize && depth < maxTrafoDepth && !(intraSplit && depth == 0)) {
			addSE(decoder.getInfo(), isSplit = decoder.readSplitTransformFlag(log2size), "split_transform_flag");
		} else {
			// With a max inter depth of 0, a non-2Nx2N inter CU still splits once at the root.
			boolean interSplit = sps.max_transform_hierarchy_depth_inter == 0 && cu.predmode == CU.PRED_INTER && cu.partmode != CU.PART_2Nx2N && depth == 0;
			// Otherwise the split is inferred: forced above log2MaxTrafoSize (a 64x64 CU with a 32
			// maximum splits) and at the intra NxN root, else no split.
			impliedSplit = isSplit = log2size > sps.log2MaxTrafoSize || (intraSplit && depth == 0) || interSplit;
		}
		// 4x4 luma nodes read no chroma flags; their chroma belongs to the 8x8 parent.
		if (log2size > 2) {
			// Below the root a chroma flag is read only if the parent's was 1; otherwise it stays
			// false.
			if (depth == 0 || parent.cbf[1])
				addSE(decoder.getInfo(), cbf[1] = decoder.readCbfChroma(depth), "cbf_cb");
			if (depth == 0 || parent.cbf[2])
				addSE(decoder.getInfo(), cbf[2] = decoder.readCbfChroma(depth), "cbf_cr");
		}
		if (isSplit) {
			subTUs = new TU[4];
			// Each child is parsed in full before the next, depth first in z-order, which is the
			// bitstream order.
			for (int i = 0; i < 4; i++) {
				subTUs[i] = new TU(this, i);
				subTUs[i].parseTransformTree(decoder, depth + 1);
				addSE(subTUs[i], "transform_tree(" + subTUs[i].pix_x1 + "," + subTUs[i].pix_y1 + "," + subTUs[i].size + ")");
			}
		} else {
			// At an inter root leaf with both chroma flags 0, cbf_luma is set to 1 without reading
			// a bin.
			if (intra || depth != 0 || cbf[1] || cbf[2])
				addSE(decoder.getInfo(), cbf[0] = decoder.readCbfLuma(depth), "cbf_luma");
			else
				cbf[0] = true;
			parseTransformUnit(decoder);
		}
		bins = decoder.bins - startBins;
	}

	// transform_unit: a 4x4 leaf takes the chroma flags of its parent, which holds the chroma
	// blocks read after the fourth leaf's luma.
	private void parseTransformUnit(CABACDecoder decoder) throws IOException, ParseException {
		// A 4x4 leaf uses the parent's chroma flags and blocks; larger nodes use their own.
		TU chroma = log2size > 2 ? this : parent;
		// With no coded component, nothing is read, not even a QP delta.
		if (!cbf[0] && !chroma.cbf[1] && !chroma.cbf[2])
			return;
		// dqpDecodeNeeded is static, so the first TU with coded data after it was set reads the
		// delta, and it is cleared below.
		if (pps.cu_qp_delta_enabled_flag && CU.dqpDecodeNeeded) {
			int cuQpDeltaAbs;
			boolean sign = false;
			addSE(decoder.getInfo(), cuQpDeltaAbs = decoder.readCuQpDeltaAbs(), "cu_qp_delta_abs");
			if (cuQpDeltaAbs > 0)
				addSE(decoder.getInfo(), sign = decoder.readCuQpDeltaSign(), "cu_qp_delta_sign_flag");
			// QpBdOffsetY comes from getQpOffset(0); the result also becomes CU.currentQP.
			cu.qp = applyQpDelta(cu.qp, sign ? -cuQpDeltaAbs : cuQpDeltaAbs, sps.getQpOffset(0));
			CU.currentQP = cu.qp;
			CU.dqpDecodeNeeded = false;
			cu.dqp_was_coded = true;
		}
		// Luma is read before chroma, matching the bitstream order.
		if (cbf[0])
			parseResidualCoding(decoder, this, 0, log2size);
		// The chroma of a 4x4 split is read once, after the luma of the fourth leaf (index 3), at
		// the parent's chroma size.
		if (log2size > 2 || index_in_parent == 3) {
			for (int cIdx = 1; cIdx < 3; cIdx++)
				if (chroma.cbf[cIdx])
					parseResidualCoding(decoder, chroma, cIdx, chroma.log2size_uv);
		}
	}

	/**
	 * QpY = ((qPY_PRED + CuQpDeltaVal + 52 + 2 * QpBdOffsetY) % (52 + QpBdOffsetY)) - QpBdOffsetY
	 */
	static int applyQpDelta(int qpPred, int cuQpDeltaVal, int qpBdOffsetY) {
		// The modulo wraps results: qpPred 26 with delta -30 gives 48 at offset 0, and 72 % 64 -
		// 12 = -4 at offset 12; for a non-negative sum the result lies in -qpBdOffsetY..51.
		return ((qpPred + cuQpDeltaVal + 52 + 2 * qpBdOffsetY) % (52 + qpBdOffsetY)) - qpBdOffsetY;
	}

	// residual_coding (7.3.8.11) into tu for component cIdx, then scaling.
	private void parseResidualCoding(CABACDecoder decoder, TU tu, int cIdx, int log2TrafoSize) throws IOException, ParseException {
		// Diagonal unless the intra rule below picks another scan.
		int scanIdx = 0;
		// Mode-dependent scans apply to intra 4x4 blocks of any component and to 8x8 luma blocks.
		if (cu.predmode == CU.PRED_INTRA && (log2TrafoSize == 2 || (log2TrafoSize == 3 && cIdx == 0))) {
			// Luma takes the mode found by findPU at the block's corner, chroma the CU's chroma
			// mode.
			int mode = cIdx == 0 ? cu.findPU(tu.pix_x1, tu.pix_y1, false).intra_luma_mode : cu.pu.intra_chroma_mode;
			// Modes 6..14 give the vertical scan and 22..30 the horizontal one, so mode 10 scans
			// vertically.
			scanIdx = mode >= 6 && mode <= 14 ? ScanMap.SCAN_VERT : mode >= 22 && mode <= 30 ? ScanMap.SCAN_HORIZ : ScanMap.SCAN_DIAG;
		}
		String c = "[" + CMP_CHARS[cIdx] + "]";
		// Only 4x4 blocks can carry transform_skip_flag, and only without transquant bypass.
		if (pps.transform_skip_enabled_flag && !cu.cu_transquant_bypass_flag && log2TrafoSize == 2)
			addSE(decoder.getInfo(), tu.transformSkip[cIdx] = decoder.readTransformSkipFlag(cIdx), "transform_skip_flag" + c);

		int lastX, lastY;
		addSE(decoder.getInfo(), lastX = decoder.readLastSigCoeffPrefix(false, cIdx, log2TrafoSize), "last_sig_coeff_x_prefix");
		addSE(decoder.getInfo(), lastY = decoder.readLastSigCoeffPrefix(true, cIdx, log2TrafoSize), "last_sig_coeff_y_prefix");
		// A prefix above 3 takes a suffix: prefix 6 gives (1 << 2) * 2 = 8 plus a 2-bit suffix, so
		// 8..11.
		if (lastX > 3) {
			int suffix;
			addSE(decoder.getInfo(), suffix = decoder.readLastSigCoeffSuffix(lastX), "last_sig_coeff_x_suffix");
			lastX = (1 << ((lastX >> 1) - 1)) * (2 + (lastX & 1)) + suffix;
		}
		if (lastY > 3) {
			int suffix;
			addSE(decoder.getInfo(), suffix = decoder.readLastSigCoeffSuffix(lastY), "last_sig_coeff_y_suffix");
			lastY = (1 << ((lastY >> 1) - 1)) * (2 + (lastY & 1)) + suffix;
		}
		// With the vertical scan, the coded x and y are exchanged before the search below.
		if (scanIdx == ScanMap.SCAN_VERT) {
			int tmp = lastX;
			lastX = lastY;
			lastY = tmp;
		}

		// Sub-blocks per side, for example 4 for a 16x16 block.
		int sbWidth = 1 << (log2TrafoSize - 2);
		// H and V maps exist for 2x2 and 4x4 only; a single sub-block is the same in every scan.
		ScanMap sbScan = ScanMap.get(sbWidth == 1 ? ScanMap.SCAN_DIAG : scanIdx, sbWidth);
		ScanMap scan = ScanMap.get(scanIdx, 4);
		// levels is indexed [y][x] but csbf is [x][y]; edits must keep both orders.
		int[][] levels = new int[1 << log2TrafoSize][1 << log2TrafoSize];
		boolean[][] csbf = new boolean[sbWidth][sbWidth];
		List<XYData> sig = tu.sigList[cIdx], gt1 = tu.gt1List[cIdx], gt2 = tu.gt2List[cIdx], sigGroup = tu.sigGroupList[cIdx];

		// Walks back from the end of the scan, sub-block by sub-block, until it meets (lastX,
		// lastY); lastSubBlock and lastScanPos then locate it.
		int lastSubBlock = sbWidth * sbWidth - 1, lastScanPos = 16, xS, yS, xC, yC;
		do {
			if (lastScanPos == 0) {
				lastScanPos = 16;
				lastSubBlock--;
			}
			lastScanPos--;
			xC = (sbScan.getX(lastSubBlock) << 2) + scan.getX(lastScanPos);
			yC = (sbScan.getY(lastSubBlock) << 2) + scan.getY(lastScanPos);
		} while (xC != lastX || yC != lastY);
		// The last position is the first entry of sig and is marked as inferred.
		sig.add(new XYData(lastX, lastY, lastScanPos, true, true));

		// Carried across sub-blocks; a sub-block's final value decides the next coded sub-block's
		// ctxSet.
		int greater1Ctx = 1;
		for (int i = lastSubBlock; i >= 0; i--) {
			xS = sbScan.getX(i);
			yS = sbScan.getY(i);
			boolean inferSbDcSigCoeffFlag = false;
			// Flags are coded only strictly between the first and the last sub-block; both of
			// those count as coded.
			if (i < lastSubBlock && i > 0) {
				// Context 1 when the right or lower sub-block is coded, else 0, plus 2 for chroma.
				int csbfCtx = (xS < sbWidth - 1 && csbf[xS + 1][yS]) || (yS < sbWidth - 1 && csbf[xS][yS + 1]) ? 1 : 0;
				addSE(decoder.getInfo(), csbf[xS][yS] = decoder.readCodedSubBlockFlag(csbfCtx + (cIdx > 0 ? 2 : 0)), "coded_sub_block_flag" + c);
				sigGroup.add(new XYData(xS, yS, csbf[xS][yS], false));
				// Set so that the DC position can be inferred if no other flag in the sub-block
				// comes out 1.
				inferSbDcSigCoeffFlag = true;
			} else {
				csbf[xS][yS] = true;
				sigGroup.add(new XYData(xS, yS, true, true));
			}
			// Bit 0 is the right neighbour and bit 1 the lower one, so 3 means both are coded.
			int prevCsbf = (xS < sbWidth - 1 && csbf[xS + 1][yS] ? 1 : 0) + (yS < sbWidth - 1 && csbf[xS][yS + 1] ? 2 : 0);

			boolean[] sigFlag = new boolean[16];
			if (i == lastSubBlock)
				sigFlag[lastScanPos] = true;
			// The last sub-block starts just below lastScanPos, whose flag is known; an uncoded
			// sub-block reads nothing.
			for (int n = (i == lastSubBlock) ? lastScanPos - 1 : 15; n >= 0 && csbf[xS][yS]; n--) {
				xC = (xS << 2) + scan.getX(n);
				yC = (yS << 2) + scan.getY(n);
				// Position 0 is read unless the inference is still pending, in which case it is
				// set to 1 without a bin.
				if (n > 0 || !inferSbDcSigCoeffFlag) {
					addSE(decoder.getInfo(), sigFlag[n] = decoder.readSigCoeffFlag(sigCtxInc(cIdx, log2TrafoSize, xC, yC, prevCsbf, scanIdx)), "sig_coeff_flag" + c);
					sig.add(new XYData(xC, yC, n, sigFlag[n], false));
					if (sigFlag[n])
						inferSbDcSigCoeffFlag = false;
				} else {
					sigFlag[n] = true;
					sig.add(new XYData(xC, yC, n, true, true));
				}
			}

			boolean[] greater1 = new boolean[16], greater2 = new boolean[16], sign = new boolean[16];
			int firstSigScanPos = 16, lastSigScanPos = -1, numGreater1Flag = 0, lastGreater1ScanPos = -1;
			// ctxSet is 0 for the DC sub-block and all chroma, 2 for other luma sub-blocks.
			int ctxSet = (i == 0 || cIdx > 0) ? 0 : 2;
			for (int n = 15; n >= 0; n--) {
				if (!sigFlag[n])
					continue;
				if (lastSigScanPos == -1) {
					// first coefficient of this sub-block: the context set also depends on the
					// previous coded sub-block
					if (i < lastSubBlock && greater1Ctx == 0)
						ctxSet++;
					// Sub-blocks with no significant coefficient leave greater1Ctx unchanged for
					// the next one.
					greater1Ctx = 1;
					lastSigScanPos = n;
				}
				// At most 8 greater1 flags per sub-block; later coefficients go straight to a
				// remaining value.
				if (numGreater1Flag < 8) {
					// ctxInc is 4 * ctxSet + greater1Ctx, plus 16 for chroma; luma ctxSet 2 with
					// greater1Ctx 1 gives 9.
					addSE(decoder.getInfo(), greater1[n] = decoder.readCoeffAbsLevelGreater1Flag(4 * ctxSet + greater1Ctx + (cIdx > 0 ? 16 : 0)), "coeff_abs_level_greater1_flag" + c);
					gt1.add(new XYData((xS << 2) + scan.getX(n), (yS << 2) + scan.getY(n), greater1[n]));
					numGreater1Flag++;
					if (greater1[n]) {
						// Once a flag is 1 the context stays 0 for the rest of the sub-block,
						// because the increment below needs greater1Ctx above 0.
						greater1Ctx = 0;
						if (lastGreater1ScanPos == -1)
							lastGreater1ScanPos = n;
					} else if (greater1Ctx > 0 && greater1Ctx < 3) {
						greater1Ctx++;
					}
				}
				// Ends as the lowest significant scan position.
				firstSigScanPos = n;
			}
			// Sign hiding needs more than 3 positions between the first and last significant
			// coefficient: positions 10 and 5 qualify, 8 and 5 do not.
			boolean signHidden = pps.sign_data_hiding_flag && !cu.cu_transquant_bypass_flag && lastSigScanPos - firstSigScanPos > 3;
			// Only the first coefficient whose greater1 flag was 1 gets a greater2 flag, on
			// context ctxSet (+4 for chroma).
			if (lastGreater1ScanPos != -1) {
				int n = lastGreater1ScanPos;
				addSE(decoder.getInfo(), greater2[n] = decoder.readCoeffAbsLevelGreater2Flag(ctxSet + (cIdx > 0 ? 4 : 0)), "coeff_abs_level_greater2_flag" + c);
				gt2.add(new XYData((xS << 2) + scan.getX(n), (yS << 2) + scan.getY(n), greater2[n]));
			}
			// Signs are read in reverse scan order; the hidden one is at firstSigScanPos.
			for (int n = 15; n >= 0; n--)
				if (sigFlag[n] && (!signHidden || n != firstSigScanPos))
					addSE(decoder.getInfo(), sign[n] = decoder.readCoeffSignFlag(), "coeff_sign_flag" + c);

			// cRiceParam restarts at 0 in every sub-block.
			int numSigCoeff = 0, sumAbsLevel = 0, cRiceParam = 0;
			for (int n = 15; n >= 0; n--) {
				if (!sigFlag[n])
					continue;
				int baseLevel = 1 + (greater1[n] ? 1 : 0) + (greater2[n] ? 1 : 0);
				int absLevel = baseLevel;
				// Remaining is read once baseLevel reaches its cap: 3 at the greater2 position, 2
				// for others among the first 8, and 1 beyond them; a greater1 coefficient away
				// from lastGreater1ScanPos has base 2 and reads it.
				if (baseLevel == ((numSigCoeff < 8) ? ((n == lastGreater1ScanPos) ? 3 : 2) : 1)) {
					int remaining;
					addSE(decoder.getInfo(), remaining = decoder.readCoeffAbsLevelRemaining(cRiceParam), "coeff_abs_level_remaining" + c);
					absLevel += remaining;
					// cRiceParam grows by one, up to 4, when absLevel exceeds 3 << cRiceParam;
					// absLevel 4 at cRiceParam 0 moves it to 1.
					if (absLevel > 3 * (1 << cRiceParam))
						cRiceParam = Math.min(cRiceParam + 1, 4);
				}
				int level = sign[n] ? -absLevel : absLevel;
				// The hidden sign is negative when the running sum of absolute levels, which
				// reaches firstSigScanPos last, is odd.
				if (signHidden) {
					sumAbsLevel += absLevel;
					if (n == firstSigScanPos && (sumAbsLevel & 1) == 1)
						level = -level;
				}
				levels[(yS << 2) + scan.getY(n)][(xS << 2) + scan.getX(n)] = level;
				numSigCoeff++;
			}
		}
		// The unscaled levels are kept alongside the scaled coefficients.
		tu.unscaled_coeffs[cIdx] = levels;
		tu.coeffs[cIdx] = scale(levels, cIdx, log2TrafoSize);
	}

	// 9.3.4.2.5
	private static int sigCtxInc(int cIdx, int log2TrafoSize, int xC, int yC, int prevCsbf, int scanIdx) {
		int sigCtx;
		if (log2TrafoSize == 2) {
			// 4x4 blocks look up the context by position y * 4 + x.
			sigCtx = CTX_IDX_MAP[(yC << 2) + xC];
		} else if (xC + yC == 0) {
			// The DC position of larger blocks always uses context 0.
			sigCtx = 0;
		} else {
			int xP = xC & 3, yP = yC & 3;
			// With no coded neighbour the context falls with distance from the sub-block corner;
			// with only the right one it follows the row, with only the lower one the column, and
			// with both it is 2.
			if (prevCsbf == 0)
				sigCtx = (xP + yP == 0) ? 2 : (xP + yP < 3) ? 1 : 0;
			else if (prevCsbf == 1)
				sigCtx = (yP == 0) ? 2 : (yP == 1) ? 1 : 0;
			else if (prevCsbf == 2)
				sigCtx = (xP == 0) ? 2 : (xP == 1) ? 1 : 0;
			else
				sigCtx = 2;
			if (cIdx == 0) {
				// Luma outside the first sub-block adds 3.
				if ((xC >> 2) + (yC >> 2) > 0)
					sigCtx += 3;
				// Luma 8x8 adds 9 for the diagonal scan and 15 otherwise; larger luma blocks add
				// 21.
				sigCtx += log2TrafoSize == 3 ? (scanIdx == 0 ? 9 : 15) : 21;
			} else {
				sigCtx += log2TrafoSize == 3 ? 9 : 12;
			}
		}
		// Chroma contexts follow the 27 luma ones; chroma 16x16 at (1, 0) with prevCsbf 0 gives 1
		// + 12 + 27 = 40.
		return cIdx == 0 ? sigCtx : 27 + sigCtx;
	}

	/**
	 * Scaling of the levels (8.6.2, 8.6.3, 8.6.4.2) into row-major coefficients; with
	 * cu_transquant_bypass_flag the levels pass unchanged.
	 */
	private int[] scale(int[][] levels, int cIdx, int log2TrafoSize) {
		int n = 1 << log2TrafoSize;
		int[] d = new int[n * n];
		// Luma works on qp + QpBdOffsetY.
		int qp = cu.qp + sps.getQpOffset(0);
		if (cIdx > 0) {
			int offset = cIdx == 1 ? pps.pps_cb_qp_offset + cu.slice.slice_qp_delta_cb : pps.pps_cr_qp_offset + cu.slice.slice_qp_delta_cr;
			// Chroma adds its PPS and slice offsets, clips, maps through translateChromaQP and
			// then adds its own bit-depth offset.
			qp = translateChromaQP(Util.clip(cu.qp + offset, -sps.getQpOffset(cIdx), 57)) + sps.getQpOffset(cIdx);
		}
		// For an 8-bit 4x4 block, bdShift is 8 + 2 - 5 = 5.
		int bdShift = sps.getBitDepth(cIdx) + log2TrafoSize - 5;
		int sizeId = log2TrafoSize - 2;
		boolean intra = cu.predmode == CU.PRED_INTRA;
		// 32x32 blocks use matrix 0 (intra) or 1 (inter); smaller ones use 0..2 for intra and 3..5
		// for inter, by cIdx.
		int matrixId = sizeId == 3 ? (intra ? 0 : 1) : (intra ? 0 : 3) + cIdx;
		// PPS lists take precedence over SPS lists; null means the flat factor 16.
		ScalingList scalingList = !sps.scaling_list_enabled_flag ? null : pps.pps_scaling_list_data_present_flag ? pps.scalingList : sps.scalingList;
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				if (levels[y][x] == 0)
					continue;
				if (cu.cu_transquant_bypass_flag) {
					d[y * n + x] = levels[y][x];
					continue;
				}
				int m = scalingList == null ? 16 : scalingList.getScalingCoeff(sizeId, matrixId, x, y);
				// Level 1 at qp 30, flat list, 8-bit 4x4: 1 * 16 * 40 << 5 = 20480, then (20480 +
				// 16) >> 5 = 640.
				long v = (((long) levels[y][x] * m * LEVEL_SCALE[qp % 6] << (qp / 6)) + (1 << (bdShift - 1))) >> bdShift;
				// Clipped to the signed 16-bit range before storing.
				d[y * n + x] = (int) Math.max(-32768, Math.min(32767, v));
			}
		return d;
	}

	/**
	 * Table 8-10 for 4:2:0.
	 */
	public static int translateChromaQP(int qPi) {
		// Values below 30 pass unchanged, those above 43 drop by 6, and the rest come from
		// CHROMA_QP; 35 maps to 33 and 50 to 44.
		if (qPi < 30)
			return qPi;
		if (qPi > 43)
			return qPi - 6;
		return CHROMA_QP[qPi - 30];
	}

	/**
	 * Residual of component cIdx into out.residual (and out.residualImg, offset to mid-grey): the
	 * coefficients pass unchanged with cu_transquant_bypass_flag, are shifted with transform skip,
	 * otherwise go through the DST (dst, 4x4 intra luma) or the DCT (8.6.4.2).
	 */
	public void inverseTransform(HEVCPicture out, int cIdx, boolean dst) {
		// Chroma uses the half size and the halved luma position.
		int log2 = cIdx == 0 ? log2size : log2size_uv;
		int n = 1 << log2;
		int x0 = cIdx > 0 ? pix_x1 >> 1 : pix_x1;
		int y0 = cIdx > 0 ? pix_y1 >> 1 : pix_y1;
		int bitDepth = sps.getBitDepth(cIdx);
		int[] r = new int[n * n];
		int[] d = coeffs[cIdx];
		// An uncoded or unparsed component leaves r at zero, which writes a zero residual and
		// mid-grey.
		if (cbf[cIdx] && d != null) {
			if (cu.cu_transquant_bypass_flag) {
				r = d.clone();
			} else {
				if (transformSkip[cIdx]) {
					// Transform skip scales by 128 so that it shares the final bdShift with the
					// transform path.
					for (int i = 0; i < n * n; i++)
						r[i] = d[i] << 7;
				} else {
					// First stage: g[y][x] is column x of d multiplied by the transposed matrix,
					// rounded with 64, shifted by 7 and clipped to 16 bits.
					int[] g = new int[n * n];
					// columns, then rows
					for (int x = 0; x < n; x++)
						for (int y = 0; y < n; y++) {
							long e = 0;
							for (int k = 0; k < n; k++)
								e += (long) matrix(dst, log2, k, y) * d[k * n + x];
							g[y * n + x] = (int) Math.max(-32768, Math.min(32767, (e + 64) >> 7));
						}
					for (int y = 0; y < n; y++)
						for (int x = 0; x < n; x++) {
							// The second stage sums in int without clipping; the bdShift below
							// does the final rounding.
							int e = 0;
							for (int k = 0; k < n; k++)
								e += matrix(dst, log2, k, x) * g[y * n + k];
							r[y * n + x] = e;
						}
				}
				// bdShift is 12 at 8 bits and 10 at 10 bits.
				int bdShift = 20 - bitDepth;
				for (int i = 0; i < n * n; i++)
					r[i] = (r[i] + (1 << (bdShift - 1))) >> bdShift;
			}
		}
		// Adds half the sample range, 128 at 8 bits, so residualImg shows a zero residual as grey.
		int mid = 1 << (bitDepth - 1);
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				// Written at the component's own sample position.
				out.residual[cIdx][y0 + y][x0 + x] = (short) r[y * n + x];
				out.residualImg[cIdx][y0 + y][x0 + x] = Util.clipBd(mid + r[y * n + x], bitDepth);
			}
	}

	private static int matrix(boolean dst, int log2, int k, int n) {
		// The DCT row stride is 32 / n, giving rows 0, 8, 16 and 24 for a 4x4 block; the DST path
		// ignores log2.
		return dst ? DST[k][n] : DCT[k << (5 - log2)][n];
	}

	/**
	 * True if any block of this tree has a coded component.
	 */
	public boolean isNonZero() {
		// Recursive: a set flag in this node or any descendant counts.
		if (cbf[0] || cbf[1] || cbf[2])
			return true;
		if (subTUs != null)
			for (TU tu : subTUs)
				if (tu.isNonZero())
					return true;
		return false;
	}

	@Override
	public void clear() {
		// Also clears every child node, recursively.
		super.clear();
		if (subTUs != null)
			for (TU tu : subTUs)
				tu.clear();
	}
}
