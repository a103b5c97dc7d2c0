// Stand-in for the AMap SDK, which no registry serves: a marker or location icon, kept as its resource id.
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
