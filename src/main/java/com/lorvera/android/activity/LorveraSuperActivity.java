/*
 * Abstract base activity that measures the display once in onCreate and keeps it in screenSize, so
 * a subclass must call super.onCreate before reading that field and must supply both custom-view
 * hooks.
 */
package com.lorvera.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lorvera.android.tools.ScreenSize;

/**
 * Base of the SDK's screens. LorveraWebChromeClient calls the two hooks when a page enters and
 * leaves a full-screen custom view, so the screen can hide and show its own controls.
 */
public abstract class LorveraSuperActivity extends Activity {

	protected ScreenSize screenSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenSize = new ScreenSize(this);
	}

	public abstract void startHideElementsByCustomView();

	public abstract void endHideElementsByCustomView();
}
