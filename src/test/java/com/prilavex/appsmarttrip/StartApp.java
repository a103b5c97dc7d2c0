/*
 * Drives the app's launch under Robolectric and writes the screen it reaches to standard output,
 * asserting nothing. launch builds the splash through its whole lifecycle, builds the activity
 * from the intent the splash started, lets queued work run, then print walks that window's views
 * depth-first.
 */
package com.prilavex.appsmarttrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in its host (README): launches SplashActivity against the seeded stand-in
 * server, follows it to the screen it opens and prints that screen's name and visible texts.
 * Run by name only: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {
	@Test
	public void launch() throws Exception {
		System.out.println("stand-in server at " + server.getBaseUrl());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// If the splash started nothing, next is null and the test fails with a
		// NullPointerException here.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(screen, next).setup().get();
		// Fifty rounds of idle and a 20 ms sleep give other threads about one second to post work,
		// which the main looper then runs.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("screen: " + screen.getSimpleName());
		print(a.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A view that is not visible ends the walk for its whole subtree, so children of a hidden
		// container never print.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
