// Stand-in for the AMap SDK, which no registry serves: a marker on an AMap, keeping its options' values.
package com.amap.api.maps.model;

public class Marker {

	private LatLng position;
	private final String title;
	final String snippet;
	final BitmapDescriptor icon;
	final boolean draggable;

	/** Made by AMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}
}
