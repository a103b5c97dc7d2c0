// Stand-in for the AMap SDK, which no registry serves: makes icons from drawable resources.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * Keeps only the id without loading the drawable, where AMap decodes it into a bitmap.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
