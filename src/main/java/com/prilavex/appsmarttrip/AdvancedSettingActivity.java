/*
 * Lets the user apply for a member grade by choosing one of three tags and entering an ID card or
 * business licence number, then posts the request to the server. viewDidLoad builds the tag list
 * and wires the tag bar so each tap updates currentIndex and calls load. It also preselects the
 * tag from the stored grade. load swaps the field titles and prefills the inputs from the shared
 * AppConfig. The top bar's right button builds a JSON body and posts it with request code 100.
 * handler re-enables the button and, on a validated reply, writes the new grade and number back
 * into AppConfig, saves it and finishes with RESULT_OK.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.TagModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.NavToolView;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdvancedSettingActivity extends Activity {
    private PageTopBar topbar;
    private EditText text1;
    /**
     * Zero-based index into tagList for the selected tag. Index 1, the second tag at level 2, uses
     * the licence number field; every other index uses the ID card field.
     */
    private int currentIndex = 0;
    /**
     * Filled once in viewDidLoad; a tag's position is its TagLevel minus 1.
     */
    private ArrayList<TagModel> tagList = new ArrayList<TagModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_advanced_setting);
        this.viewDidLoad();
    }

    public void viewDidLoad() {
        topbar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
        topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
            @Override
            public void topBarLeftButtonClicked() {
                AdvancedSettingActivity.this.finish();
            }

            @Override
            public void topBarRightButtonClicked() {
                // A request is sent only while CurrentUserGradeAS is above 0. The success path
                // sets it to 0, so further taps only show the waiting toast until that value is
                // raised again.
                if (AppConfig.sharedInstance().CurrentUserGradeAS > 0) {
                    String body;
                    if (currentIndex == 1) {
                        if (AppStripHelper.isNullOrEmpty(text1.getText().toString())) {
                            Toast.makeText(AppStrip.appContext, "请输入营业证号！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // JSONObject.quote escapes the typed text and wraps it in quotes, so %s
                        // receives a valid JSON string literal. For example, index 1 with input
                        // AB12 gives {"member_grade":2,"id_card":"","license_number":"AB12"}.
                        body = String.format("{\"member_grade\":%d,\"id_card\":\"\",\"license_number\":%s}", tagList.get(currentIndex).TagLevel, JSONObject.quote(text1.getText().toString()));
                    }
                    else {
                        if (AppStripHelper.isNullOrEmpty(text1.getText().toString())) {
                            Toast.makeText(AppStrip.appContext, "请输入身份证号！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Same body with the roles swapped: index 0 with input 1234 gives
                        // {"member_grade":1,"id_card":"1234","license_number":""}.
                        body = String.format("{\"member_grade\":%d,\"id_card\":%s,\"license_number\":\"\"}", tagList.get(currentIndex).TagLevel, JSONObject.quote(text1.getText().toString()));
                    }

                    // The button stays disabled until handler receives the reply, so repeated taps
                    // cannot post duplicate requests while one is pending.
                    topbar.setRightButtonEnable(false);
                    WebDataRequest.requestPost(100, handler, "/member/provider/edit", body);
                }
                else {
                    Toast.makeText(AppStrip.appContext, "上次认证还未通过审核，请耐心等候！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void topBarHomeButtonClicked() {
            }
        });

        // The order of these adds sets each tag's index. Index = TagLevel - 1 is what lets a
        // stored grade be mapped back to a tag further down.
        TagModel item1 = new TagModel();
        item1.TagName = "个体户";
        item1.TagLevel = 1;
        tagList.add(item1);

        TagModel item2 = new TagModel();
        item2.TagName = "企业用户";
        item2.TagLevel = 2;
        tagList.add(item2);

        TagModel item3 = new TagModel();
        item3.TagName = "当地人";
        item3.TagLevel = 3;
        tagList.add(item3);

        NavToolView tagView = (NavToolView)findViewById(R.id.claimConfirmType);
        tagView.buildWithTags(tagList);
        tagView.setNavToolClickListener(new NavToolView.NavToolClickListener() {
            @Override
            public void tagClicked(int item) {
                // Records the tapped tag's index before load, because load reads currentIndex to
                // choose titles and the prefilled value.
                currentIndex = item;
                AdvancedSettingActivity.this.load();
            }
        });

        text1 = (EditText)findViewById(R.id.advanceSetting_info1);

        // A stored grade g selects index g - 1, so grade 2 selects the second tag. A grade of 0
        // gives -1, which is clamped to the first tag.
        currentIndex = AppConfig.sharedInstance().CurrentUserGrade - 1;
        if (currentIndex < 0) {
            currentIndex = 0;
        }

        tagView.moveTo(currentIndex);
        this.load();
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

    /**
     * Rewrites both titles and text1 for the current tag. Switching tags therefore replaces
     * anything typed with the saved value for that field type. text2 always gets the saved display
     * name.
     */
    public void load() {
        TextView title1 = (TextView)findViewById(R.id.advanceSetting_title1);
        TextView title2 = (TextView)findViewById(R.id.advanceSetting_title2);

        if (currentIndex == 1) {
            title1.setText(getString(R.string.claim_text4));
            title2.setText(getString(R.string.claim_text5));
            text1.setText(AppConfig.sharedInstance().CurrentLicenseNumber);
        }
        else {
            title1.setText(getString(R.string.claim_text1));
            title2.setText(getString(R.string.claim_text2));
            text1.setText(AppConfig.sharedInstance().CurrentIdCard);
        }

        EditText text2 = (EditText)findViewById(R.id.advanceSetting_info2);
        text2.setText(AppConfig.sharedInstance().CurrentDisplayName);
    }

    /**
     * Handles server replies on the thread that owns this Handler. The body is read from the
     * "ResponseText" bundle entry, and the switch expects arg1 to equal the code given to
     * requestPost.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String responseText = msg.getData().getString("ResponseText");

            // Re-enabled before any validation, so an invalid or failed reply still unlocks the
            // submit button.
            topbar.setRightButtonEnable(true);

            if (WebDataRequestHelper.validateJsonResponse(responseText)) {
                try {
                    JSONObject jsonObject = WebDataRequestHelper.getJsonObject(responseText);
                    if (WebDataRequestHelper.validateJsonObject(jsonObject)) {
                        switch (msg.arg1) {
                            case 100: {
                                // The saved grade becomes the chosen tag's level, and only the
                                // number for the active field type is stored. CurrentUserGradeAS
                                // is then zeroed so another submission is blocked, and everything
                                // is persisted before returning RESULT_OK.
                                AppConfig.sharedInstance().CurrentUserGrade = tagList.get(currentIndex).TagLevel;
                                if (currentIndex == 1) {
                                    AppConfig.sharedInstance().CurrentLicenseNumber = text1.getText().toString();
                                }
                                else {
                                    AppConfig.sharedInstance().CurrentIdCard = text1.getText().toString();
                                }

                                AppConfig.sharedInstance().CurrentUserGradeAS = 0;
                                AppConfig.sharedInstance().saveToPreference();

                                AdvancedSettingActivity.this.setResult(RESULT_OK);
                                AdvancedSettingActivity.this.finish();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            super.handleMessage(msg);
        }
    };
}
