/*
 * Shows a text field over the game for one engine session at a time and reports back through
 * NativeBridge. The constructor builds the hidden container, bar, editor and button and adds them
 * to the activity once; later sessions only change state and visibility. afterTextChanged sends
 * each user edit with sessionId, hide sends the final text once and queues dismissTask 300 ms
 * later, and destroy cancels both queued tasks and hides the keyboard and the container.
 */
package com.lorrimex.game;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

// The text-input overlay: a full-screen layer over the game with an editor and a submit button in
// a bar at the bottom. One per activity, reused from session to session.
public final class TextInputOverlay implements TextWatcher {
    // The live activity's overlay.
    public static TextInputOverlay current;

    /**
     * Static and tied to the main looper, so the delayed tasks always run on the UI thread;
     * removeCallbacks matches by Runnable identity, so each overlay cancels only its own tasks.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public final PrologicActivity activity;

    public FrameLayout container;

    public OverlayEditText editor;

    public Button submitButton;

    // Closes the session when the keyboard went away after it was seen.
    public final ImeHideCheckTask checkTask;

    // Takes the overlay off screen.
    public final Runnable dismissTask;

    /**
     * True from a session's start until its first hide; hide clears it before reporting, so done
     * is sent at most once per session.
     */
    public boolean active;

    public boolean imeVisible;

    // Set while the code, not the user, changes the editor.
    public boolean updatingText;

    public int sessionId;

    public long shownAt;

    /**
     * Creates views and calls addContentView, so it runs on the UI thread once the activity
     * exists.
     */
    public TextInputOverlay(PrologicActivity activity) {
        this.activity = activity;
        // One ImeHideCheckTask class serves both jobs; its second argument, 1 or 0, picks which
        // one.
        checkTask = new ImeHideCheckTask(this, 1);
        dismissTask = new ImeHideCheckTask(this, 0);
        container = new FrameLayout(activity);
        container.setVisibility(View.GONE);
        container.setOnTouchListener(new TouchDismissListener(this));
        ViewCompat.setOnApplyWindowInsetsListener(container, new ImeInsetsListener(this));
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.rgb(32, 32, 40));
        // Touches on the bar are its own, not a touch outside.
        bar.setClickable(true);
        editor = new OverlayEditText(activity);
        editor.setTextColor(Color.WHITE);
        editor.setHintTextColor(Color.LTGRAY);
        editor.setOnEditorActionListener(new EditorActionListener(this));
        editor.addTextChangedListener(this);
        submitButton = new Button(activity);
        submitButton.setOnClickListener(new SubmitClickListener(this));
        // Width 0 with weight 1 gives the editor all the width that the wrapped button leaves.
        bar.addView(editor, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submitButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        activity.addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Ends the session the user closed, once; confirmed is true for a submit. The overlay goes
    // 300 ms later, so an input the engine opens at once reuses it and the keyboard stays up.
    public void hide(boolean confirmed) {
        // A repeat call, such as a second tap on submit, returns here and reports nothing.
        if (!active) return;
        active = false;
        NativeBridge.textInputDone(sessionId, editor.getText().toString(), confirmed);
        // Removing first keeps a single dismissal queued, so a second hide restarts the 300 ms
        // wait instead of adding another.
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, 300);
    }

    // Takes the overlay off screen; it stays reusable.
    public void destroy() {
        handler.removeCallbacks(checkTask);
        handler.removeCallbacks(dismissTask);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // With no InputMethodManager, only focus and visibility change.
        if (imm != null) imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editor.clearFocus();
        container.setVisibility(View.GONE);
        activity.restoreGameFocus();
    }

    // Keeps the bar above the keyboard and the system bars.
    public void onInsets(WindowInsetsCompat insets) {
        // Putting both types in one mask gives the larger bottom inset: a 700 px keyboard over a
        // 48 px navigation bar gives 700.
        int bottom = insets.getInsets(WindowInsetsCompat.Type.ime()
                | WindowInsetsCompat.Type.systemBars()).bottom;
        container.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Reports each edit the user makes to the engine.
    @Override
    public void afterTextChanged(Editable s) {
        // Example: opening with the text Bo and typing b sends one change, Bob, because setting Bo
        // in code reports nothing.
        if (!updatingText) NativeBridge.textInputChanged(sessionId, s.toString());
    }
}
