/*
 * Installs an APK through the platform PackageInstaller when the app may request installs: a new
 * full-install session receives the file's bytes and is committed, and its outcome arrives as a
 * broadcast to InstallReceiver. Without that permission, the path goes to PendingInstall and
 * UnknownSourcesTask is posted. An IOException or SecurityException reaches
 * NativeBridge.installStatus as STATUS_FAILURE.
 */
package support;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import com.lorrimex.game.InstallReceiver;
import com.lorrimex.game.NativeBridge;
import com.lorrimex.game.PrologicActivity;
import com.lorrimex.game.UnknownSourcesTask;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Installs the launcher update through PackageInstaller. */
public final class ApkInstaller {
    private ApkInstaller() {
    }

    /**
     * Returns whether an install session was committed. Without the install permission the path
     * is kept for PrologicActivity.onResume and the settings screen is opened.
     */
    public static boolean install(String apkPath) {
        PrologicActivity activity = PrologicActivity.instance();
        // With no live activity, nothing is stored or posted and the call returns false.
        if (activity == null) return false;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            PendingInstall.apkPath = apkPath;
            // Posting lets install be called from any thread while the task runs on the UI thread.
            new Handler(Looper.getMainLooper()).post(new UnknownSourcesTask(activity, 0));
            return false;
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        try {
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // Offset 0 and length -1 stream a file of unknown size into the session under the
                // name launcher.apk.
                try (OutputStream out = session.openWrite("launcher.apk", 0, -1)) {
                    Files.copy(Paths.get(apkPath), out);
                    session.fsync(out);
                }
                // Mutable, so the installer can add its status to the broadcast.
                PendingIntent status = PendingIntent.getBroadcast(activity, 0,
                        new Intent(activity, InstallReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // commit returns before the install ends, so true only means the session was
                // handed over; the result comes later through the broadcast.
                session.commit(status.getIntentSender());
            }
            return true;
        } catch (IOException | SecurityException e) {
            // The message passed on may be null.
            NativeBridge.installStatus(PackageInstaller.STATUS_FAILURE, e.getMessage());
            return false;
        }
    }
}
