/*
 * Exercises, under Robolectric, the NativeBridge calls the engine makes: message boxes answered
 * from another thread, URL opening, vibration, network state, device id and profile, the
 * debug-only test login, SecureStore sealing, and the fallbacks when no activity is alive. Each
 * test begins from Game.start, so statics are reset and the engine log is empty.
 */
package com.lorrimex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private Application app;
    private PrologicActivity activity;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Game.start().get();
    }

    /** Calls messageBox from an engine thread, presses the dialog's button and returns the answer. */
    private int answer(int type, int button, int buttonCount) throws Exception {
        // Off the main thread, messageBox waits for the answer, so it runs on its own thread
        // inside a FutureTask that is read at the end.
        FutureTask<Integer> call = new FutureTask<>(() -> NativeBridge.messageBox("Quit?", "Game", type));
        new Thread(call, "engine").start();
        AlertDialog dialog = null;
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper so the
        // posted dialog gets shown.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            Game.idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Not cancelable, so back or an outside tap cannot close it without giving the waiting
        // thread a button's answer.
        assertFalse(shadowOf(dialog).isCancelable());
        int shown = 0;
        // AlertDialog's button ids are -3 neutral, -2 negative and -1 positive, and visibility 0
        // is View.VISIBLE, so this counts the shown buttons.
        for (int which = -3; which < 0; which++) {
            if (dialog.getButton(which).getVisibility() == 0) shown++;
        }
        assertEquals("buttons for type " + type, buttonCount, shown);
        // Idling after the click lets the main thread deliver the answer; the engine thread's
        // value is then read with a five-second limit.
        dialog.getButton(button).performClick();
        Game.idle();
        ShadowAlertDialog.reset();
        return call.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void messageBoxAnswersWithTheButtonPressed() throws Exception {
        // Each call gives a type, the button to press and how many buttons that type must show;
        // for example, type 4 answers 6 when positive is pressed.
        assertEquals(1, answer(0x20, AlertDialog.BUTTON_POSITIVE, 1));
        assertEquals(2, answer(1, AlertDialog.BUTTON_NEGATIVE, 2));
        assertEquals(6, answer(4, AlertDialog.BUTTON_POSITIVE, 2));
        assertEquals(7, answer(0x24, AlertDialog.BUTTON_NEGATIVE, 2));
        assertEquals(2, answer(3, AlertDialog.BUTTON_NEUTRAL, 3));
        // This thread is the main looper's, so the call must return 1 rather than wait.
        assertEquals("on the main thread it does not wait", 1, NativeBridge.messageBox("m", "t", 4));
    }

    @Test
    public void openUrlOpensOnlyWebLinks() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // with no browser installed; openUrl must survive that.
        shadowOf(app).checkActivities(true);
        NativeBridge.openUrl("https://example.org/news");
        NativeBridge.openUrl("ftp://example.org/file");
        NativeBridge.openUrl(null);
        Game.idle();
        assertNull("no browser is no error", shadowOf(app).getNextStartedActivity());

        // With checking off, every started intent is recorded, so only openUrl's own filtering
        // decides: the javascript link is dropped and the http one gives exactly one ACTION_VIEW
        // intent.
        shadowOf(app).checkActivities(false);
        NativeBridge.openUrl("javascript:alert(1)");
        NativeBridge.openUrl("http://example.org/");
        Game.idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/", view.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * vibrate takes a length in ms and a strength; strength 300 is expected as amplitude 1 and
     * strength 0 as 1/255, and a zero length keeps the last recorded length at 50.
     */
    @Test
    public void vibrateClampsTheAmplitude() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        shadowOf(vibrator).setHasAmplitudeControl(true);
        NativeBridge.vibrate(40, 300);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        assertEquals(1f, amplitude(), 0f);
        NativeBridge.vibrate(50, 0);
        assertEquals(1 / 255f, amplitude(), 1e-6f);
        NativeBridge.vibrate(0, 100);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        shadowOf(vibrator).setHasAmplitudeControl(false);
        NativeBridge.vibrate(60, 100);
        assertEquals(-1f, amplitude(), 0f);
    }

    /** The amplitude, 0 to 1 or -1 for the default, of the last one-shot effect. */
    private float amplitude() {
        // The shadow keeps every effect's segments in a static list, and the last entry belongs to
        // the latest vibration.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return ReflectionHelpers.callInstanceMethod(segments.get(segments.size() - 1), "getAmplitude");
    }

    @Test
    public void networkStateReadsTheActiveNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Capabilities start empty on the active network, and with no internet capability the
        // state is 0.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(0, NativeBridge.networkState());
        // Internet alone gives 3 and internet plus not-metered gives 1; with no default network
        // and no network info, the state drops back to 0.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertEquals(3, NativeBridge.networkState());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        assertEquals(1, NativeBridge.networkState());
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, NativeBridge.networkState());
    }

    @Test
    public void deviceIdAndProfile() {
        // The id comes back from secure settings unchanged; the profile is manufacturer, brand and
        // model on separate lines, with 35 on the last line.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", NativeBridge.deviceId());
        assertEquals(Build.MANUFACTURER + "\n" + Build.BRAND + "\n" + Build.MODEL + "\n35",
                NativeBridge.deviceProfile());
    }

    @Test
    public void theTestLoginReachesTheEngineOnceAndOnlyInADebuggableBuild() throws Exception {
        Intent launch = new Intent(app, PrologicActivity.class)
                .putExtra("prologic.test.account", "tester")
                .putExtra("prologic.test.pin", "")
                .putExtra("prologic.test.slot", "2");
        // Without the debuggable flag the extras must reach nothing, so the log stays empty.
        Game.newProcess();
        Robolectric.buildActivity(PrologicActivity.class, launch).setup();
        assertEquals(List.of(), Game.engineHeard());

        Game.newProcess();
        // Debuggable and launched twice in one process, the engine hears account and slot once in
        // total.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(PrologicActivity.class, launch).setup();
        Robolectric.buildActivity(PrologicActivity.class, launch).setup();
        assertEquals(List.of("nativeSetTestEnv PROLOGIC_TEST_ACCOUNT tester",
                "nativeSetTestEnv PROLOGIC_TEST_SLOT 2"), Game.engineHeard());
    }

    @Test
    public void secureStoreKeepsSealedValuesAndDropsAlteredOnes() {
        Security.addProvider(new AndroidKeyStoreProvider());
        byte[] token = "s3cret".getBytes(StandardCharsets.UTF_8);
        assertEquals(true, SecureStore.put("token", token));
        assertArrayEquals(token, SecureStore.get("token"));
        assertEquals(true, SecureStore.remove("token"));
        assertNull(SecureStore.get("token"));

        SharedPreferences prefs = app.getSharedPreferences("prologic_secure_store", 0);
        SecureStore.put("token", token);
        String sealed = prefs.getString("token", null);
        // The same sealed text stored under another key must not come back, so a value only opens
        // under the key it was written with.
        prefs.edit().putString("copy", sealed).commit();
        assertNull(SecureStore.get("copy"));
        // Replaces the second-to-last character, A by B and anything else by A, so the text always
        // changes.
        char last = sealed.charAt(sealed.length() - 2);
        prefs.edit().putString("token", sealed.substring(0, sealed.length() - 2)
                + (last == 'A' ? 'B' : 'A') + sealed.charAt(sealed.length() - 1)).commit();
        // An altered value fails to open, is deleted from the preferences, and a later get still
        // gives null.
        assertNull(SecureStore.get("token"));
        assertFalse(prefs.contains("token"));
        assertNull(SecureStore.get("token"));
    }

    @Test
    public void withoutAnActivityTheCallsGiveTheirDefaults() throws Exception {
        ReflectionHelpers.setStaticField(PrologicActivity.class, "sInstance", null);
        // From another thread, messageBox must still return 1 within five seconds instead of
        // waiting for a dialog.
        FutureTask<Integer> box = new FutureTask<>(() -> NativeBridge.messageBox("m", "t", 4));
        new Thread(box).start();
        assertEquals(1, (int) box.get(5, TimeUnit.SECONDS));
        // With no activity the calls give these defaults: network state 1, no device id, no
        // install, nothing started for openUrl or keepAlive, and SecureStore refusing every
        // operation.
        assertEquals(1, NativeBridge.networkState());
        assertNull(NativeBridge.deviceId());
        assertFalse(NativeBridge.installPackage("/sdcard/launcher.apk"));
        NativeBridge.openUrl("https://example.org/");
        NativeBridge.keepAlive(true, "a", 1);
        Game.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(SecureStore.put("token", new byte[1]));
        assertNull(SecureStore.get("token"));
        assertFalse(SecureStore.remove("token"));
    }
}
