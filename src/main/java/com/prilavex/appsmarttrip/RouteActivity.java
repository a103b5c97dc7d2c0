/*
 * Shows a route on an AMap map from the device's stored location to the merchant kept in the
 * session. onCreate must call init() before searchRouteResult so that routeSearch exists and
 * reports back to this activity. The merchant's distance picks bus or walking. When a bus search
 * finds no path, routeType changes to driving and the search is run again. Each result callback
 * draws only the first path returned, and every lifecycle callback is passed on to the MapView.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.overlay.BusRouteOverlay;
import com.amap.api.services.overlay.DrivingRouteOverlay;
import com.amap.api.services.overlay.WalkRouteOverlay;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.Session;

public class RouteActivity extends Activity implements RouteSearch.OnRouteSearchListener {

	private AMap aMap;
	private MapView mapView;
	/**
	 * These three fields keep the latest successful result of each route kind; the overlays are
	 * built from them.
	 */
	private DriveRouteResult driveRouteResult;
	private BusRouteResult busRouteResult;
	private WalkRouteResult walkRouteResult;
	private RouteSearch routeSearch;
	/**
	 * The three mode values stay at 0 and are passed unchanged as the query mode of their route
	 * kind.
	 */
	private int busMode = 0;
	private int drivingMode = 0;
	private int walkMode = 0;
	/**
	 * Only 1 (bus), 2 (driving) and 3 (walking) start a search; any other value makes
	 * searchRouteResult do nothing.
	 */
	private int routeType = 1;
	private LatLonPoint startPoint = null;
	private LatLonPoint endPoint = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		init();
		// The start comes from the shared AppConfig coordinates, and the end from a MerchantModel
		// that an earlier screen must have stored in the session under "Merchant".
		startPoint = new LatLonPoint(AppConfig.sharedInstance().Latitude,AppConfig.sharedInstance().Longitude);
		MerchantModel mm = (MerchantModel) Session.getSession().get("Merchant");
		endPoint = new LatLonPoint(mm.Latitude,mm.Longitude);
		// For example, a Distance of 5000 chooses bus routing and 1200 chooses walking; exactly
		// 3000 also chooses walking.
		if(mm.Distance > 3000)
			routeType = 1;
		else
			routeType = 3;
		
		searchRouteResult(startPoint, endPoint);
		
		
	}
	private void init() {
		// The guard fetches the map from the view only once, even if init runs again.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		routeSearch = new RouteSearch(this);
	    // Registering this activity as listener sends the asynchronous results to the three
	    // on*Searched callbacks below.
	    routeSearch.setRouteSearchListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	/**
	 * 开始搜索路径规划方案
	 */
	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint) {
	    final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
	            startPoint, endPoint);
	    // The result comes back later through the callback of the same kind, not from this method.
	    if (routeType == 1) {// 公交路径规划
	        RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(
	                fromAndTo, busMode, AppConfig.sharedInstance().AreaCode, 0);// 第一个参数表示路径规划的起点和终点，第二个参数表示公交查询模式，第三个参数表示公交查询城市区号（用户所在地区），第四个参数表示是否计算夜班车，0表示不计算
	        routeSearch.calculateBusRouteAsyn(query);// 异步路径规划公交模式查询
	    }
	    else if (routeType == 2) {// 驾车路径规划
	        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
	                fromAndTo, drivingMode, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
	        routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
	    }
	    else if (routeType == 3) {// 步行路线规划
	    	RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, walkMode);
	        routeSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
	    }
	
	}
	  
	@Override
	public void onBusRouteSearched(BusRouteResult result,int errorCode) {
		 if(errorCode == 0){
		        if (result != null && result.getPaths() != null
		                && result.getPaths().size() > 0) {
		            busRouteResult = result;
		            BusPath busPath = busRouteResult.getPaths()
		                    .get(0);
		            // Clearing the map first removes any route drawn earlier, so only the new path
		            // stays visible.
		            aMap.clear();
		        	BusRouteOverlay routeOverlay = new BusRouteOverlay(this, aMap,
		        			busPath, busRouteResult.getStartPos(),
		        			busRouteResult.getTargetPos());
		        	routeOverlay.removeFromMap();
		        	routeOverlay.addToMap();
		        	// zoomToSpan moves the camera so that the whole drawn path fits on screen.
		        	routeOverlay.zoomToSpan();
		        }
		        else {
		        	// 没有公交线路时改用驾车路径规划
		        	Toast.makeText(AppStrip.appContext, "没有搜索到相关公交线路！", Toast.LENGTH_SHORT).show();
		        	// The fallback only works because searchRouteResult reads the field routeType;
		        	// the driving callback has no further fallback and only shows a toast.
		        	routeType = 2;
		        	searchRouteResult(startPoint, endPoint);
		        	
		        }
	    } else {
        	Toast.makeText(AppStrip.appContext, "没有搜索到相关线路！", Toast.LENGTH_SHORT).show();
	    }

	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		if(errorCode == 0){

	        if (result != null && result.getPaths() != null
	                && result.getPaths().size() > 0) {
	            driveRouteResult = result;
	            DrivePath drivePath = driveRouteResult.getPaths()
	                    .get(0);
	            aMap.clear();
	        	DrivingRouteOverlay routeOverlay = new DrivingRouteOverlay(this, aMap,
	        			drivePath, driveRouteResult.getStartPos(),
	        			driveRouteResult.getTargetPos());
	        	routeOverlay.removeFromMap();
	        	routeOverlay.addToMap();
	        	routeOverlay.zoomToSpan();

	        }
	        else {
	        	Toast.makeText(AppStrip.appContext, "没有搜索到相关线路！", Toast.LENGTH_SHORT).show();
	        }
	    } else {
        	Toast.makeText(AppStrip.appContext, "没有搜索到相关线路！", Toast.LENGTH_SHORT).show();
	    }

	}
	

	@Override
	public void onWalkRouteSearched(WalkRouteResult result,int errorCode) {
		if(errorCode == 0){
		        if (result != null && result.getPaths() != null
		                && result.getPaths().size() > 0) {
		            walkRouteResult = result;
		            WalkPath walkPath = walkRouteResult.getPaths()
		                    .get(0);
		            aMap.clear();
		        	WalkRouteOverlay routeOverlay = new WalkRouteOverlay(this, aMap,
		        			walkPath, walkRouteResult.getStartPos(),
		        			walkRouteResult.getTargetPos());
		        	routeOverlay.removeFromMap();
		        	routeOverlay.addToMap();
		        	routeOverlay.zoomToSpan();

		        }
		        else {
		        	Toast.makeText(AppStrip.appContext, "没有搜索到相关线路！", Toast.LENGTH_SHORT).show();
		        }
	    } else {
        	Toast.makeText(AppStrip.appContext, "没有搜索到相关线路！", Toast.LENGTH_SHORT).show();
	    }
	}

}
