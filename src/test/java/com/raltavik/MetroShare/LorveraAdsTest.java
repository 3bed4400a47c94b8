/*
 * Robolectric tests drive the ad library's banner, popup and in-app browser against a local server
 * process. The shadowed WebView never renders, so the tests feed its client callbacks by hand:
 * page finished, link taps and progress. Waiting is done by until, which lets real time pass for
 * the library's background threads while the main looper is pumped. The activity monitor singleton
 * is cleared before each test. The static lastPopupPage makes each popup() call wait for a newly
 * preloaded popup WebView rather than reuse the previous one.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.lorvera.android.tools.LorveraInfomationGetter;
import com.lorvera.android.view.LorveraInAppBanner;
import com.lorvera.android.view.LorveraPopupWebViewMaker;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.com.hotmob.HotmobBean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The ad library against the stand-in ad server (banner, popup, ad browser). */
@RunWith(RobolectricTestRunner.class)
public class LorveraAdsTest {

	@Before
	public void freshMonitor() throws Exception { // the monitor is a process-wide singleton
		// The banner and popup fetch from the server as soon as they are built, so it must be up
		// before any activity is created.
		StandInServerProcess.ensureRunning();
		// Clears the singleton's static field so no monitor state from an earlier test carries
		// over into this one.
		ReflectionHelpers.setStaticField(LorveraActivityMonitor.class, "lorveraActivityMonitor", null);
		LorveraActivityMonitor.setLorveraPopupPageState(false);
	}

	/** Lets real time pass for the library's threads while the main looper runs, until c holds. */
	static void until(BooleanSupplier c, long ms) throws InterruptedException {
		// Each pass advances the main looper 50 ms of virtual time, then sleeps 50 ms of real
		// time. With ms = 10000 that gives at most about 200 passes before the deadline ends the
		// loop.
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The condition is checked once more, so a timeout fails here rather than returning
		// silently.
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Depth-first, pre-order search that can return the root itself. The cast is unchecked, so a
	 * wrong T shows up as a ClassCastException at the caller.
	 */
	static <T extends View> T find(View v, Predicate<View> p) {
		if (p.test(v))
			return (T) v;
		// Leaf views skip the loop because the instanceof test fails before any child is read.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null)
				return f;
		}
		// Null when no view in the tree matches.
		return null;
	}

	static Intent started(Activity a, Class<?> cls) {
		// Consumes started intents in order until one names cls. Intents skipped on the way,
		// including those with no component, are lost to later calls.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/** A frame as the display draws it (view animations move on with the frame's time). */
	static void drawFrame(View v) {
		// The drawing time is stamped only when v is its own root. Drawing a child reuses whatever
		// time was last stamped.
		if (v.getRootView() == v)
			ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// A 1x1 bitmap is enough to run the draw pass, and with it any animation steps.
		v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
	}

	/** A tapped link in a page, as the renderer hands it to the page's client. */
	static void tapLink(WebView web, String link) {
		// The anchor hit-test result is set before the client is called, as the renderer would
		// report it for a tapped link.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	@Test
	public void landingBannerShowsTheAdAtWidthBySixReloadsAndATapOpensTheBrowser() throws Exception {
		LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
		LorveraInAppBanner banner = (LorveraInAppBanner) ((ViewGroup) landing.findViewById(R.id.landing_page_ads)).getChildAt(0);
		// The banner adds its WebView only after the ad answer has arrived from the server.
		until(() -> banner.getChildCount() > 0, 10000);
		drawFrame(banner); // the first draw starts the load
		WebView web = (WebView) banner.getChildAt(0);
		ShadowWebView page = shadowOf(web);
		// Waits for the ad markup that references the banner image.
		until(() -> page.getLastLoadData() != null && page.getLastLoadData().data.contains("banner1_600x100.png"), 5000);
		int w = landing.getResources().getDisplayMetrics().widthPixels;
		// Width is the full screen width and height is width / 6 in integer division, e.g. 1080 px
		// gives 180 px.
		assertEquals(w, banner.getLayoutParams().width);
		assertEquals(w / 6, banner.getLayoutParams().height);

		// Reference comparison: only a new load object, not the same markup read again, ends the
		// next wait.
		Object first = page.getLastLoadData();
		until(() -> page.getLastLoadData() != first && page.getLastLoadData().data.contains("https://ad-server.example/page/1.html"), 20000); // every 15 s

		// Calls the page's client directly, as a tap on the ad's link would.
		page.getWebViewClient().shouldOverrideUrlLoading(web, "https://ad-server.example/page/1.html");
		Intent browser = started(landing, LorveraBrowserActivity.class);
		assertEquals("https://ad-server.example/page/1.html", browser.getStringExtra("lorvera_url_intent_key"));
	}

	@Test
	public void noAdKeepsTheBannerHidden() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout ads = new LinearLayout(a);
		a.setContentView(ads);
		LorveraInAppBanner banner = new LorveraInAppBanner(a, new Handler(), 320, "MS-NO-SUCH-CODE", null);
		ads.addView(banner);
		// A non-null bean shows the answer was parsed, even though it named no ad.
		until(() -> ReflectionHelpers.getField(banner, "lorveraBean") != null, 10000); // the answer <ad id="0"/> arrived
		// Extra looper time lets any posted layout change run before the sizes are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, banner.getLayoutParams().width);
		assertEquals(0, banner.getLayoutParams().height);
		assertEquals(0, banner.getChildCount());
	}

	/** The popup the monitor starts once its preloaded page has finished (the renderer's part is done here). */
	static WebView lastPopupPage;

	/**
	 * Waits for a popup WebView other than the one handed out last that has begun loading. It then
	 * finishes the page by hand, expects the monitor to start the popup activity with the popup
	 * code, and builds that activity from the started intent.
	 */
	static ActivityController<LorveraPopupActivity> popup(Activity host) throws Exception {
		until(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != lastPopupPage
				&& shadowOf(LorveraPopupWebViewMaker.lorveraPopupWebView).getLastLoadedUrl() != null, 10000);
		assertEquals("https://ad-server.example/page/popup.html", shadowOf(LorveraPopupWebViewMaker.lorveraPopupWebView).getLastLoadedUrl());
		WebView w = LorveraPopupWebViewMaker.lorveraPopupWebView;
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
		Intent i = started(host, LorveraPopupActivity.class);
		assertEquals(Constants.POPUP_CODE, i.getStringExtra("lorvera_popup_ad_code_key"));
		// Remembered so the next call waits for the next preload rather than reusing this page.
		lastPopupPage = LorveraPopupWebViewMaker.lorveraPopupWebView;
		return Robolectric.buildActivity(LorveraPopupActivity.class, i).setup();
	}

	static void closed(ActivityController<LorveraPopupActivity> p) {
		// At most 10 frames, each followed by 50 ms of looper time (500 ms in all), which covers
		// the 200 ms animation.
		for (int i = 0; i < 10 && !p.get().isFinishing(); i++) { // the 200 ms close animation runs as frames are drawn
			drawFrame(p.get().getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(p.get().isFinishing());
		// Completes the lifecycle so the next popup starts from a destroyed activity.
		p.pause().stop().destroy();
	}

	@Test
	public void popupAtStartAndOnReturnClosesByImageBackAndTheBrowsersResult() throws Exception {
		ActivityController<LandingPageActivity> landing = Robolectric.buildActivity(LandingPageActivity.class).setup();
		ActivityController<LorveraPopupActivity> p = popup(landing.get());
		// The close image is the first ImageView in the window with a click listener.
		ImageView close = find(p.get().getWindow().getDecorView(), v -> v instanceof ImageView && v.hasOnClickListeners());
		// A non-zero width shows the image was laid out, not just added.
		assertTrue(close.getWidth() > 0);
		close.performClick();
		closed(p);

		landing.pause().stop().restart().resume(); // back from the background
		p = popup(landing.get());
		// The back key is the second way to close the popup.
		p.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		closed(p);

		landing.pause().stop().restart().resume();
		p = popup(landing.get());
		// The third close: a link tapped in the popup opens the browser for a result, and the
		// browser's result closes the popup.
		WebView web = find(p.get().getWindow().getDecorView(), v -> v instanceof WebView);
		String link = "https://ad-server.example/page/2.html";
		tapLink(web, link);
		ShadowActivity.IntentForResult asked = shadowOf(p.get()).getNextStartedActivityForResult();
		assertEquals(link, asked.intent.getStringExtra("lorvera_url_intent_key"));
		LorveraBrowserActivity browser = Robolectric.buildActivity(LorveraBrowserActivity.class, asked.intent).setup().get();
		// The browser has no history here, so back finishes it and sets its result code.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // no page to go back to: closes
		// That result code is handed back to the popup under the request code it asked with.
		shadowOf(p.get()).callOnActivityResult(asked.requestCode, shadowOf(browser).getResultCode(), null);
		closed(p);
	}

	/** The popup as a splash (first-time mode, its own fetch): it waits under its browser for the close, then finishes. */
	@Test
	public void splashPopupWaitsUnderItsBrowserAndFinishesOnClose() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Preloads the popup page outside the monitor, so the popup activity finds it ready.
		LorveraPopupWebViewMaker.makePopupWebview(host, Constants.POPUP_CODE, new HotmobBean(), 320, 460, null); // as the monitor preloads it
		ActivityController<LorveraPopupActivity> p = Robolectric.buildActivity(LorveraPopupActivity.class,
				new Intent().putExtra("lorvera_popup_ad_code_key", Constants.POPUP_CODE)).setup();
		WebView web = LorveraPopupWebViewMaker.lorveraPopupWebView;
		until(() -> "https://ad-server.example/page/popup.html".equals(shadowOf(web).getLastLoadedUrl()), 10000);
		tapLink(web, "https://ad-server.example/page/2.html");
		// The tapped link must have started the browser for a result.
		int browser = shadowOf(p.get()).getNextStartedActivityForResult().requestCode;
		p.pause().stop();
		// Stopped under the browser but not finishing: the popup is still waiting for the
		// browser's result.
		assertFalse(p.get().isFinishing());
		// The same result code the browser test expects the browser to set when it closes.
		shadowOf(p.get()).callOnActivityResult(browser, 65874, null); // the browser's close
		p.restart().resume();
		closed(p); // with no direction class named in the manifest
	}

	/** A wide screen, no ad-code meta-data in the manifest and no 640 code: the 320 code. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void wideScreenWithout640CodeTakesThe320Code() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The passed 320 code comes back because no other code is configured.
		assertEquals(Constants.POPUP_CODE, new LorveraInfomationGetter(a).getAdCode(a, Constants.POPUP_CODE, null));
	}

	@Test
	public void browserShowsProgressConfirmsTelHandsOtherLinksOnGoesBackAndCloses() throws Exception {
		String url = "https://ad-server.example/page/1.html";
		ActivityController<LorveraBrowserActivity> c = Robolectric.buildActivity(LorveraBrowserActivity.class,
				new Intent().putExtra("lorvera_url_intent_key", url)).setup();
		LorveraBrowserActivity b = c.get();
		View content = b.findViewById(android.R.id.content);
		WebView web = find(content, v -> v instanceof WebView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The progress bar is matched by its simple class name, since its class is not imported
		// here.
		View progress = find(content, v -> v.getClass().getSimpleName().equals("CustomProgressBar"));
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// True means the page does not load the tel link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:21234567"));
		assertNull(shadowOf(b).getNextStartedActivity()); // not before the user agrees
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Confirm to open Dial Box?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:21234567", shadowOf(b).getNextStartedActivity().getDataString());
		// Mail links start their activity at once, with no confirmation dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@b.example"));
		assertEquals("mailto:a@b.example", shadowOf(b).getNextStartedActivity().getDataString());

		// Two history entries let back go back a page instead of finishing.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory("https://ad-server.example/page/2.html");
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(b.isFinishing());
		ViewGroup page = (ViewGroup) ((ViewGroup) content).getChildAt(0);
		// The close target is the last child of the page layout.
		page.getChildAt(page.getChildCount() - 1).performClick(); // the close target over the footer's close image
		assertTrue(b.isFinishing());
		// The same result code the popup test feeds back to the popup.
		assertEquals(65874, shadowOf(b).getResultCode());
	}
}
