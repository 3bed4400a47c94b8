/*
 * Loads one of four fixed banner images from the app's assets, choosing a file whose name starts
 * with a pixel size derived from the screen density. getAssetBitmap asks key2FileName for the
 * asset path at the device density. If opening that file throws an IOException, it asks again at
 * the default density and tries once more. The result is null when neither attempt produces a
 * bitmap.
 */
package com.lorvera.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorvera.android.logcontroller.LogController;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
	
	/**
	 * Multiplied by the density to form the size prefix of asset names; density 1.0 gives the 320
	 * prefix.
	 */
	private static final int baselinePixel = 320; 
	/**
	 * Fallback density for the retry; it maps to the 480 prefix.
	 */
	private static final float defaultDensity = 1.5f;

	public static Bitmap getAssetBitmap(Context context, String key) {
		int count = 0;
		float density = context.getResources().getDisplayMetrics().density;
		
		Bitmap bitmap = null;
		boolean error = false;
		String fileName = key2FileName(key, density);
		
		if ( fileName == null )
			fileName = key2FileName(key, defaultDensity);
		
		// On failure, retry once with the default density.
		do {
			// count reaches 2 on the retry, so the loop condition allows at most two passes.
			count++;
			try {
				LogController.debug("[ImageUtil] getAssetBitmap(): fileName = [" + fileName + "]");
				LogController.debug("[ImageUtil] getAssetBitmap(): density = [" + density + "]");
				InputStream inputStream = context.getAssets().open(fileName);
				// decodeStream returns null for data it cannot decode; that null is returned as
				// is, with no retry.
				bitmap = BitmapFactory.decodeStream(inputStream);				
				inputStream.close();
			} catch (IOException e) {
				LogController.error("[ImageUtil] getAssetBitmap()", e);
				// The next and only retry opens the default-density file; a second IOException
				// ends the loop with bitmap still null.
				fileName = key2FileName(key, defaultDensity);
				error = true;
			}
		} while (error && count <= 1 );

		return bitmap;
	}

	/**
	 * For example, density 2.0 gives 2.0 * 320 = 640, so "lorvera_image_close_button" maps to
	 * "lorvera/640_lorvera_close_btn.png". Density 1.5 gives 480. Any other key yields null.
	 */
	private static String key2FileName(String key, float density) {
		String fileName = null;
		
		// The cast truncates: density 1.33 gives 425.6, so the prefix is 425.
		if (key.equals("lorvera_image_footer_background"))
			fileName = "lorvera/" + (int)( density * baselinePixel  ) + "_" + "lorvera_footer_bg" + ".png";
		else if (key.equals("lorvera_image_footer_icon"))
			fileName = "lorvera/" + (int)( density * baselinePixel  ) + "_" + "lorvera_footer_icon" + ".png";
		else if (key.equals("lorvera_image_close_button"))
			fileName = "lorvera/" + (int)( density * baselinePixel  ) + "_" + "lorvera_close_btn" + ".png";
		else if (key.equals("lorvera_image_footer_close_button"))
			fileName = "lorvera/" + (int)( density * baselinePixel  ) + "_" + "lorvera_footer_close_btn" + ".png";
		
		return fileName;
	}

}
