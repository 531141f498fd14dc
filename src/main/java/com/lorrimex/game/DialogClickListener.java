package com.lorrimex.game;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One listener class serves every dialog button. kind 0 is yes, 1 no, 2 neutral, 3 ok, and any
 * other value cancel. counter, latch, dialog and which are passed through unchanged.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final AtomicInteger counter;

    public final CountDownLatch latch;

    public DialogClickListener(AtomicInteger counter, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.counter = counter;
        this.latch = latch;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                NativeBridge.onYesClicked(counter, latch, dialog, which);
                break;
            case 1:
                NativeBridge.onNoClicked(counter, latch, dialog, which);
                break;
            case 2:
                NativeBridge.onNeutralClicked(counter, latch, dialog, which);
                break;
            case 3:
                NativeBridge.onOkClicked(counter, latch, dialog, which);
                break;
            default:
                NativeBridge.onCancelClicked(counter, latch, dialog, which);
                break;
        }
    }
}
