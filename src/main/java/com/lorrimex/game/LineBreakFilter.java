/*
 * Rewrites each incoming edit without carriage returns, and without line feeds unless multiline is
 * set, and builds a new string only once something is dropped.
 */
package com.lorrimex.game;

import android.text.InputFilter;
import android.text.Spanned;

// Drops CR and LF from typed or pasted text; multiline input keeps LF.
public final class LineBreakFilter implements InputFilter {
    public final boolean multiline;

    public LineBreakFilter(boolean multiline) {
        this.multiline = multiline;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Example with multiline off and source y CR LF z: the CR copies the prefix y, the LF is
        // skipped and z is appended, so yz replaces the input.
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean drop = c == '\r' || (c == '\n' && !multiline);
            if (drop && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (!drop && kept != null) {
                kept.append(c);
            }
        }
        // Null keeps the source as it is.
        return kept;
    }
}
