/*
 * Starts the program once for the whole class and opens Help > About and Help > License through
 * the menu. Each dialog's text is read on the event thread and the dialog is disposed before the
 * assertions run. About must begin with a fixed title line and contain about.txt. License must
 * equal license.txt exactly.
 */
package gui;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HelpMenuTest {
	private static AnalyzerGUI gui;

	@BeforeClass
	public static void startProgram() throws Exception {
		gui = AppStart.start();
	}

	@AfterClass
	public static void close() throws Exception {
		AppStart.close(gui);
	}

	/**
	 * The leading "/" makes the name absolute from the class-path root, and the text is decoded as
	 * UTF-8.
	 */
	private static String resource(String name) throws Exception {
		try (InputStream in = HelpMenuTest.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aboutAndLicenseShowTheirTexts() throws Exception {
		AppStart.clickMenu(gui, "Help", "About");
		AboutDialog about = AppStart.window(AboutDialog.class);
		// The text is read before dispose, so an assertion failure never leaves the dialog open.
		String text = AppStart.onEdt(() -> about.infoTextArea.getText());
		AppStart.onEdt(() -> { about.dispose(); return null; });
		assertTrue(text.startsWith("NextGen Video Analyzer, version 1.0"));
		assertTrue(text.contains(resource("/about.txt")));

		AppStart.clickMenu(gui, "Help", "License");
		LicenseDialog license = AppStart.window(LicenseDialog.class);
		text = AppStart.onEdt(() -> license.infoTextArea.getText());
		AppStart.onEdt(() -> { license.dispose(); return null; });
		assertTrue(text.equals(resource("/license.txt")));
	}
}
