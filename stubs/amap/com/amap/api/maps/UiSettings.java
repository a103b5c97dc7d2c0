// Stand-in for the AMap SDK, which no registry serves: the map's control settings.
package com.amap.api.maps;

public class UiSettings {

	boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	/**
	 * Only records the flag, where AMap shows or hides its zoom buttons.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
