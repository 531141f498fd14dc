/*
 * Provides the editor view that the overlay places in its bar; it only passes its Context on to
 * EditText.
 */
package com.lorrimex.game;

import android.content.Context;
import android.widget.EditText;

// The text-input overlay's editor.
public final class OverlayEditText extends EditText {
    public OverlayEditText(Context context) {
        super(context);
    }
}
