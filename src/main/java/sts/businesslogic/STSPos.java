package sts.businesslogic;

/**
 * Marks the point of sale application that owns an <code>STSTerminal</code>
 * (for example the JavaPOS control).
 */
public interface STSPos {
}
