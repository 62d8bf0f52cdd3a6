package sts.common.stsapdu.printtext;

/**
 * A part of a printed line.
 */
public interface Element {
}
