/*
 * Parses an HEVC profile_tier_level structure from the bit reader, keeping profile, tier and level
 * values in public fields and recording every element it reads by name through addSE. General
 * profile data is read only when profilePresentFlag is set; the general level is always read.
 * After that come a per-sub-layer flag table, alignment padding and the optional per-sub-layer
 * profile and level blocks. Fields are filled in read order, so the sub-layer loops depend on
 * flags read earlier in the constructor.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * Profile, tier and level structure
 *
 */
public class PTL extends SyntaxElementList {

	public int general_profile_space;
	public boolean general_tier_flag;
	public int general_profile_idc;
	public boolean[] general_profile_compatibility_flag;
	public int general_level_idc;
	public boolean[] sub_layer_profile_present_flag;
	public boolean[] sub_layer_level_present_flag;
	public int[] sub_layer_profile_space;
	public boolean[] sub_layer_tier_flag;
	public int[] sub_layer_profile_idc;
	public boolean[][] sub_layer_profile_compatibility_flag;
	public int[] sub_layer_level_idc;
	
	public PTL(BitStreamReader bitReader, boolean profilePresentFlag, int maxNumSubLayersMinus1) throws IOException, ParseException {
		super(false);
		
		//7.3.3
		
		if (profilePresentFlag) {
			// The general profile block is 2+1+5+32+4+44 = 88 bits. When it is absent these fields
			// keep their Java defaults and general_profile_compatibility_flag stays null.
			addSE(general_profile_space = bitReader.readBits(2), "general_profile_space");
			addSE(general_tier_flag = bitReader.readFlag(), "general_tier_flag");
			addSE(general_profile_idc = bitReader.readBits(5), "general_profile_idc");
			general_profile_compatibility_flag = new boolean[32];
			for (int i = 0; i < 32; i++) {
				addSE(general_profile_compatibility_flag[i] = bitReader.readFlag(), "general_profile_compatibility_flag[" + i + "]");
			}
			// These four source and constraint flags and the three reserved reads below together
			// cover 48 bits (4 + 16 + 16 + 12).
			addSE(bitReader.readFlag(), "general_progressive_source_flag");
			addSE(bitReader.readFlag(), "general_interlaced_source_flag");
			addSE(bitReader.readFlag(), "general_non_packed_constraint_flag");
			addSE(bitReader.readFlag(), "general_frame_only_constraint_flag");
			
			//TODO: Constraint flags
			addSE(bitReader.readBits(16), "general_reserved_zero_48bits[15:0]");
			addSE(bitReader.readBits(16), "general_reserved_zero_48bits[31:16]");
			addSE(bitReader.readBits(12), "general_reserved_zero_48bits[43:32]");
		}
		// general_level_idc is read whether or not the profile block was present.
		addSE(general_level_idc = bitReader.readBits(8), "general_level_idc");
		
		// All sub-layer arrays are sized by maxNumSubLayersMinus1, one slot per sub-layer below
		// the highest. With zero they are empty and every sub-layer loop is skipped; slots for
		// elements not in the stream keep false or 0.
		sub_layer_profile_present_flag = new boolean[maxNumSubLayersMinus1];
		sub_layer_level_present_flag = new boolean[maxNumSubLayersMinus1];
		sub_layer_profile_space = new int[maxNumSubLayersMinus1];
		sub_layer_tier_flag = new boolean[maxNumSubLayersMinus1];
		sub_layer_profile_idc = new int[maxNumSubLayersMinus1];
		sub_layer_profile_compatibility_flag = new boolean[maxNumSubLayersMinus1][32];
		sub_layer_level_idc = new int[maxNumSubLayersMinus1];
		
		for (int i = 0; i < maxNumSubLayersMinus1; i++) {
			if (profilePresentFlag) {
				// Without profilePresentFlag this flag is not in the stream and stays false, which
				// later skips that sub-layer's profile block.
				addSE(sub_layer_profile_present_flag[i] = bitReader.readFlag(), "sub_layer_profile_present_flag[" + i + "]");
			}
			addSE(sub_layer_level_present_flag[i] = bitReader.readFlag(), "sub_layer_level_present_flag[" + i + "]");
		}
		
		// Pads the flag table out to eight two-bit slots: with maxNumSubLayersMinus1 = 3 the loop
		// runs for i = 3..7 and reads five pairs, ten bits, while with 0 nothing is read.
		if (maxNumSubLayersMinus1 > 0)
			for (int i = maxNumSubLayersMinus1; i < 8; i++) {
				addSE(bitReader.readBits(2), "reserved_zero_2bits");
			}
		
		for (int i = 0; i < maxNumSubLayersMinus1; i++) {
			// A sub-layer's profile block, laid out like the general one, is read only when both
			// flags are set.
			if (profilePresentFlag & sub_layer_profile_present_flag[i]) {
				addSE(sub_layer_profile_space[i] = bitReader.readBits(2), "sub_layer_profile_space[" + i + "]");
				addSE(sub_layer_tier_flag[i] = bitReader.readFlag(), "sub_layer_tier_flag[" + i + "]");
				addSE(sub_layer_profile_idc[i] = bitReader.readBits(5), "sub_layer_profile_idc[" + i + "]");
				for (int j = 0; j < 32; j++) {
					addSE(sub_layer_profile_compatibility_flag[i][j] = bitReader.readFlag(), "sub_layer_profile_compatibility_flag[" + i + "][" + j + "]");
				}
				addSE(bitReader.readFlag(), "sub_layer_progressive_source_flag[" + i + "]");
				addSE(bitReader.readFlag(), "sub_layer_interlaced_source_flag[" + i + "]");
				addSE(bitReader.readFlag(), "sub_layer_non_packed_constraint_flag[" + i + "]");
				addSE(bitReader.readFlag(), "sub_layer_frame_only_constraint_flag[" + i + "]");
				addSE(bitReader.readBits(16), "sub_layer_reserved_zero_48bits[" + i + "][15:0]");
				addSE(bitReader.readBits(16), "sub_layer_reserved_zero_48bits[" + i + "][31:16]");
				addSE(bitReader.readBits(12), "sub_layer_reserved_zero_48bits[" + i + "][43:32]");
			}
			// The level byte is read independently of the profile block, so a sub-layer can carry
			// a level without a profile.
			if (sub_layer_level_present_flag[i]) {
				addSE(sub_layer_level_idc[i] = bitReader.readBits(8), "sub_layer_level_idc[" + i + "]");
			}
		}
		
	}
	
}
