package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/** Object representing a NALUnit with its sub SyntaxElements */
public class NALUnit extends SyntaxElementList {
	/**
	 * Trailing picture, TSA, STSA
	 */
	public static final int NAL_UNIT_CODED_SLICE_TRAIL_N=0;
	/**
	 * Trailing picture, TSA, STSA
	 */
	public static final int NAL_UNIT_CODED_SLICE_TRAIL_R=1;
	/**
	 * Temporal Sublayer Access (TSA) for higher sublayers than the current
	 * Indicates valid up switching to higher sublayer
	 */
	public static final int NAL_UNIT_CODED_SLICE_TSA_N=2;
	/**
	 * Temporal Sublayer Access (TSA) for higher sublayers to the current
	 * Indicates valid up switching to higher sublayer
	 */
	public static final int NAL_UNIT_CODED_SLICE_TLA_R=3;
	/**
	 * Step-wise Temporal Sublayer Access (STSA), similar to TSA,
	 * indicates previous higher sublayer can be decoded
	 */
	public static final int NAL_UNIT_CODED_SLICE_STSA_N=4;
	/**
	 * Step-wise Temporal Sublayer Access Stream (STSA)
	 */
	public static final int NAL_UNIT_CODED_SLICE_STSA_R=5;
	/**
	 * Random Access Decodable Leading (RADL) Picture is not reference
	 */
	public static final int NAL_UNIT_CODED_SLICE_RADL_N=6;
	/**
	 * Random Access Decodable Leading (RADL) Picture can be reference pic
	 */
	public static final int NAL_UNIT_CODED_SLICE_RADL_R=7;
	/**
	 * Random Access Skipped Leading (RASL) Picture is not reference
	 */
	public static final int NAL_UNIT_CODED_SLICE_RASL_N=8;
	/**
	 * Random Access Skipped Leading (RASL) Picture can be reference
	 */
	public static final int NAL_UNIT_CODED_SLICE_RASL_R=9;
	// 10-15: Reserved
	public static final int NAL_UNIT_RESERVED_10=10;
	public static final int NAL_UNIT_RESERVED_11=11;
	public static final int NAL_UNIT_RESERVED_12=12;
	public static final int NAL_UNIT_RESERVED_13=13;
	public static final int NAL_UNIT_RESERVED_14=14;
	public static final int NAL_UNIT_RESERVED_15=15;
	/**
	 * Broken Link Access pictures, always IRAP pic, with leading pictures
	 */
	public static final int NAL_UNIT_CODED_SLICE_BLA_W_LP=16;
	/**
	 * Broken Link Access pictures, always IRAP pic, with RADL pictures
	 */
	public static final int NAL_UNIT_CODED_SLICE_BLA_W_RADL=17;
	/**
	 * Broken Link Access pictures, always IRAP pic, no leading pictures
	 */
	public static final int NAL_UNIT_CODED_SLICE_BLA_N_LP=18;
	/**
	 * Instantaneous Decoder Refresh (IDR) pictures, Random Access Points,
	 * always IRAP pic.
	 */
	public static final int NAL_UNIT_CODED_SLICE_IDR_W_RADL=19;
	/**
	 * Instantaneous Decoder Refresh (IDR) pictures, Random Access Points,
	 * always IRAP pic.
	 */
	public static final int NAL_UNIT_CODED_SLICE_IDR_N_LP=20;
	/**
	 * Clean Random Access pictures, Random Access point, always IRAP pic
	 */
	public static final int NAL_UNIT_CODED_SLICE_CRA=21;
	// 22 and 23: Reserved IRAP
	public static final int NAL_UNIT_RESERVED_22=22;
	public static final int NAL_UNIT_RESERVED_23=23;
	// 24 to 31: Reserved
	public static final int NAL_UNIT_RESERVED_24=24;
	public static final int NAL_UNIT_RESERVED_25=25;
	public static final int NAL_UNIT_RESERVED_26=26;
	public static final int NAL_UNIT_RESERVED_27=27;
	public static final int NAL_UNIT_RESERVED_28=28;
	public static final int NAL_UNIT_RESERVED_29=29;
	public static final int NAL_UNIT_RESERVED_30=30;
	public static final int NAL_UNIT_RESERVED_31=31;
	/**
	 * Video Parameter Set.
	 */
	public static final int NAL_UNIT_VPS = 32;
	/**
	 * Sequence Parameter Set.
	 */
	public static final int NAL_UNIT_SPS = 33;
	/**
	 * Picture Parameter Set.
	 */
	public static final int NAL_UNIT_PPS = 34;
	/**
	 * Access Unit Delimiter. Start of an access unit
	 */
	public static final int NAL_UNIT_ACCESS_UNIT_DELIMITER = 35;
	/**
	 * End of Sequence.
	 */
	public static final int NAL_UNIT_EOS = 36;
	/**
	 * End of Bitstream. Bitstream has no more data.
	 */
	public static final int NAL_UNIT_EOB = 37;
	/**
	 * Filler Data. Used to fill the capacity
	 */
	public static final int NAL_UNIT_FILLER_DATA = 38;
	/**
	 * Prefix of Supplemental Enhancement Informations
	 */
	public static final int NAL_UNIT_SEI_PREFIX = 39;
	/**
	 * Suffix of Supplemental Enhancement Informations
	 */
	public static final int NAL_UNIT_SEI_SUFFIX = 40;
	// 41 to 47: Reserved
	public static final int NAL_UNIT_RESERVED_41=41;
	public static final int NAL_UNIT_RESERVED_42=42;
	public static final int NAL_UNIT_RESERVED_43=43;
	public static final int NAL_UNIT_RESERVED_44=44;
	public static final int NAL_UNIT_RESERVED_45=45;
	public static final int NAL_UNIT_RESERVED_46=46;
	public static final int NAL_UNIT_RESERVED_47=47;
	// 48 to 63: Unspecified
	public static final int NAL_UNIT_UNSPECIFIED_48=48;
	public static final int NAL_UNIT_UNSPECIFIED_49=49;
	public static final int NAL_UNIT_UNSPECIFIED_50=50;
	public static final int NAL_UNIT_UNSPECIFIED_51=51;
	public static final int NAL_UNIT_UNSPECIFIED_52=52;
	public static final int NAL_UNIT_UNSPECIFIED_53=53;
	public static final int NAL_UNIT_UNSPECIFIED_54=54;
	public static final int NAL_UNIT_UNSPECIFIED_55=55;
	public static final int NAL_UNIT_UNSPECIFIED_56=56;
	public static final int NAL_UNIT_UNSPECIFIED_57=57;
	public static final int NAL_UNIT_UNSPECIFIED_58=58;
	public static final int NAL_UNIT_UNSPECIFIED_59=59;
	public static final int NAL_UNIT_UNSPECIFIED_60=60;
	public static final int NAL_UNIT_UNSPECIFIED_61=61;
	public static final int NAL_UNIT_UNSPECIFIED_62=62;
	public static final int NAL_UNIT_UNSPECIFIED_63=63;
	/** The length of the NALUnit header in bytes */
	public static final int NAL_HEADER_LENGTH = 2;

	private int type;
	/**
	 * Absolute byte offset of the NAL unit header in f. write copies length bytes starting here.
	 */
	public long position;
	/**
	 * Stays -1 until setLength is called.
	 */
	public long length = -1;
	/**
	 * Holds the coded temporal id plus one, minus 1, so a coded 0 gives -1.
	 */
	public int temporal_id = 0;
	public final int nalIdx;
	public int picIdx = -1;
	public int sliceIdx = -1;
	public SEI sei = null;

	private File f = null;

	public NALUnit(File f, BitStreamReader br, int nalIdx) throws IOException, ParseException {
		super(false);
		this.nalIdx = nalIdx;
		this.f = f;
		// Captured before the header is read, so position points at its first byte. Readers later
		// skip NAL_HEADER_LENGTH from here.
		this.position = br.getLongBytePosition();
		// The header is 16 bits: forbidden zero bit, 6-bit type, 6 reserved bits, 3-bit temporal
		// id plus one. The error offset is a byte offset (bit position >> 3).
		if (br.readBits(1) != 0)
			throw new ParseException("Forbidden bit is not 0", br.getBitPosition()>>3);
		type = br.readBits(6);
		br.readBits(6); //reserved_zero_6bits not checked
		temporal_id = br.readBits(3) - 1;
	}

	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * Writes a nal unit to the stream as annex b specifies
	 * @param os OutputStream
	 * @throws IOException IOException
	 */
	public void write(OutputStream os) throws IOException {
		// Annex B start code prefix. These three bytes are not counted in length.
		os.write(new byte[] {0x00, 0x00, 0x01});

		// Each call reopens f and skips to position. If length is still -1 only the start code is
		// written, and an early end of file stops the copy.
		InputStream ins = new BufferedInputStream(new FileInputStream(f));
		try {
			ins.skip(position);

			for (int i=0; i<length; i++) {
				int in = ins.read();
				if (in < 0) break;
				os.write(in);
			}
		} finally {
			ins.close();
		}
	}

	/**
	 * Gets a Bitstream Reader at the given offset after the NAL unit header.
	 * @param offset offset of the parser
	 * @return A bitstream reader at this position
	 * @throws IOException IOException
	 * @throws ParseException ParseException
	 */
	public BitStreamReader getBitstreamReader(long offset)
		throws IOException, ParseException {
		// The offset counts bytes after the 2-byte header, so offset 0 is the first payload byte.
		// Each call opens f again.
		InputStream ins = new BufferedInputStream(new FileInputStream(f));
		BitStreamReader br = new BitStreamReader(ins, true,
			position + NAL_HEADER_LENGTH + offset);
		
		return br;
	}

	/**
	 * Shortcut function for using no offset getBitstreamReader
	 */
	public BitStreamReader getBitstreamReader()
		throws IOException, ParseException {
		return getBitstreamReader(0);
	}

	/**
	 * @return A description of the nal unit type
	 */
	@Override
	public String toString() {
		switch (type) {
		//Standards slices
		case NAL_UNIT_CODED_SLICE_TRAIL_N: return "TRAIL_N - Coded slice segment of a non-TSA, non-STSA trailing picture";
		case NAL_UNIT_CODED_SLICE_TRAIL_R: return "TRAIL_R - Coded slice segment of a non-TSA, non-STSA trailing picture";
		case NAL_UNIT_CODED_SLICE_TSA_N: return "TSA_N - Coded slice segment of a TSA picture";
		case NAL_UNIT_CODED_SLICE_TLA_R: return "TSA_R - Coded slice segment of a TSA picture";
		case NAL_UNIT_CODED_SLICE_STSA_N: return "STSA_N - Coded slice segment of an STSA picture";
		case NAL_UNIT_CODED_SLICE_STSA_R: return "STSA_R - Coded slice segment of an STSA picture";
		case NAL_UNIT_CODED_SLICE_RADL_N: return "RADL_N - Coded slice segment of a RADL picture";
		case NAL_UNIT_CODED_SLICE_RADL_R: return "RADL_R - Coded slice segment of a RADL picture";
		case NAL_UNIT_CODED_SLICE_RASL_N: return "RASL_N - Coded slice segment of a RASL picture";
		case NAL_UNIT_CODED_SLICE_RASL_R: return "RASL_R - Coded slice segment of a RASL picture";
		//Slice IRAP
		case NAL_UNIT_CODED_SLICE_BLA_W_LP: return "BLA_W_LP - Coded slice segment of a BLA picture";
		case NAL_UNIT_CODED_SLICE_BLA_W_RADL: return "BLA_W_DLP - Coded slice segment of a BLA picture";
		case NAL_UNIT_CODED_SLICE_BLA_N_LP: return "BLA_N_LP - Coded slice segment of a BLA picture";
		case NAL_UNIT_CODED_SLICE_IDR_W_RADL: return "IDR_W_DLP - Coded slice segment of an IDR picture";
		case NAL_UNIT_CODED_SLICE_IDR_N_LP: return "IDR_N_LP - Coded slice segment of an IDR picture";
		case NAL_UNIT_CODED_SLICE_CRA: return "CRA - Coded slice segment of a CRA picture";
		//VPS, SPS, PPS, AUD, EOS, EOB, FD, PSEI, SSEI
		case NAL_UNIT_VPS: return "VPS - Video parameter set";
		case NAL_UNIT_SPS: return "SPS - Sequence parameter set";
		case NAL_UNIT_PPS: return "PPS - Picture parameter set";
		case NAL_UNIT_ACCESS_UNIT_DELIMITER: return "AUD - Access unit delimiter";
		case NAL_UNIT_EOS: return "EOS - End of sequence";
		case NAL_UNIT_EOB: return "EOB - End of bitstream";
		case NAL_UNIT_FILLER_DATA: return "FD - Filler data";
		// sei must be set before toString is called on an SEI unit.
		case NAL_UNIT_SEI_PREFIX: return "PREFIX_SEI - Supplemental enhancement information, prefix: "+sei.toString();
		case NAL_UNIT_SEI_SUFFIX: return "SUFFIX_SEI - Supplemental enhancement information, suffix: "+sei.toString();
		default:
			// Together with the cases above, these ranges cover every 6-bit type 0..63. "Invalid"
			// is the fallback for anything else.
			if ((type >= 10 && type <= 15)
				|| (type >= 22 && type <= 31)
				|| (type >= 41 && type <= 47))
					return "Reserved";
			if (type >= 48 && type <= 63) return "Unspecified";
			return "Invalid";
		}
	}

	/** @return nal unit type */
	public int getType() {
		return type;
	}

	/** @return true if type is IRAP */
	public boolean isIRAP() {
		// The IRAP range is 16..23, which includes the reserved IRAP types 22 and 23.
		return (type >= NAL_UNIT_CODED_SLICE_BLA_W_LP && type <= NAL_UNIT_RESERVED_23);
	}
}
