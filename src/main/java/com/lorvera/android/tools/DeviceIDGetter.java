/*
 * Reads the device's ANDROID_ID from the secure settings through the context's content resolver,
 * and substitutes a fixed marker when the setting is absent.
 */
package com.lorvera.android.tools;

import android.content.Context;
import android.provider.Settings;

public class DeviceIDGetter {
	/**
	 * The ANDROID_ID (hex, so URL-safe; it goes unencoded into the ad request), or "unknown" when
	 * the device has none.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}
}
