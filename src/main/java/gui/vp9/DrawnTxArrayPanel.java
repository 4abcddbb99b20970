/*
 * Draws the transform blocks of one coding block as a luma rectangle with the two half-size chroma
 * planes stacked to its right, and lets a click select a transform block. paintComponent computes
 * and stores scale. mousePressed reuses it to map the click back into block coordinates and then
 * to a txParts entry in 4-sample units. It pushes the choice to the analyzer panel and the syntax
 * element panel before repainting.
 */
package gui.vp9;

import data.vp9.Block;
import data.vp9.TxBlock;

import gui.GUITools;
import gui.SyntaxElementsPanel;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DrawnTxArrayPanel extends JPanel implements MouseListener {

    private static int MARGIN = 8;

    private Block curBlock;
    private TxBlock selectedTx;

    private final VP9AnalyzerPanel ui;

    /**
     * Screen pixels per block sample, set on each paint. Hit testing in mousePressed depends on it
     * matching the last drawn layout.
     */
    private double scale;

    private SyntaxElementsPanel selPanel;

    public DrawnTxArrayPanel(VP9AnalyzerPanel ui, SyntaxElementsPanel selPanel) {
        setBackground(GUITools.BACKGROUND_COLOR);
        setPreferredSize(new Dimension(300, 400));

        this.ui = ui;
        this.selPanel = selPanel;
        addMouseListener(this);
    }

    public void setCurrent(Block b, TxBlock selected) {
        selectedTx = selected;
        curBlock = b;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (curBlock == null)
            return;

        Graphics2D g2d = (Graphics2D) g;

        if (curBlock.skip) {
            g2d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
            g2d.setColor(GUITools.INFORMATIVE_COLOR);
            g2d.drawString("Skipped", MARGIN, MARGIN + 20);
            return;
        }

        // The width must fit the luma plane plus a half-width chroma column, hence width * 1.5.
        // For example, a 64x64 block in a 300x400 panel gives min(276/96, 376/64) = 2.875.
        scale = Math.min((getWidth() - 3 * MARGIN) / ((double) curBlock.width * 1.5),
                (double) (getHeight() - 3 * MARGIN) / (double) curBlock.height);

        int[] xPos = new int[3];
        xPos[0] = MARGIN;
        xPos[1] = (int) ((double) curBlock.width * scale) + 2 * MARGIN;
        xPos[2] = (int) ((double) curBlock.width * scale) + 2 * MARGIN;
        int[] yPos = new int[3];
        yPos[0] = MARGIN;
        // Cb starts half a margin from the top and Cr starts one margin below Cb's bottom edge.
        // Both use the chroma column's x.
        yPos[1] = MARGIN / 2;
        yPos[2] = MARGIN / 2 + (int) (scale * curBlock.height / 2) + MARGIN;

        int maxX0 = curBlock.txBlocks[0][0].length;
        int maxY0 = curBlock.txBlocks[0].length;
        // Both chroma planes are iterated with the dimensions of txBlocks[1].
        int maxX1 = curBlock.txBlocks[1][0].length;
        int maxY1 = curBlock.txBlocks[1].length;

        String label;
        for (int ch = 0; ch < 3; ch++) {
            g2d.setColor(GUITools.CU_COLOR);
            g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.drawRect(xPos[ch], yPos[ch], (int) (scale * curBlock.width / (ch > 0 ? 2 : 1)),
                    (int) (scale * curBlock.height / (ch > 0 ? 2 : 1)));

            g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            for (int r = 0; r < (ch > 0 ? maxY1 : maxY0); r++)
                for (int c = 0; c < (ch > 0 ? maxX1 : maxX0); c++) {
                    TxBlock tx = curBlock.txBlocks[ch][r][c];
                    if (tx == null)
                        continue;

                    g2d.setColor(GUITools.TU_COLOR);
                    // Grid positions are in units of tx.size, and each outline is inset by 2
                    // pixels per side so neighbouring blocks stay apart.
                    if (tx != selectedTx)
                        g2d.drawRect((int) (scale * c * tx.size) + 2 + xPos[ch], (int) (scale * r * tx.size) + 2
                                + yPos[ch], (int) (scale * tx.size) - 4, (int) (scale * tx.size) - 4);
                    else {
                        g2d.fillRect((int) (scale * c * tx.size) + 2 + xPos[ch], (int) (scale * r * tx.size) + 2
                                + yPos[ch], (int) (scale * tx.size) - 4, (int) (scale * tx.size) - 4);
                        // The selected block is filled, so its label is drawn in the background
                        // color to stay readable.
                        g2d.setColor(GUITools.BACKGROUND_COLOR);
                    }

                    // Labels are drawn only when the block is wider than 15 pixels on screen.
                    if (tx.size * scale > 15) {
                        label = ch == 0 ? "Y" : (ch == 1 ? "Cb" : "Cr");
                        Rectangle2D bounds = g2d.getFont().getStringBounds(label, g2d.getFontRenderContext());
                        g2d.drawString(
                                label,
                                (int) (scale * (c * tx.size + tx.size / 2) - bounds.getWidth() / 2) + xPos[ch],
                                (int) (scale * (r * tx.size + tx.size / 2) + bounds.getHeight() / 2) + yPos[ch]);
                    }
                }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (curBlock == null || curBlock.skip)
            return;

        int ch = 0;
        int x = (int) ((e.getX() - MARGIN) / scale);
        int y;

        // A click past the luma width is in the chroma column. Subtracting width + MARGIN/scale
        // undoes the extra margin before that column, and a y beyond half the height plus a margin
        // means Cr.
        if (x > curBlock.width) { // located in cb or cr
            x = (int) (x - (curBlock.width + MARGIN / scale));
            ch++;

            y = (int) ((e.getY() - MARGIN / 2) / scale);
            if (y > curBlock.height / 2 + MARGIN / scale) { // cr
                y = (int) ((e.getY() - MARGIN * 1.5) / scale) - curBlock.height / 2;
                ch++;
            }
        } else
            y = (int) ((e.getY() - MARGIN) / scale);

        // Rejects clicks outside the chosen plane: luma must fall within width x height, and
        // chroma within half of each.
        if (x < 0 || y < 0 || ((ch > 0 || x >= curBlock.width || y >= curBlock.height) && ((ch == 0 || x >= curBlock.width / 2 || y >= curBlock.height / 2))))
            return;

        // position of the block inside its superblock, halved for chroma planes
        int offX = curBlock.px % 64;
        int offY = curBlock.py % 64;
        if (ch > 0) {
            offX >>= 1;
            offY >>= 1;
        }
        // txParts is indexed in 4-sample units across the superblock. For example, a luma block at
        // px 96 clicked at x 10 gives (10 + 32) >> 2 = 10.
        x = (x + offX) >> 2;
        y = (y + offY) >> 2;

        selectedTx = curBlock.txParts[ch][y][x];
        ui.updateWithSelectedTxBlock(curBlock, selectedTx, false);
        selPanel.setSEList(selectedTx);
        repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
