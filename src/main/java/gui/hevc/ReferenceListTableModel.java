/*
 * Presents one reference picture list of a slice as a nine-column table. Each row gives the index,
 * the POC, the long-term flag, and a weighted-prediction weight and offset for each of Y, Cb and
 * Cr. The `list` field picks the L0 or L1 arrays, and the row count is that list's active
 * reference count, so every array read must hold at least that many entries.
 */
package gui.hevc;

import data.Util;
import data.hevc.Slice;

import javax.swing.table.AbstractTableModel;

public class ReferenceListTableModel extends AbstractTableModel
{
  private Slice slice;
  /**
   * Besides choosing the L0 or L1 arrays, this value is the first index into `wpWeights` and
   * `wpOffsets`, so it has to be 0 or 1.
   */
  private int list;

  /**
   * Constructor
   * @param slice Slice
   * @param list 0->List 0, 1->List 1
   */
  public ReferenceListTableModel(Slice slice, int list)
  {
    this.slice=slice;
    this.list=list;
  }

  @Override
  public int getRowCount()
  {
    // Only the active references are shown as rows.
    return (list==0)?slice.num_ref_idx_l0_active:slice.num_ref_idx_l1_active;
  }

  @Override
  public int getColumnCount()
  {
    return 9;
  }

  private String formatLT(boolean isLongTerm)
  {
    return isLongTerm?"Y":"N";
  }
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    switch(columnIndex)
    {
      case 0: // index
        return rowIndex;
      case 1: // POC
        // Any `list` value other than 0 reads the L1 arrays.
        return Util.fs((list==0)?slice.poclist_l0[rowIndex]:slice.poclist_l1[rowIndex]);
      case 2: // LT
        return formatLT((list==0)?slice.lt_list_l0[rowIndex]:slice.lt_list_l1[rowIndex]);
      case 3: // W Y
        // The last index selects the component: 0 is Y, 1 is Cb and 2 is Cr, matching the column
        // names.
        return Util.fs(slice.wp.wpWeights[list][rowIndex][0]);
      case 4: // O Y
        return Util.fs(slice.wp.wpOffsets[list][rowIndex][0]);
      case 5: // W Cb
        return Util.fs(slice.wp.wpWeights[list][rowIndex][1]);
      case 6: // O Cb
        return Util.fs(slice.wp.wpOffsets[list][rowIndex][1]);
      case 7: // W Cr
        return Util.fs(slice.wp.wpWeights[list][rowIndex][2]);
      case 8: // O Cr
        return Util.fs(slice.wp.wpOffsets[list][rowIndex][2]);
      default:
        return null;
    }
  }

  @Override
  public String getColumnName(int column)
  {
    switch(column)
    {
      case 0: // Index
        return "Idx";
      case 1: // POC
        return "POC";
      case 2: // LT
        return "LT";
      case 3: // W Y
        return "W Y";
      case 4: // O Y
        return "O Y";
      case 5: // W Cb
        return "W Cb";
      case 6: // O Cb
        return "O Cb";
      case 7: // W Cr
        return "W Cr";
      case 8: // O Cr
        return "O Cr";
      default:
        return "Error";
    }
  }
}
