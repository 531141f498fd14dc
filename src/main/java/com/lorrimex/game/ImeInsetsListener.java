/*
 * Tracks the soft keyboard through the overlay's window insets: each change goes to the session
 * first, a visible keyboard is recorded and cancels a pending check, and a keyboard that
 * disappears from an active session schedules checkTask after 250 ms.
 */
package com.lorrimex.game;

import android.os.Handler;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ImeInsetsListener implements OnApplyWindowInsetsListener {
    public final TextInputOverlay session;

    public ImeInsetsListener(TextInputOverlay session) {
        this.session = session;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat i) {
        final Handler handler = TextInputOverlay.handler;
        final Runnable check = session.checkTask;
        session.onInsets(i);
        if (i.isVisible(WindowInsetsCompat.Type.ime())) {
            session.imeVisible = true;
            handler.removeCallbacks(check);
        } else if (session.imeVisible && session.active) {
            // The keyboard went away: confirm the dismissal shortly.
            handler.removeCallbacks(check);
            handler.postDelayed(check, 250);
        }
        // The insets are returned unchanged, so they are not consumed here.
        return i;
    }
}
