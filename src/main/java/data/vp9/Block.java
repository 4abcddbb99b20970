/*
 * Parses one VP9 block from the bool-coded bitstream, recursing into partitions, and later
 * reconstructs it. A 64x64 root built with the public constructor allocates per-superblock grids
 * (parts, txParts, predParts), and every descendant shares them by reference. parse reads
 * partition, segment, skip, intra/inter flag, transform size, modes, references, motion vectors
 * and coefficient tokens. Its contexts come from already-parsed left and above neighbours fetched
 * from the picture. It updates the picture's probability counts and records each value as a syntax
 * element. reconstruct needs parse to have run first: it runs the transform blocks' iQiT and then
 * prediction.
 */
package data.vp9;

import data.RangeValueInfo;
import data.SyntaxElementList;
import data.Util;

import java.io.IOException;
import java.text.ParseException;

/**
 * Represents either a single coded block or a non-coded parent block.
 */
public class Block extends SyntaxElementList {

	/** The associated frame */
	public final VP9Picture pic;

	/** The enclosing block (if this is not one of the 64x64s) */
	public final Block parent;
	/** Children of this block (null if no sub-blocks) */
	public Block[] subBlocks = null;

	/** The parent's micro block array */
	public final Block[][] parts;

	/** The parent's transform blocks */
	public final TxBlock[][][] txParts;
	/** Transform blocks (null if none were coded) */
	public TxBlock[][][] txBlocks;
	/** Prediction blocks */
	public PredictionBlock[][][] predBlocks;
	/**
	 * Per-plane prediction block grids owned by the 64x64 root and shared by all its descendants.
	 * Plane 0 has one cell per 4x4 luma unit; planes 1 and 2 have one cell per 8x8.
	 */
	public final PredictionBlock[][][] predParts;

	/** Pixel position - top-left */
	public final int px;
	/** Pixel position - top-left */
	public final int py;
	/** Block dimension in pixels */
	public final int width;
	/** Block dimension in pixels */
	public final int height;

	/**
	 * Which tile this block is in.
	 */
	public final int tileIdx;

	/**
	 * This block's index within its associated parent. Only set for
	 * non-64x64s.
	 */
	public final int indexInParent;

	/** If this block is implied to be split */
	public boolean impliedSplit = false;
	/** Segment this block belongs to */
	public int segment = 0;
	/** Whether the segment id is predicted from the previous frame's segment map */
	public boolean segmentPredicted = false;

	/**
	 * Decode order index of the 64x64. The root constructor sets it after chaining. Each sub-block
	 * constructor copies it from the parent, so sub-blocks carry the root's value.
	 */
	public int decodeIdx = -1;

	/**
	 * -1 for intra blocks. Inter blocks copy the header's filter type; when that equals 4,
	 * readMcFilterType replaces it with the decoded choice 0, 1 or 2.
	 */
	public int mcFilterType = -1;

	/**
	 * Dequantizer steps looked up in VP9Constants at the end of leaf parsing. -1 means the block
	 * is not parsed yet or is a parent that only holds sub-blocks.
	 */
	public int quantScaleDCLuma = -1;
	public int quantScaleACLuma = -1;
	public int quantScaleDCChroma = -1;
	public int quantScaleACChroma = -1;

	/** Whether a mismatch was detected */
	public boolean hasMismatch = false;

	/**
	 * Constructor for 64x64 Blocks.
	 */
	public Block(VP9Picture picture, int sbCol, int sbRow, int tileIdx, int decodeIdx) {
		// Shifting by 6 turns superblock indices into pixel positions, so column 3 gives px 192.
		// indexInParent is -1 because a root has no parent.
		this(picture, null, sbCol << 6, sbRow << 6, 64, 64, tileIdx, -1);
		// Set after the chained constructor, which leaves it at -1 because parent is null there.
		this.decodeIdx = decodeIdx;
	}

	/**
	 * Constructor for block partitions.
	 */
	private Block(VP9Picture pic, Block parent, int px, int py, int width, int height, int tileIdx, int indexInParent) {
		super(true);
		this.pic = pic;
		this.parent = parent;
		this.px = px;
		this.py = py;
		this.width = width;
		this.height = height;
		this.tileIdx = tileIdx;
		this.indexInParent = indexInParent;

		if (parent == null) {
			// One cell per 4x4 luma unit, so a 64x64 root gets a 16x16 grid. Leaf blocks fill it
			// with themselves during parse.
			this.parts = new Block[height >> 2][width >> 2];

			// Plane 0 is indexed in 4x4 luma units and planes 1 and 2 in 8x8 units. For a 64x64
			// root that gives 16x16 and 8x8 cells.
			this.txParts = new TxBlock[3][][];
			this.txParts[0] = new TxBlock[height >> 2][width >> 2];
			this.txParts[1] = new TxBlock[height >> 3][width >> 3];
			this.txParts[2] = new TxBlock[height >> 3][width >> 3];

			this.predParts = new PredictionBlock[3][][];
			this.predParts[0] = new PredictionBlock[height >> 2][width >> 2];
			this.predParts[1] = new PredictionBlock[height >> 3][width >> 3];
			this.predParts[2] = new PredictionBlock[height >> 3][width >> 3];
		} else {
			// Sub-blocks alias the root's arrays instead of allocating their own, so writes from
			// any descendant land in the single per-superblock grid.
			this.parts = parent.parts;
			this.txParts = parent.txParts;
			this.predParts = parent.predParts;
			this.decodeIdx = parent.decodeIdx;
		}
	}

	/**
	 * Intra modes take 0 to 9 and inter modes 10 to 13. inter_mode_counts is indexed by mode - 10,
	 * so the inter values must stay contiguous from 10.
	 */
	public static final int MODE_DC_PRED = 0;
	public static final int MODE_V_PRED = 1;
	public static final int MODE_H_PRED = 2;
	public static final int MODE_D45_PRED = 3;
	public static final int MODE_D135_PRED = 4;
	public static final int MODE_D117_PRED = 5;
	public static final int MODE_D153_PRED = 6;
	public static final int MODE_D207_PRED = 7;
	public static final int MODE_D63_PRED = 8;
	public static final int MODE_TM_PRED = 9;
	public static final int MODE_NEARESTMV = 10;
	public static final int MODE_NEARMV = 11;
	public static final int MODE_ZEROMV = 12;
	public static final int MODE_NEWMV = 13;

	/**
	 * Maps a mode constant to its label, short for compact display. Any value outside 0 to 13,
	 * such as the initial -1, gives N/A.
	 */
	public static String getModeName(int mode, boolean shortName) {
		switch (mode) {
		case MODE_DC_PRED:
			return shortName ? "DC" : "DC_PRED";
		case MODE_V_PRED:
			return shortName ? "V" : "V_PRED";
		case MODE_H_PRED:
			return shortName ? "H" : "H_PRED";
		case MODE_D45_PRED:
			return shortName ? "D45" : "D45_PRED";
		case MODE_D135_PRED:
			return shortName ? "D135" : "D135_PRED";
		case MODE_D117_PRED:
			return shortName ? "D117" : "D117_PRED";
		case MODE_D153_PRED:
			return shortName ? "D153" : "D153_PRED";
		case MODE_D207_PRED:
			return shortName ? "D207" : "D207_PRED";
		case MODE_D63_PRED:
			return shortName ? "D63" : "D63_PRED";
		case MODE_TM_PRED:
			return shortName ? "TM" : "TM_PRED";
		case MODE_NEARESTMV:
			return shortName ? "NstMV" : "NEARESTMV";
		case MODE_NEARMV:
			return shortName ? "NrMV" : "NEARMV";
		case MODE_ZEROMV:
			return shortName ? "ZMV" : "ZEROMV";
		case MODE_NEWMV:
			return shortName ? "NwMV" : "NEWMV";
		}
		return "N/A";
	}

	/**
	 * Used directly as the second index of partition_counts and compared with the readWithTree
	 * result for partition_tree.
	 */
	public static final int PART_NONE = 0;
	public static final int PART_HORIZ = 1;
	public static final int PART_VERT = 2;
	public static final int PART_SPLIT = 3;

	/**
	 * -1 until parse runs. parse resets it to PART_NONE first, so non-square and sub-8 blocks keep
	 * PART_NONE.
	 */
	public int partMode = -1;
	public boolean skip = false;
	/**
	 * Quadrant modes in raster order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 * Partitioned 8x8 leaves fill them so neighbours and the residual loop can read the mode of a
	 * given quadrant.
	 */
	public int[] subModes = { -1, -1, -1, -1 };
	public int intraChromaMode = -1;

	/**
	 * Reference frame per prediction slot. A single reference uses refs[0] with 1, 2 or 3,
	 * labelled LAST, GOLD and ALT when read. A segment-fixed reference sets refs[1] to -1.
	 */
	public int[] refs = { 0, 0 };

	/**
	 * Cost of this block including all its sub-blocks. parse measures it as the difference in
	 * reader bit position and decoder bool count before and after.
	 */
	public int bits = -1;
	public int bools = -1;
	public long startPos = -1;
	public boolean isCompPred = false;

	/**
	 * One of the TX_ constants, set only for leaf blocks.
	 */
	public int txSize = -1;

	public boolean intra = false;
	public int mode = -1;

	public static final int TX_4X4 = 0;
	public static final int TX_8X8 = 1;
	public static final int TX_16X16 = 2;
	public static final int TX_32X32 = 3;

	/**
	 * Parses the bitstream.
	 * 
	 * @param decoder
	 *            The coder to read from.
	 * @param readMarker
	 *            Whether this block starts at a tile marker.
	 * @throws IOException
	 * @throws ParseException
	 */
	public void parse(BoolDecoder decoder, boolean readMarker) throws IOException, ParseException {
		// Start positions are captured before the optional marker, so bits and bools include it.
		int startBitPos = decoder.reader.getBitPosition();
		int startBools = decoder.getBools();
		// Without a marker the reader's byte position is taken one byte back; with a marker it is
		// used as is. The picture's start position is added to it.
		this.startPos = decoder.reader.getBytePosition() - (readMarker ? 0 : 1) + pic.getStartPos();

		if (readMarker) {
			// At a tile marker the bool decoder is initialised before anything else is read. Then
			// one flag is recorded as the marker bit.
			decoder.init();
			addSE(decoder.getRVInfo(), decoder.readFlag(), "Marker bit");
		}

		Block above = null;
		Block left = null;
		// Neighbours are the blocks covering the pixel just left and the pixel just above. The
		// left one is dropped when it lies in another tile; the above one has no tile check.
		left = pic.getBlock(px - 1, py);
		above = pic.getBlock(px, py - 1);
		if (left != null && left.tileIdx != this.tileIdx)
			left = null;

		partMode = PART_NONE;

		// Only square blocks of at least 8 read a partition. The base context grows by 4 per size
		// step (8 gives 0, 64 gives 12). The neighbour tests then add 2 for left and 1 for above,
		// giving 0 to 15.
		if (width == height && width >= 8) {
			int ctx = -1;
			switch (width) {
			case 8:
				ctx = 0;
				break;
			case 16:
				ctx = 4;
				break;
			case 32:
				ctx = 8;
				break;
			case 64:
				ctx = 12;
				break;
			}

			// adjust context for partition type
			if (left != null && (left.height < this.height || left.partMode == PART_HORIZ || left.partMode == PART_SPLIT))
				ctx += 2;
			// Left adds 2 when it is shorter than this block or split horizontally; above adds 1
			// when it is narrower or split vertically. Example: a 32x32 with a narrower above and
			// no left gets 8 + 1 = 9.
			if (above != null && (above.width < this.width || above.partMode == PART_VERT || above.partMode == PART_SPLIT))
				ctx += 1;

			final RangeValueInfo rv = decoder.getRVInfo();
			// The frame size is rounded up to a multiple of 8 with (w + 7) & ~7, and a half that
			// starts at or beyond it is outside. Example: decodeWidth 100 rounds to 104. A 32
			// block at px 96 has its right half at 112, so it is outside; a 64 block at px 64 has
			// it at 96, so it is inside.
			final boolean rightOutside = (px + width / 2) >= ((pic.header.decodeWidth + 7) & ~7);
			final boolean bottomOutside = (py + height / 2) >= ((pic.header.decodeHeight + 7) & ~7);
			// With both halves outside, SPLIT is implied and nothing is read or recorded. With one
			// half outside, a single flag chooses between SPLIT and the split that separates that
			// half, using probability 2 or 1 of the context. Otherwise the full tree is read.
			if (rightOutside && bottomOutside) {
				this.partMode = PART_SPLIT;
				this.impliedSplit = true;
			} else if (rightOutside) {
				this.partMode = decoder.readFlag(pic.probs.partition_probs[ctx][2]) ? PART_SPLIT : PART_VERT;
			} else if (bottomOutside) {
				this.partMode = decoder.readFlag(pic.probs.partition_probs[ctx][1]) ? PART_SPLIT : PART_HORIZ;
			} else {
				this.partMode = decoder.readWithTree(VP9Constants.partition_tree, pic.probs.partition_probs[ctx]);
			}
			if (!(rightOutside && bottomOutside))
				addSE(rv, getPartName(), "partition");
			// Counted even for an implied split, indexed by context and chosen partition.
			pic.counts.partition_counts[ctx][this.partMode]++;
		}

		// An 8x8 (width + height of 16) does not recurse; its partition is handled inside one leaf
		// through subModes and sub-8 prediction blocks. Above that size, the second half is
		// created and parsed only when it starts inside the decoded frame, so subBlocks[1] may
		// stay null.
		if (this.partMode == PART_HORIZ && width + height > 16) {
			subBlocks = new Block[2];
			subBlocks[0] = new Block(pic, this, px, py, width, height / 2, tileIdx, 0);
			subBlocks[0].parse(decoder, false);
			if (py + (height / 2) < pic.header.decodeHeight) {
				subBlocks[1] = new Block(pic, this, px, py + (height / 2), width, height / 2, tileIdx, 1);
				subBlocks[1].parse(decoder, false);
			}
		}

		else if (this.partMode == PART_VERT && width + height > 16) {
			subBlocks = new Block[2];
			subBlocks[0] = new Block(pic, this, px, py, width / 2, height, tileIdx, 0);
			subBlocks[0].parse(decoder, false);
			if (px + (width / 2) < pic.header.decodeWidth) {
				subBlocks[1] = new Block(pic, this, px + width / 2, py, width / 2, height, tileIdx, 1);
				subBlocks[1].parse(decoder, false);
			}
		}

		else if (this.partMode == PART_SPLIT && width + height > 16) {
			// Quadrants are parsed in raster order, each one only when its top-left pixel is
			// inside the decoded frame. Skipped ones stay null.
			subBlocks = new Block[4];
			subBlocks[0] = new Block(pic, this, px, py, width / 2, height / 2, tileIdx, 0);
			subBlocks[0].parse(decoder, false);
			if (px + width / 2 < pic.header.decodeWidth) {
				subBlocks[1] = new Block(pic, this, px + width / 2, py, width / 2, height / 2, tileIdx, 1);
				subBlocks[1].parse(decoder, false);
			}
			if (py + height / 2 < pic.header.decodeHeight) {
				subBlocks[2] = new Block(pic, this, px, py + height / 2, width / 2, height / 2, tileIdx, 2);
				subBlocks[2].parse(decoder, false);
			}
			if (px + width / 2 < pic.header.decodeWidth && py + height / 2 < pic.header.decodeHeight) {
				subBlocks[3] = new Block(pic, this, px + width / 2, py + height / 2, width / 2, height / 2, tileIdx, 3);
				subBlocks[3].parse(decoder, false);
			}
		}

		else {
			// Leaf position inside its 64x64 in 4x4 units. The mask keeps the low four bits: px
			// 200 gives 50 & 15 = 2.
			final int subX = (px >> 2) & 0xF;
			final int subY = (py >> 2) & 0xF;

			// Every 4x4 cell this leaf covers in the shared grid is pointed at this leaf.
			for (int y = subY; y < subY + height / 4; y++) {
				for (int x = subX; x < subX + width / 4; x++) {
					parts[y][x] = this;
				}
			}

			// Segmentation
			int segmentPred = 0;

			// For inter pictures of the same size as the last one, the predicted segment is the
			// minimum of the last picture's segmentMap over this block's 8x8 cells that lie inside
			// the frame. Otherwise it stays 0.
			if (pic.header.isInter && pic.header.picWidth == pic.lastPic.header.picWidth
					&& pic.header.picHeight == pic.lastPic.header.picHeight) {
				segmentPred = Integer.MAX_VALUE;

				for (int x = px; x < px + width; x += 8) {
					for (int y = py; y < py + height; y += 8) {
						if (x < pic.header.decodeWidth && y < pic.header.decodeHeight)
							segmentPred = Math.min(pic.lastPic.segmentMap[y >> 3][x >> 3], segmentPred);
					}
				}
			}

			// When the map is updated with temporal prediction, a flag is read whose context (0 to
			// 2) counts how many of above and left predicted theirs. A set flag takes segmentPred;
			// otherwise segment_id is read from the tree. Without a map update the predicted value
			// is kept. With segmentation off the segment stays 0.
			if (pic.header.segmentsEnabled && pic.header.segmentUpdateMap) {
				if (pic.header.segmentTemporalUpdate && pic.header.isInter) {
					int ctx = 0;
					if (above != null && above.segmentPredicted)
						ctx++;
					if (left != null && left.segmentPredicted)
						ctx++;
					final RangeValueInfo rv = decoder.getRVInfo();
					segmentPredicted = decoder.readFlag(pic.probs.seg_pred_probs[ctx]);
					addSE(rv, segmentPredicted, "segment_pred_flag");
				}
				if (segmentPredicted)
					segment = segmentPred;
				else {
					final RangeValueInfo rv = decoder.getRVInfo();
					segment = decoder.readWithTree(VP9Constants.segment_tree, pic.probs.seg_tree_probs);
					addSE(rv, segment, "segment_id");
				}
			} else if (pic.header.segmentsEnabled) {
				segment = segmentPred;
			}

			// skip
			if (pic.header.seg_skip[segment]) {
				skip = true;
			} else {
				int ctx = 0;
				if (above != null) {
					if (above.skip)
						ctx++;
				}
				if (left != null) {
					if (left.skip)
						ctx++;
				}
				final RangeValueInfo rv = decoder.getRVInfo();
				skip = decoder.readFlag(pic.probs.mbskip_probs[ctx]);
				addSE(rv, skip, "mb_skip_coeff");
				pic.counts.skip_counts[ctx][skip ? 1 : 0]++;
			}

			// readIntraInterMode
			if (pic.header.isInter && !pic.header.intra_only && pic.header.seg_ref[segment] < 0) {
				int ctx = 0;
				if (above != null && left != null) {
					if (above.intra && left.intra)
						ctx = 3;
					else if (above.intra || left.intra)
						ctx = 1;
					else
						ctx = 0;
				} else if (above != null) {
					ctx = above.intra ? 2 : 0;
				} else if (left != null) {
					ctx = left.intra ? 2 : 0;
				}

				final RangeValueInfo rv = decoder.getRVInfo();
				final boolean inter = decoder.readFlag(pic.probs.intra_inter_prob[ctx]);
				addSE(rv, inter, "inter flag");
				intra = !inter;
				pic.counts.intra_inter_count[ctx][intra ? 0 : 1]++;
			} else if (pic.header.isInter && !pic.header.intra_only && pic.header.seg_ref[segment] >= 0) {
				intra = pic.header.seg_ref[segment] == 0;
			} else {
				intra = true;
			}

			// readTxSize
			if (pic.header.tx_mode == 4 && (this.width + this.height > 16 || partMode == PART_NONE) && (intra || !skip)) {
				final RangeValueInfo rv = decoder.getRVInfo();
				int max_tx;
				if (this.width + this.height < 32)
					max_tx = 1;
				else if (this.width + this.height < 64)
					max_tx = 2;
				else
					max_tx = 3;

				int leftTx = 0;
				int aboveTx = 0;
				// Skipped or missing neighbours count as max_tx, and a missing side copies the
				// other. The context is 1 when the two sum above max_tx. Example: a 16x16 (max 2)
				// with left 1 and above 2 gives 3 > 2, so context 1.
				leftTx = (left == null || left.skip) ? max_tx : left.txSize;
				aboveTx = (above == null || above.skip) ? max_tx : above.txSize;
				if (left == null)
					leftTx = aboveTx;
				if (above == null)
					aboveTx = leftTx;

				final int ctx = aboveTx + leftTx > max_tx ? 1 : 0;

				final int[] probs;
				if (this.width + this.height < 32)
					probs = pic.probs.tx_probs_8x8[ctx];
				else if (this.width + this.height < 64)
					probs = pic.probs.tx_probs_16x16[ctx];
				else
					probs = pic.probs.tx_probs_32x32[ctx];

				// The size is unary: another bit is read only while the last one was 1 and the
				// block is large enough. Example: a 64x64 reading 1, 1, 0 adds up to 2, TX_16X16.
				// A 16x16 reads at most two bits and tops out at TX_16X16.
				txSize = decoder.readBit(probs[0]);
				if (txSize != TX_4X4 && this.width + this.height >= 32) {
					txSize += decoder.readBit(probs[1]);
					if (txSize != TX_8X8 && this.width + this.height >= 64) {
						txSize += decoder.readBit(probs[2]);
					}
				}

				addSE(rv, getTxSizeName(), "txfm_size");
				if (this.width + this.height >= 64) {
					pic.counts.tx_32x32_count[ctx][txSize]++;
				} else if (this.width + this.height >= 32) {
					pic.counts.tx_16x16_count[ctx][txSize]++;
				} else {
					pic.counts.tx_8x8_count[ctx][txSize]++;
				}
			} else {
				// Without per-block signalling, the size is the largest that tx_mode allows and
				// the block fits. An 8x8 gets TX_8X8 only when unpartitioned. Example: tx_mode 2
				// on a 64x64 gives 2, TX_16X16.
				if (pic.header.tx_mode >= 3 && this.width + this.height >= 64)
					txSize = 3;
				else if (pic.header.tx_mode >= 2 && this.width + this.height >= 32)
					txSize = 2;
				else if (pic.header.tx_mode >= 1 && this.width + this.height >= 16 && partMode == PART_NONE)
					txSize = 1;
				else
					txSize = 0;
			}

			// readBlockModes (intra only)
			if (intra) {
				// n is the number of luma modes to read: 4 for SPLIT, 2 for HORIZ or VERT, 1
				// otherwise. Only 8x8 leaves reach here with a partition.
				int n;
				n = 1;
				if (partMode == PART_SPLIT)
					n = 4;
				else if (partMode != PART_NONE)
					n = 2;

				for (int i = 0; i < n; i++) {
					int ctx = -1;

					final int[] mode_p;
					if (pic.header.isInter && !pic.header.intra_only) {
						/* Inter only */
						if (this.width == 8 && this.height == 8 && (partMode != PART_NONE)) {
							ctx = 0; // 4x4, part != PART_NONE
						} else {
							switch (Math.min(this.width, this.height)) {
							case 4:
								ctx = 0;
								break;
							case 8:
								ctx = 1;
								break;
							case 16:
								ctx = 2;
								break;
							case 32:
								ctx = 3;
								break;
							case 64:
								ctx = 3;
								break;
							}
						}
						mode_p = pic.probs.y_mode_prob[ctx];
					} else {
						int aboveMode = 0;
						int leftMode = 0;
						// In intra pictures the probabilities depend on the above and left modes.
						// Inside a partitioned 8x8 that neighbour may be an earlier quadrant of
						// this block: mode still holds the one just read, and subModes holds those
						// already stored.
						if ((partMode == PART_VERT) && (i == 1)) {
							leftMode = this.mode; // previous (left) block !
						} else if ((partMode == PART_SPLIT) && (i == 1)) {
							leftMode = this.mode;
						} else if ((partMode == PART_SPLIT) && (i == 3)) {
							leftMode = subModes[2];
						} else {
							if (left != null && left.intra) {
								if (left.partMode != PART_NONE) {
									// From a partitioned neighbour the touching quadrant is used.
									// On the left that is 1 or 3 (its right column); above, it is
									// 2 or 3 (its bottom row), matched to the row or column of
									// sub-block i. Missing or inter neighbours leave 0, DC_PRED.
									leftMode = left.subModes[(i == 2 || (i == 1 && partMode == PART_HORIZ)) ? 3 : 1];
								} else {
									leftMode = left.mode;
								}
							}
						}
						if ((partMode == PART_HORIZ) && (i == 1)) {
							aboveMode = this.mode; // previous block !
						} else if ((partMode == PART_SPLIT) && (i == 2)) {
							aboveMode = subModes[0];
						} else if ((partMode == PART_SPLIT) && (i == 3)) {
							aboveMode = subModes[1];
						} else {
							if (above != null && above.intra) {
								if (above.partMode != PART_NONE) {
									aboveMode = above.subModes[(i == 1) ? 3 : 2];
								} else {
									aboveMode = above.mode;
								}
							}
						}
						mode_p = pic.probs.kf_y_mode_prob[aboveMode][leftMode];
					}

					final RangeValueInfo rv = decoder.getRVInfo();
					mode = decoder.readWithTree(VP9Constants.intra_mode_tree, mode_p);
					addSE(rv, getModeName(mode, false), "mode" + ((n > 1) ? ("[" + i + "]") : ""));

					// ctx is set only in inter pictures, which is why counting is limited to them.
					if (pic.header.isInter && !pic.header.intra_only)
						pic.counts.y_mode_counts[ctx][mode]++;

					// Store the mode for later usage for neighbors
					switch (partMode) {
					case PART_NONE:
						break; // Mode clearly already at the right position
					case PART_HORIZ:
						subModes[2 * i] = mode;
						subModes[2 * i + 1] = mode;
						break;
					case PART_VERT:
						subModes[i] = mode;
						subModes[2 + i] = mode;
						break;
					case PART_SPLIT:
						subModes[i] = mode;
						break;
					}
				}

				final int[][] uvMode;
				if (pic.header.isInter && !pic.header.intra_only) {
					uvMode = pic.probs.if_uv_probs;
				} else {
					uvMode = pic.probs.kf_uv_probs;
				}
				final RangeValueInfo rv = decoder.getRVInfo();
				// The chroma mode uses probabilities conditioned on the last luma mode read; for a
				// split 8x8 that is the bottom-right quadrant's mode.
				intraChromaMode = decoder.readWithTree(VP9Constants.intra_mode_tree, uvMode[mode]);
				addSE(rv, getModeName(intraChromaMode, false), "uv_mode");

				if (pic.header.isInter && !pic.header.intra_only)
					pic.counts.uv_mode_counts[mode][intraChromaMode]++;
			} else {
				// readRef_frames
				mcFilterType = pic.header.mcomp_filter_type;
				// A positive segment reference fixes single prediction from that frame. Otherwise
				// comp_pred_mode 2 reads a per-block compound flag and 1 forces compound. Flag
				// context example: two single-reference neighbours where only one uses
				// comp_fixed_ref give 1.
				if (pic.header.seg_ref[segment] > 0) {
					refs[0] = pic.header.seg_ref[segment];
					refs[1] = -1;
				} else {
					if (pic.header.comp_pred_mode == 2) {
						int ctx;
						if (left != null && above != null) {
							if (!left.isCompPred && !above.isCompPred) {
								ctx = ((above.refs[0] == pic.header.comp_fixed_ref) ^ (left.refs[0] == pic.header.comp_fixed_ref)) ? 1 : 0;
							} else if (!above.isCompPred) {
								ctx = (above.refs[0] == pic.header.comp_fixed_ref || above.intra) ? 3 : 2;
							} else if (!left.isCompPred) {
								ctx = (left.refs[0] == pic.header.comp_fixed_ref || left.intra) ? 3 : 2;
							} else {
								ctx = 4;
							}
						} else if (left == null && above == null) {
							ctx = 1;
						} else {
							Block edge = (left != null) ? left : above;
							if (edge.isCompPred)
								ctx = 3;
							else
								ctx = edge.refs[0] == pic.header.comp_fixed_ref ? 1 : 0;
						}
						final RangeValueInfo rv = decoder.getRVInfo();
						isCompPred = decoder.readFlag(pic.probs.comp_inter_probs[ctx]);
						addSE(rv, isCompPred, "is_comp");
						pic.counts.comp_inter_count[ctx][isCompPred ? 1 : 0]++;
					} else {
						isCompPred = pic.header.comp_pred_mode == 1;
					}

					if (isCompPred) {
						// The sign bias of the fixed reference picks the refs slot that holds it;
						// the variable reference takes the other slot. varIdx is therefore the
						// slot where compound neighbours keep their variable reference.
						int fwRefIdx = pic.header.ref_frame_sign_bias[pic.header.comp_fixed_ref];
						int bwRefIdx = 1 - fwRefIdx;

						final int varIdx = bwRefIdx;
						int ctx;
						// The context (0 to 4) compares the neighbours' variable references with
						// comp_var_ref[1]. Both intra, or no neighbour at all, gives 2. Example: a
						// single available single-reference neighbour whose refs[0] equals
						// comp_var_ref[1] gives 0, otherwise 3.
						if (left != null && above != null) {
							if (left.intra && above.intra) {
								ctx = 2;
							} else if (!left.intra && !above.intra) {
								int vrefA = above.isCompPred ? above.refs[varIdx] : above.refs[0];
								int vrefL = left.isCompPred ? left.refs[varIdx] : left.refs[0];
								if ((vrefL == vrefA) && vrefL == pic.header.comp_var_ref[1])
									ctx = 0;
								else if (!above.isCompPred && !left.isCompPred) {
									if ((vrefA == pic.header.comp_fixed_ref && vrefL == pic.header.comp_var_ref[0])
											|| (vrefL == pic.header.comp_fixed_ref && vrefA == pic.header.comp_var_ref[0]))
										ctx = 4;
									else if (vrefL == vrefA)
										ctx = 3;
									else
										ctx = 1;
								} else if (above.isCompPred && left.isCompPred) {
									ctx = (vrefL == vrefA) ? 4 : 2;
								} else {
									int vref1;
									int vref2;
									if (above.isCompPred) {
										vref1 = left.refs[0];
										vref2 = above.refs[varIdx];
									} else {
										vref1 = above.refs[0];
										vref2 = left.refs[varIdx];
									}
									if (vref2 == pic.header.comp_var_ref[1] && vref1 != pic.header.comp_var_ref[1])
										ctx = 1;
									else if (vref1 == pic.header.comp_var_ref[1]
											&& vref2 != pic.header.comp_var_ref[1])
										ctx = 2;
									else
										ctx = 4;
								}
							} else {
								Block baBlock = !left.intra ? left : above;
								if (baBlock.isCompPred)
									ctx = (baBlock.refs[varIdx] == pic.header.comp_var_ref[1]) ? 1 : 3;
								else
									ctx = (baBlock.refs[0] == pic.header.comp_var_ref[1]) ? 1 : 3;
							}
						} else if (left == null && above == null) {
							ctx = 2;
						} else {
							Block edge = (left != null) ? left : above;
							if (edge.intra)
								ctx = 2;
							else if (edge.isCompPred)
								ctx = (edge.refs[varIdx] == pic.header.comp_var_ref[1]) ? 0 : 4;
							else
								ctx = (edge.refs[0] == pic.header.comp_var_ref[1]) ? 0 : 3;
						}

						final RangeValueInfo rv = decoder.getRVInfo();
						// The bit selects comp_var_ref[0] or [1] for the variable slot; the fixed
						// slot gets comp_fixed_ref.
						final int compRefIdx = decoder.readBit(pic.probs.comp_ref_probs[ctx]);
						addSE(rv, compRefIdx, "comp_ref_idx");
						pic.counts.comp_ref_count[ctx][compRefIdx]++;
						refs[fwRefIdx] = pic.header.comp_fixed_ref;
						refs[bwRefIdx] = pic.header.comp_var_ref[compRefIdx];
					} else {
						final RangeValueInfo rv = decoder.getRVInfo();
						final int ref_type;
						// A single reference is read in two steps. The first flag separates LAST
						// (1) from GOLD/ALT. The second, with its own context, separates GOLD (2)
						// from ALT (3). Counts are indexed by context, step and bit value.
						final int ctx = getRefContext1(left, above);
						if (decoder.readFlag(pic.probs.single_ref_probs[ctx][0])) {
							pic.counts.single_ref_count[ctx][0][1]++;
							final int ctx2 = getRefContext2(left, above);
							if (decoder.readFlag(pic.probs.single_ref_probs[ctx2][1])) {
								ref_type = 3;
								pic.counts.single_ref_count[ctx2][1][1]++;
								addSE(rv, "ALT", "ref_frame[0]");
							} else {
								ref_type = 2;
								pic.counts.single_ref_count[ctx2][1][0]++;
								addSE(rv, "GOLD", "ref_frame[0]");
							}
						} else {
							ref_type = 1;

							pic.counts.single_ref_count[ctx][0][0]++;
							addSE(rv, "LAST", "ref_frame[0]");
						}
						refs[0] = ref_type;
					}
				}

				// Luma gets one prediction block per sub-block, laid out as the partition: 2x1 for
				// HORIZ, 1x2 for VERT, 2x2 for SPLIT. Each chroma plane gets a single block.
				final PredictionBlock[][][] predBlocks;
				final int sub;
				if (partMode == PART_NONE) {
					sub = 1;
					predBlocks = new PredictionBlock[3][1][1];
				} else {
					predBlocks = new PredictionBlock[3][][];
					predBlocks[1] = new PredictionBlock[1][1];
					predBlocks[2] = new PredictionBlock[1][1];

					if (partMode == PART_HORIZ) {
						sub = 2;
						predBlocks[0] = new PredictionBlock[2][1];
					} else if (partMode == PART_VERT) {
						sub = 2;
						predBlocks[0] = new PredictionBlock[1][2];
					} else {
						sub = 4;
						predBlocks[0] = new PredictionBlock[2][2];
					}
				}
				this.predBlocks = predBlocks;

				// With several sub-blocks the filter is read once, before any inter mode. For an
				// unpartitioned block it is read inside the loop, after the mode.
				if (sub > 1 && mcFilterType == 4)
					readMcFilterType(decoder, left, above);

				// read inter mode and/or interp_filter
				for (int blockIdx = 0; blockIdx < sub; blockIdx++) {
					// A seg_skip segment forces ZEROMV on unpartitioned blocks without reading
					// anything.
					if (pic.header.seg_skip[segment] && partMode == PART_NONE) {
						mode = MODE_ZEROMV;
					} else {
						Block leftLoc = left;
						Block aboveLoc = above;

						// For 32x32 (sum 64) and 64x64 (sum 128), the mode context uses neighbours
						// further along each edge: 8 pixels in for 32 and 24 for 64. The left one
						// is again dropped across tiles.
						if (this.width + this.height == 64 || this.width + this.height == 128) {
							final int deltaif64 = this.width == 64 ? 24 : 8;
							leftLoc = pic.getBlock(px - 1, py + deltaif64);
							if (leftLoc != null && leftLoc.tileIdx != this.tileIdx)
								leftLoc = null;
							aboveLoc = pic.getBlock(px + deltaif64, py - 1);
						}

						// Context 0 to 6. No neighbours gives 2. A single neighbour gives 5 if
						// intra, 3 for NEWMV, 1 for ZEROMV, else 2. With two neighbours, any intra
						// gives 5, or 6 when both are intra; otherwise NEWMV wins (3, or 4 for
						// both), then ZEROMV (1, or 0 for both), else 2.
						final int ctx;
						if (leftLoc == null && aboveLoc == null) {
							ctx = 2;
						} else if (leftLoc == null || aboveLoc == null) {
							Block baBlock = leftLoc != null ? leftLoc : aboveLoc;
							if (baBlock.intra)
								ctx = 5;
							else if (baBlock.mode == MODE_NEWMV)
								ctx = 3;
							else if (baBlock.mode == MODE_ZEROMV)
								ctx = 1;
							else
								ctx = 2;
						} else {
							if (!leftLoc.intra && !aboveLoc.intra) {
								if (leftLoc.mode == MODE_NEWMV || aboveLoc.mode == MODE_NEWMV)
									if (leftLoc.mode == MODE_NEWMV && aboveLoc.mode == MODE_NEWMV)
										ctx = 4;
									else
										ctx = 3;
								else if (leftLoc.mode == MODE_ZEROMV && aboveLoc.mode == MODE_ZEROMV)
									ctx = 0;
								else if (leftLoc.mode == MODE_ZEROMV || aboveLoc.mode == MODE_ZEROMV)
									ctx = 1;
								else
									ctx = 2;
							} else {
								if (leftLoc.intra && aboveLoc.intra)
									ctx = 6;
								else
									ctx = 5;
							}
						}
						final RangeValueInfo rv = decoder.getRVInfo();
						mode = decoder.readWithTree(VP9Constants.sb_mv_ref_tree, pic.probs.inter_mode_probs[ctx]);
						addSE(rv, getModeName(mode, false), "inter mode");
						// Inter modes are 10 to 13, so mode - 10 indexes the four counters.
						pic.counts.inter_mode_counts[ctx][mode - 10]++;
					}

					// setModesForBlock
					switch (partMode) {
					case PART_NONE:
						break; // Mode clearly already at the right position
					case PART_HORIZ:
						subModes[2 * blockIdx] = mode;
						subModes[2 * blockIdx + 1] = mode;
						break;
					case PART_VERT:
						subModes[blockIdx] = mode;
						subModes[2 + blockIdx] = mode;
						break;
					case PART_SPLIT:
						subModes[blockIdx] = mode;
						break;
					}

					if (sub == 1 && mcFilterType == 4)
						readMcFilterType(decoder, left, above);

					// Sub-block offset inside the 8x8 in 4x4 units. SPLIT indices 1 and 3 are
					// right and 2 and 3 bottom; index 1 is right for VERT and bottom for HORIZ. A
					// halved dimension is shifted by 1, and the offset is 4 pixels per unit.
					final int subXLocal = (((blockIdx == 1 || blockIdx == 3) && partMode == PART_SPLIT)
							|| (blockIdx == 1 && partMode == PART_VERT)) ? 1 : 0;
					final int subYLocal = (((blockIdx == 2 || blockIdx == 3) && partMode == PART_SPLIT)
							|| (blockIdx == 1 && partMode == PART_HORIZ)) ? 1 : 0;

					final int blockXWd = (partMode == PART_SPLIT || partMode == PART_VERT) ? 1 : 0;
					final int blockYHt = (partMode == PART_SPLIT || partMode == PART_HORIZ) ? 1 : 0;

					PredictionBlock predBlock = predBlocks[0][subYLocal][subXLocal] = new PredictionBlock(this, width >> blockXWd,
							height >> blockYHt, px + 4 * subXLocal, py + 4 * subYLocal, 0, mode);

					// Predictors are derived for the first reference, and for the second only with
					// compound prediction. NEARESTMV and NEARMV take candidates 0 and 1 of each
					// list, ZEROMV sets no vector, and NEWMV reads a delta against candidate 0.
					predBlock.deriveMVPredictors(0);
					if (isCompPred)
						predBlock.deriveMVPredictors(1);

					switch (mode) {
					case MODE_NEARESTMV:
						predBlock.setMVs(null, predBlock.mvPredictorList[0][0], 0);
						if (isCompPred)
							predBlock.setMVs(null, predBlock.mvPredictorList[1][0], 1);
						break;

					case MODE_NEARMV:
						predBlock.setMVs(null, predBlock.mvPredictorList[0][1], 0);
						if (isCompPred)
							predBlock.setMVs(null, predBlock.mvPredictorList[1][1], 1);
						break;

					case MODE_ZEROMV:
						predBlock.setMVs(null, null, 0);
						if (isCompPred)
							predBlock.setMVs(null, null, 1);
						break;

					case MODE_NEWMV:
						MV mv1 = readDelta(decoder, predBlock.mvPredictorList[0][0]);
						predBlock.setMVs(mv1, predBlock.mvPredictorList[0][0], 0);
						if (isCompPred) {
							mv1 = readDelta(decoder, predBlock.mvPredictorList[1][0]);
							predBlock.setMVs(mv1, predBlock.mvPredictorList[1][0], 1);
						}
						break;
					}

					// Predictor lists are released after use unless syntax is being stored.
					if (!getStoreSyntax())
						predBlock.mvPredictorList = null;
				}

				// Chroma prediction covers the whole block divided by the subsampling factors.
				// Example: factors 2 and 2 turn a 16x16 at (32, 48) into an 8x8 at (16, 24).
				predBlocks[1][0][0] = new PredictionBlock(this, width / pic.header.subChromaX, height / pic.header.subChromaY, px / pic.header.subChromaX,
						py / pic.header.subChromaY, 1, -1);
				predBlocks[2][0][0] = new PredictionBlock(this, width / pic.header.subChromaX, height / pic.header.subChromaY, px / pic.header.subChromaX,
						py / pic.header.subChromaY, 2, -1);
			}

			// Set Quantizers
			int baseQuantQ = pic.header.base_qindex;
			// With segmentation, an absolute segment value replaces base_qindex, while a delta is
			// added and clipped to 0..255. Each lookup then clips with its own delta; for example
			// base 250 with y_dc_delta_q 10 indexes 255.
			if (pic.header.segmentsEnabled) {
				if (pic.header.segmentAbsData)
					baseQuantQ = pic.header.seg_alt_q[segment];
				else
					baseQuantQ = Util.clip(baseQuantQ + pic.header.seg_alt_q[segment], 0, 255);
			}
			quantScaleDCLuma = VP9Constants.dequantDcLookup[Util.clip(baseQuantQ + pic.header.y_dc_delta_q, 0, 255)];
			quantScaleACLuma = VP9Constants.dequantAcLookup[Util.clip(baseQuantQ + 0, 0, 255)];
			quantScaleDCChroma = VP9Constants.dequantDcLookup[Util.clip(baseQuantQ + pic.header.uv_dc_delta_q, 0, 255)];
			quantScaleACChroma = VP9Constants.dequantAcLookup[Util.clip(baseQuantQ + pic.header.uv_ac_delta_q, 0, 255)];

			// Transform step in pixels: partitioned 8x8 leaves use 4, otherwise 4 << txSize, so
			// TX_32X32 gives 32.
			int txPx = 4;
			if (partMode != PART_NONE)
				txPx = 4;
			else if (txSize == 3)
				txPx = 32;
			else if (txSize == 2)
				txPx = 16;
			else if (txSize == 1)
				txPx = 8;
			else
				txPx = 4;

			final int subx = pic.header.subChromaX;
			final int suby = pic.header.subChromaY;

			// readTokens()
			if (!skip) {
				// For intra blocks predBlocks is rebuilt here, one per transform block, so intra
				// prediction matches the transform grid. Inter blocks keep the arrays built above.
				txBlocks = new TxBlock[3][][];
				txBlocks[0] = new TxBlock[height / txPx][width / txPx];
			}
			if (intra) {
				predBlocks = new PredictionBlock[3][][];
				predBlocks[0] = new PredictionBlock[height / txPx][width / txPx];
			}
			// Luma transform blocks are visited and parsed in raster order; those starting outside
			// the decoded frame stay null. When partitioned, the mode comes from subModes: x 4, y
			// 0 gives index 1.
			for (int y = 0; y < height; y += txPx) {
				for (int x = 0; x < width; x += txPx) {
					int blockMode = MODE_DC_PRED;
					if (partMode == PART_NONE) {
						blockMode = mode;
					} else {
						blockMode = subModes[2 * ((y >> 2) & 3) + ((x >> 2) & 3)];
					}
					if (py + y >= pic.header.decodeHeight || px + x >= pic.header.decodeWidth)
						continue;
					if (!skip) {
						txBlocks[0][y / txPx][x / txPx] = new TxBlock(this, px + x, py + y, txPx, 0);
						txBlocks[0][y / txPx][x / txPx].parse(decoder);
					}
					if (intra)
						predBlocks[0][y / txPx][x / txPx] = new PredictionBlock(this, txPx, txPx, px + x, py + y, 0, blockMode);
				}
			}

			// If the luma step is larger than a chroma side it is halved once. Example: a 32x32
			// with TX_32X32 and subsampling 2, 2 has 16x16 chroma, so chroma steps by 16.
			final int uvWidth = width / subx;
			final int uvHeight = height / suby;
			if (txPx > uvWidth || txPx > uvHeight)
				txPx = txPx >> 1;

			if (!skip) {
				txBlocks[1] = new TxBlock[height / suby / txPx][width / subx / txPx];
				txBlocks[2] = new TxBlock[height / suby / txPx][width / subx / txPx];
			}
			if (intra) {
				predBlocks[1] = new PredictionBlock[height / suby / txPx][width / subx / txPx];
				predBlocks[2] = new PredictionBlock[height / suby / txPx][width / subx / txPx];
			}
			// Chroma tokens follow luma, plane 1 entirely before plane 2. Each plane skips blocks
			// outside the subsampled frame size.
			for (int plane = 1; plane < 3; plane++) {
				for (int y = 0; y < uvHeight; y += txPx) {
					for (int x = 0; x < uvWidth; x += txPx) {
						if (py / suby + y >= pic.header.decodeHeight / suby || px / subx + x >= pic.header.decodeWidth / subx)
							continue;
						if (!skip) {
							txBlocks[plane][y / txPx][x / txPx] = new TxBlock(this, px / subx + x, py / suby + y, txPx, plane);
							txBlocks[plane][y / txPx][x / txPx].parse(decoder);
						}
						if (intra)
							predBlocks[plane][y / txPx][x / txPx] = new PredictionBlock(this, txPx, txPx, px / subx + x, py / suby + y, plane,
									intraChromaMode);
					}
				}
			}
		}

		// Measured after all sub-blocks have parsed, so a parent's totals include its children.
		bits = decoder.reader.getBitPosition() - startBitPos;
		this.bools = decoder.getBools() - startBools;
	}

	/**
	 * Context 0 to 4 for the first single-reference flag, counting use of LAST (1). Two
	 * single-reference neighbours score 2 each for LAST, so both LAST gives 4. With an intra or
	 * missing side the other neighbour decides: single LAST gives 4, otherwise 0; compound using
	 * LAST gives 2, otherwise 1.
	 */
	private int getRefContext1(Block left, Block above) {
		int ctx;
		if (left == null || left.intra || above == null || above.intra) {
			if (left == null && above == null) {
				ctx = 2;
			} else {
				Block edge = null;
				edge = (left != null && (above == null || above.intra)) ? left : above;
				if (edge.intra)
					ctx = 2;
				else if (edge.isCompPred)
					ctx = (edge.refs[0] == 1 || edge.refs[1] == 1) ? 2 : 1;
				else
					ctx = (edge.refs[0] == 1) ? 4 : 0;
			}
		} else if (!left.isCompPred && !above.isCompPred) {
			ctx = 0 + ((left.refs[0] == 1) ? 2 : 0) + ((above.refs[0] == 1) ? 2 : 0);
		} else if (left.isCompPred && above.isCompPred) {
			ctx = ((left.refs[0] == 1) || (left.refs[1] == 1) || (above.refs[0] == 1) || (above.refs[1] == 1)) ? 2 : 1;
		} else {
			int rfs;
			int cr;
			if (above.isCompPred) {
				rfs = left.refs[0];
				cr = above.refs[0];
			} else {
				rfs = above.refs[0];
				cr = left.refs[0];
			}
			int crs = above.isCompPred ? above.refs[1] : left.refs[1];
			ctx = ((cr == 1) || (crs == 1)) ? 1 : 0;
			if (rfs == 1)
				ctx += 3;
		}
		return ctx;
	}

	/**
	 * Context 0 to 4 for the GOLD/ALT flag, counting use of GOLD (2). For two single-reference
	 * neighbours: both LAST gives 3; one LAST with the other GOLD gives 4; neither LAST adds 2 per
	 * GOLD.
	 */
	private int getRefContext2(Block left, Block above) {
		int ctx;
		if (left == null || left.intra || above == null || above.intra) {
			if (left != null && above != null) {
				Block edge = above.intra ? left : above;
				if (edge.intra)
					ctx = 2;
				else if (edge.isCompPred)
					ctx = (edge.refs[0] == 2 || edge.refs[1] == 2) ? 3 : 1;
				else if (edge.refs[0] == 2)
					ctx = 4;
				else if (edge.refs[0] == 1)
					ctx = 3;
				else
					ctx = 0;
			} else if (left == null && above == null) {
				ctx = 2;
			} else {
				Block edge = above != null ? above : left;
				if (edge.intra || (edge.refs[0] == 1 && !edge.isCompPred))
					ctx = 2;
				else if (edge.isCompPred)
					ctx = (edge.refs[0] == 2 || edge.refs[1] == 2) ? 3 : 0;
				else if (edge.refs[0] == 2)
					ctx = 4;
				else
					ctx = 0;
			}
		} else if (!left.isCompPred && !above.isCompPred) {
			if (left.refs[0] == 1 && above.refs[0] == 1)
				ctx = 3;
			else if (left.refs[0] == 1 || above.refs[0] == 1) {
				Block edge = left.refs[0] == 1 ? above : left;
				if (edge.refs[0] == 2)
					ctx = 4;
				else
					ctx = 0;
			} else {
				int ref = 0;
				if (left.refs[0] == 2)
					ref += 2;
				if (above.refs[0] == 2)
					ref += 2;
				ctx = 0 + ref;
			}
		} else if (left.isCompPred && above.isCompPred) {
			if (left.refs[0] == above.refs[0] && left.refs[1] == above.refs[1]) {
				ctx = (left.refs[0] == 2 || left.refs[1] == 2) ? 3 : 0;
			} else
				ctx = 2;
		} else {
			int rfs;
			int cr;
			if (above.isCompPred) {
				rfs = left.refs[0];
				cr = above.refs[0];
			} else {
				rfs = above.refs[0];
				cr = left.refs[0];
			}
			int crs = above.isCompPred ? above.refs[1] : left.refs[1];

			ctx = ((cr == 2) || (crs == 2)) ? 1 : 0;
			if (rfs == 2) {
				ctx = 3 + ctx;
			} else if (rfs == 1) {
				ctx = ctx * 2 + 1;
			}
		}
		return ctx;
	}

	/**
	 * Labels the three switchable filters and bilinear (3). The -1 of intra blocks and any other
	 * value give Unknown!.
	 */
	public String getFilterName(boolean shortName) {
		switch (mcFilterType) {
		case 0:
			return shortName ? "8" : "8-tap";
		case 1:
			return shortName ? "8s" : "8-tap smooth";
		case 2:
			return shortName ? "8#" : "8-tap sharp";
		case 3:
			return shortName ? "Bi" : "Bilinear";
		}
		return "Unknown!";
	}

	/**
	 * Reports partMode for syntax display; the initial -1 gives Error!.
	 */
	public String getPartName() {
		switch (partMode) {
		case 0:
			return "PART_NONE";
		case 1:
			return "PART_HORIZ";
		case 2:
			return "PART_VERT";
		case 3:
			return "PART_SPLIT";
		default:
			return "Error!";
		}
	}

	/**
	 * Label for txSize in syntax display; -1 gives N/A.
	 */
	private String getTxSizeName() {
		switch (txSize) {
		case 0:
			return "4X4";
		case 1:
			return "8X8";
		case 2:
			return "16X16";
		case 3:
			return "32X32";
		}
		return "N/A";
	}

	/**
	 * Parents with sub-blocks delegate to each non-null child in order. A leaf first runs iQiT on
	 * every coded transform block of all three planes, then predicts.
	 */
	public void reconstruct(VP9Picture pic) {
		if ((this.width + this.height > 16) && (partMode != PART_NONE)) {
			for (Block subBlock : subBlocks)
				if (subBlock != null)
					subBlock.reconstruct(pic);
		} else {
			// readTokens already happened, this is when the residual is added!
			if (!this.skip) {
				for (TxBlock[][] blockMatrix : txBlocks) { // planes
					for (TxBlock[] blockRow : blockMatrix) {
						for (TxBlock block : blockRow) {
							if (block != null) {
								block.iQiT(pic);
							}
						}
					}
				}
			}
			if (subBlocks == null) {
				this.predict(pic);
			} else {
				for (Block block : subBlocks)
					block.predict(pic);
			}
		}
	}

	/**
	 * Missing and intra neighbours count as type 3. Equal types give that type as context; a 3 on
	 * one side gives the smaller of the two, the other side's type; two different switchable types
	 * give 3. Example: left 1 with an intra above gives min(1, 3) = 1.
	 */
	private void readMcFilterType(BoolDecoder decoder, Block left, Block above) throws IOException, ParseException {
		final int leftType = (left == null || left.intra) ? 3 : left.mcFilterType;
		final int aboveType = (above == null || above.intra) ? 3 : above.mcFilterType;

		final int ctx;

		if (leftType == aboveType)
			ctx = leftType;
		else if (leftType >= 3 || aboveType >= 3)
			ctx = Math.min(leftType, aboveType);
		else
			ctx = 3;

		final RangeValueInfo rv = decoder.getRVInfo();
		final int choice = decoder.readWithTree(VP9Constants.switchable_interp_tree, pic.probs.switchable_interp_prob[ctx]);
		switch (choice) {
		case 0:
			mcFilterType = 0;
			break; // EIGHTTAP
		case 1:
			mcFilterType = 1;
			break; // EIGHTTAP_SMOOTH
		case 2:
			mcFilterType = 2;
			break; // EIGHTTAP_SHARP
		}
		pic.counts.switchable_interp_count[ctx][choice]++;

		addSE(rv, mcFilterType, "filter_type");
	}

	/**
	 * Reads a motion vector difference. The joint tells which components are coded: 2 and 3
	 * include vertical, 1 and 3 horizontal. Each coded component then reads sign, class, integer
	 * bits, fraction and an optional high-precision bit, with counts updated for every part.
	 */
	private MV readDelta(BoolDecoder decoder, MVPredictorCandidate cand) throws IOException, ParseException {
		MV mv = new MV();

		// read_mv_component (per component)
		final RangeValueInfo jointRv = decoder.getRVInfo();
		int type = decoder.readWithTree(VP9Constants.mv_joint_tree, pic.probs.mv_joint_probs);
		addSE(jointRv, type, "joint_nonzero_flags");
		pic.counts.mv_joints[type]++;

		// High precision is read only when allowed and both predictor components are below 64 in
		// magnitude, that is (|v| >> 3) < 8. Otherwise hpOut stays 1.
		final boolean readHP = pic.header.allow_high_precision_mv && (Math.abs(cand.x) >> 3) < 8 && (Math.abs(cand.y) >> 3) < 8;
		for (int comp = 0; comp < 2; comp++) {
			if (comp == 0 && type < 2)
				continue;
			if (comp == 1 && type % 2 == 0)
				continue;

			final String prefix = comp == 0 ? "vertical" : "horizontal";
			final RangeValueInfo signRv = decoder.getRVInfo();
			int sign = decoder.readBit(pic.probs.mv_sign[comp]);
			addSE(signRv, sign, prefix + " sign");
			pic.counts.mv_sign[comp][sign]++;
			final RangeValueInfo classRv = decoder.getRVInfo();
			int mv_class = decoder.readWithTree(VP9Constants.mv_class_tree, pic.probs.mv_classes[comp]);
			addSE(classRv, mv_class, prefix + " class");
			pic.counts.mv_classes[comp][mv_class]++;

			int integ = 0;
			int fracOut = 0;

			if (mv_class == 0) {
				final RangeValueInfo class0Rv = decoder.getRVInfo();
				integ = decoder.readBit(pic.probs.mv_class0[comp][0]);
				addSE(class0Rv, integ, prefix + " class0 integer delta");
				pic.counts.mv_class0[comp][integ]++;
			} else {
				final RangeValueInfo rv = decoder.getRVInfo();
				// For class c above 0, c integer bits are read least significant first: c = 2 with
				// bits 1, 0 gives 1.
				for (int i = 0; i < mv_class; i++) {
					int integBit = decoder.readBit(pic.probs.mv_bits[comp][i]);
					integ |= (integBit << i);
					pic.counts.mv_bits[comp][i][integBit]++;
				}
				addSE(rv, integ, prefix + " integer delta");
			}

			int fracProbs[] = null;
			if (mv_class == 0) {
				fracProbs = pic.probs.mv_class0_fp[comp][integ];
			} else {
				fracProbs = pic.probs.mv_fp[comp];
			}
			final RangeValueInfo fracRv = decoder.getRVInfo();
			fracOut = decoder.readWithTree(VP9Constants.mv_fp_tree, fracProbs);
			addSE(fracRv, fracOut, prefix + " fractional delta");

			if (mv_class == 0) {
				pic.counts.mv_class0_fp[comp][integ][fracOut]++;
			} else {
				pic.counts.mv_fp[comp][fracOut]++;
			}

			int hpOut = 1;
			if (readHP) {
				int hpProbs = (mv_class == 0) ? pic.probs.mv_class0_hp[comp] : pic.probs.mv_hp[comp];
				final RangeValueInfo hpRv = decoder.getRVInfo();
				hpOut = decoder.readBit(hpProbs);
				addSE(hpRv, hpOut, prefix + " high precision delta");
			}

			if (mv_class == 0) {
				pic.counts.mv_class0_hp[comp][hpOut]++;
			} else {
				pic.counts.mv_hp[comp][hpOut]++;
			}

			// Magnitude is 1 + hp + 2*frac + 8*integ, plus 8 << class for classes above 0.
			// Example: class 1, integ 1, frac 2, hp 1 gives 1 + 1 + 4 + 8 + 16 = 30, negated when
			// sign is 1. Component 0 is y.
			int combined = 1 + hpOut + (fracOut << 1) + (integ << 3);

			final int and = ((1 << mv_class) << 3);
			int shift = 0;
			if (mv_class > 0)
				shift = and;
			combined += shift;
			if (sign == 1)
				combined = -combined;
			if (comp == 0)
				mv.y = combined;
			else
				mv.x = combined;
		}
		return mv;
	}

	/**
	 * Predicts every non-null prediction block, plane by plane and row by row.
	 */
	private void predict(VP9Picture pic) {
		for (PredictionBlock[][] mat : predBlocks)
			for (PredictionBlock[] row : mat)
				for (PredictionBlock block : row)
					if (block != null)
						block.predict(pic);
	}

}
