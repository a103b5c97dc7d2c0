/*
 * Runs the first launch and the next one in a single test. The second splash is checked after the
 * close click, so it sees what that click left behind: IsFirstLoad cleared and one record with
 * record_type=6.
 */
package com.prilavex.appsmarttrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.RecordRepository;
import com.prilavex.uihelper.AppConfig;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void firstLaunchShowsGuideThenHomeAndLaterLaunchOpensAreaHome() throws Exception {
		Intent next = nextStarted(start(SplashActivity.class, null));
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		GuideActivity guide = start(GuideActivity.class, next);
		assertEquals(4, ((ViewGroup) guide.findViewById(R.id.viewGroup)).getChildCount());

		((ViewPager) guide.findViewById(R.id.guidePages)).setCurrentItem(3);
		click(guide, R.id.btn_close_guide);
		assertFalse(AppConfig.sharedInstance().IsFirstLoad);
		// Exactly one is required, so a close click that stored the record twice would fail this.
		assertEquals(1, RecordRepository.findRecordList("record_type=6").size());
		assertEquals(RootActivity.class.getName(), nextStarted(guide).getComponent().getClassName());

		Activity splash = start(SplashActivity.class, null);
		assertEquals(WinRootActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
