/*
 * A row for one province in an expandable province, city and area picker. Tapping the name toggles
 * a list of CityView rows, and tapping the check icon saves the province as the chosen area and
 * goes home. Expanding does not load cities itself: it reports the province id and this row's tag
 * through ProvinceClickListener, and the receiver fills the rows with loadChildren and later
 * loadGrandson. The tag values let callbacks from nested rows be routed back to the right province
 * and city.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.CityModel;
import com.prilavex.applogic.ProvinceModel;

import java.util.ArrayList;

public class ProvinceView extends LinearLayout {
	private TextView name;
	private ImageView checkBtn;
	private LinearLayout children;
	private boolean isPullDown = false;
	private Context context;
	/**
	 * The owner sets this position. It is passed back in callbacks so the owner knows which
	 * province row fired.
	 */
	public int tag;
	private ProvinceClickListener clickListener = null;
	private ProvinceModel province = new ProvinceModel();
	public ProvinceView(Context context,ProvinceModel p) {
		super(context);
		this.province = p;
		this.context = context;
		this.initView();
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		
	}
	public void initView(){
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.public_province_view, this, true);
		name = (TextView) findViewById(R.id.provinceName);
		name.setText(this.province.getProvince_name());
		name.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isPullDown){
					AppStripHelper.setDrawable(name, R.drawable.ic_pull_down, 3);
					children.setVisibility(View.VISIBLE);
					// The province id is stored as a string and parsed here, so it must be numeric
					// text.
					clickListener.itemClicked(Integer.parseInt(province.getProvince_id()), tag);
				}
				else{
					AppStripHelper.setDrawable(name, R.drawable.ic_pull_up, 3);
					// Collapsing throws away the city rows, so the next expand needs loadChildren
					// to fill them again.
					children.removeAllViews();
					children.setVisibility(View.GONE);
				}
				isPullDown = !isPullDown;
			}
		});
		checkBtn = (ImageView) findViewById(R.id.checkBtn);
		checkBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The whole selection is written into the shared AppConfig and saved to
				// preferences before navigating home.
				AppConfig ac = AppConfig.sharedInstance();
				ac.AreaCode = province.getProvince_id();
				ac.AreaName = province.getProvince_name();
				ac.WeatherCode = province.getProvince_weather();
				ac.AssistTel = province.getAssist_tel();
				ac.PoliceTel = province.getPolice_tel();
				ac.ReportTel = province.getReport_tel();
				ac.saveToPreference();
				AppStripHelper.goHome(context, true);
			}
		});
		
		children = (LinearLayout) findViewById(R.id.provoinceChildren);
	}

	public void loadChildren(ArrayList<CityModel> list){
		if(list.size()>0){
			int size = list.size();
			for(int i=0;i<size;i++){
				CityView cv = new CityView(context, list.get(i));
				// The city's tag equals its child index when the list starts empty. That lets
				// loadGrandson find the city with getChildAt.
				cv.tag = i;
				cv.setCityClickListener(new CityView.CityClickListener() {

					@Override
					public void itemClicked(int child, int tagChild) {
						clickListener.childClicked(child, tagChild, tag);
					}
				});
				children.addView(cv);
			}
		}
	}
	/**
	 * child is the city index that was reported through childClicked. An empty list leaves that
	 * city unchanged.
	 */
	public void loadGrandson(int child, ArrayList<AreaModel> list){
		if(list.size()>0){
			CityView cv = (CityView) children.getChildAt(child);
			cv.loadChildren(list);
		}
	}
	public void setProvinceClickListener(ProvinceClickListener listener){
		this.clickListener = listener;
	}
	public interface ProvinceClickListener{
		public void itemClicked(int pid, int tag);
		public void childClicked(int cid, int tag, int tagProvince);
	}

}
