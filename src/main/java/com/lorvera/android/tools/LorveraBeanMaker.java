/*
 * Requests an ad from the server and turns the response into a bean. The URL carries the ad code,
 * device id, screen width and SDK version, and the stream from Tools is handed to HotmobBeanParse.
 * getLorveraBeanFromServer does this on a new thread and passes a bean to the callback only when
 * it exists and isShowBanner accepts it.
 */
package com.lorvera.android.tools;

import android.app.Activity;

import com.lorvera.android.constant.Constant;
import com.lorvera.android.logcontroller.LogController;

import java.io.InputStream;

import org.com.hotmob.HotmobBean;
import org.com.hotmob.HotmobBeanParse;
import org.com.tools.Tools;

public class LorveraBeanMaker {
    /**
     * Overwritten by each asynchronous request, while earlier threads keep running on their own.
     */
    private Thread requestThread;
    private ScreenSize screenSize;

    public LorveraBeanMaker(Activity activity) {
        screenSize = new ScreenSize(activity);
    }

    private HotmobBean makeBean(Activity activity, String weburl) {
        Tools tools = Tools.getInstance();
        InputStream inputStream = tools.getUrlToInputStream(activity, weburl);
        return HotmobBeanParse.parse(inputStream);

    }

    public HotmobBean getLorveraBean(Activity activity, String AdCode, String deviceId, int width) {
        String weburl;


        // Example: ad code abc, device id d1 and width 1080 give
        // adx.do?k=abc&s=d1&w=1080&sdk=1.2.1, with the values inserted as given.
        weburl = "https://ad-server.example/hmapi/api/adx.do?k=" + AdCode + "&s=" + deviceId + "&w=" + width + "&sdk=" + Constant.SDK_VERSION;

        return makeBean(activity, weburl);
    }

    public void getLorveraBeanFromServer(final Activity activity, final int threadNumber, final String adCode, final String deviceId, final LorveraBeanMakerCallback lorveraBeanMakerCallback) {
        requestThread = new Thread(new Runnable() {
            public void run() {

                // Uses the raw screen width, not the stepped WebView width from
                // LorveraInfomationGetter.
                HotmobBean lorveraBean = getLorveraBean(activity, adCode, deviceId, screenSize.getWidth());

                if (lorveraBeanMakerCallback != null && lorveraBean != null) {
                    boolean showBanner = LorveraBannerController.isShowBanner(lorveraBean);

                    LogController.info("[LorveraBeanMaker] getLorveraBeanFromServer(): adCode = [" + adCode + "], showBanner = [" + showBanner + "]");
                    if (showBanner) {
                        LogController.info("[LorveraBeanMaker] getLorveraBeanFromServer(): adCode = [" + adCode + "], lorveraBean.id = [" + lorveraBean.id + "]");
                        lorveraBeanMakerCallback.lorveraBeanFromNetworkResult(threadNumber, adCode, lorveraBean);
                    }
                }
            }
        });
        requestThread.start();
    }
}
