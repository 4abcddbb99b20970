/*
 * Parses one HEVC SEI message from a bit reader into a list of named syntax elements, each
 * recorded through the inherited addSE. The constructor reads the 0xFF-extended payload type and
 * size, then picks a per-message parser by type. Prefix NAL units accept the full set of types,
 * while suffix ones accept a smaller set. The picture timing and buffering period parsers read
 * field lengths from the SPS passed in, and count-driven loops mostly stop early once the reader
 * passes payloadEnd. Afterwards the constructor skips alignment bits and any unread payload bytes.
 * The decoded picture hash and the last active SPS id are kept for callers.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * Each instance covers one message. The reader must sit on the first payload type byte when the
 * constructor runs, and it is left at the byte just after this message's payload.
 */
public class SEI extends SyntaxElementList
{
    /**
     * Payload type codes matched against payloadType in the constructor; toString repeats the same
     * numbers as literals, so a new type needs both places updated.
     */
    public static final int TYPE_BUFFERING_PERIOD = 0;
    public static final int TYPE_PICTURE_TIMING = 1;
    public static final int TYPE_PAN_SCAN_RECTANGLE = 2;
    public static final int TYPE_FILLER_PAYLOAD = 3;
    public static final int TYPE_USER_DATA_REGISTERED = 4;
    public static final int TYPE_USER_DATA_UNREGISTERED = 5;
    public static final int TYPE_RECOVERY_POINT = 6;
    public static final int TYPE_SCENE_INFORMATION = 9;
    public static final int TYPE_PICTURE_SNAPSHOT = 15;
    public static final int TYPE_PROGRESSIVE_REFINEMENT_START = 16;
    public static final int TYPE_PROGRESSIVE_REFINEMENT_END = 17;
    public static final int TYPE_FILM_GRAIN_CHARACTERISTICS = 19;
    public static final int TYPE_POST_FILTER_HINT = 22;
    public static final int TYPE_TONE_MAPPING_INFORMATION = 23;
    public static final int TYPE_FRAME_PACKING_ARRANGEMENT = 45;
    public static final int TYPE_DISPLAY_ORIENTATION = 47;
    public static final int TYPE_STRUCTURE_OF_PICTURES_INFORMATION = 128;
    public static final int TYPE_ACTIVE_PARAMETER_SETS = 129;
    public static final int TYPE_DECODING_UNIT_INFORMATION = 130;
    public static final int TYPE_TEMPORAL_SUB_LAYER_ZERO_INDEX = 131;
    public static final int TYPE_SCALABLE_NESTING = 133;
    public static final int TYPE_REGION_REFRESH_INFORMATION = 134;
    public static final int TYPE_DECODED_PICTURE_HASH = 132;

    /**
     * Sum of every 0xFF byte plus the final type byte; for example bytes ff ff 05 give 255 + 255 +
     * 5 = 515.
     */
    public int payloadType;
    /**
     * Payload length in bytes, built the same way as payloadType; parseReserved, the user data
     * parsers and the filler parser use it as their byte count.
     */
    public int payloadSize;
    /**
     * Absolute bit position just past the payload; inPayload compares the reader position against
     * it.
     */
    private long payloadEnd;
    /**
     * Stays null unless parseHash ran, which happens only for a suffix message of the decoded
     * picture hash type.
     */
    private Digest digest = null;
    public NALUnit nu;
    /**
     * May be null; the picture timing and buffering period parsers then record an error element
     * instead of reading fields.
     */
    private SPS sps;
    /**
     * Stays -1 until parseActiveParameterSets reads an id. When several ids are present, the last
     * one read wins.
     */
    public int activateSPSId = -1;

    public SEI(BitStreamReader reader, NALUnit nu, SPS sps) throws ParseException,
	    IOException
    {
	super(false);
	this.nu = nu;
	this.sps = sps;

	// The type is peeked before it is read, so the element list records the byte value ahead of
	// consuming it. Each 0xFF adds 255, and the first byte that is not 0xFF ends the sum.
	payloadType = 0;
	while (reader.peekBits(8) == 0xff)
	{
	    addSE(0xff, "ff_byte");
	    payloadType += reader.readBits(8);
	}
	addSE(reader.peekBits(8), "last_payload_type_byte");
	payloadType += reader.readBits(8);

	// Same extension scheme as the type; for example bytes ff 10 give 255 + 16 = 271 payload
	// bytes.
	payloadSize = 0;
	while (reader.peekBits(8) == 0xff)
	{
	    addSE(0xff, "ff_byte");
	    payloadSize += reader.readBits(8);
	}
	addSE(reader.peekBits(8), "last_payload_size_byte");
	payloadSize += reader.readBits(8);

	// The header is whole bytes, so this byte offset is exact when the reader started byte
	// aligned.
	int payloadStart = reader.getBitPosition() >> 3;
	// Widened to long before adding and shifting, so converting a large byte offset to bits cannot
	// overflow int.
	payloadEnd = ((long) payloadStart + payloadSize) << 3;

	// The NAL unit type decides which table applies. Any type not listed in a branch is read as
	// opaque reserved bytes.
	if (nu.getType() == NALUnit.NAL_UNIT_SEI_PREFIX)
	{
	    switch (payloadType)
	    {
	    case TYPE_BUFFERING_PERIOD:
		parseBufferingPeriod(reader);
		break;
	    case TYPE_PICTURE_TIMING:
		parsePicTiming(reader);
		break;
	    case TYPE_PAN_SCAN_RECTANGLE:
		parsePanScanRect(reader);
		break;
	    case TYPE_FILLER_PAYLOAD:
		parseFillerPayload(reader);
		break;
	    case TYPE_USER_DATA_REGISTERED:
		parseUserDataRegistered(reader);
		break;
	    case TYPE_USER_DATA_UNREGISTERED:
		parseUserDataUnregistered(reader);
		break;
	    case TYPE_RECOVERY_POINT:
		parseRecoveryPoint(reader);
		break;
	    case TYPE_SCENE_INFORMATION:
		parseSceneInfo(reader);
		break;
	    case TYPE_PICTURE_SNAPSHOT:
		parsePictureSnapshot(reader);
		break;
	    case TYPE_PROGRESSIVE_REFINEMENT_START:
		parseRefinementStart(reader);
		break;
	    case TYPE_PROGRESSIVE_REFINEMENT_END:
		parseRefinementEnd(reader);
		break;
	    case TYPE_FILM_GRAIN_CHARACTERISTICS:
		parseFilmGrain(reader);
		break;
	    case TYPE_POST_FILTER_HINT:
		parseFilterHint(reader);
		break;
	    case TYPE_TONE_MAPPING_INFORMATION:
		parseToneMapping(reader);
		break;
	    case TYPE_FRAME_PACKING_ARRANGEMENT:
		parseFramePacking(reader);
		break;
	    case TYPE_DISPLAY_ORIENTATION:
		parseDisplayOrientation(reader);
		break;
	    case TYPE_STRUCTURE_OF_PICTURES_INFORMATION:
		parsePicStructure(reader);
		break;
	    case TYPE_ACTIVE_PARAMETER_SETS:
		parseActiveParameterSets(reader);
		break;
	    case TYPE_DECODING_UNIT_INFORMATION:
		parseDecodingUnit(reader);
		break;
	    case TYPE_TEMPORAL_SUB_LAYER_ZERO_INDEX:
		parseTemporalSubLayerInfo(reader);
		break;
	    case TYPE_SCALABLE_NESTING:
		parseScalableNesting(reader);
		break;
	    case TYPE_REGION_REFRESH_INFORMATION:
		parseRegionRefresh(reader);
		break;
	    default:
		parseReserved(reader);
		break;
	    }
	}
	else
	{
	    // Suffix messages: the decoded picture hash is handled only here. In a prefix message,
	    // type 132 falls to the default and is stored as raw bytes.
	    switch (payloadType)
	    {
	    case TYPE_FILLER_PAYLOAD:
		parseFillerPayload(reader);
		break;
	    case TYPE_USER_DATA_REGISTERED:
		parseUserDataRegistered(reader);
		break;
	    case TYPE_USER_DATA_UNREGISTERED:
		parseUserDataUnregistered(reader);
		break;
	    case TYPE_PROGRESSIVE_REFINEMENT_END:
		parseRefinementEnd(reader);
		break;
	    case TYPE_POST_FILTER_HINT:
		parseFilterHint(reader);
		break;
	    case TYPE_DECODED_PICTURE_HASH:
		parseHash(reader);
		break;
	    default:
		parseReserved(reader);
		break;
	    }

	}
	// Padding bits up to the next byte boundary are consumed without being recorded as elements.
	while (!reader.isByteAligned()) // byte_alignment()
	{
	    reader.readBits(1);
	}

	// Skips payload bytes the parser did not consume, so the next message starts at the right
	// byte. If a parser already read to or past payloadSize, this loop does not run and nothing is
	// rewound.
	while (((reader.getBitPosition() >> 3) - payloadStart) < payloadSize)
	{
	    reader.readBits(8);
	}
    }

    /**
     * One hash is read for each of three colour components, always three, and each value is also
     * stored as bytes for the Digest. Type 0 gives 16 bytes, type 1 gives a 16-bit value and type
     * 2 gives a 32-bit value. For any other hash type, no hash values are read and the array
     * entries stay null.
     */
    private void parseHash(BitStreamReader reader) throws IOException,
	    ParseException
    {
	byte[][] bs = new byte[3][];
	int hashType;
	addSE(hashType = reader.readBits(8), "hash_type");

	for (int color = 0; color < 3; color++)
	{
	    if (hashType == 0)
	    {
		bs[color] = new byte[16];
		for (int i = 0; i < 16; i++)
		{
		    int val;
		    addSE(val = reader.readBits(8), "picture_md5[" + color
			    + "][" + i + "]");
		    bs[color][i] = (byte) val;
		}
	    }
	    else if (hashType == 1)
	    {
		bs[color] = new byte[2];
		int val;
		addSE(val = reader.readBits(16), "picture_crc[" + color + "]");
		// Split most significant byte first; for example 0x1234 becomes 0x12 then 0x34.
		bs[color][0] = (byte) ((val >> 8) & 255);
		bs[color][1] = (byte) (val & 255);
	    }
	    else if (hashType == 2)
	    {
		bs[color] = new byte[4];
		int val;
		val = reader.readBits(32);
		addSE(val, "picture_checksum[" + color + "]");
		// Same big-endian split over four bytes; for example 0x01020304 becomes 01, 02, 03, 04.
		bs[color][0] = (byte) ((val >> 24) & 255);
		bs[color][1] = (byte) ((val >> 16) & 255);
		bs[color][2] = (byte) ((val >> 8) & 255);
		bs[color][3] = (byte) (val & 255);
	    }
	}

	digest = new Digest(bs, hashType);
    }

    /**
     * Used as an extra loop guard, so a large count read from the stream cannot drive reads past
     * this message's payload.
     */
    private boolean inPayload(BitStreamReader reader) throws IOException,
	    ParseException
    {
	return reader.getBitPosition() < payloadEnd;
    }

    /**
     * Reads payloadSize bytes from the current position. It is only called straight after the
     * header, so it covers the whole payload.
     */
    private void parseReserved(BitStreamReader reader) throws IOException,
	    ParseException
    {

	for (int i = 0; i < payloadSize; i++)
	{
	    addSE(reader.readBits(8), "reserved_sei_message_payload_byte");
	}
    }

    private void parseRegionRefresh(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readFlag(), "refreshed_region_flag");
    }

    private void parseScalableNesting(BitStreamReader reader)
    {
	addSE("N/A", "Not yet implemented");

    }

    /**
     * Two fixed 8-bit fields with no conditions.
     */
    private void parseTemporalSubLayerInfo(BitStreamReader reader)
	    throws IOException, ParseException
    {
	addSE(reader.readBits(8), "temporal_sub_layer_zero_idx");
	addSE(reader.readBits(8), "irap_pic_id");
    }

    private void parseDecodingUnit(BitStreamReader reader)
    {
	addSE("N/A", "Not yet implemented");
    }

    /**
     * The VPS id is 4 bits and the SPS count is ue(v). Each SPS id overwrites activateSPSId, and
     * the loop stops at the payload end even if the count is larger.
     */
    private void parseActiveParameterSets(BitStreamReader reader)
	    throws IOException, ParseException
    {
	addSE(reader.readBits(4), "active_video_parameter_set_id");
	addSE(reader.readFlag(), "self_contained_cvs_flag");
	addSE(reader.readFlag(), "no_parameter_set_update_flag");
	int numSpsIdsMinus1;
	addSE(numSpsIdsMinus1 = reader.readUVLC(), "num_sps_ids_minus1");

	for (int i = 0; i <= numSpsIdsMinus1 && inPayload(reader); i++)
	{
	    addSE(activateSPSId = reader.readUVLC(), "active_seq_parameter_set_id["
		    + i + "]");
	}
    }

    /**
     * Each entry reads a 6-bit NAL unit type and a 3-bit temporal id. The POC delta is only
     * present from the second entry onward, since i > 0 is required.
     */
    private void parsePicStructure(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readUVLC(), "sop_seq_parameter_set_id");
	int numEntriesInSopMinus1;
	addSE(numEntriesInSopMinus1 = reader.readUVLC(),
		"num_entries_in_sop_minus1");
	for (int i = 0; i <= numEntriesInSopMinus1 && inPayload(reader); i++)
	{
	    int soc_vcl_nut;
	    addSE(soc_vcl_nut = reader.readBits(6), "sop_vcl_nut[" + i + "]");
	    addSE(reader.readBits(3), "sop_temporal_id[" + i + "]");

	    // IDR pictures carry no short-term RPS index
	    if (soc_vcl_nut != 20 && soc_vcl_nut != 19)
	    {
		addSE(reader.readUVLC(), "sop_short_term_rps_idx[" + i + "]");
	    }
	    if (i > 0)
	    {
		addSE(reader.readSVLC(), "sop_poc_delta[" + i + "]");
	    }
	}

    }

    /**
     * When the cancel flag is set, only that flag is read; otherwise flips, a 16-bit rotation and
     * the persistence flag follow.
     */
    private void parseDisplayOrientation(BitStreamReader reader)
	    throws IOException, ParseException
    {
	boolean orientationCancelFlag;
	addSE(orientationCancelFlag = reader.readFlag(),
		"display_orientation_cancel_flag");

	if (!orientationCancelFlag)
	{
	    addSE(reader.readFlag(), "hor_flip");
	    addSE(reader.readFlag(), "ver_flip");

	    addSE(reader.readBits(16), "anticlockwise_rotation");

	    // Whether the orientation keeps applying to following pictures
	    // in output order.
	    addSE(reader.readFlag(), "display_orientation_persistence_flag");
	}
    }

    /**
     * Nearly every field depends on the cancel flag being clear. The four 4-bit grid positions are
     * read only when quincunx sampling is off and the arrangement type is not 5.
     */
    private void parseFramePacking(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readUVLC(), "frame_packing_arrangement_id");

	boolean frame_packing_arrangement_cancel_flag;
	addSE(frame_packing_arrangement_cancel_flag = reader.readFlag(),
		"frame_packing_arrangement_cancel_flag");

	if (frame_packing_arrangement_cancel_flag == false)
	{
	    int frame_packing_arrangement_type;
	    addSE(frame_packing_arrangement_type = reader.readBits(7),
		    "frame_packing_arrangement_type");
	    boolean quincunx_sampling_flag;
	    addSE(quincunx_sampling_flag = reader.readFlag(),
		    "quincunx_sampling_flag");
	    addSE(reader.readBits(6), "content_interpretation_type");
	    addSE(reader.readFlag(), "spatial_flipping_flag");
	    addSE(reader.readFlag(), "frame0_flipped_flag");
	    addSE(reader.readFlag(), "field_views_flag");
	    addSE(reader.readFlag(), "current_frame_is_frame0_flag");
	    addSE(reader.readFlag(), "frame0_self_contained_flag");
	    addSE(reader.readFlag(), "frame1_self_contained_flag");
	    if (quincunx_sampling_flag == false
		    && frame_packing_arrangement_type != 5)
	    {
		addSE(reader.readBits(4), "frame0_grid_position_x");
		addSE(reader.readBits(4), "frame0_grid_position_y");
		addSE(reader.readBits(4), "frame1_grid_position_x");
		addSE(reader.readBits(4), "frame1_grid_position_y");

	    }
	    addSE(reader.readBits(8),
		    "frame_packing_arrangement_reserved_byte");
	    addSE(reader.readFlag(), "frame_packing_arrangement_persistence_flag");
	}
	// Read whether or not the arrangement was cancelled.
	addSE(reader.readFlag(), "upsampled_aspect_ratio_flag");
    }

    /**
     * Reads the id and the cancel flag, then model-specific data chosen by tone_map_model_id.
     * Models 0 and 1 read two 32-bit values each. Model 2 reads an interval table, model 3 reads
     * pivot pairs and model 4 reads camera exposure fields. Any model id above 4 reads nothing
     * further.
     */
    private void parseToneMapping(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readUVLC(), "tone_map_id");

	boolean tone_map_cancel_flag;
	addSE(tone_map_cancel_flag = reader.readFlag(), "tone_map_cancel_flag");

	if (tone_map_cancel_flag == false)
	{
	    addSE(reader.readFlag(), "tone_map_persistence_flag");
	    int coded_data_bit_depth;
	    addSE(coded_data_bit_depth = reader.readBits(8), "coded_data_bit_depth");

	    int target_bit_depth;
	    addSE(target_bit_depth = reader.readBits(8), "target_bit_depth");

	    int tone_map_model_id;
	    addSE(tone_map_model_id = reader.readUVLC(), "tone_map_model_id");

	    if (tone_map_model_id == 0)
	    {
		addSE(reader.readBits(32), "min_value");
		addSE(reader.readBits(32), "max_value");
	    }
	    else if (tone_map_model_id == 1)
	    {
		addSE(reader.readBits(32), "sigmoid_midpoint");
		addSE(reader.readBits(32), "sigmoid_width");
	    }
	    else if (tone_map_model_id == 2)
	    {
		// Up to 2^target_bit_depth entries; for example a target depth of 8 gives up to 256
		// intervals, cut short at the payload end.
		for (int i = 0; i < (1 << target_bit_depth) && inPayload(reader); i++)
		{
		    // Each value is coded_data_bit_depth rounded up to whole bytes; e.g. depth 10 reads 16
		    // bits and depth 8 reads 8.
		    addSE(reader.readBits(((coded_data_bit_depth + 7) >> 3) << 3),
			    "start_of_coded_interval[" + i + "]");
		}
	    }
	    else if (tone_map_model_id == 3)
	    {
		int num_pivots;
		addSE(num_pivots = reader.readBits(16), "num_pivots");
		// Each pivot pair uses the coded depth for the first value and the target depth for the
		// second, each rounded up to whole bytes; for example depths 10 and 8 read 16 then 8 bits.
		for (int i = 0; i < num_pivots && inPayload(reader); i++)
		{
		    addSE(reader.readBits(((coded_data_bit_depth + 7) >> 3) << 3),
			    "coded_pivot_value[" + i + "]");
		    addSE(reader.readBits(((target_bit_depth + 7) >> 3) << 3),
			    "target_pivot_value[" + i + "]");
		}
	    }
	    else if (tone_map_model_id == 4)
	    {
		int camera_iso_speed_idc;
		addSE(camera_iso_speed_idc = reader.readBits(8),
			"camera_iso_speed_idc");
		// The 255 escape on either idc adds an explicit 32-bit value after it.
		if (camera_iso_speed_idc == 255)
		{
		    addSE(reader.readBits(32), "camera_iso_speed_value");
		}
		int exposure_index_idc;
		addSE(exposure_index_idc = reader.readBits(8),
			"exposure_index_idc");
		if (exposure_index_idc == 255)
		{
		    addSE(reader.readBits(32), "exposure_index_value");
		}
		addSE(reader.readFlag(),
			"exposure_compensation_value_sign_flag");
		addSE(reader.readBits(16),
			"exposure_compensation_value_numerator");
		addSE(reader.readBits(16),
			"exposure_compensation_value_denom_idc");
		addSE(reader.readBits(32), "ref_screen_luminance_white");
		addSE(reader.readBits(32), "extended_range_white_level");
		addSE(reader.readBits(16), "nominal_black_level_code_value");
		addSE(reader.readBits(16), "nominal_white_level_code_value");
		addSE(reader.readBits(16), "extended_white_level_code_value");
	    }

	}
    }

    /**
     * Reads size_y × size_x signed coefficients for each of three colour components; for example a
     * 3×3 hint gives 27 values. Every nesting level checks inPayload, so truncated data ends the
     * loops early.
     */
    private void parseFilterHint(BitStreamReader reader) throws IOException,
	    ParseException
    {
	int size_y;
	addSE(size_y = reader.readUVLC(), "filter_hint_size_y");
	int size_x;
	addSE(size_x = reader.readUVLC(), "filter_hint_size_x");
	addSE(reader.readBits(2), "filter_hint_type");
	for (int color_component = 0; color_component < 3
		&& inPayload(reader); color_component++)
	{
	    for (int cy = 0; cy < size_y && inPayload(reader); cy++)
	    {
		for (int cx = 0; cx < size_x && inPayload(reader); cx++)
		{
		    addSE(reader.readSVLC(), "filter_hint_value["
			    + color_component + "][" + cy + "][" + cx + "]");
		}
	    }
	}
    }

    /**
     * When not cancelled, reads the model header, optionally an own colour description, then the
     * three per-component presence flags. Only after all three flags does it read a model for each
     * present component. For example, intervals_minus1 0 and values_minus1 2 give one interval
     * with two bounds and three model values. These loops have no inPayload guard.
     */
    private void parseFilmGrain(BitStreamReader reader) throws IOException,
	    ParseException
    {
	boolean grain_characteristics_cancel_flag;
	addSE(grain_characteristics_cancel_flag = reader.readFlag(),
		"film_grain_characteristics_cancel_flag");
	if (grain_characteristics_cancel_flag == false)
	{
	    addSE(reader.readBits(2), "film_grain_model_id");
	    boolean separate_colour_description_present_flag;
	    addSE(
		    separate_colour_description_present_flag = reader.readFlag(),
		    "separate_colour_description_present_flag");
	    if (separate_colour_description_present_flag)
	    {
		addSE(reader.readBits(3), "film_grain_bit_depth_luma_minus8");
		addSE(reader.readBits(3), "film_grain_bit_depth_chroma_minus8");
		addSE(reader.readFlag(), "film_grain_full_range_flag");
		addSE(reader.readBits(8), "film_grain_colour_primaries");
		addSE(reader.readBits(8), "film_grain_transfer_characteristics");
		addSE(reader.readBits(8), "film_grain_matrix_coeffs");
	    }
	    addSE(reader.readBits(2), "blending_mode_id");
	    addSE(reader.readBits(4), "log2_scale_factor");

	    boolean[] comp_model_present_flag = new boolean[3];
	    for (int c = 0; c < 3; c++)
	    {
		addSE(comp_model_present_flag[c] = reader.readFlag(),
			"comp_model_present_flag[" + c + "]");
	    }
	    for (int c = 0; c < 3; c++)
	    {
		if (comp_model_present_flag[c])
		{
		    int num_intensity_intervals_minus1;
		    addSE(num_intensity_intervals_minus1 = reader.readBits(8),
			    "num_intensity_intervals_minus1[" + c + "]");
		    int num_model_values_minus1;
		    addSE(num_model_values_minus1 = reader.readBits(3),
			    "num_model_values_minus1[" + c + "]");
		    for (int interval = 0; interval <= num_intensity_intervals_minus1; interval++)
		    {
			addSE(reader.readBits(8),
				"intensity_interval_lower_bound[" + c + "]["
					+ interval + "]");
			addSE(reader.readBits(8),
				"intensity_interval_upper_bound[" + c + "]["
					+ interval + "]");
			for (int j = 0; j <= num_model_values_minus1; j++)
			{
			    addSE(reader.readSVLC(), "comp_model_value[" + c
				    + "][" + interval + "][" + j + "]");
			}
		    }
		}
	    }
	    addSE(reader.readFlag(),
		    "film_grain_characteristics_persistence_flag");
	}
    }

    /**
     * Two ue(v) fields: the refinement id and a POC delta.
     */
    private void parseRefinementStart(BitStreamReader reader)
	    throws IOException, ParseException
    {
	addSE(reader.readUVLC(), "progressive_refinement_id");
	addSE(reader.readUVLC(), "pic_order_cnt_delta");
    }

    private void parseRefinementEnd(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readUVLC(), "progressive_refinement_id");
    }

    private void parsePictureSnapshot(BitStreamReader reader)
	    throws IOException, ParseException
    {
	addSE(reader.readUVLC(), "snapshot_id");
    }

    /**
     * The id and transition fields are read only when the present flag is set. A second scene id
     * follows only for transition types above 3.
     */
    private void parseSceneInfo(BitStreamReader reader) throws IOException,
	    ParseException
    {
	boolean scene_info_present_flag;
	addSE(scene_info_present_flag = reader.readFlag(),
		"scene_info_present_flag");
	if (scene_info_present_flag)
	{
	    addSE(reader.readFlag(), "prev_scene_id_valid_flag");
	    addSE(reader.readUVLC(), "scene_id");
	    int scene_transition_type;
	    addSE(scene_transition_type = reader.readUVLC(),
		    "scene_transition_type");
	    if (scene_transition_type > 3)
	    {
		addSE(reader.readUVLC(), "second_scene_id");
	    }
	}
    }

    /**
     * A signed POC count followed by two single-bit flags.
     */
    private void parseRecoveryPoint(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readSVLC(), "recovery_poc_cnt");
	addSE(reader.readBits(1), "exact_match_flag");
	addSE(reader.readBits(1), "broken_link_flag");
    }

    /**
     * Always reads the 16 UUID bytes, then payloadSize - 16 user bytes. If payloadSize is below
     * 16, the second loop does not run.
     */
    private void parseUserDataUnregistered(BitStreamReader reader)
	    throws IOException, ParseException
    {
	int i;

	for (i = 0; i < 16; i++)
	{
	    addSE(reader.readBits(8), "uuid_iso_iec_11578[" + i + "]");
	}

	for (i = 16; i < payloadSize; i++)
	{
	    addSE(reader.readBits(8), "user_data_payload_byte");
	}

    }

    /**
     * The country code byte counts as the first payload byte, and the 0xFF escape adds a second.
     * For example, payloadSize 10 with code 0xFF gives 2 header bytes and 8 payload bytes.
     */
    private void parseUserDataRegistered(BitStreamReader reader)
	    throws IOException, ParseException
    {
	int i;
	byte country_code;

	addSE(country_code = (byte) reader.readBits(8),
		"itu_t_t35_country_code");
	i = 1;
	// Both sides are compared as bytes, since country_code was cast to byte and holds a signed
	// value.
	if (country_code == (byte) 0xFF)
	{
	    addSE(reader.readBits(8),
		    "itu_t_t35_country_code_extension_byte");
	    i++;
	}

	for (; i < payloadSize; i++)
	{
	    addSE(reader.readBits(8), "itu_t_t35_payload_byte");
	}
    }

    /**
     * Records payloadSize bytes without checking their values.
     */
    private void parseFillerPayload(BitStreamReader reader) throws IOException,
	    ParseException
    {

	for (int i = 0; i < payloadSize; i++)
	{
	    addSE(reader.readBits(8), "ff_byte");
	}
    }

    /**
     * When not cancelled, reads pan_scan_cnt_minus1 + 1 rectangles of four signed offsets each,
     * stopping at the payload end. The persistence flag always follows the loop.
     */
    private void parsePanScanRect(BitStreamReader reader) throws IOException,
	    ParseException
    {
	addSE(reader.readUVLC(), "pan_scan_rect_id");

	boolean cancelFlag;
	addSE(cancelFlag = reader.readFlag(), "pan_scan_rect_cancel_flag");

	if (!cancelFlag)
	{
	    int panScanCntMinus1;
	    addSE(panScanCntMinus1 = reader.readUVLC(), "pan_scan_cnt_minus1");

	    for (int i = 0; i <= panScanCntMinus1 && inPayload(reader); i++)
	    {
		addSE(reader.readSVLC(), "pan_scan_rect_left_offset[" + i
			+ "]");
		addSE(reader.readSVLC(), "pan_scan_rect_right_offset[" + i
			+ "]");
		addSE(reader.readSVLC(), "pan_scan_rect_top_offset[" + i + "]");
		addSE(reader.readSVLC(), "pan_scan_rect_bottom_offset[" + i
			+ "]");
	    }

	    addSE(reader.readFlag(), "pan_scan_rect_persistence_flag");
	}
    }

    /**
     * Every field here depends on the SPS VUI: frame/field info, then HRD delays when NAL or VCL
     * HRD parameters exist. When sub-picture parameters are carried in this message, a list of
     * decoding units follows.
     */
    private void parsePicTiming(BitStreamReader reader) throws IOException,
	    ParseException
    {
	if (sps == null)
	{
	    addSE(-1, "Error, no active SPS");
	    return;
	}

	if (sps.vuiParameters != null
		&& sps.vuiParameters.frame_field_info_present_flag)
	{
	    addSE(reader.readBits(4), "pic_struct");
	    addSE(reader.readBits(2), "source_scan_type");
	    addSE(reader.readBits(1), "duplicate_flag");
	}
	boolean nalAndVclHrdParametersPresentFlag = (sps.vuiParameters != null
		&& sps.vuiParameters.hrdParameters != null && (sps.vuiParameters.hrdParameters.nal_hrd_parameters_present_flag || sps.vuiParameters.hrdParameters.vcl_hrd_parameters_present_flag));

	if (nalAndVclHrdParametersPresentFlag)
	{
	    int cpb_removal_delay_length_minus1;
	    int dpb_output_delay_length_minus1;

	    // Despite the names, these locals hold the actual bit lengths, because the stored minus1
	    // values have 1 added; for example 23 becomes a 24-bit field.
	    cpb_removal_delay_length_minus1 = sps.vuiParameters.hrdParameters.au_cpb_removal_delay_length_minus1 + 1;
	    dpb_output_delay_length_minus1 = sps.vuiParameters.hrdParameters.dpb_output_delay_length_minus1 + 1;

	    addSE(reader.readBits(cpb_removal_delay_length_minus1),
		    "au_cpb_removal_delay_minus1");
	    addSE(reader.readBits(dpb_output_delay_length_minus1),
		    "pic_dpb_output_delay");
	    if (sps.vuiParameters.hrdParameters.sub_pic_hrd_params_present_flag)
	    {
		addSE(reader.readBits(sps.vuiParameters.hrdParameters.dpb_output_delay_du_length_minus1 + 1),
			"pic_dpb_output_du_delay");
	    }
	    if (sps.vuiParameters.hrdParameters.sub_pic_hrd_params_present_flag
		    && sps.vuiParameters.hrdParameters.sub_pic_cpb_params_in_pic_timing_sei_flag)
	    {
		int num_decoding_units_minus1;
		addSE(num_decoding_units_minus1 = reader.readUVLC(),
			"num_decoding_units_minus1");
		boolean du_common_cpb_removal_delay_flag;
		addSE(du_common_cpb_removal_delay_flag = reader.readFlag(),
			"du_common_cpb_removal_delay_flag");
		if (du_common_cpb_removal_delay_flag)
		{
		    addSE(reader.readBits(sps.vuiParameters.hrdParameters.du_cpb_removal_delay_increment_length_minus1 + 1),
			    "du_common_cpb_removal_delay_increment_minus1");
		}
		// A per-unit delay increment is read for every unit except the last, and only when no
		// common increment was given.
		for (int i = 0; i <= num_decoding_units_minus1
			&& inPayload(reader); i++)
		{
		    addSE(reader.readUVLC(), "num_nalus_in_du_minus1[" + i + "]");
		    if (du_common_cpb_removal_delay_flag == false
			    && i < num_decoding_units_minus1)
		    {
			addSE(reader.readBits(sps.vuiParameters.hrdParameters.du_cpb_removal_delay_increment_length_minus1 + 1),
				"du_cpb_removal_delay_increment_minus1[" + i
					+ "]");
		    }
		}
	    }
	}
    }

    /**
     * The SPS id is read even without an active SPS. The IRAP flag is read only when sub-picture
     * HRD parameters are absent and is otherwise false. The NAL and VCL loops each run
     * cpb_cnt_minus1[0] + 1 times. Alternate delay and offset pairs are added when the IRAP flag
     * or sub-picture parameters are present.
     */
    private void parseBufferingPeriod(BitStreamReader reader)
	    throws IOException, ParseException
    {
	addSE(reader.readUVLC(), "bp_seq_parameter_set_id");

	if (sps == null)
	{
	    addSE(-1, "Error, no active SPS");
	    return;
	}

	boolean irap_cpb_params_present_flag = false;
	if (sps.vuiParameters == null
		|| sps.vuiParameters.hrdParameters == null
		|| !sps.vuiParameters.hrdParameters.sub_pic_hrd_params_present_flag)
	{
	    addSE(irap_cpb_params_present_flag = reader.readFlag(),
		    "irap_cpb_params_present_flag");
	}
	// These 24-bit lengths are used when the SPS has no HRD parameters; in that case they size the
	// concatenation delay field and the IRAP offsets.
	int cpb_removal_delay_length_minus1 = 24;
	int dpb_output_delay_length_minus1 = 24;
	if (sps.vuiParameters != null && sps.vuiParameters.hrdParameters != null)
	{
	    cpb_removal_delay_length_minus1 = sps.vuiParameters.hrdParameters.au_cpb_removal_delay_length_minus1 + 1;
	    dpb_output_delay_length_minus1 = sps.vuiParameters.hrdParameters.dpb_output_delay_length_minus1 + 1;
	}

	if (irap_cpb_params_present_flag)
	{
	    addSE(reader.readBits(cpb_removal_delay_length_minus1),
		    "cpb_delay_offset");
	    addSE(reader.readBits(dpb_output_delay_length_minus1),
		    "dpb_delay_offset");
	}

	addSE(reader.readFlag(), "concatenation_flag");
	addSE(reader.readBits(cpb_removal_delay_length_minus1),
		"au_cpb_removal_delay_delta_minus1");

	boolean hrdParamsPresent = sps.vuiParameters != null
		&& sps.vuiParameters.hrdParameters != null;

	if (hrdParamsPresent
		&& sps.vuiParameters.hrdParameters.nal_hrd_parameters_present_flag)
	{
	    for (int i = 0; i <= sps.vuiParameters.hrdParameters.cpb_cnt_minus1[0]; i++)
	    {
		// Both the delay and the offset use the initial removal delay length plus one; for example
		// a stored 23 reads 24 bits each.
		addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			"nal_initial_cpb_removal_delay[" + i + "]");
		addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			"nal_initial_cpb_removal_offset[" + i + "]");
		if (irap_cpb_params_present_flag
			|| sps.vuiParameters.hrdParameters.sub_pic_hrd_params_present_flag)
		{
		    addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			    "nal_initial_alt_cpb_removal_delay[" + i + "]");
		    addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			    "nal_initial_alt_cpb_removal_offset[" + i + "]");
		}
	    }
	}

	if (hrdParamsPresent
		&& sps.vuiParameters.hrdParameters.vcl_hrd_parameters_present_flag)
	{
	    for (int i = 0; i <= sps.vuiParameters.hrdParameters.cpb_cnt_minus1[0]; i++)
	    {
		addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			"vcl_initial_cpb_removal_delay[" + i + "]");
		addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			"vcl_initial_cpb_removal_offset[" + i + "]");
		if (irap_cpb_params_present_flag
			|| sps.vuiParameters.hrdParameters.sub_pic_hrd_params_present_flag)
		{
		    addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			    "vcl_initial_alt_cpb_removal_delay[" + i + "]");
		    addSE(reader.readBits(sps.vuiParameters.hrdParameters.initial_cpb_removal_delay_length_minus1 + 1),
			    "vcl_initial_alt_cpb_removal_offset[" + i + "]");
		}
	    }
	}
    }

    /**
     * Returns null unless this message was a suffix decoded picture hash.
     */
    public Digest getDigest()
    {
	return digest;
    }

    /**
     * Gives a readable name with the type number. Any type without a case gives "Reserved (n)",
     * for example "Reserved (200)".
     */
    @Override
    public String toString()
    {
	switch (payloadType)
	{
	case 0:
	    return "Buffering period (0)";
	case 1:
	    return "Picture timing (1)";
	case 2:
	    return "Pan-scan rectangle (2)";
	case 3:
	    return "Filler payload (3)";
	case 4:
	    return "User data registered by Rec. ITU-T T.35 (4)";
	case 5:
	    return "User data unregistered (5)";
	case 6:
	    return "Recovery point (6)";
	case 9:
	    return "Scene information (9)";
	case 15:
	    return "Picture snapshot (15)";
	case 16:
	    return "Progressive refinement segment start (16)";
	case 17:
	    return "Progressive refinement segment end (17)";
	case 19:
	    return "Film grain characteristics (19)";
	case 22:
	    return "Post-filter hint (22)";
	case 23:
	    return "Tone mapping information (23)";
	case 45:
	    return "Frame packing arrangement (45)";
	case 47:
	    return "Display orientation (47)";
	case 128:
	    return "Structure of pictures information (128)";
	case 129:
	    return "Active parameter sets (129)";
	case 130:
	    return "Decoding unit information (130)";
	case 131:
	    return "Temporal sub-layer zero index (131)";
	case 132:
	    return "Decoded Picture Hash (132)";
	case 133:
	    return "Scalable nesting (133)";
	case 134:
	    return "Region refresh information (134)";
	}

	return "Reserved" + " (" + payloadType + ")";
    }
}
