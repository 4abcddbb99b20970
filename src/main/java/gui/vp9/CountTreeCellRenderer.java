/*
 * Tree cell renderer that places a bar next to each count node, sized by the node's share of its
 * parent's total. A node whose parent is not an ArrayNode, or whose parent total is zero, gets the
 * plain label instead, so the division never runs on zero.
 */
package gui.vp9;

import data.Util;

import gui.GUITools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
public class CountTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Shared by every row: each call empties it and re-adds this label and the bar, so the
     * returned component is rebuilt for each cell.
     */
    private JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    private JLabel bar;

    private static final int MAX_WIDTH = 250;

    public CountTreeCellRenderer() {
        panel.setOpaque(false);
        bar = new JLabel();
        bar.setOpaque(true);
        bar.setBackground(GUITools.HIGHEST_COUNT_COLOR);
        bar.setForeground(GUITools.INFORMATIVE_COLOR);
    }

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {

        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        if (node == null || !(node.getUserObject() instanceof ArrayNode))
            return this;

        ArrayNode arrayNode = (ArrayNode) node.getUserObject();
        if (arrayNode == null)
            return this;

        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        if (parent == null || !(parent.getUserObject() instanceof ArrayNode))
            return this;

        int parentVal = ((ArrayNode) parent.getUserObject()).val;
        if (parentVal == 0)
            return this;

        panel.removeAll();
        panel.add(this);
        panel.add(bar);

        // Inner nodes show their summed value on the bar, because leaves already show their value
        // in the label text.
        if (!arrayNode.isLeaf)
            bar.setText("  " + Util.f(arrayNode.val));
        else
            bar.setText("");

        // Width is a fixed 20 plus up to MAX_WIDTH scaled by val/parentVal. For example, val 30
        // under a parent of 120 gives 20 + 7500/120 = 82 pixels.
        bar.setPreferredSize(new Dimension(20 + arrayNode.val * MAX_WIDTH / parentVal, bar.getPreferredSize().height));

        return panel;
    }
}
