/*
 * Runs one deferred action chosen by kind: only kind 5 does anything, handing the argument to
 * ApkInstaller.install, and every other kind does nothing.
 */
package androidx.activity;

import support.ApkInstaller;

/**
 * kind fixes the cast: 5 installs the APK whose path is the argument.
 */
public final class InstallTask implements Runnable {
    public final int kind;

    public final Object argument;

    public InstallTask(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                ApkInstaller.install((String) argument);
                break;
        }
    }
}
