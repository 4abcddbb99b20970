/*
 * A vertical split view with a table of a picture's SEI messages on top and, below it, the syntax
 * elements of the message last clicked. Rows list the prefix SEI messages first, then the suffix
 * ones, and `getSEI` maps a row number back to the right list. The inner table model reads the
 * current `pic` from the outer class, and `setPic` installs a fresh model so the table picks up
 * the new row count.
 */
package gui.hevc;

import data.hevc.HEVCPicture;
import data.hevc.SEI;

import gui.SyntaxElementsPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class SEIListPanel extends JSplitPane
{
  private HEVCPicture pic;
  private JTable seiTable;
  private SyntaxElementsPanel seiSyntaxPanel;
  private final static int MEDIUM_COL_WIDTH = 60;

  /**
   * Create the panel.
   */
  public SEIListPanel()
  {
    setOrientation(JSplitPane.VERTICAL_SPLIT);

    seiTable = new JTable();
    seiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    seiTable.getTableHeader().setReorderingAllowed(false);
    seiTable.setFillsViewportHeight(true);
    seiTable.addMouseListener(new MouseAdapter()
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          // With no row selected, the row number is -1 and `getSEI` returns null, so the syntax
          // panel is passed null.
          seiSyntaxPanel.setSEList(getSEI(seiTable.getSelectedRow()));
        }
    });
    JScrollPane scroll=new JScrollPane(seiTable);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    setLeftComponent(scroll);

    seiSyntaxPanel=new SyntaxElementsPanel(1);
    setRightComponent(seiSyntaxPanel);
    setDividerLocation(100);
  }
  private SEI getSEI(int seiNum)
  {
    // A null picture or a negative row yields null instead of an index error.
    if ((pic==null)||(seiNum<0))
      return null;
    // Find SEI
    if (seiNum<pic.getPrefixSEIMessages().size())
      return pic.getPrefixSEIMessages().get(seiNum);
    else
      return pic.getSuffixSEIMessages().get(seiNum-pic.getPrefixSEIMessages().size());
  }
  public void setPic(HEVCPicture pic)
  {
    this.pic=pic;
    seiTable.setModel(new SEITableModel());
    // Column 1 takes the table's current width minus the 60 px given to column 0.
    int w=seiTable.getWidth();
    seiTable.getColumnModel().getColumn(0).setPreferredWidth(MEDIUM_COL_WIDTH);
    seiTable.getColumnModel().getColumn(1).setPreferredWidth(w-MEDIUM_COL_WIDTH);
    // Clears the syntax panel, since any earlier selection belonged to the previous picture.
    seiSyntaxPanel.setSEList(null);
    // Places the divider at 30% of the split height, giving the table the upper part.
    setDividerLocation(0.3);
  }

  private class SEITableModel extends AbstractTableModel
  {
    public SEITableModel()
    {
    }

    @Override
    public int getRowCount()
    {
      if (pic==null)
        return 0;
      return pic.getPrefixSEIMessages().size()+pic.getSuffixSEIMessages().size();
    }

    @Override
    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      SEI s=getSEI(rowIndex);
      if (s==null)
        return null;
      switch(columnIndex)
      {
        case 0: // Prefix or Suffix
          // Uses the same prefix-count boundary as `getSEI`, so the label always matches the list
          // the row came from.
          return (rowIndex<pic.getPrefixSEIMessages().size())?"Prefix":"Suffix";
        case 1: // SEI text
          return s.toString();
      }
      return null;
    }

    @Override
    public String getColumnName(int column)
    {
      switch(column)
      {
        case 0:
          return "P/S";
        case 1:
          return "Type name";
      }
      return "Error!";
    }
  }
}
