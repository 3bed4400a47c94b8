/*
 * Converts density-independent pixels to whole pixels using the density of the context's
 * resources; adding 0.5 before truncating rounds positive values to the nearest pixel.
 */
package com.lorvera.android.tools;

import android.content.Context;

public class DipToPixel {
	/**
	 * For example, 5 dip at density 1.5 gives 8 px (rounded).
	 */
	public static int getRealPixel(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
