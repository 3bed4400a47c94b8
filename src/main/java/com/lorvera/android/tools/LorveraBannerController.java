/*
 * Treats a bean as showable only when it is non-null and its id, trimmed, is not "0".
 */
package com.lorvera.android.tools;

import org.com.hotmob.HotmobBean;

public class LorveraBannerController {

    public static boolean isShowBanner(HotmobBean lorveraBean) {
        if (lorveraBean != null) {
            if (lorveraBean.id != null && !lorveraBean.id.trim().equals("0")) {
                return true;
            }
        }
        return false;
    }
}
