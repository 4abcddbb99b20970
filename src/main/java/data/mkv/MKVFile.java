/*
 * Parses a Matroska/EBML file into a tree of EBMLElement nodes, and collects each track's block
 * headers as it goes. The static initializer turns two flat rule tables into nested maps keyed by
 * element ID: one map per master element, plus a set of every listed ID. The constructor opens the
 * file and hands a bit reader to readMKV. readMKV walks the stream recursively and passes down the
 * rule map of each master it enters. An element that does not fit the current depth is handed back
 * up until an ancestor level accepts it. While walking, TrackEntry children fill MKVTrack objects,
 * SimpleBlock and Block elements are filed under the track whose number matches, and the results
 * stay available through the getters.
 */
package data.mkv;

import data.BitStreamReader;
import data.ParsingIntermediateResult;
import data.ProgressHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The constructor builds each instance fully, so there is no separate parse call, and the getters
 * only return what it collected. The static rule maps are shared by all instances and are only
 * read after class initialization. The elements, tracks, numElements and track fields are
 * per-instance state written during readMKV.
 */
public class MKVFile {
	
	// EBML BODY elements
	private static final int ID_EBML						= 0x1A45DFA3;
	/**
	 * Each constant is compared with elm.getId() or used as a map key, so its value must match the
	 * form in which EBMLElement reports IDs. Most constants are referenced only by the rule tables
	 * below, not by readMKV directly.
	 */
	private static final int ID_EBMLVersion 				= 0x4286;
	private static final int ID_EBMLReadVersion				= 0x42F7;
	private static final int ID_EBMLMaxIDLength				= 0x42F2;
	private static final int ID_EBMLMaxSizeLength			= 0x42F3;
	private static final int ID_DocType						= 0x4282;
	private static final int ID_DocTypeVersion				= 0x4287;
	private static final int ID_DocTypeReadVersion			= 0x4285;
	
	// EBML GLOBAL BODY elements
	private static final int ID_Void						= 0xEC;
	/**
	 * Global IDs are looked up before the level rules at every depth. So Void and CRC-32 are
	 * accepted inside any master, and they attach to the innermost master still open when they
	 * appear.
	 */
	private static final int ID_CRC_32						= 0xBF;
	private static final int ID_SignatureSlot				= 0x1B538667;
	private static final int ID_SignatureAlgo				= 0x7E8A;
	private static final int ID_SignatureHash				= 0x7E9A;
	private static final int ID_SignaturePublicKey			= 0x7EA5;
	private static final int ID_Signature					= 0x7EB5;
	private static final int ID_SignatureElements			= 0x7E5B;
	private static final int ID_SignatureElementList		= 0x7E7B;
	private static final int ID_SignedElement				= 0x6532;

	// SEGMENT BODY elements
	private static final int ID_Segment						= 0x18538067;
	private static final int ID_SeekHead					= 0x114D9B74;
	private static final int ID_Seek						= 0x4DBB;
	private static final int ID_SeekID						= 0x53AB;
	private static final int ID_SeekPosition				= 0x53AC;
	private static final int ID_Info						= 0x1549A966;
	private static final int ID_SegmentUID					= 0x73A4;
	private static final int ID_SegmentFilename				= 0x7384;
	private static final int ID_PrevUID						= 0x3CB923;
	private static final int ID_PrevFilename				= 0x3C83AB;
	private static final int ID_NextUID						= 0x3EB923;
	private static final int ID_NextFilename				= 0x3E83BB;
	private static final int ID_SegmentFamily				= 0x4444;
	private static final int ID_ChapterTranslate			= 0x6924;
	private static final int ID_ChapterTranslateEditionUID	= 0x69FC;
	private static final int ID_ChapterTranslateCodec		= 0x69BF;
	private static final int ID_ChapterTranslateID			= 0x69A5;
	private static final int ID_TimecodeScale				= 0x2AD7B1;
	private static final int ID_Duration					= 0x4489;
	private static final int ID_DateUTC						= 0x4461;
	private static final int ID_Title						= 0x7BA9;
	private static final int ID_MuxingApp					= 0x4D80;
	private static final int ID_WritingApp					= 0x5741;
	private static final int ID_Cluster						= 0x1F43B675;
	private static final int ID_Timecode					= 0xE7;
	private static final int ID_SilentTracks				= 0x5854;
	private static final int ID_SilentTrackNumber			= 0x58D7;
	private static final int ID_Position					= 0xA7;
	private static final int ID_PrevSize					= 0xAB;
	/**
	 * Matched in readMKV together with ID_Block to take the MKVBlock path instead of loadData.
	 */
	private static final int ID_SimpleBlock					= 0xA3;
	private static final int ID_BlockGroup					= 0xA0;
	private static final int ID_Block						= 0xA1;
	private static final int ID_BlockVirtual				= 0xA2;
	private static final int ID_BlockAdditions				= 0x75A1;
	private static final int ID_BlockMore					= 0xA6;
	private static final int ID_BlockAddID					= 0xEE;
	private static final int ID_BlockAdditional				= 0xA5;
	private static final int ID_BlockDuration				= 0x9B;
	private static final int ID_ReferencePriority			= 0xFA;
	private static final int ID_ReferenceBlock				= 0xFB;
	private static final int ID_ReferenceVirtual			= 0xFD;
	private static final int ID_CodecState					= 0xA4;
	private static final int ID_Slices						= 0x8E;
	private static final int ID_TimeSlice					= 0xE8;
	private static final int ID_LaceNumber					= 0xCC;
	private static final int ID_FrameNumber					= 0xCD;
	private static final int ID_BlockAdditionID				= 0xCB;
	private static final int ID_Delay						= 0xCE;
	private static final int ID_SliceDuration				= 0xCF;
	private static final int ID_ReferenceFrame				= 0xC8;
	private static final int ID_ReferenceOffset				= 0xC9;
	private static final int ID_ReferenceTimeCode			= 0xCA;
	private static final int ID_EncryptedBlock				= 0xAF;
	private static final int ID_Tracks						= 0x1654AE6B;
	/**
	 * Entering a master with this ID starts a new MKVTrack in readMKV. Every TrackNumber, CodecID
	 * or TrackType read after that, until the next TrackEntry, lands in that track.
	 */
	private static final int ID_TrackEntry					= 0xAE;
	/**
	 * ID_TrackNumber, ID_CodecID and ID_TrackType are the only values readMKV copies into the
	 * current MKVTrack.
	 */
	private static final int ID_TrackNumber					= 0xD7;
	private static final int ID_TrackUID					= 0x73C5;
	private static final int ID_TrackType					= 0x83;
	private static final int ID_FlagEnabled					= 0xB9;
	private static final int ID_FlagDefault					= 0x88;
	private static final int ID_FlagForced					= 0x55AA;
	private static final int ID_FlagLacing					= 0x9C;
	private static final int ID_MinCache					= 0x6DE7;
	private static final int ID_MaxCache					= 0x6DF8;
	private static final int ID_DefaultDuration				= 0x23E383;
	private static final int ID_DefaultDecodedFieldDuration	= 0x234E7A;
	private static final int ID_TrackTimecodeScale			= 0x23314F;
	private static final int ID_TrackOffset					= 0x537F;
	private static final int ID_MaxBlockAdditionID			= 0x55EE;
	private static final int ID_Name						= 0x536E;
	private static final int ID_Language					= 0x22B59C;
	private static final int ID_CodecID						= 0x86;
	private static final int ID_CodecPrivate				= 0x63A2;
	private static final int ID_CodecName					= 0x258688;
	private static final int ID_AttachmentLink				= 0x7446;
	private static final int ID_CodecSettings				= 0x3A9697;
	private static final int ID_CodecInfoURL				= 0x3B4040;
	private static final int ID_CodecDownloadURL			= 0x26B240;
	private static final int ID_CodecDecodeAll				= 0xAA;
	private static final int ID_TrackOverlay				= 0x6FAB;
	private static final int ID_TrackTranslate				= 0x6624;
	private static final int ID_TrackTranslateEditionUID	= 0x66FC;
	private static final int ID_TrackTranslateCodec			= 0x66BF;
	private static final int ID_TrackTranslateTrackID		= 0x66A5;
	private static final int ID_Video						= 0xE0;
	private static final int ID_FlagInterlaced				= 0x9A;
	private static final int ID_StereoMode					= 0x53B8;
	private static final int ID_AlphaMode					= 0x53C0;
	private static final int ID_OldStereoMode				= 0x53B9;
	private static final int ID_PixelWidth					= 0xB0;
	private static final int ID_PixelHeight					= 0xBA;
	private static final int ID_PixelCropBottom				= 0x54AA;
	private static final int ID_PixelCropTop				= 0x54BB;
	private static final int ID_PixelCropLeft				= 0x54CC;
	private static final int ID_PixelCropRight				= 0x54DD;
	private static final int ID_DisplayWidth				= 0x54B0;
	private static final int ID_DisplayHeight				= 0x54BA;
	private static final int ID_DisplayUnit					= 0x54B2;
	private static final int ID_AspectRatioType				= 0x54B3;
	private static final int ID_ColourSpace					= 0x2EB524;
	private static final int ID_GammaValue					= 0x2FB523;
	private static final int ID_FrameRate					= 0x2383E3;
	private static final int ID_Audio						= 0xE1;
	private static final int ID_SamplingFrequency			= 0xB5;
	private static final int ID_OutputSamplingFrequency		= 0x78B5;
	private static final int ID_Channels					= 0x9F;
	private static final int ID_ChannelPositions			= 0x7D7B;
	private static final int ID_BitDepth					= 0x6264;
	private static final int ID_TrackOperation				= 0xE2;
	private static final int ID_TrackCombinePlanes			= 0xE3;
	private static final int ID_TrackPlane					= 0xE4;
	private static final int ID_TrackPlaneUID				= 0xE5;
	private static final int ID_TrackPlaneType				= 0xE6;
	private static final int ID_TrackJoinBlocks				= 0xE9;
	private static final int ID_TrackJoinUID				= 0xED;
	private static final int ID_TrickTrackUID				= 0xC0;
	private static final int ID_TrickTrackSegmentUID		= 0xC1;
	private static final int ID_TrickTrackFlag				= 0xC6;
	private static final int ID_TrickMasterTrackUID			= 0xC7;
	private static final int ID_TrickMasterTrackSegmentUID	= 0xC4;
	private static final int ID_ContentEncodings			= 0x6D80;
	private static final int ID_ContentEncoding				= 0x6240;
	private static final int ID_ContentEncodingOrder		= 0x5031;
	private static final int ID_ContentEncodingScope		= 0x5032;
	private static final int ID_ContentEncodingType			= 0x5033;
	private static final int ID_ContentCompression			= 0x5034;
	private static final int ID_ContentCompAlgo				= 0x4254;
	private static final int ID_ContentCompSettings			= 0x4255;
	private static final int ID_ContentEncryption			= 0x5035;
	private static final int ID_ContentEncAlgo				= 0x47E1;
	private static final int ID_ContentEncKeyID				= 0x47E2;
	private static final int ID_ContentSignature			= 0x47E3;
	private static final int ID_ContentSigKeyID				= 0x47E4;
	private static final int ID_ContentSigAlgo				= 0x47E5;
	private static final int ID_ContentSigHashAlgo			= 0x47E6;
	private static final int ID_Cues						= 0x1C53BB6B;
	private static final int ID_CuePoint					= 0xBB;
	private static final int ID_CueTime						= 0xB3;
	private static final int ID_CueTrackPositions			= 0xB7;
	private static final int ID_CueTrack					= 0xF7;
	private static final int ID_CueClusterPosition			= 0xF1;
	private static final int ID_CueRelativePosition			= 0xF0;
	private static final int ID_CueDuration					= 0xB2;
	private static final int ID_CueBlockNumber				= 0x5378;
	private static final int ID_CueCodecState				= 0xEA;
	private static final int ID_CueReference				= 0xDB;
	private static final int ID_CueRefTime					= 0x96;
	private static final int ID_CueRefCluster				= 0x97;
	private static final int ID_CueRefNumber				= 0x535F;
	private static final int ID_CueRefCodecState			= 0xEB;
	private static final int ID_Attachments					= 0x1941A469;
	private static final int ID_AttachedFile				= 0x61A7;
	private static final int ID_FileDescription				= 0x467E;
	private static final int ID_FileName					= 0x466E;
	private static final int ID_FileMimeType				= 0x4660;
	private static final int ID_FileData					= 0x465C;
	private static final int ID_FileUID						= 0x46AE;
	private static final int ID_FileReferral				= 0x4675;
	private static final int ID_FileUsedStartTime			= 0x4661;
	private static final int ID_FileUsedEndTime				= 0x4662;
	private static final int ID_Chapters					= 0x1043A770;
	private static final int ID_EditionEntry				= 0x45B9;
	private static final int ID_EditionUID					= 0x45BC;
	private static final int ID_EditionFlagHidden			= 0x45BD;
	private static final int ID_EditionFlagDefault			= 0x45DB;
	private static final int ID_EditionFlagOrdered			= 0x45DD;
	private static final int ID_ChapterAtom					= 0xB6;
	private static final int ID_ChapterUID					= 0x73C4;
	private static final int ID_ChapterStringUID			= 0x5654;
	private static final int ID_ChapterTimeStart			= 0x91;
	private static final int ID_ChapterTimeEnd				= 0x92;
	private static final int ID_ChapterFlagHidden			= 0x98;
	private static final int ID_ChapterFlagEnabled			= 0x4598;
	private static final int ID_ChapterSegmentUID			= 0x6E67;
	private static final int ID_ChapterSegmentEditionUID	= 0x6EBC;
	private static final int ID_ChapterPhysicalEquiv		= 0x63C3;
	private static final int ID_ChapterTrack				= 0x8F;
	private static final int ID_ChapterTrackNumber			= 0x89;
	private static final int ID_ChapterDisplay				= 0x80;
	private static final int ID_ChapString					= 0x85;
	private static final int ID_ChapLanguage				= 0x437C;
	private static final int ID_ChapCountry					= 0x437E;
	private static final int ID_ChapProcess					= 0x6944;
	private static final int ID_ChapProcessCodecID			= 0x6955;
	private static final int ID_ChapProcessPrivate			= 0x450D;
	private static final int ID_ChapProcessCommand			= 0x6911;
	private static final int ID_ChapProcessTime				= 0x6922;
	private static final int ID_ChapProcessData				= 0x6933;
	private static final int ID_Tags						= 0x1254C367;
	private static final int ID_Tag							= 0x7373;
	private static final int ID_Targets						= 0x63C0;
	private static final int ID_TargetTypeValue				= 0x68CA;
	private static final int ID_TargetType					= 0x63CA;
	private static final int ID_TagTrackUID					= 0x63C5;
	private static final int ID_TagEditionUID				= 0x63C9;
	private static final int ID_TagChapterUID				= 0x63C4;
	private static final int ID_TagAttachmentUID			= 0x63C6;
	private static final int ID_SimpleTag					= 0x67C8;
	private static final int ID_TagName						= 0x45A3;
	private static final int ID_TagLanguage					= 0x447A;
	private static final int ID_TagDefault					= 0x4484;
	private static final int ID_TagString					= 0x4487;
	private static final int ID_TagBinary					= 0x4485;
	
	/**
	 * Entries are listed in depth-first order: each master is followed directly by its children,
	 * whose level is one more than the master's, and a later entry with a lower level closes them.
	 * buildRuleTree relies only on this order and on the level and master fields. To add an
	 * element, place it right after its parent's last descendant, at the parent's level plus one.
	 * Example: EBML at level 0 is followed by seven level-1 entries, and the next level-0 entry,
	 * Segment, ends the EBML subtree. The type character is carried into EBMLRule and later set on
	 * each matching element.
	 */
	private static final EBMLRawRule[] rawRules = {
		new EBMLRawRule(ID_EBML, "EBML", 'm', 0, true, false),
		new EBMLRawRule(ID_EBMLVersion, "EBMLVersion", 'u', 1, false, false),
		new EBMLRawRule(ID_EBMLReadVersion, "EBMLReadVersion", 'u', 1, false, false),
		new EBMLRawRule(ID_EBMLMaxIDLength, "EBMLMaxIDLength", 'u', 1, false, false),
		new EBMLRawRule(ID_EBMLMaxSizeLength, "EBMLMaxSizeLength", 'u', 1, false, false),
		new EBMLRawRule(ID_DocType, "DocType", 's', 1, false, false),
		new EBMLRawRule(ID_DocTypeVersion, "DocTypeVersion", 'u', 1, false, false),
		new EBMLRawRule(ID_DocTypeReadVersion, "DocTypeReadVersion", 'u', 1, false, false),
		new EBMLRawRule(ID_Segment, "Segment", 'm', 0, true, false),
		new EBMLRawRule(ID_SeekHead, "SeekHead", 'm', 1, true, false),
		new EBMLRawRule(ID_Seek, "Seek", 'm', 2, true, false),
		new EBMLRawRule(ID_SeekID, "SeekID", 'b', 3, false, false),
		new EBMLRawRule(ID_SeekPosition, "SeekPosition", 'u', 3, false, false),
		new EBMLRawRule(ID_Info, "Info", 'm', 1, true, false),
		new EBMLRawRule(ID_SegmentUID, "SegmentUID", 'b', 2, false, false),
		new EBMLRawRule(ID_SegmentFilename, "SegmentFilename", '8', 2, false, false),
		new EBMLRawRule(ID_PrevUID, "PrevUID", 'b', 2, false, false),
		new EBMLRawRule(ID_PrevFilename, "PrevFilename", '8', 2, false, false),
		new EBMLRawRule(ID_NextUID, "NextUID", 'b', 2, false, false),
		new EBMLRawRule(ID_NextFilename, "NextFilename", '8', 2, false, false),
		new EBMLRawRule(ID_SegmentFamily, "SegmentFamily", 'b', 2, true, false),
		new EBMLRawRule(ID_ChapterTranslate, "ChapterTranslate", 'm', 2, true, false),
		new EBMLRawRule(ID_ChapterTranslateEditionUID, "ChapterTranslateEditionUID", 'u', 3, true, false),
		new EBMLRawRule(ID_ChapterTranslateCodec, "ChapterTranslateCodec", 'u', 3, false, false),
		new EBMLRawRule(ID_ChapterTranslateID, "ChapterTranslateID", 'b', 3, false, false),
		new EBMLRawRule(ID_TimecodeScale, "TimecodeScale", 'u', 2, false, false),
		new EBMLRawRule(ID_Duration, "Duration", 'f', 2, false, false),
		new EBMLRawRule(ID_DateUTC, "DateUTC", 'd', 2, false, false),
		new EBMLRawRule(ID_Title, "Title", '8', 2, false, false),
		new EBMLRawRule(ID_MuxingApp, "MuxingApp", '8', 2, false, false),
		new EBMLRawRule(ID_WritingApp, "WritingApp", '8', 2, false, false),
		new EBMLRawRule(ID_Cluster, "Cluster", 'm', 1, true, false),
		new EBMLRawRule(ID_Timecode, "Timecode", 'u', 2, false, false),
		new EBMLRawRule(ID_SilentTracks, "SilentTracks", 'm', 2, false, false),
		new EBMLRawRule(ID_SilentTrackNumber, "SilentTrackNumber", 'u', 3, true, false),
		new EBMLRawRule(ID_Position, "Position", 'u', 2, false, false),
		new EBMLRawRule(ID_PrevSize, "PrevSize", 'u', 2, false, false),
		new EBMLRawRule(ID_SimpleBlock, "SimpleBlock", 'b', 2, true, false), // Data skipped, only header read
		new EBMLRawRule(ID_BlockGroup, "BlockGroup", 'm', 2, true, false),
		new EBMLRawRule(ID_Block, "Block", 'b', 3, false, false), // Data skipped, only header read
		new EBMLRawRule(ID_BlockVirtual, "BlockVirtual", 'b', 3, false, false),
		new EBMLRawRule(ID_BlockAdditions, "BlockAdditions", 'm', 3, false, false),
		new EBMLRawRule(ID_BlockMore, "BlockMore", 'm', 4, true, false),
		new EBMLRawRule(ID_BlockAddID, "BlockAddID", 'u', 5, false, false),
		new EBMLRawRule(ID_BlockAdditional, "BlockAdditional", 'b', 5, false, false),
		new EBMLRawRule(ID_BlockDuration, "BlockDuration", 'u', 3, false, false),
		new EBMLRawRule(ID_ReferencePriority, "ReferencePriority", 'u', 3, false, false),
		new EBMLRawRule(ID_ReferenceBlock, "ReferenceBlock", 'i', 3, true, false),
		new EBMLRawRule(ID_ReferenceVirtual, "ReferenceVirtual", 'i', 3, false, false),
		new EBMLRawRule(ID_CodecState, "CodecState", 'b', 3, false, false),
		new EBMLRawRule(ID_Slices, "Slices", 'm', 3, false, false),
		new EBMLRawRule(ID_TimeSlice, "TimeSlice", 'm', 4, true, false),
		new EBMLRawRule(ID_LaceNumber, "LaceNumber", 'u', 5, false, false),
		new EBMLRawRule(ID_FrameNumber, "FrameNumber", 'u', 5, false, false),
		new EBMLRawRule(ID_BlockAdditionID, "BlockAdditionID", 'u', 5, false, false),
		new EBMLRawRule(ID_Delay, "Delay", 'u', 5, false, false),
		new EBMLRawRule(ID_SliceDuration, "SliceDuration", 'u', 5, false, false),
		new EBMLRawRule(ID_ReferenceFrame, "ReferenceFrame", 'm', 3, false, false),
		new EBMLRawRule(ID_ReferenceOffset, "ReferenceOffset", 'u', 4, false, false),
		new EBMLRawRule(ID_ReferenceTimeCode, "ReferenceTimeCode", 'u', 4, false, false),
		new EBMLRawRule(ID_EncryptedBlock, "EncryptedBlock", 'b', 2, true, false),
		new EBMLRawRule(ID_Tracks, "Tracks", 'm', 1, true, false),
		new EBMLRawRule(ID_TrackEntry, "TrackEntry", 'm', 2, true, false),
		new EBMLRawRule(ID_TrackNumber, "TrackNumber", 'u', 3, false, false),
		new EBMLRawRule(ID_TrackUID, "TrackUID", 'u', 3, false, false),
		new EBMLRawRule(ID_TrackType, "TrackType", 'u', 3, false, false),
		new EBMLRawRule(ID_FlagEnabled, "FlagEnabled", 'u', 3, false, false),
		new EBMLRawRule(ID_FlagDefault, "FlagDefault", 'u', 3, false, false),
		new EBMLRawRule(ID_FlagForced, "FlagForced", 'u', 3, false, false),
		new EBMLRawRule(ID_FlagLacing, "FlagLacing", 'u', 3, false, false),
		new EBMLRawRule(ID_MinCache, "MinCache", 'u', 3, false, false),
		new EBMLRawRule(ID_MaxCache, "MaxCache", 'u', 3, false, false),
		new EBMLRawRule(ID_DefaultDuration, "DefaultDuration", 'u', 3, false, false),
		new EBMLRawRule(ID_DefaultDecodedFieldDuration, "DefaultDecodedFieldDuration", 'u', 3, false, false),
		new EBMLRawRule(ID_TrackTimecodeScale, "TrackTimecodeScale", 'f', 3, false, false),
		new EBMLRawRule(ID_TrackOffset, "TrackOffset", 'i', 3, false, false),
		new EBMLRawRule(ID_MaxBlockAdditionID, "MaxBlockAdditionID", 'u', 3, false, false),
		new EBMLRawRule(ID_Name, "Name", '8', 3, false, false),
		new EBMLRawRule(ID_Language, "Language", 's', 3, false, false),
		new EBMLRawRule(ID_CodecID, "CodecID", 's', 3, false, false),
		new EBMLRawRule(ID_CodecPrivate, "CodecPrivate", 'b', 3, false, false),
		new EBMLRawRule(ID_CodecName, "CodecName", '8', 3, false, false),
		new EBMLRawRule(ID_AttachmentLink, "AttachmentLink", 'u', 3, false, false),
		new EBMLRawRule(ID_CodecSettings, "CodecSettings", '8', 3, false, false),
		new EBMLRawRule(ID_CodecInfoURL, "CodecInfoURL", 's', 3, true, false),
		new EBMLRawRule(ID_CodecDownloadURL, "CodecDownloadURL", 's', 3, true, false),
		new EBMLRawRule(ID_CodecDecodeAll, "CodecDecodeAll", 'u', 3, false, false),
		new EBMLRawRule(ID_TrackOverlay, "TrackOverlay", 'u', 3, true, false),
		new EBMLRawRule(ID_TrackTranslate, "TrackTranslate", 'm', 3, true, false),
		new EBMLRawRule(ID_TrackTranslateEditionUID, "TrackTranslateEditionUID", 'u', 4, true, false),
		new EBMLRawRule(ID_TrackTranslateCodec, "TrackTranslateCodec", 'u', 4, false, false),
		new EBMLRawRule(ID_TrackTranslateTrackID, "TrackTranslateTrackID", 'b', 4, false, false),
		new EBMLRawRule(ID_Video, "Video", 'm', 3, false, false),
		new EBMLRawRule(ID_FlagInterlaced, "FlagInterlaced", 'u', 4, false, false),
		new EBMLRawRule(ID_StereoMode, "StereoMode", 'u', 4, false, false),
		new EBMLRawRule(ID_AlphaMode, "AlphaMode", 'u', 4, false, false),
		new EBMLRawRule(ID_OldStereoMode, "OldStereoMode", 'u', 4, false, false),
		new EBMLRawRule(ID_PixelWidth, "PixelWidth", 'u', 4, false, false),
		new EBMLRawRule(ID_PixelHeight, "PixelHeight", 'u', 4, false, false),
		new EBMLRawRule(ID_PixelCropBottom, "PixelCropBottom", 'u', 4, false, false),
		new EBMLRawRule(ID_PixelCropTop, "PixelCropTop", 'u', 4, false, false),
		new EBMLRawRule(ID_PixelCropLeft, "PixelCropLeft", 'u', 4, false, false),
		new EBMLRawRule(ID_PixelCropRight, "PixelCropRight", 'u', 4, false, false),
		new EBMLRawRule(ID_DisplayWidth, "DisplayWidth", 'u', 4, false, false),
		new EBMLRawRule(ID_DisplayHeight, "DisplayHeight", 'u', 4, false, false),
		new EBMLRawRule(ID_DisplayUnit, "DisplayUnit", 'u', 4, false, false),
		new EBMLRawRule(ID_AspectRatioType, "AspectRatioType", 'u', 4, false, false),
		new EBMLRawRule(ID_ColourSpace, "ColourSpace", 'b', 4, false, false),
		new EBMLRawRule(ID_GammaValue, "GammaValue", 'f', 4, false, false),
		new EBMLRawRule(ID_FrameRate, "FrameRate", 'f', 4, false, false),
		new EBMLRawRule(ID_Audio, "Audio", 'm', 3, false, false),
		new EBMLRawRule(ID_SamplingFrequency, "SamplingFrequency", 'f', 4, false, false),
		new EBMLRawRule(ID_OutputSamplingFrequency, "OutputSamplingFrequency", 'f', 4, false, false),
		new EBMLRawRule(ID_Channels, "Channels", 'u', 4, false, false),
		new EBMLRawRule(ID_ChannelPositions, "ChannelPositions", 'b', 4, false, false),
		new EBMLRawRule(ID_BitDepth, "BitDepth", 'u', 4, false, false),
		new EBMLRawRule(ID_TrackOperation, "TrackOperation", 'm', 3, false, false),
		new EBMLRawRule(ID_TrackCombinePlanes, "TrackCombinePlanes", 'm', 4, false, false),
		new EBMLRawRule(ID_TrackPlane, "TrackPlane", 'm', 5, true, false),
		new EBMLRawRule(ID_TrackPlaneUID, "TrackPlaneUID", 'u', 6, false, false),
		new EBMLRawRule(ID_TrackPlaneType, "TrackPlaneType", 'u', 6, false, false),
		new EBMLRawRule(ID_TrackJoinBlocks, "TrackJoinBlocks", 'm', 4, false, false),
		new EBMLRawRule(ID_TrackJoinUID, "TrackJoinUID", 'u', 5, true, false),
		new EBMLRawRule(ID_TrickTrackUID, "TrickTrackUID", 'u', 3, false, false),
		new EBMLRawRule(ID_TrickTrackSegmentUID, "TrickTrackSegmentUID", 'b', 3, false, false),
		new EBMLRawRule(ID_TrickTrackFlag, "TrickTrackFlag", 'u', 3, false, false),
		new EBMLRawRule(ID_TrickMasterTrackUID, "TrickMasterTrackUID", 'u', 3, false, false),
		new EBMLRawRule(ID_TrickMasterTrackSegmentUID, "TrickMasterTrackSegmentUID", 'b', 3, false, false),
		new EBMLRawRule(ID_ContentEncodings, "ContentEncodings", 'm', 3, false, false),
		new EBMLRawRule(ID_ContentEncoding, "ContentEncoding", 'm', 4, true, false),
		new EBMLRawRule(ID_ContentEncodingOrder, "ContentEncodingOrder", 'u', 5, false, false),
		new EBMLRawRule(ID_ContentEncodingScope, "ContentEncodingScope", 'u', 5, false, false),
		new EBMLRawRule(ID_ContentEncodingType, "ContentEncodingType", 'u', 5, false, false),
		new EBMLRawRule(ID_ContentCompression, "ContentCompression", 'm', 5, false, false),
		new EBMLRawRule(ID_ContentCompAlgo, "ContentCompAlgo", 'u', 6, false, false),
		new EBMLRawRule(ID_ContentCompSettings, "ContentCompSettings", 'b', 6, false, false),
		new EBMLRawRule(ID_ContentEncryption, "ContentEncryption", 'm', 5, false, false),
		new EBMLRawRule(ID_ContentEncAlgo, "ContentEncAlgo", 'u', 6, false, false),
		new EBMLRawRule(ID_ContentEncKeyID, "ContentEncKeyID", 'b', 6, false, false),
		new EBMLRawRule(ID_ContentSignature, "ContentSignature", 'b', 6, false, false),
		new EBMLRawRule(ID_ContentSigKeyID, "ContentSigKeyID", 'b', 6, false, false),
		new EBMLRawRule(ID_ContentSigAlgo, "ContentSigAlgo", 'u', 6, false, false),
		new EBMLRawRule(ID_ContentSigHashAlgo, "ContentSigHashAlgo", 'u', 6, false, false),
		new EBMLRawRule(ID_Cues, "Cues", 'm', 1, false, false),
		new EBMLRawRule(ID_CuePoint, "CuePoint", 'm', 2, true, false),
		new EBMLRawRule(ID_CueTime, "CueTime", 'u', 3, false, false),
		new EBMLRawRule(ID_CueTrackPositions, "CueTrackPositions", 'm', 3, true, false),
		new EBMLRawRule(ID_CueTrack, "CueTrack", 'u', 4, false, false),
		new EBMLRawRule(ID_CueClusterPosition, "CueClusterPosition", 'u', 4, false, false),
		new EBMLRawRule(ID_CueRelativePosition, "CueRelativePosition", 'u', 4, false, false),
		new EBMLRawRule(ID_CueDuration, "CueDuration", 'u', 4, false, false),
		new EBMLRawRule(ID_CueBlockNumber, "CueBlockNumber", 'u', 4, false, false),
		new EBMLRawRule(ID_CueCodecState, "CueCodecState", 'u', 4, false, false),
		new EBMLRawRule(ID_CueReference, "CueReference", 'm', 4, true, false),
		new EBMLRawRule(ID_CueRefTime, "CueRefTime", 'u', 5, false, false),
		new EBMLRawRule(ID_CueRefCluster, "CueRefCluster", 'u', 5, false, false),
		new EBMLRawRule(ID_CueRefNumber, "CueRefNumber", 'u', 5, false, false),
		new EBMLRawRule(ID_CueRefCodecState, "CueRefCodecState", 'u', 5, false, false),
		new EBMLRawRule(ID_Attachments, "Attachments", 'm', 1, false, false),
		new EBMLRawRule(ID_AttachedFile, "AttachedFile", 'm', 2, true, false),
		new EBMLRawRule(ID_FileDescription, "FileDescription", '8', 3, false, false),
		new EBMLRawRule(ID_FileName, "FileName", '8', 3, false, false),
		new EBMLRawRule(ID_FileMimeType, "FileMimeType", 's', 3, false, false),
		new EBMLRawRule(ID_FileData, "FileData", 'b', 3, false, false),
		new EBMLRawRule(ID_FileUID, "FileUID", 'u', 3, false, false),
		new EBMLRawRule(ID_FileReferral, "FileReferral", 'b', 3, false, false),
		new EBMLRawRule(ID_FileUsedStartTime, "FileUsedStartTime", 'u', 3, false, false),
		new EBMLRawRule(ID_FileUsedEndTime, "FileUsedEndTime", 'u', 3, false, false),
		new EBMLRawRule(ID_Chapters, "Chapters", 'm', 1, false, false),
		new EBMLRawRule(ID_EditionEntry, "EditionEntry", 'm', 2, true, false),
		new EBMLRawRule(ID_EditionUID, "EditionUID", 'u', 3, false, false),
		new EBMLRawRule(ID_EditionFlagHidden, "EditionFlagHidden", 'u', 3, false, false),
		new EBMLRawRule(ID_EditionFlagDefault, "EditionFlagDefault", 'u', 3, false, false),
		new EBMLRawRule(ID_EditionFlagOrdered, "EditionFlagOrdered", 'u', 3, false, false),
		new EBMLRawRule(ID_ChapterAtom, "ChapterAtom", 'm', 3, true, true),
		new EBMLRawRule(ID_ChapterUID, "ChapterUID", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterStringUID, "ChapterStringUID", '8', 4, false, false),
		new EBMLRawRule(ID_ChapterTimeStart, "ChapterTimeStart", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterTimeEnd, "ChapterTimeEnd", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterFlagHidden, "ChapterFlagHidden", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterFlagEnabled, "ChapterFlagEnabled", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterSegmentUID, "ChapterSegmentUID", 'b', 4, false, false),
		new EBMLRawRule(ID_ChapterSegmentEditionUID, "ChapterSegmentEditionUID", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterPhysicalEquiv, "ChapterPhysicalEquiv", 'u', 4, false, false),
		new EBMLRawRule(ID_ChapterTrack, "ChapterTrack", 'm', 4, false, false),
		new EBMLRawRule(ID_ChapterTrackNumber, "ChapterTrackNumber", 'u', 5, true, false),
		new EBMLRawRule(ID_ChapterDisplay, "ChapterDisplay", 'm', 4, true, false),
		new EBMLRawRule(ID_ChapString, "ChapString", '8', 5, false, false),
		new EBMLRawRule(ID_ChapLanguage, "ChapLanguage", 's', 5, true, false),
		new EBMLRawRule(ID_ChapCountry, "ChapCountry", 's', 5, true, false),
		new EBMLRawRule(ID_ChapProcess, "ChapProcess", 'm', 4, true, false),
		new EBMLRawRule(ID_ChapProcessCodecID, "ChapProcessCodecID", 'u', 5, false, false),
		new EBMLRawRule(ID_ChapProcessPrivate, "ChapProcessPrivate", 'b', 5, false, false),
		new EBMLRawRule(ID_ChapProcessCommand, "ChapProcessCommand", 'm', 5, true, false),
		new EBMLRawRule(ID_ChapProcessTime, "ChapProcessTime", 'u', 6, false, false),
		new EBMLRawRule(ID_ChapProcessData, "ChapProcessData", 'b', 6, false, false),
		new EBMLRawRule(ID_Tags, "Tags", 'm', 1, true, false),
		new EBMLRawRule(ID_Tag, "Tag", 'm', 2, true, false),
		new EBMLRawRule(ID_Targets, "Targets", 'm', 3, false, false),
		new EBMLRawRule(ID_TargetTypeValue, "TargetTypeValue", 'u', 4, false, false),
		new EBMLRawRule(ID_TargetType, "TargetType", 's', 4, false, false),
		new EBMLRawRule(ID_TagTrackUID, "TagTrackUID", 'u', 4, true, false),
		new EBMLRawRule(ID_TagEditionUID, "TagEditionUID", 'u', 4, true, false),
		new EBMLRawRule(ID_TagChapterUID, "TagChapterUID", 'u', 4, true, false),
		new EBMLRawRule(ID_TagAttachmentUID, "TagAttachmentUID", 'u', 4, true, false),
		new EBMLRawRule(ID_SimpleTag, "SimpleTag", 'm', 3, true, true),
		new EBMLRawRule(ID_TagName, "TagName", '8', 4, false, false),
		new EBMLRawRule(ID_TagLanguage, "TagLanguage", 's', 4, false, false),
		new EBMLRawRule(ID_TagDefault, "TagDefault", 'u', 4, false, false),
		new EBMLRawRule(ID_TagString, "TagString", '8', 4, false, false),
		new EBMLRawRule(ID_TagBinary, "TagBinary", 'b', 4, false, false)
	};

	/**
	 * Built into its own tree with the same level scheme. SignedElement at level 3 sits under
	 * SignatureElementList at level 2, which sits under SignatureElements at level 1, which sits
	 * under SignatureSlot at level 0. The level-0 entries of this table are matched at every depth
	 * of the stream, not only at the root.
	 */
	private static final EBMLRawRule[] rawGlobalRules = {
		new EBMLRawRule(ID_Void, "Void", 'b', 0, false, false),
		new EBMLRawRule(ID_CRC_32, "CRC-32", 'b', 0, false, false),
		new EBMLRawRule(ID_SignatureSlot, "SignatureSlot", 'm', 0, true, false),
		new EBMLRawRule(ID_SignatureAlgo, "SignatureAlgo", 'u', 1, false, false),
		new EBMLRawRule(ID_SignatureHash, "SignatureHash", 'u', 1, false, false),
		new EBMLRawRule(ID_SignaturePublicKey, "SignaturePublicKey", 'b', 1, false, false),
		new EBMLRawRule(ID_Signature, "Signature", 'b', 1, false, false),
		new EBMLRawRule(ID_SignatureElements, "SignatureElements", 'm', 1, false, false),
		new EBMLRawRule(ID_SignatureElementList, "SignatureElementList", 'm', 2, true, false),
		new EBMLRawRule(ID_SignedElement, "SignedElement", 'b', 3, true, false)
	};

	// Map to hold elements' rules
	private static HashMap<Integer, EBMLRule> rules = new HashMap<Integer, EBMLRule>();
	/**
	 * Both maps are keyed by element ID, and each value's subRules holds the map for that
	 * element's children, so together they form one tree per table. The root map built from
	 * rawRules holds only its two level-0 entries, EBML and Segment.
	 */
	private static HashMap<Integer, EBMLRule> globalRules = new HashMap<Integer, EBMLRule>();
	/**
	 * Every ID of both tables, at any level. readMKV skips an element whose ID is not here in place,
	 * instead of handing it up as the end of its parent.
	 */
	private static HashSet<Integer> knownIds = new HashSet<Integer>();
	static {
		// buildRuleTree adds to knownIds, so that set must already exist when this block runs.
		// This holds because its declaration comes earlier in the class text, and static
		// initializers run in textual order.
		buildRuleTree(rawRules, 0, 0, rules);
		// The returned indices are ignored. If an entry breaks the level order, the loop stops at
		// it, and that entry and all later ones are registered in no map.
		buildRuleTree(rawGlobalRules, 0, 0, globalRules);
	}
	/**
	 * Consumes consecutive entries at the given level and registers each in the map passed in and
	 * in knownIds. For a master it recurses one level deeper with the master's own subRules map.
	 * Trace from SeekHead at level 1: the level-2 call takes Seek, and Seek's level-3 call takes
	 * SeekID and SeekPosition, then stops at Info (level 1). The level-2 loop also stops at Info,
	 * and the level-1 loop goes on with Info itself.
	 */
	private static int buildRuleTree(EBMLRawRule[] rawRules, int startIndex, int level, HashMap<Integer, EBMLRule> rules) {
		int index = startIndex;
		while ((index < rawRules.length) && (rawRules[index].level == level)) {
			EBMLRule rule = new EBMLRule(rawRules[index].name, rawRules[index].type);
			// A repeated ID within one map replaces the earlier rule, while the same ID under
			// different parents lives in separate maps.
			rules.put(rawRules[index].id, rule);
			knownIds.add(rawRules[index].id);
			// Master status here comes from the raw entry. readMKV, however, treats an element as
			// master only if its rule ended up with at least one sub-rule.
			if (rawRules[index].master) index = buildRuleTree(rawRules, index + 1, level + 1, rule.subRules);
			else index++;
		}
		// The index of the first entry not consumed, at which the caller's loop resumes.
		return index;
	}
	
	/**
	 * Holds top-level elements only; deeper ones are reached through their parents' children.
	 */
	private List<EBMLElement> elements = new ArrayList<EBMLElement>();
	/**
	 * Counts every element header read, including unlisted elements that are skipped. An element
	 * handed back up from a child call is read once and counted once.
	 */
	private int numElements = 0;
	/**
	 * Kept only to be returned by getFile.
	 */
	private File f;
	/**
	 * Tracks in TrackEntry order; readMKV files blocks into them by track number as it reads them.
	 */
	private List<MKVTrack> tracks = new ArrayList<MKVTrack>();
	/**
	 * File size taken before parsing and used as the denominator of the progress percentage.
	 */
	private final long length;
	/**
	 * The MKVTrack that TrackNumber, CodecID and TrackType values are written into. It stays set
	 * after its TrackEntry closes, until the next TrackEntry replaces it, and the constructor
	 * clears it once parsing ends.
	 */
	private MKVTrack track;
	
	/**
	 * Parses the whole file eagerly. A ParseException or IOException from readMKV propagates only
	 * after the stream is closed, so no instance is produced. ph may be null, in which case no
	 * progress is reported.
	 */
	public MKVFile(File f, ProgressHandler ph) throws ParseException, IOException {
		this.f = f;
		this.length = f.length();
		// This FileInputStream is the handle released in the finally block, whether parsing
		// returns normally or throws.
		FileInputStream fis = new FileInputStream(f);
		try {
			BitStreamReader br = new BitStreamReader(new BufferedInputStream(fis), false, 0L);
			// The root call has no parent and uses the two-entry root map. A first element that is
			// not EBML, Segment or a global element therefore raises a ParseException.
			readMKV(br, null, rules, ph);
		} finally {
			fis.close();
		}
		// Drops the reference used only while parsing; the tracks themselves stay in the tracks
		// list.
		this.track = null;
	}
	
	/**
	 * Reads siblings under parent using only the rules valid at this depth. A master's declared
	 * length is not used to end it. Its children end when a listed ID that is not valid here appears.
	 * That element is returned, already read, for the caller to place. Returns null at end of
	 * stream.
	 */
	private EBMLElement readMKV(BitStreamReader br, EBMLElement parent, HashMap<Integer, EBMLRule> rules, ProgressHandler ph) throws IOException, ParseException {
		// After a master element, the element returned by the recursive call was already read and is processed next
		boolean skipReading = false;
		// Holds either the element just read or the one returned by the last child call; a null
		// from a child call means end of stream.
		EBMLElement elm = null;
		// In skipReading mode the loop runs only while an element is pending. So a null returned
		// by a child ends this level too, and that null propagates to the root. Otherwise the loop
		// runs until the reader reports end of stream.
		while (skipReading ? (elm != null) : !br.eof()) {
			if (!skipReading) {
				// The percentage uses long arithmetic before the cast. At byte 512000 of a
				// 1024000-byte file, 512000 * 100 / 1024000 gives 50. It is reported only before a
				// new header is read, not for pending elements.
				if (ph != null) ph.handle(new ParsingIntermediateResult("Parsing MKV...", (int) (br.getLongBytePosition() * 100 / length)));
				// The element is built from the reader before any rule is known. Its data is taken
				// from the stream only afterwards, by loadData or the block path. A master never
				// gets loadData, because its children are what the stream holds next.
				elm = new EBMLElement(br);
				numElements++;
			}
			// Global rules take precedence over level rules for the same ID and are checked at
			// every depth.
			EBMLRule rule = globalRules.get(elm.getId());
			if (rule == null) rule = rules.get(elm.getId());
			// When no rule matches, three cases follow. Inside a master, an ID absent from both
			// tables is read past with loadData and the loop continues. At the root, any unmatched
			// ID raises a ParseException carrying the element's position. Inside a master, a
			// listed ID that belongs to another level ends this level and is returned to the
			// caller.
			if (rule != null) {
				// An element without a parent goes to the top-level list; any other element is
				// added to its parent's children and given a back reference.
				if (parent == null) elements.add(elm);
				else {
					parent.addChild(elm);
					elm.setParent(parent);
				}
				// Name and type come from the matched rule, not from the stream.
				elm.setName(rule.name);
				// Master status depends on whether the matched rule has sub-rules. skipReading
				// must be set after setMaster, because it reads isMaster.
				elm.setMaster(rule.subRules.size() > 0);
				elm.setType(rule.type);
				skipReading = elm.isMaster();

				if (!elm.isMaster()) {				
					// MKVBlock gets the element's length and whether it is a SimpleBlock, and it
					// consumes the element's bytes itself. That is why loadData is not called on
					// this path.
					if ((elm.getId() == ID_SimpleBlock) || (elm.getId() == ID_Block)) {
						MKVBlock blk = new MKVBlock(elm.getLength(), elm.getId() == ID_SimpleBlock);
						blk.loadHeaderAndSkipData(br);
						elm.setBlock(blk);
						MKVTrack tk = null;
						// The loop has no break, so if two tracks share a number, the last one in
						// the list gets the block. A block whose number matches no track, for
						// example because its Cluster comes before Tracks, stays on its element
						// but is filed under no track.
						for (MKVTrack t : tracks) if (blk.getTrackNum() == t.id) tk = t;
						if (tk != null) tk.blocks.add(blk);
					} else elm.loadData(br);
				}
				
				// A master's children are parsed recursively with the rule's sub-map. The call
				// returns the first element that did not fit inside, and that element is matched
				// at this level on the next pass. Example: inside a Cluster, the next Cluster's
				// header is not in the Cluster sub-map, so it is returned, and the Segment level
				// adds it as the next sibling.
				if (elm.isMaster()) {
					// The new track is registered before the TrackEntry's children are read, so
					// the values they carry are written into it.
					if (elm.getId() == ID_TrackEntry) {
						track = new MKVTrack();
						tracks.add(track);
					}
					elm = readMKV(br, elm, rule.subRules, ph);
				} else if (track != null) {
					// Reached only for non-master elements whose data was just loaded, so their
					// numeric and string values are available. TrackNumber is narrowed to int, and
					// blocks are later matched against that value. TrackType 1 sets isVideo, and
					// any other value clears it.
					if (elm.getId() == ID_TrackNumber) track.id = (int) elm.getNumericValue();
					else if (elm.getId() == ID_CodecID) track.codec = elm.getStringValue();
					else if (elm.getId() == ID_TrackType) track.isVideo = (elm.getNumericValue() == 1);
				}
			} else if (parent != null && !knownIds.contains(elm.getId())) {
				// An element the tables do not list, such as a newer metadata element, is read
				// past and not linked.
				elm.loadData(br);
			} else if (parent == null) throw new ParseException("Unexpected element with id " + elm.getId(), (int) elm.getPosition());
			else return elm;
		}
		// Reached only at end of stream, whether this level read it or a child call passed it up.
		return null;
	}
	
	/**
	 * The count includes skipped unlisted elements, so it can exceed the number of elements in the
	 * tree.
	 */
	public String toString() {
		return "MKV File: " + numElements + " elements";
	}

	/**
	 * Returns the list field itself, not a copy, so changes made by a caller alter this object's
	 * state.
	 */
	public List<EBMLElement> getElements() {
		return elements;
	}
	
	/**
	 * Also the field itself. Each track's blocks list was filled during parsing.
	 */
	public List<MKVTrack> getTracks() {
		return tracks;
	}

	/**
	 * The stream used for parsing is closed before the constructor returns, so any further reading
	 * must open the file again.
	 */
	public File getFile() {
		return f;
	}

}
