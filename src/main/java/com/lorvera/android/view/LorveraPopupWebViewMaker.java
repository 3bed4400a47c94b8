/*
 * Builds one shared popup WebView for an ad. It loads either the ad's html field as a URL or a
 * banner page generated from the ad's image and link. The view and both clients sit in static
 * fields, so each makePopupWebview call destroys the previous view and replaces all three. The
 * WebViewClient must be set before loading, since both load helpers do nothing while it is null.
 * When a page finishes, the client passes the ad code and bean to the optional callback.
 */
package com.lorvera.android.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.lorvera.android.tools.LorveraBannerHtmlMaker;

import org.com.hotmob.HotmobBean;

public class LorveraPopupWebViewMaker {
	
	public static LorveraPopupWebViewClient lorveraPopupWebViewClient;
	public static LorveraWebChromeClient lorveraWebChromeClient;
	public static WebView lorveraPopupWebView;
	
	public static void makePopupWebview( Context context, String adCode, final HotmobBean lorveraBean, int lorveraWidth, int lorveraHeight, final LorveraPopupWebViewMakerCallback lorveraPopupWebViewMakerCallback ){

	     // Zoom and wide viewport are only enabled when the ad is loaded from a link
	     String html = lorveraBean.html;
	     // For example, html of "  " trims to length 0, so zoom stays off and the generated banner
	     // is loaded instead of a link.
	     boolean allowSupportZoom = html != null && html.trim().length() != 0;
	     
	     // Only one popup view exists at a time, so the previous one is torn down before the field
	     // is replaced.
	     if( lorveraPopupWebView != null ){
	    	 lorveraPopupWebView.destroy();
	     }
	     
		 lorveraPopupWebView = new WebView( context ){
			 @Override
			 public void destroy() {
				 setVisibility( View.GONE );
				 super.destroy();
			 }
		 };
	     lorveraPopupWebView.getSettings().setPluginsEnabled(true);
	     lorveraPopupWebView.getSettings().setJavaScriptEnabled(true);
	     lorveraPopupWebView.getSettings().setSupportZoom(allowSupportZoom);
	     lorveraPopupWebView.getSettings().setBuiltInZoomControls(allowSupportZoom);
	     lorveraPopupWebView.getSettings().setUseWideViewPort(allowSupportZoom);
	     lorveraPopupWebView.setVerticalScrollBarEnabled(false);
	     lorveraPopupWebView.setHorizontalScrollBarEnabled(false);
	     lorveraPopupWebView.setVerticalScrollbarOverlay(true);
	     lorveraPopupWebView.setHorizontalScrollbarOverlay(true);
	     lorveraPopupWebView.setFocusable(true);
	     lorveraPopupWebView.setFocusableInTouchMode(true);
	     lorveraPopupWebView.getSettings().setDomStorageEnabled(true);

	     // TYPE_IMAGE is only the starting value; each load helper sets the content type again to
	     // match the source it loads.
	     lorveraPopupWebViewClient = new LorveraPopupWebViewClient( context, LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE ){
	    	  
	    	 @Override
	    	 public void onPageFinished(WebView view, String url) {
	    		 // The callback is optional; when present it fires before the base client's own
	    		 // page-finished handling.
	    		 if(lorveraPopupWebViewMakerCallback != null ){
	    			 lorveraPopupWebViewMakerCallback.onLorveraPopupLoadPageFinished( adCode ,lorveraBean );
		    	 }
	    		 super.onPageFinished(view, url);
	    	 }
	    	 
	    	 
	     };
	     lorveraPopupWebView.setWebViewClient( lorveraPopupWebViewClient );
	      
	     lorveraWebChromeClient = new LorveraWebChromeClient( lorveraPopupWebView );
	     
	     lorveraPopupWebView.setWebChromeClient( lorveraWebChromeClient );
	    	 
		 // Null and blank html take the same banner path; only non-blank html is loaded as a URL.
		 if( html != null ){
			 
			 if( html.trim().length() != 0 ){
				 webViewLoadByLink( html );
			 }else{					 
				 webViewLoadByScript( lorveraBean, lorveraWidth, lorveraHeight );	 
			 }
			 
		 }else{
			 
			 webViewLoadByScript( lorveraBean, lorveraWidth, lorveraHeight );
			 
		 }
	       
	}
	
	private static void webViewLoadByLink( String link ){
		if( lorveraPopupWebViewClient != null ){
			lorveraPopupWebViewClient.setContentType( LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_HTML );
			lorveraPopupWebView.loadUrl( link );
		}
	}
	
	private static void webViewLoadByScript( HotmobBean lorveraBean, int lorveraWidth, int lorveraHeight ){
		if( lorveraPopupWebViewClient != null ){
			
			lorveraPopupWebViewClient.setContentType( LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE );
			
			// The generated banner page is sized to lorveraWidth by lorveraHeight and loaded as
			// UTF-8 data.
			String bannerScript = LorveraBannerHtmlMaker.make( lorveraBean.img, lorveraBean.url ,lorveraWidth,lorveraHeight );
			
			if( lorveraPopupWebView != null )
				lorveraPopupWebView.loadData( bannerScript, "text/html", "utf-8" );
						 
		}
	} 
	
	/**
	 * Clearing the static field after destroying makes a later makePopupWebview call skip its own
	 * destroy step.
	 */
	public void destroyPopupWebView(){
		if( lorveraPopupWebView != null ){
			lorveraPopupWebView.destroy();
			lorveraPopupWebView = null;
		}
	}
}
