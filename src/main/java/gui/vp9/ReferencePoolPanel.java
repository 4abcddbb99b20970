/*
 * Shows two read-only tables for one decoded VP9 picture. The first lists its eight reference-pool
 * slots: the decoded picture in each slot, which of LAST, GOLDEN and ALTREF point at it, and
 * whether this frame refreshes it. The second lists its four frame contexts, with the source
 * picture of each and whether it was adapted. setPic replaces both table models at once, so every
 * later read goes through the picture passed there. Labels and tables are stacked in a single
 * column.
 */
package gui.vp9;

import data.vp9.VP9Picture;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

public class ReferencePoolPanel extends JPanel {
	private JTable refTable;
	private JScrollPane scrollingRefs;
	private JTable contextTable;

	public ReferencePoolPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// A column weight of 1.0 makes the single column fill the panel width, and the last row
		// weight gives spare height to the context table's row.
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0 };
		gridBagLayout.columnWeights = new double[] { 1.0 };
		setLayout(gridBagLayout);
		
		// Built with a null picture, so the table has zero rows until setPic is called.
		refTable = new JTable(new ReferencePoolTableModel(null));
		refTable.setFillsViewportHeight(true);
		refTable.getTableHeader().setReorderingAllowed(false);
		JLabel lblReferencePool = new JLabel("Reference pool:");
		GridBagConstraints gbc_lblReferencePool = new GridBagConstraints();
		gbc_lblReferencePool.anchor = GridBagConstraints.WEST;
		gbc_lblReferencePool.insets = new Insets(5, 5, 5, 0);
		gbc_lblReferencePool.gridx = 0;
		gbc_lblReferencePool.gridy = 0;
		add(lblReferencePool, gbc_lblReferencePool);
		
		scrollingRefs = new JScrollPane(refTable);
		scrollingRefs.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingRefs.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		GridBagConstraints gbc_scrollingRefs = new GridBagConstraints();
		gbc_scrollingRefs.insets = new Insets(0, 0, 5, 0);
		gbc_scrollingRefs.weighty = 1.0;
		gbc_scrollingRefs.weightx = 1.0;
		gbc_scrollingRefs.fill = GridBagConstraints.BOTH;
		gbc_scrollingRefs.gridx = 0;
		gbc_scrollingRefs.gridy = 1;
		add(scrollingRefs, gbc_scrollingRefs);
		
		JLabel lblFrameContexts = new JLabel("Frame contexts:");
		GridBagConstraints gbc_lblFrameContexts = new GridBagConstraints();
		gbc_lblFrameContexts.anchor = GridBagConstraints.WEST;
		gbc_lblFrameContexts.insets = new Insets(5, 5, 5, 0);
		gbc_lblFrameContexts.gridx = 0;
		gbc_lblFrameContexts.gridy = 2;
		add(lblFrameContexts, gbc_lblFrameContexts);
		
		JScrollPane paneContext = new JScrollPane();
		paneContext.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		paneContext.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		GridBagConstraints gbc_paneContext = new GridBagConstraints();
		gbc_paneContext.weighty = 1.0;
		gbc_paneContext.weightx = 1.0;
		gbc_paneContext.fill = GridBagConstraints.BOTH;
		gbc_paneContext.gridx = 0;
		gbc_paneContext.gridy = 3;
		add(paneContext, gbc_paneContext);
		
		contextTable = new JTable();
		contextTable.setFillsViewportHeight(true);
		contextTable.getTableHeader().setReorderingAllowed(false);
		paneContext.setViewportView(contextTable);

	}
	
	private class ReferencePoolTableModel extends AbstractTableModel {
		private final VP9Picture pic;
		public ReferencePoolTableModel(VP9Picture pic) {
			this.pic = pic;
		}
		@Override
		public int getRowCount() {
			// A null picture gives zero rows, so the table never asks getValueAt for cells of a
			// missing picture.
			if (pic == null)
				return 0;
			return 8;
		}
		@Override
		public int getColumnCount() {
			return 4;
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch(columnIndex) {
				case 0: return rowIndex;
				// Keyframes have no reference list, so when isInter is false both the picture and
				// the role columns show N/A.
				case 1: return pic.header.isInter ? pic.refs[rowIndex].getDecodeIndex() : "N/A";
				case 2:
					if (!pic.header.isInter)
						return "N/A";
					// Entries 1 to 3 of ref_idx are matched against this slot as LAST, GOLDEN and
					// ALTREF. One slot can hold several roles: if LAST and ALTREF both point at
					// slot 2, that row shows "LAST, ALTREF".
					boolean last = pic.header.ref_idx[1] == rowIndex;
					boolean golden = pic.header.ref_idx[2] == rowIndex;
					boolean altref = pic.header.ref_idx[3] == rowIndex;
					if (!(last || golden || altref))
						return "Unused";
					String refs = "";
					if (last)
						refs += "LAST";
					if (golden)
						refs += (refs.length() > 0 ? ", GOLDEN" : "GOLDEN");
					if (altref)
						refs += (refs.length() > 0 ? ", ALTREF" : "ALTREF");
					return refs;
				// Refresh reads the slot's flag directly, so it is shown for keyframes too.
				case 3: return pic.header.refresh_frame_flags[rowIndex] ? "Yes" : "No";
			}
			return null;
		}
		@Override
		public String getColumnName(int column) {
			switch(column) {
			case 0: return "Idx";
			case 1: return "Pic";
			case 2: return "Ref";
			case 3: return "Refresh";
			}
			return "Error!";
		}
	}
	
	private class ContextTableModel extends AbstractTableModel {
		private final VP9Picture pic;
		public ContextTableModel(VP9Picture pic) {
			this.pic = pic;
		}
		@Override
		public int getRowCount() {
			// Always four rows, one per frame-context slot.
			return 4;
		}
		@Override
		public int getColumnCount() {
			return 3;
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch(columnIndex) {
				// The slot whose index equals frame_context_idx is marked as the one this frame
				// decodes with.
				case 0: return pic.header.frame_context_idx == rowIndex ? rowIndex + ", used by this frame" : rowIndex;
				// A null context slot means the defaults are in use, labelled inter or keyframe by
				// this frame's type; otherwise the cell shows the decode index of the picture that
				// left the context there.
				case 1: return pic.contexts[rowIndex] == null ? "Defaults, " + (pic.header.isInter ? "inter" : "keyframe") : "From frame " + pic.contexts[rowIndex].getDecodeIndex();
				case 2:
					VP9Picture temp = pic.contexts[rowIndex];
					if (temp == null)
						return "N/A";
					// A context counts as not adapted when the picture that produced it was
					// error-resilient or used frame-parallel decoding mode, and as adapted
					// otherwise.
					if (temp.header.error_resilient || temp.header.frame_parallel_decoding_mode)
						return "No";
					return "Yes";
			}
			return "Error!";
		}
		@Override
		public String getColumnName(int column) {
			switch(column) {
			case 0: return "Idx";
			case 1: return "Pic";
			case 2: return "Adapted";
			}
			return "Error!";
		}
	}

	public void setPic(VP9Picture pic) {
		refTable.setModel(new ReferencePoolTableModel(pic));
		// Widths are set after setModel because the new model makes the table create fresh columns
		// with default widths. The index, picture and refresh columns take 40, 40 and 80, which
		// sum to 160, and the role column gets the rest of the viewport: a 400-pixel viewport
		// leaves it 240.
		refTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		refTable.getColumnModel().getColumn(1).setPreferredWidth(40);
		refTable.getColumnModel().getColumn(3).setPreferredWidth(80);
		refTable.getColumnModel().getColumn(2).setPreferredWidth(scrollingRefs.getViewport().getWidth() - 160);
		contextTable.setModel(new ContextTableModel(pic));
	}
}
