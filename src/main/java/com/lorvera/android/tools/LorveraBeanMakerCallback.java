package com.lorvera.android.tools;

import org.com.hotmob.HotmobBean;

public interface LorveraBeanMakerCallback {
    /**
     * Invoked on a worker thread, only with a non-null bean that passed
     * LorveraBannerController.isShowBanner.
     */
    void lorveraBeanFromNetworkResult(int threadNumber, String adCode, HotmobBean lorveraBean);
}
