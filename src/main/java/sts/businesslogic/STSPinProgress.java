package sts.businesslogic;

/**
 * Lets the point of sale follow the cardholder PIN entry.
 */
public interface STSPinProgress {
}
