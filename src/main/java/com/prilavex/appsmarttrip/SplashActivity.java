/*
 * Chooses the first screen from AppConfig's first-load flag, starts it and finishes at once in
 * onCreate. The splash is therefore left out of the back stack, and Back never returns to it.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;

/**
 * Launcher: shows the start image, then opens the guide on the first run and the area home after.
 */
public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Class<?> next = AppConfig.sharedInstance().isFirstLoad() ? GuideActivity.class : WinRootActivity.class;
		startActivity(new Intent(this, next));
		finish();
	}
}
