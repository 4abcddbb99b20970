/*
 * Serves a version file from an HttpServer bound to a free local port and points the JVM's HTTP
 * proxy properties at it, so the dialog's plain-HTTP request for /HEVCAnalyzer/version.txt reaches
 * this handler. The handler answers with whatever served holds and counts the requests. The test
 * first serves version 1.0 and expects no dialog, then serves 1.1 and expects a showing dialog
 * that lists the served notes. After each test the server stops and any dialog still open is
 * disposed on the event thread.
 */
package gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The update check against a version file served on this machine, reached through the proxy settings. */
public class UpdateDialogTest {
	private HttpServer server;
	/**
	 * The server's own thread reads this field, and the test thread writes it, hence volatile.
	 */
	private volatile String served;
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/HEVCAnalyzer/version.txt", ex -> {
			byte[] body = served.getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			// The count goes up only after the body is written and the exchange closed, so
			// requests == 1 means the first answer has been fully sent.
			requests.incrementAndGet();
		});
		server.start();
		// These system properties apply to the whole JVM, so any later plain-HTTP connection in
		// the same run also goes to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stop() throws Exception {
		server.stop(0);
		// Runs on the event thread and disposes every UpdateDialog still open, including one left
		// showing when an assert failed.
		AppStart.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof UpdateDialog)
					w.dispose();
			return null;
		});
	}

	@Test
	public void newerVersionShowsTheDialogEqualDoesNot() throws Exception {
		served = "VERSION: 1.0\nnothing new\n";
		AppStart.onEdt(() -> { new UpdateDialog(null).checkForUpdates(); return null; });
		// The check runs off the calling thread, so the test first waits up to 10 s for the
		// request and then sleeps 500 ms, giving a dialog time to appear before the negative
		// check.
		AppStart.waitFor(() -> requests.get() == 1, 10000);
		Thread.sleep(500);
		assertFalse(AppStart.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof UpdateDialog && w.isShowing())
					return true;
			return false;
		}));

		served = "VERSION: 1.1\nfaster decoding\n";
		AppStart.onEdt(() -> { new UpdateDialog(null).checkForUpdates(); return null; });
		UpdateDialog d = AppStart.window(UpdateDialog.class);
		String text = AppStart.onEdt(() -> d.infoTextArea.getText());
		// The served text is "VERSION: 1.1\nfaster decoding\n"; the check leaves out the final
		// newline, so it does not depend on how the dialog ends its text.
		assertTrue(text.contains("VERSION: 1.1\nfaster decoding"));
		// Download: where no browser can be opened, the failure is ignored
		AppStart.onEdt(() -> { AppStart.button(d, "Download").doClick(); return null; });
		assertTrue(AppStart.onEdt(d::isShowing));
	}
}
