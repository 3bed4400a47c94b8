// Stand-in for org.com.tools.Tools of the ad network's client library (not served by any registry):
// getUrlToInputStream makes a real HTTP GET and hands back the body of a 200 answer, or null on any failure.
// Call it off the main thread.
package org.com.tools;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tools {
    private static final int TIMEOUT = 30000;
    private static Tools instance;

    public static synchronized Tools getInstance() {
        if (instance == null)
            instance = new Tools();
        return instance;
    }

    public InputStream getUrlToInputStream(Context context, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK)
                return c.getInputStream();
            Log.w("Tools", "GET " + url + " answered " + c.getResponseCode());
            c.disconnect();
        } catch (Exception e) {
            Log.w("Tools", "GET " + url + " failed: " + e);
        }
        return null;
    }
}
