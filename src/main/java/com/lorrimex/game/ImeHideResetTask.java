/*
 * Marks the current overlay inactive and restarts its 300 ms dismissal delay, removing any queued
 * copy first so only one dismissTask is pending; does nothing without an overlay.
 */
package com.lorrimex.game;

public final class ImeHideResetTask implements Runnable {
    @Override
    public final void run() {
        TextInputOverlay overlay = TextInputOverlay.current;
        if (overlay != null) {
            overlay.active = false;
            TextInputOverlay.handler.removeCallbacks(overlay.dismissTask);
            TextInputOverlay.handler.postDelayed(overlay.dismissTask, 300);
        }
    }

    public ImeHideResetTask() {
    }
}
