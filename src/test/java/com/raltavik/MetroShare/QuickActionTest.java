/*
 * Builds a QuickAction over a bare activity with three action items and shows it under a button.
 * The test then taps the third view in the popup's tracks container and checks that the click
 * listener gets both the position and the item's own id. It also checks that the popup closed and
 * that the dismiss listener ran.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The post lists' filter menu: a tap reports the item's position and action id, then closes the menu. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

	@Test
	public void tapReportsPositionAndIdThenDismisses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Button anchor = new Button(activity);
		activity.setContentView(anchor);
		// Arrays let the anonymous listeners write results back, since they can only capture
		// effectively final locals; -1 and false mark callbacks that have not run.
		final int[] got = { -1, -1 };
		final boolean[] dismissed = { false };
		QuickAction quickAction = new QuickAction(activity, 1);
		quickAction.addActionItem(new ActionItem(0, "全部", null));
		quickAction.addActionItem(new ActionItem(5, "A", null));
		quickAction.addActionItem(new ActionItem(9, "B", null));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				got[0] = pos;
				got[1] = actionId;
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			public void onDismiss() {
				dismissed[0] = true;
			}
		});
		quickAction.show(anchor);

		// The popup is found as the latest PopupWindow shown in the application.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		ViewGroup tracks = (ViewGroup) window.getContentView().findViewById(R.id.tracks);
		// Each ActionItem adds one child view to tracks, in the order it was added.
		assertEquals(3, tracks.getChildCount());
		tracks.getChildAt(2).performClick();
		assertEquals(2, got[0]);
		// Position 2 and id 9 differ, so the listener is shown to get the item's id and not its
		// index.
		assertEquals(9, got[1]);
		assertFalse(window.isShowing());
		assertTrue(dismissed[0]);
	}
}
