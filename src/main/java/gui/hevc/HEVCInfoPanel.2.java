package gui.hevc;

import data.Util;
import data.XYData;
import data.YUVFile;
import data.hevc.CU;
import data.hevc.DeblockEdge;
import data.hevc.HEVCPicture;
import data.hevc.Slice;

import gui.GUITools;
import gui.VideoInfoPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.JOptionPane;

public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {

	private CU selectedCU = null;

	private void updateDebugYUV() {
		// Mismatches are only searched on a decoded picture that has something to compare against.
		// When simpix is set, the YUV file is not loaded.
		if (pic != null && pic.isDecoded() && (yuvFile != null || simpix != null)) {
			if (simpix == null) {
				// The YUV file's frame order decides whether the display index or the decode index
				// picks the frame.
				if (YUVFile.getOrder().equals("DISPLAY"))
					yuvFile.setFrame(pic.getDisplayIndex());
				else
					yuvFile.setFrame(pic.getDecodeIndex());
				try {
					yuvFile.load();
				} catch (IOException e) {
					// After an IO error the dialog is shown, and the mismatch search below still
					// runs.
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
		// The mouse position is in luma samples and deblocking edges lie on a 4-sample grid, so dx
		// and dy count grid cells. For example, a position of (9.2, 13.0) gives (2.3, 3.25).
		double dx = detailMouseOverDoubleX / 4f;
		double dy = detailMouseOverDoubleY / 4f;

		// Pick the orientation whose grid line is nearer the pointer. In the example, x is 0.3
		// from a line and y is 0.25, so a horizontal edge is chosen.
		boolean metricVertical = Math.abs(dx - Math.round(dx)) < Math.abs(dy - Math.round(dy));
		int x, y;
		// Round the coordinate that crosses the edge to the nearest grid line and floor the other,
		// so the pick is the edge segment the pointer lies on. The example gives (2, 3).
		if (metricVertical) {
			x = (int) Math.round(dx);
			y = (int) Math.floor(dy);
		} else {
			x = (int) Math.floor(dx);
			y = (int) Math.round(dy);
		}

		// chroma positions are scaled up before clipping
		if (detailMouseOverC != 0) {
			x <<= 1;
			y <<= 1;
		}

		// Keep the pick inside the visible detail window, measured in the same 4-sample units.
		x = Util.clip(x, detailWindowX >> 2, (detailWindowX + detailWindowW - 1) >> 2);
		y = Util.clip(y, detailWindowY >> 2, (detailWindowY + detailWindowH - 1) >> 2);

		// Points past the picture width or height have no edge.
		if (x >= pic.sps.pic_width_in_luma_samples >> 2)
			return null;
		if (y >= pic.sps.pic_height_in_luma_samples >> 2)
			return null;

		// Turn grid units back into sample positions for getEdge. Luma is scaled by 4 and chroma
		// by 2, on top of the earlier doubling.
		if (detailMouseOverC == 0) {
			x <<= 2;
			y <<= 2;
		} else {
			x <<= 1;
			y <<= 1;
		}

		DeblockEdge e = ((HEVCPicture) pic).deblocker.getEdge(x, y, detailMouseOverC, metricVertical);

		// If the preferred orientation has no edge here, fall back to the other one, so a click
		// near a corner still selects something.
		if (e == null) {
			e = ((HEVCPicture) pic).deblocker.getEdge(x, y, detailMouseOverC, !metricVertical);
		}

		return e;
	}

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
					// Use the longest label whose width plus 4 fits the scaled CTB width minus 5.
					// If none fits, the label is skipped.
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
						// Index, address and substream labels are stacked at one third of the CTB
						// height, offset by 0.5, 1.5 and 2.5 text heights.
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
				// Flush markers sit at the bottom-right corner of their CTB.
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
				// The arrow is highlighted when the selected CU's raster address, y *
				// picWidthInLCU + x, matches this load's target.
				if (selectedCU != null && selectedCU.addr == xy.y * pic.sps.picWidthInLCU + xy.x)
					g.setColor(GUITools.CABAC_ARROW_HIGHLIGHTED_COLOR);
				else
					g.setColor(GUITools.CABAC_ARROW_COLOR);

				// The route starts at the bottom-right of the source CTB (dx, dy) and runs
				// vertically up to the target's row. An arrow then points left to the target's
				// top-left corner, and a dot marks the source.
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

	private void drawSliceBoundaries(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(GUITools.SLICE_COLOR);

		for (int x = 0; x < pic.sps.picWidthInLCU; x++)
			for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
				CU cu = pic.cugrid[x][y];
				if (cu == null)
					continue;
				// Boundaries are found by comparing only the left and top neighbours, so each edge
				// is drawn once, on this CU's left or top side.
				if (x > 0 && cu.realSlice != pic.cugrid[x - 1][y].realSlice) {
					// shift the line where a tile boundary coincides
					int offset = (cu.tileIdx != pic.cugrid[x - 1][y].tileIdx) ? 3 : 0;
					// A slice segment boundary inside the same slice is dashed, and a new slice
					// gets a solid heavy line.
					if (cu.realSlice.dependent_slice_segment_flag && cu.slice == pic.cugrid[x - 1][y].slice)
						g.setStroke(DASHED_HEAVY);
					else
						g.setStroke(HEAVY);

					// The line length is capped at the picture height so partial CTBs at the
					// border are not overdrawn.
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

	private void recurseQuadTree(Graphics2D g, CU cu, Color c) {
		if (cu == null)
			return;

		if (cu.isSplit) {
			// Each quadtree level is drawn darker than its parent, with blue kept longest. For
			// example, white (255,255,255) becomes (84,84,189) one level down.
			int r = c.getRed() * 85 >> 8;
			int gr = c.getGreen() * 85 >> 8;
			int b = c.getBlue() * 190 >> 8;
			Color cDarker = new Color(r, gr, b);

			// Children are drawn first so this CU's split lines end up on top of theirs.
			recurseQuadTree(g, cu.subCUs[0], cDarker);
			recurseQuadTree(g, cu.subCUs[1], cDarker);
			recurseQuadTree(g, cu.subCUs[2], cDarker);
			recurseQuadTree(g, cu.subCUs[3], cDarker);

			g.setColor(c);

			// Splits implied by the picture border are dashed, and signalled splits are solid.
			g.setStroke(cu.impliedSplit ? DASHED : NORMAL);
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
			if (bounds.getWidth() > scale * cu.size)
				str = "P";

			bounds = g.getFont().getStringBounds(str, frc);

			// The label is drawn only if it is strictly narrower than the scaled CU. Otherwise
			// nothing appears.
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

	private void drawQuadTree(Graphics2D g) {

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		g.setStroke(NORMAL);

		for (int x = 0; x < pic.sps.picWidthInLCU; x++)
			for (int y = 0; y < pic.sps.picHeightInLCU; y++) {
				CU cu = pic.cugrid[x][y];
				if (pic.cugrid[x][y] == null)
					continue;
				// Skip whole CTBs that lie outside the visible area before recursing.
				if (offsetX + pic.cugrid[x][y].pix_x2 * scale < 0 || offsetY + pic.cugrid[x][y].pix_y2 * scale < 0 || offsetX + pic.cugrid[x][y].pix_x1 * scale > getWidth() || offsetY
						+ pic.cugrid[x][y].pix_y1 * scale > getHeight()) {
					continue;
				}
				recurseQuadTree(g, cu, GUITools.CU_COLOR);
			}
	}

}
