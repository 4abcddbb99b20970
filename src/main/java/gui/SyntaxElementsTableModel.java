/*
 * Adapts a SyntaxElementList to a read-only Swing table with one row per syntax element. It shows
 * two columns (name, value) or, when the list is CABAC, four columns that put the range and value
 * from each element's CABAC info first. Column count, headers and cell values all switch on the
 * same isCabac flag, so the three methods must change together.
 */
package gui;

import data.SyntaxElement;
import data.SyntaxElementList;
import data.Util;

import javax.swing.table.AbstractTableModel;

public class SyntaxElementsTableModel extends AbstractTableModel {

	private static final String INDENT = "    ";
	private SyntaxElementList sel = null;
	
	public SyntaxElementsTableModel(SyntaxElementList sel) {
		this.sel = sel;
	}

	@Override
	public int getRowCount() {
		// A null list or a null item list gives an empty table.
		return sel == null || sel.getItems() == null ? 0 : sel.getItems().size();
	}

	@Override
	public int getColumnCount() {
		if(sel == null)
			return 2;
		else 
			return sel.isCabac() ? 4 : 2;
	}

	@Override
	public Object getValueAt(int row, int column) {
		SyntaxElement se =  this.sel.getItems().get(row);
		
		// A null entry in the item list shows as a "..." marker in the name column, which is
		// column 2 in the CABAC layout and column 0 otherwise.
		if(se == null)
			if(sel.isCabac())
				return column == 2 ? "..." : "";
			else
				return column == 0 ? "..." : "";
		
		if(this.sel.isCabac()) {
			switch(column) {
				case 0:
					return se.getCabacInfo() == null ? null : Util.f9(se.getCabacInfo().getRange());
				case 1:
					return se.getCabacInfo() == null ? null : Util.f9(se.getCabacInfo().getValue());
				case 2:
					return this.indent(se);
				case 3:
					// The text value takes priority over the numeric value when it is present.
					return se.getTextValue() != null ? se.getTextValue() : Util.fs(se.getValue());
			}
		} else {
			switch(column) {
				case 0:
					return this.indent(se);
				case 1:
					return se.getTextValue() != null ? se.getTextValue() : Util.fs(se.getValue());
			}
		}
		return null;
	}
		
	/**
	 * Prefixes the name with four spaces per depth level to give a tree-like look, so an element
	 * at depth 2 shows eight spaces before its name.
	 */
	private String indent(SyntaxElement se) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<se.getDepth(); i++)
			sb.append(INDENT);
		sb.append(se.getName());	
		return sb.toString();
		
	}

	@Override
	public String getColumnName(int column) {
		if(sel == null || !sel.isCabac()) {
			switch(column) {
				case 0:
					return "SE Name";
				case 1:
					return "Value";
			}
		} else {
			switch(column) {
				case 0:
					return "R";
				case 1:
					return "V";
				case 2:
					return "SE Name";
				case 3:
					return "Value";
			}
		}
		return "Error!";
	}
	

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
	

}
