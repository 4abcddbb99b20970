/*
 * Holds weighted prediction weights and offsets indexed by reference list (0 or 1), reference
 * index (up to 16) and component (0 luma, 1 and 2 chroma). The no-argument constructor builds a
 * default table with weight 1 and offset 0 everywhere and marks it as default. The other
 * constructor parses a prediction weight table from a bit reader, records each element, and
 * derives final weights and offsets from the denominators and deltas. isDefault lets callers tell
 * the two apart.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;
import data.Util;

import java.io.IOException;
import java.text.ParseException;

@SuppressWarnings("unused")
public class WeightedPredictionTable 
extends SyntaxElementList
{
	public int[][][]		wpWeights = null;
	public int[][][]		wpOffsets = null;
	/**
	 * Log2 denominators. wp_chroma_denom briefly holds the signed delta, then the derived absolute
	 * value after the clip.
	 */
	public int				wp_luma_denom = 0;
	public int				wp_chroma_denom = 0;
	private boolean    		isDefault;
	
	public boolean isDefault()
	{return isDefault;}
	
	public WeightedPredictionTable() throws IOException, ParseException
	{
		super(false);
		isDefault = true;
		wpWeights = new int[2][16][3];
		wpOffsets = new int[2][16][3];
		
		for (int L = 0; L<2; L++)
		{
			for (int i=0; i<16 ;i++)
			{
				for (int c=0; c<3 ;c++)
				{
					wpWeights[L][i][c] = 1;
					wpOffsets[L][i][c] = 0;
				}
			}
		}
	}
	
	public WeightedPredictionTable(BitStreamReader reader, int NumRefIdxL0Active, int NumRefIdxL1Active, boolean b_bidir) throws IOException, ParseException
	{
		super(false);
		isDefault = false;
		wpWeights = new int[2][16][3];
		wpOffsets = new int[2][16][3];
		
		addSE(wp_luma_denom = (int) reader.readUVLC(), "luma_log2_weight_denom");
		addSE(wp_chroma_denom = (int) reader.readSVLC(), "delta_chroma_log2_weight_denom");
		// The chroma denominator is the luma denominator plus the signed delta, clipped to 0..7;
		// for example, luma 6 and delta -2 give 4.
		wp_chroma_denom = Util.clip(wp_luma_denom+wp_chroma_denom, 0, 7);
		
		for (int L = 0; L<2; L++)
		{
			int NumRefIdxLXActive = L == 0 ? NumRefIdxL0Active : NumRefIdxL1Active;
			
			// List 1 is parsed only when b_bidir is set; otherwise its entries keep the array
			// default of zero.
			if ( L == 0 || (L == 1 && b_bidir ) )
			{
				// All luma flags for the list come first, then all chroma flags, then the
				// per-index values, following bitstream order. The arrays are sized by the active
				// count, while the tables hold 16 indices.
				boolean luma_weight_flag[] = new  boolean[NumRefIdxLXActive];
				boolean chroma_weight_flag[] = new boolean[NumRefIdxLXActive];
				
				for(int i=0; i<NumRefIdxLXActive; i++ )
					addSE(luma_weight_flag[i] = reader.readFlag(), "luma_weight_l" + L + "_flag[" + i + "]");
				
				for(int i=0; i<NumRefIdxLXActive; i++ )
					addSE(chroma_weight_flag[i] = reader.readFlag(), "chroma_weight_l" + L + "_flag[" + i + "]");
				for(int i=0; i<NumRefIdxLXActive; i++ )
				{
					for (int c=0; c<3 ;c++)
					{
						boolean bIsLuma = c == 0;
						boolean p_weight_flag = bIsLuma ? luma_weight_flag[i] : chroma_weight_flag[i];
						if ( p_weight_flag )
						{
							int delta_weight, offset;
							addSE(delta_weight = (int)reader.readSVLC(), bIsLuma ? ("delta_luma_weight_l" + L + "[" + i + "]") : ("delta_chroma_weight_l" + L + "[" + i + "][" + (c-1) + "]"));
							addSE(offset = (int)reader.readSVLC(),bIsLuma ? ("luma_offset_l" + L + "[" + i + "]") : ("delta_chroma_offset_l" + L + "[" + i + "][" + (c-1) + "]"));
		    				
							// Weight is 2^denom plus the delta; for example, denom 6 and delta 3
							// give 67.
							wpWeights[L][i][c] = (1<<(bIsLuma ? wp_luma_denom : wp_chroma_denom)) + delta_weight;
							
							if(bIsLuma)
								wpOffsets[L][i][c] = offset;
		    				else
		    					wpOffsets[L][i][c] = Util.clip(128 - ( ( 128*wpWeights[L][i][c] )>>(wp_chroma_denom) ) + offset, -128, 127);
						}
		    			else 
		    			{
		    				// Without a flag, the weight is the neutral 2^denom and the offset is
		    				// 0.
		    				wpWeights[L][i][c] = 1<<( bIsLuma ? wp_luma_denom : wp_chroma_denom ); 
		    				wpOffsets[L][i][c] = 0; 
		    			}
					}
				}
			}
		}
	}
}
