/*
 * Carries the activity and a kind so either action can be posted as a Runnable.
 */
package com.lorrimex.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Kind 0 opens the unknown-sources settings screen for this app; any other
// kind is handed to NativeBridge.
public final class UnknownSourcesTask implements Runnable {
    public final int kind;

    public final PrologicActivity activity;

    public UnknownSourcesTask(PrologicActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context a = activity;
                // The package: URI opens the settings page for this app alone, where the user can
                // grant the install permission that PrologicActivity.onResume checks with
                // canRequestPackageInstalls.
                a.startActivity(new Intent(
                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + a.getPackageName())));
                break;
            }
            default:
                NativeBridge.requestNotificationPermission(activity);
                break;
        }
    }
}
