/*
 * Lets the user pick a location on a map and returns it to the caller. While the activity is
 * resumed it receives location updates from the map SDK's location proxy. Each fix moves a single
 * draggable marker, fills the latitude and longitude fields, zooms to the point and starts an
 * asynchronous reverse geocode. The geocode callback stores a formatted address in AppConfig.
 * Dragging the marker stops the updates so later fixes cannot pull it back, and the drop point
 * becomes the new coordinates. The right top-bar button returns latitude, longitude and address as
 * result extras with RESULT_OK.
 */
package com.prilavex.appsmarttrip;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class AutonavMapActivity extends FragmentActivity implements AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Non-null only from onResume until onPause or the start of a marker drag. Both teardown paths
     * set it to null after destory, so it is never destroyed twice.
     */
    private LocationManagerProxy mAMapLocationManager;
    private AMap aMap;
    /**
     * Created on the first location fix, then moved rather than re-added, so the map holds one
     * marker.
     */
    private Marker marker;
    private EditText textLatitude;
    private EditText textLongitude;
    private GeocodeSearch geocoderSearch;
    /**
     * Both coordinates stay 0 until a fix or a drag supplies a position; the confirm button checks
     * for that.
     */
    private double latitude;
    private double longitude;
    /**
     * Set only by the reverse-geocode callback, which arrives asynchronously after each position
     * change.
     */
    private String addressName;
    private PageTopBar topbar = null;
    private PageLoadingIndicator loading = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_autonav_map);
        this.viewDidLoad();
    }

    private void viewDidLoad() {
        textLatitude = (EditText)findViewById(R.id.activityAutonavMap_textLatitude);
        textLongitude = (EditText)findViewById(R.id.activityAutonavMap_textLongitude);

        topbar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
        if (topbar != null) {
            topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
                @Override
                public void topBarLeftButtonClicked() {
                    AutonavMapActivity.this.finish();
                }

                @Override
                public void topBarRightButtonClicked() {
                    // A zero in either coordinate is read as "no position yet", so confirming
                    // before the first fix or drag does nothing.
                    if (latitude == 0 || longitude == 0) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("location_latitude", latitude);
                    intent.putExtra("location_longitude", longitude);
                    intent.putExtra("location_address", addressName);
                    AutonavMapActivity.this.setResult(RESULT_OK, intent);
                    AutonavMapActivity.this.finish();
                }

                @Override
                public void topBarHomeButtonClicked() {
                }
            });
        }

        loading = (PageLoadingIndicator)this.findViewById(R.id.activity_loading);
        loading.bringToFront();
        loading.setVisibility(View.GONE);

        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        SupportMapFragment map = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.activityAutonavMap_map);
        aMap = map.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(true);
        // Starts the camera at the last stored coordinates at zoom 12, before any fix arrives.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppConfig.sharedInstance().Latitude, AppConfig.sharedInstance().Longitude), 12));
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false leaves the default marker tap handling to the map.
                return false;
            }
        });
        aMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The drop point replaces the current coordinates, updates the text fields and
                // AppConfig, and triggers a new address lookup.
                LatLng latLng = marker.getPosition();

                latitude = latLng.latitude;
                longitude = latLng.longitude;
                textLatitude.setText(String.format("%f", latitude));
                textLongitude.setText(String.format("%f", longitude));
                AppConfig.sharedInstance().Latitude = latitude;
                AppConfig.sharedInstance().Longitude = longitude;
                getAddress(new LatLonPoint(latitude, longitude));
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                // Stops location updates once the user takes manual control. Otherwise the next
                // fix would call setPosition and move the marker back.
                if (mAMapLocationManager != null) {
                    mAMapLocationManager.destory();
                    mAMapLocationManager = null;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A fresh proxy is obtained on every resume and asks the "lbs" provider for updates at
        // most every 6000 ms or 10 m of movement. It does this even if a drag had stopped updates
        // earlier.
        mAMapLocationManager = LocationManagerProxy.getInstance(this);
        mAMapLocationManager.setGpsEnable(true);
        mAMapLocationManager.requestLocationUpdates("lbs", 6*1000, 10, this);
    }

    @Override
    protected void onPause() {
        // Releases the location proxy while paused so no fixes are delivered to a hidden page.
        if (mAMapLocationManager != null) {
            mAMapLocationManager.destory();
            mAMapLocationManager = null;
        }

        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Part of the location listener interface; fixes are handled by the AMapLocation overload
     * below.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Handles each fix: hides the loading indicator, records and displays the coordinates, then
     * places or moves the marker.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        loading.setVisibility(View.GONE);

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        textLatitude.setText(String.format("%f", latitude));
        textLongitude.setText(String.format("%f", longitude));

        LatLng latlng = new LatLng(latitude,longitude);
        if (marker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(latlng);
            markerOption.title("Current").snippet("");
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_distance));
            markerOption.draggable(true);
            marker = aMap.addMarker(markerOption);
        } else {
            marker.setPosition(latlng);
        }

        // Zooms much closer than the initial level 12, to street-level 17, on every fix.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
        getAddress(new LatLonPoint(latitude, longitude));

        // The confirm label is set only once a real position exists.
        topbar.setRightButtonText("确定");
    }

    public void getAddress(final LatLonPoint latLonPoint) {
        // Searches within 100 m of the point in the SDK's own coordinate system; the result
        // arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // rCode 0 counts as success. A formatted address gets a fixed suffix appended; a failure
        // or missing field stores a fixed placeholder label instead. In both cases the result is
        // saved to AppConfig.Address and persisted.
        if (rCode == 0) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress() + "附近";
            } else {
                addressName = "无名氏地址";
            }
        } else {
            addressName = "无名氏地址";
        }

        AppConfig.sharedInstance().Address = addressName;
        AppConfig.sharedInstance().saveToPreference();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
    }
}
