/*
 * Puts merchant markers on an AMap map, builds the info window for a tapped marker, opens the
 * merchant detail screen when that window is tapped, and feeds location fixes to the map's
 * my-location layer. The constructor registers this one object as the map's location source and as
 * its marker, info-window, load and click handler. drawMarkers stores the merchant list in ds and
 * writes each marker's list index into its title. getInfoContents and onInfoWindowClick parse that
 * title back to find the merchant, so ds and the markers must always be replaced together.
 * Location fixes flow only between the map's activate and deactivate calls.
 */
package com.prilavex.applogic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.prilavex.AST_Taojing.R;
import com.prilavex.appsmarttrip.MerchantDetailActivity;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.Session;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MapMarkersTask implements
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
        AMap.OnMapLoadedListener, LocationSource, AMapLocationListener, AMap.OnMapClickListener {

    private AMap aMap;
    /**
     * Merchants currently drawn; marker titles are indexes into this list, and drawMarkers
     * replaces it on each call.
     */
    private ArrayList<MerchantModel> ds;
    private Activity activity;
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Callback handed over by the map in activate; it is null while location is deactivated, which
     * stops fixes from being forwarded.
     */
    private OnLocationChangedListener mListener;
    /**
     * Once true, drawMarkers no longer moves the camera; onMapClick sets it, so a redraw after a
     * map tap keeps the current view.
     */
    private boolean isRefresh = false;

    public MapMarkersTask(Activity activity, AMap aMap) {
        this.activity = activity;
        this.aMap = aMap;
        ds = new ArrayList<MerchantModel>();
        setUpMap();
    }

    private void setUpMap() {
        mAMapLocationManager = LocationManagerProxy.getInstance(activity);
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        UiSettings mUi = aMap.getUiSettings();
        mUi.setZoomControlsEnabled(false);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMapClickListener(this);
    }
    @Override
    public void onMapLoaded() {}
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onLocationChanged(Location location) {}

    /**
     * Clears every marker and redraws from the given list; the my-location style is set on each
     * call, even when the list is null or empty, in which case no markers are added and the camera
     * stays put.
     */
    public void drawMarkers(ArrayList<MerchantModel> ds) {
        aMap.clear();
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.icon_geo));
        myLocationStyle.strokeWidth(1);
        aMap.setMyLocationStyle(myLocationStyle);
        this.ds = ds;
        LatLng latlng = null;
        if (ds == null || ds.size() <= 0) {
            return;
        }

        // Only the first 10 merchants get a marker
        int limit = 10;
        // Caps the loop at ten: 25 merchants give 10 markers, 4 give 4.
        if (this.ds.size() < 10) {
            limit = this.ds.size();
        }

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (int i = 0; i < limit; i++) {
            MerchantModel m = this.ds.get(i);
            double latitude = m.Latitude;
            double longitude = m.Longitude;

            latlng = new LatLng(latitude, longitude);
            String tag = m.TagList;
            // TagList is expected to begin with "^" and hold a second "^", and the text between
            // them picks the icon, e.g. "^餐饮^住宿^" yields "餐饮". Without a second "^", indexOf
            // returns -1 and substring throws. Any first tag not matched below keeps mark_jt.
            tag = tag.substring(1, tag.indexOf("^", 1));
            int markResID = R.drawable.mark_jt;
            if (tag.equals("游玩")) {
                markResID = R.drawable.mark_yw;
            } else if (tag.equals("娱乐")) {
                markResID = R.drawable.mark_yl;
            } else if (tag.equals("农产品")) {
                markResID = R.drawable.mark_gw;
            } else if (tag.equals("住宿")) {
                markResID = R.drawable.mark_zs;
            } else if (tag.equals("餐饮")) {
                markResID = R.drawable.mark_cy;
            }

            b.include(latlng);

            // The marker title holds the index into ds
            aMap.addMarker(new MarkerOptions().position(latlng)
                    .title(i + "")
                    .icon(BitmapDescriptorFactory.fromResource(markResID)));
        }

        // b.build() has at least one point here because the early return handles an empty list; 20
        // is the padding passed with the bounds.
        if (!isRefresh) {
            LatLngBounds bounds = b.build();
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
        }
    }

    /**
     * Returning null lets the map keep its default frame and ask getInfoContents for the body.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Builds the window body for the merchant whose ds index is stored in the marker title.
     */
    @Override
    public View getInfoContents(Marker marker) {
        String title = marker.getTitle();
        int itemIndex = Integer.parseInt(title);
        MerchantModel m = ds.get(itemIndex);

        View infoView = activity.getLayoutInflater().inflate(R.layout.public_custom_text_view, null);

        // 頭像
        ImageView imageView = (ImageView) infoView.findViewById(R.id.merchant_Icon);
        new DownloadImageTask(imageView).execute(m.Icon.ImageUrl);

        // Each badge view is made visible only when its flag is true; otherwise it keeps the
        // layout's own visibility.
        if (m.IsRecommend) {
            ImageView imageViewIsRecommend = (ImageView)infoView.findViewById(R.id.list_ic_recommend);
            imageViewIsRecommend.setVisibility(View.VISIBLE);
        }

        if (m.BookSupport) {
            ImageView imageViewBookSupport = (ImageView)infoView.findViewById(R.id.list_ic_order);
            imageViewBookSupport.setVisibility(View.VISIBLE);
        }

        if (m.HasCoupon) {
            ImageView imageViewHasCoupon = (ImageView)infoView.findViewById(R.id.list_ic_coupon);
            imageViewHasCoupon.setVisibility(View.VISIBLE);
        }

        if (m.IsVerified) {
            ImageView imageViewIsVerified = (ImageView)infoView.findViewById(R.id.list_ic_sign);
            imageViewIsVerified.setVisibility(View.VISIBLE);
        }

        TextView textViewName = (TextView)infoView.findViewById(R.id.merchant_Name);
        textViewName.setText(m.MerchantName);

        TextView textViewPricePerPerson = (TextView)infoView.findViewById(R.id.merchant_pricePerPerson);

        // "###.00" prints two decimals and no leading zero: 12.5 gives "12.50", 0.5 gives ".50".
        // The same format is reused for the distance below.
        DecimalFormat decimalFormat = new DecimalFormat("###.00");
        String unit = "人均";
        String unitY = "￥";

        String temp = unit + decimalFormat.format(m.PricePerPerson) + unitY;
        SpannableString spannableString = new SpannableString(temp);

        // With a price of 12.5, temp is "人均12.50￥", unit.length() is 2 and the last "." is at 4,
        // so "12" is enlarged 1.5 times. A price below 1 gives "人均.50￥" with the "." at 2, an
        // empty range, so the enlargement is skipped.
        if (temp.lastIndexOf(".") != 2)
            spannableString.setSpan(new RelativeSizeSpan(1.5F), unit.length(), temp.lastIndexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour runs from after the unit to just before "￥", covering the whole number,
        // "12.50" in the example above.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffff8a00")), unit.length(), temp.lastIndexOf(unitY), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textViewPricePerPerson.setText(spannableString);

        TextView textViewDistance = (TextView)infoView.findViewById(R.id.merchant_Distance);

        int mDistance = m.Distance;
        // Distances above 1000 are divided by 1000 and shown with the km string, e.g. 1500 becomes
        // "1.50"; 1000 and below are shown whole with the mi string.
        if (mDistance > 1000){
            double distance = (double)mDistance / 1000;
            textViewDistance.setText(activity.getString(R.string.merchant_distance) + decimalFormat.format(distance) + activity.getString(R.string.km));
        }else{
            textViewDistance.setText(activity.getString(R.string.merchant_distance) + mDistance + activity.getString(R.string.mi));
        }

        return infoView;
    }

    /**
     * The tapped merchant reaches the detail screen through the shared Session under the key
     * "Merchant", not through the Intent.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String title = marker.getTitle();
        int itemIndex = Integer.parseInt(title);
        MerchantModel m = ds.get(itemIndex);
        Session.getSession().put("Merchant", m);
        Intent intent = new Intent(this.activity, MerchantDetailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Returning false keeps the map's default handling of the tap, so the info window still opens.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Forwards each fix so the my-location layer moves; fixes arriving after deactivate are
     * dropped because mListener is then null.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null) {
            mListener.onLocationChanged(amapLocation);
        }
    }

    /**
     * Recreates the manager if deactivate destroyed it, then requests updates from the "lbs"
     * provider with 5000 as the minimum time and 10 as the minimum distance.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(activity);
        }
        mAMapLocationManager.requestLocationUpdates(
                "lbs", 5000, 10, this);
    }

    /**
     * Updates are removed before the manager is destroyed and nulled, so the next activate starts
     * from a fresh instance.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    /**
     * Sets isRefresh before redrawing the same ds, so markers are rebuilt without moving the
     * camera.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        aMap.clear();
        isRefresh = true;
        drawMarkers(ds);
    }
}
