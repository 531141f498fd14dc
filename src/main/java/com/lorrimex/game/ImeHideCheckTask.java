/*
 * Runnable for two overlay jobs chosen by kind: 0 destroys the session, and any other value
 * confirms that the soft keyboard is really gone before closing the overlay without submitting.
 * While the session is younger than 1500 ms the check reposts itself on the shared handler instead
 * of deciding.
 */
package com.lorrimex.game;

import android.os.Handler;
import android.os.SystemClock;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class ImeHideCheckTask implements Runnable {
    public final int kind;

    public final TextInputOverlay session;

    public ImeHideCheckTask(TextInputOverlay session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                session.destroy();
                break;
            default: {
                // The session's checkTask is what gets reposted, and removing it first leaves a
                // single pending copy.
                ImeHideCheckTask retry = session.checkTask;
                // A missing keyboard within 1500 ms of opening is not taken as a
                // dismissal: check again once that window has passed.
                long remaining = session.shownAt + 1500L - SystemClock.uptimeMillis();
                if (session.active && remaining > 0L) {
                    Handler handler = TextInputOverlay.handler;
                    handler.removeCallbacks(retry);
                    handler.postDelayed(retry, remaining);
                } else {
                    WindowInsetsCompat late = ViewCompat.getRootWindowInsets(session.container);
                    // Closes only if a keyboard was seen during this session and the root insets
                    // are now missing or show none; e.g. opened at t=0 and checked at t=400, it
                    // waits 1100 ms more and decides at t=1500.
                    if (session.active && session.imeVisible
                        && (late == null || !late.isVisible(WindowInsetsCompat.Type.ime()))) {
                        session.hide(false);
                    }
                }
                break;
            }
        }
    }
}
