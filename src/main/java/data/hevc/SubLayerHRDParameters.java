/*
 * Reads the HRD rate and buffer entries for one sub-layer. For each coded picture buffer, it
 * records the bit rate, the buffer size, the decoding-unit pair when sub-picture parameters are
 * present, and a CBR flag. The values are kept only in the list built by addSE, not in fields.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * SubLayerHRDParameters
 * 
 * 
 */
public class SubLayerHRDParameters extends SyntaxElementList
{

    /**
     * SubLayerHRDParameters
     * 
     * 
     */
    public SubLayerHRDParameters( BitStreamReader brbp, int cpb_cnt_minus1, boolean sub_pic_hrd_params_present_flag )
            throws IOException, ParseException
    {
        super( false );
        
        int i;
        // Inclusive bound: cpb_cnt_minus1 = 0 still reads one entry.
        for( i=0; i<=cpb_cnt_minus1; i++ ) 
        {
            addSE( brbp.readUVLC(), "bit_rate_value_minus1[" + i + "]" );
            addSE( brbp.readUVLC(), "cpb_size_value_minus1[" + i + "]" );
            
            if( sub_pic_hrd_params_present_flag ) 
            {
                addSE( brbp.readUVLC(), "bit_rate_du_value_minus1[" + i + "]" );
                addSE( brbp.readUVLC(), "cpb_size_du_value_minus1[" + i + "]" );
            }
            addSE( brbp.readFlag(), "cbr_flag[" + i + "]" );
        }
    }
}
