/*
 * A single callback that ExitHandler invokes before the process ends.
 */
package utils;

public interface Exitable {
	public void exit();
}
