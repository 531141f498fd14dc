/*
 * Keeps one static APK path; volatile makes a write visible to other threads.
 */
package support;

/**
 * The APK path waiting for the install permission: set by ApkInstaller, taken by
 * PrologicActivity.onResume.
 */
public final class PendingInstall {
    public static volatile String apkPath;
}
