/*
 * The contract the chrome client uses to push load progress into the in-app browser screen.
 */
package com.lorvera.android.view;

/**
 * Implemented by the in-app browser: its close control and the page's load progress (0-100).
 */
public interface LorveraBrowserCallback {
	void closeButtonClicked();

	void setCustomProgress(int progress);
}
