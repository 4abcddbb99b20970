/*
 * Represents one rectangular region of a single colour plane inside a Block and produces its
 * predicted and reconstructed samples. The constructor records the region in the block's 4x4
 * lookup and trims its size at the picture edge. For inter blocks, deriveMVPredictors builds two
 * candidate motion vectors per reference list from neighbouring and previous-picture vectors.
 * setMVs then adds the coded delta and writes the result into the picture's 4x4 motion-vector
 * grid. predict reads that grid, or the already reconstructed neighbouring samples for intra
 * modes, and writes pic.pred and then pic.recon. The static edge and source arrays are shared by
 * all instances and overwritten on each call.
 */
package data.vp9;

import data.Util;

import java.util.Arrays;

/**
 * Each block consists of several predictionBlocks. Each predictionBlock can have its own mode.
 */
public class PredictionBlock {
    /**
     * Owning block; its picture, reference list, tile index and mode data drive every method here.
     */
    public final Block block;
    public final int width;
    public final int height;
    /**
     * Top-left position in samples of this component's plane, so chroma positions are already in
     * subsampled coordinates.
     */
    public final int px, py;
    /**
     * 0 selects luma sizes and masks; any other value is treated as a subsampled chroma plane.
     */
    public final int component;
    /**
     * Intra mode number 0..9 as dispatched in predict, or an inter mode compared against
     * Block.MODE_NEWMV.
     */
    public int mode;

    /**
     * After deriveMVPredictors each used entry holds exactly two candidates, filled with zero
     * vectors when fewer are found.
     */
    public MVPredictorCandidate[][] mvPredictorList = null; //index 0 is ref0 list, index 1 is ref1 list

    /**
     * Set by predict just before fillIntraPredArrays and read by both.
     */
    private boolean intraAboveAvail, intraLeftAvail;
    /**
     * The left array holds height samples and the above array holds 2*width so the diagonal modes
     * can read past the block's right edge.
     */
    public static short[] intraAbovePred, intraLeftPred;
    public static short intraAboveLeftPred;
    /**
     * One window of reference samples per reference list, replaced on every inter predict call.
     */
    private static short[][][] interPredSrc; //for inter prediction filtering
    public int clippedWidth, clippedHeight; //these equal width, height unless the predictionBlocks go past the edge of the image
    public MV[] /*0=ref0, 1=ref1*/ deltaMVs, chromaMVs, scaledMVs;

    /**
     * Both the lookup registration and the clipped sizes depend on px, py and component being
     * final before any prediction runs.
     */
    public PredictionBlock(Block block, int width, int height, int px, int py, int component, int mode) {
        this.block = block;
        this.width = width;
        this.height = height;
        this.px = px;
        this.py = py;
        this.component = component;
        this.mode = mode;

        // Offset of this region inside its block in 4-sample units; 0xf covers a 64-sample luma
        // block and 0x7 a 32-sample chroma block. Example: luma px=72 gives 72>>2=18, and 18&15=2.
        int ox = (px >> 2) & (component > 0 ? 0x7 : 0xf);
        int oy = (py >> 2) & (component > 0 ? 0x7 : 0xf);
        // The outer variable walks rows starting at oy and the inner walks columns starting at ox,
        // so every 4x4 unit this region covers in predParts[component][row][col] points back to
        // it.
        for (int x = oy; x < oy + (height >> 2); ++x) {
            for (int y = ox; y < ox + (width >> 2); ++y) {
                block.predParts[component][x][y] = this;
            }
        }

        // Chroma dimensions are the luma decode size divided by the subsampling factors.
        int decodeWidth = (component > 0 ? block.pic.header.decodeWidth / block.pic.header.subChromaX : block.pic.header.decodeWidth);
        int decodeHeight = (component > 0 ? block.pic.header.decodeHeight / block.pic.header.subChromaY : block.pic.header.decodeHeight);
        this.clippedWidth = width;
        this.clippedHeight = height;
        // Example: decodeWidth 100, px 96, width 8 gives clippedWidth 4; a region ending exactly
        // at the edge keeps its full width.
        if (px + this.clippedWidth >= decodeWidth) {
            this.clippedWidth = decodeWidth - px;
        }

        if (py + this.clippedHeight >= decodeHeight) {
            this.clippedHeight = decodeHeight - py;
        }
    }

    /**
     * This method derives the motion vector predictors for the individual block. It also applies clamping and lowers the
     * precision of the mvs. After the deltaMVs are sent, the mvs will be set, but not clipped;
     * 
     */
    public void deriveMVPredictors(int refList) {
        // Clamp margins are in 1/8-sample units and keep a vector from pointing more than 16
        // samples outside the picture. Left and top use this region's 8-aligned corner, right and
        // bottom use the whole block's far edge. Example: px=20 gives (-16-16)<<3 = -256.
        int marginLeft = (-16 - (px & (~7))) << 3;
        int marginRight = (block.pic.header.decodeWidth - (block.px + block.width) + 16) << 3;
        int marginTop = (-16 - (py & (~7))) << 3;
        int marginBottom = (block.pic.header.decodeHeight - (block.py + block.height) + 16) << 3;
        int idx = 0;
        int refName = block.refs[refList];
        // Allocated on the first call per block, with two entries for compound prediction; later
        // calls only replace their own list entry.
        if (mvPredictorList == null) {
            mvPredictorList = new MVPredictorCandidate[block.isCompPred ? 2 : 1][];
        }
        MVPredictorCandidate[] tmpList = new MVPredictorCandidate[2];
        mvPredictorList[refList] = tmpList;
        // Counts the leading entries inherited from the same 8x8 area; the final loop does not
        // clamp those.
        int limit = 0;
        if (this.mode != Block.MODE_NEWMV) {
            //sub-8x8 blocks first take the mvs of the already decoded parts of the same 8x8 block
            if ((((px & 0x7) ^ (py & 0x7)) != 0)) {
                // Exactly one of the x and y offsets inside the 8x8 is 4 (top-right or bottom-left
                // 4x4), so the first candidate is the vector of the 8x8's top-left 4x4 unit.
                // Example: px=12, py=8 reads mv[2][2].
                MV mv0Ref0 = block.pic.mv[py >> 3 << 1][px >> 3 << 1][refList];
                tmpList[idx++] = new MVPredictorCandidate(mv0Ref0.x, mv0Ref0.y, refName, px >> 2 << 2, py >> 2 << 2, 0, true,
                        false, false, 0);
                limit++;
            }
            else if ((px & 0x7) != 0 && (py & 0x7) != 0) {
                //left, above, then above-left; no duplicates
                MV mvLeft = block.pic.mv[py >> 2][(px >> 2) - 1][refList];
                MV mvAbove = block.pic.mv[(py >> 2) - 1][px >> 2][refList];
                MV mvAboveLeft = block.pic.mv[(py >> 2) - 1][(px >> 2) - 1][refList];
                // Bottom-right 4x4: the left neighbour is always taken, then above, or above-left
                // only if above repeats left; limit then protects all inherited entries.
                tmpList[idx++] = new MVPredictorCandidate(mvLeft.x, mvLeft.y, refName, px - 4, py, 0, true, false, false, 2);
                if (!mvAbove.equals(mvLeft)) {
                    tmpList[idx++] = new MVPredictorCandidate(mvAbove.x, mvAbove.y, refName, px, py - 4, 0, true, false, false, 1);
                }
                else if (!mvAboveLeft.equals(mvLeft)) {
                    tmpList[idx++] = new MVPredictorCandidate(mvAboveLeft.x, mvAboveLeft.y, refName, px - 4, py - 4, 0, true, false,
                            false, 0);
                }
                limit = idx; //can't replace mv
            }
        }

        //pass 0 looks for candidates with the same reference frame, pass 1 for ones with a different reference frame
        //candidates 0..7 are neighbours, candidate 8 is the co-located block of the previous picture
        for (int pass = 0; pass < 2; ++pass) {
            // The loop stops as soon as two candidates exist, so earlier candidates and pass 0
            // take priority.
            for (int candidate = 0; idx < 2 && candidate < 9; ++candidate) {
                int candX = block.px;
                int candY = block.py;
                MV[] example_mvs;
                if (candidate == 8) {
                    int colX = (px & ~7) + 4;
                    int colY = (py & ~7) + 4;
                    // Co-located vectors are used only when the previous picture was a shown inter
                    // picture of the same size, not intra-only, and the current picture is not
                    // error resilient. colX and colY point at the centre of the co-located 8x8.
                    boolean usePrevFrameMvs = block.pic.lastPic.header.isInter
                            && block.pic.lastPic.header.decodeWidth == block.pic.header.decodeWidth
                            && block.pic.lastPic.header.decodeHeight == block.pic.header.decodeHeight
                            && block.pic.lastPic.header.showFrame && !block.pic.lastPic.header.intra_only
                            && !block.pic.header.error_resilient;
                    example_mvs = usePrevFrameMvs ? block.pic.lastPic.mv[colY >> 2][colX >> 2] : null;
                }
                else {
                    // Table offsets are in 8-sample units, so an entry of -1 moves the position 8
                    // samples left.
                    candX += VP9Constants.mv_ref_blocks[getBlockShapeNum()][candidate][0] << 3;
                    candY += VP9Constants.mv_ref_blocks[getBlockShapeNum()][candidate][1] << 3;
                    // For sub-8x8 regions the first two neighbours are sampled at the 4x4 that
                    // touches this region: for a left neighbour its right column at this row,
                    // otherwise its bottom row at this column. All other candidates use the centre
                    // of the neighbour's 8x8.
                    if (this.width + this.height < 16 && pass == 0 && candidate < 2 && this.mode != Block.MODE_NEWMV) {
                        if (candX != block.px) {
                            candX += 4;
                            candY += py % 8;
                        }
                        else {
                            candY += 4;
                            candX += px % 8;
                        }
                    }
                    else {
                        candX += 4;
                        candY += 4;
                    }
                    Block refBlock = block.pic.getBlock(candX, candY);
                    // A block whose tile column index is exactly one less, seen to the left, is
                    // excluded. Example: numTileCols 4, neighbour tile 1, current tile 2 gives
                    // 1%4+1=2, so it is skipped.
                    boolean outsideTile = (refBlock != null && refBlock.px < block.px
                            && refBlock.tileIdx % block.pic.header.numTileCols + 1 == block.tileIdx % block.pic.header.numTileCols);
                    if (candY >= 0 && candX >= 0 && !outsideTile && candX < block.pic.header.decodeWidth
                            && candY < block.pic.header.decodeHeight) {
                        // pic.mv is indexed by row then column in 4-sample units.
                        example_mvs = block.pic.mv[candY >> 2][candX >> 2];
                    }
                    else {
                        example_mvs = null;
                    }
                }

                if (example_mvs == null) {
                    continue;
                }

                //If the ref frame is the same, set interIdx equal to that index
                int interIdx = -1;
                int matches = 0;
                // Pass 0 accepts a neighbour using the same reference in either slot, preferring
                // slot 0.
                if (pass == 0 && (refName == example_mvs[0].ref || (example_mvs[1] != null && refName == example_mvs[1].ref))) {
                    interIdx = refName == example_mvs[0].ref ? 0 : 1;
                }
                else if (pass == 1 && (refName != example_mvs[0].ref || (example_mvs[1] != null && refName != example_mvs[1].ref
                        && !example_mvs[0].equals(example_mvs[1])))) {
                    // Pass 1 takes the first slot with a different reference; when both slots
                    // differ, matches becomes 1 and the loop below tries both.
                    interIdx = refName != example_mvs[0].ref ? 0 : 1;
                    matches = example_mvs[0].ref != refName && example_mvs[1] != null && example_mvs[1].ref != refName ? 1 : 0;
                }

                if (interIdx < 0) {
                    continue;
                }

                for (int m = 0; m < (matches != 0 ? 2 : 1); ++m) {
                    if (idx == 2) {
                        break;
                    }
                    if (matches != 0 && m == 1) {
                        interIdx++;
                    }
                    // invert the mv when the reference frames have different sign biases
                    boolean scaleX = pass == 1
                            && block.pic.header.ref_frame_sign_bias[example_mvs[interIdx].ref] != block.pic.header.ref_frame_sign_bias[refName];

                    // The candidate keeps the neighbour's own reference and position, and records
                    // whether it came from pass 0 or the previous picture.
                    MVPredictorCandidate mvCandidate = new MVPredictorCandidate(example_mvs[interIdx].x, example_mvs[interIdx].y,
                            example_mvs[interIdx].ref, candX, candY, candidate, pass == 0, candidate == 8, scaleX, -1);

                    // A vector toward a reference with the opposite sign bias points the other
                    // way, so both components are negated.
                    if (scaleX) {
                        mvCandidate.x *= -1;
                        mvCandidate.y *= -1;
                    }
                    // In the single-inherited-entry case neighbours are clamped before the
                    // duplicate check, so one that equals the inherited vector only after clamping
                    // is dropped.
                    if (limit == 1 && block.predBlocks[0][0][0].mode != Block.MODE_NEWMV) {
                        mvCandidate.clamped = mvCandidate.x >= marginRight || mvCandidate.x < marginLeft || mvCandidate.y >= marginBottom
                                || mvCandidate.y < marginTop;
                        mvCandidate.x = Util.clip(mvCandidate.x, marginLeft, marginRight);
                        mvCandidate.y = Util.clip(mvCandidate.y, marginTop, marginBottom);
                    }

                    // Duplicates are checked only against the first entry; a duplicate is skipped
                    // and the search moves on.
                    if (idx == 1 && mvCandidate.equals(tmpList[0])) {
                        continue; //skip the same mvs
                    }
                    tmpList[idx++] = mvCandidate;
                }
            }
            if (idx == 2) {
                break;
            }
        }

        // Missing entries become zero vectors with reference 0 and candidate index -1, so both
        // slots are never null afterwards.
        for (; idx < 2; idx++) {
            tmpList[idx] = new MVPredictorCandidate(0, 0, 0, 0, 0, -1, false, false, false, -1);
        }

        int testIdx = 0;
        for (MVPredictorCandidate candidate : tmpList) {

            //lower mv precision
            if ((this.width + this.height >= 16 || this.mode == Block.MODE_NEWMV)
                    && (!block.pic.header.allow_high_precision_mv || Math.abs(candidate.x) >> 3 >= 8 || Math.abs(candidate.y) >> 3 >= 8)) {
                candidate.precisionLowered = true;
                if ((candidate.x & 1) == 1) {
                    candidate.x += candidate.x > 0 ? -1 : 1;
                }

                if ((candidate.y & 1) == 1) {
                    candidate.y += candidate.y > 0 ? -1 : 1;
                }
            }

            //clamp mv candidates
            if (!candidate.clamped) {
                // testIdx advances only for entries not yet flagged as clamped; entries before
                // limit keep their inherited values.
                if (testIdx++ >= limit) {
                    candidate.clamped = candidate.x >= marginRight || candidate.x < marginLeft || candidate.y >= marginBottom
                            || candidate.y < marginTop;
                    candidate.x = Util.clip(candidate.x, marginLeft, marginRight);
                    candidate.y = Util.clip(candidate.y, marginTop, marginBottom);
                }
            }
        }
    }

    /**
     * This method sets the motion vectors for this predictionBlock based on the delta MV and the mv predictor
     * 
     * @param mvData delta mv, may be null
     * @param mvPredictor mv predictor, may be null
     * @param idx reference list index
     */
    public void setMVs(MV mvData, MVPredictorCandidate mvPredictor, int idx) {
        // The final vector is the predictor, or zero when it is null, plus the delta, and it
        // carries this block's reference for the list.
        MV mv = new MV(mvPredictor == null ? 0 : mvPredictor.x, mvPredictor == null ? 0 : mvPredictor.y, block.refs[idx]);
        if (mvData != null) {
            if (this.deltaMVs == null) {
                // Sized like mvPredictorList: two slots only for compound prediction.
                this.deltaMVs = new MV[block.isCompPred ? 2 : 1];
            }
            this.deltaMVs[idx] = mvData;
            mv.x += mvData.x;
            mv.y += mvData.y;
        }

        // Every covered 4x4 unit inside the decoded picture gets the same MV instance. Setting
        // list 0 replaces the unit's two-slot array and drops any earlier list 1 vector, so list 1
        // must be set after list 0.
        for (int row = this.py >> 2; row < ((this.py + this.height) >> 2); ++row) {
            for (int col = this.px >> 2; col < ((this.px + this.width) >> 2); ++col) {
                if ((col << 2) < block.pic.header.decodeWidth && (row << 2) < block.pic.header.decodeHeight) {
                    if (idx == 0) {
                        block.pic.mv[row][col] = new MV[2];
                    }
                    block.pic.mv[row][col][idx] = mv;
                }
            }
        }
    }

    /**
     * Fills the above and left edge arrays used by intra prediction
     * 
     * @param pic the picture being decoded
     */
    public void fillIntraPredArrays(VP9Picture pic) {
        // New arrays on every call replace the shared static ones, so they describe only the
        // region filled last.
        intraLeftPred = new short[height];
        intraAbovePred = new short[width * 2];
        int decodeWidth = (component > 0 ? pic.header.decodeWidth / pic.header.subChromaX : pic.header.decodeWidth);
        int decodeHeight = (component > 0 ? pic.header.decodeHeight / pic.header.subChromaY : pic.header.decodeHeight);

        if (intraAboveAvail) {
            for (int i = 0; i < width; i++) {
                // Columns past the decoded width repeat the last valid column.
                intraAbovePred[i] = pic.recon[component][py - 1][Math.min(decodeWidth - 1, (px + i))];
            }

            //fill in the second half of the arrays
            //can't be greater than the shifted width of the partition and can't be greater than the shifted width of the picture.
            if (px + 4 < (block.px + block.width) / (component > 0 ? pic.header.subChromaX : 1) && width == 4 && px + 4 < decodeWidth) {
                for (int i = 4; i < 8; i++) {
                    intraAbovePred[i] = pic.recon[component][py - 1][px + i];
                }
            }
            else {
                for (int i = width; i < width * 2; i++) {
                    intraAbovePred[i] = intraAbovePred[width - 1];
                }
            }

            // Without a left neighbour the corner is 129, the same value as a missing left column.
            intraAboveLeftPred = intraLeftAvail ? pic.recon[component][py - 1][px - 1] : (short) 129;
        }
        else {
            Arrays.fill(intraAbovePred, (short) 127); //2^(8-1) - 1
            intraAboveLeftPred = (short) 127;
        }

        if (intraLeftAvail) {
            for (int i = 0; i < height; i++) {
                // Rows past the decoded height repeat the last valid row.
                intraLeftPred[i] = pic.recon[component][Math.min(decodeHeight - 1, (py + i))][px - 1];
            }
        }
        else {
            // Missing left samples are 129, while missing above samples are 127, so the two cases
            // stay distinguishable in the true-motion and diagonal modes.
            Arrays.fill(intraLeftPred, (short) 129);
        }
    }

    /**
     * Predicts and reconstructs this block without recording inter prediction info.
     * 
     * @param pic the picture being decoded
     */
    public void predict(VP9Picture pic) {
        // Callers that do not need inter filter details use this form.
        predict(pic, null, 0, 0);
    }

    /**
     * Predicts samples for intra or inter prediction and reconstructs the block.
     * 
     * @param pic the picture being decoded
     * @param infos receives the inter prediction source positions and filter phases, may be null
     * @param infoX column whose horizontal filter phase is stored in infos
     * @param infoY row whose vertical filter phase is stored in infos
     */
    public void predict(VP9Picture pic, InterPredInfo[] infos, int infoX, int infoY) {
        // Intra regions need their top and left neighbours already reconstructed in pic.recon, and
        // inter regions need setMVs to have filled pic.mv.
        if (block.intra) {
            intraAboveAvail = py > 0;
            PredictionBlock left = pic.getPredBlock(px - 1, py, component);
            // The left neighbour counts only if a prediction region exists there and it lies in
            // the same tile; the above row is available whenever py > 0.
            intraLeftAvail = px > 0 && left != null && left.block.tileIdx == block.tileIdx;
            fillIntraPredArrays(pic);
            // Modes 0, 1, 2 and 9 are DC, vertical, horizontal and true motion; the rest are
            // directional. Every mode writes only the clipped area.
            if (mode == 0) {
                //DC prediction
                int sum = 0;
                int count = 0;
                int dc;
                if (intraAboveAvail == false && intraLeftAvail == false) {
                    dc = 128;
                }
                else {
                    if (intraAboveAvail) {
                        for (int i = 0; i < width; ++i) {
                            sum += intraAbovePred[i];
                        }
                        count += width;
                    }

                    if (intraLeftAvail) {
                        for (int i = 0; i < height; ++i) {
                            sum += intraLeftPred[i];
                        }
                        count += height;
                    }
                    // Rounded average of the available edges. Example: only the above row of a
                    // 4-wide region, sum 400, count 4, gives (400+2)/4 = 100.
                    dc = (sum + (count >> 1)) / count;
                }
                for (int y = 0; y < clippedHeight; ++y) {
                    for (int x = 0; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = (short) dc;
                    }
                }
            }
            else if (mode == 2) {
                //horizontal prediction
                for (int y = 0; y < clippedHeight; ++y) {
                    for (int x = 0; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = intraLeftPred[y];
                    }
                }
            }
            else if (mode == 1) {
                //vertical prediction
                for (int y = 0; y < clippedHeight; ++y) {
                    for (int x = 0; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = intraAbovePred[x];
                    }
                }
            }
            else if (mode == 9) {
                // True motion prediction
                for (int y = 0; y < clippedHeight; ++y) {
                    // Each sample is left + above - corner, clipped to 8 bits. Example: 100 + 120
                    // - 110 = 110.
                    for (int x = 0; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = Util.clipBd(intraLeftPred[y] + intraAbovePred[x] - intraAboveLeftPred, 8);
                    }
                }
            }
            else if (mode == 7) {
                //directional prediction from the left column only
                pic.pred[component][py + clippedHeight - 1][px] = intraLeftPred[clippedHeight - 1];
                // The first two columns are 2-tap and 3-tap averages of the left column; this mode
                // needs clippedHeight of at least 2.
                pic.pred[component][py + clippedHeight - 2][px + 1] = (short) (intraLeftPred[clippedHeight - 2] + (3 * intraLeftPred[clippedHeight - 1]) + 2 >> 2);
                pic.pred[component][py + clippedHeight - 1][px + 1] = intraLeftPred[clippedHeight - 1];
                for (int y = 0; y < clippedHeight - 1; ++y) {
                    pic.pred[component][py + y][px] = (short) (intraLeftPred[y] + intraLeftPred[y + 1] + 1 >> 1);
                }

                for (int y = 0; y < clippedHeight - 2; ++y) {
                    pic.pred[component][py + y][px + 1] = (short) (intraLeftPred[y] + (2 * intraLeftPred[y + 1]) + intraLeftPred[y + 2] + 2 >> 2);
                }
                for (int x = 2; x < clippedWidth; ++x) {
                    pic.pred[component][py + clippedHeight - 1][px + x] = intraLeftPred[clippedHeight - 1];
                }
                // Rows are filled bottom-up because each sample copies the row below, two columns
                // left.
                for (int y = clippedHeight - 2; y >= 0; --y) {
                    for (int x = 2; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = pic.pred[component][py + y + 1][px + x - 2];
                    }
                }
            }
            else if (mode == 3) {
                //45 degree prediction from the above row
                for (int y = 0; y < clippedHeight; ++y) {
                    // Diagonal filter along the above row at index x+y; once x+y+2 reaches twice
                    // the width the last above sample is used. Example 4x4: x=3, y=3 gives 8 >= 8,
                    // so index 7.
                    for (int x = 0; x < clippedWidth; ++x) {
                        if (x + y + 2 >= clippedWidth * 2) {
                            pic.pred[component][py + y][px + x] = intraAbovePred[clippedWidth * 2 - 1];
                        }
                        else {
                            pic.pred[component][py + y][px + x] = (short) (intraAbovePred[x + y] + (2 * intraAbovePred[x + y + 1]) + intraAbovePred[x + y + 2] + 2 >> 2);
                        }
                    }
                }
            }
            else if (mode == 8) {
                //63 degree prediction from the above row
                for (int y = 0; y < clippedHeight; ++y) {
                    // Even rows take a 2-tap average and odd rows a 3-tap one, and the start index
                    // grows by one every two rows.
                    for (int x = 0; x < clippedWidth; ++x) {
                        if (y % 2 == 1) {
                            pic.pred[component][py + y][px + x] = (short) (intraAbovePred[y / 2 + x] + 2 * intraAbovePred[y / 2 + x + 1] + intraAbovePred[y / 2 + x + 2] + 2 >> 2);
                        }
                        else {
                            pic.pred[component][py + y][px + x] = (short) (intraAbovePred[y / 2 + x] + intraAbovePred[y / 2 + x + 1] + 1 >> 1);
                        }
                    }
                }
            }
            else if (mode == 5) {
                //117 degree directional prediction
                pic.pred[component][py][px] = (short) (intraAbovePred[0] + intraAboveLeftPred + 1 >> 1);
                pic.pred[component][py + 1][px] = (short) (intraLeftPred[0] + (2 * intraAboveLeftPred) + intraAbovePred[0] + 2 >> 2);
                pic.pred[component][py + 1][px + 1] = (short) (intraAboveLeftPred + (2 * intraAbovePred[0]) + intraAbovePred[1] + 2 >> 2);
                pic.pred[component][py + 2][px] = (short) (intraAboveLeftPred + (2 * intraLeftPred[0]) + intraLeftPred[1] + 2 >> 2);
                for (int x = 1; x < clippedWidth; ++x) {
                    pic.pred[component][py][px + x] = (short) (intraAbovePred[x] + intraAbovePred[x - 1] + 1 >> 1);
                }
                for (int x = 2; x < clippedWidth; ++x) {
                    pic.pred[component][py + 1][px + x] = (short) (intraAbovePred[x - 2] + (2 * intraAbovePred[x - 1]) + intraAbovePred[x] + 2 >> 2);
                }
                for (int y = 3; y < clippedHeight; ++y) {
                    pic.pred[component][py + y][px] = (short) (intraLeftPred[y - 3] + (2 * intraLeftPred[y - 2]) + intraLeftPred[y - 1] + 2 >> 2);
                }

                // Top-down order is required because each sample copies one already written two
                // rows above.
                for (int y = 2; y < clippedHeight; ++y) {
                    for (int x = 1; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = pic.pred[component][py + y - 2][px + x - 1];
                    }
                }
            }
            else if (mode == 4) {
                //135 degree directional prediction
                pic.pred[component][py][px] = (short) (intraAbovePred[0] + (2 * intraAboveLeftPred) + intraLeftPred[0] + 2 >> 2);
                // After the first row and column are filtered, each inner sample copies its
                // up-left neighbour, which makes the region constant along down-right diagonals.
                pic.pred[component][py][px + 1] = (short) (intraAboveLeftPred + (2 * intraAbovePred[0]) + intraAbovePred[1] + 2 >> 2);
                pic.pred[component][py + 1][px] = (short) (intraAboveLeftPred + (2 * intraLeftPred[0]) + intraLeftPred[1] + 2 >> 2);
                for (int x = 2; x < clippedWidth; ++x) {
                    pic.pred[component][py][px + x] = (short) (intraAbovePred[x - 2] + (2 * intraAbovePred[x - 1]) + intraAbovePred[x] + 2 >> 2);
                }
                for (int y = 2; y < clippedHeight; ++y) {
                    pic.pred[component][py + y][px] = (short) (intraLeftPred[y - 2] + (2 * intraLeftPred[y - 1]) + intraLeftPred[y] + 2 >> 2);
                }
                // Processed top-down so the up-left sample is already final.
                for (int y = 1; y < clippedHeight; ++y) {
                    for (int x = 1; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = pic.pred[component][py + y - 1][px + x - 1];
                    }
                }
            }
            else if (mode == 6) {
                //153 degree directional prediction
                pic.pred[component][py][px] = (short) (intraAboveLeftPred + intraLeftPred[0] + 1 >> 1);
                // The first two columns and the top row come from the edges; the interior copies
                // the row above, two columns left, in top-down order.
                pic.pred[component][py][px + 1] = (short) (intraLeftPred[0] + (2 * intraAboveLeftPred) + intraAbovePred[0] + 2 >> 2);
                pic.pred[component][py][px + 2] = (short) (intraAboveLeftPred + (2 * intraAbovePred[0]) + intraAbovePred[1] + 2 >> 2);
                pic.pred[component][py + 1][px + 1] = (short) (intraAboveLeftPred + (2 * intraLeftPred[0]) + intraLeftPred[1] + 2 >> 2);
                for (int y = 1; y < clippedHeight; ++y) {
                    pic.pred[component][py + y][px] = (short) (intraLeftPred[y - 1] + intraLeftPred[y] + 1 >> 1);
                }
                for (int y = 2; y < clippedHeight; ++y) {
                    pic.pred[component][py + y][px + 1] = (short) (intraLeftPred[y - 2] + (2 * intraLeftPred[y - 1]) + intraLeftPred[y] + 2 >> 2);
                }
                for (int x = 3; x < clippedWidth; ++x) {
                    pic.pred[component][py][px + x] = (short) (intraAbovePred[x - 3] + (2 * intraAbovePred[x - 2]) + intraAbovePred[x - 1] + 2 >> 2);
                }
                for (int y = 1; y < clippedHeight; ++y) {
                    for (int x = 2; x < clippedWidth; ++x) {
                        pic.pred[component][py + y][px + x] = pic.pred[component][py + y - 1][px + x - 2];
                    }
                }
            }
        }
        else {
            //inter prediction
            if (component > 0) {
                // Chroma vectors are derived from luma ones and kept for inspection; scaledMVs
                // hold the per-list vectors in 1/16 units after scaling.
                this.chromaMVs = new MV[this.block.isCompPred ? 2 : 1];
            }
            this.scaledMVs = new MV[this.block.isCompPred ? 2 : 1];
            interPredSrc = new short[block.isCompPred ? 2 : 1][][];

            int maxx, maxy;
            // Last valid sample coordinates in this component's plane; samples past them are not
            // predicted.
            maxx = ((pic.header.decodeWidth / (component > 0 ? pic.header.subChromaX : 1)) - 1);
            maxy = ((pic.header.decodeHeight / (component > 0 ? pic.header.subChromaY : 1)) - 1);
            //get filter
            int[][] filter_8tap;
            // mcFilterType 0, 1 and 2 choose regular, smooth and sharp 8-tap tables; any other
            // value chooses the bilinear table.
            if (block.mcFilterType == 0) {
                filter_8tap = VP9Constants.filter_8tap;
            }
            else if (block.mcFilterType == 2) {
                filter_8tap = VP9Constants.filter_8tap_sharp;
            }
            else if (block.mcFilterType == 1) {
                filter_8tap = VP9Constants.filter_8tap_smooth;
            }
            else {
                filter_8tap = VP9Constants.filter_bilinear;
            }

            // 1 for luma, where the vector is shifted left once to turn 1/8-sample units into
            // 1/16; chroma vectors are used as they are.
            int subsampled = (component == 0 ? 1 : 0);
            //predicts both refs and averages them when using comp prediction, otherwise the second
            //iteration is skipped
            for (int idx = 0; idx < 2; idx++) {
                // Without compound prediction only list 0 is predicted and written.
                if (idx == 1 && !block.isCompPred) {
                    continue;
                }

                int ref = block.refs[idx];
                // ref_idx maps the block's reference name to a slot in the picture's reference
                // array.
                VP9Picture refPicture = pic.refs[pic.header.ref_idx[ref]];
                int rw = refPicture.header.picWidth;
                int rh = refPicture.header.picHeight;
                
                // Chroma size rounds up on halving, e.g. width 99 gives 50, and subtracting one
                // below gives the last index 49.
                if (component > 0){
                    rw = (rw + 1) / 2;
                    rh = (rh + 1) / 2;
                }
                rw -= 1;
                rh -= 1;

                //scale between the reference and the current picture in 1/(1 << 14) units
                int xScale = ((refPicture.header.picWidth << 14) / pic.header.picWidth);
                // Q14 ratios: equal sizes give 16384; a reference twice as wide gives 32768.
                int yScale = ((refPicture.header.picHeight << 14) / pic.header.picHeight);

                // Fractional 1/16 phase of the scaled region position; it is 0 whenever the sizes
                // match.
                int subpelX = (px << (5 - subsampled)) * xScale >> 14 & 0xf;
                int subpelY = (py << (5 - subsampled)) * yScale >> 14 & 0xf;

                // Source advance per output sample in 1/16 units: 16 unscaled, 32 at twice the
                // size.
                int stepX = 16 * xScale >> 14;
                int stepY = 16 * yScale >> 14;

                MV mv;
                if (component > 0) {
                    //chroma mv is the rounded average of the four covering luma mvs
                    int xSum = pic.mv[py >> 1][px >> 1][idx].x + pic.mv[py >> 1][(px >> 1) + 1][idx].x + pic.mv[(py >> 1) + 1][px >> 1][idx].x
                            + pic.mv[(py >> 1) + 1][(px >> 1) + 1][idx].x;
                    // Chroma position py covers luma 4x4 row py>>1, so the four units under one
                    // chroma 4x4 are averaged.
                    int ySum = pic.mv[py >> 1][px >> 1][idx].y + pic.mv[py >> 1][(px >> 1) + 1][idx].y + pic.mv[(py >> 1) + 1][px >> 1][idx].y
                            + pic.mv[(py >> 1) + 1][(px >> 1) + 1][idx].y;
                    // Adding 2 away from zero before the truncating divide by 4 rounds half away
                    // from zero. Example: 6 gives 2, -6 gives -2, 5 gives 1.
                    if (xSum < 0) {
                        xSum -= 2;
                    }
                    else {
                        xSum += 2;
                    }
                    if (ySum < 0) {
                        ySum -= 2;
                    }
                    else {
                        ySum += 2;
                    }
                    int xAvg = xSum / 4;
                    int yAvg = ySum / 4;
                    mv = new MV(xAvg, yAvg, ref);
                    chromaMVs[idx] = mv;
                }
                else {
                    mv = pic.mv[py >> 2][px >> 2][idx];
                }
                // Scaled vector plus phase in 1/16 units; its upper bits, added below to the
                // scaled position, give the integer source position.
                this.scaledMVs[idx] = new MV(((mv.x << subsampled) * xScale >> 14) + subpelX, ((mv.y << subsampled) * yScale >> 14) + subpelY, ref);
                int newX = (px * xScale >> 14) + (this.scaledMVs[idx].x >> 4);
                int newY = (py * yScale >> 14) + (this.scaledMVs[idx].y >> 4);
                // Callers receive the integer source corner and the reference limits used for
                // clamping.
                if (infos != null) {
                    infos[idx].sx = newX;
                    infos[idx].sy = newY;
                    infos[idx].maxX = rw;
                    infos[idx].maxY = rh;
                }
                // The window spans the scaled extent plus 7 extra rows and columns for the 8 taps,
                // plus one. Example: unscaled 8x8 gives (128+15>>4)+8 = 16.
                this.interPredSrc[idx] = new short[(this.height * stepY + 15 >> 4) + 7 + 1][(this.width * stepX + 15 >> 4) + 7 + 1];

                // Reading starts 3 samples before the source corner; coordinates outside the
                // reference are clamped, which repeats edge samples.
                for (int y = 0; y < this.interPredSrc[idx].length; ++y) {
                    for (int x = 0; x < this.interPredSrc[idx][y].length; ++x) {
                        this.interPredSrc[idx][y][x] = refPicture.yuv[component][Util.clip(newY + y - 3, 0, rh)][Util.clip(newX + x - 3, 0, rw)];
                    }
                }

                // Holds horizontally filtered rows, one per source row the vertical pass will
                // read.
                short[][] tmpPred = new short[(this.height * stepY + 15 >> 4) + 7 + 1][this.width];

                // Filter in the x direction
                for (int y = 0; y < tmpPred.length; ++y) {
                    // Upper bits of offsetX pick the window column and the low 4 bits pick the
                    // filter phase; it advances by stepX per output column.
                    int offsetX = this.scaledMVs[idx].x & 0xf;
                    for (int x = 0; x < this.width; ++x) {
                        int sum = 0;
                        for (int i = 0; i < 8; ++i) {
                            sum += (int) this.interPredSrc[idx][y][(offsetX >> 4) + i] * (int) filter_8tap[offsetX & 0xf][i];
                        }
                        // Adding 64 before the shift by 7 rounds the 7-bit fixed-point sum to
                        // nearest.
                        sum = (sum + 64);

                        // For column infoX of the first row the phase is saved and the integer
                        // advance added to sx.
                        if (infos != null) {
                            if (y == 0 && x == infoX) {
                                infos[idx].phaseX = offsetX & 0xf;
                                infos[idx].sx += offsetX >> 4;
                            }
                        }
                        tmpPred[y][x] = Util.clipBd(sum >> 7, 8);
                        offsetX += stepX;
                    }
                }

                // Filter in the y direction
                for (int x = 0; x < this.width; ++x) {
                    int offsetY = this.scaledMVs[idx].y & 0xf;
                    for (int y = 0; y < this.height; ++y) {
                        // Samples outside the decoded plane are skipped; for compound prediction
                        // they keep whatever pred held.
                        if (px + x > maxx || py + y > maxy) {
                            // skip samples outside the decoded picture
                            continue;
                        }
                        int sum = 0;
                        for (int i = 0; i < 8; ++i) {
                            sum += (int) tmpPred[(offsetY >> 4) + i][x] * (int) filter_8tap[offsetY & 0xf][i];
                        }
                        sum = (sum + 64);
                        if (infos != null) {
                            if (x == 0 && y == infoY) {
                                infos[idx].phaseY = offsetY & 0xf;
                                infos[idx].sy += offsetY >> 4;
                            }
                        }
                        if (idx == 1) {
                            // The second list is averaged with the first, rounding up: (p0 + p1 +
                            // 1) >> 1, so list 0 must be written first.
                            pic.pred[component][py + y][px + x] += Util.clipBd(sum >> 7, 8) + 1;
                            pic.pred[component][py + y][px + x] >>= 1;
                        }
                        else {
                            pic.pred[component][py + y][px + x] = Util.clipBd(sum >> 7, 8);
                        }
                        offsetY += stepY;
                    }
                }
            }
        }
        //reconstruction
        for (int y = 0; y < this.clippedHeight; ++y) {
            for (int x = 0; x < this.clippedWidth; ++x) {
                // Reconstruction adds the residual to the prediction and clips to 8 bits over the
                // clipped area only.
                pic.recon[component][py + y][px + x] = Util.clipBd(pic.pred[component][py + y][px + x] + pic.res[component][py + y][px + x], 8);
            }
        }
    }

    /**
     * Maps the region's width and height to a row of mv_ref_blocks: 4x4 is 0, 4x8 is 1, 8x4 is 2,
     * and so on up to 64x64 as 12. Example: 16x8 has sum 24 and width 16, giving 5. Any other size
     * returns -1.
     */
    private int getBlockShapeNum() {
        switch (width + height) {
            case 8:
                return 0;
            case 12:
                return width == 8 ? 2 : 1;
            case 16:
                return 3;
            case 24:
                return width == 16 ? 5 : 4;
            case 32:
                return 6;
            case 48:
                return width == 32 ? 8 : 7;
            case 64:
                return 9;
            case 96:
                return width == 64 ? 11 : 10;
            case 128:
                return 12;
        }

        return -1;
    }
}
