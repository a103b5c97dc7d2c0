/*
 * Shows one full-width image chosen by the integer Type extra, which defaults to 0 when absent.
 * Type 0 shows an image whose tap opens the system share sheet with a plain-text message built
 * from the area name. Types 1 to 3 set a matching title and add their picture through
 * loadListImage. Image heights are derived from the screen width with fixed ratios.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.UIHelper;

public class OtherActivity extends Activity{

	private LinearLayout imageContainer;
	private PageTopBar topbar;
	private int width;
	
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other);
		
		topbar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			
			@Override
			public void topBarRightButtonClicked() {
			}
			
			@Override
			public void topBarLeftButtonClicked() {
				OtherActivity.this.finish();
			}
			
			@Override
			public void topBarHomeButtonClicked() {
			}
		});
		
		int type = getIntent().getIntExtra("Type", 0);
		
		imageContainer = (LinearLayout)findViewById(R.id.image_content);
		UIHelper uihelper = new UIHelper(this);
		this.width = uihelper.GetScreenWidth();
		if (type ==0) {
			topbar.setBarTitle("关注我们");
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.other_focus_us);
			// Height is width * 879 / 640, with the multiplication done first so integer division
			// drops only the final fraction. A 720-pixel-wide screen gives 632880 / 640 = 988
			// pixels.
			img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width * 879/640));
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// 用于文本类型的分享
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
					intent.putExtra(Intent.EXTRA_TEXT,AppConfig.sharedInstance().AreaName + "旅游通 https://download.example/app/share.html");
					startActivity(intent);
				}
			});
			
			imageContainer.addView(img);
		}else {
			
			// Any other nonzero value leaves the title unchanged. It still goes to loadListImage,
			// which then adds a gray block with no picture.
			if (type == 1) {
				topbar.setBarTitle("版权信息");
			}else if(type == 2){
				topbar.setBarTitle("隐私条款");
			}else if(type == 3){
				topbar.setBarTitle("免责声明");
			}
			
			
			
			loadListImage(type);
		}
		
	}
	
	
	
	public void loadListImage(int type){
		ImageView img = new ImageView(this);
		// Height is width * 1100 / 850; at 720 pixels wide that is 792000 / 850 = 931.
		img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width * 1100/850));
		
		// The small padding over a gray background draws a thin gray frame around the picture.
		img.setPadding(3, 2, 3, 3);
		img.setBackgroundColor(Color.GRAY);
		
		if (type ==1) {
			img.setImageResource(R.drawable.copyright1);
		}
		if (type ==2) {
			img.setImageResource(R.drawable.copyright2);
		}
		if (type ==3) {
			img.setImageResource(R.drawable.copyright3);
		}
		
		imageContainer.addView(img);
		
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
