/*
 * Drives the landing page under Robolectric with a paused main looper and native graphics. Each
 * section button is clicked on a fresh page, and the test waits for the MetroShareActivity launch
 * it causes, checking the tab number in "mode", the "comScoreStart" flag and that the page
 * finishes. The first section also checks the weather text and its link. The live and settings
 * buttons, and TestingActivity's copy of the five buttons, are checked the same way. The helper
 * started is the common waiting step: it advances time and redraws until the wanted intent
 * appears.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The section buttons (and TestingActivity's copy of them), the weather, on the landing page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LandingJobsTest {

	/**
	 * Runs once before any test of the class, so every page here loads from a server started by
	 * StandInServerProcess.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StandInServerProcess.ensureRunning();
	}

	/** Lets the clock run and the screen draw (the buttons' animations) until the page starts an activity of the app. */
	static Intent started(Activity a, Class<?> cls) throws InterruptedException {
		// The bitmap is only a drawing target. Drawing the decor view into it every round gives
		// draw-driven animations their frames, which offscreen views would otherwise not get.
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// This allows at most 150 rounds: 150 × 50 ms = 7.5 s of looper time and 150 × 20 ms = 3 s
		// of real sleep, before the AssertionError.
		for (int i = 0; i < 150; i++) {
			// Drains every intent queued so far. Launches of other classes are discarded, so an
			// earlier unrelated launch cannot hide the wanted one behind it.
			for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; )
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) return next;
			// The real sleep lets work on other threads progress, because the paused looper only
			// moves when idleFor is called.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			a.getWindow().getDecorView().draw(new Canvas(screen));
		}
		throw new AssertionError("no " + cls.getSimpleName() + " started");
	}

	/**
	 * setup() stops at resume and does not deliver window focus, so focus is sent explicitly. A
	 * new page is needed for every click because each click finishes the page.
	 */
	static LandingPageActivity landing() {
		ActivityController<LandingPageActivity> c = Robolectric.buildActivity(LandingPageActivity.class).setup();
		c.windowFocusChanged(true);
		return c.get();
	}

	@Test
	public void eachSectionOpensTheMainScreenOnItsTabAndTheWeatherShows() throws Exception {
		// Each pair is a button id and the "mode" value its launch must carry, 1 to 5 in button
		// order.
		int[][] sections = {{R.id.landing_page_news, 1}, {R.id.landing_page_music, 2}, {R.id.landing_page_life, 3},
				{R.id.landing_page_talent, 4}, {R.id.landing_page_replay, 5}};
		for (int[] s : sections) {
			LandingPageActivity page = landing();
			page.findViewById(s[0]).performClick();
			Intent main = started(page, MetroShareActivity.class);
			assertEquals(s[1], main.getIntExtra("mode", 0));
			assertTrue(main.getBooleanExtra("comScoreStart", false));
			assertTrue(page.isFinishing());
			// The weather is checked only once, on the news round. Its text comes from the
			// server's data, and the test expects both the temperature and the humidity in it.
			if (s[1] == 1) {
				String weather = ((TextView) page.findViewById(R.id.landing_page_tem)).getText().toString();
				assertTrue(weather, weather.contains("24°C") && weather.contains("78%"));
				page.findViewById(R.id.landing_page_tem_2).performClick();
				assertTrue(started(page, InAppWebView.class).getStringExtra("url").contains("weather"));
			}
		}
		// The live button must open the main screen with "live_slide" set, and settings must open
		// SettingsPage. A fresh page is built for each click because the previous one has
		// finished.
		LandingPageActivity page = landing();
		page.findViewById(R.id.landing_page_live_btn).performClick();
		assertTrue(started(page, MetroShareActivity.class).getBooleanExtra("live_slide", false));
		page = landing();
		page.findViewById(R.id.landing_page_set_btn).performClick();
		started(page, SettingsPage.class);
	}

	@Test
	public void theTestingCopyOpensTheSameTabs() throws Exception {
		int[][] sections = {{R.id.landing_page_news, 1}, {R.id.landing_page_music, 2}, {R.id.landing_page_life, 3},
				{R.id.landing_page_talent, 4}, {R.id.landing_page_replay, 5}};
		for (int[] s : sections) {
			// Unlike landing(), no window focus is given here, and only the "mode" extra is
			// checked.
			TestingActivity page = Robolectric.buildActivity(TestingActivity.class).setup().get();
			page.findViewById(s[0]).performClick();
			assertEquals(s[1], started(page, MetroShareActivity.class).getIntExtra("mode", 0));
		}
	}
}
