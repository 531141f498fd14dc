package com.lorrimex.game;

import android.os.Build;

/**
 * Bits 4, 8 and 0x10 are read by ShowTextInputTask but never set here. An imeDelayMs of zero or
 * less posts the keyboard request without delay.
 */
public abstract class OemInputQuirks {

    // Vendor input workarounds. Huawei/HONOR get bit 1 (no autofill hints)
    // and bit 2 (no visible-password input type).
    public static volatile int vendorFlags =
        ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                || "HONOR".equalsIgnoreCase(Build.MANUFACTURER)
                || "HUAWEI".equalsIgnoreCase(Build.BRAND)
                || "HONOR".equalsIgnoreCase(Build.BRAND))
            ? 3
            : 0;

    // Milliseconds to defer showSoftInput() after requestFocus().
    public static volatile int imeDelayMs = 0;

}
