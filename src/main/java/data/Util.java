/*
 * Static helpers for clipping sample values, formatting numbers as decimal or hex according to the
 * global AnalyzerSystem.hex switch, converting YUV planes to an RGB image, detecting the codec
 * from a file's first bytes, and copying multi-dimensional arrays.
 */
package data;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import utils.AnalyzerSystem;

public class Util {

	public static short clip16(int nVal) {
		return (short)clip(nVal,-32768,32767);
	}
	
	public static int clip16(long nVal) {
		if (nVal < -32768)
			return -32768;
		if (nVal > 32767)
			return 32767;
		return (int) nVal;
	}

	/**
	 * Bit depth 10 clips to 0..1023; the signed variant below gives -1024..1023.
	 */
	public static short clipBd(int nVal, int nBitDepth) {
		return (short) clip(nVal, 0, (1 << nBitDepth) - 1);
	}
	
	public static short clipBdSigned(int nVal, int nBitDepth) {
		return (short) clip(nVal, -(1 << nBitDepth), (1 << nBitDepth) - 1);
	}
	
	private static int clip8(int v) {
		return clip(v, 0, 255);
	}
	
	private static int scaleTo10(int v, int bd) {
		// Brings a sample to 10-bit scale: an 8-bit 235 becomes 940, and a 12-bit 4095 becomes
		// 1023.
		return bd <= 10 ? v << (10 - bd) : v >> (bd - 10);
	}
	
	public static int clip(int v, int min, int max) {
		if (v < min)
			return min;
		if (v > max)
			return max;
		return v;
	}

	public static String f(int v) {
		return AnalyzerSystem.hex?String.format("%x", v):(v+"");
	}
	
	public static String fs(int v) {
		// Negative values print as a minus sign and hex magnitude: -26 gives "-1a", where f gives
		// "ffffffe6".
		return AnalyzerSystem.hex?(v<0?String.format("-%x", -v):String.format("%x", v)):(v+"");
	}

	public static String fbd(int v, int bits) {
		// Pads hex to ceil(bits / 4) digits, so 5 at 10 bits gives "005"; decimal output ignores
		// bits.
		return AnalyzerSystem.hex?String.format("%0" + (bits + 3) / 4 + "x", v):(v+"");
	}
	
	public static String fsbd(int v, int bits) {
		int d = (bits + 3) / 4;
		return AnalyzerSystem.hex?
				(v<0?"-":"")+String.format("%0" + d + "x", Math.abs(v)):(v+"");
	}

	public static String f9(int nVal) {
		// Masks to 9 bits, so -1 prints as "1ff".
		return AnalyzerSystem.hex?String.format("%03x", nVal&0x1ff):(nVal+"");
	}

	public static String f16(int nVal) {
		return AnalyzerSystem.hex?String.format("%04x", nVal&0xFFFF):(nVal+"");
	}
	
	public static String f32(int nVal) {
		return AnalyzerSystem.hex?String.format("%08x", nVal):(nVal+"");
	}
	
	public static String fl(long nVal) {
		return AnalyzerSystem.hex?String.format("%x", nVal):(nVal+"");
	}
	
	public static final int CODEC_UNKNOWN = 0;
	public static final int CODEC_HEVC = 1;
	public static final int CODEC_VP9 = 2;
	
	/**
	 * Builds an opaque ARGB image, reading chroma at half x and half y, so the planes must cover
	 * the output size. With 8-bit luma and chroma it uses fixed-point coefficients scaled by 256:
	 * Y 235 with Cb and Cr at 128 gives (298 * 219 + 128) >> 8 = 255. Otherwise it scales samples
	 * to 10 bits, applies floating-point coefficients, and rounds back to 8 bits with (v + 2) >>
	 * 2.
	 */
	public static BufferedImage getImg(short[][][] yuv, int nOutWidth, int nOutHeight, int bdl, int bdc) {
		if (yuv == null)
			return null;
		BufferedImage dstImg = new BufferedImage(nOutWidth, nOutHeight,
				BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < nOutHeight; y++) {
			for (int x = 0; x < nOutWidth; x++) {
				int r, g, b;
				if (bdl == 8 && bdc == 8) {
					int yi = yuv[0][y][x] - 16;
					int cb = yuv[1][y >> 1][x >> 1] - 128;
					int cr = yuv[2][y >> 1][x >> 1] - 128;
					// (298 * yi             + 409 * cr    + 128) >> 8
					r = clip8((298 * yi + 409 * cr + 128) >> 8);
					// (298 * yi - 100 * cb - 208 * cr + 128) >> 8
					g = clip8((298 * yi - 100 * cb - 208 * cr + 128) >> 8);
					// (298 * yi + 516 * cb + 128) >> 8
					b = clip8((298 * yi + 516 * cb + 128) >> 8);
				} else {
					// scale to 10 bits, convert, then scale back to 8 bits
					int yi = scaleTo10(yuv[0][y][x], bdl);
					int cb = scaleTo10(yuv[1][y >> 1][x >> 1], bdc);
					int cr = scaleTo10(yuv[2][y >> 1][x >> 1], bdc);
					cb-=512;
					cr-=512;
					r = (int)(yi+1.14*cr);
					g = (int)(yi-0.39*cb-0.581*cr);
					b = (int)(yi+2.032*cb);
					r = clip8((r+2)>>2);
					g = clip8((g+2)>>2);
					b = clip8((b+2)>>2);
				}
				dstImg.setRGB(x, y, 0xff000000 | (r << 16) | (g << 8)
						| b);
			}
		}
		return dstImg;
	}

	public static int detectCodec(File f) throws IOException {
		int result = CODEC_UNKNOWN;
		// RBSP mode is off so that the first bytes are compared raw.
		BitStreamReader br = new BitStreamReader(new BufferedInputStream(
				new FileInputStream(f)), false, 0);
		try {
			// A 24-bit start-code prefix at file start is taken as HEVC; otherwise two fixed
			// 32-bit signatures mean VP9.
			if (br.peekBits(24) == 0 ||
					br.peekBits(24) == 1) {
				result = CODEC_HEVC;
			} else if(br.peekBits(32) == 0x444B4946 ||
					br.peekBits(32) == 0x1A45DFA3){
				result = CODEC_VP9;
			}
		} finally {
			br.close();
		}
		return result;
	}

	public static void copyMDArray(Object src,Object dst) {
		int lSrc = Array.getLength(src);
		// Only a one-dimensional array has its last '[' at index 0, as in "[S" for short[], while
		// "[[S" has it at index 1; dst must already be allocated with the same shape.
		if(src.getClass().getName().lastIndexOf('[')==0) { // innermost
			System.arraycopy(src, 0, dst, 0, lSrc);
		} else {
			for(int i=0;i<lSrc;i++) {
				copyMDArray(Array.get(src,i), Array.get(dst, i));
			}
		}
	}
	
	public static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
