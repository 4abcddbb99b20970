/*
 * Holds one compressed video frame and decodes it on demand. The constructor parses the
 * uncompressed header from an in-memory buffer and binds the reference and context picture arrays.
 * decode() rereads the frame bytes from the file, builds probability sets from a context picture,
 * parses every tile's superblocks through a bool decoder and reconstructs them into prediction,
 * residual and reconstruction planes. It then optionally loop-filters a copy, adapts probabilities
 * from gathered counts and samples a per-8x8 segment map. isReadyToDecode reports whether the
 * pictures that decode() reads are already done, and the stats methods walk the leaf blocks left
 * in blocks.
 */
package data.vp9;

import data.BitStreamReader;
import data.ParsingIntermediateResult;
import data.Picture;
import data.ProgressHandler;
import data.Stat;
import data.Util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VP9Picture extends Picture {
	/**
	 * Tallies filled by recurseGatherStats; each counter adds one per leaf block, or width times
	 * height when weighted, except the motion filter counters, which always add one.
	 */
	private class PictureStats {
		int blockSize64x64 = 0;
		int blockSize64x32 = 0;
		int blockSize32x64 = 0;
		int blockSize32x32 = 0;
		int blockSize32x16 = 0;
		int blockSize16x32 = 0;
		int blockSize16x16 = 0;
		int blockSize16x8 = 0;
		int blockSize8x16 = 0;
		int blockSize8x8 = 0;
		int blockSize8x4 = 0;
		int blockSize4x8 = 0;
		int blockSize4x4 = 0;

		int mc8tap = 0;
		int mc8tapSmooth = 0;
		int mc8tapSharp = 0;

		// intra modes followed by inter modes
		int[] modesLuma = new int[14];
		/**
		 * Sized like modesLuma but indexed only by intraChromaMode of intra leaves.
		 */
		int[] modesIntraChroma = new int[14];

		/**
		 * Only non-skipped leaves contribute; coefficient values are summed from the block's
		 * TxBlocks, and the rest of the block's total goes to the other counters.
		 */
		int coeffBools = 0;
		int otherBools = 0;
		int coeffBits = 0;
		int otherBits = 0;

		/**
		 * Indexed by block.txSize; getStats labels indices 0 to 3 as 4x4 up to 32x32.
		 */
		int[] txSize = new int[4];
		int skipped = 0;
		int notSkipped = 0;

		int refLast = 0;
		int refGold = 0;
		int refAlt = 0;
		int inter = 0;
		int intra = 0;

		/**
		 * Indexed by block.segment, so eight slots; skipped blocks are counted too.
		 */
		int[] segmentBits = new int[8];
		int[] segmentBools = new int[8];
		int[] segmentBlocks = new int[8];
	}

	/**
	 * Mode values for getImgData; decode also uses PIC_PRED, PIC_RES and PIC_RECON as plane
	 * indices 0 to 2 when it allocates yuv.
	 */
	public static final int PIC_PRED = 0;
	public static final int PIC_RES = 1;
	public static final int PIC_RECON = 2;
	public static final int PIC_FINAL = 3;

	private File file;
	public VP9FrameHeader header = null;
	/**
	 * Previous picture from the caller; it must be decoded before an inter frame is ready, and its
	 * header tells adaptFromCounts whether the preceding frame was intra.
	 */
	public final VP9Picture lastPic;

	/**
	 * Indexed [superblock row][superblock column]; getBlock shifts pixel positions by 6, so each
	 * entry covers 64x64 pixels.
	 */
	public Block[][] blocks;
	/**
	 * Totals over all tiles of the last decode, reset to zero at its start; bits include each
	 * tile's 4-byte size prefix.
	 */
	private int bits;
	private int bools;

	public short[][][] res;
	/**
	 * Display form of the residual, prefilled with 128 in every plane before blocks are parsed.
	 */
	public short[][][] residualImg;
	public short[][][] pred;
	public short[][][] recon;

	private byte[] md5;

	/**
	 * For inter frames these are the caller's arrays, shared by reference; intra frames get fresh
	 * arrays of 8 and 4 empty slots.
	 */
	public final VP9Picture[] refs;
	public final VP9Picture[] contexts;

	public final LoopFilter lf;

	private PictureStats stats;

	public int[][] tileSizes;

	public ContextCounts counts;
	public Probabilities unmodifiedProbs;
	public Probabilities probs;
	/**
	 * unmodifiedProbs holds the values before the bool-coded header, probs the values after it,
	 * and adaptedProbs starts as a copy of probs and is adapted after decoding; later pictures
	 * clone adaptedProbs from their context slot.
	 */
	public Probabilities adaptedProbs;

	/**
	 * One entry per 4x4 luma unit, [y >> 2][x >> 2], allocated only for inter frames.
	 */
	public MV[][][] mv;

	/**
	 * One segment id per 8x8 luma unit, [y >> 3][x >> 3]; partial units at the right and bottom
	 * edge get no entry.
	 */
	public int[][] segmentMap;

	/**
	 * Byte offset and size of this frame in file; decode reads length bytes starting at pos.
	 */
	public final long pos;
	public final int length;
	/**
	 * Set by the first decode; later decodes, for example after clear, reuse the existing
	 * probability sets instead of rebuilding them.
	 */
	private boolean probabliltiesValid = false;
	public final int containerIdx;

	public boolean partOfSuperFrame = false;

	/**
	 * Parses the frame header from data at dataPos, handing it the caller's refs and lastPic, and
	 * keeps file, pos and length so decode can reread the frame later.
	 */
	public VP9Picture(final File file, final long pos, final int length,
			final int decodeIndex, final int displayIndex,
			final int containerIdx, final VP9Picture[] refs,
			final VP9Picture[] contexts, final byte[] data, final int dataPos,
			final VP9Picture lastPic) throws IOException, ParseException {
		this.file = file;
		this.decodeIndex = decodeIndex;
		this.containerIdx = containerIdx;
		this.displayIndex = displayIndex;
		this.pos = pos;
		this.length = length;
		BitStreamReader bs = new BitStreamReader(new ByteArrayInputStream(data),
				false, dataPos);
		lf = new LoopFilter(this);

		header = new VP9FrameHeader(bs, refs, lastPic);
		bs.close();

		this.lastPic = lastPic;
		// Because inter frames share the caller's contexts array, nulling a slot below also
		// empties it for the caller; an intra frame only clears its own fresh array.
		if (header.isInter) {
			this.refs = refs;
			this.contexts = contexts;
		} else {
			this.refs = new VP9Picture[8];
			this.contexts = new VP9Picture[4];
		}

		// Mode 3 or error resilience empties all four slots and mode 2 empties only this frame's
		// slot; for example, mode 2 with frame_context_idx 1 nulls contexts[1], so decode starts
		// from new default Probabilities.
		if (header.reset_frame_context == 3 || header.error_resilient) {
			this.contexts[0] = null;
			this.contexts[1] = null;
			this.contexts[2] = null;
			this.contexts[3] = null;
		} else if (header.reset_frame_context == 2) {
			this.contexts[header.frame_context_idx] = null;
		}
	}

	/**
	 * Chroma planes divide the decode size by the subsampling factors with integer division, e.g.
	 * 353x288 with factors 2 and 2 gives 176x144.
	 */
	private short[][][] imgAllocate() {
		final int w = header.decodeWidth;
		final int h = header.decodeHeight;
		short[][][] ret = new short[3][][];
		ret[0] = new short[h][w];
		ret[1] = new short[h / header.subChromaY][w / header.subChromaX];
		ret[2] = new short[h / header.subChromaY][w / header.subChromaX];
		return ret;
	}

	/**
	 * Inter frames that are not intra-only need reference slots ref_idx[1] to ref_idx[3] and
	 * lastPic decoded; in every case an occupied context slot must already have built
	 * probabilities, while an empty slot means defaults and no dependency.
	 */
	public boolean isReadyToDecode() {
		if (header.isInter && !header.intra_only) {
			boolean tmp = refs[header.ref_idx[1]].isDecoded()
					&& refs[header.ref_idx[2]].isDecoded()
					&& refs[header.ref_idx[3]].isDecoded() && lastPic.isDecoded();
			if (contexts[header.frame_context_idx] == null) {
				return tmp;
			} else {
				return tmp
						&& contexts[header.frame_context_idx].probsValid();
			}
		} else {
			return contexts[header.frame_context_idx] == null
					|| contexts[header.frame_context_idx].probsValid();
		}
	}

	/**
	 * Smallest decode index among the pictures this one needs; e.g. references at 5, 7 and 9,
	 * lastPic at 10 and a context picture at 3 give 3, and an intra frame returns its own index.
	 */
	public int getMostDistantRequiredPicIndex() {
		if (!header.isInter) {
			return decodeIndex;
		} else {
			int idx = Math
					.min(refs[header.ref_idx[1]].decodeIndex,
							Math.min(refs[header.ref_idx[2]].decodeIndex,
									Math.min(
											refs[header.ref_idx[3]].decodeIndex,
											lastPic.decodeIndex)));
			if (contexts[header.frame_context_idx] == null) {
				return idx;
			} else {
				return Math.min(idx,
						contexts[header.frame_context_idx].decodeIndex);
			}
		}
	}

	@Override
	public void decode(final ProgressHandler ph, final boolean parseOnly)
			throws IOException, ParseException {
		// All working planes are allocated fresh on each call, which lets decode rebuild them
		// after clear.
		blocks = new Block[header.picHeightInSb][header.picWidthInSb];
		pred = imgAllocate();
		res = imgAllocate();
		residualImg = imgAllocate();
		recon = imgAllocate();
		segmentMap = new int[header.decodeHeight >> 3][header.decodeWidth >> 3];
		if (header.isInter) {
			mv = new MV[header.decodeHeight >> 2][header.decodeWidth >> 2][];
		}

		// Reads this frame's bytes from the file rather than keeping the buffer the constructor
		// parsed.
		byte[] fileData = new byte[length];
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file));
		try {
			bis.skip(pos);
			bis.read(fileData);
		} finally {
			bis.close();
		}

		// The start comes from defaults when the context slot is empty, else from a clone of the
		// context picture's adaptedProbs; an inter frame whose context came from an intra frame
		// gets the inter partition defaults copied in. Segment probabilities always come from this
		// header.
		if (!probabliltiesValid) {
			if (contexts[header.frame_context_idx] == null) {
				unmodifiedProbs = new Probabilities(header.isInter);
			} else {
				unmodifiedProbs = (Probabilities) contexts[header.frame_context_idx].adaptedProbs
						.clone();
				if (header.isInter
						&& !contexts[header.frame_context_idx].header.isInter) {
					Util.copyMDArray(
							VP9Constants.default_partition_probs_interframe,
							unmodifiedProbs.partition_probs);
				}
			}
			unmodifiedProbs.seg_pred_probs = Arrays.copyOf(
					header.seg_pred_probs, header.seg_pred_probs.length);
			unmodifiedProbs.seg_tree_probs = Arrays.copyOf(
					header.seg_tree_probs, header.seg_tree_probs.length);

			// The bool-coded header starts right after the clearBytes of uncompressed header and
			// updates probs, leaving unmodifiedProbs with the pre-header values that adaptation
			// compares against.
			BitStreamReader bs = new BitStreamReader(new ByteArrayInputStream(
					fileData), false, header.clearBytes);
			probs = (Probabilities) unmodifiedProbs.clone();
			header.parseBoolCodedSection(bs, probs);
			adaptedProbs = (Probabilities) probs.clone();
			bs.close();
		}
		probabliltiesValid = true;

		tileSizes = new int[header.numTileRows][header.numTileCols];
		for (int y = 0; y < header.decodeHeight; y++) {
			Arrays.fill(residualImg[0][y], (short) 128);
			// Chroma rows are filled only while y is inside the smaller chroma height.
			if (y < header.decodeHeight / header.subChromaY) {
				Arrays.fill(residualImg[1][y], (short) 128);
				Arrays.fill(residualImg[2][y], (short) 128);
			}
		}

		counts = new ContextCounts();

		// tiles rises once per superblock, so tiles * 100 / msbc is the percent shown to the
		// progress handler; tileIdx counts tiles.
		int tiles = 0;
		int tileIdx = 0;
		int tileOffset = 0;
		final int msbc = header.picWidthInSb * header.picHeightInSb;
		bits = 0;
		bools = 0;
		// Tile data follows the first partition; each tile but the last starts with a 32-bit size,
		// and tileOffset advances by size plus 4, so sizes 1000 and 800 place the second tile at
		// 1004 and the third at 1808 bytes past the base.
		for (int tileRow = 0; tileRow < header.numTileRows; tileRow++) {
			for (int tileCol = 0; tileCol < header.numTileCols; tileCol++) {
				boolean firstInTile = true;
				BitStreamReader bs = new BitStreamReader(
						new ByteArrayInputStream(fileData), false,
						header.clearBytes + header.first_partition_length_in_bytes
								+ tileOffset);
				// Taken before the size prefix is read, so those 32 bits count toward bits.
				int startBits = bs.getBitPosition();
				if (tileRow < header.numTileRows - 1
						|| tileCol < header.numTileCols - 1) {
					tileOffset += (tileSizes[tileRow][tileCol] = bs
							.readBits(32));
					tileOffset += 4;
				}
				BoolDecoder bd = new BoolDecoder(bs);
				// Tile bounds in superblock units; the last row and column of tiles reach the
				// picture edge.
				int maxRow = (tileRow == header.numTileRows - 1 ? header.picHeightInSb
						: header.tileRowPositions[tileRow + 1]);
				int maxCol = (tileCol == header.numTileCols - 1 ? header.picWidthInSb
						: header.tileColPositions[tileCol + 1]);

				for (int row = header.tileRowPositions[tileRow]; row < maxRow; row++) {
					for (int col = header.tileColPositions[tileCol]; col < maxCol; col++) {
						if (ph != null) {
							ph.handle(new ParsingIntermediateResult(
									"Decoding superblock (" + col + "," + row
											+ ")", tiles * 100 / msbc));
						}
						blocks[row][col] = new Block(this, col, row, tileIdx,
								tiles);
						// firstInTile is true only for the first superblock of each tile.
						blocks[row][col].parse(bd, firstInTile);
						// With parseOnly the planes keep their initial contents: zeros, and 128 in
						// residualImg.
						if (!parseOnly) {
							blocks[row][col].reconstruct(this);
						}
						firstInTile = false;
						tiles++;
					}
				}
				tileIdx++;
				bits += bs.getBitPosition() - startBits;
				bools += bd.getBools();
				bs.close();
			}
		}

		// Without loop filtering yuv is the same array as recon, so PIC_FINAL and PIC_RECON return
		// identical data.
		yuv = recon;

		if (header.filter_level > 0) {
			// Rows are copied, not shared, so filtering leaves recon unchanged; chroma planes copy
			// only their first decodeHeight / subChromaY rows.
			yuv = new short[3][][];
			yuv[PIC_PRED] = new short[header.decodeHeight][];
			yuv[PIC_RES] = new short[header.decodeHeight / header.subChromaY][];
			yuv[PIC_RECON] = new short[header.decodeHeight / header.subChromaY][];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < header.decodeHeight; j++) {
					if (i <= 0 || j < header.decodeHeight / header.subChromaY) {
						yuv[i][j] = Arrays.copyOf(recon[i][j],
								recon[i][j].length);
					}
				}
			}
			lf.filter(ph);
		}

		// The digest is computed only when a progress handler is given; otherwise md5 keeps its
		// earlier value and getStatText omits it while it is null.
		if (ph != null) {
			ph.handle(new ParsingIntermediateResult("Computing MD5...", -1));
			computeMD5();
		}

		// When skipped, adaptedProbs stays equal to probs as parsed from the header; the flags
		// passed tell whether this frame is intra and whether an inter frame follows an intra one.
		if (!header.error_resilient && !header.frame_parallel_decoding_mode) {
			if (ph != null) {
				ph.handle(new ParsingIntermediateResult(
						"Adapting probabilities...", -1));
			}
			adaptedProbs.adaptFromCounts(
					counts,
					unmodifiedProbs,
					header.intra_only || !header.isInter,
					header.isInter && !header.intra_only
							&& !lastPic.header.isInter,
					header.allow_high_precision_mv);
		}

		// Each 8x8 cell takes the segment of the leaf at its top-left pixel; cells with no block
		// keep 0.
		for (int row = 0; row < (header.decodeHeight >> 3); row++) {
			for (int col = 0; col < (header.decodeWidth >> 3); col++) {
				Block b = getBlock(col << 3, row << 3);
				if (b != null) {
					segmentMap[row][col] = b.segment;
				}
			}
		}

		// Set only after every step above has completed.
		decoded = true;
	}

	public boolean probsValid() {
		return probabliltiesValid;
	}

	/**
	 * Hashes the final planes in Y, U, V order, row by row; if no MD5 provider exists, md5 is left
	 * as it was.
	 */
	private void computeMD5() {
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return;
		}

		for (int comp = 0; comp < 3; comp++) {
			int w = (comp == 0 ? header.decodeWidth : header.decodeWidth
					/ header.subChromaX);
			int h = (comp == 0 ? header.decodeHeight : header.decodeHeight
					/ header.subChromaY);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// The cast keeps the low 8 bits of each sample.
					digester.update((byte) yuv[comp][y][x]);
				}
			}
		}

		md5 = digester.digest();
	}

	/**
	 * The superblock is found by shifting by 6 and the 4x4 unit inside it by (v >> 2) & 15; e.g.
	 * x=100, y=70 reads blocks[1][1].parts[1][9]. Positions outside the picture, or before decode
	 * or after clear, return null.
	 */
	public Block getBlock(final int x, final int y) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()
				|| blocks == null) {
			return null;
		}
		Block b = blocks[y >> 6][x >> 6];
		if (b == null) {
			return null;
		}
		return b.parts[(y >> 2) & 15][(x >> 2) & 15];
	}

	/**
	 * Chroma positions are doubled to luma for the superblock lookup and masked with 7 inside it;
	 * e.g. chroma x=50, y=20 looks up (100,40) and reads txParts[comp][5][4].
	 */
	public TxBlock getTxBlock(final int x, final int y, final int comp) {
		int mask = (comp > 0 ? 7 : 15);
		int resDiv = (comp > 0 ? 2 : 1);

		Block b = getBlock(x * resDiv, y * resDiv);
		if (b == null) {
			return null;
		}
		return b.txParts[comp][(y >> 2) & mask][(x >> 2) & mask];
	}

	public PredictionBlock getPredBlock(final int x, final int y, final int comp) {
		int mask = (comp > 0 ? 7 : 15);
		int resDiv = (comp > 0 ? 2 : 1);

		Block b = getBlock(x * resDiv, y * resDiv);
		if (b == null) {
			return null;
		}
		return b.predParts[comp][(y >> 2) & mask][(x >> 2) & mask];
	}

	/**
	 * Intra frames are always decodable; inter frames are if any reference reports decodable,
	 * which recurses through their references.
	 */
	@Override
	public boolean isDecodable() {
		if (!header.isInter) {
			return true;
		} else {
			boolean ret = false;
			for (VP9Picture p : refs) {
				ret = ret || p.isDecodable();
			}
			return ret;
		}
	}

	/**
	 * Landscape frames fix the width and take the larger of height and the scaled height; e.g.
	 * 640x360 into 160x90 gives 160 by max(90, 90) = 90. Otherwise h takes width and w the larger
	 * of height and the scaled width.
	 */
	@Override
	public BufferedImage getRGBThumbnail(final int width, final int height) {
		BufferedImage bi = Util.getImg(
				getImgData(PIC_FINAL),
				header.decodeWidth, header.decodeHeight, 8, 8);
		if (bi == null || !decoded) {
			return null;
		}

		final int w, h;
		if (header.decodeWidth > header.decodeHeight) {
			w = width;
			h = Math.max(height, header.decodeHeight * width
					/ header.decodeWidth);
		} else {
			h = width;
			w = Math.max(height, header.decodeWidth * width
					/ header.decodeHeight);
		}

		BufferedImage tmp = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) tmp.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(bi, 0, 0, w, h, null);
		g.dispose();
		return tmp;
	}

	/**
	 * Always drops per-block data, intermediate planes, stats and loop filter state; with all it
	 * also drops the final image, motion vectors and segment map and marks the picture undecoded.
	 * A partial clear keeps yuv for display and writeImage, though getStats then returns null.
	 */
	@Override
	public void clear(boolean all) {
		if (all) {
			yuv = null;
			mv = null;
			segmentMap = null;
			decoded = false;
		}
		blocks = null;
		res = null;
		residualImg = null;
		pred = null;
		recon = null;
		stats = null;
		lf.clear();
	}

	/**
	 * Any other mode value returns null.
	 */
	@Override
	public short[][][] getImgData(final int mode) {
		short[][][] ret = null;

		switch (mode) {
		case PIC_PRED:
			ret = pred;
			break;
		case PIC_RES:
			ret = residualImg;
			break;
		case PIC_RECON:
			ret = recon;
			break;
		case PIC_FINAL:
			ret = yuv;
			break;
		}

		return ret;
	}

	/**
	 * Writes raw planar samples, Y then U then V, one byte each, since OutputStream.write keeps
	 * only the low 8 bits.
	 */
	@Override
	public void writeImage(final OutputStream os) throws IOException {
		int w, h, c;
		for (int comp = 0; comp < 3; comp++) {
			w = header.decodeWidth / (comp > 0 ? header.subChromaX : 1);
			h = header.decodeHeight / (comp > 0 ? header.subChromaY : 1);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					c = yuv[comp][y][x];
					os.write(c);
				}
			}
		}
	}

	@Override
	public int getWidth() {
		return header.decodeWidth;
	}

	@Override
	public int getHeight() {
		return header.decodeHeight;
	}

	@Override
	public String getThumbnailTopText() {
		return decodeIndex + "/" + displayIndex + " - "
				+ (header.isInter ? "Inter" : "Keyframe");
	}

	@Override
	public String getThumbnailBottomText() {
		// A repeated frame is reported first, whatever showFrame holds.
		if (header.repeatExisting) {
			return "Repeated: " + header.repeatIdx;
		} else if (header.showFrame) {
			return "Displayed";
		} else {
			return "Not displayed";
		}
	}

	/**
	 * Recreates stats on each call, so counts never pile up across calls.
	 */
	private void gatherStats(final boolean weighted) {
		stats = new PictureStats();
		for (int r = 0; r < header.picHeightInSb; r++) {
			for (int c = 0; c < header.picWidthInSb; c++) {
				recurseGatherStats(blocks[r][c], weighted);
			}
		}
	}

	/**
	 * Only leaves are tallied; 8x8 leaves are split by partMode into 8x8, 8x4, 4x8 and 4x4.
	 */
	private void recurseGatherStats(final Block block, final boolean weighted) {
		if (block == null) {
			return;
		}
		if (block.subBlocks != null) {
			for (final Block b : block.subBlocks) {
				recurseGatherStats(b, weighted);
			}
		} else {
			final int w = (weighted ? (block.height * block.width) : 1);

			if (block.width == 64 && block.height == 64) {
				stats.blockSize64x64 += w;
			} else if (block.width == 64 && block.height == 32) {
				stats.blockSize64x32 += w;
			} else if (block.width == 32 && block.height == 64) {
				stats.blockSize32x64 += w;
			} else if (block.width == 32 && block.height == 32) {
				stats.blockSize32x32 += w;
			} else if (block.width == 32 && block.height == 16) {
				stats.blockSize32x16 += w;
			} else if (block.width == 16 && block.height == 32) {
				stats.blockSize16x32 += w;
			} else if (block.width == 16 && block.height == 16) {
				stats.blockSize16x16 += w;
			} else if (block.width == 16 && block.height == 8) {
				stats.blockSize16x8 += w;
			} else if (block.width == 8 && block.height == 16) {
				stats.blockSize8x16 += w;
			} else if (block.width == 8 && block.height == 8
					&& block.partMode == 0) {
				stats.blockSize8x8 += w;
			} else if (block.width == 8 && block.height == 8
					&& block.partMode == 1) {
				stats.blockSize8x4 += w;
			} else if (block.width == 8 && block.height == 8
					&& block.partMode == 2) {
				stats.blockSize4x8 += w;
			} else if (block.width == 8 && block.height == 8
					&& block.partMode == 3) {
				stats.blockSize4x4 += w;
			}

			// sub-block modes are stored in raster order of the 4x4 parts
			if (block.partMode == 0) {
				stats.modesLuma[block.mode] += w;
			} else if (block.partMode == 2) {
				// A 4x8 split takes the two top units, 0 and 1, while an 8x4 split below takes 0
				// and 2; weighted 8x8 gives w=64 and 32 per half, while unweighted w=1 still adds
				// one per half via max.
				stats.modesLuma[block.subModes[0]] += Math.max(1, w / 2);
				stats.modesLuma[block.subModes[1]] += Math.max(1, w / 2);
			} else if (block.partMode == 1) {
				stats.modesLuma[block.subModes[0]] += Math.max(1, w / 2);
				stats.modesLuma[block.subModes[2]] += Math.max(1, w / 2);
			} else if (block.partMode == 3) {
				stats.modesLuma[block.subModes[0]] += Math.max(1, w / 4);
				stats.modesLuma[block.subModes[1]] += Math.max(1, w / 4);
				stats.modesLuma[block.subModes[2]] += Math.max(1, w / 4);
				stats.modesLuma[block.subModes[3]] += Math.max(1, w / 4);
			}

			if (block.intra) {
				stats.modesIntraChroma[block.intraChromaMode] += w;
				stats.intra += w;
			} else {
				stats.inter += w;
				// Values 1, 2 and 3 map to Last, Gold and Alt; a compound block adds its weight
				// again for the second reference.
				if (block.refs[0] == 1) {
					stats.refLast += w;
				} else if (block.refs[0] == 2) {
					stats.refGold += w;
				} else if (block.refs[0] == 3) {
					stats.refAlt += w;
				}
				if (block.isCompPred) {
					if (block.refs[1] == 1) {
						stats.refLast += w;
					} else if (block.refs[1] == 2) {
						stats.refGold += w;
					} else if (block.refs[1] == 3) {
						stats.refAlt += w;
					}
				}
				if (block.mcFilterType == 0) {
					stats.mc8tap++;
				} else if (block.mcFilterType == 2) {
					stats.mc8tapSharp++;
				} else if (block.mcFilterType == 1) {
					stats.mc8tapSmooth++;
				}
			}
			stats.txSize[block.txSize] += w;
			if (block.skip) {
				stats.skipped += w;
			} else {
				stats.notSkipped += w;
				// The other counters take the block's totals minus its coefficient share.
				int coeffBits = 0;
				int coeffBools = 0;
				for (int comp = 0; comp < 3; comp++) {
					for (TxBlock[] tbr : block.txBlocks[comp]) {
						for (TxBlock tb : tbr) {
							if (tb != null) {
								coeffBits += tb.bits;
								coeffBools += tb.bools;
							}
						}
					}
				}
				stats.coeffBools += coeffBools;
				stats.otherBools += block.bools - coeffBools;
				stats.coeffBits += coeffBits;
				stats.otherBits += block.bits - coeffBits;
			}
			stats.segmentBlocks[block.segment] += w;
			stats.segmentBits[block.segment] += block.bits;
			stats.segmentBools[block.segment] += block.bools;
		}
	}

	/**
	 * Rebuilds stats on every call; modesLuma holds intra modes at indices 0 to 9 and inter modes
	 * at 10 to 13, reported in separate groups.
	 */
	@Override
	public List<Stat> getStats(final boolean weighted, final boolean includeZero) {
		// There are no stats until the picture is decoded, nor after its blocks are cleared.
		if (!decoded || blocks == null) {
			return null;
		}
		gatherStats(weighted);
		ArrayList<Stat> ret = new ArrayList<Stat>();

		Stat s = new Stat("Block size", true);
		if (stats.blockSize64x64 > 0 || includeZero) {
			s.addValue("64x64", stats.blockSize64x64);
		}
		if (stats.blockSize64x32 > 0 || includeZero) {
			s.addValue("64x32", stats.blockSize64x32);
		}
		if (stats.blockSize32x64 > 0 || includeZero) {
			s.addValue("32x64", stats.blockSize32x64);
		}
		if (stats.blockSize32x32 > 0 || includeZero) {
			s.addValue("32x32", stats.blockSize32x32);
		}
		if (stats.blockSize32x16 > 0 || includeZero) {
			s.addValue("32x16", stats.blockSize32x16);
		}
		if (stats.blockSize16x32 > 0 || includeZero) {
			s.addValue("16x32", stats.blockSize16x32);
		}
		if (stats.blockSize16x16 > 0 || includeZero) {
			s.addValue("16x16", stats.blockSize16x16);
		}
		if (stats.blockSize16x8 > 0 || includeZero) {
			s.addValue("16x8", stats.blockSize16x8);
		}
		if (stats.blockSize8x16 > 0 || includeZero) {
			s.addValue("8x16", stats.blockSize8x16);
		}
		if (stats.blockSize8x8 > 0 || includeZero) {
			s.addValue("8x8", stats.blockSize8x8);
		}
		if (stats.blockSize8x4 > 0 || includeZero) {
			s.addValue("8x4", stats.blockSize8x4);
		}
		if (stats.blockSize4x8 > 0 || includeZero) {
			s.addValue("4x8", stats.blockSize4x8);
		}
		if (stats.blockSize4x4 > 0 || includeZero) {
			s.addValue("4x4", stats.blockSize4x4);
		}
		ret.add(s);

		s = new Stat("Transform size", true);
		String[] txNames = { "4x4", "8x8", "16x16", "32x32" };
		for (int i = 0; i < stats.txSize.length; i++) {
			if (stats.txSize[i] > 0 || includeZero) {
				s.addValue(txNames[i], stats.txSize[i]);
			}
		}
		ret.add(s);

		s = new Stat("Luma intra modes", true);
		for (int i = 0; i <= 9; i++) {
			if (stats.modesLuma[i] > 0 || includeZero) {
				s.addValue(Block.getModeName(i, false), stats.modesLuma[i]);
			}
		}
		ret.add(s);

		s = new Stat("Intra chroma modes", true);
		for (int i = 0; i < stats.modesIntraChroma.length; i++) {
			if (stats.modesIntraChroma[i] > 0 || includeZero) {
				s.addValue(Block.getModeName(i, false),
						stats.modesIntraChroma[i]);
			}
		}
		ret.add(s);

		s = new Stat("Skipped blocks", true);
		if (stats.skipped > 0 || includeZero) {
			s.addValue("Skipped", stats.skipped);
		}
		if (stats.notSkipped > 0 || includeZero) {
			s.addValue("Not skipped", stats.notSkipped);
		}
		ret.add(s);

		// Inter groups appear only for inter frames unless includeZero asks for every group.
		if (header.isInter || includeZero) {
			s = new Stat("Prediction type", true);
			if (stats.intra > 0 || includeZero) {
				s.addValue("Intra", stats.intra);
			}
			if (stats.inter > 0 || includeZero) {
				s.addValue("Inter", stats.inter);
			}
			ret.add(s);

			if (stats.inter > 0 || includeZero) {
				s = new Stat("Inter modes", true);
				for (int i = 10; i <= 13; i++) {
					if (stats.modesLuma[i] > 0 || includeZero) {
						s.addValue(Block.getModeName(i, false),
								stats.modesLuma[i]);
					}
				}
				ret.add(s);

				s = new Stat("Reference frames", true);
				if (stats.refLast > 0 || includeZero) {
					s.addValue("Last", stats.refLast);
				}
				if (stats.refGold > 0 || includeZero) {
					s.addValue("Gold", stats.refGold);
				}
				if (stats.refAlt > 0 || includeZero) {
					s.addValue("Alt", stats.refAlt);
				}
				ret.add(s);

				// 4: filter type is switchable per block
				if (header.mcomp_filter_type == 4 || includeZero) {
					s = new Stat("Motion filter type", true);
					if (stats.mc8tap > 0 || includeZero) {
						s.addValue("8-tap", stats.mc8tap);
					}
					if (stats.mc8tapSmooth > 0 || includeZero) {
						s.addValue("8t smooth", stats.mc8tapSmooth);
					}
					if (stats.mc8tapSharp > 0 || includeZero) {
						s.addValue("8t sharp", stats.mc8tapSharp);
					}
					ret.add(s);
				}
			}
		}

		if (header.segmentsEnabled || includeZero) {
			s = new Stat("Segment blocks", true);
			for (int i = 0; i < 8; i++) {
				if (stats.segmentBlocks[i] > 0 || includeZero) {
					s.addValue("Seg" + i, stats.segmentBlocks[i]);
				}
			}
			ret.add(s);
			s = new Stat("Segment bools", false);
			for (int i = 0; i < 8; i++) {
				if (stats.segmentBools[i] > 0 || includeZero) {
					s.addValue("Seg" + i, stats.segmentBools[i]);
				}
			}
			ret.add(s);
			s = new Stat("Segment bits", false);
			for (int i = 0; i < 8; i++) {
				if (stats.segmentBits[i] > 0 || includeZero) {
					s.addValue("Seg" + i, stats.segmentBits[i]);
				}
			}
			ret.add(s);
		}

		// Bool and bit usage are always added, even when zero.
		s = new Stat("Bool usage", false);
		s.addValue("Coeffs", stats.coeffBools);
		s.addValue("Other", stats.otherBools);
		ret.add(s);

		s = new Stat("Bit usage", false);
		s.addValue("Coeffs", stats.coeffBits);
		s.addValue("Other", stats.otherBits);
		ret.add(s);

		return ret;
	}

	@Override
	public String getStatText() {
		// Before any decode bits is 0, so the double division prints NaN or Infinity instead of
		// throwing.
		final String boolsPerBit = String.format("%.3f", (double) bools / bits);
		// Divides by the total sample count; 352x288 with factors 2 and 2 gives 101376 + 2 *
		// 101376 / 4 = 152064.
		final String bitsPerPixel = String
				.format("%.5f",
						(double) bits
								/ (header.decodeWidth * header.decodeHeight + 2
										* header.decodeWidth
										* header.decodeHeight
										/ (header.subChromaX * header.subChromaY)));
		String ret = "--- Picture Stats ----\n" + "Total bits: " + bits + "\n"
				+ "Total bytes: " + (bits >> 3) + "\n"
				+ "Total bools excluding header: " + bools + "\n"
				+ "Bools per bit: " + boolsPerBit + "\n" + "Bits per pixel: "
				+ bitsPerPixel + "\n";
		if (decoded && md5 != null) {
			ret += "Calculated MD5 digest: \n";
			for (final byte b : md5) {
				ret += String.format("%02x", b);
			}
		}
		return ret;
	}

	public int getBits() {
		return bits;
	}

	public int getBools() {
		return bools;
	}

	/**
	 * Narrows the long file offset to int.
	 */
	public int getStartPos() {
		return (int) this.pos;
	}

	@Override
	public int getCompressedSizeInBits() {
		return length << 3;
	}
}
