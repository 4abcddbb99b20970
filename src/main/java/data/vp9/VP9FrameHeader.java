/*
 * Parses a VP9 uncompressed frame header bit by bit in the constructor, passing each element to
 * addSE under a readable label and storing decoded and derived values in public fields. These
 * fields include frame sizes, superblock counts, loop-filter and quantizer deltas, segmentation
 * features and tile start positions. Reference pictures supply the chroma subsampling and optional
 * frame size for inter frames, and the previous frame supplies the segment features when they are
 * not resent. parseBoolCodedSection is a second step that reads the bool-coded compressed header
 * and updates a shared Probabilities object in place. It depends on flags the constructor sets
 * (lossless, isInter, intra_only, mcomp_filter_type, allow_comp_inter_inter,
 * allow_high_precision_mv), so it must run after construction.
 */
package data.vp9;

import data.BitStreamReader;
import data.RangeValueInfo;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

public class VP9FrameHeader extends SyntaxElementList
{
	/**
	 * One bit from the stream; value 1 enables explicit subsampling flags, the RGB colour path and
	 * colour config in intra-only frames.
	 */
	public int version;
	public boolean showFrame;
	public boolean isInter;
	public int picWidth;
	public int picHeight;
	public int picWidthInSb;
	public int picHeightInSb;
	/**
	 * Chroma divisor per axis: 2 when that axis is subsampled, 1 otherwise.
	 */
	public int subChromaX;
	public int subChromaY;
	public boolean scalingActive;
	/**
	 * Picture size rounded up to a multiple of 8, e.g. width 1921 gives 1928.
	 */
	public int decodeWidth;
	public int decodeHeight;
	public int displayWidth;
	public int displayHeight;
	public int tx_mode;
	public int[] tileColPositions;
	public int[] tileRowPositions;
	/**
	 * bools and bits describe the bool-coded section and clearBytes the uncompressed header,
	 * including alignment padding; all are zero-based counts set at the end of each parsing step.
	 */
	public int bools;
	public int clearBytes;
	public int bits;
	
	public boolean error_resilient;
	public int reset_frame_context;
	public int[] ref_probs = new int[3];
	public boolean refresh_frame_context;
	public boolean frame_parallel_decoding_mode;
	public boolean intra_only;
	public boolean[] refresh_frame_flags = new boolean[8];
	/**
	 * Index 0 is unused so that indices 1..3 line up with reference frames 1..3; -1 marks a slot
	 * that was never read.
	 */
	public int[] ref_idx = new int[] {-1, -1, -1, -1};
	public int[] ref_frame_sign_bias = new int[4];
	public boolean allow_comp_inter_inter;
	public boolean allow_high_precision_mv;
	/**
	 * Values 0 to 3 select a fixed interpolation filter, 4 means switchable per block.
	 */
	public int mcomp_filter_type;

	public int frame_context_idx;
	public int base_qindex;

	public int colorspace;
	public int clr_type;
	public boolean hasExtraPlane;
	public boolean subsampling_x;
	public boolean subsampling_y;

	public boolean[] seg_skip = new boolean[8];
	public int[] seg_alt_q = new int[8];
	public int[] seg_alt_lf = new int[8];
	/**
	 * -1 means the REF feature is disabled for that segment.
	 */
	public int[] seg_ref = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
	public int[] seg_pred_probs = new int[] {255, 255, 255};

	public int first_partition_length_in_bytes;

	public boolean repeatExisting;
	public int repeatIdx;
	
	public int filter_level;
	public int[] ref_lf_deltas = new int[] {1, 0, -1, -1};
	public int[] mode_lf_deltas = new int[] {0, 0};
	public int sharpness_level;

	public int y_dc_delta_q;
	public int uv_dc_delta_q;
	public int uv_ac_delta_q;
	public boolean lossless;

	public boolean segmentsEnabled;
	public boolean segmentUpdateMap = false;
	public boolean segmentTemporalUpdate = false;
	public boolean segmentUpdateData = false;
	public boolean segmentAbsData = false;
	public int[] seg_tree_probs = new int[] { 255, 255, 255, 255, 255, 255, 255 };

	/**
	 * Stays -1 until parseBoolCodedSection runs; comp_fixed_ref and comp_var_ref stay -1 unless
	 * compound prediction is allowed.
	 */
	public int comp_pred_mode = -1;
	public int comp_fixed_ref = -1;
	public int[] comp_var_ref = new int[] { -1, -1 };
	

	public VP9FrameHeader(BitStreamReader bsr, VP9Picture[] refs, VP9Picture prevFrame) throws IOException,
			ParseException {
		super(true);

		// Byte offset of the header start, used to compute clearBytes on both exit paths.
		int start = bsr.getBytePosition();
		addSE(bsr.readBits(2), "Frame marker");
		addSE(version = bsr.readBits(1), "Version");
		addSE(bsr.readBits(1), "Reserved");
		// A repeat frame carries only a 3-bit slot index, so parsing ends here and no bool-coded
		// section follows.
		addSE(repeatExisting = bsr.readFlag(), "Repeat previous frame");
		if(repeatExisting) {
			addSE(repeatIdx = bsr.readBits(3), "Frame index");
			bools = 0;
			bits = 0;
			clearBytes = bsr.getBytePosition()-start;
			return;
		}
		addSE(isInter = bsr.readFlag(), "Frame type");
		addSE(showFrame = bsr.readFlag(), "Show frame");
		addSE(error_resilient = bsr.readFlag(), "Error resilient");
		
		// When the flag is false (key frame), a sync code, the colour config and an explicit size
		// are always present.
		if(!isInter) {
			addSE(bsr.readBits(8), "Frame sync code [0]");
			addSE(bsr.readBits(8), "Frame sync code [1]");
			addSE(bsr.readBits(8), "Frame sync code [2]");
			
			readColorConfig(bsr);
			
			readFrameSize(bsr, false);

			// Key frames refresh all eight reference slots.
			for(int refrenceIdx = 0; refrenceIdx < 8; refrenceIdx++)
				refresh_frame_flags[refrenceIdx] = true;
		} else {
			// Inter frames carry no colour config, so subsampling is taken from the first non-null
			// reference.
			for(VP9Picture ref : refs) {
				if(ref != null) {
					subChromaX = ref.header.subChromaX;
					subChromaY = ref.header.subChromaY;
					break;
				}
			}
			
			// Only hidden frames can be intra-only; shown inter frames never read the flag.
			if(showFrame) 
				intra_only = false;
			else 
				addSE(intra_only = bsr.readFlag(), "intra_only");
			if(error_resilient)
				reset_frame_context=0; 
			else
				addSE(reset_frame_context = bsr.readBits(2), "reset_frame_context");

			if(intra_only) {
				addSE(bsr.readBits(8), "Frame sync code [0]");
				addSE(bsr.readBits(8), "Frame sync code [1]");
				addSE(bsr.readBits(8), "Frame sync code [2]");
				if(version == 1)
					readColorConfig(bsr);
				// Refresh flags are read from slot 7 down to slot 0, so the first bit goes to slot
				// 7.
				for(int refrenceIdx = 7; refrenceIdx >= 0; refrenceIdx--)
					addSE(refresh_frame_flags[refrenceIdx] = bsr.readFlag(), "refresh_frame_flags["+refrenceIdx+"]");
				readFrameSize(bsr, false);
			} else {
				for(int refrenceIdx = 7; refrenceIdx >= 0; refrenceIdx--)
					addSE(refresh_frame_flags[refrenceIdx] = bsr.readFlag(), "refresh_frame_flags["+refrenceIdx+"]");
				for(int refIdx=0; refIdx<3; refIdx++) {
					// Reference slots and sign biases are stored at indices 1..3.
					ref_idx[refIdx + 1] = bsr.readBits(3);
					addSE(ref_idx[refIdx + 1], "active_ref_idx["+refIdx+"]");
					ref_frame_sign_bias[refIdx + 1] = bsr.readBits(1);
					addSE(ref_frame_sign_bias[refIdx+1], "ref_frame_sign_bias["+(refIdx+1)+"]");
				}
				ref_frame_sign_bias[0] = 0;
				allow_comp_inter_inter = false;
				// Compound prediction is allowed when reference 2 or 3 has a sign bias different
				// from reference 1; the ref_frame == 1 iteration contributes nothing. Biases 0,0,1
				// allow it.
				for(int ref_frame = 1; ref_frame < 4; ref_frame++)
					allow_comp_inter_inter |= 
						ref_frame > 1 && ref_frame_sign_bias[ref_frame] != ref_frame_sign_bias[1];
				if(allow_comp_inter_inter) {
					// The fixed reference is the one whose bias differs from the other two. Biases
					// 0,0,1 give fixed 3 and variable 1,2; biases 1,0,0 fall to the else branch
					// and give fixed 1.
					if (ref_frame_sign_bias[1] == ref_frame_sign_bias[2]) {
						comp_fixed_ref = 3;
						comp_var_ref[0] = 1;
						comp_var_ref[1] = 2;
					} else if (ref_frame_sign_bias[1] == ref_frame_sign_bias[3]) {
						comp_fixed_ref = 2;
						comp_var_ref[0] = 1;
						comp_var_ref[1] = 3;
					} else {
						comp_fixed_ref = 1;
						comp_var_ref[0] = 2;
						comp_var_ref[1] = 3;
					}
				}
				boolean sizeFromRef = false;
				// Stops at the first set flag, so later flags are not read; readFrameSize then
				// skips the explicit size but still reads the scaling fields.
				for(int refIdx=0; refIdx<3; refIdx++) {
					addSE(sizeFromRef = bsr.readFlag(), "Size from ref["+refIdx+"]");
					if(sizeFromRef) {
						decodeWidth = refs[ref_idx[refIdx+1]].header.decodeWidth;
						decodeHeight = refs[ref_idx[refIdx+1]].header.decodeHeight;
						picWidth = refs[ref_idx[refIdx+1]].header.picWidth;
						picHeight = refs[ref_idx[refIdx+1]].header.picHeight;
						break;
					}
				}
				readFrameSize(bsr, sizeFromRef);
				addSE(allow_high_precision_mv = bsr.readFlag(), "allow_high_precision_mv");
				// A set flag means switchable; otherwise the 2-bit code is remapped, so coded 0
				// gives 1 (smooth), coded 1 gives 0 (8-tap), and 2 and 3 map to themselves.
				if (bsr.readFlag())
					mcomp_filter_type = 4;
				else
					mcomp_filter_type = new int[] {1, 0, 2, 3}[bsr.readBits(2)];
				switch (mcomp_filter_type) {
					case 0: addSE("8-tap", "mcomp_filter_type"); break;
					case 1: addSE("8-tap smooth", "mcomp_filter_type"); break;
					case 2: addSE("8-tap sharp", "mcomp_filter_type"); break;
					case 3: addSE("Bilinear", "mcomp_filter_type"); break;
					case 4: addSE("Switchable", "mcomp_filter_type"); break;
					default: addSE("Error!", "mcomp_filter_type"); break;
				}
			}
		}
		// Counts of 64-pixel superblocks, rounded up; decodeWidth 1928 gives 1991 >> 6 = 31.
		picWidthInSb = (decodeWidth + 63) >> 6;
		picHeightInSb = (decodeHeight + 63) >> 6;
		
		
		
		
		// Error-resilient frames read neither flag: context refresh is off and parallel mode is
		// on.
		if(error_resilient) {
			refresh_frame_context = false;
			frame_parallel_decoding_mode = true;
		} else {
			addSE(refresh_frame_context = bsr.readFlag(), "refresh_frame_context");
			addSE(frame_parallel_decoding_mode = bsr.readFlag(), "frame_parallel_decoding_mode");
		}
		addSE(frame_context_idx = bsr.readBits(2), "frame_context_idx");
		
		addSE(filter_level = bsr.readBits(6), "filter_level");
		addSE(sharpness_level = bsr.readBits(3), "sharpness_level");
		boolean lfDeltaUpdate;
		addSE(lfDeltaUpdate = bsr.readFlag(), "mode_ref_lf_delta_enabled");
		// The deltas are updated only when both the enabled and update flags are set. Each entry
		// then has its own update flag, a 6-bit magnitude and a sign bit, and entries without an
		// update keep their defaults.
		if(lfDeltaUpdate) {
			addSE(lfDeltaUpdate = bsr.readFlag(), "mode_ref_lf_delta_update");
			if(lfDeltaUpdate) {
				boolean deltaChanged;
				for(int i=0; i<4; i++) {
					addSE(deltaChanged = bsr.readFlag(), "update ref delta"+i);
					if(deltaChanged) {
						addSE(ref_lf_deltas[i] = bsr.readBits(6), "ref_lf_deltas["+i+"]");
						addSE(deltaChanged = bsr.readFlag(), "ref_lf_deltas["+i+"] sign");
						if(deltaChanged) {
							ref_lf_deltas[i] = -ref_lf_deltas[i];
						}
					}
				}
				for(int i=0; i<2; i++) {
					addSE(deltaChanged = bsr.readFlag(), "update mode delta"+i);
					if(deltaChanged) {
						addSE(mode_lf_deltas[i] = bsr.readBits(6), "mode_lf_deltas["+i+"]");
						addSE(deltaChanged = bsr.readFlag(), "mode_lf_deltas["+i+"] sign");
						if(deltaChanged) {
							mode_lf_deltas[i] = -mode_lf_deltas[i];
						}
					}
				}
			}
		}
		
		// Each quantizer delta is optional: a 4-bit magnitude and a sign, otherwise it stays 0.
		addSE(base_qindex = bsr.readBits(8), "base_qindex");
		addSE(lfDeltaUpdate = bsr.readFlag(), "update y_dc_delta_q");
		if(lfDeltaUpdate) {
			addSE(y_dc_delta_q = bsr.readBits(4), "y_dc_delta_q");
			addSE(lfDeltaUpdate = bsr.readFlag(), "y_dc_delta_q sign");
			if(lfDeltaUpdate) {
				y_dc_delta_q = -y_dc_delta_q;
			}
		}
		addSE(lfDeltaUpdate = bsr.readFlag(), "update uv_dc_delta_q");
		if(lfDeltaUpdate) {
			addSE(uv_dc_delta_q = bsr.readBits(4), "uv_dc_delta_q");
			addSE(lfDeltaUpdate = bsr.readFlag(), "uv_dc_delta_q sign");
			if(lfDeltaUpdate) {
				uv_dc_delta_q = -uv_dc_delta_q;
			}
		}
		addSE(lfDeltaUpdate = bsr.readFlag(), "update uv_ac_delta_q");
		if(lfDeltaUpdate) {
			addSE(uv_ac_delta_q = bsr.readBits(4), "uv_ac_delta_q");
			addSE(lfDeltaUpdate = bsr.readFlag(), "uv_ac_delta_q sign");
			if(lfDeltaUpdate) {
				uv_ac_delta_q = -uv_ac_delta_q;
			}
		}
		// Lossless requires base_qindex and all three deltas to be zero; parseBoolCodedSection
		// then forces tx_mode 0 without reading it.
		lossless = base_qindex==0 && y_dc_delta_q==0 && uv_dc_delta_q==0 && uv_ac_delta_q==0;

		addSE(segmentsEnabled = bsr.readFlag(), "segmentation_enabled");
		if(segmentsEnabled) {
			addSE(segmentUpdateMap = bsr.readFlag(), "seg_update_map");
			if(segmentUpdateMap) {
				// Each of the seven tree probabilities is either read as 8 bits or reset to 255;
				// prediction probabilities that are not updated keep their initial 255.
				for(int i = 0; i < 7; i++) {
					addSE(lfDeltaUpdate = bsr.readFlag(), "new segment tree prob["+i+"]");
					if (lfDeltaUpdate) 
						addSE(seg_tree_probs[i] = bsr.readBits(8), "segment_tree_prob["+i+"]");
					else 
						seg_tree_probs[i] = 255;
				}
				addSE(segmentTemporalUpdate = bsr.readFlag(), "seg_temporal_update");
				if(segmentTemporalUpdate) {
					for(int i = 0; i < 3; i++) {
						addSE(lfDeltaUpdate = bsr.readFlag(), "new segment pred prob["+i+"]");
						if (lfDeltaUpdate)
							addSE(seg_pred_probs[i] = bsr.readBits(8), "segment_pred_prob["+i+"]");
					}
				}
				}
			// For each of the 8 segments, four features follow in order: ALT_Q, ALT_LF, REF and
			// SKIP, each with its own enable flag.
			addSE(segmentUpdateData = bsr.readFlag(), "seg_update_data");
			if(segmentUpdateData) {
				addSE(segmentAbsData = bsr.readFlag(), "seg_abs_delta");
				for(int segmentId=0; segmentId<8; segmentId++) {
					addSE(lfDeltaUpdate = bsr.readFlag(), "ALT_Q feature enabled["+segmentId+"]");
					if(lfDeltaUpdate) {
						addSE(seg_alt_q[segmentId] = bsr.readBits(8), "abs alt_q["+segmentId+"]");
						addSE(lfDeltaUpdate = bsr.readFlag(), "sign alt_q["+segmentId+"]");
						if(lfDeltaUpdate) {
							seg_alt_q[segmentId] *= -1;
						}
					} else
						seg_alt_q[segmentId] = segmentAbsData ? base_qindex : 0;
					addSE(lfDeltaUpdate = bsr.readFlag(), "ALT_LF feature enabled["+segmentId+"]");
					if(lfDeltaUpdate) {
						addSE(seg_alt_lf[segmentId] = bsr.readBits(6), "abs alt_lf["+segmentId+"]");
						addSE(lfDeltaUpdate = bsr.readFlag(), "sign alt_lf["+segmentId+"]");
						if(lfDeltaUpdate) {
							seg_alt_lf[segmentId] *= -1;
						}
					} else
						seg_alt_lf[segmentId] = segmentAbsData ? filter_level : 0;
					addSE(lfDeltaUpdate = bsr.readFlag(), "REF feature enabled["+segmentId+"]");
					if(lfDeltaUpdate) {
						addSE(seg_ref[segmentId] = bsr.readBits(2), "segment_ref["+segmentId+"]");
					} else
						seg_ref[segmentId] = -1;
					addSE(seg_skip[segmentId] = bsr.readFlag(), "SKIP feature enabled["+segmentId+"]");
				}
			} else {
				// Without a data update the four segment feature arrays are copied from the
				// previous frame's header, so later edits here leave that header unchanged.
				seg_alt_q = Arrays.copyOf(prevFrame.header.seg_alt_q, 8);
				seg_alt_lf = Arrays.copyOf(prevFrame.header.seg_alt_lf, 8);
				seg_ref = Arrays.copyOf(prevFrame.header.seg_ref, 8);
				seg_skip = Arrays.copyOf(prevFrame.header.seg_skip, 8);
			}
		}

		// The bounds are in superblock columns: min keeps each tile at most 64 wide and max keeps
		// each tile at least 4 wide. Because + binds tighter than >>, width 1920 gives 30 columns,
		// min 0 and max 2.
		int minLog2Cols = 0;
		int maxLog2Cols = 1;
		while ((picWidth + 63 >> 6) >> minLog2Cols > 64) 
			++minLog2Cols;
		while (picWidth + 63 >> 6 >> maxLog2Cols >= 4)
			++maxLog2Cols;
		--maxLog2Cols;
		
		int log2TileCols = minLog2Cols;
		int i = maxLog2Cols - minLog2Cols;
		int incr;
		// Unary code: each 1 bit adds one column doubling, and reading stops at a 0 bit or when
		// max is reached; only the final value is recorded.
		while (i-- > 0 && (incr = bsr.readFlag() ? 1 : 0) > 0)
			log2TileCols += incr;
		addSE(log2TileCols, "log2_tile_cols");
		
		// Row count code: 0, or 1 followed by one more bit, giving log2 rows of 0, 1 or 2.
		int log2TileRows = bsr.readBits(1);
		if (log2TileRows > 0) {
			log2TileRows += bsr.readBits(1);
		}
		addSE(log2TileRows, "log2_tile_rows");
		
		numTileCols = 1 << log2TileCols;
		numTileRows = 1 << log2TileRows;
		
		tileColPositions = new int[numTileCols];
		tileRowPositions = new int[numTileRows];
		
		// Tile start positions in superblocks; 31 columns with log2TileCols 2 give 0, 7, 15, 23.
		for (int tileNo = 0; tileNo < numTileCols; ++tileNo)
			tileColPositions[tileNo] = (tileNo * picWidthInSb >> log2TileCols);
		for (int tileNo = 0; tileNo < numTileRows; ++tileNo)
			tileRowPositions[tileNo] = (tileNo * picHeightInSb >> log2TileRows);
		
		// Size of the bool-coded compressed header that follows the aligned uncompressed header.
		addSE(first_partition_length_in_bytes = bsr.readBits(16), "first_partition_length_in_bytes");
		
		// Padding bits up to the next byte boundary are counted in clearBytes.
		while(!bsr.isByteAligned()) 
			addSE(bsr.readBits(1), "byte alignment bit");
		clearBytes = bsr.getBytePosition() - start;
	}

	public int numTileCols;
	public int numTileRows;

	/**
	 * Reads the compressed header with a BoolDecoder and updates the given probability tables in
	 * place. The sections read depend on the constructor's flags, and bits records how many stream
	 * bits the decoding consumed.
	 */
	public void parseBoolCodedSection(BitStreamReader bsr, Probabilities probabilities) throws IOException, ParseException {
		int start = bsr.getBitPosition();
		BoolDecoder bdec = new BoolDecoder(bsr);
		bdec.init();
		addSE(bdec.getRVInfo(), bdec.readFlag(), "marker_bit");
		
		if(lossless)
			tx_mode = 0;
		else {
			RangeValueInfo rvInfo = bdec.getRVInfo();
			// tx_mode is 2 bits, and value 3 takes one more bit to become 3 or 4; only mode 4
			// (per-block selection) carries transform-size probability updates.
			tx_mode = bdec.readBits(2);
			if(tx_mode == 3)
				tx_mode += bdec.readBits(1);
			addSE(rvInfo, tx_mode, "Transform mode");
			if(tx_mode == 4) {
				updateProbs2D(bdec, probabilities.tx_probs_8x8, "tx_probs_8x8");
				updateProbs2D(bdec, probabilities.tx_probs_16x16, "tx_probs_16x16");
				updateProbs2D(bdec, probabilities.tx_probs_32x32, "tx_probs_32x32");
			}
		}
		
		// Coefficient tables are updated only for sizes the transform mode allows: mode 0 reads
		// only 4x4, 1 adds 8x8, 2 adds 16x16, and 3 or 4 add 32x32.
		readCoeffProbs(bdec, probabilities.coef_probs_4x4, "coef_probs_4x4");
		if(tx_mode != 0)
			readCoeffProbs(bdec, probabilities.coef_probs_8x8, "coef_probs_8x8");
		if(tx_mode > 1)
			readCoeffProbs(bdec, probabilities.coef_probs_16x16, "coef_probs_16x16");
		if(tx_mode > 2)
			readCoeffProbs(bdec, probabilities.coef_probs_32x32, "coef_probs_32x32");
		
		// Runs after all four coefficient tables may have changed.
		probabilities.extendCoeffProbablilities();

		updateProbs1D(bdec, probabilities.mbskip_probs, "mbskip_prob", 0);
		// Key frames and intra-only frames stop after the skip probabilities.
		if (isInter && !intra_only) {
			updateProbs2D(bdec, probabilities.inter_mode_probs, "inter_mode_probs");
			if (mcomp_filter_type == 4)
				updateProbs2D(bdec, probabilities.switchable_interp_prob, "switchable_interp_prob");
			
			updateProbs1D(bdec, probabilities.intra_inter_prob, "intra_inter_prob", 0);
			
			if (allow_comp_inter_inter) {
				RangeValueInfo rvInfo = bdec.getRVInfo();
				// Unary 0, 1 or 2: mode 0 updates single_ref_probs only, 1 updates comp_ref_probs
				// only, and 2 updates both plus comp_inter_probs.
				comp_pred_mode = bdec.readBits(1);
				if (comp_pred_mode > 0)
					comp_pred_mode += bdec.readBits(1);
				addSE(rvInfo, comp_pred_mode, "comp_pred_mode");
				if(comp_pred_mode == 2)
					updateProbs1D(bdec, probabilities.comp_inter_probs, "comp_inter_probs", 0);
			} else
				comp_pred_mode = 0;

			if (comp_pred_mode != 1)
				updateProbs2D(bdec, probabilities.single_ref_probs, "single_ref_probs");
			if (comp_pred_mode != 0)
				updateProbs1D(bdec, probabilities.comp_ref_probs, "comp_ref_probs", 0);
			
			updateProbs2D(bdec, probabilities.y_mode_prob, "y_mode_prob");
			
			updateProbs2D(bdec, probabilities.partition_probs, "partition_probs");
			updateNmvProbs1D(bdec, probabilities.mv_joint_probs, "mv_joint_probs");

			int nmvProb;
			// updateNmvProb returns -1 when no update was coded, so the existing value is kept.
			if((nmvProb = updateNmvProb(bdec, "vert sign")) >= 0) 
				probabilities.mv_sign[0] = nmvProb;
			updateNmvProbs1D(bdec, probabilities.mv_classes[0], "vert_classes");
			updateNmvProbs1D(bdec, probabilities.mv_class0[0], "vert_class0");
			updateNmvProbs1D(bdec, probabilities.mv_bits[0], "vert_bits");

			if((nmvProb = updateNmvProb(bdec, "horiz sign")) >= 0)
				probabilities.mv_sign[1] = nmvProb;
			updateNmvProbs1D(bdec, probabilities.mv_classes[1], "horiz_classes");
			updateNmvProbs1D(bdec, probabilities.mv_class0[1], "horiz_class0");
			updateNmvProbs1D(bdec, probabilities.mv_bits[1], "horiz_bits");

			// Fractional-precision probabilities come after the integer parts of both vertical and
			// horizontal components.
			updateNmvProbs1D(bdec, probabilities.mv_class0_fp[0][0], "vert_class0_fp[0]");
			updateNmvProbs1D(bdec, probabilities.mv_class0_fp[0][1], "vert_class0_fp[1]");
			updateNmvProbs1D(bdec, probabilities.mv_fp[0], "vert_fp");
			
			updateNmvProbs1D(bdec, probabilities.mv_class0_fp[1][0], "horiz_class0_fp[0]");
			updateNmvProbs1D(bdec, probabilities.mv_class0_fp[1][1], "horiz_class0_fp[1]");
			updateNmvProbs1D(bdec, probabilities.mv_fp[1], "horiz_fp");

			// High-precision probabilities are present only when the header allowed high-precision
			// motion vectors.
			if (allow_high_precision_mv) {
				if((nmvProb = updateNmvProb(bdec, "vert_class0_hp")) >= 0) 
					probabilities.mv_class0_hp[0] = nmvProb;
				if((nmvProb = updateNmvProb(bdec, "vert_hp")) >= 0) 
					probabilities.mv_hp[0] = nmvProb;
				if((nmvProb = updateNmvProb(bdec, "horiz_class0_hp")) >= 0) 
					probabilities.mv_class0_hp[1] = nmvProb;
				if((nmvProb = updateNmvProb(bdec, "horiz_hp")) >= 0) 
					probabilities.mv_hp[1] = nmvProb;
			}
		}
		
		bools = bdec.getBools();
		bits = bsr.getBitPosition()-start;
	}
	
	/**
	 * Colour space and chroma subsampling, as coded in key frames and, for version 1, in intra-only
	 * frames.
	 */
	private void readColorConfig(BitStreamReader bsr) throws IOException, ParseException {
		addSE(colorspace = bsr.readBits(3), "Color space");
		// Colour space 7 takes the branch that throws for version 0 and otherwise turns
		// subsampling off. Other values read the range bit, and for version 0 imply subsampling on
		// both axes.
		if(colorspace != 7) {
			addSE(clr_type = bsr.readBits(1), "YUV range type");
			if(version == 1) {
				addSE(subsampling_x = bsr.readFlag(), "subsampling_x");
				addSE(subsampling_y = bsr.readFlag(), "subsampling_y");
				addSE(hasExtraPlane = bsr.readFlag(), "Extra plane");
			} else {
				subsampling_x = true;
				subsampling_y = true;
			}
		} else {
			if(version != 1) 
				throw new ParseException("RGB not supported.", bsr.getBytePosition());
			subsampling_x = false;
			subsampling_y = false;
			addSE(hasExtraPlane = bsr.readFlag(), "Extra plane");
		}
		// A subsampled axis gives divisor 2, otherwise 1.
		subChromaX = subsampling_x ? 2 : 1;
		subChromaY = subsampling_y ? 2 : 1;
	}
	
	private void readFrameSize(BitStreamReader bsr, boolean findRef) throws IOException, ParseException {
		// Sizes are coded minus one, so 1919 read from 16 bits gives 1920; when findRef is set the
		// sizes were already copied from a reference and only the scaling fields are read.
		if(!findRef) {
			addSE(picWidth = bsr.readBits(16), "Picture width - 1");
			addSE(picHeight = bsr.readBits(16), "Picture height - 1");
			picWidth++;
			picHeight++;
			decodeWidth  = (picWidth + 7) & ~7;
			decodeHeight = (picHeight + 7) & ~7;
		}
		
		addSE(scalingActive = bsr.readFlag(), "Scaling active");
		if (scalingActive) {
			addSE(displayWidth = bsr.readBits(16), "display_width - 1");
			addSE(displayHeight = bsr.readBits(16), "display_height - 1");
			displayWidth++;
			displayHeight++;
		} else {
			// Without scaling, the display size equals the padded decode size, not picWidth.
			displayWidth = decodeWidth;
			displayHeight = decodeHeight;
		}
	}
	
	/**
	 * A single flag gates the whole table. Band 0 has only three contexts, so entries with buii >=
	 * 3 are skipped there, giving 2*2*(3+5*6) = 132 lists. Pad 3 restricts updates to the first
	 * three probabilities of each list.
	 */
	private void readCoeffProbs(BoolDecoder bsr,
			int[][][][][] coefProbs, String frameSizePref) throws IOException, ParseException {
		boolean update;
		addSE(bsr.getRVInfo(), update = bsr.readFlag(), "update_"+frameSizePref);

		if(!update) 
			return;
		for (int type = 0; type < 2; ++type)
			for (int ref = 0; ref < 2; ++ref)
				for (int band = 0; band < 6; ++band)
					for (int buii = 0; buii < 6; ++buii)
						if(buii>=3 && band==0)
							continue;
						else
							updateProbs1D(bsr, coefProbs[type][ref][band][buii], frameSizePref+"["+type+"]["+ref+"]["+band+"]["+buii+"]", 3);
	}
	
	/**
	 * Maps v back around m: values above 2m are unchanged, odd v lands below m and even v above.
	 * With m=10, v=3 gives 8 and v=4 gives 12.
	 */
	private int inv_recenter_nonneg(int v, int m) {
	  if (v > 2 * m) return v;

	  return (v % 2) == 1 ? m - ((v + 1) / 2) : m + (v / 2);
	}

	/**
	 * Reverses an index ordering in which the values at offset modulus/2 of each block of modulus
	 * come first. With n=254 and modulus 13, max1 is 20, so v=2 gives 2*13+6 = 32. Larger v are
	 * shifted past those reserved values by the loop.
	 */
	private int merge_index(int v, int n, int modulus) {
		int max1 = (n - 1 - modulus / 2) / modulus + 1;
		if (v < max1) return v * modulus + modulus / 2;

		v -= max1;
		int w = v;
		v += (v + modulus - modulus / 2) / modulus;
		while ((v % modulus) == modulus / 2 ||
			   w != v - (v + modulus - modulus / 2) / modulus) v++;
		return v;
	}

	/**
	 * Turns a coded delta index into a new probability centred on the old one, mirroring from 255
	 * for high probabilities. deltaQ 0 with prob 128 gives v=6, then 1 + inv_recenter_nonneg(7,
	 * 127) = 1 + 123 = 124.
	 */
	private int inv_remap_prob(int deltaQ, int prob) {
		int MAX_PROB = 255;
		int MODULUS_PARAM = 13;
		int v = merge_index(deltaQ, MAX_PROB - 1, MODULUS_PARAM);
		return (prob - 1) * 2 <= MAX_PROB ?
			   1 + inv_recenter_nonneg(v + 1, prob - 1) :
			   MAX_PROB - inv_recenter_nonneg(v + 1, MAX_PROB - prob);
	}

	/**
	 * Each entry has its own update flag coded with probability 252, followed by a sub-exponential
	 * delta that is remapped against the old value. With pad > 0, entries at index pad and above
	 * are skipped without reading any bits.
	 */
	private void updateProbs1D(BoolDecoder bsr, int[] coefProbs, String name, int pad) throws IOException, ParseException {
		int deltaQ ;
		boolean update;
		for (int k = 0; k < coefProbs.length; ++k) {
			if (pad > 0 && k >= pad) 
				continue;
			addSE(bsr.getRVInfo(), update = bsr.readFlag(252), "update "+name+"["+k+"]");
			if(update) {
				int oldProb = coefProbs[k];
				addSE(bsr.getRVInfo(), deltaQ = bsr.decode_term_subexp(4, 255), "delta "+name+"["+k+"]");
				coefProbs[k] = inv_remap_prob(deltaQ, oldProb);
			}
		}
	}

	private void updateProbs2D(BoolDecoder bsr, int[][] coefProbs, String name) throws IOException, ParseException {
		for (int k = 0; k < coefProbs.length; ++k)
			updateProbs1D(bsr, coefProbs[k], name+"["+k+"]", 0);
	}
	
	/**
	 * The new value is 7 bits shifted left with the low bit set, so it is always odd in 1..255; 64
	 * gives 129. -1 signals no update.
	 */
	private int updateNmvProb(BoolDecoder bsr, String name) throws IOException, ParseException {
		boolean update;
		addSE(bsr.getRVInfo(), update = bsr.readFlag(252), "update "+name);
		if(update) {
			int newProb;
			addSE(bsr.getRVInfo(), newProb = (bsr.readBits(7) << 1) | 1, name);
			return newProb;
		} else
			return -1;
	}
	
	/**
	 * Same coding as updateNmvProb, but each updated value is written straight into the array.
	 */
	private void updateNmvProbs1D(BoolDecoder bsr, int[] coefProbs, String name) throws IOException, ParseException {
		boolean update;
		for (int k = 0; k < coefProbs.length; ++k) {
			addSE(bsr.getRVInfo(), update = bsr.readFlag(252), "update "+name+"["+k+"]");
			if(update) {
				addSE(bsr.getRVInfo(), coefProbs[k] = (bsr.readBits(7) << 1) | 1, name+"["+k+"]");
			}
		}
	}
}
