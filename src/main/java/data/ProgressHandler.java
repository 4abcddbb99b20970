/*
 * Callback that decode, parse and batch operations use to report progress.
 */
package data;

public interface ProgressHandler {
	void handle(ParsingIntermediateResult o);
}
