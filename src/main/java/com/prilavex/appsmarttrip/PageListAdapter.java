/*
 * Serves each stored view as its own page. instantiateItem attaches that very View to the pager
 * and returns it as the page key, and destroyItem detaches it again. The same View objects are
 * therefore reused rather than recreated.
 */
package com.prilavex.appsmarttrip;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages a list of views. The list is the caller's own: after changing it the caller calls
 * notifyDataSetChanged, and every page is then rebuilt.
 */
public class PageListAdapter extends PagerAdapter {
	private ArrayList<View> pages;

	public PageListAdapter(ArrayList<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A View can have only one parent, so addView would throw while the page is still attached
		// elsewhere. This happens when the pager asks for a page again before its earlier removal.
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
