/*
 * Runs the home screen: a grid of recommended merchants under a header of shortcut icons, plus a
 * bottom menu and location and weather buttons. viewDidLoad sends tagged GET requests for
 * recommended merchants (99), advertisements (100) and the stored area's details (400); when the
 * launch intent marks the app inactive, it also starts a location-based area match (300). One
 * handler receives every reply by its tag in msg.arg1, saving area data to AppConfig and filling
 * the grid, and it also handles the delayed message that ends the double-back exit window. Each
 * click opens either a merchant list filtered by parent tag or a feature screen through
 * loadNewPage.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AdvertisementModel;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.GetLocationTask;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.HeaderGridView;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivity extends Activity implements View.OnClickListener{

	/**
	 * Set by the first back press, and cleared 3 seconds later by message 10 or when a merchant
	 * list is opened.
	 */
	private boolean backButtonTouched = false;// 是否点击返回按钮
	/**
	 * Starts at 0 and is overwritten by the menu and weather clicks; loadNewPage maps indices 0 to
	 * 7 to screens.
	 */
	private int currentFragmentIndex = 0; //第一次启动应用程序，当前选择的切换页下标
	 //首页功能切换
	private ArrayList<AdvertisementModel> advs =  new ArrayList<AdvertisementModel>();
	private ArrayList<MerchantModel> merchant =  new ArrayList<MerchantModel>();
	private TextView title; //标题
	//首页列表切换
	private HomeProductAdapter productAdapter; 	//列表适配器
	private HeaderGridView gridView;
	private PageLoadingIndicator loading;
	/**
	 * Read from the "Actived" extra, true when the extra is absent; false triggers a relocation on
	 * start.
	 */
	private boolean actived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root);
		viewDidLoad();
	}
	
	private void viewDidLoad(){
		//未激活时需要重新定位
		actived=getIntent().getBooleanExtra("Actived", true);
		//产品
		this.gridView = (HeaderGridView)findViewById(R.id.root_gridview);
		this.productAdapter = new HomeProductAdapter(RootActivity.this);
		//添加头信息
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.product_headerview, null);
		this.gridView.addHeaderView(headerView);
		
		this.gridView.setAdapter(this.productAdapter);
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.v("2",""+position );
				// The merchant is looked up by the clicked cell's tag, not by position, which is
				// only logged.
				if(RootActivity.this.productAdapter!=null
						&& RootActivity.this.productAdapter.datasource!=null
						&& RootActivity.this.productAdapter.datasource.size()>0){
					// The tag is parsed as an int to find the merchant, while SelectedIndex stores
					// the tag object itself.
					Session.getSession().put("Merchant", RootActivity.this.productAdapter.datasource.get(Integer.parseInt(view.getTag().toString())));
					Session.getSession().put("SelectedIndex", view.getTag());
					Intent intent = new Intent(RootActivity.this, MerchantDetailActivity.class);
					startActivity(intent);
				}
			}
		});

		
		//首页功能
		ImageView root_nav0 = (ImageView)headerView.findViewById(R.id.root_nav0);
		root_nav0.setOnClickListener(this);
		ImageView root_nav1 = (ImageView)headerView.findViewById(R.id.root_nav1);
		root_nav1.setOnClickListener(this);
		ImageView root_nav2 = (ImageView)headerView.findViewById(R.id.root_nav2);
		root_nav2.setOnClickListener(this);
		ImageView root_nav3= (ImageView)headerView.findViewById(R.id.root_nav3);
		root_nav3.setOnClickListener(this);
		ImageView root_nav4 = (ImageView)headerView.findViewById(R.id.root_nav4);
		root_nav4.setOnClickListener(this);
		ImageView root_nav5 = (ImageView)headerView.findViewById(R.id.root_nav5);
		root_nav5.setOnClickListener(this);
		
		//首页功能		
		ImageButton btn = (ImageButton)findViewById(R.id.root_menu0);
		btn.setOnClickListener(this);
		
		btn = (ImageButton)findViewById(R.id.root_menu2);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.root_menu3);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.root_menu4);
		btn.setOnClickListener(this);
		
		ImageView local_btn = (ImageView)findViewById(R.id.activityRoot_locationBtn);
		local_btn.setOnClickListener(this);
		
		ImageView weather_btn = (ImageView)findViewById(R.id.activityRoot_weatherIcon);
		weather_btn.setOnClickListener(this);
		
		// Each request carries its own tag, and the handler's switch uses that tag to tell the
		// replies apart.
		loadProduct();
		loadData();
		
		//load area
		String ContentParameterFormat= "/system/area/detail?area_code=%s";
		String ContentParameter= String.format(ContentParameterFormat, AppConfig.sharedInstance().AreaCode);
		
		WebDataRequest.requestGet(400, this.handler, ContentParameter);
		
		// The handler runs on the main looper, so no reply can be handled before viewDidLoad
		// returns and this field is set.
		loading = (PageLoadingIndicator)findViewById(R.id.activity_loading);
		// Only an inactive launch relocates, and its reply tag 300 saves the area only when the
		// matched code differs from the stored one.
		if(!actived)
		getLocation(300);
		actived=true;
	}
	
	/**
	 * Sets fixed title text; nothing here reads the stored area.
	 */
	public void loadArea(){	
		this.title = (TextView)findViewById(R.id.activityRoot_title);
		this.title.setText("音明民宿住宿通");
	}
	
	//加载中间广告数据
	public void loadData(){
		WebDataRequest.requestGet(100, this.handler, "/system/advertisement/list?position=10001");
		loadArea();
	}
	
	/**
	 * Asks for the first 6 recommended merchants; replies tagged 99 are appended to the grid's
	 * datasource.
	 */
	public void loadProduct(){
		String ParameterFormat = "/merchant/search?recommend_only=true&page_size=6&page_index=0";
		String ContentParameter = String.format(ParameterFormat);
		WebDataRequest.requestGet(99, this.handler, ContentParameter);
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			String responseText = msg.getData().getString("ResponseText");
			// What 10 is the delayed message posted by onBackPressed; what values other than 10
			// and 20 are handled as network replies carrying ResponseText.
			if(msg.what==10){
				RootActivity.this.backButtonTouched = false;
			}else if(msg.what==20){
				
			}else{
				if(WebDataRequestHelper.validateJsonResponse(responseText)){
					try{
						JSONObject jsonObj = WebDataRequestHelper.getJsonObject(responseText);
						if(WebDataRequestHelper.validateJsonObject(jsonObj)){
							// arg1 is the tag given to the request: 99 for merchants, 200 for a
							// match from the location button, 300 for a match on an inactive
							// launch and 400 for the stored area detail.
							switch(msg.arg1){
							case 99:
								JSONArray merchant_Arr = jsonObj.getJSONArray("Detail");
								for(int i=0;i<merchant_Arr.length();i++){
									MerchantModel obj = new MerchantModel();
									obj.loadWithJsonObject(merchant_Arr.getJSONObject(i));
									RootActivity.this.productAdapter.datasource.add(obj);
								}
								RootActivity.this.productAdapter.notifyDataSetChanged();
								break;
							// A match from the location button always saves the matched area and
							// reloads.
							case 200:
								loading.setVisibility(View.GONE);
								AreaModel area = new AreaModel();
								area.loadWithJsonObject(jsonObj.getJSONObject("Detail"));
								AppConfig.sharedInstance().saveArea(area);
								loadData();
								// 继续执行 case 300 的处理
							case 300:
								loading.setVisibility(View.GONE);
								// The matched code is compared with the stored AreaCode ignoring
								// case; e.g. a match that returns the stored code leaves AppConfig
								// untouched and skips the reload.
								AreaModel area1 = new AreaModel();
								area1.loadWithJsonObject(jsonObj.getJSONObject("Detail"));
								//判断是否改变
								if(!area1.getArea_code().equalsIgnoreCase(AppConfig.sharedInstance().AreaCode)){
									AppConfig.sharedInstance().saveArea(area1);
									loadData();
								}
								break;
							case 400:
								AreaModel area3 = new AreaModel();
								area3.loadWithJsonObject(jsonObj.getJSONObject("Detail"));
								AppConfig.sharedInstance().saveArea(area3);
								break;
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}else{
					// An invalid reply, whatever its tag, only hides the loading indicator.
					loading.setVisibility(View.GONE);
				}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
	}	
	
	//是否退出应用程序，或切换到后台
	@Override
	public void onBackPressed() {
		/*
		 * 如果之前已点击过返回按钮，则退出应用程序，并清除缓存
		 */
		if(backButtonTouched){
			// A second back press inside the 3-second window leaves the screen, and the internal
			// cache is then cleared when IsClearCache is set.
			super.onBackPressed();
			if(AppConfig.sharedInstance().IsClearCache){
				AppStripHelper.cleanInternalCache();
			}
		}else{
			Toast.makeText(this,this.getResources().getString(R.string.info_exit_confirm), Toast.LENGTH_SHORT).show();
			backButtonTouched = true;
			// After 3000 ms message 10 clears the flag, so the second press must come within that
			// time to exit.
			handler.sendEmptyMessageDelayed(10, 3000);
		}
	}

	//切换页面
	@Override
	public void onClick(View v) {
		// An empty parent_tag means the click selects a feature screen instead of a merchant list.
		String parent_tag="";
		int viewID = v.getId();
		// root_menu0 and the six header icons each map to a parent tag string; root_menu2 to
		// root_menu4 select feature indices 4 to 6 and the weather icon selects index 7, e.g.
		// root_menu3 opens OfficialActivity.
		if(viewID==R.id.root_menu0) parent_tag = this.getString(R.string.parent_tag0);
		if(viewID==R.id.root_nav0) parent_tag = this.getString(R.string.parent_tag1);
		if(viewID==R.id.root_nav1) parent_tag = this.getString(R.string.parent_tag2);
		if(viewID==R.id.root_nav2) parent_tag = this.getString(R.string.parent_tag3);
		if(viewID==R.id.root_nav3) parent_tag = this.getString(R.string.parent_tag4);
		if(viewID==R.id.root_nav4) parent_tag = this.getString(R.string.parent_tag5);
		if(viewID==R.id.root_nav5) parent_tag = this.getString(R.string.parent_tag6);
		if(viewID==R.id.root_menu2) this.currentFragmentIndex = 4;
		if(viewID==R.id.root_menu3) this.currentFragmentIndex = 5;
		if(viewID==R.id.root_menu4) this.currentFragmentIndex = 6;
		
		if(viewID==R.id.activityRoot_weatherIcon) this.currentFragmentIndex = 7;
		
		// The location button only starts a relocation with reply tag 200 and opens no screen.
		if(viewID==R.id.activityRoot_locationBtn) {
			getLocation(200);
			return;
			}
		
		if (!AppStripHelper.isNullOrEmpty(parent_tag)){
			Intent intent = new Intent(this, MerchantListActivity.class);
			intent.putExtra("parent_tag", parent_tag);
			startActivity(intent);
			this.overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
			// Opening a merchant list also cancels a pending exit confirmation.
			this.backButtonTouched = false;
		}else{
			this.loadNewPage(this.currentFragmentIndex);
		}
	}
	
	//重定位城市
	private void getLocation(final int tag){
		// Configures the shared GetLocationTask and registers a listener; on success the AppConfig
		// Address is posted as JSON to the area match service, and the tag returns on the handler
		// to pick case 200 or 300.
		GetLocationTask.getInstance().setType(1);
		GetLocationTask.getInstance().setRegeocodeListener(new GetLocationTask.RegeocodeListener() {
			
			@Override
			public void regeocodeDone(boolean isSuccess) {
				if(isSuccess){
					String ContentParameterFormat = "{\"address\":\"%s\"}";
					String ContentParameter = String.format(ContentParameterFormat, AppConfig.sharedInstance().Address);
					WebDataRequest.requestPost(tag, RootActivity.this.handler, "/system/area/match", ContentParameter);
				}else{
					Toast.makeText(AppStrip.appContext, "定位失败！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	//跳转到功能页面
	private void loadNewPage(int fragIndex){
		// Indices 0 to 7 each map to one screen; 0 and 1 both open the bulletin list and differ by
		// the Type extra, 1 or 2.
		Intent intent = null;
		switch(fragIndex){
			case 0:
				intent = new Intent(RootActivity.this,BulletinListActivity.class);
				intent.putExtra("Type", 1);
				break;		
			case 1:
				intent = new Intent(RootActivity.this,BulletinListActivity.class);
				intent.putExtra("Type", 2);
				break;		
			case 2:
				intent = new Intent(RootActivity.this,ResidentListActivity.class);
				break;		
			case 3:
				intent = new Intent(RootActivity.this,PreferentialActivity.class);
				break;	
			case 4:
				intent = new Intent(RootActivity.this,MineActivity.class);
				break;		
			case 5:
				intent = new Intent(RootActivity.this,OfficialActivity.class);
				break;
			case 6:
				intent = new Intent(RootActivity.this,MoreActivity.class);
				break;
			case 7:
				intent= new Intent(this,WeatherActivity.class);
				break;
		}
		// Each feature screen slides in from the right while this screen stays still.
		startActivity(intent);
		this.overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
	}
}
