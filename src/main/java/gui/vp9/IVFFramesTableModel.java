/*
 * Table model listing IVF frame headers, one row per list entry, with columns for index,
 * timestamp, size and position. It keeps the given list by reference, and no cell is editable.
 */
package gui.vp9;

import data.Util;
import data.vp9.IVFFrameHeader;

import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class IVFFramesTableModel extends AbstractTableModel {
    private List<IVFFrameHeader> frames;

    public IVFFramesTableModel(List<IVFFrameHeader> frames) {
        this.frames = frames;
    }

    @Override
    public int getRowCount() {
        return frames.size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int row, int column) {
        switch (column) {
        case 0:
            return row;
        case 1:
            // When the upper 32 bits of the timestamp are non-zero, the upper and lower halves are
            // formatted separately and joined. Otherwise only the lower 32 bits are shown.
            if ((frames.get(row).getTimestamp() >> 32) != 0)
                return Util.f((int) (frames.get(row).getTimestamp() >> 32)) + Util.f((int) frames.get(row).getTimestamp());
            else
                return Util.f((int) frames.get(row).getTimestamp());
        case 2:
            return frames.get(row).getLength();
        case 3:
            return frames.get(row).getPosition();
        default:
            return null;
        }
    }

    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return "#";
        case 1:
            return "Timestamp";
        case 2:
            return "Size (b)";
        case 3:
            return "Pos (b)";
        default:
            return "Error!";
        }
    }

    @Override
    public boolean isCellEditable(int r, int c) {
        return false;
    }
}
