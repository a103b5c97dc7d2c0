/*
 * These are the callbacks PageTopBar invokes, one for each bar button.
 */
package com.prilavex.uihelper;

public interface PageTopBarClickListener {
	public void topBarLeftButtonClicked();
	public void topBarRightButtonClicked();
	public void topBarHomeButtonClicked();
}
