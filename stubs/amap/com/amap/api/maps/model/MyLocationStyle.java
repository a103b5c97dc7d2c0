// Stand-in for the AMap SDK, which no registry serves: how the my-location dot would be drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {

	BitmapDescriptor icon;
	float strokeWidth;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}
}
