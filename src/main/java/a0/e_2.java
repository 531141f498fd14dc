package a0;

/**
 * The APK path waiting for the install permission: set by ApkInstaller, taken by
 * PrologicActivity.onResume.
 */
public final class e_2 {
    public static volatile String a;
}
