/*
 * Acts as an uncaught-exception handler: it prints the throwable, appends its class, message and
 * stack frames to the text area, and then shows the dialog. Its Quit button hands control to the
 * supplied ExitHandler.
 */
package gui;

import java.awt.Frame;

import utils.ExitHandler;

// Dialog to display if VPA should unexpectedly quit
@SuppressWarnings("serial")
public class CrashDialog extends TextAreaDialog implements Thread.UncaughtExceptionHandler {
	private ExitHandler exitHandler;
	
	public CrashDialog(Frame parent, ExitHandler exitHandler) {
		super(parent, false, true, true, 15, "Uh oh...", "<html>An unhandled exception has occured and Intel Video Pro Analyzer must now close.<br>"
				+ "Please inform the developer and provide the bitstream and details below.</html>", "Quit", null);
		this.exitHandler = exitHandler;
	}

	@Override
	protected void button1Action() {
		exitHandler.run();
	}

	@Override
	protected void button2Action() {
		// No-op
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		// Also writes the full trace to standard error, so it is kept even if the dialog cannot be
		// shown.
		e.printStackTrace();
		
		infoTextArea.append(e.getClass().toString() + "\n");
		// A null message is skipped so no literal null line appears.
		if (e.getMessage() != null)
			infoTextArea.append(e.getMessage() + "\n");
		for (StackTraceElement line : e.getStackTrace())
			infoTextArea.append(line.toString() + "\n");
		
		display();
	}
}
