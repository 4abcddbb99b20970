/*
 * Parses an HEVC video parameter set from a bit reader, recording each syntax element under its
 * bitstream name with addSE, so the list follows the bitstream order. All reading happens in the
 * constructor, in strict sequence on the shared reader. Values read early, such as the sub-layer
 * count, the maximum layer ID and the HRD count, decide how many later elements are read. Nested
 * profile/tier/level and HRD structures are parsed by their own classes from the same reader, and
 * selected values are kept in public fields.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

public class VPS 
extends SyntaxElementList
{
	/**
	 * Holds the common-parameters flag passed to each HRD parameter block; it only has meaning
	 * during construction.
	 */
	private boolean			commonInfPresentFlag;
	public NALUnit				nu;
	public  int				video_parameter_set_id;
	public  int				vps_max_sub_layers_minus1;
	public  boolean			vps_temporal_id_nesting_flag;
	public  PTL				ptl;
	public  boolean			vps_sub_layer_ordering_info_present_flag;
	public  boolean			vps_timing_info_present_flag;
	public  int				vps_num_hrd_parameters;
	public  int				vps_max_layer_id;
	public  int				vps_num_layer_sets_minus1;
	public  boolean			vps_extension_flag;
	public  boolean			vps_poc_proportional_to_timing_flag = false;
	
	public VPS(BitStreamReader reader, NALUnit nal) throws IOException, ParseException
	{
		super(false);
		this.nu = nal;
		addSE(video_parameter_set_id = (int) reader.readBits(4), "video_parameter_set_id");
		addSE(reader.readBits(2), "vps_reserved_three_2bits");
		addSE(reader.readBits(6), "vps_reserved_zero_6bits");
		addSE(vps_max_sub_layers_minus1 = (int) reader.readBits(3), "vps_max_sub_layers_minus1");
		addSE(vps_temporal_id_nesting_flag = reader.readFlag(), "vps_temporal_id_nesting_flag");
		addSE(reader.readBits(16), "vps_reserved_0xffff_16bits");
		// Profile/tier/level reads from the same reader, so it must come straight after the 16
		// reserved bits and before the ordering-info flag.
		addSE(ptl= new PTL(reader,true,vps_max_sub_layers_minus1), "profile_tier_level()");
		addSE(vps_sub_layer_ordering_info_present_flag = reader.readFlag(), "vps_sub_layer_ordering_info_present_flag");
		// When ordering info is not signalled per sub-layer, only the highest sub-layer's triple
		// is read. For example, vps_max_sub_layers_minus1 = 2 with the flag false runs i = 2 only,
		// giving 3 elements instead of 9.
		for( int i= (vps_sub_layer_ordering_info_present_flag ? 0 : vps_max_sub_layers_minus1 ); i <= vps_max_sub_layers_minus1; i++) 
		{
			addSE(reader.readUVLC(), "max_dec_pic_buffering[" + i + "]");
			addSE(reader.readUVLC(), "num_reorder_pics[" + i + "]");
			addSE(reader.readUVLC(), "max_latency_increase[" + i + "]");
		}
		addSE(vps_max_layer_id = (int) reader.readBits(6),"vps_max_layer_id");
		addSE(vps_num_layer_sets_minus1 = (int) reader.readUVLC(), "vps_num_layer_sets_minus1");
		// Layer set 0 is not signalled, so i starts at 1, and each set carries vps_max_layer_id +
		// 1 flags. For example, 2 extra sets with a maximum layer ID of 3 read 8 flags.
		for(int i= 1; i <= vps_num_layer_sets_minus1; i++ ) 
			for(int j = 0; j <= vps_max_layer_id; j++ ) 
				addSE(reader.readFlag(), "layer_id_included_flag[" + i + "][" + j+ "]");
		addSE(vps_timing_info_present_flag = reader.readFlag(), "vps_timing_info_present_flag");
		if(vps_timing_info_present_flag) 
		{
			addSE(reader.readBits(32), "vps_num_units_in_tick");
			addSE(reader.readBits(32), "vps_time_scale");
			addSE(vps_poc_proportional_to_timing_flag= reader.readFlag(), "vps_poc_proportional_to_timing_flag");
			if(vps_poc_proportional_to_timing_flag)
				addSE(reader.readUVLC(), "vps_num_ticks_poc_diff_one_minus1");
			addSE(vps_num_hrd_parameters = (int) reader.readUVLC(), "vps_num_hrd_parameters");
			for(int i = 0; i < vps_num_hrd_parameters; i++) 
			{
				addSE(reader.readUVLC(), "hrd_layer_set_idx[" + i + "]");
				// The first HRD entry is not given a read flag; it is treated as carrying the
				// common parameters. Later entries read their flag.
				if(i > 0)
					addSE(commonInfPresentFlag = reader.readFlag(), "cprms_present_flag[" + i + "]");
				else
					commonInfPresentFlag = true;
				addSE(new HRDParameters(reader,commonInfPresentFlag,vps_max_sub_layers_minus1), "hrd_parameters()");
			}
		}
		addSE(vps_extension_flag = reader.readFlag(),"vps_extension_flag");
		
		// Extension payload is taken one flag at a time until the reader reports the end of the
		// RBSP, so its content is recorded but not interpreted.
		if(vps_extension_flag)
			while(!reader.eofRbsp())
				addSE(reader.readFlag(), "vps_extension_data_flag");
	}
}
