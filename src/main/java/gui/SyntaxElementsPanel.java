package gui;

import data.SyntaxElementList;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Panel to show syntax elements.
 * 
 */
public class SyntaxElementsPanel extends JPanel {
	
	private static final int SMALL_COL_WIDTH = 40; // Width for the range and value columns.
	private static final int MEDIUM_COL_WIDTH = 70; // Width for the minor syntax event values.
	
	private JTable seTable;
	private JScrollPane scrollPane;
	
	private SyntaxElementList sel = null; // The current SE list.
	private JLabel bottomLabel = null;
	
	/**
	 * 1 selects the CABAC header tooltips. Any other value gets the Bool Coder wording.
	 */
	private final int codec;
	
	public SyntaxElementsPanel(int codec) {
		this.codec = codec;
		
		scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		
		seTable = new JTable();
		seTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		seTable.setCellSelectionEnabled(true);
		seTable.setColumnSelectionAllowed(true);
		seTable.setGridColor(GUITools.TABLE_GRID_COLOR);
		seTable.setFillsViewportHeight(true); // Fill even if too few rows to fill the whole space.
		seTable.getTableHeader().setReorderingAllowed(false);
		
		scrollPane.setViewportView(seTable);
		// A null list gives an empty table until setSEList is called.
		seTable.setModel(new SyntaxElementsTableModel(null));
		
		// Mouse hover listener to show tooltips for the range and value column headers.
		seTable.getTableHeader().addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// Only CABAC lists have the range and value columns at 0 and 1.
				if(sel == null || !sel.isCabac()) {
					seTable.getTableHeader().setToolTipText(null);
					return;
				}				
				int colIdx = seTable.getColumnModel().getColumnIndexAtX(e.getX());
				if(colIdx == 0) {
					// Header for range values.
					seTable.getTableHeader().setToolTipText(codec == 1 ? "CABAC Engine Range" : "Bool Coder Range");
				} else if(colIdx == 1) {
					// Header for value values.
					seTable.getTableHeader().setToolTipText(codec == 1 ? "CABAC Engine Value" : "Bool Coder Value");
				} else {
					seTable.getTableHeader().setToolTipText(null);
				}
			};
		});
		
		// Remove F2 from the table's key bindings.
		KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		// A binding may sit in a parent map shared through the UI. Removing it only from the top
		// map would leave the inherited one active.
		for(InputMap im = seTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); im != null; im = im.getParent())
			im.remove(f2);
		
		setLayout(new BorderLayout(0, 0));
		
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Displays a label below the syntax elements. Useful for 
	 * displaying current panel values.
	 * 
	 * @param text Text to display.
	 */
	public void setBottomText(String text) {
		// The bottom panel is built on the first call only. Later calls just relabel.
		if(bottomLabel == null) {
			
			JPanel bottomPanel = new JPanel();
			bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			add(bottomPanel, BorderLayout.SOUTH);
			bottomPanel.setLayout(new BorderLayout(0, 0));
		
			bottomLabel = new JLabel(text);
			bottomPanel.add(bottomLabel, BorderLayout.WEST);
			
		} else {
			bottomLabel.setText(text);
		}
	}

	/**
	 * Sets the current Syntax Element list. This
	 * presents it in the table in this panel.
	 * 
	 * @param sel SyntaxElementList to present
	 * OR null to present an empty table.
	 */
	public void setSEList(SyntaxElementList sel) {
		this.sel = sel;
		SyntaxElementsTableModel ttm = new SyntaxElementsTableModel(sel);		
		seTable.setModel(ttm);
		
		// CABAC lists put two columns in front, shifting the other columns by 2.
		int offset = (sel != null && sel.isCabac())? 2 : 0;
		
		int plannedWidth = 0;
		if(sel != null && sel.isCabac()) {
			seTable.getColumnModel().getColumn(0).setPreferredWidth(SMALL_COL_WIDTH);
			seTable.getColumnModel().getColumn(1).setPreferredWidth(SMALL_COL_WIDTH);
			plannedWidth += 2*SMALL_COL_WIDTH;
		} 
		seTable.getColumnModel().getColumn(1+offset).setPreferredWidth(MEDIUM_COL_WIDTH);
		plannedWidth += MEDIUM_COL_WIDTH;
		// This column gets the viewport width left after the fixed columns. A 400 px viewport with
		// CABAC gives 400 - 80 - 70 = 250.
		seTable.getColumnModel().getColumn(0+offset).setPreferredWidth((int)(scrollPane.getViewport().getWidth() - plannedWidth));
	}

	public void addTableMouseListener(MouseListener ml) {
		seTable.addMouseListener(ml);
	}
}
