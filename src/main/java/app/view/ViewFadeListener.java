/*
 * Declares a view animation listener that overrides nothing, so every callback falls to the
 * adapter's empty methods.
 */
package app.view;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public final class ViewFadeListener extends ViewPropertyAnimatorListenerAdapter {
}
