// Stand-in for the AMap SDK, which no registry serves: a support-v4 Fragment showing a MapView.
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final AMap map = new AMap();

	public AMap getMap() {
		return map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext(), map);
	}

	@Override
	public void onResume() {
		super.onResume();
		map.resume();
	}

	@Override
	public void onPause() {
		map.pause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves no map state here, unlike AMap's fragment, which also saves its map's state.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		map.destroy();
		super.onDestroy();
	}
}
