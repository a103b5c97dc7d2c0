// Stand-in for the AMap SDK, which no registry serves: one bus route, here the straight line between its ends.
package com.amap.api.services.route;

public class BusPath {

	private final float distance;

	BusPath(float distance) {
		this.distance = distance;
	}

	/** Length in metres. */
	public float getDistance() {
		return distance;
	}
}
