/*
 * Reports whether the banner is enabled, which is always true.
 */
package com.lorvera.android.tools;

public class AndroidAPILevelGetter {
    public static boolean enableLorveraBanner() {
        return true;
    }
}
