/*
 * Static helpers used across the app's screens. They build a two-colour gradient drawable and send
 * a code through GetACNeilsonCodeHandler on a thread of its own. They also cancel a notification,
 * store the member login in the "MetroShare" preferences, and convert date strings between the
 * server and display patterns. GetMimeType finds a picked file's MIME type. No helper keeps state;
 * each reads what it needs from the Context it is given.
 */
package com.raltavik.MetroShare;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utils {

	// Dates of news, posts and comments as the server sends them, and as the screens show them
	static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	static final String SHOWN_DATE_FORMAT = "dd/MM/yyyy HH:mm";

	/**
	 * The gradient runs from startColor at the top to endColor at the bottom, with a one-pixel
	 * stroke and the given corner radius in pixels.
	 */
	public static Drawable NewGradient(int startColor, int endColor, int strokeColor, float corners) {
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
		gradient.setStroke(1, strokeColor);
		gradient.setCornerRadius(corners);
		return gradient;
	}

	/**
	 * Reports a page code to the analytics server. Called from the UI thread, so the request runs
	 * on a thread of its own.
	 */
	public static void ac_neilson_code(final String code, final Context ctx) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// An UnsupportedEncodingException is printed and the report is dropped;
					// nothing is retried.
					new GetACNeilsonCodeHandler().GetACNeilsonCodeGetHandler(code, ctx);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void CancelNotification(Context ctx, int notifyId) {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notifyId);
	}

	/**
	 * Keeps the member login: the name, the password (RC4_Transformer_Self) and the archive days
	 * of the three channels. Empty strings log the member out.
	 */
	public static void writeLoginData(Context ctx, String user, String password, String days997, String days104, String days1044) {
		// All five values go into one editor and are written by a single synchronous commit.
		SharedPreferences.Editor editor = ctx.getSharedPreferences("MetroShare", Context.MODE_PRIVATE).edit();
		editor.putString("bqhsnir", user);
		editor.putString("jphumrsqf", password);
		editor.putString("997", days997);
		editor.putString("104", days104);
		editor.putString("1044", days1044);
		editor.commit();
	}

	/** A server date ("yyyy-MM-dd HH:mm:ss") as shown; any other text is shown as it is. */
	public static String dateStrConvertFrom(String serverDate) {
		return convert(serverDate, SERVER_DATE_FORMAT, SHOWN_DATE_FORMAT);
	}

	/** A date "yyyyMMdd" as shown in titles. */
	public static String dateStrConvertFrom2(String date) {
		return convert(date, "yyyyMMdd", "dd/MM/yyyy");
	}

	/**
	 * Used by both converters. A null input gives an empty string. Text that does not match the
	 * from pattern comes back unchanged; matching text is re-emitted day first, and with the
	 * display pattern the seconds are dropped.
	 */
	private static String convert(String date, String from, String to) {
		if (date == null) {
			return "";
		}
		try {
			SimpleDateFormat parser = new SimpleDateFormat(from);
			// Non-lenient, so an out-of-range field such as month 13 throws ParseException and the
			// input is returned as it is. A lenient parser would roll it over into the next year.
			parser.setLenient(false);
			return new SimpleDateFormat(to).format(parser.parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	public static Typeface getFontType(Context ctx) {
		return Typeface.DEFAULT_BOLD;
	}

	/** The "type/subtype" of a picked file: from the content provider, else from the extension. */
	public static String GetMimeType(Context ctx, Uri uri) {
		String type = ctx.getContentResolver().getType(uri);
		// When the provider gives no type, the extension taken from the Uri text decides,
		// lowercased before the lookup.
		if (type == null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		// When neither source knows the type, the generic binary type is returned, so callers
		// never receive null.
		return type == null ? "application/octet-stream" : type;
	}
}
