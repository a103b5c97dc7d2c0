/*
 * Shows the About page: a top bar whose left button closes the page, a version label read from
 * this app's own package info, and three table rows that each open OtherActivity with an integer
 * "Type" extra picked by the row clicked. finish is overridden so leaving the page plays a
 * slide-out-to-right transition.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class AboutUsSettingActivity extends Activity implements View.OnClickListener {
    private PageTopBar topbar;

    /**
     * Finishes the activity, then overrides its exit animation so the page slides out to the right
     * while the page beneath stays still.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_more_aboutus);

        topbar = (PageTopBar)findViewById(R.id.activitySetting_about_pagetopbar);
        topbar.setBarTitle(getString(R.string.more_action1));
        // Only the left button does anything here; the home and right buttons are left empty.
        topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
            @Override
            public void topBarLeftButtonClicked() {
                AboutUsSettingActivity.this.finish();
            }

            @Override
            public void topBarHomeButtonClicked() {
            }

            @Override
            public void topBarRightButtonClicked() {
            }
        });

        TextView version = (TextView)findViewById(R.id.actiivtySetting_about_version);
        String versionName = this.getVersionName();
        // The version name from getVersionName is shown after a fixed Chinese label prefix.
        version.setText("版本" + versionName);

        ((TableRow)findViewById(R.id.activitySetting_aboutUs_copyrightSection)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.activitySetting_aboutUs_provisionSection)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.activitySetting_aboutUs_disclaimer)).setOnClickListener(this);
    }

    /**
     * Looks up this app's own PackageInfo with flags 0 and returns its versionName; if the lookup
     * throws NameNotFoundException, the preset "1.0.0" is returned instead.
     */
    private String getVersionName() {
        PackageManager packageManager = this.getPackageManager();
        String packageName = this.getPackageName();

        String versionName = "1.0.0";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, OtherActivity.class);
        switch (view.getId()) {
            case R.id.activitySetting_aboutUs_copyrightSection:
                intent.putExtra("Type", 1);
                break;
            case R.id.activitySetting_aboutUs_provisionSection:
                intent.putExtra("Type", 2);
                break;
            case R.id.activitySetting_aboutUs_disclaimer:
                intent.putExtra("Type", 3);
                break;
        }

        this.startActivity(intent);
    }
}
