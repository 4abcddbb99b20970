package data.hevc;

import data.BitStreamReader;
import data.ParsingIntermediateResult;
import data.ProgressHandler;
import data.SyntaxElementList;
import data.XYData;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Slice extends SyntaxElementList {

	/**
	 * Values of the coded slice_type, compared against slice_type throughout: 0 is B, 1 is P, 2 is
	 * I.
	 */
	public static final int B_SLICE = 0;
	public static final int P_SLICE = 1;
	public static final int I_SLICE = 2;

	// Largest decoded picture buffer size allowed by the HEVC specification
	private static final int MAX_DPB_SIZE = 16;

	/**
	 * POC of the last picture allowed to update the POC predictor; shared by all Slice instances,
	 * set to 0 by IDR slices, and read when deriving the POC of later slices.
	 */
	private static int lastPOC = 0;
	/**
	 * Counters shared by all slices: cuIdx and puIdx are reset to 0 at the start of each
	 * independent segment in parseSliceData, while lcuIdx grows by one per parsed LCU and also
	 * drives the progress value.
	 */
	public static int cuIdx = 0;
	public static int puIdx = 0;
	public static int lcuIdx = 0;

	/**
	 * Parameter sets of the previously parsed slice; a slice that is not first in its picture must
	 * name the same SPS and PPS ids as these.
	 */
	private static SPS lastSPS = null;
	private static PPS lastPPS = null;

	public boolean dependent_slice_segment_flag = false;

	public int slice_type;

	public int slice_pic_parameter_set_id;

	public PPS pps = null;
	public SPS sps = null;

	public boolean no_output_of_prior_pics_flag;

	public RPS rps;

	public boolean first_slice_segment_in_pic_flag;
	public int slice_segment_address;
	/**
	 * Raster address of the slice's first LCU, always equal to slice_segment_address;
	 * parseSliceData turns it into the starting LCU column and row.
	 */
	public int LCUAdress;

	public int poc;

	public boolean slice_sao_luma_flag = false;
	public boolean slice_sao_chroma_flag = false;

	public int slice_qp;
	public int slice_qp_delta_cb;
	public int slice_qp_delta_cr;

	public boolean mvd_l1_zero_flag;

	public boolean cabac_init_flag = false;
	
	public boolean deblocking_filter_override_flag = false;
	public boolean slice_disable_deblocking_filter_flag = false;
	public int beta_offset_div2 = 0;
	public int tc_offset_div2 = 0;

	public boolean collocated_from_l0_flag;
	public int collocated_ref_idx = -1;

	/**
	 * MaxNumMergeCand is 5 minus the coded value, with 0 raised to 1; it is only set for P and B
	 * slices.
	 */
	public int five_minus_max_num_merge_cand;
	public int MaxNumMergeCand;

	public int slice_pic_order_cnt_lsb;

	public boolean short_term_ref_pic_set_sps_flag = false;
	public int short_term_ref_pic_set_idx;

	public int num_long_term_sps = 0;
	public int num_long_term_pics = 0;

	/**
	 * Long-term arrays have num_long_term_sps + num_long_term_pics entries: the first
	 * num_long_term_sps take their values from SPS candidates, the rest are coded explicitly and
	 * have lt_idx_sps set to -1.
	 */
	public int[] lt_idx_sps = null;
	public int[] poc_lsb_lt = null;
	/**
	 * Holds running sums of the coded cycle values, not the raw deltas.
	 */
	public int[] delta_poc_msb_cycle_lt = null;
	public boolean[] used_by_curr_pic_lt_flag = null;
	public boolean[] delta_poc_msb_present_flag = null;

	public boolean enable_temporal_mvp_flag = false;

	public boolean num_ref_idx_active_override_flag = false;
	
	/**
	 * Actual active reference counts (coded minus1 value plus one); the L1 count is 0 for P
	 * slices.
	 */
	public int num_ref_idx_l0_active = 0;
	public int num_ref_idx_l1_active = 0;

	public int num_entry_point_offsets;
	public int offset_len_minus1;
	/**
	 * Each entry is the coded offset_minus1 value plus one.
	 */
	public int[] entry_point_offsets;
	public int slice_header_extension_length;

	public boolean ref_pic_list_modification_flag_l0 = false;
	public boolean ref_pic_list_modification_flag_l1 = false;

	public int list_entry_l0[];
	public int list_entry_l1[];

	public boolean pic_output_flag = true;

	// Statistics
	public int bins = 0;
	public int bypassBins = 0;
	public int bits = 0;
	public boolean isLowDelay = true;

	/**
	 * Inclusive index of the last LCU column and row of each tile, with tile widths and heights in
	 * LCUs; all are filled at the end of the constructor.
	 */
	public int[] tile_max_x;
	public int[] tile_max_y;

	public int[] tile_width;
	public int[] tile_height;

	public boolean slice_loop_filter_across_slices_enabled_flag;

	/**
	 * LCU positions where CABAC substreams were flushed, loaded from a saved state, or reset;
	 * parseSliceData creates new lists each time.
	 */
	public List<XYData> cabac_flushes = null;
	public List<XYData> cabac_loads = null;
	public List<XYData> cabac_resets = null;

	public NALUnit nu;
	/**
	 * Byte offset of the slice data from where the header began; parseSliceData opens its reader
	 * at this offset.
	 */
	public int cabacStartPos = -1;
	public int slice_idc = -1;

	/**
	 * Reference POC for each active index in L0 and L1, filled by buildRefLists; the lt_list
	 * arrays mark which of those entries are long-term pictures.
	 */
	public int[] poclist_l0 = null;
	public int[] poclist_l1 = null;

	public boolean[] lt_list_l0 = null;
	public boolean[] lt_list_l1 = null;

	public WeightedPredictionTable wp = null;

	/**
	 * CABAC state after the segment's last LCU and that LCU's raster address; a following
	 * dependent segment loads this state to continue decoding.
	 */
	public CABACState endState;
	public int endAddr;
	/**
	 * Link to the previous segment, used by dependent segments to find the independent header and
	 * the CABAC state to continue from.
	 */
	public Slice prevSlice = null;
	
	private boolean isIDR;
	
	public boolean decoded = false;

	/**
	 * CABAC state saved after the second LCU of a row (cux == 1); with entropy coding sync it
	 * seeds the first LCU of the next row.
	 */
	private CABACState waveFrontState = null;
	
	final public HEVCPicture pic;
	
	/**
	 * CABAC state before each LCU, keyed by CU address; only created when syntax storing is on.
	 */
	public HashMap<Integer, CABACState> lcuStates;
	
	/**
	 * Reads the header fields in bitstream order; on an unknown PPS or SPS id, a parameter set
	 * change inside a picture, or an out-of-range count, it throws ParseException with the
	 * approximate byte position.
	 */
	public Slice(BitStreamReader bin, NALUnit nu, Map<Integer, SPS> spss, Map<Integer, PPS> ppss, int slice_idc,
			Slice prevSlice, HEVCPicture pic)
			throws IOException, ParseException {
		super(false);
		this.nu = nu;
		this.pic = pic;
		
		// Starting byte position, kept so cabacStartPos can be the header length in bytes.
		int start = bin.getBytePosition();

		// IDR_W_RADL or IDR_N_LP
		isIDR = (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_W_RADL) || (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_N_LP);
		this.prevSlice = prevSlice;
		
		this.slice_idc = slice_idc;
		addSE(first_slice_segment_in_pic_flag = bin.readFlag(), "first_slice_segment_in_pic_flag");
		// The first segment of a picture always gets slice_idc 0, whatever value was passed in.
		if (first_slice_segment_in_pic_flag)
			this.slice_idc = 0;
		// IRAP pictures (BLA, IDR, CRA)
		if (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_W_RADL || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_N_LP || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_LP
				|| nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_RADL || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_N_LP || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_CRA)
			addSE(no_output_of_prior_pics_flag = bin.readFlag(), "no_output_of_prior_pics_flag");

		addSE(slice_pic_parameter_set_id = bin.readUVLC(), "slice_pic_parameter_set_id");

		pps = ppss.get(slice_pic_parameter_set_id);
		if (pps == null)
			throw new ParseException(
					"Slice " + slice_idc + " specifies a PPS that does not exist.", bin.getBitPosition() >> 3);

		// The SPS is not coded in the slice; it is reached through the PPS's sequence parameter
		// set id.
		sps = spss.get(pps.pps_seq_parameter_set_id);
		if (sps == null)
			throw new ParseException(
					"Slice " + slice_idc + " specifies an SPS that does not exist.", bin.getBitPosition() >> 3);

		// lastSPS and lastPPS are only updated after these checks, so they still describe the
		// previous slice while being compared.
		if (!first_slice_segment_in_pic_flag && sps.seq_parameter_set_id != lastSPS.seq_parameter_set_id)
			throw new ParseException(
					"Slice " + slice_idc + " specifies an SPS that is not the same as the previous slice in the picture.",
					bin.getBitPosition() >> 3);
		if (!first_slice_segment_in_pic_flag  && pps.pps_pic_parameter_set_id != lastPPS.pps_pic_parameter_set_id)
			throw new ParseException(
					"Slice " + slice_idc + " specifies an PPS that is not the same as the previous slice in the picture.",
					bin.getBitPosition() >> 3);
		
		lastSPS = sps;
		lastPPS = pps;

		// The dependent flag is only coded when the PPS allows dependent segments and the segment
		// is not first in its picture; otherwise it stays false.
		if (pps.dependent_slices_enabled_flag && !first_slice_segment_in_pic_flag)
			addSE(dependent_slice_segment_flag = bin.readFlag(), "dependent_slice_segment_flag");

		if (!first_slice_segment_in_pic_flag) {
			// The address width is the number of bits needed for the largest LCU address, at least
			// 1: for 8x5 = 40 LCUs, val is 39 and len reaches 6.
			int val = sps.picWidthInLCU * sps.picHeightInLCU - 1;
			int len = 1;
			while (val >> len > 0)
				len++;
			addSE(slice_segment_address = bin.readBits(len), "slice_segment_address");
			
			LCUAdress = slice_segment_address;
		} else {
			slice_segment_address = 0;
			LCUAdress = 0;
		}
		
		// Only independent segments code the rest of the header; the else branch copies it for
		// dependent segments.
		if (!dependent_slice_segment_flag) {
			for (int i = 0; i < pps.num_extra_slice_header_bits; i++) {
				addSE(bin.readFlag(), "slice_reserved_undetermined_flag[" + i + "]");
			}
			
			addSE(slice_type = bin.readUVLC(), "slice_type");

			if (pps.output_flag_present_flag)
				addSE(pic_output_flag = bin.readFlag(), "pic_output_flag");

			// An IDR picture has POC 0 and no reference picture set, restarts the POC predictor,
			// and leaves temporal MV prediction off.
			if (isIDR) {
				poc = 0;
				rps = null;
				lastPOC = 0;
				enable_temporal_mvp_flag = false;
			} else {
				addSE(slice_pic_order_cnt_lsb = bin.readBits(sps.log2_max_pic_order_cnt_lsb_minus4 + 4),
						"pic_order_cnt_lsb");

				// Splits the previous POC into LSB and MSB by masking, which needs
				// maxPicOrderCntLSB to be a power of two. Example with 16: lastPOC 30 gives LSB 14
				// and MSB 16; a coded LSB of 2 is below 14 by 12 (at least 8), so MSB becomes 32
				// and poc is 34.
				int prevPicOrderCntLsb = lastPOC & (sps.maxPicOrderCntLSB - 1);
				int prevPicOrderCntMsb = lastPOC - prevPicOrderCntLsb;
				int picOrderCntMsb;
				
				// BLA pictures
				if (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_LP || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_N_LP || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_RADL)
					picOrderCntMsb = 0;
				else if ((slice_pic_order_cnt_lsb < prevPicOrderCntLsb)
						&& ((prevPicOrderCntLsb - slice_pic_order_cnt_lsb) >= (sps.maxPicOrderCntLSB / 2)))
					picOrderCntMsb = prevPicOrderCntMsb + sps.maxPicOrderCntLSB;
				else if ((slice_pic_order_cnt_lsb > prevPicOrderCntLsb)
						&& ((slice_pic_order_cnt_lsb - prevPicOrderCntLsb) > (sps.maxPicOrderCntLSB / 2)))
					picOrderCntMsb = prevPicOrderCntMsb - sps.maxPicOrderCntLSB;
				else
					picOrderCntMsb = prevPicOrderCntMsb;

				poc = picOrderCntMsb + slice_pic_order_cnt_lsb;
				// Sub-layer non-reference, RADL and RASL pictures do not update the POC predictor
				if (nu.temporal_id == 0 && nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_RADL_N && nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_RADL_R
						&& nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_RASL_N && nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_RASL_R
						&& nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_TRAIL_N && nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_STSA_N && nu.getType() != NALUnit.NAL_UNIT_CODED_SLICE_TSA_N)
					lastPOC = poc;
				
				addSE(short_term_ref_pic_set_sps_flag = bin.readFlag(), "short_term_ref_pic_set_sps_flag");
				// When false, the set is coded inline, and RPS is given the number of SPS sets as
				// its index.
				if (false == short_term_ref_pic_set_sps_flag) {
					rps = new RPS(bin, sps, sps.shortTermRPS.length);
					addSE(rps, "short_term_ref_pic_set(" + sps.num_short_term_ref_pic_sets + ")");
				} else {
					// The index is ceil(log2(number of SPS sets)) bits wide, so 5 sets give 3
					// bits; with a single set nothing is read and index 0 is used.
					int len = 0;
					while ((1 << len) < sps.shortTermRPS.length) {
						len++;
					}

					if (len > 0) {
						addSE(short_term_ref_pic_set_idx = bin.readBits(len), "short_term_ref_pic_set_idx");
					} else
						short_term_ref_pic_set_idx = 0;
					rps = sps.shortTermRPS[short_term_ref_pic_set_idx];
				}

				if (sps.long_term_ref_pics_present_flag) {
					if (sps.num_long_term_ref_pic_sps > 0)
						addSE(num_long_term_sps = bin.readUVLC(), "num_long_term_sps");

					addSE(num_long_term_pics = bin.readUVLC(), "num_long_term_pics");
					// Rejects more SPS candidates than the SPS defines, or more explicit long-term
					// pictures than MAX_DPB_SIZE.
					if (num_long_term_sps < 0 || num_long_term_sps > sps.num_long_term_ref_pic_sps
							|| num_long_term_pics < 0 || num_long_term_pics > MAX_DPB_SIZE)
						throw new ParseException(
								"Slice " + slice_idc + " specifies an invalid number of long-term pictures.",
								bin.getBitPosition() >> 3);
					int totbits = num_long_term_sps + num_long_term_pics;

					lt_idx_sps = new int[totbits];
					poc_lsb_lt = new int[totbits];
					used_by_curr_pic_lt_flag = new boolean[totbits];
					delta_poc_msb_cycle_lt = new int[totbits];
					delta_poc_msb_present_flag = new boolean[totbits];

					// Candidate index width is ceil(log2(num_long_term_ref_pic_sps)); the index is
					// only coded when there is more than one candidate.
					int len = 0;
					while (1 << len < sps.num_long_term_ref_pic_sps)
						len++;

					for (int m = 0; m < totbits; m++) {
						if (m < num_long_term_sps) {
							if (sps.num_long_term_ref_pic_sps > 1)
								addSE(lt_idx_sps[m] = bin.readBits(len), "lt_idx_sps[" + m + "]");
							else
								lt_idx_sps[m] = 0;
							poc_lsb_lt[m] = sps.lt_ref_pic_poc_lsb_sps[lt_idx_sps[m]];
							used_by_curr_pic_lt_flag[m] = sps.used_by_curr_pic_lt_sps_flag[lt_idx_sps[m]];
						} else {
							addSE(poc_lsb_lt[m] = bin.readBits(sps.log2_max_pic_order_cnt_lsb_minus4 + 4),
									"poc_lsb_lt[" + m + "]");
							addSE(used_by_curr_pic_lt_flag[m] = bin.readFlag(), "used_by_curr_pic_lt_flag[" + m + "]");
							lt_idx_sps[m] = -1;
						}
						// MSB cycles accumulate within each group, restarting at index 0 and at
						// num_long_term_sps: coded values 1 then 2 are stored as 1 and 3, and an
						// entry without the flag repeats the previous sum, or 0 at a restart.
						addSE(delta_poc_msb_present_flag[m] = bin.readFlag(), "delta_poc_msb_present_flag[" + m + "]");
						if (delta_poc_msb_present_flag[m]) {
							addSE(delta_poc_msb_cycle_lt[m] = bin.readUVLC(), "delta_poc_msb_cycle_lt[" + m + "]");
							if (m == 0 || m == num_long_term_sps)
								;
							else
								delta_poc_msb_cycle_lt[m] += delta_poc_msb_cycle_lt[m - 1];
						} else {
							if (m == 0 || m == num_long_term_sps)
								delta_poc_msb_cycle_lt[m] = 0;
							else
								delta_poc_msb_cycle_lt[m] = delta_poc_msb_cycle_lt[m - 1];
						}
					}
				}

				if (sps.sps_temporal_mvp_enable_flag)
					addSE(enable_temporal_mvp_flag = bin.readFlag(), "slice_temporal_mvp_enable_flag");
			}

			if (sps.sample_adaptive_offset_enabled_flag) {
				addSE(slice_sao_luma_flag = bin.readFlag(), "slice_sao_luma_flag");
				addSE(slice_sao_chroma_flag = bin.readFlag(), "slice_sao_chroma_flag");
			}

			// Reference counts are only read for P and B slices; without the override flag they
			// come from the PPS defaults.
			if (slice_type != I_SLICE) {
				addSE(num_ref_idx_active_override_flag = bin.readFlag(), "num_ref_idx_active_override_flag");

				if (num_ref_idx_active_override_flag) {
					addSE(num_ref_idx_l0_active = bin.readUVLC(), "num_ref_idx_l0_active_minus1");
					num_ref_idx_l0_active++;
					if (slice_type == B_SLICE) {
						addSE(num_ref_idx_l1_active = bin.readUVLC(), "num_ref_idx_l1_active_minus1");
						num_ref_idx_l1_active++;
					} else
						num_ref_idx_l1_active = 0;
					// Accepted ranges are 1 to 15 for L0 and 0 to 15 for L1.
					if (num_ref_idx_l0_active < 1 || num_ref_idx_l0_active > MAX_DPB_SIZE - 1
							|| num_ref_idx_l1_active < 0 || num_ref_idx_l1_active > MAX_DPB_SIZE - 1)
						throw new ParseException(
								"Slice " + slice_idc + " specifies an invalid number of active reference indices.",
								bin.getBitPosition() >> 3);
				} else {
					num_ref_idx_l0_active = pps.num_ref_idx_l0_default_active_minus1 + 1;
					num_ref_idx_l1_active = (slice_type == B_SLICE) ? pps.num_ref_idx_l1_default_active_minus1 + 1 : 0;
				}

				// List modification is coded only when the PPS allows it and more than one picture
				// is usable by the current picture; each entry is ceil(log2(total)) bits wide with
				// a minimum of 1, so a total of 3 gives 2 bits.
				if (pps.lists_modification_present_flag && getTotalNumPOCs() > 1) {
					int totalNumPOCs = getTotalNumPOCs();
					int len = 1;
					while ((1 << len) < totalNumPOCs)
						len++;

					addSE(ref_pic_list_modification_flag_l0 = bin.readFlag(), "ref_pic_list_modification_flag_l0");
					if (ref_pic_list_modification_flag_l0) {
						list_entry_l0 = new int[num_ref_idx_l0_active];
						if (totalNumPOCs < 2)
							for (int i = 0; i < num_ref_idx_l0_active; i++) {
								list_entry_l0[i] = 0;
							}
						else
							for (int i = 0; i < num_ref_idx_l0_active; i++) {
								addSE(list_entry_l0[i] = bin.readBits(len), "list_entry_l0[" + i + "]");
							}
					}
					if (slice_type == B_SLICE) {
						addSE(ref_pic_list_modification_flag_l1 = bin.readFlag(), "ref_pic_list_modification_flag_l1");
						if (ref_pic_list_modification_flag_l1) {
							list_entry_l1 = new int[num_ref_idx_l1_active];
							if (totalNumPOCs < 2)
								for (int i = 0; i < num_ref_idx_l1_active; i++) {
									list_entry_l1[i] = 0;
								}
							else
								for (int i = 0; i < num_ref_idx_l1_active; i++) {
									addSE(list_entry_l1[i] = bin.readBits(len), "list_entry_l1[" + i + "]");
								}
						}
					}
				}
			}

			if (slice_type == B_SLICE)
				addSE(mvd_l1_zero_flag = bin.readFlag(), "mvd_l1_zero_flag");

			if (slice_type != I_SLICE && pps.cabac_init_present_flag)
				addSE(cabac_init_flag = bin.readFlag(), "cabac_init_flag");

			// With temporal MV prediction, B slices code which list holds the collocated picture
			// and P slices always use L0.
			if (enable_temporal_mvp_flag) {
				if (slice_type == B_SLICE) {
					addSE(collocated_from_l0_flag = bin.readFlag(), "collocated_from_l0_flag");
				} else
					collocated_from_l0_flag = true;

				if (slice_type != I_SLICE) {
					int colPicRefCount = (collocated_from_l0_flag) ? num_ref_idx_l0_active : num_ref_idx_l1_active;
					if (colPicRefCount > 1 && enable_temporal_mvp_flag)
						addSE(collocated_ref_idx = bin.readUVLC(), "collocated_ref_idx");
					else
						collocated_ref_idx = 0;
				}
			}

			// The weight table is parsed for P slices with weighted_pred_flag and B slices with
			// weighted_bipred_flag; otherwise an empty table is set, so wp is not left null here.
			if ((slice_type == P_SLICE && pps.weighted_pred_flag)
					|| (slice_type == B_SLICE && pps.weighted_bipred_flag))
				addSE(wp = new WeightedPredictionTable(bin, num_ref_idx_l0_active, num_ref_idx_l1_active,
						slice_type == B_SLICE), "pred_weight_table()");
			else
				wp = new WeightedPredictionTable();

			if (slice_type != I_SLICE) {
				addSE(five_minus_max_num_merge_cand = bin.readUVLC(), "5_minus_max_num_merge_cand");
				// Example: a coded value of 5 gives 0, which is then raised to 1.
				MaxNumMergeCand = 5 - five_minus_max_num_merge_cand;
				if (MaxNumMergeCand == 0)
					MaxNumMergeCand++;
			}

			int tmp;
			addSE(tmp = bin.readSVLC(), "slice_qp_delta");

			// Slice QP is 26 plus the PPS initial offset plus the coded delta: init_qp_minus26 =
			// -2 and delta 3 give 27.
			slice_qp = tmp + pps.init_qp_minus26 + 26;

			if (pps.pps_slice_chroma_qp_offsets_present_flag) {
				addSE(slice_qp_delta_cb = bin.readSVLC(), "slice_cb_qp_offset");
				addSE(slice_qp_delta_cr = bin.readSVLC(), "slice_cr_qp_offset");
			}
			
			// Without the PPS control flag the deblocking fields keep their defaults: filter
			// enabled and both offsets 0.
			if (pps.deblocking_filter_control_present_flag) {
				if (pps.deblocking_filter_override_enabled_flag)
					addSE(deblocking_filter_override_flag = bin.readFlag(), "deblocking_filter_override_flag");
				
				// Without an override, whether it was not allowed or not set, the deblocking
				// values are copied from the PPS.
				if (deblocking_filter_override_flag) {
					addSE(slice_disable_deblocking_filter_flag = bin.readFlag(), "slice_disable_deblocking_filter_flag");
					if (!slice_disable_deblocking_filter_flag) {
						addSE(beta_offset_div2 = bin.readSVLC(), "beta_offset_div2");
						addSE(tc_offset_div2 = bin.readSVLC(), "tc_offset_div2");
					}
				} else {
					slice_disable_deblocking_filter_flag = pps.pps_disable_deblocking_filter_flag;
					beta_offset_div2 = pps.pps_beta_offset_div2;
					tc_offset_div2 = pps.pps_tc_offset_div2;
				}
			}

			// The across-slices flag is only coded when the PPS allows it and SAO or deblocking is
			// active for this slice; otherwise it takes the PPS value.
			boolean slice_sao_enabled_flag = sps.sample_adaptive_offset_enabled_flag
					&& (slice_sao_luma_flag || slice_sao_chroma_flag);
			if (pps.loop_filter_across_slice_flag
					&& (slice_sao_enabled_flag || !slice_disable_deblocking_filter_flag))
				addSE(slice_loop_filter_across_slices_enabled_flag = bin.readFlag(),
						"slice_loop_filter_across_slices_enabled_flag");
			else
				slice_loop_filter_across_slices_enabled_flag = pps.loop_filter_across_slice_flag;
		} else {
			// Follows prevSlice until it finds an independent segment, so a dependent segment
			// needs a non-null chain that reaches one.
			Slice slice = prevSlice;
			while (slice.dependent_slice_segment_flag) {
				slice = slice.prevSlice;
			}
			slice_sao_luma_flag = slice.slice_sao_luma_flag;
			slice_sao_chroma_flag = slice.slice_sao_chroma_flag;
			slice_qp = slice.slice_qp;
			cabac_init_flag = slice.cabac_init_flag;
			rps = slice.rps;
			slice_type = slice.slice_type;
			poc = slice.poc;
			pic_output_flag = slice.pic_output_flag;
			slice_pic_order_cnt_lsb = slice.slice_pic_order_cnt_lsb;
			num_long_term_sps = slice.num_long_term_sps;
			num_long_term_pics = slice.num_long_term_pics;
			lt_idx_sps = slice.lt_idx_sps;
			poc_lsb_lt = slice.poc_lsb_lt;
			used_by_curr_pic_lt_flag = slice.used_by_curr_pic_lt_flag;
			delta_poc_msb_present_flag = slice.delta_poc_msb_present_flag;
			delta_poc_msb_cycle_lt = slice.delta_poc_msb_cycle_lt;
			enable_temporal_mvp_flag = slice.enable_temporal_mvp_flag;
			num_ref_idx_active_override_flag = slice.num_ref_idx_active_override_flag;
			num_ref_idx_l0_active = slice.num_ref_idx_l0_active;
			num_ref_idx_l1_active = slice.num_ref_idx_l1_active;
			ref_pic_list_modification_flag_l0 = slice.ref_pic_list_modification_flag_l0;
			ref_pic_list_modification_flag_l1 = slice.ref_pic_list_modification_flag_l1;
			// Arrays are shared with the independent segment by reference, not copied.
			list_entry_l0 = slice.list_entry_l0;
			list_entry_l1 = slice.list_entry_l1;
			mvd_l1_zero_flag = slice.mvd_l1_zero_flag;
			collocated_from_l0_flag = slice.collocated_from_l0_flag;
			collocated_ref_idx = slice.collocated_ref_idx;
			wp = slice.wp;
			five_minus_max_num_merge_cand = slice.five_minus_max_num_merge_cand;
			MaxNumMergeCand = slice.MaxNumMergeCand;
			slice_qp_delta_cb = slice.slice_qp_delta_cb;
			slice_qp_delta_cr = slice.slice_qp_delta_cr;
			deblocking_filter_override_flag = slice.deblocking_filter_override_flag;
			slice_disable_deblocking_filter_flag = slice.slice_disable_deblocking_filter_flag;
			beta_offset_div2 = slice.beta_offset_div2;
			tc_offset_div2 = slice.tc_offset_div2;
			slice_loop_filter_across_slices_enabled_flag = slice.slice_loop_filter_across_slices_enabled_flag;
		}

		// Entry points are present with tiles or wavefront sync; at most one per LCU after the
		// first.
		if (pps.tiles_enabled_flag || pps.entropy_coding_sync_enabled_flag) {
			addSE(num_entry_point_offsets = bin.readUVLC(), "num_entry_point_offsets");
			if (num_entry_point_offsets < 0 || num_entry_point_offsets > sps.picWidthInLCU * sps.picHeightInLCU - 1)
				throw new ParseException(
						"Slice " + slice_idc + " specifies an invalid number of entry point offsets.",
						bin.getBitPosition() >> 3);
			if (num_entry_point_offsets > 0)
				addSE(offset_len_minus1 = bin.readUVLC(), "offset_len_minus1");
			// The offset width must be 1 to 32 bits; when no offsets are coded, the field keeps
			// its earlier value.
			if (offset_len_minus1 < 0 || offset_len_minus1 > 31)
				throw new ParseException(
						"Slice " + slice_idc + " specifies an invalid entry point offset length.",
						bin.getBitPosition() >> 3);
			entry_point_offsets = new int[num_entry_point_offsets];
			for (int i = 0; i < num_entry_point_offsets; i++) {
				addSE(entry_point_offsets[i] = bin.readBits(offset_len_minus1 + 1),
						"entry_point_offset_minus1[" + i + "]");
				entry_point_offsets[i]++;
			}
		}

		// Header extension bytes are recorded but not interpreted.
		if (pps.slice_segment_header_extension_present_flag) {
			addSE(slice_header_extension_length = bin.readUVLC(), "slice_header_extension_length");
			for (int i = 0; i < slice_header_extension_length; i++)
				addSE(bin.readBits(8), "slice_header_extension_data_byte");
		}

		// The header ends with a one bit followed by zero bits up to the next byte boundary.
		addSE(bin.readBits(1), "alignment_bit_equal_to_one");
		while (!bin.isByteAligned())
			addSE(bin.readBits(1), "alignment_bit_equal_to_zero");

		// Tile layout in LCUs; with uniform spacing, column i spans floor(i*W/cols) to
		// floor((i+1)*W/cols) - 1, so W = 10 and 3 columns give widths 3, 3, 4 and tile_max_x 2,
		// 5, 9.
		int tempcols = pps.num_tile_columns_minus1 + 1;
		int temprows = pps.num_tile_rows_minus1 + 1;

		tile_max_x = new int[tempcols];
		tile_max_y = new int[temprows];

		tile_width = new int[tempcols];
		tile_height = new int[temprows];

		int sum = 0;
		for (int i = 0; i < tempcols; i++) {
			int num;
			if (pps.uniform_spacing_flag)
				num = (((i + 1) * sps.picWidthInLCU) / tempcols - ((i * sps.picWidthInLCU) / tempcols));
			else {
				// With explicit sizes, the last column takes whatever width is left after the
				// listed ones.
				if (i == tempcols - 1)
					num = sps.picWidthInLCU - sum;
				else
					num = pps.column_widths[i];
			}

			sum += num;

			tile_width[i] = num;
			tile_max_x[i] = sum - 1;
		}

		sum = 0;
		// Rows are split in the same way as columns, using picture height and row_heights.
		for (int i = 0; i < temprows; i++) {
			int num;
			if (pps.uniform_spacing_flag) {
				num = ((i + 1) * sps.picHeightInLCU) / temprows - ((i * sps.picHeightInLCU) / temprows);
			} else {
				if (i == temprows - 1)
					num = sps.picHeightInLCU - sum;
				else
					num = pps.row_heights[i];
			}

			sum += num;

			tile_height[i] = num;

			tile_max_y[i] = sum - 1;
		}

		cabacStartPos = bin.getBytePosition() - start;
	}

	/**
	 * Decodes every LCU of the segment until the coding tree reports the segment's end or the
	 * picture's last row is passed, storing each CU in the picture's grid and list and its SAO
	 * offsets.
	 */
	public void parseSliceData(HEVCPicture pic, ProgressHandler handler) throws IOException, ParseException {
		boolean storeSyntax = getStoreSyntax();
		if(storeSyntax)
			lcuStates = new HashMap<Integer, CABACState>();
		
		// Segment size in bits, taken from the NAL unit length.
		bits = (int) (nu.length << 3);

		cabac_flushes = new ArrayList<XYData>();
		cabac_loads = new ArrayList<XYData>();
		cabac_resets = new ArrayList<XYData>();

		BitStreamReader bin = nu.getBitstreamReader(cabacStartPos);
		CABACDecoder cabac = new CABACDecoder(bin);

		// Reset QP predictor to slice QP.
		if (!dependent_slice_segment_flag) {
			CU.currentQP = slice_qp;
			waveFrontState = null;
		}

		boolean last0;
		// Converts the raster start address to LCU coordinates and finds the containing tile by
		// scanning the inclusive tile bounds.
		int cux = LCUAdress % sps.picWidthInLCU;
		int cuy = LCUAdress / sps.picWidthInLCU;
		int tilex = 0, tiley = 0;
		while (tile_max_x[tilex] < cux)
			tilex++;
		while (tile_max_y[tiley] < cuy)
			tiley++;
		// Tile index in raster order over tiles, passed to each CU and advanced each time a tile
		// is finished.
		int ctbAddress = tiley * tile_width.length + tilex;

		boolean entropy_coding_sync_enabled_flag = pps.entropy_coding_sync_enabled_flag;
		boolean tiles_enabled_flag = pps.tiles_enabled_flag;
		boolean firstCU = true;

		if (!dependent_slice_segment_flag)
			cuIdx = 0;
		if (!dependent_slice_segment_flag)
			puIdx = 0;

		// A dependent segment with wavefront sync takes over the row state saved by the previous
		// segment.
		if(entropy_coding_sync_enabled_flag & dependent_slice_segment_flag)
			waveFrontState = prevSlice.waveFrontState;
		
		// Do for all LCUs
		int totalLCUs = sps.picWidthInLCU * sps.picHeightInLCU;
		// last starts at -1 so the first reset, whether at a tile, a row or the slice start, makes
		// it 0; it then counts tile and row restarts and is passed to each CU.
		int last = -1;
		while (true) {
			if(handler != null)
				handler.handle(new ParsingIntermediateResult("Parsing LCU (" + cux + "," + cuy + ")", lcuIdx*ParsingIntermediateResult.MAX_PROGRESS/totalLCUs));
			
			// LCU coordinates relative to the current tile's top-left corner.
			int lcux = (tilex == 0) ? cux : (cux - tile_max_x[tilex - 1] - 1);
			int lcuy = (tiley == 0) ? cuy : (cuy - tile_max_y[tiley - 1] - 1);

			boolean tileFirstRow = lcuy == 0;
			boolean tileFirstColumn = lcux == 0;

			boolean tileLastRow = (cuy == tile_max_y[tiley]);
			boolean tileLastColumn = (cux == tile_max_x[tilex]);

			boolean hasWaveFrontState = waveFrontState != null;

			// Context setup is chosen in priority order: a tile start resets contexts; otherwise a
			// row start with wavefront sync loads the row above's saved state or resets; otherwise
			// the segment's first LCU resets, or for a dependent segment loads the previous
			// segment's endState.
			if (tiles_enabled_flag && tileFirstColumn && tileFirstRow) {
				last++;
				cabac.resetState(slice_type, slice_qp, cabac_init_flag);
				cabac_resets.add(new XYData(cux, cuy));

				cabac.init();
				CU.currentQP = slice_qp;

			} else if (entropy_coding_sync_enabled_flag && cux == 0) {
				last++;
				if (hasWaveFrontState) {
					cabac.loadState(waveFrontState);
					// Records the destination row start and the LCU (1, cuy-1) after which the
					// loaded state was saved.
					cabac_loads.add(new XYData(0, cuy, 1, cuy - 1));
				} else {
					cabac.resetState(slice_type, slice_qp, cabac_init_flag);
					cabac_resets.add(new XYData(cux, cuy));
				}

				cabac.init();
				CU.currentQP = slice_qp;

			} else if (firstCU) {
				last = 0;
				if (!dependent_slice_segment_flag) {
					cabac.resetState(slice_type, slice_qp, cabac_init_flag);
					cabac_resets.add(new XYData(cux, cuy));
				}
				if (dependent_slice_segment_flag) {
					cabac.loadState(prevSlice.endState);
					cabac_loads.add(new XYData(cux, cuy, prevSlice.endAddr % sps.picWidthInLCU,
							prevSlice.endAddr / sps.picWidthInLCU));
				}
				
				cabac.init();
			}

			int startBitPos = cabac.r.getBitPosition() - 9;
			CU cu = new CU(last, ctbAddress, lcuIdx, cux, cuy, this, sps, pps, pic.cugrid);
			pic.cugrid[cux][cuy] = cu;
			pic.culist.add(cu);
			
			// When syntax storing is on, the CABAC state before the LCU is saved with the CU, PU
			// and QP counters, and storing is turned off while the LCU is parsed and turned back
			// on after.
			if(storeSyntax) {
				CABACState state = cabac.saveState();
				state.cuIdx = cuIdx;
				state.puIdx = puIdx;
				state.qp = CU.currentQP;
				lcuStates.put(cu.addr, state);
				setStoreSyntax(false);
			}
			
			pic.saoOffsets[cux][cuy] = cu.parseSAOOffset(cabac, pic);
			last0 = cu.parseCodingTree(cabac, this);
			cu.startPos = startBitPos;
			
			if(storeSyntax)
				setStoreSyntax(true);
			
			firstCU = false;
			// Saving after the LCU at column 1 gives the next row its starting state.
			if (entropy_coding_sync_enabled_flag && cux == 1)
				waveFrontState = cabac.saveState();
			// A substream is finished at the last LCU of a tile or a picture row, unless the
			// segment ended at that LCU.
			if (!last0 && ((tiles_enabled_flag && tileLastColumn && tileLastRow)
					|| (entropy_coding_sync_enabled_flag && cux == (sps.picWidthInLCU - 1)))) {
				// CABAC end
				cu.finishSubstream(cabac);
				cabac_flushes.add(new XYData(cux, cuy));
			}

			// Records the raster address of the LCU that ended the segment.
			if (last0)
				endAddr = cux + cuy * sps.picWidthInLCU;

			// Moves in tile scan: right inside a tile; at a tile's last column, back to its first
			// column on the next row; at a tile's last LCU, into the next tile's top row, or to
			// the next tile row at column 0. Example: rows 0..3 in a tile of height 4, cuy 3
			// becomes 0.
			if (tileLastColumn)
				if (tileLastRow) {
					ctbAddress++;
					if (tilex == tile_width.length - 1) {
						tilex = 0;
						tiley++;
						cux = 0;
						cuy++;

						// Passing the picture's last LCU row also ends the loop.
						if (cuy == sps.picHeightInLCU)
							last0 = true;
					} else {
						tilex++;
						cux++;
						cuy -= tile_height[tiley] - 1;
					}
				} else {
					cux -= tile_width[tilex] - 1;
					cuy++;
				}
			else
				cux++;
			
			lcuIdx++;
			
			if (last0)
				break;
		}

		// Saved so a following dependent segment can continue with these contexts.
		endState = cabac.saveState();
		this.bypassBins = cabac.bypassBins;
		this.bins = cabac.bins;
		
		decoded = true;
		
		bin.close();
		// Puts syntax storing back to its value on entry.
		setStoreSyntax(storeSyntax);
	}

	/**
	 * Counts pictures the current picture may reference: short-term entries marked used in the
	 * RPS, both negative and positive, plus long-term entries with used_by_curr_pic_lt_flag; BLA
	 * pictures return 0.
	 */
	private int getTotalNumPOCs() {
		// BLA pictures
		if (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_LP || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_RADL || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_N_LP)
			return 0;
		int count = 0;
		for (int i = 0; i < rps.numberOfNegativePictures; i++)
			if (rps.deltaPOCs[i].used)
				count++;
		for (int i = rps.numberOfNegativePictures; i < rps.numberOfNegativePictures + rps.numberOfPositivePictures; i++)
			if (rps.deltaPOCs[i].used)
				count++;
		for (int i = 0; i < num_long_term_sps + num_long_term_pics; i++)
			if (used_by_curr_pic_lt_flag[i])
				count++;
		return count;
	}

	/**
	 * Builds each initial list by cycling through POC groups until it holds max(total usable,
	 * active count) entries: L0 takes before, after, long-term; L1 takes after, before, long-term.
	 * Example: before [8,6], after [12], 4 active gives L0 8,6,12,8 and L1 12,8,6,12; list_entry
	 * values then pick entries when modification is on.
	 */
	public void buildRefLists(HEVCPicture pic) {
		int nbef = pic.beforePOCs.size();
		int naft = pic.afterPOCs.size();
		int nlt = pic.longtermPOCs.size();

		int numRpsCurrTempList = Math.max(getTotalNumPOCs(), num_ref_idx_l0_active);

		int[] refPicListTemp = new int[numRpsCurrTempList];
		boolean[] ltList = new boolean[numRpsCurrTempList];
		Arrays.fill(ltList, false);
		int idx = 0;
		while (idx < numRpsCurrTempList) {
			for (int i = 0; i < nbef; i++) {
				if (idx >= numRpsCurrTempList)
					break;
				refPicListTemp[idx++] = pic.beforePOCs.get(i);
			}
			for (int i = 0; i < naft; i++) {
				if (idx >= numRpsCurrTempList)
					break;
				refPicListTemp[idx++] = pic.afterPOCs.get(i);
			}
			for (int i = 0; i < nlt; i++) {
				if (idx >= numRpsCurrTempList)
					break;
				refPicListTemp[idx] = pic.longtermPOCs.get(i);
				ltList[idx] = true;
				idx++;
			}
		}

		poclist_l0 = new int[num_ref_idx_l0_active];
		lt_list_l0 = new boolean[num_ref_idx_l0_active];

		for (int i = 0; i < num_ref_idx_l0_active; i++) {
			poclist_l0[i] = ref_pic_list_modification_flag_l0 ? refPicListTemp[list_entry_l0[i]] : refPicListTemp[i];
			lt_list_l0[i] = ref_pic_list_modification_flag_l0 ? ltList[list_entry_l0[i]] : ltList[i];
		}

		// A B slice without L1 references uses the L0 array itself as L1.
		if (slice_type == B_SLICE && num_ref_idx_l1_active == 0)
			poclist_l1 = poclist_l0;
		else {
			numRpsCurrTempList = Math.max(getTotalNumPOCs(), num_ref_idx_l1_active);
			refPicListTemp = new int[numRpsCurrTempList];
			ltList = new boolean[numRpsCurrTempList];
			Arrays.fill(ltList, false);

			idx = 0;
			while (idx < numRpsCurrTempList) {
				for (int i = 0; i < naft; i++) {
					if (idx >= numRpsCurrTempList)
						break;
					refPicListTemp[idx++] = pic.afterPOCs.get(i);
				}
				for (int i = 0; i < nbef; i++) {
					if (idx >= numRpsCurrTempList)
						break;
					refPicListTemp[idx++] = pic.beforePOCs.get(i);
				}
				for (int i = 0; i < nlt; i++) {
					if (idx >= numRpsCurrTempList)
						break;
					refPicListTemp[idx] = pic.longtermPOCs.get(i);
					ltList[idx] = true;
					idx++;
				}
			}

			poclist_l1 = new int[num_ref_idx_l1_active];
			lt_list_l1 = new boolean[num_ref_idx_l1_active];

			for (int i = 0; i < num_ref_idx_l1_active; i++) {
				poclist_l1[i] = ref_pic_list_modification_flag_l1 ? refPicListTemp[list_entry_l1[i]]
						: refPicListTemp[i];
				lt_list_l1[i] = ref_pic_list_modification_flag_l1 ? ltList[list_entry_l1[i]] : ltList[i];
			}
		}

		// isLowDelay starts true and is only cleared, here when any reference in either list has a
		// POC above the current picture's.
		for (int a : poclist_l0) {
			if (a > poc) {
				isLowDelay = false;
				break;
			}
		}
		for (int a : poclist_l1) {
			if (a > poc) {
				isLowDelay = false;
				break;
			}
		}
	}

	public boolean isFirstSliceOfPicture() {
		return this.first_slice_segment_in_pic_flag;
	}
}
