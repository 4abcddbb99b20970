/*
 * Stacks two reference-list tables, L0 above L1, over a scrollable read-only text area that shows
 * DPB information. `setSlice` swaps both table models to `ReferenceListTableModel` instances for
 * the given slice, or to empty models when the slice is null. `setDPBInfo` replaces the text. The
 * two calls are independent and can be made in any order.
 */
package gui.hevc;

import data.hevc.Slice;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class ReferenceListsPanel extends JPanel
{
  private JTable l0Table;
  private JTable l1Table;
  private JTextArea dpbTextArea;

  /**
   * Create the panel.
   */
  public ReferenceListsPanel()
  {
    setBorder(new EmptyBorder(3,3,3,3));
    setLayout(new BorderLayout(0, 0));
    JPanel panel_2=new JPanel();
    add(panel_2,BorderLayout.NORTH);
    // The tables and labels stack vertically in the NORTH region, which gets its preferred height;
    // the DPB area in CENTER takes the remaining space.
    panel_2.setLayout(new BoxLayout(panel_2,BoxLayout.PAGE_AXIS));
    JLabel lblList=new JLabel("List 0:");
    panel_2.add(lblList);
    JScrollPane l0ScrollPane=new JScrollPane();
    l0ScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel_2.add(l0ScrollPane);
    l0Table=new JTable();
    // Each list table asks for a 450x120 viewport, which sets how much height the NORTH stack
    // takes from the DPB area.
    l0Table.setPreferredScrollableViewportSize(new Dimension(450,120));
    l0Table.setFillsViewportHeight(true);
    l0Table.getTableHeader().setReorderingAllowed(false);
    // The tables are display-only and cannot take keyboard focus, so Tab moves past them.
    l0Table.setFocusable(false);
    l0ScrollPane.setViewportView(l0Table);
    JLabel label=new JLabel("List 1:");
    label.setAlignmentY(Component.TOP_ALIGNMENT);
    panel_2.add(label);
    JScrollPane l1ScrollPane=new JScrollPane();
    l1ScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel_2.add(l1ScrollPane);
    l1Table=new JTable();
    l1Table.setAlignmentX(Component.LEFT_ALIGNMENT);
    l1Table.setPreferredScrollableViewportSize(new Dimension(450,120));
    l1Table.setFillsViewportHeight(true);
    l1Table.getTableHeader().setReorderingAllowed(false);
    l1Table.setFocusable(false);
    l1ScrollPane.setViewportView(l1Table);

    JPanel panel=new JPanel();
    panel.setLayout(new BorderLayout(0, 0));
    JLabel lblDpb=new JLabel("DPB Lists:");
    panel.add(lblDpb,BorderLayout.NORTH);
    add(panel,BorderLayout.CENTER);

    JScrollPane scrollPane=new JScrollPane();
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    panel.add(scrollPane,BorderLayout.CENTER);
    dpbTextArea=new JTextArea();
    dpbTextArea.setEditable(false);
    scrollPane.setViewportView(dpbTextArea);
  }

  public void setSlice(Slice s)
  {
    if (s==null)
    {
      // Empty models clear both tables when there is no slice.
      l0Table.setModel(new DefaultTableModel());
      l1Table.setModel(new DefaultTableModel());
    }
    else
    {
      l0Table.setModel(new ReferenceListTableModel(s,0));
      l1Table.setModel(new ReferenceListTableModel(s,1));
    }
  }

  public void setDPBInfo(String DPBString)
  {
    dpbTextArea.setText(DPBString);
    // `setText` leaves the caret at the end of the new text, so it is moved back to 0 to keep the
    // view scrolled to the top.
    dpbTextArea.setCaretPosition(0);
  }
}
