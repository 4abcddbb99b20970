/*
 * Holds copies of three per-component digest byte arrays and a method code. They can be printed as
 * lowercase hex strings joined by commas, or compared byte by byte with another Digest.
 */
package data.hevc;

import java.util.Arrays;

public class Digest {

	public static final int DIGEST_MD5 = 0;
	public static final int DIGEST_CRC = 1;
	public static final int DIGEST_CHECKSUM = 2; 
	
	private byte[][] componentDigests = new byte[3][];
	
	private int method;
	
	public Digest(byte[][] digest, int method) {
		this.method = method;
		componentDigests[0] = Arrays.copyOf(digest[0], digest[0].length);
		componentDigests[1] = Arrays.copyOf(digest[1], digest[1].length);
		componentDigests[2] = Arrays.copyOf(digest[2], digest[2].length);
	}
	
	public String compString(int component) {
		String value = "";
		for (byte b : componentDigests[component]) {
			// Each byte becomes two hex digits, so the byte -1 is written as "ff" and 10 as "0a".
			value+=String.format("%02x", b);
		}
		return value;
	}
	
	public String toString() {
		return compString(0) + ","+compString(1)+","+compString(2);
	}
	
	public int getMethod() {
		return method;
	}

	public boolean equals(Object obj) {
		if(obj instanceof Digest) {
			for (int i = 0; i < 3; i++) {
				// Iterates over this digest's array lengths and compares each byte with the other
				// digest at the same index.
				for (int j = 0; j < componentDigests[i].length; j++) {
					if(componentDigests[i][j]!=((Digest)obj).componentDigests[i][j]) return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
}
