/*
 * Shows one sponsored replay item in a WebView with a progress bar, an optional search bar and a
 * banner. getURl and getMode must be called before the view is created, since onCreateView loads
 * mUrl and reads mode. Link navigation stays inside the WebView. Downloads are routed by MIME
 * type: audio goes to MetroShareActivity's player and video to an external ACTION_VIEW activity,
 * both only when LibVLC was obtained and only after stopping it on a background thread if it is
 * playing. Any other type goes straight to ACTION_VIEW. On destroy the WebView is released and the
 * activity's replay-details callback, registered by ReplaySponsorListFragment, is told to show its
 * banner again.
 */
package com.raltavik.MetroShare;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;

import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;

public class ReplaySponsorDetailsFragment extends Fragment{
	View title_bar;
	TextView txt_title;
	TableLayout contentTable;
	private WebView mWebView;
	/**
	 * Set true once the WebView is taken from the layout and false in onDestroyView; loadUrl then
	 * does nothing and getWebView returns null until the view is recreated.
	 */
	private boolean mIsWebViewAvailable;

	ProgressBar wv_pg;
	EditText txtBox;
	String mUrl, mTitle;
	/**
	 * 0 shows the search bar; any other value, such as the 1 set by ReplaySponsorListFragment,
	 * hides it.
	 */
	int mode = 0;
	LibVLC mLibVLC;
	private LorveraInAppBanner banner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.price_details, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 0xfff9eb, 0.0f));
				
		View searchbar = view.findViewById(R.id.price_details_search_bar);
		// VLC initiate
		try {
			// If getInstance throws before mLibVLC was ever set, it stays null and the download
			// listener then ignores audio and video.
			mLibVLC = LibVLC.getInstance();
			mLibVLC.changeVerbosity(false);
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
		
		if (mode!=0) {
			searchbar.setVisibility(View.GONE);
		} else {
			searchbar.setVisibility(View.VISIBLE);
		}
		
		txtBox = (EditText)view.findViewById(R.id.price_details_search_bar_txtBox);
		
		wv_pg = (ProgressBar)view.findViewById(R.id.progressBar1);
		wv_pg.setIndeterminate(false);
		wv_pg.setMax(100);
		wv_pg.setProgress(0);
		
		Button search_btn = (Button)view.findViewById(R.id.price_details_search_bar_btn);
		search_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//0 == search bar mode
				//1 == predefined url mode
				txtBox.getEditableText().toString();
				loadUrl("http://www.google.com/m");
			}
		});
					
        // On view recreation the WebView from the previous view is still held here and is
        // destroyed before the new one is taken from the layout.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = (WebView) view.findViewById(R.id.price_details_search_contentView);
        mIsWebViewAvailable = true;
        
        WebSettings settings = mWebView.getSettings(); 
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        
		// Loading the URL itself and returning true keeps every link navigation inside this
		// WebView instead of passing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return true;
		    }
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			 // Progress runs from 0 to 100; each update shows the bar at that value, e.g. 40 shows
			 // it at 40, and 100 hides it.
			 public void onProgressChanged(WebView view, int progress) {
				 wv_pg.setVisibility(View.VISIBLE);
				 wv_pg.setProgress(progress);
				 	if (progress==100) {
						wv_pg.setVisibility(View.GONE);
					}
			 }
		});
		
		mWebView.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType,
					long contentLength) {
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimeType);
				
				try{
					// contains rather than equality, so any MIME type with audio or video in it,
					// such as audio/mpeg, takes this branch.
					if (mimeType.contains("audio") || mimeType.contains("video"))
					{
						// A Player : VLC
						if (mLibVLC!=null) {
							// Stopping the playing instance runs in doInBackground off the UI
							// thread; the audio or video action waits for onPostExecute so it
							// starts only after the stop.
							if (mLibVLC.isPlaying()) {
								new AsyncTask<Void, Void, Void>() {
									ProgressDialog pd;
									@Override
									protected Void doInBackground( Void... params ) {
										mLibVLC.stop();
										
							            return null;
							        }
									
									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute( result );
							            pd.dismiss();
							            // The stop can finish after the fragment is detached; with
							            // no activity nothing is started.
							            if (getActivity() == null) return;
							            if (mimeType.contains("audio")) {
							    			MetroShareActivity tmpActivity = (MetroShareActivity)getActivity();
							        		// The activity's player gets the title first, then the
							        		// URL to play, then the player panel is shown.
							        		tmpActivity.playerProgramsetAs(mTitle);
							        		tmpActivity.playProgram(url);
							        		tmpActivity.slideToPlayer();
							    		} else {
							    			try {
							    				startActivity(viewIntent);
							    			} catch (ActivityNotFoundException e) {
							    				Toast.makeText(getActivity(), "找不到可開啟此檔案的程式", Toast.LENGTH_SHORT).show();
							    			}
							    		}
									}
									
									/**
						    		 * Show progress dialog
						    		 */
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										pd = ProgressDialog.show(getActivity(), null, "請稍候", true);							
									}
								}.execute();
							} else {
								// Nothing is playing, so the same routing runs at once without a
								// background stop.
								if (mimeType.contains("audio")) {
									MetroShareActivity tmpActivity = (MetroShareActivity)getActivity();
					        		tmpActivity.playerProgramsetAs(mTitle);
					        		tmpActivity.playProgram(url);
					        		tmpActivity.slideToPlayer();
					    		} else {
					    			startActivity(viewIntent);
					    		}
							}
						}
						
					} else  {
						startActivity(viewIntent);
					}	
					
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "找不到可開啟此檔案的程式", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
        
        // mUrl comes from getURl; the WebView starts loading it as soon as the view is created.
        mWebView.loadUrl(mUrl);
        
      //Lorvera banner
      DisplayMetrics metrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics); 
      
      int bannerWidth = (metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels/2: metrics.widthPixels) ;
      LinearLayout bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
      
      banner = new LorveraInAppBanner(getActivity() , new Handler() , bannerWidth, Constants.AD_BANNER_CODE ,null);
      banner.setAutoReloadBanner(15000);
      
      bannerLayout.addView(banner);		
        
        
		return view;
	}
	
	/**
	 * Stores mode, which is only read in onCreateView, so it has effect only when called before
	 * the view is created.
	 */
	public void getMode(int t_mode) {
		mode = t_mode;
	}
	
	/**
	 * The title is later passed to the player for audio downloads; both values must be set before
	 * onCreateView.
	 */
	public void getURl(String t_url, String t_title) {
		mUrl = t_url;
		mTitle = t_title;
	}
	
	/**
	 * Hide the tab host and show the "Back" button
	 */
	public void onResume(){
		super.onResume();
		TabsFragment tabFragment = (TabsFragment) getFragmentManager()
        .findFragmentById(R.id.tabs_fragment);
		// The tab host stays hidden while details are shown; ReplaySponsorListFragment.onResume
		// shows it again.
		tabFragment.hideTabHost(true);
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Load the given url.
	 * @param url loaded url
	 */
	public void loadUrl(String url) {
        // Without an available WebView, before onCreateView or after onDestroyView, the call is
        // ignored; otherwise it records the URL and resets and shows the bar so onProgressChanged
        // can fill it.
        if (mIsWebViewAvailable) {
        	WebView webview = getWebView();
        	mUrl = url;
        	webview.loadUrl(url);
        	wv_pg.setProgress(0);
			wv_pg.setVisibility(View.VISIBLE);
		}
	}
	
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onDestroyView() {
        // Cleared before the view is torn down so loadUrl and getWebView stop using the WebView of
        // the departing view.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }
	
	/**
	 * Destroy the WebView and notify the details callback unless going back to the landing page
	 */
	public void onDestroy(){
		//Destroy WebView
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }	
        
        MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // The replay-details callback is the ReplaySponsorListFragment that registered itself, so
        // its banner reappears; skipped when back_to_landing is set.
        if(!mMetroShareActivity.back_to_landing)
        if (mMetroShareActivity.getReplayDetailsCallback() != null)
        	mMetroShareActivity.getReplayDetailsCallback().onPublishComplete();
		
		super.onDestroy();
	}

    private class InnerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	view.loadUrl(url);
            return false;
        }
    }

    /**
     * Get the WebView.
     */
    public WebView getWebView() {
        // Returns null whenever mIsWebViewAvailable is false, so callers must check the result.
        return mIsWebViewAvailable ? mWebView : null;
    }
}
