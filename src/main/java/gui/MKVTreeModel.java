/*
 * Adapts a parsed MKV file to Swing's TreeModel. The root is the MKVFile and its children are its
 * top-level elements. An element that holds a block lists the block's fields followed by its
 * frames, other elements list their own children, and anything else is a leaf. getPathToFramePos
 * searches the elements for a frame at a given position to build a TreePath, and radixChanged
 * sends change events for the elements shown as leaves to registered listeners.
 */
package gui;

import data.mkv.EBMLElement;
import data.mkv.MKVBlock;
import data.mkv.MKVFile;
import data.mkv.MKVFrame;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

// Represents the tree structure of a MKV video file. Element is represent as a Java object, which contains pointers to the children
public class MKVTreeModel implements TreeModel {
	private MKVFile mkvFile;
	private List<TreeModelListener> listeners = new ArrayList<>();
	
	public MKVTreeModel(MKVFile t) {
		mkvFile = t;
	}
	
	public Object getRoot() {
		return mkvFile;
	}

	/**
	 * For an element holding a block, fields come first and then frames: with 3 fields and 2
	 * frames, indexes 0 to 2 are fields, 3 is frame 0 and 4 is frame 1. An unrecognised parent
	 * yields an error string rather than an exception.
	 */
	public Object getChild(Object parent, int index) {
		if (parent == mkvFile)
			return mkvFile.getElements().get(index);
		else if (parent instanceof EBMLElement) {
			EBMLElement ebml = (EBMLElement)parent;
			
			if (ebml.getBlock() != null) {
				MKVBlock block = ebml.getBlock();
				int numFields = block.getFields().size();
				if (index >= numFields)
					return block.getFrames().get(index - numFields);
				else
					return block.getFields().get(index);
			} else
				return ebml.getChild(index);
		} else
			return "Error - unknown node!";
	}

	/**
	 * Counts must match the indexing in getChild: fields plus frames for block holders, and 0 for
	 * anything unrecognised.
	 */
	public int getChildCount(Object parent) {
		if (parent == mkvFile)
			return mkvFile.getElements().size();
		else if (parent instanceof EBMLElement) {
			EBMLElement ebml = (EBMLElement)parent;
			if (ebml.getBlock() != null)
				return ebml.getBlock().getFields().size() + ebml.getBlock().getFrames().size();
			else
				return ebml.getNumChildren();
		}
		
		return 0;
	}

	/**
	 * An element with a block can be expanded even when it is not a master element, because its
	 * fields and frames are listed as its children.
	 */
	public boolean isLeaf(Object node) {
		if (node == mkvFile)
			return false;
		else if (node instanceof EBMLElement) {
			EBMLElement ebml = (EBMLElement)node;
			return !ebml.isMaster() && ebml.getBlock() == null;
		} else if (node instanceof MKVBlock)
				return false;
		else
			return true;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		// Editing not supported 
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == mkvFile)
			return mkvFile.getElements().indexOf(child);
		else if (parent instanceof EBMLElement && ((EBMLElement) parent).getBlock() != null)
			return getIndexOfChild(((EBMLElement) parent).getBlock(), child); // fields and frames, as getChild
		else if (parent instanceof EBMLElement) {
			EBMLElement ebml = (EBMLElement)parent;
			if (ebml.getChildren() == null)
				return -1;
			else
				return ebml.getChildren().indexOf(child);
		} else if (parent instanceof MKVBlock) {
			MKVBlock block = (MKVBlock)parent;
			if (child instanceof MKVFrame)
				return block.getFrames().indexOf(child) + block.getFields().size();
			else
				return block.getFields().indexOf(child);
		}
		
		return -1;
	}
	
	/**
	 * Follows parent links upward, inserting each element at the front, then puts the file first,
	 * giving the root-to-node order that TreePath expects.
	 */
	private Object[] getPath(EBMLElement node) {
		ArrayList<Object> path = new ArrayList<>();
		while (node != null) {
			path.add(0, node);
			node = node.getParent();
		}
		
		path.add(0, mkvFile);
		
		return path.toArray();
	}
	
	/**
	 * Masters with a child list are only walked through; every other element gets its own
	 * treeNodesChanged event whose path ends at that element.
	 */
	private void fireWithNodes(List<EBMLElement> nodes) {
		for (EBMLElement node : nodes) {
			if (!node.isMaster() || node.getChildren() == null) {
				// Fire event on non-expandable node
				for (TreeModelListener l : listeners)
					l.treeNodesChanged(new TreeModelEvent(this, getPath(node)));
			} else
				fireWithNodes(node.getChildren());
		}
	}
	
	/**
	 * Depth-first search, where an element's block is searched only when the element has no child
	 * list. On a match the frame is inserted first and then each ancestor as the recursion
	 * unwinds, always at the front, so the list runs from the top level down to the frame. The
	 * first match wins.
	 */
	private boolean findElement(List<Object> path, EBMLElement node, int pos) {
		if (node.getChildren() != null) {
			for (EBMLElement e : node.getChildren()) {
				if (findElement(path, e, pos)) {
					path.add(0, e);
					return true;
				}
			}
		} else if (node.getBlock() != null) {
			for (MKVFrame frame : node.getBlock().getFrames()) {
				if (frame.getPosition() == pos) {
					path.add(0, frame);
					return true;
				}
			}
		}
		
		return false;
	}
	
	// Returns series of Java objects (MKVFile, EBMLElement or MKVFrame) to reach frame within Tree
	public TreePath getPathToFramePos(int pos) {
		LinkedList<Object> path = new LinkedList<>();
		
		for (EBMLElement node : mkvFile.getElements()) {
			// The top-level element and the file are added here because findElement never adds the
			// element it was called on; null is returned when no frame has position pos.
			if (findElement(path, node, pos)) {
				path.add(0, node);
				path.add(0, mkvFile);
				return new TreePath(path.toArray());
			}
		}
		
		return null;
	}
	
	public void radixChanged() {
		// Reports every element shown as a leaf as changed, so listening views redraw its label.
		fireWithNodes(mkvFile.getElements());
	}
	
	// Listener management
	public void addTreeModelListener(TreeModelListener l) {
		// A listener added twice stays in the list twice and is notified once per registration;
		// remove drops only the first match.
		listeners.add(l);
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l); 
	}
}
