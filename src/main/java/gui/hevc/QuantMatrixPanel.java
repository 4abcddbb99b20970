/*
 * Shows one scaling matrix of the current picture as a table of coefficients, taken from either
 * the SPS or the PPS scaling list, together with its DC coefficient and the syntax elements that
 * coded the chosen list. Two combo boxes drive the view. The source box sets `usePPSlist` and then
 * refreshes both the table and the syntax panel, while the matrix box refreshes only the table.
 * `setPicture` loads both lists and selects a source, and that selection runs the source listener,
 * which redraws everything. Until a picture is set, both lists are null and cells show "-".
 */
package gui.hevc;

import data.hevc.HEVCPicture;
import data.hevc.ScalingList;
import data.hevc.TU;

import gui.GUITools;
import gui.SyntaxElementsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class QuantMatrixPanel extends JPanel
{
  /**
   * The order matters: index 0 is SPS and index 1 is PPS, and the source listener maps any index
   * above 0 to the PPS list.
   */
  private static final String[] LIST_SOURCES = {"SPS", "PPS"};
  private static final String[] SIZE_LABELS = {"4x4", "8x8", "16x16", "32x32"};
  private static final String NO_DC_STRING="Not present for this size";
  private static final String SPS_NOT_USED_STRING="Only PPS coefficients are used in this picture";
  private static final String NO_QM_STRING="No custom or default scaling list present";
  private ScalingList spsList;
  private JTable coeffTable;
  private JComboBox<Matrix> matrixComboBox;
  /**
   * Which list the user chose to view, whereas `ppsListActive` records whether the picture's PPS
   * carries its own list.
   */
  private boolean usePPSlist = false;
  private boolean ppsListActive = false;
  private JLabel dcCoeffValueLabel;
  private JComboBox<String> spsPpsComboBox;
  private JLabel noteLabel;
  private SyntaxElementsPanel syntaxList;
  private ScalingList ppsList;
  /**
   * Identifies a matrix by `sizeId` (0 to 3, an index into `SIZE_LABELS`) and by `matrixId` within
   * that size.
   */
  private class Matrix
  {
    int sizeId;
    int matrixId;
    public Matrix(int sizeId, int matrixId)
    {
      this.sizeId = sizeId;
      this.matrixId = matrixId;
    }

    @Override
    public String toString()
    {
      // For sizes 0 to 2, `matrixId` values 0 to 2 count as intra and 3 to 5 as inter; for 32x32
      // only `matrixId` 0 is intra. For example, sizeId 1 with matrixId 4 gives "8x8 Inter"
      // followed by `TU.CMP_CHARS[1]`.
      boolean intra = (matrixId < (sizeId == 3 ? 1 : 3));
      int cmpIdx = (sizeId == 3 ? 0 : matrixId % 3); // 32x32 matrices are always labelled with the first component
      return SIZE_LABELS[sizeId]+" "+(intra?"Intra":"Inter")+" "+TU.CMP_CHARS[cmpIdx];
    }
  }
  /**
   * Create the panel.
   */
  public QuantMatrixPanel()
  {
    setLayout(new BorderLayout(0, 0));
    JPanel help = new JPanel();
    help.setBorder(new EmptyBorder(4,4,4,4));
    add(help, BorderLayout.NORTH);


    JPanel panel=new JPanel();
    add(panel,BorderLayout.CENTER);
    panel.setLayout(new BorderLayout(0, 0));
    JPanel panel_1=new JPanel();
    panel.add(panel_1,BorderLayout.NORTH);
    panel_1.setLayout(new GridBagLayout());

    // This placeholder 4x4 grid is replaced by a fresh model each time `updateMatrix` runs.
    coeffTable = new JTable(4,4);
    GridBagConstraints gbc_scalingTable=new GridBagConstraints();
    gbc_scalingTable.weightx=1;
    gbc_scalingTable.insets=new Insets(10,10,5,10);
    gbc_scalingTable.anchor=GridBagConstraints.NORTH;
    gbc_scalingTable.fill=GridBagConstraints.HORIZONTAL;
    gbc_scalingTable.gridx=0;
    gbc_scalingTable.gridy=0;
    panel_1.add(coeffTable,gbc_scalingTable);
    coeffTable.setColumnSelectionAllowed(true);
    coeffTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    coeffTable.setCellSelectionEnabled(true);
    JPanel panel_3=new JPanel();
    panel_3.setAlignmentX(Component.LEFT_ALIGNMENT);
    GridBagConstraints gbc_panel_3=new GridBagConstraints();
    gbc_panel_3.insets=new Insets(0,10,5,0);
    gbc_panel_3.anchor=GridBagConstraints.NORTHWEST;
    gbc_panel_3.gridx=0;
    gbc_panel_3.gridy=1;
    panel_1.add(panel_3,gbc_panel_3);
    panel_3.setBorder(new EmptyBorder(4,4,4,4));
    panel_3.setLayout(new BoxLayout(panel_3,BoxLayout.X_AXIS));
    JLabel lblDcCoefficient=new JLabel("DC Coefficient: ");
    panel_3.add(lblDcCoefficient);

    dcCoeffValueLabel=new JLabel(NO_DC_STRING);
    panel_3.add(dcCoeffValueLabel);
    JLabel usedSyntaxElementsLabel=new JLabel("Syntax elements used to code this set of scaling lists:");
    GridBagConstraints gbc_usedSyntaxElementsLabel=new GridBagConstraints();
    gbc_usedSyntaxElementsLabel.insets=new Insets(2,2,2,2);
    gbc_usedSyntaxElementsLabel.anchor=GridBagConstraints.WEST;
    gbc_usedSyntaxElementsLabel.gridx=0;
    gbc_usedSyntaxElementsLabel.gridy=2;
    panel_1.add(usedSyntaxElementsLabel,gbc_usedSyntaxElementsLabel);

    syntaxList=new SyntaxElementsPanel(1);
    panel.add(syntaxList,BorderLayout.CENTER);
    help.setLayout(new BorderLayout(0,6));
    noteLabel=new JLabel("No stream loaded");
    help.add(noteLabel,BorderLayout.NORTH);
    noteLabel.setForeground(GUITools.NOTE_COLOR);
    noteLabel.setFont(GUITools.NOTE_FONT);

    JPanel panel_4=new JPanel();
    help.add(panel_4);
    panel_4.setLayout(new BoxLayout(panel_4,BoxLayout.X_AXIS));
    JLabel pickAMatrixLabel=new JLabel("Pick a matrix: ");
    panel_4.add(pickAMatrixLabel);
    spsPpsComboBox=new JComboBox<String>();
    panel_4.add(spsPpsComboBox);
    spsPpsComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        usePPSlist=(spsPpsComboBox.getSelectedIndex()>0);
        updateMatrix((Matrix) matrixComboBox.getSelectedItem());
        // Update SE panel
        ScalingList list=usePPSlist?ppsList:spsList;
        if (syntaxList==null)
          return;
        syntaxList.setSEList(list);
      }
    });
    // Removing this input map drops the look-and-feel key bindings that apply while the combo box
    // or one of its children has focus, so those keystrokes are not handled by the box.
    SwingUtilities.replaceUIInputMap(spsPpsComboBox,JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,null);

    panel_4.add(Box.createHorizontalStrut(10));
    matrixComboBox=new JComboBox<Matrix>();
    panel_4.add(matrixComboBox);
    matrixComboBox.addActionListener(new ActionListener()
  {
      public void actionPerformed(ActionEvent e)
      {
        updateMatrix((Matrix) matrixComboBox.getSelectedItem());
      }
    });
    SwingUtilities.replaceUIInputMap(matrixComboBox,JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,null);
    // `i/6` and `i%6` give six matrices each for 4x4, 8x8 and 16x16 (i = 0 to 17). Then i = 18 and
    // 19 give the only two 32x32 matrices, with matrixId 0 and 1.
    for (int i=0; i<20; i++)
      matrixComboBox.addItem(new Matrix(i/6,i%6));
    for (String s:LIST_SOURCES)
      spsPpsComboBox.addItem(s);

  }

  protected void updateMatrix(Matrix mat)
  {
    if (coeffTable==null)
      return;
    // Get list
    ScalingList list=usePPSlist?ppsList:spsList;
    // Update table
    int size=(mat.sizeId==0)?4:8;
    DefaultTableModel model = new DefaultTableModel(size,size);
    for (int r=0; r < size; r++)
      for (int c=0; c < size; c++)
      {
        int tr=r;
        int tc=c;
        // A 16x16 matrix is sampled at 2r+1 and a 32x32 matrix at 4r+1. For example, r = 3 reads
        // coordinate 7 in a 16x16 matrix and 13 in a 32x32 one.
        if (mat.sizeId==2)
        {
          tr=(tr<<1)+1;
          tc=(tc<<1)+1;
        }
        else if (mat.sizeId==3)
        {
          tr=(tr<<2)+1;
          tc=(tc<<2)+1;
        }
        // The value for (tr, tc) is written at table row c, column r, so `getScalingCoeff`'s third
        // argument runs along the table's columns.
        model.setValueAt((list!=null)?list.getScalingCoeff(mat.sizeId, mat.matrixId, tr, tc):"-", c, r);
      }
    // Update DC coefficient (for 16x16 and 32x32 only)
    dcCoeffValueLabel.setText((mat.sizeId>1)?((list==null)?"-":(""+list.getScalingCoeff(mat.sizeId,mat.matrixId,0,0))):
                          NO_DC_STRING);
    coeffTable.setModel(model);
  }

  public void setPicture(HEVCPicture pic)
  {
    // The picture and its SPS and PPS must be non-null. `spsList` is dereferenced on the next line
    // whenever `ppsListActive` is true.
    spsList=pic.sps.scalingList;
    ppsList=pic.pps.scalingList;
    ppsListActive=pic.pps.pps_scaling_list_data_present_flag;
    // The note is shown when a PPS list replaces a non-default SPS list, or when scaling lists are
    // disabled. Its text is the "PPS only" message when lists are enabled and the "none present"
    // message otherwise.
    noteLabel.setVisible((ppsListActive&&(!spsList.isDefault()))|(!pic.sps.scaling_list_enabled_flag));
    noteLabel.setText((pic.sps.scaling_list_enabled_flag)?SPS_NOT_USED_STRING:NO_QM_STRING);
    // `setSelectedIndex` fires the source box's action listener, which redraws the table and
    // syntax panel from the newly loaded lists; PPS is preselected when the PPS carries its own
    // list.
    spsPpsComboBox.setSelectedIndex((ppsListActive)?1:0);
  }
}
