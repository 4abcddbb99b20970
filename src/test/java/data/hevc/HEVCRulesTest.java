package data.hevc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import data.SyntaxElementList;

/**
 * Rules of H.265 the decode rests on: chroma QP mapping (Table 8-10), cu_qp_delta wrapping
 * (8.6.1), the residual paths of 8.6.2 / 8.6.4.2, and the HRD field widths of the timing SEIs (D.2.3).
 */
public class HEVCRulesTest {

	private static HEVCPicture pic;
	private static TU leaf;

	@BeforeClass
	public static void decodeFirstPicture() throws Exception {
		HEVCSequence seq = new HEVCSequence(HEVCDecodeTest.resource("clip.265"));
		SyntaxElementList.setStoreSyntax(false);
		seq.parse(null);
		seq.setCurrentPicture(0, false);
		seq.decodeCurrentPic(null, false, false);
		pic = seq.getCurrentPicture();
		List<TU> leaves = new ArrayList<>();
		for (CU cu : pic.culist)
			collect(cu, leaves);
		leaf = leaves.get(0);
	}

	private static void collect(CU cu, List<TU> leaves) {
		if (cu.isSplit) {
			for (CU sub : cu.subCUs)
				if (sub != null)
					collect(sub, leaves);
		} else if (cu.tu != null && cu.tu.isSplit && cu.tu.subTUs[0].log2size == 2) {
			leaves.add(cu.tu.subTUs[0]);
		}
	}

	@Test
	public void chromaQpMapping() {
		int[][] qPiToQpC = { { -6, -6 }, { 29, 29 }, { 30, 29 }, { 34, 33 }, { 35, 33 }, { 39, 35 }, { 43, 37 }, { 44, 38 }, { 57, 51 } };
		for (int[] p : qPiToQpC)
			assertEquals("qPi " + p[0], p[1], TU.translateChromaQP(p[0]));
	}

	@Test
	public void cuQpDeltaWrapsIntoQpRange() {
		assertEquals(30, TU.applyQpDelta(33, -3, 0));
		assertEquals(4, TU.applyQpDelta(51, 5, 0));
		assertEquals(49, TU.applyQpDelta(0, -3, 0));
		// 10-bit luma: QpY runs from -12 to 51
		assertEquals(-12, TU.applyQpDelta(51, 1, 12));
	}

	// Residual of the 4x4 luma leaf for the given scaled coefficients (row-major).
	private static int[] residual(int[] coeffs, boolean transformSkip, boolean bypass, boolean dst) {
		int h = pic.sps.pic_height_in_luma_samples, w = pic.sps.pic_width_in_luma_samples;
		pic.residual = new short[][][] { new short[h][w], new short[h / 2][w / 2], new short[h / 2][w / 2] };
		pic.residualImg = new short[][][] { new short[h][w], new short[h / 2][w / 2], new short[h / 2][w / 2] };
		leaf.cbf[0] = true;
		leaf.transformSkip[0] = transformSkip;
		leaf.cu.cu_transquant_bypass_flag = bypass;
		leaf.coeffs[0] = coeffs;
		leaf.inverseTransform(pic, 0, dst);
		int[] r = new int[16];
		for (int i = 0; i < 16; i++)
			r[i] = pic.residual[0][leaf.pix_y1 + i / 4][leaf.pix_x1 + i % 4];
		return r;
	}

	@Test
	public void transquantBypassAndTransformSkip() {
		int[] c = new int[16];
		c[5] = 64;
		c[15] = -96;
		// bypass: the levels are the residual
		assertArrayEquals(c, residual(c, false, true, true));
		// transform skip (8 bit): (d << 7 + 2048) >> 12
		int[] skipped = new int[16];
		skipped[5] = 2;
		skipped[15] = -3;
		assertArrayEquals(skipped, residual(c, true, false, true));
	}

	@Test
	public void dcCoefficientThroughDctAndDst() {
		int[] c = new int[16];
		c[0] = 640;
		int[] flat = new int[16];
		java.util.Arrays.fill(flat, 5);
		assertArrayEquals(flat, residual(c, false, false, false));
		int[] dst = residual(c, false, false, true);
		assertEquals(1, dst[0]);
		assertEquals(9, dst[15]);
	}

	@Test
	public void pictureTimingFieldsTakeTheirHrdWidths() throws Exception {
		// Made with Debian's x265 --hrd --vbv-bufsize 1000 --vbv-maxrate 1000 (one 64x64 picture):
		// the cpb removal delay is 12 bits wide, the dpb output delay 6 and the du increment 24.
		HEVCSequence seq = new HEVCSequence(HEVCDecodeTest.resource("hrd.265"));
		SyntaxElementList.setStoreSyntax(true);
		seq.parse(null);
		String timing = "";
		for (NALUnit nu : seq.getNalUnits())
			if (nu.sei != null && nu.sei.payloadType == SEI.TYPE_PICTURE_TIMING)
				for (data.SyntaxElement e : nu.sei.getItems())
					timing += e.getName() + "=" + e.getValue() + "\n";
		assertEquals("last_payload_type_byte=1\nlast_payload_size_byte=3\nau_cpb_removal_delay_minus1=0\npic_dpb_output_delay=2\n", timing);
	}
}
