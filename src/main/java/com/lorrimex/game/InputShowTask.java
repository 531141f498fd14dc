/*
 * Runnable posted after the overlay editor takes focus, with a second kind that forwards sessionId
 * and text to the owner's b.m call.
 */
package com.lorrimex.game;

import android.content.Context;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;

// Kind 0: shows the soft keyboard and requests autofill for the overlay
// editor, but only while the same session is still active.
public final class InputShowTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int sessionId;
    public final Object text;

    public InputShowTask(Object owner, int sessionId, Object text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TextInputOverlay overlay = (TextInputOverlay) owner;
                OverlayEditText editor = overlay.editor;
                Context c = overlay.activity;
                InputMethodManager imm =
                    (InputMethodManager) c.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Comparing sessionId with the overlay's current one makes a task queued for an
                // earlier session do nothing once a newer session has started.
                if (overlay.active
                    && overlay.sessionId == sessionId
                    && imm != null) {
                    imm.showSoftInput(editor, 0);
                }
                // The keyboard and autofill steps are checked separately, so a missing
                // InputMethodManager does not stop autofill.
                AutofillManager afm = c.getSystemService(AutofillManager.class);
                if (overlay.active
                    && overlay.sessionId == sessionId
                    && text != null && afm != null && afm.isEnabled()) {
                    afm.requestAutofill(editor);
                }
                break;
            }
            default:
                ((h0.a_2) owner).b.m(sessionId, text);
        }
    }
}
