/*
 * Reads the Stats tab for picture 0 of clip.265, as PanelBase decodes it. It checks the bit total,
 * and that the MD5 of Y carried in the SEI also appears as the computed digest. It then paints the
 * pie chart off screen before and after picking "CU sizes" and after switching off Normalize.
 * Pixel arrays are compared to prove that the drawing changed.
 */
package gui.hevc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.Test;

import data.Stat;
import gui.AppStart;
import gui.PieChartPanel;

/** The Stats tab: the picture's bit, bin and digest text, and the pie chart of a statistic, normalised by area or not. */
public class StatsTest extends PanelBase {

	/**
	 * Paints the chart into an RGB image at its current size and returns the pixels row by row, so
	 * equal arrays mean identical drawings. A zero width or height makes the BufferedImage
	 * constructor throw.
	 */
	private int[] chart(Container stats) throws Exception {
		PieChartPanel p = AppStart.find(stats, PieChartPanel.class, x -> true);
		return AppStart.onEdt(() -> {
			BufferedImage i = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
			p.paint(i.getGraphics());
			return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
		});
	}

	@Test
	public void statsTextAndPieChart() throws Exception {
		Container stats = (Container) tab("Stats");
		String text = AppStart.onEdt(() -> AppStart.find(stats, JTextArea.class, t -> true).getText());
		assertTrue(text, text.contains("Total bits: 12424"));
		// The regex takes the word after "Y : " in the SEI digest block. An MD5 is 128 bits, which
		// is 32 hex digits, hence the length check.
		String sei = text.replaceAll("(?s).*SEI Digest in bitstream is MD5:\nY : (\\w+).*", "$1");
		assertEquals(32, sei.length());
		assertTrue(text.contains("MD5 Y : " + sei));

		@SuppressWarnings("unchecked")
		JComboBox<Stat> combo = AppStart.find(stats, JComboBox.class, x -> true);
		JCheckBox normalize = AppStart.find(stats, JCheckBox.class, x -> x.getText().equals("Normalize"));
		int[] empty = chart(stats);
		// Finds the first entry whose name starts with "CU sizes", or -1 if there is none. The -1
		// case is asserted only at the end; before that, setSelectedIndex(-1) would simply clear
		// the selection.
		int cuSizes = AppStart.onEdt(() -> {
			for (int i = 0; i < combo.getItemCount(); i++)
				if (combo.getItemAt(i).toString().startsWith("CU sizes"))
					return i;
			return -1;
		});
		AppStart.onEdt(() -> { combo.setSelectedIndex(cuSizes); return null; });
		assertTrue(AppStart.onEdt(normalize::isEnabled) && AppStart.onEdt(normalize::isSelected));
		int[] byArea = chart(stats);
		assertFalse(java.util.Arrays.equals(empty, byArea));
		Stat area = AppStart.onEdt(() -> (Stat) combo.getSelectedItem());

		// Clicking Normalize replaces the selected Stat object, so it is read again. Its value
		// names stay the same while its fractions change.
		AppStart.onEdt(() -> { normalize.doClick(); return null; });
		Stat count = AppStart.onEdt(() -> (Stat) combo.getSelectedItem());
		assertEquals(area.getName(0), count.getName(0));
		// by count the small CUs weigh more than by area
		int last = count.getNumValues() - 1;
		assertEquals("8x8", count.getName(last));
		// By area an 8x8 CU weighs 64 samples against 4096 for a 64x64 one; by count both weigh
		// one, so the 8x8 share rises.
		assertTrue(count.getFraction(last) > area.getFraction(last));
		assertFalse(java.util.Arrays.equals(byArea, chart(stats)));

		// the bin types can't be normalised
		AppStart.onEdt(() -> { combo.setSelectedIndex(1); return null; });
		// Index 1 is taken to be a bin-type statistic, for which the checkbox is disabled.
		assertFalse(AppStart.onEdt(normalize::isEnabled));
		assertNotEquals(-1, cuSizes);
	}
}
