/*
 * Lets the user choose an area either by browsing a province, city and district tree or by
 * searching with a keyword, and saves a picked search result before going home. loadData chooses
 * the path. With an empty search box it lists provinces from AreaRepository and asks the server
 * only when none are cached; with text it sends a search request. Replies come back on two
 * Handlers keyed by msg.arg1: handler fills provinces and city lists, and handler2 builds search
 * results or district lists, each caching the rows it parses in AreaRepository. Each
 * ProvinceView's child index in layer must match its index in provinces, which both handlers and
 * the click listeners rely on.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.AreaRepository;
import com.prilavex.applogic.CityModel;
import com.prilavex.applogic.ProvinceModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.ProvinceView;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区切换页面（省-市-县 三级联动 / 搜索）
 */
public class SwitchAreaActivity extends Activity {


    /*
	 * layout content layer
	 */
    private LinearLayout layer;

    /*
     * loading indicator
     */
    private PageLoadingIndicator loading;

    /*
     * search
     */
    private EditText searchText;

    /**
     * 省 数据
     */
    private ArrayList<ProvinceModel> provinces = new ArrayList<ProvinceModel>();


    /**
     * Both stay -1 until a province or city row first needs a network load. handler2 reads them
     * to find which ProvinceView receives the reply.
     */
    private int loadProvinceIndex = -1; // index
    private int loadCityIndex = -1; // index

    /*
     * load Data
     */
    private Handler handler = new Handler() {

        // Receives replies from WebDataRequest.requestGet, with the body in the ResponseText entry
        // of the message data. The loading indicator is hidden first, so it also disappears when
        // the reply fails validation.
        @Override
        public void handleMessage(Message msg) {


            String response = msg.getData().getString("ResponseText");

            loading.setVisibility(View.GONE);

            if (WebDataRequestHelper.validateJsonResponse(response)) {

                try {

                    JSONObject JSONObj = WebDataRequestHelper.getJsonObject(response);

                    // A reply that fails validateJsonObject is dropped without any message,
                    // leaving layer as it was.
                    if (!WebDataRequestHelper.validateJsonObject(JSONObj))
                        return;


                    // arg1 100 takes the province-list branch. Any other value is handled as the
                    // city list for the province with that id.
                    if (msg.arg1 == 100) {// Request prov

                        JSONArray Detail = JSONObj.getJSONArray("Detail");
                        // Only the province branch clears layer, so loadProvince below starts from
                        // an empty layer and the row indexes line up.
                        layer.removeAllViews();

                        for (int i = 0; i < Detail.length(); i++) {


                            ProvinceModel model = new ProvinceModel();
                            model.loadWithJsonObject(Detail.getJSONObject(i));

                            // Province rows are cached with 0 and "0" as the third and fourth
                            // arguments, where city rows pass 1 with their province_code and
                            // district rows pass 2 with their city_code. Because of this cache,
                            // later findProvince calls in loadData can serve the list without a
                            // request.
                            AreaRepository.AddArea(
                                    Detail.getJSONObject(i).optString("province_id"),
                                    Detail.getJSONObject(i).optString("province_name"),
                                    0,
                                    "0",
                                    Detail.getJSONObject(i).optString("weather_code"),
                                    Detail.getJSONObject(i).optString("assist_tele"),
                                    Detail.getJSONObject(i).optString("police_tele"),
                                    Detail.getJSONObject(i).optString("report_tele"));

                            // provinces is appended to, not replaced; this path follows loadData
                            // finding the repository empty, so the list then holds only the server
                            // rows.
                            provinces.add(model);
                        }

                        // Builds one ProvinceView per entry now in provinces.
                        loadProvince();

                    } else {

                        /*
                         * Request city
						 */
                        JSONArray Detail2 = JSONObj.getJSONArray("Detail");

                        // Cities are cached with 1 and their province_code, so the next
                        // itemClicked on that province finds them through findCityByParent and
                        // skips the request.
                        ArrayList<CityModel> newCitys = new ArrayList<CityModel>();

                        for (int i = 0; i < Detail2.length(); i++) {

                            CityModel newCity = new CityModel();
                            newCity.loadWithJsonObject(Detail2.getJSONObject(i));

                            AreaRepository.AddArea(
                                    Detail2.getJSONObject(i).optString("city_code"),
                                    Detail2.getJSONObject(i).optString("city_name"),
                                    1,
                                    Detail2.getJSONObject(i).optString("province_code"),
                                    Detail2.getJSONObject(i).optString("weather_code"),
                                    Detail2.getJSONObject(i).optString("assist_tele"),
                                    Detail2.getJSONObject(i).optString("police_tele"),
                                    Detail2.getJSONObject(i).optString("report_tele"));

                            newCitys.add(newCity);
                        }

                        // The child index in layer equals the province index because loadProvince
                        // adds one ProvinceView per province, in order, to a cleared layer. The
                        // request code is the province id, so each reply finds its own row; a row
                        // replaced meanwhile (search or refresh) drops the reply.
                        for (int i = 0; i < provinces.size(); i++)
                            if (provinces.get(i).getProvince_id().equals("" + msg.arg1) && layer.getChildAt(i) instanceof ProvinceView)
                                ((ProvinceView) layer.getChildAt(i)).loadChildren(newCitys);

                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the indicator is already hidden and the
                    // list stays unchanged.
                    e.printStackTrace();

                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_area);

        // viewDidLoad binds the views and starts the first load.
        viewDidLoad();
    }

    /**
     * Every field that loadData reads (searchText, layer, loading) is assigned here before
     * loadData runs at the end.
     */
    private void viewDidLoad() {
        PageTopBar pageTopBar = (PageTopBar) findViewById(R.id.activity_pagetopbar);

        if (pageTopBar != null) {

            pageTopBar
                    .setPageTopBarClickListener(new PageTopBarClickListener() {

                        @Override
                        public void topBarLeftButtonClicked() {
                            finish();
                        }

                        @Override
                        public void topBarRightButtonClicked() {
                            // Refresh clears the search text so loadData takes the browse path. It
                            // also empties the repository table so findProvince returns nothing
                            // and the provinces are fetched from the server again.
                            searchText.setText("");
                            layer.removeAllViews();
                            AreaRepository.truncateTable();
                            loadData();

                        }

                        // The home button has no action on this page.
                        @Override
                        public void topBarHomeButtonClicked() {

                        }
                    });
        }


        /*
         * Content layer.
		 */
        layer = (LinearLayout) findViewById(R.id.area_content);

        /*
         * Loading indicator.
		 */
        loading = (PageLoadingIndicator) findViewById(R.id.activity_loading);


        searchText = (EditText) findViewById(R.id.area_searchTxt);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //搜索，点击了完成按钮
                if (actionId == EditorInfo.IME_NULL) {
                    // A search runs only when actionId is EditorInfo.IME_NULL, the value passed
                    // for the Enter key; other editor actions do nothing here.
                    loadData();
                    //关闭虚拟键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the event to the default editor handling as well.
                return false;
            }

        });

        loadData();

    }


    /**
     * 加载数据
     */
    public void loadData() {
        // A null or empty search string (per isNullOrEmpty) chooses the browse tree; any other
        // text is sent as a search.
        String searchStr = searchText.getText().toString();

        if (AppStripHelper.isNullOrEmpty(searchStr)) { //若为空，使用"省-市-县" 三级联动

            // provinces is replaced by the cached rows. When it is empty, request code 100 makes
            // handler append the server rows and build the list.
            provinces = AreaRepository.findProvince();

            if (provinces.size() == 0) {

                loading.setVisibility(View.VISIBLE);
                WebDataRequest.requestGet(100, handler,
                        "/system/province/list");
            } else {
                // layer is cleared before loadProvince so each ProvinceView's child index equals
                // its index in provinces.
                layer.removeAllViews();
                loadProvince();

            }
        } else {

            // The search reply goes to handler2 with code 100. Uri.encode escapes spaces and
            // non-ASCII characters in the key so they survive in the query string.
            WebDataRequest.requestGet(100, handler2,
                    "/system/area/search?key=" + Uri.encode(searchStr));
        }
    }

    /**
     * Handles search results (code 100) and district lists for a city (any other code, which is
     * the city id).
     */
    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            String response = msg.getData().getString("ResponseText");
            loading.setVisibility(View.GONE);

            if (WebDataRequestHelper.validateJsonResponse(response)) {

                try {

                    JSONObject jsonObj = WebDataRequestHelper
                            .getJsonObject(response);

                    if (!WebDataRequestHelper.validateJsonObject(jsonObj))
                        return;

                    if (msg.arg1 == 100) {// search data
                        final ArrayList<AreaModel> searchAreas;

                        JSONArray detail = jsonObj.getJSONArray("Detail");

                        // Search results replace the whole layer, so any ProvinceView is gone and
                        // a late tree reply fails the instanceof checks.
                        layer.removeAllViews();
                        searchAreas = new ArrayList<AreaModel>();

                        for (int i = 0; i < detail.length(); i++) {

                            AreaModel model = new AreaModel();
                            model.loadWithJsonObject(detail.getJSONObject(i));

                            searchAreas.add(model);

                            final TextView areaText = new TextView(SwitchAreaActivity.this);
                            areaText.setText(model.getArea_name());
                            areaText.setPadding(30, 10, 10, 10);
                            // The tag is the row's position in searchAreas. For example, the third
                            // result gets tag 2, and its click reads searchAreas.get(2).
                            areaText.setTag(i);

                            areaText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    final int j = (Integer) v.getTag();

                                    AreaModel temp = searchAreas.get(j);
                                    // The chosen area is saved in AppConfig before leaving, so the
                                    // home page can read it.
                                    AppConfig.sharedInstance().saveArea(temp);
                                    AppStripHelper.goHome(SwitchAreaActivity.this, true);

                                }
                            });
                            layer.addView(areaText);

                        }
                    } else {

                        /*
                         * City children load
						 */

                        JSONArray Detail2 = jsonObj.getJSONArray("Detail");

                        ArrayList<AreaModel> newAreas = new ArrayList<AreaModel>();

                        for (int i = 0; i < Detail2.length(); i++) {

                            AreaModel newArea = new AreaModel();
                            newArea.loadWithJsonObject(Detail2.getJSONObject(i));

                            // Districts are cached with 2 and their city_code, so childClicked
                            // finds them through findAreaByParent next time.
                            AreaRepository.AddArea(
                                    Detail2.getJSONObject(i).optString("area_code"),
                                    Detail2.getJSONObject(i).optString("area_name"),
                                    2,
                                    Detail2.getJSONObject(i).optString("city_code"),
                                    Detail2.getJSONObject(i).optString("weather_code"),
                                    Detail2.getJSONObject(i).optString("assist_tele"),
                                    Detail2.getJSONObject(i).optString("police_tele"),
                                    Detail2.getJSONObject(i).optString("report_tele"));


                            newAreas.add(newArea);

                        }

                        // Both indexes were recorded in childClicked when this request was sent:
                        // provinceIndex picks the ProvinceView and cityIndex the city row inside it. A layer
                        // replaced meanwhile (search or refresh) drops the reply.
                        if (layer.getChildAt(loadProvinceIndex) instanceof ProvinceView)
                            ((ProvinceView) layer.getChildAt(loadProvinceIndex)).loadGrandson(loadCityIndex, newAreas);

                    }
                } catch (JSONException e) {
                    // Parsing errors are only logged; the tree is left as it was.
                    e.printStackTrace();
                }

            }

        }

    };

    /**
     * 加载省
     */
    public void loadProvince() {

        // i is both the ProvinceView tag and its child position in layer. That match holds only
        // because every caller clears layer before calling this method.
        for (int i = 0; i < provinces.size(); i++) {

            ProvinceModel model = provinces.get(i);

            ProvinceView provView = new ProvinceView(this, model);
            provView.tag = i;
            provView.setProvinceClickListener(new ProvinceView.ProvinceClickListener() {

                // target is used as the province id, both in the query and as the cache key, while
                // index is the row's position in layer. Cached cities are shown at once; otherwise
                // a request is sent.
                @Override
                public void itemClicked(int target, int index) {

                    ArrayList<CityModel> citys = AreaRepository
                            .findCityByParent("" + target);

                    if (citys.size() == 0) {

                        String query = String.format("/system/city/list?province=%d", target);
                        // The request code is the province id, so handler's city branch matches it
                        // against provinces. For example, province id 13 is sent as arg1 13, which
                        // selects the row whose getProvince_id equals "13".
                        WebDataRequest.requestGet(target, handler, query);
                        loading.setVisibility(View.VISIBLE);

                        loadProvinceIndex = index;

                    } else {

                        ProvinceView obj = (ProvinceView) layer
                                .getChildAt(index);

                        obj.loadChildren(citys);

                    }

                }

                @Override
                public void childClicked(int target, int cityIndex, int provinceIndex) {

                    ArrayList<AreaModel> areas = AreaRepository
                            .findAreaByParent("" + target);

                    if (areas.size() == 0) {

                        String query = String.format(
                                "/system/area/list?provinceid=0&city=%d", target);
                        // The request code is the city id, which sends the reply to handler2's
                        // district branch.
                        WebDataRequest.requestGet(target, handler2, query);

                        loading.setVisibility(View.VISIBLE);

                        loadProvinceIndex = provinceIndex;
                        loadCityIndex = cityIndex;

                    } else {

                        // Cached districts go straight to the city row at cityIndex inside the
                        // ProvinceView at provinceIndex.
                        ProvinceView obj = (ProvinceView) layer
                                .getChildAt(provinceIndex);

                        obj.loadGrandson(cityIndex, areas);

                    }

                }

            });
            layer.addView(provView);

        }
    }

    /**
     * These lifecycle overrides only call through to Activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
