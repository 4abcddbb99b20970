/*
 * Tests stream handling on clip.265, which holds 8 pictures in 20 NAL units: decoding from the
 * spinner, |< and Play, stopping a play, switching the filmstrip to display order and to bars, and
 * extracting one picture. Helpers reach the filmstrip through the parent of its first
 * ThumbnailPanel, and spot the selected thumbnail by its 2-pixel border in the selected colour.
 * Every step that starts a decode waits for the decode index and then for idle() before reading
 * state. The extract test loads the written file and compares the picture's image bytes with those
 * taken before.
 */
package gui.hevc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.border.LineBorder;

import org.junit.Test;

import data.hevc.HEVCPicture;
import gui.AppStart;
import gui.GUITools;
import gui.ThumbnailPanel;

/** Loading clip.265, decoding pictures from the spinner, |< and the filmstrip, playing, and extracting a picture. */
public class StreamTest extends PanelBase {

	/**
	 * The parent's children are the "New CVS" label followed by one thumbnail per picture, so 9
	 * means 1 label and 8 thumbnails.
	 */
	private List<Component> strip() throws Exception {
		ThumbnailPanel t = AppStart.find(panel, ThumbnailPanel.class, x -> true);
		return AppStart.onEdt(() -> java.util.Arrays.asList(t.getParent().getComponents()));
	}

	private ThumbnailPanel selected() throws Exception {
		// Casts each thumbnail's border to LineBorder, so a thumbnail with another border type
		// throws ClassCastException.
		return AppStart.onEdt(() -> AppStart.find(panel, ThumbnailPanel.class,
				t -> ((LineBorder) t.getBorder()).getThickness() == 2 && ((LineBorder) t.getBorder()).getLineColor().equals(GUITools.THUMBNAIL_BORDER_SELECTED_COLOR)));
	}

	/**
	 * The spinner counts decode indices, not POCs; the helper waits up to 5 s for that index and
	 * then for the decode to finish.
	 */
	private void spin(int v) throws Exception {
		JSpinner s = AppStart.find(panel, JSpinner.class, x -> true);
		AppStart.onEdt(() -> { s.setValue(v); return null; });
		AppStart.waitFor(() -> pic().getDecodeIndex() == v, 5000);
		idle();
	}

	private void click(String text) throws Exception {
		AppStart.onEdt(() -> { AppStart.button(panel, text).doClick(); return null; });
	}

	@Test
	public void loadDecodeAndFilmstrip() throws Exception {
		assertTrue(messages(), messages().contains("Complete. Found 8 pictures, 20 NAL units."));
		assertEquals("128", info("Width:"));
		assertEquals("96", info("Height:"));
		assertEquals("8", info("Pictures:"));
		assertTrue(messages().contains("Decoding picture 0...done."));

		// decode order: one "New CVS" label, then the pictures with "i - TYPE - Tid t" over "POC = n"
		List<Component> c = strip();
		assertEquals("New CVS", ((JLabel) c.get(0)).getText());
		assertEquals(9, c.size());
		spin(3);
		HEVCPicture p3 = pic();
		assertTrue(p3.digestMatches());
		// Decode index 3 has POC 5, so decode order and display order differ in this clip.
		assertEquals(5, p3.poc);
		assertTrue(messages().contains("Decoding picture 3...done."));
		assertEquals(p3, selected().getPic());
		// decoded thumbnails show their picture instead of "Click to decode"
		assertTrue(AppStart.onEdt(() -> AppStart.find(selected(), JLabel.class, l -> l.getText().equals("Click to decode")) == null));

		// display order: thumbnails sorted by POC; the spinner still counts in decode order
		click("Display");
		c = strip();
		// Index 0 is the label, so thumbnail i must hold POC i - 1 once Display sorts by POC.
		for (int i = 1; i < c.size(); i++)
			assertEquals(i - 1, ((HEVCPicture) ((ThumbnailPanel) c.get(i)).getPic()).poc);
		spin(1);
		// Decode index 1 is POC 2; the spinner keeps decode order even while the strip shows
		// display order.
		assertEquals(2, pic().poc);
		assertEquals(pic(), selected().getPic());

		click("|<");
		AppStart.waitFor(() -> pic().getDecodeIndex() == 0, 5000);
		idle();
		assertEquals(pic(), selected().getPic());

		// bars: every thumbnail shows its size bar instead of its picture
		click("Bars");
		for (Component k : strip())
			if (k instanceof ThumbnailPanel)
				assertEquals(new java.awt.Dimension(40, 120), k.getPreferredSize());
		click("Thumbs");
		assertTrue(((ThumbnailPanel) strip().get(1)).getPreferredSize().width > 40);
	}

	@Test
	public void playAndStop() throws Exception {
		click("Play");
		AppStart.waitFor(() -> pic().getDecodeIndex() == 7 && AppStart.button(panel, "Play") != null, 30000);
		idle();
		assertTrue(pic().digestMatches());
		assertEquals(pic(), selected().getPic());

		click("|<");
		idle();
		click("Play");
		gui.StatusAndProgressPanel sp = AppStart.find(panel, gui.StatusAndProgressPanel.class, x -> true);
		// Stop while the first pictures play
		AppStart.waitFor(() -> {
			// The progress bar reads "Pic n/8"; Stop is clicked from inside the wait condition
			// once n is 0 to 3, so the stop lands early in playback.
			if (!sp.getProgressBar().getString().matches("Pic [0-3]/8"))
				return false;
			AppStart.button(panel, "Stop").doClick();
			return true;
		}, 10000);
		AppStart.waitFor(() -> AppStart.button(panel, "Play") != null, 30000);
		idle();
		assertTrue(pic().getDecodeIndex() < 7);
		assertEquals(pic(), selected().getPic());
		// the picture it stopped on is decoded in full again: its syntax is kept for a selection
		assertTrue(AppStart.onEdt(() -> pic().slices.get(0).lcuStates != null));
	}

	@Test
	public void extractPictureWithItsReferences() throws Exception {
		spin(4); // POC 4, which needs pictures decoded before it
		// The picture's image bytes are taken before extraction, to compare with the reloaded copy
		// later.
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		pic().writeImage(want);
		File out = File.createTempFile("pic4", ".bin");
		// invokeLater keeps the event thread free while the modal file chooser is open.
		java.awt.EventQueue.invokeLater(() -> AppStart.button(panel, "Extract Pic").doClick());
		JDialog d = AppStart.window(JDialog.class);
		JFileChooser fc = AppStart.find(d, JFileChooser.class, x -> true);
		AppStart.onEdt(() -> { fc.setSelectedFile(out); fc.approveSelection(); return null; });
		AppStart.waitFor(() -> messages().contains("Extracted picture to " + out.getName()), 10000);
		// The extract must hold something, and it must be smaller than the whole clip.
		assertTrue(out.length() > 0 && out.length() < clip().length());

		AppStart.onEdt(() -> { gui.loadFile(out); return null; });
		panel = AppStart.onEdt(() -> (HEVCAnalyzerPanel) gui.getContentPane());
		AppStart.decoded(gui);
		idle();
		// The extracted stream holds 5 pictures, so its last decode index, 4, must be the POC 4
		// picture taken from the full clip.
		int last = Integer.parseInt(info("Pictures:")) - 1;
		assertEquals(4, last);
		spin(last);
		assertEquals(4, pic().poc);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		pic().writeImage(got);
		assertArrayEquals(want.toByteArray(), got.toByteArray());
		assertFalse(messages().contains("does not match"));
	}
}
