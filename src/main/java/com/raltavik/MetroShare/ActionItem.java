/*
 * An immutable value holder. The fields are package-private and final, so code in the same package
 * reads the id and the icon directly, while only the title has a getter.
 */
package com.raltavik.MetroShare;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction pop-up menu: its id, title and (optional) icon.
 */
public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}
}
