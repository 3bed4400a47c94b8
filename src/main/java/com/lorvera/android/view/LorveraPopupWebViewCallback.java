/*
 * A single callback through which an ad view hands a tapped url onward.
 */
package com.lorvera.android.view;

/**
 * Implemented by the banner and the popup: a tap on an ad opens its url in the in-app browser.
 */
public interface LorveraPopupWebViewCallback {
	void openLorveraBrowser(String url);
}
