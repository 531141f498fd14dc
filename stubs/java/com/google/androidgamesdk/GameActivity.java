// Stand-in for the Android Game Development Kit's GameActivity, which is not served by any
// registry here. It only hosts the surface that the native engine draws on and reads its input
// from; it makes no native calls.
package com.google.androidgamesdk;

import android.os.Bundle;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;

public class GameActivity extends ComponentActivity {
    protected SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine's input view: focusable in touch mode too, so keys and text reach it.
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.setFocusable(true);
        mSurfaceView.setFocusableInTouchMode(true);
        setContentView(mSurfaceView);
        mSurfaceView.requestFocus();
    }
}
