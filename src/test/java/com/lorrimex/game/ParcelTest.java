/*
 * Writes ActivityResult and saved-state objects to Parcels, rewinds, and reads them back through
 * their CREATORs, checking fields, toString, array creators, and how a ParcelableStateCreator
 * built with 0 treats null and non-null super states.
 */
package com.lorrimex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import androidx.activity.result.ActivityResult;
import androidx.customview.view.AbsSavedState;

import app.state.ParcelableStateCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.SavedState;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    private static ActivityResult roundTrip(ActivityResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // A parcel reads from where writing stopped, so the position goes back to 0 first.
        parcel.setDataPosition(0);
        return ActivityResult.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void activityResultComesBackFromAParcel() {
        ActivityResult back = roundTrip(new ActivityResult(new Intent("pick").putExtra("slot", 3), -1));
        assertEquals(-1, back.resultCode);
        assertEquals("pick", back.data.getAction());
        assertEquals(3, back.data.getIntExtra("slot", 0));
        // A null intent comes back null; toString names 0 as RESULT_CANCELED and -1 as RESULT_OK,
        // and prints other codes as numbers.
        back = roundTrip(new ActivityResult(null, 0));
        assertNull(back.data);
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", back.toString());
        assertTrue(new ActivityResult(null, -1).toString().contains("RESULT_OK"));
        assertTrue(new ActivityResult(null, 5).toString().contains("resultCode=5,"));
        assertEquals(2, ActivityResult.CREATOR.newArray(2).length);
    }

    @Test
    public void savedStatesComeBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        // A null parcelable means no super state, and SavedState.CREATOR still builds a SavedState
        // from it.
        parcel.writeParcelable(null, 0);
        parcel.setDataPosition(0);
        SavedState state = SavedState.CREATOR.createFromParcel(parcel);
        parcel = Parcel.obtain();
        // writeParcelable stores the class name, so readParcelable must rebuild a SavedState.
        parcel.writeParcelable(state, 0);
        parcel.setDataPosition(0);
        assertTrue(parcel.readParcelable(getClass().getClassLoader()) instanceof SavedState);

        ParcelableStateCreator empty = new ParcelableStateCreator(0);
        Parcel states = Parcel.obtain();
        states.writeParcelable(null, 0);
        states.writeParcelable(state, 0);
        states.setDataPosition(0);
        // The null entry gives the shared EMPTY_STATE rather than a new object.
        assertSame(AbsSavedState.EMPTY_STATE, empty.createFromParcel(states));
        // Marks where the written SavedState begins so that it can be read twice.
        int withSuperState = states.dataPosition();
        // A non-null super state makes creator 0 throw IllegalStateException, with or without a
        // class loader.
        assertEquals("superState must be null", assertThrows(IllegalStateException.class,
                () -> empty.createFromParcel(states, getClass().getClassLoader())).getMessage());
        states.setDataPosition(withSuperState);
        assertThrows(IllegalStateException.class, () -> empty.createFromParcel(states));
        assertTrue(empty.newArray(1) instanceof AbsSavedState[]);
        assertTrue(SavedState.CREATOR.newArray(1) instanceof SavedState[]);
    }
}
