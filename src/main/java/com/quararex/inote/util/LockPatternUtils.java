package com.quararex.inote.util;

import com.quararex.inote.widgets.LockPatternView;

import java.util.List;

/** Turns a gesture-lock pattern into the text that is stored and compared. */
public class LockPatternUtils {

	/** Each dot becomes one digit, 1 to 9, row by row: the top row is 1 2 3. */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder builder = new StringBuilder(pattern.size());
		for (LockPatternView.Cell cell : pattern) {
			builder.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
		}
		return builder.toString();
	}
}
