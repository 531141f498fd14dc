/*
 * Rebuilds saved view state from a Parcel with a given class loader.
 */
package ui;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import app.state.ParcelableStateCreator;

public class SavedState extends AbsSavedState {
    /**
     * The creator is used as a raw type, so the assignment is unchecked.
     */
    @SuppressWarnings("unchecked")
    public static final Creator<SavedState> CREATOR = new ParcelableStateCreator(1);

    public SavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
