/*
 * Shows every count held by a ContextCounts as a tree, found by reflection over its declared
 * fields. buildTree resets the totals and passes each field to addArrayNodes, which recurses into
 * nested arrays, sums the children into each inner node and counts the leaves. setCounts then
 * installs the model and prints how many leaves were non-zero out of all leaves.
 */
package gui.vp9;

import data.vp9.ContextCounts;

import java.awt.BorderLayout;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
public class CountsTree extends JPanel {

    private JTree tree;
    private JLabel statsLabel;

    /**
     * Leaf totals for the status line. Only buildTree and addArrayNodes write them, apart from the
     * reset that setCounts does on null.
     */
    private int num, numNonZero;

    public CountsTree() {
        setLayout(new BorderLayout(0, 0));

        tree = new JTree(new DefaultMutableTreeNode());
        tree.setCellRenderer(new CountTreeCellRenderer());
        JScrollPane pane = new JScrollPane(tree);
        pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(pane, BorderLayout.CENTER);

        statsLabel = new JLabel("N/A");
        statsLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
        add(statsLabel, BorderLayout.SOUTH);
    }

    public void setCounts(ContextCounts c) {
        if (c == null) {
            num = 0;
            numNonZero = 0;
            tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        } else
            tree.setModel(new DefaultTreeModel(buildTree(c)));

        // num and numNonZero are reset above for null, otherwise by buildTree.
        statsLabel.setText("Total non-zero counts: " + numNonZero + "/" + num);
    }

    /**
     * Returns the sum of all leaves below x and also stores it as the inner node's val, so
     * CountTreeCellRenderer can size the children against it. idx is -1 for top-level fields, so
     * no index prefix is printed.
     */
    private int addArrayNodes(DefaultMutableTreeNode top, Object x, String varName, int idx) {
        ArrayNode xAsNode;
        // An array's runtime class name contains '[' (for example "[[I"), while a boxed leaf's
        // class name does not.
        if (x.getClass().getName().lastIndexOf('[') >= 0) // is array
            xAsNode = new ArrayNode(idx, 0, varName + getArraySuffix(x), false);
        else {
            // Array.get boxes int elements, so leaves arrive here as Integer.
            int xi = (Integer) x;
            xAsNode = new ArrayNode(idx, xi, null, true);
            num++;
            if (xi > 0)
                numNonZero++;
        }

        DefaultMutableTreeNode xAsTreeNode = new DefaultMutableTreeNode(xAsNode);
        top.add(xAsTreeNode);

        if (x.getClass().getName().lastIndexOf('[') >= 0) {
            int len = Array.getLength(x);
            int sum = 0;

            for (int i = 0; i < len; i++)
                sum += addArrayNodes(xAsTreeNode, Array.get(x, i), varName, i);

            xAsNode.val = sum;
            return sum;
        }

        return xAsNode.val;
    }

    private String getArraySuffix(Object x) {
        // The class name has one '[' per dimension, so int[6][2] gives "[[I", two brackets and the
        // suffix "[6][]".
        int numBrackets = x.getClass().getName().lastIndexOf('[') + 1;
        if (numBrackets == 0)
            return "";

        String str = "[" + Array.getLength(x) + "]";
        if (numBrackets > 1)
            for (int i = 0; i < numBrackets - 1; i++)
                str += "[]";

        return str;
    }

    private TreeNode buildTree(ContextCounts c) {
        num = 0;
        numNonZero = 0;
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Counts");

        for (Field f : ContextCounts.class.getDeclaredFields()) {
            try {
                // The empty catch blocks skip any field that cannot be read and leave the rest of
                // the tree intact.
                addArrayNodes(top, f.get(c), f.getName(), -1);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        return top;
    }

    public void radixChanged() {
        tree.revalidate();
    }
}
