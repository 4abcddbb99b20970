/*
 * Deblocks a decoded VP9Picture in place. filter first builds a level table from the header's
 * filter level and its segment, reference and mode deltas. It then visits every 8-sample edge of
 * each plane and compares the Block, TxBlock and PredictionBlock on both sides. For each line
 * across an edge it derives limit, blimit and thresh and picks a 16-wide, 8-wide or 4-tap filter,
 * whose output is written straight into pic.yuv. When a ProgressHandler is given, it also reports
 * progress and records each line's decision in edges.
 */
package data.vp9;

import data.ParsingIntermediateResult;
import data.ProgressHandler;
import data.Util;

import java.util.HashMap;

public class LoopFilter {

	/**
	 * Filter choice stored in LoopFilterEdge.type: wide (16-sample) filter, 8-sample filter, 4-tap
	 * filter, or no filtering because the mask failed.
	 */
	public static final int EDGE_WIDE = 3;
	public static final int EDGE_MB = 2;
	public static final int EDGE_B = 1;
	public static final int EDGE_NOT = 0;
	
	//Buffers
	private static int[] pels = new int[16];
	/**
	 * These buffers are static and reused on every call by every instance; filter16, filter8 and
	 * filter4 return them, so filter copies each result into pic.yuv before the next call.
	 */
	private static int[] filtered16 = new int[14];
	private static int[] filtered8 = new int[6];
	private static int[] filtered4 = new int[4];
	
	//Reference to picture
	private final VP9Picture pic;
	
	//Levels[segment][ref][type]
	public int[][][] levels;
	
	//Current edges processed
	public HashMap<Integer, LoopFilterEdge> edges = new HashMap<Integer, LoopFilterEdge>();
	
	public LoopFilter(final VP9Picture pic) {
		this.pic = pic;
	}
	
	public void filter(ProgressHandler handler) {
		edges.clear();
		int completed = 0;
		// Each superblock adds 4 to completed for luma and 1 for each chroma plane, so three
		// planes give 6 per superblock.
		final int total = pic.header.picWidthInSb * pic.header.picHeightInSb * 6;
		
		int filter_level = pic.header.filter_level;
		int shift = filter_level >> 5;
		levels = new int[8][4][2];
		for (int seg = 0; seg < 8; seg++) {
			int lvlSeg = filter_level;
			if (pic.header.segmentsEnabled){
				if (pic.header.segmentAbsData) {
					lvlSeg = pic.header.seg_alt_lf[seg];
				} else {
					lvlSeg = Util.clip(filter_level + pic.header.seg_alt_lf[seg], 0, 63);
				}
			}
			for (int ref = 0; ref < 4; ref++) {
				// Example: filter_level 40 gives shift 1, so deltas are doubled: a reference delta
				// of -1 lowers the level by 2 and a mode delta of 1 raises it by 2, clipped to
				// 0..63. Reference 0 never takes a mode delta.
				int lvlRef = lvlSeg + (pic.header.ref_lf_deltas[ref] << shift);
				for (int mode = 0; mode < 2; mode++) {
					levels[seg][ref][mode] = Util.clip(lvlRef + (ref == 0 ? 0 : (pic.header.mode_lf_deltas[mode] << shift)), 0, 63);
				}
			}
		}
		
		for (int plane = 0; plane < 3; plane++) {
			int planeWidth = pic.header.decodeWidth;
			int planeHeight = pic.header.decodeHeight;
			if (plane > 0) {
				planeWidth /= pic.header.subChromaX;
				planeHeight /= pic.header.subChromaY;
			}
			final int sbX = plane > 0 ? 64 / pic.header.subChromaX : 64;
			final int sbY = plane > 0 ? 64 / pic.header.subChromaY : 64;
			for (int y = 0; y < pic.header.picHeightInSb; y++) {
				for (int x = 0; x < pic.header.picWidthInSb; x++) {
					if (handler != null) {
						handler.handle(new ParsingIntermediateResult("Deblocking frame...", completed * 100 / total));
						completed += plane > 0 ? 1 : 4;
					}
					// dir 0 filters vertical edges against the left neighbour and dir 1 horizontal
					// edges against the one above; within each superblock and plane, all vertical
					// edges go first. In the vertical case the "above" variables hold the left
					// block.
					for (int dir = 0; dir < 2; dir++) {
						boolean vert = dir == 0;
						for (int yStart = y * sbY; yStart < (y * sbY) + sbY; yStart += 8) {
							for (int xStart = x * sbX; xStart < (x * sbX) + sbX; xStart += 8) {
								if (xStart < planeWidth && yStart < planeHeight) {
									int subX = plane > 0 ? pic.header.subChromaX : 1;
									int subY = plane > 0 ? pic.header.subChromaY : 1;
									// Chroma coordinates are scaled by the subsampling factors to
									// look up the Block on the luma grid.
									Block block = pic.getBlock(xStart * subX, yStart * subY);
									TxBlock txBlock = pic.getTxBlock(xStart, yStart, plane);
									PredictionBlock predBlock = pic.getPredBlock(xStart, yStart, plane);
									Block above;
									TxBlock aboveTxBlock;
									PredictionBlock aboveBlock;
									if (vert) {
										above = pic.getBlock((xStart * subX) - 1, yStart * subY);
										aboveTxBlock = pic.getTxBlock(xStart - 1, yStart, plane);
										aboveBlock = pic.getPredBlock(xStart - 1, yStart, plane);
									} else {
										above = pic.getBlock(xStart * subX, (yStart * subY) - 1);
										aboveTxBlock = pic.getTxBlock(xStart, yStart - 1, plane);
										aboveBlock = pic.getPredBlock(xStart, yStart - 1, plane);
									}
									int txPx = -1;
									switch (block.txSize) {
										case 0: txPx = 4; break;
										case 1: txPx = 8; break;
										case 2: txPx = 16; break;
										case 3: txPx = 32; break;
									}
									// The transform edge spacing never exceeds the block's smaller
									// side: a 32-sample transform in a 16x8 luma block is cut to
									// 8.
									while (txPx > Math.min(block.width / (plane > 0 ? pic.header.subChromaX : 1), block.height / (plane > 0 ? pic.header.subChromaY : 1)))
										txPx >>= 1;
									// An edge is filtered only where the transform or prediction
									// block changes, and never between parts of the same skipped
									// inter block.
									if ((txBlock != aboveTxBlock || predBlock != aboveBlock) && (above != block || block.intra || !block.skip)) {
										boolean blockFlag = block.mode == Block.MODE_NEARESTMV || block.mode == Block.MODE_NEARMV || block.mode == Block.MODE_NEWMV;
										// Column 1 of the level table serves NEARESTMV, NEARMV and
										// NEWMV, and column 0 every other mode; refs[0] must be in
										// 0..3.
										int lvl = levels[block.segment][block.refs[0]][blockFlag ? 1 : 0];
										if (lvl != 0) {
											// Example: lvl 40 with sharpness 5 gives 40>>2 = 10,
											// capped at 9-5 = 4; so limit is 4, blimit is 2*42+4 =
											// 88 and thresh is 40>>4 = 2.
											int limit = lvl;
											if (pic.header.sharpness_level > 0) {
												limit >>= 1;
												if (pic.header.sharpness_level > 4)
													limit >>= 1;
												if (limit > 9 - pic.header.sharpness_level)
													limit = 9 - pic.header.sharpness_level;
											}
											if (limit < 1)
												limit = 1;
											int blimit = 2 * (lvl + 2) + limit;
											int thresh = lvl >> 4;
											// 4-sample transforms have a second edge 4 samples
											// further on. xStart or yStart is moved for it and
											// realigned to the 8-sample grid after the loop,
											// because the enclosing loops step by 8.
											for (int i = 0, edgeCount = (txPx == 4 ? 2 : 1); i < edgeCount; i++) {
												if (i > 0) {
													if (vert)
														xStart += 4;
													else
														yStart += 4;
													if (vert && xStart >= planeWidth) continue;
													else if (!vert && yStart >= planeHeight) continue;
	
													//Skip edge between last coded multi block and yet uncoded block (block starting a new 8x8 block)
													if (dir == 1 && xStart + 4 >= planeWidth && (yStart & 7) != 0) {
														continue;
													}
												}
												//Don't filter at left or top border
												if ((vert && xStart == 0) || (!vert && yStart == 0)) continue;
	
												//Don't filter the inner 4x4 edge of a skipped inter block
												if (block.skip && !block.intra && i == 1) continue;
												
												int lines = 8;
												//Hack for 4:2:0 chroma transforms that are not aligned to the chroma decoding grid
												//Only at the right and bottom edges
												if (vert && (yStart + 8) > planeHeight || !vert && (xStart + 8) > planeWidth) {
													// Example: a plane 270 samples tall gives 270 % 8 =
													// 6 lines for the last row of vertical edges.
													lines = (vert ? planeHeight : planeWidth) % 8;
												} 
												for (int line = 0; line < lines; line++) {
													//Load pels
													for (int pel = 0; pel < 16; pel++) {
														if (vert) {
															// pels[0..7] lie before the edge and pels[8..15]
															// after it, so the edge runs between pels[7] and
															// pels[8]; positions past the plane border repeat
															// the border sample.
															pels[pel] = pic.yuv[plane][yStart + line][Util.clip(xStart - 8 + pel, 0, planeWidth - 1)];
														} else {
															pels[pel] = pic.yuv[plane][Util.clip(yStart - 8 + pel, 0, planeHeight - 1)][xStart + line];
														}
													}
													// fm is the filter mask: each step among the four
													// samples on either side must be within limit, and
													// the weighted step across the edge within blimit.
													boolean fm = Math.abs(pels[4] - pels[5]) <= limit && Math.abs(pels[5] - pels[6]) <= limit && Math.abs(pels[6] - pels[7]) <= limit
															&& Math.abs(pels[8] - pels[9]) <= limit && Math.abs(pels[9] - pels[10]) <= limit && Math.abs(pels[10] - pels[11]) <= limit
															&& 2 * Math.abs(pels[7] - pels[8]) + Math.abs(pels[6] - pels[9]) / 2 <= blimit;
													// flat5 needs fm, and every sample of pels[4..7]
													// within 1 of pels[7] and of pels[8..11] within 1 of
													// pels[8]; for 4-sample transforms the edge position
													// must also be a multiple of 32.
													boolean flat5 = (txPx != 4 || (vert ? xStart : yStart) % 32 == 0) && fm
															&& Math.abs(pels[7] - pels[6]) <= 1 && Math.abs(pels[7] - pels[5]) <= 1 && Math.abs(pels[7] - pels[4]) <= 1
															&& Math.abs(pels[8] - pels[9]) <= 1 && Math.abs(pels[8] - pels[10]) <= 1 && Math.abs(pels[8] - pels[11]) <= 1;
													// flat6 extends the flatness test to all eight
													// samples per side and applies only to 16- and
													// 32-sample transforms.
													boolean flat6 = (txPx == 16 || txPx == 32) && flat5
															&& Math.abs(pels[7] - pels[3]) <= 1 && Math.abs(pels[7] - pels[2]) <= 1 && Math.abs(pels[7] - pels[1]) <= 1 && Math.abs(pels[7] - pels[0]) <= 1
															&& Math.abs(pels[8] - pels[12]) <= 1 && Math.abs(pels[8] - pels[13]) <= 1 && Math.abs(pels[8] - pels[14]) <= 1 && Math.abs(pels[8] - pels[15]) <= 1;
													int[] filtered = null;
													int filteredOffset = 0;
													int xEdge = xStart + (vert ? 0 : line);
													int yEdge = yStart + (vert ? line : 0);
													if (flat6) {
														filtered = filter16();
														filteredOffset = 1;
														// Decisions are stored only when a handler is given;
														// a later line with the same key replaces the
														// earlier entry.
														if (handler != null)
															edges.put(edgeKey(xEdge, yEdge, plane, vert), new LoopFilterEdge(EDGE_WIDE, lvl, vert, pels, xEdge, yEdge, plane));
													} else if (flat5) {
														filtered = filter8();
														filteredOffset = 5;
														if (handler != null)
															edges.put(edgeKey(xEdge, yEdge, plane, vert), new LoopFilterEdge(EDGE_MB, lvl, vert, pels, xEdge, yEdge, plane));
													} else if (fm) {
														filtered = filter4(Math.abs(pels[7] - pels[6]) > thresh || Math.abs(pels[8] - pels[9]) > thresh);
														filteredOffset = 6;
														if (handler != null)
															edges.put(edgeKey(xEdge, yEdge, plane, vert), new LoopFilterEdge(EDGE_B, lvl, vert, pels, xEdge, yEdge, plane));
													} else {
														if (handler != null)
															edges.put(edgeKey(xEdge, yEdge, plane, vert), new LoopFilterEdge(EDGE_NOT, lvl, vert, pels, xEdge, yEdge, plane));
													}
													// The offsets place the outputs back over pels
													// positions 1..14, 5..10 or 6..9, respectively.
													if (filtered != null) {
														for (int k = 0; k < filtered.length; k++) {
															if (vert) {
																pic.yuv[plane][yStart + line][Util.clip(xStart - 8 + k + filteredOffset, 0, planeWidth - 1)] = (short)filtered[k];
															} else {
																pic.yuv[plane][Util.clip(yStart - 8 + k + filteredOffset, 0, planeHeight - 1)][xStart + line] = (short)filtered[k];
															}
														}
													}
												}

											}
											xStart = xStart & ~7;
											yStart = yStart & ~7;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/* Filters */
	
	private int[] filter16() {
		// Each output for pel i+1 (1..14) sums 15 taps clipped to the buffer plus the centre
		// again, then rounds and divides by 16. For i = 0, pels[0] counts 7 times, pels[1] twice
		// and pels[2..8] once.
		for (int i = 0; i < 14; i++) {
			int a = 0;
			for (int j = -7; j <= 7; j++) {
				a += pels[Util.clip(i + 1 + j, 0, 15)];
			}
			int b = a + pels[i + 1];
			filtered16[i] = (b + 8) >> 4;
		}
		return(filtered16);
	}
	
	/**
	 * Outputs pels 5..10, each from 7 taps clipped to pels[4..11] plus the centre again, then
	 * rounded and divided by 8; for pel 5, pels[4] counts 3 times.
	 */
	private int[] filter8() {
		for (int i = 0; i < 6; i++) {
			int a = 0;
			for (int j = -3; j <= 3; j++) {
				a += pels[Util.clip(i + j + 5, 4, 11)];
			}
			int b = a + pels[i + 5];
			filtered8[i] = (b + 4) >> 3;
		}
		return(filtered8);
	}
	
	/**
	 * Works on p1, p0, q0 and q1 shifted to -128..127. With high edge variance (hev), the p1-q1
	 * difference feeds the correction and only p0 and q0 move.
	 */
	private int[] filter4(boolean hev) {
		int p1 = pels[6];
		int p0 = pels[7];
		int q0 = pels[8];
		int q1 = pels[9];
		
		//Normalize
		p1 -= 128;
		p0 -= 128;
		q0 -= 128;
		q1 -= 128;
		
		int a = hev ? Util.clip(p1 - q1, -128, 127) : 0;
		a = Util.clip(a + 3 * (q0 - p0), -128, 127);
		
		// Example, hev false, p0 100, q0 110: a = 30, f1 = 34>>3 = 4, f2 = 33>>3 = 4, so p0
		// becomes 104 and q0 becomes 106, and p1 rises and q1 falls by (4+1)>>1 = 2.
		int f1 = Util.clip(a + 4, -128, 127) >> 3;
		int f2 = Util.clip(a + 3, -128, 127) >> 3;
		
		filtered4[1] = Util.clip(p0 + f2, -128, 127);
		filtered4[2] = Util.clip(q0 - f1, -128, 127);
		if (!hev) {
			f1 = (f1 + 1) >> 1;
			filtered4[0] = Util.clip(p1 + f1, -128, 127);
			filtered4[3] = Util.clip(q1 - f1, -128, 127);
		} else {
			filtered4[0] = Util.clip(p1, -128, 127);
			filtered4[3] = Util.clip(q1, -128, 127);
		}
		
		for (int i = 0; i < 4; i++) {
			filtered4[i] += 128;
		}
		
		return(filtered4);
	}
	
	/**
	 * Packs x into bits 0..13, y into bits 14..27, plane into bits 28..29 and direction into bit
	 * 30; keys stay distinct while x and y are below 16384.
	 */
	public static int edgeKey(final int x, final int y, final int plane, boolean vert) {
		return(x | (y << 14) | (plane << 28) | ((vert ? 1 : 0) << 30));
	}
	
	public void clear() {
		edges.clear();
	}
}
