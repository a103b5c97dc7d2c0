/*
 * Obtains a device location fix through the AMap location classes and stores its latitude and
 * longitude in AppConfig. It then reverse-geocodes the point asynchronously and stores the
 * resulting address in AppConfig as well. One lazily created instance registers for updates on
 * construction, and each fix removes that registration, so a new fix needs active() or setType()
 * again. When type is 1, a registered RegeocodeListener is told whether a real address was found;
 * otherwise the address is saved without notice.
 */
package com.prilavex.applogic;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;

public class GetLocationTask implements AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {
	
	/** 地址变更接口 */
	public interface RegeocodeListener {
		void regeocodeDone(boolean success);
	}

	// /////////////////////////////////////////////
	// 变量定义
	// /////////////////////////////////////////////

	private LocationManagerProxy locationManager;

	/** 定位类型　0:初始，１：重定位 */
	private int type = 0;
	/** 基地址 */
	private String addressName;
	/** 侦听接口 */
	private RegeocodeListener listener;

	/** 静态实例 */
	public static GetLocationTask instance;

	private GeocodeSearch geocoderSearch;

	/**
	 * 构造函数 构造函数声明为private，以保证该单例类不会被外部实例化
	 */
	private GetLocationTask() {
		active();
		// The geocoder reports back to this same object through onRegeocodeSearched.
		geocoderSearch = new GeocodeSearch(AppStrip.appContext);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	/**
	 * 提供一个公共的静态方法来创建单例对象
	 * 
	 * @return GetLocationTask 定位任务单例对象
	 */
	public static GetLocationTask getInstance() {
		// Creates the instance on the first call; later calls return the same one, so the
		// constructor's registration runs once.
		if (instance == null) {
			instance = new GetLocationTask();
		}
		return instance;
	}

	/** 激活 */
	public void active() {
		// Drops any earlier registration first, so repeated calls leave only one registration in
		// place.
		deactivate();
		locationManager = LocationManagerProxy.getInstance(AppStrip.appContext);
		// Asks the "lbs" provider for updates at most every 5000 ms and after at least 10 m of
		// movement.
		locationManager.requestLocationUpdates(
				"lbs", 5 * 1000, 10, this);
	}

	/** 关闭激活 */
	public void deactivate() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}

	/**
	 * 设置类型
	 * 
	 * @param type
	 *            0:直接启动，１:重定位
	 */
	public void setType(int type) {
		this.type = type;
		// type stays as set until it is changed again, and re-activating starts a fresh single
		// fix.
		this.active();
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		Log.d("tag", "location done");
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		AppConfig appConfig = AppConfig.sharedInstance();
		appConfig.Latitude = latitude;
		appConfig.Longitude = longitude;
		appConfig.saveToPreference();
		// Coordinates are saved before geocoding, so they are stored even if the address lookup
		// fails.
		this.getAddress(new LatLonPoint(latitude, longitude));
		// Unregisters after the first fix, so each activation delivers one location.
		this.deactivate();
	}

	/**
	 * 地址名解析
	 * @param latLonPoint 经纬度
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		Log.d("tag", "begin recode");
		// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		boolean isSetAddress = true;

		// A code of 0 with a formatted address gives that address plus a fixed suffix. Any other
		// case stores a fixed placeholder and reports failure.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				addressName = result.getRegeocodeAddress().getFormatAddress()
						+ "附近";
			} else {
				isSetAddress = false;
				addressName = "无名氏地址";
			}
		} else {
			isSetAddress = false;
			addressName = "无名氏地址";
		}
		// The address is saved whether or not the lookup succeeded.
		AppConfig appConfig = AppConfig.sharedInstance();
		appConfig.Address = addressName;
		appConfig.saveToPreference();

		if (type == 1 && listener != null) {
			// 重定位时通过回调通知地址已更新
			listener.regeocodeDone(isSetAddress);
		}

	}


	public void setRegeocodeListener(RegeocodeListener regeocodeListener) {
		this.listener = regeocodeListener;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
