/*
 * Checked exception carrying only a message; VideoSequence.parse declares it.
 */
package data;

@SuppressWarnings("serial")
public class EvaluationLimitsExceededException extends Exception {

	public EvaluationLimitsExceededException(String string) {
		super(string);
	}

}
