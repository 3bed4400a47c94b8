/*
 * Shows a banner ad in a view whose height is derived from the given width at a fixed 6:1 ratio.
 * The constructor fetches the banner data on a worker thread. When the data arrives, the WebView
 * is built on the UI thread and a load is posted. The load also waits until the first onDraw has
 * run, and that first draw posts a load attempt of its own. A load shows either the bean's HTML
 * link or generated image markup. It then starts an optional timed fade-out that shrinks the
 * height to zero, and an optional thread that refetches the data at an interval. Taps come back
 * through openLorveraBrowser, which opens the URL in a browser activity.
 */
package com.lorvera.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.logcontroller.LogController;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.lorvera.android.tools.AndroidAPILevelGetter;
import com.lorvera.android.tools.DeviceIDGetter;
import com.lorvera.android.tools.LorveraBannerController;
import com.lorvera.android.tools.LorveraBannerHtmlMaker;
import com.lorvera.android.tools.LorveraBeanMaker;

import java.util.Calendar;
import java.util.Random;

import org.com.hotmob.HotmobBean;

/**
 * Implements the popup callback so the WebView client can hand tapped URLs back to
 * openLorveraBrowser.
 */
public class LorveraInAppBanner extends LinearLayout implements LorveraPopupWebViewCallback{

	/**
	 * Intents started by this banner carry a true extra under this key.
	 */
	public static final String LORVERA_IN_APP_BANNER_KEY = "lorvera_in_app_banner_key";
	
	//Define a banner original size.
	private int standardWidth = 318;
	private int standardHeight = 53;
	/**
	 * 318 / 53 is exactly 6.0, so calcRate makes the height a sixth of the width.
	 */
	private double rate = (double) standardWidth / (double)standardHeight;
	// Define banner layout
	private LayoutParams webViewLayoutParams;
	/**
	 * Replaced on every reload; the fetch thread reads it when it runs.
	 */
	private String adCode = "";
	// WebViews
	private WebView webView;
	private LorveraPopupWebViewClient lorveraLandingWebViewClient; // for image view
	private Activity activity;
	private Handler handler;
	private int width;// for banner setLayoutParam
	private int height;// for banner setLayoutParam
	/**
	 * Chooses the WebView's gravity in setWebView; null is treated like OUT_TO_TOP.
	 */
	private FADE_OUT_DIRECTION currentFadeOutDirection; // for this setLayoutParam
	/**
	 * Set by setFadeOutDelay; the fade thread starts only when this is true.
	 */
	private boolean fadeOutSetted = false;
	/**
	 * Set on the first onDraw; loadBannerData does nothing until then.
	 */
	private boolean onDrawInit = false;
	private int delay;
	private int durationMillis;
	private HotmobBean lorveraBean;
	
	// auto reload banner processing...
	private boolean reloadBannerSetted = false;
	/**
	 * True while the current load came from the reload thread, so that load does not start a
	 * second reload thread.
	 */
	private boolean loadBannerByAutoReload = false;
	/**
	 * Holds at most one reload thread at a time; stopAutoReloadBannerThread clears it after
	 * joining.
	 */
	private Thread reloadBannerThread;
	/**
	 * Reload interval in milliseconds, 20 seconds unless setAutoReloadBanner changes it.
	 */
	private int _intervalTime = 20*1000;
	/**
	 * Extra sleep per poll while the app is in the background. It only grows: interval 60000 makes
	 * it 30000, while interval 1000 leaves it at 1000.
	 */
	private int sleepTimeInBackground = 1000;
	
	private LorveraBeanMaker lorveraBeanMaker;

	
	
	public LorveraInAppBanner(Activity activity, Handler handler, int width, String adCode, FADE_OUT_DIRECTION direction) {
		super(activity);
		// LinearLayout skips onDraw by default; clearing this flag lets onDraw run, and loading
		// waits for it.
		this.setWillNotDraw(false);
		this.activity = activity;
		this.handler = handler;
		this.width = width;
		this.adCode = adCode;
		this.currentFadeOutDirection = direction;
		
		// Starts at 0 by 0 so nothing takes space before a banner is shown; it goes through super
		// because this class's setLayoutParams ignores every call.
		super.setLayoutParams(new LinearLayout.LayoutParams( 0, 0 ));
		
		// When this check fails, nothing is fetched and the view stays 0 by 0.
		if ( AndroidAPILevelGetter.enableLorveraBanner() ) {
			calcRate();
			getLorveraBeanFromServer();
		} else {
			LogController.debug("[LorveraInAppBanner] LorveraInAppBanner(): Disable show lorvera banner on Android 3.x");
		}
		
	}
	// calculate banner size
	private void calcRate() {
		/*
		 * 	standardWidth : standardHeight = width : height
		 * 
		 * 	height = ( width * standardHeight ) / standardWidth
		 * 
		 */
		if ( width < 0 ) {
			// A negative width collapses the banner to 0 by 0.
			width = 0 ;
			height = 0;
		} else {
			// For example, width 636 gives 636 / 6.0 = 106; width 320 gives 53.33, truncated to
			// 53.
			height = (int) ( (double)width / rate ); 
		}
	}
	
	// set banner width and height
	private void setLayoutSize() {
		// Goes to super because the public override below discards all layout params.
		super.setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));
	}
	
	// Ignore the banner setLayoutParam setlayoutparam method.
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) { }
		
	
	/**
	 * Clearing the auto-reload flag lets the load after a manual reload start the reload thread,
	 * if reloading is enabled and none is running.
	 */
	public void reloadBanner(String adCode) {
		LogController.info("[LorveraInAppBanner] reloadBanner( adCode = [" + adCode + "] )");
		loadBannerByAutoReload = false;
		reloadBannerProcess(adCode);
	}
	
	private void reloadBannerByAutoReload(String adCode) {
		LogController.info("[LorveraInAppBanner] reloadBannerByAutoReload( adCode = [" + adCode + "] )");
		loadBannerByAutoReload = true;
		reloadBannerProcess(adCode);
	}
	
	/**
	 * Clearing the bean is what lets getLorveraBeanFromServer fetch again.
	 */
	private void reloadBannerProcess(String adCode) {
		lorveraBean = null;
		this.adCode = adCode;
		getLorveraBeanFromServer();
	}
	
	private void getLorveraBeanFromServer() {
		// A held bean blocks fetching; only reloadBannerProcess sets it back to null.
		if ( lorveraBean == null ) {
			new Thread(new Runnable() {
				public void run() {
					try {
						lorveraBeanMaker = new LorveraBeanMaker(activity);
						lorveraBean = lorveraBeanMaker.getLorveraBean(activity, adCode, DeviceIDGetter.getDeviceId(activity),width);
						boolean showBanner = LorveraBannerController.isShowBanner(lorveraBean);
						LogController.info("[LorveraInAppBanner] getLorveraBeanFromServer(): adCode = [" + adCode + "], showBanner = [" + showBanner + "]");
						
						// A bean that isLowBanner rejects, or a missing activity, leaves the
						// current banner as it is.
						if ( showBanner && activity != null ) {
							LogController.info("[LorveraInAppBanner] getLorveraBeanFromServer(): adCode = [" + adCode + "], lorveraBean.id = [" + lorveraBean.id + "]");
							if ( !activity.isFinishing() ) {
								// setWebView adds a child view, which Android allows only on the
								// UI thread; the load is then posted to handler.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										setWebView();
										handler.post(new Runnable() {
											public void run() {
												loadBannerData(lorveraBean);
											}
										});
									}
								});
							}
						}
						
					} catch (Exception e) {
						// Any failure in the fetch or hand-off is logged, and the banner keeps its
						// previous state.
						LogController.error("[LorveraInAppBanner] getLorveraBeanFromServer()", e);
					}
				}
			}).start();
		}
	}
	
	// Create a banner webview
	private void setWebView() {
	
		// The WebView is built only while none exists, so reloads reuse it and replace only its
		// content.
		if( webView == null ){
			
			setLayoutSize();
			invalidate();
			
			webView = new WebView(activity.getApplicationContext()){
				// Override destroy function for view gone.
				@Override
				public void destroy() {
					this.setVisibility(View.GONE);
					super.destroy();
				}
			}; 
			// A fixed seed makes nextInt return the same id for every banner created.
			Random r = new Random(19890616);
			
			webView.setId(r.nextInt());
			
			webView.getSettings().setPluginsEnabled(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setUseWideViewPort(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			
		    lorveraLandingWebViewClient = new LorveraPopupWebViewClient(activity, LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE );
		    lorveraLandingWebViewClient.setLorveraPopupWebViewCallback(this);
			webView.setWebViewClient(lorveraLandingWebViewClient);
			
			// The WebView takes the same width and height that calcRate set for the banner.
			webViewLayoutParams = new LayoutParams(width, height);

			if ( currentFadeOutDirection != null ) {
				// OUT_TO_TOP pins the WebView to the bottom edge and OUT_TO_BOTTOM to the top, so
				// the WebView keeps to the edge opposite the one the shrinking layout moves
				// toward.
				if (currentFadeOutDirection.equals(LorveraInAppBanner.FADE_OUT_DIRECTION.OUT_TO_TOP)) webViewLayoutParams.gravity = Gravity.BOTTOM;
				else if (currentFadeOutDirection.equals(LorveraInAppBanner.FADE_OUT_DIRECTION.OUT_TO_BOTTOM)) webViewLayoutParams.gravity = Gravity.TOP;
				
			} else {
				webViewLayoutParams.gravity = Gravity.BOTTOM;
			}
			addView(webView, webViewLayoutParams);
		}
	}

	private void loadBannerData(final HotmobBean lorveraBean) {
		// Runs only once the bean is set and a draw has happened; either post that finds one of
		// them missing does nothing.
		if ( lorveraBean != null && onDrawInit) {
			new Thread(new Runnable() {
				public void run() {
					String link = lorveraBean.html;
					// A non-blank html value is loaded as a URL; a null or blank one falls back to
					// the generated image markup.
					if ( link != null )  {
						if ( link.trim().length() != 0 )
							webViewLoadByLink(link);
						else
							webViewLoadByScript(lorveraBean);
							
					} else {
						webViewLoadByScript(lorveraBean);
					}

					// Both start after every load, reloads included, as long as their flags are
					// still set.
					startFadeOutDelay();
					startAutoReloadBanner();
					LogController.debug("[LorveraInAppBanner] loadBannerData(): lorveraBean.id = [" + ( lorveraBean == null ? "" : lorveraBean.id ) + "]");
				}
			}).start();
		}
	}
	
	private void webViewLoadByLink(final String link) {
		LogController.debug("[LorveraInAppBanner] webViewLoadByLink(): link = [" + link + "]");
		// HTML mode makes the client route taps by hit test rather than sending all of them to the
		// browser.
		lorveraLandingWebViewClient.setContentType(LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_HTML);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl( link );
			}
		});
	}
	
	private void webViewLoadByScript(HotmobBean lorveraBean) {
		LogController.debug("[LorveraInAppBanner] webViewLoadByScript(): img = [" + lorveraBean.img + "], url = [" + lorveraBean.url + "]");
		// Image mode sends every click in the banner to openLorveraBrowser.
		lorveraLandingWebViewClient.setContentType(LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE);
		final String bannerScript = LorveraBannerHtmlMaker.make(lorveraBean.img, lorveraBean.url, -1, -1);
		LogController.debug("[LorveraInAppBanner] webViewLoadByScript(): bannerScript = [" + bannerScript + "]");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// An empty page is queued first, and the banner markup is queued 200 ms later, so
				// the two loads reach the UI thread in that order.
				webView.loadData("<html></html>", "text/html", "utf-8");
			}
		});
		// This runs on loadBannerData's worker thread, so the sleep does not block the UI thread.
		try { Thread.sleep(200); } catch (InterruptedException ie) { LogController.error("[LorveraInAppBanner] webViewLoadByScript()", ie); }
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadData(bannerScript, "text/html", "utf-8");
			}
		});		
		
	}
	
	// open lorvera links, this method was called by lorveraPopupWebview.
	public void openLorveraBrowser(String url) {
		try {
			// A null URL, or an activity that is missing or finishing, opens nothing.
			if ( url != null && activity != null && !activity.isFinishing()) {
				Intent intent = new Intent(activity, LorveraBrowserActivity.class);
				intent.putExtra("lorvera_url_intent_key", url);
				intent.putExtra( LORVERA_IN_APP_BANNER_KEY, true);
				activity.startActivity(intent);
			}
	
		} catch (Exception e) {
			LogController.error("[LorveraInAppBanner] openLorveraBrowser()", e);
		}
	}
	
	// ================================Set new banner===================================

	public enum FADE_OUT_DIRECTION {
		OUT_TO_TOP, OUT_TO_BOTTOM;
	}

	public void setFadeOutDelay(int delay, int durationMillis){
		this.delay = delay;
		this.durationMillis = durationMillis;
		this.fadeOutSetted = true;
		
		// With a WebView already built, the fade starts now; otherwise it starts after the first
		// load.
		if ( webView != null ) startFadeOutDelay();
	}
	
	private void startFadeOutDelay(){
		if ( this.fadeOutSetted ) {
			new Thread( new Runnable() {
				public void run() {
					// The delay counts from this thread's start and is polled every 500 ms, so a
					// 3000 ms delay begins fading after 3000 to 3500 ms.
					long startTime = Calendar.getInstance().getTimeInMillis();
					long currentTime 	= 0;
					
					do {
						try { Thread.sleep(500); } catch (InterruptedException ie) { LogController.error("[LorveraInAppBanner] startFadeOutDelay()", ie); }
						currentTime = Calendar.getInstance().getTimeInMillis();
					} while ( !activity.isFinishing() && ( ( currentTime - startTime ) < delay )  );
					
					if ( !activity.isFinishing() ) {
						custFadeOutAnimation(durationMillis);
					}
				}
			}).start();
		}
		
	}
	
	/**
	 * Runs on the fade worker thread and shrinks the height 1 px per step, sleeping durationMillis
	 * / orgHeight between steps. For height 53 and 1000 ms, each step sleeps 18 ms, for about 954
	 * ms in all. A height of 0 makes the division throw; the inner catch logs it, height is now
	 * -1, and the loop ends with the view gone.
	 */
	private void custFadeOutAnimation(int durationMillis) {
		if ( webView != null ) {
			int orgHeight = height;
			try {
				do {
					height--;
					activity.runOnUiThread(new Runnable() { 
						public void run() {
							LorveraInAppBanner.super.setLayoutParams(new LayoutParams(width, height));
							
							// GONE at zero height, so the banner stops taking layout space.
							if ( height <= 0 ) LorveraInAppBanner.this.setVisibility(View.GONE);
						}
					} );
					try {
						Thread.sleep(durationMillis/orgHeight);
					} catch (Exception e) { 
						LogController.error("[LorveraInAppBanner] custFadeOutAnimation()", e); 
					} 
				} while( height > 0 );
			} catch (Exception e) {
				// Any other failure hides the banner at once instead of finishing the shrink.
				LogController.error("[LorveraInAppBanner] custFadeOutAnimation()", e);
				activity.runOnUiThread(new Runnable() { 
					public void run() {
						LorveraInAppBanner.this.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Only the first draw posts a load; later draws just render.
		if ( !onDrawInit ) {
			onDrawInit = true;
			handler.post(new Runnable() {
				public void run() {
					loadBannerData(lorveraBean);
				}
			});
		}
		super.onDraw(canvas);
	}
	
	public void setAutoReloadBanner(int intervalTime) {
		// The running reload thread sees the cleared flag and exits after its next poll.
		if ( intervalTime <= 0 ) {
			// Disable auto reload banner.
			this.reloadBannerSetted = false;
			
		} else {
			// Enable auto reload banner.
			_intervalTime = intervalTime;
			// The new interval takes effect after the next load, which starts the thread if none
			// is running.
			if ( sleepTimeInBackground < ( _intervalTime / 2 ) )
				sleepTimeInBackground = _intervalTime/2;
			
			this.reloadBannerSetted = true;
		}
	}
	
	private void startAutoReloadBanner() {
		
//		Wait last interval period then reload. 
		if ( reloadBannerSetted && !loadBannerByAutoReload && reloadBannerThread == null && activity != null) {
			reloadBannerThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					LogController.debug("[LorveraInAppBanner] startAutoReloadBanner(): run() ...");
					long startTime = Calendar.getInstance().getTimeInMillis();
					long currentTime = 0;
					
					do {
						// Polls every 200 ms. Elapsed time is measured from startTime, so time
						// spent in the background counts toward the interval.
						try { Thread.sleep(200); } catch (InterruptedException ie) { LogController.error("[LorveraInAppBanner] startAutoReloadBanner()", ie); }
						
						if ( activity != null ) {
							if ( !LorveraActivityMonitor.getInstance(activity).isInBackground() ) {
								currentTime = Calendar.getInstance().getTimeInMillis();
								if ( ( currentTime - startTime ) >= _intervalTime ) {
									// The reload needs the view to be VISIBLE, so once a fade has
									// set it to GONE, no further reloads happen.
									if ( !activity.isFinishing() && reloadBannerSetted & LorveraInAppBanner.this.getVisibility() == View.VISIBLE ) {
										// startTime restarts only when a reload fires, so the next
										// one comes a full interval later.
										LorveraInAppBanner.this.reloadBannerByAutoReload(adCode);
										startTime = currentTime;
									}
								}
							} else {
								// activity is in background
								try { Thread.sleep(sleepTimeInBackground); } catch (InterruptedException ie) { LogController.error("[LorveraInAppBanner] startAutoReloadBanner()", ie); }
							}
						}
					} while ( !activity.isFinishing() && reloadBannerSetted  );
					
					LogController.debug("[LorveraInAppBanner] startAutoReloadBanner(): run() ... end");
					// Stopping goes through handler, which joins this thread just as it finishes
					// and clears the field for a later start.
					handler.post(new Runnable() {
						public void run() {
							stopAutoReloadBannerThread();
						}
					});
				}
			});
			reloadBannerThread.start();
			
		}
	}
	
	private void stopAutoReloadBannerThread(){
		// Turning the flag off means a later load starts no new thread until setAutoReloadBanner
		// enables it again.
		reloadBannerSetted = false;
		loadBannerByAutoReload = false;
		
		if ( reloadBannerThread != null ) {
			boolean success = false;
			// The join is repeated until it completes without being interrupted.
			do {
				try {
					LogController.debug("[LorveraInAppBanner] stopAutoReloadBannerThread(): reloadBannerThread.join()");
					reloadBannerThread.join();
					reloadBannerThread = null;
					success = true;
				} catch (InterruptedException e) {
					LogController.error("[LorveraInAppBanner] stopAutoReloadBannerThread()", e);
				}
			} while (!success);
			
		}
	}
	
	public void destroyBanner(){
		if ( webView != null ) {
			LogController.debug("[LorveraInAppBanner] destroyBanner()");
			// The overridden destroy hides the WebView first; clearing the field lets setWebView
			// build a new one on the next fetch.
			webView.destroy();
			webView = null;
		}
	}
	
}
