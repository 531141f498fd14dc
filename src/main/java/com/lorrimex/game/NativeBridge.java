/*
 * Gathers static entry points for message boxes, links, vibration, network state, device details,
 * app restart, update installs, download progress and on-screen text input, and declares the
 * native methods that carry install and text-input results back. Calls that look up the current
 * activity through PrologicActivity.instance() do nothing or return a fallback when it is null.
 * Dialogs, links, the permission request and text-input work are posted to a looper or handler
 * instead of running on the caller's thread; messageBox then waits for the answer. Calls into
 * native methods catch UnsatisfiedLinkError, so an unlinked native side drops the callback without
 * throwing.
 */
package com.lorrimex.game;

import support.ApkInstaller;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridge between the native game code and Android services.
 */
public final class NativeBridge {
    /**
     * These are the answer codes that messageBox returns; the set*Result methods below store
     * exactly one of them.
     */
    private static final int IDOK = 1;
    private static final int IDCANCEL = 2;
    private static final int IDYES = 6;
    private static final int IDNO = 7;

    /**
     * The low four bits select the button group.
     */
    private static final int MB_TYPEMASK = 0x0000000F;
    /**
     * Button groups after masking. Any other group, including 0, gets a single OK button.
     */
    private static final int MB_OKCANCEL = 0x00000001;
    private static final int MB_YESNOCANCEL = 0x00000003;
    private static final int MB_YESNO = 0x00000004;

    static final int INSTALL_NEEDS_PERMISSION = -100;

    /* Set once the notification permission has been asked for. */
    private static volatile boolean sAskedNotifications;

    private NativeBridge() {
    }

    /* Blocks the calling thread until the dialog is answered; on the main
       thread or without an activity it answers IDOK at once. */
    public static int messageBox(String message, String title, int type) {
        PrologicActivity activity = PrologicActivity.instance();
        // Waiting here on the main thread would deadlock, because the dialog is built by a task
        // queued on that same looper.
        if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
            return IDOK;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // Starts as IDCANCEL, so if the wait is interrupted before any button is pressed, the call
        // returns IDCANCEL.
        AtomicInteger result = new AtomicInteger(IDCANCEL);
        new Handler(Looper.getMainLooper()).post(() -> {
            // Not cancelable, so the back key cannot dismiss the dialog and only a button press
            // ends the wait.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false);
            // Example: type 0x24 masks to 4 (MB_YESNO) and shows Yes and No; 0x23 masks to 3 and
            // adds Cancel; 0x21 masks to 1 and shows OK and Cancel.
            int group = type & MB_TYPEMASK;
            if (group == MB_YESNO || group == MB_YESNOCANCEL) {
                builder.setPositiveButton(android.R.string.yes,
                        new DialogClickListener(result, latch, 0));
                builder.setNegativeButton(android.R.string.no,
                        new DialogClickListener(result, latch, 1));
                if (group == MB_YESNOCANCEL) {
                    builder.setNeutralButton(android.R.string.cancel,
                            new DialogClickListener(result, latch, 2));
                }
            } else {
                builder.setPositiveButton(android.R.string.ok,
                        new DialogClickListener(result, latch, 3));
                if (group == MB_OKCANCEL) {
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogClickListener(result, latch, 4));
                }
            }
            builder.show();
        });
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            // Catching the exception clears the interrupt flag, so it is set again for code
            // further up the stack.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    public static boolean installPackage(String apkPath) {
        return ApkInstaller.install(apkPath);
    }

    public static void installStatus(int status, String message) {
        try {
            // A null message becomes an empty string before the native call.
            nativeInstallStatus(status, message == null ? "" : message);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void openUrl(String url) {
        PrologicActivity activity = PrologicActivity.instance();
        // Only plain web links are opened.
        boolean safe = url != null
                && (url.startsWith("https://") || url.startsWith("http://"));
        // Links that are null or not http or https are dropped without any notice, just as they
        // are when no activity exists.
        if (activity == null || !safe) {
            return;
        }
        new Handler(Looper.getMainLooper())
                .post(new DispatchTask(activity, 0, url));
    }

    public static void vibrate(int durationMs, int amplitude) {
        try {
            // The cached handle is reused. On the first call it is fetched through the application
            // context and stored.
            Vibrator vibrator = sVibrator;
            if (vibrator == null) {
                Context context = PrologicActivity.instance();
                if (context == null) {
                    return;
                }
                vibrator = context.getApplicationContext()
                        .getSystemService(Vibrator.class);
                if (vibrator == null) {
                    return;
                }
                sVibrator = vibrator;
            }
            // Zero or negative durations are ignored, because a one-shot effect needs a positive
            // length.
            if (!vibrator.hasVibrator() || durationMs <= 0) {
                return;
            }
            int amp;
            // Amplitude is clamped to 1..255, so 0 becomes 1 and 400 becomes 255. Devices without
            // amplitude control get the default strength instead.
            if (amplitude < 1) {
                amp = 1;
            } else {
                amp = Math.min(amplitude, 255);
            }
            if (!vibrator.hasAmplitudeControl()) {
                amp = VibrationEffect.DEFAULT_AMPLITUDE;
            }
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amp));
        } catch (RuntimeException ignored) {
            // Vibration is best effort.
        }
    }

    private static void vibrateLegacy(Vibrator vibrator, int durationMs) {
        vibrator.vibrate(durationMs);
    }

    /* Cached service handle, resolved on first use. */
    private static volatile Vibrator sVibrator;

    /* Returns NET_* flags, or 0 when there is no usable connection. */
    public static int networkState() {
        // With no activity or no connectivity service the answer is NET_CONNECTED rather than
        // offline.
        Context context = PrologicActivity.instance();
        if (context == null) {
            return NET_CONNECTED;
        }
        ConnectivityManager cm = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        if (cm == null) {
            return NET_CONNECTED;
        }
        Network active = cm.getActiveNetwork();
        if (active == null) {
            return 0;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        // A network that lacks internet capability counts as no connection at all.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return 0;
        }
        // Example: a metered network returns 1 | 2 = 3, while an unmetered one returns 1.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return NET_CONNECTED | NET_METERED;
        }
        return NET_CONNECTED;
    }

    /* Flags returned by networkState(). */
    static final int NET_CONNECTED = 1;
    static final int NET_METERED = 2;

    public static void restartApp() {
        Context context = PrologicActivity.instance();
        if (context == null) {
            return;
        }
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The restart needs the launcher activity's component; without a launch intent nothing
        // happens.
        if (intent == null || intent.getComponent() == null) {
            return;
        }
        // Queues a fresh task for the launcher activity and then ends the process at once, so the
        // activity starts again in a new process.
        context.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        Runtime.getRuntime().exit(0);
    }

    public static String deviceId() {
        Context context = PrologicActivity.instance();
        if (context == null) {
            return null;
        }
        try {
            // Reads ANDROID_ID from secure settings; a runtime failure yields null, the same
            // result as having no activity.
            return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /* Manufacturer, brand, model and SDK level, one per line. */
    public static String deviceProfile() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Null fields become empty lines, so the result always has four lines; an unknown model,
        // for example, leaves the third line empty.
        return (manufacturer == null ? "" : manufacturer) + "\n"
                + (brand == null ? "" : brand) + "\n"
                + (model != null ? model : "") + "\n"
                + Build.VERSION.SDK_INT;
    }

    /* While active, starts or updates the download service; otherwise stops
       it and, when the app is in the background, posts a finished notice. */
    public static void keepAlive(boolean active, String text, int percent) {
        PrologicActivity activity = PrologicActivity.instance();
        if (activity == null) {
            return;
        }
        // Asked at most once per process, and only from API 33.
        if (active && !sAskedNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request is posted, so later calls in this process skip
            // the request.
            sAskedNotifications = true;
            new Handler(Looper.getMainLooper()).post(new UnknownSourcesTask(activity, 1));
        }
        Context appContext = activity.getApplicationContext();
        Intent intent = new Intent(appContext, DownloadService.class);
        if (!active) {
            if (DownloadService.running) {
                appContext.stopService(intent);
            }
            if (text != null && !text.isEmpty() && !PrologicActivity.isResumed()) {
                NotificationManager manager = appContext.getSystemService(NotificationManager.class);
                if (manager != null) {
                    // The channel is created here as well, because the service that normally
                    // registers it may not have run in this process.
                    manager.createNotificationChannel(new NotificationChannel("downloads",
                            appContext.getString(R.string.downloads_channel),
                            NotificationManager.IMPORTANCE_LOW));
                    // Request code 1 keeps this PendingIntent apart from the service's request
                    // code 0.
                    PendingIntent openApp = PendingIntent.getActivity(appContext, 1,
                            new Intent(appContext, PrologicActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_IMMUTABLE);
                    Notification notification = new Notification.Builder(appContext, "downloads")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(appContext.getString(R.string.app_name))
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setContentIntent(openApp)
                            .build();
                    try {
                        // Id 2 is separate from the service's id 1, so this finished notice stays
                        // after the service removes its own.
                        manager.notify(2, notification);
                    } catch (SecurityException ignored) {
                    }
                }
            }
        } else {
            NotificationManager manager = appContext.getSystemService(NotificationManager.class);
            if (manager != null) {
                // Starting a new download clears any earlier finished notice.
                manager.cancel(2);
            }
            intent.putExtra("text", text).putExtra("percent", percent);
            // The system can refuse a service start from the background; such refusals are
            // ignored, and the call returns without a progress notice.
            try {
                // A running service only needs the new extras. A fresh start must go through
                // startForegroundService, which requires onStartCommand to call startForeground
                // soon afterwards.
                if (DownloadService.running) {
                    appContext.startService(intent);
                } else {
                    appContext.startForegroundService(intent);
                }
            } catch (IllegalStateException | SecurityException ignored) {
            }
        }
    }

    public static void hideTextInput() {
        // Hiding runs as a task on TextInputOverlay's handler rather than on the caller's thread.
        TextInputOverlay.handler.post(new ImeHideResetTask());
    }

    public static void showTextInput(int id, String text, int options, int limit, String title, String hint) {
        // The task takes limit before options and hint before title, which is a different order
        // from this method's own parameters.
        TextInputOverlay.handler.post(new ShowTextInputTask(id, text, limit, options, hint, title));
    }

    public static void textInputChanged(int id, String text) {
        try {
            // Native text callbacks are dropped quietly when the native method is not linked.
            nativeTextInputChanged(id, text);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void textInputDone(int id, String text, boolean confirmed) {
        try {
            nativeTextInputDone(id, text, confirmed);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void dispatchUrl(PrologicActivity activity, String url) {
        launchUrl(activity, url);
    }

    private static void launchUrl(PrologicActivity activity, String url) {
        try {
            // The ACTION_VIEW intent lets the system choose an app that handles the link's scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // Without a browser the link simply has no target.
        }
    }

    /* Stores the device workaround flags and a delay clamped to 0..1000. */
    public static void applyDeviceQuirks(int vendorFlags, int imeDelayMs) {
        OemInputQuirks.vendorFlags = vendorFlags;
        // Example: a delay of -20 is stored as 0, and a delay of 2500 is stored as 1000.
        OemInputQuirks.imeDelayMs = Math.max(0, Math.min(1000, imeDelayMs));
    }

    /* Asks for the notification permission on the UI thread. */
    public static void requestNotificationPermission(PrologicActivity activity) {
        requestPostNotificationsPermission(activity);
    }

    private static void requestPostNotificationsPermission(PrologicActivity activity) {
        // Request code 1 is the code that the activity's permission result callback receives.
        activity.requestPermissions(
                new String[] { "android.permission.POST_NOTIFICATIONS" }, 1);
    }

    /**
     * Each of the five on*Clicked methods stores one answer code and releases the latch that
     * messageBox waits on; the dialog and which arguments go unused.
     */
    public static void onYesClicked(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        setYesResult(result, latch, dialog, which);
    }

    public static void onNoClicked(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        setNoResult(result, latch, dialog, which);
    }

    public static void onNeutralClicked(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        setNeutralResult(result, latch, dialog, which);
    }

    public static void onOkClicked(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        setOkResult(result, latch, dialog, which);
    }

    public static void onCancelClicked(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        setCancelResult(result, latch, dialog, which);
    }

    private static void setCancelResult(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        result.set(IDCANCEL);
        latch.countDown();
    }

    private static void setNoResult(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        result.set(IDNO);
        latch.countDown();
    }

    /**
     * A neutral press answers IDCANCEL, the same code as a Cancel press.
     */
    private static void setNeutralResult(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        result.set(IDCANCEL);
        latch.countDown();
    }

    private static void setOkResult(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        result.set(IDOK);
        latch.countDown();
    }

    private static void setYesResult(AtomicInteger result, CountDownLatch latch, DialogInterface dialog, int which) {
        result.set(IDYES);
        latch.countDown();
    }

    /**
     * Callers wrap each of these native methods in a catch for UnsatisfiedLinkError.
     */
    private static native void nativeInstallStatus(int status, String message);

    private static native void nativeTextInputChanged(int id, String text);

    private static native void nativeTextInputDone(int id, String text, boolean confirmed);
}
