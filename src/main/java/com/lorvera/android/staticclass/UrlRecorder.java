/*
 * One static field is shared by every caller in the process; the setter is synchronized on the
 * class, and each write replaces the previous url.
 */
package com.lorvera.android.staticclass;

/**
 * Keeps the last page an SDK web view finished loading (data: pages are not recorded).
 */
public class UrlRecorder {
	private static String loadedUrl;

	public static synchronized void setLoadedUrl(String url) {
		loadedUrl = url;
	}
}
