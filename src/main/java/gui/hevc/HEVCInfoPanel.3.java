package gui.hevc;

import data.Util;
import data.hevc.CU;
import data.hevc.HEVCPicture;
import data.hevc.PU;
import data.hevc.TU;

import gui.GUITools;
import gui.VideoInfoPanel;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Information panel for HEVC pictures.
 */
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {
    private TU mouseOverTU = null;
    private TU selectedTU  = null;

    private PU mouseOverPU = null;
    private PU selectedPU  = null;

    private CU mouseOverCU = null;
    private CU selectedCU  = null;

    private void drawTileBoundaries(Graphics2D g) {
        g.setColor(GUITools.TILE_BOUNDARY_COLOR);
        g.setStroke(HEAVY);

        int x = 0;
        for (int col = 0; col < pic.tile_width.length - 1; col++) {
            // tile_width is counted in CTBs, and the running sum gives each internal boundary. For
            // example, {3, 4, 2} with CTBSize 64 gives lines at 192 and 448 luma samples before
            // scaling. The last tile is skipped because its far edge is the picture boundary.
            x += pic.tile_width[col];
            g.drawLine((int)(scale * pic.sps.CTBSize * x), 0, (int)(scale * pic.sps.CTBSize * x), (int)(scale * pic.sps.pic_height_in_luma_samples)); // SCALING
        }

        int y = 0;
        for (int row = 0; row < pic.tile_height.length - 1; row++) {
            y += pic.tile_height[row];
            g.drawLine(0, (int)(scale * pic.sps.CTBSize * y), (int)(scale * pic.sps.pic_width_in_luma_samples), (int)(scale * pic.sps.CTBSize * y));  // SCALING
        }
    }

    private void drawCUGrid(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Lines are heavy in modes 1 and 2 or when the picture is hidden.
        g.setStroke(mode == 1 || mode == 2 || !showPic ? HEAVY : NORMAL);
        g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
        FontRenderContext fontRenderContext = g.getFontRenderContext();

        // Vertical grid lines & texts
        for (int i = 0; i <= pic.sps.picWidthInLCU; i++) {
            g.setColor(GUITools.CU_COLOR);
            // Mode 4 hides the grid lines but still draws the CTB indices. The lines span
            // picWidthInLCU * CTBSize, which reaches past the picture boundary when the width is
            // not a multiple of the CTB size.
            if (mode != 4) g.drawLine((int)(i * scale * pic.sps.CTBSize), 0, (int)(i * scale * pic.sps.CTBSize), (int)(pic.sps.picHeightInLCU * pic.sps.CTBSize * scale)); // SCALING

            // Draw boundary indices (but not for the final boundary at picture's right edge)
            if (i < pic.sps.picWidthInLCU) { // NOT i==pic.sps.picWidthInLCU
                g.setColor(GUITools.INFORMATIVE_COLOR);
                // Column indices sit 5 px above the top edge, centered on their CTB. Row indices
                // are right-aligned 5 px left of the picture.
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

    private void drawPictureBoundary(Graphics2D g) {
        // Draw picture boundary
        g.setStroke(HEAVY);
        g.setColor(GUITools.PIC_COLOR);
        g.drawRect(0, 0,
                (int)(scale * pic.sps.pic_width_in_luma_samples),
                (int)(scale * pic.sps.pic_height_in_luma_samples)); // SCALING
    }

    private void drawCurrentCU(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw selected (clicked) CU
        g.setColor(GUITools.SELECTION_COLOR);
        g.setStroke(HEAVY);
        // The selected box is drawn first so that the mouse-over box is painted on top of it.
        drawCUSelectionBox(g, selectedCU);

        // Draw moused over CU
        g.setStroke(NORMAL);
        g.setColor(GUITools.CU_MOUSEOVER_COLOR);
        drawCUSelectionBox(g, mouseOverCU);
    }

    private void drawCurrentTU(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw selected (clicked) TU
        g.setColor(GUITools.TU_SELECTION_COLOR);
        g.setStroke(HEAVY);
        drawTUSelectionBox(g, selectedTU);

        // Draw moused over TU
        g.setStroke(NORMAL);
        // The color is not changed, so the mouse-over TU box uses the selection color and differs
        // only in stroke width.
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
        // As with TUs, the mouse-over PU box keeps the selection color.
        drawPUSelectionBox(g, mouseOverPU);
    }

    private void drawCUSelectionBox(Graphics2D g, CU cu) {
        if (cu == null) return;
        // The CU outline is padded by 2 samples on each side and TU/PU outlines by 1. This places
        // each box outside the block edges and keeps a CU box outside a TU or PU box of the same
        // block.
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
        Rectangle2D bounds = null;
        FontRenderContext fontRenderContext = g.getFontRenderContext();

        if (pu == null) return;

        // Quadsplit this PU if applicable
        if (pu.isSplit) {
            // Guiding quadsplit lines, not drawn in mode 8
            if (mode != 8) {
                g.setColor(GUITools.PU_INTRA_COLOR);
                // The split lines are dashed when the split is implied.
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
            // A split PU draws only its guiding lines. Returning here leaves the mode labels to
            // the leaf PUs.
            return;
        }

        // Mode 8 replaces the arrow and labels with a 3x3 dot at the PU center. It also skips the
        // split lines and the inter partition lines.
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
                // With the compensation offset below, the line keeps clear of both block edges. At
                // width 16, tx is 14 and the offset is 1, so x runs from pix_x1+1 to pix_x1+15. At
                // width 4 it runs from pix_x1+0.5 to pix_x1+3.5.
                double ty = pu.height - (pu.height < 8 ? 1 : 2);

                // Relative start position along each axis, derived from the angular mode
                double px = (Math.max(-8, pu.intra_luma_mode - 26)/16.0) + 0.5;
                // px and py set the arrow start as a fraction of the block size, and the end is
                // mirrored through the center. Mode 26 gives px 0.5, py 0 (top center to bottom
                // center). Mode 10 gives px 0, py 0.5 (left middle to right middle). Mode 2 gives
                // 0 and 1 (bottom left to top right), and mode 34 gives 1 and 0 (top right to
                // bottom left). For modes 2 to 34 both values stay within 0..1.
                double py = (Math.max(-8, 10 - pu.intra_luma_mode)/16.0) + 0.5;

                double compensationX = pu.width  < 8 ? 0.5 : 1;
                double compensationY = pu.height < 8 ? 0.5 : 1;
                double startX = pu.pix_x1 + compensationX + tx * px;
                double startY = pu.pix_y1 + compensationY + ty * py;
                double endX   = pu.pix_x1 + compensationX + tx * (1 - px);
                double endY   = pu.pix_y1 + compensationY + ty * (1 - py);
                // The arrow head grows with the zoom but is capped at 15 pixels.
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

            // Each test assigns bounds before comparing, so when s is set, bounds belongs to s.
            // The centering below relies on this, so keep the assignment inside the conditions if
            // the chain is reordered. If neither label fits with 4 px of slack, no label is drawn.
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
                g.setColor(GUITools.PU_INTRA_DARKER_COLOR);
                int x = (int)(scale * (pu.pix_x1 + pu.width));
                y   = (int)(scale * (pu.pix_y1 + pu.height));

                s = null;
                shortS = "" + pu.intra_chroma_mode;
                longS  = shortS + ":" + pu.intraChromaModeName();
                String extraLongS = "Chroma " + longS;

                if (pu.intraChromaDM) {
                    shortS = shortS + " (DM)";
                     longS =  longS + " (DM)";
                     extraLongS =  extraLongS + " (DM)";
                }

                // This uses the same pattern as the luma label: longest text first, 5 px of
                // margin, and bounds left matching s.
                if ((bounds = g.getFont().getStringBounds(extraLongS, fontRenderContext)).getWidth() <= scale * pu.width - 5) {
                    s = extraLongS;
                } else if ((bounds = g.getFont().getStringBounds(longS, fontRenderContext)).getWidth() <= scale * pu.width - 5) {
                    s = longS;
                } else if ((bounds = g.getFont().getStringBounds(shortS, fontRenderContext)).getWidth() <= scale * pu.width - 5) {
                    s = shortS;
                }

                // The label needs a scaled PU height of more than three times the text height.
                if (s != null && bounds.getHeight() * 3 < pu.height * scale) { // Ensure label isn't too tall
                    // The label is right-aligned 5 px inside the right edge, with its baseline 5
                    // px above the bottom edge.
                    x = (int)(x - (bounds.getWidth() + 5));
                    y = y - 5;
                    g.drawString(s, x, y);
                }
            }
        }
    }



    // ------------------ ALL PREDICTIONS ------------------
    private void recursePredictions (Graphics2D g, CU cu) {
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
            // "PCM" falls back to "P" when it is too wide. If even "P" is not narrower than the
            // CU, nothing is drawn.
            if (bounds.getWidth() > scale * cu.size) {
                s = "P";
                bounds = g.getFont().getStringBounds(s, fontRenderContext);
            }
            if (bounds.getWidth() < scale * cu.size) {
                g.drawString(s,
                        (int)(scale * (cu.pix_x1 + (cu.size>>1)) - bounds.getWidth() / 2),
                        (int)(scale * (cu.pix_y1 + (cu.size>>1)) + bounds.getHeight() / 2));
            }
            // PCM CUs show no prediction detail.
            return;
        } else if (cu.predmode == 2) {
            // Draw Intra Predictions
            recurseIntraPredictions(g, cu.pu);
        } else { // INTER-predicted
            // Draw Inter Predictions
            recurseInterPredictions(g, cu.pu);

            // partmode 0 draws no line, and 3 draws both halving lines. For a 32-sample CU at
            // pix_y1 0, partmode 1 puts the line at y 16, 4 at y 8 and 5 at y 24.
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
}
