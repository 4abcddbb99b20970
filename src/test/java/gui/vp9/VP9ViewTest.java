/*
 * Tests the VP9 tabs and the view on picture 3 of clip.ivf, an inter picture, which start()
 * selects with the spinner before each test. paint() renders the view into an off-screen RGB
 * buffer, so a test compares pixel arrays before and after an action. label() reads the Selection
 * Info value that follows a caption. clickPicture() and the mouse helpers send events straight to
 * the view. The checks cover the probability, count and reference tabs, click selection up the
 * block tree, the TX tab, each view mode with its detail zoom, full screen, and a debug YUV with
 * its diff and its format switch.
 */
package gui.vp9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import data.vp9.Block;
import data.vp9.VP9Picture;
import data.vp9.VP9Sequence;
import gui.AppStart;
import gui.SyntaxElementsPanel;

/** The tabs and the view of clip.ivf's picture 3, an inter picture. */
public class VP9ViewTest {
	private VP9Ui ui;
	private VP9InfoPanel view;
	private VP9Picture pic;

	@Before
	public void start() throws Exception {
		ui = new VP9Ui("clip.ivf");
		// Sets the spinner before waiting in ui.picture(3), so pic is fully decoded when the tests
		// read its blocks and header.
		AppStart.onEdt(() -> { ui.find(JSpinner.class, s -> true).setValue(3); return null; });
		pic = ui.picture(3);
		view = ui.find(VP9InfoPanel.class, v -> true);
	}

	@After
	public void close() throws Exception {
		ui.close();
	}

	/** The value label after a caption of the Selection Info box. */
	private String label(String caption) throws Exception {
		// Runs on the event thread and takes the component right after the caption label in the
		// same parent, so the value label must directly follow its caption.
		return AppStart.onEdt(() -> {
			JLabel c = ui.find(JLabel.class, l -> caption.equals(l.getText()));
			Container p = c.getParent();
			return ((JLabel) p.getComponent(Arrays.asList(p.getComponents()).indexOf(c) + 1)).getText();
		});
	}

	private Component tab(String title) throws Exception {
		return AppStart.onEdt(() -> {
			// Uses the first tabbed pane found in the content pane.
			JTabbedPane t = ui.find(JTabbedPane.class, x -> true);
			return t.getComponentAt(t.indexOfTab(title));
		});
	}

	private static List<Object> leaves(JTree t) {
		List<Object> r = new ArrayList<>();
		// Depth-first over the whole tree, keeping only leaves that hold an ArrayNode; inner group
		// nodes are excluded, and their totals are checked separately against their children.
		for (var e = ((DefaultMutableTreeNode) t.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.isLeaf() && n.getUserObject() instanceof ArrayNode)
				r.add(n.getUserObject());
		}
		return r;
	}

	private int[] paint() throws Exception {
		return AppStart.onEdt(() -> {
			// The buffer is sized to the view's current size, so two paints compare equal only if
			// nothing in the view changed between them.
			BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			view.paint(img.getGraphics());
			return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		});
	}

	/** Left-click on picture sample x,y in the view, after R has fitted the picture into it. */
	private void clickPicture(int x, int y) throws Exception {
		AppStart.onEdt(() -> { AppStart.button(view, "R").doClick(); return null; });
		// This is the same fit that R applies, with the picture placed at offset 30: for a 572x436
		// view the scale is min(376/96, 512/128) = 3.9167, and sample 10 lands at 30 + (int)(10.5
		// * 3.9167) = 71.
		double scale = AppStart.onEdt(() -> Math.min((view.getHeight() - 60.0) / 96, (view.getWidth() - 60.0) / 128));
		// Adding 0.5 aims at the centre of the sample, so rounding the scale cannot land the click
		// on a neighbouring sample.
		VP9Ui.click(view, 30 + (int) ((x + 0.5) * scale), 30 + (int) ((y + 0.5) * scale), MouseEvent.BUTTON1, 1);
	}

	private void mode(String name, int mode) throws Exception {
		AppStart.clickMenu(ui.gui, "Mode", name);
		// The menu click may take effect later, so this polls until the view reports the mode
		// index.
		AppStart.waitFor(() -> view.getMode() == mode, 5000);
	}

	/** Moves the mouse over the detail view until it is over a sample of the zoomed block; returns that point. */
	private int[] hoverDetailSample() throws Exception {
		// The label text with no sample under the cursor; any change means the pointer has reached
		// the zoomed block.
		String none = label("Pixel X,Y:");
		for (int y = 40; y < 400; y += 6)
			for (int x = 40; x < 600; x += 6) {
				int fx = x, fy = y;
				AppStart.onEdt(() -> { view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, fx, fy, 0, false)); return null; });
				if (!label("Pixel X,Y:").equals(none))
					return new int[] { x, y };
			}
		throw new AssertionError("no detail sample");
	}

	@Test
	public void probabilityCountAndReferenceTabsShowTheDecodedPicture() throws Exception {
		JTree probs = AppStart.find((Container) tab("Probabilities"), JTree.class, t -> true);
		List<Object> p = AppStart.onEdt(() -> leaves(probs));
		String footer = AppStart.onEdt(() -> AppStart.find((Container) tab("Probabilities"), JLabel.class, l -> l.getText().startsWith("Total adapted probabilities: ")).getText());
		assertEquals("Total adapted probabilities: 0/" + p.size(), footer); // every picture of clip.ivf is frame-parallel
		// the header's updates change some of the start values
		assertTrue(p.stream().anyMatch(n -> ((ArrayNode) n).oldVal != ((ArrayNode) n).val));
		ArrayNode n0 = (ArrayNode) p.get(0);
		// A node's text must end with the chain of start value, header value and adapted value.
		assertTrue(n0.toString().endsWith(n0.oldVal + " -> " + n0.val + " -> " + n0.newVal));

		JTree counts = AppStart.find((Container) tab("Counts"), JTree.class, t -> true);
		// Counts the leaves with a positive count; the footer must show that number over the total
		// leaf count.
		int nonZero = AppStart.onEdt(() -> (int) leaves(counts).stream().filter(n -> ((ArrayNode) n).val > 0).count());
		assertTrue(nonZero > 0);
		assertTrue(AppStart.onEdt(() -> AppStart.find((Container) tab("Counts"), JLabel.class,
				l -> l.getText().equals("Total non-zero counts: " + nonZero + "/" + leaves(counts).size()))) != null);
		DefaultMutableTreeNode first = AppStart.onEdt(() -> (DefaultMutableTreeNode) ((DefaultMutableTreeNode) counts.getModel().getRoot()).getChildAt(0));
		int sum = 0;
		for (int i = 0; i < first.getChildCount(); i++)
			sum += ((ArrayNode) ((DefaultMutableTreeNode) first.getChildAt(i)).getUserObject()).val;
		// The first group node's value must equal the sum of its direct children's values.
		assertEquals(sum, ((ArrayNode) first.getUserObject()).val);

		List<JTable> refs = AppStart.onEdt(() -> VP9Ui.all((Container) tab("Refs"), JTable.class));
		// Eight rows, one per reference slot.
		assertEquals(8, (int) AppStart.onEdt(refs.get(0)::getRowCount));
		int last = pic.header.ref_idx[1];
		assertTrue(AppStart.onEdt(() -> refs.get(0).getValueAt(last, 2).toString()).contains("LAST"));
		// Column 1 of the LAST slot's row holds that reference's decode index.
		assertEquals(pic.refs[last].getDecodeIndex(), AppStart.onEdt(() -> refs.get(0).getValueAt(last, 1)));
		assertEquals(pic.header.frame_context_idx + ", used by this frame",
				AppStart.onEdt(() -> refs.get(1).getValueAt(pic.header.frame_context_idx, 0)).toString());
		assertEquals("From frame 2", AppStart.onEdt(() -> refs.get(1).getValueAt(pic.header.frame_context_idx, 1)));
	}

	@Test
	public void clicksSelectABlockThenItsParentsAndTheTxTabSelectsTransforms() throws Exception {
		mode("Predictions", 1);
		// an 8x8 block coded with residual, in the first superblock
		int[] xy = AppStart.onEdt(() -> {
			// Scans the first 64x64 superblock in 4-sample steps for an 8-wide block that is not
			// skipped.
			for (int y = 0; y < 64; y += 4)
				for (int x = 0; x < 64; x += 4) {
					Block b = pic.getBlock(x, y);
					if (!b.skip && b.width == 8)
						return new int[] { x, y };
				}
			return null;
		});
		clickPicture(xy[0], xy[1]);
		Block b = pic.getBlock(xy[0], xy[1]);
		assertEquals("8x8", label("Block size:"));
		assertEquals(b.px + "," + b.py, label("Block XY:"));
		assertEquals("0,0", label("SB col, row:"));
		assertTrue(ui.raw().startsWith("Block at pixel position " + b.px + "," + b.py + ".\nTotal bits: "));
		SyntaxElementsPanel blockTab = (SyntaxElementsPanel) tab("Block");
		assertTrue(AppStart.onEdt(() -> AppStart.find(blockTab, JTable.class, t -> true).getRowCount()) > 0);
		List<String> sizes = new ArrayList<>();
		// Each click on the same sample climbs one level; the loop stops at 64x64 or after four
		// clicks.
		for (int i = 0; i < 4 && !sizes.contains("64x64"); i++) {
			clickPicture(xy[0], xy[1]);
			sizes.add(label("Block size:"));
		}
		assertEquals("64x64", sizes.get(sizes.size() - 1));
		clickPicture(xy[0], xy[1]);
		assertEquals("8x8", label("Block size:")); // past the superblock it starts again at the leaf

		DrawnTxArrayPanel tx = AppStart.find((Container) tab("TX"), DrawnTxArrayPanel.class, t -> true);
		// Gives the TX panel a size and paints it once, so that the clicks below land on a sized,
		// drawn panel.
		AppStart.onEdt(() -> { tx.setSize(300, 200); tx.paint(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).getGraphics()); return null; });
		// A click near the top-left corner must select a luma transform of the chosen block.
		VP9Ui.click(tx, 10, 10, MouseEvent.BUTTON1, 1);
		assertEquals(b.px + "," + b.py, label("Transform XY:"));
		assertTrue(label("Transform size:").endsWith(" Y"));
		// A click near the right edge must select a chroma transform.
		VP9Ui.click(tx, 290, 12, MouseEvent.BUTTON1, 1);
		assertEquals(" UV", label("Transform size:").substring(label("Transform size:").length() - 3));
	}

	@Test
	public void everyViewModeDrawsAndTheDetailModesZoomToTheSelection() throws Exception {
		String[] names = { "Coding flow", "Predictions", "Residual", "Reconstruction", "Loop filter", "YUV",
				"Heat map", "Efficiency map", "Simple motion" };
		List<int[]> images = new ArrayList<>();
		for (int m = 0; m < names.length; m++) {
			// Each menu entry's position in names is the mode index the view reports; every mode's
			// image must differ from all earlier ones.
			mode(names[m], m);
			int[] img = paint();
			for (int[] other : images)
				assertFalse(names[m], Arrays.equals(img, other));
			images.add(img);
		}
		// an inter block with residual: its detail views
		int[] xy = AppStart.onEdt(() -> {
			// Raster scan in 4-sample steps for the first block that is inter and not skipped.
			for (int y = 0; y < 96; y += 4)
				for (int x = 0; x < 128; x += 4)
					if (!pic.getBlock(x, y).skip && !pic.getBlock(x, y).intra)
						return new int[] { x, y };
			return null;
		});
		for (int m = 1; m <= 5; m++) {
			mode(names[m], m);
			clickPicture(xy[0], xy[1]);
			int[] plain = paint();
			// A right click switches to the detail view of the selected block, and the second one
			// further on switches back.
			VP9Ui.click(view, 5, 5, MouseEvent.BUTTON3, 1);
			int[] detail = paint();
			assertFalse(names[m], Arrays.equals(plain, detail));
			if (m == 1 || m == 2) {
				// a sample of the inter block re-predicts it from the reference with the interpolation filter,
				// one of the residual block selects its transform block
				int[] at = hoverDetailSample();
				int[] hovered = paint();
				VP9Ui.click(view, at[0], at[1], MouseEvent.BUTTON1, 1);
				assertFalse(names[m], Arrays.equals(hovered, paint()));
			}
			int[] last = paint();
			VP9Ui.click(view, 5, 5, MouseEvent.BUTTON3, 1); // back to the whole picture
			assertFalse(names[m], Arrays.equals(last, paint()));
		}
	}

	@Test
	public void fullScreenHidesTheTabsAndKeepsTheDivider() throws Exception {
		// The split pane whose right side is the view; its left side holds the tabs.
		JSplitPane split = ui.find(JSplitPane.class, s -> s.getRightComponent() == view);
		AppStart.onEdt(() -> { split.setDividerLocation(333); return null; });
		AppStart.onEdt(() -> { AppStart.button(view, "FS").doClick(); return null; });
		assertFalse(AppStart.onEdt(() -> split.getLeftComponent().isVisible()));
		AppStart.onEdt(() -> { AppStart.button(view, "FS").doClick(); return null; });
		assertTrue(AppStart.onEdt(() -> split.getLeftComponent().isVisible()));
		// Leaving full screen must restore the divider at the 333 set before.
		assertEquals(333, (int) AppStart.onEdt(split::getDividerLocation));
	}

	private int mismatches() throws Exception {
		return AppStart.onEdt(() -> {
			int n = 0;
			// Walks every block of the picture on the event thread and sums the mismatching leaves
			// below each.
			for (Block[] row : pic.blocks)
				for (Block b : row)
					n += mismatches(b);
			return n;
		});
	}

	private static int mismatches(Block b) {
		if (b == null)
			return 0;
		// A block without sub-blocks is a leaf and counts 1 if it is marked as mismatching;
		// otherwise its sub-blocks are summed, and null entries count 0.
		if (b.subBlocks == null)
			return b.hasMismatch ? 1 : 0;
		int n = 0;
		for (Block s : b.subBlocks)
			n += mismatches(s);
		return n;
	}

	@Test
	public void debugYuvShowsNoMismatchAndItsDiff() throws Exception {
		File planar = File.createTempFile("debug", ".yuv");
		// Decodes the whole clip to a planar YUV file with the program's own decoder, so the file
		// should match the decode sample for sample.
		new VP9Sequence(VP9Ui.file("clip.ivf")).batchDecode(planar, null, true, false, r -> { });
		AppStart.clickMenu(ui.gui, "YUVDiff", "Open debug YUV...");
		JFileChooser c = AppStart.find(AppStart.window(JDialog.class), JFileChooser.class, x -> true);
		AppStart.onEdt(() -> { c.setSelectedFile(planar); c.approveSelection(); return null; });
		// Loading the file must switch the view to YUV mode and show the Diff YUV button.
		AppStart.waitFor(() -> view.getMode() == VP9InfoPanel.MODE_YUV && AppStart.button(view, "Diff YUV").isShowing(), 5000);
		// No block may be marked as mismatching when the file is read as planar.
		assertEquals(0, mismatches());
		int[] ref = paint();
		AppStart.onEdt(() -> { AppStart.button(view, "Diff YUV").doClick(); return null; });
		int[] diff = paint();
		// The diff image must differ from the reference image, compared here by hash.
		assertNotEquals(Arrays.hashCode(ref), Arrays.hashCode(diff));
		AppStart.onEdt(() -> { AppStart.button(view, "Debug YUV").doClick(); return null; });
		assertArrayEquals(ref, paint()); // the debug file shows what the decode shows

		AppStart.clickMenu(ui.gui, "YUVDiff", "4:2:0 NV12"); // read as NV12 the file no longer matches
		AppStart.waitFor(() -> mismatches() > 0, 5000);
		AppStart.clickMenu(ui.gui, "YUVDiff", "4:2:0 Planar");
		// Switching back to planar must clear every mismatch again.
		AppStart.waitFor(() -> mismatches() == 0, 5000);
	}
}
