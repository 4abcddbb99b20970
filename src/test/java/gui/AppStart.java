package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import utils.Launcher;

/**
 * Starts the program as its command line does and drives its Swing windows from a test thread.
 */
public class AppStart {

	/** Runs Launcher.main and waits for its main window. The update check is pointed at this machine. */
	public static AnalyzerGUI start(String... args) throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		// as in a fresh program: a headless decode run before in this JVM turns syntax storage off
		data.SyntaxElementList.setStoreSyntax(true);
		// Launcher keeps the file of an earlier start in this JVM; each start here begins without one.
		java.lang.reflect.Field file = Launcher.class.getDeclaredField("inputFile");
		file.setAccessible(true);
		file.set(null, null);
		java.util.List<Frame> before = java.util.Arrays.asList(Frame.getFrames());
		Launcher.main(args);
		return (AnalyzerGUI) waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof AnalyzerGUI && f.isShowing() && !before.contains(f))
					return f;
			return null;
		}, 20000);
	}

	/** Closes a main window, then waits until no thread is still in decoder code: the decoders share static state. */
	public static void close(AnalyzerGUI gui) throws Exception {
		onEdt(() -> { gui.dispose(); return null; });
		long end = System.currentTimeMillis() + 30000;
		for (int idle = 0; idle < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			boolean busy = false;
			for (StackTraceElement[] st : Thread.getAllStackTraces().values())
				for (StackTraceElement e : st)
					busy |= e.getClassName().startsWith("data.");
			idle = busy ? 0 : idle + 1;
		}
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		if (EventQueue.isDispatchThread())
			return c.call();
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null)
			throw e.get();
		return r.get();
	}

	/** Polls until the callable gives a non-null value, or fails after timeoutMs. */
	public static <T> T waitFor(Callable<T> c, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			T v = onEdt(c);
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Clicks a menu item later on the event thread, so that a modal dialog it opens doesn't block the test. */
	public static void clickMenu(AnalyzerGUI gui, String menu, String item) throws Exception {
		JMenuItem m = menuItem(gui, menu, item);
		EventQueue.invokeLater(m::doClick);
	}

	public static JMenuItem menuItem(AnalyzerGUI gui, String menu, String item) throws Exception {
		JMenuItem m = onEdt(() -> {
			for (int i = 0; i < gui.getJMenuBar().getMenuCount(); i++) {
				JMenu mn = gui.getJMenuBar().getMenu(i);
				if (mn.getText().equals(menu))
					for (Component c : mn.getMenuComponents())
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
							return (JMenuItem) c;
			}
			return null;
		});
		if (m == null)
			throw new AssertionError("no menu item " + menu + " > " + item);
		return m;
	}

	/** Waits for a showing window of the given class. */
	public static <W extends Window> W window(Class<W> type) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		}, 20000);
	}

	/** The first component under c that matches, depth first. */
	public static <C extends Component> C find(Container c, Class<C> type, Predicate<C> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				C r = find((Container) k, type, p);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** Waits for a showing option pane dialog with the given title. */
	public static javax.swing.JOptionPane option(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing() && title.equals(((javax.swing.JDialog) w).getTitle()))
					return find((Container) w, javax.swing.JOptionPane.class, o -> true);
			return null;
		}, 20000);
	}

	/** Answers an option pane; this closes its dialog. */
	public static void answer(javax.swing.JOptionPane o, Object value) throws Exception {
		onEdt(() -> { o.setValue(value); return null; });
	}

	/** Waits until the window's panel has a decoded current picture and returns it. */
	public static data.Picture decoded(AnalyzerGUI gui) throws Exception {
		return waitFor(() -> {
			data.Picture p = ((AbstractAnalyzerPanel) gui.getContentPane()).getCurrentPic();
			return p != null && p.isDecoded() ? p : null;
		}, 30000);
	}

	public static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
