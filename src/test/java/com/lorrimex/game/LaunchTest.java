/*
 * Checks a started PrologicActivity: it is the static instance, reports resumed and keeps the
 * screen on, and it hands back presses to the engine instead of finishing.
 */
package com.lorrimex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsResumedKeepsTheScreenOnAndHandsBackToTheEngine() throws Exception {
        PrologicActivity activity = Game.start().get();
        assertSame(activity, PrologicActivity.instance());
        assertTrue(PrologicActivity.isResumed());
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With no text field open, back must reach the engine as nativeOnBack and leave the
        // activity running.
        activity.onBackPressed();
        assertEquals(List.of("nativeOnBack"), Game.engineHeard());
        assertFalse(activity.isFinishing());
    }
}
