package gui.hevc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

import data.hevc.CU;
import data.hevc.HEVCSequence;
import data.hevc.TU;
import gui.AppStart;

/** The picture view: the modes with their overlays, block selection, detail modes, the debug YUV with its diff. */
public class ViewTest extends PanelBase {

	private static int[] pixels(BufferedImage i) {
		return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
	}

	/** The 128x96 picture area at scale 1. */
	private static int[] picture(BufferedImage i) {
		return i.getRGB(30, 30, 128, 96, null, 0, 128);
	}

	private void toggle(String button) throws Exception {
		AppStart.onEdt(() -> { AppStart.button(view, button).doClick(); return null; });
	}

	/** Picture sample x,y on the view, which starts at scale 1 with the picture at 30,30. */
	private void click(int x, int y) throws Exception {
		press(30 + x, 30 + y, MouseEvent.BUTTON1);
	}

	@Test
	public void everyModeDrawsItsPictureAndOverlays() throws Exception {
		String[] modes = { "Coding flow", "Predictions", "Residuals", "Reconstruction", "Deblocking", "SAO", "YUV", "Heat map", "Simple motion" };
		int[][] plain = new int[modes.length][];
		for (int m = 0; m < modes.length; m++) {
			mode(modes[m]);
			int[] both = picture(paint());
			toggle("Info");
			plain[m] = picture(paint());
			toggle("Info");
			// the coding flow is all overlay: no picture, and drawn with Info off too
			assertTrue(modes[m], m == 0 ? Arrays.stream(plain[m]).distinct().count() > 1 : !Arrays.equals(both, plain[m]));
			if (m != 0 && m != 7) { // the picture of every mode but flow and heat map can be hidden
				toggle("Pic");
				assertFalse(modes[m], Arrays.equals(both, picture(paint())));
				toggle("Pic");
			}
		}
		// prediction, residual, reconstruction, deblocked and SAO images are each their own
		for (int a = 1; a <= 5; a++)
			for (int b = a + 1; b <= 5; b++)
				assertFalse(modes[a] + " = " + modes[b], Arrays.equals(plain[a], plain[b]));
		// SAO shows the final picture, as YUV does
		assertTrue(Arrays.equals(plain[5], plain[6]));
	}

	@Test
	public void clicksSelectBlocksAndClimbToTheParent() throws Exception {
		mode("Reconstruction");
		String[] sizes = { "8x8", "16x16", "32x32", "64x64" };
		for (String s : sizes) {
			click(41, 65);
			assertEquals(s, info("CU Size:"));
		}
		assertEquals("41,65", info("Pixel X,Y:"));
		assertEquals("68", info("4x4 Z-scan idx:"));
		assertEquals("0,1", info("CTB col, row:"));

		// residuals: up the TU tree of the NxN CU at 16,8 first, then up the CU tree
		mode("Residuals");
		click(21, 13);
		assertEquals("8x8", info("CU Size:"));
		assertEquals("4x4", info("TU size:"));
		click(21, 13);
		assertEquals("8x8", info("TU size:"));
		assertEquals("8x8", info("CU Size:"));
		click(21, 13);
		assertEquals("16x16", info("CU Size:"));

		mode("Predictions");
		click(21, 13);
		assertEquals("NxN", info("PU shape:"));
		assertEquals("4x4", info("PU size:"));

		mode("Coding flow");
		click(21, 13);
		assertEquals("64x64", info("CU Size:"));
		assertEquals("0", info("CTB address:"));
	}

	/** Moves the mouse over the view until the detail view reports a sample under it. */
	private Point sampleInDetail() throws Exception {
		return AppStart.onEdt(() -> {
			for (int y = 20; y < view.getHeight() - 40; y += 5)
				for (int x = 20; x < view.getWidth() - 20; x += 5) {
					view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false, 0));
					if (!"N/A".equals(info("Pixel X,Y:")))
						return new Point(x, y);
				}
			throw new AssertionError("no sample in the detail view");
		});
	}

	@Test
	public void detailModes() throws Exception {
		// intra reference samples of the PU of the 8x8 CU at 40,64, after a second click climbed to its parent CU
		mode("Predictions");
		click(41, 65);
		click(41, 65);
		assertEquals("16x16", info("CU Size:"));
		int[] normal = pixels(paint());
		press(30 + 41, 30 + 65, MouseEvent.BUTTON3);
		int[] detail = pixels(paint());
		assertFalse(Arrays.equals(normal, detail));

		// coefficients and residuals of a 4x4 TU of the CU at 16,8: its levels scaled with the CU's QP
		press(100, 100, MouseEvent.BUTTON3);
		mode("Residuals");
		click(21, 13);
		assertEquals("30", info("CU QpY:"));
		press(30 + 21, 30 + 13, MouseEvent.BUTTON3);
		java.lang.reflect.Field f = HEVCInfoPanel.class.getDeclaredField("selectedTU");
		f.setAccessible(true);
		TU tu = (TU) f.get(view);
		int nonZero = 0;
		for (int i = 0; i < 16; i++) {
			// 4x4 luma, flat scaling: level * 16 * levelScale[30 % 6] << (30 / 6) >> 5
			assertEquals(tu.unscaled_coeffs[0][i / 4][i % 4] * 640, tu.coeffs[0][i]);
			nonZero += tu.coeffs[0][i] != 0 ? 1 : 0;
		}
		assertTrue(nonZero > 0);
		assertFalse(Arrays.equals(detail, pixels(paint())));
		press(100, 100, MouseEvent.BUTTON3);

		// sample values in reconstruction; deblocking edges and SAO, where a click picks an edge or a sample
		for (String m : new String[] { "Reconstruction", "Deblocking", "SAO" }) {
			mode(m);
			click(41, 65);
			toggle("Details");
			int[] before = pixels(paint());
			Point p = sampleInDetail();
			if (m.equals("Reconstruction")) {
				// the selected 8x8 CU's samples fill the view, each with its reconstructed value
				String[] xy = info("Pixel X,Y:").split(",");
				assertEquals(43.5, Integer.parseInt(xy[0]), 3.5);
				assertEquals(67.5, Integer.parseInt(xy[1]), 3.5);
				wheel(30 + 41, 30 + 65, -18); // zoomed in until the values fit their cells
				int[] values = pixels(paint());
				short[][] recon = pic().recon[0];
				recon[65][41] += 7;
				assertFalse(Arrays.equals(values, pixels(paint())));
				recon[65][41] -= 7;
				wheel(30 + 41, 30 + 65, 18);
			} else {
				press(p.x, p.y, MouseEvent.BUTTON1);
				assertFalse(m, Arrays.equals(before, pixels(paint())));
			}
			toggle("Details");
		}

		// inter interpolation: an inter PU of picture 1, then a sample of it
		javax.swing.JSpinner spinner = AppStart.find(panel, javax.swing.JSpinner.class, x -> true);
		AppStart.onEdt(() -> { spinner.setValue(1); return null; });
		AppStart.waitFor(() -> pic().getDecodeIndex() == 1, 5000);
		idle();
		mode("Predictions");
		click(50, 18);
		assertEquals("Inter", info("CU pred mode:"));
		press(30 + 50, 30 + 18, MouseEvent.BUTTON3);
		int[] inter = pixels(paint());
		Point p = sampleInDetail();
		press(p.x, p.y, MouseEvent.BUTTON1);
		assertFalse(Arrays.equals(inter, pixels(paint())));
	}

	private static File yuv;

	@BeforeClass
	public static void debugYuv() throws Exception {
		// the program's own decode, with one luma sample of picture 0 changed at 70,20; made before
		// any window decodes, as the decoders share static state
		yuv = File.createTempFile("debug", ".yuv");
		new HEVCSequence(clip()).batchDecode(yuv, null, true, false, r -> { });
		byte[] b = java.nio.file.Files.readAllBytes(yuv.toPath());
		b[20 * 128 + 70] += 60;
		try (FileOutputStream o = new FileOutputStream(yuv)) {
			o.write(b);
		}
	}

	@Test
	public void debugYuvAndDiff() throws Exception {
		AppStart.clickMenu(gui, "YUVDiff", "Open debug YUV...");
		JFileChooser fc = AppStart.find(AppStart.window(JDialog.class), JFileChooser.class, x -> true);
		AppStart.onEdt(() -> { fc.setSelectedFile(yuv); fc.approveSelection(); return null; });
		AppStart.waitFor(() -> AppStart.button(view, "Diff YUV") != null && AppStart.button(view, "Diff YUV").isShowing(), 5000);
		// the red dot marks only the CU with the changed sample
		CU hit = pic().findCU(70, 20, false, true);
		assertTrue(hit.hasMismatch);
		assertFalse(pic().findCU(41, 65, false, true).hasMismatch);
		toggle("Info");
		toggle("Ref YUV");
		BufferedImage ref = paint();
		toggle("Debug YUV");
		BufferedImage debug = paint();
		toggle("Diff YUV");
		BufferedImage diff = paint();
		int s = 30 + 70, t = 30 + 20; // scale 1
		assertNotEquals(ref.getRGB(s, t), debug.getRGB(s, t));
		assertEquals(ref.getRGB(s + 1, t), debug.getRGB(s + 1, t));
		// mid-grey wherever the file matches
		assertEquals(diff.getRGB(30, 30), diff.getRGB(s + 1, t));
		assertEquals(diff.getRGB(30, 30), diff.getRGB(30 + 127, 30 + 95));
		assertNotEquals(diff.getRGB(30, 30), diff.getRGB(s, t));

		// sample values in detail mode, with the debug and diff values
		toggle("Info");
		click(70, 20);
		int[] before = pixels(paint());
		toggle("Details");
		assertFalse(Arrays.equals(before, pixels(paint())));
	}

	private void wheel(int x, int y, int rotation) throws Exception {
		AppStart.onEdt(() -> {
			view.dispatchEvent(new java.awt.event.MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, x, y, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
			return null;
		});
	}

	private void move(int x, int y) throws Exception {
		AppStart.onEdt(() -> { view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false, 0)); return null; });
	}

	@Test
	public void zoomPanFullScreenAndRadix() throws Exception {
		Point at = new Point(30 + 50, 30 + 40);
		move(at.x, at.y);
		assertEquals("50,40", info("Pixel X,Y:"));
		// the wheel zooms 1.2x a step around the cursor
		wheel(at.x, at.y, -3);
		move(at.x + 18, at.y + 18);
		assertEquals("60,50", info("Pixel X,Y:")); // 50 + 18 / 1.728, 40 + 18 / 1.728
		// a left drag pans
		AppStart.onEdt(() -> {
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, at.x + 35, at.y - 20, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, at.x + 35, at.y - 20, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		move(at.x + 18 + 35, at.y + 18 - 20);
		assertEquals("60,50", info("Pixel X,Y:"));
		// R fits the picture to the view; + and - zoom 1.2x around the view's centre
		toggle("R");
		int w = view.getWidth(), h = view.getHeight();
		double scale = Math.min((h - 60.0) / 96, (w - 60.0) / 128);
		Point q = new Point(30 + (int) (10.5 * scale), 30 + (int) (10.5 * scale));
		move(q.x, q.y);
		assertEquals("10,10", info("Pixel X,Y:"));
		toggle("+");
		move(q.x, q.y);
		String[] in = info("Pixel X,Y:").split(",");
		assertEquals((q.x - (w / 2 - 1.2 * (w / 2 - 30))) / (1.2 * scale), Integer.parseInt(in[0]), 1);
		assertEquals((q.y - (h / 2 - 1.2 * (h / 2 - 30))) / (1.2 * scale), Integer.parseInt(in[1]), 1);
		toggle("-");
		move(q.x, q.y);
		String[] out = info("Pixel X,Y:").split(",");
		assertEquals(10, Integer.parseInt(out[0]), 1);
		assertEquals(10, Integer.parseInt(out[1]), 1);
		move(30 + (int) (64.5 * scale), 30 + (int) (48.5 * scale));
		String px = info("Pixel X,Y:");
		assertTrue(px, px.equals("64,48") || px.equals("63,47") || px.equals("64,47") || px.equals("63,48"));

		// full screen leaves only the view
		JTabbedPane tabs = AppStart.find(panel, JTabbedPane.class, p -> p.indexOfTab("NAL") >= 0);
		toggle("FS");
		assertFalse(AppStart.onEdt(tabs::isShowing));
		toggle("FS");
		assertTrue(AppStart.onEdt(tabs::isShowing));

		// hex and decimal: the syntax and NAL tables follow the radix
		String pos = table(tab("NAL")).split("\n")[4].split("\\|")[0];
		toggle("H");
		try {
			assertTrue(table(tab("SPS")).contains("pic_width_in_luma_samples|80\n"));
			assertEquals(Integer.toHexString(Integer.parseInt(pos)), table(tab("NAL")).split("\n")[4].split("\\|")[0]);
		} finally {
			// 'd' typed anywhere goes back to decimal
			AppStart.onEdt(() -> { panel.dispatchEvent(new java.awt.event.KeyEvent(panel, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, 'd')); return null; });
		}
		assertTrue(table(tab("SPS")).contains("pic_width_in_luma_samples|128\n"));
	}
}
