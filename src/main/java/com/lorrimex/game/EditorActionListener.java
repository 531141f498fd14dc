/*
 * Submits the text-input overlay when the keyboard reports Done or Next, or when an Enter key goes
 * down.
 */
package com.lorrimex.game;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final TextInputOverlay session;

    public EditorActionListener(TextInputOverlay session) {
        this.session = session;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event can be null for IME actions, so it is checked before its key code is read.
        boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_NEXT
            || (enterKey && event.getAction() == KeyEvent.ACTION_DOWN)) {
            session.hide(true);
            return true;
        }
        // Other Enter events are consumed without submitting again.
        return enterKey;
    }
}
