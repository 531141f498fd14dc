/*
 * Reuses the overlay for the current activity or replaces one left by another, cancels any queued
 * dismiss or check and any autofill session, then turns the option bits into input type, IME
 * options, autofill hint, filters and button text. Last it shows the container, records active,
 * shownAt and imeVisible for the keyboard-watch classes, focuses the editor and posts an
 * InputShowTask that opens the keyboard.
 */
package com.lorrimex.game;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

// Main-thread body of showTextInput(): opens the text-input overlay for a
// new session.
public final class ShowTextInputTask implements Runnable {
    public final int sessionId;

    public final String initialText;

    public final int maxLength;

    public final int options;

    public final String hint;

    public final String actionLabel;

    public ShowTextInputTask(int sessionId, String initialText, int maxLength, int options, String hint, String actionLabel) {
        this.sessionId = sessionId;
        this.initialText = initialText;
        this.maxLength = maxLength;
        this.options = options;
        this.hint = hint;
        this.actionLabel = actionLabel;
    }

    @Override
    public final void run() {
        PrologicActivity activity = PrologicActivity.instance();
        // Without a live activity there is nowhere to show the overlay, so the request is dropped.
        if (activity == null) return;
        // The overlay is per-activity: a leftover from a destroyed instance
        // holds dead editor/container views a new session must not reuse.
        TextInputOverlay current = TextInputOverlay.current;
        if (current == null || current.activity != activity) {
            if (current != null) current.destroy();
            TextInputOverlay.current = new TextInputOverlay(activity);
        }
        TextInputOverlay overlay = TextInputOverlay.current;
        String value = initialText != null ? initialText : "";
        // A dismiss or keyboard check still queued from the previous session would otherwise act
        // on this one.
        TextInputOverlay.handler.removeCallbacks(overlay.dismissTask);
        TextInputOverlay.handler.removeCallbacks(overlay.checkTask);
        // Drop any autofill session left over from the previous input.
        AutofillManager autofill = overlay.activity.getSystemService(AutofillManager.class);
        if (autofill != null) autofill.cancel();
        // Set before anything is posted, so InputShowTask can tell this session's work from a
        // stale task.
        overlay.sessionId = sessionId;
        // Option bits: 1 password, 2 digits, 4 multiline (dropped with 1 or 2), 8 no suggestions
        // (implied by 1), 0x10 and 0x20 username and password autofill hints, 0x40 Next instead of
        // Done.
        boolean password = (options & 1) != 0;
        boolean numeric = (options & 2) != 0;
        boolean multiline = (options & 4) != 0
            && !password && !numeric;
        boolean noSuggestions = password || (options & 8) != 0;
        int inputType;
        if (numeric) {
            // Secret digits take the number password variation.
            inputType = (password ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0)
                | InputType.TYPE_CLASS_NUMBER;
        } else if (password) {
            // Plain text where vendor bit 4 is set.
            inputType = ((OemInputQuirks.vendorFlags & 4) != 0
                    ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (noSuggestions && (OemInputQuirks.vendorFlags & 2) == 0) {
            // Visible-password text keeps suggestions off unless vendor bit 2 rules it out; e.g.
            // options 8 with vendorFlags 3 skips this branch and the next, ending in plain text
            // with NO_SUGGESTIONS below.
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (!noSuggestions && (OemInputQuirks.vendorFlags & 8) == 0) {
            // Vendor bit 8 sends even ordinary text to the no-suggestions branch below.
            inputType = multiline
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        // Next or Done, always without extract UI or full screen; multiline input adds no Enter
        // action.
        int imeAction = (options & 0x40) != 0
            ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        int imeOpts = imeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        if (multiline) {
            imeOpts = imeAction | EditorInfo.IME_FLAG_NO_ENTER_ACTION
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        }
        // Vendor bit 0x10 turns off personalized learning for every input.
        if (noSuggestions || (OemInputQuirks.vendorFlags & 0x10) != 0) {
            imeOpts |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }
        String autofillHint;
        // Vendor bit 1 suppresses autofill hints; otherwise 0x10 wins over 0x20 when both are set.
        if ((OemInputQuirks.vendorFlags & 1) == 0) {
            if ((options & 0x10) != 0) {
                autofillHint = "username";
            } else if ((options & 0x20) != 0) {
                autofillHint = "password";
            } else {
                autofillHint = null;
            }
        } else {
            autofillHint = null;
        }
        if (autofillHint != null) {
            overlay.editor.setAutofillHints(autofillHint);
            overlay.editor.setImportantForAutofill(
                android.view.View.IMPORTANT_FOR_AUTOFILL_YES);
        } else {
            // Null resets the view's hints; the explicit NO keeps autofill away.
            overlay.editor.setAutofillHints(null);
            overlay.editor.setImportantForAutofill(
                android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The button reads 'OK' unless the caller supplied its own caption.
        if (actionLabel != null && !actionLabel.isEmpty()) {
            overlay.submitButton.setText(actionLabel);
        } else {
            overlay.submitButton.setText(android.R.string.ok);
        }
        // Marks the following edits as programmatic.
        overlay.updatingText = true;
        overlay.editor.setInputType(inputType);
        if (multiline) {
            // setMaxLines also resets horizontal scrolling; re-disable it
            // so long unbroken runs wrap instead of scrolling sideways.
            overlay.editor.setMaxLines(4);
            overlay.editor.setHorizontallyScrolling(false);
        }
        overlay.editor.setImeOptions(imeOpts);
        InputFilter lineFilter = new LineBreakFilter(multiline);
        // A maxLength of 0 or less means no length limit; the line filter comes first in the
        // array.
        overlay.editor.setFilters(maxLength > 0
            ? new InputFilter[]{lineFilter, new InputFilter.LengthFilter(maxLength)}
            : new InputFilter[]{lineFilter});
        overlay.editor.setHint(hint != null ? hint : "");
        overlay.editor.setText(value);
        // Puts the cursor after the initial text.
        overlay.editor.setSelection(overlay.editor.length());
        // Cleared before the overlay turns active, so only the setup above counts as programmatic.
        overlay.updatingText = false;
        overlay.container.setVisibility(android.view.View.VISIBLE);
        overlay.container.bringToFront();
        // Asks for fresh insets so ImeInsetsListener sees the keyboard state for the shown
        // container.
        ViewCompat.requestApplyInsets(overlay.container);
        overlay.active = true;
        // Starts the 1500 ms window in which ImeHideCheckTask does not treat a missing keyboard as
        // a dismissal.
        overlay.shownAt = SystemClock.uptimeMillis();
        // Record whether a keyboard is already visible at open.
        WindowInsetsCompat openInsets = ViewCompat.getRootWindowInsets(overlay.container);
        // ImeInsetsListener only schedules a dismissal check when imeVisible is true, so a
        // keyboard already up at open counts as seen.
        overlay.imeVisible = openInsets != null
            && openInsets.isVisible(WindowInsetsCompat.Type.ime());
        overlay.editor.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) overlay.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // restartInput makes the keyboard reread the new input type and IME options for the
            // same editor.
            imm.restartInput(overlay.editor);
        }
        // autofillHint doubles as the text argument, so a null hint means InputShowTask skips
        // autofill.
        InputShowTask showTask = new InputShowTask(overlay, sessionId, autofillHint, 0);
        int delayMs = OemInputQuirks.imeDelayMs;
        if (delayMs > 0) {
            // showSoftInput runs from the editor's queue rather than here, later by imeDelayMs
            // when that is positive.
            overlay.editor.postDelayed(showTask, delayMs);
        } else {
            overlay.editor.post(showTask);
        }
    }
}
