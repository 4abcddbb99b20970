/*
 * Parses and reconstructs one node of an HEVC coding quadtree: the public constructor builds the
 * root for one coding tree block, and parseCodingTree splits it recursively through the private
 * constructor into four children, with each leaf reading its prediction, PCM or transform data
 * from the CABAC decoder and recording every syntax element through addSE. All CUs of one block
 * share the lcuParts grid of minimum-size cells, which each new child overwrites, and neighbour
 * lookups read it directly or, across block edges, through the picture-wide lcugrid. QP prediction
 * keeps static state (qpUpdateNeeded, currentQP) that carries across CUs in parse order, so blocks
 * must be parsed in bitstream order. parseSAOOffset reads the per-block SAO parameters, and
 * reconstruct later walks the transform and prediction trees to write samples.
 */
package data.hevc;

import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

public class CU extends SyntaxElementList {

    /**
     * Prediction modes stored in predmode; PRED_SKIP is set only when skip_flag is read as true.
     */
    public static final int PRED_SKIP = 0;
    public static final int PRED_INTER = 1;
    public static final int PRED_INTRA = 2;

    /**
     * Partition modes; the inter path stores the value returned by readPartSize directly, so this
     * numbering must match that method's return values, and partModeText maps them back to names.
     */
    public static final int PART_2Nx2N = 0;
    public static final int PART_2NxN = 1;
    public static final int PART_Nx2N = 2;
    public static final int PART_NxN = 3;
    public static final int PART_2NxnU = 4;
    public static final int PART_2NxnD = 5;
    public static final int PART_nLx2N = 6;
    public static final int PART_nRx2N = 7;

    public Slice slice; // independent slice segment this CU belongs to
    public Slice realSlice; // slice segment this CU was coded in

    public SPS sps;
    public PPS pps;

    // static variables for computing QP
    public static boolean dqpDecodeNeeded = false;
    /**
     * Set when a CU starts a quantization group and cleared by the first leaf that derives a
     * predicted QP; being static, it is shared by every CU and depends on parse order.
     */
    public static boolean qpUpdateNeeded = false;
    /**
     * QP of the most recent quantization group, used as the fallback predictor when a neighbour is
     * outside the current block; starts at -1.
     */
    public static int currentQP = -1;

    public boolean isSplit = false;
    public boolean isLast = false;
    public boolean isComplete = true;
    /**
     * 0 for the block root, incremented by one per quadtree split.
     */
    public int depth = -1;
    public int lcuIdx = -1;
    /**
     * Taken from the static Slice.cuIdx counter, so it increases in construction order across all
     * CUs.
     */
    public int decodeIdx = -1;
    /**
     * Raster address of the enclosing coding tree block, shared by all its CUs; QP prediction
     * compares it to tell whether a neighbour lies in the same block.
     */
    public int addr = -1;
    public int size, size_uv;
    /**
     * Position inside the block in minimum-CU cells, not in samples.
     */
    public int x = -1, y = -1;
    public int lcu_x = -1, lcu_y = -1;
    /**
     * Width of this CU in minimum-CU cells: 1 << maxCUDepth at the root, halved at each level.
     */
    public int numMinCUs = -1;
    public int log2Size = -1;
    /**
     * Grid shared by all CUs of one block; each cell points to the deepest CU constructed over it,
     * so lookups return the current leaf covering a cell.
     */
    public CU[][] lcuParts;
    public CU[] subCUs = null;
    public CU parent = null;
    /**
     * Picture-wide grid of block roots indexed [lcu_x][lcu_y], used to reach neighbours across
     * block edges.
     */
    public CU[][] lcugrid;
    public int partmode = -1;
    public int predmode = -1;
    public int qp;
    public boolean dqp_was_coded = false;

    public TU tu = null;

    /**
     * Inclusive luma sample bounds of this CU in the picture.
     */
    public int pix_x1, pix_x2, pix_y1, pix_y2;
    /**
     * True when the CU runs past the right or bottom picture edge, in which case the split is
     * forced without reading a flag.
     */
    public boolean impliedSplit;

    public int tileIdx = -1;

    public int substream;

    public int startPos, endPos;

    public PU pu = null;

    /**
     * Indexed [component][row][column]; luma is size square and both chroma planes are size_uv
     * square.
     */
    public short[][][] pcmArray = null;

    public boolean cu_transquant_bypass_flag = false;

    /**
     * CABAC bins consumed while parsing this CU, including those of its descendants.
     */
    public int bins = 0, bypassBins = 0;

    public boolean hasMismatch = false;

    public boolean pcm_flag = false;

    /**
     * Builds the root CU of one block and points every lcuParts cell at it. Example: maxCUDepth 3
     * gives an 8x8 grid; CTBSize 64 and lcu_x 2 give pix_x1 128 and pix_x2 191.
     */
    public CU(int substream, int tileIdx, int lcuIdx, int lcu_x, int lcu_y, Slice slice, SPS sps, PPS pps, CU[][] lcugrid) {
        super(true);
        this.substream = substream;
        this.lcuIdx = lcuIdx;
        this.decodeIdx = Slice.cuIdx++;
        // Raster address, e.g. picWidthInLCU 30, lcu_x 2, lcu_y 1 gives 32.
        this.addr = lcu_x + (lcu_y * sps.picWidthInLCU);
        this.tileIdx = tileIdx;

        this.numMinCUs = (1 << sps.maxCUDepth);

        this.lcu_x = lcu_x;
        this.lcu_y = lcu_y;
        this.x = 0;
        this.y = 0;
        this.lcuParts = new CU[(1 << sps.maxCUDepth)][(1 << sps.maxCUDepth)];
        for (int xx = 0; xx < numMinCUs; xx++) {
            for (int yy = 0; yy < numMinCUs; yy++) {
                lcuParts[x + xx][y + yy] = this;
            }
        }
        this.pix_x1 = lcu_x * sps.CTBSize;
        this.pix_y1 = lcu_y * sps.CTBSize;
        this.pix_x2 = pix_x1 + sps.CTBSize - 1;
        this.pix_y2 = pix_y1 + sps.CTBSize - 1;
        this.depth = 0;
        this.realSlice = slice;
        this.slice = slice;
        // Walks back through prevSlice until an independent segment is reached, so slice always
        // names the segment that carries the slice header fields; each dependent segment must have
        // a prevSlice.
        while (this.slice.dependent_slice_segment_flag) {
            this.slice = this.slice.prevSlice;
        }
        this.sps = sps;
        this.pps = pps;
        this.lcugrid = lcugrid;
        log2Size = sps.log2LCUSize;
        this.size = sps.CTBSize;
        // Chroma side is half the luma side, so chroma is taken as subsampled by two in both
        // directions.
        this.size_uv = size >> 1;
        // Starting QP comes from the independent segment's slice_qp; children copy it from their
        // parent.
        this.qp = this.slice.slice_qp;
    }

    /**
     * Builds child partIdx of parent in z-order (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right) and claims its cells in the shared lcuParts grid.
     */
    private CU(CU parent, int partIdx) {
        super(true);
        this.addr = parent.addr;
        this.lcugrid = parent.lcugrid;
        this.tileIdx = parent.tileIdx;
        this.depth = parent.depth + 1;
        this.lcuIdx = parent.lcuIdx;
        this.decodeIdx = Slice.cuIdx++;
        this.lcu_x = parent.lcu_x;
        this.lcu_y = parent.lcu_y;
        this.lcuParts = parent.lcuParts;
        this.parent = parent;
        this.slice = parent.slice;
        this.realSlice = parent.realSlice;
        this.qp = parent.qp;
        this.sps = parent.sps;
        this.pps = parent.pps;
        this.size = parent.size >> 1;
        this.size_uv = size >> 1;
        this.numMinCUs = parent.numMinCUs >> 1;
        this.log2Size = parent.log2Size - 1;
        // Uses the child's already halved numMinCUs as the offset, e.g. parent numMinCUs 8 at x 0:
        // partIdx 1 or 3 gives x 4.
        this.x = parent.x + ((partIdx % 2) > 0 ? numMinCUs : 0);
        this.y = parent.y + (partIdx > 1 ? numMinCUs : 0);
        if (partIdx % 2 == 0) {
            pix_x1 = parent.pix_x1;
        } else {
            // depth is already incremented, so CTBSize >> depth equals this child's size, e.g.
            // CTBSize 64, depth 1, parent pix_x1 128 gives 160 for a right-hand child.
            pix_x1 = parent.pix_x1 + (sps.CTBSize >> depth);
        }
        pix_x2 = pix_x1 + (sps.CTBSize >> depth) - 1;
        if (partIdx < 2) {
            pix_y1 = parent.pix_y1;
        } else {
            pix_y1 = parent.pix_y1 + (sps.CTBSize >> depth);
        }
        pix_y2 = pix_y1 + (sps.CTBSize >> depth) - 1;
        // Overwrites the parent's cells; cells of children that are never built, because they lie
        // outside the picture, keep pointing to the parent.
        for (int xx = 0; xx < numMinCUs; xx++) {
            for (int yy = 0; yy < numMinCUs; yy++) {
                lcuParts[x + xx][y + yy] = this;
            }
        }
    }

    /**
     * Parses the quadtree below this CU in z-order and returns isLast, which only the root sets
     * from end_of_slice_flag; also records the bit range and the bins used.
     */
    public boolean parseCodingTree(CABACDecoder decoder, Slice realSlice) throws IOException, ParseException {
        int bins = decoder.bins, bypassBins = decoder.bypassBins;
        startPos = decoder.r.getBitPosition();
        // Starts a new quantization group when the CU is at least the group size, e.g. CTBSize 64
        // and diff_cu_qp_delta_depth 1 give 32, so 64 and 32 CUs start a group and 16 CUs do not.
        if (size >= (sps.CTBSize >> pps.diff_cu_qp_delta_depth)) {
            dqpDecodeNeeded = true;
            qpUpdateNeeded = true;
        }
        impliedSplit = (pix_x1 + size) > sps.pic_width_in_luma_samples || (pix_y1 + size) > sps.pic_height_in_luma_samples;
        if (!impliedSplit) {
            // At maximum depth no split flag is coded and the CU is a leaf.
            if (depth >= sps.maxCUDepth) {
                isSplit = false;
            } else {
                // The split flag's context uses the left and above neighbours, restricted to the
                // same slice and tile.
                addSE(decoder.getInfo(), isSplit = decoder.readSplitFlag(getLeft(true), getAbove(true), depth), "split_coding_unit_flag[" + pix_x1 + "][" + pix_y1 + "]");
            }
        } else {
            isSplit = true;
        }
        if (isSplit) {
            // A child is outside when its top-left corner is at or past the edge, e.g. width 1880,
            // pix_x1 1856, size 64: 1856+32 = 1888 >= 1880, so overRight is 1 and children 1 and 3
            // are skipped.
            int overRight = (pix_x1 + (size >> 1)) >= sps.pic_width_in_luma_samples ? 1 : 0;
            int overBottom = (pix_y1 + (size >> 1)) >= sps.pic_height_in_luma_samples ? 1 : 0;
            int anyOutside = (overRight != 0 || overBottom != 0) ? 1 : 0;
            // Children that already exist are reused and parsed again rather than rebuilt.
            if (subCUs == null) subCUs = new CU[4];
            for (int i = 0; i < subCUs.length; i++) {
                if (subCUs[i] == null) {
                    // sub-CUs lying outside the picture are not coded
                    if ((i == 0) || (i == 3 && anyOutside == 0) || (i == 2 && overBottom == 0) || (i == 1 && overRight == 0)) {
                        subCUs[i] = new CU(this, i);
                    } else {
                        continue;
                    }
                }
                if (subCUs[i].parseCodingTree(decoder, realSlice)) return true;
            }
        } else {
            parseCodingData(decoder);
        }
        // end_of_slice_flag is read once per block, after the whole tree.
        if (depth == 0) {
            addSpacer();
            addSE(decoder.getInfo(), isLast = decoder.readEndOfSliceFlag(), "end_of_slice_flag");
        }
        endPos = decoder.r.getBitPosition();
        // Difference of the decoder counters before and after, so the total includes all
        // descendants.
        this.bins += decoder.bins - bins;
        this.bypassBins += decoder.bypassBins - bypassBins;
        return isLast;
    }

    /**
     * Parses one leaf CU in syntax order: QP prediction, bypass flag, skip and prediction mode,
     * partition mode, then either PCM samples or a prediction unit followed by a transform tree.
     */
    private void parseCodingData(CABACDecoder decoder) throws IOException, ParseException {

        // The first leaf of a group predicts QP as the rounded mean of the left and above
        // predictors, using a neighbour's qp only if it lies in the same block, e.g. left 30 and
        // currentQP 27 give (30+27+1)>>1 = 29.
        if (qpUpdateNeeded) {
            CU left = getLeftForQP();
            CU prev = getAboveForQP();
            qp = (((left != null && left.addr == addr) ? left.qp : currentQP) + ((prev != null && prev.addr == addr) ? prev.qp : currentQP) + 1) >> 1;
            currentQP = qp;
            qpUpdateNeeded = false;
        } else {
            // Later leaves in the same group take the group's QP; with cu_qp_delta disabled they
            // keep the QP inherited from the parent.
            if (pps.cu_qp_delta_enabled_flag) qp = currentQP;
        }

        if (pps.transquant_bypass_enable_flag) {
            addSE(decoder.getInfo(), cu_transquant_bypass_flag = decoder.readTransQuantBypassFlag(), "cu_transquant_bypass_flag");
        }

        boolean skip = false;

        // slice type 2 is an I slice
        if (slice.slice_type != 2) {
            // Contexts come from the left and above neighbours within the same slice and tile.
            addSE(decoder.getInfo(), skip = decoder.readSkipFlag(getLeft(true), getAbove(true)), "skip_flag");
        }

        if (slice.slice_type != 2) {
            if (skip)
                predmode = PRED_SKIP;
            else {
                boolean readPredModeFlag;
                addSE(decoder.getInfo(), readPredModeFlag = decoder.readPredModeFlag(), "pred_mode_flag");
                // A true pred_mode_flag means intra.
                predmode = readPredModeFlag ? PRED_INTRA : PRED_INTER;
            }
        } else {
            predmode = PRED_INTRA;
        }

        if (predmode != PRED_INTRA) {
            if (predmode == PRED_SKIP) {
                partmode = PART_2Nx2N;
            } else {
                // Passed to readPartSize; e.g. minCUSize 16 with a 16-sample CU gives true.
                boolean minSizeAbove8 = size == sps.minCUSize && sps.minCUSize > 8;
                // Asymmetric partitions are allowed only when the CU is larger than the minimum CU
                // size.
                boolean ampAllowed = sps.asymmetric_motion_partitions_enabled_flag && log2Size > sps.log2MinCUSize;
                addSE(decoder.getInfo(), partmode = decoder.readPartSize(false, minSizeAbove8, ampAllowed), "part_mode");
            }
        } else {
            // Intra NxN can only be signalled at maximum depth; a decoded 1 selects 2Nx2N,
            // anything else NxN.
            if (depth == this.sps.maxCUDepth) {
                int readPartSize;
                addSE(decoder.getInfo(), readPartSize = decoder.readPartSize(true, false, false), "part_mode");
                partmode = readPartSize == 1 ? PART_2Nx2N : PART_NxN;
            } else {
                partmode = PART_2Nx2N;
            }
            // PCM is possible only for intra 2Nx2N CUs whose log2 size lies within the PCM size
            // range.
            if (this.sps.pcm_enabled_flag && partmode == PART_2Nx2N && log2Size >= this.sps.log2MinPCMSize && log2Size <= this.sps.log2MaxPCMSize) {
                addSE(decoder.getInfo(), pcm_flag = decoder.readPCMFlag(), "pcm_flag");
                if (pcm_flag) {
                    // PCM samples start at a byte boundary, so zero bits are consumed and recorded
                    // until aligned.
                    while (!decoder.r.isByteAligned())
                        addSE(decoder.r.readBits(1), "pcm_alignment_zero_bit");
                    readPCMBlock(decoder);
                    // The arithmetic decoder is initialised again after the raw samples; the PCM
                    // CU gets a PU flagged pcm and no TU, so tu stays null and residual
                    // reconstruction skips it.
                    decoder.init();
                    pu = new PU(this, pix_x1, pix_y1, size, size, log2Size);
                    pu.intra = true;
                    pu.pcm = true;
                    return;
                }
            }
        }
        // One PU covering the whole CU; parsePredictionUnit creates any sub-PUs the partition mode
        // needs.
        pu = new PU(this, pix_x1, pix_y1, size, size, log2Size);

        pu.parsePredictionUnit(decoder);

        if (predmode == PRED_INTRA) {
            addSE(pu);
        } else {
            if (partmode == PART_2Nx2N) {
                addSE(pu, "prediction_unit(" + pu.pix_x1 + "," + pu.pix_y1 + "," + pu.width + "," + pu.height + ")");
            } else {
                // For non-square inter partitions each sub-PU is recorded as its own
                // prediction_unit element.
                for (PU subPart : pu.subPUs)
                    addSE(subPart, "prediction_unit(" + subPart.pix_x1 + "," + subPart.pix_y1 + "," + subPart.width + "," + subPart.height + ")");
            }
        }

        // The transform tree root has the same size as the CU.
        tu = new TU(this, sps.CTBSize >> depth, sps.CTBSize >> depth, log2Size, log2Size, pps, sps);
        tu.parseTransformTree(decoder, 0);
        if (predmode == PRED_INTRA) {
            // An intra NxN PU is paired one to one with the four first-level sub-TUs, each sub-PU
            // taking the next value of the static Slice.puIdx counter.
            if (pu.isSplit) {
                for (int i = 0; i < 4; i++) {
                    pu.subPUs[i].processIdx = Slice.puIdx++;
                    pu.subPUs[i].buildIntraPUTree(tu.subTUs[i]);
                }
            } else {
                pu.buildIntraPUTree(tu);
            }
        }

    }

    /**
     * Reads luma samples, then Cb, then Cr, each in raster order, scaling each up from the PCM bit
     * depth to the coding bit depth, e.g. bit depth 8 and PCM depth 5 shift by 3, so 20 becomes
     * 160.
     */
    private void readPCMBlock(CABACDecoder decoder) throws IOException, ParseException {

        pcmArray = new short[3][][];
        pcmArray[0] = new short[size][size];
        pcmArray[1] = new short[size_uv][size_uv];
        pcmArray[2] = new short[size_uv][size_uv];

        for (int yy = 0; yy < size; yy++) {
            for (int xx = 0; xx < size; xx++) {
                int readPCMSample;
                addSE(readPCMSample = decoder.readPCMSample(sps.pcm_bit_depth_luma_minus1 + 1), "pcm_sample_luma");
                int sample = readPCMSample << (sps.bit_depth_luma_minus8 + 8 - (sps.pcm_bit_depth_luma_minus1 + 1));
                pcmArray[0][yy][xx] = (short) sample;
            }
        }
        for (int cIdx = 1; cIdx < 3; cIdx++) {
            for (int yy = 0; yy < size_uv; yy++) {
                for (int xx = 0; xx < size_uv; xx++) {
                    int readPCMSample;
                    addSE(readPCMSample = decoder.readPCMSample(sps.pcm_bit_depth_chroma_minus1 + 1), "pcm_sample_chroma");
                    int sample = readPCMSample << (sps.bit_depth_chroma_minus8 + 8 - (sps.pcm_bit_depth_chroma_minus1 + 1));
                    pcmArray[cIdx][yy][xx] = (short) sample;
                }
            }
        }
    }

    /**
     * Walks upward from the above neighbour until reaching a CU whose bottom row is above the
     * current quantization group, e.g. group size 16 and pix_y1 40 give limit 31; returns null if
     * none exists in the same slice and tile.
     */
    private CU getAboveForQP() {
        int limit = pix_y1 - (pix_y1 % (sps.CTBSize >> pps.diff_cu_qp_delta_depth)) - 1;
        CU above = getAbove(true);
        while (above != null && above.pix_y2 > limit) {
            above = above.getAbove(true);
        }
        return above;
    }

    /**
     * Same as getAboveForQP but horizontally, finding the nearest CU entirely left of the
     * quantization group.
     */
    private CU getLeftForQP() {
        int limit = pix_x1 - (pix_x1 % (sps.CTBSize >> pps.diff_cu_qp_delta_depth)) - 1;
        CU left = getLeft(true);
        while (left != null && left.pix_x2 > limit) {
            left = left.getLeft(true);
        }
        return left;
    }

    /**
     * Reads SAO parameters for this block; returns null when SAO is off for both luma and chroma,
     * otherwise a copy of the left or upper block's offsets when merged, or newly decoded offsets.
     */
    public SAOOffsets parseSAOOffset(CABACDecoder decoder, HEVCPicture pic) throws IOException, ParseException {

        if (!slice.slice_sao_luma_flag && !slice.slice_sao_chroma_flag) {
            return null;
        }

        // Merging needs the neighbouring block to exist, to share the same independent slice
        // segment and to be in the same tile.
        boolean mergeLeftAvail = (lcu_x > 0 && pic.cugrid[lcu_x - 1][lcu_y].slice == slice && pic.cugrid[lcu_x - 1][lcu_y].tileIdx == this.tileIdx);
        boolean mergeUpAvail = (lcu_y > 0 && pic.cugrid[lcu_x][lcu_y - 1].slice == slice && pic.cugrid[lcu_x][lcu_y - 1].tileIdx == this.tileIdx);

        int bins = decoder.bins, bypassBins = decoder.bypassBins;

        boolean mergeLeft = false, mergeUp = false;
        if (mergeLeftAvail) {
            addSE(decoder.getInfo(), mergeLeft = decoder.readSAOMerge(), "sao_merge_left_flag");
        }
        if (mergeLeft) {
            SAOOffsets ret = pic.saoOffsets[lcu_x - 1][lcu_y].copy();
            ret.mergeLeft = true;
            return ret;
        } else {
            if (mergeUpAvail) {
                addSE(decoder.getInfo(), mergeUp = decoder.readSAOMerge(), "sao_merge_up_flag");
            }
            if (mergeUp) {
                SAOOffsets ret = pic.saoOffsets[lcu_x][lcu_y - 1].copy();
                ret.mergeUp = true;
                return ret;
            } else {
                SAOOffsets ret = new SAOOffsets();
                // Loops over Y, Cb, Cr; disabled luma gives type 0 and continues, while disabled
                // chroma gives type 0 and stops the loop, skipping both chroma planes.
                for (int cIdx = 0; cIdx < 3; cIdx++) {
                    int bitDepth = sps.getBitDepth(cIdx);
                    if (cIdx == 0 && !slice.slice_sao_luma_flag) {
                        ret.type_luma = 0;
                        continue;
                    }
                    if (cIdx > 0 && !slice.slice_sao_chroma_flag) {
                        ret.type_chroma = 0;
                        break;
                    }

                    // Read SAO type index
                    if (cIdx == 0) {
                        addSE(decoder.getInfo(), ret.type_luma = decoder.readSAOTypeIdx(), "sao_type_idx_luma");
                    }
                    // The type is read for Y and Cb only; Cr reuses type_chroma.
                    if (cIdx == 1) {
                        addSE(decoder.getInfo(), ret.type_chroma = decoder.readSAOTypeIdx(), "sao_type_idx_chroma");
                    }

                    // Read SAO offset values (type 0: none, type 5: band offset, otherwise edge offset)
                    int type = cIdx > 0 ? ret.type_chroma : ret.type_luma;
                    if (type != 0) {
                        // Four absolute offsets, with their range bounded through the component's
                        // bit depth.
                        for (int i = 0; i < 4; i++) {
                            addSE(decoder.getInfo(), ret.offsets[cIdx][i] = decoder.readSAOUVLCMax(bitDepth), "sao_offset_abs[" + TU.CMP_CHARS[cIdx] + "][" + i + "]");
                        }
                    }
                    if (type == 5) {
                        for (int i = 0; i < 4; i++) {
                            // Only nonzero band offsets carry a sign.
                            if (ret.offsets[cIdx][i] != 0) {
                                boolean readSAOBandOffsetSign;
                                addSE(decoder.getInfo(), readSAOBandOffsetSign = decoder.readSAOBandOffsetSign(), "sao_band_offset_sign[" + TU.CMP_CHARS[cIdx] + "][" + i + "]");
                                if (readSAOBandOffsetSign) {
                                    ret.offsets[cIdx][i] = -ret.offsets[cIdx][i];
                                }
                            }
                        }

                        addSE(decoder.getInfo(), ret.bandPos[cIdx] = decoder.readSAOBandPos(), "sao_band_position[" + TU.CMP_CHARS[cIdx] + "]");
                    } else if (type != 0) {
                        // Edge offsets carry no signs; the third and fourth are always made
                        // negative.
                        ret.offsets[cIdx][2] = -ret.offsets[cIdx][2];
                        ret.offsets[cIdx][3] = -ret.offsets[cIdx][3];
                        // The edge class is read for Y and Cb and added into the stored type, so
                        // the type field also carries the class.
                        if (cIdx != 2) {
                            if (cIdx == 0) {
                                int readSAOSubTypeIdx;
                                addSE(decoder.getInfo(), readSAOSubTypeIdx = decoder.readSAOSubTypeIdx(), "sao_eo_class_luma");
                                ret.type_luma += readSAOSubTypeIdx;
                            } else {
                                int readSAOSubTypeIdx;
                                addSE(decoder.getInfo(), readSAOSubTypeIdx = decoder.readSAOSubTypeIdx(), "sao_eo_class_chroma");
                                ret.type_chroma += readSAOSubTypeIdx;
                            }
                        }
                    }
                }
                this.bins += decoder.bins - bins;
                this.bypassBins += decoder.bypassBins - bypassBins;
                return ret;
            }
        }

    }

    /**
     * Residuals are produced first so that prediction can add them afterwards.
     */
    public void reconstruct(HEVCPicture output, HashMap<Integer, HEVCPicture> refs) {
        recurseResiduals(tu, output);
        recursePredict(pu, output, refs);
    }

    /**
     * Inverse-transforms a TU subtree: leaves do luma and, unless 4x4, both chroma planes; a split
     * 8x8 node transforms chroma after its four 4x4 children, which share one chroma block.
     */
    private void recurseResiduals(TU tu, HEVCPicture output) {
        if (tu == null) return;
        if (tu.isSplit) {
            recurseResiduals(tu.subTUs[0], output);
            recurseResiduals(tu.subTUs[1], output);
            recurseResiduals(tu.subTUs[2], output);
            recurseResiduals(tu.subTUs[3], output);
            if (tu.log2size == 3) {
                tu.inverseTransform(output, 1, false);
                tu.inverseTransform(output, 2, false);
            }
        } else {
            if (tu.log2size == 2) {
                // Only 4x4 luma receives whether the CU is intra.
                tu.inverseTransform(output, 0, predmode == PRED_INTRA);
            } else {
                tu.inverseTransform(output, 0, false);
                tu.inverseTransform(output, 1, false);
                tu.inverseTransform(output, 2, false);
            }
        }
    }

    /**
     * Forms predictions and adds residuals per PU; for split intra PUs of width 4, chroma is
     * handled once at the parent after the fourth child (index 3), matching the shared chroma
     * transform.
     */
    private void recursePredict(PU pu, HEVCPicture output, HashMap<Integer, HEVCPicture> refs) {
        if (pu.isSplit) {
            for (PU p : pu.subPUs) {
                recursePredict(p, output, refs);
                if (p.width == 4 && p.index_in_parent == 3 && p.intra) {
                    pu.formPredictions(output, 1, refs);
                    pu.formPredictions(output, 2, refs);
                    pu.addResiduals(output, 1);
                    pu.addResiduals(output, 2);
                }
            }
        } else {
            pu.formPredictions(output, 0, refs);
            pu.addResiduals(output, 0);
            if (!(pu.width == 4 && pu.intra)) {
                pu.formPredictions(output, 1, refs);
                pu.formPredictions(output, 2, refs);
                pu.addResiduals(output, 1);
                pu.addResiduals(output, 2);
            }
        }
    }

    /**
     * Returns the CU covering the cell to the left, taken from the rightmost column of the left
     * block at a block edge; null when outside the picture, in another tile, or in another slice
     * when checkSlice is set.
     */
    public CU getLeft(boolean checkSlice) {
        CU cu = null;
        if (x == 0) {
            if (lcu_x > 0) {
                cu = lcugrid[lcu_x - 1][lcu_y].lcuParts[(1 << sps.maxCUDepth) - 1][y];
            }
        } else {
            cu = lcuParts[x - 1][y];
        }
        if (checkSlice && cu != null && cu.slice != slice) cu = null;
        if (cu != null && cu.tileIdx != this.tileIdx) {
            cu = null;
        }
        return cu;
    }

    /**
     * Returns the CU covering the cell above, taken from the bottom row of the upper block at a
     * block edge, with the same null rules as getLeft.
     */
    public CU getAbove(boolean checkSlice) {
        CU cu = null;
        if (y == 0) {
            if (lcu_y > 0) {
                cu = lcugrid[lcu_x][lcu_y - 1].lcuParts[x][(1 << sps.maxCUDepth) - 1];
            }
        } else {
            cu = lcuParts[x][y - 1];
        }
        if (checkSlice && cu != null && cu.slice != slice) cu = null;
        if (cu != null && cu.tileIdx != this.tileIdx) {
            cu = null;
        }
        return cu;
    }

    /**
     * Returns the CU covering the diagonal upper-left cell, choosing among the upper-left, upper,
     * left or same block depending on which edges the CU touches.
     */
    public CU getLeftAbove(boolean checkSlice) {
        CU cu = null;
        if (y == 0 && x == 0) {
            if (lcu_y > 0 && lcu_x > 0) {
                cu = lcugrid[lcu_x - 1][lcu_y - 1].lcuParts[(1 << sps.maxCUDepth) - 1][(1 << sps.maxCUDepth) - 1];
            }
        } else if (y == 0) {
            if (lcu_y > 0) {
                cu = lcugrid[lcu_x][lcu_y - 1].lcuParts[x - 1][(1 << sps.maxCUDepth) - 1];
            }
        } else if (x == 0) {
            if (lcu_x > 0) {
                cu = lcugrid[lcu_x - 1][lcu_y].lcuParts[(1 << sps.maxCUDepth) - 1][y - 1];
            }
        } else {
            cu = lcuParts[x - 1][y - 1];
        }
        if (checkSlice && cu != null && cu.slice != slice) cu = null;
        if (cu != null && cu.tileIdx != this.tileIdx) {
            cu = null;
        }
        return cu;
    }

    /**
     * Descends the transform tree to the leaf TU whose inclusive bounds contain the luma point.
     */
    public TU findTU(int i_x, int i_y) {
        if (this.tu == null) return null;
        TU tu = this.tu;
        while (tu.isSplit) {
            for (int i = 0; i < 4; i++) {
                TU temp = tu.subTUs[i];
                if (temp == null) continue;
                if (i_x >= temp.pix_x1 && i_y >= temp.pix_y1 && i_x <= temp.pix_x2 && i_y <= temp.pix_y2) {
                    tu = temp;
                    break;
                }
            }
        }
        return tu;
    }

    /**
     * Descends the prediction tree to the leaf PU containing the point; chroma coordinates are
     * doubled to luma first, and null is returned when the last child does not contain it.
     */
    public PU findPU(int i_x0, int i_y0, boolean chroma) {
        if (chroma) {
            i_x0 <<= 1;
            i_y0 <<= 1;
        }
        PU pu = this.pu;
        if (pu == null) return null;
        while (pu.isSplit) {
            for (PU temp : pu.subPUs) {
                if (temp != null && i_x0 >= temp.pix_x1 && i_y0 >= temp.pix_y1 && i_x0 < temp.pix_x1 + temp.width && i_y0 < temp.pix_y1 + temp.height) {
                    pu = temp;
                    break;
                }
                if (temp == pu.subPUs[pu.subPUs.length - 1]) {
                    return null;
                }
            }
        }
        // A 4-wide intra PU has no chroma of its own, so the parent is returned for chroma
        // queries.
        if (chroma && pu.width == 4 && pu.intra) {
            pu = pu.parent;
        }
        return pu;
    }

    public String partModeText() {
        switch (partmode) {
            case PART_2Nx2N:
                return "2Nx2N";
            case PART_2NxN:
                return "2NxN";
            case PART_Nx2N:
                return "Nx2N";
            case PART_NxN:
                return "NxN";
            case PART_2NxnU:
                return "2NxnU";
            case PART_2NxnD:
                return "2NxnD";
            case PART_nLx2N:
                return "nLx2N";
            case PART_nRx2N:
                return "nRx2N";
        }
        // Also returned for the unset value -1.
        return "N/A";
    }

    /**
     * Clears this CU and then recurses: leaves clear their TU and PU, and inner nodes clear their
     * children.
     */
    @Override
    public void clear() {
        super.clear();
        if (subCUs == null) {
            if (tu != null) tu.clear();
            if (pu != null) pu.clear();
        } else {
            for (CU temp: subCUs) {
                if (temp != null) {
                    temp.clear();
                }
            }
        }
    }

    /**
     * Reads end_of_sub_stream_one_bit and byte-alignment bits at a substream boundary, extends
     * endPos and counts one bin.
     */
    public void finishSubstream(CABACDecoder decoder) throws IOException, ParseException {
        addSE(decoder.getInfo(), decoder.readEofSubstreamFlag(), "end_of_sub_stream_one_bit");
        while (!decoder.r.isByteAligned()) addSE(decoder.r.readBits(1), "alignment_bit_equal_to_zero");
        endPos = decoder.r.getBitPosition();
        bins++;
    }

}
