/*
 * Lays out an IVF file view, with the file header's syntax elements above a table of frame headers
 * in a vertical split. Mouse input goes to the analyzer panel: pressing in the header table
 * reports index -1, pressing a frame row reports that row, and a double click asks for that frame
 * to be decoded. setSelectedFrame lets the analyzer move the table selection from outside.
 */
package gui.vp9;

import data.vp9.VP9Sequence;

import gui.GUITools;
import gui.SyntaxElementsPanel;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class IVFPanel extends JPanel {

    private static final int SMALL_COL_WIDTH = 30;

    private JTable framesTable;
    private VP9AnalyzerPanel ui;

    public IVFPanel(VP9Sequence seq, VP9AnalyzerPanel ui) {
        this.ui = ui;
        setLayout(new BorderLayout(0, 0));

        JPanel tmpPanel = new JPanel();
        tmpPanel.setLayout(new BorderLayout(0, 0));
        SyntaxElementsPanel infoPanel = new SyntaxElementsPanel(2);
        tmpPanel.add(infoPanel);
        infoPanel.addTableMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The header table has no frame row, so it reports -1 instead of a row index.
                IVFPanel.this.ui.updateUIWithSelectedIVFFrame(-1);
            }
        });
        infoPanel.setSEList(seq.getIvfHeader());

        JSplitPane splitPane = new JSplitPane();
        // The header part gets 30% of any extra height and the frame list gets the rest.
        splitPane.setResizeWeight(0.3);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setLeftComponent(tmpPanel);
        JLabel label = new JLabel("IVF Header:");
        label.setBorder(new EmptyBorder(4, 4, 4, 4));
        tmpPanel.add(label, BorderLayout.NORTH);
        // remove the split pane's default key bindings
        SwingUtilities.replaceUIInputMap(splitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        add(splitPane, BorderLayout.CENTER);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        splitPane.setRightComponent(scrollPane);

        framesTable = new JTable();
        framesTable.setFillsViewportHeight(true);
        framesTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        framesTable.setCellSelectionEnabled(true);
        framesTable.setColumnSelectionAllowed(false);
        framesTable.setGridColor(GUITools.TABLE_GRID_COLOR);
        framesTable.setFillsViewportHeight(true);
        framesTable.getTableHeader().setReorderingAllowed(false);
        framesTable.setModel(new IVFFramesTableModel(seq.getIvfFrames()));

        framesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The press has already reported the row through mousePressed. Two or more clicks
                // also trigger decoding of that row.
                if (e.getClickCount() >= 2)
                    IVFPanel.this.ui.decodeFrameFromIVFIndex(framesTable.getSelectedRow());
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // getSelectedRow returns -1 when nothing is selected, and that value is passed on
                // unchanged.
                IVFPanel.this.ui.updateUIWithSelectedIVFFrame(framesTable.getSelectedRow());
            }

        });
        // The widths depend on the table's current size, so they are recomputed whenever it is
        // resized or shown.
        framesTable.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateColumns();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                updateColumns();
            }

            // Column 0 keeps SMALL_COL_WIDTH and the remaining width is split evenly. For example,
            // a 330-pixel table gives 100 pixels to each of the other three columns.
            private void updateColumns() {
                int w = framesTable.getWidth();
                framesTable.getColumnModel().getColumn(0).setPreferredWidth(SMALL_COL_WIDTH);
                framesTable.getColumnModel().getColumn(1).setPreferredWidth((w - SMALL_COL_WIDTH) / 3);
                framesTable.getColumnModel().getColumn(2).setPreferredWidth((w - SMALL_COL_WIDTH) / 3);
                framesTable.getColumnModel().getColumn(3).setPreferredWidth((w - SMALL_COL_WIDTH) / 3);
            }
        });
        scrollPane.setViewportView(framesTable);
    }

    public void setSelectedFrame(int index) {
        // Selects exactly one row. index must be a valid row of the model, because JTable rejects
        // an out-of-range interval.
        framesTable.setRowSelectionInterval(index, index);
    }
}
