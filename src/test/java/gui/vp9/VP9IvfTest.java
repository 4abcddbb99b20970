/*
 * JUnit tests that open clip.ivf in a new window through VP9Ui before each test and close it
 * afterwards. Between those steps they drive the thumbnails, the picture spinner, the |< button,
 * the IVF tables, Extract Frame and Play, always on the Swing event thread. Each step that changes
 * the picture is followed by ui.picture(idx), which blocks until that picture is decoded and shown
 * and the spinner is enabled again, so the assertions after it read a settled panel. The checks
 * cover the superframe's split into a titled group, decoding references first, the byte dumps,
 * extraction and stopping playback.
 */
package gui.vp9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import data.vp9.VP9Picture;
import gui.AppStart;
import gui.ThumbnailPanel;

/** clip.ivf: its second container frame is a superframe with a hidden alt-ref picture. */
public class VP9IvfTest {
	private VP9Ui ui;

	@Before
	public void start() throws Exception {
		ui = new VP9Ui("clip.ivf");
	}

	@After
	public void close() throws Exception {
		ui.close();
	}

	/**
	 * Walks the panel's component tree depth-first on the event thread, so list order follows
	 * component order and indexes 1 and 2 are the superframe's two pictures.
	 */
	private List<ThumbnailPanel> thumbs() throws Exception {
		return AppStart.onEdt(() -> VP9Ui.all(ui.panel(), ThumbnailPanel.class));
	}

	private static String bottomText(ThumbnailPanel t) {
		// The test relies on the second label of a thumbnail being its bottom caption.
		List<JLabel> labels = VP9Ui.all(t, JLabel.class);
		return labels.get(1).getText();
	}

	@Test
	public void loadSplitsTheSuperframeAndEachControlDecodes() throws Exception {
		List<ThumbnailPanel> thumbs = thumbs();
		// There are nine thumbnails for the eight container frames counted in the IVF table,
		// because frame 1 holds two pictures.
		assertEquals(9, thumbs.size());
		JPanel sf = AppStart.onEdt(() -> (JPanel) thumbs.get(1).getParent());
		assertEquals("Super frame", ((TitledBorder) sf.getBorder()).getTitle());
		assertEquals(2, sf.getComponentCount());
		assertEquals("Not displayed", AppStart.onEdt(() -> bottomText(thumbs.get(1))));
		assertEquals("Displayed", AppStart.onEdt(() -> bottomText(thumbs.get(2))));
		assertTrue(AppStart.onEdt(() -> ui.find(JLabel.class, l -> l.getText().startsWith("Total bools per bit in header: ")) != null));

		VP9Ui.click(thumbs.get(3), 5, 5, MouseEvent.BUTTON1, 1);
		VP9Picture p3 = ui.picture(3);
		assertEquals(3, (int) AppStart.onEdt(() -> (Integer) ui.find(JSpinner.class, s -> true).getValue()));
		// Once picture 3 is shown, its LAST reference in slot ref_idx[1] must already be decoded.
		assertTrue(p3.header.isInter && p3.refs[p3.header.ref_idx[1]].isDecoded()); // references first
		AppStart.onEdt(() -> { ui.find(JSpinner.class, s -> true).setValue(6); return null; });
		ui.picture(6);
		AppStart.onEdt(() -> { AppStart.button(ui.panel(), "|<").doClick(); return null; });
		ui.picture(0);
		AppStart.onEdt(() -> { AppStart.button(ui.panel(), "|<").doClick(); return null; }); // already there
		ui.picture(0);
		AppStart.onEdt(() -> { ui.find(JSpinner.class, s -> true).setValue(2); return null; });
		ui.picture(2);
	}

	@Test
	public void ivfTablesShowTheBytesAndDoubleClickDecodesTheFramesFirstPicture() throws Exception {
		List<JTable> tables = AppStart.onEdt(() -> VP9Ui.all(ui.find(IVFPanel.class, p -> true), JTable.class));
		JTable header = tables.get(0), frames = tables.get(1);
		assertEquals("DKIF", AppStart.onEdt(() -> header.getValueAt(0, 1).toString()));
		assertEquals(8, (int) AppStart.onEdt(frames::getRowCount));
		VP9Ui.click(header, 5, 5, MouseEvent.BUTTON1, 1);
		assertTrue(ui.raw().startsWith("IVF header starting at byte position 0 in file:\n44 4b 49 46 "));

		Rectangle row3 = AppStart.onEdt(() -> frames.getCellRect(3, 1, true));
		VP9Ui.click(frames, row3.x + 2, row3.y + 2, MouseEvent.BUTTON1, 1);
		String pos = AppStart.onEdt(() -> frames.getValueAt(3, 3).toString());
		assertTrue(ui.raw().startsWith("IVF frame 3 starting at byte position " + pos + " in file:\n"));
		// container frame 3 holds picture 4, as frame 1 holds pictures 1 and 2
		VP9Ui.click(frames, row3.x + 2, row3.y + 2, MouseEvent.BUTTON1, 2);
		// Frame 1 holds two pictures, so container row 3 holds picture 4, whose containerIdx stays
		// 3.
		assertEquals(3, ui.picture(4).containerIdx);
		Rectangle row1 = AppStart.onEdt(() -> frames.getCellRect(1, 1, true));
		VP9Ui.click(frames, row1.x + 2, row1.y + 2, MouseEvent.BUTTON1, 2);
		ui.picture(1);
		assertEquals(1, (int) AppStart.onEdt(frames::getSelectedRow));
	}

	@Test
	public void extractedFrameDecodesOnItsOwnToTheSamePicture() throws Exception {
		VP9Ui.click(thumbs().get(5), 5, 5, MouseEvent.BUTTON1, 1);
		// The copy of picture 5's samples is taken before the extracted file replaces the
		// sequence.
		short[][][] yuv = ui.extractAndLoad(5);
		int last = AppStart.onEdt(() -> thumbs().size() - 1);
		// The reloaded file must decode to six pictures, with the extracted picture last.
		assertEquals(5, last);
		AppStart.onEdt(() -> { ui.find(JSpinner.class, s -> true).setValue(last); return null; });
		assertArrayEquals(yuv, ui.picture(last).yuv);
	}

	@Test
	public void playRunsToTheEndAndStopHaltsIt() throws Exception {
		JButton play = AppStart.onEdt(() -> (JButton) AppStart.button(ui.panel(), "Play"));
		AppStart.onEdt(() -> { play.doClick(); return null; });
		assertEquals("Stop", AppStart.onEdt(play::getText));
		// Play must reach picture 8 and then hand the button back as "Play" by itself.
		ui.picture(8);
		AppStart.waitFor(() -> play.getText().equals("Play"), 10000);

		AppStart.onEdt(() -> { AppStart.button(ui.panel(), "|<").doClick(); return null; });
		ui.picture(0);
		AppStart.onEdt(() -> { play.doClick(); return null; });
		// Waits for the progress bar to report a picture, so that Stop is pressed during a run.
		AppStart.waitFor(() -> AppStart.find(ui.panel(), JProgressBar.class, b -> b.getString().startsWith("Pic ")), 10000);
		AppStart.onEdt(() -> { play.doClick(); return null; });
		assertEquals("Stopping...", AppStart.onEdt(play::getText));
		AppStart.waitFor(() -> play.getText().equals("Play"), 10000);
		// The shown picture after stopping must be earlier than the last one, 8.
		assertTrue(ui.picture(AppStart.onEdt(() -> ui.panel().getCurrentPic().getDecodeIndex())).getDecodeIndex() < 8);
	}
}
