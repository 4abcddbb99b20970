/*
 * Parses command-line flags into static fields, then either builds the GUI on the Swing event
 * thread or, with -regress, decodes the given file without a GUI. The GUI path starts
 * AnalyzerSystem, registers the settings and the main window with an ExitHandler, and restores the
 * last window bounds if they still fit on an attached screen. It then loads any file named on the
 * command line. The regress path picks a decoder by detected codec and batch-decodes, with an
 * optional YUV dump and CSV stats.
 */
package utils;

import data.ParsingIntermediateResult;
import data.ProgressHandler;
import data.Util;
import data.VideoSequence;
import data.hevc.HEVCSequence;
import data.vp9.VP9Sequence;

import gui.AnalyzerGUI;
import gui.CrashDialog;
import gui.GUITools;
import gui.UpdateDialog;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;

public class Launcher {
	
	private static File inputFile = null;
	private static boolean dump = false;
	private static boolean stats = false;
	private static boolean displayOrder = false;
	private static boolean faster = false;

	private static void printVersion() {
		System.out.println(
				AnalyzerSystem.ANALZYER_TITLE + " - version " +
				AnalyzerSystem.MAJOR_VERSION + '.' + AnalyzerSystem.MINOR_VERSION + '.' + AnalyzerSystem.BUGFIX_VERSION);
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			// Flags may appear in any order, and each argument without a leading dash becomes the
			// input file, so the last such argument wins.
			for (String arg : args) {
				if (arg.startsWith("-")) {
					if (arg.equals("-regress"))
						AnalyzerSystem.regressMode = true;
					else if (arg.equals("-simpix"))
						AnalyzerSystem.simpix = true;
					else if (arg.equals("-dump"))
						dump = true;
					else if (arg.equals("-stats"))
						stats = true;
					else if (arg.equals("-display_order"))
						displayOrder = true;
					else if (arg.equals("-fast"))
						faster = true;
					else if (arg.equals("-h") || arg.equals("-help")) {
						printVersion();
						System.out.print("< file name>: Open the indicated file immediatly after loading the UI.\n" +
								"-regress < file name>: Don\'t bring up the GUI, just decode the stream.\n" +
								"-dump: write the decoded sequence to output.yuv (default is decode order). Must be used with -regress\n" +
								"-stats: write some stats to stats.csv. Must be used with -regress\n" +
								"-fast: Skip reconstruction. Must be used with -regress and -stats, and cannot be used with -dump.\n" +
								"-display_order: if used with -dump, the output yuv is written in display order.\n");
						// Help and unknown options both exit at once with status 0, before any
						// later argument is read.
						System.exit(0);
					}
					else {
						System.out.println("Unrecognized command line option.");
						System.exit(0);
					}
				}
				else {
					inputFile = new File(arg);
				}
			}
		}
		
		if (!AnalyzerSystem.regressMode) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					createAndShowUI();
				}
			});
		}
		else {
			printVersion();
			if (inputFile != null)
				regress();
			else
				System.out.println("Missing bitstream file.");
		}

	}

	private static void createAndShowUI() {
		// Settings must exist before the stored window bounds are read below.
		AnalyzerSystem.startSystem();
		GUITools.setupUILnF();
		ExitHandler exit = new ExitHandler();
		AnalyzerGUI gui = new AnalyzerGUI(exit);
		// ExitHandler runs exits last-in first-out, so the GUI's exit runs before the settings'
		// exit.
		exit.add(AnalyzerSystem.settings);
		exit.add(gui);
		Thread.setDefaultUncaughtExceptionHandler(new CrashDialog(gui, exit));

		// default is center of screen at 80% screen size
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 1920x1080 screen gives a 1536x864 window placed at 192,108.
		int defaultW = d.width*80/100;
		int defaultH = d.height*80/100;
		int defaultX = d.width/2 - defaultW/2;
		int defaultY = d.height/2 - defaultH/2;
		int w = defaultW;
		int h = defaultH;
		int x = defaultX;
		int y = defaultY;
		int state = Frame.NORMAL;

		// but try to use stored settings, if present.
		try {
			// A missing key defaults to "void", which throws NumberFormatException and keeps the
			// centred defaults. A frame_state that parsed is kept even if a later key fails.
			state = Integer.parseInt(AnalyzerSystem.settings.getSetting("frame_state", "void"));
			// For a state other than normal the bounds stay at their defaults and only the state
			// is restored.
			if (state == Frame.NORMAL) {
				x = Integer.parseInt(AnalyzerSystem.settings.getSetting("framex", "void"));
				y = Integer.parseInt(AnalyzerSystem.settings.getSetting("framey", "void"));
				w = Integer.parseInt(AnalyzerSystem.settings.getSetting("framew", "void"));
				h = Integer.parseInt(AnalyzerSystem.settings.getSetting("frameh", "void"));
			}

			// make sure the frame will display on an attached screen on the current monitor setup.
			boolean onScreen = false;
			for (GraphicsDevice dev : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				for (GraphicsConfiguration gc : dev.getConfigurations()) {
					// The top-left and bottom-right pixels must both lie inside the same
					// configuration's bounds, so a window spanning two monitors is rejected.
					onScreen = gc.getBounds().contains(x, y) && gc.getBounds().contains(x + w - 1, y + h - 1);
					if (onScreen) // found screen, break out from inner loop.
						break;
				}
				if (onScreen) // found screen, break out from outer loop.
					break;
			}
			if (onScreen) {
				defaultW = w;
				defaultH = h;
				defaultX = x;
				defaultY = y;
			}
		} catch (NumberFormatException ex) {
			// ignore, will use defaults.
		}

		gui.setLocation(defaultX, defaultY);
		gui.setSize(defaultW, defaultH);
		gui.setExtendedState(state);

		gui.setVisible(true);
		// The command-line file is loaded only after the window is shown and the update check has
		// started.
		new UpdateDialog(gui).checkForUpdates();
		if (inputFile != null)
			gui.loadFile(inputFile);
	}
	
	private static void regress() {
		Exception e = null;
		try {
			VideoSequence seq = null;
			// Codec 1 is decoded as HEVC and codec 2 as VP9; any other value exits with status -1.
			int codec = Util.detectCodec(inputFile);
			switch (codec) {
			case 1: // HEVC
				seq = new HEVCSequence(inputFile);
				break;
			case 2: // VP9
				seq = new VP9Sequence(inputFile);
				break;
			default:
				System.out.println("Unknown codec.");
				System.exit(-1);
				break;
			}
			File decodedYUV = dump ? new File("output.yuv") : null;
			File outfile = stats ? new File("stats.csv") : null;
			// -fast skips reconstruction, which a dump needs, so it is turned off when -dump is
			// given.
			if (dump && faster)
				faster = false;
			seq.batchDecode(decodedYUV, outfile, displayOrder, faster, new ProgressHandler() {
				@Override
				public void handle(ParsingIntermediateResult result) {
					System.out.println(result.getMsg());
				}
			});
		} catch (IOException | ParseException e1) {
			// Only IO and parse failures are caught here; they print their message and exit with
			// -1.
			e = e1;
		}
		if (e != null) {
			System.out.println("Problem decoding stream: " + e.getMessage());
			System.exit(-1);
		}
	}

}
