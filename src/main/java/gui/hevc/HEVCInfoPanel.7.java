package gui.hevc;

import data.Util;
import data.XYData;
import data.hevc.CU;
import data.hevc.DeblockEdge;
import data.hevc.HEVCPicture;
import data.hevc.TU;

import gui.GUITools;
import gui.VideoInfoPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Draws the selected TU in three stacked sections: levels, coefficients and residuals. Each
 * section has luma on the left and Cb above Cr to its right. Coordinates are in picture pixels
 * multiplied by scale.
 */
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {
    private static final Paint DASHED_IMPLIED_SIG_COEFF_FILL;
    private static final Paint DASHED_TU_FILL;

    // TU properties
    private TU selectedTU = null;
    private CU selectedCU = null;

    // For recursing the TU tree
    private double ox, oy;
    /**
     * These fields are per-pass recursion state. drawResidualDetails sets them before each call to
     * recurseResidualDetails.
     */
    private int component;
    private String detailSubSet;

    private void recurseResidualDetails(Graphics2D d, TU tu) {
        // Skip invalid chroma interiors
        if (tu == selectedTU && component > 0 && (tu.size_uv == 2 || tu.size == 2))
            return;

        int pix_x1 = tu.pix_x1;
        int pix_y1 = tu.pix_y1;
        if (component > 0 && tu != selectedTU) {
            // Chroma planes are half resolution, so a child's offset from the selected TU is
            // halved while the selected TU keeps its luma position. For example, a selected TU at
            // 16 and a child at 24 gives 24 - (8 >> 1) = 20.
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
                // Dashed marks a split that was implied rather than coded.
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

                // pix_x1 and pix_y1 were computed above for the first child and are not
                // recomputed, so the parent's chroma block is drawn at the first child's position.
                // The other three children returned, so it is drawn once.
                tu = tu.parent;
            }

            // Anti-alias
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Medium
            d.setStroke(MEDIUM);

            // The == comparison checks references, not contents. It matches only because
            // detailSubSet is only ever set from the same string literals in drawResidualDetails,
            // and Java interns literals. Setting it from a built or read string would make every
            // branch here fail.
            if (tu.sigList != null && detailSubSet == "Levels") {
                // Scan order arrows
                int prevX = -1;
                int prevY = -1;
                for (XYData datum : tu.sigList[component]) {
                    // Both start at -1, so the sum is -2 and no arrow is drawn for the first
                    // entry. After that, coordinates are non-negative and each arrow links the
                    // previous coefficient to this one.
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
                    d.setColor(datum.flag1 ? GUITools.TU_SIG_COLOR : GUITools.TU_SIG_DARKER_COLOR);
                    d.setStroke(datum.flag2 ? DASHED : NORMAL);
                    // Sub-block coordinates are in 4x4 units, so they are multiplied back to
                    // pixels.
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
                    // setPaint replaces the colour just set. Implied coefficients get the dashed
                    // fill.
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
                        // The label is skipped when it would overflow its cell.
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
                    // The first sig list entry is used as the last significant position. get(0)
                    // throws if cbf is set while the list is empty.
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
                            // The residual array is indexed in the component's own plane, so
                            // chroma uses the unadjusted luma position halved rather than the
                            // display pix_x1.
                            int px = component > 0 ? tu.pix_x1 >> 1 : tu.pix_x1;
                            int py = component > 0 ? tu.pix_y1 >> 1 : tu.pix_y1;
                            level = pic.residual == null ?
                                    "X" : Util.f16(pic.residual[component][py + Y][px + X]);
                        } else if (detailSubSet == "Coefficients") {
                            // Coefficients are row-major with a stride of size. A missing
                            // coefficient array shows zeros rather than "X".
                            level = tu.coeffs == null || tu.coeffs[component] == null ?
                                    Util.f16(0) : Util.f16(tu.coeffs[component][Y * size + X]);
                        } else
                            level = "X";
                        String dot = ".";

                        Rectangle2D stringBounds = d.getFont().getStringBounds(level, fontRenderContext);
                        // The value is drawn only if it fits in one scale-sized cell. Otherwise a
                        // dot is tried, and if even that is too wide the cell stays empty.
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
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                d.setStroke(NORMAL);
                // Every 4th line uses the brighter colour to mark the 4x4 sub-block boundaries.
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

            int size = component > 0 ? tu.size_uv : tu.size;

            // Heavy
            d.setStroke(HEAVY);
            d.setColor(GUITools.TU_COLOR);
            // The selected TU's own position is used. It equals the adjusted pix_x1 because the
            // halving applies only to other TUs.
            d.drawRect(
                    (int) ((tu.pix_x1 + ox) * scale),
                    (int) ((tu.pix_y1 + oy) * scale),
                    (int) (scale * size),
                    (int) (scale * size)
            );
        }
    }

    private void drawResidualDetails(Graphics2D d) {
        String[] detailSubSets = {"Levels", "Coefficients", "Residuals"};
        double lastMaxY = 0;

        for (String subSet : detailSubSets) {
            detailSubSet = subSet;

            // Fancy anti-alias
            ox = 0;
            // Each subset section is drawn below the previous one by offsetting oy.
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
            // Cr starts size_uv + 1 below Cb. For example, with size_uv 8, Cb is at -0.5 and Cr at
            // 8.5, leaving a 1-pixel gap.
            oy = selectedTU.size_uv + 0.5 + lastMaxY;
            component = 2;
            recurseResidualDetails(d, selectedTU);
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            d.setColor(GUITools.INFORMATIVE_COLOR);
            d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            d.drawString("Chroma Cr " + subSet, (int) (scale * (selectedTU.pix_x1 + ox) + 2), (int) (scale * (selectedTU.pix_y1 + oy) - 2));

            // Each section takes size + 6 rows, so with size 16 the sections start at 0, 22 and
            // 44.
            lastMaxY += selectedTU.size + 6;

            // Inv Quant (on levels) or Inv Transform (on coeffs)
            d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            if (subSet != "Residuals") {
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                // lastMaxY has already advanced, so the label and arrow fall in the 6-row gap
                // above the next section.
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

        // Each legend row is 15 px tall.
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

    private void drawDeblockEdge(Graphics2D d, DeblockEdge deblockEdge, Stroke stroke, Color color, boolean profile) {
        // A null edge returns before any graphics state is changed.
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
        // Chroma edges are moved from chroma-plane coordinates to the chroma blocks drawn beside
        // the CU. For example, a CU at 32 of size 16 with an edge at 20 gives diff 4, then 36,
        // then 36 + 16 + 3 = 55.
        if (deblockEdge.component != 0) {
            // Map chroma coordinates to the chroma planes drawn right of the luma CU
            double diff_x = px - (selectedCU.pix_x1 >> 1);
            double diff_y = py - (selectedCU.pix_y1 >> 1);
            double chroma_x = diff_x + selectedCU.pix_x1;
            double chroma_y = diff_y + selectedCU.pix_y1;
            px = chroma_x + selectedCU.size + 3;

            py = chroma_y - 2.5;
            // Cr is drawn size_uv + 3 below Cb.
            if (deblockEdge.component == 2)
                py += selectedCU.size_uv + 3;
        }
        // The profile is a rounded outline 0.6 wide around the 4-pixel edge. Otherwise the edge is
        // drawn as a bare 4-pixel line.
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

}
