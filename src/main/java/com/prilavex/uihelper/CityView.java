/*
 * Shows one city as an expandable row: a name label, a check button and a container for the city's
 * areas. Tapping the name while collapsed shows the container and reports the city id and this
 * view's tag to the CityClickListener, after which loadChildren fills the container with a flow of
 * area labels. Tapping the name again empties and hides the container, so the areas are rebuilt on
 * each expand. Choosing the check button or an area label copies that place's codes, name and
 * phone numbers into the shared AppConfig, saves them and returns home.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.CityModel;

import java.util.ArrayList;

public class CityView extends LinearLayout {
	private TextView name;
	private LinearLayout children;
	private Context context;
	/**
	 * True while the area container is shown; flipped after every tap on the name.
	 */
	private boolean isPullDown=false;
	private CityClickListener clickListener=null;
	private ImageView checkBtn;
	private CityModel city = new CityModel();
	/**
	 * Set by the caller and handed back unchanged as the second itemClicked argument.
	 */
	public int tag;

	public CityView(Context context,CityModel info) {
		super(context);
		this.city = info;
		this.context=context;
		initView();  
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void initView() {
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		inflater.inflate(R.layout.public_province_view, this, true);
		name = (TextView) findViewById(R.id.provinceName);
		name.setText(city.getCity_name());
		name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isPullDown){
					setDrawable(name,R.drawable.ic_pull_down);
					children.setVisibility(View.VISIBLE);
					// The city id must be a decimal integer string, since Integer.parseInt throws
					// otherwise.
					clickListener.itemClicked(Integer.parseInt(city.getCity_id()),tag);
				}else{
					setDrawable(name,R.drawable.ic_pull_up);
					// Clearing here means the next expand starts empty, so a later loadChildren
					// call does not stack a second list under the first.
					children.removeAllViews();
					children.setVisibility(View.GONE);
				}
				isPullDown=!isPullDown;
			}});

		checkBtn=(ImageView)findViewById(R.id.checkBtn);
		checkBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConfig appConfig=AppConfig.sharedInstance();
				appConfig.AreaCode=city.getCity_id();
				appConfig.AreaName=city.getCity_name();
				appConfig.WeatherCode=city.getCity_weather();
				appConfig.AssistTel=city.getAssist_tel();
				appConfig.PoliceTel=city.getPolice_tel();
				appConfig.ReportTel=city.getReport_tel();
				appConfig.saveToPreference();
				
				AppStripHelper.goHome(context, true);
			}});
		children = (LinearLayout) findViewById(R.id.provoinceChildren);
	}

	/**
	 * Bounds are set to the drawable's minimum size because setCompoundDrawables draws nothing
	 * without bounds; the arrow goes to the right of the text.
	 */
	public void setDrawable(TextView textView,int resource){
		Drawable drawable = getResources().getDrawable(resource);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		textView.setCompoundDrawables(null,null, drawable, null);
	}

	public void loadChildren(final ArrayList<AreaModel> areas){

		FlowLayout cityLayout = new FlowLayout(context);
		final int cityCount = areas.size();

		TextView textView;
		for (int intIndex=0;intIndex<cityCount;intIndex++) {
			textView=builderTextView(areas.get(intIndex).getArea_name());
			// The index in the tag lets the click handler find its area, e.g. the third label
			// holds 2 and reads areas.get(2).
			textView.setTag(intIndex);
			textView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The captured list is read at click time, so it must not be reordered after
					// loading or labels would pick the wrong area.
					AreaModel areaInfo = areas.get((Integer)v.getTag());
					AppConfig appConfig=AppConfig.sharedInstance();
					appConfig.AreaCode=areaInfo.getArea_code();
					appConfig.AreaName=areaInfo.getArea_name();
					appConfig.WeatherCode=areaInfo.getWeather_code();
					appConfig.AssistTel=areaInfo.getAssist_tel();
					appConfig.PoliceTel=areaInfo.getPolice_tel();
					appConfig.ReportTel=areaInfo.getReport_tel();	
					appConfig.saveToPreference();
					
					AppStripHelper.goHome(context, true);
				}
			});
			cityLayout.addView(textView);
		}
		cityLayout.setBackgroundResource(R.drawable.rect_background);
		children.addView(cityLayout);
		// Padding is in pixels: 20 on the left, 30 on the right.
		children.setPadding(20, 0, 30, 0);
	}

	private TextView builderTextView(String text) {
		TextView textView= new TextView(context);
		textView.setTextSize(14);

		textView.setPadding(10, 5, 10, 5);
		textView.setGravity(Gravity.LEFT);

		textView.setText(text);
		return textView;
	}

	//click listener
	public interface CityClickListener {
		void itemClicked(int id,int tag);
	}

	public void setCityClickListener(CityClickListener listener){
		clickListener=listener;
	}
}
