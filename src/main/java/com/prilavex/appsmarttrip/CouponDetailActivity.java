/*
 * Shows one coupon and its merchant, and lets the screen's role decide what the top bar's right
 * button does. On a fresh start the coupon comes ready from the shared Session under "Coupon" and
 * is drawn at once. After a restore only the role and pool id survive, so the coupon is fetched
 * again and drawn when the response reaches the handler. viewDidLoad wires the top bar and then
 * calls loadData, which rebuilds every view from the coupon field, so it can run again after an
 * edit.
 */
package com.prilavex.appsmarttrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.CouponModel;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class CouponDetailActivity extends Activity {

    /**
     * Role string from the caller, compared case-insensitively against "admin", "user" and "mine";
     * it picks the right button's action and whether the coupon number is shown.
     */
    private String role;
    /**
     * Starts as an empty model so the restore path has an object for loadWithJsonObject to fill;
     * on a fresh start it is replaced by the instance taken from the Session.
     */
    private CouponModel coupon = new CouponModel();
    private PageTopBar topbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);

        // Only role and PoolId are saved, so a restored activity has no coupon data and must fetch
        // it again; drawing waits for the code-200 response in the handler.
        if (savedInstanceState!=null){
            this.role=savedInstanceState.getString("Role");
            int couponId=savedInstanceState.getInt("CouponId");
            WebDataRequest.requestGet(200, handler, "/coupon/pool/detail?pool_id="+couponId);

        }else {
            this.role = getIntent().getStringExtra("role");
            // The caller puts the chosen coupon into the Session before starting this screen, as
            // CouponListActivity.showDetail does.
            this.coupon = (CouponModel) Session.getSession().get("Coupon");
            viewDidLoad();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate; only the coupon's PoolId is saved,
        // which the restore path uses to fetch the coupon again.
        outState.putString("Role", role);
        outState.putInt("CouponId",coupon.PoolId);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            String json = data.getString("ResponseText");

            if (WebDataRequestHelper.validateJsonResponse(json)) {
                try {
                    JSONObject jsonObject = WebDataRequestHelper.getJsonObject(json);
                    if (WebDataRequestHelper.validateJsonObject(jsonObject)) {
                        switch(msg.arg1)
                        {
                            case 100:
                                Toast.makeText(AppStrip.appContext,jsonObject.getString("Message"),Toast.LENGTH_SHORT).show();
                                break;
                            case 200:
                                // The detail response holds an array under "Detail" and only its
                                // first element is used; viewDidLoad runs here so the top bar is
                                // wired only once data exists.
                                coupon.loadWithJsonObject(jsonObject.getJSONArray("Detail").getJSONObject(0));
                                viewDidLoad();
                                break;
                        }


                    }
                } catch (Exception e) {

                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Wires the top bar's buttons for the current role and then draws the data; role must already
     * be set when this runs.
     */
    public void viewDidLoad(){

        topbar = (PageTopBar) this.findViewById(R.id.activity_topbar);
        topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
            @Override
            public void topBarLeftButtonClicked() {
                // Only the admin role reports RESULT_OK, which the list screen takes as the cue to
                // replace the coupon row from the Session.
                if (role.equalsIgnoreCase("admin")) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }

            @Override
            public void topBarRightButtonClicked() {
                if (role.equalsIgnoreCase("admin")) {
                    // Request code 200 here is an activity request code, matched in
                    // onActivityResult; it is separate from the web request code 200 handled by
                    // the handler.
                    Intent intent = new Intent(CouponDetailActivity.this, EditCouponActivity.class);
                    intent.putExtra("operation", "edit");
                    startActivityForResult(intent,200);
                    overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);

                } else if (role.equalsIgnoreCase("user")) {
                    // A logged-in user sends the grab request, whose answer arrives as code 100
                    // and is shown as a toast with the server's Message; anyone else is sent to
                    // the login screen and must press the button again after returning.
                    if (AppConfig.sharedInstance().isUserLogin()){
                        WebDataRequest.requestGet(100, handler, "/coupon/grab?pool_id=" + coupon.PoolId);

                    }else{
                        Intent loginIntent = new Intent(CouponDetailActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                }
            }

            @Override
            public void topBarHomeButtonClicked() {
                AppStripHelper.goHome(CouponDetailActivity.this,true);
            }

        });
        // Any other role, such as "mine", leaves the right button text unset.
        if (role.equalsIgnoreCase("admin")) {
            topbar.setRightButtonText("编辑");
        } else if (role.equalsIgnoreCase("user")) {
            topbar.setRightButtonText("获取");
        }
        loadData();

    }

    /**
     * Rebuilds every view from coupon. Both rich-text containers are emptied first so a second
     * call, as after editing, does not append duplicates. Each RichTextModel becomes one inflated
     * row whose image is hidden when its image id is 0 and whose text is hidden when empty; an
     * empty list shows a single placeholder layout instead.
     */
    public void loadData(){
        topbar.setBarTitle(coupon.CouponName);
        LinearLayout imageContent= (LinearLayout)findViewById(R.id.couponDetail_imageContent);
        imageContent.removeAllViews();

        ArrayList<RichTextModel> content=coupon.RichText;
        int count=content.size();
        if (count==0) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.public_image_content, null);
            imageContent.addView(view);
        }else {
          for (int i=0;i<count;i++){
              RichTextModel item=content.get(i);
              View imageItem= getLayoutInflater().inflate(R.layout.public_summary_list_item, null);
              ImageView image=(ImageView)imageItem.findViewById(R.id.image);
              if (item.getImage_id()==0){
                  image.setVisibility(View.GONE);
              }else {
                  // Each row starts its own download into its own ImageView.
                  new DownloadImageTask(image).execute(item.getImage_url());
              }
              TextView text=(TextView)imageItem.findViewById(R.id.text);
              if (AppStripHelper.isNullOrEmpty(item.getText())){
                  text.setVisibility(View.GONE);
              }else {
                  text.setText(item.getText());
              }
              imageContent.addView(imageItem);
          }
        }

        // The coupon number is shown only when the screen was opened from the owned-coupon list.
        if (role.equalsIgnoreCase("mine")){
            TextView couponNo=(TextView)findViewById(R.id.couponDetail_couponNo);
            couponNo.setVisibility(View.VISIBLE);
            couponNo.setText("优惠券号："+coupon.PoolNo);
        }

        ((TextView)findViewById(R.id.couponDetail_name)).setText(coupon.CouponName);
        ((TextView)findViewById(R.id.couponDetail_expireDate)).setText(AppStripHelper.doubleTimeToString(coupon.CouponExpireDate,"yyyy年MM月dd日截至"));
        ((TextView)findViewById(R.id.couponDetail_content)).setText(coupon.CouponContent);
        ((TextView)findViewById(R.id.couponDetail_summary)).setText(coupon.CouponSummary);
        MerchantModel merchant=coupon.Merchant;
        LinearLayout merchantImageContent=(LinearLayout)findViewById(R.id.merchantDetail_imageContent);
        merchantImageContent.removeAllViews();
        ArrayList<RichTextModel> mercantContent=coupon.Merchant.richTextList;
        int mercantCount=mercantContent.size();
        if (mercantCount==0){
            LayoutInflater inflater=getLayoutInflater();
            View view=inflater.inflate(R.layout.public_image_content,null);
            merchantImageContent.addView(view);
        }else {
            for (int i=0;i<mercantCount;i++){
                RichTextModel item=mercantContent.get(i);
                View imageItem= getLayoutInflater().inflate(R.layout.public_summary_list_item, null);
                ImageView image=(ImageView)imageItem.findViewById(R.id.image);
                if (item.getImage_id()==0){
                    image.setVisibility(View.GONE);
                }else {
                    new DownloadImageTask(image).execute(item.getImage_url());
                }
                TextView text=(TextView)imageItem.findViewById(R.id.text);
                if (AppStripHelper.isNullOrEmpty(item.getText())){
                    text.setVisibility(View.GONE);
                }else {
                    text.setText(item.getText());
                }
                merchantImageContent.addView(imageItem);
            }
        }

        ((TextView)findViewById(R.id.merchantDetail_summary)).setText("\t\t"+merchant.Summary);
        ((TextView)findViewById(R.id.merchantDetail_address)).setText(merchant.Address);
        ((TextView)findViewById(R.id.merchantDetail_phone)).setText(merchant.ContactPhone);
        ((TextView)findViewById(R.id.merchantDetail_transportation)).setText(""+merchant.Transportation);
        ((TextView)findViewById(R.id.merchantDetail_openHour)).setText(merchant.OpenHours);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 200, the edit screen, is handled; the screen is redrawn from the coupon
        // object held here, without a new fetch.
        if (resultCode==Activity.RESULT_OK){
            if (requestCode==200){
                loadData();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

}
