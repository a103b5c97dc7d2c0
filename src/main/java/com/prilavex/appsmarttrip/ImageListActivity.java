/*
 * Shows the merchant stored in the Session under "Merchant" as a vertical list of image-and-text
 * rows, one for each entry of its richTextList. Each image loads in the background, and tapping it
 * opens ImageViewerActivity with that image's URL, read back from the view's tag. The top bar
 * either closes the page or goes home, and finish plays a slide-out animation. The Session entry
 * must be set before this activity starts, because viewDidLoad reads it without a check.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;

public class ImageListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_list);
		viewDidLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
		super.finish();
		// This must follow super.finish so the exit slides to the right while the page underneath
		// stays still.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}

	public void viewDidLoad() {
		PageTopBar topBar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		if (topBar != null) {
			topBar.setPageTopBarClickListener(new PageTopBarClickListener() {
				@Override
				public void topBarLeftButtonClicked() {
					ImageListActivity.this.finish();
				}
	
				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(ImageListActivity.this, true);
				}
	
				@Override
				public void topBarRightButtonClicked() {
				}
			});
		}

		// The merchant is read from the shared Session map, which other screens fill with the
		// selected merchant before opening a detail page.
		MerchantModel merchant = (MerchantModel) Session.getSession().get("Merchant");
		topBar.setBarTitle(merchant.MerchantName);
		
		LinearLayout llContent = (LinearLayout) findViewById(R.id.content);
		for (int index = 0; index < merchant.richTextList.size(); index++) {
			RichTextModel richText = merchant.richTextList.get(index);
			// Rows are inflated without a parent and appended to the content layout in the same
			// order as richTextList.
			View view = getLayoutInflater().inflate(R.layout.public_image_list_item, null);
			ImageView img = (ImageView)view.findViewById(R.id.image);
			// Keeping the URL on the view lets the click listener read it from whichever image was
			// tapped, instead of capturing the loop variable.
			img.setTag(richText.getImage_url());
			new DownloadImageTask(img).execute(richText.getImage_url());
			img.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ImageListActivity.this, ImageViewerActivity.class);
					intent.putExtra("url", (String)v.getTag());
					startActivity(intent);
				}
			});		
			((TextView)view.findViewById(R.id.text)).setText(richText.getText());
			((TextView)view.findViewById(R.id.number)).setVisibility(View.GONE);
			llContent.addView(view);
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

}
