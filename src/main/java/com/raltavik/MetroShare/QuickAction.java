/*
 * Builds a drop-down popup menu from inflated layouts. The constructor inflates the row or column
 * layout and sets up the PopupWindow. Each addActionItem call inflates a matching item view into
 * the tracks container and wires its click, and show anchors the window under a view. Items and
 * their views are appended in the same order, so a click's position is also that item's index for
 * getActionItem. Both listeners are read only when an event fires, so they may be set before or
 * after items are added.
 */
package com.raltavik.MetroShare;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up menu shown under an anchor view. Items are laid out in a row (HORIZONTAL) or a column
 * (VERTICAL); a tap reports the item's position (the order it was added in) and its action id,
 * then closes the menu.
 */
public class QuickAction {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final Context context;
	/**
	 * Any value other than HORIZONTAL picks the vertical layouts, here and in addActionItem alike.
	 */
	private final int orientation;
	private final PopupWindow window;
	private final ViewGroup tracks;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
		View root = LayoutInflater.from(context).inflate(
				orientation == HORIZONTAL ? R.layout.popup_horizontal : R.layout.popup_vertical, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		// The last argument makes the window focusable, so it takes key input such as back. With a
		// background set and outside touches on, a touch outside the window dismisses it.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xEE333333));
		window.setOutsideTouchable(true);
		// Every dismissal, by an item tap or an outside touch, goes to whichever listener is set
		// at that moment, if any.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (dismissListener != null)
					dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(ActionItem action) {
		// Read before the add, so the first item gets position 0 and the second 1, matching its
		// index in items.
		final int pos = items.size();
		final int actionId = action.actionId;
		items.add(action);
		View item = LayoutInflater.from(context).inflate(
				orientation == HORIZONTAL ? R.layout.action_item_horizontal : R.layout.action_item_vertical, tracks, false);
		ImageView img = (ImageView) item.findViewById(R.id.iv_icon);
		TextView text = (TextView) item.findViewById(R.id.tv_title);
		if (action.icon != null)
			img.setImageDrawable(action.icon);
		else
			img.setVisibility(View.GONE);
		text.setText(action.title);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				// Dismissed after the item listener returns, so the item listener always runs
				// before the dismiss listener.
				window.dismiss();
			}
		});
		tracks.addView(item);
	}

	public ActionItem getActionItem(int index) {
		return items.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
