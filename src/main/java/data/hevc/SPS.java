/*
 * Parses an HEVC sequence parameter set from an RBSP bit reader, all inside the constructor, in
 * the fixed order the syntax sets out. Each value is stored in a public field and also recorded by
 * addSE under its syntax-element name, so the inherited list follows the bitstream layout. The
 * nested structures (profile/tier/level, scaling list, short-term reference picture sets and VUI)
 * are parsed by their own classes from the same reader. Each one leaves the reader positioned at
 * the next element. After all reads, the constructor derives block, transform and picture sizes in
 * CTBs from the coded fields, and two helpers turn the stored bit depths into a per-component
 * depth and QP offset.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/**
 * SPS
 * 
 * 
 */
public class SPS extends SyntaxElementList
{
    /**
     * Decoded picture buffer size for the highest sub-layer, taken from
     * sps_max_dec_pic_buffering_minus1 once those arrays are filled; the -1 start value is
     * replaced during construction.
     */
    public int MaxDpbSize = -1;
    public PTL ptl;

    /**
     * Read only when chroma_format_idc is 3; for any other format it keeps its false default.
     */
    public boolean separate_colour_plane_flag = false;
    public int seq_parameter_set_id = 0;
    public int video_parameter_set_id = 0;
    public int chroma_format_idc;

    public boolean sps_temporal_id_nesting_flag;            // u(1)
    public int sps_max_sub_layers_minus1;                   // u(3)

    public int pic_width_in_luma_samples;                   // ue(v)
    public int pic_height_in_luma_samples;                  // ue(v)

    /* Bit depth */
    public int bit_depth_luma_minus8;                       // ue(v)        
    public int bit_depth_chroma_minus8;                     // ue(v)

    public int log2_max_pic_order_cnt_lsb_minus4;           // ue(v)
    /**
     * Derived right after its exponent is read, as 1 << (log2_max_pic_order_cnt_lsb_minus4 + 4);
     * for example a coded value of 4 gives 256.
     */
    public int maxPicOrderCntLSB;

    public boolean pcm_enabled_flag;                        // u(1)
    public int pcm_bit_depth_luma_minus1;                   // u(4)        
    public int pcm_bit_depth_chroma_minus1;                 // u(4)

    public boolean sps_sub_layer_ordering_info_present_flag;
    /**
     * Sized sps_max_sub_layers_minus1 + 1, like the two arrays below; every slot is filled, either
     * read per sub-layer or copied from index 0.
     */
    public int [] sps_max_dec_pic_buffering_minus1;
    public int [] sps_num_reorder_pics;
    public int [] sps_max_latency_increase_plus1;

    public int log2_min_coding_block_size_minus3;           // ue(v)
    public int log2_diff_max_min_coding_block_size;         // ue(v)

    public int log2_min_transform_block_size_minus2;        // ue(v)
    public int log2_diff_max_min_transform_block_size;      // ue(v)

    public int log2_min_pcm_coding_block_size_minus3;       // ue(v)
    public int log2_diff_max_min_pcm_coding_block_size;     // ue(v)

    public int max_transform_hierarchy_depth_inter;         // ue(v)
    public int max_transform_hierarchy_depth_intra;         // ue(v)

    public boolean scaling_list_enabled_flag;               // u(1)
    public boolean sps_scaling_list_data_present_flag;      // u(1)

    public boolean sample_adaptive_offset_enabled_flag;     // u(1)
    /**
     * Defaults to false so the value is defined when PCM is off and this flag is never read.
     */
    public boolean pcm_loop_filter_disable_flag = false;    // u(1)

    public int num_short_term_ref_pic_sets;                               // ue(v)
    public boolean long_term_ref_pics_present_flag;                       // u(1)
    public int num_long_term_ref_pic_sps;                                 // ue(v)
    /**
     * Allocated only when long_term_ref_pics_present_flag is set; otherwise this array and
     * used_by_curr_pic_lt_sps_flag stay null.
     */
    public int [] lt_ref_pic_poc_lsb_sps;                                 // u(v)
    public boolean [] used_by_curr_pic_lt_sps_flag;                       // u(1)
    public boolean sps_temporal_mvp_enable_flag;                          // u(1)
    public boolean sps_strong_intra_smoothing_enable_flag;                // u(1)
    
    public boolean asymmetric_motion_partitions_enabled_flag;             // u(1)

    /**
     * One entry per short-term reference picture set, filled in index order by the constructor.
     */
    public RPS [] shortTermRPS = null;

    public boolean vui_parameters_present_flag;             // u(1)    
    /**
     * Stays null unless vui_parameters_present_flag is read as true.
     */
    public VUIParameters vuiParameters = null;

    public boolean sps_extension_flag;                      // u(1)

    /* Derived values */
    public int log2MinPCMSize;
    /**
     * log2MinPCMSize and this value are set only inside the PCM branch, so they stay 0 when
     * pcm_enabled_flag is false.
     */
    public int log2MaxPCMSize;
    /**
     * Copied straight from log2_diff_max_min_coding_block_size: the number of halvings from the
     * CTB size down to the minimum CU size.
     */
    public int maxCUDepth;
    public int CTBSize;
    public int log2LCUSize;
    public int log2MinCUSize;
    public int picWidthInLCU;
    public int picHeightInLCU;
    public int log2MaxTrafoSize;
    public int log2MinTrafoSize;
    public int minCUSize;

    public boolean conformance_window_flag;                 //u(1)
    public int conf_win_left_offset;                        //ue(v)
    public int conf_win_right_offset;                       //ue(v)
    public int conf_win_top_offset;                         //ue(v)
    public int conf_win_bottom_offset;                      //ue(v)

    /**
     * The NAL unit this SPS was read from, stored as given.
     */
    public NALUnit nu;
    /**
     * Looked up by video_parameter_set_id in the map passed to the constructor; null when the map
     * holds no VPS with that id.
     */
    public VPS vps = null;
    /**
     * Created whenever scaling_list_enabled_flag is set, but parsed only when
     * sps_scaling_list_data_present_flag is also set; an unparsed instance reports isDefault()
     * true and serves the built-in tables.
     */
    public ScalingList scalingList = null;

    /**
     * Reads every SPS field in order, so brbp must be positioned at the start of the SPS payload.
     * vpss must already hold the VPS this SPS refers to, because the lookup happens only once,
     * here. Throws ParseException when a reference-picture-set count is out of range.
     */
    public SPS( BitStreamReader brbp,
                NALUnit nu,
                Map<Integer, VPS> vpss ) throws IOException, ParseException
    {
        super( false );
        
        this.nu = nu;
        // The VPS id is a 4-bit field, so it ranges 0..15, and it is resolved against vpss
        // straight away.
        addSE( video_parameter_set_id = brbp.readBits( 4 ), "video_parameter_set_id" );
        vps = vpss.get( video_parameter_set_id );
        addSE( sps_max_sub_layers_minus1 = brbp.readBits( 3 ), "sps_max_sub_layers_minus1" );
        addSE( sps_temporal_id_nesting_flag = brbp.readFlag(), "sps_temporal_id_nesting_flag" );
        // PTL is given the sub-layer count, so sps_max_sub_layers_minus1 has to be read before it.
        addSE( ptl = new PTL( brbp, true, sps_max_sub_layers_minus1 ), "profile_tier_level()" );

        addSE( seq_parameter_set_id = brbp.readUVLC(), "seq_parameter_set_id" );

        addSE( chroma_format_idc = brbp.readUVLC(), "chroma_format_idc" );

        if( chroma_format_idc==3 )
            addSE( separate_colour_plane_flag = brbp.readFlag(), "separate_colour_plane_flag" );
        

        addSE( pic_width_in_luma_samples = brbp.readUVLC(), "pic_width_in_luma_samples" );
        addSE(pic_height_in_luma_samples = brbp.readUVLC(), "pic_height_in_luma_samples");
    
        addSE( conformance_window_flag = brbp.readFlag(), "conformance_window_flag" );

        if( conformance_window_flag )
        {
            addSE( conf_win_left_offset = brbp.readUVLC(), "conf_win_left_offset" );
            addSE( conf_win_right_offset = brbp.readUVLC(), "conf_win_right_offset" );
            addSE( conf_win_top_offset = brbp.readUVLC(), "conf_win_top_offset" );
            addSE( conf_win_bottom_offset = brbp.readUVLC(), "conf_win_bottom_offset" );
        }

        addSE( bit_depth_luma_minus8 = brbp.readUVLC(), "bit_depth_luma_minus8" );
        addSE( bit_depth_chroma_minus8 = brbp.readUVLC(), "bit_depth_chroma_minus8" );
                
        addSE( log2_max_pic_order_cnt_lsb_minus4 = brbp.readUVLC(), "log2_max_pic_order_cnt_lsb_minus4" );
        maxPicOrderCntLSB = ( 1 << ( log2_max_pic_order_cnt_lsb_minus4 + 4 ) );

        // All three arrays get one slot per sub-layer whatever the flag below says, so the copy
        // loop can fill the slots that are not read.
        sps_max_dec_pic_buffering_minus1 = new int[ sps_max_sub_layers_minus1 + 1 ];
        sps_num_reorder_pics = new int[ sps_max_sub_layers_minus1 + 1 ];
        sps_max_latency_increase_plus1 = new int[ sps_max_sub_layers_minus1 + 1 ];

        addSE( sps_sub_layer_ordering_info_present_flag = brbp.readFlag(), "sps_sub_layer_ordering_info_present_flag" );

        // With the flag set, each sub-layer has its own triple; without it, only index 0 is read.
        // For example, sps_max_sub_layers_minus1 = 2 with the flag false reads one triple and then
        // copies it to indices 1 and 2.
        for( int i=0; i<( sps_sub_layer_ordering_info_present_flag ? sps_max_sub_layers_minus1 + 1 : 1 ) ; i++ ) 
        {
            addSE( sps_max_dec_pic_buffering_minus1[ i ] = brbp.readUVLC(), "sps_max_dec_pic_buffering_minus1[" + i + "]" );
            addSE( sps_num_reorder_pics[ i ] = brbp.readUVLC(), "sps_num_reorder_pics[" + i + "]" );
            addSE( sps_max_latency_increase_plus1[ i ] = brbp.readUVLC(), "sps_max_latency_increase_plus1[" + i + "]" );
        }
        
        // Without per-sub-layer info, all sub-layers share the values read for index 0
        if( !sps_sub_layer_ordering_info_present_flag )
            for( int i=1; i<=sps_max_sub_layers_minus1 ; i++ ) 
            {
                sps_max_dec_pic_buffering_minus1[i] = sps_max_dec_pic_buffering_minus1[0];
                sps_num_reorder_pics[i] = sps_num_reorder_pics[0];
                sps_max_latency_increase_plus1[i] = sps_max_latency_increase_plus1[0];
            }

        // Uses the highest sub-layer index; for example sps_max_dec_pic_buffering_minus1[2] = 4
        // gives MaxDpbSize 5.
        MaxDpbSize = sps_max_dec_pic_buffering_minus1[sps_max_sub_layers_minus1] + 1;
        
        addSE( log2_min_coding_block_size_minus3 = brbp.readUVLC(), "log2_min_coding_block_size_minus3" );
        addSE( log2_diff_max_min_coding_block_size = brbp.readUVLC(), "log2_diff_max_min_coding_block_size" );
        addSE( log2_min_transform_block_size_minus2 = brbp.readUVLC(), "log2_min_transform_block_size_minus2" );
        addSE( log2_diff_max_min_transform_block_size = brbp.readUVLC(), "log2_diff_max_min_transform_block_size" );

        // For example minus2 = 0 and diff = 3 give log2 transform sizes 2 to 5, that is 4x4 up to
        // 32x32.
        log2MinTrafoSize = log2_min_transform_block_size_minus2 + 2;
        log2MaxTrafoSize = log2MinTrafoSize + log2_diff_max_min_transform_block_size;
        maxCUDepth = log2_diff_max_min_coding_block_size;

        addSE( max_transform_hierarchy_depth_inter = brbp.readUVLC(), "max_transform_hierarchy_depth_inter" );
        addSE( max_transform_hierarchy_depth_intra = brbp.readUVLC(), "max_transform_hierarchy_depth_intra" );

        addSE( scaling_list_enabled_flag = brbp.readFlag(), "scaling_list_enabled_flag" );
        
        if( scaling_list_enabled_flag )
        {
            scalingList = new ScalingList();
            
            addSE( sps_scaling_list_data_present_flag = brbp.readFlag(), "sps_scaling_list_data_present_flag" );

            if( sps_scaling_list_data_present_flag )
            {
                scalingList.parse( brbp );
                addSE( scalingList, "scaling_list_data()" );
            }
        }

        addSE( asymmetric_motion_partitions_enabled_flag = brbp.readFlag(), "asymmetric_motion_partitions_enabled_flag" );
        addSE( sample_adaptive_offset_enabled_flag = brbp.readFlag(), "sample_adaptive_offset_enabled_flag" );                
        addSE( pcm_enabled_flag = brbp.readFlag(), "pcm_enabled_flag" );

        if( pcm_enabled_flag )
        {
            // The PCM sample bit depths are fixed 4-bit fields, unlike the Exp-Golomb coded sizes
            // that follow.
            addSE( pcm_bit_depth_luma_minus1 = brbp.readBits( 4 ), "pcm_bit_depth_luma_minus1" );
            addSE( pcm_bit_depth_chroma_minus1 = brbp.readBits( 4 ), "pcm_bit_depth_chroma_minus1" );

            addSE( log2_min_pcm_coding_block_size_minus3 = brbp.readUVLC(), "log2_min_pcm_coding_block_size_minus3" );
            addSE( log2_diff_max_min_pcm_coding_block_size = brbp.readUVLC(), "log2_diff_max_min_pcm_coding_block_size" );
            addSE( pcm_loop_filter_disable_flag = brbp.readFlag(), "pcm_loop_filter_disable_flag" );

            // For example minus3 = 0 and diff = 2 give log2 PCM sizes 3 to 5, that is 8x8 up to
            // 32x32.
            log2MinPCMSize = log2_min_pcm_coding_block_size_minus3 + 3;
            log2MaxPCMSize = log2MinPCMSize + log2_diff_max_min_pcm_coding_block_size;
        }

        addSE( num_short_term_ref_pic_sets = brbp.readUVLC(), "num_short_term_ref_pic_sets" );

        // A count above 64, or a negative value from the reader, stops parsing before the array is
        // sized from it.
        if( num_short_term_ref_pic_sets < 0 || num_short_term_ref_pic_sets > 64 )
            throw new ParseException( "num_short_term_ref_pic_sets out of range: " + num_short_term_ref_pic_sets, 0 );

        // Filled in index order, and each RPS is passed this SPS and its index. While entry i is
        // being built, only entries 0..i-1 are set and the later entries are still null.
        shortTermRPS = new RPS[ num_short_term_ref_pic_sets ];
        for( int i=0; i<num_short_term_ref_pic_sets; i++ ) 
        {
            shortTermRPS[i] =  new RPS( brbp, this, i );
            addSE( shortTermRPS[i], "short_term_ref_pic_set(" + i + ")" );
        }

        addSE( long_term_ref_pics_present_flag = brbp.readFlag(), "long_term_ref_pics_present_flag" ); 

        if( long_term_ref_pics_present_flag ) 
        {
            addSE( num_long_term_ref_pic_sps = brbp.readUVLC(), "num_long_term_ref_pic_sps" );

            // The same guard for long-term pictures, with an upper bound of 32, checked before the
            // two arrays are allocated.
            if( num_long_term_ref_pic_sps < 0 || num_long_term_ref_pic_sps > 32 )
                throw new ParseException( "num_long_term_ref_pic_sps out of range: " + num_long_term_ref_pic_sps, 0 );
            
            lt_ref_pic_poc_lsb_sps = new int [ num_long_term_ref_pic_sps ];
            used_by_curr_pic_lt_sps_flag = new boolean [ num_long_term_ref_pic_sps ];
        
            for( int i=0; i<num_long_term_ref_pic_sps; i++ ) 
            {
                // Each LSB takes log2_max_pic_order_cnt_lsb_minus4 + 4 bits, for example 8 bits
                // when the coded value is 4, which matches the range of maxPicOrderCntLSB.
                addSE( lt_ref_pic_poc_lsb_sps[i] = brbp.readBits( ( log2_max_pic_order_cnt_lsb_minus4 + 4 ) ), "lt_ref_pic_poc_lsb_sps[" + i + "]"  );

                addSE( used_by_curr_pic_lt_sps_flag[i] = brbp.readFlag(), "used_by_curr_pic_lt_sps_flag[" + i + "]"  );
            }
        }
        
        addSE( sps_temporal_mvp_enable_flag = brbp.readFlag(), "sps_temporal_mvp_enable_flag"  );
		addSE( sps_strong_intra_smoothing_enable_flag = brbp.readFlag(), "sps_strong_intra_smoothing_enable_flag"  );
        addSE( vui_parameters_present_flag = brbp.readFlag(), "vui_parameters_present_flag" );
    
        if( vui_parameters_present_flag )
            addSE( vuiParameters = new VUIParameters( brbp, sps_max_sub_layers_minus1 ), "vui_parameters()" );

        addSE( sps_extension_flag = brbp.readFlag(), "sps_extension_flag" );

        // The extension payload is not interpreted: each remaining bit up to the end of the RBSP
        // is recorded as one sps_extension_data_flag.
        if( sps_extension_flag )
            while( !brbp.eofRbsp() )
                addSE( brbp.readFlag(), "sps_extension_data_flag"  );

        // Derived after all reads. For example, log2_min_coding_block_size_minus3 = 0 with diff =
        // 3 gives log2MinCUSize 3, log2LCUSize 6, CTBSize 64 and minCUSize 64 >> 3 = 8.
        log2MinCUSize = log2_min_coding_block_size_minus3 + 3;
        log2LCUSize   = log2_min_coding_block_size_minus3 + 3 + log2_diff_max_min_coding_block_size;
        CTBSize       = 1 << ( log2_min_coding_block_size_minus3 + 3 + log2_diff_max_min_coding_block_size );
        minCUSize     = CTBSize >> maxCUDepth;
        // Ceiling division, so a partial CTB at the edge still counts: width 1920 with CTBSize 64
        // gives (1920 + 63) / 64 = 30, and height 1080 gives 1143 / 64 = 17.
        picWidthInLCU = ( pic_width_in_luma_samples + CTBSize - 1 )/CTBSize;
        picHeightInLCU = ( pic_height_in_luma_samples + CTBSize - 1 )/CTBSize;
    }

    /**
     * Get the proper bit-depth value.
     * 
     * 
     * @param cIdx
     *            0 is the luma, others are chroma
     * @return the bit-depth for the corresponding color component
     */

    public int getBitDepth( int cIdx )
    {
        // Any cIdx above 0 selects chroma, and 0 or below selects luma; for example
        // bit_depth_chroma_minus8 = 2 gives 10 for cIdx 1 or 2.
        return ( cIdx > 0 ? bit_depth_chroma_minus8 : bit_depth_luma_minus8 ) + 8;
    }

    /**
     * Get the QP offset after the QP values are used for dequantization
     * 
     * @param cIdx
     *            0 is the luma, others are chroma
     * @return the QP offset
     */
    public int getQpOffset( int cIdx )
    {
        // Six QP steps for each bit beyond 8: a 10-bit component (minus8 = 2) gives 12, and an
        // 8-bit one gives 0.
        return 6 * ( ( cIdx > 0 ? bit_depth_chroma_minus8 : bit_depth_luma_minus8 ) );
    }
}
