/*
 * Parses one rectangular prediction block of a CU object, derives its intra modes or motion
 * vectors, and writes its prediction samples into pic.pred; addResiduals then adds pic.residual to
 * give pic.recon. Parsing may split the block into child PUs built by the private constructor.
 * Inter blocks derive merge or AMVP motion as soon as they are parsed, using spatial neighbours
 * found through the picture and the motion stored in a collocated picture. For each colour
 * component, formPredictions first fills shared static scratch arrays (intra reference samples or
 * interpolated inter samples) and then reads them back. A global Slice.puIdx counter stamps each
 * instance with a processIdx, and neighbour lookups compare these to accept only blocks created
 * earlier.
 */
package data.hevc;

import data.SyntaxElementList;
import data.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One block's prediction state. A leaf block carries its own modes and motion. A split block keeps
 * its children in subPUs, and each child points back through parent and index_in_parent.
 */
public class PU extends SyntaxElementList
{
    //Intra mode defines
    public static final int INTRA_PLANAR_IDX             = 0;
    public static final int INTRA_VERTICAL_IDX           = 26;
    public static final int INTRA_HORIZONTAL_IDX         = 10;
    public static final int INTRA_DC_IDX                 = 1;
    public static final int INTRA_NUM_CHROMA_MODE        = 6;
    /**
     * When the decoded chroma mode equals this value, parseIntraChromaMode replaces it with the
     * luma mode and sets intraChromaDM.
     */
    public static final int INTRA_DM_CHROMA_IDX          = 4;

    //Predicted line direction parameters
    private static final int INTRA_PRED_ANGLE[] =
    {
      Integer.MAX_VALUE, Integer.MAX_VALUE, 32, 26, 21, 17, 13,  9,  5,  2,
                         Integer.MAX_VALUE, -2, -5, -9,-13,-17,-21,-26,-32,
      -26,-21,-17,-13,-9,-5,-2, Integer.MAX_VALUE, 2,  5,  9,13,17,21,26,32
    };
    /**
     * Indexed by uIntra_mode - 11 in formIntraPrediction, and read only when INTRA_PRED_ANGLE for
     * that mode is negative.
     */
    private static final int INTRA_PRED_INV_ANGLE[] =
    {
      -4096,-1638,-910,-630,-482,-390,-315,-256,-315,-390,-482,-630,-910,-1638,-4096
    };

    //Intra prediction with linear models
    private static int INTRA_PRED_LM_DIV[] = new int[32];
    /**
     * Each entry is 4096 divided by i with rounding, for i from 32 to 63, stored at index i-32;
     * for example i=32 gives (4096+16)/32 = 128 and i=63 gives 4127/63 = 65.
     */
    static //get INTRA_PRED_LM_DIV values for offset 32-63
    {
        for (int i=32; i<64; i++)
            INTRA_PRED_LM_DIV[i-32] = ((1<<12)+i/2)/i;
    }

    /*Interpolation filters. First dimension is fractional part in pixels. Second is for output pixel number.
      First row (for luma) is not used, having no fractional part, both chroma (4) and luma (8) values filtered  */
    private static final int INTER_PRED_LUMA_FILTER[][] =
    {
        { 0, 0, 0,64, 0, 0, 0, 0},      /*0*/
        {-1, 4,-10,58,17,-5, 1, 0},     /*1/4*/
        {-1, 4,-11,40,40,-11,4, -1},    /*1/2*/
        { 0, 1,-5,17, 58,-10,4, -1}     /*3/4*/
    };
    /**
     * Rows are picked by the chroma vector fraction (mv & 7) and luma rows by mv & 3. Every row of
     * both tables sums to 64, so the vertical pass's >> 6 keeps flat areas at the same scale.
     */
    private static final int INTER_PRED_CHROMA_FILTER[][] =
    {
        { 0,64,  0, 0},     /*0*/
        {-2,58, 10,-2},         /*1/8*/
        {-4,54, 16,-2},     /*1/4*/
        {-6,46, 28,-4},         /*3/8*/
        {-4,36, 36,-4},     /*1/2*/
        {-4,28, 46,-6},         /*5/8*/
        {-2,16, 54,-4},     /*3/4*/
        {-2,10, 58,-2}          /*7/8*/
    };

    /**
     * Source of the partition mode, prediction mode, slice, size and position that drive both
     * parsing and prediction; sps and pps are copied from it.
     */
    private CU cu;
    private SPS sps;
    private PPS pps;
    /**
     * Top-left luma sample position of this block in the picture; the chroma position is taken as
     * half of each coordinate.
     */
    public int pix_x1, pix_y1;
    /**
     * Static, so every PU shares them. Entries are indexed [cIdx][i], where left[i] is the sample
     * i rows below the block top and top[i] the sample i columns right of the block left. -1 marks
     * a sample not yet available; the padded copies replace the gaps and the filtered copies hold
     * smoothed values.
     */
    public static short pred_intra_left_initial[][] = null, pred_intra_top_initial[][] = null, pred_intra_topleft_initial[] = null;
    public static short pred_intra_left_padded[][] = null, pred_intra_top_padded[][] = null, pred_intra_topleft_padded[] = null;
    public static short pred_intra_left_filtered[][] = null, pred_intra_top_filtered[][] = null, pred_intra_topleft_filtered[] = null;
    /**
     * Reference window per [cIdx][list][row][column], wide enough to hold the filter taps around
     * the block.
     */
    public static short pred_inter_src[][][][] = null;
    public int mergeTypes[];
    public int amvpTypes[][];
    //actual size
    public int width, height;
    //chroma size
    public int width_uv, height_uv;
    public int log2size = -1;
    public int intra_luma_mode = -1;
    public int intra_chroma_mode = -1;
    public boolean intraChromaDM = false;
    /**
     * Creation order taken from the global Slice.puIdx counter; neighbour searches reject PUs with
     * a later value because they have not been parsed yet.
     */
    public int processIdx = -1;
    public boolean bidir  = false;
    /**
     * Slot 0 holds the L0 vector and slot 1 the L1 vector. A slot is null when that list is not
     * used, and both are filled for bi-prediction.
     */
    public MV listMVs[] = null;
    /**
     * Position within mergeList, read from the stream, that selects the merge candidate.
     */
    public int mergeIdx = -1;
    public boolean skipped = false;
    public boolean mergeFlag = false;
    public boolean intra = false;
    /**
     * impliedSplit marks a split made by buildIntraPUTree to follow the transform tree rather than
     * one read from the stream.
     */
    public boolean isSplit = false;
    public boolean impliedSplit = false;
    public PU subPUs[] = null;
    public PU parent = null;
    public int index_in_parent = -1;
    /**
     * Set by formPredictions once pic.pred holds this block's samples for the requested component.
     */
    public boolean predictionsComplete = false;


    /**
     * Output of computeInterPredArrays per [cIdx][list][row][column], kept at the higher
     * intermediate precision until formInterPredictions weights and clips it.
     */
    public static int filtered_inter_preds[][][][] = null;
    
    /**
     * Merge candidates in insertion order. Each entry is a two-element array holding the L0 and L1
     * predictor, and either element may be null.
     */
    public ArrayList<MVPred[]> mergeList;
    
    /**
     * AMVP predictors per list, with two slots each; amvpIdx from the stream picks one.
     */
    public MVPred[][] amvpPreds;
    private boolean isL1;
    /**
     * Guards deriveFinalMVs so that a second call does not rebuild the candidate lists or replace
     * listMVs.
     */
    private boolean mvDerived = false;

    /**
     * Holds the count of CABAC bins spent parsing this block once parsePredictionUnit returns.
     */
    public int bins;

    public boolean pcm = false;
    /**
     * Set while computing luma reference arrays for a 32-wide block when the bilinear smoothing
     * path is taken instead of the [1 2 1] filter.
     */
    public boolean strong_intra_smoothing = false;



    /**
     * The shared scratch arrays are allocated once, when the class is loaded, at their largest
     * sizes, so per-block code never reallocates them.
     */
    static
    {
        allocatePredArrays();
    }


    /**
     * Top-level block covering the whole CU area passed in. Chroma sizes are half the luma sizes,
     * so an 8x8 block gets 4x4 chroma.
     */
    public PU(CU cu, int pix_x1, int pix_y1, int width, int height, int log2size)
    {
        super(true);

        this.cu = cu;
        this.width = width;
        this.height = height;
        this.pix_x1 = pix_x1;
        this.pix_y1 = pix_y1;
        this.width_uv = width >> 1;
        this.height_uv = height >> 1;

        this.sps = cu.sps;
        this.pps = cu.pps;
        // Post-increment keeps processIdx unique and increasing across all PUs created through the
        // shared counter.
        this.processIdx = Slice.puIdx++;
        this.log2size = log2size;

    }


    /**
     * Clears only leaf motion: a split block recurses into its children, and a leaf clears each
     * non-null vector in listMVs.
     */
    public void clear()
    {
        super.clear();
        if(subPUs == null)
        {
            if(listMVs != null)
            {
                for(MV mv : listMVs)
                    if(mv != null)
                        mv.clear();
            }
        }
        else
        {
            for(PU pu : subPUs)
                pu.clear();
        }
    }



    /**
     * Child block number index_in_parent of a split parent. Its size and offset come from
     * cu.partmode, except that intra blocks always split into quarters.
     */
    private PU(PU parent, int index_in_parent)
    {
        super(true);

        this.parent = parent;
        this.cu = parent.cu;
        this.intra = parent.intra;
        this.pix_x1 = parent.pix_x1;
        this.pix_y1 = parent.pix_y1;

        // Quarter layout: index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
        // Neighbour-mode lookups in parseIntraLumaMode depend on this numbering.
        if(cu.partmode == 3 || intra) //NxN or intra: quarter split
        {
            width = parent.width >> 1;
            height = parent.height >> 1;

            // Indices 1 and 3 move right by half the width, and 2 and 3 move down by half the
            // height.
            if(index_in_parent == 1 || index_in_parent == 3)
                this.pix_x1 += width;
            if(index_in_parent == 2 || index_in_parent == 3)
                this.pix_y1 += height;
        }
        else if(cu.partmode == 2) //Nx2N
        {
            width = parent.width >> 1;
            height = parent.height;

            if(index_in_parent == 1)
                this.pix_x1 += width;
        }
        else if(cu.partmode == 1) //2NxN
        {
            width = parent.width;
            height = parent.height >> 1;

            if(index_in_parent == 1)
                this.pix_y1 += height;
        }
        else if(cu.partmode == 4) //2NxnU
        {
            // Asymmetric split: for a 32-high parent, part 0 is 8 rows high and part 1 is 24 rows
            // high, starting 8 rows down.
            width = parent.width;

            if(index_in_parent == 0)
                height = parent.height >> 2;
            else
            {
                height = (parent.height >> 2) * 3;
                pix_y1 += parent.height >> 2;
            }
        }
        else if(cu.partmode == 5) //2NxnD
        {
            width = parent.width;

            if(index_in_parent == 0)
                height = (parent.height >> 2) * 3;
            else
            {
                height = parent.height >> 2;
                pix_y1 += (parent.height >> 2) * 3;
            }
        }
        else if(cu.partmode == 6) //nLx2N
        {
            height = parent.height;

            if(index_in_parent == 0)
                width = parent.width >> 2;
            else
            {
                width = (parent.width >> 2) * 3;
                pix_x1 += parent.width >> 2;
            }

        }
        else if(cu.partmode == 7) //nRx2N
        {
            height = parent.height;

            if(index_in_parent == 0)
                width = (parent.width >> 2) * 3;
            else
            {
                width = parent.width >> 2;
                pix_x1 += (parent.width >> 2) * 3;
            }
        }

        // Chroma sizes are recomputed after the luma size is known, halving each dimension.
        this.width_uv = width>>1;
        this.height_uv = height>>1;

        // One less than the parent's value. The intra planar shift in formIntraPrediction derives
        // from log2size.
        this.log2size = parent.log2size - 1;
        this.index_in_parent = index_in_parent;
        this.sps = parent.sps;
        this.pps = parent.pps;
        this.processIdx = Slice.puIdx++;
    }



    /**
     * Reads the block's prediction syntax in stream order. Intra blocks read luma then chroma
     * modes, splitting into four children unless partmode is 0. Inter blocks read one, two or four
     * sets of motion data depending on partmode.
     */
    public void parsePredictionUnit(CABACDecoder dec) throws IOException, ParseException
    {
        bins = dec.bins;
        if(cu.predmode == CU.PRED_INTRA) //intra
        {
            intra = true;
            // partmode 0 keeps one intra mode for the whole block.
            if(cu.partmode == 0)
            {
                boolean prevIntraLumaPredFlag;
                addSE(dec.getInfo(), prevIntraLumaPredFlag = dec.readPrevIntraLumaPredFlag(), "prev_intra_luma_pred_flag");
                parseIntraLumaMode(dec, prevIntraLumaPredFlag);
            }
            else
            {
                isSplit = true;
                subPUs = new PU[4];
                boolean prevIntraLumaPredFlag[] = new boolean[4];

                // All four prev_intra_luma_pred_flag values come before any mode index in the
                // stream, so they are read in a separate loop before the children parse their
                // modes.
                for(int i=0; i<4; i++)
                    addSE(dec.getInfo(), (prevIntraLumaPredFlag[i] = dec.readPrevIntraLumaPredFlag()), "prev_intra_luma_pred_flag");
                for(int i=0; i<4; i++)
                {
                    subPUs[i] = new PU(this, i);
                    subPUs[i].parseIntraLumaMode(dec, prevIntraLumaPredFlag[i]);
                    addSE(subPUs[i]);
                }

            }
            // Chroma is read once after all luma modes, because its DM case needs the luma mode of
            // the first child.
            parseIntraChromaMode(dec);
            if(isSplit)
            {
                //chroma mode same for all PUs per spec
                for(PU pu : subPUs)
                {
                    pu.intra_chroma_mode = intra_chroma_mode;
                }
            }
        }
        else //CU predmode == SKIP or INTER
        {
            // partmode 0 is a single block, 3 gives four quarters, and every other mode gives two
            // parts whose geometry the child constructor computes.
            if(cu.partmode == 0)
                parseInter(dec);
            else if(cu.partmode == 3)
            {
                isSplit = true;
                subPUs = new PU[4];
                subPUs[0] = new PU(this, 0);
                subPUs[0].parseInter(dec);
                subPUs[1] = new PU(this, 1);
                subPUs[1].parseInter(dec);
                subPUs[2] = new PU(this, 2);
                subPUs[2].parseInter(dec);
                subPUs[3] = new PU(this, 3);
                subPUs[3].parseInter(dec);

            }
            else
            {
                isSplit = true;
                subPUs = new PU[2];
                subPUs[0] = new PU(this, 0);
                subPUs[0].parseInter(dec);
                subPUs[1] = new PU(this, 1);
                subPUs[1].parseInter(dec);
            }
        }
        // The starting count was stored in bins, so subtracting it here leaves the number of bins
        // this block consumed.
        bins = dec.bins - bins;
    }



    /**
     * Reads merge or explicit motion for one leaf block, then derives the final vectors at once,
     * so later neighbours can find listMVs already filled.
     */
    private void parseInter(CABACDecoder dec) throws IOException, ParseException
    {
        // A skipped block carries no merge_flag in the stream and is always merged.
        skipped = cu.predmode == CU.PRED_SKIP;
        listMVs = new MV[2];

        if(skipped)
            mergeFlag = true;
        else
            addSE(dec.getInfo(), (mergeFlag = dec.readMergeFlag()), "merge_flag");

        if(mergeFlag)
        {
            addSE(dec.getInfo(), (mergeIdx = dec.readMergeIdx(cu.slice.MaxNumMergeCand, cu.depth)), "merge_idx");
        }
        else
        {
            isL1 = false;
            // inter_pred_dir is present only in B slices; a value of 3 means both lists and 2
            // means L1 only. Other slices leave isL1 false, so only L0 is used.
            if(cu.slice.slice_type == 0) //B slice
            {
                int interDir;
                addSE(dec.getInfo(), interDir = dec.readInterDir(cu.depth, (cu.size > 8 || cu.partmode == 0)), "inter_pred_dir");
                bidir = (interDir == 3);
                isL1 =  interDir == 2;
            }

            // The first vector read goes to L1 when only L1 is used, so the name mvL0 means the
            // first vector read.
            MV mvL0 = parseAMVP(dec, isL1);

            // Bi-prediction reads a second AMVP set for L1. A single L1 vector is stored in slot 1
            // and anything else in slot 0.
            if(bidir)
            {
                MV mvL1 = parseAMVP(dec, true);
                listMVs[0] = mvL0;
                listMVs[1] = mvL1;
            }
            else if(cu.slice.slice_type == 0 && isL1)
                listMVs[1] = mvL0;
            else
                listMVs[0] = mvL0;
        }

        // Motion is derived immediately, using only neighbours whose processIdx is lower, so the
        // order in which blocks are parsed matters.
        deriveFinalMVs(cu.slice.pic);
    }



    /**
     * Reads refIdx, the difference vector and the predictor flag for one list. x and y are filled
     * later by deriveOneAMVP.
     */
    private MV parseAMVP(CABACDecoder dec, boolean L1) throws IOException, ParseException
    {
        MV mv = new MV();
        mv.dx = 0;
        mv.dy = 0;

        int referencePOCs[] = L1 ? cu.slice.poclist_l1 : cu.slice.poclist_l0;
        boolean isLongTerm[] = L1 ? cu.slice.lt_list_l1 : cu.slice.lt_list_l0;
        String listName = L1 ? "l1" : "l0";

        // With a single reference picture in the list the index is not coded and is 0.
        if(referencePOCs.length < 2)
        {
            mv.refIdx = 0;
            mv.refPoc = referencePOCs[0];
        }
        else
        {
            addSE(dec.getInfo(), (mv.refIdx = dec.readRefIdx(referencePOCs.length - 1)), "ref_idx_" + listName);
            mv.refPoc = referencePOCs[mv.refIdx];
        }
        mv.isLongTerm = isLongTerm[mv.refIdx];

        // The L1 difference is skipped only when all three hold: this is L1, mvd_l1_zero_flag is
        // set and the block is bi-predicted. In that case dx and dy stay 0.
        if(!L1 || !cu.slice.mvd_l1_zero_flag || !bidir)
        {
            mv.parseMVD(dec);
            addSE(mv, "mvd_coding()");
        }

        // This flag later selects one of the two entries in amvpPreds.
        addSE(dec.getInfo(), (mv.amvpIdx = dec.readAMVPIndex()), "mvp_" + listName + "_flag");

        return mv;
    }


    //8.4.2.1
    private void parseIntraLumaMode(CABACDecoder dec, boolean prevIntraLumaPredFlag) throws IOException, ParseException
    {


        // Builds three most-probable modes from the left neighbour (modeA) and the above neighbour
        // (modeB). A neighbour that is missing, not intra or PCM counts as DC. Children 1 and 3
        // take modeA from their left sibling, and children 2 and 3 take modeB from the sibling
        // above.
        int modeA, modeB;
        //get neighbor mode A
        if(index_in_parent <= 0 || index_in_parent == 2)
        {
            // Children 0 and 2, and unsplit blocks (index -1), look into the CU to the left.
            CU ca = cu.getLeft(true);
            if(ca != null && ca.predmode == CU.PRED_INTRA && !ca.pcm_flag)
            {
                // When the left CU is split into quarters, index 0 reads its child 1 and index 2
                // reads its child 3, the children on its right edge.
                if(ca.partmode == 3)
                    modeA = ca.pu.subPUs[Math.max(0, index_in_parent)+1].intra_luma_mode;
                else
                    modeA = ca.pu.intra_luma_mode;
            }
            else
                modeA = INTRA_DC_IDX;
        }
        else
            modeA = parent.subPUs[Math.max(0, index_in_parent)-1].intra_luma_mode;

        //get neighbor mode B
        if(index_in_parent <= 1)
        {
            // A CU at y 0 has nothing above it. Otherwise a quarter-split CU above gives child 2
            // to index 0 and child 3 to index 1, the children on its bottom row.
            CU cb = cu.y == 0 ? null : cu.getAbove(true);
            if(cb != null && cb.predmode == CU.PRED_INTRA && !cb.pcm_flag)
            {
                if(cb.partmode == 3)
                    modeB = cb.pu.subPUs[Math.max(0, index_in_parent)+2].intra_luma_mode;
                else
                    modeB = cb.pu.intra_luma_mode;
            }
            else
                modeB = INTRA_DC_IDX;
        }
        else
            modeB = parent.subPUs[Math.max(0, index_in_parent)-2].intra_luma_mode;



        // Every slot is overwritten by one of the branches below.
        int candIntraPredModes[] = new int[] { -1, -1, -1};
        //Derive candidate prediction modes (candModeList)
        if(modeA == modeB)
        {
            if(modeA > INTRA_DC_IDX) //INTRA_DC_IDX
            {
                candIntraPredModes[0] = modeA;               //In spec, candModeList[0] == candIntraPredModeA. We're using mode instead.
                // These are the two angular modes next to modeA, wrapping within 2..33. For modeA
                // 10 they are (39 % 32) + 2 = 9 and (9 % 32) + 2 = 11; for modeA 2 they are 33 and
                // 3.
                candIntraPredModes[1] = ((modeA + 29) % 32) + 2;
                candIntraPredModes[2] = ((modeA - 1) % 32) + 2;
            }
            else
            {
                candIntraPredModes[0] = INTRA_PLANAR_IDX;
                candIntraPredModes[1] = INTRA_DC_IDX;
                candIntraPredModes[2] = INTRA_VERTICAL_IDX;
            }
        }
        else //modeA != modeB
        {
            // Distinct neighbours fill the first two slots. The third is planar unless one of them
            // is planar; then it is vertical if the pair is planar and DC (sum below 2), else DC.
            candIntraPredModes[0] = modeA;      //candIntraPredModeA, candIntraPredModeB
            candIntraPredModes[1] = modeB;
            if(modeA != 0 && modeB != 0)
                candIntraPredModes[2] = 0; //planar
            else
                candIntraPredModes[2] = (modeA + modeB) < 2 ? INTRA_VERTICAL_IDX : INTRA_DC_IDX;
        }


        // mpm_idx picks one of the three candidates directly.
        if(prevIntraLumaPredFlag)
        {
            int mpm_idx;
            addSE(dec.getInfo(), mpm_idx = dec.readMPMIdx(), "mpm_idx");
            intra_luma_mode = candIntraPredModes[mpm_idx];
        }
        else
        {
            // The remainder counts only the modes that are not candidates, so it is mapped back by
            // stepping past each candidate in ascending order.
            addSE(dec.getInfo(), (intra_luma_mode = dec.readIntraLumaRemainder()), "rem_intra_luma_pred_mode");
            // Sorting is needed because the increments must be applied from the smallest candidate
            // upward.
            Arrays.sort(candIntraPredModes);
            for(int i=0; i<3; i++)
            {
                // Example: candidates {0, 1, 26} and remainder 5 give 5 >= 0 -> 6, 6 >= 1 -> 7, 7
                // < 26, so the mode is 7.
                intra_luma_mode += intra_luma_mode >= candIntraPredModes[i] ? 1 : 0;
            }
        }
    }

    //8.4.2
    private void parseIntraChromaMode(CABACDecoder dec) throws IOException, ParseException
    {
        // A split block reads one chroma mode, keyed to the luma mode of its first child.
        int intraPredMode = isSplit ? subPUs[0].intra_luma_mode : intra_luma_mode;

        addSE(dec.getInfo(), (intra_chroma_mode = dec.readIntraPredModeChroma(intraPredMode)), "intra_chroma_pred_mode");

        // The DM choice copies the luma mode, so later code sees an actual mode number in
        // intra_chroma_mode.
        if(intra_chroma_mode == INTRA_DM_CHROMA_IDX)
        {
            intra_chroma_mode = intraPredMode;
            intraChromaDM = true;
        }
    }


    /**
     * Mirrors the transform split of tu into a matching tree of intra PUs. Each child inherits the
     * luma mode and, for blocks wider than 4, the chroma mode. Children of a 4-wide block get
     * chroma mode -1.
     */
    public void buildIntraPUTree(TU tu)
    {
        if(tu.isSplit)
        {
            isSplit = true;
            impliedSplit = true;
            subPUs = new PU[4];

            //sub-PUs of a 4x4 PU get no chroma mode of their own
            int cmode = width <= 4 ? -1 : intra_chroma_mode;

            for(int i=0; i<4; i++)
            {
                PU pu = new PU(this, i);
                pu.intra_luma_mode = intra_luma_mode;
                pu.intra_chroma_mode = cmode;
                pu.buildIntraPUTree(tu.subTUs[i]);
                subPUs[i] = pu;
            }
        }


    }











    /**
     * Sizes every scratch array for the largest block per component: index 0 is luma and indices 1
     * and 2 are chroma.
     */
    private static void allocatePredArrays()
    {
        //allocate prediction arrays for luma 32x32 and both chroma 16x16
        pred_intra_left_initial = new short[3][];
        pred_intra_left_padded = new short[3][];
        pred_intra_left_filtered = new short[3][];
        pred_intra_top_initial = new short[3][];
        pred_intra_top_padded = new short[3][];
        pred_intra_top_filtered = new short[3][];
        pred_intra_topleft_initial = new short[3];
        pred_intra_topleft_padded = new short[3];
        pred_intra_topleft_filtered = new short[3];

        pred_inter_src = new short[3][2][][];
        filtered_inter_preds = new int[3][2][][];


        //two blocks for merging to share arrays (l0 and l1)
        int max=32, min=16;
        for(int i=0; i<3; i++)
        {
            // Intra reference rows and columns hold twice the block size: 64 samples for luma (32
            // wide) and 32 for chroma (16 wide).
            int sz = i == 0 ? max : min;
            pred_intra_left_initial[i] = new short[sz<<1];
            pred_intra_left_padded[i] = new short[sz<<1];
            pred_intra_left_filtered[i] = new short[sz<<1];
            pred_intra_top_initial[i] = new short[sz<<1];
            pred_intra_top_padded[i] = new short[sz<<1];
            pred_intra_top_filtered[i] = new short[sz<<1];

            // Inter windows cover a 64-sample luma block plus 7 extra taps for the 8-tap filter,
            // and a 32-sample chroma block plus 3 for the 4-tap filter.
            int fsz = (i == 0 ? 64 + 7 : 32 + 3);
            pred_inter_src[i][0] = new short[fsz][fsz];
            pred_inter_src[i][1] = new short[fsz][fsz];
            filtered_inter_preds[i][0] = new int[fsz][fsz];
            filtered_inter_preds[i][1] = new int[fsz][fsz];
        }
    }
    
        /**
         * Writes this block's prediction for component cIdx into pic.pred. PCM blocks copy their
         * stored samples for all three components, whatever cIdx is.
         */
        public void formPredictions(HEVCPicture pic, int cIdx, HashMap<Integer, HEVCPicture> gop)
    {

        // PCM samples replace prediction outright, and the luma plane is copied at full width and
        // height.
        if(cu.pcm_flag) //PCM has no prediction
        {
            for(int y=0; y<height; y++)
                for(int x=0; x<width; x++)
                    pic.pred[0][pix_y1 + y][pix_x1 + x] = cu.pcmArray[0][y][x];
            // Chroma planes use half-size dimensions and half the luma position.
            for(int c=1; c<3; c++)
                for(int y=0; y<height_uv; y++)
                    for(int x=0; x<width_uv; x++)
                        pic.pred[c][pix_y1/2 + y][pix_x1/2 + x] = cu.pcmArray[c][y][x];
        }
        else if(intra)
        {
            // The compute step fills the static arrays that the form step reads, so the two calls
            // must stay adjacent and in this order.
            computeIntraPredArrays(pic, cIdx);
            formIntraPrediction(pic, cIdx);
        }
        else
        {
            computeInterPredArrays(pic, cIdx, gop);
            formInterPredictions(pic, cIdx);
        }

        predictionsComplete = true;
    }
    
        /**
         * Merge blocks build the candidate list in a fixed order: spatial, temporal, combined (B
         * slices only), then zero candidates until the list holds MaxNumMergeCand entries.
         * mergeIdx then picks the entry. Explicit blocks complete each list that parseInter filled
         * through deriveOneAMVP.
         */
        private void deriveFinalMVs(HEVCPicture pic)
    {
        if(mvDerived)
            return;

        if(mergeFlag)
        {
            mergeTypes = new int[cu.slice.MaxNumMergeCand];
            mergeList = new ArrayList<MVPred[]>();
            // For 8-wide CUs with a parallel merge level above its minimum, every part of the CU
            // uses the whole CU's position and size for candidate search, giving one shared list.
            boolean singleMCLFlag = cu.size == 8 && pps.log2_parallel_merge_level_minus2 > 0;
            addSpatialMergeCandidates(pic, singleMCLFlag);
            addTemporalMergeCandidates(pic, singleMCLFlag);
            if(cu.slice.slice_type == 0) //B slice
                addCombinedMergeCandidates(pic);
            addZeroMergeCandidates(pic);
            
            // The chosen candidate's refIdx is resolved through the slice's POC and long-term
            // lists to build concrete vectors.
            MVPred predL0 = mergeList.get(mergeIdx)[0];
            MVPred predL1 = mergeList.get(mergeIdx)[1];
            listMVs[0] = predL0 == null ? null : new MV(cu.slice.poclist_l0[predL0.refIdx], predL0.x, predL0.y, predL0.refIdx, cu.slice.lt_list_l0[predL0.refIdx]);
            listMVs[1] = predL1 == null ? null : new MV(cu.slice.poclist_l1[predL1.refIdx], predL1.x, predL1.y, predL1.refIdx, cu.slice.lt_list_l1[predL1.refIdx]);
            // A merge block is bi-predicted exactly when the chosen candidate has both lists.
            bidir = (listMVs[0] != null && listMVs[1] != null);
        }
        else
        {
            // Predictor storage is allocated for both lists even when only one is used.
            amvpTypes = new int[2][2];
            amvpPreds = new MVPred[2][2];
            if(listMVs[0] != null)
                deriveOneAMVP(pic, 0);
            if(listMVs[1] != null)
                deriveOneAMVP(pic, 1);
        }


        // Small blocks drop L1: 8x4 and 4x8 have width + height = 12 < 16, so they become L0-only.
        if(bidir && width + height < 16)
        {
            bidir = false;
            listMVs[1] = null;
        }

        // Set last so that a repeated call returns early.
        mvDerived = true;
    }


    /**
     * True when both positions fall in the same merge region, a square of 1 << shift samples. With
     * log2_parallel_merge_level_minus2 = 2, shift is 4, so (17,5) and (30,12) share region (1,0).
     */
    private boolean isSameMER(int xCur, int yCur, int xNb, int yNb)
    {
        int shift = pps.log2_parallel_merge_level_minus2 + 2;
        return (xNb >> shift) == (xCur >> shift) && (yNb >> shift) == (yCur >> shift);
    }

    /**
     * Compares used lists and vectors. Neighbours with different list usage never match, and a
     * null or motionless a gives false.
     */
    private boolean hasSameMotion(PU a, PU b)
    {
        if(b == null || a == null)
            return false;

        boolean l0 = a.listMVs[0] != null;
        boolean l1 = a.listMVs[1] != null;
        if(l0 && !l1)
            return b.listMVs[0] != null && b.listMVs[1] == null && b.listMVs[0].equals(a.listMVs[0]);
        else if(!l0 && l1)
            return b.listMVs[1] != null && b.listMVs[0] == null && b.listMVs[1].equals(a.listMVs[1]);
        else if(l0 && l1)
            return b.listMVs[0] != null && b.listMVs[1] != null && b.listMVs[0].equals(a.listMVs[0]) && b.listMVs[1].equals(a.listMVs[1]);
        else
            return false;
    }

    /**
     * Wraps each non-null vector of pu as an MVPred tagged with posIdx and the current picture's
     * POC; unused lists stay null.
     */
    private MVPred[] getBothMVPreds(HEVCPicture pic, PU pu, int posIdx)
    {
        MVPred preds[] = new MVPred[2];

        if(pu.listMVs[0] != null)
            preds[0] = new MVPred(pu.listMVs[0], pic.poc, posIdx);
        if(pu.listMVs[1] != null)
            preds[1] = new MVPred(pu.listMVs[1], pic.poc, posIdx);

        return preds;

    }


    //8.3.2
    private void addSpatialMergeCandidates(HEVCPicture pic, boolean singleMCLFlag)
    {
        //Side note, dimension of surrounding PUs to consider is dependant on number of MV plot points
        //A0 is the point directly below A1, so we may want some mods to meaningfully store 9+ MV points

        //PU A0, A1, B0, B1, B2, respectively
        int xA0, yA0, xA1, yA1, xB0, yB0, xB1, yB1, xB2, yB2, xCur, yCur, curWidth, curHeight;

        // The shared-list case searches around the whole CU; otherwise it searches around this
        // block.
        if(singleMCLFlag)
        {
            xCur = cu.pix_x1;
            yCur = cu.pix_y1;
            curWidth = cu.size;
            curHeight = cu.size;
        }
        else
        {
            xCur = pix_x1;
            yCur = pix_y1;
            curWidth = width;
            curHeight = height;
        }

        //A0
        xA0 = xCur - 1;
        // A0 sits just below the bottom-left corner, A1 at the bottom of the left column, B0 just
        // right of the top-right corner, B1 at the right end of the top row and B2 at the top-left
        // diagonal.
        yA0 = yCur + curHeight;

        //A1
        xA1 = xCur - 1;
        yA1 = yCur + curHeight - 1;

        //B0
        xB0 = xCur + curWidth;
        yB0 = yCur - 1;

        //B1
        xB1 = xCur + curWidth - 1;
        yB1 = yCur - 1;

        //B2
        xB2 = xCur - 1;
        yB2 = yCur - 1;

        boolean A1Avail, B1Avail,A0Avail, B0Avail, B2Avail;

        // Each addition below checks this cap and stops the search once the list is full.
        int maxCand = cu.slice.MaxNumMergeCand;

        //A1
        PU a1 = findCandidatePU(pic, xA1, yA1);
        // A1 is also refused for the second part of a vertical split, since that neighbour lies in
        // the first part of the same CU.
        A1Avail = !(a1 == null || a1.intra ||
                (!singleMCLFlag && index_in_parent == 1 && (cu.partmode == 2 || cu.partmode == 6 || cu.partmode == 7)) || //Nx2N, nLx2N, nRx2N
                isSameMER(xCur, yCur, xA1, yA1));
        if(A1Avail)
        {
            mergeList.add(getBothMVPreds(pic, a1, 1));
            if(mergeList.size() >= maxCand) return;
        }

        //B1
        PU b1 = findCandidatePU(pic, xB1, yB1);
        // B1 is refused for the second part of a horizontal split for the same reason.
        B1Avail = !(b1 == null || b1.intra ||
                (!singleMCLFlag && index_in_parent == 1 && (cu.partmode == 1 || cu.partmode == 4 || cu.partmode == 5)) || //2NxN, 2NxnU, 2NxnD
                isSameMER(xCur, yCur, xB1, yB1));

        // Pruning compares only against the listed neighbours, not the whole list.
        if(B1Avail && (!A1Avail || !hasSameMotion(a1, b1))) // B1 x (A1 v) 
        {
            mergeList.add(getBothMVPreds(pic, b1, 3));
            if(mergeList.size() >= maxCand) return;
        }
        

        //B0
        PU pu = findCandidatePU(pic, xB0, yB0);
        // B0 is compared only with B1.
        B0Avail = !(pu == null || pu.intra || isSameMER(xCur, yCur, xB0, yB0));
        if(B0Avail && (!B1Avail || !hasSameMotion(b1, pu))) // B0 x (B1 v)
        {
            mergeList.add(getBothMVPreds(pic, pu, 2));
            if(mergeList.size() >= maxCand) return;
        }

        //A0
        pu = findCandidatePU(pic, xA0, yA0);
        // A0 is compared only with A1.
        A0Avail = !(pu == null || pu.intra || isSameMER(xCur, yCur, xA0, yA0));
        if(A0Avail && (!A1Avail || !hasSameMotion(a1, pu))) // A0 x (A1 v)
        {
            mergeList.add(getBothMVPreds(pic, pu, 0));
            if(mergeList.size() >= maxCand) return;
        }

        //B2
        pu = findCandidatePU(pic, xB2, yB2);
        // B2 is considered only when fewer than four candidates were found, and it is compared
        // with both A1 and B1.
        B2Avail = !(pu == null || pu.intra || isSameMER(xCur, yCur, xB2, yB2) || mergeList.size() >= 4);
        if(B2Avail && (!A1Avail || !hasSameMotion(a1, pu)) && (!B1Avail || !hasSameMotion(b1, pu))) // B2 x (A1 v) x (B1 v)
            mergeList.add(getBothMVPreds(pic, pu, 4));


    }



    //8.3.3
    private void addTemporalMergeCandidates(HEVCPicture pic, boolean singleMCLFlag)
    {
        // Adds at most one temporal entry, and only when the slice enables it and the list still
        // has room.
        int maxCand = cu.slice.MaxNumMergeCand;
        if(mergeList.size() >= maxCand || !cu.slice.enable_temporal_mvp_flag)
            return;

        MVPred preds[] = new MVPred[2];

        // A null colPic makes findTemporalMVPred return null for both lists.
        HEVCPicture colPic = getColPic(pic);

        // slice_type 1 searches L0 only; other types search both lists.
        int endRange = cu.slice.slice_type == 1 ? 1 : 2; //P slice uses L0 only
        for(int i=0; i<endRange; i++)
        {
            // Long-term status is taken from reference index 0, the only index a temporal merge
            // candidate uses.
            boolean isLongTerm = i == 0 ? cu.slice.lt_list_l0[0] : cu.slice.lt_list_l1[0];
            MVPred tempMV = findTemporalMVPred(colPic, i, singleMCLFlag, isLongTerm);
            if(tempMV != null)
            {
                //Always idx 0, according to spec
                int colPOC = i == 0 ? cu.slice.poclist_l0[0] : cu.slice.poclist_l1[0];
                // refIdx is forced to 0, and scaling toward that reference is skipped for
                // long-term vectors.
                tempMV.refIdx = 0;
                if(!tempMV.isLongTerm)
                    tempMV.scale(pic.poc, colPOC);

                preds[i] = tempMV;
            }
        }



        // The entry is added when either list found motion, and the empty side stays null.
        if(preds[0] != null || preds[1] != null)
            mergeList.add(preds);

    }


    //8.3.4
    private void addCombinedMergeCandidates(HEVCPicture pic)
    {
        // Builds bi-predicted entries by pairing the L0 half of one existing candidate with the L1
        // half of another, visiting pairs in the order of l0idx/l1idx.
        int maxCand = cu.slice.MaxNumMergeCand;
        if(mergeList.size() >= maxCand)
            return;
        
        int l0idx[] =  {0,1,0,2,1,2,0,3,1,3,2,3};
        int l1idx[] =  {1,0,2,0,2,1,3,0,3,1,3,2};
        int numCand = 0;
        // n existing entries give n*(n-1) ordered pairs; with 2 entries only (0,1) and (1,0) are
        // tried.
        int maxNumCand = mergeList.size()*(mergeList.size()-1);
        // Stops once the list is full, 5 entries have been combined, or every pair has been tried.
        for(int i=0; mergeList.size() < maxCand && numCand < 5 && i < maxNumCand; i++)
        {
            MVPred l0Pred = mergeList.get(l0idx[i])[0];
            MVPred l1Pred = mergeList.get(l1idx[i])[1];
            if(l0Pred == null || l1Pred == null)
                continue;
            // A pair is skipped only when both halves point to the same picture with equal motion,
            // since that would be plain uni-prediction.
            if(cu.slice.poclist_l0[l0Pred.refIdx] != cu.slice.poclist_l1[l1Pred.refIdx] || !l0Pred.equalMotion(l1Pred))
            {
                MVPred combined[] = new MVPred[2];
                combined[0] = new MVPred(l0Pred.x, l0Pred.y, l0Pred.refIdx, l0Pred.predPoc, l0Pred.predRefPoc, 7);
                combined[1] = new MVPred(l1Pred.x, l1Pred.y, l1Pred.refIdx, l1Pred.predPoc, l1Pred.predRefPoc, 7);
                // combIdx records which pair produced the entry.
                combined[0].combIdx = i;
                combined[1].combIdx = i;
                mergeList.add(combined);
                numCand++;

            }
        }
    }

    /**
     * Fills any remaining slots with zero vectors whose refIdx counts up through the available
     * references, then stays at 0.
     */
    private void addZeroMergeCandidates(HEVCPicture pic)
    {
        int maxCand = cu.slice.MaxNumMergeCand;
        int numCand = 0;
        // B slices can only use indices valid in both lists, so the shorter list sets the limit.
        int maxPocIdx = cu.slice.slice_type == 1 ? cu.slice.poclist_l0.length : Math.min(cu.slice.poclist_l0.length, cu.slice.poclist_l1.length);
        int maxRefIdx = maxPocIdx - 1;
        while(mergeList.size() < maxCand)
        {
            MVPred pair[] = new MVPred[2];
            // Example: 2 references and 3 free slots give refIdx 0, 1, 0.
            int refIdx = (numCand <= maxRefIdx) ? numCand : 0;
            pair[0] = new MVPred(0, 0, refIdx, -1, -1, 8);
            // Only B slices get an L1 zero vector; other slices leave it null.
            if(cu.slice.slice_type == 0)
                pair[1] = new MVPred(0, 0, refIdx, -1, -1, 8);
            mergeList.add(pair);
            numCand++;
        }
    }







    /**
     * Completes listMVs[L] from its parsed difference. It builds up to two predictors from left
     * neighbours (A0, A1), then above neighbours (B0, B1, B2), then temporal motion, then zero.
     * The predictor at amvpIdx plus dx, dy gives the final vector.
     */
    private void deriveOneAMVP(HEVCPicture pic, int L) //for L0 or L1, NOT bi
    {
        MV mv = listMVs[L];
        // Group 0 is A0, A1 and group 1 is B0, B1, B2. MVPIdxs gives the matching position tag for
        // each entry.
        PU candidates[][] = { {null, null}, {null, null,null} };
        int MVPIdxs[][] = {{0,1},{2,3,4}};
        boolean A0Avail;

        //Spatial motion vector candidate derivation (ordered)
        candidates[0][0] = findCandidatePU(pic, pix_x1 - 1, pix_y1 + height);
        // A0 below the bottom-left corner, then A1 at the bottom of the left column.
        candidates[0][1] = findCandidatePU(pic, pix_x1 - 1, pix_y1 + height - 1);

        //A0, A1 candidate existence check
        A0Avail = (candidates[0][0] != null && !candidates[0][0].intra) ||
                (candidates[0][1] != null && !candidates[0][1].intra);


        // B0 just right of the top-right corner, B1 at the right end of the top row, B2 at the
        // top-left diagonal.
        candidates[1][0] = findCandidatePU(pic, pix_x1 + width, pix_y1 - 1);
        candidates[1][1] = findCandidatePU(pic, pix_x1 + width - 1, pix_y1 - 1);
        candidates[1][2] = findCandidatePU(pic, pix_x1 - 1, pix_y1 - 1);

        //Check candidate list for valid predictor
        int numCands = 0;
        // Each group first looks for a neighbour referring to the same POC in either list, which
        // needs no scaling.
        for(int i=0; i < 2; i++) //0=A, 1=B
        {
            boolean sameRef = false;
            int j=-1;
            C:
            for(PU pu : candidates[i])
            {
                j++;
                // The first usable neighbour in the group's order wins, and the labelled break
                // leaves the group after one hit.
                if(pu == null || pu.intra)
                    continue;
                else if(pu.listMVs[L] != null && pu.listMVs[L].refPoc == mv.refPoc) {
                    sameRef = true;
                    amvpPreds[L][numCands++] = new MVPred(pu.listMVs[L], pic.poc, MVPIdxs[i][j]);
                    break C;
                }
                else if(pu.listMVs[1-L] != null && pu.listMVs[1-L].refPoc == mv.refPoc) {
                    sameRef = true;
                    amvpPreds[L][numCands++] = new MVPred(pu.listMVs[1-L], pic.poc, MVPIdxs[i][j]);
                    break C;
                }
            }
            //second pass with scaling; for B only when no A candidate was available
            if((!sameRef || (i == 1 && numCands < 2)) && (i != 1 || !A0Avail))
            {
                // The scaling pass runs when the first pass found nothing, or for group B with
                // fewer than two candidates; group B needs A0Avail false. A neighbour whose
                // long-term status matches is accepted and scaled unless long-term.
                j = -1;
                C:
                for(PU pu : candidates[i])
                {
                    j++;
                    if(pu == null || pu.intra)
                        continue;
                    else if(pu.listMVs[L] != null && pu.listMVs[L].isLongTerm == mv.isLongTerm)
                    {

                        MVPred pred = new MVPred(pu.listMVs[L], pic.poc, MVPIdxs[i][j]);
                        // Long-term vectors are used unscaled.
                        if(!mv.isLongTerm)
                            pred.scale(pic.poc, mv.refPoc);
                        amvpPreds[L][numCands++] = pred;
                        break C;
                    }
                    else if(pu.listMVs[1-L] != null && pu.listMVs[1-L].isLongTerm == mv.isLongTerm)
                    {
                        MVPred pred = new MVPred(pu.listMVs[1-L], pic.poc, MVPIdxs[i][j]);
                        if(!mv.isLongTerm)
                            pred.scale(pic.poc, mv.refPoc);
                        amvpPreds[L][numCands++] = pred;
                        break C;
                    }
                }

            }
        }
        
        // Equal spatial predictors collapse to one, leaving room for the temporal predictor.
        boolean sameMv = numCands == 2 && amvpPreds[L][0].x == amvpPreds[L][1].x && amvpPreds[L][0].y == amvpPreds[L][1].y;
        if(sameMv)
            numCands--;

        // The temporal predictor is tried only while a slot is free.
        if(numCands < 2 && cu.slice.enable_temporal_mvp_flag)
        {
            MVPred temp = findTemporalMVPred(getColPic(pic), L, false, mv.isLongTerm);
            if(temp != null)
            {
                if(!mv.isLongTerm)
                    temp.scale(pic.poc, mv.refPoc);
                amvpPreds[L][numCands++] = temp;
            }
        }
        // Up to two zero predictors pad the list, so amvpIdx 0 and 1 are both valid.
        if(numCands < 2)
            amvpPreds[L][numCands++] = MVPred.defaultPredictor;
        if(numCands < 2)
            amvpPreds[L][numCands++] = MVPred.defaultPredictor;

        // Sums wrap to 16 bits: predictor 32760 plus dx 10 gives (32770 + 65536) % 65536 = 32770.
        int xout = (amvpPreds[L][mv.amvpIdx].x + mv.dx + (1<<16)) % (1<<16);
        int yout = (amvpPreds[L][mv.amvpIdx].y + mv.dy + (1<<16)) % (1<<16);
        // Values of 32768 and above map to negatives, so 32770 becomes 32770 - 65536 = -32766.
        mv.x = xout < (1<<15) ? xout : xout - (1<<16);
        mv.y = yout < (1<<15) ? yout : yout - (1<<16);

    }

    /**
     * The collocated picture comes from L0 in slice_type 1 or when collocated_from_l0_flag is set,
     * and from L1 otherwise. It is looked up by POC in pic.gopPics and may be null.
     */
    private HEVCPicture getColPic(HEVCPicture pic)
    {
        if (cu.slice.slice_type == 1 || cu.slice.collocated_from_l0_flag)
            return pic.gopPics.get(cu.slice.poclist_l0[cu.slice.collocated_ref_idx]);
        else
            return pic.gopPics.get(cu.slice.poclist_l1[cu.slice.collocated_ref_idx]);
    }


    /**
     * Tries the bottom-right corner position first and the block centre second. A result is kept
     * only when its long-term status matches the target, and null means neither worked.
     */
    private MVPred findTemporalMVPred(HEVCPicture col, int L, boolean singleMCLFlag, boolean isLongTerm)
    {
        //8.3.3.1
        if(col == null)
            return null;

        int xCur, yCur, curWidth, curHeight;

        if(singleMCLFlag)
        {
            xCur = cu.pix_x1;
            yCur = cu.pix_y1;
            curWidth = cu.size;
            curHeight = cu.size;
        }
        else
        {
            xCur = pix_x1;
            yCur = pix_y1;
            curWidth = width;
            curHeight = height;
        }

        //8.3.3.1 (2 positions)
        MVPred pred = findOneTemporalMVPred(col, xCur + curWidth, yCur + curHeight, L, false);
        // Below-right of the block, which findOneTemporalMVPred rejects when it leaves the picture
        // or the current CTB row.
        if(pred != null && pred.isLongTerm == isLongTerm)
            return pred;

        // Centre of the block, e.g. (x+8, y+4) for a 16x8 block.
        pred = findOneTemporalMVPred(col, xCur + (curWidth>>1), yCur + (curHeight>>1), L, true);
        if(pred != null && pred.isLongTerm == isLongTerm)
            return pred;
        
        return null;
    }


    /**
     * Looks up stored motion at (x, y) in col. It prefers the only list present, or picks one by
     * low-delay state and collocated_from_l0_flag when both are present.
     */
    private MVPred findOneTemporalMVPred(HEVCPicture col, int x, int y, int L, boolean centerBlock)
    {
        // The row test keeps the lookup in the same row of 1 << log2LCUSize samples as this block.
        if(x >= sps.pic_width_in_luma_samples || y >= sps.pic_height_in_luma_samples
               || y >> sps.log2LCUSize != pix_y1 >> sps.log2LCUSize)
            return null;

        //collocated I pictures carry no motion
        boolean l0Avail = (col.type != 2 && col.temporalMVs[x>>4][y>>4][0] != null);
        boolean l1Avail = (col.type != 2 && col.temporalMVs[x>>4][y>>4][1] != null);
        int colList;

        // With both lists stored, low-delay slices follow L, and otherwise the list opposite
        // collocated_from_l0_flag is used.
        if(!l0Avail && !l1Avail)
            return null;
        else if(l0Avail && !l1Avail)
            colList = 0;
        else if(!l0Avail && l1Avail)
            colList = 1;
        else
            colList = cu.slice.isLowDelay ? L : (cu.slice.collocated_from_l0_flag ? 1 : 0);

        // temporalMVs keeps one entry per 16x16 area, so (37, 20) reads cell [2][1].
        MV mv0 = col.temporalMVs[x>>4][y>>4][colList];
        if(mv0 == null)
            return null;


        // Tag 6 marks a centre hit and 5 a corner hit; the POC passed is the collocated picture's.
        MVPred res = new MVPred(mv0, col.poc, centerBlock ? 6 : 5);
        res.isLongTerm = mv0.isLongTerm;
    return res;

    }



    //Used for spatial neighbour search
    private PU findCandidatePU(HEVCPicture pic, int xpu, int ypu)
    {
        // Find the cu that contains the neighbor pu:
        CU candCU = pic.findCU(xpu, ypu, false, true);

        // Neighbour must exist and be in the same slice
        if ((candCU == null) || (candCU.slice != cu.slice))
            return null;

        // and in the same tile
        if(candCU.tileIdx != cu.tileIdx)
            return null;

        // After the slice and tile checks, the PU at the position is still refused if it was
        // created after this one.
        PU candPU = candCU.findPU(xpu, ypu, false);

        // A later processIdx means the neighbour has not been parsed or derived yet.
        if(candPU == null || candPU.processIdx > processIdx)
            return null;
        else
            return candPU;
    }


    /**
     * Interpolates each used list into filtered_inter_preds[cIdx][k]. It copies a reference window
     * around the block, filters horizontally into intermediate, then filters vertically. Luma uses
     * quarter-sample 8-tap filters and chroma eighth-sample 4-tap filters, and a zero fraction on
     * either axis copies samples instead.
     */
    public void computeInterPredArrays(HEVCPicture pic, int cIdx, HashMap<Integer, HEVCPicture> gop)
    {
        /** 8.5.3.2.2 **/
        boolean y = (cIdx == 0);
        int xPos = y ? pix_x1 : (pix_x1>>1);
        int yPos = y ? pix_y1 : (pix_y1>>1);
        int lpW = y ? width : width_uv; //predictive block width
        int lpH = y ? height : height_uv;

        // The window adds the filter support: 3 samples before and 4 after for luma, 1 before and
        // 2 after for chroma.
        int srcW = lpW + (y ? 7 : 3);
        int srcH = lpH + (y ? 7 : 3);

        // Picture size in this component's samples, halved for chroma.
        int puPicWidth = y ? pic.sps.pic_width_in_luma_samples : (pic.sps.pic_width_in_luma_samples>>1);
        int puPicHeight = y ? pic.sps.pic_height_in_luma_samples : (pic.sps.pic_height_in_luma_samples>>1);
        
        // Window coordinates are clipped into 0..lastx and 0..lasty, so motion pointing outside
        // the picture reads border samples.
        int lastx = puPicWidth-1, lasty = puPicHeight-1;
        int bitDepth = pic.sps.getBitDepth(cIdx);
        // 0 for 8-bit video. Fractional paths shift right by it and full-sample paths shift left
        // by 6 - shiftBd, so both reach the same scale.
        int shiftBd = bitDepth-8;

        int startk = 0, endk = 2;
        for(int k = startk; k < endk; k++) //for l0 Prediction (k=0) and l1 Prediction (k=1)
        {
            MV mv = listMVs[k];
            if(mv == null)
                continue;

            int startx = xPos;
            int starty = yPos;
            
            if(y)
            {
                // The integer part of the vector moves the window, and the -3 leaves room for the
                // taps before the block.
                startx += (mv.x>>2)-3;
                starty += (mv.y>>2)-3;
            }
            else //C
            {
                 // Chroma vectors are in eighths of a chroma sample, so >> 3 gives the integer
                 // part.
                 startx += (mv.x>>3)-1;
                 starty += (mv.y>>3)-1;
            }
            
            
            // If the reference picture or its samples are missing, the window is filled with
            // mid-grey, 1 << (bitDepth - 1), e.g. 128 at 8 bits.
            HEVCPicture refPic = gop.get(mv.refPoc);
            
            // Rows and columns are written relative to the window start, so index 0 is the first
            // tap position.
            for(int py = starty; py < starty + srcH; py++)
                for(int px = startx; px < startx + srcW; px++)
                    pred_inter_src[cIdx][k][py-starty][px-startx] = refPic != null && refPic.yuv != null ? refPic.yuv[cIdx][Util.clip(py, 0, lasty)][Util.clip(px, 0, lastx)] : (short) (1<<(bitDepth-1));
                    
                    
            // Arithmetic shifts floor negative vectors. Luma mv.x = -5 gives integer -2 and
            // fraction 3, i.e. -2 + 3/4 = -1.25 samples.
            int xFrac = y ? mv.x&0x3 : mv.x&0x7;
            int yFrac = y ? mv.y&0x3 : mv.y&0x7;
            int xFilter[] = y ? INTER_PRED_LUMA_FILTER[xFrac] : INTER_PRED_CHROMA_FILTER[xFrac];
            int yFilter[] = y ? INTER_PRED_LUMA_FILTER[yFrac] : INTER_PRED_CHROMA_FILTER[yFrac];
            // Stored column-major ([x][row]) so the vertical pass walks one array.
            int[][] intermediate = new int[lpW][srcH];
            
            for(int x = 0; x < lpW; x++)
            {
                for(int py = 0; py < srcH; py++)
                {
                    // A zero fraction takes the sample under the block, offset 3 (luma) or 1
                    // (chroma) into the window, scaled by 64 at 8 bits to match the filtered path.
                    if(xFrac == 0)
                        intermediate[x][py] = pred_inter_src[cIdx][k][py][x+(y ? 3 : 1)] << (6-shiftBd);
                    else
                    {
                        int val = 0;
                        for(int j = 0; j < (y ? 8 : 4); j++)
                            val += pred_inter_src[cIdx][k][py][x+j] * xFilter[j];
                        // Example at 8 bits: a flat 100 area gives 100 * 64 = 6400 here.
                        intermediate[x][py] = val >> shiftBd;
                    }
                }
            }
            
            for(int py = 0; py < lpH; py++)
            {
                for(int x= 0; x < lpW; x++)
                {
                    // A zero vertical fraction takes the row under the block without a further
                    // shift.
                    if(yFrac == 0)
                        filtered_inter_preds[cIdx][k][py][x] = intermediate[x][py+(y ? 3 : 1)];
                    else
                    {
                        int val = 0;
                        for(int j = 0; j < (y ? 8 : 4); j++)
                            val += intermediate[x][py+j] * yFilter[j];
                        // Taps sum to 64, so >> 6 keeps the scale: the flat 6400 stays 6400.
                        filtered_inter_preds[cIdx][k][py][x] = val >> 6;
                    }
                }
            }

        }
    }

    /**
     * Combines the interpolated lists into final samples with weights and offsets from
     * cu.slice.wp, one list for uni-prediction and both lists for bi-prediction, then clips to the
     * bit depth.
     */
    private void formInterPredictions(HEVCPicture pic, int cIdx)
    {
        boolean y = cIdx == 0;
        int xPos = y ? pix_x1 : (pix_x1>>1);
        int yPos = y ? pix_y1 : (pix_y1>>1);

        int lpW = y ? width : width_uv; //lpW = predictive block width
        int lpH = y ? height : height_uv;

        int bitDepth = pic.sps.getBitDepth(cIdx);
        int isChroma = cIdx > 0 ? 1 : 0;

        int w1 = 0,  w0 = 0, o1 = 0, o0 = 0, offset = 0, shift = 0;
        // L0 is used whenever present; singleList means only L1 exists.
        boolean singleList = listMVs[0] != null ? false : true;

        // Removes the interpolation scale plus the weight denominator; 8-bit luma with denominator
        // 0 gives shift 6.
        shift = 14 - bitDepth + (isChroma == 1 ? cu.slice.wp.wp_chroma_denom : cu.slice.wp.wp_luma_denom);
        if(bidir)
        {
            w0 = cu.slice.wp.wpWeights[0][listMVs[0].refIdx][cIdx];
            // Offsets are scaled to the bit depth, e.g. ×4 at 10 bits.
            o0 = cu.slice.wp.wpOffsets[0][listMVs[0].refIdx][cIdx] * (1<<(bitDepth-8));
            w1 = cu.slice.wp.wpWeights[1][listMVs[1].refIdx][cIdx];
            o1 = cu.slice.wp.wpOffsets[1][listMVs[1].refIdx][cIdx] * (1<<(bitDepth-8));
            // Two weighted sums need one more bit of shift. The rounding term and both offsets are
            // folded in at that scale.
            shift++;
            offset = o0 + o1 + 1;
            offset <<= shift-1;
        }
        else
        {
            // Uni-prediction adds its offset after the shift instead of before.
            w0 = cu.slice.wp.wpWeights[singleList ? 1 : 0][listMVs[singleList ? 1 : 0].refIdx][cIdx];
            o0 = cu.slice.wp.wpOffsets[singleList ? 1 : 0][listMVs[singleList ? 1 : 0].refIdx][cIdx] * (1<<(bitDepth-8));
            offset = 1 << (shift-1);
        }

        for(int py = 0; py < lpH; py++)
        {

            for(int x = 0; x < lpW; x++)
            {
                int pix = 0;
                if(bidir) //bi-prediction
                    pix = (filtered_inter_preds[cIdx][0][py][x] * w0 + filtered_inter_preds[cIdx][1][py][x] * w1 + offset) >> shift;
                else //uni-prediction
                {
                    // Example: 6400 with w0 1, offset 32, shift 6 and o0 0 gives (6400 + 32) >> 6
                    // = 100.
                    pix = ((filtered_inter_preds[cIdx][singleList ? 1 : 0][py][x] * w0 + offset) >> shift) + o0;
                }
                // With bidir at 8 bits, two values of 6400 with weights 1 and shift 7 give 12864
                // >> 7 = 100.
                pic.pred[cIdx][yPos + py][xPos + x] = Util.clipBd(pix, bitDepth);
            }
        }
    }








    //8.4.4.2.x
    public void computeIntraPredArrays(HEVCPicture pic, int cIdx)
    {
        // Builds this block's intra reference samples for component cIdx: availability is checked
        // sample by sample, gaps are padded, and luma is optionally smoothed. Results go to the
        // static left, top and topleft arrays that formIntraPrediction reads.
        boolean isChroma = (cIdx != 0);
        int PU_size = cIdx == 0 ? width : width_uv;
        int PU_xPos = cIdx == 0 ? pix_x1 : (pix_x1>>1);
        int PU_yPos = cIdx == 0 ? pix_y1 : (pix_y1>>1);

        //clear 'flag' values (Gets filled UNFILTERED data and must be reinitialized for each PU)
        for(int i=0; i < PU_size<<1; i++)
            pred_intra_top_initial[cIdx][i] = pred_intra_top_padded[cIdx][i] = pred_intra_top_filtered[cIdx][i] = -1;
        // -1 serves as the not-available marker because real samples are non-negative. All nine
        // arrays are reset over the 2*PU_size entries this block uses.
        for(int i=0; i < PU_size<<1; i++)
            pred_intra_left_initial[cIdx][i] = pred_intra_left_padded[cIdx][i] = pred_intra_left_filtered[cIdx][i] = -1;
        pred_intra_topleft_initial[cIdx] = pred_intra_topleft_padded[cIdx] = pred_intra_topleft_filtered[cIdx] = -1;

        int bitDepth = pic.sps.getBitDepth(cIdx);

        /*figure out what corresponding (luma cordinate order)+z PUs are already available*/
        //fill_value is the first available sample in search order
        short fill_value = -1;
        // The left column is scanned from its bottom upward, so fill_value becomes the lowest
        // available left sample, or else the top-left, or else the first top sample.
        for(int y=2*PU_size-1; y>=0; y--)
        {
            CU nbCU = pic.findCU(PU_xPos-1, PU_yPos+y, isChroma, true);
            // A neighbour is refused if it is missing, in another tile or slice, decoded later, or
            // not intra while constrained_intra_pred_flag is set.
            if(nbCU == null ||
                    nbCU.tileIdx != cu.tileIdx ||
                    nbCU.slice != cu.slice ||
                    (!(nbCU.predmode == CU.PRED_INTRA || !pps.constrained_intra_pred_flag)) ||
                    (nbCU.decodeIdx > cu.decodeIdx))
                continue;
            
            PU nbPU = nbCU.findPU(PU_xPos-1, PU_yPos+y, isChroma);
            // Even inside an earlier CU, a PU not created before this one has no reconstructed
            // samples yet.
            if(nbPU == null || nbPU.processIdx >= processIdx)
                continue;
            
            short sample = pic.recon[cIdx][PU_yPos+y][PU_xPos-1];
            pred_intra_left_initial[cIdx][y] = pred_intra_left_padded[cIdx][y] = sample;
            // Only the first available sample in search order is kept.
            if(fill_value < 0)
                fill_value = sample;
            
	}
        // The top-left corner uses the same availability rules as the left column.
        CU nbCU = pic.findCU(PU_xPos-1, PU_yPos-1, isChroma, true);
        if(nbCU == null ||
                nbCU.slice != cu.slice ||
                nbCU.tileIdx != cu.tileIdx ||
                (!(nbCU.predmode == CU.PRED_INTRA || !pps.constrained_intra_pred_flag)) ||
                (nbCU.decodeIdx > cu.decodeIdx))
            ; // pass topleft unavailable
        else
        {
            PU nbPU = nbCU.findPU(PU_xPos-1, PU_yPos-1, isChroma);
            if(nbPU == null || nbPU.processIdx >= processIdx)
                ; // pass topleft unavailable
            else
            {
                short sample = pic.recon[cIdx][PU_yPos-1][PU_xPos-1];
                pred_intra_topleft_initial[cIdx] = pred_intra_topleft_padded[cIdx] = sample;
                if(fill_value < 0)
                    fill_value = sample;
            }
        }
        
        /*figure out what corresponding (luma cordinate order)+z PUs are already available*/
        for(int x=0; x<2*PU_size; x++)
        {
            // The top row covers 2*PU_size samples, reaching past the block's right edge.
            nbCU = pic.findCU(PU_xPos + x, PU_yPos-1, isChroma, true);
            
            if(nbCU == null ||
                    nbCU.slice != cu.slice ||
                    nbCU.tileIdx != cu.tileIdx ||
                    (!(nbCU.predmode == CU.PRED_INTRA || !pps.constrained_intra_pred_flag)) ||
                    (nbCU.decodeIdx > cu.decodeIdx))
                continue;
            
            PU nbPU = nbCU.findPU(PU_xPos + x, PU_yPos-1, isChroma);
            if(nbPU == null || nbPU.processIdx >= processIdx)
                continue;
            
            short sample = pic.recon[cIdx][PU_yPos-1][PU_xPos+x];
            pred_intra_top_initial[cIdx][x] = pred_intra_top_padded[cIdx][x] = sample;
            if(fill_value < 0)
                fill_value = sample;
            
        }


        /** padding - For additional details, see "Neighbouring sample substitution" in the spec **/
        short default_value = (short) (1 << (bitDepth-1));
        // With no neighbours at all, every reference sample becomes 1 << (bitDepth - 1), e.g. 128
        // at 8 bits.
        if(fill_value < 0)
        {
            for(int i = 0; i < PU_size*2; i++)
                pred_intra_left_padded[cIdx][i] = pred_intra_top_padded[cIdx][i] = default_value;
            pred_intra_topleft_padded[cIdx] = default_value;

        }
        else
        {
            // Gaps are filled from the bottom-left end: each missing left sample copies the one
            // below it, the corner copies left[0], and each missing top sample copies the one to
            // its left.
            pred_intra_left_padded[cIdx][2*PU_size-1] = fill_value; //last value
            for(int i = 2*PU_size-2; i >= 0; i--) //fill_value in neg direction
                pred_intra_left_padded[cIdx][i] = pred_intra_left_padded[cIdx][i] < 0 ? pred_intra_left_padded[cIdx][i+1] : pred_intra_left_padded[cIdx][i];
            // The corner takes the topmost left sample when it was not found itself.
            if(pred_intra_topleft_padded[cIdx] < 0)
                pred_intra_topleft_padded[cIdx] = pred_intra_left_padded[cIdx][0];
            // The first top sample falls back to the corner, which is already padded.
            if(pred_intra_top_padded[cIdx][0] < 0)
                pred_intra_top_padded[cIdx][0] = pred_intra_topleft_padded[cIdx];
            for(int i = 1; i < 2*PU_size; i++)
                pred_intra_top_padded[cIdx][i] = pred_intra_top_padded[cIdx][i] < 0 ? pred_intra_top_padded[cIdx][i-1] : pred_intra_top_padded[cIdx][i];
        }

        boolean do_filtering = false;
        // Only luma blocks other than DC can be smoothed. The decision depends on the distance of
        // the mode from the vertical (26) and horizontal (10) modes, and the threshold shrinks as
        // size grows.
        if(cIdx == 0 && intra_luma_mode != INTRA_DC_IDX)
        {
            int min;
            min = Math.min(Math.abs(intra_luma_mode - INTRA_VERTICAL_IDX), Math.abs(intra_luma_mode - INTRA_HORIZONTAL_IDX));
            // Sizes not listed, including 4, are never smoothed. For example, mode 2 at size 16
            // has min(24, 8) = 8 > 1, so it is smoothed, and planar (distance 10) passes at 8, 16
            // and 32.
            switch(PU_size)
            {
                case 8:
                    do_filtering = min > 7;
                    break;
                case 16:
                    do_filtering = min > 1;
                    break;
                case 32:
                    do_filtering = min > 0;
                break;
            }
        }

        if(do_filtering) //if intra smoothing
        {
            //filter column
            short[] nr_left = pred_intra_left_padded[cIdx];
            short[] filtered_col = pred_intra_left_filtered[cIdx];


            // End samples keep their padded values, and the first samples of the row and column
            // mix in the corner.
            filtered_col[2*PU_size-1] = nr_left[2*PU_size-1];
            filtered_col[0] = (short) ((nr_left[1] + 2 * nr_left[0] + pred_intra_topleft_padded[cIdx] + 2) >> 2);
            //filter row
            short[] nr_top = pred_intra_top_padded[cIdx];
            short[] filtered_top = pred_intra_top_filtered[cIdx];

            filtered_top[2*PU_size-1] = nr_top[2*PU_size-1];
            filtered_top[0] = (short) ((pred_intra_topleft_padded[cIdx] + 2 * nr_top[0] + nr_top[1] + 2) >> 2);
            // The corner is smoothed with its two nearest neighbours.
            pred_intra_topleft_filtered[cIdx] = (short) ((nr_left[0] + 2*pred_intra_topleft_padded[cIdx] + nr_top[0] + 2) >> 2);


            // Strong smoothing needs a 32-wide luma block whose top and left edges are nearly
            // straight lines: each midpoint deviates from the average of its ends by less than 1
            // << (bitDepth - 5), i.e. 8 at 8 bits.
            strong_intra_smoothing = sps.sps_strong_intra_smoothing_enable_flag && (PU_size == 32) &&
                 (Math.abs(pred_intra_topleft_padded[0] + pred_intra_top_padded[0][63] - 2*pred_intra_top_padded[0][31]) < (1 << (bitDepth - 5))) &&
                 (Math.abs(pred_intra_topleft_padded[0] + pred_intra_left_padded[0][63] - 2*pred_intra_left_padded[0][31]) < (1 << (bitDepth - 5)));
            
            if(strong_intra_smoothing) //luma only
            {
                pred_intra_topleft_filtered[0] = pred_intra_topleft_padded[0];
                filtered_top[63] = nr_top[63];
                filtered_col[63] = nr_left[63];
                // The sample at i is a linear blend from the corner to the far end, e.g. i = 31
                // gives (corner*32 + end*32 + 32) >> 6.
                for(int i = 0; i <= 62; i++)
                    filtered_top[i] = (short) ((pred_intra_topleft_padded[0]*(63-i) + nr_top[63]*(i+1) + 32) >> 6);
                for(int i = 0; i <= 62; i++)
                    filtered_col[i] = (short) ((pred_intra_topleft_padded[0]*(63-i) + nr_left[63]*(i+1) + 32) >> 6);
            }
            else //normal [1 2 1] smoothing
            {
                // Reads only the padded arrays, so the order of writes does not affect the result.
                for(int i = 2*PU_size - 2; i >= 1; i--)
                    filtered_col[i] = (short) ((nr_left[i-1] + 2 * nr_left[i] + nr_left[i+1] + 2) >> 2);
                for(int i = 1; i < 2*PU_size-1; i++)
                    filtered_top[i] = (short) ((nr_top[i-1] + 2 * nr_top[i] + nr_top[i+1] + 2) >> 2);
            }
        }
        else //if NO smoothing
        {
            // Without smoothing, the filtered arrays copy the padded ones, so formIntraPrediction
            // can always read the filtered set.
            pred_intra_topleft_filtered[cIdx] = pred_intra_topleft_padded[cIdx];
            for(int i = 0; i < 2*PU_size; i++)
                pred_intra_left_filtered[cIdx][i] = pred_intra_left_padded[cIdx][i];
            for(int i = 0; i < 2*PU_size; i++)
                pred_intra_top_filtered[cIdx][i] = pred_intra_top_padded[cIdx][i];
        }
    }


    //8.4.4.2.2 & 8.4.4.2.3 & 8.4.4.2.4 & 8.4.4.2.5 & 8.4.4.2.6
    private void formIntraPrediction(HEVCPicture pic, int cIdx)
    {
        // Fills the square block from the filtered reference arrays using planar, DC, pure
        // horizontal or vertical, or an angular projection. Luma blocks under 32 get extra edge
        // adjustment in DC, horizontal and vertical modes.
        boolean luma = (cIdx == 0);
        int size = luma ? width : width_uv;
        // The planar weights sum to 2*size, so 1 << shift must equal 2*size, e.g. shift 4 for size
        // 8.
        int shift = luma ? log2size + 1 : log2size;
        int x0 = luma ? pix_x1 : (pix_x1>>1);
        int y0 = luma ? pix_y1 : (pix_y1>>1);
        int uIntra_mode = luma ? intra_luma_mode : intra_chroma_mode;
        short ref[] = pred_intra_left_filtered[cIdx];
        short above[] = pred_intra_top_filtered[cIdx];
        int bitDepth = pic.sps.getBitDepth(cIdx);

        short topleft = pred_intra_topleft_filtered[cIdx];

        if(uIntra_mode == INTRA_PLANAR_IDX) //(8-30, 8-31, 8-32)
        {
            // Blends four samples by distance: the left and top samples on the pixel's row and
            // column, plus the samples just past the bottom-left and top-right corners.
            short bl = ref[size];
            short tr = above[size];
            for(int y = 0; y < size; y++)
            {
                for(int x = 0; x < size; x++)
                {
                    pic.pred[cIdx][y0 + y][x0 + x] = (short) (((x + 1) * tr + (y + 1) * bl + (size - 1 - x) * ref[y] + (size - 1 - y) * above[x] + size) >> shift);
                }
            }
        }
        else if(uIntra_mode == INTRA_DC_IDX) //(8-33, 8-34)
        {
            int sum = 0;

            for(int x = 0; x < size; x++)
                sum += ref[x] + above[x];
            // Rounded average of size left and size top samples. Example: size 4 with all
            // neighbours 100 gives (800 + 4) / 8 = 100.
            int dc_val = (sum + size) / (size << 1);


            for(int y = 0; y < size; y++)
            {
                for(int x = 0; x < size; x++)
                {
                    // Luma blocks up to 16 wide blend the first row and column with their
                    // neighbours, and the corner pixel with both.
                    if(x == 0 && y == 0 && luma && size < 32)
                        pic.pred[cIdx][y0 + y][x0 + x] = (short) ((2 * dc_val + above[0] + ref[0] + 2) >> 2);
                    else if(x == 0 && luma && size <= 16)
                        pic.pred[cIdx][y0 + y][x0 + x] = (short) ((3 * dc_val + ref[y] + 2) >> 2);
                    else if(y == 0 && luma && size <= 16)
                        pic.pred[cIdx][y0 + y][x0 + x] = (short) ((3 * dc_val + above[x] + 2) >> 2);
                    else
                        pic.pred[cIdx][y0 + y][x0 + x] = (short) dc_val;
                }
            }
        }
        else if(uIntra_mode == INTRA_HORIZONTAL_IDX) //(8-35)
        {
            // For luma under 32, the first row adds half the change along the top edge, clipped to
            // the bit depth.
            for(int y = 0; y < size; y++)
                for(int x = 0; x < size; x++)
                    if((luma & y == 0) && size < 32)
                        pic.pred[cIdx][y0 + y][x0 + x] = Util.clipBd(ref[y] + ((above[x] - topleft) >> 1), bitDepth);
                    else
                        pic.pred[cIdx][y0 + y][x0 + x] = ref[y];
        }
        else if(uIntra_mode == INTRA_VERTICAL_IDX) //(8-36)
        {
            // For luma under 32, the first column adds half the change down the left edge, clipped
            // to the bit depth.
            for(int y = 0; y < size; y++)
                for(int x = 0; x < size; x++)
                    if((luma && x == 0) && size < 32)
                        pic.pred[cIdx][y0 + y][x0 + x] = Util.clipBd(above[x] + ((ref[y] - topleft) >> 1), bitDepth);
                    else
                        pic.pred[cIdx][y0 + y][x0 + x] = above[x];
        }
        else //Remaining modes (2..9, 11..25, 27..34)
        {
            // Modes 18 and up project from the top row; lower modes project from the left column
            // and their output is written transposed.
            int intraPredAngle = INTRA_PRED_ANGLE[uIntra_mode];
            short sampleSide[] = uIntra_mode >= 18 ? above : ref;
            short sampleCur[] = uIntra_mode >= 18 ? ref : above;

            //Modified for easy indexing
            short[] refMain = new short[size*3 + 1];
            // Unwritten slots keep Short.MAX_VALUE, which shows any read outside the filled range.
            for(int i=0; i < refMain.length; i++)
                refMain[i] = Short.MAX_VALUE;

            // refMain is offset by size so that negative positions down to -size are stored at
            // indices of 0 or more.
            refMain[size] = topleft; //top-left
            for(int x=1; x <= size; x++) //top row
                refMain[x+size] = sampleSide[x-1];

            if(intraPredAngle < 0) //negative side
            {
                // Negative angles extend refMain leftward by projecting samples from the other
                // edge. Example: size 4, angle -32 and inverse -256 give x = -1, -2, -3 reading
                // sampleCur[0], [1], [2].
                int invIntraPredAngle = INTRA_PRED_INV_ANGLE[uIntra_mode - 11];
                for(int x = -1; x > (size * intraPredAngle) >> 5; x--)
                    refMain[x + size] = sampleCur[((x*invIntraPredAngle + 128) >> 8) - 1];

            }
            else //positive side
            {
                // Positive angles extend the main reference to 2*size samples.
                for(int x = size + 1; x <= 2 * size; x++) //second half of top row
                    refMain[x + size] = sampleSide[x-1];
            }

            //8-48, 8-49
            for(int y=0; y < size; y++)
            {
                for(int x=0; x < size; x++)
                {
                    // iIdx is the whole-sample step and iFact the 1/32 fraction. Angle 26 on row 0
                    // gives iIdx 0 and iFact 26, i.e. (6*refMain[x+1] + 26*refMain[x+2] + 16) >>
                    // 5.
                    int iIdx = ((y+1) * intraPredAngle) >> 5;
                    int iFact = ((y+1) * intraPredAngle) & 31;


                    int value = 0;
                    if(iFact != 0)
                        value = ((32-iFact) * refMain[x+iIdx+1+size] + iFact * refMain[x+iIdx+2+size] + 16) >> 5;
                    else
                        value = refMain[x+iIdx+1+size];


                    // Transposing swaps x and y so that left-column modes reuse the same loop.
                    if(uIntra_mode < 18)
                        pic.pred[cIdx][y0 + x][x0+y] = (short)value;
                    else
                        pic.pred[cIdx][y0 + y][x0+x] = (short)value;
                }
            }


        }
    }

    /**
     * Reconstructs this block's samples for one component as prediction plus residual, clipped to
     * the bit depth.
     */
    public void addResiduals(HEVCPicture pic, int cIdx)
    {
        int w = cIdx > 0 ? width_uv : width;
        int h = cIdx > 0 ? height_uv : height;
        int x0 = cIdx > 0 ? (pix_x1>>1) : pix_x1;
        int y0 = cIdx > 0 ? (pix_y1>>1) : pix_y1;
        int bitDepth = pic.sps.getBitDepth(cIdx);

        for(int x=0; x < w; x++)
            for(int y=0; y < h; y++)
                pic.recon[cIdx][y0+y][x0+x] = Util.clipBd(pic.pred[cIdx][y0+y][x0+x] + pic.residual[cIdx][y0+y][x0+x], bitDepth);
    }

    /**
     * Short display label for the luma mode; any mode other than 0, 1, 10 and 26 is "Angular".
     */
    public String intraLumaModeName()
    {
        if(!intra)
            return "N/A";
        switch(intra_luma_mode)
        {
            case 26:
                return "Vert";
            case 10:
                return "Horiz";
            case 0:
                return "Planar";
            case 1:
                return "DC";
            default:
                return "Angular";
        }
    }

    public String intraChromaModeName()
    {
        if(!intra)
            return "N/A";
        switch(intra_chroma_mode)
        {
            case INTRA_VERTICAL_IDX:
                return "Vert";
            case INTRA_HORIZONTAL_IDX:
                return "Horiz";
            case INTRA_PLANAR_IDX:
                return "Planar";
            case INTRA_DC_IDX:
                return "DC";
            default:
                return "Angular";
        }
    }

    /**
     * True only for 4-wide intra blocks whose luma mode is below 26 and not DC; e.g. planar gives
     * true and DC false.
     */
    public boolean getHorizDST()
    {
        if(width == 4 && intra)
            return (intra_luma_mode < 26 && intra_luma_mode != INTRA_DC_IDX);
        else
            return false;
    }

    /**
     * True only for 4-wide intra blocks whose luma mode is planar or above 10; e.g. mode 10 gives
     * false and mode 11 true.
     */
    public boolean getVertDST()
    {
        if(width == 4 && intra)
            return (intra_luma_mode == INTRA_PLANAR_IDX || intra_luma_mode > 10);
        else
            return false;
    }
}
