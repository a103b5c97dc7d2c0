// Stand-in for the AMap SDK, which no registry serves: what the route overlays share (start and end markers, camera span).
package com.amap.api.services.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

abstract class RouteOverlay {

	private static final int SPAN_PADDING = 50;

	final AMap map;
	final LatLonPoint start;
	final LatLonPoint end;
	private final List<Marker> markers = new ArrayList<Marker>();

	RouteOverlay(AMap map, LatLonPoint start, LatLonPoint end) {
		this.map = map;
		this.start = start;
		this.end = end;
	}

	/**
	 * Only the start and end markers are added, with no line along the path, unlike AMap's route
	 * overlays, which also draw the route itself.
	 */
	public void addToMap() {
		removeFromMap();
		if (start != null) {
			markers.add(map.addMarker(new MarkerOptions().position(toLatLng(start)).title("起点")));
		}
		if (end != null) {
			markers.add(map.addMarker(new MarkerOptions().position(toLatLng(end)).title("终点")));
		}
	}

	public void removeFromMap() {
		map.getMarkers().removeAll(markers);
		markers.clear();
	}

	public void zoomToSpan() {
		if (start == null || end == null) {
			return;
		}
		LatLngBounds bounds = new LatLngBounds.Builder().include(toLatLng(start)).include(toLatLng(end)).build();
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, SPAN_PADDING));
	}

	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
