/*
 * Drives the text-input overlay the way the engine does, through NativeBridge.showTextInput and
 * hideTextInput, and feeds it typing, editor actions, keys, touches and keyboard insets. It checks
 * the engine log, the editor's settings and when the container leaves the screen. Time is advanced
 * by hand, through the 300 ms dismissal, the keyboard delay and the grace period after the
 * keyboard hides.
 */
package com.lorrimex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private PrologicActivity activity;

    @Before
    public void startGame() throws Exception {
        activity = Game.start().get();
    }

    /** The engine opens a field, as from its own thread, and the main thread runs what it posted. */
    private TextInputOverlay show(int id, String text, int options, int limit, String title, String hint) {
        // Idling runs the work that showTextInput posted; the activity keeps one overlay, so every
        // call returns the same object.
        NativeBridge.showTextInput(id, text, options, limit, title, hint);
        Game.idle();
        return TextInputOverlay.current;
    }

    private void type(TextInputOverlay overlay, String text) {
        // Committing through an input connection follows the path that keyboard text takes, so the
        // filters and the text watcher run.
        overlay.editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private boolean keyboardShown() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    private void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void keyboard(TextInputOverlay overlay, boolean visible) {
        // A 700 px keyboard inset, or none, sent to the container reaches its ImeInsetsListener as
        // a real keyboard change would.
        overlay.container.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, visible ? 700 : 0))
                .setVisible(WindowInsetsCompat.Type.ime(), visible)
                .build().toWindowInsets());
    }

    @Test
    public void openTypeAndSubmit() throws Exception {
        // The title labels the submit button, the hint shows in the editor, and the cursor starts
        // after the text, at 2.
        TextInputOverlay overlay = show(7, "Bo", 0, 0, "Send", "Your name");
        assertEquals(View.VISIBLE, overlay.container.getVisibility());
        assertEquals("Bo", overlay.editor.getText().toString());
        assertEquals(2, overlay.editor.getSelectionStart());
        assertEquals("Your name", overlay.editor.getHint().toString());
        assertEquals("Send", overlay.submitButton.getText().toString());
        assertTrue(overlay.editor.isFocused());
        assertTrue(keyboardShown());

        // Typing b reports Bob once, and the second click finds the session closed and reports
        // nothing more.
        type(overlay, "b");
        overlay.submitButton.performClick();
        overlay.submitButton.performClick();
        assertEquals(List.of("nativeTextInputChanged 7 Bob", "nativeTextInputDone 7 Bob true"),
                Game.engineHeard());
        // The session closes at once, but the container stays until the 300 ms dismissal runs.
        assertFalse(overlay.active);
        assertEquals(View.VISIBLE, overlay.container.getVisibility());

        later(300);
        assertEquals(View.GONE, overlay.container.getVisibility());
        assertFalse(keyboardShown());
        assertTrue(activity.getWindow().getCurrentFocus() instanceof SurfaceView);
    }

    @Test
    public void doneNextAndEnterOnKeyDownSubmitOnce() throws Exception {
        // Done, Next on a field opened with options 0x40, and the key-down of Enter each confirm
        // their session; the key-up of Enter adds no second report.
        show(1, "a", 0, 0, null, null).editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        show(2, "b", 0x40, 0, null, null).editor.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        OverlayEditText editor = show(3, "c", 0, 0, null, null).editor;
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("nativeTextInputDone 1 a true", "nativeTextInputDone 2 b true",
                "nativeTextInputDone 3 c true"), Game.engineHeard());
    }

    @Test
    public void optionBitsAndVendorFlagsPickTheInputTypeAndImeOptions() {
        // Each row sets the vendor flags and opens a field with the options; for example, options
        // 8 give input type 524433, or 524289 with vendor flag 2.
        int[][] cases = {
                // options, vendor flags, input type, IME options
                {0, 0, 1, 0x12000006},
                {1, 0, 0x80081, 0x13000006},
                {3, 0, 18, 0x13000006},
                {4, 0, 131073, 0x52000006},
                {8, 0, 524433, 0x13000006},
                {8, 2, 524289, 0x13000006},
                {0x40, 0x10, 1, 0x13000005},
                {1, 4, 0x80001, 0x13000006},
        };
        for (int[] c : cases) {
            NativeBridge.applyDeviceQuirks(c[1], 0);
            TextInputOverlay overlay = show(1, "", c[0], 0, null, null);
            String label = "options " + c[0] + ", vendor " + c[1];
            assertEquals(label, c[2], overlay.editor.getInputType());
            assertEquals(label, c[3], overlay.editor.getImeOptions());
        }
        assertEquals("OK", TextInputOverlay.current.submitButton.getText().toString());

        NativeBridge.applyDeviceQuirks(0, 0);
        // Options 0x30 and 0x20 set the username and password autofill hints; with vendor flag 1,
        // options 0x10 set none.
        assertEquals("username", show(2, "", 0x30, 0, null, null).editor.getAutofillHints()[0]);
        assertEquals("password", show(3, "", 0x20, 0, null, null).editor.getAutofillHints()[0]);
        NativeBridge.applyDeviceQuirks(1, 0);
        assertNull(show(4, "", 0x10, 0, null, null).editor.getAutofillHints());
    }

    @Test
    public void theLimitAndLineBreaksFilterTheText() throws Exception {
        // Line breaks are removed before the limit counts: dropping LF, CR and LF leaves abcdef,
        // and the limit of 4 keeps abcd with the cursor at 4.
        TextInputOverlay overlay = show(1, "a\nb\r\ncdef", 0, 4, null, null);
        assertEquals("abcd", overlay.editor.getText().toString());
        assertEquals(4, overlay.editor.getSelectionStart());

        overlay = show(2, "x", 0, 0, null, null);
        // Typed CR and LF are dropped too, and this typed edit is the only change the engine
        // hears.
        type(overlay, "y\r\nz");
        assertEquals("xyz", overlay.editor.getText().toString());

        // Options 4 keep LF but still drop CR, so each CRLF becomes a single LF.
        overlay = show(3, "a\r\nb\nc", 4, 0, null, null);
        assertEquals("a\nb\nc", overlay.editor.getText().toString());
        assertEquals(List.of("nativeTextInputChanged 2 xyz"), Game.engineHeard());
    }

    @Test
    public void theKeyboardWaitsForTheQuirksDelayClampedToOneSecond() {
        // A 5000 ms quirk delay is held to 1000: there is no keyboard at 999 ms and a keyboard at
        // 1000.
        NativeBridge.applyDeviceQuirks(0, 5000);
        show(1, "", 0, 0, null, null);
        later(999);
        assertFalse(keyboardShown());
        later(1);
        assertTrue(keyboardShown());
    }

    @Test
    public void backClosesAnOpenFieldAndOtherwiseReachesTheEngine() throws Exception {
        TextInputOverlay overlay = show(5, "hi", 0, 0, null, null);
        // With a field open, back ends it unconfirmed; the next back finds no field and reaches
        // the engine.
        activity.onBackPressed();
        assertEquals(List.of("nativeTextInputDone 5 hi false"), Game.engineHeard());
        assertFalse(overlay.active);

        activity.onBackPressed();
        assertEquals(List.of("nativeTextInputDone 5 hi false", "nativeOnBack"), Game.engineHeard());
    }

    @Test
    public void aTouchOutsideTheBarOrTheKeyboardClosingDismisses() throws Exception {
        TextInputOverlay overlay = show(6, "a", 0, 0, null, null);
        long now = SystemClock.uptimeMillis();
        // A down at 10,10 lands on the container, not the bar, so it counts as outside and ends
        // session 6 unconfirmed.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(overlay.container.dispatchTouchEvent(down));
        assertEquals(List.of("nativeTextInputDone 6 a false"), Game.engineHeard());

        overlay = show(7, "b", 0, 0, null, null);
        // A shown 700 px keyboard pads the container by 700; once the keyboard hides, the session
        // survives 1000 ms and is closed by 1500.
        keyboard(overlay, true);
        assertEquals(700, overlay.container.getPaddingBottom());
        keyboard(overlay, false);
        later(1000);
        assertTrue("within the grace the field stays", overlay.active);
        later(500);
        assertFalse(overlay.active);
        assertEquals("nativeTextInputDone 7 b false", Game.engineHeard().get(1));
    }

    @Test
    public void hideTextInputDismissesLaterUnlessTheEngineShowsAgain() throws Exception {
        TextInputOverlay overlay = show(1, "one", 0, 0, null, null);
        // A hide the engine asks for closes the session, keeps the container up through 299 ms,
        // and never appears in the log.
        NativeBridge.hideTextInput();
        Game.idle();
        assertFalse(overlay.active);
        later(299);
        assertEquals(View.VISIBLE, overlay.container.getVisibility());

        // Opening again within 300 ms reuses the overlay, and the queued dismissal does not take
        // it down, even a second later.
        assertSame(overlay, show(2, "two", 0, 0, null, null));
        later(1000);
        assertTrue(overlay.active);
        assertEquals(View.VISIBLE, overlay.container.getVisibility());

        // With no new session, the 300 ms dismissal runs and the container is gone.
        NativeBridge.hideTextInput();
        Game.idle();
        later(300);
        assertEquals(View.GONE, overlay.container.getVisibility());
        assertEquals(List.of(), Game.engineHeard());
    }
}
