/*
 * Robolectric test of a pushed message arriving while the main screen is open. pushAndView sends
 * the push receive broadcast, runs the service the receiver started by calling its onHandleIntent
 * on the test thread, and confirms the alert that follows. The test then checks that a MUSIC push
 * selects tab 1 and a LIVE push shows the live panel's mask.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A pushed message with the main screen open. */
@RunWith(RobolectricTestRunner.class)
public class MetroSharePushTest {

	@After
	public void close() throws Exception { MusicReplayTest.closeMainScreens(); }

	/** The push service's broadcast, passed on by MyC2dmReceiver and handled by MyIntentService; the alert it raises, agreed to. */
	static void pushAndView(String message, String type) {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast carries the app's package as its category, with the message and type as
		// extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", message).putExtra("type", type));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver must have started a service; its intent is passed straight to
		// onHandleIntent.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MyIntentService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertOpensTheTabOfTheTypeOrTheLivePanel() throws Exception {
		StandInServerProcess.ensureRunning();
		ActivityController<MetroShareActivity> screen = MusicReplayTest.mainScreen(new Intent()).windowFocusChanged(true);
		MetroShareActivity main = screen.get();
		TabsFragment tabs = (TabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.tabs_fragment);
		// The screen starts on tab 0, so the later switch is caused by the push.
		assertEquals(0, tabs.returnCurrentTab());

		pushAndView("新歌榜出爐", "MUSIC");
		assertEquals(1, tabs.returnCurrentTab());

		pushAndView("直播開始", "LIVE");
		// The alert took the window focus, so it is given back before the mask is checked.
		screen.windowFocusChanged(true); // the screen has the focus again once the alert has closed
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabs_fragment_mask).getVisibility());
	}
}
