/*
 * A timer task that polls one file's modification time. When the time increases it queues the
 * modified callback on the Swing event thread; when File.lastModified returns 0 it queues the
 * removed callback.
 */
package utils;

import java.io.File;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class FileChangedTask extends TimerTask {

	private final File f;
	private long lastTime;
	private final Runnable modifiedRunnable;
	private final Runnable removedRunnable;

	public FileChangedTask(File f, Runnable onModified, Runnable onRemoved) {
		this.f = f;
		this.lastTime = f.lastModified();
		this.modifiedRunnable = onModified;
		this.removedRunnable = onRemoved;
	}

	@Override
	public void run() {
		long newTime = f.lastModified();
		// Zero means the file is missing or unreadable, and the removed callback is queued again
		// on every tick while that lasts.
		if (newTime == 0)
			SwingUtilities.invokeLater(removedRunnable);
		else if (newTime > lastTime) {
			lastTime = newTime;
			SwingUtilities.invokeLater(modifiedRunnable);
		}
	}

}
