/*
 * Builds the scroll view by hand in a bare activity. It hands the view two plain views with panel
 * 1 selected and a callback that makes the first panel 60 px narrower than the view, then lets a
 * layout pass run. The test checks the sizes the callback asked for and the starting scroll
 * offset, and that a full-width drag leaves that offset unchanged.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's two panels: sized by the callback after the first layout, scrolled to the chosen panel, never by touch. */
@RunWith(RobolectricTestRunner.class)
public class CustomerHorizontalScrollViewTest {

	@Test
	public void panelsSizedByCallbackAndScrolledByCodeOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomerHorizontalScrollView scrollView = new CustomerHorizontalScrollView(activity, null);
		activity.setContentView(scrollView);
		View first = new View(activity), second = new View(activity);
		// An array, so the anonymous callback can record that the global-layout callback ran.
		final boolean[] laidOut = { false };
		scrollView.initViews(new View[] { first, second }, 1, new CustomerHorizontalScrollView.SizeCallback() {
			public void onGlobalLayout() {
				laidOut[0] = true;
			}

			public void getViewSize(int idx, int w, int h, int[] dims) {
				// dims is filled in place as width then height; for example, a 480 px wide view
				// gives panel 0 420 px and panel 1 480 px.
				dims[0] = idx == 0 ? w - 60 : w;
				dims[1] = h;
			}
		});
		// Sizing waits for the layout pass, so the main looper must be idled before any size is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		int w = scrollView.getWidth();
		assertTrue(laidOut[0] && w > 60);
		assertEquals(w - 60, first.getWidth());
		assertEquals(w, second.getWidth());
		assertEquals(View.VISIBLE, first.getVisibility());
		// Showing panel 1 means scrolling past panel 0 alone, so the offset equals that panel's
		// width, w - 60.
		assertEquals(w - 60, scrollView.getScrollX());

		long now = SystemClock.uptimeMillis();
		scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The drag spans w - 20 px; a view that followed touch would change its offset by about
		// that much.
		scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, w - 10, 10, 0));
		scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, w - 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The offset still matches the code-set position, so the touch sequence was ignored.
		assertEquals(w - 60, scrollView.getScrollX());
	}
}
