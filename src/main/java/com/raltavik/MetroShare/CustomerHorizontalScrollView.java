/*
 * Panel sizes depend on this view's own measured size, which exists only after layout. initViews
 * therefore defers sizing to a one-shot global layout listener, and a SizeCallback decides each
 * panel's size from that measurement. Scrolling is left entirely to code calling scrollTo.
 */
package com.raltavik.MetroShare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Holds panels side by side in one horizontal LinearLayout. Only the code scrolls it: touches go
 * to the panels, never to the scroll view itself.
 */
public class CustomerHorizontalScrollView extends HorizontalScrollView {

	public CustomerHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Adds the panels, hidden until the first layout gives this view its size. Then each panel i
	 * gets the width and height that sizeCallback.getViewSize(i, w, h, dims) puts in dims, and the
	 * view scrolls to the left edge of panel scrollToViewIdx.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		LinearLayout parent = new LinearLayout(getContext());
		parent.setOrientation(LinearLayout.HORIZONTAL);
		addView(parent);
		for (View child : children) {
			// Invisible until sized, so the panels never appear at their default size for a frame.
			child.setVisibility(View.INVISIBLE);
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removed first so that sizing and the initial scroll happen only on the first
				// layout.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallback.onGlobalLayout();
				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				// One dims array is reused for every panel, so a callback that skips writing keeps
				// the previous panel's values.
				int[] dims = new int[2];
				int scrollToViewPos = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, w, h, dims);
					children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
					children[i].setVisibility(View.VISIBLE);
					// Sums the widths of the panels before the target; for example, widths 100 and
					// 300 with scrollToViewIdx 1 give 100.
					if (i < scrollToViewIdx)
						scrollToViewPos += dims[0];
				}
				final int pos = scrollToViewPos;
				// Posted so the scroll runs after the new layout params are applied; scrolling
				// right away would clamp to the old, smaller content width.
				post(new Runnable() {
					public void run() {
						scrollTo(pos, 0);
					}
				});
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false here and from onInterceptTouchEvent leaves every gesture to the panels,
		// so a swipe never scrolls this view.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}
}
