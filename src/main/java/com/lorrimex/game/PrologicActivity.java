/*
 * Hosts the native game in a GameActivity and keeps process-wide state for other classes: the live
 * instance and whether it is resumed. Creation sets up full screen, keep-screen-on and Back
 * handling; resume clears a notification and starts any pending APK install; destroy closes a
 * text-input overlay owned by this activity and then ends the process, relaunching the task first
 * on a configuration change or when a newer instance exists. Debug builds also log StrictMode
 * violations and copy test login extras to the native side.
 */
package com.lorrimex.game;

import support.PendingInstall;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.InstallTask;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.androidgamesdk.GameActivity;

public class PrologicActivity extends GameActivity {
    /**
     * Static and volatile so other classes and threads reach the activity through instance() and
     * see the latest value; null before onCreate and after this instance is destroyed.
     */
    private static volatile PrologicActivity sInstance;
    private static volatile boolean sResumed;

    static {
        // Loaded when the class initializes, before any native method here can be called.
        System.loadLibrary("prologic");
    }

    // Debug builds only. Copies `prologic.test.*` launch extras into the native
    // environment.
    private static boolean sTestLoginApplied;

    private void applyTestLogin(Intent intent) {
        if (sTestLoginApplied || intent == null) return;
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        // Set before the loop, so the extras are applied at most once per process even if a native
        // call fails part way.
        sTestLoginApplied = true;
        String[][] keys = {
                {"prologic.test.account", "PROLOGIC_TEST_ACCOUNT"},
                {"prologic.test.password", "PROLOGIC_TEST_PASSWORD"},
                {"prologic.test.pin", "PROLOGIC_TEST_PIN"},
                {"prologic.test.server", "PROLOGIC_TEST_SERVER"},
                {"prologic.test.channel", "PROLOGIC_TEST_CHANNEL"},
                {"prologic.test.slot", "PROLOGIC_TEST_SLOT"},
        };
        for (String[] k : keys) {
            String value = intent.getStringExtra(k[0]);
            if (value != null && !value.isEmpty()) {
                try {
                    nativeSetTestEnv(k[1], value);
                } catch (UnsatisfiedLinkError e) {
                    // If the native method cannot be linked, the remaining keys are skipped rather
                    // than retried.
                    return;
                }
            }
        }
    }

    public static native void nativeSetTestEnv(String name, String value);

    private static native void nativeOnBack();

    // Forwards the Back gesture to the engine.
    public static void handleBack() {
        nativeOnBack();
    }

    // Debug builds only: log StrictMode violations.
    private void enableStrictModeForTests() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    public static PrologicActivity instance() {
        return sInstance;
    }

    // True only between onResume and onPause.
    public static boolean isResumed() {
        return sResumed;
    }

    @Override
    public void finish() {
        // finishAndRemoveTask also takes the task out of the recent-apps list.
        finishAndRemoveTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        enableStrictModeForTests();
        // Published before super.onCreate, so instance() already returns this activity while the
        // base class sets up.
        sInstance = this;
        // A saved state means the activity is being recreated, so test extras are only read on a
        // fresh launch.
        if (savedInstanceState == null) {
            applyTestLogin(getIntent());
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideSystemBars();
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true));
    }

    @Override
    public void onDestroy() {
        // Close a text-input overlay that belongs to this activity.
        TextInputOverlay session = TextInputOverlay.current;
        if (session != null && session.activity == this) {
            session.hide(false);
            TextInputOverlay.current.destroy();
            TextInputOverlay.current = null;
        }
        // Cleared only if no newer instance has replaced it; a non-null next afterwards therefore
        // means another activity took over.
        if (sInstance == this) sInstance = null;
        PrologicActivity next = sInstance;
        // Read before super.onDestroy, together with next, for the relaunch decision below.
        boolean changing = isChangingConfigurations();
        super.onDestroy();
        // Relaunch the task on a configuration change or when another
        // instance has taken over, then end the process.
        if (changing || (next != null && next != this)) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null && launch.getComponent() != null) {
                getApplicationContext().startActivity(
                    Intent.makeRestartActivityTask(launch.getComponent()));
            }
        }
        // Runs on every path through onDestroy, after any relaunch has been requested.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause and set only after super.onResume, so isResumed() turns
        // true once the base class has finished resuming.
        sResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        sResumed = true;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(2);
        String path = PendingInstall.apkPath;
        if (path == null) return;
        // Cleared before the permission check, so a pending install is handled on the first resume
        // that sees it, whether or not it proceeds.
        PendingInstall.apkPath = null;
        if (!getPackageManager().canRequestPackageInstalls()) {
            NativeBridge.installStatus(NativeBridge.INSTALL_NEEDS_PERMISSION, null);
            return;
        }
        // Keep the install off the main thread.
        new Thread(new InstallTask(5, path), "launcher-install").start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hide the system bars if they reappeared in immersive mode.
        if (hasFocus) hideSystemBars();
    }

    /**
     * androidx picks the controller's implementation for the API level, and a new one is built on
     * every call.
     */
    private void hideSystemBars() {
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // With this behavior a swipe shows the bars temporarily instead of leaving immersive mode.
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Returns keyboard/gamepad focus to the native game view.
    public void restoreGameFocus() {
        // mSurfaceView comes from GameActivity and may be null, hence the check.
        View v = mSurfaceView;
        if (v != null) {
            v.requestFocus();
        }
    }

}
