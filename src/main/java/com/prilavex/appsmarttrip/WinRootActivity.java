/*
 * Builds the app's home screen: a grid of section buttons, a title showing the current area, and
 * an advertisement carousel in a ViewPager with one dot indicator per page. onCreate lays out the
 * views and calls loadData, which requests the advertisement list; the response reaches the
 * handler, which rebuilds the carousel in initPageView. With more than one advertisement, a
 * single-thread scheduler runs ScrollTask every 4 seconds, and it passes each page change to
 * handler2 on the main thread. The location button resolves an address, posts it to the server,
 * stores the matched area in AppConfig and then reloads the advertisements and title through
 * loadData.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AdvertisementModel;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.GetLocationTask;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.SlideImageLayout;
import com.prilavex.uihelper.UIHelper;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinRootActivity extends Activity implements View.OnClickListener {

    /**
     * Set by the first back press and cleared by handler2 3 seconds later, so only a second press
     * inside that window leaves the screen.
     */
    private boolean backButtonTouched = false;
    /**
     * Page chosen by the last section button that has no merchant tag; loadNewPage maps it to an
     * activity.
     */
    private int currentFragmentIndex = 0;

    private TextView title;
    private ArrayList<View> imagePageViews = null;
    private ViewPager viewPager = null;
    private PageListAdapter adapter;
    /**
     * Carousel position shared by ScrollTask, the page-change listener and handler2, which applies
     * it to the ViewPager.
     */
    private int imagePageIndex = 0;
    private ViewGroup imageCircleView = null;
    private ImageView[] imageCircleViews = null;
    private SlideImageLayout slideLayout = null;

    private ArrayList<AdvertisementModel> advs = new ArrayList<AdvertisementModel>();

    /**
     * Rebuilt by each advScroll call and shut down in loadData and onStop so the old timer stops
     * advancing pages.
     */
    private ScheduledExecutorService scheduledExecutorService;

    private PageLoadingIndicator loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_root_win);

        viewDidLoad();

        // Type 0 is used at startup; the location button sets type 1 before its own lookup.
        GetLocationTask.getInstance().setType(0);
        GetLocationTask.getInstance().active();
    }

    private void viewDidLoad() {
        {
            LinearLayout nav = (LinearLayout) findViewById(R.id.root_nav);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nav.getLayoutParams();
            // Keeps the button area at a fixed 640:1119 width-to-height ratio; multiplying before
            // dividing keeps integer precision, e.g. width 720 gives 720 * 1119 / 640 = 1259
            // pixels.
            layoutParams.height = new UIHelper(this).GetScreenWidth() * 1119 / 640;
            nav.setLayoutParams(layoutParams);
        }

        ((Button) findViewById(R.id.root_section0)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section1)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section2)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section3)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section4)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section5)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section6)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section7)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section8)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section9)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section10)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section11)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section12)).setOnClickListener(this);
        ((Button) findViewById(R.id.root_section13)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.activityRoot_locationBtn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.activityRoot_weatherIcon)).setOnClickListener(this);

        imagePageViews = new ArrayList<View>();
        // The adapter wraps the same list that initPageView clears and refills, so
        // notifyDataSetChanged is enough to show new pages.
        adapter = new PageListAdapter(imagePageViews);
        viewPager = (ViewPager) findViewById(R.id.image_slide_page);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ImagePageChangeListener());

        loadData();
        // Looked up after loadData starts the request; the handler hides it on every response,
        // including failed ones.
        loading = (PageLoadingIndicator)findViewById(R.id.activity_loading);
    }

    public void loadArea() {
        title = (TextView)findViewById(R.id.activityRoot_title);
        // Reads the area name from AppConfig, so it is called again after a successful area match
        // to show the new name.
        title.setText(AppConfig.sharedInstance().AreaName + "旅游通");
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WinRootActivity.this, SwitchAreaActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
            }
        });
    }

    public void loadData() {
        // Stops the running carousel timer before the list is replaced; initPageView starts a new
        // one if there are at least two pages.
        if (this.scheduledExecutorService != null)
            this.scheduledExecutorService.shutdown();
        // The response is delivered to handler with code 100, which rebuilds the carousel.
        WebDataRequest.requestGet(100, handler, "/system/advertisement/list?position=10001");

        loadArea();
    }

    public void initPageView() {
        // Clears all carousel state first, because this method runs again after every reload.
        this.imagePageViews.clear();
        this.slideLayout = null;
        this.imagePageIndex = 0;

        // An empty list gets one placeholder item with only a title, so the pager and dots always
        // have at least one page and index arithmetic never works on an empty list.
        if (this.advs.size() == 0) {
            AdvertisementModel advertisementModel = new AdvertisementModel();
            advertisementModel.title = "广告位招租中...";
            this.advs.add(advertisementModel);
        }
        int count = this.advs.size();
        // One dot per page; the page-change listener indexes this array with the pager position.
        this.imageCircleViews = new ImageView[count];

        if (this.imageCircleView == null)
            this.imageCircleView = (ViewGroup) findViewById(R.id.layout_circle_images);
        this.imageCircleView.removeAllViews();

        this.slideLayout = new SlideImageLayout(this, this.advs);
        this.slideLayout.setCircleImageLayout(count);

        // For each advertisement i, adds its slide page and a 10 by 10 dot to the indicator row.
        for (int i = 0; i < count; i++) {
            // add item in layout_slide to list
            this.imagePageViews.add(this.slideLayout.getSlideImageLayout(i));
            // get circle view
            this.imageCircleViews[i] = this.slideLayout.getCircleImageLayout(i);
            // add view into layout
            this.imageCircleView.addView(this.slideLayout.getLinearLayout(this.imageCircleViews[i], 10, 10));
        }

        this.adapter.notifyDataSetChanged();
        this.viewPager.setCurrentItem(this.imagePageIndex);

        // A single page is not scrolled, so no timer is created for it.
        if (count > 1)
            advScroll();
    }

    public void advScroll() {
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // First step after 1 second, then every 4 seconds on a background thread, which is why
        // ScrollTask does not touch views directly.
        this.scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4, TimeUnit.SECONDS);
    }

    @Override
    protected void onStart() {
        // Restarts scrolling after onStop shut the timer down; on the first start the list is
        // still empty, so nothing runs until the data arrives.
        if (this.advs.size() > 1)
            advScroll();

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stops page changes while the screen is not visible.
        if (this.scheduledExecutorService != null)
            this.scheduledExecutorService.shutdown();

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

    @Override
    public void onBackPressed() {
        // Second press inside the 3-second window: leave, then clear the internal cache if the
        // setting asks for it.
        if (backButtonTouched) {
            super.onBackPressed();

            // Clean cache.
            if (AppConfig.sharedInstance().IsClearCache)
                AppStripHelper.cleanInternalCache();
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.info_exit_confirm), Toast.LENGTH_SHORT).show();
            backButtonTouched = true;
            // Message what 0 tells handler2 to reset the flag, which ScrollTask's what 1 messages
            // do not.
            handler2.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Handles server responses on the main thread; the cases match the request codes 100 and 200
     * passed to WebDataRequest.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Hidden before validation so the indicator shown by the location button never stays
            // visible after an invalid reply.
            loading.setVisibility(View.GONE);

            String jsonText = msg.getData().getString("ResponseText");
            // An invalid response leaves the current advertisements and settings unchanged.
            if(!WebDataRequestHelper.validateJsonResponse(jsonText))
                return;
            try {
                JSONObject jsonObject = WebDataRequestHelper.getJsonObject(jsonText);
                if(!WebDataRequestHelper.validateJsonObject(jsonObject))
                    return;

                switch (msg.arg1) {
                    case 100:
                        JSONArray aryObject = jsonObject.getJSONArray("Detail");
                        advs.clear();
                        for (int i = 0; i < aryObject.length(); i++) {
                            AdvertisementModel advertisementModel =  new AdvertisementModel();
                            JSONObject itemObj = aryObject.getJSONObject(i);
                            advertisementModel.loadWithJsonObject(itemObj);
                            // Only entries with a positive image_id are kept; if none are left,
                            // initPageView adds the placeholder.
                            if(advertisementModel.image_id > 0)
                                advs.add(advertisementModel);
                        }
                        initPageView();
                        break;
                    case 200:
                        AreaModel areaModel = new AreaModel();
                        areaModel.loadWithJsonObject(jsonObject.getJSONObject("Detail"));
                        // Copies the matched area into the shared config and saves it before
                        // loadData, which reads AreaName for the title.
                        AppConfig appConfig = AppConfig.sharedInstance();
                        appConfig.AreaCode = areaModel.getArea_code();
                        appConfig.AreaName = areaModel.getArea_name();
                        appConfig.WeatherCode = areaModel.getWeather_code();
                        appConfig.AssistTel = areaModel.getAssist_tel();
                        appConfig.PoliceTel = areaModel.getPolice_tel();
                        appConfig.ReportTel = areaModel.getReport_tel();
                        appConfig.saveToPreference();
                        loadData();
                        break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the main thread: applies imagePageIndex to the pager for every message, and for what
     * 0 ends the back-press window.
     */
    private Handler handler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(imagePageIndex);
            if (msg.what == 0)
                backButtonTouched = false;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each button sets either a merchant tag or a page index; a non-empty tag opens the
        // merchant list, otherwise loadNewPage opens the page for the index.
        String parentTag = "";

        if(id == R.id.root_section7)
            parentTag = this.getString(R.string.parent_tag0);

        if(id == R.id.root_section0)
            parentTag = this.getString(R.string.parent_tag1);

        if(id == R.id.root_section1)
            parentTag = this.getString(R.string.parent_tag2);

        if(id == R.id.root_section2)
            parentTag = this.getString(R.string.parent_tag3);

        if(id == R.id.root_section3)
            parentTag = this.getString(R.string.parent_tag4);

        if(id == R.id.root_section8)
            parentTag = this.getString(R.string.parent_tag5);

        if(id == R.id.root_section4)
            parentTag = this.getString(R.string.parent_tag6);

        // From here on, buttons choose one of eight fixed pages by index; the weather icon uses
        // index 7.
        if(id == R.id.root_section6)
            this.currentFragmentIndex = 0;

        if(id == R.id.root_section10)
            this.currentFragmentIndex = 1;

        if(id == R.id.root_section11)
            this.currentFragmentIndex = 2;

        if(id == R.id.root_section9)
            this.currentFragmentIndex = 3;

        if(id == R.id.root_section5)
            this.currentFragmentIndex = 4;

        if(id == R.id.root_section12)
            this.currentFragmentIndex = 5;

        if(id == R.id.root_section13)
            this.currentFragmentIndex = 6;

        if(id == R.id.activityRoot_weatherIcon)
            this.currentFragmentIndex = 7;

        // The location button neither changes the index nor opens a page; it returns after
        // starting the lookup.
        if(id == R.id.activityRoot_locationBtn) {
            loading.setVisibility(View.VISIBLE);
            GetLocationTask.getInstance().setType(1);
            GetLocationTask.getInstance().setRegeocodeListener(new GetLocationTask.RegeocodeListener() {

                @Override
                public void regeocodeDone(boolean result) {
                    if(result)
                        WebDataRequest.requestPost(200, handler, "/system/area/match",
                            String.format("{\"address\":%s}",
                                JSONObject.quote(AppConfig.sharedInstance().Address)));
                    else {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(AppStrip.appContext, "定位失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }

        if(!AppStripHelper.isNullOrEmpty(parentTag)) {
            Intent intent = new Intent(WinRootActivity.this, MerchantListActivity.class);
            intent.putExtra("parent_tag", parentTag);
            startActivity(intent);
            overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
            // Leaving for another screen resets the exit confirmation, so a later back press asks
            // again.
            backButtonTouched = false;
        } else
            loadNewPage(currentFragmentIndex);
    }

    private void loadNewPage(int pageIndex) {

        Intent intent = null;
        // Indexes 0 and 1 open the same bulletin list and differ only in the Type extra, 1 or 2.
        switch (pageIndex) {
            case 0:
				intent = new Intent(WinRootActivity.this, BulletinListActivity.class);
                intent.putExtra("Type", 1);
                break;
            case 1:
                intent = new Intent(WinRootActivity.this, BulletinListActivity.class);
                intent.putExtra("Type", 2);
                break;
            case 2:
                intent = new Intent(WinRootActivity.this, ResidentListActivity.class);
                break;
            case 3:
                intent = new Intent(WinRootActivity.this, PreferentialActivity.class);
                break;
            case 4:
                intent = new Intent(WinRootActivity.this, MineActivity.class);
                break;
            case 5:
                intent = new Intent(WinRootActivity.this, OfficialActivity.class);
                break;
            case 6:
                intent = new Intent(WinRootActivity.this, MoreActivity.class);
                break;
            case 7:
                intent = new Intent(WinRootActivity.this, WeatherActivity.class);
                break;
            default:
                break;
        }

        startActivity(intent);
        overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
    }

    // 图片轮播切换任务
    private class ScrollTask implements Runnable {

        @Override
        public void run() {
            // Locks on the pager while the shared index is advanced; with 3 pages the index runs
            // 0, 1, 2, 0.
            synchronized (viewPager) {
                imagePageIndex = (imagePageIndex + 1) % advs.size();
                Log.d("tag", imagePageIndex + "/"+advs.size());
                // The page is changed in handler2 on the main thread; what 1 leaves the back-press
                // flag as it is.
                handler2.obtainMessage(1).sendToTarget(); // 通过Handler切换图片（what 1：不清除返回键标志）
            }
        }
    }

    private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // A manual swipe updates the shared index, so automatic scrolling continues from the
            // page the user chose.
            imagePageIndex = index;

            // Marks the dot for the selected page and clears every other dot, e.g. selecting page
            // 1 of 3 highlights dot 1 and clears dots 0 and 2.
            for (int i = 0; i < imageCircleViews.length; i++) {
                imageCircleViews[index].setBackgroundResource(R.drawable.dot_selected);
                if (index != i)
                    imageCircleViews[i].setBackgroundResource(R.drawable.dot_none);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
