/*
 * Renders an interactive analysis view of one decoded VP9 picture. In the overview it paints the
 * picture, or a plain pixel grid, and overlays partitions, prediction modes and motion vectors,
 * transform blocks, loop filter edges, segments, tiles or bit-cost heat maps, depending on the
 * current mode. Mouse handlers update shared selection and hover state (blocks, transform and
 * prediction blocks, loop filter edges), which later repaints read. Detail mode replaces the
 * overview with zoomed per-sample grids of the selected block for that mode. Each new picture goes
 * through handleNewPicture, so heat ranges, mismatch flags and the background image exist before
 * draw runs.
 */
package gui.vp9;

import data.Util;
import data.YUVFile;
import data.vp9.Block;
import data.vp9.InterPredInfo;
import data.vp9.LoopFilter;
import data.vp9.LoopFilterEdge;
import data.vp9.PredictionBlock;
import data.vp9.TxBlock;
import data.vp9.VP9Constants;
import data.vp9.VP9Picture;

import gui.GUITools;
import gui.VideoInfoPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * The fields used here but not declared (pic, mode, scale, offsetX, offsetY, mouse and
 * detail-window values, yuvFile, img, strokes) are inherited from the generic video panel that
 * this class specialises for VP9 pictures.
 */
public class VP9InfoPanel extends VideoInfoPanel<VP9Picture, VP9AnalyzerPanel>{
	
	/**
	 * Display modes. The inherited mode field holds one of these and picks which overlays draw
	 * paints and which image imgGen builds. MODE_HEAT and MODE_EFF have no background image and no
	 * detail view.
	 */
	public static final int MODE_FLOW = 0;
	public static final int MODE_PRED = 1;
	public static final int MODE_RES = 2;
	public static final int MODE_RECON = 3;
	public static final int MODE_DBLK = 4;
	public static final int MODE_YUV = 5;
	public static final int MODE_HEAT = 6;
	public static final int MODE_EFF = 7;
	public static final int MODE_SIMPLE = 8;
		
	// blocks currently selected
	private Block selectedBlock = null;
	/**
	 * Leaf block under the last overview click. After repeated clicks selectedBlock can be this
	 * leaf or one of its ancestors, and entering residual detail mode resets selectedBlock back to
	 * it.
	 */
	private Block leafSelectedBlock = null;
	/**
	 * Transform block highlighted in residual views. It is set by overview clicks (luma plane), by
	 * clicks in residual detail mode (any plane) and by setCurrentTxBlock.
	 */
	private TxBlock selectedTxBlock = null;
	/**
	 * Luma prediction block under the last overview click. Chroma prediction blocks are looked up
	 * at its position divided by the chroma subsampling factors.
	 */
	private PredictionBlock selectedPredBlock = null;
	/**
	 * One entry per reference. PredictionBlock.predict fills them when a pixel is clicked in
	 * prediction detail mode, and drawPredDetails reads them. The second entry is shown only for
	 * compound prediction.
	 */
	private final InterPredInfo[] interPredInfo = new InterPredInfo[] { new InterPredInfo(), new InterPredInfo() };
	// blocks currently under mouse, if any
	private Block mouseOverBlock = null;
	/**
	 * The hovered transform block is tracked only in MODE_RES and the hovered prediction block
	 * only in MODE_PRED. In other modes handleMouseMoved sets them to null.
	 */
	private TxBlock mouseOverTxBlock = null;
	private PredictionBlock mouseOverPredBlock = null;
	// edges under mouse/selected for debug
	private LoopFilterEdge mouseOverEdge = null;
	/**
	 * Edges come from the loop filter's edge map, only in loop filter detail mode. Clicking the
	 * hovered edge again clears the selection.
	 */
	private LoopFilterEdge selectedEdge = null;
	// helper to deal with recursive overlapping blocks selection
	private boolean findParent = true;	
	// max bits per pixel for use in heat map
	// min/max bit efficiency for use in heat map
	private double maxHeat = -1, minEfficiency = -1, maxEfficiency = -1;
	/**
	 * Plane names indexed by component number 0, 1 and 2, used in detail labels.
	 */
	private final String[] components = new String[] { "Luma", "Chroma Cb", "Chroma Cr" };
	/**
	 * Hatch fills, one per segment id 0 to 7, built once by the static block below and shared by
	 * the hatching and the legend.
	 */
	private static final Paint[] SEGMENT_PAINTS = new Paint[8];
	static {
		// Each paint tiles a transparent 4x4 image holding one diagonal line from bottom-left to
		// top-right. Filled areas therefore show a diagonal hatch in the segment colour, and the
		// picture stays visible between the lines.
		for (var i=0; i<8; i++)
		{
			var segmentPaintIcon = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
			var g2 = (Graphics2D) segmentPaintIcon.getGraphics();		
			g2.setColor(GUITools.VP9_SEGMENT_COLORS[i]);
			g2.drawLine(0, 3, 3, 0);
			g2.dispose();
			// The anchor rectangle is the image's own 4x4 size, so the pattern repeats every 4
			// units in both directions.
			SEGMENT_PAINTS[i] = new TexturePaint(segmentPaintIcon, new Rectangle(4, 4));	
		}
	}
	public VP9InfoPanel(VP9AnalyzerPanel analyzerPanel) {
		super(analyzerPanel);
	}
	/**
	 * Detail mode is left because the old detail window describes blocks of the previous picture.
	 * The order of the calls matters. Heat ranges are computed before any heat map is drawn.
	 * updateDebugYUV loads the matching comparison frame before imgGen, which reads that frame in
	 * YUV modes 1 and 2.
	 */
	@Override
	protected void handleNewPicture(int order)
	{
		detailMode = false;
		detailPixelSelected = false;
		detailMouseOverAvail = false;
		if (pic != null) {
			findMaxHeat();
			updateDebugYUV();
			imgGen();
		}
		repaint();
	}
	/**
	 * A newly chosen comparison file needs its matching frame loaded and the mismatch flags
	 * refreshed before the image is rebuilt from it.
	 */
	@Override
	protected void handleYUVLoad()
	{
		updateDebugYUV();
		imgGen();
		repaint();
	}	
	@Override
	protected void handleMouseMoved()
	{
		if (pic == null)
			return;
		// findParent lets repeated clicks on the same leaf climb the block tree. It is cleared
		// once the pointer reaches a different block, or in MODE_RES and MODE_PRED a different
		// transform or prediction block, so the next click starts again at the leaf.
		mouseOverBlock = pic.getBlock(mouseX, mouseY);
		if (mouseOverBlock != leafSelectedBlock)
			findParent = false;
		if (mode == MODE_RES)
		{
			var prevTxBlock = mouseOverTxBlock;
			mouseOverTxBlock = pic.getTxBlock(mouseX, mouseY, 0);
			if (mouseOverTxBlock != prevTxBlock)
				findParent = false;
		}
		else
			mouseOverTxBlock = null;
		if (mode == MODE_PRED)
		{
			var prevPredBlock = mouseOverPredBlock;
			mouseOverPredBlock = pic.getPredBlock(mouseX, mouseY,0);
			if (mouseOverPredBlock != prevPredBlock)
				findParent = false;
		}
		else
			mouseOverPredBlock = null;
		// Edge hover exists only in loop filter detail mode. The fractional detail coordinates
		// give the sample under the pointer and how close the pointer is to that sample's edges.
		if (mode == MODE_DBLK && detailMode)
		{
			var px = (int) detailMouseOverDoubleX;
			var py = (int) detailMouseOverDoubleY;
			// The first lookups key on the hovered sample itself in the hovered plane. They are
			// skipped when no sample is under the pointer, leaving only the fallback lookups
			// below.
			var verticalEdge = detailMouseOverAvail ? pic.lf.edges.get(LoopFilter.edgeKey(px, py, detailMouseOverC, true)) : null;
			var horizontalEdge = detailMouseOverAvail ? pic.lf.edges.get(LoopFilter.edgeKey(px, py, detailMouseOverC, false)) : null;
			// if nearer to pixels toward bottom or right, check for edges there
			if (verticalEdge == null)
				verticalEdge = pic.lf.edges.get(LoopFilter.edgeKey(px+1, py, detailC, true));
			if (horizontalEdge == null)
				horizontalEdge = pic.lf.edges.get(LoopFilter.edgeKey(px, py+1, detailC, false));
				
			// When both orientations are found, the one nearer the pointer wins: the distances of
			// the fractional x and y from their nearest integers are compared. For x 10.1 and y
			// 20.4, 0.1 is less than 0.4, so the vertical edge is taken.
			if (verticalEdge != null && horizontalEdge != null)
			{
				if (Math.abs(detailMouseOverDoubleX-Math.round(detailMouseOverDoubleX)) < 
						Math.abs(detailMouseOverDoubleY-Math.round(detailMouseOverDoubleY)))
					mouseOverEdge = verticalEdge;
				else
					mouseOverEdge = horizontalEdge;
			}
			else if (verticalEdge != null)
				mouseOverEdge = verticalEdge;
			else if (horizontalEdge != null)
				mouseOverEdge = horizontalEdge;
			else
				mouseOverEdge = null;
			// A hovered edge outside the selected block is dropped, so only edges inside the
			// detail window can be highlighted. Chroma edges are tested against the block bounds
			// divided by the subsampling factors. For a 16x16 block at 32,32 with factor 2, a
			// chroma edge needs x and y in 16 to 23.
			if (mouseOverEdge != null)
			{
				if (mouseOverEdge.c > 0)
				{
					if (mouseOverEdge.x < selectedBlock.px/pic.header.subChromaX || mouseOverEdge.x >= (selectedBlock.px+selectedBlock.width)/pic.header.subChromaX ||
						mouseOverEdge.y < selectedBlock.py/pic.header.subChromaY || mouseOverEdge.y >= (selectedBlock.py+selectedBlock.height)/pic.header.subChromaY)
						mouseOverEdge = null;
				}
				else if (mouseOverEdge.x < selectedBlock.px || mouseOverEdge.x >= selectedBlock.px + selectedBlock.width ||
					mouseOverEdge.y < selectedBlock.py || mouseOverEdge.y >= selectedBlock.py + selectedBlock.height)
					mouseOverEdge = null;
			}
		}
		repaint();
	}
	@Override
	protected void handleMousePressed(MouseEvent arg0)
	{
		// Only the primary button selects anything. Other buttons leave all selection state
		// unchanged and skip the repaint.
		if (arg0.getButton() != MouseEvent.BUTTON1)
			return;
		if (detailMode)
		{
			// deselect if clicking on same pixel
			if (detailPixelSelected && 
				(!detailMouseOverAvail || detailMouseOverC == detailC && detailMouseOverX == detailX && detailMouseOverY == detailY))
				detailPixelSelected = false;
			else if (detailMouseOverAvail)
			{
				// The clicked sample's plane and coordinates become the detail selection, which
				// the mode-specific branches below use.
				detailC = detailMouseOverC;
				detailX = detailMouseOverX;
				detailY = detailMouseOverY;
				if (mode == MODE_RES)
				{
					detailPixelSelected = true;
					// In residual detail the transform block is looked up on the clicked plane, so
					// chroma transform blocks can be selected here too.
					selectedTxBlock = pic.getTxBlock(detailX,detailY,detailC);
					// update HTML and highlight
					gui.updateWithSelectedTxBlock(leafSelectedBlock, selectedTxBlock, true);			
				}
				else if (mode == MODE_DBLK)
				{
					// Clicking the edge that is already selected toggles it off. Otherwise the
					// hovered edge, which may be null, replaces the selection.
					if (selectedEdge != null && selectedEdge == mouseOverEdge)
						selectedEdge = null;
					else
						selectedEdge = mouseOverEdge;
				}
				else if (mode == MODE_PRED && !leafSelectedBlock.intra)
				{
					// pixel selected to show reference from
					// update interpred info objects... may have one or two
					detailPixelSelected = true;
					// find current sub-block and re-predict pixels for motion info
					// from which we find the reference location for the current pixel
					var curBlock = selectedPredBlock;
					// Chroma samples belong to their own prediction block, found at the luma
					// block's origin divided by the subsampling factors. That block can differ
					// from the luma block in size and origin.
					if (detailC == 1)
						curBlock = pic.getPredBlock(selectedPredBlock.px/pic.header.subChromaX,
								selectedPredBlock.py/pic.header.subChromaY, 1);
					else if (detailC == 2)
						curBlock = pic.getPredBlock(selectedPredBlock.px/pic.header.subChromaX,
								selectedPredBlock.py/pic.header.subChromaY, 2);
					// predict receives the clicked sample's offset inside its prediction block. It
					// writes the reference position, phases and clip limits for that sample into
					// interPredInfo, and the pass-2 reference box in drawPredDetails reads them.
					curBlock.predict(pic, interPredInfo, detailX-curBlock.px, detailY-curBlock.py);
				}
			}
		}
		else
		{
			// Clicking the same leaf again while findParent is still set moves the selection one
			// level up the tree. Once the root is reached, the next click wraps back to the
			// clicked leaf. Three clicks on a leaf without leaving it select the leaf, then its
			// parent, then the grandparent.
			var clickBlock = pic.getBlock(mouseX, mouseY);
			if (clickBlock == leafSelectedBlock && selectedBlock != null && findParent)
				selectedBlock = selectedBlock.parent == null ? clickBlock : selectedBlock.parent;
			else
				selectedBlock = clickBlock;
			// findParent is set again after every overview click so the next click on the same
			// leaf can climb. handleMouseMoved clears it when the pointer leaves.
			findParent = true;
			leafSelectedBlock = clickBlock;
			// update current transform unit based on click at x,y
			selectedTxBlock = pic.getTxBlock(mouseX, mouseY,0);
			// update HTML and highlight
			gui.updateWithSelectedTxBlock(leafSelectedBlock, selectedTxBlock, true);
			// update HTML and highlight
			selectedPredBlock = pic.getPredBlock(mouseX,mouseY,0);
			// The luma transform and prediction blocks at the click point are looked up on their
			// own, whichever tree level ended up selected.
			gui.updateWithSelectedPredBlock(selectedPredBlock);
			gui.updateWithSelectedBlock(selectedBlock);
		}		
		repaint();
	}	
	/**
	 * Lets other views choose the highlighted transform block. A null argument keeps the current
	 * one and skips the repaint.
	 */
	public void setCurrentTxBlock(TxBlock tx)
	{
		// sets the transform block to highlight
		if (tx == null)
			return;
		selectedTxBlock = tx;
		repaint();
	}
	@Override
	protected void handleModeSwitch()
	{
		// when switching to coding flow, select the top-level superblock
		if (mode == MODE_FLOW && selectedBlock != null)
		{
			while (selectedBlock.parent != null)
				selectedBlock = selectedBlock.parent;
		}
		// leave detail mode if the new mode cannot show it
		if (detailMode && (!modeHasDetail(mode) || 
				mode == MODE_PRED && selectedPredBlock == null ||
				mode == MODE_RES && (selectedTxBlock == null || selectedBlock.skip) ||
				selectedBlock == null))
			detailMode = false;
		// Hover state of the old mode is discarded and rebuilt on the next mouse move. imgGen then
		// builds the background for the new mode.
		mouseOverBlock = null;
		mouseOverPredBlock = null;
		imgGen();
		repaint();
	}	
	private void updateDebugYUV()
	{
		// called when a new picture is selected or new YUV file selected
		// loads the matching YUV frame and marks mismatching blocks
		if (pic != null && pic.isDecoded() && yuvFile != null)
		{
			// The frame index follows the YUV file's ordering setting. It chooses between the
			// picture's decode index and its display index, so both files line up frame by frame.
			yuvFile.setFrame(YUVFile.getOrder() == "DECODE" ? pic.getDecodeIndex() : pic.getDisplayIndex());
			// A load error is reported in a dialog rather than thrown, and the mismatch scan below
			// still runs afterwards.
			try {
				yuvFile.load();
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(gui, "IO error with YUV File:" + e1.getMessage(), 
						"Problem...", JOptionPane.ERROR_MESSAGE);
			}
			// recurse to find debug mismatches
			for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
				for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
					findMismatches(pic.blocks[sbY][sbX]);
		}
	}
	/**
	 * Recursion reaches each leaf block and sets its hasMismatch flag by comparing decoded samples
	 * with the loaded frame. Inner nodes only recurse and never change their own flag.
	 */
	private void findMismatches(Block block)
	{
		if (block == null)
			return;
		if (block.subBlocks != null)
		{
			for (var sub : block.subBlocks)
				findMismatches(sub);
		}
		else
		{
			block.hasMismatch = false;
			for (var y=block.py; y<block.py+block.height; y++)
			{
				for (var x=block.px; x<block.px+block.width; x++)
				{
					// With cropping off, only samples inside the decode size are compared. With
					// cropping on, the bound is the picture size instead. Chroma is compared at
					// the halved luma coordinates, so each chroma sample is checked once for every
					// luma sample it covers.
					if (YUVFile.useCrop() || x < pic.header.decodeWidth && y < pic.header.decodeHeight)
					{
						if (!YUVFile.useCrop() || x < pic.header.picWidth && y < pic.header.picHeight)
						{
							block.hasMismatch = pic.yuv[0][y][x] != yuvFile.data[0][y][x] ||
							pic.yuv[1][y>>1][x>>1] != yuvFile.data[1][y>>1][x>>1] ||
							pic.yuv[2][y>>1][x>>1] != yuvFile.data[2][y>>1][x>>1];
							// The scan stops at the first differing sample, because the flag
							// records only whether any mismatch exists.
							if (block.hasMismatch)
								return;
						}
					}
				}
			}
		}
	}
	/**
	 * Converts one of the picture's sample arrays into the background image at decode size with
	 * 8-bit depth. Modes without a picture, or no picture at all, return early and leave img
	 * unchanged.
	 */
	private void imgGen()
	{
		if (!modeHasPic() || pic == null)
			return;
		var picW = pic.header.decodeWidth;
		var picH = pic.header.decodeHeight;		
		// image data: 0 prediction, 1 residuals, 2 reconstruction before loop filter, 3 final
		switch (mode)
		{
		case MODE_RECON: img = Util.getImg(pic.getImgData(2), picW, picH, 8, 8); break;
		case MODE_PRED: img = Util.getImg(pic.getImgData(0), picW, picH, 8, 8); break;
		case MODE_RES: img = Util.getImg(pic.getImgData(1), picW, picH, 8, 8); break;
		case MODE_YUV:
		case MODE_SIMPLE:
			// Simple mode and YUV mode 0 show the final decoded samples, and so does YUV mode 1 or
			// 2 when no comparison file is loaded. YUV mode 1 shows the file's frame and mode 2
			// their difference.
			if (yuvMode == 0 || yuvFile == null || mode == MODE_SIMPLE)
				img = Util.getImg(pic.getImgData(3), picW, picH, 8, 8);
			else if (yuvMode == 1)
				img = Util.getImg(yuvFile.getImgData(), picW, picH, 8, 8);
			else if (yuvMode == 2)
			{
				// Each difference sample is file minus decoded plus 128, clipped to 8 bits, so
				// equal samples show mid-grey; a file value of 130 against a decoded 120 gives
				// 138. Chroma is filled only where x is below picW/2 and y below picH/2. Other
				// chroma entries keep the 0 they got when the array was created.
				var imgData = new short[3][picH][picW];
				var reconData = pic.getImgData(3);
				var yuvData = yuvFile == null ? null : yuvFile.getImgData();
				for (var c=0; c<3; c++)
					for (var y=0; y<picH; y++)
						for (var x=0; x<picW; x++)
							// difference centered on 128
							if (c == 0 || x < picW/2 && y < picH/2)
								imgData[c][y][x] = 
								Util.clipBdSigned( ((yuvData == null ? 0 : yuvData[c][y][x]) - (reconData == null ? 0 : reconData[c][y][x]) + 128), 8);
				img = Util.getImg(imgData, picW, picH, 8, 8);
			}
			break;
		case MODE_FLOW:
		case MODE_DBLK: img = Util.getImg(pic.getImgData(3), picW, picH, 8, 8); break;
		// Heat and efficiency modes paint their own coloured rectangles in draw, so no image is
		// kept.
		default: img = null; break;
		}
	}
	/**
	 * Leaving detail mode clears the pixel and edge selections. Entering it fills the inherited
	 * detail window fields with the luma rectangle and chroma size of the block that the current
	 * mode inspects. detailMode stays false when the selection that mode needs is missing.
	 */
	@Override
	protected void toggleDetailMode()
	{
		if (detailMode)
		{		
			detailPixelSelected = false;
			detailMouseOverAvail = false;
			detailMode = false;
			selectedEdge = null;
		}
		else
		{
			// determine and set detail mode parameters			
			detailWindowRepeat = false;
			if (mode == MODE_RES)
			{
				// Residual details stack three copies of the window: coefficients, dequantized
				// values and residuals. drawResidualDetails separates them by the block height
				// plus 6 samples, matching this repeat offset.
				detailWindowRepeat = true;
				detailWindowRepeatOffset = 6;
				detailWindowRepeatNum = 3;
				detailMode = selectedTxBlock != null;				
				// residual details are shown for the leaf block
				selectedBlock = leafSelectedBlock;
				if (detailMode)
				{
					detailWindowX = selectedBlock.px;
					detailWindowY = selectedBlock.py;
					detailWindowW = selectedBlock.width;
					detailWindowH = selectedBlock.height;
					// Chroma window size is the block size divided by the subsampling factors; a
					// 32x32 luma block with factor 2 gives 16x16.
					detailWindowChromaW = selectedBlock.width/pic.header.subChromaX;
					detailWindowChromaH = selectedBlock.height/pic.header.subChromaY;
				}					
			}
			else if (mode == MODE_PRED)
			{
				detailMode = selectedPredBlock != null;
				if (detailMode)
				{
					// The chroma window takes its size from the chroma prediction block itself,
					// which need not equal the luma size divided by the factors. drawPredDetails
					// then highlights only the part covering the luma block.
					var chromaBlock = pic.getPredBlock(selectedPredBlock.px/pic.header.subChromaX,
							selectedPredBlock.py/pic.header.subChromaY, 1);
					detailWindowX = selectedPredBlock.px;
					detailWindowY = selectedPredBlock.py;
					detailWindowW = selectedPredBlock.width;
					detailWindowH = selectedPredBlock.height;
					detailWindowChromaW = chromaBlock.width;
					detailWindowChromaH = chromaBlock.height;
				}
			}
			else if (mode == MODE_RECON || mode == MODE_YUV || mode == MODE_DBLK)
			{
				// These sample grids read pic.yuv, so they need decoded samples as well as a
				// selected block.
				detailMode = selectedBlock != null && pic.yuv != null;
				if (detailMode)
				{
					detailWindowX = selectedBlock.px;
					detailWindowY = selectedBlock.py;
					detailWindowW = selectedBlock.width;
					detailWindowH = selectedBlock.height;
					detailWindowChromaW = selectedBlock.width/pic.header.subChromaX;
					detailWindowChromaH = selectedBlock.height/pic.header.subChromaY;
				}
			}
		}
		// and redraw YUV
		repaint();
	}
	/**
	 * Coding flow and the two heat maps have no per-sample view. handleModeSwitch uses this to
	 * leave detail mode.
	 */
	@Override
	protected boolean modeHasDetail(int mode)
	{
		return mode != MODE_FLOW && mode != MODE_HEAT && mode != MODE_EFF;
	}
	/**
	 * Horizontal gap, in samples, placed before the chroma grids; drawYUVDetails and
	 * drawLoopFilterEdge both use it. Loop filter detail needs 8 because drawYUVDetails shows 8
	 * context samples left of and above each plane. Intra prediction needs 1.5 for the left edge
	 * column, drawn 1.5 samples left of the grid.
	 */
	@Override
	protected double extraChromaDetailPadding()
	{
		// room for intra edge samples or loop filter context samples
		if (mode == MODE_PRED && selectedBlock != null && selectedBlock.intra)
			return 1.5;
		if (mode == MODE_DBLK)
			return 8;
		return 0;
	}
	/**
	 * Vertical shift that drawLoopFilterEdge removes when placing chroma edges. In loop filter
	 * mode, 4 is half of the 8-sample padding that drawYUVDetails subtracts from the Cb row
	 * offset, so edges and grids line up.
	 */
	@Override
	protected double chromaDetailVerticalOffset()
	{
		if (mode == MODE_DBLK)
			return 4;
		if (mode == MODE_PRED && selectedBlock != null && selectedBlock.intra)
			return -3;
		return 0;
	}
	@Override
	protected boolean modeHasPic()
	{
		return mode != MODE_HEAT && mode != MODE_EFF;
	}	
	@Override
	protected int getYUVModeNum()
	{
		return 5;
	}
	@Override
	protected void clear()
	{
		// clears the current picture and selections
		pic = null;
		selectedBlock = null;
		selectedPredBlock = null;
		selectedTxBlock = null;
	}
	/**
	 * The YUV sub-mode changes which source imgGen converts, so the image is rebuilt before
	 * repainting.
	 */
	@Override
	protected void yuvModeChanged()
	{
		// called when the YUV display mode changes
		imgGen();
		repaint();
	}	
	/**
	 * Paints either the detail view of the current mode or the overview with its overlays, then
	 * the title. Overlay order matters: the background comes first, then fills such as segment
	 * hatching, then block and grid lines, and selection highlights last so they stay on top.
	 */
	@Override
	protected void draw(Graphics2D g)
	{
		String title = "";
		if (detailMode)
		{
			if (mode == MODE_RES)
			{
				title = "Transform structure details of current block";
				drawResidualDetails(g);
			}
			else if (mode == MODE_RECON)
			{			
				title = "Current block reconstructed details";
				drawYUVDetails(g);
			}
			else if (mode == MODE_DBLK)
			{			
				title = "Current block loop filter details";
				drawYUVDetails(g);
			}
			else if (mode == MODE_PRED)
			{			
				title = "Current block prediction details";
				drawPredDetails(g);
			}
			else if (mode == MODE_YUV)
			{			
				title = "Current block YUV details";
				drawYUVDetails(g);
			}
		}
		else
		{
			switch(mode)
			{
			case MODE_FLOW:			
				title = "Coding Flow";
				if (!showPic)
					drawPixelLines(g);
				else
					drawYUV(g);
				if (showInfo)
				{
					// Segment hatching and its legend appear only when the frame header enables
					// segmentation. The hatching goes before the block lines so the lines stay
					// visible over it.
					if (pic.header.segmentsEnabled)
						shadeSegments(g);
					drawBlocks(g, true);
					drawTileBoundaries(g);
					drawPictureBorder(g);
					drawCodingFlow(g);
					drawCurrentBlock(g);
					if (pic.header.segmentsEnabled)
						drawSegmentLegend(g);
				}
				break;
			case MODE_PRED: 
				title = "Prediction modes";
				if (!showPic)
					drawPixelLines(g);
				else
					drawYUV(g);
				if (showInfo)
				{
					drawPredictions(g);
					drawBlocks(g, true);
					drawTileBoundaries(g);
					drawPictureBorder(g);
					drawCurrentBlock(g);
					drawCurrentPred(g);
				}
				break;
			case MODE_RES:
				title = "Transform structures";
				if (!showPic)
					drawPixelLines(g);
				else
					drawYUV(g);
				if (showInfo)
				{
					drawResiduals(g);
					drawBlocks(g, true);
					drawTileBoundaries(g);
					drawPictureBorder(g);
					drawCurrentBlock(g);
					drawCurrentTx(g);
				}
				break;
			case MODE_RECON:
			case MODE_YUV:
				if (mode == MODE_RECON)
					title = "Reconstructed pixels prior to loop filtering";
				else
				{
					if (yuvMode == 0)
						title = "Final decoded pixels";				
					else if (yuvMode == 1)
						title = "Debug pixels";
					else
						title = "YUV diff pixels";
					// The comparison file's name is appended whenever one is loaded, including in
					// YUV mode 0.
					if (yuvFile != null)
						title += " - compared with " + yuvFile.toString();
				}
				if (!showPic)
					drawPixelLines(g);
				else
					drawYUV(g);
				if (showInfo)
				{
					drawBlocks(g, true);
					drawTileBoundaries(g);
					drawPictureBorder(g);
					drawCurrentBlock(g);
				}
				break;
			case MODE_DBLK:
				title = "Loop filter";
				if (!showPic)
					drawPixelLines(g);
				else
					drawYUV(g);
				if (showInfo)
				{
					// The loop filter view draws coloured per-edge lines from drawLoopFilter
					// instead of the partition tree.
					drawLoopFilter(g);
					drawPictureBorder(g);
					drawCurrentBlock(g);
				}
				break;
			case MODE_HEAT:
			case MODE_EFF:
				title = mode == MODE_HEAT ? "Heat map, bits per area" : "Heat map, bool-coding efficiency"; 
				drawHeatMap(g);
				if (showInfo)
				{
					drawBlocks(g, true);
					drawPictureBorder(g);
					drawCurrentBlock(g);		
				}
				break;
			// Simple mode shows only prediction markers (dots for intra, vector lines for inter)
			// and the current block, without partition or superblock grids.
			case MODE_SIMPLE:
				title = "Modes at a glance";
				if (!showPic)
					drawPixelLines(g);
				else
					drawYUV(g);
				if (showInfo) 
				{
					drawPredictions(g);
					drawCurrentBlock(g);			
				}
				break;
			}
		}
		// draw the title without antialiasing
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);		
		g.setFont(GUITools.VIDEO_INFO_PANEL_LARGE_FONT);
		g.setColor(GUITools.INFORMATIVE_COLOR);
		// The other overlays are placed in picture coordinates, which the visibility checks shift
		// by offsetX and offsetY. Subtracting those offsets here keeps the title at a fixed spot
		// in the panel while the picture is panned.
		if (title.length() > 0)
			g.drawString(title, 10-offsetX, 16-offsetY);
	}		
	/**
	 * Draws eight swatches down the right side of the visible panel, 18 pixels apart and starting
	 * 30 pixels from the top. The offsets are subtracted as for the title, so the legend does not
	 * move with the picture. Each label is right-aligned 5 pixels left of its swatch.
	 */
	private void drawSegmentLegend(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(GUITools.SMALL_TEXT_FONT);			
		g.setStroke(NORMAL);
		var frc = g.getFontRenderContext();
		for (var i=0; i<8; i++)
		{
			g.setPaint(SEGMENT_PAINTS[i]);
			g.fillRect(getWidth()-30-offsetX, 30+i*18-offsetY, 15, 15);
			g.setColor(GUITools.VP9_SEGMENT_COLORS[i]);
			g.drawRect(getWidth()-30-offsetX, 30+i*18-offsetY, 15, 15);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			var label = "Segment " + i + ":";
			var labelRect = g.getFont().getStringBounds(label, frc);
			// The label baseline sits 9 pixels plus half the text height below the swatch top,
			// less 2, which centres the text against the 15-pixel square.
			g.drawString(label, getWidth()-35-offsetX-(int)labelRect.getWidth(), 30+i*18+9+(int)labelRect.getHeight()/2-2-offsetY);
		}
	}
	/**
	 * Hatches the picture in 8x8 cells, each using the segment of the block at the cell's top-left
	 * sample. Cells are filled one device pixel larger so truncation to int leaves no gaps. The
	 * segment id indexes SEGMENT_PAINTS directly, so it must be 0 to 7.
	 */
	private void shadeSegments(Graphics2D g)
	{
		for (var y=0; y<pic.header.decodeHeight; y+=8)
		{
			for (var x=0; x<pic.header.decodeWidth; x+=8)
			{
				var block = pic.getBlock(x, y);
				if (block != null)
				{
					var segment = block.segment;
					g.setPaint(SEGMENT_PAINTS[segment]);
					g.fillRect((int)(x*scale), (int)(y*scale), (int)(scale*8+1), (int)(scale*8+1));
				}
			}
		}
	}
	/**
	 * Recursion reaches each leaf block, where every luma edge recorded in the loop filter map
	 * becomes a one-pixel line coloured by its filter type.
	 */
	private void recurseLoopFilter(Graphics2D g, Block block)
	{
		if (block == null)
			return;
		if (block.subBlocks != null)
			for (var sub : block.subBlocks)
				recurseLoopFilter(g, sub);
		else
		{
			// draw deblocking edges as debug data
			var txSizePixels = 4<<block.txSize; 
			// for vertical edges of this block
			for (var xd=0; xd<block.width; xd+=txSizePixels)
			{
				// Vertical edges are probed at columns spaced by the transform size, 4<<txSize,
				// and at every row. txSize 1 gives 8, so a 16-wide block is probed at columns 0
				// and 8.
				for (var yd=0; yd<block.height; yd++)
				{
					var edge = pic.lf.edges.get(LoopFilter.edgeKey(block.px+xd, block.py+yd, 0, true));
					if (edge != null)
					{
						// edge type: 0 not filtered, 1 4-tap, 2 8-tap, 3 16-tap
						switch (edge.type)
						{
						case 0: g.setColor(GUITools.DEBLOCK_EDGE_NOT_DEBLOCKED_COLOR); break;
						case 1: g.setColor(GUITools.DEBLOCK_EDGE_4_COLOR); break;
						case 2: g.setColor(GUITools.DEBLOCK_EDGE_8_COLOR); break;
						case 3: g.setColor(GUITools.DEBLOCK_EDGE_16_COLOR); break;
						}
						// Each edge entry covers one sample, so it is drawn as a line one sample
						// long at its scaled position.
						g.drawLine((int)(scale*(block.px+xd)), (int)(scale*(block.py+yd)), 
								(int)(scale*(block.px+xd)), (int)(scale*(block.py+yd+1)));
					}
				}
			}
			// for horizontal edges of this block
			for (var xd=0; xd<block.width; xd++)
			{
				// Horizontal edges mirror the vertical case: every column is probed, at rows
				// spaced by the transform size.
				for (var yd=0; yd<block.height; yd+=txSizePixels)
				{
					var edge = pic.lf.edges.get(LoopFilter.edgeKey(block.px+xd, block.py+yd, 0, false));
					if (edge != null)
					{
						switch (edge.type)
						{
						case 0: g.setColor(GUITools.DEBLOCK_EDGE_NOT_DEBLOCKED_COLOR); break;
						case 1: g.setColor(GUITools.DEBLOCK_EDGE_4_COLOR); break;
						case 2: g.setColor(GUITools.DEBLOCK_EDGE_8_COLOR); break;
						case 3: g.setColor(GUITools.DEBLOCK_EDGE_16_COLOR); break;
						}
						g.drawLine((int)(scale*(block.px+xd)), (int)(scale*(block.py+yd)),
								(int)(scale*(block.px+xd+1)), (int)(scale*(block.py+yd)));
					}
				}
			}
		}
	}
	/**
	 * Superblocks entirely outside the visible panel are skipped before recursion. The test maps
	 * each superblock's corners to panel coordinates as offset plus position times scale.
	 */
	private void drawLoopFilter(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);	
		g.setStroke(NORMAL);
		for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
		{
			for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
			{
				var block = pic.blocks[sbY][sbX];
				if (block == null || 
					offsetX+(block.px+block.width)*scale < 0 || offsetY+(block.py+block.height)*scale < 0 ||
					offsetX+block.px*scale > getWidth() || offsetY+block.py*scale > getHeight())
					continue;
				recurseLoopFilter(g, block);
			}
		}
	}
	/**
	 * Draws the selected luma prediction block and the chroma blocks at its scaled position side
	 * by side. Three passes run over all three blocks: grids and sample values, then labels and
	 * luma inter information, then the clicked-sample reference box. Finishing each stage for
	 * every plane first keeps later overlays, such as the reference box, above neighbouring
	 * planes' grids.
	 */
	private void drawPredDetails(Graphics2D g)
	{
		var predBlocks = new PredictionBlock[] { selectedPredBlock, 
			pic.getPredBlock(selectedPredBlock.px/pic.header.subChromaX, selectedPredBlock.py/pic.header.subChromaY, 1),
			pic.getPredBlock(selectedPredBlock.px/pic.header.subChromaX, selectedPredBlock.py/pic.header.subChromaY, 2)
		};
		var intra = selectedPredBlock.block.intra;
		// per-component drawing offsets, with room for edge samples when intra
		double[] xd, yd;
		// Chroma grids sit one sample right of the luma block. For inter, Cb starts half a sample
		// above the block top and Cr just below Cb. Intra leaves 1.5 more samples for the left
		// edge column and moves both chroma rows down to fit the above-edge row and labels.
		if (!intra)
		{
			xd = new double[] { 0, predBlocks[0].width+1, predBlocks[0].width+1 };
			yd = new double[] { 0, -0.5, predBlocks[1].height+0.5 };
		}
		else
		{
			xd = new double[] { 0, predBlocks[0].width+1+1.5, predBlocks[0].width+1+1.5 };
			yd = new double[] { 0,  2.5, predBlocks[1].height+5 };
		}
		// for predictions with mixed sizes, use top-left corner and make relative to that
		var px0 = predBlocks[0].px; 
		var py0 = predBlocks[0].py; 
		
		var frc = g.getFontRenderContext();
		for (var pass=0;pass<3; pass++)
		{
			for (var predBlock : predBlocks)
			{
				var c = predBlock.component;
				// labels
				if (pass == 1)
				{
					g.setColor(GUITools.INFORMATIVE_COLOR);
					g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					        RenderingHints.VALUE_ANTIALIAS_OFF);
					var text = components[c] + (!intra ? " inter samples" : " intra samples, mode " + Block.getModeName(predBlock.mode, false));
					var textRect = g.getFont().getStringBounds(text, frc);
					// Intra labels go under the block, at its height plus the text height. Inter
					// labels sit 4 pixels above the block top.
					g.drawString(text, (int)(scale*(px0+xd[c])), (int)(scale*(py0+(intra ? predBlock.height : 0)+yd[c])+(intra ? textRect.getHeight() : -4)));
				}
				if (pass == 0)
				{
					// for chroma, limit highlighting to the area covered by the luma block
					g.setStroke(NORMAL);
					// For chroma, the highlighted area is the luma block's footprint in chroma
					// coordinates. With factor 2, a luma block at 8,8 sized 8x8 and a chroma block
					// at 0,0 sized 8x8 give startX 4-0=4 and endX 8-(0+8-16/2)=8. Columns 4 to 7
					// are bright and 0 to 3 darker.
					var startX = 0;
					var startY = 0;
					var endX = predBlock.width;
					var endY = predBlock.height;
					if (c > 0)
					{
						startX = px0/pic.header.subChromaX-predBlock.px;
						startY = py0/pic.header.subChromaY-predBlock.py;
						endX -= predBlock.px+predBlock.width-(px0+predBlocks[0].width)/pic.header.subChromaX;
						endY -= predBlock.py+predBlock.height-(py0+predBlocks[0].height)/pic.header.subChromaY;
					}
					// draw row and column grid lines
					for (var i=startY; endY < predBlock.height ? i<=endY : i<endY; i++)
					{
						if (intra)
							g.setColor(i%4 == 0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
						else
							g.setColor(i%4 == 0 ? GUITools.PU_INTER_COLOR : GUITools.PU_INTER_DARKER_COLOR);
						// When the highlight ends inside the block, the loop bound includes endY
						// (and endX for columns), so the closing line of the highlighted area is
						// drawn too.
						g.drawLine((int)(scale*(px0+startX+xd[c])+1), (int)(scale*(py0+i+yd[c])), 
								(int)(scale*(px0+endX+xd[c])-1), (int)(scale*(py0+i+yd[c])));			
						g.setColor(GUITools.PU_INTRA_DARKER_COLOR);
					}
					for (var i=startX; endX < predBlock.width ? i<=endX : i<endX; i++)
					{
						if (intra)
							g.setColor(i%4 == 0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
						else
							g.setColor(i%4 == 0 ? GUITools.PU_INTER_COLOR : GUITools.PU_INTER_DARKER_COLOR);
						g.drawLine((int)(scale*(px0+i+xd[c])), (int)(scale*(py0+startY+yd[c])+1), 
								(int)(scale*(px0+i+xd[c])), (int)(scale*(py0+endY+yd[c])-1));
					}
					// grid for intra edge samples
					if (intra)
					{
						g.setColor(GUITools.PU_INTRA_DARKER_COLOR);
						// The above-edge row spans twice the block width, matching the
						// intraAbovePred values printed further down.
						for (var i=1; i<predBlock.width*2; i++)
							g.drawLine((int)(scale*(px0+i+xd[c])), (int)(scale*(py0+yd[c]-1.5)), 
									(int)(scale*(px0+i+xd[c])), (int)(scale*(py0+yd[c]-0.5)));		
						for (var i=1; i<predBlock.height; i++)
							g.drawLine((int)(scale*(px0+xd[c]-1.5)), (int)(scale*(py0+i+yd[c])), 
									(int)(scale*(px0+xd[c]-0.5)), (int)(scale*(py0+i+yd[c])));	
					}
					// next draw block region
					g.setStroke(MEDIUM);
					g.setColor(intra ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTER_COLOR);
					g.drawRect((int)(scale*(px0+xd[c])), (int)(scale*(py0+yd[c])), (int)(scale*predBlock.width), (int)(scale*predBlock.height));
					// draw intra edge samples
					if (intra)
					{
						// Fills PredictionBlock's static edge arrays for this block. The values
						// printed below are read from those arrays, so this call must come first.
						predBlock.fillIntraPredArrays(pic);
						g.drawRect((int)(scale*(px0+xd[c]-1.5)), (int)(scale*(py0+yd[c])), (int)(scale*1), (int)(scale*predBlock.height));
						g.drawRect((int)(scale*(px0+xd[c])), (int)(scale*(py0+yd[c]-1.5)), (int)(scale*(predBlock.width*2)), (int)(scale*1));					
						g.drawRect((int)(scale*(px0+xd[c]-1.5)), (int)(scale*(py0+yd[c]-1.5)), (int)(scale*1), (int)(scale*1));
						g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
						g.setColor(GUITools.PU_INTRA_COLOR);
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						        RenderingHints.VALUE_ANTIALIAS_OFF);
						for (var i=0; i<predBlock.width*2; i++)
						{
							// Each value wider than one cell at the current zoom is replaced by a
							// dot. Even the dot is skipped while it is still too wide; the same
							// fitting rule is used for every printed sample in this class.
							var text = Util.f(PredictionBlock.intraAbovePred[i]);
							var textRect = g.getFont().getStringBounds(text, frc);
							if (textRect.getWidth() > scale)
							{
								text = ".";
								textRect = g.getFont().getStringBounds(text, frc);
							}
							if (textRect.getWidth() < scale)
								g.drawString(text, (int)(scale*(px0+i+xd[c]+0.5)-textRect.getWidth()/2), (int)(scale*(py0+yd[c]+0.5-1.5)+textRect.getHeight()/2)-4);
						}
						// also draw left and top-left value
						var text = Util.f(PredictionBlock.intraAboveLeftPred);
						var textRect = g.getFont().getStringBounds(text, frc);
						if (textRect.getWidth() > scale)
						{
							text = ".";
							textRect = g.getFont().getStringBounds(text, frc);
						}
						if (textRect.getWidth() < scale)
							g.drawString(text, (int)(scale*(px0+xd[c]+0.5-1.5)-textRect.getWidth()/2), (int)(scale*(py0+yd[c]+0.5-1.5)+textRect.getHeight()/2)-4);
						for (var i=0; i<predBlock.height; i++)
						{
							text = Util.f(PredictionBlock.intraLeftPred[i]);
							textRect = g.getFont().getStringBounds(text, frc);
							if (textRect.getWidth() > scale)
							{
								text = ".";
								textRect = g.getFont().getStringBounds(text, frc);
							}
							if (textRect.getWidth() < scale)
								g.drawString(text, (int)(scale*(px0+xd[c]+0.5-1.5)-textRect.getWidth()/2), (int)(scale*(py0+i+yd[c]+0.5)+textRect.getHeight()/2)-4);
						}
					}
					// draw sample values
					g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
					// Only samples within clippedWidth and clippedHeight are printed. Those inside
					// the luma footprint use the bright colour, the rest the darker one.
					for (var y=0; y<predBlock.clippedHeight; y++)
					{
						for (var x=0; x<predBlock.clippedWidth; x++)
						{
							if (x>=startX && x<endX && y >= startY && y < endY)
								g.setColor(intra ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTER_COLOR);								
							else 
								g.setColor(intra ? GUITools.PU_INTRA_DARKER_COLOR : GUITools.PU_INTER_DARKER_COLOR);
							var text = Util.f(pic.pred[c][predBlock.py+y][predBlock.px+x]);
							var textRect = g.getFont().getStringBounds(text, frc);
							if (textRect.getWidth() > scale)
							{
								text = ".";
								textRect = g.getFont().getStringBounds(text, frc);
							}
							if (textRect.getWidth() < scale)
								g.drawString(text, (int)(scale*(px0+x+xd[c]+0.5)-textRect.getWidth()/2), (int)(scale*(py0+y+yd[c]+0.5)+textRect.getHeight()/2)-4);
						}
					}
				}
				if (pass == 2)
				{
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					        RenderingHints.VALUE_ANTIALIAS_OFF);
					// draw interpolation details if pixel selected
					if (detailPixelSelected && c == detailC)
					{
						// x and y of pixel on current plane... for chroma planes, uses position within block
						var cx = c == 0 ? detailX : px0+(detailX-(px0>>1));
						// For chroma, the clicked position inside the chroma block is added to the
						// luma origin, using px0>>1 as the chroma origin. With px0 16 and a chroma
						// detailX of 10, cx is 16+(10-8)=18.
						var cy = c == 0 ? detailY : py0+(detailY-(py0>>1));
						// size of the reference sample window
						var extra = 8;
						var width = extra;
						var height = extra;
						if (predBlock.block.isCompPred)
							width = width*2+1;
						var border = -3;
						// font height used for text spacing
						var fh = g.getFontMetrics().getHeight();
						// have one or two references
						var numRefs = predBlock.block.isCompPred ? 2 : 1;
						// expand rectangle so we have room for each reference info block 
						// plus some more at bottom
						g.setColor(GUITools.DETAILS_BOX_COLOR);
						g.fillRect((int)(scale*(cx+xd[c]+border)), (int)(scale*(cy+yd[c]+border)), 
								(int)(scale*(width)), (int)(scale*height+fh+3));
						g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
						for (var ref=0; ref<numRefs; ref++)
						{
							// The phase text is shortened in three steps until it fits 8 cells at
							// the current scale, ending with an ellipsis.
							var textSpace = "Horizonal phase = " + Util.f(interPredInfo[ref].phaseX) + 
								", Vertical phase = " + Util.f(interPredInfo[ref].phaseY);
							var strWidth = g.getFont().getStringBounds(textSpace, frc);
							if (strWidth.getWidth() > scale*extra)
							{
								textSpace = "H phase = " + Util.f(interPredInfo[ref].phaseX) + 
								", V phase = " + Util.f(interPredInfo[ref].phaseY);
								strWidth = g.getFont().getStringBounds(textSpace, frc);
							}
							if (strWidth.getWidth() > scale*extra)
							{
								textSpace = "Hph=" + Util.f(interPredInfo[ref].phaseX) + 
							", Vph=" + Util.f(interPredInfo[ref].phaseY);
								strWidth = g.getFont().getStringBounds(textSpace, frc);
							}
							if (strWidth.getWidth() > scale*extra)
							{
								textSpace = "...";
								strWidth = g.getFont().getStringBounds(textSpace, frc);
							}
							// Each reference's text sits under its own grid, shifted 9 cells right
							// for the second reference, in that reference's list colour.
							g.setColor(ref == 0 ? GUITools.PU_L0_MV_COLOR : GUITools.PU_L1_MV_COLOR);
							// have one line per interpolation info for this reference
							g.drawString(textSpace, (int)(scale*(cx+xd[c]+border+(ref)*(extra+1))+3),
									(int)(scale*(cy+yd[c]+border+extra) + strWidth.getHeight()));
						}
						for (var ref=0; ref<2; ref++)
						{
							if (ref == 1 && !predBlock.block.isCompPred)
								break;
							var dxd = ref == 0 ? 0 : extra+1;
							// draw grid for region around pixel 
							g.setStroke(NORMAL);
							g.setColor(GUITools.DETAILS_GRID_COLOR);
							for (var gridNum=0; gridNum<extra+1; gridNum++)
							{
								g.drawLine((int)(scale*(cx+xd[c]+border+gridNum+dxd)), (int)(scale*(cy+yd[c]+border)), 
										(int)(scale*(cx+xd[c]+border+gridNum+dxd)), (int)(scale*(cy+yd[c]+border+extra)-1));
								g.drawLine((int)(scale*(cx+xd[c]+border+dxd)), (int)(scale*(cy+yd[c]+border+gridNum)), 
										(int)(scale*(cx+xd[c]+border+extra+dxd)-1), (int)(scale*(cy+yd[c]+border+gridNum)));
							}
							// draw the reference samples around the pixel
							g.setColor(ref == 0 ? GUITools.PU_L0_MV_COLOR : GUITools.PU_L1_MV_COLOR);
							g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
							// The reference picture is found through the header's reference index
							// table, using the block's reference slot for this list.
							var pic0 = pic.refs[pic.header.ref_idx[predBlock.block.refs[ref]]];
							for (var yd2=0; yd2<extra; yd2++)
								for (var xd2=0; xd2<extra; xd2++)
								{
									// Sample coordinates start 3 before the reference position in
									// interPredInfo and are clipped into 0..maxX and 0..maxY. A
									// window reaching past the frame therefore repeats its edge
									// samples.
									var text = Util.f(pic0.yuv[c][Util.clip(interPredInfo[ref].sy+yd2+border,0,interPredInfo[ref].maxY)][Util.clip(interPredInfo[ref].sx+xd2+border,0,interPredInfo[ref].maxX)]);
									var textWidth = g.getFont().getStringBounds(text, frc);
									if (textWidth.getWidth() > scale)
									{
										text = ".";
										textWidth = g.getFont().getStringBounds(text, frc);
									}
									if (textWidth.getWidth() < scale)
										g.drawString(text, (int)(scale*(xd2+cx+xd[c]+0.5+border+dxd) - textWidth.getWidth()/2),
												(int)(scale*(cy+yd2+yd[c]+0.5+border)+textWidth.getHeight()/2)-4);
								}
						}
						g.setColor(GUITools.DETAILS_TEXT_COLOR);
						g.drawRect((int)(scale*(cx+xd[c]+border)), (int)(scale*(cy+yd[c]+border)), 
								(int)(scale*(width)), (int)(scale*height+fh+3));
					}
					if (detailMouseOverAvail)
						drawDetailSinglePixelBox(g);
				}
				// Luma inter blocks also get the filter type, the motion vector candidate lists,
				// the final vectors and a filter tap plot. This runs only in pass 1 with component
				// 0, so it is drawn once per view.
				if (pass == 1 && c == 0 && !predBlock.block.intra)
				{
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					        RenderingHints.VALUE_ANTIALIAS_OFF);
					// draw information about the filter mode
					g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
					g.setColor(GUITools.MC_FILTER_COLOR);
					var filterType = "Filter type is " + predBlock.block.getFilterName(false);
					var filterTypeRect = g.getFont().getStringBounds(filterType, frc);
					var lineSpace = filterTypeRect.getHeight()+2;
					g.drawString(filterType, (int)(scale*(px0+xd[c])), (int)(scale*(py0+yd[c]+predBlock.height)+filterTypeRect.getHeight()+3));
					if (predBlock.mode != Block.MODE_ZEROMV)
					{
						g.setColor(GUITools.INFORMATIVE_COLOR);
						g.drawString(predBlock.block.isCompPred ? "Predictor lists:" : "Predictor list:",  (int)(scale*(px0+xd[c])),
								(int)(scale*(py0+yd[c]+predBlock.height)+lineSpace*3+3));
					}
					var first = predBlock.mode == Block.MODE_ZEROMV;
					// draw debug info about current mode if present
					for (var list=0; list<(predBlock.block.isCompPred ? 2 : 1); list++)
					{
						// Names indexed by the ref value stored in candidates and in the motion
						// field.
						var refs = new String[] { "Unused", "Last", "Golden", "AltRef" };
						g.setColor(list == 1 ? GUITools.PU_L1_MV_COLOR : GUITools.PU_L0_MV_COLOR);
						// first print prediction list
						if (!first)
						{
							for (var idx=0; idx<2; idx++)
							{
								var cand = predBlock.mvPredictorList[list][idx];
								var text = "";
								var extra = "";
								// Labels by case: temporal candidates are marked as such, a
								// negative candIdx means no candidate, and a non-negative subBlock
								// names the sub-block it came from. Otherwise the source
								// prediction block is looked up at the candidate's position to
								// print its origin.
								if (cand.temporal)
									text = (cand.scaled ? "Scaled t" : "T") + "emporal candidate: ";
								else
									if (cand.candIdx < 0)
										text = "No candidate.";
									else if (cand.subBlock >= 0)
										text = "Sub-block " + cand.subBlock + " candidate: ";
									else
									{
										var candBlock = pic.getPredBlock(cand.px, cand.py, 0);
										text = (cand.scaled ? "Scaled c" : "C") + "andidate idx " + cand.candIdx + " from block at " + 
											Util.f(candBlock.px) + "," + Util.f(candBlock.py) + ": ";
									}
								if (cand.candIdx >= 0)
								{
									text += Util.f16(cand.x) + "," + Util.f16(cand.y);
									if (cand.precisionLowered || cand.clamped)
										text += ", ";
									if (cand.precisionLowered)
										text += "precision was lowered";
									if (cand.clamped)
										text += (cand.precisionLowered ? " and " : "") + "values clamped"; 
									text += ".";
									if (!cand.matchedRef)
										text += " Reference did not match: " + refs[cand.ref];
									// Index 0 is labelled Best for NEWMV and Nearest otherwise.
									// Index 1 is labelled Near only for non-NEWMV modes.
									if (predBlock.mode == Block.MODE_NEWMV && idx == 0) // best
										text += " (Best MV)";
									else if (predBlock.mode != Block.MODE_NEWMV && idx == 0) // nearest
										text += " (Nearest MV)";
									else if (predBlock.mode != Block.MODE_NEWMV && idx == 1) // near
										text += " (Near MV)";
								}
								g.drawString(idx + ". " + text, (int)(scale*(px0+xd[c])), (int)(scale*(py0+yd[c]+predBlock.height)+
										(4+idx+list*3)*lineSpace+list*lineSpace/2+3));
							}
						}
						// draw info on resulting mode
						var text = predBlock.mode == 13 ? "MV Delta is " + Util.f16(predBlock.deltaMVs[list].x) + "," + Util.f16(predBlock.deltaMVs[list].y) 
							+ " and final MV is " : "Final MV is ";
						// The final vector comes from the picture's motion field at the block's
						// 4x4 cell, with pixel coordinates shifted right by 2. When the mode
						// equals 13, the coded delta is printed first.
						text += Util.f16(pic.mv[predBlock.py>>2][predBlock.px>>2][list].x) + "," + Util.f16(pic.mv[predBlock.py>>2][predBlock.px>>2][list].y)
							+ " to ref " + refs[pic.mv[predBlock.py>>2][predBlock.px>>2][list].ref] + ".";
						// Blocks whose width plus height is under 16, such as 4x8, also show the
						// chroma vector stored on the first chroma prediction block.
						if (predBlock.height+predBlock.width < 16)
							text += " Chroma MV is " + Util.f16(predBlock.block.predBlocks[1][0][0].chromaMVs[list].x) + "," + 
							Util.f16(predBlock.block.predBlocks[1][0][0].chromaMVs[list].y) + ".";
						g.drawString(text, (int)(scale*(px0+xd[c])), (int)(scale*(py0+yd[c]+predBlock.height)+
								(4+(first ? list : 2+list*3))*lineSpace+list*lineSpace/2+3));
						// plot the MC filter taps
						var filter = 
							predBlock.block.mcFilterType == 0  ? VP9Constants.filter_8tap : 
							predBlock.block.mcFilterType == 2  ? VP9Constants.filter_8tap_sharp : 
								predBlock.block.mcFilterType == 1  ? VP9Constants.filter_8tap_smooth : VP9Constants.filter_bilinear;
						// Plots 128 filter values as a curve to the left of the block. Tap t reads
						// filter[15 - t%16][t/16] and is placed t/16 cells right of px0-9, rising
						// value/32 cells above the block's bottom edge. Tap 17 reads filter[14][1]
						// at x offset -9+1.0625.
						var py = -1;
						var px = -1;
						var mcIdxX = -1;
						var mcIdxY = -1;
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						        RenderingHints.VALUE_ANTIALIAS_OFF);
						g.setColor(GUITools.MC_FILTER_COLOR);
						g.setStroke(NORMAL);
						for (var tap=0; tap<128; tap++)
						{
							var filterValue = filter[15-tap%16][tap/16];
							var npx = (int)(scale*(px0+(-9)+((float)tap/16)));
							var npy = (int)(scale*(py0+predBlock.height+(-((float)filterValue/32))));
							// The first point has no predecessor, so segments start from the
							// second point.
							if (tap > 0)
								g.drawLine(npx, npy, px, py);
							px = npx;
							py = npy;
						}
					}
				}
			}
		}
	}	
	/**
	 * Prints the selected block's samples for each plane as a grid, taking values from the source
	 * chosen by the mode and the YUV sub-mode. In loop filter mode it also shows 8 context samples
	 * above and to the left and colours the samples the filter changed. It then draws the recorded
	 * edges and the selected and hovered edge strips.
	 */
	private void drawYUVDetails(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		var b = selectedBlock;
		// draw pixel values
		double xd[], yd[];
		var extra = extraChromaDetailPadding();
		// Chroma columns start after the luma block plus one sample and the padding. Cb sits above
		// by half the padding and Cr below. With 8 padding and a 16-high block, yd is 0, -4.5 and
		// 12.5.
		xd = new double[] { 0, b.width+1+extra, b.width+1+extra };
		yd = new double[] { 0, -0.5-extra/2, b.height/2+0.5+extra/2 };		
		var extraSamples = mode == MODE_DBLK ? 8 : 0;
		var title = "error!";
		if (mode == MODE_RECON)
			title = "reconstructed values";
		else if (mode == MODE_DBLK)
			title = "filtered values";
		else if (mode == MODE_YUV && yuvMode == 0)
			title = "YUV values, expected";
		else if (mode == MODE_YUV && yuvMode == 1 && yuvFile != null)
			title = "YUV values, from " + yuvFile.toString();
		else if (mode == MODE_YUV && yuvMode == 2 && yuvFile != null)
			title = "YUV values, delta with " + yuvFile.toString();
		var frc = g.getFontRenderContext();
		for (var c=0; c<3; c++)
		{
			var width = b.width;
			var height = b.height;
			if (c > 0)
			{
				width = b.width/pic.header.subChromaX;
				height = b.height/pic.header.subChromaY;
			}
			var px = b.px;
			var py = b.py;
			if (c > 0)
			{
				px /= pic.header.subChromaX;
				py /= pic.header.subChromaY;
			}
			// draw text
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_OFF);
			var text = components[c] + " " + title;
			// Without context samples the label sits just above the grid. With them the rows above
			// are taken, so the label moves below the block.
			var textY = extraSamples == 0 ? (int)(scale*(b.py+yd[c]))-4 : 
				(int)(scale*(b.py+b.height/(c > 0 ? 2 : 1)+yd[c]) + g.getFont().getStringBounds(text, frc).getHeight());
			g.drawString(text, (int)(scale*(b.px+xd[c])), textY);
			// grid
			g.setStroke(NORMAL);
			// Lines start at -7. Rows above the block begin at its left edge, while rows inside it
			// extend 8 samples left, so the top-left corner stays empty. The sample loop below
			// skips that corner too.
			for (var y=-extraSamples+1; y<=height; y++)
			{
				g.setColor(y%4 == 0 ? GUITools.CU_COLOR : GUITools.CU_DARKER_COLOR);
				g.drawLine((int)(scale*(b.px-(y < 0 ? 0 : extraSamples)+xd[c])), (int)(scale*(b.py+y+yd[c])), 
						(int)(scale*(b.px+width+xd[c])), (int)(scale*(b.py+y+yd[c])));			
			}
			for (var x=-extraSamples+1; x<=width; x++)
			{
				g.setColor(x%4 == 0 ? GUITools.CU_COLOR : GUITools.CU_DARKER_COLOR);
				g.drawLine((int)(scale*(b.px+x+xd[c])), (int)(scale*(b.py-(x < 0 ? 0 : extraSamples)+yd[c])), 
						(int)(scale*(b.px+x+xd[c])), (int)(scale*(b.py+height+yd[c])));
			}
			g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
			g.setColor(GUITools.CU_COLOR);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_OFF);
			// Samples outside the plane (negative, or past the decode size divided by subsampling)
			// are skipped, so context rows at picture edges stay blank.
			var maxY = pic.header.decodeHeight/(c == 0 ? 1 : pic.header.subChromaY) - 1;
			var maxX = pic.header.decodeWidth/(c == 0 ? 1 : pic.header.subChromaX) - 1;
			for (var y=-extraSamples; y<height; y++)
				for (var x=-extraSamples; x<width; x++)
				{
					if (x < 0 && y < 0)
						continue;
					if (py+y < 0 || px+x < 0)
						continue;
					if (py+y > maxY || px+x > maxX)
						continue;
					Util.fbd(pic.recon[c][py+y][px+x], 8);
					// Loop filter mode marks samples the filter changed, meaning the final value
					// differs from the pre-filter one. YUV mode marks samples that differ from the
					// comparison file.
					if (mode == MODE_DBLK)
						g.setColor(pic.yuv[c][py+y][px+x] != pic.recon[c][py+y][px+x] ? GUITools.MODIFIED_COLOR : GUITools.CU_COLOR);
					else if (mode == MODE_YUV && yuvFile != null)
						g.setColor(pic.yuv[c][py+y][px+x] != yuvFile.data[c][py+y][px+x] ? GUITools.MISMATCH_COLOR : GUITools.CU_COLOR);
					if (mode == MODE_RECON)
						text = Util.fbd(pic.recon[c][py+y][px+x], 8);
					else if (mode == MODE_DBLK || mode == MODE_YUV && yuvMode == 0)
						text = Util.fbd(pic.yuv[c][py+y][px+x], 8);
					else if (mode == MODE_YUV && yuvMode == 1 && yuvFile != null)
						text = Util.fbd(yuvFile.data[c][py+y][px+x], 8);
					else if (mode == MODE_YUV && yuvMode == 2 && yuvFile != null)
						text = Util.fsbd(yuvFile.data[c][py+y][px+x]-pic.yuv[c][py+y][px+x], 8);
					else
						text = "";
					var textWidth = g.getFont().getStringBounds(text, frc);
					if (textWidth.getWidth() > scale)
					{
						text = ".";
						textWidth = g.getFont().getStringBounds(text, frc);
					}
					if (textWidth.getWidth() < scale)
						g.drawString(text, (int)(scale*(b.px+x+xd[c]+0.5)-textWidth.getWidth()/2),
								(int)(scale*(b.py+y+yd[c]+0.5)+textWidth.getHeight()/2)-3);
				}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_ON);
			// outline the block
			g.setColor(GUITools.CU_COLOR);
			g.setStroke(MEDIUM);
			g.drawRect((int)(scale*(b.px+xd[c])), (int)(scale*(b.py+yd[c])), (int)(scale*width), (int)(scale*height));			
			if (mode == MODE_DBLK)
			{				
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				        RenderingHints.VALUE_ANTIALIAS_OFF);
				// draw deblocking edges as debug data
				for (var xd2=0; xd2<height; xd2++)
				{
					for (var yd2=0; yd2<width; yd2++)
					{
						if (yd2 < 0 && xd2 < 0)
							continue;
						if (py+xd2 < 0 || px+yd2 < 0)
							continue;
						// i 0 looks up a vertical edge and draws a one-sample line downward. i 1
						// looks up a horizontal edge and draws it rightward, at the sample's place
						// in this plane's grid.
						for (var i=0; i<2; i++)
						{
							var edge = pic.lf.edges.get(LoopFilter.edgeKey(px+yd2, py+xd2, c, i==0));
							if (edge != null)
							{
								switch (edge.type)
								{
								case 0: g.setColor(GUITools.DEBLOCK_EDGE_NOT_DEBLOCKED_COLOR); break;
								case 1: g.setColor(GUITools.DEBLOCK_EDGE_4_COLOR); break;
								case 2: g.setColor(GUITools.DEBLOCK_EDGE_8_COLOR); break;
								case 3: g.setColor(GUITools.DEBLOCK_EDGE_16_COLOR); break;
								}
								g.setStroke(DASHED_HEAVY);
								g.drawLine((int)(scale*(b.px+yd2+xd[c])), (int)(scale*(b.py+xd2+yd[c])), 
										(int)(scale*(b.px+yd2+xd[c]+i)), (int)(scale*(b.py+xd2+yd[c]+1-i)));
							}
						}
					}
				}
				// The selected edge's sample strip is drawn before the hover outline, so the
				// outline stays visible on top of it.
				if (selectedEdge != null)
					drawLoopFilterEdge(g, selectedEdge, true);
				if (mouseOverEdge != null)
					drawLoopFilterEdge(g, mouseOverEdge, false);
			}
		}
	}
	/**
	 * Over leaf blocks, tracks the largest bits per sample and the range of bools per bit. Leaves
	 * with zero bits cannot raise the maximum efficiency. For example, 256 bits in a 16x16 leaf is
	 * 1.0 bit per sample.
	 */
	private void recurseFindMaxBits(Block block)
	{
		if (block == null)
			return;
		if (block.subBlocks != null)
			for (var sub : block.subBlocks)
				recurseFindMaxBits(sub);
		else
		{
			var bits = block.bits/((double)block.width*block.height);
			var eff = (double)block.bools/block.bits;
			if (bits > maxHeat)
				maxHeat = bits;
			if (eff > maxEfficiency && block.bits > 0)
				maxEfficiency = eff;
			if (eff < minEfficiency)
				minEfficiency = eff;
		}
	}
	/**
	 * The ranges are reset before every superblock is walked. minEfficiency starts at
	 * Double.MAX_VALUE so the first leaf sets it. A picture without blocks keeps the previous
	 * ranges.
	 */
	private void findMaxHeat()
	{
		if (pic != null && pic.blocks != null)
		{
			maxHeat = -1;
			maxEfficiency = -1;
			minEfficiency = Double.MAX_VALUE;
			for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
			{
				for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
				{
					recurseFindMaxBits(pic.blocks[sbY][sbX]);
				}
			}
		}
	}
	/**
	 * Handles each leaf in turn: division lines first, then for each luma prediction block either
	 * intra mode text and a direction arrow (a dot in simple mode) or its motion vectors, and
	 * finally the intra chroma mode label.
	 */
	private void recursePredictions(Graphics2D g, Block block)
	{
		if (block == null)
			return;
		if (block.subBlocks != null)
			for (var sub : block.subBlocks)
				recursePredictions(g, sub);
		else
		{		
			var frc = g.getFontRenderContext();
			g.setColor(block.intra ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTER_COLOR);
			var blockWidth = 1;
			var blockHeight = 1;
			// Intra blocks are divided per transform block, so each side holds the block size
			// divided by 4<<txSize cells. A 32-wide block with txSize 1 gets 4 columns.
			if (block.intra)
			{
				// intra predictions are made per transform block
				switch (block.txSize)
				{
					case 1: blockWidth = block.width/8; blockHeight = block.height/8; break;
					case 2: blockWidth = block.width/16; blockHeight = block.height/16; break;
					case 3: blockWidth = block.width/32; blockHeight = block.height/32; break;
					default: blockWidth = block.width/4; blockHeight = block.height/4; break;
				}
			}
			else
			{
				// partition modes 2 and 3 split vertically, 1 and 3 horizontally
				blockWidth = block.partMode == 2 || block.partMode == 3 ? 2 : 1;
				blockHeight = block.partMode == 1 || block.partMode == 3 ? 2 : 1;
			}
			// Simple mode omits these division lines. Lines along a partition split are solid and
			// the others dashed.
			if (mode != MODE_SIMPLE)
			{
				for (var dx=1; dx<blockWidth; dx++)
				{
					g.setStroke(block.partMode == 3 || block.partMode == 2 ? NORMAL : DASHED);
					g.drawLine((int)(scale*(block.px+dx*block.width/blockWidth)), (int)(scale*(block.py)+1), 
							(int)(scale*(block.px+dx*block.width/blockWidth)), (int)(scale*(block.py+block.height)-1));
				}
				for (var dy=1; dy<blockHeight; dy++)
				{
					g.setStroke(block.partMode == 3 || block.partMode == 1 ? NORMAL : DASHED);
					g.drawLine((int)(scale*(block.px)+1), (int)(scale*(block.py+dy*block.height/blockHeight)), 
							(int)(scale*(block.px+block.width)-1), (int)(scale*(block.py+dy*block.height/blockHeight)));
				}
			}
			g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
			// Leaves without prediction blocks get only the division lines.
			if (block.predBlocks == null)
				return;
			for (var x=0; x<block.predBlocks[0].length; x++)
			{
				for (var y=0; y<block.predBlocks[0][x].length; y++)
				{
					var pred = block.predBlocks[0][x][y];
					if (pred != null)
					{
						// text info: mode for intra, vectors for inter
						if (block.intra)						
						{
							if (mode == MODE_PRED)
							{
								g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								        RenderingHints.VALUE_ANTIALIAS_ON);								
								// arrow showing the intra prediction direction
								g.setStroke(NORMAL);
								g.setColor(GUITools.PU_INTRA_DIRECTION_COLOR);
								// Modes 1 to 8 get an arrow through the block, and other mode
								// values only their name. The arrow is skipped when the block is
								// 15 device pixels wide or less.
								if (pred.mode > 0 && pred.mode <= 8)
								{
									if (pred.width*scale > 15)
									{
										// small blocks use a half-sample offset
										double w = pred.width-(pred.width < 8 ? 1 : 2);
										double h = pred.height-(pred.height < 8 ? 1 : 2);
										double ox = pred.width < 8 ? 0.5 : 1;
										double oy = pred.height < 8 ? 0.5 : 1;
										// fx and fy set the arrow start as fractions of the inset
										// width and height, and the end is the mirrored point
										// 1-fx, 1-fy. Mode 1 (0.5, 0) runs from top centre to
										// bottom centre, mode 3 (1, 0) from top right to bottom
										// left, and mode 4 from top left to bottom right.
										double fx = 0, fy = 0;
										// arrow based on direction
										switch (pred.mode)
										{
										case 1: fx = 0.5; fy = 0; break;
										case 2: fx = 0; fy = 0.5; break;
										case 3: fx = 1; fy = 0; break;
										case 4: fx = 0; fy = 0; break;
										case 5: fx = 0.25; fy = 0; break;
										case 6: fx = 0; fy = 0.25; break;
										case 7: fx = 0; fy = 0.75; break;
										case 8: fx = 0.75; fy = 0; break;
										}
										double sx = pred.px+ox+w*fx, sy = pred.py+oy+h*fy;
										double ex = pred.px+ox+w*(1-fx), ey = pred.py+oy+h*(1-fy);
										GUITools.drawArrow(g, (int)(scale*sx), (int)(scale*sy), (int)(scale*ex), (int)(scale*ey), Math.min((int)(scale*1),15), false);
									}
								}
								g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								        RenderingHints.VALUE_ANTIALIAS_OFF);
								g.setColor(GUITools.PU_INTRA_COLOR);
								var text = Block.getModeName(pred.mode, false);
								var strWidth = g.getFont().getStringBounds(text, frc); 
								if (strWidth.getWidth() > pred.width*scale)
									strWidth = g.getFont().getStringBounds(text = Block.getModeName(pred.mode, true), frc); 
								if (strWidth.getWidth() < pred.width*scale)
									g.drawString(text, (int)(scale*(pred.px+pred.width/2)-strWidth.getWidth()/2), (int)(scale*(pred.py+pred.height/3)+strWidth.getHeight()/2));
							}
							// otherwise mark intra blocks with a dot
							else
							{
								g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								        RenderingHints.VALUE_ANTIALIAS_ON);								
								int cx = (int)(scale*(pred.px+(pred.width>>1)));
								int cy = (int)(scale*(pred.py+(pred.height>>1)));
								g.setColor(GUITools.PU_INTRA_COLOR);
								g.fillOval(cx-2, cy-2, 3, 3);
							}
						}
						else
						{
							if (pic.mv[pred.py>>2][pred.px>>2] == null)
								return;
							g.setStroke(mode == MODE_PRED ? MV_STROKE : NORMAL);
							double px0 = pred.px+pred.width/2;
							double py0 = pred.py+pred.height/2;
							// List 1 is drawn first, so list 0 lands on top where both vectors
							// overlap.
							for (var list=1; list>=0; list--)
							{
								g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								        RenderingHints.VALUE_ANTIALIAS_ON);	
								var mvInter = pic.mv[pred.py >> 2][pred.px >> 2][list];								
								if (mvInter != null)
								{
									if (pred == selectedPredBlock && mode == MODE_PRED)
										g.setColor(GUITools.PU_SELECTION_COLOR);
									else
										g.setColor(list == 1 ? GUITools.PU_L1_MV_COLOR : GUITools.PU_L0_MV_COLOR);
									// Vector components are divided by 8 before being added to the
									// block centre in sample units; x 12 moves the arrow end 1.5
									// samples right.
									double px1 = px0 + mvInter.x/8.0f;
									double py1 = py0 + mvInter.y/8.0f;			
									if (mode == MODE_PRED)
									{
										GUITools.drawArrow(g, (int) (scale * px0), 
												(int) (scale * py0), 
												(int) (scale * px1), 
												(int) (scale * py1),
												Math.min((int)(scale),8), false);
										g.setColor(list == 1 ? GUITools.PU_L1_MV_COLOR : GUITools.PU_L0_MV_COLOR);
										g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										        RenderingHints.VALUE_ANTIALIAS_OFF);
										var text = mvInter.toString();
										var strWidth = g.getFont().getStringBounds(text, frc); 
										if (strWidth.getWidth() > pred.width*scale)
											strWidth = g.getFont().getStringBounds(text = "...", frc); 		
										// List 1's text goes on the bottom line and list 0's one
										// text line above it. Each is drawn only if that many
										// lines fit inside the block height.
										if (strWidth.getWidth() <= pred.width*scale && (2-list)*strWidth.getHeight() < scale*pred.height)
											g.drawString(text,
													(int)(scale*pred.px+4), 
													(int)(scale*(pred.py+pred.height)-2-(1-list)*strWidth.getHeight()));
										g.setColor(GUITools.PU_INTER_COLOR);
										text = Block.getModeName(pred.mode, false);
										strWidth = g.getFont().getStringBounds(text, frc);
										if (strWidth.getWidth() > pred.width*scale)
											strWidth = g.getFont().getStringBounds(text = Block.getModeName(pred.mode, true), frc); 
										if (strWidth.getWidth() <= pred.width*scale)
											g.drawString(text, (int)(scale*(pred.px+(pred.width>>1))-strWidth.getWidth()/2), (int)(scale*(pred.py+(pred.height>>2))+strWidth.getHeight()-2));									
										g.setColor(GUITools.MC_FILTER_COLOR);
										var strWidth2 = g.getFont().getStringBounds(text = block.getFilterName(false), frc);
										if (strWidth2.getWidth() > pred.width*scale)
											strWidth2 = g.getFont().getStringBounds(text = block.getFilterName(true), frc);
										if (strWidth2.getWidth() < pred.width*scale)
											g.drawString(text, (int)(scale*(pred.px+pred.width)-strWidth2.getWidth()-2), (int)(scale*pred.py+strWidth2.getHeight()));										
									}
									else
									{
										// draw a center point for short vectors, and a line to the displaced point
										if (Math.abs(mvInter.x) <= 8 && Math.abs(mvInter.y) <= 8)
											g.fillOval((int)(scale*(pred.px+(pred.width>>1)))-2, (int)(scale*(pred.py+(pred.height>>1)))-2, 3, 3);
										g.drawLine((int) (scale * px0), (int) (scale * py0), (int) (scale * px1), (int) (scale * py1));
									}
								}
							}
						}
					}
				}
			}
			if (block.intra)
			{
				if (mode == MODE_PRED)
				{
					// draw the chroma mode if applicable
					var chromaMode = block.intraChromaMode;
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					        RenderingHints.VALUE_ANTIALIAS_OFF);							
					g.setColor(GUITools.PU_INTRA_DARKER_COLOR);
					var text = "Chroma: " + Block.getModeName(chromaMode, false);
					var strWidth = g.getFont().getStringBounds(text, frc);
					// The chroma label is shortened twice, first to the short mode name and then
					// to a UV prefix. It is dropped if it is still wider than the block.
					if (strWidth.getWidth() > block.width*scale)
						strWidth = g.getFont().getStringBounds(text = "Chroma: " + Block.getModeName(chromaMode, true), frc);
					if (strWidth.getWidth() > block.width*scale)
						strWidth = g.getFont().getStringBounds(text = "UV: " + Block.getModeName(chromaMode, true), frc);
					if (strWidth.getWidth() < block.width*scale)
						g.drawString(text, (int)(scale*block.px)+5, (int)(scale*(block.height+block.py)-5));	
				}
			}
		}
	}
	/**
	 * Only superblocks overlapping the visible panel are walked, using the same corner test as the
	 * other overlays.
	 */
	private void drawPredictions(Graphics2D g)
	{
		if (pic.blocks == null)
			return;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);	
		for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
		{
			for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
			{
				var block = pic.blocks[sbY][sbX];
				if (block == null || 
					offsetX+(block.px+block.width)*scale < 0 || offsetY+(block.py+block.height)*scale < 0 ||
					offsetX+block.px*scale > getWidth() || offsetY+block.py*scale > getHeight())
					continue;
				recursePredictions(g, block);
			}
		}
	}
	/**
	 * Draws the leaf block's transform blocks three times, stacked vertically: coefficients in
	 * scan order with scan arrows, then dequantized values, then residual samples. Captions and
	 * arrows between the stages give the dequantization scales and the inverse transform types.
	 * After each stage all row offsets grow by the block height plus 6.
	 */
	private void drawResidualDetails(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		var b = leafSelectedBlock;
		// draw pixel values
		double[] xd = new double[] { 0, b.width+1, b.width+1 };
		double[] yd = new double[] { 0, -0.5, b.height/2+0.5 };
		var title = new String[] { "coefficients", "dequantized values", "residuals" };
		var frc = g.getFontRenderContext();
		for (var type=0; type<3; type++)
		{
			for (var c=0; c<3; c++)
			{
				// Chroma transform positions are in chroma coordinates; adding half the block
				// position maps them onto the block's luma-sized origin. A chroma transform at 32
				// in a block at px 64 is drawn at 32+32=64 and then shifted by xd.
				var xPixOff = c > 0 ? (b.px/2) : 0;
				var yPixOff = c > 0 ? (b.py/2) : 0;
				// draw text
				g.setColor(GUITools.INFORMATIVE_COLOR);
				g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				        RenderingHints.VALUE_ANTIALIAS_OFF);				
				g.drawString(components[c] + " " + title[type], (int)(scale*(b.px+xd[c])), (int)(scale*(b.py+yd[c]))-4);
				// transform units
				for (var tu : b.txBlocks[c])
				{
					for (var tx : tu)
					{
						if (tx == null)
							continue;
						var selected = tx == selectedTxBlock;
						// grid
						g.setStroke(NORMAL);
						if (selected)
						{
							for (var a=1; a<tx.size; a++)
							{						
								g.setColor(a%4 == 0 && selected ? GUITools.TU_COLOR : GUITools.TU_DARKER_COLOR);
								g.drawLine((int)(scale*(tx.px+xPixOff+xd[c])), (int)(scale*(tx.py+yPixOff+a+yd[c])), 
										(int)(scale*(tx.px+xPixOff+tx.size+xd[c])), (int)(scale*(tx.py+yPixOff+a+yd[c])));
								g.drawLine((int)(scale*(tx.px+xPixOff+a+xd[c])), (int)(scale*(tx.py+yPixOff+yd[c])), 
										(int)(scale*(tx.px+xPixOff+a+xd[c])), (int)(scale*(tx.py+yPixOff+tx.size+yd[c])));
							}
						}
						if (type == 0) // level
						{
							g.setStroke(MEDIUM);
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							        RenderingHints.VALUE_ANTIALIAS_ON);
							// draw scan pattern arrows up to the last coefficient
							var lastX = 0;
							var lastY = 0;
							// track the scan position under the mouse, if any
							var hiX = -1;
							var hiY = -1;
							var hiPos = -1;
							// scan maps a scan position to a raster index in the square block;
							// index 9 in a 4-wide block is x 1, y 2. Arrows join consecutive
							// positions up to endPos, darker when the step exceeds 8 in Manhattan
							// distance. The position at 0,0 gets no arrow.
							for (var i=0; i<=tx.endPos; i++)
							{
								var x = tx.scan[i]%tx.size;
								var y = tx.scan[i]/tx.size;
								if (detailMouseOverAvail && detailMouseOverC == c && detailMouseOverX-tx.px == x && detailMouseOverY-tx.py == y)
								{
									hiX = x;
									hiY = y;
									hiPos = i;
								}
								if (Math.abs(x-lastX)+Math.abs(y-lastY) > 8)
									g.setColor(GUITools.TU_SCAN_ARROW_DARK_COLOR);
								else
									g.setColor(GUITools.TU_SCAN_ARROW_COLOR);
								if (x+y != 0)
									GUITools.drawArrow(g, (int)(scale*(tx.px+xPixOff+lastX+xd[c]+0.5)), (int)(scale*(tx.py+yPixOff+lastY+yd[c]+0.5)),
										(int)(scale*(tx.px+xPixOff+x+xd[c]+0.5)), (int)(scale*(tx.py+yPixOff+y+yd[c]+0.5)), (int)(scale*0.3), false, scale*0.3);
								lastX = x;
								lastY = y;
							}
							// When the pointer is over a coefficient inside the scan, heavy arrows
							// mark the step in from the previous position and out to the next one.
							if (hiPos >= 0)
							{
								lastX = lastY = -1;
								g.setColor(GUITools.SELECTION_COLOR);
								g.setStroke(HEAVY);
								if (hiPos < tx.endPos)
								{
									var x = tx.scan[hiPos+1]%tx.size;
									var y = tx.scan[hiPos+1]/tx.size;
									GUITools.drawArrow(g, (int)(scale*(tx.px+xPixOff+hiX+xd[c]+0.5)), (int)(scale*(tx.py+yPixOff+hiY+yd[c]+0.5)),
										(int)(scale*(tx.px+xPixOff+x+xd[c]+0.5)), (int)(scale*(tx.py+yPixOff+y+yd[c]+0.5)), (int)(scale*0.3), true, scale*0.3);
								}
								if (hiPos > 0)
								{
									var x = tx.scan[hiPos-1]%tx.size;
									var y = tx.scan[hiPos-1]/tx.size;
									GUITools.drawArrow(g, (int)(scale*(tx.px+xPixOff+x+xd[c]+0.5)), (int)(scale*(tx.py+yPixOff+y+yd[c]+0.5)),
										(int)(scale*(tx.px+xPixOff+hiX+xd[c]+0.5)), (int)(scale*(tx.py+yPixOff+hiY+yd[c]+0.5)), (int)(scale*0.3), true, scale*0.3);
								}			
							}
							// draw coefficients				
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							        RenderingHints.VALUE_ANTIALIAS_OFF);
							g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
							// Only positions up to endPos are printed. Non-zero coefficients in
							// the selected block use the informative colour.
							for (var i=0; i<=tx.endPos; i++)
							{
								var x = tx.scan[i]%tx.size;
								var y = tx.scan[i]/tx.size;
								short coeff = tx.coeffs[y][x];
								if (selected && coeff != 0)
									g.setColor(GUITools.INFORMATIVE_COLOR);
								else
									g.setColor(selected ? GUITools.TU_COLOR : GUITools.TU_DARKER_COLOR);
								var text = Util.f16(coeff);
								var textRect = g.getFont().getStringBounds(text, frc);
								if (textRect.getWidth() > scale)
								{
									text = ".";
									textRect = g.getFont().getStringBounds(text, frc);
								}
								g.drawString(text, (int)(scale*(tx.px+xPixOff+x+xd[c]+0.3)-textRect.getWidth()/2),
										(int)(scale*(tx.py+yPixOff+y+yd[c]+0.3)+textRect.getHeight()/2));
							}						
						}
						else if (type == 1) // dequant
						{
							g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
							g.setColor(selected ? GUITools.TU_COLOR : GUITools.TU_DARKER_COLOR);
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							        RenderingHints.VALUE_ANTIALIAS_OFF);
							// dquant is indexed by scan position rather than raster position, and
							// entries after endPos are shown as 0.
							for (var z=0; z<tx.size*tx.size; z++)
							{
								// draw dequantized values
								var x = tx.scan[z]%tx.size;
								var y = tx.scan[z]/tx.size;
								var text = Util.f16(z > tx.endPos ? 0 : (int) tx.dquant[z]);
								var textWidth = g.getFont().getStringBounds(text, frc);
								if (textWidth.getWidth() > scale)
								{
									text = ".";
									textWidth = g.getFont().getStringBounds(text, frc);
								}
								g.drawString(text, (int)(scale*(tx.px+xPixOff+x+xd[c]+0.5)-textWidth.getWidth()/2),
										(int)(scale*(tx.py+yPixOff+y+yd[c]+0.5)+textWidth.getHeight()/2));
							}
						}
						else if (type == 2) // residual
						{
							g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
							g.setColor(selected ? GUITools.TU_COLOR : GUITools.TU_DARKER_COLOR);
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							        RenderingHints.VALUE_ANTIALIAS_OFF);
							// Residuals are read from the picture's residual plane at this
							// transform block's coordinates. Samples past the plane's decode size
							// are skipped.
							for (var y=tx.py; y<tx.py+tx.size; y++)
							{
								for (var x=tx.px; x<tx.px+tx.size; x++)
								{
									// if beyond cropped width, do nothing
									if (x >= pic.header.decodeWidth/(c > 0 ? pic.header.subChromaX : 1) || 
										y >= pic.header.decodeHeight/(c > 0 ? pic.header.subChromaY : 1))
										continue;
									// draw residual values
									var text = Util.f9(pic.res[c][y][x]);
									var textWidth = g.getFont().getStringBounds(text, frc);
									if (textWidth.getWidth() > scale)
									{
										text = ".";
										textWidth = g.getFont().getStringBounds(text, frc);
									}
									g.drawString(text, (int)(scale*(xPixOff+x+xd[c]+0.5)-textWidth.getWidth()/2),
											(int)(scale*(yPixOff+y+yd[c]+0.5)+textWidth.getHeight()/2)-4);
								}
							}
						}	
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						        RenderingHints.VALUE_ANTIALIAS_ON);
						// draw box		
						g.setColor(GUITools.TU_COLOR);
						g.setStroke(MEDIUM);
						g.drawRect((int)(scale*(tx.px+xPixOff+xd[c])), (int)(scale*(tx.py+yPixOff+yd[c])), (int)(scale*tx.size), (int)(scale*tx.size));
					}
				}
			}
			// draw processing step details between the stages
			if (type != 2)
			{
				g.setColor(GUITools.TU_COLOR);
				g.setStroke(HEAVY);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				        RenderingHints.VALUE_ANTIALIAS_ON);
				// arrows down to the next stage
				GUITools.drawArrow(g, (int)(scale*(b.px+b.width/2+xd[0])), (int)(scale*(b.py+b.height+1+yd[0])), 
						(int)(scale*(b.px+b.width/2+xd[0])), (int)(scale*(b.py+b.height+5+yd[0])), 
						(int)(scale*0.9), false);				
				// for chroma, shift up slightly
				GUITools.drawArrow(g, (int)(scale*(b.px+b.width/4+xd[1])), (int)(scale*(b.py+b.height+1.5+yd[1])), 
						(int)(scale*(b.px+b.width/4+xd[1])), (int)(scale*(b.py+b.height+5+yd[1])), 
						(int)(scale*0.9), false);
				// put some text explaining what is happening
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				        RenderingHints.VALUE_ANTIALIAS_OFF);
				g.setColor(GUITools.INFORMATIVE_COLOR);
				g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
				String[] text0, text1;
				// Luma captions read the transform types of the block's first luma transform
				// block, while chroma captions always show iDCT in both directions.
				if (type == 0)
				{
					text0 = new String[] { "Dequantize", "Scale DC " + Util.f(b.quantScaleDCLuma) + ", AC " + Util.f(b.quantScaleACLuma) };
					text1 = new String[] { "Dequantize", "Scale DC " + Util.f(b.quantScaleDCChroma) + ", AC " + Util.f(b.quantScaleACChroma) };
				}
				else 
				{
					text0 = new String[] { "Inverse transform", 
							(b.txBlocks[0][0][0].adstHoriz ? "iADST" : "iDCT") + " horiz, " +
							(b.txBlocks[0][0][0].adstVert ? "iADST" : "iDCT") + " vert" };
					text1 = new String[] { "Inverse transform", "iDCT horiz, iDCT vert" };					
				}
				var textRect = g.getFont().getStringBounds(text0[0], frc);
				g.drawString(text0[0], (int)(scale*(b.px+b.width/2+xd[0]))+6, (int)(scale*(b.py+b.height+3+yd[0])));
				g.drawString(text0[1], (int)(scale*(b.px+b.width/2+xd[0]))+6, (int)(scale*(b.py+b.height+3+yd[0])+textRect.getHeight()));
				g.drawString(text1[0], (int)(scale*(b.px+b.width/4+xd[1]))+6, (int)(scale*(b.py+b.height+3.5+yd[1])));
				g.drawString(text1[1], (int)(scale*(b.px+b.width/4+xd[1]))+6, (int)(scale*(b.py+b.height+3.5+yd[1])+textRect.getHeight()));
			}
			// advance to next set of higher offsets
			for (var c=0; c<3; c++)
				yd[c] += b.height+6;
		}
		if (detailMouseOverAvail)
			drawDetailSinglePixelBox(g);
	}
	/**
	 * Marks skipped leaves with Skip, or S when that is too wide. For other leaves it draws the
	 * luma transform borders inside the block; borders on the block's top or left edge are left to
	 * the partition lines.
	 */
	private void recurseResiduals(Graphics2D g, Block block)
	{
		if (block == null)
			return;
		if (block.subBlocks != null)
			for (var sub : block.subBlocks)
				recurseResiduals(g, sub);
		else
		{
			if (block.skip)
			{
				var frc = g.getFontRenderContext();
				String skipText = "Skip";
				var skipRect = g.getFont().getStringBounds(skipText, frc);
				if (skipRect.getWidth() > scale*block.width)
				{		
					skipText = "S";
					skipRect = g.getFont().getStringBounds(skipText, frc);
				}
				if (skipRect.getWidth() <= scale*block.width)
					g.drawString(skipText, (int)(scale*(block.px+block.width/2)-skipRect.getWidth()/2), (int)(scale*(block.py+block.height/2)+skipRect.getHeight()/2));
			}
			else if (block.txBlocks != null)
				for (var tx : block.txBlocks[0])
				{
					for (var txx : tx)
					{
						if (txx == null)
							continue;
						// draw luma transform block borders inside the block
						if (txx.py != block.py)
							g.drawLine((int)(scale*(txx.px)), (int)(scale*(txx.py)), (int)(scale*(txx.px+txx.size)), (int)(scale*(txx.py)));
						if (txx.px != block.px)
							g.drawLine((int)(scale*(txx.px)), (int)(scale*(txx.py)), (int)(scale*(txx.px)), (int)(scale*(txx.py+txx.size)));							
					}
				}
		}
	}
	private void drawResiduals(Graphics2D g)
	{
		if (pic.blocks == null)
			return;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setStroke(NORMAL);
		g.setColor(GUITools.TU_COLOR);
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
		{
			for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
			{
				var block = pic.blocks[sbY][sbX];
				if (block == null || 
					offsetX+(block.px+block.width)*scale < 0 || offsetY+(block.py+block.height)*scale < 0 ||
					offsetX+block.px*scale > getWidth() || offsetY+block.py*scale > getHeight())
					continue;
				recurseResiduals(g, block);
			}
		}
	}
	/**
	 * Draws the split lines of each non-leaf block in the given colour and recurses with a darker
	 * one, so deeper levels get darker. Red and green are scaled by 130/256 and blue by 220/256,
	 * so 200,200,200 becomes 101,101,171. Dashed strokes mark implied splits.
	 */
	private void recurseBlock(Graphics2D g, Block block, Color color)
	{
		if (block == null)
			return;
		if (block.subBlocks != null)
		{
			// darken the color for sub-blocks, keeping more of the blue
			g.setColor(color);
			var red = color.getRed()*130>>8;
			var green = color.getGreen()*130>>8;
			var blue = color.getBlue()*220>>8;
			var color2 = new Color(red, green, blue);
			g.setStroke(block.impliedSplit ? DASHED : NORMAL);
			// Partition modes 1 and 3 draw a horizontal middle line, and modes 2 and 3 a vertical
			// one.
			if (block.partMode == 3 || block.partMode == 1)
				g.drawLine((int) (scale * block.px) + 1, 
						(int) (scale * (block.py + (block.height >> 1))),
						(int) (scale * (block.px + block.width))-1,
						(int) (scale * (block.py + (block.height >> 1))));
			if (block.partMode == 3 || block.partMode == 2)
				g.drawLine((int) (scale * (block.px + (block.width >> 1))),
						(int) (scale * block.py) + 1, 
						(int) (scale * (block.px + (block.width >> 1))),
						(int) (scale * (block.py + block.height))-1);
			for (var sub : block.subBlocks)
				recurseBlock(g, sub, color2);
		}			
		else
		{	
			// Leaves get at most one marker: a mismatch circle at the centre in YUV mode when a
			// comparison file is loaded, or a Skip label in reconstruction mode.
			if (block.hasMismatch && mode == MODE_YUV && yuvFile != null)
			{
				int cx = block.px+block.width/2;
				int cy = block.py+block.height/2;
				g.setStroke(NORMAL);
				g.setColor(GUITools.MISMATCH_COLOR);
				g.fillOval((int)(scale*cx-4), (int)(scale*cy-4), 8, 8);
				g.setColor(GUITools.MISMATCH_BORDER_COLOR);
				g.drawOval((int)(scale*cx)-4, (int)(scale*cy)-4, 8, 8);
			}
			else if (mode == MODE_RECON && block.skip)
			{
				g.setColor(GUITools.INFORMATIVE_COLOR);
				g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);				
				var frc = g.getFontRenderContext();
				var skipText = "Skip";
				var skipRect = g.getFont().getStringBounds(skipText, frc);
				if (skipRect.getWidth() > scale*block.width)
				{		
					skipText = "S";
					skipRect = g.getFont().getStringBounds(skipText, frc);
				}
				if (skipRect.getWidth() <= scale*block.width)
					g.drawString(skipText, (int)(scale*(block.px+block.width/2)-skipRect.getWidth()/2), (int)(scale*(block.py+block.height/2)+skipRect.getHeight()/2));
			}
		}
	}
	/**
	 * When videoBorder is set, draws the partition trees of visible superblocks. Then it draws the
	 * 64-sample superblock grid over the whole picture, with column and row indices just outside
	 * its top and left edges at negative coordinates.
	 */
	private void drawBlocks(Graphics2D g, boolean videoBorder)
	{
		if (pic.blocks == null)
			return;
		// draw block partition boundaries
		if (videoBorder)
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setStroke(NORMAL);
			for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
			{
				for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
				{
					var block = pic.blocks[sbY][sbX];
					if (block == null || 
						offsetX+(block.px+block.width)*scale < 0 || offsetY+(block.py+block.height)*scale < 0 ||
						offsetX+block.px*scale > getWidth() || offsetY+block.py*scale > getHeight())
						continue;
					recurseBlock(g, block, GUITools.CU_COLOR);
				}
			}
		}
		// heavier superblock border without the picture
		g.setStroke(showPic || mode == MODE_HEAT || mode == MODE_EFF ? NORMAL : HEAVY);
		// superblock grid
		g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		var frc = g.getFontRenderContext();
		for (var sbX=0; sbX<=pic.header.picWidthInSb; sbX++)
		{
			g.setColor(GUITools.CU_COLOR);
			g.drawLine((int) (scale * (sbX*64)), 0, (int) (scale * (sbX*64)), (int) (scale * pic.header.picHeightInSb*64));
			if (sbX < pic.header.picWidthInSb)
			{
				g.setColor(GUITools.INFORMATIVE_COLOR);
				// superblock column index
				String text = Util.f(sbX);
				var textRect = g.getFont().getStringBounds(text, frc);
				g.drawString(text, (int)(scale*(sbX*64+32)-textRect.getWidth()/2), -5);
			}					
		}
		for (var sbY=0; sbY<=pic.header.picHeightInSb; sbY++)
		{
			g.setColor(GUITools.CU_COLOR);
			g.drawLine(0, (int) (scale * ( sbY*64)), (int) (scale * pic.header.picWidthInSb*64), (int) (scale * (sbY*64)));
			if (sbY < pic.header.picHeightInSb)
			{
				g.setColor(GUITools.INFORMATIVE_COLOR);
				// superblock row index
				String text = Util.f(sbY);
				var textRect = g.getFont().getStringBounds(text, frc);
				g.drawString(text, (int)(0-textRect.getWidth()-5), (int)(scale*(sbY*64+32)+textRect.getHeight()/2));
			}
		}
	}
	/**
	 * Outlines the decode-size area with a heavy stroke.
	 */
	private void drawPictureBorder(Graphics2D g)
	{
		g.setStroke(HEAVY);
		g.setColor(GUITools.PIC_COLOR);
		g.drawRect(0, 0, (int)(scale * pic.header.decodeWidth), (int)(scale * pic.header.decodeHeight));
	}
	/**
	 * Tile positions are stored in superblocks and multiplied by 64 to get samples. Only interior
	 * boundaries, from index 1, are drawn.
	 */
	private void drawTileBoundaries(Graphics2D g)
	{
		g.setStroke(HEAVY);
		g.setColor(GUITools.TILE_BOUNDARY_COLOR);
		for (var col=1; col<pic.header.numTileCols; col++)
			g.drawLine((int)(scale * pic.header.tileColPositions[col]*64), (int)(scale * (0)), 
					(int)(scale * (pic.header.tileColPositions[col]*64)), (int)(scale * (pic.header.decodeHeight)));
		for (var row=1; row<pic.header.numTileRows; row++)
			g.drawLine((int)(scale *(0)), (int)(scale * (pic.header.tileRowPositions[row]*64)),
					(int)(scale * pic.header.decodeWidth), (int)(scale * (pic.header.tileRowPositions[row]*64)));
	}
	/**
	 * The selected block gets a heavy outline and the hovered block a normal one. Both boxes are
	 * outset by 2 samples, so they sit outside the prediction and transform highlights, which are
	 * outset by 1.
	 */
	private void drawCurrentBlock(Graphics2D g)
	{
		// highlight selected block
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(GUITools.SELECTION_COLOR);
		g.setStroke(HEAVY);
		drawBlockSelectionBox(g, selectedBlock);
		// highlight moused-over block
		g.setStroke(NORMAL);
		g.setColor(GUITools.CU_MOUSEOVER_COLOR);
		drawBlockSelectionBox(g, mouseOverBlock);
	}
	private void drawCurrentTx(Graphics2D g)
	{
		// highlight selected TU's
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(GUITools.TU_SELECTION_COLOR);
		g.setStroke(HEAVY);
		// Only a luma selection is outlined in the overview; a chroma transform block picked in
		// residual detail mode is not drawn here.
		if (selectedTxBlock != null && selectedTxBlock.component == 0)
			drawTxSelectionBox(g, selectedTxBlock);
		// highlight moused-over TU's
		g.setStroke(NORMAL);
		drawTxSelectionBox(g, mouseOverTxBlock);
	}
	private void drawCurrentPred(Graphics2D g)
	{
		// highlight selected prediction block
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(GUITools.PU_SELECTION_COLOR);
		g.setStroke(HEAVY);
		drawPredBlockSelectionBox(g, selectedPredBlock);
		// highlight moused-over prediction block
		g.setStroke(NORMAL);
		drawPredBlockSelectionBox(g, mouseOverPredBlock);
	}
	private void drawPredBlockSelectionBox(Graphics2D g, PredictionBlock b)
	{
		if (b == null)
			return;
		g.drawRoundRect((int)((b.px-1)*scale), 
				(int)((b.py-1)*scale),
				(int)(scale*(b.width+2)), 
				(int)(scale*(b.height+2)),
				(int)(2*scale), (int)(2*scale));		
	}
	private void drawBlockSelectionBox(Graphics2D g, Block b)
	{
		if (b == null)
			return;
		g.drawRoundRect((int)((b.px-2)*scale), 
				(int)((b.py-2)*scale),
				(int)(scale*(b.width+4)), 
				(int)(scale*(b.height+4)),
				(int)(2*scale), (int)(2*scale));	
	}
	private void drawTxSelectionBox(Graphics2D g, TxBlock tx)
	{
		if (tx == null)
			return;
		g.drawRoundRect((int)((tx.px-1)*scale), 
				(int)((tx.py-1)*scale),
				(int)(scale*(tx.size+2)), 
				(int)(scale*(tx.size+2)),
				(int)(2*scale), (int)(2*scale));
	}
	/**
	 * Fills each leaf with a colour scaled from black to the brightest heat or efficiency colour.
	 * A block with negative bits is skipped together with its subtree. In heat mode, a leaf at
	 * half of maxHeat bits per sample gets each channel at half. In efficiency mode the value maps
	 * linearly from minEfficiency to maxEfficiency, and a zero-bit leaf takes maxEfficiency, the
	 * brightest colour.
	 */
	private void recurseDrawHeatMap(Graphics2D g, Block block)
	{
		if (block == null || block.bits < 0)
			return;
		if (block.subBlocks != null)
			for (var sub : block.subBlocks)
				recurseDrawHeatMap(g, sub);
		else
		{
			Color color;
			if (mode == MODE_HEAT)
			{
				var bits = block.bits/((double)block.width*block.height);
				color = new Color((int)(GUITools.BRIGHTEST_HEAT_COLOR.getRed()*bits/maxHeat),
						(int)(GUITools.BRIGHTEST_HEAT_COLOR.getGreen()*bits/maxHeat),
						(int)(GUITools.BRIGHTEST_HEAT_COLOR.getBlue()*bits/maxHeat));				
			}
			else
			{
				// we will show identical blocks as high efficiency, not zero
				var eff = block.bits == 0 ? maxEfficiency : (double)block.bools/block.bits;
				color = new Color((int)(GUITools.BRIGHTEST_EFFICIENCY_COLOR.getRed()*(eff-minEfficiency)/(maxEfficiency-minEfficiency)),
						(int)(GUITools.BRIGHTEST_EFFICIENCY_COLOR.getGreen()*(eff-minEfficiency)/(maxEfficiency-minEfficiency)),
						(int)(GUITools.BRIGHTEST_EFFICIENCY_COLOR.getBlue()*(eff-minEfficiency)/(maxEfficiency-minEfficiency)));				
			}
			g.setPaint(color);
			g.fillRect((int)(scale*block.px), (int)(scale*block.py), 
					(int)(scale*block.width+1), (int)(scale*block.height+1));
		}
	}
	/**
	 * Walks only superblocks overlapping the visible panel, as drawPredictions does.
	 */
	private void drawHeatMap(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setStroke(NORMAL);
		g.setColor(GUITools.TU_COLOR);
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
		{
			for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
			{
				var block = pic.blocks[sbY][sbX];
				if (block == null || 
					offsetX+(block.px+block.width)*scale < 0 || offsetY+(block.py+block.height)*scale < 0 ||
					offsetX+block.px*scale > getWidth() || offsetY+block.py*scale > getHeight())
					continue;
				recurseDrawHeatMap(g, block);
			}
		}
	}
	/**
	 * Draws an edge in the detail layout. A selected edge shows its 16 input samples, 8 on each
	 * side, as a strip across the edge. A hovered edge gets a thin rounded outline along it.
	 */
	private void drawLoopFilterEdge(Graphics2D g, LoopFilterEdge edge, boolean selected)
	{
		if (edge == null)
			return;
		// map chroma edges into the detail window layout
		double x = edge.x;
		double y = edge.y;
		if (edge.c > 0)
		{
			// Chroma edges move into drawYUVDetails' chroma grids: x becomes relative to the
			// block's chroma origin, plus the luma width, 1 and the padding. With 8 padding and a
			// 16-high block, a Cb edge on the first chroma row lands at py-4.5, matching the grid,
			// and Cr adds 8+1+8=17.
			x = (x-selectedBlock.px/pic.header.subChromaX) + (selectedBlock.px+selectedBlock.width+1+extraChromaDetailPadding());
			y = (y-selectedBlock.py/pic.header.subChromaY) + selectedBlock.py-chromaDetailVerticalOffset()-0.5;
			if (edge.c > 1)
				y += selectedBlock.height/pic.header.subChromaY + 1 + extraChromaDetailPadding();
		}
		if (selected)
		{
			var frc = g.getFontRenderContext();
			g.setStroke(NORMAL);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_OFF);
			// fill in area for the samples across the edge
			g.setColor(GUITools.DETAILS_BOX_COLOR);
			g.fillRect((int)(scale*(x-(edge.vert ? 8 : 0))), (int)(scale*(y-(edge.vert ? 0 : 8))), (int)(scale*(edge.vert ? 16 : 1)), (int)(scale*(edge.vert ? 1 : 16)));
			// grid
			g.setColor(GUITools.DETAILS_GRID_COLOR);
			for (var gridNum=1; gridNum<16; gridNum++)
				g.drawLine((int)(scale*(x+(edge.vert ? gridNum-8 : 0))), (int)(scale*(y+(edge.vert ? 0 : gridNum-8))), 
						(int)(scale*(x+(edge.vert ? gridNum-8 : 1))), (int)(scale*(y+(edge.vert ? 1 : gridNum-8))));			
			// explicitly mark original pixels
			g.setColor(GUITools.DETAILS_TEXT_COLOR);
			for (var i=0; i<16; i++)
			{
				// Inputs are masked with 0xFF so they print as unsigned byte values.
				var text = Util.f(edge.input[i] & 0xFF);
				var textRect = g.getFont().getStringBounds(text, frc); 
				if (textRect.getWidth() > scale)
				{
					text = ".";
					textRect = g.getFont().getStringBounds(text, frc);
				}
				g.drawString(text, (int)(scale*(x+0.5+(edge.vert ? i-8 : 0))-textRect.getWidth()/2), 
						(int)(scale*(y+0.5+(edge.vert ? 0 : i-8))+textRect.getHeight()/2)-3);
			}
			// outline
			g.drawRect((int)(scale*(x-(edge.vert ? 8 : 0))), (int)(scale*(y-(edge.vert ? 0 : 8))), (int)(scale*(edge.vert ? 16 : 1)), (int)(scale*(edge.vert ? 1 : 16)));
		}
		else
		{
			// highlight the moused-over edge
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(GUITools.SELECTION_COLOR);
			g.setStroke(NORMAL);
			g.drawRoundRect((int)(scale*(x-0.2)), (int)(scale*(y-0.2)), 
					(int)(scale*(edge.vert ? 0.4 : 1.4)), (int)(scale*(edge.vert ? 1.4 : 0.4)),
					(int)(scale*0.4), (int)(scale*0.4));
		}
	}
	/**
	 * Labels each superblock with its decode index, shortened in four steps to fit a 64-sample
	 * width at the current scale. It also writes each tile's size at its top-left superblock.
	 */
	private void drawCodingFlow(Graphics2D g)
	{
		var frc = g.getFontRenderContext();
		// place text block header info first
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		for (var sbY=0; sbY<pic.header.picHeightInSb; sbY++)
		{
			for (var sbX=0; sbX<pic.header.picWidthInSb; sbX++)
			{
				var block = pic.blocks[sbY][sbX];
				if (block == null)
					continue;
				// Tile index runs in raster order across tile columns; with 4 tile columns, index
				// 6 is column 2, row 1.
				var tileX = block.tileIdx%pic.header.numTileCols;
				var tileY = block.tileIdx/pic.header.numTileCols;
				// draw the superblock index at center of box
				g.setColor(GUITools.LCU_ADDR_COLOR);
				var text = "Superblock decode index " + Util.f(block.decodeIdx);
				var labelRect = g.getFont().getStringBounds(text, frc);
				if (labelRect.getWidth() > scale*64)
				{				
					text = "SB Decode idx " + Util.f(block.decodeIdx);
					labelRect = g.getFont().getStringBounds(text, frc);
				}
				if (labelRect.getWidth() > scale*64)
				{				
					text = "SB idx " + Util.f(block.decodeIdx);
					labelRect = g.getFont().getStringBounds(text, frc);
				}
				if (labelRect.getWidth() > scale*64)
				{				
					text = "SB " + Util.f(block.decodeIdx);
					labelRect = g.getFont().getStringBounds(text, frc);
				}
				if (labelRect.getWidth() > scale*64)
				{				
					text = Util.f(block.decodeIdx) + "";
					labelRect = g.getFont().getStringBounds(text, frc);
				}
				g.drawString(text,
						(int)(scale*(sbX*64+32)-labelRect.getWidth()/2),
						(int)(scale*(sbY*64+32)+labelRect.getHeight()/2-2));
				// tile size at the first superblock of each tile except the last
				if (sbX == pic.header.tileColPositions[tileX] && sbY == pic.header.tileRowPositions[tileY] &&
					block.tileIdx != pic.header.numTileCols*pic.header.numTileRows-1) 
				{
					// The size label goes on the tile's first superblock and is skipped for the
					// last tile. It may span up to 4 superblocks before being shortened.
					g.setColor(GUITools.CABAC_DATA_COLOR);							
					var text2 = "Tile size: " + Util.f(pic.tileSizes[tileY][tileX]);
					var label2Rect = g.getFont().getStringBounds(text2, frc);
					if (label2Rect.getWidth() > scale*64*4)
					{				
						text2 = "T " + Util.f(pic.tileSizes[tileY][tileX]);
						label2Rect = g.getFont().getStringBounds(text2, frc);
					}
					g.drawString(text2, (int)(scale*(sbX*64)+4), (int)(scale*(sbY*64)+label2Rect.getHeight()));							
				}
			}
		}
	}
	/**
	 * Uses the same per-mode selection checks as toggleDetailMode. Residual detail also requires a
	 * selected block that is not skipped, matching the exit condition in handleModeSwitch.
	 */
	@Override
	protected boolean detailModePossible()
	{ 
		switch (mode)
		{
		case MODE_PRED: return selectedPredBlock != null;
		case MODE_RES: return selectedTxBlock != null && !selectedBlock.skip; 
		case MODE_RECON: 
		case MODE_DBLK: 
		case MODE_YUV: return selectedBlock != null;
		default: return false;
		}
	}
}
