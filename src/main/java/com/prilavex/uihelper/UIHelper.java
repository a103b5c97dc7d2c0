/*
 * Reads the default display's metrics through the activity's window manager on every call. Nothing
 * is cached, so a rotation shows in the next result.
 */
package com.prilavex.uihelper;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen measures of an activity's display.
 */
public class UIHelper {
	private Activity activity;

	public UIHelper(Activity activity) {
		this.activity = activity;
	}

	/** The display width in pixels. */
	public int GetScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
