/*
 * Exitable wrapper over the user-root Preferences node that stores every setting as a string. Ints
 * are stored as decimal text and booleans as "1" or "0".
 */
package utils;

import java.util.prefs.Preferences;

public class Settings implements Exitable {

	private Preferences prefs;
	
	public Settings() {
		prefs = Preferences.userRoot();
	}

	@Override
	public void exit() {
		// intentionally empty.
	}

	public void setSetting(String key, String str) {
		prefs.put(key, str);
	}

	public void setSetting(String key, int x) {
		prefs.put(key, Integer.toString(x));
	}

	public void setSetting(String key, boolean b) {
		prefs.put(key, b ? "1" : "0");
	}

	public String getSetting(String key, String def) {
		return prefs.get(key, def);
	}
}
