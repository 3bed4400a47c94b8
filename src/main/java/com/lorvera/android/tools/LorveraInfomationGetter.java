/*
 * Derives popup WebView and HTML sizes from the screen width and picks which ad code to request,
 * taking it either from explicit arguments or from the app's manifest meta-data.
 */
package com.lorvera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LorveraInfomationGetter {
    private static final int LORVERA_WEBVIEW_SCREEN_STEP = 160;
    private static final int LORVERA_WEBVIEW_MAX_WIDTH = 640;
    private int webViewWidth;
    private int webViewHeight;
    private int htmlWidth;
    private int htmlHeight;
    private boolean smallScreen = true;
    private ScreenSize screenSize;

    public LorveraInfomationGetter(Activity activity) {
        screenSize = new ScreenSize(activity);

        // Screens narrower than 640 use the 320 ad code; screens 640 and wider prefer the 640 one.
        if (this.screenSize.getWidth() < LORVERA_WEBVIEW_MAX_WIDTH) {
            this.smallScreen = true;
        } else {
            this.smallScreen = false;
        }

        calcWebView();
    }

    /**
     * Rounds the width down to a multiple of 160, caps it at 640, and derives the height as
     * (width/16)*23 in integer steps. Example: 360 gives 320 by 460. A width of 1080 rounds to 960
     * and is capped to 640, giving 640 by 920. A width under 160 gives 0 by 0.
     */
    private void calcWebView() {
        int divide = this.screenSize.getWidth() % LORVERA_WEBVIEW_SCREEN_STEP;
        webViewWidth = this.screenSize.getWidth() - divide;
        if (webViewWidth > LORVERA_WEBVIEW_MAX_WIDTH) {
            webViewWidth = LORVERA_WEBVIEW_MAX_WIDTH;
        }
        webViewHeight = (webViewWidth / 16) * 23;

        htmlWidth = webViewWidth;
        htmlHeight = webViewHeight;
    }

    public int getWebViewWidth() {
        return webViewWidth;
    }

    public int getWebViewHeight() {
        return webViewHeight;
    }

    public int getHtmlWidth() {
        return htmlWidth;
    }

    public int getHtmlHeight() {
        return htmlHeight;
    }

    /**
     * Lookup order: small screens take the 320 argument, else the 320 meta-data entry. Wide
     * screens take the 640 argument, then the 640 entry, then the 320 argument, then the 320
     * entry. The result may be null.
     */
    public String getAdCode(Context activity, String dynamicAdCodeFor320, String dynamicAdCodeFor640) {
        String adCode;

        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if (smallScreen) {
                if (dynamicAdCodeFor320 == null) {
                    adCode = bundle.getString("lorvera_popup_adcode_320");
                } else {
                    adCode = dynamicAdCodeFor320;
                }
            } else {
                if (dynamicAdCodeFor640 == null) {
                    adCode = bundle.getString("lorvera_popup_adcode_640");

                    if (adCode == null) {
                        if (dynamicAdCodeFor320 == null) {
                            adCode = bundle.getString("lorvera_popup_adcode_320");
                        } else {
                            adCode = dynamicAdCodeFor320;
                        }
                    }
                } else {
                    adCode = dynamicAdCodeFor640;
                }
            }
        } catch (Exception e) {
            // Reached when the package lookup fails or the app has no meta-data bundle; in that
            // case only the arguments are used.
            if (smallScreen) {
                adCode = dynamicAdCodeFor320;
            } else {
                adCode = dynamicAdCodeFor640 != null ? dynamicAdCodeFor640 : dynamicAdCodeFor320;
            }
        }

        return adCode;
    }
}
