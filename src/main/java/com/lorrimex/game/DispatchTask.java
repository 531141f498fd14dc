/*
 * Wraps one of three actions in a Runnable, picked by kind: 0 passes the activity and a URL string
 * to NativeBridge.dispatchUrl, 1 runs a wrapped Runnable, and any other value hands a Typeface to
 * the target's b method.
 */
package com.lorrimex.game;

import android.graphics.Typeface;

import i.u0_2;

public final class DispatchTask implements Runnable {
    public final int kind;

    public final Object target;

    public final Object argument;

    public DispatchTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NativeBridge.dispatchUrl((PrologicActivity) target, (String) argument);
                break;
            case 1: {
                e.r_2 latch = (e.r_2) target;
                Runnable task = (Runnable) argument;
                try {
                    task.run();
                } finally {
                    latch.a();
                }
                break;
            }
            default:
                ((u0_2) target).b((Typeface) argument);
                break;
        }
    }
}
