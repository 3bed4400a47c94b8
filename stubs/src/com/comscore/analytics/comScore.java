// Stand-in for com.comscore.analytics.comScore, the comScore analytics library (not served by any registry):
// keeps what the app tells it (context, app name, labels, started) and logs each call.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class comScore {
    private static final String TAG = "comScore";
    private static Context appContext;
    private static String appName;
    private static final Map<String, String> labels = new HashMap<String, String>();
    private static int starts;

    public static void setAppContext(Context context) {
        appContext = context;
        Log.i(TAG, "setAppContext " + context);
    }

    public static void setAppName(String name) {
        appName = name;
        Log.i(TAG, "setAppName " + name);
    }

    public static synchronized void setLabel(String name, String value) {
        labels.put(name, value);
        Log.i(TAG, "setLabel " + name + "=" + value);
    }

    /**
     * Only counts and logs; nothing goes over the network here, while the comScore library reports
     * the start to its servers.
     */
    public static synchronized void start() {
        starts++;
        Log.i(TAG, "start #" + starts + " app " + appName + " labels " + labels + " context " + appContext);
    }
}
