// Stand-in for the AMap SDK, which no registry serves: result type of forward geocoding (never searched by the app).
package com.amap.api.services.geocoder;

public class GeocodeResult {

	GeocodeResult() {
	}
}
