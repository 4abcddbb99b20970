/*
 * Decodes one square transform block of VP9 residual coefficients from a bool decoder and rebuilds
 * its pixel residuals. The constructor registers the block in its parent Block's txParts grid and
 * fixes DCT or ADST for each direction. parse then picks the scan order and probability tables
 * from size, plane and intra flag. It walks the token tree position by position with contexts
 * taken from neighbours and earlier levels, stores signed levels in coeffs and bumps the picture's
 * symbol counters. iQiT, which must run after parse, scales the levels by the block's quantizer,
 * runs a row pass and then a column pass of the matching 1-D inverse transform, and writes rounded
 * residuals into the picture.
 */
package data.vp9;

import data.RangeValueInfo;
import data.SyntaxElementList;
import data.Util;

import java.io.IOException;
import java.text.ParseException;

/**
 * Holds one transform block's parse state and results. As a SyntaxElementList it appends each
 * decoded flag or value through addSE, with the range state from bd.getRVInfo() and a label
 * carrying the scan position. Java evaluates arguments left to right, so that range state is taken
 * before the read it describes.
 */
public class TxBlock extends SyntaxElementList {
	/**
	 * Fixed-point cosine multipliers for the inverse DCT and ADST stages. Each product, or sum of
	 * products, is brought back to coefficient scale by round14, which adds 8192 and shifts right
	 * by 14.
	 */
	private final static int cospi_1_64 = 16364;
	private final static int cospi_2_64 = 16305;
	private final static int cospi_3_64 = 16207;
	private final static int cospi_4_64 = 16069;
	private final static int cospi_5_64 = 15893;
	private final static int cospi_6_64 = 15679;
	private final static int cospi_7_64 = 15426;
	private final static int cospi_8_64 = 15137;
	private final static int cospi_9_64 = 14811;
	private final static int cospi_10_64 = 14449;
	private final static int cospi_11_64 =14053;
	private final static int cospi_12_64 = 13623;
	private final static int cospi_13_64 = 13160;
	private final static int cospi_14_64 = 12665;
	private final static int cospi_15_64 = 12140;
	private final static int cospi_16_64 = 11585;
	private final static int cospi_17_64 = 11003;
	private final static int cospi_18_64 = 10394;
	private final static int cospi_19_64 = 9760;
	private final static int cospi_20_64 = 9102;
	private final static int cospi_21_64 = 8423;
	private final static int cospi_22_64 = 7723;
	private final static int cospi_23_64 = 7005;
	private final static int cospi_24_64 = 6270;
	private final static int cospi_25_64 = 5520;
	private final static int cospi_26_64 = 4756;
	private final static int cospi_27_64 = 3981;
	private final static int cospi_28_64 = 3196;
	private final static int cospi_29_64 = 2404;
	private final static int cospi_30_64 = 1606;
	private final static int cospi_31_64 = 804;

	/**
	 * Multipliers used only by iadst4_1d; its results are likewise reduced by round14.
	 */
	private final static int sinpi_1_9 = 5283;
	private final static int sinpi_2_9 = 9929;
	private final static int sinpi_3_9 = 13377;
	private final static int sinpi_4_9 = 15212;
	
	/**
	 * Parent block: supplies quantizer scales, prediction modes, intra flag, tile index and the
	 * picture whose probabilities and counters parse uses.
	 */
	public final Block block;
	/**
	 * Edge length in pixels; parse treats every size other than 32, 16 and 8 as 4x4.
	 */
	public final int size;
	/**
	 * Plane index; 0 selects the luma tables and scales, and any value above 0 selects the chroma
	 * set and the chroma subsampling in iQiT.
	 */
	public final int component;
	/**
	 * Fixed at construction; true makes the column pass (adstVert) or row pass (adstHoriz) use the
	 * ADST instead of the DCT. Exactly one of the two being true also switches parse to a row or
	 * column scan.
	 */
	public final boolean adstVert;
	public final boolean adstHoriz;
	/**
	 * Set by parse once any nonzero level is stored; later blocks read it to form their first
	 * context.
	 */
	public boolean hasCoeffs;
	/**
	 * Chosen in parse; entry i is the raster index row*size+col of the i-th coded position, so
	 * iQiT depends on parse having run.
	 */
	public int[] scan;
	/**
	 * Scan index of the last position handled: the position where the end flag stopped the walk,
	 * or size*size-1 when every position was coded. iQiT dequantizes positions 0..endPos.
	 */
	public int endPos = 0;
	/**
	 * Signed levels before dequantization, indexed [row][column].
	 */
	public final short[][] coeffs;
	/**
	 * Dequantized values in scan order, length endPos+1, filled by iQiT.
	 */
	public short[] dquant;

	/**
	 * Top-left pixel of the block within its plane; parse uses it to find neighbours and iQiT to
	 * place residuals.
	 */
	public final int px,py;

	// debug, statistics
	public int bits = 0;
	/**
	 * bits is the change in reader bit position across parse, and bools the change in the
	 * decoder's bool count.
	 */
	public int bools = 0;

	// scratch buffers for the two transform passes, shared by all blocks
	private static int[][] temp = new int[32][32];
	/**
	 * temp receives each 1-D pass, and transposed holds the row-pass result flipped so the column
	 * pass can reuse the row routines. Both are static, so one iQiT call must finish before
	 * another begins.
	 */
	private static int[][] transposed = new int[32][32];

	/**
	 * Registers this block in every 4x4 unit it covers in block.txParts and fixes the transform
	 * type. Example: luma at px=40, py=8 with size 8 gives bx=10 and by=2, and fills units x
	 * 10..11, y 2..3.
	 */
	public TxBlock(Block block, int px, int py, int size, int component) {

		super(true);
		this.block = block;
		this.component = component;
		this.px = px;
		this.py = py;
		this.size = size;
		this.coeffs = new short[size][size];

		// The 4-pixel unit index is wrapped to 0..15 for luma and 0..7 for chroma, the range used
		// to index txParts.
		int bx = (px >> 2) & (component>0 ? 7 : 15);
		int by = (py >> 2) & (component>0 ? 7 : 15);
		for (int y=by; y < (by + (size >> 2)); ++y)
			for (int x=bx; x < (bx + (size >> 2)); ++x)
				block.txParts[component][y][x] = this;

		int mode = block.mode;
		// For luma in a block whose height+width is 16 and whose partMode is nonzero, the mode
		// comes from subModes by quadrant, ((py>>2)&1)*2+((px>>2)&1). So px=4, py=0 picks entry 1,
		// and px=4, py=4 picks entry 3.
		if (component == 0 && (block.height + block.width == 16) && block.partMode != 0) {
			mode = block.subModes[((py >> 2) & 1) * 2 + ((px >> 2) & 1)];
		} 
		
		// the intra prediction mode selects DCT or ADST for each direction
		if (component > 0 || block.pic.header.lossless || size == 32 || !block.intra) {
			// Chroma planes, lossless pictures, 32x32 blocks and inter blocks take the DCT in both
			// directions.
			adstVert = false;
			adstHoriz = false;
		} else {
			// Modes 1, 5 and 8 give vertical ADST only, modes 2, 6 and 7 horizontal only, modes 4
			// and 9 both, and any other mode neither.
			if (mode == 1 || mode == 5 || mode == 8) {
				adstVert = true;
				adstHoriz = false;
			} else if (mode == 2 || mode == 6 || mode == 7) {
				adstVert = false;
				adstHoriz = true;
			} else if (mode == 9 || mode == 4) {
				adstVert = true;
				adstHoriz = true;
			} else {
				adstVert = false;
				adstHoriz = false;
			}
		}
	}

	/**
	 * Decodes this block's coefficient tokens from bd, filling coeffs, scan, endPos and hasCoeffs
	 * and updating block.pic.counts. Blocks above and to the left count toward the first context
	 * only through their hasCoeffs, so they must be parsed before this one for their coefficients
	 * to count.
	 */
	public void parse(BoolDecoder bd) throws IOException, ParseException {
		// Start markers for the bits and bools statistics computed at the end.
		int firstPos = bd.reader.getBitPosition();
		int firstBools = bd.getBools();
		// transform size index: 0 = 4x4, 1 = 8x8, 2 = 16x16, 3 = 32x32
		int txSize = 0; 
		// band and ctx are declared outside the loop so that the end-of-block count after it uses
		// the values of the stopping position.
		int band = -1;
		int ctx = -1;
		boolean more = true;
		int value = 0;
		// coefBandTransl maps early scan positions to a band. probCoef is indexed
		// [band][ctx][node] and comes from the size's table, chosen by plane type (0 luma, 1
		// chroma) and reference type (0 intra, 1 inter).
		final int[] coefBandTransl;
		final int[][][] probCoef;
		if (size == 32) {
			txSize = 3;
			scan = VP9Constants.default_scan_32x32;
			coefBandTransl = VP9Constants.coefband_trans_8x8plus;
			probCoef = block.pic.probs.coef_probs_32x32[component > 0 ? 1 : 0][block.intra ? 0 : 1];
		} else if (size == 16) {
			txSize = 2;
			// Exactly one ADST direction switches to a directional scan: horizontal ADST alone
			// takes the column scan and vertical alone the row scan. Both or neither keep the
			// default scan.
			if (adstVert != adstHoriz) {
				if (adstHoriz)
					scan = VP9Constants.col_scan_16x16;
				else
					scan = VP9Constants.row_scan_16x16;
			} else {
				scan = VP9Constants.default_scan_16x16;
			}
			coefBandTransl = VP9Constants.coefband_trans_8x8plus;
			probCoef = block.pic.probs.coef_probs_16x16[component > 0 ? 1 : 0][block.intra ? 0 : 1];
		} else if (size == 8) {
			txSize = 1;
			if (adstVert != adstHoriz) {
				if (adstHoriz)
					scan = VP9Constants.col_scan_8x8;
				else
					scan = VP9Constants.row_scan_8x8;
			} else {
				scan = VP9Constants.default_scan_8x8;
			}
			coefBandTransl = VP9Constants.coefband_trans_8x8plus;
			probCoef = block.pic.probs.coef_probs_8x8[component > 0 ? 1 : 0][block.intra ? 0 : 1];
		} else {
			// Reached for every size other than 32, 16 and 8, which leaves txSize at 0.
			if (adstVert != adstHoriz) {
				if (adstHoriz)
					scan = VP9Constants.col_scan_4x4;
				else
					scan = VP9Constants.row_scan_4x4;
			} else {
				scan = VP9Constants.default_scan_4x4;
			}
			coefBandTransl = VP9Constants.coefband_trans_4x4;
			probCoef = block.pic.probs.coef_probs_4x4[component > 0 ? 1 : 0][block.intra ? 0 : 1];
		}

		// lastNonZero starts true, so the end-of-block flag is read at position 0. After a zero
		// token it is false, and the next position skips that flag.
		boolean lastNonZero = true;
		int pos = 0;
		boolean neighbor_left = false;
		boolean neighbor_up = false;

		// The first context counts how many of the two sides have a neighbour with coefficients.
		// Any 4x4 unit along the row above counts; along the column to the left, only a block in
		// the same tile counts. A null lookup counts as no coefficients.
		for (int u=0; u<size; u+=4)
		{
			TxBlock txb = block.pic.getTxBlock(px + u, py - 1, component);
			if (txb != null && txb.hasCoeffs) {
				neighbor_up = true;
				break;
			}
		}
		
		for (int u=0; u<size; u+=4)
		{
			TxBlock txb = block.pic.getTxBlock(px - 1, py + u, component);
			if (txb != null && txb.hasCoeffs) {
				if (txb.block.tileIdx == block.tileIdx) {
					neighbor_left = true;
					break;
				}
			}
		}
		// Example: coefficients above and none to the left give ctx 1.
		ctx = (neighbor_left ? 1 : 0) + (neighbor_up ? 1 : 0);
		while (true) {
			// Splits the raster index into column and row; for size 8, scan entry 19 is row 2,
			// column 3.
			int c = scan[pos] % size;
			int r = scan[pos] / size;
			// Positions beyond 21 share band 5; earlier positions take their band from the table.
			band = (pos > 21) ? 5 : coefBandTransl[pos];

			// token stays 2 for levels above 1, becomes 1 for a level of exactly 1 and 0 for a
			// zero, matching the coeff_counts slots. Slot 3 is reserved for end of block.
			int token = 2;
			// After position 0 the context comes from levels already decoded. In column 0, or for
			// horizontal-only ADST in any row past the first, it uses the level above. Otherwise,
			// in row 0, or for vertical-only ADST in any column past the first, it uses the level
			// to the left. Otherwise it is the rounded mean of both, so contexts 3 and 1 give
			// (3+1+1)>>1 = 2.
			if (pos > 0)
			{
				if (c==0 || (adstHoriz && !adstVert && r>0))
				{
					ctx = TxBlock.getCtxFromCoeff(coeffs[r - 1][c]);
				}
				else if (r==0 || (adstVert && !adstHoriz && c>0))
				{
					ctx = TxBlock.getCtxFromCoeff(coeffs[r][c - 1]);
				}
				else
				{
					ctx  = TxBlock.getCtxFromCoeff(coeffs[r - 1][c]);
					ctx += TxBlock.getCtxFromCoeff(coeffs[r][c - 1]);
					ctx  = (ctx + 1) >> 1;
				}
			}

			// read more
			if (lastNonZero) {
				// eob_branch_count counts each end-of-block decision. A false flag ends the block
				// with endPos at the current position, which then holds no level.
				block.pic.counts.eob_branch_count[txSize][component>0 ? 1 : 0][block.intra ? 0 : 1][band][ctx]++;
				addSE(bd.getRVInfo(), more = bd.readFlag(probCoef[band][ctx][0]), "more coeffs ["+pos+"]");
				if (!more) {
					endPos = pos;
					break;
				}
			}

			// read last non zero
			addSE(bd.getRVInfo(), lastNonZero = bd.readFlag(probCoef[band][ctx][1]), "non-zero coeff ["+pos+"]");
			// Node 1 decides zero versus nonzero. A nonzero level then descends the tree through
			// nodes 2 to 10, each read with this position's band and context.
			if (lastNonZero) {
				// read category
				boolean large;
				addSE(bd.getRVInfo(), large = bd.readFlag(probCoef[band][ctx][2]), "coeff > 1 ["+pos+"]");
				// Levels 2, 3 and 4 come from nodes 4 and 5. Larger levels fall into categories,
				// each a fixed base plus extra bits read most significant first with fixed
				// probabilities: 5 to 6, 7 to 10, 11 to 18, 19 to 34, 35 to 66, and 67 upward.
				if (large) {
					boolean category_hi;
					addSE(bd.getRVInfo(), category_hi = bd.readFlag(probCoef[band][ctx][3]), "high val ["+pos+"]");
					if (!category_hi) {
						boolean greater2;
						addSE(bd.getRVInfo(), greater2 = bd.readFlag(probCoef[band][ctx][4]), "coeff > 2 ["+pos+"]");
						if (greater2) {
							boolean greater3;
							addSE(bd.getRVInfo(), greater3 = bd.readFlag(probCoef[band][ctx][5]), "coeff > 3 ["+pos+"]");
							if (greater3)
								value = 4;
							else
								value = 3;
						} else {
							value = 2;
						}
					} else {
						boolean category2;
						addSE(bd.getRVInfo(), category2 = bd.readFlag(probCoef[band][ctx][6]), "category > 2 ["+pos+"]");
						if (category2) {
							boolean category4;
							addSE(bd.getRVInfo(), category4 = bd.readFlag(probCoef[band][ctx][8]), "category > 4 ["+pos+"]");
							if (category4) {
								boolean category6;
								addSE(bd.getRVInfo(), category6 = bd.readFlag(probCoef[band][ctx][10]), "category 6 ["+pos+"]");
								if (category6) {
									value = 0;
									RangeValueInfo rv = bd.getRVInfo();
									// Fourteen extra bits are shifted in from the right. The raw
									// remainder is recorded before the base is added, so a
									// remainder of 5 stores level 72.
									for (int b=0; b<14; ++b)
										value = bd.readBit(VP9Constants.cat6_prob[b]) | (value << 1) ;
									addSE(rv, value, "category 6 remainder["+pos+"]");
									value += 67;
								} else {
									// Example: extra bits 1, 0, 0, 1, 1 give 35+16+2+1 = 54.
									value = 35;
									int bit4;
									addSE(bd.getRVInfo(), bit4 = bd.readBit(180), "category 5 adjust 4 ["+pos+"]");
									value += bit4 << 4;
									int bit3;
									addSE(bd.getRVInfo(), bit3 = bd.readBit(157), "category 5 adjust 3 ["+pos+"]");
									value += bit3 << 3;
									int bit2;
									addSE(bd.getRVInfo(), bit2 = bd.readBit(141), "category 5 adjust 2 ["+pos+"]");
									value += bit2 << 2;
									int bit1;
									addSE(bd.getRVInfo(), bit1 = bd.readBit(134), "category 5 adjust 1 ["+pos+"]");
									value += bit1 << 1;
									int bit0;
									addSE(bd.getRVInfo(), bit0 = bd.readBit(130), "category 5 adjust 0 ["+pos+"]");
									value += bit0;
								}
							} else {
								boolean category3;
								addSE(bd.getRVInfo(), category3 = bd.readFlag(probCoef[band][ctx][9]), "category 4 ["+pos+"]");
								if (category3) {
									value = 19;
									int bit3;
									addSE(bd.getRVInfo(), bit3 = bd.readBit(176), "category 4 adjust 3 ["+pos+"]");
									value += bit3 << 3;
									int bit2;
									addSE(bd.getRVInfo(), bit2 = bd.readBit(155), "category 4 adjust 2 ["+pos+"]");
									value += bit2 << 2;
									int bit1;
									addSE(bd.getRVInfo(), bit1 = bd.readBit(140), "category 4 adjust 1 ["+pos+"]");
									value += bit1 << 1;
									int bit0;
									addSE(bd.getRVInfo(), bit0 = bd.readBit(135), "category 4 adjust 0 ["+pos+"]");
									value += bit0;
								} else {
									value = 11;
									int bit2;
									addSE(bd.getRVInfo(), bit2 = bd.readBit(173), "category 3 adjust 2 ["+pos+"]");
									value += bit2 << 2;
									int bit1;
									addSE(bd.getRVInfo(), bit1 = bd.readBit(148), "category 3 adjust 1 ["+pos+"]");
									value += bit1 << 1;
									int bit0;
									addSE(bd.getRVInfo(), bit0 = bd.readBit(140), "category 3 adjust 0 ["+pos+"]");
									value += bit0;
								}
							}
						} else {
							boolean category1;
							addSE(bd.getRVInfo(), category1 = bd.readFlag(probCoef[band][ctx][7]), "category 2 ["+pos+"]");
							if (category1) {
								value = 7;
								int bit1;
								addSE(bd.getRVInfo(), bit1 = bd.readBit(165), "category 2 adjust 1 ["+pos+"]");
								value += bit1 << 1;
								int bit0;
								addSE(bd.getRVInfo(), bit0 = bd.readBit(145), "category 2 adjust 0 ["+pos+"]");
								value += bit0;
							} else {
								boolean category0;
								// This flag uses a fixed probability rather than probCoef.
								addSE(bd.getRVInfo(), category0 = bd.readFlag(159), "category 1 adjust ["+pos+"]");
								if (category0)
									value = 6;
								else
									value = 5;
							}
						}
					}
				} else {

					// A false node 2 means a level of exactly 1, counted as token 1.
					value = 1;
					token = 1;
				}

				boolean sign;
				// The sign is read with the no-argument readFlag, and the signed level is stored
				// as a short at its raster position.
				addSE(bd.getRVInfo(), sign = bd.readFlag(), "sign["+pos+"]");
				coeffs[r][c] = (short) (sign ? -value : value);
				hasCoeffs = true;
			} else {
				token = 0;
			}

			// Counts the token for this position. The walk also ends after the last raster
			// position with endPos = size*size-1, and that case records no end-of-block token.
			block.pic.counts.coeff_counts[txSize][component>0 ? 1 : 0][block.intra ? 0 : 1][band][ctx][token]++;
			if (++pos == size * size) {
				endPos = pos - 1;
				break;
			}
		}
	
		// end of block token
		if (pos < size * size) {
			// Only a walk stopped by the end flag gets here. Its end-of-block token goes into slot
			// 3 with the band and context of that position, whose own token count was skipped by
			// the break.
			block.pic.counts.coeff_counts[txSize][component>0 ? 1 : 0][block.intra ? 0 : 1][band][ctx][3]++;
		}
	
		bits = bd.reader.getBitPosition() - firstPos;
		bools = bd.getBools() - firstBools;
	}
	
	/**
	 * Maps a decoded level to a neighbour context by magnitude. 0, 1 and 2 map to themselves, 3 to
	 * 4 map to 3, 5 to 10 map to 4, and 11 or more map to 5; for example -7 gives 4.
	 */
	public static int getCtxFromCoeff(int coeff) {
		int mod = Math.abs(coeff);
		int ctx = 5;
		if (mod < 3)
			ctx = mod;
		else if (mod < 5)
			ctx = 3;
		else if (mod < 11)
			ctx = 4;
		return ctx;
	}

	/**
	 * Names the horizontal transform first, so horizontal ADST with vertical DCT yields
	 * "ADST_DCT".
	 */
	public String getTypeName() {
		return (adstHoriz ? "ADST" : "DCT") + "_" + (adstVert ? "ADST" : "DCT");
	}
	
	/**
	 * Rebuilds the residual from coeffs and writes it to pic.res, and offset by 128 to
	 * pic.residualImg. It needs scan and endPos from parse.
	 */
	public void iQiT(VP9Picture pic) {

		dquant = new short[endPos + 1];
		// DC and AC use separate scales for luma or chroma. Each product is divided by shift (2
		// for 32x32, else 1), truncating toward zero, and passed through Util.clip16. Example:
		// level -3, AC scale 41, size 32 gives -123/2 = -61.
		int shift = size == 32 ? 2 : 1;
		int dquant_dc = component > 0 ? block.quantScaleDCChroma : block.quantScaleDCLuma;
		int dquant_ac = component > 0 ? block.quantScaleACChroma : block.quantScaleACLuma;
		// Position 0 is read directly as coeffs[0][0] with the DC scale; positions 1..endPos
		// follow scan with the AC scale.
		dquant[0] = Util.clip16((coeffs[0][0] *dquant_dc) / shift);
		for (int i = 1; i<= endPos; ++i) {
			int c = scan[i]%size;
			int r = scan[i]/size;
			dquant[i] = Util.clip16((coeffs[r][c] * dquant_ac) / shift);
		}

		// Scatters the dequantized values back to raster order in a fresh matrix, so positions
		// past endPos stay zero. Lossless pictures shift each value right by 2 first.
		int [][] coeff = new int[size][size];
		int lossless_shift = pic.header.lossless ? 2 : 0;
		for (int i = 0; i<= endPos; ++i)
			coeff[scan[i] / size][scan[i] % size] = dquant[i] >> lossless_shift;

		// Final right shift per size: 4 for 4x4, 5 for 8x8, and 6 for 16x16 and 32x32. It is
		// applied with rounding, and only for non-lossless pictures.
		int shift_res = -1;
		switch (size) {
		case 4: shift_res = 4; break;
		case 8: shift_res = 5; break;
		case 16: shift_res = 6; break;
		case 32: shift_res = 6; break;
		}

		// Row pass: each row k of coeff goes through the horizontal transform into temp[k]. 4x4
		// lossless uses the Walsh routine, and 32x32 always uses the DCT.
		for (int k=0; k<size; ++k)
			switch (size) {
				case 4:
					if (pic.header.lossless)
						iwalsh4x4_1d(coeff[k], temp[k]);
					else if (adstHoriz)
						iadst4_1d(coeff[k], temp[k]);
					else
						idct4_1d(coeff[k], temp[k]);
					break;
				case 8:
					if (adstHoriz)
						iadst8_1d(coeff[k], temp[k]);
					else
						idct8_1d(coeff[k], temp[k]);
					break;
				case 16:
					if (adstHoriz)
						iadst16_1d(coeff[k], temp[k]);
					else
						idct16_1d(coeff[k], temp[k]);
					break;
				case 32: idct32_1d(coeff[k], temp[k]);
			}

			// Runs once after all rows and flips temp, so that transposed[k] is column k of the
			// row-pass output.
			for (int i=0; i<size; ++i)
				for (int j=0; j<size; ++j)
					transposed[j][i] = temp[i][j];

			// Pixels at or beyond the plane's decoded size are skipped; for chroma the width and
			// height are divided by the subsampling factors.
			int maxx = pic.header.decodeWidth / (component>0 ? pic.header.subChromaX : 1);
			int maxy = pic.header.decodeHeight / (component>0 ? pic.header.subChromaY : 1);

			// now do vertical
			for (int k=0; k<size; ++k) 
			{
				// Column pass: transposed[k] (column k) is transformed into temp[k], whose entry l
				// is the residual at row l, column k. That is why it lands at pic.res[py+l][px+k].
				switch (size) {
				case 4: 
					if (pic.header.lossless)
						iwalsh4x4_1d(transposed[k], temp[k]);
					else if (adstVert)
						iadst4_1d(transposed[k], temp[k]);
					else
						idct4_1d(transposed[k], temp[k]);
					
					break;
				case 8:
						if (adstVert)
							iadst8_1d(transposed[k], temp[k]);
						else
							idct8_1d(transposed[k], temp[k]);
					break;
				case 16:
					if (adstVert)
						iadst16_1d(transposed[k], temp[k]);
					else 
						idct16_1d(transposed[k], temp[k]);
					break;
				case 32: idct32_1d(transposed[k], temp[k]);
				}

				for (int l=0; l<size; ++l) {
					if ((px + k) >= maxx)
						continue;
					if ((py + l) >= maxy)
						continue;
					short final_res;
					// Non-lossless output is rounded, so for 8x8 a value of 100 becomes
					// (100+16)>>5 = 3. Both paths go through Util.clipBdSigned with 8.
					if (pic.header.lossless)
						final_res = Util.clipBdSigned(temp[k][l], 8);
					else
						final_res = Util.clipBdSigned((temp[k][l] + (1 << (shift_res-1))) >> (shift_res), 8);
					pic.res[component][py + l][px + k] = final_res;
					// residualImg takes the residual plus 128, passed to Util.clipBd with 8.
					pic.residualImg[component][py + l][px + k] = Util.clipBd(final_res + 128, 8);
				}
			}
	}

	///////////////////
	
	private void iwalsh4x4_1d(int[] input, int[] output) {
		// Uses integer lifting steps only, with no multiplies or rounding. Input [4,0,0,0] gives
		// e1=2 and output [2,2,2,2]. Every input is read before any output is written.
		int a1 = input[0];
		int c1 = input[1];
		int d1 = input[2];
		int b1 = input[3];
		a1 += c1;
		d1 -= b1;
		int e1 = (a1 - d1) >> 1;
		int b2 = e1 - b1;
		int c2 = e1 - c1;
		int a2 = a1 - b2;
		int d2 = d1 + c2;
		output[0] = a2;
		output[1] = b2;
		output[2] = c2;
		output[3] = d2;
	}

	/**
	 * Adds 8192 and shifts right 14 with an arithmetic shift, so halves round upward; 64*11585 =
	 * 741440 becomes 45.
	 */
	private int round14(int input) {
		return (input + (1 << (14 - 1))) >> 14;
	}

	/**
	 * 32-point inverse DCT in butterfly stages on two 32-entry arrays allocated per call. Stage 1
	 * reorders the even inputs and rotates the odd input pairs. Later stages alternate
	 * sum/difference steps with cosine rotations, each rotation rounded by round14.
	 */
	private void idct32_1d(int[] input, int[] output) {
		int[] step1 = new int[32];
		int[] step2 = new int[32];
		// stage 1
		step1[0] = input[0];
		// step1[i] for i below 16 takes the input at the 5-bit reversal of i, e.g. step1[1] from
		// input 16 and step1[8] from input 2.
		step1[1] = input[16];
		step1[2] = input[8];
		step1[3] = input[24];
		step1[4] = input[4];
		step1[5] = input[20];
		step1[6] = input[12];
		step1[7] = input[28];
		step1[8] = input[2];
		step1[9] = input[18];
		step1[10] = input[10];
		step1[11] = input[26];
		step1[12] = input[6];
		step1[13] = input[22];
		step1[14] = input[14];
		step1[15] = input[30];

		// Each odd input pair is rotated: temp1 and temp2 are the two cross products, and round14
		// returns them to coefficient scale.
		int temp1 = input[1] * cospi_31_64 - input[31] * cospi_1_64;
		int temp2 = input[1] * cospi_1_64 + input[31] * cospi_31_64;
		step1[16] = round14(temp1);
		step1[31] = round14(temp2);

		temp1 = input[17] * cospi_15_64 - input[15] * cospi_17_64;
		temp2 = input[17] * cospi_17_64 + input[15] * cospi_15_64;
		step1[17] = round14(temp1);
		step1[30] = round14(temp2);

		temp1 = input[9] * cospi_23_64 - input[23] * cospi_9_64;
		temp2 = input[9] * cospi_9_64 + input[23] * cospi_23_64;
		step1[18] = round14(temp1);
		step1[29] = round14(temp2);

		temp1 = input[25] * cospi_7_64 - input[7] * cospi_25_64;
		temp2 = input[25] * cospi_25_64 + input[7] * cospi_7_64;
		step1[19] = round14(temp1);
		step1[28] = round14(temp2);

		temp1 = input[5] * cospi_27_64 - input[27] * cospi_5_64;
		temp2 = input[5] * cospi_5_64 + input[27] * cospi_27_64;
		step1[20] = round14(temp1);
		step1[27] = round14(temp2);

		temp1 = input[21] * cospi_11_64 - input[11] * cospi_21_64;
		temp2 = input[21] * cospi_21_64 + input[11] * cospi_11_64;
		step1[21] = round14(temp1);
		step1[26] = round14(temp2);

		temp1 = input[13] * cospi_19_64 - input[19] * cospi_13_64;
		temp2 = input[13] * cospi_13_64 + input[19] * cospi_19_64;
		step1[22] = round14(temp1);
		step1[25] = round14(temp2);

		temp1 = input[29] * cospi_3_64 - input[3] * cospi_29_64;
		temp2 = input[29] * cospi_29_64 + input[3] * cospi_3_64;
		step1[23] = round14(temp1);
		step1[24] = round14(temp2);

		// stage 2

		step2[0] = step1[0];
		step2[1] = step1[1];
		step2[2] = step1[2];
		step2[3] = step1[3];
		step2[4] = step1[4];
		step2[5] = step1[5];
		step2[6] = step1[6];
		step2[7] = step1[7];

		temp1 = step1[8] * cospi_30_64 - step1[15] * cospi_2_64;
		temp2 = step1[8] * cospi_2_64 + step1[15] * cospi_30_64;
		step2[8] = round14(temp1);
		step2[15] = round14(temp2);

		temp1 = step1[9] * cospi_14_64 - step1[14] * cospi_18_64;
		temp2 = step1[9] * cospi_18_64 + step1[14] * cospi_14_64;
		step2[9] = round14(temp1);
		step2[14] = round14(temp2);

		temp1 = step1[10] * cospi_22_64 - step1[13] * cospi_10_64;
		temp2 = step1[10] * cospi_10_64 + step1[13] * cospi_22_64;
		step2[10] = round14(temp1);
		step2[13] = round14(temp2);

		temp1 = step1[11] * cospi_6_64 - step1[12] * cospi_26_64;
		temp2 = step1[11] * cospi_26_64 + step1[12] * cospi_6_64;
		step2[11] = round14(temp1);
		step2[12] = round14(temp2);

		// Plain sum/difference butterflies; integer adds need no rounding.
		step2[16] = step1[16] + step1[17];
		step2[17] = step1[16] - step1[17];
		step2[18] = -step1[18] + step1[19];
		step2[19] = step1[18] + step1[19];
		step2[20] = step1[20] + step1[21];
		step2[21] = step1[20] - step1[21];
		step2[22] = -step1[22] + step1[23];
		step2[23] = step1[22] + step1[23];
		step2[24] = step1[24] + step1[25];
		step2[25] = step1[24] - step1[25];
		step2[26] = -step1[26] + step1[27];
		step2[27] = step1[26] + step1[27];
		step2[28] = step1[28] + step1[29];
		step2[29] = step1[28] - step1[29];
		step2[30] = -step1[30] + step1[31];
		step2[31] = step1[30] + step1[31];

		// stage 3
		step1[0] = step2[0];
		step1[1] = step2[1];
		step1[2] = step2[2];
		step1[3] = step2[3];

		temp1 = step2[4] * cospi_28_64 - step2[7] * cospi_4_64;
		temp2 = step2[4] * cospi_4_64 + step2[7] * cospi_28_64;
		step1[4] = round14(temp1);
		step1[7] = round14(temp2);
		temp1 = step2[5] * cospi_12_64 - step2[6] * cospi_20_64;
		temp2 = step2[5] * cospi_20_64 + step2[6] * cospi_12_64;
		step1[5] = round14(temp1);
		step1[6] = round14(temp2);

		step1[8] = step2[8] + step2[9];
		step1[9] = step2[8] - step2[9];
		step1[10] = -step2[10] + step2[11];
		step1[11] = step2[10] + step2[11];
		step1[12] = step2[12] + step2[13];
		step1[13] = step2[12] - step2[13];
		step1[14] = -step2[14] + step2[15];
		step1[15] = step2[14] + step2[15];

		step1[16] = step2[16];
		step1[31] = step2[31];
		temp1 = -step2[17] * cospi_4_64 + step2[30] * cospi_28_64;
		temp2 = step2[17] * cospi_28_64 + step2[30] * cospi_4_64;
		step1[17] = round14(temp1);
		step1[30] = round14(temp2);
		temp1 = -step2[18] * cospi_28_64 - step2[29] * cospi_4_64;
		temp2 = -step2[18] * cospi_4_64 + step2[29] * cospi_28_64;
		step1[18] = round14(temp1);
		step1[29] = round14(temp2);
		step1[19] = step2[19];
		step1[20] = step2[20];
		temp1 = -step2[21] * cospi_20_64 + step2[26] * cospi_12_64;
		temp2 = step2[21] * cospi_12_64 + step2[26] * cospi_20_64;
		step1[21] = round14(temp1);
		step1[26] = round14(temp2);
		temp1 = -step2[22] * cospi_12_64 - step2[25] * cospi_20_64;
		temp2 = -step2[22] * cospi_20_64 + step2[25] * cospi_12_64;
		step1[22] = round14(temp1);
		step1[25] = round14(temp2);
		step1[23] = step2[23];
		step1[24] = step2[24];
		step1[27] = step2[27];
		step1[28] = step2[28];

		// stage 4
		temp1 = (step1[0] + step1[1]) * cospi_16_64;
		temp2 = (step1[0] - step1[1]) * cospi_16_64;
		// DC path: for input[0]=64 with every other input zero, step2[0] and step2[1] both become
		// 45, and all 32 outputs end up 45.
		step2[0] = round14(temp1);
		step2[1] = round14(temp2);
		temp1 = step1[2] * cospi_24_64 - step1[3] * cospi_8_64;
		temp2 = step1[2] * cospi_8_64 + step1[3] * cospi_24_64;
		step2[2] = round14(temp1);
		step2[3] = round14(temp2);
		step2[4] = step1[4] + step1[5];
		step2[5] = step1[4] - step1[5];
		step2[6] = -step1[6] + step1[7];
		step2[7] = step1[6] + step1[7];

		step2[8] = step1[8];
		step2[15] = step1[15];
		temp1 = -step1[9] * cospi_8_64 + step1[14] * cospi_24_64;
		temp2 = step1[9] * cospi_24_64 + step1[14] * cospi_8_64;
		step2[9] = round14(temp1);
		step2[14] = round14(temp2);
		temp1 = -step1[10] * cospi_24_64 - step1[13] * cospi_8_64;
		temp2 = -step1[10] * cospi_8_64 + step1[13] * cospi_24_64;
		step2[10] = round14(temp1);
		step2[13] = round14(temp2);
		step2[11] = step1[11];
		step2[12] = step1[12];

		step2[16] = step1[16] + step1[19];
		step2[17] = step1[17] + step1[18];
		step2[18] = step1[17] - step1[18];
		step2[19] = step1[16] - step1[19];
		step2[20] = -step1[20] + step1[23];
		step2[21] = -step1[21] + step1[22];
		step2[22] = step1[21] + step1[22];
		step2[23] = step1[20] + step1[23];

		step2[24] = step1[24] + step1[27];
		step2[25] = step1[25] + step1[26];
		step2[26] = step1[25] - step1[26];
		step2[27] = step1[24] - step1[27];
		step2[28] = -step1[28] + step1[31];
		step2[29] = -step1[29] + step1[30];
		step2[30] = step1[29] + step1[30];
		step2[31] = step1[28] + step1[31];

		// stage 5
		step1[0] = step2[0] + step2[3];
		step1[1] = step2[1] + step2[2];
		step1[2] = step2[1] - step2[2];
		step1[3] = step2[0] - step2[3];
		step1[4] = step2[4];
		temp1 = (step2[6] - step2[5]) * cospi_16_64;
		temp2 = (step2[5] + step2[6]) * cospi_16_64;
		step1[5] = round14(temp1);
		step1[6] = round14(temp2);
		step1[7] = step2[7];

		step1[8] = step2[8] + step2[11];
		step1[9] = step2[9] + step2[10];
		step1[10] = step2[9] - step2[10];
		step1[11] = step2[8] - step2[11];
		step1[12] = -step2[12] + step2[15];
		step1[13] = -step2[13] + step2[14];
		step1[14] = step2[13] + step2[14];
		step1[15] = step2[12] + step2[15];

		step1[16] = step2[16];
		step1[17] = step2[17];
		temp1 = -step2[18] * cospi_8_64 + step2[29] * cospi_24_64;
		temp2 = step2[18] * cospi_24_64 + step2[29] * cospi_8_64;
		step1[18] = round14(temp1);
		step1[29] = round14(temp2);
		temp1 = -step2[19] * cospi_8_64 + step2[28] * cospi_24_64;
		temp2 = step2[19] * cospi_24_64 + step2[28] * cospi_8_64;
		step1[19] = round14(temp1);
		step1[28] = round14(temp2);
		temp1 = -step2[20] * cospi_24_64 - step2[27] * cospi_8_64;
		temp2 = -step2[20] * cospi_8_64 + step2[27] * cospi_24_64;
		step1[20] = round14(temp1);
		step1[27] = round14(temp2);
		temp1 = -step2[21] * cospi_24_64 - step2[26] * cospi_8_64;
		temp2 = -step2[21] * cospi_8_64 + step2[26] * cospi_24_64;
		step1[21] = round14(temp1);
		step1[26] = round14(temp2);
		step1[22] = step2[22];
		step1[23] = step2[23];
		step1[24] = step2[24];
		step1[25] = step2[25];
		step1[30] = step2[30];
		step1[31] = step2[31];

		// Stage 6: the top eight fold into sums and differences, and the middle pairs of the other
		// halves are rotated by cospi_16_64.
		step2[0] = step1[0] + step1[7];
		step2[1] = step1[1] + step1[6];
		step2[2] = step1[2] + step1[5];
		step2[3] = step1[3] + step1[4];
		step2[4] = step1[3] - step1[4];
		step2[5] = step1[2] - step1[5];
		step2[6] = step1[1] - step1[6];
		step2[7] = step1[0] - step1[7];
		step2[8] = step1[8];
		step2[9] = step1[9];
		temp1 = (-step1[10] + step1[13]) * cospi_16_64;
		temp2 = (step1[10] + step1[13]) * cospi_16_64;
		step2[10] = round14(temp1);
		step2[13] = round14(temp2);
		temp1 = (-step1[11] + step1[12]) * cospi_16_64;
		temp2 = (step1[11] + step1[12]) * cospi_16_64;
		step2[11] = round14(temp1);
		step2[12] = round14(temp2);
		step2[14] = step1[14];
		step2[15] = step1[15];

		step2[16] = step1[16] + step1[23];
		step2[17] = step1[17] + step1[22];
		step2[18] = step1[18] + step1[21];
		step2[19] = step1[19] + step1[20];
		step2[20] = step1[19] - step1[20];
		step2[21] = step1[18] - step1[21];
		step2[22] = step1[17] - step1[22];
		step2[23] = step1[16] - step1[23];

		step2[24] = -step1[24] + step1[31];
		step2[25] = -step1[25] + step1[30];
		step2[26] = -step1[26] + step1[29];
		step2[27] = -step1[27] + step1[28];
		step2[28] = step1[27] + step1[28];
		step2[29] = step1[26] + step1[29];
		step2[30] = step1[25] + step1[30];
		step2[31] = step1[24] + step1[31];

		// stage 7
		step1[0] = step2[0] + step2[15];
		step1[1] = step2[1] + step2[14];
		step1[2] = step2[2] + step2[13];
		step1[3] = step2[3] + step2[12];
		step1[4] = step2[4] + step2[11];
		step1[5] = step2[5] + step2[10];
		step1[6] = step2[6] + step2[9];
		step1[7] = step2[7] + step2[8];
		step1[8] = step2[7] - step2[8];
		step1[9] = step2[6] - step2[9];
		step1[10] = step2[5] - step2[10];
		step1[11] = step2[4] - step2[11];
		step1[12] = step2[3] - step2[12];
		step1[13] = step2[2] - step2[13];
		step1[14] = step2[1] - step2[14];
		step1[15] = step2[0] - step2[15];

		step1[16] = step2[16];
		step1[17] = step2[17];
		step1[18] = step2[18];
		step1[19] = step2[19];
		temp1 = (-step2[20] + step2[27]) * cospi_16_64;
		temp2 = (step2[20] + step2[27]) * cospi_16_64;
		step1[20] = round14(temp1);
		step1[27] = round14(temp2);
		temp1 = (-step2[21] + step2[26]) * cospi_16_64;
		temp2 = (step2[21] + step2[26]) * cospi_16_64;
		step1[21] = round14(temp1);
		step1[26] = round14(temp2);
		temp1 = (-step2[22] + step2[25]) * cospi_16_64;
		temp2 = (step2[22] + step2[25]) * cospi_16_64;
		step1[22] = round14(temp1);
		step1[25] = round14(temp2);
		temp1 = (-step2[23] + step2[24]) * cospi_16_64;
		temp2 = (step2[23] + step2[24]) * cospi_16_64;
		step1[23] = round14(temp1);
		step1[24] = round14(temp2);
		step1[28] = step2[28];
		step1[29] = step2[29];
		step1[30] = step2[30];
		step1[31] = step2[31];

		// final stage
		output[0] = step1[0] + step1[31];
		// For i below 16, outputs i and 31-i are step1[i] plus and minus step1[31-i].
		output[1] = step1[1] + step1[30];
		output[2] = step1[2] + step1[29];
		output[3] = step1[3] + step1[28];
		output[4] = step1[4] + step1[27];
		output[5] = step1[5] + step1[26];
		output[6] = step1[6] + step1[25];
		output[7] = step1[7] + step1[24];
		output[8] = step1[8] + step1[23];
		output[9] = step1[9] + step1[22];
		output[10] = step1[10] + step1[21];
		output[11] = step1[11] + step1[20];
		output[12] = step1[12] + step1[19];
		output[13] = step1[13] + step1[18];
		output[14] = step1[14] + step1[17];
		output[15] = step1[15] + step1[16];
		output[16] = step1[15] - step1[16];
		output[17] = step1[14] - step1[17];
		output[18] = step1[13] - step1[18];
		output[19] = step1[12] - step1[19];
		output[20] = step1[11] - step1[20];
		output[21] = step1[10] - step1[21];
		output[22] = step1[9] - step1[22];
		output[23] = step1[8] - step1[23];
		output[24] = step1[7] - step1[24];
		output[25] = step1[6] - step1[25];
		output[26] = step1[5] - step1[26];
		output[27] = step1[4] - step1[27];
		output[28] = step1[3] - step1[28];
		output[29] = step1[2] - step1[29];
		output[30] = step1[1] - step1[30];
		output[31] = step1[0] - step1[31];
		return;
	}

	/**
	 * 16-point inverse DCT with the same stage layout as the lower half of idct32_1d.
	 */
	private void idct16_1d(int[] input, int[] output) {
		int[] step1 = new int[16];
		int[] step2 = new int[16];

		// stage 1
		step1[0] = input[0];
		// step1[i] takes the input at the 4-bit reversal of i, e.g. step1[1] from input 8 and
		// step1[12] from input 3.
		step1[1] = input[8];
		step1[2] = input[4];
		step1[3] = input[12];
		step1[4] = input[2];
		step1[5] = input[10];
		step1[6] = input[6];
		step1[7] = input[14];
		step1[8] = input[1];
		step1[9] = input[9];
		step1[10] = input[5];
		step1[11] = input[13];
		step1[12] = input[3];
		step1[13] = input[11];
		step1[14] = input[7];
		step1[15] = input[15];

		// stage 2
		step2[0] = step1[0];
		step2[1] = step1[1];
		step2[2] = step1[2];
		step2[3] = step1[3];
		step2[4] = step1[4];
		step2[5] = step1[5];
		step2[6] = step1[6];
		step2[7] = step1[7];

		int temp1 = step1[8] * cospi_30_64 - step1[15] * cospi_2_64;
		int temp2 = step1[8] * cospi_2_64 + step1[15] * cospi_30_64;
		step2[8] = round14(temp1);
		step2[15] = round14(temp2);

		temp1 = step1[9] * cospi_14_64 - step1[14] * cospi_18_64;
		temp2 = step1[9] * cospi_18_64 + step1[14] * cospi_14_64;
		step2[9] = round14(temp1);
		step2[14] = round14(temp2);

		temp1 = step1[10] * cospi_22_64 - step1[13] * cospi_10_64;
		temp2 = step1[10] * cospi_10_64 + step1[13] * cospi_22_64;
		step2[10] = round14(temp1);
		step2[13] = round14(temp2);

		temp1 = step1[11] * cospi_6_64 - step1[12] * cospi_26_64;
		temp2 = step1[11] * cospi_26_64 + step1[12] * cospi_6_64;
		step2[11] = round14(temp1);
		step2[12] = round14(temp2);

		// stage 3
		step1[0] = step2[0];
		step1[1] = step2[1];
		step1[2] = step2[2];
		step1[3] = step2[3];

		temp1 = step2[4] * cospi_28_64 - step2[7] * cospi_4_64;
		temp2 = step2[4] * cospi_4_64 + step2[7] * cospi_28_64;
		step1[4] = round14(temp1);
		step1[7] = round14(temp2);
		temp1 = step2[5] * cospi_12_64 - step2[6] * cospi_20_64;
		temp2 = step2[5] * cospi_20_64 + step2[6] * cospi_12_64;
		step1[5] = round14(temp1);
		step1[6] = round14(temp2);

		step1[8] = step2[8] + step2[9];
		step1[9] = step2[8] - step2[9];
		step1[10] = -step2[10] + step2[11];
		step1[11] = step2[10] + step2[11];
		step1[12] = step2[12] + step2[13];
		step1[13] = step2[12] - step2[13];
		step1[14] = -step2[14] + step2[15];
		step1[15] = step2[14] + step2[15];

		// stage 4
		temp1 = (step1[0] + step1[1]) * cospi_16_64;
		temp2 = (step1[0] - step1[1]) * cospi_16_64;
		step2[0] = round14(temp1);
		step2[1] = round14(temp2);
		temp1 = step1[2] * cospi_24_64 - step1[3] * cospi_8_64;
		temp2 = step1[2] * cospi_8_64 + step1[3] * cospi_24_64;
		step2[2] = round14(temp1);
		step2[3] = round14(temp2);
		step2[4] = step1[4] + step1[5];
		step2[5] = step1[4] - step1[5];
		step2[6] = -step1[6] + step1[7];
		step2[7] = step1[6] + step1[7];

		step2[8] = step1[8];
		step2[15] = step1[15];
		temp1 = -step1[9] * cospi_8_64 + step1[14] * cospi_24_64;
		temp2 = step1[9] * cospi_24_64 + step1[14] * cospi_8_64;
		step2[9] = round14(temp1);
		step2[14] = round14(temp2);
		temp1 = -step1[10] * cospi_24_64 - step1[13] * cospi_8_64;
		temp2 = -step1[10] * cospi_8_64 + step1[13] * cospi_24_64;
		step2[10] = round14(temp1);
		step2[13] = round14(temp2);
		step2[11] = step1[11];
		step2[12] = step1[12];

		// stage 5
		step1[0] = step2[0] + step2[3];
		step1[1] = step2[1] + step2[2];
		step1[2] = step2[1] - step2[2];
		step1[3] = step2[0] - step2[3];
		step1[4] = step2[4];
		temp1 = (step2[6] - step2[5]) * cospi_16_64;
		temp2 = (step2[5] + step2[6]) * cospi_16_64;
		step1[5] = round14(temp1);
		step1[6] = round14(temp2);
		step1[7] = step2[7];

		step1[8] = step2[8] + step2[11];
		step1[9] = step2[9] + step2[10];
		step1[10] = step2[9] - step2[10];
		step1[11] = step2[8] - step2[11];
		step1[12] = -step2[12] + step2[15];
		step1[13] = -step2[13] + step2[14];
		step1[14] = step2[13] + step2[14];
		step1[15] = step2[12] + step2[15];

		// stage 6
		step2[0] = step1[0] + step1[7];
		step2[1] = step1[1] + step1[6];
		step2[2] = step1[2] + step1[5];
		step2[3] = step1[3] + step1[4];
		step2[4] = step1[3] - step1[4];
		step2[5] = step1[2] - step1[5];
		step2[6] = step1[1] - step1[6];
		step2[7] = step1[0] - step1[7];
		step2[8] = step1[8];
		step2[9] = step1[9];
		temp1 = (-step1[10] + step1[13]) * cospi_16_64;
		temp2 = (step1[10] + step1[13]) * cospi_16_64;
		step2[10] = round14(temp1);
		step2[13] = round14(temp2);
		temp1 = (-step1[11] + step1[12]) * cospi_16_64;
		temp2 = (step1[11] + step1[12]) * cospi_16_64;
		step2[11] = round14(temp1);
		step2[12] = round14(temp2);
		step2[14] = step1[14];
		step2[15] = step1[15];

		// stage 7
		output[0] = step2[0] + step2[15];
		// For i below 8, outputs i and 15-i are step2[i] plus and minus step2[15-i].
		output[1] = step2[1] + step2[14];
		output[2] = step2[2] + step2[13];
		output[3] = step2[3] + step2[12];
		output[4] = step2[4] + step2[11];
		output[5] = step2[5] + step2[10];
		output[6] = step2[6] + step2[9];
		output[7] = step2[7] + step2[8];
		output[8] = step2[7] - step2[8];
		output[9] = step2[6] - step2[9];
		output[10] = step2[5] - step2[10];
		output[11] = step2[4] - step2[11];
		output[12] = step2[3] - step2[12];
		output[13] = step2[2] - step2[13];
		output[14] = step2[1] - step2[14];
		output[15] = step2[0] - step2[15];
		return;
	}

	/**
	 * 16-point inverse ADST. Inputs are paired in the interleaved order (15,0), (13,2), and so on;
	 * each pair is rotated, the rotations are combined over four stages, and the outputs are a
	 * permutation of the final x values with outputs 1, 3, 13 and 15 negated.
	 */
	private void iadst16_1d(int[] input, int[] output) {

		int x0 = input[15];
		int x1 = input[0];
		int x2 = input[13];
		int x3 = input[2];
		int x4 = input[11];
		int x5 = input[4];
		int x6 = input[9];
		int x7 = input[6];
		int x8 = input[7];
		int x9 = input[8];
		int x10 = input[5];
		int x11 = input[10];
		int x12 = input[3];
		int x13 = input[12];
		int x14 = input[1];
		int x15 = input[14];

		// stage 1
		int s0 = x0 * cospi_1_64 + x1 * cospi_31_64;
		int s1 = x0 * cospi_31_64 - x1 * cospi_1_64;
		int s2 = x2 * cospi_5_64 + x3 * cospi_27_64;
		int s3 = x2 * cospi_27_64 - x3 * cospi_5_64;
		int s4 = x4 * cospi_9_64 + x5 * cospi_23_64;
		int s5 = x4 * cospi_23_64 - x5 * cospi_9_64;
		int s6 = x6 * cospi_13_64 + x7 * cospi_19_64;
		int s7 = x6 * cospi_19_64 - x7 * cospi_13_64;
		int s8 = x8 * cospi_17_64 + x9 * cospi_15_64;
		int s9 = x8 * cospi_15_64 - x9 * cospi_17_64;
		int s10 = x10 * cospi_21_64 + x11 * cospi_11_64;
		int s11 = x10 * cospi_11_64 - x11 * cospi_21_64;
		int s12 = x12 * cospi_25_64 + x13 * cospi_7_64;
		int s13 = x12 * cospi_7_64 - x13 * cospi_25_64;
		int s14 = x14 * cospi_29_64 + x15 * cospi_3_64;
		int s15 = x14 * cospi_3_64 - x15 * cospi_29_64;

		// Unlike the DCT stages, two products are summed first and rounded once, not per product.
		x0 = round14(s0 + s8);
		x1 = round14(s1 + s9);
		x2 = round14(s2 + s10);
		x3 = round14(s3 + s11);
		x4 = round14(s4 + s12);
		x5 = round14(s5 + s13);
		x6 = round14(s6 + s14);
		x7 = round14(s7 + s15);
		x8 = round14(s0 - s8);
		x9 = round14(s1 - s9);
		x10 = round14(s2 - s10);
		x11 = round14(s3 - s11);
		x12 = round14(s4 - s12);
		x13 = round14(s5 - s13);
		x14 = round14(s6 - s14);
		x15 = round14(s7 - s15);

		// stage 2
		s0 = x0;
		s1 = x1;
		s2 = x2;
		s3 = x3;
		s4 = x4;
		s5 = x5;
		s6 = x6;
		s7 = x7;
		s8 = x8 * cospi_4_64 + x9 * cospi_28_64;
		s9 = x8 * cospi_28_64 - x9 * cospi_4_64;
		s10 = x10 * cospi_20_64 + x11 * cospi_12_64;
		s11 = x10 * cospi_12_64 - x11 * cospi_20_64;
		s12 = -x12 * cospi_28_64 + x13 * cospi_4_64;
		s13 = x12 * cospi_4_64 + x13 * cospi_28_64;
		s14 = -x14 * cospi_12_64 + x15 * cospi_20_64;
		s15 = x14 * cospi_20_64 + x15 * cospi_12_64;

		// The upper eight values are already at coefficient scale and combine without rounding;
		// only the rotated lower half needs round14.
		x0 = s0 + s4;
		x1 = s1 + s5;
		x2 = s2 + s6;
		x3 = s3 + s7;
		x4 = s0 - s4;
		x5 = s1 - s5;
		x6 = s2 - s6;
		x7 = s3 - s7;
		x8 = round14(s8 + s12);
		x9 = round14(s9 + s13);
		x10 = round14(s10 + s14);
		x11 = round14(s11 + s15);
		x12 = round14(s8 - s12);
		x13 = round14(s9 - s13);
		x14 = round14(s10 - s14);
		x15 = round14(s11 - s15);

		// stage 3
		s0 = x0;
		s1 = x1;
		s2 = x2;
		s3 = x3;
		s4 = x4 * cospi_8_64 + x5 * cospi_24_64;
		s5 = x4 * cospi_24_64 - x5 * cospi_8_64;
		s6 = -x6 * cospi_24_64 + x7 * cospi_8_64;
		s7 = x6 * cospi_8_64 + x7 * cospi_24_64;
		s8 = x8;
		s9 = x9;
		s10 = x10;
		s11 = x11;
		s12 = x12 * cospi_8_64 + x13 * cospi_24_64;
		s13 = x12 * cospi_24_64 - x13 * cospi_8_64;
		s14 = -x14 * cospi_24_64 + x15 * cospi_8_64;
		s15 = x14 * cospi_8_64 + x15 * cospi_24_64;

		x0 = s0 + s2;
		x1 = s1 + s3;
		x2 = s0 - s2;
		x3 = s1 - s3;
		x4 = round14(s4 + s6);
		x5 = round14(s5 + s7);
		x6 = round14(s4 - s6);
		x7 = round14(s5 - s7);
		x8 = s8 + s10;
		x9 = s9 + s11;
		x10 = s8 - s10;
		x11 = s9 - s11;
		x12 = round14(s12 + s14);
		x13 = round14(s13 + s15);
		x14 = round14(s12 - s14);
		x15 = round14(s13 - s15);

		// stage 4
		s2 = -cospi_16_64 * (x2 + x3);
		s3 = cospi_16_64 * (x2 - x3);
		s6 = cospi_16_64 * (x6 + x7);
		s7 = cospi_16_64 * (-x6 + x7);
		s10 = cospi_16_64 * (x10 + x11);
		s11 = cospi_16_64 * (-x10 + x11);
		s14 = -cospi_16_64 * (x14 + x15);
		s15 = cospi_16_64 * (x14 - x15);

		x2 = round14(s2);
		x3 = round14(s3);
		x6 = round14(s6);
		x7 = round14(s7);
		x10 = round14(s10);
		x11 = round14(s11);
		x14 = round14(s14);
		x15 = round14(s15);

		// Final permutation with sign flips; output[0] is x0 taken as it stands after stage 3.
		output[0] = x0;
		output[1] = -x8;
		output[2] = x12;
		output[3] = -x4;
		output[4] = x6;
		output[5] = x14;
		output[6] = x10;
		output[7] = x2;
		output[8] = x3;
		output[9] = x11;
		output[10] = x15;
		output[11] = x7;
		output[12] = x5;
		output[13] = -x13;
		output[14] = x9;
		output[15] = -x1;
	}

	/**
	 * 8-point inverse DCT whose even half is delegated to idct4_1d.
	 */
	private void idct8_1d(int[] input, int[] output) {
		int[] step1 = new int[8];
		int[] step2 = new int[8];

		// stage 1
		step1[0] = input[0];
		// step1[0..3] follow the input order idct4_1d expects: slots 0 and 2 hold inputs 0 and 4,
		// slots 1 and 3 hold inputs 2 and 6.
		step1[2] = input[4];
		step1[1] = input[2];
		step1[3] = input[6];

		int temp1 = input[1] * cospi_28_64 - input[7] * cospi_4_64;
		int temp2 = input[1] * cospi_4_64 + input[7] * cospi_28_64;
		step1[4] = round14(temp1);
		step1[7] = round14(temp2);

		temp1 = input[5] * cospi_12_64 - input[3] * cospi_20_64;
		temp2 = input[5] * cospi_20_64 + input[3] * cospi_12_64;
		step1[5] = round14(temp1);
		step1[6] = round14(temp2);

		// stage 2, the even half is a 4-point idct done in place
		idct4_1d(step1, step1);
		// idct4_1d has overwritten step1[0..3] with the even-half outputs, leaving the odd half
		// step1[4..7] untouched for these butterflies.
		step2[4] = step1[4] + step1[5];
		step2[5] = step1[4] - step1[5];
		step2[6] = -step1[6] + step1[7];
		step2[7] = step1[6] + step1[7];

		// stage 3
		step1[4] = step2[4];
		temp1 = (step2[6] - step2[5]) * cospi_16_64;
		temp2 = (step2[5] + step2[6]) * cospi_16_64;
		step1[5] = round14(temp1);
		step1[6] = round14(temp2);
		step1[7] = step2[7];

		// stage 4
		output[0] = step1[0] + step1[7];
		// Outputs i and 7-i are step1[i] plus and minus step1[7-i].
		output[1] = step1[1] + step1[6];
		output[2] = step1[2] + step1[5];
		output[3] = step1[3] + step1[4];
		output[4] = step1[3] - step1[4];
		output[5] = step1[2] - step1[5];
		output[6] = step1[1] - step1[6];
		output[7] = step1[0] - step1[7];
	}

	/**
	 * 8-point inverse ADST in the same pattern as iadst16_1d: interleaved input pairs, three
	 * rotation stages, and outputs 1, 3, 5 and 7 negated.
	 */
	private void iadst8_1d(int[] input, int[] output) {
		int x0 = input[7];
		int x1 = input[0];
		int x2 = input[5];
		int x3 = input[2];
		int x4 = input[3];
		int x5 = input[4];
		int x6 = input[1];
		int x7 = input[6];

		// stage 1
		int s0 = cospi_2_64 * x0 + x1 * cospi_30_64;
		int s1 = cospi_30_64 * x0 - x1 * cospi_2_64;
		int s2 = cospi_10_64 * x2 + x3 * cospi_22_64;
		int s3 = cospi_22_64 * x2 - x3 * cospi_10_64;
		int s4 = cospi_18_64 * x4 + x5 * cospi_14_64;
		int s5 = cospi_14_64 * x4 - x5 * cospi_18_64;
		int s6 = cospi_26_64 * x6 + x7 * cospi_6_64;
		int s7 = cospi_6_64 * x6 - x7 * cospi_26_64;

		x0 = round14(s0 + s4);
		x1 = round14(s1 + s5);
		x2 = round14(s2 + s6);
		x3 = round14(s3 + s7);
		x4 = round14(s0 - s4);
		x5 = round14(s1 - s5);
		x6 = round14(s2 - s6);
		x7 = round14(s3 - s7);

		// stage 2
		s0 = x0;
		s1 = x1;
		s2 = x2;
		s3 = x3;
		s4 = cospi_8_64 * x4 + cospi_24_64 * x5;
		s5 = cospi_24_64 * x4 - cospi_8_64 * x5;
		s6 = -cospi_24_64 * x6 + cospi_8_64 * x7;
		s7 = cospi_8_64 * x6 + cospi_24_64 * x7;

		x0 = s0 + s2;
		x1 = s1 + s3;
		x2 = s0 - s2;
		x3 = s1 - s3;
		x4 = round14(s4 + s6);
		x5 = round14(s5 + s7);
		x6 = round14(s4 - s6);
		x7 = round14(s5 - s7);

		// stage 3
		s2 = cospi_16_64 * (x2 + x3);
		s3 = cospi_16_64 * (x2 - x3);
		s6 = cospi_16_64 * (x6 + x7);
		s7 = cospi_16_64 * (x6 - x7);

		x2 = round14(s2);
		x3 = round14(s3);
		x6 = round14(s6);
		x7 = round14(s7);

		output[0] = x0;
		output[1] = -x4;
		output[2] = x6;
		output[3] = -x2;
		output[4] = x3;
		output[5] = -x7;
		output[6] = x5;
		output[7] = -x1;
	}

	/**
	 * 4-point inverse DCT: one rotation on the even pair and one on the odd pair, then a
	 * butterfly. Inputs go into locals first, so input and output may be the same array. For
	 * [64,0,0,0] every output is 45.
	 */
	private void idct4_1d(int[] input, int[] output) {

		int[] step1 = new int[4];
		int temp1 = (input[0] + input[2]) * cospi_16_64;
		int temp2 = (input[0] - input[2]) * cospi_16_64;
		step1[0] = round14(temp1);
		step1[1] = round14(temp2);
		temp1 = input[1] * cospi_24_64 - input[3] * cospi_8_64;
		temp2 = input[1] * cospi_8_64 + input[3] * cospi_24_64;
		step1[2] = round14(temp1);
		step1[3] = round14(temp2);
		output[0] = step1[0] + step1[3];
		output[1] = step1[1] + step1[2];
		output[2] = step1[1] - step1[2];
		output[3] = step1[0] - step1[3];
	}

	/**
	 * 4-point inverse ADST with the sinpi multipliers; products stay unrounded until round14 on
	 * the four outputs. Example [64,0,0,0]: the pre-rounding sums are 338112, 635456, 856128 and
	 * 973568, giving outputs 21, 39, 52 and 59.
	 */
	private void iadst4_1d(int[] input, int[] output) {
		int x0 = input[0];
		int x1 = input[1];
		int x2 = input[2];
		int x3 = input[3];

		int s0 = sinpi_1_9 * x0;
		int s1 = sinpi_2_9 * x0;
		int s2 = sinpi_3_9 * x1;
		int s3 = sinpi_4_9 * x2;
		int s4 = sinpi_1_9 * x2;
		int s5 = sinpi_2_9 * x3;
		int s6 = sinpi_4_9 * x3;
		int s7 = x0 - x2 + x3;

		x0 = s0 + s3 + s5;
		x1 = s1 - s4 - s6;
		x2 = sinpi_3_9 * s7;
		x3 = s2;

		s0 = x0 + x3;
		s1 = x1 + x3;
		s2 = x2;
		s3 = x0 + x1 - x3;

		output[0] = round14(s0);
		output[1] = round14(s1);
		output[2] = round14(s2);
		output[3] = round14(s3);
	}
	
}
