/*
 * Tests the game's update flow under Robolectric through NativeBridge. keepAlive starts and stops
 * DownloadService, which holds a wake lock and an ongoing notification, and posts a finished
 * notice only while the game is in the background. installPackage commits a PackageInstaller
 * session, and InstallReceiver passes that session's status back to the engine. Each test gets its
 * activity from Game.start and reads what the engine was told from Game.engineHeard, as
 * "nativeInstallStatus", a code and a message. Tests call Game.idle before checking effects that
 * do not appear within the bridge call itself.
 */
package com.lorrimex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    private Application app;
    /**
     * Started by Game.start before each test; tests pause and resume it to move the game between
     * the background and the front.
     */
    private ActivityController<PrologicActivity> game;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        game = Game.start();
        // Robolectric keeps this one across tests.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /**
     * Writes only the four-byte ZIP signature, so the path names an existing file though not a
     * real package, unlike the missing path that installPackage gets later.
     */
    private String apk() throws Exception {
        File file = File.createTempFile("launcher", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4});
        return file.getPath();
    }

    @Test
    public void keepAliveRunsTheServiceInTheForegroundUntilStopped() {
        shadowOf(app).grantPermissions(NOTIFY);
        // Progress 150 comes back as 100, and the -5 below comes back as 0, so the value shown is
        // clamped to 0 through 100.
        NativeBridge.keepAlive(true, "Fetching data", 150);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // The start intent is taken from the shadow and run by hand, because Robolectric records
        // service starts without creating the service.
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // Id 1 is the ongoing foreground notice; id 2 is the separate finished notice checked
        // after a stop.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("downloads", shown.getChannelId());
        assertEquals("LorriMex", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fetching data", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        NativeBridge.keepAlive(true, "Fetching data", -5);
        // The second start reaches the same service object through another startCommand, which
        // replaces the foreground notification.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, shadowOf(service.get()).getLastForegroundNotification()
                .extras.getInt(Notification.EXTRA_PROGRESS));

        NativeBridge.keepAlive(false, "Done", 100);
        assertEquals(DownloadService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service is what releases the wake lock and clears
        // DownloadService.running; Robolectric only records the stop request.
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(DownloadService.running);
        assertNull("no finished notice while the game is in front",
                shadowOf(notifications()).getNotification(2));

        // Android calls onTimeout when a dataSync foreground service has used up its allowed
        // running time, and the service must then stop itself, which isStoppedBySelf shows.
        DownloadService timedOut = Robolectric.buildService(DownloadService.class).create().get();
        timedOut.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(timedOut).isStoppedBySelf());
    }

    @Test
    public void theFinishedNoticeShowsOnlyInTheBackgroundWithText() {
        // Pausing sends the game to the background, the only state in which a stop posts notice 2;
        // even there, an empty message posts nothing.
        game.pause();
        NativeBridge.keepAlive(false, "", 100);
        assertNull(shadowOf(notifications()).getNotification(2));
        NativeBridge.keepAlive(false, "Update ready", 100);
        Notification notice = shadowOf(notifications()).getNotification(2);
        assertEquals("Update ready", notice.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(app).grantPermissions(NOTIFY);
        // Starting again cancels a finished notice that is still showing.
        NativeBridge.keepAlive(true, "Fetching", 0);
        assertNull(shadowOf(notifications()).getNotification(2));

        NativeBridge.keepAlive(false, "Update ready", 100);
        assertNotNull(shadowOf(notifications()).getNotification(2));
        // Resuming cancels the notice too, and a stop while the game is in front posts none.
        game.resume();
        assertNull(shadowOf(notifications()).getNotification(2));
        NativeBridge.keepAlive(false, "Update ready", 100);
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void theNotificationPermissionIsAskedOncePerProcess() throws Exception {
        // The permission is not granted in this test, so keepAlive asks the game activity for it,
        // with request code 1.
        NativeBridge.keepAlive(true, "a", 1);
        NativeBridge.keepAlive(true, "a", 2);
        Game.idle();
        assertEquals(1, shadowOf(game.get()).getLastRequestedPermission().requestCode);
        assertEquals(NOTIFY, shadowOf(game.get()).getLastRequestedPermission().requestedPermissions[0]);

        // A second activity in the same process gets no request, so the asked-once state outlives
        // the activity that asked.
        PrologicActivity next = Robolectric.buildActivity(PrologicActivity.class).setup().get();
        NativeBridge.keepAlive(true, "a", 3);
        Game.idle();
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void installCommitsASessionThatReportsToInstallReceiver() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(NativeBridge.installPackage(apk()));
        // Reflection reads the shadow installer's private session map, then the IntentSender given
        // to commit, which no public API returns.
        Map<Integer, PackageInstaller.Session> sessions =
                ReflectionHelpers.getField(Shadow.extract(installer()), "sessions");
        assertEquals(1, sessions.size());
        IntentSender status = ReflectionHelpers.getField(
                Shadow.extract(sessions.values().iterator().next()), "statusReceiver");
        // Sending through it delivers the intent to InstallReceiver as the system would: here a
        // storage failure, status 6, with its message.
        status.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"), null, null);
        Game.idle();
        // Robolectric's installer answers the commit at once, with no status extra.
        assertEquals(List.of("nativeInstallStatus 1 ", "nativeInstallStatus 6 no space"),
                Game.engineHeard());

        // A missing file fails at once: the call returns false and the engine hears status 1 with
        // the path as the message.
        assertFalse(NativeBridge.installPackage("/missing/launcher.apk"));
        assertEquals("nativeInstallStatus 1 /missing/launcher.apk", Game.engineHeard().get(2));
    }

    @Test
    public void installWithoutPermissionOpensSettingsAndRetriesOnResume() throws Exception {
        String path = apk();
        assertFalse(NativeBridge.installPackage(path));
        Game.idle();
        // Without install permission, the bridge opens the unknown-sources settings page for this
        // package instead of making a session.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.lorrimex.game", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        game.pause().resume();
        // The retry on resume runs on a thread named launcher-install; joining it, for at most
        // five seconds, lets the session count settle before the check.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("launcher-install")) t.join(5000);
        }
        assertEquals(1, installer().getAllSessions().size());
        // A second resume makes no second session, because the first retry used up the pending
        // install.
        game.pause().resume();
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void resumeWithoutThePermissionTellsTheEngineOnce() throws Exception {
        assertFalse(NativeBridge.installPackage(apk()));
        // With the permission still missing, two resumes give the engine a single status line and
        // make no session.
        game.pause().resume();
        game.pause().resume();
        assertEquals(List.of("nativeInstallStatus -100 "), Game.engineHeard());
        assertEquals(0, installer().getAllSessions().size());
    }

    @Test
    public void installReceiverConfirmsReportsFailuresAndKeepsSuccessQuiet() throws Exception {
        InstallReceiver receiver = new InstallReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // NEW_TASK is required because the activity is started from the receiver's Context, not
        // from an Activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS));
        receiver.onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "declined"));
        // An intent with no status extra is reported as 1, STATUS_FAILURE, with an empty message;
        // the success before it adds no line.
        receiver.onReceive(app, new Intent());
        assertEquals(List.of("nativeInstallStatus 3 declined", "nativeInstallStatus 1 "),
                Game.engineHeard());
    }
}
