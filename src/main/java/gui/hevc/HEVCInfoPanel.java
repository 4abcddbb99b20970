/*
 * Draws the HEVC analyser's picture overlays and per-block detail views, and turns mouse input
 * into CU, PU, TU and deblocking-edge selections. The inherited mode field picks one of nine
 * views. Whenever a picture, mode or YUV source changes, the handlers reset selections, rebuild
 * the background image through imgGen and repaint. draw sends each paint either to a whole-picture
 * renderer or, in detail mode, to a renderer for the selected block. Those renderers pass layout
 * state to their per-component helpers through the ox, oy, component and detailSubSet fields, so a
 * helper may only run after its caller has set them; heat colours use maxHeat, which findMaxHeat
 * computes lazily.
 */
package gui.hevc;

import data.Util;
import data.YUVFile;
import data.hevc.CU;
import data.hevc.DeblockEdge;
import data.hevc.HEVCPicture;
import data.hevc.PU;
import data.hevc.TU;

import gui.GUITools;
import gui.VideoInfoPanel;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import data.XYData;
import data.hevc.MVPred;
import data.hevc.SAOOffsets;
import data.hevc.Slice;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {
	/**
	 * Values of the inherited mode field. draw, modeHasDetail, recurseQuadTree and several other
	 * helpers compare mode against the bare numbers, so these constants and those literals must
	 * stay in step.
	 */
	public static final int MODE_FLOW = 0;
	public static final int MODE_PRED  = 1;
	public static final int MODE_RES   = 2;
	public static final int MODE_RECON = 3;
	public static final int MODE_DBLK  = 4;
	public static final int MODE_SAO   = 5;
	public static final int MODE_YUV   = 6;
	public static final int MODE_HEAT = 7;
	public static final int MODE_SIMPLE = 8;

	/* MODES
	 * 0 FLOW
	 * 1 PRED
	 * 2 RES
	 * 3 RECON
	 * 4 DBLK
	 * 5 SAO
	 * 6 YUV
	 * 7 HEAT
	 * 8 SIMPLE
	 * */

	private static final String RESIDUALS = "Residuals";
	private static final String COEFFS = "Coefficients";
	private static final String UNSCALED = "Levels";

	/**
	 * Hatch paints built once in the static block. The implied-significance paint marks inferred
	 * flags in the residual Levels view, the PU paint shades skipped CUs, and the TU paint marks
	 * transform-skip blocks.
	 */
	private static final Paint DASHED_IMPLIED_SIG_COEFF_FILL;
	private static final Paint DASHED_PU_FILL;
	private static final Paint DASHED_TU_FILL;

	static {
		// A 4x4 transparent tile crossed by one line from bottom-left to top-right repeats into
		// continuous diagonal stripes 4 pixels apart when used as a TexturePaint. The two 6x6
		// tiles below give a sparser 6-pixel pitch in other colours.
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)img.getGraphics();
		g.setColor(GUITools.TU_SIG_COLOR);
		g.drawLine(0, 3, 3, 0);
		DASHED_IMPLIED_SIG_COEFF_FILL = new TexturePaint(img, new Rectangle(4,4));
		g.dispose();

		img = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
		g = (Graphics2D)img.getGraphics();
		g.setColor(GUITools.PU_INTER_DARKER_COLOR);
		g.drawLine(0, 5, 5, 0);
		DASHED_PU_FILL = new TexturePaint(img, new Rectangle(6,6));
		g.dispose();

		img = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
		g = (Graphics2D)img.getGraphics();
		g.setColor(GUITools.TU_DARKER_COLOR);
		g.drawLine(0, 5, 5, 0);
		DASHED_TU_FILL = new TexturePaint(img, new Rectangle(6,6));
		g.dispose();
	}

	/**
	 * selectedTU is the TU shown as selected, and a repeated click can move it up the tree.
	 * leafSelectedTU keeps the leaf TU under the last click, so the next click on the same spot
	 * can be recognised as a repeat. mouseOverTU follows hovering, but only outside detail mode.
	 */
	private TU selectedTU = null;
	private TU leafSelectedTU = null;
	private TU mouseOverTU = null;

	/**
	 * The PU selection is set from the leaf PU under the click in prediction and simple modes.
	 * Hovering only tracks PUs in those modes.
	 */
	private PU selectedPU = null;
	private PU mouseOverPU = null;

	/**
	 * After repeated clicks selectedCU may be an ancestor of the clicked leaf. leafSelectedCU
	 * keeps that leaf, so handleMousePressed can tell a repeat click on the same leaf from a click
	 * on a new block.
	 */
	private CU selectedCU = null;
	private CU leafSelectedCU = null;
	private CU mouseOverCU = null;

	/**
	 * Edges of the deblocking detail view. findDblkEdge sets mouseOverEdge as the pointer moves,
	 * and clicks toggle selectedEdge, which is the edge holding loaded source samples for the edge
	 * detail box.
	 */
	private DeblockEdge selectedEdge = null;
	private DeblockEdge mouseOverEdge = null;

	/**
	 * Layout offset in picture samples, added to block coordinates when a detail view draws a
	 * plane beside or below the luma block. Each detail drawer resets it and advances it between
	 * planes, and the per-component helpers read it, so it is shared drawing state.
	 */
	private double ox;
	private double oy;


	/**
	 * Plane being drawn, 0 for luma and 1 and 2 for Cb and Cr, as the labels drawn by the callers
	 * show. Each detail drawer sets it right before calling a OneComponent helper or
	 * recurseResidualDetails.
	 */
	private int component;

	/**
	 * Residual detail row that recurseResidualDetails renders. It is compared with == against
	 * string literals, so it must only be assigned those same literals, as drawResiduals and
	 * drawResidualDetails do.
	 */
	private String detailSubSet;

	/**
	 * Largest bits-per-area heat over all leaf CUs, used to scale heat-map colours; -1 means not
	 * yet computed. maxHeatFound caches the result until handleNewPicture clears it.
	 */
	private double maxHeat = -1;
	private boolean maxHeatFound = false;
	/**
	 * Set after a click selects a CU and cleared when the pointer moves onto a different CU, TU or
	 * PU. A second click while it is still set climbs one level up the selection tree instead of
	 * selecting the leaf again.
	 */
	private boolean findParent = false;

	public HEVCInfoPanel(HEVCAnalyzerPanel parent) {
		super(parent);
	}

	/**
	 * Resets detail and pixel state for a newly loaded picture. All block selections are dropped
	 * only when pic is null; otherwise the CU selection is replaced below. updateDebugYUV must
	 * flag mismatching CUs before imgGen rebuilds the image. Because the maxHeat cache was just
	 * cleared, findMaxHeat runs here when heat mode is active. For a decoded picture outside
	 * playback, the first CTB of the given slice is selected and reported to the GUI.
	 */
	@Override
	protected void handleNewPicture(int sliceIndex) {
		// called when a new picture gets loaded
		detailMode = false;
		maxHeatFound = false;
		detailPixelSelected = false;
		detailMouseOverAvail = false;

		if (pic == null) {
			selectedCU = null;
			selectedEdge = null;
			selectedTU = null;
			selectedPU = null;

			img = null;

			mouseOverCU = null;
			mouseOverEdge = null;
			mouseOverPU = null;
			mouseOverTU = null;

			leafSelectedCU = null;
			leafSelectedTU = null;
		}

		updateDebugYUV();
		imgGen();
		if (pic != null && !maxHeatFound && mode == MODE_HEAT) {
			findMaxHeat();
		}
		repaint();

		if (pic != null && pic.isDecoded() && !playbackMode) {
			CU newCU;
			if (sliceIndex >= 0) {
				// slice_segment_address is a raster CTB address, so the remainder and quotient by
				// the picture width in CTBs give the grid column and row. For example, with 20
				// CTBs per row, address 45 selects cugrid[5][2]. A negative sliceIndex falls back
				// to the top-left CTB.
				int firstLCUSliceAddr = pic.slices.get(sliceIndex).slice_segment_address;
				newCU = pic.cugrid[firstLCUSliceAddr%pic.sps.picWidthInLCU][firstLCUSliceAddr/pic.sps.picWidthInLCU];
			} else {
				newCU = pic.cugrid[0][0];
			}

			selectedCU = newCU;
			gui.updateUIWithSelection(newCU, null, null);
		}
	}

	/**
	 * Adapts selections to the new mode. Flow mode climbs selectedCU to its CTB and drops PU and
	 * TU selections. Residual mode selects the CU's root TU and stays in detail mode only if that
	 * TU exists. Prediction mode drops the PU and leaves detail mode. Heat mode computes maxHeat
	 * on first use. The image is rebuilt last, because imgGen depends on the final mode and
	 * detailMode.
	 */
	@Override
	protected void handleModeSwitch() {
		selectedEdge = null;

		detailPixelSelected = false;

		if (mode == MODE_FLOW || mode == MODE_HEAT) {
			detailMode = false;
		}

		// top-most of the selected hierarchy
		if (mode == MODE_FLOW) {
			// Parent links are followed up to the CTB, since flow mode selects at CTB level. The
			// hover CU is set to the same block, so both boxes coincide until the pointer moves.
			while (selectedCU != null && selectedCU.parent != null ) {
				selectedCU = selectedCU.parent;
			}

			mouseOverCU = selectedCU;
			selectedTU = null;
			leafSelectedTU = null;
			selectedPU = null;
		}

		if (mode == MODE_RES) {
			if (selectedCU != null) {
				selectedTU = selectedCU.tu;
			} else {
				selectedTU = null;
			}

			detailMode = detailMode && selectedTU != null;
		}

		if (mode == MODE_PRED) {
			selectedPU = null;

			detailMode = false;
		}

		if (mode == MODE_HEAT && !maxHeatFound) {
			findMaxHeat();
		}

		imgGen();
		repaint();
	}

	/**
	 * A newly loaded comparison file changes the mismatch flags and, in YUV mode, the background
	 * image, so both are recomputed before repainting.
	 */
	@Override
	protected void handleYUVLoad() {
		updateDebugYUV();
		imgGen();
		repaint();
	}

	/**
	 * Registers a callback, so each later update of the simpix source reloads the mismatch flags
	 * and the image. The callback repaints only in YUV mode, the only view that shows that source.
	 * The three calls after the registration handle the data already present.
	 */
	@Override
	protected void handleSimPixLoad() {
		simpix.setHandler(new Runnable() {
			@Override
			public void run() {
				updateDebugYUV();
				imgGen();
				if (mode == MODE_YUV)
					repaint();
			}
		});
		updateDebugYUV();
		imgGen();
		repaint();
	}

	/**
	 * Leaves detail mode, clearing edge and pixel picks, or enters it when the current mode has a
	 * suitable selection; on entry the detail window is set to that block's luma rectangle.
	 * Nothing happens during playback. Flow, heat and simple modes have no branch here, so they
	 * never enter detail mode.
	 */
	@Override
	protected void toggleDetailMode() {
		if (playbackMode) return;

		if (detailMode) {
			selectedEdge = null;
			mouseOverEdge = null;

			detailPixelSelected = false;
			detailMouseOverAvail = false;

			detailMode = false;
		}
		else {
			if (mode == MODE_RES) {
				detailMode = selectedTU != null;
				if (detailMode) {
					detailWindowX = selectedTU.pix_x1;
					detailWindowY = selectedTU.pix_y1;
					detailWindowW = selectedTU.size;
					detailWindowH = selectedTU.size;
				}
			}
			else if (mode == MODE_PRED) {
				// PCM PUs are excluded because they have no prediction to show. Prediction arrays
				// for all three planes are computed on entry, because drawPredictionDetails reads
				// them from the PU class's static arrays.
				detailMode = selectedPU != null && !selectedPU.pcm;
				if (detailMode) {
					// compute prediction arrays for the selected PU
					if (selectedPU.intra) { // intra
						selectedPU.computeIntraPredArrays(pic, 0);
						// When the chroma width is below 4, the Cb and Cr arrays are computed on
						// the parent PU instead of the selected one, and drawPredictionDetails
						// reads chroma from the parent in that case too.
						if (selectedPU.width_uv < 4) {
							selectedPU.parent.computeIntraPredArrays(pic, 1);
							selectedPU.parent.computeIntraPredArrays(pic, 2);
						} else {
							selectedPU.computeIntraPredArrays(pic, 1);
							selectedPU.computeIntraPredArrays(pic, 2);
						}
					} else {
						selectedPU.computeInterPredArrays(pic, 0, pic.gopPics);
						selectedPU.computeInterPredArrays(pic, 1, pic.gopPics);
						selectedPU.computeInterPredArrays(pic, 2, pic.gopPics);
					}

					detailWindowX = selectedPU.pix_x1;
					detailWindowY = selectedPU.pix_y1;
					detailWindowW = selectedPU.width;
					detailWindowH = selectedPU.height;

					// A 4-wide intra PU gets a 4x4 chroma window instead of half its luma size,
					// which matches the parent-level chroma above. Otherwise chroma is half the
					// luma size in each direction, so a 16x8 PU gives an 8x4 chroma window.
					if (selectedPU.intra && selectedPU.width == 4) { // 4x4 intra: chroma window stays 4x4
						detailWindowChromaW = 4;
						detailWindowChromaH = 4;
					} else {
						detailWindowChromaW = detailWindowW / 2;
						detailWindowChromaH = detailWindowH / 2;
					}
				}
			}
			else if (mode == MODE_RECON || mode == MODE_YUV || mode == MODE_SAO || mode == MODE_DBLK) {
				// The sample-value views all show the selected CU as a square of its size, with
				// chroma at half that size in each direction.
				detailMode = selectedCU != null;
				if (detailMode) {
					detailWindowX = selectedCU.pix_x1;
					detailWindowY = selectedCU.pix_y1;
					detailWindowW = selectedCU.size;
					detailWindowH = selectedCU.size;
					detailWindowChromaW = detailWindowW / 2;
					detailWindowChromaH = detailWindowH / 2;
				}
			}

		}

		repaint();
	}

	/**
	 * Outside detail mode this hit-tests the pointer against the CU tree and, depending on mode,
	 * against the TU or PU inside the CU. It repaints only when one of the three hovered objects
	 * changed. In detail mode it refreshes hovering for deblocking edges, SAO samples or
	 * inter-prediction samples. In every case it then reports the z-order index of the 4x4 block
	 * under the pointer, or -1 when no picture sample is there.
	 */
	@Override
	protected void handleMouseMoved() {
		if (!detailMode && pic != null) {
			// The last argument is false only in flow mode, the mode whose selections
			// handleModeSwitch keeps at CTB level.
			CU newMO = pic.findCU(mouseX, mouseY, false, mode != MODE_FLOW);
			TU newTUMO = null;
			PU newPUMO = null;
			if (mode == MODE_RES && newMO != null) {
				newTUMO = newMO.findTU(mouseX, mouseY);
			} else if ((mode == MODE_PRED || mode == MODE_SIMPLE) && newMO != null) {
				newPUMO = newMO.findPU(mouseX, mouseY, false);
			}

			// Moving onto a different CU, or onto a different non-null TU or PU, clears
			// findParent, so the next click selects the leaf again instead of climbing.
			if (newMO != mouseOverCU) {
				findParent = false;
			}
			if (newTUMO != null && newTUMO != mouseOverTU) {
				findParent = false;
			}
			if (newPUMO != null && newPUMO != mouseOverPU) {
				findParent = false;
			}
			// repaint only if the mousing over changed
			if (newMO != mouseOverCU || newTUMO != mouseOverTU || newPUMO != mouseOverPU) {
				mouseOverCU = newMO;
				mouseOverTU = newTUMO;
				mouseOverPU = newPUMO;
				repaint();
			}
		}
		else if (detailMode && mode == MODE_DBLK) {
			mouseOverEdge = findDblkEdge();
			repaint();
		} else if (detailMode && mode == MODE_SAO) {
			repaint();
		} else if (detailMode && mode == MODE_PRED && !selectedPU.intra) {
			repaint();
		}

		if (detailMode) {
			if (detailMouseOverAvail) {
				// In detail mode the hover coordinates are plane coordinates, so chroma positions
				// are passed with the chroma flag, and xyToLcuZ then halves the CTB size.
				gui.updateUIWithZPos(xyToLcuZ(detailMouseOverX, detailMouseOverY, detailMouseOverC>0));
			} else {
				gui.updateUIWithZPos(-1);
			}
		} else {
			// Only positions inside the luma picture area report an index; everywhere else -1 is
			// sent.
			if (pic != null && mouseX >= 0 && mouseY >= 0 && mouseX < pic.sps.pic_width_in_luma_samples && mouseY < pic.sps.pic_height_in_luma_samples) {
				gui.updateUIWithZPos(xyToLcuZ(mouseX, mouseY, false));
			} else {
				gui.updateUIWithZPos(-1);
			}
		}
	}

	/**
	 * Outside detail mode a left click selects a block. Repeated clicks on the same spot, with
	 * findParent still set, climb the hierarchy one level per click and then wrap back to the
	 * leaf. In the deblocking detail view a click toggles the hovered edge. In the SAO or
	 * inter-prediction detail view it toggles the hovered sample as the detail pixel. Every press
	 * ends with a repaint.
	 */
	@Override
	protected void handleMousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (!detailMode) {
				boolean oldFindParent = findParent;
				CU newSO = pic.findCU(mouseX, mouseY, false, mode != MODE_FLOW);

				TU newTUSO = null;
				if (mode == MODE_RES && newSO != null) {
					newTUSO = newSO.findTU(mouseX, mouseY);
				}
				PU newPUSO = null;
				if ((mode == MODE_PRED || mode == MODE_SIMPLE) && newSO != null) {
					newPUSO = newSO.findPU(mouseX, mouseY, false);
				}

				// followTree decides whether this click climbs the CU tree. In sample-value and
				// heat modes it is just the repeat-click flag. In residual mode the TU tree is
				// climbed first, and the CU climb starts only once the selected TU is a root and
				// the same leaf TU is clicked again. In prediction modes the same PU must be
				// clicked again.
				boolean followTree = false;
				if (mode == MODE_RECON || mode == MODE_YUV || mode == MODE_SAO || mode == MODE_DBLK || mode == MODE_HEAT) {
					followTree = oldFindParent;
				}
				else if (mode == MODE_RES) {
					if (selectedTU != null && leafSelectedTU == newTUSO && selectedTU.parent == null && oldFindParent) {
						followTree = true;
					} else {
						followTree = false;
					}
				} else if (mode == MODE_PRED || mode == MODE_SIMPLE) {
					followTree = newPUSO == selectedPU && oldFindParent;
				}

				if (newSO != null) {
					// One CU level is climbed only on a repeat click of the same leaf while the
					// selected CU still has a parent. In every other case (first click, a
					// different CU, or a climb that already reached the CTB) the leaf is selected,
					// which wraps a climb back to the bottom. For example, click 1 selects an 8x8
					// leaf, click 2 its 16x16 parent, click 3 the 32x32 and so on up to the CTB,
					// and the next click returns to the leaf.
					if (!(followTree && newSO == leafSelectedCU && selectedCU != null && selectedCU.parent != null)) {
						// In residual mode the TU selection goes back to the last leaf TU only
						// while the CU tree is being followed. Without following, the TU logic
						// further down sets it.
						if (!(mode == MODE_RES && !followTree)) {
							selectedTU = leafSelectedTU;
						}
						selectedCU = newSO;
					} else {
						selectedCU = selectedCU.parent;
					}
					leafSelectedCU = newSO;
					findParent = true;
				}

				// Without a climb the TU and PU selections follow the click. In residual mode a
				// repeat click on the same leaf TU moves selectedTU to its parent, which is how
				// the TU tree is climbed before the CU tree.
				if (!followTree) {
					if (mode == MODE_RES) {
						if (newTUSO == null) {
							selectedTU = null;
						}
						else if (newTUSO == leafSelectedTU && selectedTU != null && selectedTU.parent != null) {
							selectedTU = selectedTU.parent;
						}
						else {
							selectedTU = newTUSO;
						}
					}

					selectedPU = newPUSO;
					leafSelectedTU = newTUSO;
				}

				gui.updateUIWithSelection(selectedCU, selectedPU, selectedTU);
			}
			else if (detailMode && mode == MODE_DBLK) {
				// The previous edge's source samples are released before the selection changes,
				// and the newly selected edge loads its own. Clicking the selected edge again
				// deselects it, and clicking where no edge is hovered keeps the current one.
				if (selectedEdge != null) {
					selectedEdge.clearSrcForUI();
				}

				if (selectedEdge == mouseOverEdge) {
					selectedEdge = null;
				} else if (mouseOverEdge != null) {
					selectedEdge = mouseOverEdge;
				}

				if (selectedEdge != null) {
					selectedEdge.loadSrcForUI(pic);
				}
			}
			else if (detailMode && (mode == MODE_SAO || (mode == MODE_PRED && !selectedPU.intra))) {
				// With && binding tighter than ||, the pick is cleared when the selected sample is
				// clicked again or when no sample is hovered. For SAO a new pick only sticks if
				// the filter would process that sample, while inter prediction accepts any sample.
				// The hovered plane and position are copied, so later hovering does not move the
				// pick.
				if (detailPixelSelected && detailMouseOverC == detailC &&
						detailMouseOverX == detailX && detailMouseOverY == detailY ||
						!detailMouseOverAvail) {
					detailPixelSelected = false;
				} else if (detailMouseOverAvail) {
					if (mode == MODE_PRED) {
						detailPixelSelected = true;
					}

					if (mode == MODE_SAO) {
						detailPixelSelected = pic.saoFilter.isPixelFilterable(detailMouseOverX, detailMouseOverY, detailMouseOverC);
					}

					detailC = detailMouseOverC;
					detailX = detailMouseOverX;
					detailY = detailMouseOverY;
				}
			}
		}

		repaint();
	}

	/**
	 * Converts a sample position to the z-order index of its 4x4 block inside the CTB. The column
	 * bits go to even positions and the row bits to odd ones, and chroma halves the CTB size
	 * first. For example, with CTB size 64, luma (20, 8) gives xt 5 and yt 2, and the interleaved
	 * bits give 1 + 8 + 16 = 25. Only the low four bits of each coordinate are used, which covers
	 * 16 blocks per side.
	 */
	private int xyToLcuZ(int x, int y, boolean chroma) {
		int xt = (x % (pic.sps.CTBSize >> (chroma ? 1 : 0))) >> 2;
		int yt = (y % (pic.sps.CTBSize >> (chroma ? 1 : 0))) >> 2;

		return	((xt & 0x01) << 0) | ((yt & 0x01) << 1) | ((xt & 0x02) << 1) | ((yt & 0x02) << 2) |
				((xt & 0x04) << 2) | ((yt & 0x04) << 3) | ((xt & 0x08) << 3) | ((yt & 0x08) << 4);
	}

	/**
	 * Drops every selection and hover reference together with the picture, so drawing code keeps
	 * no blocks of a picture that is no longer shown.
	 */
	@Override
	protected void clear() {
		selectedCU = null;
		selectedEdge = null;
		selectedPU = null;
		selectedTU = null;
		leafSelectedCU = null;
		leafSelectedTU = null;
		mouseOverCU = null;
		mouseOverEdge = null;
		mouseOverPU = null;
		mouseOverTU = null;

		pic = null;
	}

	/**
	 * Rebuilds the background image for the current mode from one of the picture's plane sets,
	 * which getImgData selects by index. It does nothing unless a picture is loaded and either the
	 * mode shows a picture or detail mode is on. Flow, heat and unknown modes clear the image. In
	 * YUV mode the debug source, or its difference to the decoded picture, replaces the plain
	 * image when yuvMode asks for it and a source is loaded.
	 */
	private void imgGen() {
		if ((modeHasPic() | detailMode) && pic != null) {
			switch (mode) {
				case MODE_FLOW:
					img = null;
					break;
				case MODE_PRED:
					img = Util.getImg(pic.getImgData(1), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					break;
				case MODE_RES:
					img = Util.getImg(pic.getImgData(0), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					break;
				case MODE_SIMPLE:
					img = Util.getImg(pic.getImgData(5), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					break;
				case MODE_RECON:
					img = Util.getImg(pic.getImgData(2), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					break;
				case MODE_DBLK:
					img = Util.getImg(pic.getImgData(3), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					break;
				case MODE_SAO:
					img = Util.getImg(pic.getImgData(5), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					break;
				case MODE_YUV:
					// yuvMode: 0 off, 1 show yuv, 2 difference to decoded picture
					if (yuvMode == 0 || (yuvFile == null && simpix == null)) {
						// With yuvMode 0, or with no debug source loaded, YUV mode shows the same
						// plane set as the SAO and simple modes.
						img = Util.getImg(pic.getImgData(5), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					} else {
						if (yuvMode == 1) {
							img = Util.getImg(simpix != null ? simpix.getYUV() : yuvFile.getImgData(), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
						} else if (yuvMode == 2) {
							// difference image, offset to mid level and clipped to the bit depth
							short[][][] diff   = new short[3][pic.sps.pic_height_in_luma_samples][pic.sps.pic_width_in_luma_samples];
							// At 8 bits, a source sample of 120 against a decoded 118 gives 2 +
							// 128 = 130, so equal samples show as 128. Chroma planes are only
							// filled up to half the width and half the height, the chroma plane
							// size used throughout this class. A missing source or decoded plane
							// counts as zero.
							short[][][] recon  = pic.getImgData(5);
							short[][][] master = simpix != null ? simpix.getYUV() : (yuvFile == null ? null : yuvFile.getImgData());
							int bitDepth;
							for (int c=0; c<3; c++) {
								bitDepth = c==0 ? pic.sps.bit_depth_luma_minus8+8 : pic.sps.bit_depth_chroma_minus8+8;
								for (int yy=0; yy<pic.sps.pic_height_in_luma_samples; yy++) {
									 for (int xx=0; xx<pic.sps.pic_width_in_luma_samples; xx++) {
										 if (c!=0 && (xx>=pic.sps.pic_width_in_luma_samples/2 || yy>=pic.sps.pic_height_in_luma_samples/2)) continue;
										 diff[c][yy][xx] = (short)Util.clipBdSigned((master==null ? (short)0 : master[c][yy][xx])-(recon==null ? (short)0 : recon[c][yy][xx])+(1<<(bitDepth-1)), bitDepth);
									 }
								 }
							 }

							img = Util.getImg(diff, pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
							break;
						}
					}

					break;
				case MODE_HEAT:
					img = null;
					break;
				default:
					img = null;
			}
		}
	}

	/**
	 * Recursively sets hasMismatch on each leaf CU when a luma sample, or the chroma sample
	 * covering it, differs between the decoded picture and the debug source. It stops at the first
	 * difference, and split CUs keep their previous flag. With cropping enabled, rows and columns
	 * outside the conformance window are skipped; the offsets are doubled to luma samples, so a
	 * bottom offset of 4 skips the last 8 rows.
	 */
	private void findMismatches(CU cu) {
	 	if (cu == null) return;

		if (cu.isSplit) {
			findMismatches(cu.subCUs[0]);
			findMismatches(cu.subCUs[1]);
			findMismatches(cu.subCUs[2]);
			findMismatches(cu.subCUs[3]);
		} else {
			// The debug source is simpix when present and yuvFile otherwise. updateDebugYUV only
			// calls this when one of them is loaded.
			short[][][] t = simpix == null ? yuvFile.data : simpix.getYUV();
			cu.hasMismatch = false;
			for (int yy=cu.pix_y1; yy<cu.pix_y1+cu.size; yy++) {
				if (YUVFile.useCrop()) {
					if (yy < pic.sps.conf_win_top_offset*2) continue;
					if (pic.sps.pic_height_in_luma_samples-1-yy < pic.sps.conf_win_bottom_offset*2) continue;
				}
				for (int xx=cu.pix_x1; xx<cu.pix_x1+cu.size; xx++) {
					if (YUVFile.useCrop()) {
						if (xx < pic.sps.conf_win_left_offset*2) continue;
						if (pic.sps.pic_width_in_luma_samples-1-xx < pic.sps.conf_win_right_offset*2) continue;
					}

					if (pic.yuv[0][yy][xx] != t[0][yy][xx] || pic.yuv[1][yy>>1][xx>>1] != t[1][yy>>1][xx>>1] || pic.yuv[2][yy>>1][xx>>1] != t[2][yy>>1][xx>>1]) {
						cu.hasMismatch = true;
						return;
					}
				}
			}
		}
	}
	/**
	 * A leaf's heat is its coded position span divided by its area. For example, a 32x32 CU
	 * spanning 512 positions has heat 0.5. The largest heat over all leaves is kept in maxHeat.
	 */
	private void recurseFindMaxBits(CU cu) {
		if (cu == null) return;

		if (cu.isSplit) {
			recurseFindMaxBits(cu.subCUs[0]);
			recurseFindMaxBits(cu.subCUs[1]);
			recurseFindMaxBits(cu.subCUs[2]);
			recurseFindMaxBits(cu.subCUs[3]);
		} else {
			double heatVal = (double) (cu.endPos - cu.startPos) / (cu.size * cu.size);
			if (heatVal > maxHeat) {
				maxHeat = heatVal;
			}
		}

	}

	/**
	 * Scans every CTB to set maxHeat. Without a decoded picture, maxHeat is set to a very large
	 * value, so all heat colours scale to nearly black, and maxHeatFound stays false so a later
	 * call scans again.
	 */
	private void findMaxHeat() {
		if (pic == null || !pic.isDecoded()) {
			maxHeat = 0x7FFFFFFF;
		} else {
			maxHeat = -1;
			for (int y=0; y<pic.sps.picHeightInLCU; y++) {
				for (int x=0; x<pic.sps.picWidthInLCU; x++) {
					recurseFindMaxBits(pic.cugrid[x][y]);
				}
			}

			maxHeatFound = true;
		}
	}


	/**
	 * Loads the matching frame of the YUV file, in display or decode order as YUVFile is
	 * configured, then recomputes the mismatch flags of every CTB. An IO failure is reported in a
	 * dialog, and the mismatch scan still runs afterwards. A simpix source is not loaded here.
	 */
	private void updateDebugYUV() {
		if (pic != null && pic.isDecoded() && (yuvFile != null || simpix != null)) {
			if (simpix == null) {
				if (YUVFile.getOrder().equals("DISPLAY"))
					yuvFile.setFrame(pic.getDisplayIndex());
				else
					yuvFile.setFrame(pic.getDecodeIndex());
				try {
					yuvFile.load();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(gui, "IO error with YUV File:" + e.getMessage(), "Problem...", JOptionPane.ERROR_MESSAGE);
				}
			}

			for (int y = 0; y < pic.sps.picHeightInLCU; y++)
				for (int x = 0; x < pic.sps.picWidthInLCU; x++)
					findMismatches(pic.cugrid[x][y]);

		}
	}

	/** return the edge to be selected */
	private DeblockEdge findDblkEdge() {
		// Hover positions are divided by 4 to get edge-grid units, and the axis whose coordinate
		// is closer to a grid line decides the orientation. For example, x 17.4 and y 9.9 give
		// 4.35 and 2.475. x is 0.35 from a line and y is 0.475 from one, so a vertical edge at
		// grid (4, 2), luma sample (16, 8), is chosen.
		double dx = detailMouseOverDoubleX / 4f;
		double dy = detailMouseOverDoubleY / 4f;

		boolean metricVertical = Math.abs(dx - Math.round(dx)) < Math.abs(dy - Math.round(dy));
		int x, y;
		if (metricVertical) {
			x = (int) Math.round(dx);
			y = (int) Math.floor(dy);
		} else {
			x = (int) Math.floor(dx);
			y = (int) Math.round(dy);
		}

		// chroma positions are scaled up before clipping
		if (detailMouseOverC != 0) {
			// Doubling turns chroma grid units into luma 4-sample units for clipping against the
			// luma detail window. After clipping they are doubled again into chroma sample
			// positions, so chroma column 8 goes 2, 4, 8.
			x <<= 1;
			y <<= 1;
		}

		// Clipping to the detail window keeps the pick on the selected CU even when the pointer is
		// outside it. Positions at or past the picture's right or bottom edge return no edge.
		x = Util.clip(x, detailWindowX >> 2, (detailWindowX + detailWindowW - 1) >> 2);
		y = Util.clip(y, detailWindowY >> 2, (detailWindowY + detailWindowH - 1) >> 2);

		if (x >= pic.sps.pic_width_in_luma_samples >> 2)
			return null;
		if (y >= pic.sps.pic_height_in_luma_samples >> 2)
			return null;

		if (detailMouseOverC == 0) {
			x <<= 2;
			y <<= 2;
		} else {
			x <<= 1;
			y <<= 1;
		}

		// If no edge of the preferred orientation exists at that position, the other orientation
		// is tried, so hovering near a corner still finds an edge.
		DeblockEdge e = ((HEVCPicture) pic).deblocker.getEdge(x, y, detailMouseOverC, metricVertical);

		if (e == null) {
			e = ((HEVCPicture) pic).deblocker.getEdge(x, y, detailMouseOverC, !metricVertical);
		}

		return e;
	}

	/**
	 * Flow-mode overlay. For each visible CTB it draws the decode index, address and substream,
	 * each in the longest wording that fits. Then, for each decoded slice, it marks CABAC flushes
	 * with F at a CTB's bottom-right, resets with R at its top-left, and context loads as arrows
	 * from a dot in the source CTB to the loading CTB.
	 */
	private void drawCodingFlow(Graphics2D g) {
		// PASS 1: CTB labels
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);

		FontRenderContext frc = g.getFontRenderContext();

		Rectangle2D bounds = null;

		for (int x = 0; x < pic.sps.picWidthInLCU; x++)
			for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
				if (pic.cugrid[x][y] == null)
					continue;
				// skip CTBs outside the visible area
				if (offsetX + pic.cugrid[x][y].pix_x2 * scale < 0 || offsetY + pic.cugrid[x][y].pix_y2 * scale < 0 || offsetX + pic.cugrid[x][y].pix_x1 * scale > getWidth() || offsetY
						+ pic.cugrid[x][y].pix_y1 * scale > getHeight()) {
					continue;
				}
				{
					String idxStr = null;
					String idxStr1 = Util.f16(pic.cugrid[x][y].lcuIdx);
					String idxStr2 = "CTB " + idxStr1;
					String idxStr3 = "CTB Idx " + idxStr1;
					String idxStr4 = "CTB Decode Idx " + idxStr1;
					// A label fits when its width plus 4 is at most the scaled CTB width minus 5;
					// at scale 2 and CTB size 64 that allows up to 119 pixels. bounds is
					// reassigned in each test, so after the chain it holds the bounds of the
					// chosen string, which are used to centre it. If no form fits, nothing is
					// drawn.
					if ((bounds = g.getFont().getStringBounds(idxStr4, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						idxStr = idxStr4;
					else if ((bounds = g.getFont().getStringBounds(idxStr3, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						idxStr = idxStr3;
					else if ((bounds = g.getFont().getStringBounds(idxStr2, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						idxStr = idxStr2;
					else if ((bounds = g.getFont().getStringBounds(idxStr1, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						idxStr = idxStr1;

					if (idxStr != null) {
						g.setColor(GUITools.LCU_IDX_COLOR);
						// Labels are centred horizontally. The three rows sit one third down the
						// CTB, offset by 0.5, 1.5 and 2.5 text heights.
						g.drawString(idxStr, (int) (scale * ((x * pic.sps.CTBSize + pic.sps.CTBSize / 2)) - bounds.getWidth() / 2), (int) (scale * ((y * pic.sps.CTBSize + pic.sps.CTBSize / 3)) + bounds.getHeight() / 2));
					}
				}
				{
					String addrStr = null;
					String addrStr1 = Util.f16(pic.cugrid[x][y].addr);
					String addrStr2 = "Addr " + addrStr1;
					String addrStr3 = "CTB Addr " + addrStr1;
					if ((bounds = g.getFont().getStringBounds(addrStr3, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						addrStr = addrStr3;
					else if ((bounds = g.getFont().getStringBounds(addrStr2, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						addrStr = addrStr2;
					else if ((bounds = g.getFont().getStringBounds(addrStr1, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						addrStr = addrStr1;

					if (addrStr != null) {
						g.setColor(GUITools.LCU_ADDR_COLOR);
						g.drawString(addrStr, (int) (scale * ((x * pic.sps.CTBSize + pic.sps.CTBSize / 2)) - bounds.getWidth() / 2), (int) (scale * ((y * pic.sps.CTBSize + pic.sps.CTBSize / 3)) + bounds
								.getHeight() * 1.5));
					}
				}
				{
					String substreamStr = null;
					String substreamStr1 = Util.f16(pic.cugrid[x][y].substream);
					String substreamStr2 = "SS " + substreamStr1;
					String substreamStr3 = "Subset " + substreamStr1;
					if ((bounds = g.getFont().getStringBounds(substreamStr3, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						substreamStr = substreamStr3;
					else if ((bounds = g.getFont().getStringBounds(substreamStr2, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						substreamStr = substreamStr2;
					else if ((bounds = g.getFont().getStringBounds(substreamStr1, frc)).getWidth() + 4 <= scale * pic.sps.CTBSize - 5)
						substreamStr = substreamStr1;

					if (substreamStr != null) {
						g.setColor(GUITools.LCU_SUBSTREAM_COLOR);
						g.drawString(substreamStr, (int) (scale * ((x * pic.sps.CTBSize + pic.sps.CTBSize / 2)) - bounds.getWidth() / 2), (int) (scale * ((y * pic.sps.CTBSize + pic.sps.CTBSize / 3)) + bounds
								.getHeight() * 2.5));
					}
				}
			}
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);

		for (Slice slice : pic.slices) {
			if (!slice.decoded)
				continue;
			// draw CABAC flushes and resets
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			g.setColor(GUITools.CABAC_DATA_COLOR);

			for (XYData xy : slice.cabac_flushes) {
				// xy is a CTB grid position, and adding 1 moves to the CTB's far corner, so F is
				// right-aligned just inside its bottom-right corner.
				double px = (xy.x + 1) * pic.sps.CTBSize;
				double py = (xy.y + 1) * pic.sps.CTBSize;

				String resetStr = "F";
				bounds = g.getFont().getStringBounds(resetStr, frc);
				g.drawString(resetStr, (int) (scale * px - bounds.getWidth() - 4), (int) (scale * py - 4));
			}
			for (XYData xy : slice.cabac_resets) {
				CU cu = pic.cugrid[xy.x][xy.y];
				if (cu == null)
					continue;
				double px = cu.pix_x1;
				double py = cu.pix_y1;

				String resetStr = "R";
				bounds = g.getFont().getStringBounds(resetStr, frc);
				g.drawString(resetStr, (int) (scale * px + 6), (int) (scale * py + bounds.getHeight() + 2));
			}
			g.setStroke(MEDIUM);
			for (XYData xy : slice.cabac_loads) {
				// cugrid is indexed by column and row while addresses are raster order, so the
				// selected CU's address is compared with y times the width plus x. A match draws
				// the arrow highlighted.
				if (selectedCU != null && selectedCU.addr == xy.y * pic.sps.picWidthInLCU + xy.x)
					g.setColor(GUITools.CABAC_ARROW_HIGHLIGHTED_COLOR);
				else
					g.setColor(GUITools.CABAC_ARROW_COLOR);

				// The path starts at a dot 4 samples inside the bottom-right corner of CTB (dx,
				// dy), runs vertically up to the loading CTB's top row, and ends in an arrow
				// pointing horizontally to 8 and 4 samples inside that CTB's top-left corner.
				double x1 = xy.x * pic.sps.CTBSize + 8;
				double y1 = xy.y * pic.sps.CTBSize + 4;
				double x = (xy.dx + 1) * pic.sps.CTBSize - 4;
				double y = (xy.dy + 1) * pic.sps.CTBSize - 4;
				double x2 = x, y2 = y1;
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g.drawLine((int) (scale * x), (int) (scale * y), (int) (scale * x2), (int) (scale * y2));

				GUITools.drawArrow(g, (int) (scale * x2), (int) (scale * y2), (int) (scale * x1), (int) (scale * y1), 12, true);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.fillOval((int) (scale * x) - 4, (int) (scale * y) - 4, 8, 8);
			}
		}
	}

	/**
	 * Draws a heavy line along the left or top edge of every CTB whose slice segment differs from
	 * its left or upper neighbour. A dependent segment that continues the same slice gets a dashed
	 * line. Where the edge is also a tile boundary, the line is shifted 3 pixels so it stays
	 * visible beside the tile line. Lines stop at the picture's bottom or right edge.
	 */
	private void drawSliceBoundaries(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(GUITools.SLICE_COLOR);

		for (int x = 0; x < pic.sps.picWidthInLCU; x++)
			for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
				CU cu = pic.cugrid[x][y];
				if (cu == null)
					continue;
				if (x > 0 && cu.realSlice != pic.cugrid[x - 1][y].realSlice) {
					// shift the line where a tile boundary coincides
					int offset = (cu.tileIdx != pic.cugrid[x - 1][y].tileIdx) ? 3 : 0;
					if (cu.realSlice.dependent_slice_segment_flag && cu.slice == pic.cugrid[x - 1][y].slice)
						g.setStroke(DASHED_HEAVY);
					else
						g.setStroke(HEAVY);

					g.drawLine((int) (scale * cu.pix_x1) + offset, (int) (scale * cu.pix_y1), (int) (scale * cu.pix_x1) + offset, (int) (scale * Math.min(cu.pix_y1 + cu.size,
							pic.sps.pic_height_in_luma_samples)));
				}
				if (y > 0 && cu.realSlice != pic.cugrid[x][y - 1].realSlice) {
					// shift the line where a tile boundary coincides
					int offset = (cu.tileIdx != pic.cugrid[x][y - 1].tileIdx) ? 3 : 0;
					if (cu.realSlice.dependent_slice_segment_flag && cu.slice == pic.cugrid[x][y - 1].slice)
						g.setStroke(DASHED_HEAVY);
					else
						g.setStroke(HEAVY);

					g.drawLine((int) (scale * cu.pix_x1), (int) (scale * cu.pix_y1) + offset, (int) (scale * Math.min(cu.pix_x1 + cu.size, pic.sps.pic_width_in_luma_samples)),
							(int) (scale * cu.pix_y1) + offset);
				}
			}
	}

	/**
	 * Draws the split cross of every split CU, drawing the children first in a darker colour, so
	 * shallower splits end up on top of deeper ones. In YUV mode (6) with a debug source, leaves
	 * with a mismatch get a dot. In reconstruction mode (3), leaves get a PCM or non-zero CBF
	 * label sized to fit.
	 */
	private void recurseQuadTree(Graphics2D g, CU cu, Color c) {
		if (cu == null)
			return;

		if (cu.isSplit) {
			// Each level scales red and green by 85/256 and blue by 190/256. For example, white
			// (255, 255, 255) becomes (84, 84, 189), and one level deeper (27, 27, 140).
			int r = c.getRed() * 85 >> 8;
			int gr = c.getGreen() * 85 >> 8;
			int b = c.getBlue() * 190 >> 8;
			Color cDarker = new Color(r, gr, b);

			recurseQuadTree(g, cu.subCUs[0], cDarker);
			recurseQuadTree(g, cu.subCUs[1], cDarker);
			recurseQuadTree(g, cu.subCUs[2], cDarker);
			recurseQuadTree(g, cu.subCUs[3], cDarker);

			g.setColor(c);

			g.setStroke(cu.impliedSplit ? DASHED : NORMAL);
			// The split lines run across the full CU, from pix_x1 to pix_x2 + 1 and from pix_y1 to
			// pix_y2 + 1. Implied splits are dashed.
			g.drawLine((int) (scale * cu.pix_x1), (int) (scale * (cu.pix_y1 + (cu.size >> 1))), (int) (scale * (cu.pix_x2 + 1)), (int) (scale * (cu.pix_y1 + (cu.size >> 1))));
			g.drawLine((int) (scale * (cu.pix_x1 + (cu.size >> 1))), (int) (scale * cu.pix_y1), (int) (scale * (cu.pix_x1 + (cu.size >> 1))), (int) (scale * (cu.pix_y2 + 1)));
		} else if (mode == 6 && (yuvFile != null || simpix != null) && cu.hasMismatch) {
			int px = cu.pix_x1 + (cu.size >> 1);
			int py = cu.pix_y1 + (cu.size >> 1);

			g.setStroke(NORMAL);
			g.setColor(GUITools.MISMATCH_COLOR);

			g.fillOval((int) (scale * px - 4), (int) (scale * py - 4), 8, 8);
			g.setColor(GUITools.MISMATCH_BORDER_COLOR);
			g.drawOval((int) (scale * px) - 4, (int) (scale * py) - 4, 8, 8);

		} else if (mode == 3 && cu.pcm_flag) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			FontRenderContext frc = g.getFontRenderContext();
			String str = "PCM";
			Rectangle2D bounds = g.getFont().getStringBounds(str, frc);
			// The label shrinks to its short form when the full form is wider than the CU, and it
			// is drawn only if the result fits.
			if (bounds.getWidth() > scale * cu.size)
				str = "P";

			bounds = g.getFont().getStringBounds(str, frc);

			if (bounds.getWidth() < scale * cu.size) {
				g.drawString(str, (int) (scale * (cu.pix_x1 + cu.size / 2) - bounds.getWidth() / 2), (int) (scale * (cu.pix_y1 + cu.size / 2) + bounds.getHeight() / 2));
			}

		} else if (mode == 3 && cu.tu != null && cu.tu.isNonZero()) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(GUITools.TU_COLOR);
			FontRenderContext frc = g.getFontRenderContext();
			String str = "Non-zero CBF";
			Rectangle2D bounds = g.getFont().getStringBounds(str, frc);
			if (bounds.getWidth() > scale * cu.size) {
				str = "NZ CBF";
				bounds = g.getFont().getStringBounds(str, frc);
			}

			if (bounds.getWidth() > scale * cu.size) {
				str = "NZ";
				bounds = g.getFont().getStringBounds(str, frc);
			}

			if (bounds.getWidth() < scale * cu.size)
				g.drawString(str, (int) (scale * (cu.pix_x1 + cu.size / 2) - bounds.getWidth() / 2), (int) (scale * (cu.pix_y1 + cu.size / 2) + bounds.getHeight() / 2));

		}
	}

	/**
	 * Runs recurseQuadTree for every CTB that overlaps the visible panel area; offsetX and offsetY
	 * give the panel position of picture sample 0.
	 */
	private void drawQuadTree(Graphics2D g) {

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		g.setStroke(NORMAL);

		for (int x = 0; x < pic.sps.picWidthInLCU; x++)
			for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
				CU cu = pic.cugrid[x][y];
				if (pic.cugrid[x][y] == null)
					continue;
				if (offsetX + pic.cugrid[x][y].pix_x2 * scale < 0 || offsetY + pic.cugrid[x][y].pix_y2 * scale < 0 || offsetX + pic.cugrid[x][y].pix_x1 * scale > getWidth() || offsetY
						+ pic.cugrid[x][y].pix_y1 * scale > getHeight()) {
					continue;
				}
				recurseQuadTree(g, cu, GUITools.CU_COLOR);
			}
	}

    /**
     * tile_width and tile_height hold tile sizes in CTBs, and the running sums give each inner
     * boundary. For example, widths {5, 5, 10} draw lines at CTB columns 5 and 10. The last tile
     * is skipped because its end is the picture edge, which drawPictureBoundary draws.
     */
    private void drawTileBoundaries(Graphics2D g) {
        g.setColor(GUITools.TILE_BOUNDARY_COLOR);
        g.setStroke(HEAVY);

        int x = 0;
        for (int col = 0; col < pic.tile_width.length - 1; col++) {
            x += pic.tile_width[col];
            g.drawLine((int)(scale * pic.sps.CTBSize * x), 0, (int)(scale * pic.sps.CTBSize * x), (int)(scale * pic.sps.pic_height_in_luma_samples)); // SCALING
        }

        int y = 0;
        for (int row = 0; row < pic.tile_height.length - 1; row++) {
            y += pic.tile_height[row];
            g.drawLine(0, (int)(scale * pic.sps.CTBSize * y), (int)(scale * pic.sps.pic_width_in_luma_samples), (int)(scale * pic.sps.CTBSize * y));  // SCALING
        }
    }

    /**
     * Draws the CTB grid and numbers each column above the picture and each row to its left. The
     * stroke is heavy in modes 1 and 2, or whenever no picture is shown. In mode 4 the grid lines
     * are left out and only the numbers remain. The loops include the far boundary, so the grid is
     * closed on all sides.
     */
    private void drawCUGrid(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setStroke(mode == 1 || mode == 2 || !showPic ? HEAVY : NORMAL);
        g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
        FontRenderContext fontRenderContext = g.getFontRenderContext();

        // Vertical grid lines & texts
        for (int i = 0; i <= pic.sps.picWidthInLCU; i++) {
            g.setColor(GUITools.CU_COLOR);
            if (mode != 4) g.drawLine((int)(i * scale * pic.sps.CTBSize), 0, (int)(i * scale * pic.sps.CTBSize), (int)(pic.sps.picHeightInLCU * pic.sps.CTBSize * scale)); // SCALING

            // Draw boundary indices (but not for the final boundary at picture's right edge)
            if (i < pic.sps.picWidthInLCU) { // NOT i==pic.sps.picWidthInLCU
                g.setColor(GUITools.INFORMATIVE_COLOR);
                String s = Util.f(i);
                Rectangle2D bounds = g.getFont().getStringBounds(s, fontRenderContext);
                g.drawString(s,
                        (int)(scale * (i * pic.sps.CTBSize + pic.sps.CTBSize / 2) - bounds.getWidth() / 2),
                        0 - 5);
            }
        }

        // Horizontal grid lines & texts
        for (int i = 0; i <= pic.sps.picHeightInLCU; i++) {
            g.setColor(GUITools.CU_COLOR);
            if (mode != 4) g.drawLine(0, (int)(i * scale * pic.sps.CTBSize), (int)(pic.sps.picWidthInLCU * pic.sps.CTBSize * scale), (int)(i * scale * pic.sps.CTBSize)); // SCALING

            // Draw boundary indices (but not for the final boundary at picture's bottom edge)
            if (i < pic.sps.picHeightInLCU) { // NOT i==pic.sps.picHeightInLCU
                g.setColor(GUITools.INFORMATIVE_COLOR);
                String s = Util.f(i);
                Rectangle2D bounds = g.getFont().getStringBounds(s, fontRenderContext);
                g.drawString(s,
                        (int)(0 - bounds.getWidth() - 5),
                        (int)(scale * (i * pic.sps.CTBSize + pic.sps.CTBSize / 2) + bounds.getHeight() / 2));
            }
        }
    }

    /**
     * The rectangle spans the luma picture size, while the CTB grid spans whole CTBs and can reach
     * past it.
     */
    private void drawPictureBoundary(Graphics2D g) {
        // Draw picture boundary
        g.setStroke(HEAVY);
        g.setColor(GUITools.PIC_COLOR);
        g.drawRect(0, 0,
                (int)(scale * pic.sps.pic_width_in_luma_samples),
                (int)(scale * pic.sps.pic_height_in_luma_samples)); // SCALING
    }

    /**
     * The selection is drawn with a heavy stroke and the hover with a thin one in its own colour.
     * Both go through drawCUSelectionBox, which ignores null.
     */
    private void drawCurrentCU(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw selected (clicked) CU
        g.setColor(GUITools.SELECTION_COLOR);
        g.setStroke(HEAVY);
        drawCUSelectionBox(g, selectedCU);

        // Draw moused over CU
        g.setStroke(NORMAL);
        g.setColor(GUITools.CU_MOUSEOVER_COLOR);
        drawCUSelectionBox(g, mouseOverCU);
    }

    /**
     * No colour is set before the hover box, so it reuses the TU selection colour with a thinner
     * stroke; drawCurrentPU below does the same.
     */
    private void drawCurrentTU(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw selected (clicked) TU
        g.setColor(GUITools.TU_SELECTION_COLOR);
        g.setStroke(HEAVY);
        drawTUSelectionBox(g, selectedTU);

        // Draw moused over TU
        g.setStroke(NORMAL);
        drawTUSelectionBox(g, mouseOverTU);
    }

    private void drawCurrentPU(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw selected (clicked) PU
        g.setColor(GUITools.PU_SELECTION_COLOR);
        g.setStroke(HEAVY);
        drawPUSelectionBox(g, selectedPU);

        // Draw moused over PU
        g.setStroke(NORMAL);
        drawPUSelectionBox(g, mouseOverPU);
    }

    /**
     * The rounded box lies 2 samples outside the CU on each side, while the TU and PU boxes below
     * use a 1-sample margin, so a CU box stays visible around a TU or PU box of the same block.
     */
    private void drawCUSelectionBox(Graphics2D g, CU cu) {
        if (cu == null) return;
        g.drawRoundRect(
                (int)((cu.pix_x1 - 2) * scale),
                (int)((cu.pix_y1 - 2) * scale),
                (int)(scale * (cu.size + 4)),
                (int)(scale * (cu.size + 4)),
                (int)(2 * scale),
                (int)(2 * scale)); // SCALING
    }

    private void drawTUSelectionBox(Graphics2D g, TU tu) {
        if (tu == null) return;
        g.drawRoundRect(
                (int)((tu.pix_x1 - 1) * scale),
                (int)((tu.pix_y1 - 1) * scale),
                (int)(scale * (tu.size + 2)),
                (int)(scale * (tu.size + 2)),
                (int)(2 * scale),
                (int)(2 * scale)); // SCALING
    }

    private void drawPUSelectionBox(Graphics2D g, PU pu) {
        if (pu == null) return;
        g.drawRoundRect(
                (int)((pu.pix_x1 - 1) * scale),
                (int)((pu.pix_y1 - 1) * scale),
                (int)(scale * (pu.width + 2)),
                (int)(scale * (pu.height + 2)),
                (int)(2 * scale),
                (int)(2 * scale)); // SCALING
    }



    // ------------------ INTRA PREDICTION ------------------
    private void recurseIntraPredictions(Graphics2D g, PU pu) {
        // Walks the intra PU tree. Split PUs get guide lines, except in mode 8, and then recurse.
        // In mode 8 each leaf gets a single centre dot. Otherwise a leaf gets a direction arrow, a
        // luma mode label in its upper quarter and, when large enough, a chroma mode label in its
        // bottom-right corner.
        Rectangle2D bounds = null;
        FontRenderContext fontRenderContext = g.getFontRenderContext();

        if (pu == null) return;

        // Quadsplit this PU if applicable
        if (pu.isSplit) {
            // Guiding quadsplit lines, not drawn in mode 8
            if (mode != 8) {
                g.setColor(GUITools.PU_INTRA_COLOR);
                g.setStroke(pu.impliedSplit ? DASHED : NORMAL);
                g.drawLine(
                        (int)(scale * pu.pix_x1),
                        (int)(scale * (pu.pix_y1 + (pu.height >> 1))),
                        (int)(scale * (pu.pix_x1 + pu.width)),
                        (int)(scale * (pu.pix_y1 + (pu.height >> 1))));
                g.drawLine(
                        (int)(scale * (pu.pix_x1 + (pu.width >> 1))),
                        (int)(scale * pu.pix_y1),
                        (int)(scale * (pu.pix_x1 + (pu.width >> 1))),
                        (int)(scale * (pu.pix_y1 + pu.height)));
            }

            // Recurse into quadsplits
            recurseIntraPredictions(g, pu.subPUs[0]);
            recurseIntraPredictions(g, pu.subPUs[1]);
            recurseIntraPredictions(g, pu.subPUs[2]);
            recurseIntraPredictions(g, pu.subPUs[3]);
            return;
        }

        if (mode == 8) { // Only a dot in the center of each intra-predicted PU
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int x = (int)(scale * (pu.pix_x1 + (pu.width >> 1)));
            int y = (int)(scale * (pu.pix_y1 + (pu.height >> 1)));
            g.setColor(GUITools.PU_INTRA_COLOR);
            g.fillOval(x - 2, y - 2, 3, 3);
        } else { // This is intra-predicted
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Draw the prediction direction as an arrow
            g.setStroke(NORMAL);
            g.setColor(GUITools.PU_INTRA_DIRECTION_COLOR);
            // Only angular modes get an arrow, and only on blocks wide enough to show it
            if (pu.intra_luma_mode > 1 && pu.width * scale > 15) {
                // Line from (startX, startY) to (endX, endY)
                double tx = pu.width  - (pu.width  < 8 ? 1 : 2); // Makes lines nicely tileable
                double ty = pu.height - (pu.height < 8 ? 1 : 2);

                // Relative start position along each axis, derived from the angular mode
                double px = (Math.max(-8, pu.intra_luma_mode - 26)/16.0) + 0.5;
                double py = (Math.max(-8, 10 - pu.intra_luma_mode)/16.0) + 0.5;

                // The start offset is half a sample for blocks under 8 and one sample otherwise,
                // matching the shorter spans tx and ty. For example, an 8-wide PU spans 6 samples
                // starting 1 sample in, from 1 to 7, which is symmetric about its centre at 4.
                double compensationX = pu.width  < 8 ? 0.5 : 1;
                double compensationY = pu.height < 8 ? 0.5 : 1;
                double startX = pu.pix_x1 + compensationX + tx * px;
                double startY = pu.pix_y1 + compensationY + ty * py;
                double endX   = pu.pix_x1 + compensationX + tx * (1 - px);
                double endY   = pu.pix_y1 + compensationY + ty * (1 - py);
                // The arrowhead grows with scale but is capped at 15 pixels.
                GUITools.drawArrow(g,
                        (int)(scale * startX), (int)(scale * startY),
                        (int)(scale * endX), (int)(scale * endY), Math.min((int)(scale * 1), 15),
                        false);
            }

            g.setColor(GUITools.PU_INTRA_COLOR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Luma mode label, centered horizontally in the upper part of the PU
            int cx = (int)(scale * (pu.pix_x1 + (pu.width >> 1)));
            int y = (int)(scale * (pu.pix_y1 + (pu.height >> 2)));

            String s = null;
            String shortS = Util.f(pu.intra_luma_mode);
            String longS  = shortS + ":" + pu.intraLumaModeName();

            // The long form adds the mode name. If neither form fits within the PU width with 4
            // pixels to spare, no label is drawn.
            if ((bounds = g.getFont().getStringBounds(longS, fontRenderContext)).getWidth() + 4 <= scale * pu.width) {
                s = longS;
            } else if ((bounds = g.getFont().getStringBounds(shortS, fontRenderContext)).getWidth() + 4 <= scale * pu.width) {
                s = shortS;
            }

            if (s != null) {
                g.drawString(s,
                        (int)(cx - (bounds.getWidth() / 2 - 2)),
                        (int)(y  + (bounds.getHeight() / 2)));
            }

            // Chroma mode label in the bottom right corner
            if (pu.isSplit ? pu.width == 8 : pu.width >= 8) {
                // pu is a leaf here, so the test reduces to a width of at least 8, and chroma
                // labels only appear on PUs that wide.
                g.setColor(GUITools.PU_INTRA_DARKER_COLOR);
                int x = (int)(scale * (pu.pix_x1 + pu.width));
                y   = (int)(scale * (pu.pix_y1 + pu.height));

                s = null;
                shortS = "" + pu.intra_chroma_mode;
                longS  = shortS + ":" + pu.intraChromaModeName();
                String extraLongS = "Chroma " + longS;

                // With intraChromaDM set, every form gets a (DM) suffix before the width tests.
                if (pu.intraChromaDM) {
                    shortS = shortS + " (DM)";
                     longS =  longS + " (DM)";
                     extraLongS =  extraLongS + " (DM)";
                }

                if ((bounds = g.getFont().getStringBounds(extraLongS, fontRenderContext)).getWidth() <= scale * pu.width - 5) {
                    s = extraLongS;
                } else if ((bounds = g.getFont().getStringBounds(longS, fontRenderContext)).getWidth() <= scale * pu.width - 5) {
                    s = longS;
                } else if ((bounds = g.getFont().getStringBounds(shortS, fontRenderContext)).getWidth() <= scale * pu.width - 5) {
                    s = shortS;
                }

                // Besides fitting the width, the label needs the PU to be more than three text
                // heights tall. It is right-aligned 5 pixels from the PU's right edge and sits 5
                // pixels above its bottom.
                if (s != null && bounds.getHeight() * 3 < pu.height * scale) { // Ensure label isn't too tall
                    x = (int)(x - (bounds.getWidth() + 5));
                    y = y - 5;
                    g.drawString(s, x, y);
                }
            }
        }
    }



    // ------------------ ALL PREDICTIONS ------------------
    private void recursePredictions (Graphics2D g, CU cu) {
        // Walks the CU tree. PCM leaves get a PCM label, intra leaves pass their PU tree to
        // recurseIntraPredictions, and inter leaves pass it to recurseInterPredictions, after
        // which partition lines taken from partmode are drawn, except in mode 8.
        if (cu == null) return;

        // Quadsplit this CU if applicable
        if (cu.isSplit) {
            recursePredictions(g, cu.subCUs[0]);
            recursePredictions(g, cu.subCUs[1]);
            recursePredictions(g, cu.subCUs[2]);
            recursePredictions(g, cu.subCUs[3]);
            return;
        } else if (cu.pcm_flag) {
            // Not much to show for PCM: just a note indicating that it's a PCM CU.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setColor(GUITools.INFORMATIVE_COLOR);
            FontRenderContext fontRenderContext = g.getFontRenderContext();

            String s = "PCM";
            Rectangle2D bounds = g.getFont().getStringBounds(s, fontRenderContext);
            if (bounds.getWidth() > scale * cu.size) {
                s = "P";
                bounds = g.getFont().getStringBounds(s, fontRenderContext);
            }
            if (bounds.getWidth() < scale * cu.size) {
                g.drawString(s,
                        (int)(scale * (cu.pix_x1 + (cu.size>>1)) - bounds.getWidth() / 2),
                        (int)(scale * (cu.pix_y1 + (cu.size>>1)) + bounds.getHeight() / 2));
            }
            return;
        } else if (cu.predmode == CU.PRED_INTRA) {
            // Draw Intra Predictions
            recurseIntraPredictions(g, cu.pu);
        } else { // INTER-predicted
            // Draw Inter Predictions
            recurseInterPredictions(g, cu.pu);

            if (mode != 8) {
                // Draw Partitioning Mode, but only if necessary
                g.setColor(GUITools.PU_INTER_COLOR);
                g.setStroke(NORMAL);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

                if (cu.partmode == 1 || cu.partmode == 3) { // Horizontal partitioning line at half height
                    g.drawLine(
                            (int)(scale * cu.pix_x1),
                            (int)(scale * (cu.pix_y1 + (cu.size>>1))),
                            (int)(scale * (cu.pix_x1 + cu.size)),
                            (int)(scale * (cu.pix_y1 + (cu.size>>1))));
                }
                if (cu.partmode == 2 || cu.partmode == 3) { // Vertical partitioning line at half width
                    g.drawLine(
                            (int)(scale * (cu.pix_x1 + (cu.size>>1))),
                            (int)(scale * cu.pix_y1),
                            (int)(scale * (cu.pix_x1 + (cu.size>>1))),
                            (int)(scale * (cu.pix_y1 + cu.size)));
                }
                if (cu.partmode == 5) { // Horizontal line at three quarters height
                    g.drawLine(
                            (int)(scale * cu.pix_x1),
                            (int)(scale * (cu.pix_y1 + (cu.size>>1) + (cu.size>>2))),
                            (int)(scale * (cu.pix_x1 + cu.size)),
                            (int)(scale * (cu.pix_y1 + (cu.size>>1) + (cu.size>>2))));
                }
                if (cu.partmode == 4) { // Horizontal line at a quarter height
                    g.drawLine(
                            (int)(scale * cu.pix_x1),
                            (int)(scale * (cu.pix_y1 + (cu.size>>2))),
                            (int)(scale * (cu.pix_x1 + cu.size)),
                            (int)(scale * (cu.pix_y1 + (cu.size>>2))));
                }
                if (cu.partmode == 7) { // Vertical line at three quarters width
                    g.drawLine(
                            (int)(scale * (cu.pix_x1 + (cu.size>>1) + (cu.size>>2))),
                            (int)(scale * cu.pix_y1),
                            (int)(scale * (cu.pix_x1 + (cu.size>>1) + (cu.size>>2))),
                            (int)(scale * (cu.pix_y1 + cu.size)));
                }
                if (cu.partmode == 6) { // Vertical line at a quarter width
                    g.drawLine(
                            (int)(scale * (cu.pix_x1 + (cu.size>>2))),
                            (int)(scale * cu.pix_y1),
                            (int)(scale * (cu.pix_x1 + (cu.size>>2))),
                            (int)(scale * (cu.pix_y1 + cu.size)));
                }
            }
        }
    }
	
	/******************************************************************************
	 * Methods
	 *****************************************************************************/

	private void recurseInterPredictions(Graphics2D d, PU pu) {
		// Draws each leaf inter PU. In mode 8 a centre dot appears when every present motion
		// vector is within 4 units in each direction. Then each non-zero vector gets an arrow, or
		// a plain line in mode 8. Outside mode 8 the Skip, Merge or AMVP label and the vector
		// texts are added. Split PUs recurse into all their children.
		if (pu==null) return;
		
		if (pu.isSplit) {
			for(PU subPU : pu.subPUs) recurseInterPredictions(d, subPU);
		} else {
			d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// A list only counts as small if its vector exists, and for uni-prediction the list
			// that exists decides. Bi-predicted dots are split into an upper L0 half and a lower
			// L1 half.
			boolean l0small = pu.listMVs[0] != null && Math.abs(pu.listMVs[0].x)<=4 && Math.abs(pu.listMVs[0].y)<=4;
			boolean l1small = pu.listMVs[1] != null && Math.abs(pu.listMVs[1].x)<=4 && Math.abs(pu.listMVs[1].y)<=4;
			if (mode==8 && (pu.bidir ? (l0small && l1small) : (pu.listMVs[0] != null ? l0small : l1small))) {
				d.setColor(GUITools.PU_INTER_COLOR);
				int x = (int)(scale*(pu.pix_x1 + (pu.width>>1)));
				int y = (int)(scale*(pu.pix_y1 + (pu.height>>1)));
				if (pu.bidir) {
					d.setColor(GUITools.PU_L0_MV_COLOR);
				    d.fillArc(x-2, y-2, 3, 3, 0, 180);
					d.setColor(GUITools.PU_L1_MV_COLOR);
				    d.fillArc(x-2, y-2, 3, 3, 180, 180);
				} else {
					d.setColor(pu.listMVs[1]==null ? GUITools.PU_L0_MV_COLOR : GUITools.PU_L1_MV_COLOR);
				    d.fillOval(x-2, y-2, 3, 3);
				}
			}
					
			if (pu.listMVs[0] != null && (pu.listMVs[0].x != 0 || pu.listMVs[0].y != 0)) {
				// Vectors are in quarter samples, so the end point adds x/4 and y/4 to the PU
				// centre; a vector of (10, -6) ends 2.5 samples right and 1.5 up. In mode 8 the
				// line is dashed when the reference index is not 0. The selected PU's vectors use
				// the selection colour.
				d.setStroke(mode==8 ? (pu.listMVs[0].refIdx!=0 ? DASHED : NORMAL) : MV_STROKE);
				d.setColor(pu==selectedPU ? GUITools.PU_SELECTION_COLOR : GUITools.PU_L0_MV_COLOR);
				int x = (int)(scale*(pu.pix_x1 + pu.width/2));
				int y = (int)(scale*(pu.pix_y1 + pu.height/2));
				int ax = (int)(scale*(pu.pix_x1 + pu.width/2 + pu.listMVs[0].x/4f));
				int ay = (int)(scale*(pu.pix_y1 + pu.height/2 + pu.listMVs[0].y/4f));
				if (mode==8) {
					d.drawLine(x, y, ax, ay);
				} else {
					GUITools.drawArrow(d, x, y, ax, ay, 8, false);
				}
			}

			if (pu.listMVs[1] != null && (pu.listMVs[1].x != 0 || pu.listMVs[1].y != 0)) {
				d.setStroke(mode==8 ? (pu.listMVs[1].refIdx!=0 ? DASHED : NORMAL) : MV_STROKE);
				d.setColor(pu==selectedPU ? GUITools.PU_SELECTION_COLOR : GUITools.PU_L1_MV_COLOR);
				int x = (int)(scale*(pu.pix_x1 + pu.width/2));
				int y = (int)(scale*(pu.pix_y1 + pu.height/2));
				int ax = (int)(scale*(pu.pix_x1 + pu.width/2 + pu.listMVs[1].x/4f));
				int ay = (int)(scale*(pu.pix_y1 + pu.height/2 + pu.listMVs[1].y/4f));
				if (mode==8) {
					d.drawLine(x, y, ax, ay);
				} else {
					GUITools.drawArrow(d, x, y, ax, ay, 8, false);
				}
			}
			
			if (mode != 8) {
				d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				d.setStroke(NORMAL);
				String text = "", small = "";
				Rectangle2D bounds;
				FontRenderContext context = d.getFontRenderContext();
				d.setColor(GUITools.PU_INTER_COLOR);
				// Skip takes precedence over merge, and everything else is labelled AMVP. The
				// one-letter form replaces a label wider than the PU and is drawn even if it still
				// does not fit.
				if (pu.skipped) {
					text = "Skip"; small = "S";
				} else {
					if (pu.mergeFlag) {
						text = "Merge"; small = "M";
					} else {
						text = "AMVP"; small = "A";
					}
				}
				bounds = d.getFont().getStringBounds(text, context);
				if (bounds.getWidth() > scale*pu.width) {
					text = small;
					bounds = d.getFont().getStringBounds(text, context);
				}
				d.drawString(text, (int)(scale*(pu.pix_x1+(pu.width>>1)) - bounds.getWidth()/2d), (int)(scale*(pu.pix_y1+(pu.height>>2)) + bounds.getHeight() - 2d));
				if (pu.listMVs[0] != null) {
					d.setColor(GUITools.PU_L0_MV_COLOR);
					// The vector text reads x,y=>refIdx. It falls back to ... when too wide and is
					// left out if even that does not fit. The L0 text sits one text height above
					// the L1 text at the PU's bottom-left.
					text = Util.f16(pu.listMVs[0].x) + "," + Util.f16(pu.listMVs[0].y) + "=>" + Util.f(pu.listMVs[0].refIdx);
					bounds = d.getFont().getStringBounds(text, context);
					if (bounds.getWidth() > scale*pu.width) {
						text = "...";
						bounds = d.getFont().getStringBounds(text, context);
					}
					if (bounds.getWidth() <= scale*pu.width)
						d.drawString(text, (int)(scale*pu.pix_x1 + 4d), (int)(scale*(pu.pix_y1+pu.height) - bounds.getHeight() - 4d));
				}
				if (pu.listMVs[1] != null) {
					d.setColor(GUITools.PU_L1_MV_COLOR);
					text = Util.f16(pu.listMVs[1].x) + "," + Util.f16(pu.listMVs[1].y) + "=>" + Util.f(pu.listMVs[1].refIdx);
					bounds = d.getFont().getStringBounds(text, context);
					if (bounds.getWidth() > scale*pu.width) {
						text = "...";
						bounds = d.getFont().getStringBounds(text, context);
					}
					if (bounds.getWidth() <= scale*pu.width)
						d.drawString(text, (int)(scale*pu.pix_x1 + 4d), (int)(scale*(pu.pix_y1+pu.height) - 4d));
				}
			}
		}
	}
	
	/**
	 * Calls recursePredictions for every CTB that overlaps the visible area, using the same
	 * visibility test as drawQuadTree.
	 */
	private void drawPredictions(Graphics2D d) {
		d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		d.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		for(int i=0; i<pic.sps.picWidthInLCU; i++)
			for(int j=0; j<pic.sps.picHeightInLCU; j++)
				if (pic.cugrid[i][j] != null)
					if (offsetX + pic.cugrid[i][j].pix_x2*scale >= 0  && offsetY + pic.cugrid[i][j].pix_y2*scale >= 0)
						if (offsetX + pic.cugrid[i][j].pix_x1*scale <= getWidth() && offsetY + pic.cugrid[i][j].pix_y1*scale <= getHeight())
							recursePredictions(d, pic.cugrid[i][j]);
	}
	
	/**
	 * Hatches skipped leaf CUs, and pictures whose type is 2 are left unshaded. draw only calls
	 * this when the picture itself is hidden, so the hatching shows over the pixel lines.
	 */
	private void shadeInter(Graphics2D d) {
		if (pic.type==2) return;
		d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		for(int i=0; i<pic.sps.picWidthInLCU; i++)
			for(int j=0; j<pic.sps.picHeightInLCU; j++)
				if (pic.cugrid[i][j] != null)
					if (offsetX + pic.cugrid[i][j].pix_x2*scale >= 0  && offsetY + pic.cugrid[i][j].pix_y2*scale >= 0)
						if (offsetX + pic.cugrid[i][j].pix_x1*scale <= getWidth() && offsetY + pic.cugrid[i][j].pix_y1*scale <= getHeight())
							recurseShadeInter(d, pic.cugrid[i][j]);
	}
	
	private void recurseShadeInter(Graphics2D d, CU cu) {
		if (cu==null) return;
		if (cu.isSplit) {
			recurseShadeInter(d, cu.subCUs[0]);
			recurseShadeInter(d, cu.subCUs[1]);
			recurseShadeInter(d, cu.subCUs[2]);
			recurseShadeInter(d, cu.subCUs[3]);
		} else {
			if (cu.predmode==CU.PRED_SKIP) {
				d.setPaint(DASHED_PU_FILL);
				d.fillRect((int)(scale*cu.pix_x1), (int)(scale*cu.pix_y1), (int)(scale*cu.size), (int)(scale*cu.size));
			}
		}
	}
	
	/**
	 * Draws one plane of the intra prediction detail: reference rows above and reference columns
	 * to the left, each twice the block size long, the top-left corner sample, and the block's
	 * predicted values. Luma shows three reference rows (filtered, padded, initial) and chroma two
	 * (padded, initial), because the switch index is offset by one for chroma. Each row sits 1.5
	 * samples further out than the one before. Negative references are drawn as X in the
	 * unavailable colour.
	 */
	private void drawIntraPredictionDetailsOneComponent(Graphics2D d, PU pu, boolean split, int coord) {
		boolean luma = component == 0;
		
		String text = null, small = ".";
		Rectangle2D bounds = null;
		FontRenderContext context = d.getFontRenderContext();
		d.setColor(GUITools.PU_INTRA_DARKER_COLOR);
		d.setStroke(NORMAL);
		d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// The local ox and oy are the selected PU's position and hide the layout fields, which are
		// reached through this.ox and this.oy. In the split case the parent supplies the size and
		// the predicted samples, while the drawing origin stays at the selected PU.
		int ox = pu.pix_x1, oy = pu.pix_y1;
		if (split) pu=pu.parent;
		// In the split case coord, the PU's index in its parent, picks which quarter of the parent
		// block is highlighted: 1 and 3 take the right half, and 2 and 3 the lower half.
		int width = luma ? pu.width : pu.width_uv;
		int height = luma ? pu.height : pu.height_uv;
		// Bounds of the selected quarter inside the parent PU when split
		int x1 = (split && (coord==1 || coord==3)) ? (width>>1) : 0;
		int x2 = (split && (coord==0 || coord==2)) ? (width>>1) : width;
		int y1 = (split && (coord==2 || coord==3)) ? (width>>1) : 0;
		int y2 = (split && (coord==0 || coord==1)) ? (width>>1) : height;
		int nb = luma ? 3 : 2;
		
		int bitdepth = pic.sps.getBitDepth(component);
		d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
		
		// Grid lines are drawn only strictly inside the highlighted range, with every fourth line
		// in the brighter colour; the reference cells use the same colour cycle.
		for(int i=0; i<width<<1; i++) {
			if (i > x1 && i < x2) {
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy+y1)), (int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy+y2)-1d));
			}
			for(int k=0; k<nb; k++) {
				int v = Integer.MAX_VALUE;
				switch(k + (luma ? 0 : 1)) {
				case 0:
					v = PU.pred_intra_top_filtered[component][i];
					break;
				case 1:
					v = PU.pred_intra_top_padded[component][i];
					break;
				case 2:
					v = PU.pred_intra_top_initial[component][i];
					break;
				}
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy-1.5-1.5*k)), (int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy-0.5-1.5*k)-1d));
				
				text = null;
				// A value is printed only if it fits inside one scaled sample cell in both
				// directions. Otherwise a dot is printed if it fits, and otherwise nothing. The
				// other intra cells use the same rule.
				String value = v < 0 ? "X" : Util.fbd(v, bitdepth), dot = ".";
				bounds = d.getFont().getStringBounds(value, context);
				if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
				else {
					bounds = d.getFont().getStringBounds(dot, context);
					if (bounds.getWidth() <= scale) text = dot;
				}
				d.setColor(v < 0 ? GUITools.INTRA_UNAVAILABLE_COLOR : GUITools.PU_INTRA_COLOR);
				if (text != null) {
					d.drawString(text,
							(int)(scale*(ox+this.ox+i) + (scale-bounds.getWidth())/2f),
							(int)(scale*(oy+this.oy-1.5-1.5*k) + (scale+bounds.getHeight())/2f - 2d));
				}
			}
		}
		
		for(int i=0; i<height<<1; i++) {
			if (i > y1 && i < y2) {
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox+x1)), (int)(scale*(oy+this.oy+i)), (int)(scale*(ox+this.ox+x2)-1d), (int)(scale*(oy+this.oy+i)));
			}
			for(int k=0; k<nb; k++) {
				int v = Integer.MAX_VALUE;
				switch(k + (luma ? 0 : 1)) {
				case 0:
					v = PU.pred_intra_left_filtered[component][i];
					break;
				case 1:
					v = PU.pred_intra_left_padded[component][i];
					break;
				case 2:
					v = PU.pred_intra_left_initial[component][i];
					break;
				}
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox-1.5-1.5*k)), (int)(scale*(oy+this.oy+i)), (int)(scale*(ox+this.ox-0.5-1.5*k)-1d), (int)(scale*(oy+this.oy+i)));
				
				text = null;
				String value = (v < 0 ? "X" : ""+Util.fbd(v, bitdepth));
				bounds = d.getFont().getStringBounds(value, context);
				if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
				else {
					bounds = d.getFont().getStringBounds(small, context);
					if (bounds.getWidth() <= scale) text = small;
				}
				d.setColor(v < 0 ? GUITools.INTRA_UNAVAILABLE_COLOR : GUITools.PU_INTRA_COLOR);
				if (text != null) {
					d.drawString(text,
							(int)(scale*(ox+this.ox-1.5-1.5*k) + (scale-bounds.getWidth())/2f),
							(int)(scale*(oy+this.oy+i) + (scale+bounds.getHeight())/2f - 2d));
				}
			}
		}
		  
		// The whole block is outlined thinly when split, and the highlighted quarter then gets the
		// medium stroke.
		d.setColor(GUITools.PU_INTRA_COLOR);
		d.setStroke(split ? NORMAL : MEDIUM);
		d.drawRect((int)(scale*(ox+this.ox)), (int)(scale*(oy+this.oy)), (int)(scale*width), (int)(scale*height));
		d.setStroke(MEDIUM);
		if (split) d.drawRect((int)(scale*(ox+this.ox+x1)), (int)(scale*(oy+this.oy+y1)), (int)(scale*(width>>1)), (int)(scale*(height>>1)));
		for(int k=0; k<nb; k++) {
			int v = Integer.MAX_VALUE;
			switch(k + (luma ? 0 : 1)) {
			case 0:
				v = PU.pred_intra_topleft_filtered[component];
				break;
			case 1:
				v = PU.pred_intra_topleft_padded[component];
				break;
			case 2:
				v = PU.pred_intra_topleft_initial[component];
				break;
			}

			text = null;
			String value = v < 0 ? "X" : Util.fbd(v, bitdepth), dot = ".";
			bounds = d.getFont().getStringBounds(value, context);
			if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
			else {
				bounds = d.getFont().getStringBounds(dot, context);
				if (bounds.getWidth() <= scale) text = dot;
			}
			d.setColor(v < 0 ? GUITools.INTRA_UNAVAILABLE_COLOR : GUITools.PU_INTRA_COLOR);
			if (text != null) {
				d.drawString(text,
						(int)(scale*(ox+this.ox-1.5-1.5*k) + (scale-bounds.getWidth())/2f),
						(int)(scale*(oy+this.oy-1.5-1.5*k) + (scale+bounds.getHeight())/2f - 2d));
			}
			d.setColor(GUITools.PU_INTRA_COLOR);
			// Each reference row and column gets an outline one cell deep and twice the block
			// long, plus a single corner cell.
			d.drawRect((int)(scale*(ox+this.ox-1.5-1.5*k)), (int)(scale*(oy+this.oy)), (int)(scale*1d), (int)(scale*(height<<1)));
			d.drawRect((int)(scale*(ox+this.ox)), (int)(scale*(oy+this.oy-1.5-1.5*k)), (int)(scale*(width<<1)), (int)(scale*1d));
			d.drawRect((int)(scale*(ox+this.ox-1.5-1.5*k)), (int)(scale*(oy+this.oy-1.5-1.5*k)), (int)(scale*1d), (int)(scale*1d));
		}

		for(int i=0; i<width; i++) {
			for(int j=0; j<height; j++) {
				if (i >= x1 && i < x2 && j >= y1 && j < y2) d.setColor(GUITools.PU_INTRA_COLOR);
				else d.setColor(GUITools.PU_INTRA_DARKER_COLOR);
				text = null;
				// Predicted samples come from the picture's prediction plane at the block
				// position, with the position halved for chroma.
				String value = Util.fbd(pic.pred[component][(luma ? pu.pix_y1 : pu.pix_y1>>1) + j][(luma ? pu.pix_x1 : pu.pix_x1>>1) + i], bitdepth), dot = ".";
				bounds = d.getFont().getStringBounds(value, context);
				if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
				else {
					bounds = d.getFont().getStringBounds(dot, context);
					if (bounds.getWidth() <= scale) text = dot;
				}
				if (text != null) {
					d.drawString(text,
							(int)(scale*(ox+this.ox+i) + (scale-bounds.getWidth())/2f),
							(int)(scale*(oy+this.oy+j) + (scale+bounds.getHeight())/2f - 2));
				}
			}
		}
	}
	
	/**
	 * Lays out the three planes of the selected PU through ox, oy and component, then adds
	 * legends. For intra, luma sits at the PU, Cb 5 samples right and 5 down, and Cr a further
	 * max(4, chroma width) + 5 right and 5 down. For inter, Cb sits one sample right of luma and
	 * half a sample up, Cr below Cb, followed by the pixel box, the hover box and the candidate
	 * list under the PU. If the predictions are incomplete, only an error note is drawn.
	 */
	private void drawPredictionDetails(Graphics2D g) {
		if (!selectedPU.predictionsComplete) {
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.drawString("Decode error - no intra predictions available.",  (int) (scale*ox),  (int) (scale*oy));return;
		}
		
		FontRenderContext frc=g.getFontRenderContext();
			
		if (selectedPU.intra) {
			// A 4-wide PU takes its chroma prediction from its parent, so the chroma helpers are
			// called in split mode with the PU's index in the parent.
			boolean chroma_in_parent=selectedPU.width==4;
			ox=oy=0;
			
			//LUMA
			component=0;
			drawIntraPredictionDetailsOneComponent(g, selectedPU, false, -1);
			
			//legend
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			String s="Luma intra predictions";
			Rectangle2D r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+selectedPU.height+oy)+r.getHeight()));

			s=selectedPU.intra_luma_mode+":"+selectedPU.intraLumaModeName();
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+selectedPU.height+oy)+2*r.getHeight()));
			if (selectedPU.strong_intra_smoothing) {
				s="Strong smoothing applied";
				r=g.getFont().getStringBounds(s, frc);
				g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+selectedPU.height+oy)+3*r.getHeight()));				
			}
			
			//CHROMA CB
			ox+=selectedPU.width+5;oy+=5;
			component=1;
			drawIntraPredictionDetailsOneComponent(g, selectedPU, chroma_in_parent, selectedPU.index_in_parent);
			
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			s="Chroma Cb intra predictions";
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+r.getHeight()));
			if (chroma_in_parent)
				s=selectedPU.parent.intra_chroma_mode+":"+selectedPU.parent.intraChromaModeName();
			else
				s=selectedPU.intra_chroma_mode+":"+selectedPU.intraChromaModeName();
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+2*r.getHeight()));
			
			
			//CHROMA CR
			ox+=Math.max(4, selectedPU.width_uv)+5;oy+=5;
			component=2;
			drawIntraPredictionDetailsOneComponent(g, selectedPU, chroma_in_parent, selectedPU.index_in_parent);
			
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			s="Chroma Cr intra predictions";
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+r.getHeight()));
			if (chroma_in_parent)
				s=selectedPU.parent.intra_chroma_mode+":"+selectedPU.parent.intraChromaModeName();
			else
				s=selectedPU.intra_chroma_mode+":"+selectedPU.intraChromaModeName();
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+2*r.getHeight()));				
			
		} else {
			
			ox=oy=0;
			//LUMA
			component=0;
			drawInterPredictionDetailsOneComponent(g, selectedPU);
			
			//legend
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.drawString("Luma inter prediction",  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+oy)-3));
			
			//CHROMA CB
			ox+=selectedPU.width+1;oy-=0.5;
			component=1;
			drawInterPredictionDetailsOneComponent(g, selectedPU);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.drawString("Chroma Cb inter prediction",  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+oy)-3));
			
			
			//CHROMA CR
			oy+=selectedPU.height_uv+1;
			component=2;
			drawInterPredictionDetailsOneComponent(g, selectedPU);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.drawString("Chroma Cr inter prediction",  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+oy)-3));
			
			
			if (detailPixelSelected)
				drawInterPredDetailsOnePixel(g, selectedPU);

			if (detailMouseOverAvail) {
				drawDetailSinglePixelBox(g);
			}
		
			//draw MV prediction list
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.setStroke(NORMAL);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.drawString("Motion vector prediction list:", (int) (scale*selectedPU.pix_x1), (int) (scale*(selectedPU.pix_y1+selectedPU.height+1)+15));
			// These integer ox and oy are pixel positions for the candidate list and hide the
			// sample-unit layout fields for the rest of this branch.
			int ox=(int) (scale*selectedPU.pix_x1+10);
			int oy=(int) (scale*(selectedPU.pix_y1+selectedPU.height+1)+40);
			
			if (selectedPU.mergeFlag) {
				// Merge candidates become a table with columns for index, type, L0 text and L1
				// text. Each column starts 20 pixels after the widest entry of the column before
				// it, so the first column starts at 20 and is drawn 10 pixels left of that.
				String[][] t=new String[selectedPU.mergeList.size()][4];
				int[] wd=new int[]{0,0,0,0};
				for (int i=0;i<selectedPU.mergeList.size();i++) {
					t[i][0]=""+i+".";
					MVPred[] mvp=selectedPU.mergeList.get(i);
					// The type text comes from the L0 candidate, or from the L1 candidate when L0
					// is empty.
					MVPred mvp_txt=mvp[0]==null?mvp[1]:mvp[0];
					t[i][1]=mvp_txt.getTypeText();
					for (int j=0;j<2;j++) {
						t[i][2+j]=mvp[j]==null?"":Util.f16(mvp[j].x)+","+Util.f16(mvp[j].y)+" refIdx="+Util.f(mvp[j].refIdx);
						if (mvp[j]!=null && mvp[j].scaled) t[i][2+j]+=" scaled from "+Util.f16(mvp[j].unscaledX)+","+Util.f16(mvp[j].unscaledY)+" dsf="+Util.f16(mvp[j].dsf);
						else if (mvp[j]!=null && mvp[j].isLongTerm) t[i][2+j]+=" (long term)";
					}
					for (int j=0;j<3;j++) {
						Rectangle2D r=g.getFont().getStringBounds(t[i][j], frc);
						if (r.getWidth()>wd[j+1]) wd[j+1]=(int) r.getWidth();
					}
				}
				int x=0;
				for (int j=0;j<4;j++) {
					int y=0;x+=wd[j]+20;
					for (int i=0;i<selectedPU.mergeList.size();i++) {
						if (j==2)
							g.setColor(GUITools.PU_L0_MV_COLOR);
						else if (j==3)
							g.setColor(GUITools.PU_L1_MV_COLOR);
						else
							g.setColor(GUITools.INFORMATIVE_COLOR);
						g.drawString(t[i][j], ox+x-10, oy+y);
						// An arrow left of the index marks the merge candidate the PU used.
						if (j==0 && i==selectedPU.mergeIdx)
							GUITools.drawArrow(g, ox-30, oy+y-7,ox-5, oy+y-7,  9, true);
						y+=20;
					}
				}
			} else {
				// For AMVP, each list in use shows its two candidates and a third row with the
				// coded delta and the final vector. An arrow marks the candidate chosen by
				// amvpIdx. Rows are 20 pixels apart and continue from one list to the next.
				int y=0;
				for (int k=0;k<2;k++) {
					if (selectedPU.listMVs[k]==null) continue;
					g.setColor(k==0?GUITools.PU_L0_MV_COLOR:GUITools.PU_L1_MV_COLOR);
					String[][] t=new String[2][2];int wd=0;
					for (int i=0;i<2;i++) {
						MVPred mvp=selectedPU.amvpPreds[k][i];
						t[i][0]=""+i+".";
						t[i][1]=mvp==null?""
								:mvp.getTypeText()+" "+Util.f16(mvp.x)+","+Util.f16(mvp.y)+" refIdx="+Util.f(mvp.refIdx);
						if (mvp!=null && mvp.scaled) t[i][1]+=" scaled from "+Util.f16(mvp.unscaledX)+","+Util.f16(mvp.unscaledY)+" dsf="+Util.f16(mvp.dsf);
						else if (mvp!=null && mvp.isLongTerm) t[i][1]+=" (long term)";
						Rectangle2D r=g.getFont().getStringBounds(t[i][0], frc);
						if (r.getWidth()>wd) wd=(int) (r.getWidth());
					}
					wd+=15;
					for (int i=0;i<3;i++) {
						if (i==2)
							g.drawString("MV Delta = "+Util.f16(selectedPU.listMVs[k].dx)+","+Util.f16(selectedPU.listMVs[k].dy)+" and final MV = "+Util.f16(selectedPU.listMVs[k].x)+","+Util.f16(selectedPU.listMVs[k].y),ox,oy+y);
						else {
							for (int j=0;j<2;j++)
								g.drawString(t[i][j], ox+j*wd, oy+y);
							if (selectedPU.listMVs[k].amvpIdx==i)	
								GUITools.drawArrow(g, ox-30, oy-7+y,ox-5, oy-7+y,  9, true);
						}
						y+=20;
					}
				}
			}
		}
	}
	
	/**
	 * Draws a box above the selected pixel. Inside it, the reference samples of each list in use
	 * sit side by side (8x8 for luma, 4x4 for chroma), with each list's filtered value under its
	 * grid and an arrow down to the pixel. The final prediction value is printed on the pixel
	 * itself.
	 */
	private void drawInterPredDetailsOnePixel(Graphics2D g,PU pu) {
		double ox=detailX,oy=detailY;
		int c=detailC>0?1:0;
		// rx and ry are the pixel's offset inside the PU in plane samples; they index the per-PU
		// source and filtered arrays.
		int rx=detailX-(c>0?(pu.pix_x1>>1):pu.pix_x1);
		int ry=detailY-(c>0?(pu.pix_y1>>1):pu.pix_y1);
		int px=c>0?4:8;
		int bit_depth=pic.sps.getBitDepth(detailC);
		// Chroma pixels are moved into the panels laid out by drawPredictionDetails: relative to
		// the chroma PU origin, then placed from the luma PU origin one PU width plus a sample to
		// the right and half a sample up, with Cr a further half PU height plus one sample down.
		// For example, Cb pixel (20, 12) of a 16x16 PU at (32, 16) lands at (4 + 32 + 17, 4 + 16 -
		// 0.5) = (53, 19.5).
		if (c>0) {
			ox-=(pu.pix_x1>>1);oy-=(pu.pix_y1>>1);
			ox+=pu.pix_x1;oy+=pu.pix_y1;
			ox+=pu.width+1;oy-=0.5;					
			if (detailC==2) oy+=pu.height/2+1;
		}
				
		g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(GUITools.DETAILS_BOX_COLOR);
		g.setStroke(NORMAL);
		// The box covers two px-by-px grids with a one-sample gap between them, plus 3 sample rows
		// between the grids and the pixel for the filtered values and arrows.
		g.fillRect((int) (scale*(ox-px)),  (int) (scale*(oy-px-3)), (int) (scale*(2*px+1)), (int) (scale*(px+4)));
		g.setColor(GUITools.DETAILS_GRID_COLOR);
		for (int c1=0;c1<2;c1++) {
			for (int i=0;i<=px;i++) {
				g.drawLine((int) (scale*(ox-px+i+c1*(px+1))), (int) (scale*(oy-px-3)), (int) (scale*(ox-px+i+c1*(px+1))), (int) (scale*(oy-3)-1));
			}
			for (int i=0;i<=px;i++) {
				g.drawLine((int) (scale*(ox-px+c1*(px+1))), (int) (scale*(oy+i-px-3)), (int) (scale*(ox-px+c1*(px+1)+px)-1), (int) (scale*(oy+i-px-3)));
			}
		}
		g.setColor(GUITools.DETAILS_TEXT_COLOR);
		g.drawRect((int) (scale*(ox-px)),  (int) (scale*(oy-px-3)), (int) (scale*(2*px+1)), (int) (scale*(px+4)));
		FontRenderContext frc=g.getFontRenderContext();
		
		for (int c1=0;c1<2;c1++) {
			if (pu.listMVs[c1]==null) continue;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(c1==0?GUITools.PU_L0_MV_COLOR:GUITools.PU_L1_MV_COLOR);
			for (int i=0;i<px;i++)
				for (int j=0;j<px;j++) {
					// Source samples for list c1 are read from the PU class's static arrays, which
					// computeInterPredArrays filled when detail mode was entered.
					String s=Util.fbd(PU.pred_inter_src[detailC][c1][ry+j][rx+i],bit_depth);
					Rectangle2D r=g.getFont().getStringBounds(s, frc);
					if (r.getWidth()>=scale) {s=".";r=g.getFont().getStringBounds(s, frc);}
					g.drawString(s, (int) (scale*(ox+i-px+c1*(px+1))+(scale-r.getWidth())/2), (int) (scale*(oy+j-px-3)+(scale+r.getHeight())/2-2));
				}
			String s=Util.f16(PU.filtered_inter_preds[detailC][c1][ry][rx]);
			Rectangle2D r=g.getFont().getStringBounds(s, frc);
			g.drawString(s, (int) (scale*(ox-0.5-px/2+c1*(px+1))+(scale-r.getWidth())/2),  (int) (scale*(oy-3)+(scale+r.getHeight())/2-2));

			g.setColor(GUITools.DETAILS_TEXT_COLOR);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			GUITools.drawArrow(g,  (int) (scale*(ox-px/2+c1*px+0.5)),  (int) (scale*(oy-2.1)),  (int) (scale*(ox-1+c1*3)),  (int) (scale*(oy-1.3)),  (int) (scale*0.3), false);
		}
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(GUITools.DETAILS_TEXT_COLOR);
		
		// The final value is read from the picture's prediction plane at the selected plane
		// coordinates.
		String s=Util.fbd(pic.pred[detailC][detailY][detailX],bit_depth);
		Rectangle2D r=g.getFont().getStringBounds(s, frc);
		g.drawString(s, (int) (scale*ox+(scale-r.getWidth())/2), (int) (scale*oy+(scale+r.getHeight())/2-2));
	
		
		g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		s="Weighted prediction process";
		r=g.getFont().getStringBounds(s, frc);
		g.drawString(s, (int) (scale*ox+(scale-r.getWidth())/2), (int) (scale*(oy-1.5)+(scale+r.getHeight())/2-2));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		GUITools.drawArrow(g,  (int) (scale*(ox+0.5)),  (int) (scale*(oy-0.7)),  (int) (scale*(ox+0.5)),  (int) (scale*(oy+0.2)),  (int) (scale*0.3), false);
	}

	/**
	 * Draws one plane of the PU's predicted samples as a grid shifted by the layout fields. Every
	 * fourth line is brighter, and the values come from the picture's prediction plane, with
	 * positions halved for chroma.
	 */
	private void drawInterPredictionDetailsOneComponent(Graphics2D d,PU pu) {
		String s = null;
		Rectangle2D r;
			
		@SuppressWarnings("null")
		FontRenderContext ctx = d.getFontRenderContext();
			
		boolean l = (component==0);
		int swidth  = l?pu.width:pu.width_uv;
		int sheight = l?pu.height:pu.height_uv;
		int pix_x1  = pu.pix_x1;
		int pix_y1  = pu.pix_y1;
		d.setStroke(NORMAL);
		int dependentBitDepth = pic.sps.getBitDepth(component);
				
		for(int i=1;i<swidth;i++) {
			d.setColor(i%4==0?GUITools.PU_INTER_COLOR:GUITools.PU_INTER_DARKER_COLOR);
			d.drawLine((int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy)),
				(int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy+sheight)-1));
		}
		for(int i=1;i<sheight;i++) {
			d.setColor(i%4==0?GUITools.PU_INTER_COLOR:GUITools.PU_INTER_DARKER_COLOR);
			d.drawLine((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy+i)),
				(int)(scale*(pix_x1+ox+swidth)-1),(int)(scale*(pix_y1+oy+i)));
		}
		d.setColor(GUITools.PU_INTER_COLOR);
		d.setStroke(MEDIUM);
		d.drawRect((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy)),(int)(scale*swidth),(int)(scale*sheight));
		d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);

		int start_x = (l?pix_x1:(pix_x1>>1));
		int start_y = (l?pix_y1:(pix_y1>>1));
		for(int x=0;x<swidth;x++) for(int y=0;y<sheight;y++) {
			s = Util.fbd(pic.pred[component][start_y+y][start_x+x],dependentBitDepth);
			r = d.getFont().getStringBounds(s,ctx);
			if (r.getWidth()>scale || r.getHeight()>scale) {
				s = "."; r = d.getFont().getStringBounds(s,ctx);
			}
			d.drawString(s,(int)(scale*(pix_x1+ox+x)+(scale-r.getWidth())/2),(int)(scale*(pix_y1+oy+y)+(scale+r.getHeight())/2-2));
		}
	}
	
	/**
	 * Draws one plane of the selected CU as a grid of values chosen by mode and yuvMode. Mode 3
	 * shows the reconstruction and mode 5 the final samples. Mode 6 shows the final samples with
	 * yuvMode 0, the debug source with yuvMode 1 and the signed difference with yuvMode 2. In mode
	 * 5 the colours flag samples SAO skips or changes, and in mode 6 samples that differ from the
	 * YUV file.
	 */
	private void drawYUVDetailsOneComponent(Graphics2D d,CU cu) {
		String s = null;
		Rectangle2D r;
		@SuppressWarnings("null")
		FontRenderContext ctx = d.getFontRenderContext();

		boolean l = (component==0);
		int   size = l?cu.size:cu.size_uv;
		int pix_x1 = cu.pix_x1;
		int pix_y1 = cu.pix_y1;
		d.setColor(GUITools.CU_DARKER_COLOR);
		d.setStroke(NORMAL);
		int dependentBitDepth = pic.sps.getBitDepth(component);

		for(int i=1;i<size;i++) {
			d.setColor(i%4==0?GUITools.CU_COLOR:GUITools.CU_DARKER_COLOR);
			d.drawLine((int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy)),
				(int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy+size)-1));
			d.drawLine((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy+i)),
				(int)(scale*(pix_x1+ox+size)-1),(int)(scale*(pix_y1+oy+i)));
		}
		d.setColor(GUITools.CU_COLOR);
		d.setStroke(MEDIUM);
		d.drawRect((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy)),(int)(scale*size),(int)(scale*size));
		d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
		
		int use_pic_chroma_x = 0;
		int use_pic_chroma_y = 0;
		int use_pic_height_in_luma_samples = pic.sps.pic_height_in_luma_samples;
		int use_pic_width_in_luma_samples  = pic.sps.pic_width_in_luma_samples;
		// Conformance window bounds in luma samples, with the offsets doubled. The drawn range
		// shrinks to them only when cropping is on and mode 6 compares against a debug source.
		int use_chroma_x = 0+pic.sps.conf_win_left_offset*2;
		int use_chroma_y = 0+pic.sps.conf_win_top_offset*2;
		int use_chroma_y_max = pic.sps.pic_height_in_luma_samples-pic.sps.conf_win_bottom_offset*2;
		int use_chroma_x_max = pic.sps.pic_width_in_luma_samples -pic.sps.conf_win_right_offset*2;
		if (YUVFile.useCrop() && mode==6 && yuvMode!=0) {
			use_pic_chroma_x = use_chroma_x;
			use_pic_chroma_y = use_chroma_y;
			use_pic_height_in_luma_samples = use_chroma_y_max;
			use_pic_width_in_luma_samples  = use_chroma_x_max;
		}

		int start_x = (l?pix_x1:(pix_x1>>1));
		int start_y = (l?pix_y1:(pix_y1>>1));
		if (!l) {
			use_pic_chroma_x>>=1;
			use_pic_chroma_y>>=1;
			use_pic_width_in_luma_samples>>=1;
			use_pic_height_in_luma_samples>>=1;
			use_chroma_x>>=1;
			use_chroma_y>>=1;
			use_chroma_x_max>>=1;
			use_chroma_y_max>>=1;
		}
		// Decrementing makes the maxima inclusive. For example, width 1920 with a right offset of
		// 4 gives 1920 - 8 = 1912, halved for chroma to 956, and the inclusive maximum is 955.
		use_pic_width_in_luma_samples--;
		use_pic_height_in_luma_samples--;
		use_chroma_x_max--;
		use_chroma_y_max--;
		for(int x=0;x<size;x++) for(int y=0;y<size;y++) {
			if (start_x+x>use_pic_width_in_luma_samples) continue;
			if (start_y+y>use_pic_height_in_luma_samples) continue;
			if (start_x+x<use_pic_chroma_x) continue;
			if (start_y+y<use_pic_chroma_y) continue;
			
			if (mode==5 && !pic.saoFilter.isPixelFilterable(start_x+x,start_y+y,component))
				d.setColor(GUITools.SAO_NOT_FILTERED_COLOR);
			else if (mode==5 && pic.yuv[component][start_y+y][start_x+x]!=pic.post_deblock[component][start_y+y][start_x+x])
				d.setColor(GUITools.MODIFIED_COLOR);
			else if (mode==6 && yuvFile!=null && pic.yuv[component][start_y+y][start_x+x]!=yuvFile.data[component][start_y+y][start_x+x]) {
				// With cropping on, differences outside the conformance window are drawn in the
				// normal colour instead of the mismatch colour.
				if (YUVFile.useCrop() && 
					  (  start_x + x  > use_chroma_x_max
					  || start_y + y  > use_chroma_y_max
					  || start_x + x  < use_chroma_x
					  || start_y + y  < use_chroma_y )) 
					d.setColor(GUITools.CU_COLOR);
				else	
					d.setColor(GUITools.MISMATCH_COLOR);
			} else
				d.setColor(GUITools.CU_COLOR);
			s = null;

			if (mode==3)
				s = Util.fbd(pic.recon[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==5)
				s = Util.fbd(pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==0)
				s = Util.fbd(pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==1 && yuvFile!=null)
				s = Util.fbd(yuvFile.data[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==1 && simpix!=null)
				s = Util.fbd(simpix.getYUV()[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==2 && yuvFile!=null)
				s = Util.fsbd(yuvFile.data[component][start_y+y][start_x+x] - pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==2 && simpix!=null)
				s = Util.fsbd(simpix.getYUV()[component][start_y+y][start_x+x] - pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else
				s = "";

			// Unlike the other grids, here the dot is dropped too when even it is wider than a
			// cell, so s becomes null and nothing is drawn.
			r = d.getFont().getStringBounds(s,ctx);
			if (r.getWidth()>scale || r.getHeight()>scale) {
				s = "."; r = d.getFont().getStringBounds(s,ctx);
				if (r.getWidth()>scale) s = null;
			}
			if (s!=null)
				d.drawString(s,(int)(scale*(pix_x1+ox+x)+(scale-r.getWidth())/2),(int)(scale*(pix_y1+oy+y)+(scale+r.getHeight())/2-2));
		}
	}
	
	/**
	 * Draws luma at the CU, Cb one CU width plus a sample to the right and half a sample up, and
	 * Cr below Cb by the chroma size plus one. drawSAODetails relies on this layout. In mode 5
	 * each label adds the CTB's SAO type and offsets, or No operation when there are no SAO
	 * parameters.
	 */
	private void drawYUVDetails(Graphics2D d) {
		oy = ox = 0.;
		component = 0;
		drawYUVDetailsOneComponent(d,selectedCU);
		d.setColor(GUITools.INFORMATIVE_COLOR);
		d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		String s = "Luma";
		if (mode==5) {
			SAOOffsets sao = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x,selectedCU.lcu_y);
			if (sao!=null) s+=", "+sao.getName(true,false)+" "+sao.getOffsetsString(true,0);
			else s+=", No operation";				
		}
		d.drawString(s,(int)(scale*(selectedCU.pix_x1+ox)+2),(int)(scale*(selectedCU.pix_y1+oy)-4));
		
		ox += selectedCU.size+1; oy-=0.5;
		component = 1;
		drawYUVDetailsOneComponent(d,selectedCU);
		d.setColor(GUITools.INFORMATIVE_COLOR);
		d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		s = "Chroma Cb";
		if (mode==5) {
			SAOOffsets sao = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x,selectedCU.lcu_y);
			if (sao!=null) s+=", "+sao.getName(true,true)+" "+sao.getOffsetsString(true,1);
			else s+=", No operation";
		}
		d.drawString(s,(int)(scale*(selectedCU.pix_x1+ox)+2),(int)(scale*(selectedCU.pix_y1+oy)-4));
				
		oy += selectedCU.size_uv+1;
		component = 2;
		drawYUVDetailsOneComponent(d,selectedCU);
		d.setColor(GUITools.INFORMATIVE_COLOR);
		d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		s = "Chroma Cr";
		if (mode==5) {
			SAOOffsets sao = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x,selectedCU.lcu_y);
			if (sao!=null) s+=", "+sao.getName(true,true)+" "+sao.getOffsetsString(true,2);
			else s+=", No operation";				
		}
		d.drawString(s,(int)(scale*(selectedCU.pix_x1+ox)+2),(int)(scale*(selectedCU.pix_y1+oy)-4));
	}
	
	/**
	 * Whole-picture residual overlay. For each leaf CU, at its root TU, it marks transquant bypass
	 * with a cross and PCM with a label, and prints the QP, brighter when a delta QP was coded. It
	 * then recurses into split TUs and draws their split cross. TUs where any plane uses transform
	 * skip are hatched.
	 */
	private void recurseResiduals(Graphics2D d,CU cu,TU tu) {
		int size;
		String s;
		FontRenderContext ctx;
		Rectangle2D r;
		
		if (cu==null) return;

		if (cu.isSplit) {
			recurseResiduals(d,cu.subCUs[0],cu.subCUs[0].tu);
			if (cu.subCUs[1]!=null) recurseResiduals(d,cu.subCUs[1],cu.subCUs[1].tu);
			if (cu.subCUs[2]!=null) recurseResiduals(d,cu.subCUs[2],cu.subCUs[2].tu);
			if (cu.subCUs[3]!=null) recurseResiduals(d,cu.subCUs[3],cu.subCUs[3].tu);
		} else {
			// CU-level marks are drawn only when called with a missing or root TU. Recursion into
			// sub-TUs passes the same CU, so those calls do not draw the marks again.
			if (tu==null || tu.parent==null) {
				if (cu.cu_transquant_bypass_flag && (tu==null || tu.parent==null)) {
					d.setColor(GUITools.CU_TRANSQUANT_BYPASS_COLOR);
					d.setStroke(NORMAL);
					d.drawLine((int)(scale*cu.pix_x1),(int)(scale*cu.pix_y1),(int)(scale*(cu.pix_x1+cu.size)),(int)(scale*(cu.pix_y1+cu.size)));
					d.drawLine((int)(scale*cu.pix_x1),(int)(scale*(cu.pix_y1+cu.size)),(int)(scale*(cu.pix_x1+cu.size)),(int)(scale*cu.pix_y1));
				}
				if (cu.pcm_flag) {
					d.setColor(GUITools.INFORMATIVE_COLOR);
					s = "PCM";
					ctx = d.getFontRenderContext();
					r = d.getFont().getStringBounds(s,ctx);
					if (r.getWidth()>scale*cu.size) {
						s= "P";
						r = d.getFont().getStringBounds(s,ctx);
					}
					if (r.getWidth()<scale*cu.size)
						d.drawString(s,(int)(scale*(cu.pix_x1+cu.size/2)-r.getWidth()/2),(int)(scale*(cu.pix_y1+cu.size*4/5)+r.getHeight()/2));
				}

				d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
				ctx = d.getFontRenderContext();
				String sl = Util.f(cu.qp);
				s = "QP:"+sl; r = d.getFont().getStringBounds(s,ctx);
				// The QP: prefix is dropped when the label is too wide, and the label is skipped
				// if the bare number still does not fit.
				if (r.getWidth()>scale*cu.size) r = d.getFont().getStringBounds(s = sl,ctx);
				d.setColor(cu.dqp_was_coded?GUITools.TU_COLOR:GUITools.TU_DARKER_COLOR);
				if (r.getWidth()<=scale*cu.size) {
					d.drawString(s,(int)(scale*cu.pix_x1+2),(int)(scale*cu.pix_y1+r.getHeight()+2));
				}
			}
			if (tu==null)
				return;
			if (tu.isSplit) {
				recurseResiduals(d,cu,tu.subTUs[0]);
				recurseResiduals(d,cu,tu.subTUs[1]);
				recurseResiduals(d,cu,tu.subTUs[2]);
				recurseResiduals(d,cu,tu.subTUs[3]);
				// For chroma, odd-indexed children and the lower two children shift back by half
				// their size. drawResiduals sets component to 0, so there the TU's own position is
				// used.
				int x1 = component>0 && tu.depth>0 && (tu.index_in_parent%2)==1?tu.pix_x1-(tu.size>>1):tu.pix_x1;
				int y1 = component>0 && tu.depth>0 && (tu.index_in_parent>1)?tu.pix_y1-(tu.size>>1):tu.pix_y1;
				// Chroma split lines are only drawn when the chroma size is above 4.
				if (component==0 || tu.size_uv>4) {
					size = (component>0?tu.size_uv:tu.size);
					d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
					d.setColor(GUITools.TU_COLOR);
					d.setStroke(tu.impliedSplit?DASHED:NORMAL);
					d.drawLine(
						(int)(scale*(x1+ox)),(int)(scale*(y1+(size>>1)+oy)),
						(int)(scale*(x1+size+ox)),(int)(scale*(y1+(size>>1)+oy)));
					d.drawLine(
						(int)(scale*(x1+(size>>1)+ox)),(int)(scale*(y1+oy)),
						(int)(scale*(x1+(size>>1)+ox)),(int)(scale*(y1+size+oy)));
				}
			}
	
			if (tu.transformSkip!=null && (tu.transformSkip[0] || tu.transformSkip[1] || tu.transformSkip[2])) {
				d.setPaint(DASHED_TU_FILL);
				d.fillRect((int)(scale*tu.pix_x1),(int)(scale*tu.pix_y1),(int)(scale*(tu.size)),(int)(scale*(tu.size)));
			}
		}
	}
	
	/**
	 * Sets the shared layout state for the overlay (no offset, luma, the Residuals subset) before
	 * recursing into each visible CTB.
	 */
	private void drawResiduals(Graphics2D d) {
		ox = oy = 0.;
		component = 0;
		detailSubSet = "Residuals";
		d.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		for(int lcu_x=0;lcu_x<pic.sps.picWidthInLCU;lcu_x++)
		for(int lcu_y=0;lcu_y<pic.sps.picHeightInLCU;lcu_y++) {
			if (pic.cugrid[lcu_x][lcu_y]==null) continue;
			if (offsetX+pic.cugrid[lcu_x][lcu_y].pix_x2*scale<0) continue;
			if (offsetY+pic.cugrid[lcu_x][lcu_y].pix_y2*scale<0) continue;
			if (offsetX+pic.cugrid[lcu_x][lcu_y].pix_x1*scale>getWidth()) continue;
			if (offsetY+pic.cugrid[lcu_x][lcu_y].pix_y1*scale>getHeight()) continue;
			recurseResiduals(d,pic.cugrid[lcu_x][lcu_y],pic.cugrid[lcu_x][lcu_y].tu);
		}
	}

    /**
     * Draws one plane of the selected TU subtree for the current detailSubSet. Split nodes recurse
     * and draw a split cross. Leaves draw either the Levels view (scan arrows, greater1 and
     * greater2 boxes, coded subblock outlines, significance flags, level values and the last
     * position) or a value grid of coefficients or residuals, plus a sample grid when scale is at
     * least 8. The selected TU is outlined heavily.
     */
    private void recurseResidualDetails(Graphics2D d, TU tu) {
        // Skip invalid chroma interiors
        if (tu == selectedTU && component > 0 && (tu.size_uv == 2 || tu.size == 2))
            return;

        int pix_x1 = tu.pix_x1;
        int pix_y1 = tu.pix_y1;
        // Chroma children are drawn toward the selected TU's origin by halving their offset from
        // it. A child at 40 under a selected TU at 32 is drawn at 36, which is chroma sample 4 of
        // the chroma panel.
        if (component > 0 && tu != selectedTU) {
            pix_x1 -= (pix_x1 - selectedTU.pix_x1) >> 1;
            pix_y1 -= (pix_y1 - selectedTU.pix_y1) >> 1;
        }

        if (tu.isSplit) {
            // Recurse into children
            recurseResidualDetails(d, tu.subTUs[0]);
            recurseResidualDetails(d, tu.subTUs[1]);
            recurseResidualDetails(d, tu.subTUs[2]);
            recurseResidualDetails(d, tu.subTUs[3]);

            // Draw split x, y
            if (component == 0 || tu.size_uv > 4) {
                int size = component > 0 ? tu.size_uv : tu.size;

                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                d.setColor(GUITools.TU_COLOR);
                d.setStroke(tu.impliedSplit ? DASHED_HEAVY : HEAVY);
                d.drawLine(
                        (int) (scale * (pix_x1 + ox)),
                        (int) (scale * (pix_y1 + (size >> 1) + oy)),
                        (int) (scale * (pix_x1 + size + ox)),
                        (int) (scale * (pix_y1 + (size >> 1) + oy))
                );
                d.drawLine(
                        (int) (scale * (pix_x1 + (size >> 1) + ox)),
                        (int) (scale * (pix_y1 + oy)),
                        (int) (scale * (pix_x1 + (size >> 1) + ox)),
                        (int) (scale * (pix_y1 + size + oy))
                );
            }
        } else {
            d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
            FontRenderContext fontRenderContext = d.getFontRenderContext();

            // Chroma for 4x4 draws from the parent
            if (component > 0 && tu.size == 4) {
                // Only if we are the first one
                if (tu.index_in_parent != 0)
                    return;

                // From here on tu is the parent, so the size, data and selected-TU highlight below
                // all use the parent's block.
                tu = tu.parent;
            }

            // Anti-alias
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Medium
            d.setStroke(MEDIUM);

            if (tu.sigList != null && detailSubSet == "Levels") {
                // Scan order arrows
                int prevX = -1;
                int prevY = -1;
                // sigList is walked in stored order, and each entry is joined to the previous one
                // by an arrow. prevX + prevY >= 0 is false only for the first entry, whose
                // previous position is (-1, -1). Entries whose data is 15 get the darker colour.
                for (XYData datum : tu.sigList[component]) {
                    if (prevX + prevY >= 0) {
                        if (datum.data == 15)
                            d.setColor(GUITools.TU_SCAN_ARROW_DARK_COLOR);
                        else
                            d.setColor(GUITools.TU_SCAN_ARROW_COLOR);

                        GUITools.drawArrow(d,
                                (int) (scale * (pix_x1 + prevX + ox + 0.5)),
                                (int) (scale * (pix_y1 + prevY + oy + 0.5)),
                                (int) (scale * (pix_x1 + datum.x + ox + 0.5)),
                                (int) (scale * (pix_y1 + datum.y + oy + 0.5)),
                                (int) (0.2 * scale), false, 0.3 * scale);
                    }
                    prevX = datum.x;
                    prevY = datum.y;
                }

                // Normal stroke
                d.setStroke(NORMAL);

                // The greater1 and greater2 flags are small boolean boxes placed at different
                // offsets in the cell, so both can show on the same coefficient.
                d.setColor(GUITools.TU_GT1_COLOR);
                for (XYData datum : tu.gt1List[component]) {
                    GUITools.drawBooleanBox(d,
                            (int) (scale * (pix_x1 + datum.x + ox + 0.5)),
                            (int) (scale * (pix_y1 + datum.y + oy + 0.7)),
                            (int) (scale * 0.15), (int) (scale * 0.15), datum.flag1);
                }

                d.setColor(GUITools.TU_GT2_COLOR);
                for (XYData datum : tu.gt2List[component]) {
                    GUITools.drawBooleanBox(d,
                            (int) (scale * (pix_x1 + datum.x + ox + 0.3)),
                            (int) (scale * (pix_y1 + datum.y + oy + 0.7)),
                            (int) (scale * 0.15), (int) (scale * 0.15),
                            datum.flag1);
                }

                // Sig subblock
                for (XYData datum : tu.sigGroupList[component]) {
                    // Subblock outlines are 4x4 cells at datum.x * 4 and datum.y * 4. flag1 picks
                    // the bright or dark colour, and flag2 a dashed stroke for implied subblocks,
                    // matching the legend.
                    d.setColor(datum.flag1 ? GUITools.TU_SIG_COLOR : GUITools.TU_SIG_DARKER_COLOR);
                    d.setStroke(datum.flag2 ? DASHED : NORMAL);
                    int width = 4, height = 4;
                    d.drawRoundRect(
                            (int) (scale * (pix_x1 + datum.x * width + ox + 0.1)),
                            (int) (scale * (pix_y1 + datum.y * height + oy + 0.1)),
                            (int) (scale * (width - 0.2)),
                            (int) (scale * (height - 0.2)),
                            (int) (0.4 * scale),
                            (int) (0.4 * scale));
                }

                // Non anti-alias
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                d.setStroke(NORMAL);

                // Sig flags
                for (XYData datum : tu.sigList[component]) {
                    d.setColor(GUITools.TU_SIG_COLOR);
                    // setPaint replaces the colour just set, so implied significance flags (flag2)
                    // are filled with the hatched paint.
                    d.setPaint(datum.flag2 ? DASHED_IMPLIED_SIG_COEFF_FILL : GUITools.TU_SIG_COLOR);
                    GUITools.drawBooleanBox(d,
                            (int) (scale * (pix_x1 + datum.x + ox + 0.7)),
                            (int) (scale * (pix_y1 + datum.y + oy + 0.7)),
                            (int) (scale * 0.15), (int) (scale * 0.15), datum.flag1);

                    // Unscaled
                    if (tu.unscaled_coeffs[component][datum.y][datum.x] != 0) {
                        d.setColor(GUITools.TU_COLOR);
                        String string = Util.f16(tu.unscaled_coeffs[component][datum.y][datum.x]);
                        Rectangle2D stringBounds = d.getFont().getStringBounds(string, fontRenderContext);
                        if (stringBounds.getWidth() <= scale && stringBounds.getHeight() <= scale) {
                            d.drawString(string,
                                    (int) (scale * (pix_x1 + datum.x + ox + 0.5) - stringBounds.getWidth() / 2),
                                    (int) (scale * (pix_y1 + datum.y + oy + 0.3) + stringBounds.getHeight() / 2)
                            );
                        }
                    }
                }

                // Last flag
                if (tu.cbf[component]) {
                    String string = null;
                    // The first sigList entry is labelled as the last position. The label falls
                    // back to just x,y and is left out when neither form fits within one cell.
                    int posx = tu.sigList[component].get(0).x;
                    int posy = tu.sigList[component].get(0).y;
                    String position = String.format("%s,%s", Util.f(posx), Util.f(posy));

                    // First with "last"
                    Rectangle2D stringBounds;
                    String positionInfo = "Last:" + position;
                    stringBounds = d.getFont().getStringBounds(positionInfo, fontRenderContext);
                    // Use this string?
                    if (stringBounds.getWidth() + 4 <= scale) {
                        string = positionInfo;
                    } else {
                        // Try without "last"
                        stringBounds = d.getFont().getStringBounds(position, fontRenderContext);
                        // Use this string?
                        if (stringBounds.getWidth() + 4 <= scale)
                            string = position;
                    }

                    d.setColor(GUITools.INFORMATIVE_COLOR);
                    if (string != null)
                        d.drawString(
                                string,
                                (int) (scale * (pix_x1 + posx + ox + 0.9) - stringBounds.getWidth()),
                                (int) (scale * (pix_y1 + posy + oy + 0.6))
                        );
                }
            }

            int size = component > 0 ? tu.size_uv : tu.size;

            // Coefficients and Residuals share one value grid. Residuals come from the picture's
            // residual plane at the TU position, halved for chroma, and show X without that plane.
            // Coefficients come from the TU's row-major array at Y * size + X, and show 0 when the
            // array is missing.
            if (detailSubSet != "Levels") {
                // Non anti-alias
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

                // Residuals data
                if (detailSubSet == "Residuals" && tu.transformSkip != null && tu.transformSkip[component]) {
                    d.setPaint(DASHED_TU_FILL);
                    d.fillRect(
                            (int) (scale * (pix_x1 + ox)),
                            (int) (scale * (pix_y1 + oy)),
                            (int) (scale * size),
                            (int) (scale * size)
                    );
                }

                d.setColor(GUITools.TU_COLOR);
                for (int Y = 0; Y < size; Y++) {
                    for (int X = 0; X < size; X++) {
                        String string = null;

                        // Draw cell data
                        String level = null;
                        if (detailSubSet == "Residuals") {
                            int px = component > 0 ? tu.pix_x1 >> 1 : tu.pix_x1;
                            int py = component > 0 ? tu.pix_y1 >> 1 : tu.pix_y1;
                            level = pic.residual == null ?
                                    "X" : Util.f16(pic.residual[component][py + Y][px + X]);
                        } else if (detailSubSet == "Coefficients") {
                            level = tu.coeffs == null || tu.coeffs[component] == null ?
                                    Util.f16(0) : Util.f16(tu.coeffs[component][Y * size + X]);
                        } else
                            level = "X";
                        String dot = ".";

                        Rectangle2D stringBounds = d.getFont().getStringBounds(level, fontRenderContext);
                        if (stringBounds.getWidth() <= scale && stringBounds.getHeight() <= scale)
                            string = level;
                        else {
                            stringBounds = d.getFont().getStringBounds(dot, fontRenderContext);
                            if (stringBounds.getWidth() <= scale)
                                string = dot;
                        }

                        if (string != null)
                            d.drawString(string,
                                    (int) (scale * (pix_x1 + X + ox) + (scale - stringBounds.getWidth()) / 2),
                                    (int) (scale * (pix_y1 + Y + oy) + (scale + stringBounds.getHeight()) / 2));
                    }
                }
            } // if level details


            // Draw x, y
            if (scale >= 8) {
                // Sample grid lines only appear at 8 pixels per sample or more, with every fourth
                // line brighter.
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                d.setStroke(NORMAL);
                for (int vert = 1; vert < size; vert++) {
                    d.setColor(vert % 4 == 0 ? GUITools.TU_COLOR : GUITools.TU_DARKER_COLOR);
                    d.drawLine(
                            (int) (scale * (pix_x1 + vert + ox)),
                            (int) (scale * (pix_y1 + oy)),
                            (int) (scale * (pix_x1 + vert + ox)),
                            (int) (scale * (pix_y1 + size + oy))
                    );
                }
                for (int horz = 1; horz < size; horz++) {
                    d.setColor(horz % 4 == 0 ? GUITools.TU_COLOR : GUITools.TU_DARKER_COLOR);
                    d.drawLine(
                            (int) (scale * (pix_x1 + ox)),
                            (int) (scale * (pix_y1 + horz + oy)),
                            (int) (scale * (pix_x1 + size + ox)),
                            (int) (scale * (pix_y1 + horz + oy))
                    );
                }
            }
        } // split or not

        // Highlight
        if (tu == selectedTU) {
            // Regular rects
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            d.setColor(GUITools.TU_DARKER_COLOR);

            // The outline uses the TU's own position. For the selected TU that equals the chroma
            // origin as well, since only other TUs are shifted.
            int size = component > 0 ? tu.size_uv : tu.size;

            // Heavy
            d.setStroke(HEAVY);
            d.setColor(GUITools.TU_COLOR);
            d.drawRect(
                    (int) ((tu.pix_x1 + ox) * scale),
                    (int) ((tu.pix_y1 + oy) * scale),
                    (int) (scale * size),
                    (int) (scale * size)
            );
        }
    }

    /**
     * Stacks three rows: Levels, Coefficients and Residuals. Each row draws luma at the TU, Cb one
     * TU width plus a sample to the right and half a sample up, and Cr below Cb. lastMaxY then
     * advances by the TU size plus 6. Between rows a labelled arrow names the step: inverse
     * quantisation with the CU's QP, or inverse transform. A legend follows at the panel's right
     * edge.
     */
    private void drawResidualDetails(Graphics2D d) {
        String[] detailSubSets = {"Levels", "Coefficients", "Residuals"};
        double lastMaxY = 0;

        for (String subSet : detailSubSets) {
            detailSubSet = subSet;

            // Fancy anti-alias
            ox = 0;
            oy = lastMaxY;
            component = 0;
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            d.setColor(GUITools.TU_COLOR);
            // Non-bold
            d.setStroke(NORMAL);

            // Recurse luma and draw details
            recurseResidualDetails(d, selectedTU);
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            d.setColor(GUITools.INFORMATIVE_COLOR);
            d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            d.drawString("Luma " + subSet, (int) (scale * (selectedTU.pix_x1 + ox) + 2), (int) (scale * (selectedTU.pix_y1 + oy) - 2));

            // Chroma Cb
            ox = selectedTU.size + 1;
            oy = -0.5 + lastMaxY;
            component = 1;
            recurseResidualDetails(d, selectedTU);
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            d.setColor(GUITools.INFORMATIVE_COLOR);
            d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            d.drawString("Chroma Cb " + subSet, (int) (scale * (selectedTU.pix_x1 + ox) + 2), (int) (scale * (selectedTU.pix_y1 + oy) - 2));

            // Chroma Cr
            ox = selectedTU.size + 1;
            oy = selectedTU.size_uv + 0.5 + lastMaxY;
            component = 2;
            recurseResidualDetails(d, selectedTU);
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            d.setColor(GUITools.INFORMATIVE_COLOR);
            d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            d.drawString("Chroma Cr " + subSet, (int) (scale * (selectedTU.pix_x1 + ox) + 2), (int) (scale * (selectedTU.pix_y1 + oy) - 2));

            // For a 16x16 TU the second row starts 22 samples lower and the third 44.
            lastMaxY += selectedTU.size + 6;

            // Inv Quant (on levels) or Inv Transform (on coeffs)
            d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            if (subSet != "Residuals") {
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                d.drawString(
                        subSet == "Levels" ? "Inverse Quant, QP=" + selectedCU.qp : "Inverse Transform",
                        (int) (scale * (selectedTU.pix_x1 + (selectedTU.size / 2)) + 10),
                        (int) (scale * (lastMaxY + selectedTU.pix_y1 - 3) - 6)
                );

                // Arrow
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                d.setColor(GUITools.TU_COLOR);
                d.setStroke(HEAVY);
                GUITools.drawArrow(d,
                        (int) (scale * (selectedTU.pix_x1 + selectedTU.size / 2)),
                        (int) (scale * (lastMaxY + selectedTU.pix_y1 - 5)),
                        (int) (scale * (selectedTU.pix_x1 + selectedTU.size / 2)),
                        (int) (scale * (lastMaxY + selectedTU.pix_y1 - 1)),
                        (int) scale,
                        false
                );
            } // if not residuals
        } // For each detail subset

        FontRenderContext fontRenderContext = d.getFontRenderContext();

        // Legend entries are placed from the panel's right edge with offsetX and offsetY
        // subtracted, as the mode title in draw is. They run 15 pixels apart starting 40 down,
        // with text right-aligned 25 pixels from the edge and a 10-pixel swatch 20 pixels from it.
        int legendY = 40;
        // Legend
        // Non-bold
        d.setStroke(NORMAL);
        d.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);

        // sig coeff
        String legendString = "significant_coeff_flag";
        Rectangle2D stringBounds = d.getFont().getStringBounds(legendString, fontRenderContext);

        // Text
        d.setColor(GUITools.INFORMATIVE_COLOR);
        d.drawString(
                legendString,
                (int) (getWidth() - stringBounds.getWidth() - 25) - offsetX,
                legendY - offsetY
        );

        // Color
        d.setColor(GUITools.TU_SIG_COLOR);
        d.fillRect(
                getWidth() - 20 - offsetX, legendY - 7 - offsetY, 10, 10
        );

        legendY += 15;

        // sub block
        legendString = "coded_sub_block_flag (4x4)";
        stringBounds = d.getFont().getStringBounds(legendString, fontRenderContext);

        // Text
        d.setColor(GUITools.INFORMATIVE_COLOR);
        d.drawString(
                legendString,
                (int) (getWidth() - stringBounds.getWidth() - 25) - offsetX,
                legendY - offsetY
        );

        // Color
        d.setColor(GUITools.TU_SIG_COLOR);
        d.drawRoundRect(
                getWidth() - 20 - offsetX, legendY - 7 - offsetY, 10, 10, 4, 4
        );

        legendY += 15;

        // abs_level_gt1
        legendString = "coeff_abs_level_greater1_flag";
        stringBounds = d.getFont().getStringBounds(legendString, fontRenderContext);

        // Text
        d.setColor(GUITools.INFORMATIVE_COLOR);
        d.drawString(
                legendString,
                (int) (getWidth() - stringBounds.getWidth() - 25) - offsetX,
                legendY - offsetY
        );

        // Color
        d.setColor(GUITools.TU_GT1_COLOR);
        d.fillRect(
                getWidth() - 20 - offsetX, legendY - 7 - offsetY, 10, 10
        );

        legendY += 15;

        // abs_level_gt2
        legendString = "coeff_abs_level_greater2_flag";
        stringBounds = d.getFont().getStringBounds(legendString, fontRenderContext);

        // Text
        d.setColor(GUITools.INFORMATIVE_COLOR);
        d.drawString(
                legendString,
                (int) (getWidth() - stringBounds.getWidth() - 25) - offsetX,
                legendY - offsetY
        );

        // Color
        d.setColor(GUITools.TU_GT2_COLOR);
        d.fillRect(
                getWidth() - 20 - offsetX, legendY - 7 - offsetY, 10, 10
        );

        legendY += 15;

        // Dashed implied
        legendString = "Dashed means implied, not coded.";
        stringBounds = d.getFont().getStringBounds(legendString, fontRenderContext);

        // Text
        d.setColor(GUITools.INFORMATIVE_COLOR);
        d.drawString(
                legendString,
                (int) (getWidth() - stringBounds.getWidth() - 25) - offsetX,
                legendY - offsetY
        );

        legendY += 15;
    }

    /**
     * Draws one 4-sample deblocking edge, either as a line or, when profile is set, as a rounded
     * outline 0.6 by 4.6 samples around it. Chroma edges are moved into the panels of
     * drawDeblockerDetails: CU width plus 3 to the right, 2.5 up, and Cr a further chroma size
     * plus 3 down. For example, a Cb edge at (20, 12) of a 16-sample CU at (32, 16) is drawn at (4
     * + 32 + 19, 4 + 16 - 2.5) = (55, 17.5).
     */
    private void drawDeblockEdge(Graphics2D d, DeblockEdge deblockEdge, Stroke stroke, Color color, boolean profile) {
        if (deblockEdge == null)
            return;

        // Anti-alias only for the rounded outline
        if (profile)
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        else
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        d.setColor(color);
        d.setStroke(stroke);
        double px = deblockEdge.px;
        double py = deblockEdge.py;
        if (deblockEdge.component != 0) {
            // Map chroma coordinates to the chroma planes drawn right of the luma CU
            double diff_x = px - (selectedCU.pix_x1 >> 1);
            double diff_y = py - (selectedCU.pix_y1 >> 1);
            double chroma_x = diff_x + selectedCU.pix_x1;
            double chroma_y = diff_y + selectedCU.pix_y1;
            px = chroma_x + selectedCU.size + 3;

            py = chroma_y - 2.5;
            if (deblockEdge.component == 2)
                py += selectedCU.size_uv + 3;
        }
        if (profile)
            d.drawRoundRect(
                    (int) ((px - 0.3) * scale),
                    (int) ((py - 0.3) * scale),
                    (int) (scale * (deblockEdge.isVert ? 0.6 : 4.6)),
                    (int) (scale * (deblockEdge.isVert ? 4.6 : 0.6)),
                    (int) (0.5 * scale), (int) (0.5 * scale)
            );
        else
            d.drawLine(
                    (int) (scale * px), (int) (scale * py),
                    (int) (scale * (px + (deblockEdge.isVert ? 0 : 4))),
                    (int) (scale * (py + (deblockEdge.isVert ? 4 : 0)))
            );
    }

  /**
   * Draws one plane of the selected CU after deblocking, extended by 4 luma or 2 chroma samples to
   * the left and above, so the samples across its top and left edges are visible. The corner area
   * and samples outside the picture are skipped. Samples in bypass CUs, or PCM CUs with loop
   * filtering disabled, get the not-filtered colour, and samples that deblocking changed get the
   * modified colour.
   */
  private void drawDeblockerDetailsOneComponent(Graphics2D g, CU cu) {
    TU tu = null;
    FontRenderContext frc = g.getFontRenderContext();
    final boolean luma = (component == 0);
    int bitDepth = pic.sps.getBitDepth(component);
    int pixDbf = luma ? 4 : 2;
    int blkSize = luma ? cu.size : cu.size_uv;
    int xBlk = cu.pix_x1, yBlk = cu.pix_y1;

    // draw grid
    {
      g.setStroke(NORMAL);
      // The loop starts at -pixDbf + 1 so the extension gets lines too. Columns left of the CU run
      // only along its height, while the others reach up into the top strip, leaving the corner
      // empty.
      for (int i = -pixDbf + 1; i <= blkSize; i++) {
        g.setColor(i % 4 == 0 ? GUITools.CU_COLOR : GUITools.CU_DARKER_COLOR);  // same width as for mouse-over-CU grid
        g.drawLine((int)(scale * (xBlk + ox + i)), (int)(scale * (yBlk + oy + (i < 0 ? 0 : -pixDbf))),
                   (int)(scale * (xBlk + ox + i)), (int)(scale * (yBlk + oy + blkSize) - 1));
        g.drawLine((int)(scale * (xBlk + ox + (i < 0 ? 0 : -pixDbf))), (int)(scale * (yBlk + oy + i)),
                   (int)(scale * (xBlk + ox + blkSize) - 1), (int)(scale * (yBlk + oy + i)));
      }
    }

    // draw CU rectangle
    g.setColor(GUITools.CU_COLOR);
    g.setStroke(MEDIUM);
    g.drawRect((int)(scale * (xBlk + ox)), (int)(scale * (yBlk + oy)), (int)(scale * blkSize), (int)(scale * blkSize));

    // draw numbers and filtering markers
    {
      g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
      int l = pic.sps.pic_width_in_luma_samples;
      int k = pic.sps.pic_height_in_luma_samples;
      int xPic = component == 0 ? xBlk : xBlk >> 1;
      int yPic = component == 0 ? yBlk : yBlk >> 1;
      if (component > 0) { l >>= 1; k >>= 1; }
      for (int x = -pixDbf; x < blkSize; x++) {
        for (int y = -pixDbf; y < blkSize; y++) {
          if (xPic + x < 0 || yPic + y < 0 || xPic + x >= l || yPic + y >= k) continue;
          if (x < 0 && y < 0) continue;

          // 1) color
          CU cuAtPixel = pic.findCU(xPic + x, yPic + y, component > 0, true);
          // findCU is given plane coordinates with a chroma flag to find the CU that owns the
          // sample.
          if (cuAtPixel != null && (cuAtPixel.cu_transquant_bypass_flag || cuAtPixel.pcm_flag & cuAtPixel.sps.pcm_loop_filter_disable_flag))
            g.setColor(GUITools.DBLK_NOT_FILTERED_COLOR);
          else if (pic.post_deblock[component][yPic + y][xPic + x] != pic.recon[component][yPic + y][xPic + x])
            g.setColor(GUITools.MODIFIED_COLOR);
          else
            g.setColor(GUITools.CU_COLOR);

          // 2) content
          String content = null, reservedChar = ".";
          content = Util.fbd(pic.post_deblock[component][yPic + y][xPic + x], bitDepth);
            Rectangle2D rect2D = g.getFont().getStringBounds(content, frc);
            if (rect2D.getWidth() <= scale && rect2D.getHeight() <= scale)
              ;
            else {
              rect2D = g.getFont().getStringBounds(reservedChar, frc);
              if (rect2D.getWidth() <= scale)
                content = reservedChar;
              else
                content = null;
            }

          // 3) draw
          if (content != null) {
            g.drawString(content, (int)(scale * (xBlk + ox + x) + (scale - rect2D.getWidth()) / 2), (int)(scale * (yBlk + oy + y) + (scale + rect2D.getHeight()) / 2 - 2));  // -2 gives better results than adding bottom padding to each line
          }
        }
      }
    }
  }

  /**
   * Lays out luma, then Cb 3 samples right of the CU and 2.5 up, then Cr below Cb, matching
   * drawDeblockEdge and drawDeblockEdgeDetails. It then draws the selected edge's sample box, the
   * hover outline and every edge of the CU in each plane, coloured by whether it was deblocked
   * and, if so, strongly or weakly.
   */
  private void drawDeblockerDetails(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    String deblockingDisabledStr = selectedCU.slice.slice_disable_deblocking_filter_flag ? " (delblocking disabled)" : "";
    FontRenderContext frc = g.getFontRenderContext();

    // luma
    oy = ox = 0;
    component = 0;
    drawDeblockerDetailsOneComponent(g, selectedCU);
    g.setColor(GUITools.INFORMATIVE_COLOR);
    g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
    String str = "Luma" + deblockingDisabledStr;
    Rectangle2D rect2D = g.getFont().getStringBounds(str, frc);
    g.drawString(str, (int)(scale * (selectedCU.pix_x1 + ox) + 2), (int)(scale * (selectedCU.pix_y2 + 1) + rect2D.getHeight()));

    // chroma U
    ox += selectedCU.size + 3; oy -= 2.5;
    component = 1;
    drawDeblockerDetailsOneComponent(g, selectedCU);
    g.setColor(GUITools.INFORMATIVE_COLOR);
    g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
    str = "Chroma Cb" + deblockingDisabledStr;
    rect2D = g.getFont().getStringBounds(str, frc);
    g.drawString(str, (int)(scale * (selectedCU.pix_x1 + ox) + 2), (int)(scale * (selectedCU.pix_y1 + selectedCU.size_uv + oy) + rect2D.getHeight()));

    // chroma V
    oy += selectedCU.size_uv + 3;
    component = 2;
    drawDeblockerDetailsOneComponent(g, selectedCU);
    g.setColor(GUITools.INFORMATIVE_COLOR);
    g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
    str = "Chroma Cr" + deblockingDisabledStr;
    rect2D = g.getFont().getStringBounds(str, frc);
    g.drawString(str, (int)(scale * (selectedCU.pix_x1 + ox) + 2), (int)(scale * (selectedCU.pix_y1 + selectedCU.size_uv + oy) + rect2D.getHeight()));

    // selected edge details
    if (selectedEdge != null)
      drawDeblockEdgeDetails(g, selectedEdge);
    if (mouseOverEdge != null)
      drawDeblockEdge(g, mouseOverEdge, NORMAL, GUITools.SELECTION_COLOR, true);

    // draw all edges for this CU / transform block
    for (int i = 0; i < 3; i++) {
      // Chroma planes use halved positions and sizes, and edges are probed every 4 plane samples
      // in both orientations.
      int xBlk = selectedCU.pix_x1, yBlk = selectedCU.pix_y1;
      if (i > 0)
        { xBlk >>= 1; yBlk >>= 1; }
      int xEnd = xBlk + (selectedCU.size >> (i > 0 ? 1 : 0)), yEnd = yBlk + (selectedCU.size >> (i > 0 ? 1 : 0));

      for (int vertical = 0; vertical < 2; vertical++)
        for (int x = xBlk; x < xEnd; x += 4)
          for (int y = yBlk; y < yEnd; y += 4)
            if (x < pic.sps.pic_width_in_luma_samples && y < pic.sps.pic_height_in_luma_samples) {
              DeblockEdge edge = pic.deblocker.getEdge(x, y, i, vertical == 0);
              if (edge != null) {
                Color color = null;
                if (edge.deblocked == false)
                  color = GUITools.DEBLOCK_EDGE_NOT_DEBLOCKED_COLOR;
                else
                  color = i == 0 && edge.lumaStrong ? GUITools.DEBLOCK_EDGE_LUMA_STRONG_COLOR : GUITools.DEBLOCK_EDGE_LUMA_WEAK_COLOR;
                drawDeblockEdge(g, edge, DASHED_HEAVY, color, false);
              }
            }
    }
  }

  /**
   * Shows the samples on both sides of one edge: pixDbf samples on each side across the edge and 4
   * along it, so 8 wide by 4 high for a vertical luma edge. An extra 18-pixel strip below holds a
   * status text. Vertical edges index srcForUI by row then column and horizontal ones the other
   * way round, so the grid always shows samples in picture orientation.
   */
  private void drawDeblockEdgeDetails(Graphics2D g, DeblockEdge edge) {
    FontRenderContext frc = g.getFontRenderContext();
    final boolean luma = (edge.component == 0);
    int bitDepth = pic.sps.getBitDepth(edge.component);
    int pixDbf = luma ? 4 : 2;
    double x = edge.isVert ? edge.px - pixDbf : edge.px, y = edge.isVert ? edge.py : edge.py - pixDbf;
    int w = edge.isVert ? pixDbf << 1 : 4, h = edge.isVert ? 4 : pixDbf << 1;

    // in case of chroma -> translate coordinates
    if (luma == false) {
      x -= selectedCU.pix_x1 >> 1; y -= selectedCU.pix_y1 >> 1;
      x += selectedCU.pix_x1; y += selectedCU.pix_y1;
      x += selectedCU.size + 3; y -= 2.5;
      if (edge.component == 2) y += selectedCU.size_uv + 3;
    }

    // draw rect (colored background)
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setColor(GUITools.DEBLOCK_DETAILS_BOX_COLOR);
    g.setStroke(NORMAL);
    g.fillRect((int)(scale * x), (int)(scale * y), (int)(scale * w), (int)(scale * h + 18));

    // draw white grid
    g.setColor(GUITools.DETAILS_GRID_COLOR);
    for (int i = 1; i < w; i++) g.drawLine((int)(scale * (x + i)), (int)(scale * y), (int)(scale * (x + i)), (int)(scale * (y + h) - 1));
    for (int i = 1; i <= h; i++) g.drawLine((int)(scale * x), (int)(scale * (y + i)), (int)(scale * (x + w) - 1), (int)(scale * (y + i)));

    // draw borders
    g.setColor(GUITools.DETAILS_TEXT_COLOR);
    g.drawRect((int)(scale * x), (int)(scale * y), (int)(scale * w), (int)(scale * h + 18));

    // draw values
    g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
    if (edge.srcForUI != null)  // source samples may be missing
      for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++) {
          String content = Util.fbd(edge.isVert ? (int)edge.srcForUI[j][i] : (int)edge.srcForUI[i][j], bitDepth);
          Rectangle2D rect2D = g.getFont().getStringBounds(content, frc);
          if (rect2D.getWidth() > scale) { content = "."; rect2D = g.getFont().getStringBounds(".", frc); }

          g.drawString(content, (int)(scale * (x + i) + (scale - rect2D.getWidth()) / 2), (int)(scale * (y + j) + (scale + rect2D.getHeight()) / 2 - 2));
        }

    // draw parameters
    g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
    String paramsStr = "";
    // Invalid edges name the reason: tile, slice or disabled. Otherwise the status shows the
    // boundary strength when the edge was deblocked or its strength is 0, bs < 2 for undeblocked
    // chroma, and d >= beta for the rest. Text wider than the box becomes ...
    if (edge.valid == false) {
      if (edge.tileEdge) paramsStr = "Tile edge";
      else if (edge.sliceEdge) paramsStr = "Slice edge";
      else paramsStr = "Deblocker disabled";
    }
    else if (edge.deblocked || edge.bs == 0) paramsStr = "bS = " + edge.bs;
    else if (edge.bs < 2 && !luma) paramsStr = "bs < 2";
    else paramsStr = "d >= beta";
    Rectangle2D rect2D = g.getFont().getStringBounds(paramsStr, frc);
    if (rect2D.getWidth() > scale * w) paramsStr = "...";
    g.drawString(paramsStr, (int)(scale * x + 2), (int)(scale * (y + h) + 14));
  }

  /**
   * Converts the visible panel area into 4-sample grid units, with 4 extra samples at the far end,
   * and draws every luma edge found there. For example, offsetX -200, scale 2 and panel width 800
   * give xMin 100 >> 2 = 25 and xMax min(width, 504) >> 2 = 126.
   */
  private void drawDeblocker(Graphics2D g) {
    if (pic.deblocker == null) return;

    int xMin = Math.max(0, (int)(-offsetX / scale)) >> 2;
    int xMax = Math.min(pic.sps.pic_width_in_luma_samples, (int)((getWidth() - offsetX) / scale) + 4) >> 2;
    int yMin = Math.max(0, (int)(-offsetY / scale)) >> 2;
    int yMax = Math.min(pic.sps.pic_height_in_luma_samples, (int)((getHeight() - offsetY) / scale)  +4) >> 2;
    for (int vertical = 0; vertical < 2; vertical++)
      for (int x = xMin; x < xMax; x++)
        for (int y = yMin; y < yMax; y++) {
          DeblockEdge edge = pic.deblocker.getEdge(x << 2, y << 2, 0, vertical == 0);  // chroma uses luma edges
          if (edge != null) {
            Color color = null;
            if (edge.deblocked == false)
              color = GUITools.DEBLOCK_EDGE_NOT_DEBLOCKED_COLOR;
            else
              color = edge.lumaStrong ? GUITools.DEBLOCK_EDGE_LUMA_STRONG_COLOR : GUITools.DEBLOCK_EDGE_LUMA_WEAK_COLOR;
            drawDeblockEdge(g, edge, NORMAL, color, false);
          }
        }
  }

  /**
   * For every CTB, draws one line per plane with the SAO type, shortened or replaced by ... to fit
   * the CTB width, and then its offsets when the type is not 0. Merge-left and merge-up flags
   * become arrows into the left and upper CTB. Lines that would fall below the CTB are skipped.
   */
  private void drawSAO(Graphics2D g) {
    final int TOW = 3;  // spacing used around the merge arrows
    int ctbX, ctbY, cmp;
    SAOOffsets saoOffsets;
    if (pic.saoFilter == null) return;

    FontRenderContext frc = g.getFontRenderContext();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
    g.setColor(GUITools.SAO_TYPE_COLOR);
    g.setStroke(NORMAL);
    for (ctbY = 0; ctbY < pic.sps.picHeightInLCU; ctbY++)                // for each CTB
      for (ctbX = 0; ctbX < pic.sps.picWidthInLCU; ctbX++) {
        saoOffsets = pic.saoFilter.getSAOOffsets(ctbX, ctbY);
        for (cmp = 0; cmp < 3; cmp++) {                                  // for each component
          String str = TU.CMP_CHARS[cmp] + ":" + (saoOffsets == null ? "No SAO in slice" : saoOffsets.getName(true, cmp > 0));
          Rectangle2D rect2D = g.getFont().getStringBounds(str, frc);
          if (rect2D.getWidth() > scale * pic.sps.CTBSize) {
            str = TU.CMP_CHARS[cmp] + ":" + (saoOffsets == null ? "N/A" : saoOffsets.getName(false, cmp > 0));
            rect2D = g.getFont().getStringBounds(str, frc);
          }
          if (rect2D.getWidth() > scale * pic.sps.CTBSize) {
            str = "..."; rect2D = g.getFont().getStringBounds(str, frc);
          }

          // Rows start 22 pixels below the CTB top and are two text heights plus 4 pixels apart.
          // The type line of plane cmp comes first, and its offsets line one text height lower.
          int x = (int)(scale * ((ctbX + 0.5) * pic.sps.CTBSize) - rect2D.getWidth() / 2), y = (int)(scale * (ctbY * pic.sps.CTBSize) + 12 + cmp * 2 * rect2D.getHeight() + cmp * 4 + 10);
          if (y >= scale * (ctbY + 1) * pic.sps.CTBSize)
            continue;                                                    // don't print it (there's no room for it)
          else {
            g.drawString(str, x, y);                                     // draw CTB type
            y -= 3;

            if (saoOffsets != null) {
              int arrowLength = Math.min(20, (int)(scale * 3));          // 3 samples, but not bigger than 20px
              // draw arrows for merge
              if (saoOffsets.mergeLeft)                                  // draw arrow (if any)
                GUITools.drawArrow(g, x - TOW, y, (int)(scale * ((ctbX - 0.08) * pic.sps.CTBSize)), y, arrowLength, false);
              if (saoOffsets.mergeUp) {                                  // draw arrow (if any)
                y -= TOW;
                // The vertical merge-up arrow is shifted by plane, (3 - cmp) scaled steps from the
                // CTB's left edge, which keeps the three planes' arrows apart. It never lies to
                // the right of the label start.
                int xUp = Math.min(x - TOW, (int)(scale * ctbX * pic.sps.CTBSize + scale * TOW * (3 - cmp)));
                g.drawLine(x - TOW, y, xUp, y);  // horizontal
                GUITools.drawArrow(g, xUp, y, xUp, (int)(scale * ((ctbY - 0.08) * pic.sps.CTBSize)), arrowLength, false);  // vertical
              }

              if ((cmp > 0 ? saoOffsets.type_chroma : saoOffsets.type_luma) != 0) {
                String offStr = saoOffsets.getOffsetsString(true, cmp);
                rect2D = g.getFont().getStringBounds(offStr, frc);
                if (rect2D.getWidth() > scale * pic.sps.CTBSize) {
                  offStr = saoOffsets.getOffsetsString(false, cmp);
                  rect2D = g.getFont().getStringBounds(offStr, frc);
                }
                if (rect2D.getWidth() > scale * pic.sps.CTBSize) {
                  offStr = "..."; rect2D = g.getFont().getStringBounds(offStr, frc);
                }
                g.drawString(offStr, (int)(scale * ((ctbX + 0.5) * pic.sps.CTBSize) - rect2D.getWidth() / 2), (int)(scale * (ctbY * pic.sps.CTBSize) + 12 + (cmp * 2 + 1) * rect2D.getHeight() + cmp * 4 + 10));
              }
            }
          }
        }
      }
  }

	/** Detail view for CU SAO pick and offsets. */
	private void drawSAODetails(Graphics2D g2d) {
		// Reuses drawYUVDetails for the grids. For a selected sample it adds a 3x3 box around it
		// showing the centre and the deblocked neighbours used by the CTB's SAO type. The hover
		// box is drawn only for samples SAO would filter.
		FontRenderContext frc = g2d.getFontRenderContext();
		// start with YUV details
		drawYUVDetails(g2d);
		// now overlay some more
		int bitDepth = pic.sps.getBitDepth(detailC);
		if (detailPixelSelected) {
			// show the filtered pixels and chosen filters on the selected pixel
			double drawX = detailX;
			double drawY = detailY;
			// chroma pixels are drawn beside the luma block
			if (detailC > 0) {
				// Chroma coordinates are mapped into the panels of drawYUVDetails: CU width plus
				// one to the right, half a sample up, and Cr a further chroma size plus one down.
				double cuRelXPx = drawX - (selectedCU.pix_x1 >> 1);
				double cuRelYPx = drawY - (selectedCU.pix_y1 >> 1);
				double absCuMarkerXPx = cuRelXPx + selectedCU.pix_x1;
				double absCuMarkerYPx = cuRelYPx + selectedCU.pix_y1;
				drawX = absCuMarkerXPx + selectedCU.size + 1;
				drawY = absCuMarkerYPx - 0.5;
				if (detailC == 2)
					drawY += selectedCU.size_uv + 1;
			}
			// Draw a box somewhere close to the pixel
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setColor(GUITools.DETAILS_BOX_COLOR);
			g2d.setStroke(NORMAL);
			g2d.fillRect((int)(scale * (drawX - 1)), (int)(scale * (drawY - 1)), (int)(scale * 3), (int)(scale * 3));
			g2d.setColor(GUITools.DETAILS_GRID_COLOR);
			for (int i = 0; i < 2; i++) 
				g2d.drawLine((int)(scale * (drawX + i)), (int)(scale * (drawY - 1)),
						(int)(scale * (drawX + i)) , (int)(scale * (drawY + 2) - 1));
			for (int i = 0; i <= 2; i++) 
				g2d.drawLine((int)(scale * (drawX - 1)), (int)(scale * (drawY + i)),
						(int)(scale * (drawX + 2) - 1), (int)(scale * (drawY + i)));
			g2d.setColor(GUITools.DETAILS_TEXT_COLOR);
			// define the border of the "box" with a thin line
			g2d.drawRect((int)(scale * (drawX - 1)), (int)(scale * (drawY - 1)), (int)(scale * 3), (int)(scale * 3));
			g2d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
			SAOOffsets offsets = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x, selectedCU.lcu_y);
			int sao_type = (offsets == null)?0:((detailC > 0)?offsets.type_chroma:offsets.type_luma);
			// the SAO type picks which neighbours of the centre pixel are shown
			for (int y = -1; y < 2; y++) {
				for (int x = -1; x < 2; x++) {
					boolean isOffset = false;
					// The 3x3 index (y + 1) * 3 + x + 1 pairs opposite neighbours. Type 1 shows
					// left and right, 2 above and below, 3 top-left and bottom-right, and 4
					// top-right and bottom-left. The centre always shows, so type 0 shows only the
					// centre.
					switch ((y + 1) * 3 + x + 1) {
					case 0: case 8: isOffset = (sao_type == 3); break;
					case 1: case 7: isOffset = (sao_type == 2); break;
					case 2: case 6: isOffset = (sao_type == 4); break;
					case 3: case 5: isOffset = (sao_type == 1); break;
					case 4: isOffset = true; break;
					}
					if (isOffset) {
						String pixelText = Util.fbd(pic.post_deblock[detailC][detailY + y][detailX + x], bitDepth);
						Rectangle2D bounds = g2d.getFont().getStringBounds(pixelText, frc);
						if (bounds.getWidth() > scale) {
							pixelText = "."; // don't print numbers too big to fit the box
							bounds = g2d.getFont().getStringBounds(pixelText, frc);
						}
						g2d.drawString(pixelText, (int)(scale * (drawX + x) + (scale - bounds.getWidth()) / 2), (int)(scale * (drawY + y) + (scale + bounds.getHeight()) / 2 - 2));
					}
				}
			}			
		}

		// Now draw the box for pixel mouse hover (if applicable)
		if (detailMouseOverAvail) {
			// don't draw if not applicable
			if (pic.saoFilter.isPixelFilterable(detailMouseOverX, detailMouseOverY, detailMouseOverC)) {
				drawDetailSinglePixelBox(g2d);
			}
		}
	}


	/**
	 * Fills each leaf CU with the brightest heat colour scaled by its heat relative to maxHeat;
	 * heat 0.25 with maxHeat 0.5 gives half brightness. Negative spans are clamped to 0. The extra
	 * pixel in width and height closes gaps left by rounding between neighbouring CUs.
	 */
	private void recurseDrawHeatMap(Graphics2D g2d, CU cu) {
		if (cu == null) return;
		if (cu.isSplit) {
			recurseDrawHeatMap(g2d, cu.subCUs[0]);
			recurseDrawHeatMap(g2d, cu.subCUs[1]);
			recurseDrawHeatMap(g2d, cu.subCUs[2]);
			recurseDrawHeatMap(g2d, cu.subCUs[3]);
		} else {
			// current heat: coded data size divided by the CU area
			double heat = Math.max(0, ((double) (cu.endPos - cu.startPos)) / (cu.size * cu.size)); 
			// now scale the colour by the heat relative to the largest heat
			g2d.setPaint(new Color((int)(GUITools.BRIGHTEST_HEAT_COLOR.getRed() * heat / maxHeat),
					(int)(GUITools.BRIGHTEST_HEAT_COLOR.getGreen() * heat / maxHeat),
					(int)(GUITools.BRIGHTEST_HEAT_COLOR.getBlue() * heat / maxHeat))); 
			g2d.fillRect((int)(scale * cu.pix_x1), (int)(scale * cu.pix_y1), (int)(scale * cu.size + 1), (int)(scale * cu.size + 1));
		}	
	}

	/**
	 * Fills every CTB that overlaps the visible area. findMaxHeat must already have run, or the
	 * colours are not scaled to the picture's maximum.
	 */
	private void drawHeatMap(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
			for (int x = 0; x < pic.sps.picWidthInLCU; x++) {
				if ((pic.cugrid[x][y] != null) &&
						(offsetX + pic.cugrid[x][y].pix_x2 * scale >= 0) &&
						(offsetY + pic.cugrid[x][y].pix_y2 * scale >= 0) &&
						(offsetX + pic.cugrid[x][y].pix_x1 * scale <= this.getWidth()) &&
						(offsetY + pic.cugrid[x][y].pix_y1 * scale <= this.getHeight())) {
					recurseDrawHeatMap(g2d, pic.cugrid[x][y]);
				}
			}
		}
	}

	/**
	 * Entry point for painting. In detail mode with a CU selected, only that block's detail view
	 * for the mode is drawn. Otherwise the mode's overlay layers are drawn in order: background,
	 * then structure, then the selection boxes, which end up on top. The mode's title is drawn
	 * last at the panel's top-left.
	 */
	@Override
	protected void draw(Graphics2D g2d) {

		// Nothing is drawn until the picture has a CTB grid.
		if (pic.cugrid == null) return;

		String mode_predescription = "";
		if (detailMode) {
			if (selectedCU == null) return;
			switch (mode) {
			case 1: drawPredictionDetails(g2d); mode_predescription = "Selected PU details"; break;
			case 2: drawResidualDetails(g2d); mode_predescription = "Selected TU tree details"; break;
			case 3: drawYUVDetails(g2d); mode_predescription = "Selected CU reconstructed values"; break;
			case 4: drawDeblockerDetails(g2d); mode_predescription = "Selected CU deblock filter edges"; break;
			case 5: drawSAODetails(g2d); mode_predescription = "Selected CU SAO process"; break;
			case 6: drawYUVDetails(g2d); mode_predescription = "Selected CU YUV values"; break;
			}
		} else {
			switch (mode) {
			case 0: 
				drawPixelLines(g2d);
				drawCUGrid(g2d);
				drawTileBoundaries(g2d);
				drawSliceBoundaries(g2d); 
				drawPictureBoundary(g2d); 
				drawCodingFlow(g2d);
				drawCurrentCU(g2d);
				mode_predescription = "Coding flow";
				break;                 
			case 1:
				// When the picture is hidden, pixel lines give a backdrop as long as info is
				// shown.
				if (showPic) {
					drawYUV(g2d);
				} else {
					if (showInfo) {
						drawPixelLines(g2d);
					}					
				}
				if (showInfo) {
					if (!showPic) {
						shadeInter(g2d);
					}					
					drawPredictions(g2d);                 
					drawQuadTree(g2d);
					drawCUGrid(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
					drawCurrentCU(g2d);
					drawCurrentPU(g2d);
				}
				mode_predescription = "Prediction modes";
				break;
			case 2:
				if (showPic) {
					drawYUV(g2d);
				} else {
					if (showInfo) {
						drawPixelLines(g2d);
					}
				}
				if (showInfo) {
					drawResiduals(g2d);
					drawQuadTree(g2d);
					drawCUGrid(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
					drawCurrentCU(g2d);
					drawCurrentTU(g2d);
				}
				mode_predescription = "Transform structures";
				break;
			case 3:
			case 6: // yuv and diffs
				if (showPic) {
					drawYUV(g2d);
				} else {
					if (showInfo) {
						drawPixelLines(g2d);
					}
				}
				if (showInfo) {
					drawQuadTree(g2d);
					drawCUGrid(g2d);                 
					drawCurrentCU(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
				}                 
				if (mode == 3) {
					mode_predescription = "Reconstructed pixels prior to loop filtering";
				} else {
					if (yuvMode == 0) {
						mode_predescription = "Final decoded pixels";
					} else if (yuvMode == 1) {
						mode_predescription = "Debug pixels";
					} else {
						mode_predescription = "YUV diff pixels";
					}
					if (yuvFile != null) 
						mode_predescription += " - compared with " + yuvFile.toString();
				}
				break;
			case 4:
				if (showPic) {
					drawYUV(g2d);
				} else {
					if (showInfo) {
						drawPixelLines(g2d);
					}
				}
				if (showInfo) {
					drawCUGrid(g2d);
					drawDeblocker(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
					drawCurrentCU(g2d);
				}
				mode_predescription = "Deblocking filter";
				break;
			case 5:
				if (showPic) {
					drawYUV(g2d);
				} else {
					if (showInfo) {
						drawPixelLines(g2d);
					}
				}
				if (showInfo) {
					drawQuadTree(g2d);
					drawCUGrid(g2d);
					drawSAO(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
					drawCurrentCU(g2d);
				}
				mode_predescription = "Sample Adaptive Offset filter";
				break;
			// The heat map replaces the picture, and the selected CU box is drawn even with info
			// hidden.
			case 7: 
				drawHeatMap(g2d);
				if (showInfo) {
					drawQuadTree(g2d);
					drawCUGrid(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
				}
				drawCurrentCU(g2d);
				mode_predescription = "Heat map, bits per CU density";
				break;
			// Mode 8 draws its structure layers only when the picture is hidden, while the
			// predictions and selection boxes depend on showInfo alone.
			case 8:
			if (showPic) {
				drawYUV(g2d);
			} else {
				if (showInfo) {
					drawPixelLines(g2d);
					drawQuadTree(g2d);
					drawCUGrid(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
				}
			}
			if (showInfo) {
				drawPredictions(g2d);
				drawCurrentCU(g2d);
				drawCurrentPU(g2d);                          
			}
			mode_predescription = "Modes at a glance";
			break;
			}
		}

		// Now draw the description
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setFont(GUITools.VIDEO_INFO_PANEL_LARGE_FONT);
		g2d.setColor(GUITools.INFORMATIVE_COLOR);
		if (mode_predescription.length() > 0) g2d.drawString(mode_predescription, 10 - offsetX, 16 - offsetY);		

	}

	/**
	 * Flow, heat and simple modes have no detail view; detailModePossible adds the selection
	 * requirement for the others.
	 */
	@Override
	protected boolean modeHasDetail(int mode) {
		return (mode != 0) && (mode != 7) && (mode != 8);
	}

	/**
	 * Only deblocking mode reports extra chroma padding and vertical offset, 2 samples each, the
	 * mode whose chroma panels are spaced further apart than in the other detail views.
	 */
	@Override
	protected double extraChromaDetailPadding() {
		return (mode == 4)?2:0;
	}

	@Override
	protected double chromaDetailVerticalOffset() {
		return (mode == 4)?2:0;
	}

	/**
	 * Flow and heat modes show no picture, so imgGen only runs for them in detail mode, where it
	 * clears the image.
	 */
	@Override
	protected boolean modeHasPic() {
		return (mode != 0) && (mode != 7);	
	}

	/**
	 * Mode 6 is the view that shows the YUV comparison sources.
	 */
	@Override
	protected int getYUVModeNum() {
		return 6;
	}

	/**
	 * A yuvMode change only affects the YUV-mode image, so the image is rebuilt and then
	 * repainted.
	 */
	@Override
	protected void yuvModeChanged() {
		imgGen();
		this.repaint();
	}

	/**
	 * Mirrors the conditions toggleDetailMode uses to enter detail mode in each mode.
	 */
	@Override
	protected boolean detailModePossible() {
		switch (mode) {
		case 1: return (selectedPU != null) && (!selectedPU.pcm);
		case 2: return (selectedTU != null);
		case 3: 
		case 4: 
		case 5: 
		case 6: return (selectedCU != null);
		}
		return false;
	}
	
	/**
	 * Sets the selected TU directly, without updating leafSelectedTU and without repainting.
	 */
	public void setParsedTU(TU tu) {		
		selectedTU = tu;		
	}
}
