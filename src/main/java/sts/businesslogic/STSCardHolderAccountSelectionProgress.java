package sts.businesslogic;

/**
 * Lets the point of sale follow the cardholder account type selection.
 */
public interface STSCardHolderAccountSelectionProgress {
}
