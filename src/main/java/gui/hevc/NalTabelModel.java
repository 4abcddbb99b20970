/*
 * Exposes the NAL units of an HEVC sequence as a four-column Swing table model, one row per unit,
 * showing position, type, temporal ID and length. Every call reads `bs.getNalUnits()` afresh, so
 * rows follow the list's current contents; `bs` must be non-null or every method that reads rows
 * throws.
 */
package gui.hevc;

import data.Util;
import data.hevc.HEVCSequence;
import data.hevc.NALUnit;

import javax.swing.table.AbstractTableModel;

public class NalTabelModel extends AbstractTableModel
{
  private HEVCSequence bs=null;

  public NalTabelModel(HEVCSequence bs)
  {
    this.bs=bs;
  }

  @Override
  public int getRowCount()
  {
    return bs.getNalUnits().size();
  }

  @Override
  public int getColumnCount()
  {
    return 4;
  }
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    NALUnit nal=bs.getNalUnits().get(rowIndex);
    switch(columnIndex)
    {
      case 0:
        return Util.fl(nal.position);
      case 1:
        // The type is joined with the unit's own `toString()` text, separated by ": ".
        return nal.getType()+": "+nal.toString();
      case 2:
        return Util.f(nal.temporal_id);
      case 3:
        return Util.fl(nal.length);
      // Not reached through the table, since `getColumnCount` reports only columns 0 to 3.
      default:
        return null;
    }
  }

  @Override
  public String getColumnName(int column)
  {
    switch(column)
    {
      case 0:
        return "Pos";
      case 1:
        return "NAL Type";
      case 2:
        return "TID";
      case 3:
        return "Size";
      default:
        return "Error";
    }
  }
}
