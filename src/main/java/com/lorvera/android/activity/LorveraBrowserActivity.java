/*
 * Shows a web page inside the app: a full-screen layout with a WebView, a footer bar built from
 * asset images, a close hit area and a thin progress strip. onCreate reads the URL and a banner
 * flag from the launching intent, builds a LorveraBrowser sized to the screen and makes it the
 * content view. The activity implements the browser callback interface and passes progress and
 * custom-view visibility calls on to that layout. Closing through the close area, or pressing back
 * with no history left, sets a result and finishes. The activity monitor is told about resume and
 * stop.
 */
package com.lorvera.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvera.android.constant.Constant;
import com.lorvera.android.logcontroller.LogController;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.lorvera.android.tools.AndroidAPILevelGetter;
import com.lorvera.android.tools.DipToPixel;
import com.lorvera.android.tools.ScreenSize;
import com.lorvera.android.util.ImageUtil;
import com.lorvera.android.view.LorveraBrowserCallback;
import com.lorvera.android.view.LorveraWebChromeClient;
import com.lorvera.android.view.LorveraWebViewClient;

import java.util.Random;

public class LorveraBrowserActivity extends LorveraSuperActivity implements LorveraBrowserCallback {

	/* Global configuration */
	private LorveraBrowser lorveraInAppBrowser;
	private String lorveraURL = "";
	private String[] directLoadList = Constant.directLoadList;
	private String[] newIntentLoadList = Constant.newIntentLoadList;
	private String[] androidHandleList = Constant.androidHandleList;
	private ScreenSize screenSize;

	// Set when the browser is closed through the close button.
	private boolean closeByNormalCase = false;
	/**
	 * Set only when onCreate requests portrait and returns early, so that onStop does not finish
	 * the activity during that pass.
	 */
	private boolean willProcessOrientation = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the banner is disabled the activity finishes at once, before any layout is built.
		if (!AndroidAPILevelGetter.enableLorveraBanner()) {
			LogController
					.debug("[LorveraBrowserActivity] onCreate(): Disable show lorvera browser on Android 3.x");
			this.finish();
			return;
		} else {
			// Returning here leaves lorveraInAppBrowser null, which is why every callback below
			// checks it before use.
			if (getResources().getConfiguration().orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				willProcessOrientation = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}

		Intent intent = getIntent();
		lorveraURL = intent.getStringExtra("lorvera_url_intent_key");
		boolean openByBanner = intent.getBooleanExtra(
				"lorvera_in_app_banner_key", false);

		// The banner flag defaults to false, so a missing extra leaves the monitor untouched.
		if (openByBanner) {
			LorveraActivityMonitor.getInstance(this).setBannerActive();
		}

		screenSize = new ScreenSize(this);
		lorveraInAppBrowser = new LorveraBrowser(this, this, lorveraURL,
				screenSize.getWidth(), screenSize.getHeight());
		setContentView(lorveraInAppBrowser);
	}

	@Override
	protected void onStop() {
		LogController
				.debug("[LorveraBrowserActivity] onStop(): !closeByNormalCase = ["
						+ !closeByNormalCase + "]");

		// Leaving the screen in any way other than the close button, for example pressing Home,
		// marks the banner passive and ends the activity. Skipped while the portrait request from
		// onCreate is pending.
		if (!closeByNormalCase && !willProcessOrientation) {
			LorveraActivityMonitor.getInstance(this).setBannerPassive();
			this.finish();
		}
		
		LorveraActivityMonitor.getInstance(this).activityOnStopped(this);

		super.onStop();
	}

	@Override
	public void startHideElementsByCustomView() {
		if (lorveraInAppBrowser != null) {
			lorveraInAppBrowser.setElementsVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void endHideElementsByCustomView() {
		if (lorveraInAppBrowser != null) {
			lorveraInAppBrowser.setElementsVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LorveraActivityMonitor.getInstance(this).activityOnResumed(this);
	}

	@Override
	public void closeButtonClicked() {
		closeByNormalCase = true;
		setResult(LorveraPopupActivity.LORVERA_POPUP_ACTIVITY_RESULT_CODE);
		this.finish();
	}

	@Override
	public void setCustomProgress(int progress) {
		if (lorveraInAppBrowser != null) {
			lorveraInAppBrowser.setCustomProgress(progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first goes to the browser, which may leave a custom view or go back in history. The
		// activity closes only when the browser reports there is nowhere left to go. A null
		// browser closes at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lorveraInAppBrowser != null) {
				if (lorveraInAppBrowser.backPressedAndNeedToClose()) {
					closeButtonClicked();
				} else {
					// Back was handled inside the browser
					return true;
				}
			} else {
				closeButtonClicked();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		LogController.debug("[LorveraBrowserActivity] onDestroy()");
		// Destroys the WebView before the activity's own teardown. destroyWebView clears the
		// reference, so a second call does nothing.
		if (lorveraInAppBrowser != null) {
			lorveraInAppBrowser.destroyWebView();
		}
		super.onDestroy();
	}

	/*
	 * Sub Classes
	 */
	private class LorveraBrowser extends RelativeLayout {

		private Context context;
		private LinearLayout backgroundLayout;
		private RelativeLayout webViewLayout;
		private RelativeLayout footerLayout;
		private RelativeLayout closeLayout;
		private ImageView closeBitmapImageView;
		private WebView webView;
		private CustomProgressBar customProgressBar;

		private int _width = 0;
		private int _height = 0;
		private String webViewLink = "";
		/**
		 * Height of the footer background bitmap, or 0 if that asset failed to load. It is also
		 * used as the side margin of the icon and close image.
		 */
		private int footerHeight;
		/**
		 * Height of the close bitmap, used as the height of the invisible close click area.
		 */
		private int closeBtnHeight;

		// Images
		private Bitmap footerBgBitmap;
		private Bitmap footerIconBitmap;
		private Bitmap footerCloseBitmap;

		private LorveraWebChromeClient lorveraWebChromeClient;
		private LorveraBrowserCallback inAppBrowserCallback;

		public LorveraBrowser(Context context) {
			super(context);
			init(context);
		}

		public LorveraBrowser(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public LorveraBrowser(Context context,
				LorveraBrowserCallback inAppBrowserCallback, String webViewLink,
				int width, int height) {
			super(context);
			this.webViewLink = webViewLink;
			this.inAppBrowserCallback = inAppBrowserCallback;
			_width = width;
			_height = height;

			// A negative width or height leaves the layout params unset.
			if (_width >= 0 && _height >= 0) {
				LayoutParams param = new LayoutParams(_width, _height);
				setLayoutParams(param);
			}
			init(context);
		}

		/**
		 * The steps run in order. The bitmaps must load before any layout reads their heights. The
		 * web view is added before the progress bar, so the bar is drawn on top of the page at the
		 * bottom of the web area.
		 */
		public void init(Context context) {
			this.context = context;
			
			setFocusableInTouchMode(true);
			setFocusable(true);

			backgroundLayout = new LinearLayout(context);
			backgroundLayout.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(backgroundLayout, backgroundLayoutParams);

			getFooterElements();
			splitLayout();
			setAdFooter();
			setAdFooterCloseLayout();
			setWebView();
			setProgressBar();
		}

		/**
		 * A bitmap that fails to load is left null. Every later step checks it, so the footer just
		 * goes without that image.
		 */
		private void getFooterElements() {
			footerBgBitmap = ImageUtil.getAssetBitmap(context,
					"lorvera_image_footer_background");
			footerIconBitmap = ImageUtil.getAssetBitmap(context,
					"lorvera_image_footer_icon");
			footerCloseBitmap = ImageUtil.getAssetBitmap(context,
					"lorvera_image_footer_close_button");

			if (footerBgBitmap != null) {
				footerHeight = footerBgBitmap.getHeight();
			}

			if (footerCloseBitmap != null) {
				closeBtnHeight = footerCloseBitmap.getHeight();
			}
		}

		private void splitLayout() {
			webViewLayout = new RelativeLayout(context);
			// Zero height with weight 1 lets the web area take all the vertical space the footer
			// does not use.
			LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
					_width, 0, 1);

			// Recomputed locally; with no background bitmap the footer row gets zero height.
			int footerHeight = 0;
			if (footerBgBitmap != null) {
				footerHeight = footerBgBitmap.getHeight();

			}
			footerLayout = new RelativeLayout(context);
			LinearLayout.LayoutParams footerLayoutParams = new LinearLayout.LayoutParams(
					_width, footerHeight);

			backgroundLayout.addView(webViewLayout, webViewLayoutParams);
			backgroundLayout.addView(footerLayout, footerLayoutParams);
		}

		private void setAdFooter() {
			if (footerBgBitmap != null) {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageBitmap(footerBgBitmap);
				RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				footerLayout.addView(imageView, imageViewLayoutParams);
			}

			if (footerIconBitmap != null) {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageBitmap(footerIconBitmap);
				RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// The icon is inset from the left by two pixels less than the footer height; for a
				// 40 px footer that is 38 px.
				imageViewLayoutParams.setMargins(footerHeight - 2, 0, 0, 0);

				footerLayout.addView(imageView, imageViewLayoutParams);
			}

			if (footerCloseBitmap != null) {
				closeBitmapImageView = new ImageView(context);
				closeBitmapImageView
						.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				closeBitmapImageView.setImageBitmap(footerCloseBitmap);
				RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
						footerCloseBitmap.getWidth(),
						footerCloseBitmap.getHeight());
				// Added to the root rather than the footer, so the close image can be taller than
				// the footer and still sit at the bottom-right.
				imageViewLayoutParams.setMargins(0, 0, footerHeight - 2, 0);

				imageViewLayoutParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageViewLayoutParams
						.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				addView(closeBitmapImageView, imageViewLayoutParams);
			}
		}

		/**
		 * Adds an invisible area three footer heights wide and one close-image high at the
		 * bottom-right, for example 120 px wide for a 40 px footer. It is added after the close
		 * image, so it lies on top and receives the taps.
		 */
		private void setAdFooterCloseLayout() {
			closeLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
					footerHeight * 3, closeBtnHeight);
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			closeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a callback (the one- and two-argument constructors) a tap does
					// nothing.
					if (inAppBrowserCallback != null) {
						inAppBrowserCallback.closeButtonClicked();
					}
				}
			});

			addView(closeLayout, closeLayoutParams);
		}

		private void setProgressBar() {
			customProgressBar = new CustomProgressBar(context);
			RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
					_width, DipToPixel.getRealPixel(context, 5));
			// The strip is 5 dp high and spans the given width, pinned to the bottom of the web
			// area.
			progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webViewLayout.addView(customProgressBar, progressBarLayoutParams);
		}

		@SuppressLint("SetJavaScriptEnabled")
		private void setWebView() {
			// Hides the view before destroying it, so it stops showing on screen during teardown.
			webView = new WebView(context) {
				@Override
				public void destroy() {
					this.setVisibility(View.GONE);
					super.destroy();
				}
			};
			// A fixed seed gives the WebView the same id on every run.
			Random generator = new Random(19890616);
			webView.setId(generator.nextInt());

			webView.getSettings().setPluginsEnabled(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);

			webView.setVerticalScrollbarOverlay(true);
			webView.setHorizontalScrollbarOverlay(true);
			webView.setWebViewClient(new LorveraWebViewClient(context));
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);

			webView.getSettings().setDomStorageEnabled(true);

			lorveraWebChromeClient = new LorveraWebChromeClient(webView);
			// The context must be a LorveraBrowserActivity; any other context fails this cast.
			lorveraWebChromeClient
					.setLorveraSuperActivity((LorveraBrowserActivity) context);
			webView.setWebChromeClient(lorveraWebChromeClient);

			webView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Taking focus on first touch lets text fields in the page receive keyboard
					// input. Returning false leaves the touch for the WebView to handle as usual.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (!v.isFocused()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});

			LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
					_width, LayoutParams.MATCH_PARENT);

			webViewLayout.addView(webView, webViewLayoutParams);
			webView.requestFocus();

			// A null URL leaves the page blank; an empty string is still passed to loadUrl.
			if (webViewLink != null) {
				webView.loadUrl(webViewLink);
			}
		}

		/**
		 * Returns true when the caller should close the browser. An open custom view is hidden
		 * first, then the history is walked back; only when neither applies, or the WebView is
		 * gone, does it return true.
		 */
		public boolean backPressedAndNeedToClose() {
			LogController
					.debug("[LorveraBrowserActivity.LorveraBrowser] backPressedAndNeedToClose()");

			if (webView != null) {
				if (lorveraWebChromeClient != null
						&& lorveraWebChromeClient.isInCustomView()) {
					lorveraWebChromeClient.onHideCustomView();
					return false;
				} else if (webView.canGoBack()) {
					webView.goBack();
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}

		public void destroyWebView() {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
		}

		/**
		 * Hides or shows the footer, close area and close image together while a custom view
		 * covers the screen. The web view and progress bar are left as they are.
		 */
		public void setElementsVisibility(int visibility) {
			if (footerLayout != null) {
				footerLayout.setVisibility(visibility);
			}
			if (closeLayout != null) {
				closeLayout.setVisibility(visibility);
			}
			if (closeBitmapImageView != null) {
				closeBitmapImageView.setVisibility(visibility);
			}
		}

		public void setCustomProgress(int progress) {
			if (customProgressBar != null) {
				customProgressBar.setProgress(progress);
			}
		}

	}

	/**
	 * Draws its own two-tone strip, a grey background with an orange-yellow fill whose width
	 * follows the progress. Each colour is split into top and bottom halves with their own
	 * gradients.
	 */
	private class CustomProgressBar extends LinearLayout {
		private int progress = 0;

		private int progressBarWidth;

		private GradientDrawable backgroundTopGradientDrawable;
		private GradientDrawable backgroundBottomGradientDrawable;
		private GradientDrawable progressBarTopGradientDrawable;
		private GradientDrawable progressBarBottomGradientDrawable;

		public CustomProgressBar(Context context) {
			super(context);
			// ViewGroups skip onDraw by default; this turns drawing back on so the strip appears.
			this.setWillNotDraw(false);
			setupBackgroundColor();
			setupProgressBarColor();
		}

		private void setupBackgroundColor() {

			int topColors[] = new int[] { 0xffeaeaea, 0xfff2f2f2 };
			backgroundTopGradientDrawable = new GradientDrawable(
					Orientation.TOP_BOTTOM, topColors);

			int bottomColors[] = new int[] { 0xffe7e7e7, 0xffebebeb };
			backgroundBottomGradientDrawable = new GradientDrawable(
					Orientation.TOP_BOTTOM, bottomColors);
		}

		private void setupProgressBarColor() {
			int topColors[] = new int[] { 0xffffe13b, 0xFFFFCC00 };
			progressBarTopGradientDrawable = new GradientDrawable(
					Orientation.TOP_BOTTOM, topColors);

			int bottomColors[] = new int[] { 0xffffa800, 0xffffb400 };
			progressBarBottomGradientDrawable = new GradientDrawable(
					Orientation.TOP_BOTTOM, bottomColors);
		}

		public void setProgress(int progress) {
			LogController
					.debug("[LorveraBrowserActivity.CustomProgressBar] setProgress( progress = ["
							+ progress + "] )");
			this.progress = progress;
			// Values from 1 to 99 show the strip and 100 or more hide it. Zero or negative values
			// keep the current visibility, and the redraw then paints only the background.
			if (this.progress > 0 && this.progress < 100) {
				this.setVisibility(View.VISIBLE);
			} else if (this.progress >= 100) {
				this.setVisibility(View.GONE);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			LogController
					.debug("[LorveraBrowserActivity.CustomProgressBar] onDraw( Canvas )");
			super.onDraw(canvas);
			drawBackground(canvas);
			if (progress > 0) {
				drawProgressBar(canvas);
			}
		}

		private void drawBackground(Canvas canvas) {
			// The background is painted as two halves; for a 5 px high strip, integer division
			// gives a top of rows 0 to 2 and a bottom of rows 2 to 5.
			backgroundTopGradientDrawable.setBounds(0, 0, this.getWidth(),
					this.getHeight() / 2);
			backgroundTopGradientDrawable.draw(canvas);

			backgroundBottomGradientDrawable.setBounds(0,
					this.getHeight() / 2, this.getWidth(), this.getHeight());
			backgroundBottomGradientDrawable.draw(canvas);
		}

		private void drawProgressBar(Canvas canvas) {
			// The fill width is the view width scaled by progress percent, for example 45 on a 600
			// px strip gives 270 px. Values above 100 would draw past the right edge, but
			// setProgress hides the strip then.
			progressBarWidth = (int) (this.getWidth() * ((float) progress / (float) 100));
			progressBarTopGradientDrawable.setBounds(0, 0, progressBarWidth,
					this.getHeight() / 2);
			progressBarTopGradientDrawable.draw(canvas);

			progressBarBottomGradientDrawable.setBounds(0,
					this.getHeight() / 2, progressBarWidth, this.getHeight());
			progressBarBottomGradientDrawable.draw(canvas);
		}
	}
}
