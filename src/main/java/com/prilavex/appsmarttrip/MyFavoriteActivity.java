/*
 * Lists saved merchants and saved resident services on two swipeable pages, lets the user select
 * and remove entries, and opens the detail screen of a tapped entry. Saved ids come from
 * FavoriteRepository under type 1 for merchants and type 2 for residents. A pull-to-refresh on
 * either page posts those ids to the server, and the handler turns the JSON reply into models
 * appended to merchantList or residentList. The top bar's right button toggles edit mode through
 * doDelete, and changing page resets edit mode before updating tagselected. Both adapters must
 * exist before setCheckVisible or the handler touches them, which viewDidLoad's order ensures.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.FavoriteRepository;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.TagModel;
import com.prilavex.uihelper.NavToolView;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends Activity implements ViewPager.OnPageChangeListener {

	private RelativeLayout allCheckLayer;
	private CheckBox allCheckBox;
	private ViewPager pager;
	private MerchantListAdapter merchantAdapter;
	private ResidentListAdapter residentAdapter;
	private NavToolView navTool;
	
	
	private int btnStatus = 0;	///0,普通模式;1,编辑模式
	private ArrayList<MerchantModel> merchantList = new ArrayList<MerchantModel>();
	private ArrayList<ResidentModel> residentList = new ArrayList<ResidentModel>();
	/**
	 * Index of the page on screen, 0 for merchants and 1 for residents; it decides which list
	 * doDelete, setAllCheck and doLoad act on.
	 */
	private int tagselected = 0;

	/**
	 * Holds one PullToRefreshListView per tag, in tag order, so an index here is also a pager
	 * position and a tagselected value.
	 */
	private ArrayList<View> pageList = new ArrayList<View>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorites);
		
		viewDidLoad();
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@SuppressWarnings("deprecation")
	public void viewDidLoad()
	{
		PageTopBar pageTopBar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
		if (pageTopBar != null) {
			pageTopBar.setPageTopBarClickListener(new PageTopBarClickListener(){
				
				@Override
				public void topBarLeftButtonClicked()
				{
					finish();
				}
				
				@Override
				public void topBarHomeButtonClicked()	{}
				
				@Override
				public void topBarRightButtonClicked() {
					doDelete();
				}
			});
			
		}
		
		
		ArrayList<TagModel> tags = new ArrayList<TagModel>();
		TagModel tag;

		tag = new TagModel();
		tag.TagName = "商户";
		tags.add(tag);
		
		tag = new TagModel();
		tag.TagName = "当地人";
		tags.add(tag);

		
		
		navTool = (NavToolView)findViewById(R.id.sectionType);
		navTool.buildWithTags(tags);
		navTool.setNavToolClickListener(new NavToolView.NavToolClickListener() {
			
			@Override
			public void tagClicked(int position) {
				pager.setCurrentItem(position);
			}
		});
		
		// Builds one page per tag. index is captured as final so the listeners made in this pass
		// remember their page. Page 0 is bound to merchants and every other page to residents.
		for (int i = 0; i < tags.size(); i++)
		{
			final  int index = i;
			final PullToRefreshListView pageView = new PullToRefreshListView(this);
			pageView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			
			ListView listView = pageView.getRefreshableView();

			if(i ==0 ){
				merchantAdapter = new MerchantListAdapter(merchantList, this);
				listView.setAdapter(merchantAdapter);
			}else{
				residentAdapter  = new ResidentListAdapter(this, residentList);
				listView.setAdapter(residentAdapter);
			}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position includes the pull-to-refresh header
					showDetail(position - 1 , index);
				}
				
			});
			
			
			pageView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					if (index == 0) {
						loadMerchants();
					}
					else {
						loadResidents();
					}
				}	
			});
			
			pageList.add(pageView);
		}
		
		// setCheckVisible is called only after the loop above, because it touches both adapters
		// and they exist only once both pages are built.
		pager = (ViewPager)findViewById(R.id.activity_Pager);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(new PageListAdapter(pageList));
		doLoad();

		allCheckLayer = (RelativeLayout)findViewById(R.id.all_check_container);
		allCheckBox = (CheckBox)findViewById(R.id.all_check);
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAllCheck(isChecked);
			}
		});
		setCheckVisible();
	}
	
	//切换编辑模式, 退出编辑模式时删除已选中的收藏
	public void doDelete() {

		if (btnStatus == 0) {
			
			btnStatus = 1;
		}
		else {
			
			btnStatus = 0;
			
			// Only the page on screen is pruned; ticked entries on the other page stay.
			if (tagselected == 0) {
				// The loop walks backwards so a removal does not shift entries not yet visited.
				// With [A ticked, B ticked], a forward loop would remove A at index 0, move B to
				// index 0, then test index 1 and miss B.
				for(int i = merchantList.size()-1; i>=0; i--){
					if(merchantList.get(i).isChecked){
						// The first argument matches the type passed to getFavoriteObjectIds, so
						// the stored ids stay in step with the list shown.
						FavoriteRepository.removeObject(1, merchantList.get(i).MerchantID); 
						merchantList.remove(i);
					}
				}
			}
			else {
				for(int i = residentList.size()-1; i>=0; i--){
					if(residentList.get(i).isChecked){
						FavoriteRepository.removeObject(2, residentList.get(i).ServiceId); 
						residentList.remove(i);
					}
				}
			}
		}
		// This also calls notifyDataSetChanged on both adapters, which redraws the list after the
		// removals above.
		setCheckVisible();
	}
	
	public void setAllCheck(Boolean isAllChecked) {

		if (tagselected == 0) {
			for(int i= 0;i<merchantList.size();i++){
				merchantList.get(i).isChecked = isAllChecked;
			}
			merchantAdapter.notifyDataSetChanged();
		}
		else {
			for(int i=0;i<residentList.size();i++){
				residentList.get(i).isChecked = isAllChecked;
			}
			residentAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 设置选择框出现或消失
	 */
	public void setCheckVisible()
	{
		if(btnStatus==0){
			allCheckLayer.setVisibility(View.GONE);
			merchantAdapter.type = 0;
			merchantAdapter.notifyDataSetChanged();
			residentAdapter.type = 0;
			residentAdapter.notifyDataSetChanged();
		}else{
			allCheckLayer.setVisibility(View.VISIBLE);
			merchantAdapter.type = 1;
			merchantAdapter.notifyDataSetChanged();
			residentAdapter.type = 1;
			residentAdapter.notifyDataSetChanged();
		}
		// Unchecking the box fires its listener when it was checked, so setAllCheck(false) then
		// unticks every entry on the current page.
		allCheckBox.setChecked(false);
	}
	
	public void loadMerchants(){
		// Cleared before the request because the handler appends to this list; without it a
		// refresh would show every entry twice.
		merchantList.clear();
		merchantAdapter.notifyDataSetChanged();
		WebDataRequest.requestPost(100, handler, "/merchant/searchbyids", FavoriteRepository.getFavoriteObjectIds(1).toString());
	}
	
	public void loadResidents() {
		residentList.clear();
		residentAdapter.notifyDataSetChanged();
		WebDataRequest.requestPost(101, handler, "/resident/service/searchbyids", FavoriteRepository.getFavoriteObjectIds(2).toString());
	}
	
	public void doLoad()
	{	
		if ((tagselected == 0 && merchantList.size() == 0) ||
				(tagselected == 1 && residentList.size() == 0)) {
			// Nothing loads when the page already has entries. The delayed setRefreshing(true)
			// starts the page's pull-to-refresh, whose listener runs loadMerchants or
			// loadResidents. The first load therefore shows the same spinner as a manual pull.
			new Handler().postDelayed(new Runnable(){ 			
				@Override
				public void run() {
					PullToRefreshListView pullRefreshList = (PullToRefreshListView)pageList.get(tagselected);
					pullRefreshList.setRefreshing(true);
				}
			}, 500);
		}
	}
	
	//查看项目详情
	public void showDetail(int position, int tab){

		if (tab == 0) {
			// position arrives already reduced by one for the header; the size check stops a tap
			// beyond the list from reading past its end.
			if (position < merchantList.size()) {
				MerchantModel selectedModel = merchantList.get(position);
				// The tapped model is handed over through Session under "Merchant" rather than as
				// an intent extra.
				Session.getSession().put("Merchant", selectedModel);
				
				Intent intent = new Intent(MyFavoriteActivity.this, MerchantDetailActivity.class);			
				startActivity(intent);
			}	
		} else 
		if (tab == 1) {
			if (position < residentList.size()) {
				ResidentModel resident = residentList.get(position);
				Session.getSession().put("Resident", resident);
				
				Intent intent = new Intent(MyFavoriteActivity.this, ResidentDetailActivity.class);
				intent.putExtra("operation","list");
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	/**
	 * ViewPageChangeListener
	 */
	@Override
	public void onPageScrollStateChanged(int state) {	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}

	@Override
	public void onPageSelected(final int position) {
		// setAllCheck runs before tagselected changes, so it unticks the page being left; edit
		// mode is then switched off for both pages.
		setAllCheck(false);
		btnStatus = 0;
		setCheckVisible();
		tagselected = position;
		doLoad();
		navTool.moveTo(position);
	}
	
    private Handler handler = new Handler()
    {    	
        @Override
        public void handleMessage(Message msg)
        {
    		Bundle bundle = msg.getData();        
        	String responseText = bundle.getString("ResponseText");
    		
        	// Every refreshing page is stopped whichever request this reply answers, so a reply
        	// for one page also ends a spinner on the other.
        	for (int i = 0; i < pageList.size(); i++)
        	{
        		PullToRefreshListView listView = (PullToRefreshListView)pageList.get(i);
        		
        		if (listView.isRefreshing()) {
        			listView.onRefreshComplete();
        		}
        	}
        	        	

    		// A reply that fails validateJsonResponse or validateJsonObject leaves the list
    		// untouched, which after the clear in loadMerchants or loadResidents means empty.
    		if(WebDataRequestHelper.validateJsonResponse(responseText))   	
    		{
	    		try
	    		{   
	    			
	    			JSONObject result = WebDataRequestHelper.getJsonObject(responseText);                
	    			if (WebDataRequestHelper.validateJsonObject(result))
	    			{
		    			// msg.arg1 is compared with the 100 and 101 codes that loadMerchants and
		    			// loadResidents pass to requestPost, which selects the list this reply
		    			// fills.
		    			switch (msg.arg1)
		    			{
			    			case 100:	//商户
			    			{
			    				// Each element of the Detail array becomes one model appended in
			    				// reply order; an empty array leaves the list empty.
			    				JSONArray array = result.getJSONArray("Detail");
			    				
			    				for (int i = 0; i < array.length(); i++)
			    				{
			    					MerchantModel merchant = new MerchantModel();
			    					merchant.loadWithJsonObject(array.getJSONObject(i));
			    					merchantList.add(merchant);
			    				}
			    				
			    				merchantAdapter.notifyDataSetChanged();
			    			}
			    			break;
			    			
			    			case 101: //当地人
			    			{
			    				JSONArray array = result.getJSONArray("Detail");
			    				
			    				for (int i = 0; i < array.length(); i++)
			    				{
			    					ResidentModel resident = new ResidentModel();
			    					resident.loadWithJsonObject(array.getJSONObject(i));
			    					residentList.add(resident);
			    				}
			    				
			    				residentAdapter.notifyDataSetChanged();
			    			}
			    			break;
		    			}
	    			}
	    		}
	    		catch (JSONException e){
	    			// A reply that cannot be read empties only the list it answers.
	    			if (msg.arg1 == 100) {
	    				merchantList.clear();
	    				merchantAdapter.notifyDataSetChanged();
	    			}
	    			else {
	    				residentList.clear();
	    				residentAdapter.notifyDataSetChanged();
	    			}
	    			e.printStackTrace();
	    		}
    		}
    		
        	super.handleMessage(msg);
        }
    };
	
}
