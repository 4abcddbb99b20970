/*
 * Shows one HEVC slice as a header row with its size in bits above a syntax element table.
 * setSlice stores the slice, refreshes the size label and hands the same object to the table.
 * radixChanged later recomputes the label from the stored slice, so it reflects a slice only after
 * setSlice has run.
 */
package gui.hevc;

import data.Util;
import data.hevc.Slice;

import gui.SyntaxElementsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SlicePanel extends JPanel {

    private JLabel sliceSizeLabel;
    private SyntaxElementsPanel syntaxElementsPanel;

    /**
     * Last slice given to setSlice. It is null until then or after setSlice(null), and in that
     * case both update paths show N/A.
     */
    private Slice slice;

    public SlicePanel() {
        setLayout(new BorderLayout(0, 0));

        syntaxElementsPanel = new SyntaxElementsPanel(1);
        add(syntaxElementsPanel, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        add(panel, BorderLayout.NORTH);
        panel.setLayout(new GridBagLayout());

        JLabel lblSliceSizeIn = new JLabel("Slice size in bits: ");
        GridBagConstraints gbc_lblSliceSizeIn = new GridBagConstraints();
        gbc_lblSliceSizeIn.insets = new Insets(5, 5, 5, 5);
        gbc_lblSliceSizeIn.anchor = GridBagConstraints.WEST;
        gbc_lblSliceSizeIn.gridx = 0;
        gbc_lblSliceSizeIn.gridy = 0;
        panel.add(lblSliceSizeIn, gbc_lblSliceSizeIn);

        sliceSizeLabel = new JLabel("N/A");
        GridBagConstraints gbc_sliceSizeLabel = new GridBagConstraints();
        // Only the value column takes extra width, so the caption stays at its natural size on the
        // left.
        gbc_sliceSizeLabel.weightx = 1.0;
        gbc_sliceSizeLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_sliceSizeLabel.gridx = 1;
        gbc_sliceSizeLabel.gridy = 0;
        panel.add(sliceSizeLabel, gbc_sliceSizeLabel);
    }

    public void radixChanged() {
        if (slice == null)
            sliceSizeLabel.setText("N/A");
        else
            sliceSizeLabel.setText(Util.f32(slice.bits));
        repaint();
    }

    public void setSlice(Slice s) {
        slice = s;
        if (slice == null)
            sliceSizeLabel.setText("N/A");
        else
            sliceSizeLabel.setText(Util.f32(slice.bits));
        syntaxElementsPanel.setSEList(s);
    }
}
