/*
 * Drives a Swing analyzer for VP9 streams held in IVF or Matroska containers. The constructor
 * builds the tabs, the picture view, the selection labels, the raw-byte area, the status panel and
 * the filmstrip. loadBitstream parses the whole stream on a SwingWorker, and its completion hands
 * over to updateUIWithNewStream, which installs the container view and the thumbnails and then
 * decodes picture 0. Every later navigation goes through parsePicInBackground, which decodes one
 * picture on another worker and ends in updateUIWithDecodedPic to refresh all views. The shared
 * sequence, the latest worker, the player and the thumbnailClicked/containerClicked flags tie
 * these paths together: the flags stop the frame spinner from decoding a second time when its
 * value is changed by code, and a playing player blocks navigation.
 */
package gui.vp9;

import data.CropInfo;
import data.EvaluationLimitsExceededException;
import data.ParsingIntermediateResult;
import data.Picture;
import data.ProgressHandler;
import data.YUVFile;
import data.mkv.EBMLElement;
import data.mkv.MKVFrame;
import data.vp9.Block;
import data.vp9.IVFFrameHeader;
import data.vp9.PredictionBlock;
import data.vp9.TxBlock;
import data.vp9.VP9FrameHeader;
import data.vp9.VP9Picture;
import data.vp9.VP9Sequence;

import gui.AbstractAnalyzerPanel;
import gui.AnalyzerGUI;
import gui.GUITools;
import gui.MKVTreeModel;
import gui.StatsPanel;
import gui.StatusAndProgressPanel;
import gui.SyntaxElementsPanel;
import gui.ThumbnailPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import utils.AnalyzerSystem;
import utils.VideoPlayer;

/**
 * Analyzer panel for one VP9 sequence at a time; the selection callbacks near the end are called
 * by the picture view and the container panels with whatever block, transform, prediction block or
 * pixel is under selection.
 */
@SuppressWarnings("serial")
public class VP9AnalyzerPanel extends AbstractAnalyzerPanel {
    /**
     * Sequence being analysed, replaced on each loadBitstream; the spinner listener, the play
     * button and getCurrentPic check it for null, while the other methods expect a stream to be
     * loaded.
     */
    private VP9Sequence seq;
    private JScrollPane scrollingMKVTree;
    private VP9InfoPanel vp9InfoPanel;
    private JLabel widthLabel;
    private JLabel framesLabel;
    private JLabel heightLabel;
    private StatusAndProgressPanel statusAndProgressPanel;
    /**
     * Save dialog used only by Extract Frame; its filter shows directories plus names ending in
     * .ivf or .vp9.
     */
    private JFileChooser jfcExtract = null;
    /**
     * Target of the most recent extraction, read again in that worker's done() for the success
     * message.
     */
    private File extractFile;
    /**
     * Most recently started background job, reassigned by stream loading, picture decoding and
     * frame extraction alike, so it refers only to the latest of them.
     */
    private SwingWorker<Void, ParsingIntermediateResult> worker;
    private JTabbedPane tabbedPane;
    private JTextArea rawBitstreamTextArea;
    private JTree mkvTree;
    private IVFPanel ivfPanel;
    private JSpinner frameSpinner;
    private JButton btnExtractFrame;
    private JPanel thumbPanel;
    private SyntaxElementsPanel frameHeaderPanel;
    /**
     * Highlighted filmstrip entry; updateUIWithDecodedPic sets it by matching the decoded picture,
     * and the spinner, toggle buttons and thumbnail clicks read it.
     */
    private ThumbnailPanel currentThumbnail;
    /**
     * One thumbnail per entry of getPics(false), in the same order, so index i here, spinner value
     * i and picture i all name the same picture.
     */
    private ArrayList<ThumbnailPanel> thumbnails = new ArrayList<ThumbnailPanel>();
    /**
     * success records whether the last stream parse or picture decode finished without error;
     * cancelled is cleared only on a normal or ParseException finish of a decode; parsing blocks
     * thumbnail clicks while a decode runs.
     */
    private boolean cancelled, success, parsing;
    private boolean thumbnailClicked = false; // in this case we do not need to parse the frame
    // this is to suppress updating when the container list is clicked and the value of
    // the frame spinner changes as a result
    private boolean containerClicked = false;
    private JPanel topPanel;
    private JPanel bottomPanel;
    private JScrollPane scrollingThumbnails;
    private SyntaxElementsPanel blockList;
    private TxPanel transformList;
    private JLabel tilePosLabel;
    private JLabel blockSizeLabel;
    private JLabel blockXYposLabel;
    private JLabel predBlockModeLabel;
    private JLabel pixelXYLabel;
    private JLabel txSizeLabel;
    private JLabel txXYPosLabel;
    private JLabel txTypeLabel;
    private ProbabliltyTree probabliltyTree;
    private JSplitPane mainSplitPane;
    private JLabel blockPartLabel;
    private JLabel predBlockSizeLabel;
    /**
     * Divider location saved when entering full screen and restored when leaving it.
     */
    private int splitPos;
    private StatsPanel statsPanel;
    private JLabel sbPosLabel;
    private CountsTree countsTree;
    private JLabel blockSegIDLabel;
    private JLabel blockMiLabel;
    private ReferencePoolPanel referencePoolPanel;
    private JLabel lblSecondMv;
    private JLabel firstMVLabel;
    private JLabel secondMVLabel;
    private JButton playButton;
    private JButton backToStartButton;
    /**
     * Background playback of the sequence; while isPlaying() is true the spinner, thumbnails,
     * container double-clicks and parsePicInBackground all ignore requests.
     */
    private VideoPlayer<VP9Picture> player;
    private JToggleButton tglbtnThumbs;
    private JToggleButton tglbtnBars;
    /**
     * Makes the Thumbs and Bars toggles mutually exclusive.
     */
    private final ButtonGroup filmstripButtonGroup = new ButtonGroup();
    
    /**
     * Builds the complete layout with no stream loaded; seq stays null until loadBitstream, so
     * every handler wired here must cope with the empty state or be unreachable before a load.
     */
    public VP9AnalyzerPanel(AnalyzerGUI gui) {
        super(gui);
        setLayout(new BorderLayout(0, 0));
        
        // The chooser starts in the shared working directory and is pointed back to it before
        // every dialog.
        jfcExtract =
                new JFileChooser(AnalyzerSystem.cwd);
        jfcExtract.setMultiSelectionEnabled(false);
        jfcExtract.setDialogType(JFileChooser.SAVE_DIALOG);
        jfcExtract.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfcExtract.setFileFilter(new FileFilter() {
            @Override
            public String getDescription() {
                return "IVF files";
            }
            
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".ivf") || f.getName().endsWith(".vp9")
                        || f.isDirectory();
            }
        });
        
        
        // Tab 0 is kept for the container view; updateUIWithNewStream removes index 0 and inserts
        // the MKV or IVF view there, so the placeholder must stay first.
        tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
        scrollingMKVTree = new JScrollPane();
        scrollingMKVTree.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollingMKVTree.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        vp9InfoPanel = new VP9InfoPanel(this);
        // The mode saved by exit() under "vp9mode" is restored here, falling back to 1.
        vp9InfoPanel.setMode(getStartupMode());
        // Left side holds the tabs and right side the picture view; the split pane is also resized
        // by setFullScreen.
        mainSplitPane = new JSplitPane();
        // drop the split pane's key bindings
        SwingUtilities.replaceUIInputMap(mainSplitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        this.add(mainSplitPane, BorderLayout.CENTER);
        mainSplitPane.setLeftComponent(tabbedPane);
        
        JPanel panel_11 = new JPanel();
        // Placeholder container tab, shown until a stream has loaded.
        tabbedPane.addTab("N/A", null, panel_11, null);
        
        frameHeaderPanel = new SyntaxElementsPanel(2);
        tabbedPane.addTab("Frame", null, frameHeaderPanel, "Frame Header");
        
        probabliltyTree = new ProbabliltyTree();
        probabliltyTree.setToolTipText("");
        tabbedPane.addTab("Probabilities", null, probabliltyTree, "Frame context probabilities");
        
        countsTree = new CountsTree();
        countsTree.setToolTipText("");
        tabbedPane.addTab("Counts", null, countsTree, "Counts for proability adaptation");
        
        referencePoolPanel = new ReferencePoolPanel();
        referencePoolPanel.setToolTipText("");
        tabbedPane.addTab("Refs", null, referencePoolPanel, "Reference frames and contexts");
        
        blockList = new SyntaxElementsPanel(2);
        blockList.setToolTipText("");
        tabbedPane.addTab("Block", null, blockList, "Block-level syntax");
        
        transformList = new TxPanel(this);
        transformList.setToolTipText("");
        tabbedPane.addTab("TX", null, transformList, "Transform Block Syntax");
        
        statsPanel = new StatsPanel();
        statsPanel.setToolTipText("");
        tabbedPane.addTab("Stats", null, statsPanel, "Statistics");
        mainSplitPane.setRightComponent(vp9InfoPanel);
        // Initial divider at 400 pixels from the left.
        mainSplitPane.setDividerLocation(400);
        
        bottomPanel = new JPanel();
        this.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new BorderLayout(0, 0));
        
        // Selection Info is a six-column grid of caption/value pairs in rows 0 to 5; each value
        // label starts as "N/A" and is rewritten by the update methods below.
        JPanel panel_2 = new JPanel();
        panel_2.setBorder(new TitledBorder(null, "Selection Info", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        bottomPanel.add(panel_2, BorderLayout.WEST);
        panel_2.setLayout(new GridBagLayout());
        
        // The blue captions in column 0 (width, height, frames) are filled when a picture is
        // decoded rather than from a selection.
        JLabel lblWidth = new JLabel("Width:");
        lblWidth.setForeground(Color.BLUE);
        GridBagConstraints gbc_lblWidth = new GridBagConstraints();
        gbc_lblWidth.anchor = GridBagConstraints.EAST;
        gbc_lblWidth.insets = new Insets(0, 0, 5, 5);
        gbc_lblWidth.gridx = 0;
        gbc_lblWidth.gridy = 0;
        panel_2.add(lblWidth, gbc_lblWidth);
        
        widthLabel = new JLabel("N/A");
        GridBagConstraints gbc_widthLabel = new GridBagConstraints();
        gbc_widthLabel.anchor = GridBagConstraints.WEST;
        gbc_widthLabel.insets = new Insets(0, 0, 5, 5);
        gbc_widthLabel.gridx = 1;
        gbc_widthLabel.gridy = 0;
        panel_2.add(widthLabel, gbc_widthLabel);
        
        JLabel lblBlockSize = new JLabel("Block size:");
        GridBagConstraints gbc_lblBlockSize = new GridBagConstraints();
        gbc_lblBlockSize.anchor = GridBagConstraints.EAST;
        gbc_lblBlockSize.insets = new Insets(0, 0, 5, 5);
        gbc_lblBlockSize.gridx = 2;
        gbc_lblBlockSize.gridy = 0;
        panel_2.add(lblBlockSize, gbc_lblBlockSize);
        
        blockSizeLabel = new JLabel("N/A");
        GridBagConstraints gbc_blockSizeLabel = new GridBagConstraints();
        gbc_blockSizeLabel.anchor = GridBagConstraints.WEST;
        gbc_blockSizeLabel.insets = new Insets(0, 0, 5, 5);
        gbc_blockSizeLabel.gridx = 3;
        gbc_blockSizeLabel.gridy = 0;
        panel_2.add(blockSizeLabel, gbc_blockSizeLabel);
        
        JLabel lblSegmentId = new JLabel("Segment ID:");
        GridBagConstraints gbc_lblSegmentId = new GridBagConstraints();
        gbc_lblSegmentId.anchor = GridBagConstraints.EAST;
        gbc_lblSegmentId.insets = new Insets(0, 0, 5, 5);
        gbc_lblSegmentId.gridx = 4;
        gbc_lblSegmentId.gridy = 0;
        panel_2.add(lblSegmentId, gbc_lblSegmentId);
        
        blockSegIDLabel = new JLabel("N/A");
        GridBagConstraints gbc_blockSegIDLabel = new GridBagConstraints();
        gbc_blockSegIDLabel.anchor = GridBagConstraints.WEST;
        gbc_blockSegIDLabel.insets = new Insets(0, 0, 5, 0);
        gbc_blockSegIDLabel.gridx = 5;
        gbc_blockSegIDLabel.gridy = 0;
        panel_2.add(blockSegIDLabel, gbc_blockSegIDLabel);
        
        JLabel lblHeight = new JLabel("Height:");
        lblHeight.setForeground(Color.BLUE);
        GridBagConstraints gbc_lblHeight = new GridBagConstraints();
        gbc_lblHeight.anchor = GridBagConstraints.EAST;
        gbc_lblHeight.insets = new Insets(0, 0, 5, 5);
        gbc_lblHeight.gridx = 0;
        gbc_lblHeight.gridy = 1;
        panel_2.add(lblHeight, gbc_lblHeight);
        
        heightLabel = new JLabel("N/A");
        GridBagConstraints gbc_heightLabel = new GridBagConstraints();
        gbc_heightLabel.anchor = GridBagConstraints.WEST;
        gbc_heightLabel.insets = new Insets(0, 0, 5, 5);
        gbc_heightLabel.gridx = 1;
        gbc_heightLabel.gridy = 1;
        panel_2.add(heightLabel, gbc_heightLabel);
        
        JLabel lblBlockXy = new JLabel("Block XY:");
        GridBagConstraints gbc_lblBlockXy = new GridBagConstraints();
        gbc_lblBlockXy.anchor = GridBagConstraints.EAST;
        gbc_lblBlockXy.insets = new Insets(0, 0, 5, 5);
        gbc_lblBlockXy.gridx = 2;
        gbc_lblBlockXy.gridy = 1;
        panel_2.add(lblBlockXy, gbc_lblBlockXy);
        
        blockXYposLabel = new JLabel("N/A");
        GridBagConstraints gbc_blockXYposLabel = new GridBagConstraints();
        gbc_blockXYposLabel.anchor = GridBagConstraints.WEST;
        gbc_blockXYposLabel.insets = new Insets(0, 0, 5, 5);
        gbc_blockXYposLabel.gridx = 3;
        gbc_blockXYposLabel.gridy = 1;
        panel_2.add(blockXYposLabel, gbc_blockXYposLabel);
        
        JLabel lblTransformSize = new JLabel("Transform size:");
        GridBagConstraints gbc_lblTransformSize = new GridBagConstraints();
        gbc_lblTransformSize.anchor = GridBagConstraints.EAST;
        gbc_lblTransformSize.insets = new Insets(0, 0, 5, 5);
        gbc_lblTransformSize.gridx = 4;
        gbc_lblTransformSize.gridy = 1;
        panel_2.add(lblTransformSize, gbc_lblTransformSize);
        
        txSizeLabel = new JLabel("N/A");
        // A fixed preferred size means GridBagLayout keeps this column the same width however long
        // the size text gets.
        txSizeLabel.setPreferredSize(new Dimension(80, 14));
        GridBagConstraints gbc_txSizeLabel = new GridBagConstraints();
        gbc_txSizeLabel.anchor = GridBagConstraints.WEST;
        gbc_txSizeLabel.insets = new Insets(0, 0, 5, 0);
        gbc_txSizeLabel.gridx = 5;
        gbc_txSizeLabel.gridy = 1;
        panel_2.add(txSizeLabel, gbc_txSizeLabel);
        
        JLabel lblFrames = new JLabel("Frames:");
        lblFrames.setForeground(Color.BLUE);
        GridBagConstraints gbc_lblFrames = new GridBagConstraints();
        gbc_lblFrames.anchor = GridBagConstraints.EAST;
        gbc_lblFrames.insets = new Insets(0, 0, 5, 5);
        gbc_lblFrames.gridx = 0;
        gbc_lblFrames.gridy = 2;
        panel_2.add(lblFrames, gbc_lblFrames);
        
        framesLabel = new JLabel("N/A");
        GridBagConstraints gbc_framesLabel = new GridBagConstraints();
        gbc_framesLabel.anchor = GridBagConstraints.WEST;
        gbc_framesLabel.insets = new Insets(0, 0, 5, 5);
        gbc_framesLabel.gridx = 1;
        gbc_framesLabel.gridy = 2;
        panel_2.add(framesLabel, gbc_framesLabel);
        
        JLabel lblBlockMicolrow = new JLabel("Block MI col,row:");
        GridBagConstraints gbc_lblBlockMicolrow = new GridBagConstraints();
        gbc_lblBlockMicolrow.anchor = GridBagConstraints.EAST;
        gbc_lblBlockMicolrow.insets = new Insets(0, 0, 5, 5);
        gbc_lblBlockMicolrow.gridx = 2;
        gbc_lblBlockMicolrow.gridy = 2;
        panel_2.add(lblBlockMicolrow, gbc_lblBlockMicolrow);
        
        blockMiLabel = new JLabel("N/A");
        // Same fixed width as the transform size label, so the MI column does not change width
        // with its text.
        blockMiLabel.setPreferredSize(new Dimension(80, 14));
        GridBagConstraints gbc_blockMiLabel = new GridBagConstraints();
        gbc_blockMiLabel.anchor = GridBagConstraints.WEST;
        gbc_blockMiLabel.insets = new Insets(0, 0, 5, 5);
        gbc_blockMiLabel.gridx = 3;
        gbc_blockMiLabel.gridy = 2;
        panel_2.add(blockMiLabel, gbc_blockMiLabel);
        
        JLabel lblTransformXy = new JLabel("Transform XY:");
        GridBagConstraints gbc_lblTransformXy = new GridBagConstraints();
        gbc_lblTransformXy.anchor = GridBagConstraints.EAST;
        gbc_lblTransformXy.insets = new Insets(0, 0, 5, 5);
        gbc_lblTransformXy.gridx = 4;
        gbc_lblTransformXy.gridy = 2;
        panel_2.add(lblTransformXy, gbc_lblTransformXy);
        
        txXYPosLabel = new JLabel("N/A");
        GridBagConstraints gbc_txXYPosLabel = new GridBagConstraints();
        gbc_txXYPosLabel.anchor = GridBagConstraints.WEST;
        gbc_txXYPosLabel.insets = new Insets(0, 0, 5, 0);
        gbc_txXYPosLabel.gridx = 5;
        gbc_txXYPosLabel.gridy = 2;
        panel_2.add(txXYPosLabel, gbc_txXYPosLabel);
        
        JLabel lblTileColRow = new JLabel("Tile col, row:");
        GridBagConstraints gbc_lblTileColRow = new GridBagConstraints();
        gbc_lblTileColRow.insets = new Insets(0, 0, 5, 5);
        gbc_lblTileColRow.gridx = 0;
        gbc_lblTileColRow.gridy = 3;
        panel_2.add(lblTileColRow, gbc_lblTileColRow);
        
        tilePosLabel = new JLabel("N/A");
        GridBagConstraints gbc_tilePosLabel = new GridBagConstraints();
        gbc_tilePosLabel.anchor = GridBagConstraints.WEST;
        gbc_tilePosLabel.insets = new Insets(0, 0, 5, 5);
        gbc_tilePosLabel.gridx = 1;
        gbc_tilePosLabel.gridy = 3;
        panel_2.add(tilePosLabel, gbc_tilePosLabel);
        
        JLabel lblBlockPart = new JLabel("Block part:");
        GridBagConstraints gbc_lblBlockPart = new GridBagConstraints();
        gbc_lblBlockPart.anchor = GridBagConstraints.EAST;
        gbc_lblBlockPart.insets = new Insets(0, 0, 5, 5);
        gbc_lblBlockPart.gridx = 2;
        gbc_lblBlockPart.gridy = 3;
        panel_2.add(lblBlockPart, gbc_lblBlockPart);
        
        blockPartLabel = new JLabel("N/A");
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewLabel.gridx = 3;
        gbc_lblNewLabel.gridy = 3;
        panel_2.add(blockPartLabel, gbc_lblNewLabel);
        
        JLabel lblTransformType = new JLabel("Transform type:");
        GridBagConstraints gbc_lblTransformType = new GridBagConstraints();
        gbc_lblTransformType.anchor = GridBagConstraints.EAST;
        gbc_lblTransformType.insets = new Insets(0, 0, 5, 5);
        gbc_lblTransformType.gridx = 4;
        gbc_lblTransformType.gridy = 3;
        panel_2.add(lblTransformType, gbc_lblTransformType);
        
        txTypeLabel = new JLabel("N/A");
        GridBagConstraints gbc_txTypeLabel = new GridBagConstraints();
        gbc_txTypeLabel.anchor = GridBagConstraints.WEST;
        gbc_txTypeLabel.insets = new Insets(0, 0, 5, 0);
        gbc_txTypeLabel.gridx = 5;
        gbc_txTypeLabel.gridy = 3;
        panel_2.add(txTypeLabel, gbc_txTypeLabel);
        
        JLabel lblSbcolrow = new JLabel("SB col, row:");
        GridBagConstraints gbc_lblSbcolrow = new GridBagConstraints();
        gbc_lblSbcolrow.anchor = GridBagConstraints.EAST;
        gbc_lblSbcolrow.insets = new Insets(0, 0, 5, 5);
        gbc_lblSbcolrow.gridx = 0;
        gbc_lblSbcolrow.gridy = 4;
        panel_2.add(lblSbcolrow, gbc_lblSbcolrow);
        
        sbPosLabel = new JLabel("N/A");
        GridBagConstraints gbc_sbPosLabel = new GridBagConstraints();
        gbc_sbPosLabel.anchor = GridBagConstraints.WEST;
        gbc_sbPosLabel.insets = new Insets(0, 0, 5, 5);
        gbc_sbPosLabel.gridx = 1;
        gbc_sbPosLabel.gridy = 4;
        panel_2.add(sbPosLabel, gbc_sbPosLabel);
        
        
        JLabel lblPredMode = new JLabel("Prediction mode:");
        GridBagConstraints gbc_lblPredMode = new GridBagConstraints();
        gbc_lblPredMode.anchor = GridBagConstraints.EAST;
        gbc_lblPredMode.insets = new Insets(0, 0, 5, 5);
        gbc_lblPredMode.gridx = 2;
        gbc_lblPredMode.gridy = 4;
        panel_2.add(lblPredMode, gbc_lblPredMode);
        
        predBlockModeLabel = new JLabel("N/A");
        GridBagConstraints gbc_ = new GridBagConstraints();
        gbc_.anchor = GridBagConstraints.WEST;
        gbc_.insets = new Insets(0, 0, 5, 5);
        gbc_.gridx = 3;
        gbc_.gridy = 4;
        panel_2.add(predBlockModeLabel, gbc_);
        
        JLabel lblMv = new JLabel("First MV:");
        GridBagConstraints gbc_lblMv = new GridBagConstraints();
        gbc_lblMv.anchor = GridBagConstraints.EAST;
        gbc_lblMv.insets = new Insets(0, 0, 5, 5);
        gbc_lblMv.gridx = 4;
        gbc_lblMv.gridy = 4;
        panel_2.add(lblMv, gbc_lblMv);
        
        firstMVLabel = new JLabel("N/A");
        // The two motion vector values use the same L0 and L1 colours that GUITools defines for
        // motion vectors.
        firstMVLabel.setForeground(GUITools.PU_L0_MV_COLOR);
        GridBagConstraints gbc_firstMVLabel = new GridBagConstraints();
        gbc_firstMVLabel.anchor = GridBagConstraints.WEST;
        gbc_firstMVLabel.insets = new Insets(0, 0, 5, 0);
        gbc_firstMVLabel.gridx = 5;
        gbc_firstMVLabel.gridy = 4;
        panel_2.add(firstMVLabel, gbc_firstMVLabel);
        
        JLabel lblPixelXy = new JLabel("Pixel X,Y:");
        GridBagConstraints gbc_lblPixelXy = new GridBagConstraints();
        gbc_lblPixelXy.insets = new Insets(0, 0, 0, 5);
        gbc_lblPixelXy.gridx = 0;
        gbc_lblPixelXy.gridy = 5;
        panel_2.add(lblPixelXy, gbc_lblPixelXy);
        
        pixelXYLabel = new JLabel("N/A");
        // Fixed width keeps the grid steady while the mouse moves and the coordinate text changes
        // length.
        pixelXYLabel.setPreferredSize(new Dimension(80, 14));
        GridBagConstraints gbc_pixelXYLabel = new GridBagConstraints();
        gbc_pixelXYLabel.anchor = GridBagConstraints.WEST;
        gbc_pixelXYLabel.insets = new Insets(0, 0, 0, 5);
        gbc_pixelXYLabel.gridx = 1;
        gbc_pixelXYLabel.gridy = 5;
        panel_2.add(pixelXYLabel, gbc_pixelXYLabel);
        
        JLabel lblPredSize = new JLabel("Prediction size:");
        GridBagConstraints gbc_lblPredSize = new GridBagConstraints();
        gbc_lblPredSize.anchor = GridBagConstraints.EAST;
        gbc_lblPredSize.insets = new Insets(0, 0, 0, 5);
        gbc_lblPredSize.gridx = 2;
        gbc_lblPredSize.gridy = 5;
        panel_2.add(lblPredSize, gbc_lblPredSize);
        
        predBlockSizeLabel = new JLabel("N/A");
        GridBagConstraints gbc_predBlockSizeLabel = new GridBagConstraints();
        gbc_predBlockSizeLabel.anchor = GridBagConstraints.WEST;
        gbc_predBlockSizeLabel.insets = new Insets(0, 0, 0, 5);
        gbc_predBlockSizeLabel.gridx = 3;
        gbc_predBlockSizeLabel.gridy = 5;
        panel_2.add(predBlockSizeLabel, gbc_predBlockSizeLabel);
        
        lblSecondMv = new JLabel("Second MV:");
        GridBagConstraints gbc_lblSecondMv = new GridBagConstraints();
        gbc_lblSecondMv.anchor = GridBagConstraints.EAST;
        gbc_lblSecondMv.insets = new Insets(0, 0, 0, 5);
        gbc_lblSecondMv.gridx = 4;
        gbc_lblSecondMv.gridy = 5;
        panel_2.add(lblSecondMv, gbc_lblSecondMv);
        
        secondMVLabel = new JLabel("N/A");
        secondMVLabel.setForeground(GUITools.PU_L1_MV_COLOR);
        GridBagConstraints gbc_secondMVLabel = new GridBagConstraints();
        gbc_secondMVLabel.anchor = GridBagConstraints.WEST;
        gbc_secondMVLabel.gridx = 5;
        gbc_secondMVLabel.gridy = 5;
        panel_2.add(secondMVLabel, gbc_secondMVLabel);
        
        // Lower area: raw bytes on the left, status and progress on the right; a resize weight of
        // 0.7 gives the left side 70 percent of any extra width.
        JSplitPane splitPane_1 = new JSplitPane();
        // drop the split pane's key bindings
        SwingUtilities.replaceUIInputMap(splitPane_1, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        splitPane_1.setResizeWeight(0.7);
        bottomPanel.add(splitPane_1, BorderLayout.CENTER);
        
        JScrollPane scrollingRawStream = new JScrollPane();
        splitPane_1.setLeftComponent(scrollingRawStream);
        scrollingRawStream.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingRawStream.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        // Read-only byte dump area, rewritten by the selection handlers and filled by
        // appendRawBytes.
        rawBitstreamTextArea = new JTextArea();
        rawBitstreamTextArea.setWrapStyleWord(true);
        rawBitstreamTextArea.setLineWrap(true);
        rawBitstreamTextArea.setEditable(false);
        rawBitstreamTextArea.setRows(8);
        scrollingRawStream.setViewportView(rawBitstreamTextArea);

        statusAndProgressPanel = new StatusAndProgressPanel();
        splitPane_1.setRightComponent(statusAndProgressPanel);
        
        topPanel = new JPanel();
        this.add(topPanel, BorderLayout.NORTH);
        topPanel.setLayout(new BorderLayout(5, 5));
        
        // Stream Nav grid: the 1.0 row weight gives the playback row all spare height and the 1.0
        // column weight lets column 0 widen.
        JPanel panel_3 = new JPanel();
        panel_3.setBorder(new TitledBorder(null, "Stream Nav", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        topPanel.add(panel_3, BorderLayout.WEST);
        GridBagLayout gbl_panel_3 = new GridBagLayout();
        gbl_panel_3.rowWeights = new double[] {0.0, 0.0, 0.0, 1.0};
        gbl_panel_3.columnWeights = new double[] {1.0, 0.0};
        panel_3.setLayout(gbl_panel_3);
        
        tglbtnThumbs = new JToggleButton("Thumbs");
        tglbtnThumbs.setToolTipText("Show thumbnails in the filmstrip");
        filmstripButtonGroup.add(tglbtnThumbs);
        GridBagConstraints gbc_tglbtnThumbs = new GridBagConstraints();
        gbc_tglbtnThumbs.fill = GridBagConstraints.HORIZONTAL;
        gbc_tglbtnThumbs.insets = new Insets(0, 0, 5, 5);
        gbc_tglbtnThumbs.gridx = 0;
        gbc_tglbtnThumbs.gridy = 0;
        panel_3.add(tglbtnThumbs, gbc_tglbtnThumbs);
        // Switches every thumbnail to picture mode and revalidates before scrolling the
        // highlighted one back into view.
        tglbtnThumbs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (ThumbnailPanel tp : thumbnails) {
                    tp.setSizeMode(false);
                }
                thumbPanel.revalidate();
                SwingUtilities.invokeLater(new Runnable() { // wait until redrawing is complete
                    @Override
                    public void run() {
                        currentThumbnail.scrollRectToVisible(new Rectangle(0, 0, currentThumbnail
                                .getWidth(), currentThumbnail.getHeight()));
                    }
                });
            }
        });
        
        // Bars mode shows each picture's compressed size as a bar graph, scaled by
        // ThumbnailPanel.setMaxSize in updateUIWithNewStream.
        tglbtnBars = new JToggleButton("Bars");
        tglbtnBars.setToolTipText("Show compressed picture size bar graphs in the filmstrip");
        filmstripButtonGroup.add(tglbtnBars);
        GridBagConstraints gbc_tglbtnBars = new GridBagConstraints();
        gbc_tglbtnBars.fill = GridBagConstraints.HORIZONTAL;
        gbc_tglbtnBars.insets = new Insets(0, 0, 5, 0);
        gbc_tglbtnBars.gridx = 1;
        gbc_tglbtnBars.gridy = 0;
        panel_3.add(tglbtnBars, gbc_tglbtnBars);
        tglbtnBars.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (ThumbnailPanel tp : thumbnails) {
                    tp.setSizeMode(true);
                }
                thumbPanel.revalidate();
                SwingUtilities.invokeLater(new Runnable() { // wait until redrawing is complete
                    @Override
                    public void run() {
                        currentThumbnail.scrollRectToVisible(new Rectangle(0, 0, currentThumbnail
                                .getWidth(), currentThumbnail.getHeight()));
                    }
                });
            }
        });
        
        JLabel lblFrame = new JLabel("Frame:");
        GridBagConstraints gbc_lblFrame = new GridBagConstraints();
        gbc_lblFrame.anchor = GridBagConstraints.EAST;
        gbc_lblFrame.insets = new Insets(0, 0, 5, 5);
        gbc_lblFrame.gridx = 0;
        gbc_lblFrame.gridy = 1;
        panel_3.add(lblFrame, gbc_lblFrame);
        
        // Disabled until a picture has been decoded; updateUIWithDecodedPic enables it, and
        // updateUIWithNewStream gives it a 0 to n-1 model.
        frameSpinner = new JSpinner();
        frameSpinner.setEnabled(false);
        GUITools.getTextField(frameSpinner).setColumns(5);
        frameSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // A change made by code after a thumbnail or container click consumes the flag and
                // returns, so one flag swallows one event; changes during playback or with no
                // sequence are also ignored.
                if (thumbnailClicked || seq == null || containerClicked
                        || (player != null && player.isPlaying())) {
                    thumbnailClicked = false;
                    containerClicked = false;
                    return;
                }
                // A change from the user: the old thumbnail is deselected and the picture at the
                // new index is decoded, e.g. stepping from 2 to 3 decodes getPics(false).get(3).
                currentThumbnail.setSelected(false);
                int position = (Integer) frameSpinner.getValue();
                currentThumbnail = thumbnails.get(position);
                parsePicInBackground(position);
            }
        });
        GridBagConstraints gbc_spinner = new GridBagConstraints();
        gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
        gbc_spinner.insets = new Insets(0, 0, 5, 0);
        gbc_spinner.gridx = 1;
        gbc_spinner.gridy = 1;
        panel_3.add(frameSpinner, gbc_spinner);
        
        // Writes a stream holding the current frame through seq.extractPicStream on a worker,
        // reporting progress in the status panel.
        btnExtractFrame = new JButton("Extract Frame");
        btnExtractFrame.setToolTipText("Write out the smallest possible stream that contains the current frame (IVF)");
        btnExtractFrame.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jfcExtract.setCurrentDirectory(AnalyzerSystem.cwd);
                // On approval, the directory chosen becomes the new shared working directory, so
                // later dialogs open there.
                if (jfcExtract.showSaveDialog(VP9AnalyzerPanel.this) == JFileChooser.APPROVE_OPTION) {
                    AnalyzerSystem.cwd = jfcExtract.getCurrentDirectory();
                    extractFile = jfcExtract.getSelectedFile();
                    statusAndProgressPanel.setBusy(true);
                    statusAndProgressPanel.getProgressBar().setIndeterminate(true);
                    statusAndProgressPanel.getProgressBar().setString("Starting...");
                    // The background job only forwards progress reports; Swing's process() shows
                    // them on the event thread.
                    worker = new SwingWorker<Void, ParsingIntermediateResult>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            seq.extractPicStream(extractFile, new ProgressHandler() {
                                public void handle(ParsingIntermediateResult res) {
                                    publish(res);
                                }
                            });
                            return null;
                        }
                        
                        @Override
                        protected void process(List<ParsingIntermediateResult> chunks) {
                            // just use the last progress update
                            ParsingIntermediateResult p = chunks.get(chunks.size() - 1);
                            // A negative progress value switches the bar to indeterminate; only
                            // values of zero or more are written as the bar value.
                            statusAndProgressPanel.getProgressBar().setString(p.getMsg());
                            statusAndProgressPanel.getProgressBar().setIndeterminate(
                                    p.getProgress() < 0);
                            if (p.getProgress() >= 0) {
                                statusAndProgressPanel.getProgressBar().setValue(p.getProgress());
                            }
                        }
                        
                        @Override
                        protected void done() {
                            // get() rethrows any failure from the background job; the local
                            // success flag is separate from the panel field, so the decode state
                            // is left alone.
                            statusAndProgressPanel.setBusy(false);                            
                            boolean success = false;
                            try {
                                get(); // for exceptions
                                success = true;
                            } catch (InterruptedException e) {
                                statusAndProgressPanel.addMessage("Problem extracting:"
                                        + e.getMessage() + "\n");
                            } catch (ExecutionException e) {
                                statusAndProgressPanel.addMessage("Problem extracting:"
                                        + e.getMessage() + "\n");
                            }
                            if (success) {
                                statusAndProgressPanel.addMessage("Extracted frame to "
                                        + extractFile.getName() + "\n");
                            }
                        }
                    };
                    worker.execute();
                }
            }
        });
        
        GridBagConstraints gbc_btnExtractFrame = new GridBagConstraints();
        gbc_btnExtractFrame.insets = new Insets(0, 0, 5, 0);
        gbc_btnExtractFrame.gridwidth = 2;
        gbc_btnExtractFrame.gridx = 0;
        gbc_btnExtractFrame.gridy = 2;
        panel_3.add(btnExtractFrame, gbc_btnExtractFrame);
        
        JPanel panelPlayback = new JPanel();
        GridBagConstraints gbc_panelPlayback = new GridBagConstraints();
        gbc_panelPlayback.anchor = GridBagConstraints.NORTH;
        gbc_panelPlayback.gridwidth = 2;
        gbc_panelPlayback.fill = GridBagConstraints.HORIZONTAL;
        gbc_panelPlayback.gridx = 0;
        gbc_panelPlayback.gridy = 3;
        panel_3.add(panelPlayback, gbc_panelPlayback);
        panelPlayback.setLayout(new BorderLayout(0, 0));
        
        // Toggles playback: starts a player from the current picture when none is playing,
        // otherwise asks the running one to stop.
        playButton = new JButton("Play");
        playButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (player == null || !player.isPlaying()) {
                    if (seq == null || seq.getCurrentPicture() == null) {
                        return; // nothing loaded to play
                    }
                    // Going back to frame 0 is disabled for the whole playback;
                    // updateUIWithDecodedPic enables it again.
                    backToStartButton.setEnabled(false);
                    statusAndProgressPanel.setBusy(true);
                    statusAndProgressPanel.getProgressBar().setIndeterminate(true);
                    statusAndProgressPanel.getProgressBar().setString("Starting...");
                    playButton.setText("Stop");
                    int pos = seq.getCurrentPicture().getDecodeIndex(); // start at the current frame
                    // The player draws into the picture view; its two hooks report progress and
                    // refresh everything once playback ends.
                    player = new VideoPlayer<VP9Picture>(vp9InfoPanel) {
                        @Override
                        protected void done() {
                            // After playback the current picture is wherever it stopped, so it is
                            // decoded fully to refresh all tabs; the flag stops the resulting
                            // spinner change from decoding it again.
                            containerClicked = true;
                            parsePicInBackground(seq.getCurrentPicture().getDecodeIndex());
                        }
                        
                        @Override
                        protected void process(List<VP9Picture> chunks) {
                            super.process(chunks);
                            // Progress is the last published picture over the total, e.g. picture
                            // 30 of 120 shows "Pic 30/120" and a bar value of 25.
                            int p = chunks.get(chunks.size() - 1).getDecodeIndex();
                            int numFrames = seq.getPics(false).size();
                            statusAndProgressPanel.getProgressBar().setIndeterminate(false);
                            statusAndProgressPanel.getProgressBar().setString("Pic " + p + "/" + numFrames);
                            statusAndProgressPanel.getProgressBar().setValue(p * 100 / numFrames);
                        }
                    };
                    player.setup(seq, false, pos);
                    player.execute();
                } else {
                    // The label stays "Stopping..." until the decode started from done() finishes
                    // and updateUIWithDecodedPic sets it back to "Play".
                    playButton.setText("Stopping...");
                    player.stop();
                }
            }
        });
        panelPlayback.add(playButton, BorderLayout.CENTER);
        
        backToStartButton = new JButton("|<");
        backToStartButton.setToolTipText("Go back to frame 0");
        backToStartButton.setMargin(new Insets(2, 2, 2, 2));
        backToStartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                containerClicked = true; // so other notifications are suppressed
                // Decodes picture 0, the same entry a load starts on.
                parsePicInBackground(0);
            }
        });
        panelPlayback.add(backToStartButton, BorderLayout.WEST);
        
        // The filmstrip scrolls only horizontally, 100 pixels per unit step and 600 per block
        // step.
        scrollingThumbnails = new JScrollPane();
        scrollingThumbnails.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollingThumbnails.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollingThumbnails.getHorizontalScrollBar().setUnitIncrement(100);
        scrollingThumbnails.getHorizontalScrollBar().setBlockIncrement(600);
        topPanel.add(scrollingThumbnails, BorderLayout.CENTER);
        
        thumbPanel = new JPanel();
        scrollingThumbnails.setViewportView(thumbPanel);
    }
    
    /**
     * Shuts down the picture view and status panel and stores the current view mode, which
     * getStartupMode reads at the next start.
     */
    @Override
    public void exit() {
        vp9InfoPanel.exit();
        AnalyzerSystem.settings.setSetting("vp9mode", vp9InfoPanel.getMode());
        statusAndProgressPanel.exit();
    }
    
    /**
     * Hands the per-frame sizes of the sequence to a YUV file before giving it to the picture
     * view; a null file is passed on as is.
     */
    @Override
    public void loadYUV(YUVFile yuvFile) {
        if (yuvFile != null) {
            yuvFile.setFrameSize(seq.getFrameSizes());
        }
        vp9InfoPanel.setYUVFile(yuvFile);
    }
    /**
     * Mode numbers are the 0 to 8 values named by getModeName.
     */
    @Override
    public void setMode(int mode) {
        vp9InfoPanel.setMode(mode);
    }
    
    /**
     * Must equal the number of named cases in getModeName, 0 through 8.
     */
    @Override
    public int getNumModes() {
        return 9;
    }
    
    /**
     * Maps a view mode number to its menu name; any number outside 0 to 8 yields "Error!".
     */
    @Override
    public String getModeName(int mode) {
        switch (mode) {
        case 0:
            return "Coding flow";
        case 1:
            return "Predictions";
        case 2:
            return "Residual";
        case 3:
            return "Reconstruction";
        case 4:
            return "Loop filter";
        case 5:
            return "YUV";
        case 6:
            return "Heat map";
        case 7: 
            return "Efficiency map";
        case 8:
            return "Simple motion";
        default:
            return "Error!";
        }
    }
    
    /**
     * Delegates to the picture view.
     */
    @Override
    public int getYUVModeNum() {
        return vp9InfoPanel.getYUVModeNum();
    }

    /**
     * Reads the saved mode, defaulting to 1 ("Predictions") when none is stored or the stored text
     * is not an integer.
     */
    @Override
    public int getStartupMode() {
        try {
            return Integer.parseInt(AnalyzerSystem.settings.getSetting("vp9mode", "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Returns null when no sequence is loaded or no picture is current.
     */
    @Override
    public Picture getCurrentPic() {
        if (seq != null && seq.getCurrentPicture() != null) {
            return seq.getCurrentPicture();
        } else {
            return null;
        }
    }
    
    /**
     * Crops by how much the decoded size exceeds the picture size; with a decode width of 1928 and
     * a picture width of 1920, the width argument is 8.
     */
    @Override
    public CropInfo getCropInfo() {
        VP9Picture pic = seq.getCurrentPicture();
        return new CropInfo(0, pic.header.decodeWidth - pic.header.picWidth, 0, pic.header.decodeHeight - pic.header.picHeight);
    }
    
    // can be called externally, reinitializes
    @Override
    public void loadBitstream(final File file) {
        // clear
        statusAndProgressPanel.setBusy(true);
        // Resets progress, messages and every view before a new sequence replaces the old one,
        // then parses the whole file on a worker whose completion always runs
        // updateUIWithNewStream.
        statusAndProgressPanel.getProgressBar().setIndeterminate(false);
        statusAndProgressPanel.getProgressBar().setString(null);
        statusAndProgressPanel.clearText();
        vp9InfoPanel.setPicture(null, 0);
        probabliltyTree.setProbabilities(null, null, null);
        countsTree.setCounts(null);
        transformList.setCurrent(null, null);
        blockList.setSEList(null);
        frameHeaderPanel.setSEList(null);
        thumbPanel.removeAll();
        statsPanel.clear();
        
        // setup
        seq = new VP9Sequence(file);
        // parsing stays true until a picture decode finishes, and success stays false unless the
        // parse completes.
        parsing = true;
        success = false;
        // The whole-stream parse runs off the event thread; progress reports reach process() in
        // batches.
        worker = new SwingWorker<Void, ParsingIntermediateResult>() {
            @Override
            protected Void doInBackground() throws Exception {
                seq.parse(new ProgressHandler() {
                    public void handle(ParsingIntermediateResult res) {
                        publish(res);
                    }
                });
                return null;
            }
            
            @Override
            protected void process(List<ParsingIntermediateResult> chunks) {
                // Every non-null message in a batch is shown in turn, but only the last progress
                // value is applied, and only when it is not negative.
                int p = 0;
                for (ParsingIntermediateResult res : chunks) {
                    if (res.getMsg() != null) {
                        statusAndProgressPanel.getProgressBar().setString(res.getMsg());
                    }
                    p = res.getProgress();
                }
                if (p >= 0) {
                    statusAndProgressPanel.getProgressBar().setValue(p);
                }
            }
            
            @Override
            protected void done() {
                // Exceptions are sorted by their cause; the finally block runs
                // updateUIWithNewStream in every case, so the container tab is rebuilt even after
                // an error or abort.
                statusAndProgressPanel.setBusy(false);
                try {
                    get();
                    success = true;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof ParseException) {
                        // Parse errors report the byte offset the parser gave.
                        statusAndProgressPanel.addMessage("Error parsing at position "
                                + ((ParseException) cause).getErrorOffset() + ": "
                                + ((ParseException) cause).getMessage() + "\n");
                    } else if (cause instanceof FileNotFoundException) {
                        statusAndProgressPanel.addMessage("File "
                                + seq.getBitstreamFile().getAbsolutePath() + " does not exist.\n");
                    } else if (cause instanceof EvaluationLimitsExceededException) {
                        // Hitting the evaluation limit shows a warning and closes the whole UI
                        // through the owning GUI.
                        JOptionPane.showMessageDialog(VP9AnalyzerPanel.this, cause.getMessage(),
                                "Evaluation limit", JOptionPane.WARNING_MESSAGE);
                        gui.closeUI();
                    } else {
                        // Any other failure is logged with the stack trace of its cause and the
                        // panel stays usable.
                        statusAndProgressPanel.addMessage("Error: " + e.getClass().toString() + " "
                                + e.getMessage() + "\n");
                        for (StackTraceElement s : cause.getStackTrace()) {
                            statusAndProgressPanel.addMessage(s.toString() + "\n");
                        }
                        // ok to continue
                    }
                } catch (InterruptedException e) {
                    // Interruption and cancellation both end with the same message.
                    statusAndProgressPanel.addMessage("Aborted.\n");
                } catch (CancellationException e) {
                    statusAndProgressPanel.addMessage("Aborted.\n");
                } finally {
                    updateUIWithNewStream();
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Passes a change of number display (hex or decimal) to the MKV tree model, the tabs and both
     * probability trees; the tree model is only touched when an MKV stream is shown.
     */
    public void radixChanged() {
        if (mkvTree != null) {
            ((MKVTreeModel) mkvTree.getModel()).radixChanged();
        }
        tabbedPane.repaint();
        probabliltyTree.radixChanged();
        countsTree.radixChanged();
    }
    
    /**
     * Hides or shows every part but the picture view; the divider position is saved on entering
     * and put back on leaving.
     */
    @Override
    public void setFullScreen(boolean fs) {
        if (fs) {
            splitPos = mainSplitPane.getDividerLocation();
        }
        topPanel.setVisible(!fs);
        bottomPanel.setVisible(!fs);
        tabbedPane.setVisible(!fs);
        if (!fs) {
            mainSplitPane.setDividerLocation(splitPos);
        }
    }
    
    /**
     * Runs on the event thread after each stream parse: rebuilds the container tab, then, if
     * parsing succeeded, the filmstrip and spinner, and decodes picture 0.
     */
    private void updateUIWithNewStream() {
        // this happens even when loading was aborted
        tabbedPane.remove(0);
        // Old byte dumps and header fields from the previous stream are cleared before anything
        // new is shown.
        rawBitstreamTextArea.setText("");
        frameHeaderPanel.setSEList(null);
        // Matroska streams get an element tree at tab 0; IVF streams get the IVF frame list.
        if (seq.isMkv()) {
            ivfPanel = null;
            // Tree focus is turned off; selections come from mouse clicks and from
            // updateUIWithDecodedPic.
            mkvTree = new JTree(new MKVTreeModel(seq.getMkvFile()));
            mkvTree.setFocusable(false);
            mkvTree.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent e) {
                    // Only elements and frames have byte ranges to dump; selecting any other node
                    // empties the text area.
                    if (e.getPath().getLastPathComponent() instanceof EBMLElement
                            || e.getPath().getLastPathComponent() instanceof MKVFrame) {
                        if (e.getPath().getLastPathComponent() instanceof EBMLElement) {
                            EBMLElement elem = (EBMLElement) e.getPath().getLastPathComponent();
                            long pos = elem.getPosition();
                            long length = elem.getRawLength();
                            rawBitstreamTextArea.setText("Matroska element " + elem.getName()
                                    + ", type " + elem.getType() + ", length " + elem.getLength()
                                    + ": " + elem.valueToString() + "\n");
                            rawBitstreamTextArea.append("Starting at byte position " + pos
                                    + " in file:\n");
                            // The element's raw length covers its header as well as its value, and
                            // is cast to int for the dump.
                            appendRawBytes(pos, (int) length);
                        } else {
                            MKVFrame frame = (MKVFrame) e.getPath().getLastPathComponent();
                            long pos = frame.getPosition();
                            long length = frame.getLength();
                            rawBitstreamTextArea.setText("Matroska frame, length " + length
                                    + ".\n");
                            rawBitstreamTextArea.append("Starting at byte position " + pos
                                    + " in file:\n");
                            appendRawBytes(pos, (int) length);
                        }
                        // Puts the caret at the start so the text area scrolls back to its first
                        // line.
                        rawBitstreamTextArea.setCaretPosition(0);
                    } else {
                        rawBitstreamTextArea.setText("");
                    }
                }
            });
            mkvTree.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double click on a frame node decodes the first picture whose start
                    // position equals the frame's byte position; double clicks during playback do
                    // nothing.
                    if (e.getClickCount() >= 2
                            && (player == null || !player.isPlaying())) {
                        Object node = mkvTree.getSelectionPath().getLastPathComponent();
                        if (node instanceof MKVFrame) {
                            boolean found = false;
                            for (int i = 0; i < seq.getPics(false).size(); i++) {
                                if (seq.getPics(false).get(i).getStartPos() == ((MKVFrame) node)
                                        .getPosition()) {
                                    found = true;
                                    containerClicked = true;
                                    parsePicInBackground(i);
                                    break;
                                }
                            }
                            // A frame with no matching picture, e.g. from a track other than the
                            // one analysed, only shows a message.
                            if (!found) {
                                JOptionPane.showMessageDialog(VP9AnalyzerPanel.this,
                                        "That frame does not belong to the loaded sequence",
                                        "Not loaded", JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    }
                }
            });
            scrollingMKVTree.setViewportView(mkvTree);
            tabbedPane.add(scrollingMKVTree, 0);
            tabbedPane.setTitleAt(0, "MKV");
            tabbedPane.setToolTipTextAt(0, "Matroska (WebM) container");

            // Only the first VP9 track is analysed; the user is told when there are more.
            if (seq.hasMultipleTracks()) {
                statusAndProgressPanel.addMessage("MKV file has more than one VP9 track, using the first one");
            }
            
        } else {
            mkvTree = null;
            // The IVF panel calls back into updateUIWithSelectedIVFFrame and
            // decodeFrameFromIVFIndex.
            ivfPanel = new IVFPanel(seq, this);
            tabbedPane.add(ivfPanel, 0);
            tabbedPane.setTitleAt(0, "IVF");
            tabbedPane.setToolTipTextAt(0, "IVF Container");
        }
        
        // next, drop thumbnails in
        
        thumbPanel.removeAll();
        // The filmstrip is emptied even when parsing failed, so thumbnails of an older stream
        // never stay on screen.
        thumbnails.clear();
        // Makes picture 0 current; when there is none or parsing failed, the method stops here,
        // leaving the spinner disabled and no decode started.
        seq.setCurrentPicture(0, false);
        VP9Picture pic = seq.getCurrentPicture();
        if (pic == null || !success) {
            // aborted or parsing failed
            return;
        }
        // Shows the first picture's header right away, before its decode finishes.
        frameHeaderPanel.setSEList(pic.header);
        // cIdx is the container index of the previous picture, -1 before the first, so the first
        // superframe picture always opens a group.
        int cIdx = -1;
        JPanel sfPanel = null;
        int maxCompSize = 0;
        // One pass builds the thumbnails and finds the largest compressed size, which later scales
        // every size bar.
        for (VP9Picture p : seq.getPics(false)) {
            if (p.getCompressedSizeInBits() > maxCompSize) {
                maxCompSize = p.getCompressedSizeInBits();
            }
            // Thumbnail click: ignored while decoding or playing; otherwise the clicked entry
            // becomes current and thumbnailClicked makes the spinner change that follows a no-op.
            class ThumbnailMouseListener extends MouseAdapter {
                private final ThumbnailPanel tp;
                
                public ThumbnailMouseListener(ThumbnailPanel tp) {
                    this.tp = tp;
                }
                
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (parsing || (player != null && player.isPlaying())) {
                        return;
                    }
                    currentThumbnail.setSelected(false);
                    currentThumbnail = tp;
                    thumbnailClicked = true;
                    parsePicInBackground(tp.getPic().getDecodeIndex());
                }
            }
            ThumbnailPanel tp = new ThumbnailPanel(p);
            tp.addMouseListener(new ThumbnailMouseListener(tp));
            // group super frames
            if (p.containerIdx != cIdx && p.partOfSuperFrame) {
                // A new "Super frame" group starts when a superframe picture's container index
                // differs from the previous one; pictures in the same container frame share it,
                // e.g. container indices 5, 5, 6 with the first two in a superframe give one group
                // of two, then a plain thumbnail.
                sfPanel = new JPanel();
                sfPanel.setBorder(new TitledBorder(new LineBorder(GUITools.THUMBNAIL_GROUP_COLOR),
                        "Super frame"));
                thumbPanel.add(sfPanel);
            }
            if (p.partOfSuperFrame) {
                sfPanel.add(tp);
            } else {
                thumbPanel.add(tp);
            }
            // Added in the same order as getPics(false), keeping list index equal to spinner
            // value.
            thumbnails.add(tp);
            cIdx = p.containerIdx;
        }
        // The maximum is static, so it applies to every thumbnail at once.
        ThumbnailPanel.setMaxSize(maxCompSize);
        framesLabel.setText("" + seq.getPics(false).size());
        // Spinner runs from 0 to the last picture index in steps of 1, starting at 0.
        frameSpinner.setModel(new SpinnerNumberModel(0, 0, seq.getPics(false).size() - 1, 1));
        revalidate();
        // The value is already 0, so decoding picture 0 does not set off another spinner change.
        parsePicInBackground(0);
        // A sequence cut short for evaluation is reported after the filmstrip is shown.
        if (seq.isTruncatedForEval()) {
            JOptionPane.showMessageDialog(this,
                    "In evaluation mode, only the first 4 frames are loaded.", "Evaluation limit",
                    JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Decodes the picture at list index pos on a worker; the views are blanked first, and done()
     * always ends in updateUIWithDecodedPic, even after a failure.
     */
    private void parsePicInBackground(int pos) {
        if (player != null && player.isPlaying()) {
            return;
        }
        // The current picture is set before the worker starts, since decodeCurrentPic and the done
        // handler both work on it.
        seq.setCurrentPicture(pos, false);
        if (currentThumbnail != null) {
            currentThumbnail.setSelected(false);
        }
        // The spinner stays disabled for the whole decode so it cannot start a second one.
        frameSpinner.setEnabled(false);
        parsing = true;
        statusAndProgressPanel.setBusy(true);
        statusAndProgressPanel.getProgressBar().setIndeterminate(true);
        statusAndProgressPanel.getProgressBar().setString("Starting...");
        statusAndProgressPanel.addMessage("Decoding frame " + pos + "...");
        // Each view is emptied so none shows parts of the previous picture while the new one
        // decodes.
        vp9InfoPanel.setPicture(null, 0);
        transformList.setCurrent(null, null);
        blockList.setSEList(null);
        statsPanel.clear();
        countsTree.setCounts(null);
        probabliltyTree.setProbabilities(null, null, null);
        frameHeaderPanel.setSEList(null);
        success = false;
        worker = new SwingWorker<Void, ParsingIntermediateResult>() {
            // Only the last report of a batch is shown; a negative progress value makes the bar
            // indeterminate.
            protected void process(List<ParsingIntermediateResult> chunks) {
                // just use the last progress update
                ParsingIntermediateResult p = chunks.get(chunks.size() - 1);
                statusAndProgressPanel.getProgressBar().setString(p.getMsg());
                statusAndProgressPanel.getProgressBar().setIndeterminate(p.getProgress() < 0);
                if (p.getProgress() >= 0) {
                    statusAndProgressPanel.getProgressBar().setValue(p.getProgress());
                }
            }
            
            protected void done() {
                // cancelled starts true and is cleared only on a normal finish or a
                // ParseException, so the "done." line is skipped after an abort or any other
                // failure.
                cancelled = true;
                try {
                    get(); // for exceptions
                    cancelled = false;
                    success = true;
                } catch (InterruptedException | CancellationException e) {
                    statusAndProgressPanel.addMessage("Parsing aborted.\n");
                    // On abort the partly decoded picture is cleared.
                    seq.getCurrentPicture().clear(true);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // A parse error still counts as finished, so whatever was decoded is shown.
                    if (cause instanceof ParseException) {
                        statusAndProgressPanel.addMessage("Error parsing at position "
                                + ((ParseException) cause).getErrorOffset() + ": "
                                + e.getMessage() + "\n");
                        cancelled = false;
                    } else {
                        statusAndProgressPanel.addMessage("Error: " + e.getClass().toString() + " "
                                + e.getMessage() + "\n");
                        for (StackTraceElement s : cause.getStackTrace()) {
                            statusAndProgressPanel.addMessage(s.toString() + "\n");
                        }
                    }
                }
                // Parsing is over before the views are refreshed, so thumbnail clicks work again.
                parsing = false;
                updateUIWithDecodedPic();
            }
            
            @Override
            protected Void doInBackground() throws Exception {
                // The two false flags are passed to the sequence's decoder unchanged.
                seq.decodeCurrentPic(new ProgressHandler() {
                    public void handle(ParsingIntermediateResult res) {
                        publish(res);
                    }
                }, false, false);
                return null;
            }
        };
        worker.execute();
    }
    
    /**
     * Refreshes every view from the current picture on the event thread; it also runs after a
     * failed decode.
     */
    private void updateUIWithDecodedPic() {
        VP9Picture p = seq.getCurrentPicture();
        VP9FrameHeader h = p.header;
        widthLabel.setText("" + p.header.picWidth);
        heightLabel.setText("" + p.header.picHeight);
        // A repeated frame has no coded header, so the header panel keeps the empty list set
        // before the decode and only the uncoded size is shown, e.g. 2 clear bytes give 16 bits.
        if (h.repeatExisting) {
            frameHeaderPanel.setBottomText("Repeated frame. Header is " + h.clearBytes * 8
                    + " uncoded bits.");
        } else {
            // Bools per header bit, e.g. 300 bools over 150 bits gives "2.000".
            double avg = (double) h.bools / (double) h.bits;
            String avgString = String.format("%.3f", avg);
            frameHeaderPanel.setSEList(h);
            frameHeaderPanel.setBottomText("Total bools per bit in header: " + h.bools + "/"
                    + h.bits + " = " + avgString + ". " + h.clearBytes * 8
                    + " bits not coded.");
            
        }
        // The thumbnail is found by identity with the current picture, so it stays right however
        // the decode was started.
        for (ThumbnailPanel tp : thumbnails) {
            if (tp.getPic() == p) {
                tp.setSelected(true);
                currentThumbnail = tp;
            }
        }
        frameSpinner.setEnabled(true);
        statusAndProgressPanel.setBusy(false);
        // Callers that change the picture set thumbnailClicked or containerClicked first, so the
        // listener swallows this change; if the value is unchanged no event fires at all.
        frameSpinner.setValue(p.getDecodeIndex());
        thumbnailClicked = containerClicked = false; // an unchanged value fired no event to clear them
        currentThumbnail.scrollRectToVisible(new Rectangle(0, 0,
                currentThumbnail.getWidth(), currentThumbnail.getHeight()));
        // Each thumbnail redraws its image now that this decode has finished.
        for (ThumbnailPanel tp : thumbnails) {
            tp.updateImg();
        }
        vp9InfoPanel.setPicture(p, 0);
        countsTree.setCounts(p.counts);
        // Gives the tree the probabilities before modification, as used, and after adaptation, so
        // the three can be compared.
        probabliltyTree.setProbabilities(p.unmodifiedProbs, p.probs, p.adaptedProbs);
        if (!cancelled) {
            statusAndProgressPanel.addMessage("done.\n");
        }
        statusAndProgressPanel.setBusy(false);
        
        // Selects the matching container node: in Matroska a superframe is found by its first
        // picture, so the walk goes back through lastPic while the container index stays the same
        // and the index is above 0, e.g. from picture 8 to 7 when both share a container frame.
        if (mkvTree != null) {
            VP9Picture clicked = p;
            if (clicked.partOfSuperFrame) {
                while (clicked.getDecodeIndex() > 0 && clicked.partOfSuperFrame
                        && clicked.lastPic.containerIdx == clicked.containerIdx) {
                    clicked = clicked.lastPic;
                }
            }
            TreePath tp = ((MKVTreeModel) mkvTree.getModel()).getPathToFramePos(clicked.getStartPos());
            mkvTree.setSelectionPath(tp);
            mkvTree.scrollPathToVisible(tp);
        } else {
            // IVF frames are selected by container index, so every picture of a superframe selects
            // the same row.
            ivfPanel.setSelectedFrame(p.containerIdx);
        }
        statsPanel.setPic(p);
        referencePoolPanel.setPic(p);
        backToStartButton.setEnabled(true);
        // Resets the label after a playback stop, ending "Stopping...".
        playButton.setText("Play");
        revalidate();
    }
    
    /**
     * Dumps the bytes of IVF frame frameNum, or with a negative number the 32-byte IVF file header
     * from position 0; Matroska streams are ignored here.
     */
    public void updateUIWithSelectedIVFFrame(int frameNum) {
        if (seq.isMkv()) {
            return;
        }
        IVFFrameHeader frame = frameNum < 0 ? null : seq.getIvfFrames().get(frameNum);
        if (frame == null) {
            rawBitstreamTextArea.setText("IVF header starting at byte position 0 in file:\n");
        } else {
            rawBitstreamTextArea.setText("IVF frame " + frameNum + " starting at byte position "
                    + frame.getPosition() + " in file:\n");
        }
        appendRawBytes(frame == null ? 0 : frame.getPosition(),
                frame == null ? 32 : frame.getLength());
        rawBitstreamTextArea.setCaretPosition(0);
    }
    
    /**
     * Decodes the first picture of IVF frame frameNum; the scan stops at the first picture whose
     * container index is not below frameNum, e.g. container indices 0, 1, 1, 2 and frameNum 2 give
     * picture 3.
     */
    public void decodeFrameFromIVFIndex(int frameNum) {
        if (player != null && player.isPlaying()) {
            return;
        }
        // Flag set before the decode so the spinner change it causes does not start a second
        // decode.
        containerClicked = true; // no reaction to the spinner
        int pos = 0; // the first picture of that container frame, as a superframe holds several
        while (seq.getPics(false).get(pos).containerIdx < frameNum) {
            pos++;
        }
        parsePicInBackground(pos);
    }
    
    /**
     * Negative coordinates mean no pixel is under the pointer.
     */
    public void updateUIWithPixelPos(int px, int py) {
        if (px < 0 || py < 0) {
            pixelXYLabel.setText("N/A");
        } else {
            pixelXYLabel.setText(px + "," + py);
        }
    }
    
    /**
     * Fills the block labels, the block syntax tab and a byte dump for the chosen block; null
     * resets them all.
     */
    public void updateWithSelectedBlock(Block b) {
        if (b == null) {
            blockList.setSEList(null);
            blockSizeLabel.setText("N/A");
            blockXYposLabel.setText("N/A");
            blockMiLabel.setText("N/A");
            blockPartLabel.setText("N/A");
            blockSegIDLabel.setText("N/A");
            sbPosLabel.setText("N/A");
            tilePosLabel.setText("N/A");
            rawBitstreamTextArea.setText("Nothing selected.");
        } else {
            blockList.setSEList(b);
            blockSizeLabel.setText(b.width + "x" + b.height);
            blockXYposLabel.setText(b.px + "," + b.py);
            // MI units are 8 pixels and superblocks 64, so a block at 200,72 shows MI 25,9 and
            // superblock 3,1.
            blockMiLabel.setText((b.px >> 3) + "," + (b.py >> 3));
            blockPartLabel.setText(b.getPartName());
            // A block split into sub-blocks has no single segment to show.
            blockSegIDLabel.setText(b.subBlocks != null ? "N/A" : "" + b.segment);
            sbPosLabel.setText((b.px >> 6) + "," + (b.py >> 6));
            // Tile index is row-major: with 4 tile columns, index 5 gives column 1, row 1.
            tilePosLabel.setText((b.tileIdx % b.pic.header.numTileCols) + ","
                    + (b.tileIdx / b.pic.header.numTileCols));
            double avg = (double) b.bools / (double) b.bits;
            String avgString = String.format("%.3f", avg);
            rawBitstreamTextArea.setText("Block at pixel position " + b.px + "," + b.py + ".\n");
            // Bits round up to whole bytes, so 17 bits show as 3 bytes; the plural only appears
            // above 8 bits.
            rawBitstreamTextArea.append("Total bits: " + b.bits + " (" + ((b.bits + 7) >> 3)
                    + " byte" + (b.bits > 8 ? "s" : "") + ")" + "\n");
            rawBitstreamTextArea.append("Total bools: " + b.bools + " (" + avgString
                    + " bools per bit)" + "\n");
            rawBitstreamTextArea.append("Starting at position " + b.startPos + " in file:\n");
            // Dumps the rounded-up byte count from the block's start position.
            appendRawBytes(b.startPos, (b.bits + 7) >> 3);
        }
    }
    
    /**
     * forceUpdateList refreshes the TX tab without notifying the picture view; otherwise the
     * picture view gets the new transform block, and the TX tab is refreshed only when the
     * selection is cleared.
     */
    public void updateWithSelectedTxBlock(Block b, TxBlock current, boolean forceUpdateList) {
        if (forceUpdateList || current == null) {
            transformList.setCurrent(b, current);
        }
        if (!forceUpdateList) {
            vp9InfoPanel.setCurrentTxBlock(current);
        }
        if (current == null) {
            txSizeLabel.setText("N/A");
            txXYPosLabel.setText("N/A");
            txTypeLabel.setText("N/A");
        } else {
            // Size is shown square with its plane, e.g. "8x8 UV" for a chroma block and "8x8 Y"
            // for luma.
            txSizeLabel.setText(current.size + "x" + current.size
                    + (current.component > 0 ? " UV" : " Y"));
            txXYPosLabel.setText(current.px + "," + current.py);
            txTypeLabel.setText(current.getTypeName());
        }
    }
    
    /**
     * Fills the prediction labels; intra blocks show no motion vectors, and the second one only
     * appears for compound prediction.
     */
    public void updateWithSelectedPredBlock(PredictionBlock selectedPredictionBlock) {
        if (selectedPredictionBlock == null) {
            predBlockModeLabel.setText("N/A");
            predBlockSizeLabel.setText("N/A");
            firstMVLabel.setText("N/A");
            secondMVLabel.setText("N/A");
        } else {
            // Hex display is turned off while the mode name is built so it reads as decimal, and
            // the old setting is restored after.
            boolean oldHex = AnalyzerSystem.hex;
            // just in case
            AnalyzerSystem.hex = false;
            predBlockModeLabel.setText(Block.getModeName(selectedPredictionBlock.mode, false));
            predBlockSizeLabel
                    .setText(selectedPredictionBlock.width + "x" + selectedPredictionBlock.height);
            if (selectedPredictionBlock.block.intra) {
                firstMVLabel.setText("N/A");
                secondMVLabel.setText("N/A");
            } else {
                // Motion vectors are stored per 4x4 unit, so a prediction block at pixel 20,36
                // reads mv[9][5]; slot 0 is the first vector and slot 1 the second.
                firstMVLabel.setText(selectedPredictionBlock.block.pic.mv[selectedPredictionBlock.py >> 2][selectedPredictionBlock.px >> 2][0].toString());
                if (selectedPredictionBlock.block.isCompPred) {
                    secondMVLabel.setText(selectedPredictionBlock.block.pic.mv[selectedPredictionBlock.py >> 2][selectedPredictionBlock.px >> 2][1].toString());
                } else {
                    secondMVLabel.setText("N/A");
                }
            }
            AnalyzerSystem.hex = oldHex;
        }
    }
    
    /**
     * Appends a hex dump of up to 500 bytes of the bitstream file from byte pos, adds "..." when
     * length exceeds that, then scrolls the text area back to the top.
     */
    private void appendRawBytes(long pos, int length) {
        if (length == 0) {
            // A zero-length range is shown as one byte so the dump is never empty.
            length++; // if the frame has size zero, still show the one byte we have
        }
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(seq.getFile()));
            int bytesToShow = (int) Math.min(500, length);
            boolean showEllipsis = length > bytesToShow;
            // Bytes before pos are skipped and the rest are printed as two hex digits and a space
            // each.
            in.skip(pos);
            for (int i = 0; i < bytesToShow; i++) {
                rawBitstreamTextArea.append(String.format("%02x ", in.read()));
            }
            if (showEllipsis) {
                rawBitstreamTextArea.append("...");
            }
        } catch (IOException e) {
            // A read failure is written into the text area instead of being raised to the caller.
            rawBitstreamTextArea.append("IO error reading file: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    // The file is closed on every path, including a failed open or read.
                    in.close();
                } catch (IOException e) {
                    // nothing to do anyway
                }
            }
            rawBitstreamTextArea.setCaretPosition(0);
        }
    }
}
