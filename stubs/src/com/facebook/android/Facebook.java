// Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK (not served by any registry): a sign-in
// stand-in whose dialogs complete as a user who agrees would, talking to the stand-in server (host name of stubs/hosts):
// authorize GETs http://graph.facebook.example/oauth/authorize?client_id=..&scope=.. for "access_token=..&expires_in=..";
// dialog(feed) POSTs the Bundle's fields form-encoded to http://graph.facebook.example/me/feed?access_token=.. for
// "id=<postid>" (signing in first when this instance holds no valid token, as the web dialog would) and hands the
// fields back with "post_id". The work runs off the main thread; the listener is called on the main thread.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;
    private static final String GRAPH = "http://graph.facebook.example/";

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Forgets this instance's session; the stand-in server keeps no sign-in to revoke. */
    public void logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
        accessExpires = 0;
    }

    /**
     * The activity and activityCode are ignored here. There is no single sign-on through the
     * Facebook app and no web dialog, so no result needs passing back to authorizeCallback. The
     * SDK uses activityCode, for example FORCE_DIALOG_AUTH, to choose between those two ways of
     * signing in.
     */
    public void authorize(Activity activity, final String[] permissions, int activityCode, final DialogListener listener) {
        run(listener, () -> signIn(permissions));
    }

    /**
     * The context is ignored and nothing is shown on screen, while the SDK opens a web dialog that
     * the user may cancel. In this stub, onCancel is never called from here or from authorize.
     */
    public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
        run(listener, () -> {
            if (!isSessionValid())
                signIn(new String[] {"publish_stream"});
            StringBuilder body = new StringBuilder();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value != null)
                    body.append(body.length() == 0 ? "" : "&").append(enc(key)).append('=').append(enc(value.toString()));
            }
            Bundle answer = request(GRAPH + "me/" + action + "?access_token=" + enc(accessToken), body.toString());
            Bundle values = new Bundle(parameters);
            values.putString("post_id", answer.getString("id"));
            return values;
        });
    }

    private Bundle signIn(String[] permissions) throws IOException {
        Bundle answer = request(GRAPH + "oauth/authorize?client_id=" + enc(appId) + "&scope=" + enc(String.join(",", permissions)), null);
        String expires = answer.getString("expires_in");
        accessToken = answer.getString("access_token");
        accessExpires = expires == null || expires.equals("0") ? 0 : System.currentTimeMillis() + Long.parseLong(expires) * 1000;
        if (accessToken == null)
            throw new FacebookError("no access_token in the answer");
        return answer;
    }

    /** GET (body null) or form POST; a 2xx answer is read as form text, any other code is a FacebookError. */
    private static Bundle request(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(buf);
            }
        }
        String text = buf.toString("UTF-8").trim();
        if (code / 100 != 2)
            throw new FacebookError("HTTP " + code + " " + text);
        Bundle values = new Bundle();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Call {
        Bundle call() throws IOException;
    }

    private static void run(final DialogListener listener, final Call call) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final Bundle values = call.call();
                main.post(() -> listener.onComplete(values));
            } catch (final FacebookError e) {
                main.post(() -> listener.onFacebookError(e));
            } catch (final Exception e) {
                main.post(() -> listener.onError(new DialogError(String.valueOf(e))));
            }
        }, "facebook-dialog").start();
    }
}
