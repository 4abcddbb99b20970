/*
 * Each test gets a fresh main window from AppStart.start and closes it afterwards, waiting until
 * no thread is still in decoder code. The class-level setup decodes the sample streams headlessly
 * into reference YUV files. Tests act through menu clicks, file choosers and option panes, then
 * check the panel class, title, menu state and view mode. Where a debug YUV is open, they count
 * the CUs flagged as mismatched. Results appear asynchronously, so most checks poll with waitFor.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler.TransferSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;

import data.YUVFile;
import data.hevc.CU;
import data.hevc.HEVCPicture;
import data.hevc.HEVCSequence;
import gui.hevc.HEVCAnalyzerPanel;
import gui.vp9.VP9AnalyzerPanel;
import utils.AnalyzerSystem;

/** The jobs of the main window's menus, on a window started as Launcher starts it. */
public class MainWindowTest {
	/**
	 * These are computed once in files() and shared by every test.
	 */
	private static File hevc, ivf, webm, planar, croppedStream, cropped;
	private AnalyzerGUI gui;

	@BeforeClass
	public static void files() throws Exception {
		hevc = new File(MainWindowTest.class.getResource("/clip.265").toURI());
		ivf = new File(MainWindowTest.class.getResource("/clip.ivf").toURI());
		webm = new File(MainWindowTest.class.getResource("/clip.webm").toURI());
		// the program's own decode in display order is a debug YUV that matches every picture
		planar = File.createTempFile("debug", ".yuv");
		new HEVCSequence(hevc).batchDecode(planar, null, true, false, r -> { });
		// cropped.265 (Debian's x265 at 120x90) is coded 120x96 with 6 rows cropped at the bottom;
		// decoded here, before any window decodes, as the decoders share static state
		croppedStream = new File(MainWindowTest.class.getResource("/cropped.265").toURI());
		File full = File.createTempFile("full", ".yuv");
		cropped = File.createTempFile("cropped", ".yuv");
		// Each decoded frame is 120*96*3/2 = 17280 bytes. The loop keeps the first 90 luma rows
		// (10800 bytes). From each 60x48 chroma plane, which starts at 11520 + c*2880, it keeps
		// the first 45 rows (2700 bytes). That gives 16200 bytes per cropped frame.
		new HEVCSequence(croppedStream).batchDecode(full, null, true, false, r -> { });
		byte[] f = Files.readAllBytes(full.toPath());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int base = 0; base < f.length; base += 120 * 96 * 3 / 2) {
			out.write(f, base, 120 * 90);
			for (int c = 0; c < 2; c++)
				out.write(f, base + 120 * 96 + c * 60 * 48, 60 * 45);
		}
		Files.write(cropped.toPath(), out.toByteArray());
	}

	@Before
	public void start() throws Exception {
		gui = AppStart.start();
	}

	@After
	public void close() throws Exception {
		AppStart.close(gui);
	}

	private AbstractAnalyzerPanel ui() throws Exception {
		return AppStart.onEdt(() -> (AbstractAnalyzerPanel) gui.getContentPane());
	}

	private VideoInfoPanel<?, ?> view() {
		return AppStart.find(gui.getContentPane(), VideoInfoPanel.class, v -> true);
	}

	private void load(File f) throws Exception {
		AppStart.onEdt(() -> { gui.loadFile(f); return null; });
	}

	/**
	 * This waits for any showing JDialog and assumes it is the chooser that a preceding clickMenu
	 * opened.
	 */
	private static File chooserApproves(File f) throws Exception {
		JDialog d = AppStart.window(JDialog.class);
		JFileChooser c = AppStart.find(d, JFileChooser.class, x -> true);
		AppStart.onEdt(() -> { c.setSelectedFile(f); c.approveSelection(); return null; });
		return f;
	}

	/**
	 * Waits for a decoded picture first, then walks its CU grid on the event thread.
	 */
	private int mismatches() throws Exception {
		HEVCPicture pic = (HEVCPicture) AppStart.decoded(gui);
		return AppStart.onEdt(() -> {
			int n = 0;
			for (CU[] col : pic.cugrid)
				for (CU cu : col)
					n += mismatches(cu);
			return n;
		});
	}

	/**
	 * Counts only leaf CUs. A split CU sums its four sub-CUs and a null entry counts 0.
	 */
	private static int mismatches(CU cu) {
		if (cu == null)
			return 0;
		if (cu.isSplit)
			return mismatches(cu.subCUs[0]) + mismatches(cu.subCUs[1]) + mismatches(cu.subCUs[2]) + mismatches(cu.subCUs[3]);
		return cu.hasMismatch ? 1 : 0;
	}

	@Test
	public void openPicksTheAnalyzerByContentAndCloses() throws Exception {
		AppStart.clickMenu(gui, "File", "Open bitstream...");
		chooserApproves(ivf);
		assertTrue(ui() instanceof VP9AnalyzerPanel);
		AppStart.decoded(gui);
		load(webm);
		assertTrue(ui() instanceof VP9AnalyzerPanel);
		AppStart.decoded(gui);
		load(hevc);
		assertTrue(ui() instanceof HEVCAnalyzerPanel);
		// With an HEVC stream loaded, the second menu's first item must be the HEVC panel's
		// "Coding flow".
		assertEquals("Coding flow", AppStart.onEdt(() -> ((JMenuItem) gui.getJMenuBar().getMenu(1).getMenuComponent(0)).getText()));
		assertTrue(AppStart.onEdt(gui::getTitle).startsWith("clip.265 | "));

		File text = File.createTempFile("notastream", ".bin");
		Files.write(text.toPath(), "plain text".getBytes());
		// The load is queued with invokeLater, so the modal error pane does not block this thread
		// while option waits for it.
		AppStart.onEdt(() -> { java.awt.EventQueue.invokeLater(() -> gui.loadFile(text)); return null; });
		JOptionPane unknown = AppStart.option("Error");
		assertEquals("Unknown codec type", unknown.getMessage());
		AppStart.answer(unknown, JOptionPane.OK_OPTION);
		// A failed load leaves the empty panel, a title without a file part, and Close disabled.
		assertTrue(ui() instanceof EmptyAnalyzerPanel);
		assertFalse(AppStart.onEdt(gui::getTitle).contains("|"));
		assertFalse(AppStart.menuItem(gui, "File", "Close bitstream").isEnabled());

		load(hevc);
		AppStart.clickMenu(gui, "File", "Close bitstream");
		AppStart.waitFor(() -> gui.getContentPane() instanceof EmptyAnalyzerPanel, 5000);
		assertFalse(AppStart.onEdt(gui::getTitle).contains("|"));
		assertFalse(AppStart.menuItem(gui, "File", "Close bitstream").isEnabled());
	}

	@Test
	public void recentFilesAreKeptAcrossStartsAndDropLoads() throws Exception {
		// The drop offers a file list of ivf then hevc. Right after the import, the VP9 panel is
		// showing.
		Transferable drop = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
			public Object getTransferData(DataFlavor f) { return List.of(ivf, hevc); }
		};
		assertTrue(AppStart.onEdt(() -> gui.getTransferHandler().importData(new TransferSupport(gui.getContentPane(), drop))));
		assertTrue(ui() instanceof VP9AnalyzerPanel);
		load(hevc);
		AppStart.decoded(gui);
		// quitting saves the settings (ExitHandler then ends the JVM, which a test can't let happen)
		AppStart.onEdt(() -> { gui.exit(); AnalyzerSystem.settings.exit(); return null; });
		// Closing here waits for the decoders to go idle before the second start.
		close();

		gui = AppStart.start();
		String path = hevc.getAbsolutePath();
		// The recent-file label is the path, or "..." plus its last 50 characters when the path is
		// longer than 50.
		String label = path.length() > 50 ? "..." + path.substring(path.length() - 50) : path;
		AppStart.clickMenu(gui, "File", label);
		AppStart.waitFor(() -> gui.getContentPane() instanceof HEVCAnalyzerPanel, 5000);
		assertEquals(hevc.getAbsoluteFile().getParentFile(), AnalyzerSystem.cwd);
		// menuItem throws if no such item exists, so this asserts the VP9 file is also kept in the
		// recent list.
		AppStart.menuItem(gui, "File", GUITools.getMaxString(ivf.getAbsolutePath(), 50));
	}

	@Test
	public void modeMenuSwitchesTheView() throws Exception {
		load(hevc);
		AppStart.decoded(gui);
		AppStart.clickMenu(gui, "Mode", "Residuals");
		// Residuals is view mode 2.
		AppStart.waitFor(() -> view().getMode() == 2, 5000);
	}

	@Test
	public void debugYuvInEveryLayoutMatchesTheDecode() throws Exception {
		load(hevc);
		AppStart.decoded(gui);
		AppStart.clickMenu(gui, "YUVDiff", "Open debug YUV...");
		chooserApproves(planar);
		// Opening a debug YUV switches the view to mode 6, the comparison mode.
		assertEquals(6, (int) AppStart.onEdt(() -> view().getMode()));
		assertEquals(0, mismatches());

		AppStart.clickMenu(gui, "YUVDiff", "4:2:0 NV12"); // the planar file read as NV12 no longer matches
		AppStart.waitFor(() -> mismatches() > 0, 5000);
		AppStart.clickMenu(gui, "YUVDiff", "4:2:0 Planar");
		AppStart.waitFor(() -> mismatches() == 0, 5000);

		// picture 1 in decode order is the third shown: the display-order file matches it only in display order
		AppStart.onEdt(() -> { AppStart.find(gui.getContentPane(), javax.swing.JSpinner.class, x -> true).setValue(1); return null; });
		// Setting the spinner to 1 moves to picture 1 in decode order.
		AppStart.waitFor(() -> AppStart.decoded(gui).getDecodeIndex() == 1 && mismatches() == 0, 10000);
		AppStart.clickMenu(gui, "YUVDiff", "Decode order");
		AppStart.waitFor(() -> mismatches() > 0, 5000);
		AppStart.clickMenu(gui, "YUVDiff", "Display order");
		AppStart.waitFor(() -> mismatches() == 0, 5000);
		AppStart.onEdt(() -> { AppStart.find(gui.getContentPane(), javax.swing.JSpinner.class, x -> true).setValue(0); return null; });
		AppStart.waitFor(() -> AppStart.decoded(gui).getDecodeIndex() == 0, 10000);

		// an offset shifts the file's frames: picture 0 is then compared with nothing
		AppStart.clickMenu(gui, "YUVDiff", "Picture offset (0)...");
		JOptionPane offset = AppStart.option("Set YUV Offset");
		// A negative offset is refused with a "Not a number" pane.
		AppStart.onEdt(() -> { offset.setInputValue("-1"); offset.setValue(JOptionPane.OK_OPTION); return null; });
		JOptionPane wrong = AppStart.option("Not a number");
		assertEquals("Please only enter a number >= 0.", wrong.getMessage());
		AppStart.answer(wrong, JOptionPane.OK_OPTION);
		AppStart.clickMenu(gui, "YUVDiff", "Picture offset (0)...");
		JOptionPane one = AppStart.option("Set YUV Offset");
		AppStart.onEdt(() -> { one.setInputValue("1"); one.setValue(JOptionPane.OK_OPTION); return null; });
		AppStart.waitFor(() -> mismatches() > 0, 5000);
		// Anchoring at the current picture resets the static offset to 0 and restores the match.
		AppStart.clickMenu(gui, "YUVDiff", "Set picture offset here");
		AppStart.waitFor(() -> mismatches() == 0 && YUVFile.getOffset() == 0, 5000);

		// planar, NV12, gzip and zip files are told apart by name and content
		File nv12 = File.createTempFile("debug", ".nv12");
		byte[] p = Files.readAllBytes(planar.toPath()), n = p.clone();
		int frame = 128 * 96 * 3 / 2, y = 128 * 96, c = y / 4;
		// Converts each frame to NV12 by interleaving U and V into the chroma area. With y = 12288
		// and c = 3072, bytes 12288 and 12289 become U[0] and V[0]. The frame keeps its 18432
		// bytes.
		for (int f = 0; f < p.length / frame; f++)
			for (int i = 0; i < c; i++) {
				n[f * frame + y + 2 * i] = p[f * frame + y + i];
				n[f * frame + y + 2 * i + 1] = p[f * frame + y + c + i];
			}
		Files.write(nv12.toPath(), n);
		File gz = File.createTempFile("debug", ".gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(p);
		}
		File zip = File.createTempFile("debug", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("debug.yuv"));
			out.write(p);
		}
		// No layout menu is chosen between these files, yet each must match with zero mismatches.
		for (File f : new File[] { nv12, gz, zip }) {
			AppStart.clickMenu(gui, "YUVDiff", "Open debug YUV...");
			chooserApproves(f);
			AppStart.waitFor(() -> mismatches() == 0, 5000);
		}
		// Restores the planar layout before the debug YUV is closed.
		AppStart.clickMenu(gui, "YUVDiff", "4:2:0 Planar");
		AppStart.clickMenu(gui, "YUVDiff", "Close debug YUV");
		AppStart.waitFor(() -> !AppStart.menuItem(gui, "YUVDiff", "Close debug YUV").isEnabled(), 5000);
	}

	@Test
	public void streamCropValuesSkipTheConformanceWindow() throws Exception {
		load(croppedStream);
		AppStart.decoded(gui);
		// Selecting the item directly fires no action. The following doClick turns it off and runs
		// its action, so the test starts from a known state.
		AppStart.onEdt(() -> { AppStart.menuItem(gui, "YUVDiff", "Use stream crop values").setSelected(true); return null; });
		AppStart.clickMenu(gui, "YUVDiff", "Use stream crop values"); // off
		AppStart.clickMenu(gui, "YUVDiff", "Open debug YUV...");
		chooserApproves(cropped);
		AppStart.waitFor(() -> mismatches() > 0, 5000);
		AppStart.clickMenu(gui, "YUVDiff", "Use stream crop values"); // on
		AppStart.waitFor(() -> mismatches() == 0, 5000);
	}

	@Test
	public void changedYuvAndBitstreamAreNoticed() throws Exception {
		// Temporary copies are used because the test changes one file's time and deletes the
		// other.
		File stream = File.createTempFile("watched", ".265");
		Files.copy(hevc.toPath(), stream.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		File yuv = File.createTempFile("watched", ".yuv");
		Files.copy(planar.toPath(), yuv.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		load(stream);
		AppStart.decoded(gui);
		AppStart.onEdt(() -> { AppStart.menuItem(gui, "YUVDiff", "Check for file changes").setSelected(true); return null; });
		AppStart.clickMenu(gui, "YUVDiff", "Open debug YUV...");
		chooserApproves(yuv);
		AppStart.waitFor(() -> AppStart.menuItem(gui, "YUVDiff", "Close debug YUV").isEnabled(), 5000);
		// Moving the modification time 10 seconds ahead makes the watched YUV look changed.
		yuv.setLastModified(System.currentTimeMillis() + 10000);
		JOptionPane changed = AppStart.option("YUV file was changed");
		// Declining the reload brings up a notice, and change checking is then switched off.
		AppStart.answer(changed, JOptionPane.NO_OPTION);
		AppStart.answer(AppStart.option("Not reloading YUV"), JOptionPane.OK_OPTION);
		AppStart.waitFor(() -> !AppStart.menuItem(gui, "YUVDiff", "Check for file changes").isSelected(), 5000);

		// Deleting the watched bitstream closes it, leaving the empty panel.
		stream.delete();
		AppStart.answer(AppStart.option("Bitstream deleted"), JOptionPane.OK_OPTION);
		AppStart.waitFor(() -> gui.getContentPane() instanceof EmptyAnalyzerPanel, 5000);
	}

	@Test
	public void uncaughtExceptionOpensTheCrashDialog() throws Exception {
		// The exception is left uncaught on a plain thread. The crash dialog must show its class
		// on the first line and its message on the second.
		Thread t = new Thread(() -> { throw new IllegalStateException("crash for the test"); });
		t.start();
		CrashDialog d = AppStart.window(CrashDialog.class);
		String text = AppStart.onEdt(() -> d.infoTextArea.getText());
		AppStart.onEdt(() -> { d.dispose(); return null; });
		assertTrue(text.startsWith("class java.lang.IllegalStateException\ncrash for the test\n"));
	}
}
