// Stand-in for com.google.analytics.tracking.android.Tracker of the Google Analytics v2 library (not served by
// any registry): keeps the app name it is told and logs it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private String appName;

    /**
     * Only stored and logged; no hits are ever sent.
     */
    public void setAppName(String appName) {
        this.appName = appName;
        Log.i("Tracker", "setAppName " + appName);
    }
}
