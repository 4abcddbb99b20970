package data.vp9;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * Class for reading in an IVF file header
 */
public class IVFFileHeader extends SyntaxElementList {
	
	private String codecFourCC = "";
	
	/**
	 * Read in a given file stream based on the header specs
	 */
	public IVFFileHeader(BitStreamReader reader) throws IOException, ParseException {
		// Initialize the syntax list but don't store by default
		super(false);
		
		// The fields are read in file order as little-endian. They total 4+2+2+4+2+2+4+4+4+4 = 32
		// bytes.
		addSE(reader.readString(4), "IVF signature");
		addSE((int)reader.readLittleEndianBytes(2), "Version", 16);
		addSE((int)reader.readLittleEndianBytes(2), "Header length", 16);
		// The assignment inside the call keeps the code for getCodecFourCC. Until this line runs,
		// the field holds an empty string.
		addSE(codecFourCC = reader.readString(4), "FourCC code");
		addSE((int)reader.readLittleEndianBytes(2), "Width", 16);
		addSE((int)reader.readLittleEndianBytes(2), "Height", 16);
		addSE((int)reader.readLittleEndianBytes(4), "Frame rate", 32);
		addSE((int)reader.readLittleEndianBytes(4), "Time scale", 32);
		addSE((int)reader.readLittleEndianBytes(4), "Number of frames", 32);
		addSE((int)reader.readLittleEndianBytes(4), "Unused", 32);
	}
	
	/**
	 * @return The four CC code
	 */
	public String getCodecFourCC() {
		return(codecFourCC);
	}
	
}
