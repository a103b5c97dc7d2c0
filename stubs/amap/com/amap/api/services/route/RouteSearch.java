// Stand-in for the AMap SDK, which no registry serves: route search as the straight line between the points;
// a bus search finds no path beyond BUS_RANGE.
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSearch {

	private static final int ERROR_ARGUMENT = 1;
	/** Metres: no city bus serves a trip between points farther apart, so it finds no bus path. */
	private static final float BUS_RANGE = 50000;

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int errorCode);

		void onDriveRouteSearched(DriveRouteResult result, int errorCode);

		void onWalkRouteSearched(WalkRouteResult result, int errorCode);
	}

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class BusRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;
		final String city;
		final int nightFlag;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.city = city;
			this.nightFlag = nightFlag;
		}

		public String getCity() {
			return city;
		}
	}

	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;
		final List<LatLonPoint> passedBy;
		final List<List<LatLonPoint>> avoidPolygons;
		final String avoidRoad;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedBy,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.passedBy = passedBy;
			this.avoidPolygons = avoidPolygons;
			this.avoidRoad = avoidRoad;
		}
	}

	public static class WalkRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateBusRouteAsyn(final BusRouteQuery query) {
		// Only the two ends are read: the query's mode, city and nightFlag never change the
		// answer, whereas AMap plans bus routes by them.
		final FromAndTo ends = query == null ? null : query.fromAndTo;
		final float distance = distance(ends, null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (distance < 0) {
					listener.onBusRouteSearched(null, ERROR_ARGUMENT);
				} else {
					listener.onBusRouteSearched(new BusRouteResult(query, ends.from, ends.to, distance > BUS_RANGE
							? Collections.<BusPath>emptyList() : Collections.singletonList(new BusPath(distance))), 0);
				}
			}
		});
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		final FromAndTo ends = query == null ? null : query.fromAndTo;
		// Waypoints lengthen the straight-line total, but mode, avoidPolygons and avoidRoad are
		// ignored, unlike AMap, which routes by them.
		final float distance = distance(ends, query == null ? null : query.passedBy);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (distance < 0) {
					listener.onDriveRouteSearched(null, ERROR_ARGUMENT);
				} else {
					listener.onDriveRouteSearched(new DriveRouteResult(ends.from, ends.to,
							Collections.singletonList(new DrivePath(distance))), 0);
				}
			}
		});
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		final FromAndTo ends = query == null ? null : query.fromAndTo;
		final float distance = distance(ends, null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (distance < 0) {
					listener.onWalkRouteSearched(null, ERROR_ARGUMENT);
				} else {
					listener.onWalkRouteSearched(new WalkRouteResult(ends.from, ends.to,
							Collections.singletonList(new WalkPath(distance))), 0);
				}
			}
		});
	}

	/** Metres along straight legs from start through the waypoints to the end; -1 without both ends. */
	private static float distance(FromAndTo ends, List<LatLonPoint> via) {
		if (ends == null || ends.from == null || ends.to == null) {
			return -1;
		}
		List<LatLonPoint> points = new ArrayList<LatLonPoint>();
		points.add(ends.from);
		if (via != null) {
			for (LatLonPoint p : via) {
				if (p != null) {
					points.add(p);
				}
			}
		}
		points.add(ends.to);
		float total = 0;
		float[] leg = new float[1];
		for (int i = 1; i < points.size(); i++) {
			LatLonPoint a = points.get(i - 1);
			LatLonPoint b = points.get(i);
			Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), leg);
			total += leg[0];
		}
		return total;
	}
}
