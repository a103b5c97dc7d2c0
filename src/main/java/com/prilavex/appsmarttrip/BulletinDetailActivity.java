/*
 * Displays one bulletin that was handed over through the shared Session under the key "Bulletin":
 * its title in the top bar and each summary item as an image-and-text row. When the activity is
 * recreated from saved state it goes straight home instead, because the bulletin is read only on a
 * fresh start. Image rows download asynchronously and open ImageViewerActivity with the image URL
 * on tap. The right button shares the title and a public detail link as plain text. The handler
 * can load the bulletin from a "Detail" JSON object under request code 200 and run viewDidLoad
 * again.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.BulletinModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class BulletinDetailActivity extends Activity {
    private BulletinModel bulletin;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bulletin_detail);

        // A non-null bundle means the activity was recreated, so the Session value may no longer
        // be there; returning home avoids rendering without a bulletin.
        if (savedInstanceState != null) {
            AppStripHelper.goHome(this, true);
        }
        else {
            // The launching screen must have stored a BulletinModel under "Bulletin" before
            // starting this activity.
            bulletin = (BulletinModel) Session.getSession().get("Bulletin");
            this.viewDidLoad();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void viewDidLoad() {
        PageTopBar topbar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
        if (topbar != null) {
            topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
                @Override
                public void topBarLeftButtonClicked() {
                    BulletinDetailActivity.this.finish();
                }

                @Override
                public void topBarRightButtonClicked() {
                    // Shares plain text through the system chooser with a fixed "Share" subject.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");

                    // The text is the bulletin title, a space, then a detail page link whose query
                    // carries the bulletin's type and id.
                    String url = String.format("%s http://www.tripapp.example:9090/admin/PagePublic/BulletinDetailForMobile.aspx?type=%d&id=%d", bulletin.Title, bulletin.BulletinType, bulletin.BulletinId);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

                    BulletinDetailActivity.this.startActivity(sharingIntent);
                }

                @Override
                public void topBarHomeButtonClicked() {
                    AppStripHelper.goHome(BulletinDetailActivity.this, true);
                }
            });
        }

        // The bulletin title is shown as the page title.
        topbar.setBarTitle(bulletin.Title);

        content = (LinearLayout)findViewById(R.id.content);
        ArrayList<RichTextModel> summaryList = bulletin.Summary;
        int itemCount = summaryList.size();
        // An empty summary list shows a single placeholder layout instead of rows.
        if (itemCount == 0) {
            View view = getLayoutInflater().inflate(R.layout.public_image_content, null);
            content.addView(view);
        }
        else {
            for (int i = 0; i < itemCount; ++i) {
                RichTextModel summaryItem = summaryList.get(i);
                View view = getLayoutInflater().inflate(R.layout.public_summary_list_item, null);

                ImageView image = (ImageView)view.findViewById(R.id.image);
                // The URL is kept in the view's tag so the click handler reads it from the clicked
                // view rather than from the loop variable.
                image.setTag(summaryItem.getImage_url());
                // An image id of 0 means the item has no picture, so the image view is hidden and
                // gets no click listener.
                if (summaryItem.getImage_id() == 0) {
                    image.setVisibility(View.GONE);
                }
                else {
                    new DownloadImageTask(image).execute(summaryItem.getImage_url());
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(BulletinDetailActivity.this, ImageViewerActivity.class);
                            intent.putExtra("url", (String)view.getTag());
                            BulletinDetailActivity.this.startActivity(intent);
                        }
                    });
                }

                TextView text = (TextView)view.findViewById(R.id.text);
                // Items with empty or null text hide the text view, leaving an image-only row.
                if (AppStripHelper.isNullOrEmpty(summaryItem.getText())) {
                    text.setVisibility(View.GONE);
                }
                else {
                    text.setText(summaryItem.getText());
                }

                content.addView(view);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
    }

    /**
     * Handles server replies for this page. Request code 200 loads the bulletin from the "Detail"
     * object and calls viewDidLoad again to rebuild the page. Any parsing exception is caught and
     * ignored, which leaves the current view unchanged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String responseText = msg.getData().getString("ResponseText");

            if (WebDataRequestHelper.validateJsonResponse(responseText)) {
                try {
                    JSONObject jsonObject = WebDataRequestHelper.getJsonObject(responseText);
                    if (WebDataRequestHelper.validateJsonObject(jsonObject)) {
                        switch (msg.arg1) {
                            case 200: {
                                bulletin.loadWithJsonObject(jsonObject.getJSONObject("Detail"));
                                BulletinDetailActivity.this.viewDidLoad();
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
