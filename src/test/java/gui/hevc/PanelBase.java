package gui.hevc;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import data.hevc.HEVCPicture;
import gui.AnalyzerGUI;
import gui.AppStart;
import gui.StatusAndProgressPanel;

/** Starts the program on clip.265 as its command line does, and reads the HEVC panel's widgets. */
public abstract class PanelBase {
	protected static File clip() throws Exception {
		return new File(PanelBase.class.getResource("/clip.265").toURI());
	}

	protected AnalyzerGUI gui;
	protected HEVCAnalyzerPanel panel;
	protected HEVCInfoPanel view;

	@Before
	public void start() throws Exception {
		gui = AppStart.start(clip().getPath());
		panel = AppStart.onEdt(() -> (HEVCAnalyzerPanel) gui.getContentPane());
		view = AppStart.find(panel, HEVCInfoPanel.class, v -> true);
		AppStart.decoded(gui);
		idle();
	}

	@After
	public void close() throws Exception {
		AppStart.close(gui);
	}

	/** Waits until no decode runs: the NAL table is enabled again. */
	protected void idle() throws Exception {
		JTable nal = AppStart.find(panel, JTable.class, t -> SwingUtilities.getAncestorOfClass(NalTablePanel.class, t) != null);
		AppStart.waitFor(() -> nal.isEnabled() && pic() != null && pic().isDecoded(), 30000);
	}

	protected HEVCPicture pic() throws Exception {
		return AppStart.onEdt(() -> (HEVCPicture) panel.getCurrentPic());
	}

	protected String messages() throws Exception {
		StatusAndProgressPanel s = AppStart.find(panel, StatusAndProgressPanel.class, p -> true);
		return AppStart.onEdt(() -> AppStart.find(s, JTextArea.class, t -> true).getText());
	}

	/** The text of the value label that follows the caption label in the Selection Info box. */
	protected String info(String caption) throws Exception {
		return AppStart.onEdt(() -> {
			JLabel l = AppStart.find(panel, JLabel.class, c -> caption.equals(c.getText()));
			Component[] cs = l.getParent().getComponents();
			for (int i = 0; i < cs.length - 1; i++)
				if (cs[i] == l)
					return ((JLabel) cs[i + 1]).getText();
			return null;
		});
	}

	/** The raw-bytes text area below the syntax tabs. */
	protected String raw() throws Exception {
		return AppStart.onEdt(() -> AppStart.find(panel, JTextArea.class, t -> SwingUtilities.getAncestorOfClass(StatusAndProgressPanel.class, t) == null
				&& SwingUtilities.getAncestorOfClass(JTabbedPane.class, t) == null).getText());
	}

	/** Selects a syntax tab and returns its component. */
	protected Component tab(String title) throws Exception {
		return AppStart.onEdt(() -> {
			JTabbedPane t = AppStart.find(panel, JTabbedPane.class, p -> p.indexOfTab("NAL") >= 0);
			t.setSelectedIndex(t.indexOfTab(title));
			return t.getSelectedComponent();
		});
	}

	/** The cells of the first table under c, one row a line, columns joined by '|'. */
	protected String table(Component c) throws Exception {
		return AppStart.onEdt(() -> {
			JTable t = AppStart.find((Container) c, JTable.class, x -> true);
			StringBuilder b = new StringBuilder();
			for (int r = 0; r < t.getRowCount(); r++) {
				for (int k = 0; k < t.getColumnCount(); k++)
					b.append(k > 0 ? "|" : "").append(t.getValueAt(r, k));
				b.append('\n');
			}
			return b.toString();
		});
	}

	/** Sends a mouse press (and release) to the picture view at view coordinates x,y. */
	protected void press(int x, int y, int button) throws Exception {
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		AppStart.onEdt(() -> {
			long t = System.currentTimeMillis();
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, t, 0, x, y, 0, false, 0));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, mask, x, y, 1, false, button));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, button));
			return null;
		});
	}

	/** Picks a mode from the Mode menu. */
	protected void mode(String name) throws Exception {
		AppStart.onEdt(() -> { AppStart.menuItem(gui, "Mode", name).doClick(); return null; });
	}

	/** The picture view as painted now. */
	protected BufferedImage paint() throws Exception {
		return AppStart.onEdt(() -> {
			BufferedImage i = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			view.paint(i.getGraphics());
			return i;
		});
	}
}
