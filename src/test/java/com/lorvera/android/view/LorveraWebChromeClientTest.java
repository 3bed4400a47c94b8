/*
 * Robolectric test of the chrome client inside LorveraBrowserActivity. It starts the browser with
 * a URL extra and finds the WebView by walking the view tree. It then calls onShowCustomView
 * directly and presses back twice through onKeyDown. The checks cover visibility, the custom
 * view's parent and the hide callback between presses, and only the second press may finish the
 * activity.
 */
package com.lorvera.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorvera.android.activity.LorveraBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorveraWebChromeClientTest {

	/** In the ad browser, a full-screen video hides the footer; back leaves the video first, then closes. */
	@Test
	public void backLeavesFullScreenVideoBeforeClosingTheBrowser() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LorveraBrowserActivity.class)
				.putExtra("lorvera_url_intent_key", "http://www.radio.example/");
		LorveraBrowserActivity browser = Robolectric.buildActivity(LorveraBrowserActivity.class, intent).setup().get();
		ViewGroup page = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// The page root's last child is taken as the view the video covers; the test depends on
		// that child order.
		View closeTarget = page.getChildAt(page.getChildCount() - 1);
		WebChromeClient chrome = shadowOf(findWebView(page)).getWebChromeClient();
		View video = new View(browser);
		// An array, so the lambda below can set it; the client's custom-view callback flips it
		// when the video ends.
		final boolean[] videoHidden = {false};

		chrome.onShowCustomView(video, () -> videoHidden[0] = true);
		assertEquals(View.INVISIBLE, closeTarget.getVisibility());

		// onKeyDown must return true, meaning the first back press was consumed by leaving the
		// video.
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(videoHidden[0]);
		// A null parent shows that the video view was removed from the layout, not just hidden.
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, closeTarget.getVisibility());
		assertFalse(browser.isFinishing());

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when none is under
	 * v.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}
}
