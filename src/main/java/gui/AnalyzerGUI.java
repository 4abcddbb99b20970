/*
 * Main application window: it builds the menus, picks an analyzer panel to match the codec
 * detected in a bitstream, and manages an optional debug YUV source, either a file or a SimPix
 * connection, shown alongside it. All menu actions forward to the panel held in ui. loadFile is
 * the single path for opening, reloading and closing a bitstream. It swaps the panel, rebuilds the
 * Mode menu, resets all YUV state, then loads the bitstream and starts a timer that watches the
 * file. A second timer does the same for the debug YUV file. Settings are written back to
 * AnalyzerSystem.settings in exit().
 */
package gui;

import data.SimPixYUV;
import data.Util;
import data.YUVFile;

import gui.hevc.HEVCAnalyzerPanel;
import gui.vp9.VP9AnalyzerPanel;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileFilter;

import utils.AnalyzerSystem;
import utils.ExitHandler;
import utils.Exitable;
import utils.FileChangedTask;

/**
 * Implements exit() from Exitable to save window geometry, YUV options and recent files. Both
 * window closing and Quit go through the ExitHandler passed to the constructor.
 */
public class AnalyzerGUI extends JFrame implements Exitable {
	private final String title = "Intel Video Pro Analyzer 2014";
	private JMenuItem[] recentFilesMenuItems;
	private ExitHandler exitHandler = null;
	/**
	 * Panel currently shown as the content pane. It is created in the constructor and replaced on
	 * every loadFile, so it is non-null whenever a menu action runs.
	 */
	private AbstractAnalyzerPanel ui;
	private JMenu mnFile;
	private JFileChooser jfcBitstream = null;
	private JFileChooser jfcYUV = null;
	private JMenuItem mntmRecentFilesAppear;
	private JMenuItem mntmModeHere;
	private JCheckBoxMenuItem chckbxmntmModifiedChecker;
	private YUVFile yuvFile;
	private SimPixYUV simpix;
	/**
	 * The true argument makes the timer thread a daemon. A cancelled java.util.Timer cannot
	 * schedule again, so setTimer replaces it instead of reusing it.
	 */
	private Timer yuvTimer = new Timer(true);
	private JMenuItem mntmCloseDebugYuv;
	private JRadioButtonMenuItem rdbtnmntmPlanar;
	private ButtonGroup yuvFormatButtonGroup;
	private ButtonGroup modeButtonGroup;
	/**
	 * Set by loadFile to the Mode menu item whose index equals the panel's YUV mode number, so
	 * opening a YUV file can tick that item.
	 */
	private JRadioButtonMenuItem rdbtnmntmModeYuv = null;
	private JRadioButtonMenuItem rdbtnmntmNv12;
	private JCheckBoxMenuItem chckbxmntmCrop;
	private JMenuItem mntmYuvOffset;
	private JMenu mnMode;
	/**
	 * Last detected codec, one of the Util.CODEC_ constants, or -1 before the first load.
	 */
	private int codec = -1;
	private JMenuItem mntmOpenDebugYuv;
	private JMenuItem mntmConnectToSimpix;
	private JMenuItem mntmCloseBitstream;
	/**
	 * Watches the loaded bitstream. It is created only for a known codec and cancelled at the
	 * start of every loadFile.
	 */
	private Timer fileTimer;
	/**
	 * Last argument given to loadFile, possibly null. The watcher callbacks read it and do nothing
	 * when it is null.
	 */
	private File currentFile;

	public AnalyzerGUI(ExitHandler exitHandler) {
		setIconImage(Toolkit.getDefaultToolkit().getImage(AnalyzerGUI.class.getResource("/img/mag_icon.png")));
		this.exitHandler = exitHandler;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				AnalyzerGUI.this.exitHandler.run();
			}
		});

		// The menu bar must exist before updateRecentFiles, which edits mnFile and removes the
		// placeholder item.
		setJMenuBar(getGUIMenuBar());
		updateRecentFiles();

		setTitle(title);

		// Both choosers open one file at a time and start in the shared working directory.
		jfcBitstream = new JFileChooser(AnalyzerSystem.cwd);
		jfcBitstream.setMultiSelectionEnabled(false);
		jfcBitstream.setDialogType(JFileChooser.OPEN_DIALOG);
		jfcBitstream.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfcBitstream.setFileFilter(new FileFilter() {
			public String getDescription() {
				return "Supported bitstream files";
			}

			@Override
			public boolean accept(File f) {
				// Extensions are compared in lower case, so "CLIP.HEVC" is listed. Directories
				// pass so the user can navigate. Codec detection in loadFile decides what actually
				// opens.
				return f.getName().toLowerCase().endsWith(".bin")
						|| f.getName().toLowerCase().endsWith(".hevc")
						|| f.getName().toLowerCase().endsWith(".h265")
						|| f.getName().toLowerCase().endsWith(".265")
						|| f.getName().toLowerCase().endsWith(".vp9")
						|| f.getName().toLowerCase().endsWith(".webm")
						|| f.getName().toLowerCase().endsWith(".mkv")
						|| f.getName().toLowerCase().endsWith(".ivf")
						|| f.isDirectory();
			}
		});

		jfcYUV = new JFileChooser(AnalyzerSystem.cwd);
		jfcYUV.setMultiSelectionEnabled(false);
		jfcYUV.setDialogType(JFileChooser.OPEN_DIALOG);
		jfcYUV.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfcYUV.setFileFilter(new FileFilter() {
			public String getDescription() {
				return "YUV files";
			}

			@Override
			public boolean accept(File f) {
				// Compressed .gz and .zip names are listed as well; the filter only looks at the
				// name.
				return f.getName().toLowerCase().endsWith(".yuv")
						|| f.getName().toLowerCase().endsWith(".nv12")
						|| f.getName().toLowerCase().endsWith(".gz")
						|| f.getName().toLowerCase().endsWith(".zip")
						|| f.isDirectory();
			}
		});

		// Open the first file dropped onto the window
		setTransferHandler(new TransferHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean importData(TransferSupport support) {
				Transferable t = support.getTransferable();
				try {
					// javaFileListFlavor yields a java.util.List of File, hence the unchecked
					// cast.
					List<File> l = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
					// Only the first dropped file is used. It also sets the chooser's directory.
					jfcBitstream.setCurrentDirectory(l.get(0));

					loadFile(l.get(0));
					return true;
				} catch (UnsupportedFlavorException e) {
					return false;
				} catch (IOException e) {
					return false;
				}
			}

			// Any drag that carries a file list is accepted here. Whether the file is usable is
			// decided by loadFile.
			public boolean canImport(TransferSupport support) {
				if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					return false;

				return true;
			}
		});

		// Starting with an empty panel means loadFile can always call ui.exit() on the previous
		// panel.
		ui = new EmptyAnalyzerPanel(this);
		setContentPane(ui);
	}

	/**
	 * Builds the File, Mode, YUVDiff and Help menus. It keeps items in fields so loadFile and the
	 * listeners can enable them later. The File menu order matters: updateRecentFiles inserts
	 * entries from position 3, after Open, Close and the first separator.
	 */
	private JMenuBar getGUIMenuBar() {
		JMenuBar bar = new JMenuBar();

		mnFile = new JMenu("File");
		bar.add(mnFile);

		JMenuItem mntmOpenBitstream = new JMenuItem("Open bitstream...");
		mntmOpenBitstream.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				InputEvent.CTRL_MASK));
		mntmOpenBitstream.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog restarts in the shared cwd each time. loadFile moves cwd to the
				// folder of a file it accepts.
				jfcBitstream.setCurrentDirectory(AnalyzerSystem.cwd);
				if (jfcBitstream.showOpenDialog(AnalyzerGUI.this) == JFileChooser.APPROVE_OPTION)
					loadFile(jfcBitstream.getSelectedFile());
			}
		});
		mnFile.add(mntmOpenBitstream);

		mntmCloseBitstream = new JMenuItem("Close bitstream");
		mntmCloseBitstream.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
				InputEvent.CTRL_MASK));
		// Enabled by loadFile only once a known codec is loaded.
		mntmCloseBitstream.setEnabled(false);
		mntmCloseBitstream.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeUI();
			}
		});
		mnFile.add(mntmCloseBitstream);

		JSeparator sepX = new JSeparator();
		mnFile.add(sepX);

		// Placeholder that updateRecentFiles removes as soon as any recent file exists.
		mntmRecentFilesAppear = new JMenuItem("Recent files appear here");
		mntmRecentFilesAppear.setEnabled(false);
		mnFile.add(mntmRecentFilesAppear);

		JSeparator sepX2 = new JSeparator();
		mnFile.add(sepX2);

		JMenuItem mntmQuit = new JMenuItem("Quit");
		mntmQuit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
				InputEvent.CTRL_MASK));
		mntmQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AnalyzerGUI.this.exitHandler.run();
			}
		});
		mnFile.add(mntmQuit);

		mnMode = new JMenu("Mode");
		bar.add(mnMode);

		// Placeholder; loadFile clears this menu and fills it with the panel's modes.
		mntmModeHere = new JMenuItem("Load bitstream first");
		mntmModeHere.setEnabled(false);
		mnMode.add(mntmModeHere);

		modeButtonGroup = new ButtonGroup();

		JMenu mnYuvdiff = new JMenu("YUVDiff");
		bar.add(mnYuvdiff);

		mntmOpenDebugYuv = new JMenuItem("Open debug YUV...");
		mnYuvdiff.add(mntmOpenDebugYuv);
		mntmOpenDebugYuv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				InputEvent.CTRL_MASK));
		// Stays disabled until loadFile has installed a panel for a known codec.
		mntmOpenDebugYuv.setEnabled(false);
		mntmOpenDebugYuv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jfcYUV.setCurrentDirectory(AnalyzerSystem.cwd);
				if (jfcYUV.showOpenDialog(AnalyzerGUI.this) == JFileChooser.APPROVE_OPTION) {
					// The working directory follows the chooser even if the chosen file then turns
					// out not to exist.
					AnalyzerSystem.cwd = jfcYUV.getCurrentDirectory();
					if (jfcYUV.getSelectedFile().exists()) {
						yuvFile = new YUVFile(jfcYUV.getSelectedFile());
						
						// guess the format from the file extension
						boolean ext_nv12 = (jfcYUV.getSelectedFile().getName().toLowerCase().endsWith("nv12"));
						// setSelected on a radio item fires no ActionEvent, so the format
						// listeners do not run. The format is therefore set directly on YUVFile
						// below.
						rdbtnmntmPlanar.setSelected(!ext_nv12);
						rdbtnmntmNv12.setSelected(ext_nv12);
						YUVFile.setFormat(ext_nv12 ? "420_NV12" : "420_PLANAR");

						// A YUV file replaces any SimPix connection. The connection is stopped and
						// detached from the panel before the file is loaded.
						if (simpix != null) {
							simpix.stop();
							ui.setSimPix(null);
						}
						
						// The panel is switched to its YUV mode first and then given the file.
						ui.setMode(ui.getYUVModeNum());
						ui.loadYUV(yuvFile);

						mntmCloseDebugYuv.setEnabled(true);

						// ui.setMode does not touch the menu, so the Mode radio items are updated
						// by hand to show the YUV mode.
						modeButtonGroup.clearSelection();
						rdbtnmntmModeYuv.setSelected(true);

						// File watching starts only if "Check for file changes" is ticked.
						if (chckbxmntmModifiedChecker.isSelected() == true)
							setTimer();
					} else {
						JOptionPane.showMessageDialog(AnalyzerGUI.this,
								"File does not exist", "File problem",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		mntmConnectToSimpix = new JMenuItem("Connect to SimPix");
		mntmConnectToSimpix.setEnabled(false);
		mntmConnectToSimpix.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// If SimPixYUV construction throws IOException, the remaining steps are
					// skipped and only an error dialog appears.
					simpix = new SimPixYUV();
					yuvFile = null;
					// Stops any YUV file watching. The cancelled timer is replaced only when
					// setTimer runs again.
					yuvTimer.cancel();
					ui.loadYUV(null);
					ui.setMode(ui.getYUVModeNum());
					ui.setSimPix(simpix);

					mntmCloseDebugYuv.setEnabled(true);
					mntmConnectToSimpix.setEnabled(false);
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(AnalyzerGUI.this,
							"IO error creating connection:" + e1.getMessage(),
							"Connection failed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// The item exists either way so enable calls work, but it is only shown when
		// AnalyzerSystem.simpix is set.
		if (AnalyzerSystem.simpix)
			mnYuvdiff.add(mntmConnectToSimpix);

		mntmCloseDebugYuv = new JMenuItem("Close debug YUV");
		mntmCloseDebugYuv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing drops the file, stops watching, reloads the panel with no YUV and
				// detaches SimPix. Connect to SimPix becomes available again.
				yuvFile = null;
				yuvTimer.cancel();
				ui.loadYUV(null);

				mntmCloseDebugYuv.setEnabled(false);
				mntmConnectToSimpix.setEnabled(true);

				if (simpix != null) {
					simpix.stop();
					ui.setSimPix(null);
				}
			}
		});
		mntmCloseDebugYuv.setEnabled(false);
		mnYuvdiff.add(mntmCloseDebugYuv);

		JSeparator sep0 = new JSeparator();
		mnYuvdiff.add(sep0);

		yuvFormatButtonGroup = new ButtonGroup();

		rdbtnmntmPlanar = new JRadioButtonMenuItem("4:2:0 Planar");
		mnYuvdiff.add(rdbtnmntmPlanar);
		// Initial ticks follow YUVFile's static format at menu build time.
		rdbtnmntmPlanar.setSelected(YUVFile.getFormat() == "420_PLANAR");
		yuvFormatButtonGroup.add(rdbtnmntmPlanar);
		rdbtnmntmPlanar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The format is static on YUVFile, so it applies to every later load. The panel
				// reloads the current yuvFile, which may be null.
				YUVFile.setFormat("420_PLANAR");
				ui.loadYUV(yuvFile);
			}
		});

		rdbtnmntmNv12 = new JRadioButtonMenuItem("4:2:0 NV12");
		mnYuvdiff.add(rdbtnmntmNv12);
		rdbtnmntmNv12.setSelected(YUVFile.getFormat() == "420_NV12");
		rdbtnmntmNv12.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				YUVFile.setFormat("420_NV12");
				ui.loadYUV(yuvFile);
			}
		});
		yuvFormatButtonGroup.add(rdbtnmntmNv12);

		JSeparator sep1 = new JSeparator();
		mnYuvdiff.add(sep1);

		// Local group, since only these two order items use it.
		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem dispOrder = new JRadioButtonMenuItem(
				"Display order");
		mnYuvdiff.add(dispOrder);
		bg.add(dispOrder);
		dispOrder.setSelected(YUVFile.getOrder() == "DISPLAY");
		dispOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				YUVFile.setOrder("DISPLAY");
				ui.loadYUV(yuvFile);
			}
		});

		JRadioButtonMenuItem decOrder = new JRadioButtonMenuItem(
				"Decode order");
		mnYuvdiff.add(decOrder);
		bg.add(decOrder);
		decOrder.setSelected(YUVFile.getOrder() == "DECODE");
		decOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				YUVFile.setOrder("DECODE");
				ui.loadYUV(yuvFile);
			}
		});

		JSeparator sep2 = new JSeparator();
		mnYuvdiff.add(sep2);

		chckbxmntmCrop = new JCheckBoxMenuItem("Use stream crop values");
		// With no stored "yuv_crop" setting the default "1" applies, so cropping starts enabled.
		chckbxmntmCrop.setSelected(AnalyzerSystem.settings.getSetting(
				"yuv_crop", "1").equals("1"));
		chckbxmntmCrop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				YUVFile.setUseCrop(chckbxmntmCrop.isSelected());
				ui.loadYUV(yuvFile);
			}
		});
		mnYuvdiff.add(chckbxmntmCrop);

		JMenuItem mntmHereYuvOffset = new JMenuItem("Set picture offset here");
		mntmHereYuvOffset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Index of the current picture in the chosen order. In DECODE order it is the
				// decode index, otherwise the display index.
				int idx = (YUVFile.getOrder() == "DECODE") ? ui.getCurrentPic().getDecodeIndex() : ui
						.getCurrentPic().getDisplayIndex();
				// A negative display index means the picture has no place in a display-ordered YUV
				// file. For example, index -1 shows the error and keeps the old offset.
				if (idx < 0 && YUVFile.getOrder() == "DISPLAY") {
					JOptionPane
							.showMessageDialog(
									AnalyzerGUI.this,
									"In display order, this picture doesn't exist in the YUV file.",
									"Can't set offset",
									JOptionPane.ERROR_MESSAGE);
					return;
				}
				YUVFile.setOffset(idx);
				// The label keeps showing the offset in use, e.g. "Picture Offset (7)...".
				mntmYuvOffset.setText("Picture Offset (" + idx + ")...");
				ui.loadYUV(yuvFile);
			}
		});
		mnYuvdiff.add(mntmHereYuvOffset);

		mntmYuvOffset = new JMenuItem("Picture offset (0)...");
		mnYuvdiff.add(mntmYuvOffset);
		mntmYuvOffset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no selection values, showInputDialog offers a free text field prefilled
				// with the current offset. It returns null on cancel.
				String input = (String) JOptionPane
						.showInputDialog(
								AnalyzerGUI.this,
								"Enter the picture number of the first picture in the YUV file:",
								"Set YUV Offset", JOptionPane.QUESTION_MESSAGE,
								null, null, YUVFile.getOffset());

				if (input == null)
					return;
				// Starting at -1 sends non-numeric input to the error branch. "abc" gives -1 and
				// an error, while "12" sets offset 12 and relabels the item.
				int val = -1;

				try {
					val = Integer.parseInt(input);
				} catch (NumberFormatException nfe) {
				}
				if (val >= 0) {
					YUVFile.setOffset(val);
					ui.loadYUV(yuvFile);

					mntmYuvOffset.setText("Picture Offset (" + val + ")...");

				} else
					JOptionPane.showMessageDialog(AnalyzerGUI.this,
							"Please only enter a number >= 0.",
							"Not a number", JOptionPane.ERROR_MESSAGE);
			}
		});

		chckbxmntmModifiedChecker = new JCheckBoxMenuItem(
				"Check for file changes");
		mnYuvdiff.add(chckbxmntmModifiedChecker);
		// With no stored "yuv_check" setting the default "1" applies, so checking starts enabled.
		chckbxmntmModifiedChecker.setSelected(AnalyzerSystem.settings
				.getSetting("yuv_check", "1").equals("1"));
		chckbxmntmModifiedChecker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking it calls setTimer, which does nothing when no YUV file is open.
				// Unticking stops the current YUV timer.
				if (chckbxmntmModifiedChecker.isSelected())
					setTimer();
				else
					yuvTimer.cancel();
			}
		});

		JMenu mnHelp = new JMenu("Help");
		bar.add(mnHelp);

		JMenuItem mntmAbout = new JMenuItem("About");
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new AboutDialog(AnalyzerGUI.this).display();
			}
		});
		mnHelp.add(mntmAbout);

		JMenuItem mntmLicense = new JMenuItem("License");
		mntmLicense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new LicenseDialog(AnalyzerGUI.this).display();
			}
		});
		mnHelp.add(mntmLicense);
		
		return bar;
	}

	/**
	 * Rebuilds the recent file entries in the File menu.
	 */
	private void updateRecentFiles() {
		// Slot i of this array holds the menu item for AnalyzerSystem.recentFiles[i]. Items from
		// the last rebuild are removed before new ones are made.
		if (recentFilesMenuItems == null)
			recentFilesMenuItems = new JMenuItem[9];
		else {
			for (int i = 0; i < recentFilesMenuItems.length; i++)
				if (recentFilesMenuItems[i] != null)
					mnFile.remove(recentFilesMenuItems[i]);
		}

		for (int i = 0; i < AnalyzerSystem.recentFiles.length; i++) {
			File f = AnalyzerSystem.recentFiles[i];
			if (f != null) {
				mnFile.remove(mntmRecentFilesAppear);

				// The absolute path is shortened by GUITools.getMaxString with a limit of 50 for
				// the menu label.
				JMenuItem m = new JMenuItem(GUITools.getMaxString(
						f.getAbsolutePath(), 50));

				// Each entry captures its file and slot index. A click moves that entry to the
				// top, points cwd and the chooser at it, and loads it. loadFile then adds it to
				// the recent list and calls this method again to rebuild.
				class FileOpenActionListener implements ActionListener {
					File f;

					int idx;

					public FileOpenActionListener(File f, int idx) {
						this.f = f;
						this.idx = idx;
					}

					public void actionPerformed(ActionEvent e) {
						AnalyzerSystem.moveRecentFileToTop(idx);
						AnalyzerSystem.cwd = f.getParentFile();
						jfcBitstream.setCurrentDirectory(f);
						loadFile(f);
					}
				}
				;

				m.addActionListener(new FileOpenActionListener(f, i));
				recentFilesMenuItems[i] = m;
				// Position 3 + i puts entries below Open, Close and the first separator, in the
				// order of recentFiles.
				mnFile.add(m, 3 + i);
			}
		}
	}

	public void exit() {
		// Position and size are saved only in the normal state, so a maximized or minimized window
		// does not overwrite the restore bounds.
		if (getExtendedState() == JFrame.NORMAL) {
			AnalyzerSystem.settings.setSetting("framex", getLocation().x);
			AnalyzerSystem.settings.setSetting("framey", getLocation().y);
			AnalyzerSystem.settings.setSetting("framew", getSize().width);
			AnalyzerSystem.settings.setSetting("frameh", getSize().height);
			AnalyzerSystem.settings.setSetting("frameh", getSize().height);
		}

		// The extended state is saved in every case so the window can reopen in the same state.
		AnalyzerSystem.settings.setSetting("frame_state", getExtendedState());
		AnalyzerSystem.settings.setSetting("cwd",
				AnalyzerSystem.cwd.getAbsolutePath());
		AnalyzerSystem.settings.setSetting("yuv_format", YUVFile.getFormat());
		AnalyzerSystem.settings.setSetting("yuv_order", YUVFile.getOrder());
		AnalyzerSystem.settings.setSetting("yuv_check",
				chckbxmntmModifiedChecker.isSelected());
		AnalyzerSystem.settings.setSetting("yuv_crop",
				chckbxmntmCrop.isSelected());
		AnalyzerSystem.settings.setSetting("hex", AnalyzerSystem.hex);
		AnalyzerSystem.saveRecentFiles();

		// The panel is told to exit last, after the frame's own settings are stored.
		if (ui != null)
			ui.exit();
	}

	/**
	 * Every Mode menu item gets one switcher bound to its own index. Menu position i therefore
	 * selects panel mode i.
	 */
	private class ModeSwitcher implements ActionListener {
		private final int mode;

		public ModeSwitcher(int mode) {
			this.mode = mode;
		}

		public void actionPerformed(ActionEvent arg0) {
			ui.setMode(mode);
		}
	}

	/**
	 * Does nothing without a YUV file. Otherwise it replaces the timer and polls the file with
	 * FileChangedTask every 5000 ms after a 5000 ms delay. The first Runnable handles a change and
	 * the second handles deletion.
	 */
	private void setTimer() {
		if (yuvFile == null) {
			return;
		}
		yuvTimer.cancel();
		yuvTimer = new Timer(true);
		yuvTimer.scheduleAtFixedRate(new FileChangedTask(yuvFile.getFile(),
				new Runnable() {
					public void run() {
						// Cancelling before the dialog stops the next poll from raising another
						// prompt while this one is open.
						yuvTimer.cancel();

						int ret = JOptionPane.showConfirmDialog(
								AnalyzerGUI.this, yuvFile.toString()
										+ " has been modifed on disk, reload?",
								"YUV file was changed",
								JOptionPane.YES_NO_OPTION);
						// Yes reloads and re-arms watching with a fresh timer. No unticks the
						// checkbox and leaves polling stopped.
						if (ret == JOptionPane.YES_OPTION) {
							ui.loadYUV(yuvFile);
							setTimer();
						}
						else {
							JOptionPane.showMessageDialog(AnalyzerGUI.this,
									"No further notifications will be shown.",
									"Not reloading YUV",
									JOptionPane.INFORMATION_MESSAGE);
							chckbxmntmModifiedChecker.setSelected(false);
						}
					}
				}, new Runnable() {
					public void run() {
						yuvTimer.cancel();
						JOptionPane.showMessageDialog(
								AnalyzerGUI.this,
								yuvFile.toString()
										+ " has been deleted, it will be unloaded.",
								"YUV file deleted",
								JOptionPane.INFORMATION_MESSAGE);
						// doClick runs the Close debug YUV listener, so a deleted file is unloaded
						// by the same steps as a manual close.
						mntmCloseDebugYuv.doClick();
					}
				}), 5000, 5000);
	}

	/**
	 * Central state change for the bitstream: a file opens or reloads it, and null closes it. The
	 * codec is detected, the old panel exits, a new panel and Mode menu are built, and YUV and
	 * SimPix state are cleared. For a known codec the title, cwd, recent files and bitstream
	 * watcher are then set up.
	 */
	public void loadFile(File f) {		
		currentFile = f;
					
		// The old watcher is stopped first so it cannot fire for a file that is being replaced.
		if (fileTimer != null)
			fileTimer.cancel();
		int codectype = Util.CODEC_UNKNOWN;

		if (f != null) {
			try {
				// If detection throws, codectype stays unknown. The empty panel is loaded and the
				// "Unknown codec type" message follows the IO error.
				codectype = Util.detectCodec(f);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(AnalyzerGUI.this, "IO Error reading file " + e.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		// The outgoing panel gets exit() before it is replaced.
		ui.exit();
		codec = codectype;

		// Unknown codecs and any value not listed fall back to the empty panel.
		switch (codec) {
		case Util.CODEC_UNKNOWN:
			ui = new EmptyAnalyzerPanel(this);
			break;
		case Util.CODEC_HEVC:
			ui = new HEVCAnalyzerPanel(this);
			break;
		case Util.CODEC_VP9:
			ui = new VP9AnalyzerPanel(this);
			break;
		default:
			ui = new EmptyAnalyzerPanel(this);			
		}

		// A new group keeps items from the previous panel out of the radio selection. The Mode
		// menu is rebuilt from the new panel's modes.
		modeButtonGroup = new ButtonGroup();
		mnMode.removeAll();

		for(int i = 0; i < ui.getNumModes(); i++) {
			JRadioButtonMenuItem m = new JRadioButtonMenuItem(ui.getModeName(i));
			modeButtonGroup.add(m);
			m.addActionListener(new ModeSwitcher(i));
			// Mode i gets function key F1 + i, so mode 0 is F1 and mode 2 is F3.
			m.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + i, 0));
			m.setSelected(i == ui.getStartupMode());
			
			mnMode.add(m);
			
			if(i == ui.getYUVModeNum())
				rdbtnmntmModeYuv = m;
		}

		// Revalidating lays out the newly set content pane.
		setContentPane(ui);
		revalidate();

		// YUV sources need a panel for a known codec.
		mntmOpenDebugYuv.setEnabled(codec != Util.CODEC_UNKNOWN);
		mntmConnectToSimpix.setEnabled(codec != Util.CODEC_UNKNOWN);

		// A loaded bitstream never keeps a YUV file, YUV watcher or SimPix connection from before.
		mntmCloseDebugYuv.setEnabled(false);
		yuvTimer.cancel();
		ui.loadYUV(null);

		yuvFile = null;
		if (simpix != null)
			simpix.stop();
		simpix = null;

		mntmCloseDebugYuv.setEnabled(false);
		mntmConnectToSimpix.setEnabled(codec != Util.CODEC_UNKNOWN);

		if (codec != Util.CODEC_UNKNOWN) {
			// f is non-null here, because a known codec only comes from detecting a real file.
			setTitle(f.getName() + " | " + title);
			// The absolute file is used so the parent folder is found even for a relative path.
			AnalyzerSystem.cwd = f.getAbsoluteFile().getParentFile();
			// The file goes to the top of the recent list first, then the menu is rebuilt from it.
			AnalyzerSystem.addRecentFile(f);
			mntmCloseBitstream.setEnabled(true);
			ui.loadBitstream(f);
			updateRecentFiles();
			
			// New watcher for this bitstream, polling every 5000 ms. On a change the user can
			// reload the same file or close it, and on deletion the file is closed. Both paths go
			// back through loadFile.
			fileTimer = new Timer(true);
			fileTimer.scheduleAtFixedRate(new FileChangedTask(f,
					new Runnable() {
						public void run() {
							// currentFile is null once the bitstream has been closed, so a pending
							// poll result is ignored.
							if (currentFile == null)
								return;
								
							// Cancelled before the dialog so only one prompt appears. loadFile
							// starts a new watcher if the file is reloaded.
							fileTimer.cancel();

							int ret = JOptionPane.showConfirmDialog(
									AnalyzerGUI.this, currentFile.toString()
											+ " has been modifed on disk, reload?",
									"Bitstream changed",
									JOptionPane.YES_NO_OPTION);
							if (ret == JOptionPane.YES_OPTION)
								loadFile(currentFile);
							else
								loadFile(null);
						}
					}, new Runnable() {
						public void run() {
							if (currentFile == null)
								return;

							fileTimer.cancel();
							JOptionPane.showMessageDialog(
									AnalyzerGUI.this,
									currentFile.toString()
											+ " has been deleted, it will be unloaded.",
									"Bitstream deleted",
									JOptionPane.INFORMATION_MESSAGE);
							loadFile(null);
						}
					}), 5000, 5000);

		} else {
			// Closing or loading an unknown file resets the title and disables Close.
			mntmCloseBitstream.setEnabled(false);
			setTitle(title);
			// The error is shown only when a file was given; loadFile(null) closes silently.
			if (f != null)
				JOptionPane.showMessageDialog(this, "Unknown codec type", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Closing the bitstream is loadFile with null, which leaves the empty panel and the plain
	 * title.
	 */
	public void closeUI() {
		loadFile(null);
	}
}
