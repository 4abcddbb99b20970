/*
 * Analyzes an HEVC bitstream in a Swing panel: a SwingWorker parses the chosen file into an
 * HEVCSequence, then the panel fills a filmstrip of thumbnails, a grid of selection info, tabbed
 * syntax tables and a raw-byte text area. Picture changes from thumbnail clicks, the spinner, the
 * NAL table, the reset button and the end of playback all lead to parsePicInBackground. That
 * method cancels the previous task, decodes the current picture in the background, and pushes the
 * result to the panels in done(). Selections inside a picture arrive through
 * updateUIWithSelection, which re-runs CABAC decoding of one LCU from its saved state to show
 * per-CU and per-TU syntax. The shared worker field holds the last task started (load, decode or
 * extraction), and the flags thumbnailClicked, parsing and nalDecodeSliceIdx keep the spinner
 * listener from reacting to picture changes made by code.
 */
package gui.hevc;

import data.BitStreamReader;
import data.CropInfo;
import data.EvaluationLimitsExceededException;
import data.ParsingIntermediateResult;
import data.Picture;
import data.ProgressHandler;
import data.SimPixYUV;
import data.SyntaxElementList;
import data.YUVFile;
import data.hevc.CABACDecoder;
import data.hevc.CABACState;
import data.hevc.CU;
import data.hevc.HEVCPicture;
import data.hevc.HEVCSequence;
import data.hevc.NALUnit;
import data.hevc.PU;
import data.hevc.Slice;
import data.hevc.TU;

import gui.AbstractAnalyzerPanel;
import gui.AnalyzerGUI;
import gui.GUITools;
import gui.StatsPanel;
import gui.StatusAndProgressPanel;
import gui.SyntaxElementsPanel;
import gui.ThumbnailPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import utils.AnalyzerSystem;
import utils.VideoPlayer;

public class HEVCAnalyzerPanel extends AbstractAnalyzerPanel {
	/**
	 * Parsed stream and its current picture; null until loadBitstream runs, and replaced by a new
	 * instance on every load.
	 */
	private HEVCSequence seq = null;
	/**
	 * Optional reference YUV set by loadYUV; cleared on each new bitstream, and positioned by the
	 * current picture's display index before each decode.
	 */
	private YUVFile yuvFile = null;
	/**
	 * Save dialog shared by the "Extract Pic" button and extractNals, filtered to .bin names and
	 * directories.
	 */
	private JFileChooser jfcExtract = null;


	private JLabel cuSizeLabel;
	private JLabel framesInfoLabel;
	private JLabel heightInfoLabel;
	private JLabel widthInfoLabel;
	private JLabel lcuAddressInfoLabel;
	private JLabel lcuColRowInfoLabel;
	private JLabel tileColRowInfoLabel;
	private JLabel cuDepthInfoLabel;
	private JLabel puShapeInfoLabel;
	private JLabel tuDepthInfoLabel;
	private HEVCInfoPanel videoInfoPanel;
	private JSplitPane mainSplitPane;
	private JTextArea rawBitstreamTextArea;
	private SyntaxElementsPanel ppsList;
	private SyntaxElementsPanel spsList;
	private SyntaxElementsPanel cuList;
	private SlicePanel sliceList;
	private SyntaxElementsPanel tuList;
	/**
	 * True only when the load worker's get() returned without an exception; when false,
	 * rebuildThumbnails leaves the filmstrip empty and updateUIWithNewStream does not decode.
	 */
	private boolean success = false;
	/**
	 * Consumed by the spinner listener: when set, the next spinner change event is ignored and the
	 * flag cleared, so setting the spinner from code does not start a second decode. Decode done()
	 * also reads it to decide on scrolling and syncing the spinner.
	 */
	private boolean thumbnailClicked = false;
	private boolean displayOrder = false; // set if order is in display order versus decode order
	private JPanel streamNavigationPanel;
	private JLabel lblCUPredModeInfo;
	private JLabel lblCUXInfo;
	private JLabel lblCUYInfo;
	private JSpinner currentPictureSpinner;
	/**
	 * The highlighted thumbnail; several listeners call setSelected or scroll on it without a null
	 * check, so it is expected to be set once the filmstrip holds thumbnails.
	 */
	private ThumbnailPanel currentThumbnail = null;
	/**
	 * Entry i is the thumbnail of the picture with decode index i, which is how the spinner value
	 * and decodePicFromNalIdx map to a thumbnail.
	 */
	private ArrayList<ThumbnailPanel> decodeThumbnails = new ArrayList<ThumbnailPanel>(); // always in decode order
	/**
	 * Holds the same ThumbnailPanel objects as decodeThumbnails, reordered into display order; no
	 * separate instances are created.
	 */
	private ArrayList<ThumbnailPanel> displayThumbnails = new ArrayList<ThumbnailPanel>();
	/**
	 * The most recently started background task; parsePicInBackground calls cancel(true) on it
	 * before starting a new decode, whichever kind of task it is.
	 */
	private SwingWorker<Void, ParsingIntermediateResult> worker;
	/**
	 * True from the start of a picture decode until its done() runs; thumbnail clicks are ignored
	 * while it is set.
	 */
	private boolean parsing = false;
	private StatusAndProgressPanel statusAndProgressPanel;
	private JLabel tuSizeLabel;
	private JPanel bottomPanel;
	private JPanel topPanel;
	private JTabbedPane syntaxTabbedPane;
	private JLabel mvL0InfoLabel;
	private JLabel mvL1InfoLabel;
	private JLabel puSizeInfoLabel;
	private StatsPanel statsPanel;
	private SyntaxElementsPanel vpsList;
	private JLabel pixelXYZLabel;
	private JLabel zIdxLabel;
	private QuantMatrixPanel quantMatrixPanel;
	private JLabel sliceNumLabel;
	private ReferenceListsPanel refListsPanel;
	private SEIListPanel seiPanel;
	private JButton btnExtract;
	private File extractFile;
	/**
	 * Copy of the extractNals argument, read by the extraction worker.
	 */
	private int[] extractIndices;
	private JLabel lblCuQp;
	private NalTablePanel nalPanel;
	/**
	 * Reset to -1 only after a decode that finishes without interruption; while it is 0 or more,
	 * the spinner listener ignores changes.
	 */
	private int nalDecodeSliceIdx = -1; // slice index handed to the info panel when decoding from a NAL selection
	private JSplitPane bottomSplitPane;
	private JButton btnPlay;
	/**
	 * Playback worker; while it reports isPlaying, parsePicInBackground returns without doing
	 * anything.
	 */
	private VideoPlayer<HEVCPicture> player;
	private JPanel playbackPanel;
	private JButton resetButton;
	/**
	 * Cached per address: a later selection in the same LCU reuses it, and every picture decode
	 * sets it to null so the next selection re-parses.
	 */
	private CU parsedLCU = null; // LCU re-parsed to show the syntax of the selected CU
	private JToggleButton tglbtnDecodeOrder;
	private JToggleButton tglbtnThumbs;
	private JToggleButton tglbtnBars;
	/**
	 * Makes "Thumbs" and "Bars" mutually exclusive.
	 */
	private final ButtonGroup filmStripButtonGroup = new ButtonGroup();
	private JToggleButton tglbtnDisplayOrder;
	/**
	 * Makes "Decode" and "Display" order mutually exclusive.
	 */
	private final ButtonGroup orderGroup = new ButtonGroup();

	/**
	 * Builds the whole component tree first, because the input-map calls and the file chooser
	 * setup below use fields that buildPanel assigns.
	 */
	public HEVCAnalyzerPanel(AnalyzerGUI ui) {
		super(ui);
		setSize(new Dimension(1085, 729));

		buildPanel();

		// Removing the look-and-feel key bindings that act while a descendant has focus keeps keys
		// typed in child components from triggering the split pane's and SEI panel's own actions.
		SwingUtilities.replaceUIInputMap(mainSplitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
		SwingUtilities.replaceUIInputMap(seiPanel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);

		// The chooser starts in the shared working directory; each extraction resets it to that
		// directory before showing the dialog.
		jfcExtract = new JFileChooser(AnalyzerSystem.cwd);
		jfcExtract.setMultiSelectionEnabled(false);
		jfcExtract.setDialogType(JFileChooser.SAVE_DIALOG);
		jfcExtract.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfcExtract.setFileFilter(new FileFilter() {
			public String getDescription() {
				return "BIN files";
			}

			// Directories are accepted so the user can navigate. The suffix test is
			// case-sensitive, so "clip.BIN" is not listed.
			public boolean accept(File f) {
				return f.getName().endsWith(".bin") || f.isDirectory();
			}
		});

	}

	/**
	 * With rebuild true, creates a new ThumbnailPanel for every picture and rebuilds both order
	 * lists. With rebuild false, it only lays out the existing thumbnails again in the selected
	 * order and syncs the spinner. With no current picture it returns before touching the panel.
	 * After a failed load it returns with the panel emptied.
	 */
	private void rebuildThumbnails(boolean rebuild) {
		if(seq == null || seq.getCurrentPicture() == null )
			return;
		streamNavigationPanel.removeAll();
		if(!success)
			return;
		if(rebuild) {
			displayThumbnails.clear();
			decodeThumbnails.clear();

			// Tracks the largest compressed size in bits over all pictures, which is handed to
			// ThumbnailPanel.setMaxSize once the loop ends.
			int maxSize = 0;
			for(HEVCPicture p : seq.getPics(false)) {
				if(p.getCompressedSizeInBits() > maxSize) {
					maxSize = p.getCompressedSizeInBits();
				}
				final ThumbnailPanel lblPic = new ThumbnailPanel(p);
				// A local class keeps a reference to its own thumbnail. On mouse release it
				// deselects the previous thumbnail, makes this one current and decodes the picture
				// at this thumbnail's index; it does nothing while a decode is running.
				class PreviewMouseListener extends MouseAdapter {
					private ThumbnailPanel tp;
					public PreviewMouseListener(ThumbnailPanel tp) {
						this.tp = tp;
					}
					private void update() {
						if (parsing) return; // don't allow clicking on other thumbnails while parsing is happening
						if (!tp.getPic().isDecodable()) {
							tp.markAsUndecodable();
						}
						currentThumbnail.setSelected(false);
						currentThumbnail = tp;
						// With the flag set, decode done() syncs the spinner to this thumbnail and
						// avoids scrolling if the thumbnail is already visible.
						thumbnailClicked = true;
						parsePicInBackground(tp.getIdx());
					}
					public void mouseReleased(MouseEvent e) {
						update();
					}
				}
				lblPic.addMouseListener(new PreviewMouseListener(lblPic));
				// Uses an identity comparison; the sequence's current picture starts out as the
				// selected thumbnail.
				if(p == seq.getCurrentPicture()) {
					lblPic.setSelected(true);
					currentThumbnail = lblPic;
				}
				decodeThumbnails.add(lblPic);
			}
			// find the proper display order
			for(HEVCPicture p : seq.getPics(true)) {
				displayThumbnails.add(decodeThumbnails.get(p.getDecodeIndex()));
			}
			ThumbnailPanel.setMaxSize(maxSize);
		}

		// populate thumbnails panel in the selected order
		ArrayList<ThumbnailPanel> t = displayOrder ? displayThumbnails : decodeThumbnails;
		// A "New CVS" label goes before each thumbnail whose gopIndex differs from that of the
		// thumbnail placed just before it. Because the tracker starts at -1, the first thumbnail
		// gets a label too. For gopIndex values 0,0,1,1 the result is: label, t, t, label, t, t.
		int currentGopIndex = -1;
		for(ThumbnailPanel i : t) {
			if(seq.getPics(false).get(i.getPic().getDecodeIndex()).gopIndex != currentGopIndex) {
				JLabel gopLabel = new JLabel("New CVS");
				gopLabel.setToolTipText("New coded video stream begins here");
				gopLabel.setForeground(new Color(0,0,255));
				streamNavigationPanel.add(gopLabel);
			}
			streamNavigationPanel.add(i);
			currentGopIndex = seq.getPics(false).get(i.getPic().getDecodeIndex()).gopIndex;
		}

		// When only the order changed, the spinner is set to the current thumbnail's decode index.
		// The flag is raised around the call so the listener skips the event, and it is cleared
		// afterward in case the value was unchanged and no event fired.
		if(!rebuild) {
			thumbnailClicked = true;
			currentPictureSpinner.setValue(currentThumbnail.getIdx());
			thumbnailClicked = false;
		}
		revalidate();
		// Scrolling is deferred with invokeLater so it runs after revalidate has laid out the
		// thumbnail and given it bounds.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				currentThumbnail.scrollRectToVisible(new Rectangle(0, 0, currentThumbnail.getWidth(), currentThumbnail.getHeight()));
			}
		});
	}

	/**
	 * Runs from the load worker's finally block, so it runs after both successful and failed
	 * loads. The thumbnails are rebuilt first, and only then are labels and tables filled from the
	 * current picture.
	 */
	private void updateUIWithNewStream() {
		rebuildThumbnails(true); // rebuild and rescan entire list

		framesInfoLabel.setText("" + seq.getPics(false).size());
		HEVCPicture pic0 = seq.getCurrentPicture();
		// Returns when the sequence has no current picture, leaving the size labels, spinner and
		// tables as they were.
		if (pic0 == null) return; // no info to update
		widthInfoLabel.setText("" + pic0.sps.pic_width_in_luma_samples);
		heightInfoLabel.setText("" + pic0.sps.pic_height_in_luma_samples);
		// Replaces the spinner model with the range 0 to picture count minus 1, counted in decode
		// indices. For example, 120 pictures give 0..119.
		currentPictureSpinner.setModel(new SpinnerNumberModel(0, 0, seq.getPics(false).size() - 1, 1));
		ppsList.setSEList(pic0.pps);
		spsList.setSEList(pic0.sps);
		// The Slice tab shows the first slice of the current picture until a CU is selected.
		sliceList.setSlice(pic0.slices.get(0));
		if (pic0.sps.vps != null) vpsList.setSEList(pic0.sps.vps);
		cuList.setSEList(null);
		tuList.setSEList(null);
		nalPanel.setBitStream(seq);
		// A decode starts only after a successful load; otherwise the video panel is cleared.
		if(success)
			parsePicInBackground(pic0.getDecodeIndex());
		else {
			videoInfoPanel.setPicture(null, -1);
		}
		// Shown when the sequence reports that it was cut short, after the UI has already been
		// filled with the pictures that were loaded.
		if(seq.isTruncatedForEval()) {
			JOptionPane.showMessageDialog(this, "In evaluation mode, only the first 4 pictures are loaded.", "Evaluation limit", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Shows information and syntax of the selected CU, PU and TU.
	 *
	 * @param cu
	 * @param pu
	 * @param tu
	 */
	public void updateUIWithSelection(CU cu, PU pu, TU tu) {
		// A null CU leaves every label with its previous value.
		if(cu == null) return;
		lcuAddressInfoLabel.setText("" + cu.addr);
		cuDepthInfoLabel.setText("" + cu.depth);
		// TU labels are reset here because tu may be null. PU labels are not reset, so with a null
		// pu they keep the last PU's values.
		tuDepthInfoLabel.setText("N/A");
		tuSizeLabel.setText("N/A");
		// Maps predmode 0 to Skip, 1 to Inter and 2 to Intra; any other value shows "N/A".
		switch(cu.predmode) {
		case 0:
			lblCUPredModeInfo.setText("Skip");
			break;
		case 1:
			lblCUPredModeInfo.setText("Inter");
			break;
		case 2:
			lblCUPredModeInfo.setText("Intra");
			break;
		default:
			lblCUPredModeInfo.setText("N/A");
		}
		puShapeInfoLabel.setText(cu.partModeText());
		lcuColRowInfoLabel.setText(cu.lcu_x + "," + cu.lcu_y);
		// Tile column is tileIdx modulo the number of tile columns (the length of tile_width), and
		// row is the integer quotient. For example, with 3 columns, tileIdx 7 shows "1,2".
		tileColRowInfoLabel.setText((cu.tileIdx % cu.slice.tile_width.length) + "," +  (cu.tileIdx / cu.slice.tile_width.length));
		lblCUXInfo.setText("" + cu.pix_x1);
		lblCUYInfo.setText("" + cu.pix_y1);
		lblCuQp.setText("" + cu.qp);
		// Indexed by slice_type, so 0 is B, 1 is P and 2 is I; any other value would be out of
		// range for this array.
		String[] sliceTypes = {"B", "P", "I"};
		String sliceType = sliceTypes[cu.slice.slice_type];
		// The slice number, the Slice tab and the NAL highlight use cu.realSlice, while the slice
		// type and the reference lists use cu.slice.
		sliceNumLabel.setText("" + cu.realSlice.slice_idc + " - " + sliceType);
		cuSizeLabel.setText(cu.size + "x" + cu.size);

		sliceList.setSlice(cu.realSlice);
		refListsPanel.setSlice(cu.slice);

		nalPanel.setIdx(cu.realSlice.nu.nalIdx);

		// show bytes
		int length = (int)(cu.endPos - cu.startPos); // in bits
		String binsPerBit = String.format("%.3f", ((double)cu.bins / length));
		String bypassPct = String.format("%.1f", cu.bypassBins*100f/(float)cu.bins);
		rawBitstreamTextArea.setText("CU at x,y " + cu.pix_x1 + "," + cu.pix_y1 + "\n");
		rawBitstreamTextArea.append("Total bits: " + length + " (" + ((length + 7) >> 3) + " bytes)" + "\n");
		rawBitstreamTextArea.append("Total bins: " + cu.bins + " (" + binsPerBit + " bins per bit)" + "\n");
		rawBitstreamTextArea.append("Bypass bins: " + cu.bypassBins + " (" + bypassPct + "%)" + "\n");

		// The dump starts at the byte that contains the CU's first bit; the number of bytes read
		// is the bit length rounded up to whole bytes.
		long startByte = cu.startPos >> 3;
		BufferedInputStream bis = null;
		rawBitstreamTextArea.append("Starting at byte position " + startByte + " in file:\n");
		try {
			// Each selection opens the bitstream file again and reads only the bytes shown; the
			// stream is closed in the finally block.
			bis = new BufferedInputStream(new FileInputStream(seq.getFile()));
			bis.skip(startByte);
			for(int i = 0; i < ((int)(cu.endPos - cu.startPos) + 7) >> 3; i++) {
				int b = bis.read();
				rawBitstreamTextArea.append(String.format("%02x ", b));
			}
		}
		catch(IOException e) {
			rawBitstreamTextArea.append("IO error reading bytes: " + e.getMessage());
		}
		finally {
			try {
				if(bis != null)
					bis.close();
			}
			catch(IOException e) {
			}
		}
		// Moves the caret back to the start so the text area shows the header lines instead of the
		// end of the dump.
		rawBitstreamTextArea.setCaretPosition(0);

		if(tu != null) {
			tuDepthInfoLabel.setText("" + tu.depth);
			tuSizeLabel.setText(tu.size + "x" + tu.size);
		}
		if(pu != null) {
			puSizeInfoLabel.setText(pu.width + "x" + pu.height);
			// A list with no motion vector shows "-", as does a PU without a listMVs array.
			mvL0InfoLabel.setText(pu.listMVs != null && pu.listMVs[0] != null ? pu.listMVs[0].toString() : "-");
			mvL1InfoLabel.setText(pu.listMVs != null && pu.listMVs[1] != null ? pu.listMVs[1].toString() : "-");
		}

		// show specific syntax elements
		// can only do this once the picture is parsed
		if (cu.realSlice.lcuStates == null) {
			cuList.setSEList(null);
			tuList.setSEList(null);
			return;
		}

		// Re-decodes only when the selected CU lies in a different LCU than the cached one; the
		// old LCU is cleared before it is replaced.
		if (parsedLCU == null || cu.addr != parsedLCU.addr) {
			// different LCU, so re-decode
			if (parsedLCU != null) parsedLCU.clear();
			BitStreamReader bsr = null;
			// CABAC decode on the fly
			HEVCPicture pic = seq.getCurrentPicture();
			// A fresh CU is built from the selected CU's substream, tile, LCU index, position,
			// slice, parameter sets and grid, and is parsed into below.
			parsedLCU = new CU(
					cu.substream, cu.tileIdx, cu.lcuIdx,
					cu.lcu_x, cu.lcu_y,
					cu.slice, cu.sps, cu.pps, cu.lcugrid);
			try {
				// When no state is stored for this address, no decoding happens and parsedLCU
				// remains the unparsed CU built above.
				CABACState state = cu.realSlice.lcuStates.get(cu.addr);
				if (state != null) {
					bsr = cu.realSlice.nu.getBitstreamReader();
					// skip to the saved CABAC bit position
					while (bsr.getLongBitPosition() < state.bitpos - 32) {
						bsr.readBits(32);	
					}
					while (bsr.getLongBitPosition() < state.bitpos) {
						bsr.readBits(1);
					}
					// Now at the right place to start CABAC reads
					CABACDecoder cabacDecoder = new CABACDecoder(bsr);
					// Loading the saved arithmetic-decoder state lets decoding resume exactly
					// where this LCU began in the full decode.
					cabacDecoder.loadState(state);
					// Slice.cuIdx and Slice.puIdx are static counters shared by all slices, and
					// CU.currentQP is the static QP predictor. They are set from the saved state so
					// the numbering and the QPs match the full decode.
					Slice.cuIdx = state.cuIdx;
					Slice.puIdx = state.puIdx;
					CU.currentQP = state.qp;
					// This static switch makes parsing record syntax elements so the CU and TU
					// tables have something to show; nothing here turns it off again.
					SyntaxElementList.setStoreSyntax(true);
					// SAO offsets are parsed before the coding tree, the same order in which they
					// precede the coding tree in each LCU of the bitstream.
					parsedLCU.parseSAOOffset(cabacDecoder, pic);
					parsedLCU.parseCodingTree(cabacDecoder, cu.realSlice);
				}
			}
			catch(IOException e) {
				// parsedLCU was already assigned before the try block, so after an error it holds
				// whatever was parsed, and a later selection with the same address reuses it.
				JOptionPane.showMessageDialog(this, "IO error decoding CU: "  + e.getMessage(), "Decode error", JOptionPane.ERROR_MESSAGE);
			}
			catch(ParseException e) {
				JOptionPane.showMessageDialog(this, "Parse error decoding CU: "  + e.getMessage(), "Decode error", JOptionPane.ERROR_MESSAGE);
			}
			finally {
				try {
					if(bsr != null)
						bsr.close();
				}
				catch(IOException e) {
				}
			}
		}


		// 'parsedLCU' now contains a fully parsed LCU, and the selected CU had
		// syntax stored in it, so move back up to the appropriate depth in order to
		// display the right part
		CU showCU = parsedLCU.lcuParts[cu.x][cu.y];

		while(showCU.depth > cu.depth)
			showCU = showCU.parent;

		cuList.setSEList(showCU);
		if(tu != null) {
			// The TU is found through the CU at the TU's own CU coordinates, using the TU's
			// top-left pixel, and then raised to the selected TU depth; a missing TU gives an
			// empty table.
			TU showTU = parsedLCU.lcuParts[tu.cu.x][tu.cu.y].findTU(tu.pix_x1, tu.pix_y1);
			while(showTU != null && showTU.depth > tu.depth)
				showTU = showTU.parent;
			tuList.setSEList(showTU);

			// update residuum display
			videoInfoPanel.setParsedTU(showTU);
		}
	}

	/**
	 * Shows the raw bytes of the selected NAL unit.
	 * @param nalIdx
	 */
	public void updateUIWithSelectedNAL(int nalIdx) {
		// A negative index means more than one NAL is selected; only a message is shown.
		if(nalIdx < 0) {
			rawBitstreamTextArea.setText("Can only show raw bytes of one NAL at a time.");
			return;
		}
		NALUnit nu = seq.getNalUnits().get(nalIdx);

		// draw bytes
		BufferedInputStream bis = null;
		boolean truncated = false;
		rawBitstreamTextArea.setText("NAL unit #" + nu.nalIdx + ", type " + nu.getType() + ": " + nu.toString() + "\n");
		rawBitstreamTextArea.append("Starting at byte position " + nu.position + " in file:\n");
		try {
			bis = new BufferedInputStream(new FileInputStream(seq.getFile()));
			// At most 500 bytes are dumped, followed by "..." when the NAL is longer. For example,
			// a 1200-byte NAL shows 500 hex bytes and then "...".
			int len = (int) Math.min(500, nu.length);
			if (nu.length > len) truncated = true; // it's bigger than we show
			// nu.position is used directly as a byte offset into the file.
			bis.skip(nu.position);
			for(int i = 0; i < len; i++) {
				int b = bis.read();
				rawBitstreamTextArea.append(String.format("%02x ", b));
			}
			if (truncated) rawBitstreamTextArea.append("...");
		}
		catch(IOException e) {
			rawBitstreamTextArea.append("IO error reading file: " + e.getMessage());
		}
		finally {
			try {
				if(bis != null)
					bis.close();
			}
			catch(IOException e) {
			}
		}
		rawBitstreamTextArea.setCaretPosition(0);
	}

	/**
	 * Jump to a certain picture. Update the thumbnail panel and decode the
	 * picture with the given decode index.
	 *
	 * @param picDecodeIdx
	 */
	public void decodePicFromNalIdx(int picDecodeIdx, int sliceNum) {
		// The index is a decode index. The slice number is stored before the decode starts so that
		// done() can pass it to the video panel. The spinner is set afterward; its listener
		// ignores that change because nalDecodeSliceIdx is still 0 or more. The reset button and
		// the end of playback both call this with slice 0.
		thumbnailClicked = false; // since you can select a NAL from anywhere
		if(currentThumbnail != null)
			currentThumbnail.setSelected(false);
		nalDecodeSliceIdx = sliceNum;
		parsePicInBackground(picDecodeIdx);
		currentThumbnail = decodeThumbnails.get(picDecodeIdx);
		currentPictureSpinner.setValue(picDecodeIdx);
	}

	/**
	 * A negative value for either coordinate shows "N/A".
	 */
	public void updateUIWithPixelPos(int x, int y) {
		if(x < 0 || y < 0)
			pixelXYZLabel.setText("N/A");
		else
			pixelXYZLabel.setText(x + "," + y);
	}

	/**
	 * A negative index shows "N/A".
	 */
	public void updateUIWithZPos(int zIdx) {
		if(zIdx < 0)
			zIdxLabel.setText("N/A");
		else
			zIdxLabel.setText("" + zIdx);
	}

	/**
	 * Called when user has changed preference for displayed radix, to update syntax tables
	 */
	public void radixChanged() {
		// Most tables only need a repaint to redraw their values in the new radix; the slice panel
		// is told through its own method.
		vpsList.repaint();
		spsList.repaint();
		sliceList.radixChanged();
		cuList.repaint();
		tuList.repaint();
		refListsPanel.repaint();
		quantMatrixPanel.repaint();
		nalPanel.repaint();
		seiPanel.repaint();
	}

	/**
	 * The top shows the navigation controls beside a horizontally scrolling filmstrip. The bottom
	 * holds the selection grid beside a split of raw bytes and status. The center is a split of
	 * syntax tabs and the video panel. It must run before any other method, since it assigns every
	 * component field.
	 */
	private void buildPanel() {
		setLayout(new BorderLayout());

		topPanel = new JPanel();
		add(topPanel, BorderLayout.NORTH);
		topPanel.setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "Stream nav", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		topPanel.add(panel, BorderLayout.WEST);
		GridBagLayout gbl_panel = new GridBagLayout();
		panel.setLayout(gbl_panel);

		tglbtnThumbs = new JToggleButton("Thumbs");
		tglbtnThumbs.setToolTipText("Show thumbnails in the filmstrip");
		filmStripButtonGroup.add(tglbtnThumbs);
		tglbtnThumbs.setSelected(true);
		GridBagConstraints gbc_tglbtnThumbs = new GridBagConstraints();
		gbc_tglbtnThumbs.fill = GridBagConstraints.HORIZONTAL;
		gbc_tglbtnThumbs.insets = new Insets(0, 0, 5, 5);
		gbc_tglbtnThumbs.gridx = 0;
		gbc_tglbtnThumbs.gridy = 0;
		panel.add(tglbtnThumbs, gbc_tglbtnThumbs);
		// Switches every thumbnail to picture mode. Both lists hold the same objects, so each
		// thumbnail is set twice. After layout, the view scrolls back to the current thumbnail.
		tglbtnThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Iterator<ThumbnailPanel> iter = decodeThumbnails.iterator();
				while(iter.hasNext()) {
					ThumbnailPanel lblPic = iter.next();
					lblPic.setSizeMode(false);
				}
				iter = displayThumbnails.iterator();
				while(iter.hasNext()) {
					ThumbnailPanel lblPic = iter.next();
					lblPic.setSizeMode(false);
				}
				streamNavigationPanel.revalidate();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						currentThumbnail.scrollRectToVisible(new Rectangle(0, 0, currentThumbnail.getWidth(), currentThumbnail.getHeight()));
					}
				});
			}
		});

		// Same as "Thumbs", but it switches every thumbnail to bar mode.
		tglbtnBars = new JToggleButton("Bars");
		tglbtnBars.setToolTipText("Show compressed picture size bar graphs in the filmstrip");
		filmStripButtonGroup.add(tglbtnBars);
		GridBagConstraints gbc_tglbtnBars = new GridBagConstraints();
		gbc_tglbtnBars.fill = GridBagConstraints.HORIZONTAL;
		gbc_tglbtnBars.insets = new Insets(0, 0, 5, 0);
		gbc_tglbtnBars.gridx = 1;
		gbc_tglbtnBars.gridy = 0;
		panel.add(tglbtnBars, gbc_tglbtnBars);
		tglbtnBars.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Iterator<ThumbnailPanel> iter = decodeThumbnails.iterator();
				while(iter.hasNext()) {
					ThumbnailPanel lblPic = iter.next();
					lblPic.setSizeMode(true);
				}
				iter = displayThumbnails.iterator();
				while(iter.hasNext()) {
					ThumbnailPanel lblPic = iter.next();
					lblPic.setSizeMode(true);
				}
				streamNavigationPanel.revalidate();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						currentThumbnail.scrollRectToVisible(new Rectangle(0, 0, currentThumbnail.getWidth(), currentThumbnail.getHeight()));
					}
				});
			}
		});

		tglbtnDecodeOrder = new JToggleButton("Decode");
		tglbtnDecodeOrder.setToolTipText("Decode order");
		orderGroup.add(tglbtnDecodeOrder);
		tglbtnDecodeOrder.setSelected(true);
		GridBagConstraints gbc_tglbtnDecodeOrder = new GridBagConstraints();
		gbc_tglbtnDecodeOrder.fill = GridBagConstraints.HORIZONTAL;
		gbc_tglbtnDecodeOrder.insets = new Insets(0, 0, 5, 5);
		gbc_tglbtnDecodeOrder.gridx = 0;
		gbc_tglbtnDecodeOrder.gridy = 1;
		panel.add(tglbtnDecodeOrder, gbc_tglbtnDecodeOrder);
		// Changing the order only lays out the existing thumbnails again; no thumbnails are
		// created and no picture is decoded.
		tglbtnDecodeOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayOrder = false;
				rebuildThumbnails(false);
			}
		});

		tglbtnDisplayOrder = new JToggleButton("Display");
		tglbtnDisplayOrder.setToolTipText("Display order");
		orderGroup.add(tglbtnDisplayOrder);
		GridBagConstraints gbc_tglbtnDisplayOrder = new GridBagConstraints();
		gbc_tglbtnDisplayOrder.insets = new Insets(0, 0, 5, 0);
		gbc_tglbtnDisplayOrder.gridx = 1;
		gbc_tglbtnDisplayOrder.gridy = 1;
		panel.add(tglbtnDisplayOrder, gbc_tglbtnDisplayOrder);
		tglbtnDisplayOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayOrder = true;
				rebuildThumbnails(false);
			}
		});

		JLabel lblPicture = new JLabel("Picture:");
		GridBagConstraints gbc_lblPicture = new GridBagConstraints();
		gbc_lblPicture.anchor = GridBagConstraints.EAST;
		gbc_lblPicture.insets = new Insets(0, 5, 5, 5);
		gbc_lblPicture.gridx = 0;
		gbc_lblPicture.gridy = 2;
		panel.add(lblPicture, gbc_lblPicture);

		currentPictureSpinner = new JSpinner();
		GUITools.getTextField(currentPictureSpinner).setColumns(4);
		// Reacts only to changes made by the user. Changes are skipped when thumbnailClicked marks
		// a change set from code, when no stream is loaded, or when a NAL-driven decode is
		// pending. Otherwise the spinner value is treated as a decode index and that picture is
		// decoded.
		currentPictureSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(thumbnailClicked || seq == null || nalDecodeSliceIdx >= 0) {
					// Clearing the flag here means it suppresses exactly one change event.
					thumbnailClicked = false;
					return;
				}
				currentThumbnail.setSelected(false);
				int newPic = (Integer) currentPictureSpinner.getValue();
				// newPic is a decode index, as ThumbnailPanel.getIdx gives it.
				currentThumbnail = decodeThumbnails.get(newPic);
				parsePicInBackground(newPic);
			}
		});
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.insets = new Insets(0, 0, 5, 0);
		gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinner.anchor = GridBagConstraints.WEST;
		gbc_spinner.gridx = 1;
		gbc_spinner.gridy = 2;
		panel.add(currentPictureSpinner, gbc_spinner);

		btnExtract = new JButton("Extract Pic");
		// Asks for a target file, remembers the chosen directory, then runs seq.extractPicStream
		// on a worker that feeds progress to the status bar.
		btnExtract.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				jfcExtract.setCurrentDirectory(AnalyzerSystem.cwd);
				int response = jfcExtract.showSaveDialog(HEVCAnalyzerPanel.this);
				if(response == JFileChooser.APPROVE_OPTION) {
					AnalyzerSystem.cwd = jfcExtract.getCurrentDirectory();
					extractFile = jfcExtract.getSelectedFile();
					statusAndProgressPanel.setBusy(true);
					statusAndProgressPanel.getProgressBar().setIndeterminate(true);
					statusAndProgressPanel.getProgressBar().setString("Starting...");
					worker = new SwingWorker<Void, ParsingIntermediateResult>() {
						protected Void doInBackground() throws Exception {
							seq.extractPicStream(extractFile, new ProgressHandler() {
								public void handle(ParsingIntermediateResult r) {
									publish(r);
								}
							});
							return null;
						}

						// Chunks arrive in batches and each carries a complete status, so only the
						// last one is shown; a negative progress switches the bar to
						// indeterminate.
						protected void process(List<ParsingIntermediateResult> chunks) {
							ParsingIntermediateResult pir = chunks.get(chunks.size() - 1);
							statusAndProgressPanel.getProgressBar().setString(pir.getMsg());
							statusAndProgressPanel.getProgressBar().setIndeterminate(pir.getProgress() < 0);
							if(pir.getProgress() >= 0)
								statusAndProgressPanel.getProgressBar().setValue(pir.getProgress());
						}

						// get() rethrows whatever the extraction threw, so only a normal return
						// leads to the success message.
						protected void done() {
							statusAndProgressPanel.setBusy(false);
							boolean complete = false;
							try {
								get();
								complete = true;
							}
							catch (InterruptedException e) {
								statusAndProgressPanel.addMessage("Problem extracting:" + e.getMessage() + "\n");
							}
							catch(ExecutionException e) {
								statusAndProgressPanel.addMessage("Problem extracting:" + e.getMessage() + "\n");
							}
							catch(CancellationException e) {
								statusAndProgressPanel.addMessage("Extraction aborted.\n");
							}
							if(complete)
								statusAndProgressPanel.addMessage("Extracted picture to " + extractFile.getName() + "\n");
						}
					};
					worker.execute();
				}
			}
		});
		// Stays disabled until the first picture decode finishes without interruption.
		btnExtract.setEnabled(false);
		btnExtract.setToolTipText("Write the smallest possible bitstream needed to decode this picture");
		GridBagConstraints gbc_button = new GridBagConstraints();
		gbc_button.insets = new Insets(0, 0, 5, 0);
		gbc_button.gridwidth = 2;
		gbc_button.gridx = 0;
		gbc_button.gridy = 3;
		panel.add(btnExtract, gbc_button);

		playbackPanel = new JPanel();
		GridBagConstraints gbc_playbackPanel = new GridBagConstraints();
		gbc_playbackPanel.fill = GridBagConstraints.BOTH;
		gbc_playbackPanel.gridwidth = 2;
		gbc_playbackPanel.gridx = 0;
		gbc_playbackPanel.gridy = 4;
		panel.add(playbackPanel, gbc_playbackPanel);
		playbackPanel.setLayout(new BorderLayout(0, 0));

		btnPlay = new JButton("Play");
		playbackPanel.add(btnPlay);
		// Play, like Extract, is enabled at the end of a decode that finishes without
		// interruption.
		btnPlay.setEnabled(false);

		resetButton = new JButton("|<");
		resetButton.setToolTipText("Go back to picture 0");
		resetButton.setMargin(new Insets(2, 2, 2, 2));
		// Decodes the picture with decode index 0, passing slice 0.
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				decodePicFromNalIdx(0, 0);
			}
		});
		playbackPanel.add(resetButton, BorderLayout.WEST);

		btnPlay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The same button stops playback when it is running, showing "Stopping..." until
				// the next decode sets it back to "Play"; otherwise it starts playback.
				if(player != null && player.isPlaying()) {
					btnPlay.setText("Stopping...");
					player.stop();
				}
				else {
					resetButton.setEnabled(false);
					statusAndProgressPanel.setBusy(true);
					statusAndProgressPanel.getProgressBar().setIndeterminate(true);
					statusAndProgressPanel.getProgressBar().setString("Starting...");
					btnPlay.setText("Stop");
					// Playback starts from the current picture's decode index, and the player
					// draws into the video panel.
					int currentPicDecodeIdx = seq.getCurrentPicture().getDecodeIndex();
					player = new VideoPlayer<HEVCPicture>(videoInfoPanel) {
						// When playback ends, the sequence's current picture is decoded normally,
						// which enables the controls again and resets the button label.
						protected void done() {
							decodePicFromNalIdx(seq.getCurrentPicture().getDecodeIndex(), 0);
						};

						// Progress is the last shown picture's decode index over the picture
						// count, so picture 30 of 120 gives 25.
						protected void process(List<HEVCPicture> chunks) {
							super.process(chunks);
							int p = chunks.get(chunks.size() - 1).getDecodeIndex();
							int n = seq.getPics(false).size();
							statusAndProgressPanel.getProgressBar().setIndeterminate(false);
							statusAndProgressPanel.getProgressBar().setString("Pic " + p + "/" + n);
							statusAndProgressPanel.getProgressBar().setValue(p * 100 / n);
						}

					};
					player.setup(seq, false, currentPicDecodeIdx);
					player.execute();
				}
			}
		});

		// Holds only a hint label until the first stream's thumbnails replace it.
		streamNavigationPanel = new JPanel();
		streamNavigationPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		streamNavigationPanel.add(new JLabel("Choose File -> Open to open an HEVC stream"));

		final JScrollPane scrollPane = new JScrollPane();
		// The filmstrip is a single row that only scrolls horizontally, 100 pixels per unit step
		// and 600 per block step.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setViewportView(streamNavigationPanel);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(100);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(600);
		topPanel.add(scrollPane);

		final JPanel selectionPanel = new JPanel();
		selectionPanel.setBorder(
				new TitledBorder(new EtchedBorder(
						EtchedBorder.LOWERED, null, null), "Selection Info", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		selectionPanel.setLayout(new GridBagLayout());

		final JLabel lblWidth = new JLabel("Width:");
		lblWidth.setForeground(new Color(0, 0, 255));
		GridBagConstraints gbc_lblWidth = new GridBagConstraints();
		gbc_lblWidth.anchor = GridBagConstraints.EAST;
		gbc_lblWidth.insets = new Insets(0, 0, 5, 5);
		gbc_lblWidth.gridx = 0;
		gbc_lblWidth.gridy = 0;
		selectionPanel.add(lblWidth, gbc_lblWidth);

		widthInfoLabel = new JLabel("N/A");
		widthInfoLabel.setPreferredSize(new Dimension(45, 14));
		GridBagConstraints gbc_lblWidthValue = new GridBagConstraints();
		gbc_lblWidthValue.anchor = GridBagConstraints.WEST;
		gbc_lblWidthValue.insets = new Insets(0, 0, 5, 5);
		gbc_lblWidthValue.gridx = 1;
		gbc_lblWidthValue.gridy = 0;
		selectionPanel.add(widthInfoLabel, gbc_lblWidthValue);

		JLabel cuSizeLbl = new JLabel("CU Size:");
		GridBagConstraints gbc_cuSizeLbl = new GridBagConstraints();
		gbc_cuSizeLbl.anchor = GridBagConstraints.EAST;
		gbc_cuSizeLbl.insets = new Insets(0, 0, 5, 5);
		gbc_cuSizeLbl.gridx = 2;
		gbc_cuSizeLbl.gridy = 0;
		selectionPanel.add(cuSizeLbl, gbc_cuSizeLbl);

		cuSizeLabel = new JLabel("N/A");
		GridBagConstraints gbc_label_11 = new GridBagConstraints();
		gbc_label_11.anchor = GridBagConstraints.WEST;
		gbc_label_11.insets = new Insets(0, 0, 5, 5);
		gbc_label_11.gridx = 3;
		gbc_label_11.gridy = 0;
		selectionPanel.add(cuSizeLabel, gbc_label_11);

		JLabel lblPuShape = new JLabel("PU shape:");
		GridBagConstraints gbc_lblPuShape = new GridBagConstraints();
		gbc_lblPuShape.anchor = GridBagConstraints.EAST;
		gbc_lblPuShape.insets = new Insets(0, 0, 5, 5);
		gbc_lblPuShape.gridx = 4;
		gbc_lblPuShape.gridy = 0;
		selectionPanel.add(lblPuShape, gbc_lblPuShape);

		puShapeInfoLabel = new JLabel("N/A");
		puShapeInfoLabel.setPreferredSize(new Dimension(45, 14));
		GridBagConstraints gbc_label_15 = new GridBagConstraints();
		gbc_label_15.anchor = GridBagConstraints.WEST;
		gbc_label_15.insets = new Insets(0, 0, 5, 0);
		gbc_label_15.gridx = 5;
		gbc_label_15.gridy = 0;
		selectionPanel.add(puShapeInfoLabel, gbc_label_15);

		JLabel lblHeight = new JLabel("Height:");
		lblHeight.setForeground(new Color(0, 0, 255));
		GridBagConstraints gbc_lblHeight = new GridBagConstraints();
		gbc_lblHeight.anchor = GridBagConstraints.EAST;
		gbc_lblHeight.insets = new Insets(0, 0, 5, 5);
		gbc_lblHeight.gridx = 0;
		gbc_lblHeight.gridy = 1;
		selectionPanel.add(lblHeight, gbc_lblHeight);

		heightInfoLabel = new JLabel("N/A");
		GridBagConstraints gbc_label_10 = new GridBagConstraints();
		gbc_label_10.anchor = GridBagConstraints.WEST;
		gbc_label_10.insets = new Insets(0, 0, 5, 5);
		gbc_label_10.gridx = 1;
		gbc_label_10.gridy = 1;
		selectionPanel.add(heightInfoLabel, gbc_label_10);

		JLabel lblCuX = new JLabel("CU X:");
		GridBagConstraints gbc_lblCuX = new GridBagConstraints();
		gbc_lblCuX.anchor = GridBagConstraints.EAST;
		gbc_lblCuX.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuX.gridx = 2;
		gbc_lblCuX.gridy = 1;
		selectionPanel.add(lblCuX, gbc_lblCuX);

		lblCUXInfo = new JLabel("N/A");
		GridBagConstraints gbc_lblCuXInfo = new GridBagConstraints();
		gbc_lblCuXInfo.anchor = GridBagConstraints.WEST;
		gbc_lblCuXInfo.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuXInfo.gridx = 3;
		gbc_lblCuXInfo.gridy = 1;
		selectionPanel.add(lblCUXInfo, gbc_lblCuXInfo);

		JLabel lblPuSize = new JLabel("PU size:");
		GridBagConstraints gbc_lblPuSize = new GridBagConstraints();
		gbc_lblPuSize.anchor = GridBagConstraints.EAST;
		gbc_lblPuSize.insets = new Insets(0, 0, 5, 5);
		gbc_lblPuSize.gridx = 4;
		gbc_lblPuSize.gridy = 1;
		selectionPanel.add(lblPuSize, gbc_lblPuSize);

		puSizeInfoLabel = new JLabel("N/A");
		GridBagConstraints gbc_label_16 = new GridBagConstraints();
		gbc_label_16.anchor = GridBagConstraints.WEST;
		gbc_label_16.insets = new Insets(0, 0, 5, 0);
		gbc_label_16.gridx = 5;
		gbc_label_16.gridy = 1;
		selectionPanel.add(puSizeInfoLabel, gbc_label_16);

		JLabel lblPics = new JLabel("Pictures:");
		lblPics.setForeground(new Color(0, 0, 255));
		GridBagConstraints gbc_lblPics = new GridBagConstraints();
		gbc_lblPics.anchor = GridBagConstraints.EAST;
		gbc_lblPics.insets = new Insets(0, 0, 5, 5);
		gbc_lblPics.gridx = 0;
		gbc_lblPics.gridy = 2;
		selectionPanel.add(lblPics, gbc_lblPics);

		framesInfoLabel = new JLabel("N/A");
		GridBagConstraints gbc_framesInfoLabel = new GridBagConstraints();
		gbc_framesInfoLabel.anchor = GridBagConstraints.WEST;
		gbc_framesInfoLabel.insets = new Insets(0, 0, 5, 5);
		gbc_framesInfoLabel.gridx = 1;
		gbc_framesInfoLabel.gridy = 2;
		selectionPanel.add(framesInfoLabel, gbc_framesInfoLabel);

		JLabel lblCuY = new JLabel("CU Y:");
		GridBagConstraints gbc_lblCuY = new GridBagConstraints();
		gbc_lblCuY.anchor = GridBagConstraints.EAST;
		gbc_lblCuY.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuY.gridx = 2;
		gbc_lblCuY.gridy = 2;
		selectionPanel.add(lblCuY, gbc_lblCuY);

		lblCUYInfo = new JLabel("N/A");
		GridBagConstraints gbc_lblCuYInfo = new GridBagConstraints();
		gbc_lblCuYInfo.anchor = GridBagConstraints.WEST;
		gbc_lblCuYInfo.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuYInfo.gridx = 3;
		gbc_lblCuYInfo.gridy = 2;
		selectionPanel.add(lblCUYInfo, gbc_lblCuYInfo);

		JLabel lblTudepth = new JLabel("TU depth:");
		GridBagConstraints gbc_lblTudepth = new GridBagConstraints();
		gbc_lblTudepth.insets = new Insets(0, 0, 5, 5);
		gbc_lblTudepth.anchor = GridBagConstraints.EAST;
		gbc_lblTudepth.gridx = 4;
		gbc_lblTudepth.gridy = 2;
		selectionPanel.add(lblTudepth, gbc_lblTudepth);

		tuDepthInfoLabel = new JLabel("N/A");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.gridx = 5;
		gbc_lblNewLabel_1.gridy = 2;
		selectionPanel.add(tuDepthInfoLabel, gbc_lblNewLabel_1);

		JLabel lblSlice = new JLabel("Slice #:");
		GridBagConstraints gbc_lblSlice = new GridBagConstraints();
		gbc_lblSlice.anchor = GridBagConstraints.EAST;
		gbc_lblSlice.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlice.gridx = 0;
		gbc_lblSlice.gridy = 3;
		selectionPanel.add(lblSlice, gbc_lblSlice);

		sliceNumLabel = new JLabel("0");
		GridBagConstraints gbc_lblSliceNum = new GridBagConstraints();
		gbc_lblSliceNum.anchor = GridBagConstraints.WEST;
		gbc_lblSliceNum.insets = new Insets(0, 0, 5, 5);
		gbc_lblSliceNum.gridx = 1;
		gbc_lblSliceNum.gridy = 3;
		selectionPanel.add(sliceNumLabel, gbc_lblSliceNum);

		JLabel lblCuPredMode = new JLabel("CU pred mode:");
		GridBagConstraints gbc_lblCuPredMode = new GridBagConstraints();
		gbc_lblCuPredMode.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuPredMode.gridx = 2;
		gbc_lblCuPredMode.gridy = 3;
		selectionPanel.add(lblCuPredMode, gbc_lblCuPredMode);

		lblCUPredModeInfo = new JLabel("N/A");
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.anchor = GridBagConstraints.WEST;
		gbc_label_1.insets = new Insets(0, 0, 5, 5);
		gbc_label_1.gridx = 3;
		gbc_label_1.gridy = 3;
		selectionPanel.add(lblCUPredModeInfo, gbc_label_1);

		JLabel tuSize = new JLabel("TU size:");
		GridBagConstraints gbc_tuSize = new GridBagConstraints();
		gbc_tuSize.anchor = GridBagConstraints.EAST;
		gbc_tuSize.insets = new Insets(0, 0, 5, 5);
		gbc_tuSize.gridx = 4;
		gbc_tuSize.gridy = 3;
		selectionPanel.add(tuSize, gbc_tuSize);

		tuSizeLabel = new JLabel("N/A");
		GridBagConstraints gbc_label_3 = new GridBagConstraints();
		gbc_label_3.anchor = GridBagConstraints.WEST;
		gbc_label_3.insets = new Insets(0, 0, 5, 0);
		gbc_label_3.gridx = 5;
		gbc_label_3.gridy = 3;
		selectionPanel.add(tuSizeLabel, gbc_label_3);

		JLabel lblCtuAddress = new JLabel("CTB address:");
		GridBagConstraints gbc_lblCtuAddress = new GridBagConstraints();
		gbc_lblCtuAddress.anchor = GridBagConstraints.EAST;
		gbc_lblCtuAddress.insets = new Insets(0, 0, 5, 5);
		gbc_lblCtuAddress.gridx = 0;
		gbc_lblCtuAddress.gridy = 4;
		selectionPanel.add(lblCtuAddress, gbc_lblCtuAddress);

		lcuAddressInfoLabel = new JLabel("0");
		GridBagConstraints gbc_lcuAddressInfoLabel = new GridBagConstraints();
		gbc_lcuAddressInfoLabel.anchor = GridBagConstraints.WEST;
		gbc_lcuAddressInfoLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lcuAddressInfoLabel.gridx = 1;
		gbc_lcuAddressInfoLabel.gridy = 4;
		selectionPanel.add(lcuAddressInfoLabel, gbc_lcuAddressInfoLabel);

		JLabel lblCuDepth = new JLabel("CU depth:");
		GridBagConstraints gbc_lblCuDepth = new GridBagConstraints();
		gbc_lblCuDepth.anchor = GridBagConstraints.EAST;
		gbc_lblCuDepth.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuDepth.gridx = 2;
		gbc_lblCuDepth.gridy = 4;
		selectionPanel.add(lblCuDepth, gbc_lblCuDepth);

		cuDepthInfoLabel = new JLabel("N/A");
		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.anchor = GridBagConstraints.WEST;
		gbc_label_2.insets = new Insets(0, 0, 5, 5);
		gbc_label_2.gridx = 3;
		gbc_label_2.gridy = 4;
		selectionPanel.add(cuDepthInfoLabel, gbc_label_2);

		final JLabel mvL0Lbl = new JLabel("MV L0:");
		mvL0Lbl.setForeground(GUITools.PU_L0_MV_COLOR);
		GridBagConstraints gbc_mvL0Lbl = new GridBagConstraints();
		gbc_mvL0Lbl.anchor = GridBagConstraints.EAST;
		gbc_mvL0Lbl.insets = new Insets(0, 0, 5, 5);
		gbc_mvL0Lbl.gridx = 4;
		gbc_mvL0Lbl.gridy = 4;
		selectionPanel.add(mvL0Lbl, gbc_mvL0Lbl);

		mvL0InfoLabel = new JLabel("-");
		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_2.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel_2.gridx = 5;
		gbc_lblNewLabel_2.gridy = 4;
		selectionPanel.add(mvL0InfoLabel, gbc_lblNewLabel_2);

		JLabel lblCtuColRow = new JLabel("CTB col, row:");
		GridBagConstraints gbc_lblCtuColRow = new GridBagConstraints();
		gbc_lblCtuColRow.anchor = GridBagConstraints.EAST;
		gbc_lblCtuColRow.insets = new Insets(0, 0, 5, 5);
		gbc_lblCtuColRow.gridx = 0;
		gbc_lblCtuColRow.gridy = 5;
		selectionPanel.add(lblCtuColRow, gbc_lblCtuColRow);

		lcuColRowInfoLabel = new JLabel("0,0");
		GridBagConstraints gbc_lcuColRowInfoLabel = new GridBagConstraints();
		gbc_lcuColRowInfoLabel.anchor = GridBagConstraints.WEST;
		gbc_lcuColRowInfoLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lcuColRowInfoLabel.gridx = 1;
		gbc_lcuColRowInfoLabel.gridy = 5;
		selectionPanel.add(lcuColRowInfoLabel, gbc_lcuColRowInfoLabel);

		JLabel pixelLabel = new JLabel("Pixel X,Y:");
		GridBagConstraints gbc_pixelLabel = new GridBagConstraints();
		gbc_pixelLabel.anchor = GridBagConstraints.EAST;
		gbc_pixelLabel.insets = new Insets(0, 0, 5, 5);
		gbc_pixelLabel.gridx = 2;
		gbc_pixelLabel.gridy = 5;
		selectionPanel.add(pixelLabel, gbc_pixelLabel);

		pixelXYZLabel = new JLabel("N/A");
		pixelXYZLabel.setPreferredSize(new Dimension(80, 14));
		GridBagConstraints gbc_label_8 = new GridBagConstraints();
		gbc_label_8.insets = new Insets(0, 0, 5, 5);
		gbc_label_8.gridx = 3;
		gbc_label_8.gridy = 5;
		selectionPanel.add(pixelXYZLabel, gbc_label_8);

		JLabel lblMvL = new JLabel("MV L1:");
		lblMvL.setForeground(GUITools.PU_L1_MV_COLOR);
		GridBagConstraints gbc_lblMvL = new GridBagConstraints();
		gbc_lblMvL.anchor = GridBagConstraints.EAST;
		gbc_lblMvL.insets = new Insets(0, 0, 5, 5);
		gbc_lblMvL.gridx = 4;
		gbc_lblMvL.gridy = 5;
		selectionPanel.add(lblMvL, gbc_lblMvL);

		mvL1InfoLabel = new JLabel("-");
		GridBagConstraints gbc_mvL1InfoLabel = new GridBagConstraints();
		gbc_mvL1InfoLabel.anchor = GridBagConstraints.WEST;
		gbc_mvL1InfoLabel.insets = new Insets(0, 0, 5, 0);
		gbc_mvL1InfoLabel.gridx = 5;
		gbc_mvL1InfoLabel.gridy = 5;
		selectionPanel.add(mvL1InfoLabel, gbc_mvL1InfoLabel);

		JLabel lblTileColrow = new JLabel("Tile col, row");
		GridBagConstraints gbc_lblTileColrow = new GridBagConstraints();
		gbc_lblTileColrow.anchor = GridBagConstraints.EAST;
		gbc_lblTileColrow.insets = new Insets(0, 0, 0, 5);
		gbc_lblTileColrow.gridx = 0;
		gbc_lblTileColrow.gridy = 6;
		selectionPanel.add(lblTileColrow, gbc_lblTileColrow);

		tileColRowInfoLabel = new JLabel("0,0");
		GridBagConstraints gbc_lblTileColRowInfo = new GridBagConstraints();
		gbc_lblTileColRowInfo.anchor = GridBagConstraints.WEST;
		gbc_lblTileColRowInfo.insets = new Insets(0, 0, 0, 5);
		gbc_lblTileColRowInfo.gridx = 1;
		gbc_lblTileColRowInfo.gridy = 6;
		selectionPanel.add(tileColRowInfoLabel, gbc_lblTileColRowInfo);

		JLabel zIdxLbl = new JLabel("4x4 Z-scan idx:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel.gridx = 2;
		gbc_lblNewLabel.gridy = 6;
		selectionPanel.add(zIdxLbl, gbc_lblNewLabel);

		zIdxLabel = new JLabel("N/A");
		GridBagConstraints gbc_label_14 = new GridBagConstraints();
		gbc_label_14.anchor = GridBagConstraints.WEST;
		gbc_label_14.insets = new Insets(0, 0, 0, 5);
		gbc_label_14.gridx = 3;
		gbc_label_14.gridy = 6;
		selectionPanel.add(zIdxLabel, gbc_label_14);

		JLabel lblcuQpy = new JLabel("CU QpY:");
		GridBagConstraints gbc_lblcuQpy = new GridBagConstraints();
		gbc_lblcuQpy.anchor = GridBagConstraints.EAST;
		gbc_lblcuQpy.insets = new Insets(0, 0, 0, 5);
		gbc_lblcuQpy.gridx = 4;
		gbc_lblcuQpy.gridy = 6;
		selectionPanel.add(lblcuQpy, gbc_lblcuQpy);

		lblCuQp = new JLabel("-");
		GridBagConstraints gbc_lblCuQp = new GridBagConstraints();
		gbc_lblCuQp.anchor = GridBagConstraints.WEST;
		gbc_lblCuQp.gridx = 5;
		gbc_lblCuQp.gridy = 6;
		selectionPanel.add(lblCuQp, gbc_lblCuQp);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout(0, 0));
		bottomPanel.add(selectionPanel, BorderLayout.WEST);

		// Tab order is NAL, VPS, SPS, PPS, Slice, CU, TU, QM, Ref Lists, SEI, Stats, so index 4
		// opens on the Slice tab.
		syntaxTabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		nalPanel = new NalTablePanel();
		nalPanel.setUI(this);
		syntaxTabbedPane.addTab("NAL", null, nalPanel, "Network Abstraction Layer Units");
		vpsList = new SyntaxElementsPanel(1);
		syntaxTabbedPane.addTab("VPS", null, vpsList, "Video Parameter Set");
		spsList = new SyntaxElementsPanel(1);
		syntaxTabbedPane.addTab("SPS", null, spsList, "Sequence Parameter Set");
		ppsList = new SyntaxElementsPanel(1);
		syntaxTabbedPane.addTab("PPS", null, ppsList, "Picture Parameter Set");
		sliceList = new SlicePanel();
		syntaxTabbedPane.addTab("Slice", null, sliceList, "Slice Header");
		cuList = new SyntaxElementsPanel(1);
		syntaxTabbedPane.addTab("CU", null, cuList, "Selected CU Syntax");
		tuList = new SyntaxElementsPanel(1);
		syntaxTabbedPane.addTab("TU", null, tuList, "Selected TU Syntax");
		quantMatrixPanel = new QuantMatrixPanel();
		syntaxTabbedPane.addTab("QM", null, quantMatrixPanel, "Scaling lists");
		refListsPanel = new ReferenceListsPanel();
		syntaxTabbedPane.addTab("Ref Lists", null, refListsPanel, "Reference Lists");
		seiPanel = new SEIListPanel();
		syntaxTabbedPane.addTab("SEI", null, seiPanel, "Supplemental Enhancement Information messages");
		statsPanel = new StatsPanel();
		syntaxTabbedPane.addTab("Stats", null, statsPanel, "Statistics");

		syntaxTabbedPane.setSelectedIndex(4);
		videoInfoPanel = new HEVCInfoPanel(this);
		// The initial view mode comes from the saved setting that exit writes.
		videoInfoPanel.setMode(getStartupMode());

		mainSplitPane = new JSplitPane();
		// The syntax side gets 30 percent of any extra width, and the raw-bytes side of the bottom
		// split gets 70 percent.
		mainSplitPane.setResizeWeight(0.3);
		mainSplitPane.setLeftComponent(syntaxTabbedPane);
		mainSplitPane.setDividerLocation(350);
		mainSplitPane.setRightComponent(videoInfoPanel);
		add(bottomPanel, BorderLayout.SOUTH);

		bottomSplitPane = new JSplitPane();
		bottomSplitPane.setResizeWeight(0.7);
		bottomPanel.add(bottomSplitPane, BorderLayout.CENTER);

		rawBitstreamTextArea = new JTextArea(6, 60);
		rawBitstreamTextArea.setFont(GUITools.WORKSPACE_TEXT_FONT);
		rawBitstreamTextArea.setEditable(false);
		rawBitstreamTextArea.setText("");
		// Word-wrapped lines let the space-separated hex bytes flow across rows instead of forming
		// one long line.
		rawBitstreamTextArea.setWrapStyleWord(true);
		rawBitstreamTextArea.setLineWrap(true);
		JScrollPane rawBitstreamScrollPane = new JScrollPane();
		bottomSplitPane.setLeftComponent(rawBitstreamScrollPane);
		rawBitstreamScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		rawBitstreamScrollPane.setViewportView(rawBitstreamTextArea);

		statusAndProgressPanel = new StatusAndProgressPanel();

		bottomSplitPane.setRightComponent(statusAndProgressPanel);
		add(mainSplitPane, BorderLayout.CENTER);
	}

	/**
	 * Load the bitstream in a background thread.
	 */
	public void loadBitstream(File bitstreamFile) {
		// Resets the status panel, the YUV file, the video panel and the statistics, and sets
		// success to false. It then parses the whole file on a worker; the picture decode and UI
		// refresh happen in done().
		statusAndProgressPanel.setBusy(true);
		statusAndProgressPanel.getProgressBar().setIndeterminate(false);
		statusAndProgressPanel.getProgressBar().setString(null);
		statusAndProgressPanel.clearText();
		seq = new HEVCSequence(bitstreamFile);
		yuvFile = null;
		videoInfoPanel.setYUVFile(null);
		videoInfoPanel.setPicture(null, 0);
		statsPanel.clear();
		success = false; // set to true after successful background load
		worker = new SwingWorker<Void, ParsingIntermediateResult>() {
			protected Void doInBackground() throws Exception {
				seq.parse(new ProgressHandler() {
					public void handle(ParsingIntermediateResult r) {
						publish(r);
					}
				});

				return null;
			}

			// Shows the message of every chunk that has one, and sets the bar value from the last
			// chunk's progress only when that value is not negative.
			protected void process(List<ParsingIntermediateResult> chunks) {
				int progress = 0;
				for(ParsingIntermediateResult r : chunks) {
					if(r.getMsg() != null)
						statusAndProgressPanel.getProgressBar().setString(r.getMsg());
					progress = r.getProgress();
				}
				if(progress >= 0)
					statusAndProgressPanel.getProgressBar().setValue(progress);
			}

			// The current picture is chosen before get(), so it is set even when the load failed.
			// In display mode it is the first picture in display order, given by its decode index;
			// otherwise it is decode index 0.
			protected void done() {
				success = false;
				statusAndProgressPanel.setBusy(false);
				if(displayOrder && !seq.getPics(true).isEmpty())
					seq.setCurrentPicture(seq.getPics(true).get(0).getDecodeIndex(), false); // select first picture in display order if we're in that mode
				else
					seq.setCurrentPicture(0, false); // select first picture in decode order
				try {
					get();
					success = true;
					statusAndProgressPanel.addMessage("Complete. Found " + seq.getPics(false).size() + " picture" +
							(seq.getPics(false).size() > 1 ? "s" : "") + ", " +
							seq.getNalUnits().size() + " NAL units.\n");
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					// Parse errors report the offset carried by the ParseException. A missing file
					// reports its absolute path.
					if(cause instanceof ParseException) {
						statusAndProgressPanel.addMessage("Error parsing at position " + ((ParseException) cause).getErrorOffset() + ": " + ((ParseException) cause).getMessage() + "\n");
					}
					else if(cause instanceof FileNotFoundException) {
						statusAndProgressPanel.addMessage("File " + seq.getBitstreamFile().getAbsolutePath() + " does not exist.\n");
					}
					else if(cause instanceof EvaluationLimitsExceededException) {
						// Exceeding the evaluation limits shows a dialog and then closes the whole
						// UI.
						JOptionPane.showMessageDialog(HEVCAnalyzerPanel.this, cause.getMessage(), "Evaluation limit", JOptionPane.WARNING_MESSAGE);
						gui.closeUI(); // close whole thing completely
					}
					else {
						statusAndProgressPanel.addMessage("Error: " + e.getClass().toString() + " " + e.getMessage() + "\n");
						// Any other failure prints the exception and then each frame of the
						// cause's stack trace into the status panel.
						for(StackTraceElement s : cause.getStackTrace()) {
							statusAndProgressPanel.addMessage(s.toString() + "\n");
						}
					}
				} catch (InterruptedException e) {
					statusAndProgressPanel.addMessage("Aborted.\n");
				} catch (CancellationException e) {
					statusAndProgressPanel.addMessage("Aborted.\n");				
				}
				finally {
					// Runs on every outcome, so the thumbnails, labels and first decode are
					// refreshed whether or not the load succeeded.
					updateUIWithNewStream();
				}
			}
		};
		worker.execute();
	}

	/**
	 * Decode the picture with the given decode index in the background.
	 *
	 * @param seqIdx
	 */
	private void parsePicInBackground(int seqIdx) {
		// Picture changes are ignored while playback runs, so playback is not interrupted.
		if (player != null && player.isPlaying()) return; // prevent interruptions

		// Clearing the picture first keeps the video panel from drawing the previous picture while
		// the new one decodes.
		videoInfoPanel.setPicture(null, -1);
		seq.setCurrentPicture(seqIdx, false);
		// Forces the next CU selection to re-parse its LCU from the new picture's data.
		parsedLCU = null; // remove any selected LCU
		if(yuvFile != null)
			yuvFile.setFrame(seq.getCurrentPicture().getDisplayIndex()); // set this early so it's not working on the previous picture's file
		statusAndProgressPanel.setBusy(true);
		statusAndProgressPanel.getProgressBar().setIndeterminate(true);
		statusAndProgressPanel.getProgressBar().setString("Starting...");
		statusAndProgressPanel.addMessage("Decoding picture " + seq.getCurrentPicture().getDecodeIndex() + "...");
		// The spinner and NAL table stay disabled until a decode finishes without interruption;
		// only that path enables them again.
		currentPictureSpinner.setEnabled(false);
		nalPanel.setBusy(true);
		// Cancelling with interruption makes the previous task's done() report an abort instead of
		// updating the panels.
		if(worker != null)
			worker.cancel(true);
		worker = new SwingWorker<Void, ParsingIntermediateResult>() {
			protected Void doInBackground() throws Exception {
				seq.decodeCurrentPic(new ProgressHandler() {
					public void handle(ParsingIntermediateResult r) {
						publish(r);
					}
				}, false, false);
				return null;
			}

			protected void process(List<ParsingIntermediateResult> chunks) {
				// Only the latest status in each batch is shown, and negative progress switches
				// the bar to indeterminate.
				ParsingIntermediateResult r = chunks.get(chunks.size() - 1);
				statusAndProgressPanel.getProgressBar().setString(r.getMsg());
				statusAndProgressPanel.getProgressBar().setIndeterminate(r.getProgress() < 0);
				if(r.getProgress() >= 0)
					statusAndProgressPanel.getProgressBar().setValue(r.getProgress());
			}

			protected void done() {
				// Starts true and is cleared on normal completion, or when the cause is a
				// ParseException, so a picture that stopped at a parse error is still shown. For
				// cancellation and any other error, the panels below are not updated.
				boolean interrupted = true;

				statusAndProgressPanel.setBusy(false);
				try {
					get();
					interrupted = false;
				} catch (InterruptedException e) {
					statusAndProgressPanel.addMessage("Parsing aborted.\n");
					// immediately deallocate memory here, don't wait until next load
					seq.getCurrentPicture().clear(true);
				} catch (CancellationException e) {
					statusAndProgressPanel.addMessage("Parsing aborted.\n");					
					// immediately deallocate memory here, don't wait until next load
					seq.getCurrentPicture().clear(true);
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					if(cause instanceof ParseException) {
						statusAndProgressPanel.addMessage("Error parsing at position " + ((ParseException) cause).getErrorOffset() + ": " + e.getMessage() + "\n");
						interrupted = false;
					} else {
						statusAndProgressPanel.addMessage("Error: " + e.getClass().toString() + " " + e.getMessage() + "\n");
						for(StackTraceElement s : cause.getStackTrace()) {
							statusAndProgressPanel.addMessage(s.toString() + "\n");
						}
					}
				}
				finally {
					// Cleared in every case, so thumbnail clicks work again even after a failed
					// decode.
					parsing = false;
				}
				if(!interrupted) {
					// The pending NAL slice index goes to the video panel together with the
					// picture, and is then reset so later decodes do not reuse it.
					videoInfoPanel.setPicture(seq.getCurrentPicture(), nalDecodeSliceIdx);
					nalDecodeSliceIdx = -1;
					videoInfoPanel.repaint();
					videoInfoPanel.setYUVFile(yuvFile);

					statsPanel.setPic(seq.getCurrentPicture());
					spsList.setSEList(seq.getCurrentPicture().sps);
					ppsList.setSEList(seq.getCurrentPicture().pps);
					refListsPanel.setDPBInfo(seq.getCurrentPicture().getDPBInfo());
					seiPanel.setPic(seq.getCurrentPicture());
					if (seq.getCurrentPicture().sps.vps != null) vpsList.setSEList(seq.getCurrentPicture().sps.vps);
					// Every thumbnail is asked to refresh its image, not only the current one.
					for(ThumbnailPanel i : decodeThumbnails) {
						i.updateImg(); // filmstrip thumbnail view update
					}
					currentThumbnail.setSelected(true);
					// Scrolls when the change did not come from a thumbnail click, or when the
					// clicked thumbnail is out of view, so clicking a visible thumbnail does not
					// shift the filmstrip.
					if(!thumbnailClicked || currentThumbnail.getVisibleRect().isEmpty()) {
						// don't make the placement jumpy; only scroll if user hits spinner or arrows
						currentThumbnail.scrollRectToVisible(new Rectangle(0, 0, currentThumbnail.getWidth(), currentThumbnail.getHeight()));
					}
					revalidate(); // tell scroll pane that visible area size has been adjusted (picture changed)

					currentPictureSpinner.setEnabled(true);
					// After a click, the spinner is synced to the clicked picture; its listener
					// skips that event because thumbnailClicked is still set, and clears the flag.
					if(thumbnailClicked)
						currentPictureSpinner.setValue(currentThumbnail.getIdx());

					nalPanel.setBusy(false);
					// Warns only when the picture carries a digest and the decoded result does not
					// match it, and reports the POC.
					if(seq.getCurrentPicture().hasDigest && !seq.getCurrentPicture().digestMatches()) {
						statusAndProgressPanel.addMessage("Warning: Picture digest does not match digest in stream for this picture (POC = " + seq.getCurrentPicture().poc + ")\n");
					}

					quantMatrixPanel.setPicture(seq.getCurrentPicture());

					statusAndProgressPanel.addMessage("done.\n");
					btnExtract.setEnabled(true);
					btnPlay.setEnabled(true);
					btnPlay.setText("Play");
					resetButton.setEnabled(true);
				}
			}

		};
		worker.execute();
		// The flag is set after execute(), but done() runs later on the event thread, so it cannot
		// clear the flag before this assignment.
		parsing = true;
	}

	public void exit() {
		// Saves the current view mode under "hevcmode", the key getStartupMode reads.
		AnalyzerSystem.settings.setSetting("hevcmode", videoInfoPanel.getMode());
		statusAndProgressPanel.exit();
		videoInfoPanel.exit();
	}

	/**
	 * Hides the navigation, bottom panel and syntax tabs so the video panel fills the space;
	 * leaving full screen puts the divider at 20 percent of the width.
	 */
	public void setFullScreen(boolean fullScreen) {
		topPanel.setVisible(!fullScreen);
		bottomPanel.setVisible(!fullScreen);
		syntaxTabbedPane.setVisible(!fullScreen);
		if(!fullScreen)
			mainSplitPane.setDividerLocation(0.2);
	}

	/**
	 * Writes the NAL units with the given indices to a file chosen by the user.
	 * @param indices NAL unit indices to extract
	 */
	public void extractNals(final int[] indices) {
		// Same flow as the "Extract Pic" button, but it writes only the NAL units whose indices
		// are given, using seq.extractNalUnits.
		extractIndices = indices;
		jfcExtract.setCurrentDirectory(AnalyzerSystem.cwd);
		int response = jfcExtract.showSaveDialog(HEVCAnalyzerPanel.this);
		if(response == JFileChooser.APPROVE_OPTION) {
			AnalyzerSystem.cwd = jfcExtract.getCurrentDirectory();
			extractFile = jfcExtract.getSelectedFile();
			statusAndProgressPanel.setBusy(true);
			statusAndProgressPanel.getProgressBar().setIndeterminate(true);
			statusAndProgressPanel.getProgressBar().setString("Starting...");
			worker = new SwingWorker<Void, ParsingIntermediateResult>() {
				protected Void doInBackground() throws Exception {
					seq.extractNalUnits(extractIndices, extractFile, new ProgressHandler() {
						public void handle(ParsingIntermediateResult r) {
							publish(r);
						}
					});
					return null;
				}

				protected void process(List<ParsingIntermediateResult> chunks) {
					ParsingIntermediateResult pir = chunks.get(chunks.size() - 1);
					statusAndProgressPanel.getProgressBar().setString(pir.getMsg());
					statusAndProgressPanel.getProgressBar().setIndeterminate(pir.getProgress() < 0);
					if(pir.getProgress() >= 0)
						statusAndProgressPanel.getProgressBar().setValue(pir.getProgress());
				}

				protected void done() {
					statusAndProgressPanel.setBusy(false);
					boolean complete = false;
					try {
						get();
						complete = true;
					}
					catch (InterruptedException e) {
						statusAndProgressPanel.addMessage("Problem extracting:" + e.getMessage() + "\n");
					}
					catch(ExecutionException e) {
						statusAndProgressPanel.addMessage("Problem extracting:" + e.getMessage() + "\n");
					}
					catch(CancellationException e) {
						statusAndProgressPanel.addMessage("Extraction aborted.\n");
					}
					if(complete)
						statusAndProgressPanel.addMessage("Extracted " + extractFile.getName() + "\n");
				}
			};
			worker.execute();
		}
	}

	@Override
	public void setMode(int mode) {
		videoInfoPanel.setMode(mode);
	}

	@Override
	public int getNumModes() {
		// Nine modes, numbered 0 to 8, matching the names in getModeName.
		return 9;
	}

	@Override
	public String getModeName(int mode) {
		// Any number outside 0 to 8 gets the name "Error!".
		switch(mode) {
		case 0: return "Coding flow";
		case 1: return "Predictions";
		case 2: return "Residuals";
		case 3: return "Reconstruction";
		case 4: return "Deblocking";
		case 5: return "SAO";
		case 6: return "YUV";
		case 7: return "Heat map";
		case 8: return "Simple motion";
		default: return "Error!";
		}
	}

	@Override
	public int getYUVModeNum() {
		// Mode 6 is the one named "YUV" in getModeName.
		return 6;
	}

	@Override
	public Picture getCurrentPic() {
		if(seq == null || seq.getCurrentPicture() == null)
			return null;
		return seq.getCurrentPicture();
	}

	@Override
	public CropInfo getCropInfo() {
		if(seq == null || seq.getCurrentPicture() == null)
			return null;
		// The conformance window offsets are doubled into luma samples, using the chroma-to-luma
		// unit factor of 4:2:0 sampling. For example, conf_win_bottom_offset 4 crops 8 rows.
		return new CropInfo(seq.getCurrentPicture().sps.conf_win_left_offset*2,
				seq.getCurrentPicture().sps.conf_win_right_offset*2,
				seq.getCurrentPicture().sps.conf_win_top_offset*2,
				seq.getCurrentPicture().sps.conf_win_bottom_offset*2);
	}

	@Override
	public void loadYUV(YUVFile yuvFile) {
		// Frame sizes come from the loaded sequence, so a YUV file is only sized here when a
		// bitstream has been loaded first.
		if(yuvFile != null)
			yuvFile.setFrameSize(seq.getFrameSizes());
		videoInfoPanel.setYUVFile(yuvFile);
		this.yuvFile = yuvFile;
	}

	@Override
	public int getStartupMode() {
		try {
			// Defaults to mode 1 ("Predictions") when the setting is absent or is not an integer.
			return Integer.parseInt(AnalyzerSystem.settings.getSetting("hevcmode", "1"));
		}
		catch(NumberFormatException e) {

		}
		return 1;
	}

	@Override
	public void setSimPix(SimPixYUV simPix) {
		// Passes the object straight to the video panel, which does all the work with it.
		videoInfoPanel.setSimPix(simPix);
	}
}
