/*
 * Keeps one shared instance that follows the app's activity lifecycle so a popup ad can be
 * requested when the user comes back to the app. Host activities must call activityOnResumed and
 * activityOnStopped, and from those the instance tracks the front activity and an in-background
 * flag. On a qualifying resume it resolves an ad code and starts a network fetch. The fetch
 * reports back on a worker thread, which hops to the UI thread to build a popup WebView. Once that
 * page has loaded, the popup activity is started, guarded by a static flag so only one opens at a
 * time.
 */
package com.lorvera.android.staticclass;

import android.app.Activity;
import android.content.Intent;

import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.logcontroller.LogController;
import com.lorvera.android.tools.DeviceIDGetter;
import com.lorvera.android.tools.LorveraBeanMaker;
import com.lorvera.android.tools.LorveraBeanMakerCallback;
import com.lorvera.android.tools.LorveraInfomationGetter;
import com.lorvera.android.view.LorveraPopupWebViewMaker;
import com.lorvera.android.view.LorveraPopupWebViewMakerCallback;

import org.com.hotmob.HotmobBean;

public class LorveraActivityMonitor implements LorveraBeanMakerCallback, LorveraPopupWebViewMakerCallback {
    private static LorveraActivityMonitor lorveraActivityMonitor = null;
    public static boolean bannerActive = false;
    private static boolean lorveraPopupPageOpened = false;

    private LorveraInfomationGetter lorveraAdCodeGetter;
    private LorveraBeanMaker lorveraBeanMaker;
    /**
     * Starts true so the very first resume counts as a return to the app; cleared on every resume
     * and set again only when the front activity stops.
     */
    private boolean inBackground = true;
    private Activity activeActivity;
    /**
     * Incremented once per ad request, so the first request carries 1, and passed through to the
     * fetch callback.
     */
    private int threadNumber = 0;

    private LorveraActivityMonitor(Activity activity) {
        lorveraBeanMaker = new LorveraBeanMaker(activity);
        lorveraAdCodeGetter = new LorveraInfomationGetter(activity);


    }

    /**
     * The activity passed on the first call is the one whose screen width sizes both helpers;
     * later calls return the same instance whatever activity they pass.
     */
    public static LorveraActivityMonitor getInstance(Activity activeActivity) {
        if (lorveraActivityMonitor == null) {
            lorveraActivityMonitor = new LorveraActivityMonitor(activeActivity);
        }

        return lorveraActivityMonitor;
    }

    public synchronized Activity getActiveActivity() {
        return this.activeActivity;
    }

    public void activityOnResumed(Activity activity) {
        activityOnResumed(activity, null, null);
    }

    /**
     * Decides whether this resume should trigger an ad request. The first resume ever requests an
     * ad. Resuming the same activity after the app was in the background requests one. A different
     * activity resuming while flagged background requests one only if the old front activity is
     * finishing. Any resume while in the foreground just records the activity. The SDK's own popup
     * and browser activities never trigger a request, but they still become the active activity.
     */
    public void activityOnResumed(Activity activity, String adCodeFor320, String adCodeFor640) {
        LogController.debug("[LorveraActivityMonitor] activityOnResumed(): activity = [" + activity + "]");
        LogController.debug("[LorveraActivityMonitor] activityOnResumed(): activeActivity = [" + activeActivity + "]");
        LogController.debug("[LorveraActivityMonitor] activityOnResumed(): inBackground = [" + inBackground + "]");

        if (activeActivity != null) {
            // returning from background
            if (inBackground) {
                if (!(activity instanceof LorveraPopupActivity) && !(activity instanceof LorveraBrowserActivity)) {
                    LogController.debug("[LorveraActivityMonitor] activityOnResumed(): activeActivity equals activity? = [" + activeActivity.equals(activity) + "]");

                    // The same activity coming back means the app itself returned to the front.
                    if (activeActivity.equals(activity)) {
                        //just resume
                        synchronized (this) {
                            activeActivity = activity;
                        }
                        createByActivityOnResume(activity, adCodeFor320, adCodeFor640);
                    }
                    else {

                        LogController.debug("[LorveraActivityMonitor] activityOnResumed(): activeActivity isFinishing? = [" + activeActivity.isFinishing() + "]");
                        // just finish
                        if (activeActivity.isFinishing()) {
                            synchronized (this) {
                                activeActivity = activity;
                            }
                            createByActivityOnResume(activity, adCodeFor320, adCodeFor640);
                        }
                    }
                }

            }
            // Every resume reaching this branch records the new activity, SDK activities included,
            // so later stop events are compared against it.
            synchronized (this) {
                activeActivity = activity;
            }
        }
        else {
            if (!(activity instanceof LorveraPopupActivity) && !(activity instanceof LorveraBrowserActivity)) {
                createByActivityOnResume(activity, adCodeFor320, adCodeFor640);
            }

            synchronized (this) {
                activeActivity = activity;
            }
        }

        setInBackground(false);
    }

    /**
     * Android resumes the next activity before stopping the previous one, so a stop of an activity
     * that is no longer the active one is ignored. Only stopping the front activity marks the app
     * as backgrounded.
     */
    public void activityOnStopped(Activity activity) {
        LogController.debug("[LorveraActivityMonitor] activityOnStopped( activity = [" + activeActivity + "] )");

        if (activeActivity != null) {
            LogController.debug("[LorveraActivityMonitor] activityOnStopped(): activity equals activeActivity? = [" + activity.equals(activeActivity) + "]");
            // go out the application
            if (activity.equals(activeActivity)) {
                setInBackground(true);
            }
        }
    }

    public void setBannerActive() {
        bannerActive = true;
    }

    public void setBannerPassive() {
        bannerActive = false;
    }

    private void setInBackground(boolean inBackground) {
        LogController.debug("[LorveraActivityMonitor] setInBackground( inBackground = [" + inBackground + "] )");
        this.inBackground = inBackground;
    }

    public boolean isInBackground() {
        return this.inBackground;
    }

    private void createByActivityOnResume(Activity activity, String adCodeFor320, String adCodeFor640) {
        LogController.debug("[LorveraActivityMonitor] createByActivityOnResume( activity = [" + activity + "], adCodeFor320 = [" + adCodeFor320 + "], adCodeFor640 = [" + adCodeFor640 + "] )");

        // Null when neither the arguments nor the manifest meta-data give a code, in which case
        // nothing is fetched.
        String adCode = lorveraAdCodeGetter.getAdCode(activity, adCodeFor320, adCodeFor640);

        if (adCode != null) {
            threadNumber++;
            //get HotmobBean
            lorveraBeanMaker.getLorveraBeanFromServer(activity, threadNumber, adCode, DeviceIDGetter.getDeviceId(activity), this);
        }
    }

    @Override
    public void lorveraBeanFromNetworkResult(int threadNumber, final String adCode, final HotmobBean lorveraBean) {
        // Runs on the fetch's worker thread and uses whichever activity is active now, which may
        // not be the one that started the request; nothing happens if that activity is already
        // finishing.
        if (activeActivity != null) {
            if (lorveraBean != null && adCode != null) {
                LogController.debug("[LorveraActivityMonitor] lorveraBeanFromNetworkResult( threadNumber = [" + threadNumber + "], adCode = [" + adCode + "], lorveraBean.id = [" + lorveraBean.id + "] )");

                if (!activeActivity.isFinishing()) {
                    // The popup WebView is built on the UI thread, as Android views require, and
                    // sized from the current activity's screen.
                    activeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LorveraInfomationGetter lorveraInfomationGetter = new LorveraInfomationGetter(activeActivity);
                            int htmlWidth = lorveraInfomationGetter.getHtmlWidth();
                            int htmlHeight = lorveraInfomationGetter.getHtmlHeight();
                            LorveraPopupWebViewMaker.makePopupWebview(activeActivity, adCode, lorveraBean, htmlWidth, htmlHeight, LorveraActivityMonitor.this);

                        }
                    });
                }
            }
        }
    }

    /**
     * Passing false lets the next loaded popup open its activity.
     */
    public static void setLorveraPopupPageState(boolean state) {
        LorveraActivityMonitor.lorveraPopupPageOpened = state;
    }

    @Override
    public void onLorveraPopupLoadPageFinished(String adCode, HotmobBean lorveraBean) {
        // Called once the popup page has loaded; no activity is started from one that is closing.
        if (!activeActivity.isFinishing()) {
            // The static flag lets only one popup activity start until
            // setLorveraPopupPageState(false) is called.
            if (!lorveraPopupPageOpened) {
                LogController.debug("[LorveraActivityMonitor] onLorveraPopupLoadPageFinished(): activity not finishing + lorveraPopupPageOpened = [" + lorveraPopupPageOpened + "]");
                lorveraPopupPageOpened = true;
                Intent popIntent = new Intent(activeActivity, LorveraPopupActivity.class);
                // These literal keys must match what LorveraPopupActivity reads.
                popIntent.putExtra("lorvera_popup_starting_mode_key", LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME);
                popIntent.putExtra("lorvera_popup_ad_code_key", adCode);
                popIntent.putExtra("lorvera_popup_lorvera_bean_key", lorveraBean);
                activeActivity.startActivity(popIntent);
            }
        }
    }
}
