package com.raltavik.MetroShare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class InAppWebView extends Activity {
	
	/** UI Components **/
	private WebView mWebView;
	ProgressBar wv_pg;
	
	String mUrl = "";
	 
	@Override	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_webview);
       
        // The intent must carry extras, or getExtras returns null and this line throws.
        mUrl = this.getIntent().getExtras().getString("url");
        wv_pg = (ProgressBar) findViewById(R.id.progressBar1);
        // Determinate bar on a 0 to 100 scale, matching the progress values the chrome client
        // reports.
        wv_pg.setIndeterminate(false);
        wv_pg.setMax(100);
        wv_pg.setProgress(0);
        
        View btn_back = findViewById(R.id.livetable_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
        
     	if(this.mWebView != null)
     	{
     		this.mWebView.destroy();
     	}
     	this.mWebView  = (WebView) findViewById(R.id.inapp_webview_contentView);
     	WebSettings webSettings = this.mWebView.getSettings();
     	// JavaScript, plugins and zoom are on and the app cache is off; overview mode with a wide
     	// viewport shows the page zoomed out to the screen width.
     	webSettings.setJavaScriptEnabled(true);
     	webSettings.setPluginsEnabled(true);
     	webSettings.setPluginState(WebSettings.PluginState.ON);
     	webSettings.setBuiltInZoomControls(true);
     	webSettings.setAppCacheEnabled(false);
     	webSettings.setUserAgent(1);
     	webSettings.setUserAgentString(null);
     	webSettings.setLoadWithOverviewMode(true);
     	webSettings.setUseWideViewPort(true);
     	
     	// Returning true keeps each navigation inside this WebView rather than letting the system
     	// handle it.
     	mWebView.setWebViewClient(new WebViewClient(){
     		@Override
     		public boolean shouldOverrideUrlLoading(WebView view, String url)
     		{
     			if(url.equals("survey://done"))
     			{
     				InAppWebView.this.finish();
     			}
     			else
     			{
     				view.loadUrl(url);
     			}
     			return true;
     		}
     	});
     	
     	mWebView.setWebChromeClient(new WebChromeClient(){
     		@Override
     		public void onProgressChanged(WebView view, int progress)
     		{
     			// Shown on each update and hidden once progress reaches 100, so it is visible only
     			// while a page loads.
     			wv_pg.setVisibility(View.VISIBLE);
     			wv_pg.setProgress(progress);
     			if(progress==100)
     			{
     				wv_pg.setVisibility(View.GONE);
     			}
     		}
     	});
     	
     	this.mWebView.loadUrl(mUrl);
 	}

}
