/*
 * Resolves the launch intent through the package manager, loads and starts the class it names and
 * gives it focus, then prints its resumed state, the keep-screen-on window flag and whether the
 * game surface holds focus; it asserts nothing.
 */
package com.lorrimex.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, as the host, starts the launcher activity that the manifest names and
 * prints one line on what came up. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // The platform installs the device keystore; here the host does.
        Security.addProvider(new AndroidKeyStoreProvider());
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and
        // getComponent below would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().windowFocusChanged(true).get();
        boolean keepScreenOn = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        // gameSurfaceFocused is true only when the window's focused view is a SurfaceView.
        System.out.println(type.getName() + " started: resumed=" + activity.isResumed()
                + " keepScreenOn=" + keepScreenOn
                + " gameSurfaceFocused=" + (activity.getWindow().getCurrentFocus() instanceof SurfaceView));
    }
}
