/*
 * Robolectric tests of the main screen's header, tabs, in-app web page and push alert, run with a
 * paused main looper and shadows that keep the real tab host working. Helpers wait in real time
 * while idling the looper, read only views that are shown, and click a text by climbing to its
 * clickable ancestor. Screens are opened through MusicReplayTest.mainScreen so the @After hook
 * destroys them. Before each test, the static slide-panel flag is reset.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.vlc.LibVLC;

/** The header, the tabs, the in-app page and the push alert on the main screen, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class MainScreenTest {

	@BeforeClass
	public static void server() throws Exception {
		StandInServerProcess.ensureRunning();
	}

	@Before
	public void panelIn() {
		// A static flag, so a panel left open by an earlier test would otherwise still count as
		// open.
		MetroShareActivity.menuOut_1 = false;
	}

	@After
	public void close() throws Exception { MusicReplayTest.closeMainScreens(); }

	/** Lets real time pass (server, player), running the main looper meanwhile. */
	static void run(long ms) throws InterruptedException {
		// Always waits the full time, with no early exit. Under paused mode, idle runs only the
		// tasks already due.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	static List<View> shown(View root, Predicate<View> p) {
		List<View> out = new ArrayList<>();
		// Only views that are shown pass the combined predicate, so hidden tabs contribute
		// nothing.
		AppStart.collect(root, p.and(View::isShown), out);
		return out;
	}

	static String texts(View root) {
		StringBuilder b = new StringBuilder();
		// Texts are joined with '|', so contains checks cover every visible label at once.
		for (View v : shown(root, v -> v instanceof TextView)) b.append(((TextView) v).getText()).append('|');
		return b.toString();
	}

	static void click(View root, String text) {
		// get(0) throws when no visible text matches, which fails the test at once.
		View v = shown(root, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString())).get(0);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
	}

	static MetroShareActivity main(int mode) throws InterruptedException {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MetroShareActivity.class).putExtra("mode", mode);
		MetroShareActivity a = MusicReplayTest.mainScreen(i).get();
		// Three seconds of real time for the first server data to arrive and be shown.
		run(3000);
		return a;
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static boolean shows(ImageView v, int drawable) {
		// Drawables loaded from the same resource share one constant state, so reference equality
		// identifies the resource.
		return v.getDrawable().getConstantState() == v.getResources().getDrawable(drawable).getConstantState();
	}

	@Test
	public void headerShowsRollingTextIndexBarAndHandlesBackAndLogo() throws Exception {
		MetroShareActivity a = main(2);
		TextView rolling = a.findViewById(R.id.maintab_hs_indeses_news);
		assertTrue(rolling.isShown());
		assertEquals("本週勁爆本地榜冠軍：《晴天街角》", rolling.getText().toString());
		assertFalse(a.findViewById(R.id.maintab_hs_indeses_bar).isShown());
		rolling.performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(InAppWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.radio.example/music/top.html", web.getStringExtra("url"));

		// a sub-page: the back key pops it, the back button pops the next
		View tabContent = a.findViewById(R.id.tab_2);
		// First pass: the back key pops the sub-page. Second pass: the header's back button does.
		for (View pop : new View[] {null, a.findViewById(R.id.maintab_back)}) {
			click(tabContent, "勁爆外語榜");
			run(2000);
			assertTrue(texts(tabContent).contains("Northern Line"));
			assertTrue(a.findViewById(R.id.maintab_back).isShown());
			if (pop == null) key(a, KeyEvent.KEYCODE_BACK);
			else pop.performClick();
			run(500);
			assertTrue(texts(tabContent).contains("勁爆本地榜"));
			assertFalse(texts(tabContent).contains("Northern Line"));
		}

		// the replay tab has no rolling text: the index bar, a fall in red with the down arrow
		((TabWidget) a.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		run(2000);
		assertFalse(rolling.isShown());
		assertTrue(a.findViewById(R.id.maintab_hs_indeses_bar).isShown());
		assertEquals("23012.5", a.txt_HS_total.getText().toString());
		assertEquals("-112.3", a.txt_HS_change.getText().toString());
		assertEquals("-0.49%", a.txt_HS_percent.getText().toString());
		// A negative change uses the down colour and down arrows.
		assertEquals(Constants.hs_indecies_down_color, a.txt_HS_change.getCurrentTextColor());
		assertTrue(shows(a.icon_HS_change, R.drawable.hs_indeses_arrow_down) && !shows(a.icon_HS_change, R.drawable.hs_indeses_arrow_up));
		assertTrue(shows(a.icon_HS_percent, R.drawable.hs_indeses_arrow_down));
		// A positive update switches the colour and both arrows to up.
		a.updateHSIndeciesLabel(23100.0, 87.5, 0.38);
		assertEquals(Constants.hs_indecies_up_color, a.txt_HS_percent.getCurrentTextColor());
		assertTrue(shows(a.icon_HS_change, R.drawable.hs_indeses_arrow_up) && shows(a.icon_HS_percent, R.drawable.hs_indeses_arrow_up));

		// top screen: the back key asks first; "no" keeps the app, the logo goes to the landing page
		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("你是否關閉本程式?", shadowOf(ask).getMessage().toString());
		assertFalse(a.isFinishing());
		// The negative answer must leave the app running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		a.findViewById(R.id.maintab_logo).performClick();
		assertEquals(LandingPageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The logo opens the landing page and finishes this screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void eachTabShowsItsFirstScreenAndPingsAnalytics() throws Exception {
		// Log offset, so only lines written during this test are searched.
		int logAt = StandInServerProcess.log().length();
		MetroShareActivity a = main(1);
		TabWidget tabs = a.findViewById(android.R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		int[] places = {R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5};
		String[] firstRows = {"本地", "勁爆本地榜", "美食", "音樂廳", "精選重溫"};
		// Tabs are visited from last to first, and tab 0 gets only a 500 ms wait.
		for (int t = 4; t >= 0; t--) {
			tabs.getChildTabViewAt(t).performClick();
			run(t == 0 ? 500 : 2500);
			// Exactly one tab content area, the chosen one, is shown.
			for (int p = 0; p < 5; p++) assertEquals(p == t, a.findViewById(places[p]).isShown());
			assertTrue(firstRows[t], texts(a.findViewById(places[t])).contains(firstRows[t]));
		}
		run(1000);
		String log = StandInServerProcess.log().substring(logAt);
		// Each tab's analytics code must appear in the server log, followed by a space so that no
		// longer code also matches.
		for (String code : new String[] {"News", "Music", "mShareForum", "mShareTalent", "Archive"})
			assertTrue(code, log.contains("acnielsen code=" + code + " "));
	}

	@Test
	public void pushBroadcastAsksThenOpensItsTab() throws Exception {
		MetroShareActivity a = main(1);
		// The screen is given window focus before the push arrives.
		a.onWindowFocusChanged(true);
		// Mode 3 selects the third tab, which must be shown once the alert is confirmed.
		a.sendBroadcast(new Intent(Constants.PUSH_BROADCAST_NAME).putExtra("mode", 3).putExtra("msg", "生活新帖"));
		run(300);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("生活新帖", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(2000);
		assertTrue(a.findViewById(R.id.tab_3).isShown());
		// One child: the tab shows a single screen after the jump.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.tab_3)).getChildCount());
	}

	@Test
	public void closedScreenStopsPollingAndHearsNoPlayer() throws Exception {
		ActivityController<MetroShareActivity> screen = MusicReplayTest.mainScreen(new Intent());
		MetroShareActivity a = screen.get();
		run(500);
		// Destroyed before the player starts, so its later events have no live screen to reach.
		screen.pause().stop().destroy();
		LibVLC.getInstance().readMedia("http://www.radio.example/live/104.m3u8", true);
		run(300);
		LibVLC.getInstance().stop();
		// The navigation-bar poller must have ended with the screen.
		assertEquals(AsyncTask.Status.FINISHED, ((AsyncTask<?, ?, ?>) a.NavBarUpdate).getStatus());
		// Both buttons still show their idle images, so the player's start and stop changed
		// nothing on the destroyed screen.
		assertTrue(shows(a.player_play_btn, R.drawable.radio_btn_play) && shows(a.btnSlide, R.drawable.navigation_btn_live_off));
	}

	@Test
	public void webPageShowsProgressAndSurveyDoneCloses() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InAppWebView.class).putExtra("url", "http://www.radio.example/page.html");
		InAppWebView a = Robolectric.buildActivity(InAppWebView.class, i).setup().get();
		WebView w = a.findViewById(R.id.inapp_webview_contentView);
		ProgressBar bar = a.findViewById(R.id.progressBar1);
		assertEquals("http://www.radio.example/page.html", shadowOf(w).getLastLoadedUrl());
		shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
		assertTrue(bar.isShown());
		assertEquals(40, bar.getProgress());
		shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
		assertFalse(bar.isShown());
		// True: the next page is loaded into the same view instead of being handed on.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://www.radio.example/next.html"));
		assertEquals("http://www.radio.example/next.html", shadowOf(w).getLastLoadedUrl());
		assertFalse(a.isFinishing());
		// The survey-done scheme finishes the page.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "survey://done");
		assertTrue(a.isFinishing());
	}
}
