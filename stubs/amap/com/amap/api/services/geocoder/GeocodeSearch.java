// Stand-in for the AMap SDK, which no registry serves: reverse geocoding handed on to Android's Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {

	/** Coordinates given in AMap's own system. */
	public static final String AMAP = "autonavi";

	private static final int ERROR_IO = 1;
	private static final int ERROR_NO_RESULT = 2;
	private static final int ERROR_ARGUMENT = 3;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context);
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Looks the point up now; the answer reaches the listener later, on the main looper. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		RegeocodeResult result = null;
		int code;
		try {
			if (query == null || query.point == null) {
				throw new IllegalArgumentException("no point to look up");
			}
			// Geocoder.getFromLocation blocks the calling thread until the lookup ends, whereas
			// AMap's asynchronous search returns at once; the query's radius and latLonType are
			// never read here, while AMap uses them for the search range and the coordinate
			// system.
			List<Address> found = geocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1);
			String text = found == null || found.isEmpty() ? "" : format(found.get(0));
			if (text.isEmpty()) {
				code = ERROR_NO_RESULT;
			} else {
				code = 0;
				result = new RegeocodeResult(query, new RegeocodeAddress(text));
			}
		} catch (IOException e) {
			code = ERROR_IO;
		} catch (IllegalArgumentException e) {
			code = ERROR_ARGUMENT;
		}
		final RegeocodeResult answer = result;
		final int rCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(answer, rCode);
				}
			}
		});
	}

	/** The address lines joined, or else its parts from province down to the place name. */
	private static String format(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			String line = address.getAddressLine(i);
			if (line != null && !line.isEmpty()) {
				text.append(text.length() > 0 ? " " : "").append(line);
			}
		}
		if (text.length() > 0) {
			return text.toString();
		}
		String previous = null;
		for (String part : new String[] { address.getAdminArea(), address.getSubAdminArea(), address.getLocality(),
				address.getSubLocality(), address.getThoroughfare(), address.getSubThoroughfare(), address.getFeatureName() }) {
			if (part != null && !part.isEmpty() && !part.equals(previous)) {
				text.append(part);
				previous = part;
			}
		}
		return text.toString();
	}
}
