package sts.businesslogic;

/**
 * Lets the point of sale follow the reading of the card's application data.
 */
public interface STSReadApplicationDataProgress {
}
