// Stand-in for the AMap SDK, which no registry serves: a location fix as delivered by LocationManagerProxy.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	/**
	 * Carries only the fields of Android's Location, where AMap's AMapLocation also holds address
	 * parts such as city and district.
	 */
	AMapLocation(Location location) {
		super(location);
	}
}
