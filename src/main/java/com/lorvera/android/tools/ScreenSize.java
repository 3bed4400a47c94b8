/*
 * Takes the display's pixel width and height once, at construction, from the activity's resources
 * or from the system resources when given null. The getters return that snapshot and never measure
 * again, so a later rotation is not reflected.
 */
package com.lorvera.android.tools;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Display size in pixels. Safe off the UI thread; a null activity gives the system's metrics.
 */
public class ScreenSize {
	private int width;
	private int height;

	public ScreenSize(Activity activity) {
		DisplayMetrics metrics = (activity == null ? Resources.getSystem() : activity.getResources()).getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
