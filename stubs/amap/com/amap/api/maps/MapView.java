// Stand-in for the AMap SDK, which no registry serves: the map's view, an empty FrameLayout holding its AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final AMap map;

	public MapView(Context context) {
		this(context, new AMap());
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap();
	}

	MapView(Context context, AMap map) {
		super(context);
		this.map = map;
	}

	public AMap getMap() {
		return map;
	}

	/**
	 * Ignores the saved state, where AMap's MapView builds its map in this call.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		map.resume();
	}

	public void onPause() {
		map.pause();
	}

	public void onDestroy() {
		map.destroy();
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
