package utils;

import java.io.File;

/**
 * Global settings and state. startSystem must run before settings, cwd or recentFiles are used.
 */
public class AnalyzerSystem {
	
	public static final boolean INTERNAL = false;
	
	public static final boolean EVALUATION = false;
	/** max number of frames to decode in evaluation mode */
	public static final int EVALUATION_MAX_PICS = 4;
	/** max width for pictures processed in evaluation mode */
	public static final int EVALUATION_MAX_WIDTH = 1920;
	/** max height for pictures processed in evaluation mode */
	public static final int EVALUATION_MAX_HEIGHT = 1088;
	
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;
	public static final int BUGFIX_VERSION = 0;
	public static final String ANALZYER_TITLE = "Video Pro Analyzer 2014";
	public static final String BINARY_URL = "http://builds.example/usr/devuser/HEVCAnalyzer";
	public static final String VERSION_URL = "http://builds.example/usr/devuser/HEVCAnalyzer/version.txt";
	public static final String FEEDBACK_URL = "mailto:feedback@mail.example?subject=%5BHEVCAnalyzer%5D+%3CYour+Subject+Here%3E";
	
	// System components
	public static Settings settings = null;
		
	public static File cwd = null; // current working directory
	public static final int NUM_RECENT_FILES = 9;
	public static File[] recentFiles;  // most recently opened files. The most recent is the first. Can have null files in the array!
	
	public static boolean regressMode = false;  // false, GUI mode.
	
	public static boolean hex = false; // should tuple values (I,F) be shown in hexadecimal format
	
	// simpix mode uses very simple primitive YUV data types to represent picture data.
	public static boolean simpix = false;
	
	public static void startSystem() {
		settings = new Settings();
		
		// Falls back to the JVM's user.dir when no directory has been stored.
		cwd = new File(settings.getSetting("cwd", System.getProperty("user.dir")));
		
		recentFiles = new File[NUM_RECENT_FILES];
		for (int i=0; i < NUM_RECENT_FILES; i++) {
			// Stored under keys "file0" to "file8". A missing key leaves a null slot.
			String name = settings.getSetting("file" + i, null);
			recentFiles[i] = (name == null) ? null : new File(name);
		}
		
		// Stored as "1"/"0", matching Settings.setSetting(boolean).
		hex = settings.getSetting("hex", "0").equals("1");	
	}

	/** ordered approx. by most recent */
	public static void addRecentFile(File f) {
		// Compared by absolute path, so the same file reached by different relative paths is not
		// listed twice.
		if (!f.exists() || f.isDirectory()) // don't add
			return;
		for (int i=0; i < NUM_RECENT_FILES; i++) {
			if (recentFiles[i] != null && recentFiles[i].getAbsolutePath().equals(f.getAbsolutePath())) { // already a member
				moveRecentFileToTop(i);
				return;
			}
		}
		// Shifts every entry down one slot, dropping the oldest from the last slot.
		for (int i=NUM_RECENT_FILES-1; i > 0; i--) {
			recentFiles[i] = recentFiles[i-1];
		}
		recentFiles[0] = f;
	}

	/** first item in file array is most recent. value should be an index in the recent file array */
	public static void moveRecentFileToTop(int idx) {
		// For idx 3, slots 0 to 2 move to 1 to 3, and later slots stay untouched.
		File f = recentFiles[idx];
		for (int i=idx; i > 0; i--) {
			recentFiles[i] = recentFiles[i-1];
		}
		recentFiles[0] = f;
	}

	public static void saveRecentFiles() {
		for (int i=0; i < NUM_RECENT_FILES; i++) {
			// Null slots are not written, so a value stored earlier under that key remains.
			if (recentFiles[i] != null)
				settings.setSetting("file" + i, recentFiles[i].getAbsolutePath());
		}
	}
	
	
}
