// Stand-in for the AMap SDK, which no registry serves: hands location requests on to Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	/** AMap's own provider name: network positioning (and GPS too when setGpsEnable(true)). */
	private static final String LBS = "lbs";

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Relay> relays = new HashMap<AMapLocationListener, Relay>();
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		Context app = context.getApplicationContext();
		return new LocationManagerProxy(app != null ? app : context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		if (listener == null || manager == null) {
			return;
		}
		removeUpdates(listener);
		final Relay relay = new Relay(listener);
		relays.put(listener, relay);
		Location last = null;
		for (String name : providers(provider)) {
			try {
				manager.requestLocationUpdates(name, minTime, minDistance, relay, Looper.getMainLooper());
				Location known = manager.getLastKnownLocation(name);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			} catch (IllegalArgumentException e) {
				// no such provider on this device
			} catch (SecurityException e) {
				// location permission not granted
			}
		}
		if (last != null) {
			final Location fix = last;
			handler.post(new Runnable() {
				@Override
				public void run() {
					relay.onLocationChanged(fix);
				}
			});
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Relay relay = relays.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}

	public void destory() {
		for (Relay relay : relays.values()) {
			manager.removeUpdates(relay);
		}
		relays.clear();
	}

	private List<String> providers(String provider) {
		List<String> names = new ArrayList<String>();
		// "lbs" is served here by Android's network provider, plus GPS when enabled, where AMap
		// answers it from its own positioning service.
		if (LBS.equals(provider)) {
			names.add(LocationManager.NETWORK_PROVIDER);
			if (gpsEnable) {
				names.add(LocationManager.GPS_PROVIDER);
			}
		} else if (provider != null) {
			names.add(provider);
		}
		return names;
	}

	/** Wraps Android's fixes into AMapLocation for one AMapLocationListener while it is registered. */
	private class Relay implements LocationListener {
		private final AMapLocationListener listener;

		Relay(AMapLocationListener listener) {
			this.listener = listener;
		}

		private boolean registered() {
			return relays.get(listener) == this;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (registered() && location != null) {
				listener.onLocationChanged(location instanceof AMapLocation ? (AMapLocation) location : new AMapLocation(location));
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (registered()) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (registered()) {
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (registered()) {
				listener.onProviderDisabled(provider);
			}
		}
	}
}
