/*
 * Runs the C2DM path under Robolectric. c2dm sends an ordered broadcast, idles the main looper so
 * MyC2dmReceiver can start MyIntentService, then builds that service and calls onHandleIntent
 * itself on the started intent. lastBroadcast and notificationTap then read back what the service
 * left behind: the app's newest broadcast and the intent that the notification's tap would open.
 * The registration test reads the log of the server run by StandInServerProcess, so that server
 * has to be running before the broadcast is sent.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C2DM broadcasts reach MyIntentService through MyC2dmReceiver; a pushed message is notified and broadcast with its tab. */
@RunWith(RobolectricTestRunner.class)
public class MyIntentServiceTest {

	private void c2dm(Application app, Intent intent) {
		// The app's package is added as the intent's category, as C2DM broadcasts address the app
		// that way.
		intent.addCategory(app.getPackageName());
		app.sendOrderedBroadcast(intent, null);
		// Idling the main looper delivers the ordered broadcast, so the receiver has run and
		// started the service before the next started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
		// onCreate runs first through create(), and onHandleIntent is called on the test thread,
		// so all of the service's work is done before c2dm returns.
		Robolectric.buildService(MyIntentService.class, started).create().get().onHandleIntent(started);
	}

	private void push(Application app, String message, String type) {
		c2dm(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("type", type));
	}

	private Intent lastBroadcast(Application app) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The service's broadcast is taken to be the app's newest one, so this fails if anything
		// else is broadcast after it.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Constants.PUSH_BROADCAST_NAME, last.getAction());
		return last;
	}

	private Intent notificationTap(Application app) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push posts under the same id, R.string.notification_text, so this lookup always
		// returns the newest notification.
		Notification n = shadowOf(nm).getNotification(R.string.notification_text);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MetroShareActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	/** The registration id reaches the server with the device's model, OS and app version. */
	@Test
	public void registrationSendsTheIdToTheServer() throws Exception {
		StandInServerProcess.ensureRunning();
		// The nanoTime suffix makes the id new on every run, so an entry left in the log by an
		// earlier run cannot satisfy the check.
		String id = "APA91-" + System.nanoTime();
		c2dm(RuntimeEnvironment.getApplication(),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
		assertTrue(StandInServerProcess.log().contains("device regid=" + id + " model=" + android.os.Build.MODEL));
	}

	@Test
	public void pushOpensTheTabOfItsTypeOrTheLivePanel() {
		Application app = RuntimeEnvironment.getApplication();

		push(app, "新歌榜", "MUSIC");
		Intent sent = lastBroadcast(app);
		assertEquals(2, sent.getIntExtra("mode", 0));
		assertEquals("新歌榜", sent.getStringExtra("msg"));
		assertFalse(sent.getBooleanExtra("live_slide", true));
		assertEquals(2, notificationTap(app).getIntExtra("mode", 0));

		push(app, "直播", "LIVE");
		sent = lastBroadcast(app);
		// The LIVE type broadcasts mode 6 with live_slide true, but its notification opens the
		// activity with live_slide alone and no mode.
		assertEquals(6, sent.getIntExtra("mode", 0));
		assertTrue(sent.getBooleanExtra("live_slide", false));
		Intent open = notificationTap(app);
		assertTrue(open.getBooleanExtra("live_slide", false));
		assertFalse(open.hasExtra("mode"));
	}
}
