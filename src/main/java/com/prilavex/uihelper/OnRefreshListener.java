package com.prilavex.uihelper;

/**
 * 监听下拉刷新事件
 */
public interface OnRefreshListener {
	/**
	 * 执行下拉刷新的回调
	 */
	public abstract void onRefresh();
}
