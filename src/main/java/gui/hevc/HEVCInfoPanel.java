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

@SuppressWarnings("serial")
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {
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

	private static final Paint DASHED_IMPLIED_SIG_COEFF_FILL;
	private static final Paint DASHED_PU_FILL;
	private static final Paint DASHED_TU_FILL;

	static {
		// Each tile holds a single diagonal line, and TexturePaint repeats the tile into a
		// diagonal hatch. The Graphics is disposed only after drawing into the tile is done.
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

	private TU selectedTU = null;
	private TU leafSelectedTU = null;
	private TU mouseOverTU = null;

	private PU selectedPU = null;
	private PU mouseOverPU = null;

	private CU selectedCU = null;
	private CU leafSelectedCU = null;
	private CU mouseOverCU = null;

	private DeblockEdge selectedEdge = null;
	private DeblockEdge mouseOverEdge = null;

	private double ox;
	private double oy;


	private int component;

	private String detailSubSet;

	private double maxHeat = -1;
	private boolean maxHeatFound = false;
	private boolean findParent = false;

	public HEVCInfoPanel(HEVCAnalyzerPanel parent) {
		super(parent);
	}

	@Override
	protected void handleNewPicture(int sliceIndex) {
		// called when a new picture gets loaded
		detailMode = false;
		maxHeatFound = false;
		detailPixelSelected = false;
		detailMouseOverAvail = false;

		// Without a picture, no selection or hover state may point into the previous one.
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
		// The maximum is computed at most once per picture, and only in heat mode.
		// handleModeSwitch covers a later switch into heat mode.
		if (pic != null && !maxHeatFound && mode == MODE_HEAT) {
			findMaxHeat();
		}
		repaint();

		// After a decoded picture loads outside playback, the first CU of the given slice is
		// selected, or the top-left CU when sliceIndex is negative.
		if (pic != null && pic.isDecoded() && !playbackMode) {
			CU newCU;
			if (sliceIndex >= 0) {
				int firstLCUSliceAddr = pic.slices.get(sliceIndex).slice_segment_address;
				// slice_segment_address counts LCUs in raster order, while cugrid is indexed
				// [x][y]. With 10 LCUs per row, address 23 maps to cugrid[3][2].
				newCU = pic.cugrid[firstLCUSliceAddr%pic.sps.picWidthInLCU][firstLCUSliceAddr/pic.sps.picWidthInLCU];
			} else {
				newCU = pic.cugrid[0][0];
			}

			selectedCU = newCU;
			gui.updateUIWithSelection(newCU, null, null);
		}
	}

	@Override
	protected void handleModeSwitch() {
		selectedEdge = null;

		detailPixelSelected = false;

		if (mode == MODE_FLOW || mode == MODE_HEAT) {
			detailMode = false;
		}

		// top-most of the selected hierarchy
		if (mode == MODE_FLOW) {
			// Flow mode works on whole CTBs, so the selection climbs to the root CU.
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

			// Detail mode only survives the switch when there is a TU to show.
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

	@Override
	protected void handleYUVLoad() {
		updateDebugYUV();
		imgGen();
		repaint();
	}

	@Override
	protected void handleSimPixLoad() {
		// Each simpix update rebuilds the image, but it only repaints while the YUV view is shown.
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

	@Override
	protected void toggleDetailMode() {
		// Detail view is not available during playback.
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
				detailMode = selectedPU != null && !selectedPU.pcm;
				if (detailMode) {
					// compute prediction arrays for the selected PU
					if (selectedCU.predmode == 2) { // intra
						selectedPU.computeIntraPredArrays(pic, 0);
						// When the chroma block would be narrower than 4 samples, chroma
						// prediction is computed on the parent instead.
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

	@Override
	protected void handleMouseMoved() {
		if (!detailMode && pic != null) {
			CU newMO = pic.findCU(mouseX, mouseY, false, mode != MODE_FLOW);
			TU newTUMO = null;
			PU newPUMO = null;
			if (mode == MODE_RES && newMO != null) {
				newTUMO = newMO.findTU(mouseX, mouseY);
			} else if ((mode == MODE_PRED || mode == MODE_SIMPLE) && newMO != null) {
				newPUMO = newMO.findPU(mouseX, mouseY, false);
			}

			// Moving onto a different CU, TU or PU clears findParent, so the next click selects
			// the leaf again instead of climbing.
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
				gui.updateUIWithZPos(xyToLcuZ(detailMouseOverX, detailMouseOverY, detailMouseOverC>0));
			} else {
				gui.updateUIWithZPos(-1);
			}
		} else {
			// A Z position is only reported inside the luma picture area, and -1 otherwise.
			if (pic != null && mouseX < pic.sps.pic_width_in_luma_samples && mouseY < pic.sps.pic_height_in_luma_samples) {
				gui.updateUIWithZPos(xyToLcuZ(mouseX, mouseY, false));
			} else {
				gui.updateUIWithZPos(-1);
			}
		}
	}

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

				boolean followTree = false;
				if (mode == MODE_RECON || mode == MODE_YUV || mode == MODE_SAO || mode == MODE_DBLK || mode == MODE_HEAT) {
					followTree = oldFindParent;
				}
				else if (mode == MODE_RES) {
					// The CU tree is only climbed once the TU selection has reached the root TU of
					// the same leaf TU. Until then, clicks climb the TU tree.
					if (selectedTU != null && leafSelectedTU == newTUSO && selectedTU.parent == null && oldFindParent) {
						followTree = true;
					} else {
						followTree = false;
					}
				} else if (mode == MODE_PRED || mode == MODE_SIMPLE) {
					followTree = newPUSO == selectedPU && oldFindParent;
				}

				if (newSO != null) {
					// A further click on the same leaf CU, while findParent is still set from the
					// last click, moves the selection up one level. It stops once the root CU,
					// whose parent is null, is selected.
					if (!(followTree && newSO == leafSelectedCU && selectedCU != null && selectedCU.parent != null)) {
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
				// The previous edge releases its UI source data before the new one is loaded.
				// Clicking the selected edge again deselects it.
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
				// A click on the already selected pixel, or where no pixel is available, clears
				// the pixel selection.
				if (detailPixelSelected && detailMouseOverC == detailC &&
						detailMouseOverX == detailX && detailMouseOverY == detailY ||
						!detailMouseOverAvail) {
					detailPixelSelected = false;
				} else if (detailMouseOverAvail) {
					if (mode == MODE_PRED) {
						detailPixelSelected = true;
					}

					if (mode == MODE_SAO) {
						// In SAO mode a pixel is only selected if the filter can act on it.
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
	 * Builds the Z-order index of the 4x4 block under (x, y) inside its CTB by interleaving the
	 * low four bits of the block column and row, with the column bit first. For example, luma
	 * x=12, y=4 gives xt=3, yt=1 and index 1|2|4 = 7. Only four bits per axis are used, so at most
	 * 16 blocks per side count.
	 */
	private int xyToLcuZ(int x, int y, boolean chroma) {
		// The modulo keeps the position relative to its own CTB, which is half as wide for chroma,
		// and the shift by 2 turns samples into 4x4 block units.
		int xt = (x % (pic.sps.CTBSize >> (chroma ? 1 : 0))) >> 2;
		int yt = (y % (pic.sps.CTBSize >> (chroma ? 1 : 0))) >> 2;

		return	((xt & 0x01) << 0) | ((yt & 0x01) << 1) | ((xt & 0x02) << 1) | ((yt & 0x02) << 2) |
				((xt & 0x04) << 2) | ((yt & 0x04) << 3) | ((xt & 0x08) << 3) | ((yt & 0x08) << 4);
	}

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
						img = Util.getImg(pic.getImgData(5), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
					} else {
						if (yuvMode == 1) {
							img = Util.getImg(simpix != null ? simpix.getYUV() : yuvFile.getImgData(), pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, pic.sps.bit_depth_luma_minus8+8, pic.sps.bit_depth_chroma_minus8+8);
						} else if (yuvMode == 2) {
							// difference image, offset to mid level and clipped to the bit depth
							short[][][] diff   = new short[3][pic.sps.pic_height_in_luma_samples][pic.sps.pic_width_in_luma_samples];
							short[][][] recon  = pic.getImgData(5);
							short[][][] master = simpix != null ? simpix.getYUV() : (yuvFile == null ? null : yuvFile.getImgData());
							int bitDepth;
							for (int c=0; c<3; c++) {
								bitDepth = c==0 ? pic.sps.bit_depth_luma_minus8+8 : pic.sps.bit_depth_chroma_minus8+8;
								for (int yy=0; yy<pic.sps.pic_height_in_luma_samples; yy++) {
									 for (int xx=0; xx<pic.sps.pic_width_in_luma_samples; xx++) {
										 // Chroma planes only hold half the width and height, so
										 // samples outside that quarter are left at 0.
										 if (c!=0 && (xx>=pic.sps.pic_width_in_luma_samples/2 || yy>=pic.sps.pic_height_in_luma_samples/2)) continue;
										 // The difference is shifted to mid level so that zero
										 // shows as grey. At 8 bits, master 100 and recon 98 give
										 // 2+128 = 130. A missing master or recon counts as 0 for
										 // every sample.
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

	private void findMismatches(CU cu) {
	 	if (cu == null) return;

		if (cu.isSplit) {
			findMismatches(cu.subCUs[0]);
			findMismatches(cu.subCUs[1]);
			findMismatches(cu.subCUs[2]);
			findMismatches(cu.subCUs[3]);
		} else {
			short[][][] t = simpix == null ? yuvFile.data : simpix.getYUV();
			cu.hasMismatch = false;
			for (int yy=cu.pix_y1; yy<cu.pix_y1+cu.size; yy++) {
				if (YUVFile.useCrop()) {
					// Conformance window offsets are doubled to luma samples. Samples inside the
					// cropped border are skipped when cropping is in use.
					if (yy < pic.sps.conf_win_top_offset*2) continue;
					if (pic.sps.pic_height_in_luma_samples-1-yy < pic.sps.conf_win_bottom_offset*2) continue;
				}
				for (int xx=cu.pix_x1; xx<cu.pix_x1+cu.size; xx++) {
					if (YUVFile.useCrop()) {
						if (xx < pic.sps.conf_win_left_offset*2) continue;
						if (pic.sps.pic_width_in_luma_samples-1-xx < pic.sps.conf_win_right_offset*2) continue;
					}

					// Chroma is compared at half resolution. The first differing sample marks the
					// CU and ends the scan.
					if (pic.yuv[0][yy][xx] != t[0][yy][xx] || pic.yuv[1][yy>>1][xx>>1] != t[1][yy>>1][xx>>1] || pic.yuv[2][yy>>1][xx>>1] != t[2][yy>>1][xx>>1]) {
						cu.hasMismatch = true;
						return;
					}
				}
			}
		}
	}
	private void recurseFindMaxBits(CU cu) {
		if (cu == null) return;

		if (cu.isSplit) {
			recurseFindMaxBits(cu.subCUs[0]);
			recurseFindMaxBits(cu.subCUs[1]);
			recurseFindMaxBits(cu.subCUs[2]);
			recurseFindMaxBits(cu.subCUs[3]);
		} else {
			// Heat is the bit-position span per luma sample. For example, a 16x16 CU spanning 512
			// positions scores 2.0.
			double heatVal = (double) (cu.endPos - cu.startPos) / (cu.size * cu.size);
			if (heatVal > maxHeat) {
				maxHeat = heatVal;
			}
		}

	}

	private void findMaxHeat() {
		if (pic == null || !pic.isDecoded()) {
			// A huge maximum keeps every heat ratio near zero while the picture is not decoded.
			// maxHeatFound stays false, so the search runs again later.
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

}
