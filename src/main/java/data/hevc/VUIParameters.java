/*
 * Parses an HEVC VUI parameters structure from a bit reader into a list of named syntax elements.
 * Each optional group is read only when the presence flag read just before it is set. Order
 * matters because every element is pulled in sequence from the shared reader. Only the HRD
 * parameters and frame_field_info_present_flag are kept in fields; the other values are recorded
 * in the list and held in locals. The sub-layer count passed in is forwarded to HRD parsing.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

public class VUIParameters extends SyntaxElementList
{
	/**
	 * Stays null unless both the timing info flag and the HRD present flag are set.
	 */
	public HRDParameters	hrdParameters = null;
	/**
	 * Public copy of this flag so callers can read it after construction; the other presence flags
	 * are locals.
	 */
	public boolean			frame_field_info_present_flag;
	
	public VUIParameters(BitStreamReader reader, int max_num_sub_layers_minus1) throws IOException, ParseException 
	{
		super(false);
		
		boolean	aspect_ratio_info_present_flag;
		boolean	overscan_info_present_flag;
		boolean	video_signal_type_present_flag;
		boolean	colour_description_present_flag;
		boolean	chroma_loc_info_present_flag;
		boolean	default_display_window_flag;
		boolean	vui_timing_info_present_flag;
		boolean	vbr_hrd_parameters_present_flag;
		boolean vui_poc_proportional_to_timing_flag;
		boolean bitstream_restriction_flag;
		
		addSE(aspect_ratio_info_present_flag = reader.readFlag(), "aspect_ratio_info_present_flag");
		if (aspect_ratio_info_present_flag)
		{
			int		aspect_ratio_idc;

			addSE(aspect_ratio_idc = (int) reader.readBits(8), "aspect_ratio_idc");
			// Explicit sample aspect ratio width and height follow only for index 255; any other
			// index carries no further bits here.
			if (aspect_ratio_idc==255)
			{
				addSE(reader.readBits(16), "sar_width");
				addSE(reader.readBits(16), "sar_height");
			}
		}

		addSE(overscan_info_present_flag = reader.readFlag(), "overscan_info_present_flag");
		if (overscan_info_present_flag) 
		{
			addSE(reader.readFlag(), "overscan_appropriate_flag");
		}
		
		addSE(video_signal_type_present_flag = reader.readFlag(), "video_signal_type_present_flag");
		if (video_signal_type_present_flag) 
		{
			addSE(reader.readBits(3), "video_format");
			addSE(reader.readFlag(), "video_full_range_flag");
			// Colour description is nested inside the video signal type group, so it is read only
			// when both flags are set.
			addSE(colour_description_present_flag = reader.readFlag(), "colour_description_present_flag");
			if (colour_description_present_flag) 
			{
				int colour_primaries, transfer_characteristics, matrix_coeffs;
				addSE(colour_primaries = (int) reader.readBits(8), "colour_primaries");
				addSE(transfer_characteristics = (int) reader.readBits(8), "transfer_characteristics");
				addSE(matrix_coeffs = (int) reader.readBits(8), "matrix_coefficients");
			}
		}
	    
		addSE(chroma_loc_info_present_flag = reader.readFlag(), "chroma_loc_info_present_flag");
		if( chroma_loc_info_present_flag ) 
		{
			addSE(reader.readUVLC(), "chroma_sample_loc_type_top_field");
			addSE(reader.readUVLC(), "chroma_sample_loc_type_bottom_field");
		}
    	
		// These three flags are read unconditionally, unlike the optional groups around them.
		addSE(reader.readFlag(),"neutral_chroma_indication_flag");
		addSE(reader.readFlag(), "field_seq_flag");
		addSE(frame_field_info_present_flag = reader.readFlag(),"frame_field_info_present_flag");
    	
		// The four window offsets are Exp-Golomb coded, so the bits consumed vary with their
		// values.
		addSE(default_display_window_flag = reader.readFlag(), "default_display_window_flag");
		if(default_display_window_flag) 
		{
			addSE(reader.readUVLC(), "def_disp_win_left_offset");
			addSE(reader.readUVLC(), "def_disp_win_right_offset");
			addSE(reader.readUVLC(), "def_disp_win_top_offset");
			addSE(reader.readUVLC(), "def_disp_win_bottom_offset");
		}
    	
		addSE(vui_timing_info_present_flag = reader.readFlag(), "vui_timing_info_present_flag");
		if(vui_timing_info_present_flag) 
		{
			addSE(reader.readBits(32), "vui_num_units_in_tick");
			addSE(reader.readBits(32), "vui_time_scale");
			// The POC tick count follows only when this flag is set; the HRD presence flag is read
			// either way inside the timing block.
			addSE(vui_poc_proportional_to_timing_flag = reader.readFlag(), "vui_poc_proportional_to_timing_flag");
			if(vui_poc_proportional_to_timing_flag)
			{
				addSE(reader.readUVLC(), "vui_num_ticks_poc_diff_one_minus1");
			}
			addSE(vbr_hrd_parameters_present_flag = reader.readFlag(), "hrd_parameters_present_flag");
			if(vbr_hrd_parameters_present_flag)
			{
				// The common-info argument is fixed to true here, whereas the VPS reads it per
				// entry. This call records the structure without a name.
				addSE(hrdParameters = new HRDParameters(reader, true, max_num_sub_layers_minus1));
			}
		}

		addSE(bitstream_restriction_flag = reader.readFlag(), "bitstream_restriction_flag");
		// All eight restriction fields are read only when this final flag is set; otherwise
		// parsing ends here.
		if(bitstream_restriction_flag)
		{
			addSE(reader.readFlag(), "tiles_fixed_structure_flag");
			addSE(reader.readFlag(), "motion_vectors_over_pic_boundaries_flag");
			addSE(reader.readFlag(), "restricted_ref_pic_lists_flag");
			addSE(reader.readUVLC(), "min_spatial_segmentation_idc");
			addSE(reader.readUVLC(), "max_bytes_per_pic_denom");
			addSE(reader.readUVLC(), "max_bits_per_mincu_denom");
			addSE(reader.readUVLC(), "log2_max_mv_length_horizontal");
			addSE(reader.readUVLC(), "log2_max_mv_length_vertical");
		}
	}
}
