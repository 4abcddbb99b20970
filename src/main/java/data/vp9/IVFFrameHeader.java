/*
 * Reads one IVF frame header: it records the byte position before reading, then a 4-byte
 * little-endian frame length and an 8-byte little-endian timestamp, all exposed through getters.
 */
package data.vp9;

import data.BitStreamReader;

import java.io.IOException;
import java.text.ParseException;

public class IVFFrameHeader {
	
	private int length;
	private long timestamp;
	private int position;

	public IVFFrameHeader(BitStreamReader reader) throws IOException, ParseException {
		position = reader.getBytePosition();
		length = (int) reader.readLittleEndianBytes(4);
		timestamp = reader.readLittleEndianBytes(8);
	}

	public int getLength() {
		return length;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getPosition() {
		return position;
	}

}
