/*
 * Progress report made of a message and a progress value; toString shows only the message, and
 * MAX_PROGRESS is a public, non-final static set to 100.
 */
package data;

public class ParsingIntermediateResult {

	public static int MAX_PROGRESS = 100;
	private String msg;
	private int progress;

	public String getMsg() {
		return msg;
	}

	public int getProgress() {
		return progress;
	}

	public ParsingIntermediateResult(String msg, int progress) {
		this.msg = msg;
		this.progress = progress;
	}

	public String toString() {
		return msg;
	}
}
