/*
 * Splits the transform view vertically, with a DrawnTxArrayPanel on top and a SyntaxElementsPanel
 * below. The drawing panel is handed the same selection panel, and setCurrent passes one block to
 * both.
 */
package gui.vp9;

import data.vp9.Block;
import data.vp9.TxBlock;

import gui.SyntaxElementsPanel;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class TxPanel extends JSplitPane {
	private SyntaxElementsPanel selPanel;
	private DrawnTxArrayPanel drawnTxArrayPanel;

	public TxPanel(VP9AnalyzerPanel analyzerPanel) {
		this.setResizeWeight(0.4);
		this.setOrientation(JSplitPane.VERTICAL_SPLIT);
		selPanel = new SyntaxElementsPanel(2);
		setRightComponent(selPanel);
		drawnTxArrayPanel = new DrawnTxArrayPanel(analyzerPanel, selPanel);
		setLeftComponent(drawnTxArrayPanel);
		
		// remove key bindings from input map of the split pane
		SwingUtilities.replaceUIInputMap(this,  WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
	}

	public void setCurrent(Block blk, TxBlock info) {
		drawnTxArrayPanel.setCurrent(blk, info);
		selPanel.setSEList(info);
	}
}
