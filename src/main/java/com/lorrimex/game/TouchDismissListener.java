package com.lorrimex.game;

import android.view.MotionEvent;
import android.view.View;

// Consumes touches while the overlay is active; a new touch (DOWN) closes it
// without submitting.
public final class TouchDismissListener implements View.OnTouchListener {
    public final TextInputOverlay session;

    public TouchDismissListener(TextInputOverlay session) {
        this.session = session;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // When inactive, touches fall through to the views below.
        if (!session.active) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            session.hide(false);
        }
        return true;
    }
}
