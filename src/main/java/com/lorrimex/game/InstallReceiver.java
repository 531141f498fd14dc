/*
 * Handles the PackageInstaller status broadcast for an update install. When the installer needs
 * the user to confirm, the receiver launches the confirmation Intent that the installer supplied.
 * Every status other than success and pending confirmation is logged and passed on through
 * NativeBridge.installStatus.
 */
package com.lorrimex.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/** Receives the status callback for the launcher update. */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as a failure, so it is still reported.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w("LorriMex", "launcher update: status " + status + ": " + message);
            NativeBridge.installStatus(status, message);
        }
        // STATUS_SUCCESS is not forwarded.
    }
}
