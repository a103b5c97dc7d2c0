/*
 * Shows merchants for one parent tag as a ViewPager with one pull-to-refresh list per child tag,
 * plus a map that can replace the pager. Every page shares a single merchantList and
 * MerchantListAdapter, so selecting a page clears the list and reloads it, and only the visible
 * page ever holds data. Loading runs doLoad, then a programmatic refresh, then onPullDownToRefresh
 * or onPullUpToRefresh, then requestData; the reply reaches handler, which appends parsed
 * merchants and redraws map markers while the map is showing. Tapping a row hands the merchant to
 * MerchantDetailActivity through Session, and onActivityResult writes the returned merchant back
 * into the same slot.
 */
package com.prilavex.appsmarttrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MapMarkersTask;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.MerchantTagRepository;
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
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MerchantListActivity extends Activity implements ViewPager.OnPageChangeListener  {

	private PageTopBar topbar						= null;
	/**
	 * True while the pager is hidden and the map is visible; handler checks it to decide whether
	 * new results must also be drawn as markers.
	 */
	private boolean mapIsShow 						= false;
	/**
	 * Also indexes tagList and pageList, and handler compares it with msg.arg1 to discard replies
	 * meant for another page.
	 */
	private int currentPageIndex					= 0;						// 当前页号
	private MapView mapView			 				= null;						// 地图View
	private AMap aMap 								= null;						// 地图对象
	private MapMarkersTask mapMarkersTask			= null;						//地图标记任务
	private ViewPager pager;
	private MerchantListAdapter adapter;
	private ArrayList<MerchantModel> merchantList;
	private ArrayList<View> pageList;											// Pager页
	private NavToolView navTool;
	private Button sortButton;													// 排序按钮
	private AutoCompleteTextView searchText;									// 搜索文本
	private ImageView dataEmpty;												// 数据为空
	
	private Dialog dialog 							= null;
	/**
	 * Entries 0 to 2 double as the order_by value sent to the server; entry 3 closes the dialog
	 * without changing the order.
	 */
	private String[] sortString 					= {"距    离",
			 	 	 									   "价    格",
			 	 	 									   "推荐度",
			 	 	 									   "取    消"};
	/**
	 * order_by value: viewDidLoad and onPageSelected set it to 0 for the default parent tag and 2
	 * for any other parent, and the sort dialog overrides it.
	 */
	private int sortType 							= 2;
	/**
	 * Server result page requested next: a pull-down resets it to 0 and each pull-up adds one, so
	 * with listPageSize 8 the third request after a reset sends page_index=2.
	 */
	private int listPageIndex						= 0;
	private int listPageSize						= 8;
	
	private String parentTagName;
	/**
	 * Child tags shown as pages, with a synthetic "all" tag that viewDidLoad inserts at index 0.
	 */
	private ArrayList<TagModel> tagList;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware menu key opens the same sort dialog as sortButton.
		if (keyCode == KeyEvent.KEYCODE_MENU) {  
			showDialog(0);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == Activity.RESULT_OK) {
			// 200 is the request code used when a row click opens MerchantDetailActivity, and the
			// Session keys read here are the ones written there.
			if (requestCode == 200) {
				int selectedIndex 	= (Integer)Session.getSession().get("SelectedIndex");
				MerchantModel item 	= (MerchantModel)Session.getSession().get("Merchant");

				// Replacing the entry in place keeps the row at its position, so the list does not
				// jump after returning from the detail screen.
				merchantList.remove(selectedIndex);
				merchantList.add(selectedIndex, item);
				
				adapter.datasource = merchantList;
				adapter.notifyDataSetChanged();				
			}
		}
	}
	
	/**
	 * 处理活动创建事件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_merchant_list);
		
		mapView =(MapView)findViewById(R.id.activityMerchantList_map);
		// MapView must receive the activity's lifecycle calls, starting with onCreate, which is
		// why onPause, onResume, onDestroy and onSaveInstanceState forward to it as well.
		mapView.onCreate(savedInstanceState);
		
        if (aMap == null) {
        	aMap = mapView.getMap();
        }

		// On recreation the parent tag and page come from the bundle written in
		// onSaveInstanceState; on a fresh start the parent defaults to parent_tag0, and the
		// intent's parent_tag replaces it whenever extras exist.
		if (savedInstanceState != null) {
			parentTagName 		= savedInstanceState.getString("ParentTagName");
			currentPageIndex 	= savedInstanceState.getInt("CurrentPageIndex");
		// 如果当前活动实例不存在，需要新建实例
		} else {
			parentTagName = getString(R.string.parent_tag0);			// 设置默认父标签
			Bundle extras = getIntent().getExtras();					// 提取传入的参数
			if (extras != null) {
				parentTagName = extras.getString("parent_tag");
			}
		}		
		
		viewDidLoad();	// 业务逻辑处理
	}
	
	/**
	 * 业务逻辑
	 */
	private void viewDidLoad() {
		
		// Builds the tag list, one list page per tag, the pager, the nav bar and the sort and
		// search controls, then starts the first load. The adapter must exist before the pages are
		// built, because every page's ListView is given this same instance.
		merchantList						= new ArrayList<MerchantModel>();
		adapter								= new MerchantListAdapter(merchantList, this);
		topbar								= (PageTopBar) findViewById(R.id.activityMerchantList_pagetopbar);
		
		if(topbar != null) {
			
			topbar.setPageTopBarClickListener(new PageTopBarClickListener(){

				@Override
				public void topBarLeftButtonClicked() {
					finish();
				}

				@Override
				public void topBarRightButtonClicked() {
					// Markers are drawn when switching to the map. After that, handleMessage
					// redraws them while the map stays shown. The animations are looked up by
					// name: the resources built with aapt 1 cannot carry R.anim's ids.
					if (mapIsShow) {
						pager.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(MerchantListActivity.this, getResources().getIdentifier("page_in_from_left", "anim", getPackageName()));
						pager.setAnimation(animation);

						mapIsShow = false;
					}
					else {
						Animation animation = AnimationUtils.loadAnimation(MerchantListActivity.this, getResources().getIdentifier("page_out_to_left", "anim", getPackageName()));
						pager.setAnimation(animation);
						pager.setVisibility(View.GONE);
						mapIsShow = true;
						
						mapMarkersTask.drawMarkers(merchantList);
						topbar.setRightButtonBg(R.drawable.list_btn);
					}
				}
				
				@Override
				public void topBarHomeButtonClicked() {
				}
			});
		}
		
		topbar.setBarTitle(parentTagName);
		
		TagModel allTag = new TagModel();
		// The default parent lists level-100 tags and sorts by order 0; any other parent lists its
		// children and sorts by order 2. The synthetic first tag's TagContent is what page 0 sends
		// as its tag filter: empty for the default parent, the parent's name otherwise.
		if (parentTagName.equalsIgnoreCase(getString(R.string.parent_tag0))) {
			sortType = 0;
			tagList = MerchantTagRepository.findTagList("tag_level=100");
			allTag.TagContent = "";
		}
		else {
			sortType = 2;
			tagList = MerchantTagRepository.findTagListByParent(this.parentTagName);
			allTag.TagContent = parentTagName;
		}
		
		allTag.TagName = getString(R.string.total_tag);
		allTag.TagLevel = 100;
		// Inserting at 0 shifts every real tag up by one, which keeps pager page i, navTool tag i
		// and tagList entry i aligned.
		tagList.add(0, allTag);

		mapMarkersTask					= new MapMarkersTask(this, aMap);	// 创建地图标记任务
		pageList = new ArrayList<View>();
		// One PullToRefreshListView per tag; all of them share adapter and merchantList.
		for(int i = 0; i < tagList.size(); i++) {		
		
			PullToRefreshListView pageView = new PullToRefreshListView(this);
			
			// 设置属性
			pageView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			ListView actualListView = pageView.getRefreshableView();
			actualListView.setAdapter(adapter);

			// 设置回调函数
			actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {					        
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Positions count one row ahead of the first merchant, so one is subtracted to
					// index merchantList; the size check ignores clicks past the last merchant.
					position = position - 1;
					
					if (position < merchantList.size()) {
						MerchantModel item = merchantList.get(position);	// 获取数据源中对应的商家信息
						Session.getSession().put("Merchant", item);			// 添加到会话中	
						Session.getSession().put("SelectedIndex", position);
						Intent intent = new Intent(MerchantListActivity.this, MerchantDetailActivity.class);
						startActivityForResult(intent, 200);				// 通知操作系统开启商家信息Activity
					}

				}
			});

			// 设置下拉刷新回调函数 
			pageView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				// 处理从上到下
	            @Override
	            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	            	// A pull-down restarts from server page 0 and empties the shared list before
	            	// requesting, so the reply replaces the rows instead of extending them.
	            	listPageIndex = 0;
	            	merchantList.clear();
	            	adapter.notifyDataSetChanged();
	            	requestData(); 
	            }

	            // 处理从下到上
	            @Override
	            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	            	// A pull-up keeps the current rows and asks for the next server page, and
	            	// handler appends its items.
	            	listPageIndex += 1;
	            	requestData(); 
	            }                
	            
	        });			
			
			pageList.add(pageView);
		}

		pager = (ViewPager)findViewById(R.id.activityMerchantList_Pager);				// Pager
		pager.setOnPageChangeListener(this);											// 事件处理对象
		pager.setAdapter(new PageListAdapter(pageList));								// 页内容
		
		navTool = (NavToolView)findViewById(R.id.nav_tool);
		// The nav bar is built from the same tagList, so the index it reports can be passed
		// straight to the pager.
		navTool.buildWithTags(tagList);
		navTool.setNavToolClickListener(new NavToolView.NavToolClickListener() {
																						// 标签被点击
			@Override
			public void tagClicked(int tagIndex) {
				pager.setCurrentItem(tagIndex);
			}
		});		
		
		sortButton = (Button)findViewById(R.id.activityMerchantList_sortBtn);			// 排序按钮
		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
			}
		});
		
		searchText = (AutoCompleteTextView)findViewById(R.id.activityMerchantList_searchTxt);
		
		// 监听软键盘中搜索键
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done and unspecified editor actions all reload the current page with the
                // typed text, which requestData reads; returning false leaves the event
                // unconsumed.
                switch(actionId){
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    {  
                    	doLoad();
                    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
                    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
                    }
                    break;
                }
                return false;
            }
        });
		
		dataEmpty = (ImageView)findViewById(R.id.activityMerchantList_dataEmpty);
		
		doLoad();
	}

	/**
	 * 构建对话框
	 */
	@Override
	public Dialog onCreateDialog(int id) {  								

		// Only id 0, the sort dialog, is built here; the created dialog is stored in the dialog
		// field so the item click listener can dismiss it.
		if (id == 0) {  
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
	        TextView titleView = buildTextView(0);
	        titleView.setText("请选择排序方式");
	        
	        builder.setCustomTitle(titleView);
			builder.setAdapter(new BaseAdapter() {
				@Override  
				public View getView(int position, View convertView, ViewGroup parent) {  

					LinearLayout layout = new LinearLayout(MerchantListActivity.this);  
					
					// position / 3 + 1 gives type 1 (orange) for positions 0 to 2 and type 2 (red)
					// for position 3, the cancel entry.
					TextView titleView = buildTextView(position / 3 + 1);
					titleView.setText(sortString[position]);
					layout.addView(titleView);

					return layout;
				}

				@Override
				public int getCount() {
					return 4;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int position) {
					dialog.dismiss();
					
					// Position 3 only dismisses the dialog; positions 0 to 2 become sortType and
					// trigger a reload.
					if (position < 3) {
						sortType = position;
						doLoad();						// 重新加载列表信息
					}
				}
			});  
			
			dialog = builder.create();
		}  
		
		return dialog; 
	}

	/**
	 * 构建文本显示
	 */
	public TextView buildTextView(int type) {						
		
		// Type 0 is the dialog title at size 20 in the default color; type 1 is size 24 orange;
		// type 2 is size 24 red, set after orange so it overrides it. Every type gets a white
		// background.
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
		
		TextView titleView = new TextView(this);
		titleView.setLayoutParams(layoutParams);
    	titleView.setPadding(10, 10, 10, 10);
    	titleView.setGravity(Gravity.CENTER);
    	
    	if (type == 0) {
    		titleView.setTextSize(20);
        }
        else {
        	titleView.setTextSize(24);
        	titleView.setTextColor(getResources().getColor(R.color.text_orange));
        	if (type == 2) {
        		titleView.setTextColor(getResources().getColor(R.color.text_red));
        	}
        }
        
        titleView.setBackgroundColor(getResources().getColor(R.color.text_white));
        
        return titleView;
	}															
	
	/**
	 * Builds the merchant search URL for the visible page from its tag, the search text, sortType
	 * and the paging fields, and sends it; the reply is handled in handler.
	 */
	public void requestData() {
		
		// Hidden before each request; handler shows it again only if the list is still empty after
		// a reply.
		dataEmpty.setVisibility(View.GONE);
		
		String tagName;
		
		// Page 0 filters by the synthetic tag's TagContent, and every other page filters by its
		// own TagName.
		if (this.currentPageIndex == 0) {
			tagName = tagList.get(0).TagContent;
		}
		else {
			tagName = tagList.get(this.currentPageIndex).TagName;
		}
		
		// 子标签与父标签以 "^"（URL编码为%5E）连接
		if(!parentTagName.equalsIgnoreCase(getString(R.string.parent_tag0))) {
			// Example: parent "P" on a page tagged "C" sends tags=P%5EC, while page 0 of that
			// parent has tagName "P", equal to the parent, so it is sent alone. Under the default
			// parent nothing is ever joined.
			if(!tagName.equalsIgnoreCase(parentTagName)) {
				tagName = parentTagName + "%5E" + tagName;
			}
		}
        
        String webUrl =
                String.format(
                		"/merchant/search?tags=%s&keywords=%s&recommend_only=false&order_by=%d&last_item_id=0&page_size=%d&page_index=%d",
                		tagName,
						Uri.encode(searchText.getText().toString()),
                		sortType,
                		this.listPageSize,
                		this.listPageIndex);  

		// Sent with currentPageIndex and handler; handler appends a reply only when its msg.arg1
		// equals currentPageIndex at the moment the reply arrives.
		WebDataRequest.requestGet(this.currentPageIndex, handler, webUrl);
	}
	
	/**
	 * 强制加载列表数据
	 */
	public void doLoad() {
		
		((PullToRefreshListView)pageList.get(currentPageIndex)).setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		// Limiting the page to pull-down first means a pull-up cannot start before the first
		// reply, and handler switches every page to BOTH afterwards. After 500 ms,
		// setRefreshing(true) starts a refresh on the page, which runs onPullDownToRefresh and so
		// resets the list and requests data. currentPageIndex is read when the Runnable runs, so a
		// page change within the delay refreshes the newer page.
		Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                ((PullToRefreshListView)pageList.get(currentPageIndex)).setRefreshing(true);
            }
        };
        handler.postDelayed(r, 500);
	}
	
	/**
	 * 处理事件循环中的响应消息
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	String  responseText = msg.getData().getString("ResponseText");
            
        	// Every page, not only the current one, has its refresh ended and both pull directions
        	// enabled before the reply is checked, so a failed or rejected reply still stops the
        	// spinner.
        	for (int i = 0; i < pageList.size(); i++) {
        		PullToRefreshListView pageView = (PullToRefreshListView)pageList.get(i);
        		
    	        pageView.setMode(PullToRefreshBase.Mode.BOTH);		

    	        if(pageView.isRefreshing()){
    	        	pageView.onRefreshComplete();
    	        }
        	}
        	
            if (WebDataRequestHelper.validateJsonResponse(responseText) == true) {
                try {
                	JSONObject jsonObj = WebDataRequestHelper.getJsonObject(responseText);
                    if (WebDataRequestHelper.validateJsonObject(jsonObj) == true) {
                    	// Replies for a page other than the one now selected are dropped, since
                    	// merchantList belongs to whichever page is visible.
                    	if(msg.arg1 == currentPageIndex) {
	                    	JSONArray jsonArray = jsonObj.getJSONArray("Detail"); 
	                    	for(int i = 0; i < jsonArray.length(); i++) {
	                    		MerchantModel item = new MerchantModel();
	                    		item.loadWithJsonObject(jsonArray.getJSONObject(i));
	                    		merchantList.add(item);
	                    	}
	                    	
	                    	adapter.datasource = merchantList;
	                    	adapter.notifyDataSetChanged();
	                    	
                    		if (mapIsShow) {
                    			mapMarkersTask.drawMarkers(merchantList);
                    		}	                    	                    	
                    	
	                    	// Also reached after a pull-up that returned nothing, but the
	                    	// indicator only appears when the whole list is empty.
	                    	if (merchantList.size() == 0) {
	                    		dataEmpty.setVisibility(View.VISIBLE);
	                    	}
                    		
                    	}
                    }
                } catch (Exception ex) {

                }
            }
        	
            super.handleMessage(msg);
        }
	};
	
	@Override
	protected void onPause() {

        // Forwards the pause to the map and deactivates the marker task before the activity
        // pauses.
        mapView.onPause();
        mapMarkersTask.deactivate();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
		// These are the keys that onCreate reads back on recreation.
		outState.putInt("CurrentPageIndex", this.currentPageIndex);
		outState.putString("ParentTagName", this.parentTagName);
	}

	@Override
	public void finish() {
		// Clears the shared list and pauses the map before the standard finish; the transition
		// keeps the revealed screen still while this one slides out to the right.
		merchantList.clear();
		mapView.onPause();
		
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float pixelOffset, int pixelOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Each page change resets the search text, order, paging and shared list, moves the nav
		// bar highlight and reloads, so no data carries over between pages.
		currentPageIndex = position;
		
		searchText.setText("");
		if(parentTagName.equalsIgnoreCase(getString(R.string.parent_tag0)))
			sortType = 0;
		else
			sortType = 2;
		listPageIndex = 0;
		merchantList.clear();
    	adapter.datasource = merchantList;
    	adapter.notifyDataSetChanged();
		
		navTool.moveTo(position); // 移动到对应标签
		
		doLoad();
	}

}
