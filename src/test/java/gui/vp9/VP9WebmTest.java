/*
 * Drives the analyzer's Swing UI on clip.webm and checks the Matroska tree against the decoded VP9
 * pictures. Each test opens a fresh VP9Ui in start and closes it in close, and every read or
 * change of Swing state goes through AppStart.onEdt. The first test follows one picture through
 * tree selection, double-click decoding, a superframe's hidden picture and hex labels. The second
 * test decodes an extracted frame on its own.
 */
package gui.vp9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import data.mkv.EBMLElement;
import data.mkv.MKVFrame;
import data.vp9.VP9Picture;
import gui.AppStart;
import gui.MKVTreeModel;
import utils.AnalyzerSystem;

/** clip.webm: the same pictures as clip.ivf in Matroska, with the superframe in one block. */
public class VP9WebmTest {
	private VP9Ui ui;
	private JTree tree;

	@Before
	public void start() throws Exception {
		ui = new VP9Ui("clip.webm");
		tree = ui.find(JTree.class, t -> t.getModel() instanceof MKVTreeModel);
	}

	@After
	public void close() throws Exception {
		// AnalyzerSystem.hex is static, so it is cleared after each test to keep a hex setting
		// from carrying into the next one.
		AppStart.onEdt(() -> { AnalyzerSystem.hex = false; return null; });
		ui.close();
	}

	private TreePath frameOf(VP9Picture p) throws Exception {
		// Maps a picture's start byte position to the tree path of the MKVFrame that holds it.
		return AppStart.onEdt(() -> ((MKVTreeModel) tree.getModel()).getPathToFramePos(p.getStartPos()));
	}

	private void doubleClick(TreePath path) throws Exception {
		// makeVisible expands the ancestors first, so getPathBounds gets a shown row to measure.
		Rectangle r = AppStart.onEdt(() -> { tree.makeVisible(path); return tree.getPathBounds(path); });
		// Clicks 5 and 3 pixels inside the row with a click count of 2.
		VP9Ui.click(tree, r.x + 5, r.y + 3, MouseEvent.BUTTON1, 2);
	}

	@Test
	public void treeShowsBytesSelectsTheDecodedFrameAndDoubleClickDecodes() throws Exception {
		assertTrue(AppStart.onEdt(() -> tree.getModel().getRoot().toString()).matches("MKV File: \\d+ elements"));
		VP9Picture p0 = ui.picture(0);
		assertEquals(frameOf(p0), AppStart.onEdt(tree::getSelectionPath));
		assertTrue(AppStart.onEdt(() -> tree.getRowForPath(tree.getSelectionPath())) >= 0);

		// picture 3 is the third container frame; its block holds one frame of 569 bytes
		VP9Picture p3 = AppStart.onEdt(() -> {
			ui.find(JSpinner.class, s -> true).setValue(3);
			return (VP9Picture) ui.panel().getCurrentPic();
		});
		ui.picture(3);
		TreePath f3 = frameOf(p3);
		doubleClick(f3.getParentPath());
		// The block is 4 bytes longer than its 569-byte frame because the SimpleBlock's own header
		// comes before the frame data.
		assertTrue(ui.raw().startsWith("Matroska element SimpleBlock, type b, length 573"));
		doubleClick(f3);
		assertTrue(ui.raw().startsWith("Matroska frame, length 569.\nStarting at byte position " + p3.getStartPos()));
		ui.picture(3);
		assertEquals(f3, AppStart.onEdt(tree::getSelectionPath));
		assertTrue(AppStart.onEdt(() -> tree.getRowForPath(f3)) >= 0);
		assertTrue(AppStart.onEdt(() -> f3.getLastPathComponent() instanceof MKVFrame
				&& f3.getParentPath().getLastPathComponent() instanceof EBMLElement));

		// the superframe's frame decodes its first, hidden picture
		VP9Picture p1 = AppStart.onEdt(() -> ((VP9Picture) ui.panel().getCurrentPic()).lastPic.lastPic);
		doubleClick(frameOf(p1));
		assertTrue(!ui.picture(1).header.showFrame);

		// hex labels: the tree's rows are measured anew
		TreePath b0 = frameOf(p0).getParentPath();
		int width = AppStart.onEdt(() -> tree.getPathBounds(b0).width);
		AppStart.onEdt(() -> { AppStart.button(ui.panel(), "H").doClick(); return null; });
		assertEquals("SimpleBlock: Binary, afd bytes.", AppStart.onEdt(() -> b0.getLastPathComponent().toString()));
		// Hex labels are shorter, so a narrower row proves that the row was measured again.
		assertTrue(AppStart.onEdt(() -> tree.getPathBounds(b0).width) < width);
	}

	@Test
	public void extractedFrameFromMatroskaDecodesOnItsOwnToTheSamePicture() throws Exception {
		AppStart.onEdt(() -> { ui.find(JSpinner.class, s -> true).setValue(3); return null; });
		short[][][] yuv = ui.extractAndLoad(3);
		assertTrue(ui.find(JLabel.class, l -> l.getText().equals("IVF Header:")) != null);
		AppStart.onEdt(() -> { ui.find(JSpinner.class, s -> true).setValue(3); return null; });
		// The picture decoded from the extracted file must match picture 3 in the Matroska clip
		// sample for sample.
		assertArrayEquals(yuv, ui.picture(3).yuv);
	}
}
