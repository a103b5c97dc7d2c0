// Stand-in for the AMap SDK, which no registry serves: one walk route, here the straight line between its ends.
package com.amap.api.services.route;

public class WalkPath {

	private final float distance;

	WalkPath(float distance) {
		this.distance = distance;
	}

	/** Length in metres. */
	public float getDistance() {
		return distance;
	}
}
