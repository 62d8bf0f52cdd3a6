package sts.common.stsapdu.printtext;

/**
 * The fonts a line can be printed in (print font codes 0 to 6).
 */
public enum Font {
	STANDARD, DOUBLE_WIDTH, DOUBLE_HEIGHT, DOUBLE_SIZE, QUADRUPLE_SIZE, COLUMNS_48, COLUMNS_42
}
