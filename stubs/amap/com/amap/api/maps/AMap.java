// Stand-in for the AMap SDK, which no registry serves: a map that keeps what is put on it (markers, camera, listeners, location) and draws nothing.
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private boolean paused;
	private boolean loaded;
	private MyLocationStyle myLocationStyle;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMarkerDragListener onMarkerDragListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapLoadedListener onMapLoadedListener;
	private OnMapClickListener onMapClickListener;

	/**
	 * Every fix from the source is dropped here, where AMap draws its my-location dot at each one.
	 */
	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
		}
	};

	AMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		// Nothing is drawn, so there is no camera to move.
	}

	/**
	 * The marker is only recorded in the list; AMap draws it on the map.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void setLocationSource(LocationSource source) {
		if (source != locationSource) {
			stopSource();
			locationSource = source;
			startSource();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			startSource();
		} else {
			stopSource();
		}
	}

	/**
	 * The style is kept but never applied, as nothing is drawn; AMap uses it to style the
	 * my-location dot.
	 */
	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		onMapLoadedListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	// What the map holds, for tests (the app itself reads none of these).

	/** The markers on the map, in the order added (live list). */
	public List<Marker> getMarkers() {
		return markers;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	// Lifecycle, forwarded by MapView and SupportMapFragment.

	void resume() {
		paused = false;
		startSource();
		// Fires on the first resume, at once, where AMap calls it when the map has finished
		// loading.
		if (!loaded) {
			loaded = true;
			if (onMapLoadedListener != null) {
				onMapLoadedListener.onMapLoaded();
			}
		}
	}

	void pause() {
		paused = true;
		stopSource();
	}

	void destroy() {
		stopSource();
	}

	/** The map asks its source for fixes while my-location is on and the map is not paused. */
	private void startSource() {
		if (myLocationEnabled && locationSource != null && !sourceActive && !paused) {
			sourceActive = true;
			locationSource.activate(myLocationListener);
		}
	}

	private void stopSource() {
		if (sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}
}
