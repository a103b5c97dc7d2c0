/*
 * Lists residents from the admin service endpoint and lets the user open or add one. loadData
 * sends a GET tagged 100, and handler appends each returned resident to residentList. A reply
 * whose JSON object fails validation sends the user to login with code 101, and a successful
 * return reloads. Tapping a row stores the resident and its position in Session and opens the
 * detail screen with code 102. An OK result then replaces that row with whatever Session holds
 * under "Resident".
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyServiceActivity extends Activity {
	
	private ArrayList<ResidentModel> residentList;
	private ResidentListAdapter adapter;
	private PageTopBar topbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_service);
		viewDidLoad();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 101) {
				loadData();
			} 
			if (requestCode == 102){				
				// SelectedIndex was stored by onItemClick. Removing and re-inserting at that index
				// keeps the edited resident in its original place in the list.
				int selectedIndex = (Integer)Session.getSession().get("SelectedIndex");
				residentList.remove(selectedIndex);
				residentList.add(selectedIndex,(ResidentModel)Session.getSession().get("Resident"));
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void viewDidLoad() {
		topbar = (PageTopBar) findViewById(R.id.activitySetting_pagetopbar);
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			
			@Override
			public void topBarRightButtonClicked() {
				// The add screen is started without a result code, so a resident created there
				// never comes back through onActivityResult.
				Intent intent = new Intent(MyServiceActivity.this, EditResidentActivity.class);
				intent.putExtra("operation", "add");
				startActivity(intent);
			}
			
			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}
			
			@Override
			public void topBarHomeButtonClicked() {
			}
		});
		residentList = new ArrayList<ResidentModel>();
		adapter = new ResidentListAdapter(this, residentList);
		
		ListView listview = (ListView)findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// This is a plain ListView with no header row, so position maps directly to an
				// index in residentList, unlike on the pull-to-refresh screens.
				ResidentModel resident = residentList.get(position);
				Session.getSession().put("Resident", resident);
				Session.getSession().put("SelectedIndex", position);
				Intent intent = new Intent(MyServiceActivity.this, ResidentDetailActivity.class);
				intent.putExtra("operation", "manage");
				startActivityForResult(intent, 102);
			}
		});
		
		listview.setAdapter(adapter);
		
		loadData();
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String responseText = data.getString("ResponseText");
			if (WebDataRequestHelper.validateJsonResponse(responseText)) {
				try {
					JSONObject json = WebDataRequestHelper.getJsonObject(responseText);
					if (WebDataRequestHelper.validateJsonObject(json)) {
						// arg1 carries the tag 100 given in loadData; replies with any other tag
						// are not added to the list.
						if (msg.arg1 == 100) {
							JSONArray array = json.getJSONArray("Detail");
							for (int i = 0; i < array.length(); i++) {
								ResidentModel resident = new ResidentModel();
								resident.loadWithJsonObject(array.getJSONObject(i));
								residentList.add(resident);
							}
							adapter.notifyDataSetChanged();
						}
					} else {
						Intent it = new Intent(MyServiceActivity.this, LoginActivity.class);
						// Request code 101 makes onActivityResult call loadData again after a
						// successful login.
						startActivityForResult(it, 101);
					}
				} catch (Exception e) {}
			}
			super.handleMessage(msg);
		}
		
	};
	
	public void loadData() {
		// The endpoint takes no paging parameters; the handler appends every resident in the
		// Detail array.
		WebDataRequest.requestGet(100, handler, "/resident/service/admin/list");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
}
