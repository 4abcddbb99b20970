package gui.hevc;

import data.Util;
import data.hevc.CU;
import data.hevc.DeblockEdge;
import data.hevc.HEVCPicture;
import data.hevc.SAOOffsets;
import data.hevc.TU;

import gui.GUITools;
import gui.VideoInfoPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

@SuppressWarnings("serial")
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {

  private CU selectedCU = null;
  private DeblockEdge selectedEdge = null;
  private DeblockEdge mouseOverEdge = null;
  private double ox;
  private double oy;
  private int component;

  /**
   * The grid extends pixDbf samples left of and above the block (4 for luma, 2 for chroma), so
   * samples on both sides of the top and left edges are shown.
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
      // Lines at negative i start at the block edge rather than at -pixDbf, leaving the top-left
      // corner ungridded to match the samples skipped below. Luma with blkSize 8 draws i = -3..8.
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
      // Chroma halves both coordinates and the picture size, so these panes assume a 4:2:0 layout.
      int xPic = component == 0 ? xBlk : xBlk >> 1;
      int yPic = component == 0 ? yBlk : yBlk >> 1;
      if (component > 0) { l >>= 1; k >>= 1; }
      for (int x = -pixDbf; x < blkSize; x++) {
        for (int y = -pixDbf; y < blkSize; y++) {
          if (xPic + x < 0 || yPic + y < 0 || xPic + x >= l || yPic + y >= k) continue;
          // The corner outside both the top and left edges belongs to neither edge.
          if (x < 0 && y < 0) continue;

          // 1) color
          CU cuAtPixel = pic.findCU(xPic + x, yPic + y, component > 0, true);
          // Samples in transquant-bypass CUs, or in PCM CUs while pcm_loop_filter_disable_flag is
          // set, are marked unfiltered. Otherwise a value differing from recon shows that the
          // deblocker changed it.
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
            // A value is drawn only if it fits one scale-by-scale cell. Otherwise "." is tried,
            // and if even that is too wide nothing is drawn.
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
            // The position uses the luma origin xBlk/yBlk plus the pane offset, while the sample
            // is read at chroma coordinates xPic/yPic. That lets the chroma panes be drawn beside
            // the luma block at the same scale.
            g.drawString(content, (int)(scale * (xBlk + ox + x) + (scale - rect2D.getWidth()) / 2), (int)(scale * (yBlk + oy + y) + (scale + rect2D.getHeight()) / 2 - 2));  // -2 gives better results than adding bottom padding to each line
          }
        }
      }
    }
  }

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

  private void drawDeblockEdgeDetails(Graphics2D g, DeblockEdge edge) {
    FontRenderContext frc = g.getFontRenderContext();
    final boolean luma = (edge.component == 0);
    int bitDepth = pic.sps.getBitDepth(edge.component);
    int pixDbf = luma ? 4 : 2;
    // The box spans pixDbf samples on each side of the edge and 4 samples along it. A luma
    // vertical edge gives x = px - 4, w = 8, h = 4.
    double x = edge.isVert ? edge.px - pixDbf : edge.px, y = edge.isVert ? edge.py : edge.py - pixDbf;
    int w = edge.isVert ? pixDbf << 1 : 4, h = edge.isVert ? 4 : pixDbf << 1;

    // in case of chroma -> translate coordinates
    if (luma == false) {
      // This mapping must match the pane offsets in drawDeblockerDetails: chroma coordinates are
      // made relative to the CU's chroma origin, moved to the luma origin, then shifted right by
      // size + 3 and up by 2.5, and Cr a further size_uv + 3 down.
      x -= selectedCU.pix_x1 >> 1; y -= selectedCU.pix_y1 >> 1;
      x += selectedCU.pix_x1; y += selectedCU.pix_y1;
      x += selectedCU.size + 3; y -= 2.5;
      if (edge.component == 2) y += selectedCU.size_uv + 3;
    }

    // draw rect (colored background)
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setColor(GUITools.DEBLOCK_DETAILS_BOX_COLOR);
    g.setStroke(NORMAL);
    // The extra 18 px below the samples holds the parameter line, drawn at baseline + 14.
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
          // srcForUI is read as [position along the edge][sample across the edge] for both
          // orientations. Vertical edges have across-edge columns (i) and horizontal edges have
          // across-edge rows (j), hence the swapped indices.
          String content = Util.fbd(edge.isVert ? (int)edge.srcForUI[j][i] : (int)edge.srcForUI[i][j], bitDepth);
          Rectangle2D rect2D = g.getFont().getStringBounds(content, frc);
          if (rect2D.getWidth() > scale) { content = "."; rect2D = g.getFont().getStringBounds(".", frc); }

          g.drawString(content, (int)(scale * (x + i) + (scale - rect2D.getWidth()) / 2), (int)(scale * (y + j) + (scale + rect2D.getHeight()) / 2 - 2));
        }

    // draw parameters
    g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
    String paramsStr = "";
    // Tile edges are checked before slice edges. A remaining chroma edge with bS below 2 is
    // labelled "bs < 2", and any other one "d >= beta".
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

  private void drawDeblocker(Graphics2D g) {
    if (pic.deblocker == null) return;

    // Screen bounds are turned into sample positions, then into 4-sample edge units. offsetX -100
    // at scale 4 gives 25 >> 2 = 6, starting at sample 24. The +4 keeps a partly visible last
    // column.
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
          // Long name first, then the short name, then "..." when neither fits the CTB width.
          if (rect2D.getWidth() > scale * pic.sps.CTBSize) {
            str = TU.CMP_CHARS[cmp] + ":" + (saoOffsets == null ? "N/A" : saoOffsets.getName(false, cmp > 0));
            rect2D = g.getFont().getStringBounds(str, frc);
          }
          if (rect2D.getWidth() > scale * pic.sps.CTBSize) {
            str = "..."; rect2D = g.getFont().getStringBounds(str, frc);
          }

          // Type text sits at row 2*cmp and offsets at row 2*cmp+1, 22 px plus 4 px per component
          // below the CTB top. With a line height of 10, Cb type is at top + 46 and its offsets at
          // top + 56.
          int x = (int)(scale * ((ctbX + 0.5) * pic.sps.CTBSize) - rect2D.getWidth() / 2), y = (int)(scale * (ctbY * pic.sps.CTBSize) + 12 + cmp * 2 * rect2D.getHeight() + cmp * 4 + 10);
          // A component whose baseline falls below the CTB is skipped, so its arrows and offsets
          // are not drawn either.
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
                // The vertical merge-up arrows are staggered by TOW*(3-cmp) samples, so the three
                // components' arrows do not overlap. The value is clamped so it never lies right
                // of the text start.
                int xUp = Math.min(x - TOW, (int)(scale * ctbX * pic.sps.CTBSize + scale * TOW * (3 - cmp)));
                g.drawLine(x - TOW, y, xUp, y);  // horizontal
                GUITools.drawArrow(g, xUp, y, xUp, (int)(scale * ((ctbY - 0.08) * pic.sps.CTBSize)), arrowLength, false);  // vertical
              }

              // A zero SAO type draws no offsets line.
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
}
