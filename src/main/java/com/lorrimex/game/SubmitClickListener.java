/*
 * Submit button listener: a click closes the overlay and submits its text through hide(true).
 */
package com.lorrimex.game;

import android.view.View;

public final class SubmitClickListener implements View.OnClickListener {
    public final TextInputOverlay session;

    public SubmitClickListener(TextInputOverlay session) {
        this.session = session;
    }

    @Override
    public final void onClick(View b) {
        session.hide(true);
    }
}
