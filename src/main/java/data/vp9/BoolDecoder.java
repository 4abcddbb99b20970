package data.vp9;

import data.BitStreamReader;
import data.RangeValueInfo;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * Class for decoding a "bool" or arithmetic-coded block of syntax elements
 */
public class BoolDecoder {
	
	// Range coder range and value
	private int range, value;
	
	// Keep track of how many bools are decoded in total
	private int bools = 0;
	
	// Reference to stream reader
	BitStreamReader reader;
	
	/**
	 * Constructor for a boolean decoder based on input stream reader
	 * @param reader Bit stream reader to use
	 */
	public BoolDecoder(BitStreamReader reader) throws IOException, ParseException {
		this.reader = reader;
	}
	
	/**
	 * For debugging purposes
	 * @return RangeValueInfo object if store syntax is on
	 */
	public RangeValueInfo getRVInfo() {
		if (SyntaxElementList.getStoreSyntax())
			return(new RangeValueInfo(range, value));
		else
			return(null);
	}

	/**
	 * Initialize the bool decoder at the current position in the file
	 * Input: The next byte in the file
	 */
	public void init() throws IOException, ParseException {
		// The decoder keeps range in 128..255 between calls, so it starts at the top of that
		// range. Value starts as the next 8 bits of input.
		range = 255;
		value = reader.readBits(8);
	}
	
	/**
	 * Read a single bit based on the table probability
	 * Input: A table probability
	 * @param prob An integer (0..255) probability that the bit record a 0
	 * @return The bit as 0 or 1
	 */
	public int readBit(int prob) throws IOException, ParseException {
		// Divide the range based on the table probability
		int split = 1 + (((range - 1) * prob) >> 8);
		// The split always lies in 1..range-1 for any prob in 0..255, so both branches leave range
		// at least 1. For example, range 255 and prob 128 give split 1 + (254*128 >> 8) = 128.
		int bit = 0;
		
		// If the value is at or above the split, it is a one
		if (value >= split) {
			bit = 1;
			range -= split;
			value -= split;
		}
		// Otherwise it is a zero
		else
			range = split;
		
		// Read further input bits until the range is at least 128
		while (range < 128) {
			// Each step doubles range and shifts one more input bit into value. This keeps value
			// below range and restores range to at least 128 before the next call.
			range <<= 1;
			value <<= 1;
			value |= reader.readBits(1);
		}
		
		// Add this bit to the total
		bools++;
		
		// Return the bit read
		return(bit);
	}
	
	/**
	 * Read a flag with default 50/50 probability
	 * @return The flag as true or false
	 */
	public boolean readFlag() throws IOException, ParseException {
		return(readFlag(128));
	}
	
	/**
	 * Read a flag with a specified probability
	 * @param prob Probability of the flag being false
	 * @return The flag as true or false
	 */
	public boolean readFlag(int prob) throws IOException, ParseException {
		return(readBit(prob) == 1);
	}
	
	/**
	 * Read multiple bits (50/50 probability)
	 * Input: The number of bits
	 * @param num_bits Number of bits to read
	 * @return The integer value based on those bits read
	 */
	public int readBits(int num_bits) throws IOException, ParseException {
		// A num_bits of 0 returns 0 without consuming input.
		int val = 0;
		// Process from most significant bit to least significant bit
		for (int i = num_bits - 1; i >= 0; i--) {
			// Add the bit to the appropriate shift location
			val |= readBit(128) << i;
		}
		return(val);
	}
	
	/**
	 * Read a signed integer
	 * @param num_bits Number of bits of the magnitude to read
	 * @return Integer value
	 */
	public int readSignedVal(int num_bits) throws IOException, ParseException {
		// First read a flag telling whether the value is non-zero
		int val = 0;
		// A zero value costs one bool. The sign bool is read only after the magnitude.
		if (readBit(128) == 1) {
			// Now read the magnitude
			val = readBits(num_bits);
			
			// Read the sign bit
			if (readBit(128) == 1)
				val = -val;
		}
		return(val);
	}
	
	/**
	 * Get the number of bools decoded so far
	 * @return Number of bools decoded
	 */
	public int getBools() {
		return(bools);
	}
	
	
	/**
	 * Number of bits needed to represent num_values - 1
	 */
	private int get_unsigned_bits(int num_values) {
		// For example, 5 values need 3 bits, because 4 is binary 100. An input of 1 or less needs
		// 0 bits.
		int n = 0;
		if (num_values <= 1)
			return(0);
		num_values--;
		while (num_values > 0) {
			n++;
			num_values >>= 1;
		}
		return(n);
	}
	
	/**
	 * Decode a value uniformly distributed in 0..n-1
	 */
	private int decode_uniform(int n) throws IOException, ParseException {
		// For n = 5: l = 3 and m = 3. A 2-bit v below 3 is returned directly. A v of 3 reads one
		// more bit and gives 3 or 4, which covers 0..4. An n of 1 reads nothing.
		int l = get_unsigned_bits(n);
		int m = (1 << l) - n;
		if (l == 0)
			return(0);
		int v = readBits(l - 1);
		if (v < m)
			return(v);
		else {
			int extra_bit = readBits(1);
			return((v << 1) - m + extra_bit);
		}
	}
	
	/**
	 * Decode a terminated sub-exponential value
	 */
	public int decode_term_subexp(int k, int numSyms) throws IOException, ParseException {
		// Bucket sizes run 2^k, 2^k, 2^(k+1) and so on. Once the remaining span fits in three
		// buckets, it is coded uniformly. For k = 4 and numSyms = 254, three more flags give mk =
		// 64, and then decode_uniform(190) is called.
		int i = 0;
		int mk = 0;
		while (true) {
			int b = (i > 0 ? k + i - 1 : k);
			int a = 1 << b;
			if (numSyms <= mk + 3 * a) {
				int subexp_final_bits = decode_uniform(numSyms - mk);
				return(subexp_final_bits + mk);
			}
			else {
				boolean subexp_more_bits = readFlag();
				if (subexp_more_bits) {
					i = i + 1;
					mk += a;
				}
				else
					return(readBits(b) + mk);
			}
		}
	}
	
	/**
	 * A tree entry above 0 is the index of the next node pair. An entry of 0 or below is a negated
	 * leaf. The root sits at index 0, so 0 can only mean leaf 0. Node i uses probs[i >> 1].
	 */
	public int readWithTree(int[] tree, int[] probs)  throws IOException, ParseException {
		int i = 0, in;
		do {
			in = tree[i + readBit(probs[i >> 1])];
			i = in;
		}
		while (in > 0);
		return(-in);
	}

}
