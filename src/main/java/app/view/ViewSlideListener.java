package app.view;

import androidx.core.view.i0_2;

/**
 * Declares no members of its own; all behaviour is inherited.
 */
public final class ViewSlideListener extends i0_2 {
}
