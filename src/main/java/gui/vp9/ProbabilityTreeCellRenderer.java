/*
 * Tree cell renderer that recolors ArrayNode rows, while all other rows keep the default look set
 * by the superclass call.
 */
package gui.vp9;

import gui.GUITools;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
public class ProbabilityTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {

        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        if (node == null || !(node.getUserObject() instanceof ArrayNode))
            return this;

        ArrayNode arrayNode = (ArrayNode) node.getUserObject();

        // Coefficient leaves past index 2 take the extended color first. Otherwise a changed value
        // is highlighted unless the cell has focus, and any other node keeps the foreground chosen
        // by the superclass.
        if (arrayNode.name.contains("coef") && arrayNode.isLeaf && arrayNode.idx > 2)
            setForeground(GUITools.EXTENDED_PROBABILITY_COLOR);
        else if (arrayNode.valChanged && !(hasFocus))
            setForeground(GUITools.MODIFIED_PROBABILITY_COLOR);

        return this;
    }
}
