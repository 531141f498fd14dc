/*
 * Rebuilds saved view state from a Parcel as one of two types, chosen by a mode that is fixed at
 * construction. Both createFromParcel overloads and newArray switch on the same mode. As a result
 * the array type matches the object type for every mode.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import ui.SavedState;

/**
 * Mode 0 builds AbsSavedState; any other mode builds SavedState.
 */
public final class ParcelableStateCreator implements Parcelable.ClassLoaderCreator {

    public final int mode;

    public ParcelableStateCreator(int mode) {
        this.mode = mode;
    }

    public final Object createFromParcel(Parcel parcel) {
        switch (mode) {
            case 0:
                // The empty base state may not carry a parent state, so a non-null nested
                // parcelable is rejected rather than dropped.
                if (parcel.readParcelable(null) == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
            default:
                return new SavedState(parcel, null);
        }
    }

    public final Object[] newArray(int i) {
        switch (mode) {
            case 0:
                return new AbsSavedState[i];
            default:
                return new SavedState[i];
        }
    }

    /**
     * Works like the one-argument overload, but nested state is read with the given class loader
     * instead of null.
     */
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        switch (mode) {
            case 0:
                if (source.readParcelable(loader) == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
            default:
                return new SavedState(source, loader);
        }
    }
}
