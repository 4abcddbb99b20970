/*
 * Reads a byte stream as bits, most significant first, through a 64-bit window that tryPrefetch
 * fills with up to eight bytes on the first peek. readBits shifts consumed bits out and refills
 * whole bytes whenever at least eight bits of the window are free. In RBSP mode a 0x03 byte that
 * follows exactly two zero bytes is dropped, and emulationDistances tracks where each dropped byte
 * was so that bitPos still counts it. The Exp-Golomb, VINT, unary, string and little-endian
 * readers all build on readBits.
 */
package data;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

public class BitStreamReader {

	private InputStream in = null;

	/**
	 * Bit window: the next unread bit is bit 63, and the lowest lostBits bits hold no data yet.
	 */
	private long buf;
	private boolean prefetched = false;
	private int lostBits = 0;
	private long bitPos = 0;
	private boolean eof = false;
	private boolean rbspMode = true;
	private ArrayList<Integer> emulationDistances = new ArrayList<Integer>();
	/**
	 * Count of consecutive zero bytes read; tryPrefetch and readBits share it so the 0x03 rule
	 * holds across both.
	 */
	private int zeroes = 0;

	public BitStreamReader(InputStream in, boolean rbspMode, long skipBytes)
			throws IOException {
		this.in = in;
		this.rbspMode = rbspMode;

		in.skip(skipBytes);
		bitPos += skipBytes << 3;
	}

	public boolean eof() throws IllegalArgumentException, IOException {
		return eof && lostBits >= 64;
	}

	/**
	 * True at stream end, or at a byte boundary where the next 24 bits are 0x000000 or 0x000001,
	 * unless a dropped emulation byte lies within those 24 bits.
	 */
	public boolean eofRbsp() throws IllegalArgumentException, IOException {
		return eof()
				|| isByteAligned()
				&& (peekBits(24) == 0 || peekBits(24) == 1)
				&& (emulationDistances.size() == 0 || emulationDistances.get(0)
						.intValue() >= 24);
	}

	public int peekBits(int count) throws IllegalArgumentException, IOException {
		tryPrefetch();

		if (count < 1 || count > 32)
			throw new IllegalArgumentException("Can only see 1 to 32 bits");

		int result;
		// C-like behavior (avoid (long)(1<<32)=1)
		if (count == 32) {
			result = (int) (buf >> 32);
		} else {
			result = (int) ((buf >> (64 - count)) & ((1 << count) - 1));
		}

		return result;
	}

	public boolean readFlag() throws IOException, ParseException {
		return readBits(1) > 0;
	}

	/**
	 * Exp-Golomb: n leading zeros, a 1, then n suffix bits give 2^n - 1 + suffix, so bits 00101
	 * decode to 3 + 1 = 4.
	 */
	public int readUVLC() throws IOException, ParseException {
		int leadingZeros = 0;

		while (readBits(1) == 0)
			leadingZeros++;

		if (leadingZeros > 0)
			return (1 << leadingZeros) - 1 + readBits(leadingZeros);
		else
			return 0;
	}

	public int readSVLC() throws IOException, ParseException {
		int code = readUVLC();
		if (code == 0)
			return code;
		else
			return (code % 2 == 0 ? -1 : 1) * (code + 1 >> 1);
	}

	public long readVINT(boolean setMarker, boolean signed)
			throws ParseException, IOException {
		int leadingZeros = 0;
		while (!readFlag()) {
			leadingZeros++;
		}
		if (leadingZeros >= 8) {
			throw new ParseException("VINT has too many leading 0s",
					getBytePosition());
		}
		// n leading zeros give 7n + 7 value bits, so the whole code is 8(n + 1) bits long; for n =
		// 1, 14 bits follow the marker.
		int suffixBits = 8 * leadingZeros + (7 - leadingZeros);

		long value;
		if (suffixBits > 32) {
			value = ((long) readBits((suffixBits - 32)) << 32) | (readBits(32) & 0xFFFFFFFFL);
		} else
			value = readBits(suffixBits);

		// setMarker puts the 1 marker back above the value bits; signed instead subtracts
		// 2^(bits-1) - 1, so for n = 0 the range 0..127 maps to -63..64.
		if (setMarker) {
			value |= 1L << (suffixBits);
		} else if (signed) {
			// Subtract half the range
			value -= (1L << (suffixBits - 1)) - 1;
		}

		return value;
	}

	public boolean isByteAligned() {
		return (lostBits & 7) == 0;
	}

	public int readBits(int count) throws IOException, ParseException {
		if (count > 64 - lostBits) {
			throw new ParseException("No more bits left!", (int) bitPos >> 3);
		}

		int peeked = peekBits(count);
		buf <<= count;
		lostBits += count;
		bitPos += count;

		for (int k = 0; k < emulationDistances.size(); k++) {
			emulationDistances.set(k, emulationDistances.get(k).intValue()
					- count);
		}

		while (emulationDistances.size() > 0
				&& emulationDistances.get(0).intValue() <= 0) {
			bitPos += 8;
			emulationDistances.remove(0);
		}

		// Refills whole bytes into the top of the empty area: with lostBits at 16, a byte is
		// shifted by 8 into bits 8 to 15.
		while (lostBits >= 8 && !eof) {
			long b = in.read();

			if (b == 0x3 && zeroes == 2 && rbspMode) {
				// skip
				b = in.read();
				emulationDistances.add(new Integer(64 - lostBits));
				zeroes = 0;
			}

			if (b == 0)
				zeroes++;
			else
				zeroes = 0;

			if (!(b < 0)) {
				buf |= ((b & 0xFF) << (lostBits - 8));
				lostBits -= 8;
			} else {
				eof = true;
			}
		}

		return peeked;
	}

	/**
	 * Reads up to max bits, stopping at the first 0 bit.
	 * 
	 * @param max maximum number of bits to read
	 * @return number of 1 bits read
	 * @throws IOException
	 * @throws ParseException
	 */
	public int readUnaryMax(int max) throws IOException, ParseException {
		if (max == 0) {
			return 0;
		}
		// First shortcut
		int bit = readBits(1);
		if (bit == 0 || max == 1) {
			return bit;
		}
		// Example with max 3: bits 1,1,0 return 2, and bits 1,1,1 return 3 without reading a
		// terminating 0.
		int readbits = 0;
		do {
			bit = readBits(1);
			readbits++;
		} while (bit > 0 && readbits < max - 1);
		if (bit > 0 && readbits == max - 1) {
			readbits++;
		}
		return readbits;
	}

	private void tryPrefetch() throws IOException {
		if (!prefetched) {
			int valid = 0;
			int read;
			for (int n = 0; n < 8; n++) {
				read = in.read();

				// emulation_prevention_three_byte
				if (read == 0x3 && zeroes == 2 && rbspMode) {
					read = in.read();
					emulationDistances.add(new Integer(valid * 8));
					zeroes = 0;
				}

				if (read == 0)
					zeroes++;
				else
					zeroes = 0;

				buf <<= 8;

				if (read >= 0) {
					valid++;
					buf |= read;
				}
			}

			lostBits = (8 - valid) * 8;
			eof = (valid != 8);

			prefetched = true;
		}
	}

	/**
	 * @return The current position in bits
	 */
	public int getBitPosition() {
		return (int) bitPos;
	}

	/**
	 * @return The current position in bytes
	 */
	public long getLongBytePosition() {
		return bitPos >> 3;
	}

	public long getLongBitPosition() {
		return bitPos;
	}
	
	public int getBytePosition() {
		return getBitPosition() >> 3;
	}

	public void close() throws IOException {
		in.close();
	}

	public String readString(int length) throws IOException, ParseException {
		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < length; n++) {
			sb.append((char) readBits(8));
		}
		return sb.toString();
	}

	public long readLittleEndianBytes(int length) throws IOException,
			ParseException {
		long result = 0;
		for (int n = 0; n < length; n++) {
			result |= (long) readBits(8) << 8 * n;
		}
		return result;
	}
}
