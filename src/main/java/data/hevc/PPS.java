/*
 * Reads a picture parameter set from a bit reader and keeps each value both as a public field and
 * as a named syntax element through addSE. The constructor does all the work in one pass, so the
 * reads must follow the coded order exactly: each read advances the reader, and one skipped or
 * extra read shifts every later field. Several fields are read only when an earlier flag is set;
 * otherwise they keep their defaults. Explicit tile sizes come from readTileSizes, and the scaling
 * list is parsed by its own object and attached as a nested element.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

/** A Picture Parameter Set NAL Unit by the HEVC SPEC */
public class PPS extends SyntaxElementList {
	public int pps_pic_parameter_set_id;
	public int pps_seq_parameter_set_id;
	public boolean dependent_slices_enabled_flag;
	public boolean sign_data_hiding_flag;
	public int init_qp_minus26;
	public boolean constrained_intra_pred_flag;
	public boolean transform_skip_enabled_flag;
	public boolean cu_qp_delta_enabled_flag;
	public int diff_cu_qp_delta_depth;
	/**
	 * Stays 0 unless cu_qp_delta_enabled_flag is set, in which case the constructor copies
	 * diff_cu_qp_delta_depth into it.
	 */
	public int maxCUDQPDepth=0; //0 if not enabled; set on parser
	public int pps_cb_qp_offset;
	public int pps_cr_qp_offset;
	public boolean pps_slice_chroma_qp_offsets_present_flag;
	public boolean weighted_pred_flag;
	public boolean weighted_bipred_flag;
	public boolean transquant_bypass_enable_flag;
	public boolean tiles_enabled_flag;
	public boolean entropy_coding_sync_enabled_flag;
	public boolean uniform_spacing_flag;
	public boolean cabac_init_present_flag;
	public int num_ref_idx_l0_default_active_minus1;
	public int num_ref_idx_l1_default_active_minus1;
	public int num_tile_columns_minus1 = 0;
	public int num_tile_rows_minus1 = 0;
	/**
	 * Both arrays stay null unless tiles are enabled with non-uniform spacing. Each entry holds a
	 * real size (coded value plus one), and there are num_tile_columns_minus1 or
	 * num_tile_rows_minus1 entries.
	 */
	public int[] column_widths = null;
	public int[] row_heights = null;
	/**
	 * This default of true is kept when tiles_enabled_flag is false, because the flag is read only
	 * inside the tiles branch.
	 */
	public boolean loop_filter_across_tile_flag = true; //for usual streams(default)
	public boolean loop_filter_across_slice_flag;
	public boolean deblocking_filter_control_present_flag = false;
	public boolean deblocking_filter_override_enabled_flag = false;
	public boolean pps_disable_deblocking_filter_flag = false;
	public int pps_beta_offset_div2 = 0;
	public int pps_tc_offset_div2 = 0;
	public boolean output_flag_present_flag;
	public boolean pps_scaling_list_data_present_flag;
	public boolean lists_modification_present_flag;
	public int log2_parallel_merge_level_minus2;
	public boolean pps_extension_flag;
	
	public NALUnit nu;
	public int num_extra_slice_header_bits;
	public boolean slice_segment_header_extension_present_flag;
	public ScalingList scalingList;
	
	public PPS(BitStreamReader br, NALUnit nu) throws IOException, ParseException {
		super(false);
		
		this.nu = nu;
		addSE(pps_pic_parameter_set_id = br.readUVLC(), "pps_pic_parameter_set_id");
		addSE(pps_seq_parameter_set_id = br.readUVLC(), "pps_seq_parameter_set_id");
		addSE(dependent_slices_enabled_flag = br.readFlag(), "dependent_slices_enabled_flag");
		addSE(output_flag_present_flag = br.readFlag(), "output_flag_present_flag");
		addSE(num_extra_slice_header_bits = br.readBits(3), "num_extra_slice_header_bits");
		addSE(sign_data_hiding_flag = br.readFlag(), "sign_data_hiding_flag");
		addSE(cabac_init_present_flag = br.readFlag(), "cabac_init_present_flag");
		addSE(num_ref_idx_l0_default_active_minus1 = br.readUVLC(), "num_ref_idx_l0_default_active_minus1");
		addSE(num_ref_idx_l1_default_active_minus1 = br.readUVLC(), "num_ref_idx_l1_default_active_minus1");
		addSE(init_qp_minus26 = br.readSVLC(), "init_qp_minus26");
		addSE(constrained_intra_pred_flag = br.readFlag(), "constrained_intra_pred_flag");
		addSE(transform_skip_enabled_flag = br.readFlag(), "transform_skip_enabled_flag");
		addSE(cu_qp_delta_enabled_flag = br.readFlag(), "cu_qp_delta_enabled_flag");
		if (cu_qp_delta_enabled_flag) {
			addSE(diff_cu_qp_delta_depth = br.readUVLC(), "diff_cu_qp_delta_depth");
			maxCUDQPDepth = diff_cu_qp_delta_depth;
		}
		addSE(pps_cb_qp_offset = br.readSVLC(), "pps_cb_qp_offset");
		addSE(pps_cr_qp_offset = br.readSVLC(), "pps_cr_qp_offset");
		addSE(pps_slice_chroma_qp_offsets_present_flag = br.readFlag(), "pps_slice_chroma_qp_offsets_present_flag");
		addSE(weighted_pred_flag = br.readFlag(), "weighted_pred_flag");
		addSE(weighted_bipred_flag = br.readFlag(), "weighted_bipred_flag");
		addSE(transquant_bypass_enable_flag = br.readFlag(), "transquant_bypass_enable_flag");
		addSE(tiles_enabled_flag = br.readFlag(), "tiles_enabled_flag");
		addSE(entropy_coding_sync_enabled_flag = br.readFlag(), "entropy_coding_sync_enabled_flag");
		if (tiles_enabled_flag) {
			addSE(num_tile_columns_minus1 = br.readUVLC(), "num_tile_columns_minus1");
			addSE(num_tile_rows_minus1 = br.readUVLC(), "num_tile_rows_minus1");
			addSE(uniform_spacing_flag = br.readFlag(), "uniform_spacing_flag");
			// Sizes are coded only for non-uniform spacing, and only count entries are read for
			// each list, one fewer than the number of tiles.
			if (!uniform_spacing_flag) {
				column_widths = readTileSizes(br, num_tile_columns_minus1, "column_width_minus1");
				row_heights = readTileSizes(br, num_tile_rows_minus1, "row_height_minus1");
			}
			addSE(loop_filter_across_tile_flag = br.readFlag(), "loop_filter_across_tile_flag");
		}
		addSE(loop_filter_across_slice_flag = br.readFlag(), "loop_filter_across_slice_flag");
		addSE(deblocking_filter_control_present_flag = br.readFlag(), "deblocking_filter_control_present_flag");
		if (deblocking_filter_control_present_flag) {
			addSE(deblocking_filter_override_enabled_flag = br.readFlag(), "deblocking_filter_override_enabled_flag");
			addSE(pps_disable_deblocking_filter_flag = br.readFlag(), "pps_disable_deblocking_filter_flag");
			// When deblocking control is absent or deblocking is disabled, both offsets keep their
			// default of 0.
			if (!pps_disable_deblocking_filter_flag) {
				addSE(pps_beta_offset_div2 = br.readSVLC(), "pps_beta_offset_div2");
				addSE(pps_tc_offset_div2 = br.readSVLC(), "pps_tc_offset_div2");
			}
		}
		addSE(pps_scaling_list_data_present_flag = br.readFlag(), "pps_scaling_list_data_present_flag");
		if (pps_scaling_list_data_present_flag) {
			// ScalingList.parse consumes its bits from the same reader before the list is added,
			// so the flags read after it start at the right position.
			this.scalingList = new ScalingList();
			this.scalingList.parse(br);
			addSE(scalingList, "scaling_list_data()");
		}
		addSE(lists_modification_present_flag = br.readFlag(), "lists_modification_present_flag");
		addSE(log2_parallel_merge_level_minus2 = br.readUVLC(), "log2_parallel_merge_level_minus2");
		addSE(slice_segment_header_extension_present_flag = br.readFlag(), "slice_segment_header_extension_present_flag");
		addSE(pps_extension_flag = br.readFlag(), "pps_extension_flag");
		// Extension data is read one bit at a time until the RBSP ends, and each bit is stored as
		// its own element.
		if (pps_extension_flag)
			while (!br.eofRbsp()) addSE(br.readBits(1), "pps_extension_data_flag");
	}

	/**
	 * Reads count coded sizes and returns them as sizes. A negative count throws. A count of 0
	 * gives an empty array.
	 */
	private int[] readTileSizes(BitStreamReader br, int count, String name)
		throws IOException, ParseException {
		if (count < 0)
			throw new ParseException("Invalid number of " + name + " entries", br.getBitPosition()>>3);
		// The array starts at no more than 64 entries and grows only as values are actually read.
		// With a large count from corrupt data, the end-of-RBSP check therefore fails before a
		// huge array is allocated.
		int[] sizes = new int[Math.min(count, 64)];
		for (int i=0; i<count; i++) {
			if (br.eofRbsp())
				throw new ParseException("Unexpected end of data in " + name, br.getBitPosition()>>3);
			// Growth doubles the array but never beyond count. For count=100, the array starts at
			// 64 and grows to min(100, 128)=100 when i reaches 64.
			if (i == sizes.length)
				sizes = Arrays.copyOf(sizes, (int) Math.min((long) count, 2L * sizes.length));
			addSE(sizes[i] = br.readUVLC(), name+"["+i+"]");
			// The increment comes after addSE, so the recorded element keeps the coded minus1
			// value while the array holds the actual size.
			sizes[i]++;
		}
		return sizes;
	}
}
