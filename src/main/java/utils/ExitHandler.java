/*
 * Collects Exitable objects, and on run calls their exit methods in reverse order of adding, then
 * ends the JVM with status 0.
 */
package utils;

import java.util.LinkedList;

public class ExitHandler {

	private LinkedList<Exitable> exiters;

	public ExitHandler() {
		exiters = new LinkedList<Exitable>();
	}
	
	public void add(Exitable exiter) {
		exiters.add(exiter);
	}
	
	public void run() {
		while (!exiters.isEmpty()) {
			exiters.removeLast().exit();
		}
		System.exit(0);
	}
}
