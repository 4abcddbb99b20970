package gui.vp9;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JTextArea;

import data.vp9.VP9Picture;
import gui.AnalyzerGUI;
import gui.AppStart;

/** The VP9 panel of a window started as the command line starts it, and mouse clicks on its parts. */
class VP9Ui {
	final AnalyzerGUI gui;

	VP9Ui(String sample) throws Exception {
		gui = AppStart.start(file(sample).getPath());
		picture(0);
	}

	static File file(String sample) throws Exception {
		return new File(VP9Ui.class.getResource("/" + sample).toURI());
	}

	VP9AnalyzerPanel panel() throws Exception {
		return AppStart.onEdt(() -> (VP9AnalyzerPanel) gui.getContentPane());
	}

	/** Waits until picture idx is decoded, shown and the panel is idle again. */
	VP9Picture picture(int idx) throws Exception {
		return (VP9Picture) AppStart.waitFor(() -> {
			VP9AnalyzerPanel p = (VP9AnalyzerPanel) gui.getContentPane();
			VP9Picture pic = (VP9Picture) p.getCurrentPic();
			return pic != null && pic.isDecoded() && pic.getDecodeIndex() == idx
					&& AppStart.find(p, javax.swing.JSpinner.class, s -> true).isEnabled() ? pic : null;
		}, 30000);
	}

	/**
	 * Extract Frame on picture idx, then loads the extracted file; returns a copy of the picture's
	 * samples before the extract.
	 */
	short[][][] extractAndLoad(int idx) throws Exception {
		short[][][] yuv = picture(idx).yuv.clone();
		for (int c = 0; c < 3; c++)
			yuv[c] = java.util.Arrays.stream(yuv[c]).map(short[]::clone).toArray(short[][]::new);
		File out = File.createTempFile("extract", ".ivf");
		AppStart.onEdt(() -> { java.awt.EventQueue.invokeLater(AppStart.button(panel(), "Extract Frame")::doClick); return null; });
		javax.swing.JFileChooser c = AppStart.find(AppStart.window(javax.swing.JDialog.class), javax.swing.JFileChooser.class, x -> true);
		AppStart.onEdt(() -> { c.setSelectedFile(out); c.approveSelection(); return null; });
		AppStart.waitFor(() -> AppStart.find(panel(), JTextArea.class, t -> t.getText().contains("Extracted frame to " + out.getName())), 10000);
		// the IVF header counts the frames written, a superframe being one frame
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(out.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		int frames = 0;
		for (int pos = 32; pos < b.limit(); frames++)
			pos += 12 + b.getInt(pos);
		org.junit.Assert.assertEquals(frames, b.getInt(24));
		AppStart.onEdt(() -> { gui.loadFile(out); return null; });
		picture(0);
		return yuv;
	}

	<C extends Component> C find(Class<C> type, Predicate<C> p) throws Exception {
		return AppStart.onEdt(() -> AppStart.find(gui.getContentPane(), type, p));
	}

	static <C extends Component> List<C> all(Container c, Class<C> type) {
		List<C> r = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				r.add(type.cast(k));
			if (k instanceof Container)
				r.addAll(all((Container) k, type));
		}
		return r;
	}

	/** The text area under the view that shows the selected part's bytes. */
	String raw() throws Exception {
		return AppStart.onEdt(() -> AppStart.find(gui.getContentPane(), JTextArea.class, JTextArea::getLineWrap).getText());
	}

	/** A press, release and click at x,y as the mouse gives them. */
	static void click(Component c, int x, int y, int button, int count) throws Exception {
		AppStart.onEdt(() -> {
			int mask = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
			long t = System.currentTimeMillis();
			for (int i = 1; i <= count; i++) {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, x, y, i, button == MouseEvent.BUTTON3, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, i, false, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, i, false, button));
			}
			return null;
		});
	}

	void close() throws Exception {
		AppStart.close(gui);
	}
}
