/*
 * Opens the analyzer window through AppStart three times and checks its content pane, title and
 * bounds. The first test writes the frame keys into the user-root Preferences before each start,
 * so the window must read them when it opens. It expects stored bounds to be used as they are, and
 * centred 80 % bounds when framex puts the frame off screen. The second test starts with "-simpix"
 * and a stream path, and expects the HEVC panel, a title led by the file name and an enabled
 * SimPix menu item.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.prefs.Preferences;

import org.junit.Test;

import gui.hevc.HEVCAnalyzerPanel;

/** The window as Launcher opens it: without a stream, with one, and with -simpix. */
public class StartTest {

	@Test
	public void withoutStreamAtStoredBoundsOrCentred() throws Exception {
		// Preferences writes to the real user root node, so these keys stay in the user's
		// preference store after the run.
		Preferences prefs = Preferences.userRoot();
		prefs.put("frame_state", "0");
		prefs.put("framex", "20");
		prefs.put("framey", "30");
		prefs.put("framew", "700");
		prefs.put("frameh", "500");
		AnalyzerGUI gui = AppStart.start();
		Rectangle stored = AppStart.onEdt(gui::getBounds);
		assertTrue(AppStart.onEdt(gui::getContentPane) instanceof EmptyAnalyzerPanel);
		assertFalse(AppStart.onEdt(gui::getTitle).contains("|"));
		AppStart.close(gui);
		assertEquals(new Rectangle(20, 30, 700, 500), stored);

		prefs.put("framex", "-5000"); // off every screen: 80 % of the screen, centred
		AnalyzerGUI centred = AppStart.start();
		Rectangle r = AppStart.onEdt(centred::getBounds);
		AppStart.close(centred);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Each side is 80 % of the screen and is centred with integer division; on a 1920x1080
		// screen that gives x = 960 - 768 = 192, y = 540 - 432 = 108, width 1536, height 864.
		assertEquals(new Rectangle(d.width / 2 - d.width * 80 / 200, d.height / 2 - d.height * 80 / 200, d.width * 80 / 100, d.height * 80 / 100), r);
	}

	@Test
	public void withStreamAndSimPix() throws Exception {
		// Turning the resource URL into a File needs a file: URL, so clip.265 must lie on disk
		// rather than inside a jar.
		File clip = new File(getClass().getResource("/clip.265").toURI());
		AnalyzerGUI gui = AppStart.start("-simpix", clip.getPath());
		try {
			assertNotNull(AppStart.decoded(gui));
			assertTrue(AppStart.onEdt(gui::getContentPane) instanceof HEVCAnalyzerPanel);
			assertTrue(AppStart.onEdt(gui::getTitle).startsWith("clip.265 | "));
			assertTrue(AppStart.menuItem(gui, "YUVDiff", "Connect to SimPix").isEnabled()); // present with -simpix only
		} finally {
			AppStart.close(gui);
		}
	}
}
