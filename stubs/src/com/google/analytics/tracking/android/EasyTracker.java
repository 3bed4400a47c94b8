// Stand-in for com.google.analytics.tracking.android.EasyTracker of the Google Analytics v2 library (not served
// by any registry): keeps the context it is given and the one Tracker, and logs each call.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static EasyTracker instance;
    private static Tracker tracker;
    private Context context;

    public static synchronized EasyTracker getInstance() {
        if (instance == null)
            instance = new EasyTracker();
        return instance;
    }

    public static synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = new Tracker();
        return tracker;
    }

    /**
     * Only stores and logs the context here; the library also reads its settings from the app's
     * resources at this point.
     */
    public void setContext(Context context) {
        this.context = context;
        Log.i("EasyTracker", "setContext " + context);
    }
}
