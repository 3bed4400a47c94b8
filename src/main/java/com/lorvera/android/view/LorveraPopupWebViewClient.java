/*
 * Routes link taps inside a banner or popup WebView according to a content mode that can be
 * switched at any time. In image mode, every URL goes to the registered callback's
 * openLorveraBrowser. In HTML mode, the hit-test result and isLoadInNewIntent decide where the URL
 * goes. The boolean returned follows the WebViewClient rule: true means the WebView does not load
 * the URL itself, and false means it does.
 */
package com.lorvera.android.view;

import android.content.Context;
import android.webkit.WebView;

import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.logcontroller.LogController;

public class LorveraPopupWebViewClient extends LorveraWebViewClient{

	/**
	 * Image mode by default; the constructor's argument replaces it.
	 */
	private LORVERA_WEBVIEW_CONTENT_TYPE currentType = LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE;
	private LorveraPopupWebViewCallback lorveraPopupWebViewCallback;
	
	public LorveraPopupWebViewClient(Context context, LORVERA_WEBVIEW_CONTENT_TYPE currentType) {
		super(context);
		this.currentType = currentType;
	}
	
	public void setLorveraPopupWebViewCallback(LorveraPopupWebViewCallback lorveraPopupWebViewCallback){
		this.lorveraPopupWebViewCallback = lorveraPopupWebViewCallback;
	}
	
	public void setContentType(LORVERA_WEBVIEW_CONTENT_TYPE currentType){
		this.currentType = currentType;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Starts true, so the WebView skips the URL unless an HTML-mode branch that opens no new
		// intent sets it false.
		boolean isLoadInNewUrl = true;
		WebView.HitTestResult htr = view.getHitTestResult();
		
		LogController.debug("[LorveraPopupWebViewClient] loadingUrl( url = [" + url + "] )");
		// In HTML mode, a hit-test extra (a tapped element) sends the URL to a new intent or the
		// lorvera browser. Without one, the URL stays in this WebView unless isLoadInNewIntent says
		// otherwise.
		if ( currentType.equals( LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_HTML )) {
			if (htr != null) {
				if (htr.getExtra() != null) {
					if (this.isLoadInNewIntent(url)) {
						isLoadInNewUrl = true;
						this.newWebViewIntent(url);
					} else {
						// Clears the shared static flag on LorveraPopupActivity before the URL
						// goes to the callback.
						LorveraPopupActivity.backgroundWebViewClicked = false;
						if (LorveraPopupWebViewClient.this.lorveraPopupWebViewCallback != null ) {
							LorveraPopupWebViewClient.this.lorveraPopupWebViewCallback.openLorveraBrowser(url);
						}
					}
				} else {
					
					if (this.isLoadInNewIntent(url)) {
						this.newWebViewIntent(url);
					} else {
						isLoadInNewUrl = false;
					}
				}
			} else {
				
				if (this.isLoadInNewIntent(url)) {
					this.newWebViewIntent(url);
				} else {
					isLoadInNewUrl = false;
				}
			}
		} else if ( currentType.equals( LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE )) {
				// The URL goes to the callback and true is returned, so the WebView never
				// navigates by itself; with no callback set, the tap is dropped.
				if (LorveraPopupWebViewClient.this.lorveraPopupWebViewCallback != null ) {
					LorveraPopupWebViewClient.this.lorveraPopupWebViewCallback.openLorveraBrowser(url);
				}
		} else {
			if (LorveraPopupWebViewClient.this.lorveraPopupWebViewCallback != null ) {
				LorveraPopupWebViewClient.this.lorveraPopupWebViewCallback.openLorveraBrowser(url);
			}
		}

		return isLoadInNewUrl;
	}
	
	 public enum LORVERA_WEBVIEW_CONTENT_TYPE {
		TYPE_HTML,
		TYPE_IMAGE;
	}
	
}
