/*
 * Runs the browser step of an OAuth login with Signpost inside a dialog that holds a WebView.
 * prepareAndShow fetches a request token in the background and loads the returned authorization
 * URL, and the dialog appears once the first page finishes loading. When the WebView reaches a URL
 * starting with CALL_BACK_URL, its oauth_token and oauth_verifier are read and the verifier is
 * exchanged for an access token. That token lands in the shared consumer and is passed to
 * ResultCallBack. A denied parameter or any callback URL closes the dialog.
 */
package com.raltavik.MetroShare;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class OAuthHelper extends Dialog {
	private final String CALL_BACK_URL;
	/**
	 * Set by the first callback URL that carries both token and verifier. A callback seen both
	 * through shouldOverrideUrlLoading and through a real page load therefore starts only one
	 * access-token exchange.
	 */
	private final AtomicBoolean haveResult = new AtomicBoolean(false);
	private final CommonsHttpOAuthConsumer mCommonsHttpOAuthConsumer;
	private final OAuthProvider mDefaultOAuthProvider;
	private final Handler mHandler;
	/**
	 * Margins in dp, as {width, height}, subtracted from the display size in onCreate. The
	 * landscape width margin is smaller than the portrait one.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	private final ProgressDialog pdLoading;

	private ResultCallBack mResultCallBack = null;
	private final WebView mWebView;

	public OAuthHelper(Context context,
			CommonsHttpOAuthConsumer commonsHttpOAuthConsumer,
			OAuthProvider mDefaultOAuthProvider, String callBackUrl) {
		super(context);

		pdLoading = new ProgressDialog(context);
		pdLoading.setMessage(context.getText(R.string.loading));

		this.mCommonsHttpOAuthConsumer = commonsHttpOAuthConsumer;
		this.mDefaultOAuthProvider = mDefaultOAuthProvider;
		CALL_BACK_URL = callBackUrl;

		mWebView = new WebView(context);

		// Created here, so every post below runs on the thread that builds the dialog. That thread
		// needs a Looper, normally the UI thread.
		mHandler = new Handler();

		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();

		// Clears stored web cookies, so the authorization page starts without a session left from
		// an earlier login.
		cookieManager.removeAllCookie();

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		mWebView.setWebViewClient(new WebViewClient() {
			// The dialog is shown only after the first page has finished loading, not while it is
			// still empty, and never for the callback URL, which closes it.
			boolean firstShown = true;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.setWebViewClient(this);
				// Returning true for the callback URL keeps the WebView from loading it.
				// onPageFinished is called directly so the callback is still handled without that
				// load.
				boolean result = url.startsWith(CALL_BACK_URL);
				onPageFinished(view, url);
				return result;
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				// A denied query parameter closes the dialog whatever its value, as soon as it
				// appears at least once.
				if (Uri.parse(url).getQueryParameters("denied").size() > 0) {
					cancel();
				}

				if (url.startsWith(CALL_BACK_URL)) {
					Uri uri = Uri.parse(url);
					final String token = uri.getQueryParameter("oauth_token");
					final String verifier = uri
							.getQueryParameter("oauth_verifier");
					if (token != null && verifier != null && !haveResult.get()) {
						haveResult.set(true);
						// The access-token exchange is network I/O and runs off the UI thread.
						// onResult is posted back through mHandler, while onError is called on
						// this worker thread. Call setResultCallBack before prepareAndShow,
						// because these calls use mResultCallBack without a null check.
						new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									mDefaultOAuthProvider
											.retrieveAccessToken(
													mCommonsHttpOAuthConsumer,
													verifier);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mResultCallBack
													.onResult(
															mCommonsHttpOAuthConsumer
																	.getToken(),
															mCommonsHttpOAuthConsumer
																	.getTokenSecret());
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									mResultCallBack.onError();
								}
							}
						}.start();
						cancel();
					}
					// Any callback URL closes the dialog, even when token or verifier is missing
					// or an exchange has already started.
					cancel();
				}

				if (firstShown && !url.startsWith(CALL_BACK_URL)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							show();
						}
					});
					firstShown = false;
				}

				// Every finished page dismisses the loading dialog shown by prepareAndShow.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pdLoading.dismiss();
					}
				});
				super.onPageFinished(view, url);
			}
		});
	}

	public void setResultCallBack(ResultCallBack callBack) {
		mResultCallBack = callBack;
	}

	@Override
	public void show() {
		if (mResultCallBack != null) {
			mResultCallBack.onShow();
		}
		super.show();
	}

	/**
	 * Retrieves the request token in the background and loads the returned authorization URL. The
	 * dialog itself appears later, from onPageFinished. On any OAuth exception the result is null,
	 * nothing is loaded, the progress dialog is dismissed and onError is called (on the UI thread).
	 */
	public void prepareAndShow() {
		new AsyncTask<Object, Object, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pdLoading.show();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (result != null) {
					mWebView.loadUrl(result);
				} else {
					pdLoading.dismiss();
					mResultCallBack.onError();
				}
			}

			@Override
			protected String doInBackground(Object... params) {
				try {
					// Signpost stores the request token in the consumer and returns the
					// authorization URL that onPostExecute loads.
					return mDefaultOAuthProvider.retrieveRequestToken(
							mCommonsHttpOAuthConsumer, CALL_BACK_URL);
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute(new Object[] { null });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before any content is added, so it precedes
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Example: density 2.0 in portrait gives margins of (int)(40*2+0.5)=80 and
		// (int)(60*2+0.5)=120 px, so a 720x1280 display yields a 640x1160 web view.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE
				: DIMENSIONS_DIFF_PORTRAIT;
		addContentView(mWebView, new LinearLayout.LayoutParams(
				display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
				display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}

	/**
	 * onShow runs from show() just before the dialog appears. onResult receives the access token
	 * and secret on the handler's thread. onError may come from the exchange thread or from
	 * prepareAndShow on the UI thread.
	 */
	public interface ResultCallBack {
		void onResult(String token, String tokenSecret);

		void onError();

		void onShow();
	}
}
