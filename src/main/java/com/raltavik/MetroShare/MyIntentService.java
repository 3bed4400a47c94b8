/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking registration
 * request does not hold up the main thread. A pushed message takes two paths: a broadcast that a
 * running screen can pick up at once, and a notification whose PendingIntent reopens
 * MetroShareActivity with the same mode and live flag.
 */
package com.raltavik.MetroShare;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Handles the C2DM broadcasts that MyC2dmReceiver passes on. REGISTRATION: the registration_id
 * goes to the server with the device's model, OS version and app version. RECEIVE: the pushed
 * "message" of the pushed "type" (NEWS, MUSIC, SHARE, TALENT, ARCHIVE or LIVE) is shown as a
 * notification that opens MetroShareActivity on that tab (LIVE: the player panel), and is
 * broadcast as Constants.PUSH_BROADCAST_NAME for a running MetroShareActivity.
 */
public class MyIntentService extends IntentService {

	public MyIntentService() {
		super("MyIntentService");
	}

	/**
	 * Retargets the received C2DM intent at this service while keeping its action and extras, so
	 * onHandleIntent sees what the receiver got.
	 */
	static void runIntentInService(Context context, Intent intent) {
		intent.setClassName(context, MyIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored.
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			handleRegistration(intent);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			handleMessage(intent.getStringExtra("message"), intent.getStringExtra("type"));
		}
	}

	private void handleRegistration(Intent intent) {
		String regID = intent.getStringExtra("registration_id");
		// With no id the registration failed, and the error extra is only logged.
		if (regID == null) {
			Log.i(getClass().getName(), "registration failed: " + intent.getStringExtra("error"));
			return;
		}
		GetDeviceInfoXMLHandler handler = new GetDeviceInfoXMLHandler();
		handler.setRegID(regID);
		handler.setDevModel(Build.MODEL);
		handler.setOSVersion(Build.VERSION.RELEASE);
		try {
			// getPackageInfo can throw for a missing package; that error and any failure of the
			// request are caught and logged.
			handler.setAppVer(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			handler.GetDeviceInfoPostHandler();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleMessage(String alert, String type) {
		// Modes 1 to 5 are the tab index plus one, in the order of Constants.RollingTextTab. Mode
		// 6 means no tab, which covers LIVE, an unknown type and a null type. For example, "MUSIC"
		// gives 2, and "LIVE" gives 6 with liveSlide true.
		int mode = 6;
		if ("NEWS".equals(type))
			mode = 1;
		if ("MUSIC".equals(type))
			mode = 2;
		if ("SHARE".equals(type))
			mode = 3;
		if ("TALENT".equals(type))
			mode = 4;
		if ("ARCHIVE".equals(type))
			mode = 5;
		boolean liveSlide = "LIVE".equals(type);

		// The broadcast always carries mode, even 6, while the notification intent below leaves it
		// out in that case.
		Intent commIntent = new Intent(Constants.PUSH_BROADCAST_NAME);
		commIntent.putExtra("mode", mode);
		commIntent.putExtra("live_slide", liveSlide);
		commIntent.putExtra("msg", alert);
		sendBroadcast(commIntent);

		Intent notificationIntent = new Intent(this, MetroShareActivity.class);
		if (mode != 6)
			notificationIntent.putExtra("mode", mode);
		if (liveSlide)
			notificationIntent.putExtra("live_slide", true);
		// NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP brings
		// back a running MetroShareActivity instead of stacking a new one.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 is reused for every push, and FLAG_CANCEL_CURRENT replaces the older
		// PendingIntent, so a tap opens the tab of the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.appicon_leftmusic)
				.setTicker(alert)
				.setWhen(System.currentTimeMillis())
				.setContentTitle("示範電台")
				.setContentText(alert)
				.setContentIntent(contentIntent)
				.build();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each new push replace the previous notification rather than add
		// another.
		mNotificationManager.notify(R.string.notification_text, notification);
	}
}
