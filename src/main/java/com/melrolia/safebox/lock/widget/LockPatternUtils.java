package com.melrolia.safebox.lock.widget;

import java.util.List;

public class LockPatternUtils {

    /** One digit per cell, row * 3 + column, in drawing order; "" for null. */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            sb.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }
}
