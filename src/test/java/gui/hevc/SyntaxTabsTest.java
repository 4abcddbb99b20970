package gui.hevc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.Test;

import gui.AppStart;

/** The syntax tabs: VPS, SPS, PPS and Slice; CU and TU of a clicked block with CABAC range and value; Ref Lists and DPB; SEI; QM. */
public class SyntaxTabsTest extends PanelBase {

	@Test
	public void parameterSetsAndSliceHeader() throws Exception {
		String vps = table(tab("VPS"));
		assertTrue(vps, vps.contains("vps_max_sub_layers_minus1|0\n"));
		assertTrue(vps.endsWith("vps_extension_flag|0\n")); // no extension data after a 0 flag
		String sps = table(tab("SPS"));
		assertTrue(sps, sps.contains("pic_width_in_luma_samples|128\n"));
		assertTrue(sps.contains("pic_height_in_luma_samples|96\n"));
		String pps = table(tab("PPS"));
		assertTrue(pps, pps.contains("cu_qp_delta_enabled_flag|1\ndiff_cu_qp_delta_depth|1\n"));
		Component slice = tab("Slice");
		assertTrue(table(slice).startsWith("first_slice_segment_in_pic_flag|1\n"));
		assertTrue(AppStart.find((java.awt.Container) slice, javax.swing.JLabel.class, l -> l.getText().startsWith("Slice size in bits")) != null);
	}

	@Test
	public void cuAndTuOfAClickedBlock() throws Exception {
		mode("Residuals");
		// the 8x8 intra CU at 40,64 (the view starts at scale 1, offset 30)
		press(30 + 41, 30 + 65, MouseEvent.BUTTON1);
		assertEquals("8x8", info("CU Size:"));
		assertEquals("40", info("CU X:"));
		assertEquals("64", info("CU Y:"));
		assertEquals("Intra", info("CU pred mode:"));
		assertEquals("8x8", info("TU size:"));
		assertTrue(raw().startsWith("CU at x,y 40,64\nTotal bits: "));
		String cu = table(tab("CU"));
		// each row shows the engine's range and value before its element is read
		assertEquals("480|228|part_mode|1\n480|456|    prev_intra_luma_pred_flag|0\n"
				+ "396|302|    rem_intra_luma_pred_mode|24\n396|189|    intra_chroma_pred_mode|4\n", cu);
		String tu = table(tab("TU"));
		assertTrue(tu, tu.contains("|cbf_cb|1\n"));
		assertTrue(tu.contains("last_sig_coeff_x_prefix|3\n"));
		// R and V: the CABAC range (256..510) and a value below it
		for (String row : (cu + tu).split("\n")) {
			String[] c = row.split("\\|");
			int r = Integer.parseInt(c[0]), v = Integer.parseInt(c[1]);
			assertTrue(row, r >= 256 && r <= 510 && v >= 0 && v < r);
		}
	}

	@Test
	public void saoSyntaxOfAClickedCtb() throws Exception {
		// coding flow picks the CTB; CTB 1,1 of picture 0 has edge offsets for luma and band offsets for chroma
		mode("Coding flow");
		press(30 + 100, 30 + 80, MouseEvent.BUTTON1);
		assertEquals("64x64", info("CU Size:"));
		String cu = table(tab("CU"));
		assertTrue(cu, cu.contains("|sao_eo_class_luma|"));
		assertTrue(cu.contains("|sao_band_position[Cb]|"));
		assertTrue(cu.contains("|sao_band_position[Cr]|"));
	}

	@Test
	public void refListsDpbAndSei() throws Exception {
		JSpinner s = AppStart.find(panel, JSpinner.class, x -> true);
		AppStart.onEdt(() -> { s.setValue(7); return null; });
		AppStart.waitFor(() -> pic().getDecodeIndex() == 7, 5000);
		idle();
		Component refs = tab("Ref Lists");
		String dpb = AppStart.onEdt(() -> AppStart.find((java.awt.Container) refs, JTextArea.class, t -> true).getText());
		assertTrue(dpb, dpb.startsWith("PocStCurrBefore[0] = 5\nPocStCurrBefore[1] = 4\nPocStCurrBefore[2] = 2\nPocStCurrAfter[0] = 7\n"));
		// List 0 of the selected CU's slice: Idx, POC, LT, then weight and offset of Y, Cb, Cr
		assertEquals("0|5|N|1|0|1|0|1|0\n1|4|N|1|0|1|0|1|0\n2|2|N|1|0|1|0|1|0\n", table(refs));

		Component sei = tab("SEI");
		JTable seiTable = AppStart.find((java.awt.Container) sei, JTable.class, t -> true);
		assertEquals("Suffix|Decoded Picture Hash (132)\n", table(sei));
		AppStart.onEdt(() -> {
			seiTable.setRowSelectionInterval(0, 0);
			Rectangle r = seiTable.getCellRect(0, 1, true);
			seiTable.dispatchEvent(new MouseEvent(seiTable, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 3, r.y + 3, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		String msg = AppStart.onEdt(() -> {
			StringBuilder b = new StringBuilder();
			JTable t = AppStart.find((java.awt.Container) sei, JTable.class, x -> x != seiTable);
			for (int i = 0; i < t.getRowCount(); i++)
				b.append(t.getValueAt(i, 0)).append('=').append(t.getValueAt(i, 1)).append('\n');
			return b.toString();
		});
		assertTrue(msg, msg.contains("hash_type=0\npicture_md5[0][0]="));
	}

	@Test
	public void scalingListsOfClip2() throws Exception {
		Container qm = (Container) tab("QM");
		assertTrue(AppStart.find(qm, JLabel.class, l -> l.getText().equals("No custom or default scaling list present") && l.isVisible()) != null);
		AppStart.onEdt(() -> { gui.loadFile(new File(getClass().getResource("/clip2.265").toURI())); return null; });
		panel = AppStart.onEdt(() -> (HEVCAnalyzerPanel) gui.getContentPane());
		idle();
		Container qm2 = (Container) tab("QM");
		JComboBox<?> matrix = AppStart.find(qm2, JComboBox.class, c -> c.getItemCount() == 20);
		assertEquals("SPS", AppStart.onEdt(() -> AppStart.find(qm2, JComboBox.class, c -> c.getItemCount() == 2).getSelectedItem()));
		assertEquals("4x4 Intra Y", AppStart.onEdt(() -> matrix.getSelectedItem().toString()));
		assertTrue(table(qm2).startsWith("16|16|16|16\n"));
		// the default 8x8 intra list (H.265 table 7-6), and the DC value of the 16x16 one
		AppStart.onEdt(() -> { matrix.setSelectedIndex(6); return null; });
		assertEquals("8x8 Intra Y", AppStart.onEdt(() -> matrix.getSelectedItem().toString()));
		assertTrue(table(qm2).startsWith("16|16|16|16|17|18|21|24\n16|16|16|16|17|19|22|25\n"));
		assertTrue(table(qm2).endsWith("24|25|29|36|47|65|88|115\n"));
		AppStart.onEdt(() -> { matrix.setSelectedIndex(12); return null; });
		assertTrue(AppStart.find(qm2, JLabel.class, l -> l.getText().equals("16")) != null);
	}
}
