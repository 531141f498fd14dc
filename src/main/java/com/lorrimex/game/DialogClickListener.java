package com.lorrimex.game;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One listener class serves every dialog button. kind 0 is yes, 1 no, 2 neutral, 3 ok, and any
 * other value cancel. result, latch, dialog and which are passed through unchanged.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final AtomicInteger result;

    public final CountDownLatch latch;

    public DialogClickListener(AtomicInteger result, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                NativeBridge.onYesClicked(result, latch, dialog, which);
                break;
            case 1:
                NativeBridge.onNoClicked(result, latch, dialog, which);
                break;
            case 2:
                NativeBridge.onNeutralClicked(result, latch, dialog, which);
                break;
            case 3:
                NativeBridge.onOkClicked(result, latch, dialog, which);
                break;
            default:
                NativeBridge.onCancelClicked(result, latch, dialog, which);
                break;
        }
    }
}
