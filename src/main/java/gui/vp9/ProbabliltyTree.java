/*
 * Displays each probability array of a Probabilities object as a Swing tree, walking its declared
 * array fields by reflection and recursing into nested arrays. Each leaf holds three values taken
 * from the same position in the start, header-modified and adapted objects. A branch is marked
 * changed when any leaf below it has an adapted value that differs from its modified one.
 * buildTree resets and fills the two counters while it builds, so setProbabilities reads them for
 * the summary label only after the tree is built.
 */
package gui.vp9;

import data.vp9.Probabilities;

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

public class ProbabliltyTree extends JPanel {
	private JTree tree;
	private JLabel statsLabel;
	private int num;   // total number of probabilities that had a valid old value
	private int numChanged;   // total number of probabilities that were changed
	private JLabel lblStartingValue;

	public ProbabliltyTree() {
		setLayout(new BorderLayout(0, 0));
		
		tree = new JTree(new DefaultMutableTreeNode());
		tree.setCellRenderer(new ProbabilityTreeCellRenderer());
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, BorderLayout.CENTER);
		
		statsLabel = new JLabel("N/A");
		statsLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
		add(statsLabel, BorderLayout.SOUTH);
		
		lblStartingValue = new JLabel("Starting value -> Modified by header -> Adapted");
		lblStartingValue.setBorder(new EmptyBorder(3, 3, 3, 3));
		add(lblStartingValue, BorderLayout.NORTH);
	}

	/** adapted can be null */
	public void setProbabilities(Probabilities start, Probabilities modified, Probabilities adapted) {
		// With either modified or adapted missing, the view is cleared to an empty root instead of
		// being built, so a null adapted gives an empty tree.
		if (modified == null || adapted == null) {
			tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
			statsLabel.setText("N/A");
		}
		else {
			DefaultTreeModel tm = new DefaultTreeModel(buildTree(start, modified, adapted));
			tree.setModel(tm);
			statsLabel.setText("Total adapted probabilities: " + numChanged + "/" + num);
		}
	}

	// returns true if any child values are different.
	// sets up the element passed to be either an array node or value node based on the value class.
	private boolean addArrayNodes(DefaultMutableTreeNode parent, Object o, Object adapt, Object orig, String name, int idx) {
		ArrayNode el;
		boolean childDifferent = false;
		// A JVM array class name starts with one '[' per dimension, so this tests whether o is an
		// array rather than a boxed int leaf.
		if (o.getClass().getName().lastIndexOf('[') >= 0) {
			el = new ArrayNode(idx, 0, name + getArraySuffix(o), false);
		}
		else {
			el = new ArrayNode(idx, (int)o, name, true);
			el.oldVal = (int)orig;
			el.showOld = true;
			el.newVal = (int)adapt;
			
			// Compares the adapted value with the modified one, and each differing leaf adds one
			// to numChanged whatever its depth.
			if (el.newVal != el.val) {
				childDifferent = true;
				el.valChanged = true;
				numChanged++;
			}
			// Only leaves whose start value is not negative count toward the denominator num.
			if (el.oldVal >= 0)
				num++;
		}
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(el);
		parent.add(node);
		if (o.getClass().getName().lastIndexOf('[') >= 0) {
			int len = Array.getLength(o);
			for (int i=0; i < len; i++) {
				// Children keep the same field name and are told apart by their index i, and any
				// changed child passes up through the return value.
				childDifferent |= addArrayNodes(node, Array.get(o, i), Array.get(adapt, i), Array.get(orig, i), name, i);
			}
			if (childDifferent)
				el.valChanged = true;
		}
		return childDifferent;
	}
	
	private String getArraySuffix(Object o) {
		
		// Example: for an int[][][] the class name is "[[[I", so idx is 3 and the suffix is the
		// outer length plus two empty pairs, such as "[4][][]"; for a non-array idx is 0 and the
		// suffix is empty.
		int idx = o.getClass().getName().lastIndexOf('[')+1;
		if (idx == 0)
			return "";
		String suff = "[" + Array.getLength(o) + "]";
		if (idx > 1) {
			for (int i=0; i < idx-1; i++) {
				suff += "[]";
			}
		}
		return suff;
	}
	
	private TreeNode buildTree(Probabilities start, Probabilities modified, Probabilities adapted) {
		num = 0;
		numChanged = 0;
		Field[] fields = Probabilities.class.getDeclaredFields();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Frame probabilities");
		for (Field f : fields) {
			try {
				if (f.getType().isArray()) {
					// Top-level arrays get index -1, non-array fields are skipped, and a field
					// that cannot be read is skipped silently by the empty catch.
					addArrayNodes(root, f.get(modified), f.get(adapted), f.get(start), f.getName(), -1);
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
			}
		}
		return root;
	}

	/**
	 * Lays the tree out again after a radix change.
	 */
	public void radixChanged() {
		tree.revalidate();
	}

}
