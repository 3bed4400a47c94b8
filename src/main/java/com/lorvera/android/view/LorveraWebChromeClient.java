/*
 * Tracks at most one custom view at a time. onShowCustomView lays it over the activity's decor
 * view and keeps it together with the page's callback, and onHideCustomView undoes each of those
 * steps. isInCustomView reports whether one is showing, and progress reaches the activity only
 * through the LorveraBrowserCallback cast.
 */
package com.lorvera.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorvera.android.activity.LorveraSuperActivity;

/**
 * Shows a page's custom view (e.g. full-screen HTML5 video) over the whole window, telling the
 * activity to hide its own controls meanwhile, and forwards load progress to an activity that is a
 * LorveraBrowserCallback. The activity may be set after construction, or not at all.
 */
public class LorveraWebChromeClient extends WebChromeClient {

	private WebView webView;
	private LorveraSuperActivity activity;
	private View customView;
	private CustomViewCallback customViewCallback;

	public LorveraWebChromeClient(WebView webView) {
		this.webView = webView;
	}

	public void setLorveraSuperActivity(LorveraSuperActivity activity) {
		this.activity = activity;
	}

	public boolean isInCustomView() {
		return customView != null;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Without an activity there is no window to show it in, so it is declined at once.
		if (customView != null || activity == null) {
			// The page is told at once that its view is gone, because a second custom view while
			// one is showing is never added.
			callback.onCustomViewHidden();
			return;
		}
		// Both are kept so onHideCustomView can remove this exact view and then notify the page
		// through its own callback.
		customView = view;
		customViewCallback = callback;
		((FrameLayout) activity.getWindow().getDecorView()).addView(view,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The web view is hidden rather than removed, so onHideCustomView only has to make it
		// visible again.
		webView.setVisibility(View.INVISIBLE);
		activity.startHideElementsByCustomView();
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}
		// The view may already have been detached from the decor view; removing it only while it
		// still has a parent avoids casting a null parent.
		if (customView.getParent() != null) {
			((ViewGroup) customView.getParent()).removeView(customView);
		}
		// Cleared before the callbacks run, so isInCustomView already reports false while they
		// execute.
		customView = null;
		webView.setVisibility(View.VISIBLE);
		customViewCallback.onCustomViewHidden();
		activity.endHideElementsByCustomView();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// instanceof is false for a null activity, so progress is dropped until an activity that
		// implements the callback is set.
		if (activity instanceof LorveraBrowserCallback) {
			((LorveraBrowserCallback) activity).setCustomProgress(newProgress);
		}
		super.onProgressChanged(view, newProgress);
	}
}
