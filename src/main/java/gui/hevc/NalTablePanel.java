/*
 * A Swing panel that lists the NAL units of a loaded sequence in a table, with a count label above
 * it and an extract button below it. `setUI` has to run before the user interacts with the panel,
 * because the mouse and button handlers call into the `HEVCAnalyzerPanel` without null checks.
 * `setBitStream` installs a `NalTabelModel` for the sequence, or an empty model when given null,
 * and toggles the button to match. Clicks on rows are reported to the analyzer, and the analyzer
 * can select a row back through `setIdx`.
 */
package gui.hevc;

import data.hevc.HEVCSequence;
import data.hevc.NALUnit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class NalTablePanel extends JPanel
{
  /**
   * Pixel widths: the small one is for the TID column, the medium one for position and size, and
   * the NAL type column takes whatever width is left.
   */
  private final static int SMALL_COL_WIDTH=30;
  private final static int MEDIUM_COL_WIDTH=50;
  private JLabel lblStatsLabel;
  private JTable nalTable;
  private HEVCAnalyzerPanel ui;
  private JPanel panel;
  /**
   * Read by the double-click handler; it stays null until `setBitStream` is given a sequence.
   */
  private HEVCSequence bs;
  private JButton btnExtractSelectedNal;

  /**
   * Create the panel.
   */
  public NalTablePanel()
  {
    setLayout(new BorderLayout(0, 0));
    JScrollPane scrollPane=new JScrollPane();
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    add(scrollPane,BorderLayout.CENTER);
    nalTable=new JTable();
    // Multiple intervals let several NAL units be chosen for extraction in one go.
    nalTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    nalTable.getTableHeader().setReorderingAllowed(false);
    nalTable.setFillsViewportHeight(true);
    nalTable.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // `bs` is null before any stream is opened, and `getSelectedRow` returns -1 when no row is
        // selected, so both must be checked before indexing the list.
        if (e.getClickCount()>=2 && bs!=null && nalTable.getSelectedRow()>=0)
        {
          NALUnit nal=bs.getNalUnits().get(nalTable.getSelectedRow());
          // Only units with a non-negative `picIdx` are passed to the decoder together with their
          // slice index.
          if (nal.picIdx>=0)
            ui.decodePicFromNalIdx(nal.picIdx,nal.sliceIdx);
        }
      }
      @Override
      public void mousePressed(MouseEvent e)
      {
        // -1 is sent when zero rows or several rows are selected, so the analyzer only ever
        // receives a single-row choice.
        ui.updateUIWithSelectedNAL((nalTable.getSelectedRowCount()!=1)?-1:nalTable.getSelectedRow());
      }
    });
    nalTable.getTableHeader().addMouseMotionListener(new MouseMotionAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent e)
      {
        // The tooltip is chosen by the column under the pointer; column 1 and any area outside the
        // columns clear it.
        int col = nalTable.getColumnModel().getColumnIndexAtX(e.getX());
        if (col==0)
          nalTable.getTableHeader().setToolTipText("Bitstream position");
        else if (col==2)
          nalTable.getTableHeader().setToolTipText("Temporal ID");
        else if (col==3)
          nalTable.getTableHeader().setToolTipText("NAL size in bytes");
        else
          nalTable.getTableHeader().setToolTipText(null);
      }
    });
    scrollPane.setViewportView(nalTable);

    panel=new JPanel();
    ((FlowLayout)panel.getLayout()).setAlignment(FlowLayout.LEFT);
    add(panel,BorderLayout.NORTH);

    lblStatsLabel=new JLabel("No bitstream opened");
    panel.add(lblStatsLabel);

    JPanel panel_1=new JPanel();
    add(panel_1,BorderLayout.SOUTH);

    btnExtractSelectedNal=new JButton("Extract selected NAL units");
    btnExtractSelectedNal.setEnabled(false);
    btnExtractSelectedNal.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
       ui.extractNals(nalTable.getSelectedRows());
      }
    });
    panel_1.add(btnExtractSelectedNal);
  }

  public void setUI(HEVCAnalyzerPanel ui)
  {
    this.ui=ui;
  }

  public void setBitStream(HEVCSequence bs)
  {
    this.bs=bs;
    if (bs!=null)
    {
      nalTable.setModel(new NalTabelModel(bs));
      lblStatsLabel.setText(bs.getNalUnits().size()+" NAL units total");
      // This is the table's current width. For example, at 400 px column 1 asks for 400-30-2*50 =
      // 270 px.
      int w=nalTable.getWidth();
      nalTable.getColumnModel().getColumn(0).setPreferredWidth(MEDIUM_COL_WIDTH);
      nalTable.getColumnModel().getColumn(1).setPreferredWidth(w-SMALL_COL_WIDTH-MEDIUM_COL_WIDTH*2);
      nalTable.getColumnModel().getColumn(2).setPreferredWidth(SMALL_COL_WIDTH);
      nalTable.getColumnModel().getColumn(3).setPreferredWidth(MEDIUM_COL_WIDTH);

      btnExtractSelectedNal.setEnabled(true);
    }
    else
    {
      lblStatsLabel.setText("No bitstream opened");
      // The empty model has no columns, which is why the column-width code runs only in the
      // non-null branch.
      nalTable.setModel(new DefaultTableModel());
      btnExtractSelectedNal.setEnabled(false);
    }
  }
  public void setBusy(boolean busy)
  {
    // Disabling the table blocks selection and clicks while the analyzer is busy.
    nalTable.setEnabled(!busy);
  }

  public void setIdx(int idx)
  {
    // Selects exactly the one row and scrolls the table until that row is visible; `idx` has to be
    // a valid row index.
    nalTable.getSelectionModel().setSelectionInterval(idx,idx);
    nalTable.scrollRectToVisible(nalTable.getCellRect(idx,0,true));
  }
}
