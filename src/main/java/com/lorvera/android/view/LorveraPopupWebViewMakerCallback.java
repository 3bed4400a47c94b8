/*
 * Lets the popup's creator learn when the ad page has finished loading.
 */
package com.lorvera.android.view;

import org.com.hotmob.HotmobBean;

public interface LorveraPopupWebViewMakerCallback {
	public void onLorveraPopupLoadPageFinished( String adCode, HotmobBean lorveraBean );
}
