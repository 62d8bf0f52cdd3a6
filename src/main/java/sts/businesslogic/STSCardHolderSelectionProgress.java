package sts.businesslogic;

import java.util.Vector;

/**
 * Lets the point of sale follow, or take over, the cardholder application selection.
 */
public interface STSCardHolderSelectionProgress {

	/**
	 * Called before the cardholder is asked. A non-null AID returned here is taken as the
	 * selection and the cardholder dialogue is skipped.
	 */
	public Object cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut);

	/**
	 * Called at the end of the selection with the AID chosen (null if none); the AID returned is
	 * the result of the selection.
	 */
	public Object cardHolderSelectionComplete(Object aid, Vector candidateList);
}
