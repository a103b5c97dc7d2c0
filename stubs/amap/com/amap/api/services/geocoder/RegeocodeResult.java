// Stand-in for the AMap SDK, which no registry serves: a reverse geocoding answer.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	final RegeocodeQuery query;
	private final RegeocodeAddress address;

	RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
		this.query = query;
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
