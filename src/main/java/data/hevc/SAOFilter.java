/*
 * Applies sample adaptive offset to a decoded picture, one CTB and colour component at a time.
 * filter walks the CTB grid, builds a table of lossless minimum-size CUs for the CTB in
 * cuLossless, fetches that CTB's offsets through getSAOOffsets and hands them to filterCTB.
 * filterCTB reads samples from pic.post_deblock and writes results into pic.yuv, so every edge
 * comparison sees unfiltered neighbours whatever the scan order. For pixels on a CTB border,
 * isPixelFilterable decides whether the neighbours an edge class needs are usable across picture,
 * slice and tile boundaries.
 */
package data.hevc;

import data.Util;

/**
 * Sample adaptive offset implementation
 *
 */
public class SAOFilter {

	private HEVCPicture pic;
	/**
	 * Scratch table of lossless flags for the CTB being filtered, indexed [row][col] in minimum-CU
	 * units. It is overwritten for each CTB and shared by all three components.
	 */
	private boolean[][] cuLossless;
	
	public SAOFilter(HEVCPicture pic) {
		this.pic = pic;
		// Example: a 64-sample CTB with 8-sample minimum CUs gives an 8 by 8 table.
		int ctbInCUs = pic.sps.CTBSize/pic.sps.minCUSize;
		cuLossless = new boolean[ctbInCUs][ctbInCUs];
	}

	/**
	 * Modifies the YUV samples. Should be called after post-deblocking data have been written to array "post_deblock"
	 */
	public void filter() {
		if (!pic.sps.sample_adaptive_offset_enabled_flag) return;
		
		int picHeightInLCU = pic.sps.picHeightInLCU;
		int picWidthInLCU = pic.sps.picWidthInLCU;
		int ctbInCUs = pic.sps.CTBSize/pic.sps.minCUSize;
		
		int lcuY, lcuX, row, col, cIdx;
		CU cu;
		
		for (lcuY = 0; lcuY < picHeightInLCU; lcuY++) {
			for (lcuX = 0; lcuX < picWidthInLCU; lcuX++) {
				// cugrid is indexed [x][y]; a null entry means there is no CU at that CTB
				// position, and the CTB is skipped.
				cu = pic.cugrid[lcuX][lcuY];
				if (cu == null) continue;
				
				//set lossless flags
				for (row = 0; row < ctbInCUs; row++) {
				for (col = 0; col < ctbInCUs; col++) {
					// lcuParts is indexed [col][row], the transpose of cuLossless. PCM blocks
					// count as lossless only when the SPS disables loop filtering for PCM.
					cuLossless[row][col] = cu.lcuParts[col][row].cu_transquant_bypass_flag || cu.lcuParts[col][row].pcm_flag && pic.sps.pcm_loop_filter_disable_flag; 
				}
				}
				
				//apply for all color components
				for (cIdx = 0; cIdx < 3; cIdx++) {
					// A null result means the slice has SAO off for both luma and chroma, or no
					// offsets were stored for this CTB.
					SAOOffsets saoOffsets = getSAOOffsets(lcuX, lcuY);
					if (saoOffsets == null) continue;
					filterCTB(cu, saoOffsets, cIdx);
				}
			}
		}
		
	}
	
	/**
	 * Get filter offsets for the CTB
	 */
	public SAOOffsets getSAOOffsets(int lcuX, int lcuY) {
		//The first CU in the CTB has the offset information for the equivalent CTB
		CU cu = pic.cugrid[lcuX][lcuY];
		if (cu == null) return null; //no CU!
		
		//return null if SAO disabled
		if (!cu.slice.slice_sao_luma_flag && !cu.slice.slice_sao_chroma_flag) {
			return null;
		}
		
		return pic.saoOffsets[lcuX][lcuY];
	}
	
	/**
	 * Does the actual filtering for the CTB.
	 */
	private void filterCTB(CU cu, SAOOffsets offsets, int cIdx) {
		int x, y;
		int idx;
		int offset;
		boolean filterable;
		boolean luma = cIdx == 0;
		int bitDepth;
		int saoType = luma ? offsets.type_luma : offsets.type_chroma;
		// Chroma coordinates are halved in both directions.
		int shift = luma ? 0 : 1;
		int x0 = cu.pix_x1 >> shift;
		int y0 = cu.pix_y1 >> shift;
		// The last column is clipped to the picture. Example: a 1000-sample-wide picture with a
		// CTB at x 960 and size 64 gives xMax = min(1000, 1024) - 1 = 999, and for chroma min(500,
		// 512) - 1 = 499.
		int xMax = Math.min(pic.sps.pic_width_in_luma_samples>>shift, x0+(cu.sps.CTBSize>>shift))  -1;
		int yMax = Math.min(pic.sps.pic_height_in_luma_samples>>shift, y0+(cu.sps.CTBSize>>shift))  -1;
		int[] bandTable = null;
		
		if (saoType == SAOOffsets.NO_OPERATION) return;
		
		bitDepth = pic.sps.getBitDepth(cIdx);
		
		//prepare band table
		if (saoType == SAOOffsets.BAND) {
			bandTable = new int[32];
			for (int i = 0; i < bandTable.length; i++) bandTable[i] = 0;
			// Addition binds before the mask, so four consecutive bands starting at bandPos
			// receive the four offsets, wrapping past 31. For example, bandPos 30 fills bands 30,
			// 31, 0 and 1, and every other band adds 0.
			bandTable[offsets.bandPos[cIdx]+0 & 0x1F] = offsets.offsets[cIdx][0];
			bandTable[offsets.bandPos[cIdx]+1 & 0x1F] = offsets.offsets[cIdx][1];
			bandTable[offsets.bandPos[cIdx]+2 & 0x1F] = offsets.offsets[cIdx][2];
			bandTable[offsets.bandPos[cIdx]+3 & 0x1F] = offsets.offsets[cIdx][3];
		}
		
		int counter = 0;
		// Converts a sample offset inside the CTB to a minimum-CU index, with chroma using one bit
		// less. Example: with 8-sample minimum CUs, luma offset 20 and chroma offset 10 both land
		// in row 2.
		int cuShift = luma ? pic.sps.log2MinCUSize : pic.sps.log2MinCUSize-1;
		
		for (y = y0; y <= yMax; y++)
		for (x = x0; x <= xMax; x++) {
			//only border pixels of the CTB need the full neighbour check
			filterable = y == y0 || y == yMax || x == x0 || x == xMax ? isPixelFilterable(x, y, cIdx) : true;
			
			// Samples in lossless CUs and unusable border pixels are not written, so they keep
			// whatever pic.yuv already holds.
			if (filterable && !cuLossless[(y-y0) >> cuShift][(x-x0) >> cuShift]) {
				if (saoType == SAOOffsets.BAND) {
					//band offset
					idx = pic.post_deblock[cIdx][y][x] >> (bitDepth - 5);
					pic.yuv[cIdx][y][x] = Util.clipBd(pic.post_deblock[cIdx][y][x] + bandTable[idx], bitDepth);
				} else {
					//edge offset
					idx = 0;
					switch (saoType) {
					case SAOOffsets.EDGE_0DEG:
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y][x+-1]);
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y][x+1]);
						break;
					case SAOOffsets.EDGE_90DEG:
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y+-1][x]);
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y+1][x]);
						break;
					case SAOOffsets.EDGE_135DEG:
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y+-1][x+-1]);
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y+1][x+1]);
						break;
					case SAOOffsets.EDGE_45DEG:
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y+-1][x+1]);
						idx += SAOFilter.this.signDiff(pic.post_deblock[cIdx][y][x], pic.post_deblock[cIdx][y+1][x+-1]);
						break;
					}

					offset = Integer.MAX_VALUE;
					// -2, -1, 1 and 2 map to offsets 0 to 3, while 0 (flat or monotonic) gets no
					// offset.
					switch (idx) {
					case -2: offset = offsets.offsets[cIdx][0]; break;
					case -1: offset = offsets.offsets[cIdx][1]; break;
					case  0: offset = 0; break;
					case  1: offset = offsets.offsets[cIdx][2]; break;
					case  2: offset = offsets.offsets[cIdx][3]; break;
					}
					// With a zero offset the output sample is not written at all.
					if (offset != 0) {
						pic.yuv[cIdx][y][x] = Util.clipBd(pic.post_deblock[cIdx][y][x] + offset, bitDepth);
					}
				}
			}
		}
	}
	
	/**
	 * Checks if the given pixel may be filtered (inside the picture, not lossless, neighbours usable)
	 * @param cIdx Color index
	 */
	public boolean isPixelFilterable(int x, int y, int cIdx) {
		if (cIdx == 0) {
			// Coordinates beyond the picture, in luma or halved chroma units, are never
			// filterable.
			if (x >= pic.sps.pic_width_in_luma_samples || y >= pic.sps.pic_height_in_luma_samples) return false;
		} else {
			if (x >= pic.sps.pic_width_in_luma_samples/2 || y >= pic.sps.pic_height_in_luma_samples/2) return false;
		}
		
		boolean acrossNb1, acrossNb2;
		int x1, y1, x2, y2, saoType;
		CU cu, cu1, cu2;
		cu = pic.findCU(x, y, cIdx>0, true);
		if (cu==null) return false; //outside picture
		if (pic.saoOffsets[cu.lcu_x][cu.lcu_y]==null) return true; //no offsets, assume filterable
		if ((cu.pcm_flag && pic.sps.pcm_loop_filter_disable_flag) | cu.cu_transquant_bypass_flag) return false; //lossless
		
		//get neighbour data
		saoType = cIdx > 0 ? pic.saoOffsets[cu.lcu_x][cu.lcu_y].type_chroma : pic.saoOffsets[cu.lcu_x][cu.lcu_y].type_luma;
		// Band offset needs no neighbours, so only the edge classes go on to the neighbour checks.
		if (saoType == SAOOffsets.BAND) return true;
		x1 = x;
		x2 = x;
		y1 = y;
		y2 = y;
		switch (saoType) {
		case SAOOffsets.EDGE_0DEG  : --x1; ++x2; break;
		case SAOOffsets.EDGE_90DEG : --y1; ++y2; break;
		case SAOOffsets.EDGE_135DEG: --x1; --y1; ++x2; ++y2; break;
		// The 45-degree class pairs the upper-right and lower-left neighbours.
		case SAOOffsets.EDGE_45DEG : ++x1; --y1; --x2; ++y2; break;
		}
		
		cu1 = pic.findCU(x1, y1, cIdx>0, false);
		cu2 = pic.findCU(x2, y2, cIdx>0, false);
		
		if (cu1 == null || cu2 == null) return false; //neighbour not available
		
		// When the neighbour's CTB comes earlier in CTB order, the current slice's flag decides;
		// otherwise the neighbour's slice flag does.
		acrossNb1 = cu1.lcuIdx < cu.lcuIdx ? cu.slice.slice_loop_filter_across_slices_enabled_flag : cu1.slice.slice_loop_filter_across_slices_enabled_flag;
		acrossNb2 = cu2.lcuIdx < cu.lcuIdx ? cu.slice.slice_loop_filter_across_slices_enabled_flag : cu2.slice.slice_loop_filter_across_slices_enabled_flag;
		
		
		if (cu.slice != cu1.slice && !acrossNb1) return false; //filtering disabled
		if (cu.slice != cu2.slice && !acrossNb2) return false; //filtering disabled
		// Crossing a tile boundary is governed by the single PPS flag, in either direction.
		if (cu.tileIdx != cu1.tileIdx && !pic.pps.loop_filter_across_tile_flag) return false; //filtering disabled
		if (cu.tileIdx != cu2.tileIdx && !pic.pps.loop_filter_across_tile_flag) return false; //filtering disabled
		
		return true;
	}

	/**
	 * Returns -1 if a < b, 0 if a == b and 1 if a > b
	 */
	private int signDiff(short a, short b) {
		// The arguments are samples taken from post_deblock.
		if (a == b) return 0;
		if (a > b) return 1;
		return -1;
	}
}
