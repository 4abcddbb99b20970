/*
 * Reads the HRD parameter syntax from a bit stream into public fields, and records each value
 * through addSE so it appears in the syntax element list. The common block of flags and field
 * lengths is read only when commonInfoPresentFlag is set; otherwise the field defaults stay. A
 * loop then reads, for each sub-layer, the picture-rate flags, the CPB count and, for whichever of
 * NAL and VCL is flagged, a nested SubLayerHRDParameters.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Represents the HRDParameters syntax of the HEVC standard
 */
public class HRDParameters extends SyntaxElementList 
{

    public boolean timing_info_present_flag = false;
    public boolean nal_hrd_parameters_present_flag = false;
    public boolean vcl_hrd_parameters_present_flag = false;
    public boolean sub_pic_hrd_params_present_flag = false;
    /**
     * These length defaults of 23 survive unless the common block below is read with the NAL or
     * VCL flag set, so readers of these fields see 23 in that case.
     */
    public int au_cpb_removal_delay_length_minus1 = 23;
    public int du_cpb_removal_delay_increment_length_minus1 = 23;
    public int initial_cpb_removal_delay_length_minus1 = 23;
    public int dpb_output_delay_length_minus1 = 23;
    public int dpb_output_delay_du_length_minus1 = 23;
    public boolean sub_pic_cpb_params_in_pic_timing_sei_flag = false;
    public ArrayList<SubLayerHRDParameters> subLayerHRDParametersNAL = new ArrayList<>();
    public ArrayList<SubLayerHRDParameters> subLayerHRDParametersVCL = new ArrayList<>();
    /**
     * Stays null until the constructor runs, then holds one entry per sub-layer.
     */
    public int cpb_cnt_minus1[];

    /**
     * Constructs an data.hevc.HRDParameters from bitstream
     * @param str data stream
     * @param commonInfoPresentFlag
     * @param maxNumSubLayersMinus1
     * @throws IOException
     * @throws ParseException
     */
    public HRDParameters(BitStreamReader str, boolean commonInfoPresentFlag, int maxNumSubLayersMinus1) 
    throws IOException, ParseException    
    {        
        super(false);
        
        if (commonInfoPresentFlag)
        {
            addSE(nal_hrd_parameters_present_flag = str.readFlag(),
                  "nal_hrd_parameters_present_flag");
            addSE(vcl_hrd_parameters_present_flag = str.readFlag(),
                  "vcl_hrd_parameters_present_flag");
            if (nal_hrd_parameters_present_flag || vcl_hrd_parameters_present_flag)
            {
                addSE(sub_pic_hrd_params_present_flag = str.readFlag(),
                      "sub_pic_cpb_params_present_flag");
                if (sub_pic_hrd_params_present_flag)
                {
                    // tick_divisor_minus2 is only recorded as a syntax element and is not kept in
                    // a field.
                    addSE(str.readBits(8), "tick_divisor_minus2");
                    addSE(du_cpb_removal_delay_increment_length_minus1 = str.readBits(5),
                          "du_cpb_removal_delay_increment_length_minus1");
                    addSE(sub_pic_cpb_params_in_pic_timing_sei_flag = str.readFlag(),
                          "sub_pic_cpb_params_in_pic_timing_sei_flag");
                    addSE(dpb_output_delay_du_length_minus1 = str.readBits(5),
                          "dpb_output_delay_du_length_minus1");
                }
                addSE(str.readBits(4), "bit_rate_scale");
                addSE(str.readBits(4), "cpb_size_scale");
                if (sub_pic_hrd_params_present_flag)
                    addSE(str.readBits(4), "cpb_size_du_scale");
                addSE(initial_cpb_removal_delay_length_minus1 = str.readBits(5),
                      "initial_cpb_removal_delay_length_minus1");
                addSE(au_cpb_removal_delay_length_minus1 = str.readBits(5),
                      "au_cpb_removal_delay_length_minus1");
                addSE(dpb_output_delay_length_minus1 = str.readBits(5),
                      "dpb_output_delay_length_minus1");
            }
        }
        // For example, maxNumSubLayersMinus1 = 2 gives entries 0 to 2 and three loop passes; a
        // value of -1 gives an empty array and no passes.
        cpb_cnt_minus1 = new int[maxNumSubLayersMinus1 + 1];
        for (int j = 0; j <= maxNumSubLayersMinus1; j++)
        {
            cpb_cnt_minus1[j] = 0;
            // The defaults act as inferred values. If the general flag is 1, the within-CVS flag
            // stays true, the duration is read, low delay stays false and cpb_cnt_minus1 is read.
            // If both rate flags are 0, low_delay_hrd_flag is read instead, and a 1 leaves the
            // count at 0.
            boolean fixed_pic_rate_generalFlag, fixed_pic_rate_within_cvs_flag = true,
                      low_delay_hrd_flag = false;
            addSE(fixed_pic_rate_generalFlag = str.readFlag(), "fixed_pic_rate_general_flag[" + j+"]");
            if (!fixed_pic_rate_generalFlag)
                addSE(fixed_pic_rate_within_cvs_flag = str.readFlag(), "fixed_pic_rate_within_cvs_flag[" + j+"]");
            if (fixed_pic_rate_within_cvs_flag)
                addSE(str.readUVLC(), "elemental_duration_in_tc_minus1");
            else
                addSE(low_delay_hrd_flag = str.readFlag(), "low_delay_hrd_flag[" + j+"]");
            if (!low_delay_hrd_flag)
            {
                // readUVLC may return any value, so the range check right after this read rejects
                // counts outside 0 to 31.
                addSE(cpb_cnt_minus1[j] = str.readUVLC(), "cpb_cnt_minus1[" + j+"]");
                // cpb_cnt_minus1 shall be in the range of 0 to 31, inclusive
                if (cpb_cnt_minus1[j] < 0 || cpb_cnt_minus1[j] > 31)
                    throw new ParseException("cpb_cnt_minus1[" + j + "] out of range: " + cpb_cnt_minus1[j],
                                             str.getBytePosition());
            }
            if (nal_hrd_parameters_present_flag)
            {
                // Exactly one entry is added per pass while the flag is set, so get(j) returns the
                // entry just added for sub-layer j.
                subLayerHRDParametersNAL.add(new SubLayerHRDParameters(str, cpb_cnt_minus1[j],
                                               sub_pic_hrd_params_present_flag));
                addSE(subLayerHRDParametersNAL.get(j), "sub_layer_hrd_parameters()");
            }
            if (vcl_hrd_parameters_present_flag)
            {
                subLayerHRDParametersVCL.add(new SubLayerHRDParameters(str, cpb_cnt_minus1[j],
                                               sub_pic_hrd_params_present_flag));
                addSE(subLayerHRDParametersVCL.get(j), "sub_layer_hrd_parameters()");
            }
        }
    }
}
