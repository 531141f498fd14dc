/*
 * Provides the tests' shared setup: newProcess resets the statics that Robolectric keeps between
 * tests and empties the engine log, start adds a created, resumed and focused PrologicActivity,
 * engineHeard reads the log's lines, and idle drains the main looper.
 */
package com.lorrimex.game;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The tests' host: a fresh process, the started game and what the engine stand-in heard. */
final class Game {
    /**
     * Read once at class load; if the variable is unset, Path.of gets null and throws.
     */
    private static final Path ENGINE_LOG = Path.of(System.getenv("PROLOGIC_ENGINE_LOG"));

    private Game() {
    }

    /** Robolectric keeps one class loader for all tests: clears what a new process would not have. */
    static void newProcess() throws IOException {
        // These resets keep flags, the cached activity, the overlay, the pending path and the
        // quirk values from leaking from one test into the next.
        setStaticField(NativeBridge.class, "sAskedNotifications", false);
        setStaticField(NativeBridge.class, "sVibrator", null);
        setStaticField(PrologicActivity.class, "sTestLoginApplied", false);
        setStaticField(PrologicActivity.class, "sInstance", null);
        DownloadService.running = false;
        TextInputOverlay.current = null;
        support.PendingInstall.apkPath = null;
        OemInputQuirks.vendorFlags = 0;
        OemInputQuirks.imeDelayMs = 0;
        Files.write(ENGINE_LOG, new byte[0]);
    }

    /** A new process with PrologicActivity started, resumed and focused. */
    static ActivityController<PrologicActivity> start() throws IOException {
        newProcess();
        // setup runs create, start, postCreate, resume and visible; the focus change then reaches
        // the activity as it would on a device.
        return Robolectric.buildActivity(PrologicActivity.class).setup().windowFocusChanged(true);
    }

    static List<String> engineHeard() throws IOException {
        return Files.readAllLines(ENGINE_LOG);
    }

    static void idle() {
        // Runs every main-looper task that is due now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
