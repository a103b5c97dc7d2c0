// Stand-in for the AMap SDK, which no registry serves: the answer of a bus route search.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class BusRouteResult {

	private final RouteSearch.BusRouteQuery query;
	private final LatLonPoint startPos;
	private final LatLonPoint targetPos;
	private final List<BusPath> paths;

	BusRouteResult(RouteSearch.BusRouteQuery query, LatLonPoint startPos, LatLonPoint targetPos, List<BusPath> paths) {
		this.query = query;
		this.startPos = startPos;
		this.targetPos = targetPos;
		this.paths = paths;
	}

	public RouteSearch.BusRouteQuery getBusQuery() {
		return query;
	}

	public List<BusPath> getPaths() {
		return paths;
	}

	public LatLonPoint getStartPos() {
		return startPos;
	}

	public LatLonPoint getTargetPos() {
		return targetPos;
	}
}
