/*
 * Drives the NAL tab of the panel that PanelBase opens on clip.265 by sending made-up mouse events
 * to its table on the event thread. It then reads the raw-bytes area, the spinner and the current
 * picture to see what each click caused. One test compares a row's hex dump with the file's bytes,
 * checks the one-row rule and the double-click decode, and checks that a double-click below the
 * rows decodes nothing. The other extracts a selection of units to a temp file, loads that file
 * and expects every picture to show "Not Decodable".
 */
package gui.hevc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import gui.AppStart;
import gui.ThumbnailPanel;

/** The NAL tab: raw bytes of a row, decoding a row's picture by double-click, extracting selected NAL units. */
public class NalTableTest extends PanelBase {

	private JTable nal() throws Exception {
		// The NAL tab is selected first; the search then keeps only the JTable inside a
		// NalTablePanel, because the syntax tabs hold other tables.
		tab("NAL");
		return AppStart.find(panel, JTable.class, t -> SwingUtilities.getAncestorOfClass(NalTablePanel.class, t) != null);
	}

	/**
	 * Sends press, release and click with the same click count at one point of column 1; a count
	 * of 2 is what the table's listeners read as a double-click. The 5,3 offset keeps the point
	 * inside the cell.
	 */
	private void clickRow(JTable t, int row, int count) throws Exception {
		AppStart.onEdt(() -> {
			Rectangle r = t.getCellRect(row, 1, true);
			long now = System.currentTimeMillis();
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 3, count, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, now, 0, r.x + 5, r.y + 3, count, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, now, 0, r.x + 5, r.y + 3, count, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	public void rawBytesAndDoubleClickDecode() throws Exception {
		JTable t = nal();
		assertEquals(20, (int) AppStart.onEdt(t::getRowCount));
		assertTrue(AppStart.onEdt(() -> t.getValueAt(4, 1).toString()).contains("IDR_N_LP"));
		clickRow(t, 4, 1);
		String raw = raw();
		assertTrue(raw, raw.startsWith("NAL unit #4"));
		// The regex keeps only the digits after "Starting at byte position", which is the offset
		// of the unit in clip.265.
		int pos = Integer.parseInt(raw.replaceAll("(?s).*Starting at byte position (\\d+) in file:.*", "$1"));
		byte[] b = new byte[500];
		try (RandomAccessFile f = new RandomAccessFile(clip(), "r")) {
			f.seek(pos);
			f.readFully(b);
		}
		// Each byte becomes two lower-case hex digits and a space, so bytes 0x00 0x2a give "00 2a
		// ", the same spacing the raw area uses.
		StringBuilder hex = new StringBuilder();
		for (byte x : b)
			hex.append(String.format("%02x ", x));
		assertTrue(raw.endsWith(hex + "...")); // the IDR slice is longer than the 500 bytes shown

		// a shift-press that selects rows 2 and 3
		AppStart.onEdt(() -> {
			// With row 2 as the anchor, a shift-press on row 3 widens the selection to rows 2..3.
			// Two selected rows make the raw area show the one-at-a-time message.
			t.setRowSelectionInterval(2, 2);
			Rectangle r = t.getCellRect(3, 1, true);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, r.x + 5, r.y + 3, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("Can only show raw bytes of one NAL at a time.", raw());

		// NAL 16 is the slice of the picture with decode index 6
		clickRow(t, 16, 2);
		// The double-click starts an asynchronous decode, so the test waits for decode index 6 and
		// then for idle() before reading the spinner and the raw text.
		AppStart.waitFor(() -> pic().getDecodeIndex() == 6, 5000);
		idle();
		assertEquals(6, (int) AppStart.onEdt(() -> (Integer) AppStart.find(panel, JSpinner.class, x -> true).getValue()));
		assertEquals(16, (int) AppStart.onEdt(t::getSelectedRow));
		assertTrue(raw().startsWith("CU at x,y 0,0"));
		assertTrue(pic().digestMatches());

		// a double-click below the last row, with no row selected as after loading, decodes nothing
		AppStart.onEdt(() -> {
			t.clearSelection();
			// The table is made 22 rows tall, so y = 21 rows lies inside the table but below the
			// twentieth and last row, where no row is hit.
			t.setSize(t.getWidth(), t.getRowHeight() * 22);
			int y = t.getRowHeight() * 21;
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, y, 2, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, 5, y, 2, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, y, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals(6, pic().getDecodeIndex());
	}

	@Test
	public void extractSelectedNalUnits() throws Exception {
		JTable t = nal();
		// everything but the IDR picture's slice and its suffix SEI
		AppStart.onEdt(() -> { t.setRowSelectionInterval(0, 3); t.addRowSelectionInterval(6, 19); return null; });
		// Rows 4 and 5 are left out: the selection is 0..3 and 6..19, 18 units in all.
		File out = File.createTempFile("noidr", ".bin");
		// invokeLater is used because the click opens a modal file chooser, which would block a
		// call that waits on the event thread.
		EventQueue.invokeLater(() -> AppStart.button(panel, "Extract selected NAL units").doClick());
		JFileChooser fc = AppStart.find(AppStart.window(JDialog.class), JFileChooser.class, x -> true);
		AppStart.onEdt(() -> { fc.setSelectedFile(out); fc.approveSelection(); return null; });
		AppStart.waitFor(() -> messages().contains("Extracted " + out.getName()), 10000);
		byte[] head = new byte[4];
		try (RandomAccessFile f = new RandomAccessFile(out, "r")) {
			f.readFully(head);
		}
		// The written file starts with a four-byte start code, 00 00 00 01.
		assertEquals("[0, 0, 0, 1]", java.util.Arrays.toString(head));

		AppStart.onEdt(() -> { gui.loadFile(out); return null; });
		// loadFile replaces the content pane, so panel is fetched again; messages(), idle() and
		// find all search from it.
		panel = AppStart.onEdt(() -> (HEVCAnalyzerPanel) gui.getContentPane());
		// loaded, and picture 0 tried (the decoder's state is shared, so no decode is left running)
		AppStart.waitFor(() -> messages().matches("(?s).*Complete. Found 7 pictures, 18 NAL units..*done.\n"), 20000);
		// without their first reference no picture can be decoded
		int n = 0;
		// 18 units is 20 minus the two left out, and 7 pictures is 8 minus the IDR picture.
		// Thumbnails are siblings under one parent, so the loop checks all of them, and n confirms
		// it saw 7.
		for (java.awt.Component c : AppStart.find(panel, ThumbnailPanel.class, x -> true).getParent().getComponents())
			if (c instanceof ThumbnailPanel) {
				n++;
				assertTrue(AppStart.find((ThumbnailPanel) c, JLabel.class, l -> l.getText().equals("Not Decodable")) != null);
			}
		assertEquals(7, n);
	}
}
