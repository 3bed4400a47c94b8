package com.lorvera.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.lorvera.android.logcontroller.LogController;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.lorvera.android.tools.AndroidAPILevelGetter;
import com.lorvera.android.tools.DeviceIDGetter;
import com.lorvera.android.tools.LorveraBannerController;
import com.lorvera.android.tools.LorveraBannerHtmlMaker;
import com.lorvera.android.tools.LorveraBeanMaker;
import com.lorvera.android.tools.LorveraInfomationGetter;
import com.lorvera.android.util.ImageUtil;
import com.lorvera.android.view.LorveraPopupWebViewCallback;
import com.lorvera.android.view.LorveraPopupWebViewClient;
import com.lorvera.android.view.LorveraPopupWebViewMaker;
import com.lorvera.android.view.LorveraWebChromeClient;

import org.com.hotmob.HotmobBean;

public class LorveraPopupActivity extends LorveraSuperActivity {
	
	public static final String LORVERA_POPUP_STARTING_MODE_KEY = "lorvera_popup_starting_mode_key";
	public static final String LORVERA_POPUP_LORVERA_BEAN_KEY = "lorvera_popup_lorvera_bean_key";
	public static final String LORVERA_POPUP_DYNAMIC_AD_CODE_KEY = "lorvera_popup_ad_code_key";

	/**
	 * Only FIRST_TIME may start the direction class on close. FROM_RESUME just finishes, and any
	 * other value does neither.
	 */
	public static final int START_POPUP_MODE_FIRST_TIME = 0;
	public static final int START_POPUP_MODE_FROM_RESUME = 1;
	/**
	 * The browser activity must return LORVERA_POPUP_ACTIVITY_RESULT_CODE for this request code to
	 * close the popup.
	 */
	public static final int LORVERA_POPUP_ACTIVITY_REQUEST_CODE = 62511;
	public static final int LORVERA_POPUP_ACTIVITY_RESULT_CODE = 65874;
	
	// Set to true when the lorvera popup web view receives a touch down event.
	public static boolean backgroundWebViewClicked = false;
	private Bitmap closeBitmap;
	
	private FrameLayout mainLayout;
	private FrameLayout webViewArea;
	

	private ImageView closeButton;
	private LorveraBeanMaker lorveraBeanMaker;
	private LandingView landingView;
	private String adCode = null;
	private HotmobBean lorveraBean;
	private String directionClassName = null;
	private LorveraInfomationGetter lorveraAdCodeGetter;
	
	
	private boolean appStarted = false;
	private int currentStartingMode = START_POPUP_MODE_FIRST_TIME;
	private boolean activityStopped = false;
	private int webViewWidth = 0;
	private int webViewHeight = 0;
	private int htmlWidth = 0;
	private int htmlHeight = 0;
	private boolean popupClosing = false;
	private boolean willProcessOrientation = false;
	// Set while the browser started from a first-time popup covers it, so onStop keeps the popup
	// for the browser's result and the direction class.
	private boolean waitingForBrowser = false;
	
	
	/**
	 * Create the layout and UI in this activity.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with the false set in onDestroy, so the monitor reports the popup while this
		// activity exists.
		LorveraActivityMonitor.setLorveraPopupPageState( true );
		
		LogController.debug("[LorveraPopupActivity] onCreate()");
		
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Android 3.x can not use this popup window
		if (!AndroidAPILevelGetter.enableLorveraBanner()) {
			LogController.debug("[LorveraPopupActivity] onCreate(): Disable show lorvera popup on Android 3.x");
			finish();
		} else {
			// The layout is built only when the configuration already reports portrait. Otherwise
			// portrait is requested and nothing is built, and willProcessOrientation stops onStop
			// from finishing the activity while that request takes effect.
			if( this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ){
				willProcessOrientation = true;
				this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
			else{
				// get intent parameters
				try {
					Bundle bundle = getIntent().getExtras();
					currentStartingMode = bundle.getInt( LORVERA_POPUP_STARTING_MODE_KEY );
					lorveraBean = (HotmobBean) (bundle.get( LORVERA_POPUP_LORVERA_BEAN_KEY ));
					adCode = bundle.getString( LORVERA_POPUP_DYNAMIC_AD_CODE_KEY );
					// A missing bean extra throws here and is caught. adCode is read first, so it
					// is still set and a server fetch can replace the bean.
					LogController.debug("[LorveraPopupActivity] onCreate(): lorveraBean = [" + lorveraBean.toString() + "]");
				} catch (Exception e) {
					LogController.error("[LorveraPopupActivity] onCreate()", e);
				}
				
				// Get lorvera information
				lorveraAdCodeGetter = new LorveraInfomationGetter( this );
				
				// get information related to layout by lorvera information
				webViewWidth = lorveraAdCodeGetter.getWebViewWidth();
				webViewHeight = lorveraAdCodeGetter.getWebViewHeight();
				htmlWidth = lorveraAdCodeGetter.getHtmlWidth();
				htmlHeight = lorveraAdCodeGetter.getHtmlHeight();
				
				//Initialize structure
				getInformationFromMetaData();
				setMainLayout();
				setWebViewLayout();
				setCloseButton();
			}
		}
	}
	
	
	/**
	 * Set web view layout
	 */
	private void setWebViewLayout() {
		if (landingView == null) {
			// The constructor calls setCloseButton, which resolves to the activity's method. At
			// that point webViewArea is still null, so that button is created but not attached.
			landingView = new LandingView(this, new Handler(), adCode);
		}
		landingView.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
		viewLayoutParams.gravity = Gravity.CENTER;
		mainLayout.addView(landingView, viewLayoutParams);
		
		if (webViewArea == null) {
			webViewArea = new FrameLayout(this);
		}
		FrameLayout.LayoutParams webViewAreaParams = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
		webViewAreaParams.gravity = Gravity.CENTER;
		// webViewArea is added after landingView with the same size and gravity, so it and its
		// close button are drawn on top of the web view.
		mainLayout.addView(webViewArea, webViewAreaParams);
	}
	
	
	/**
	 * Make the close button and add it to the top right corner of the web view area.
	 * Clicking it closes the popup.
	 */
	private void setCloseButton() {
		if (closeBitmap == null) {
			closeBitmap = ImageUtil.getAssetBitmap(this, "lorvera_image_close_button");
		}
		
		closeButton = new ImageView(this);
		closeButton.setScaleType(ScaleType.CENTER_INSIDE);
		if (closeBitmap != null) {
			closeButton.setImageBitmap(closeBitmap);
		}
		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBanner();
			}
		});
		if (webViewArea != null) {
			webViewArea.addView(closeButton, buttonLayoutParams);
		}
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	/**
	 * Close the popup when the browser activity started from it returns the close result.
	 * @param requestCode
	 * The request code used when starting the browser activity
	 * @param resultCode
	 * The result code indicating that lorvera popup activity will be closed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LORVERA_POPUP_ACTIVITY_REQUEST_CODE) {
			waitingForBrowser = false;
			if (resultCode == LORVERA_POPUP_ACTIVITY_RESULT_CODE) {
				closeBanner();
			}
		}
	}
	
	
	/**
	 * When activity is stopped, finish it unless an orientation change is being processed or a
	 * first-time popup waits for its browser.
	 */
	@Override
	protected void onStop() {
		activityStopped = true;
		super.onStop();
		// Any other stop finishes the popup, including when the browser covers a popup from resume.
		if( !willProcessOrientation && !waitingForBrowser ){
			finish();
		}
	}
	
	
	/**
	 * When activity is resumed after being stopped, reload web view.
	 */
	@Override
	protected void onResume() {
		// Reload runs only after a stop that did not finish the activity.
		if (activityStopped) {
			activityStopped = false;
			if (landingView != null) {
				landingView.reloadBannerData();
			}
		}
		super.onResume();
	}
	
	
	/**
	 * Set main layout for this activity and play the opening animation.
	 */
	private void setMainLayout() {
		mainLayout = new FrameLayout(this);
		// ARGB: alpha 0xE6 is 230 of 255, so the white backdrop is about 90% opaque.
		mainLayout.setBackgroundColor( 0xE6FFFFFF );
		// The layout stays invisible until the 200 ms fade from 0.4 and scale from half size about
		// the centre have been started.
		mainLayout.setVisibility( View.INVISIBLE );
		setContentView(mainLayout);
		
		AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.4f, 1.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        set.addAnimation(animation);
        Animation scaleAnimation = new ScaleAnimation(0.5f,1.0f, 0.5f,1.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        set.addAnimation(scaleAnimation);
        mainLayout.startAnimation(set);
        mainLayout.setVisibility( View.VISIBLE );
		
	}
	
	
	/**
	 * Get direction information from meta-data in user's application manifest file
	 */
	private void getInformationFromMetaData() {
		String directionClassNameString = "direction_class_name";
		
		try {
			String packageName = getPackageName();
			PackageManager pm = getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data. The resulting exception
			// is caught and directionClassName stays null.
			directionClassName = info.metaData.getString(directionClassNameString);
		} catch (Exception e) {
			LogController.error("[LorveraPopupActivity] getInformationFromMetaData()", e);
		}
	}
	
	
	/**
	 * Hide elements in this activity.
	 */
	@Override
	public void startHideElementsByCustomView() {
		if (closeButton != null) {
			closeButton.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Show elements in this activity.
	 */
	@Override
	public void endHideElementsByCustomView() {
		if (closeButton != null) {
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Layout holding the popup web view and loading the banner content.
	 */
	private class LandingView extends FrameLayout implements LorveraPopupWebViewCallback {
		private WebView lorveraPopupWebView;
		private String adCode = null;
		private Handler handler;
		private boolean serverInit = false;
		private boolean onDrawInit = false;
		private boolean bannerDrawBefore = false;
		private LorveraPopupWebViewClient lorveraPopupWebViewClient;
		private LorveraWebChromeClient lorveraWebChromeClient;
		
		/**
		 * Set LorveraBeanMaker and web view layout.
		 * @param context
		 * @param handler
		 * @param adCode
		 * Using adCode to get HotmobBean from server.
		 */
		public LandingView( Context context, Handler handler, String adCode ) {
			super( context );
			// FrameLayout skips onDraw by default. This lets the onDraw override run.
			this.setWillNotDraw(false);
			// Assigns the activity's lorveraBeanMaker before init, because the fetch started from
			// init uses it.
			lorveraBeanMaker = new LorveraBeanMaker( LorveraPopupActivity.this );

			// set ad code and handler
			setAdCode( adCode );
			this.handler = handler;
			
			// initiate layout and values from server
			init();
		}
		
		
		/**
		 * This constructor leaves handler, adCode and lorveraBeanMaker unset and does not start a
		 * fetch.
		 */
		public LandingView( Context context, AttributeSet attrs ) {
			super( context, attrs );
			this.setWillNotDraw(false);
		}
		
		
		/**
		 * set ad code
		 * @param adCode
		 */
		public void setAdCode( String adCode ) {
			this.adCode = adCode;
		}
		
		
		/**
		 * init UI elements, and get lorvera information from Lorvera server.
		 */
		private void init() {
			// Without an ad code no fetch runs, so no web view is attached here.
			if (adCode != null) {
				getLorveraBeanFromServer();
			}
			
			setCloseButton();
		}
		
		
		/**
		 * Using ad code to get the latest lorvera information from server,
		 * and reset attributes of the LandingView object.
		 */
		private void getLorveraBeanFromServer() {
			// The server is queried only when no bean came in the intent. The fetch runs off the
			// UI thread, and both of its outcomes are posted back with runOnUiThread.
			if (lorveraBean == null) {
				Thread getDataThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						lorveraBean = lorveraBeanMaker.getLorveraBean( LorveraPopupActivity.this, adCode, DeviceIDGetter.getDeviceId( LorveraPopupActivity.this ), screenSize.getWidth() );
						boolean showBanner = LorveraBannerController.isShowBanner( lorveraBean );
						LogController.info("[LorveraPopupActivity.LandingView] getLorveraBeanFromServer(): adCode = [" + adCode + "], showBanner = [" + showBanner + "]");
						if( showBanner ){
							// get data from Lorvera server successfully, draw the content
							LogController.info("[LorveraPopupActivity.LandingView] getLorveraBeanFromServer(): adCode = [" + adCode + "], lorveraBean.id = [" + lorveraBean.id + "]");
							runOnUiThread( new Runnable() {
								
								@Override
								public void run() {
									reDrawWebViewAndContent( true );
								}
							});
						}
						else{
							runOnUiThread( new Runnable() {
									
								@Override
								public void run() {
									closeBanner();
								}
							});
						}
					}
				});
				getDataThread.start();
			} else {
				// With redraw false, only the web view and close button are attached. No content
				// load is posted and serverInit stays false.
				reDrawWebViewAndContent( false );
			}
		}
		
		
		private void reDrawWebViewAndContent( boolean redraw ){
			LogController.debug("[LorveraPopupActivity.LandingView] reDrawWebViewAndContent( redraw = [" + redraw + "] )");
			// The fetch can finish after the popup has started finishing. In that case nothing is
			// attached.
			if (!LorveraPopupActivity.this.isFinishing()) {
				// set layout
				setWebView();
				setCloseButton();
				if( redraw ){
					serverInit = true;
					handler.post(new Runnable() {
						@Override
						public void run() {	
							loadBannerData( lorveraBean );
						}
					});
				}
			}
		}
		
		
		private void setWebView() {
			// make lorvera pop up web view
			lorveraPopupWebView = LorveraPopupWebViewMaker.lorveraPopupWebView;
			lorveraPopupWebViewClient = LorveraPopupWebViewMaker.lorveraPopupWebViewClient;
			lorveraWebChromeClient = LorveraPopupWebViewMaker.lorveraWebChromeClient;
			
			
			// The web view and its clients are shared static instances from
			// LorveraPopupWebViewMaker. If any of the three is missing, the popup closes instead of
			// showing.
			if( lorveraPopupWebView == null || lorveraPopupWebViewClient == null || lorveraWebChromeClient == null ){
				closeBanner();
				return;
			}
			
			lorveraPopupWebView.setOnTouchListener( new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN : {
							LorveraPopupActivity.backgroundWebViewClicked = true;
							if( !v.isFocused() ){
								v.requestFocus();
							}						
							break;
						}
					}
					// Returning false lets the WebView still handle the touch after the flag is
					// set.
					return false;
				}
			});
			
			lorveraPopupWebViewClient.setLorveraPopupWebViewCallback( this );
			lorveraWebChromeClient.setLorveraSuperActivity( LorveraPopupActivity.this );
			
			// add this web view to landing page view
			FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams( webViewWidth, webViewHeight );
			webViewLayoutParams.gravity = Gravity.CENTER;
			
			// Clears earlier children so repeated redraws leave exactly one web view in this
			// layout.
			removeAllViews();
			addView(lorveraPopupWebView, webViewLayoutParams);
			
			lorveraPopupWebView.requestFocus();
		}
		
		/**
		 * Reload banner content from server
		 */
		synchronized private void reloadBannerData() {
			mainLayout.removeAllViews();
			// Clearing the bean forces getLorveraBeanFromServer to fetch again. Resetting
			// bannerDrawBefore lets loadBannerData load once more. The existing landingView and
			// webViewArea are re-added, and the close button stays inside webViewArea.
			lorveraBean = null;
			
			serverInit = false;
			bannerDrawBefore = false;
			// set web view layout
			setWebViewLayout();
			getLorveraBeanFromServer();
		}
		
		
		synchronized private void loadBannerData( final HotmobBean lorveraBean ) {
			LogController.debug("[LorveraPopupActivity.LandingView] loadBannerData(): lorveraBean = [" + (( lorveraBean == null )? "" : lorveraBean.toString() ) + "] )");
			LogController.debug("[LorveraPopupActivity.LandingView] loadBannerData(): onDrawInit = [" + onDrawInit + "]");
			
			// bannerDrawBefore keeps one bean from being loaded twice. The parameter shadows the
			// activity's lorveraBean field.
			if( lorveraBean != null && !bannerDrawBefore ){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						String link = lorveraBean.html;
						LogController.debug("LorveraPopupActivity.LandingView] loadBannerData(): run() - lorveraBean = [" + (( lorveraBean == null )? "" : lorveraBean.toString() ) + "]");
						// A non-blank html value is loaded as a URL. A null or whitespace-only
						// value falls back to image HTML built from img and url.
						if( link != null ){
							if( link.trim().length() != 0 ) {
								webViewLoadByLink( link );
							} else {
								webViewLoadByScript( lorveraBean );
							}
						} 
						else {
							webViewLoadByScript( lorveraBean );
						}
					}
				});
			}
			
			if( serverInit && onDrawInit && lorveraBean == null ){
				closeBanner();
			}
		}
		
		
		private void webViewLoadByLink(String link) {
			if( lorveraPopupWebViewClient != null ){
				lorveraPopupWebViewClient.setContentType(LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_HTML);
				lorveraPopupWebView.loadUrl( link );
				// Set only when the client exists, so without a client a later call will try
				// again.
				bannerDrawBefore = true;
			}
		}
		
		
		private void webViewLoadByScript( HotmobBean lorveraBean ) {
			if( lorveraPopupWebViewClient != null ){
				lorveraPopupWebViewClient.setContentType(LorveraPopupWebViewClient.LORVERA_WEBVIEW_CONTENT_TYPE.TYPE_IMAGE);
				
				// The HTML is sized by htmlWidth and htmlHeight, not by the web view's own size.
				String bannerScript = LorveraBannerHtmlMaker.make( lorveraBean.img, lorveraBean.url, htmlWidth, htmlHeight );
				if( lorveraPopupWebView != null ){
					lorveraPopupWebView.loadData( bannerScript, "text/html", "utf-8" );
				}
				bannerDrawBefore = true;
			}
		}
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			LogController.debug("[LorveraPopupActivity.LandingView] onDraw( Canvas ): lorveraBean = [" + (( lorveraBean == null )? "" : lorveraBean.toString() ) + "]");
			super.onDraw( canvas );
		}
		
		
		@Override
		public void openLorveraBrowser(String url) {
			if (url != null) {
				if (lorveraPopupWebView != null) {
					lorveraPopupWebView.clearView();
				}				
				// open browser to the corresponding advertisement site
				Intent libraryIntent = new Intent(getContext(), LorveraBrowserActivity.class);
				libraryIntent.putExtra("lorvera_url_intent_key", url);
				// The popup closes when the browser returns LORVERA_POPUP_ACTIVITY_RESULT_CODE for
				// this request code, as handled in onActivityResult.
				waitingForBrowser = currentStartingMode == START_POPUP_MODE_FIRST_TIME;
				startActivityForResult(libraryIntent, LORVERA_POPUP_ACTIVITY_REQUEST_CODE);
			}
		}
		
		
		public void destroyWebView() {
			if (lorveraPopupWebView != null) {
				lorveraPopupWebView.destroy();
				lorveraPopupWebView = null;
			}
		}
		
		
		public boolean backPressedAndNeedToClose() {
			boolean needToClose = false;
			if (lorveraPopupWebView != null) {
				
				// Back first leaves a custom view, then goes back in web history, and only closes
				// the popup when neither applies.
				if (lorveraWebChromeClient != null && lorveraWebChromeClient.isInCustomView()) {
					lorveraWebChromeClient.onHideCustomView();
				} else {
					if (lorveraPopupWebView.canGoBack()) {
						lorveraPopupWebView.goBack();
					} else {
						needToClose = true;
					}
				}
			} else {
				needToClose = true;
			}
			
			return needToClose;
		}
		
	}	

	
	/**
	 * Handle back button behavior.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (landingView != null) {
				if( landingView.backPressedAndNeedToClose() ){
					// close lorvera pop up content
					closeBanner();
				}
			} else {
				closeBanner();
			}
		}
		return false;
	}

	
	/**
	 * popupClosing ignores repeated close requests while the closing animation runs. It is reset
	 * at the end, so a later close can animate again.
	 */
	synchronized private void closeBanner() {
		if(  !popupClosing ){
			popupClosing = true;
			AnimationSet set = new AnimationSet(true);
	        Animation animation = new AlphaAnimation(1.0f, 0.0f);
	        animation.setDuration(200);
	        animation.setFillAfter(true);
	        set.addAnimation(animation);
	        Animation scaleAnimation = new ScaleAnimation(1.0f,0.5f, 1.0f,0.5f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
	        scaleAnimation.setDuration(200);
	        scaleAnimation.setFillAfter(true);
	        set.addAnimation(scaleAnimation);
	        mainLayout.startAnimation(set);
	        // The listener is attached right after startAnimation. It still receives
	        // onAnimationEnd because the animation runs on later frames.
	        set.setAnimationListener( new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// appStarted makes the next activity start, or the finish happen, at most once
					// even if closeBanner runs again.
					if (!appStarted) {
						appStarted = true;
						switch (currentStartingMode) {
						case START_POPUP_MODE_FIRST_TIME: {
							// without a direction class name, no next activity is started
							if (directionClassName != null) {
								LogController.debug("[LorveraPopupActivity] closeBanner(): start up application");
								// call next activity
								Intent directionIntent = new Intent(Intent.ACTION_SEND);
								directionIntent.setClassName(LorveraPopupActivity.this, directionClassName);
								startActivity(directionIntent);
							}
							finish();
							break;
						}
						case START_POPUP_MODE_FROM_RESUME: {
							finish();
							break;
						}
						default: {
							break;
						}
						}
					}
					popupClosing = false;
				}
			});
	        mainLayout.setVisibility( View.INVISIBLE );
		}
	}

	
	@Override
	protected void onDestroy() {
		LogController.debug("[LorveraPopupActivity] onDestroy()");
		if (landingView != null) {
			landingView.destroyWebView();
		}
		LorveraActivityMonitor.setLorveraPopupPageState( false );
		super.onDestroy();
	}

}
