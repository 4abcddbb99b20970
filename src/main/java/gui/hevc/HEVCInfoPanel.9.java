package gui.hevc;

import data.Util;
import data.hevc.CU;
import data.hevc.HEVCPicture;
import data.hevc.PU;
import data.hevc.SAOOffsets;
import data.hevc.TU;

import gui.GUITools;
import gui.VideoInfoPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class HEVCInfoPanel extends VideoInfoPanel <HEVCPicture, HEVCAnalyzerPanel> {

	private TU  selectedTU = null;
	private PU  selectedPU = null;
	private CU  selectedCU = null;

	// Largest heat value, used to scale the heat map colours
	private double maxHeat = -1;

	/** Detail view for CU SAO pick and offsets. */
	private void drawSAODetails(Graphics2D g2d) {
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
				// detailX/detailY are in chroma samples here. Halving the CU origin assumes chroma
				// at half resolution in both directions. For example, pix_x1 = 64 and detailX = 35
				// give cuRelXPx = 3.
				double cuRelXPx = drawX - (selectedCU.pix_x1 >> 1);
				double cuRelYPx = drawY - (selectedCU.pix_y1 >> 1);
				// This maps the chroma offset back onto the luma CU origin, so 64 + 3 = 67. The
				// chroma marker then sits size + 1 to the right of the luma block.
				double absCuMarkerXPx = cuRelXPx + selectedCU.pix_x1;
				double absCuMarkerYPx = cuRelYPx + selectedCU.pix_y1;
				drawX = absCuMarkerXPx + selectedCU.size + 1;
				drawY = absCuMarkerYPx - 0.5;
				// Cb is drawn level with the CU and Cr one chroma block plus a gap lower.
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
			// With no offsets for this LCU the type is 0, and only the centre pixel is printed.
			int sao_type = (offsets == null)?0:((detailC > 0)?offsets.type_chroma:offsets.type_luma);
			// the SAO type picks which neighbours of the centre pixel are shown
			for (int y = -1; y < 2; y++) {
				for (int x = -1; x < 2; x++) {
					boolean isOffset = false;
					// This numbers the 3x3 neighbourhood 0..8 row by row, with the centre at 4.
					// Each SAO type shows one opposite pair: 3/5 horizontal, 1/7 vertical, 0/8 and
					// 2/6 the two diagonals.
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
						// Values wider than one scaled pixel would overlap the neighbouring cell.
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
			// The extra pixel covers gaps left by truncating fractional scaled sizes.
			g2d.fillRect((int)(scale * cu.pix_x1), (int)(scale * cu.pix_y1), (int)(scale * cu.size + 1), (int)(scale * cu.size + 1));
		}	
	}

	private void drawHeatMap(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
			for (int x = 0; x < pic.sps.picWidthInLCU; x++) {
				// LCUs whose scaled extent lies wholly outside the visible panel are skipped.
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

	@Override
	protected void draw(Graphics2D g2d) {

		// Nothing can be drawn until the CU grid exists.
		if (pic.cugrid == null) return;

		String mode_predescription = "";
		if (detailMode) {
			// Every detail view reads the selected CU.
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
			// Modes 3 and 6 draw the same layers, and only the caption differs.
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
			case 7: 
				drawHeatMap(g2d);
				if (showInfo) {
					drawQuadTree(g2d);
					drawCUGrid(g2d);
					drawTileBoundaries(g2d);
					drawSliceBoundaries(g2d); 
					drawPictureBoundary(g2d); 
				}
				// In heat map mode the current CU is drawn even when info is hidden.
				drawCurrentCU(g2d);
				mode_predescription = "Heat map, bits per CU density";
				break;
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
		// Subtracting the offsets keeps the caption at a fixed place in the panel while the
		// picture is panned.
		if (mode_predescription.length() > 0) g2d.drawString(mode_predescription, 10 - offsetX, 16 - offsetY);		

	}

	@Override
	protected boolean modeHasDetail(int mode) {
		// Modes 0, 7 and 8 have no detail view, which matches the detail cases 1..6 in draw.
		return (mode != 0) && (mode != 7) && (mode != 8);
	}

	@Override
	protected double extraChromaDetailPadding() {
		return (mode == 4)?2:0;
	}

	@Override
	protected double chromaDetailVerticalOffset() {
		return (mode == 4)?2:0;
	}

	@Override
	protected boolean modeHasPic() {
		// Coding flow and heat map never draw the picture.
		return (mode != 0) && (mode != 7);	
	}

	@Override
	protected int getYUVModeNum() {
		return 6;
	}

	@Override
	protected void yuvModeChanged() {
		// The image is rebuilt first so the repaint shows the new YUV mode.
		imgGen();
		this.repaint();
	}

	@Override
	protected boolean detailModePossible() {
		switch (mode) {
		// PCM prediction units get no prediction detail view.
		case 1: return (selectedPU != null) && (!selectedPU.pcm);
		case 2: return (selectedTU != null);
		case 3: 
		case 4: 
		case 5: 
		case 6: return (selectedCU != null);
		}
		return false;
	}
	
	public void setParsedTU(TU tu) {		
		selectedTU = tu;		
	}

}
