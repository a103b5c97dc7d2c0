/*
 * Lists coupons in a pull-to-refresh list: either one merchant's coupon pool, fetched page by
 * page, or the signed-in user's owned coupons when role is "mine". Pulling down clears the list
 * and fetches from page 0; pulling up works out the next page from the rows already held.
 * Responses arrive on the handler, which parses them into couponList, the same list the adapter
 * reads, and notifies the adapter. Tapping a row passes the coupon through the Session to
 * CouponDetailActivity, and an OK result puts the Session's coupon back into that row.
 */
package com.prilavex.appsmarttrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.CouponModel;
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

public class CouponListActivity extends Activity {

    private PullToRefreshListView myListView;
    private CouponListAdapter couponAdapter;
    private ArrayList<CouponModel> couponList;
    /**
     * Zero-based page requested next; reset to 0 by pull-down and recomputed from the list size by
     * pull-up.
     */
    private int listPageIndex = 0;
    /**
     * Rows per page, sent as page_size and used when working out the next page index.
     */
    private int listPageSize = 8;
    private int merchantId;
    private String merchantName;
    private String role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);

        // A restored activity reads the saved keys, which differ in case from the intent extra
        // names; either way viewDidLoad rebuilds the list empty and reloads it.
        if (savedInstanceState != null) {
            this.role = savedInstanceState.getString("Role");
            this.merchantName = savedInstanceState.getString("MerchantName");
            this.merchantId = savedInstanceState.getInt("MerchantId");

        } else {
            this.merchantId = getIntent().getIntExtra("merchantId", 0);
            this.merchantName = getIntent().getStringExtra("merchantName");
            this.role = getIntent().getStringExtra("role");
        }
        viewDidLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Role", role);
        outState.putString("MerchantName", merchantName);
        outState.putInt("MerchantId", merchantId);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            String json = data.getString("ResponseText");

            if (myListView.isRefreshing()) {
                myListView.onRefreshComplete();
            }
            if (WebDataRequestHelper.validateJsonResponse(json)) {
                try {
                    JSONObject jsonObject = WebDataRequestHelper.getJsonObject(json);
                    if (WebDataRequestHelper.validateJsonObject(jsonObject)) {

                        switch (msg.arg1) {
                            case 100:
                                JSONArray array = jsonObject.getJSONArray("Detail");
                                for (int i = 0; i < array.length(); i++) {
                                    CouponModel coupon = new CouponModel();
                                    coupon.loadWithJsonObject(array.getJSONObject(i));
                                    couponList.add(coupon);

                                }
                                couponAdapter.notifyDataSetChanged();
                                break;
                            case 101:
                                JSONArray details=jsonObject.getJSONArray("Detail");
                                for (int i=0;i<details.length();i++){
                                    JSONObject item=details.getJSONObject(i);
                                    CouponModel coupon=new CouponModel();
                                    coupon.loadWithJsonObject(item.getJSONObject("coupon_pool"));
                                    couponList.add(coupon);
                                }
                                couponAdapter.notifyDataSetChanged();
                                break;

                        }
                    }
                } catch (Exception e) {

                }
            }
            super.handleMessage(msg);
        }
    };

    public void viewDidLoad() {

        PageTopBar topBar = (PageTopBar) this.findViewById(R.id.activity_pagetopbar);
        topBar.setBarTitle(merchantName);
        if (topBar != null) {
            topBar.setPageTopBarClickListener(new PageTopBarClickListener() {
                @Override
                public void topBarLeftButtonClicked() {
                    finish();
                }

                @Override
                public void topBarRightButtonClicked() {
                    Intent intent = new Intent(CouponListActivity.this, EditCouponActivity.class);
                    intent.putExtra("operation", "add");
                    startActivity(intent);
                }

                @Override
                public void topBarHomeButtonClicked() {
                }
            });
        }
        // The right-button label is set only for admin; the listener opens EditCouponActivity in
        // add mode when the button is pressed.
        if (role.equalsIgnoreCase("admin")) {
            topBar.setRightButtonText("新增");
        }
        if (role.equalsIgnoreCase("mine")) {
            topBar.setBarTitle("我的优惠券");
        }

        myListView = (PullToRefreshListView) this.findViewById(R.id.coupon_listView);
        // The owned-coupon request carries no paging parameters, so that list allows pull-down
        // only; other roles can also pull up for more pages.
        if (role.equalsIgnoreCase("mine")) {
            myListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            myListView.setMode(PullToRefreshBase.Mode.BOTH);
        }
        ListView listView = myListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions are shifted down by one to index couponList, treating position 0 as a
                // row ahead of the data; the size check skips positions past the last coupon.
                position--;
                if (position < couponList.size()) {
                    showDetail(position);
                }
            }
        });

        // The adapter holds this same list, so adds and clears made here show after
        // notifyDataSetChanged.
        couponList = new ArrayList<CouponModel>();
        couponAdapter = new CouponListAdapter(couponList, this);
        listView.setAdapter(couponAdapter);

        myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                listPageIndex = 0;
                couponList.clear();
                couponAdapter.notifyDataSetChanged();
                loadCouponPool();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Rounds the row count up to whole pages: with 8 rows and page size 8, (8 + 7) / 8
                // = 1, so page 1 is requested; with 10 rows, (10 + 7) / 8 = 2.
                listPageIndex = (couponList.size() + listPageSize - 1) / listPageSize;
                loadCouponPool();
            }
        });

        // Puts the list into its refreshing state after 500 ms; loadCouponPool is called only from
        // the refresh listener, so the first data load depends on this refresh.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                myListView.setRefreshing(true);

            }
        }, 500);

    }

    public void loadCouponPool() {
        // The owned list asks for status=0 and ignores the page index; the pool search fills in
        // merchant, page size and page index, with empty tags and order_by 0.
        if (role.equalsIgnoreCase("mine")){
            WebDataRequest.requestGet(101,handler,"/coupon/owned/list?status=0");
        }else {
            String url = "/coupon/pool/search?tags=&merchant_id=%d&order_by=0&page_size=%d&page_index=%d";
            url = String.format(url, merchantId, listPageSize, listPageIndex);
            WebDataRequest.requestGet(100, handler, url);
        }
    }

    /**
     * CouponSelectedIndex lets onActivityResult put the returned coupon back in the same row.
     */
    public void showDetail(int index) {

        // Both Session entries are read back in onActivityResult, and "Coupon" is the object
        // CouponDetailActivity shows; request code 102 is matched there too.
        CouponModel coupon = couponList.get(index);
        Session.getSession().put("CouponSelectedIndex", index);
        Session.getSession().put("Coupon", coupon);

        Intent intent = new Intent(this, CouponDetailActivity.class);
        intent.putExtra("role", this.role);
        startActivityForResult(intent, 102);
        overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 102) {
                // This assumes the list has not changed since showDetail, so that CouponSelectedIndex
                // still points at the same row.
                int selectedIndex = (Integer) Session.getSession().get("CouponSelectedIndex");
                // Removing and inserting at the same index replaces the row while keeping the
                // others in place; the adapter already holds couponList, so the reassignment
                // leaves it pointing at the same list.
                couponList.remove(selectedIndex);
                couponList.add(selectedIndex, (CouponModel) Session.getSession().get("Coupon"));
                couponAdapter.datasource = couponList;
                couponAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void finish() {
        // Admin callers get RESULT_OK each time finish runs, whether from the top bar's back
        // button or elsewhere.
        if (role.equalsIgnoreCase("admin")) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
