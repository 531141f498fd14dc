/*
 * Handles the system Back action: an active text-input overlay is closed without submitting, and
 * otherwise the press is passed to the engine through PrologicActivity.
 */
package com.lorrimex.game;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
    @Override
    public final void handleOnBackPressed() {
        TextInputOverlay current = TextInputOverlay.current;
        if (current != null && current.active) {
            current.hide(false);
        } else {
            PrologicActivity.handleBack();
        }
    }

    public BackPressCallback(boolean enabled) {
        super(enabled);
    }
}
