// Stand-in for the AMap SDK, which no registry serves: one drive route, here the straight line between its ends.
package com.amap.api.services.route;

public class DrivePath {

	private final float distance;

	DrivePath(float distance) {
		this.distance = distance;
	}

	/** Length in metres. */
	public float getDistance() {
		return distance;
	}
}
