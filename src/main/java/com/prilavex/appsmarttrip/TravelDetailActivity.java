/*
 * Shows a travel note, handed over through Session under "Travel", as a vertical list of image and
 * text blocks. viewDidLoad reads the ReviewModel and inflates one row per RichTextModel. A row
 * hides its image when the image id is 0; otherwise it downloads the image with DownloadImageTask
 * and opens ImageViewerActivity with that image's URL on tap. The right top-bar button shares the
 * note as plain text, and finish slides the page out to the right.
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
import com.prilavex.applogic.ReviewModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;

import java.util.ArrayList;

/**
 *  游记页面
 */
public class TravelDetailActivity extends Activity {

	/**
	 * The empty model is replaced in viewDidLoad; the share button reads whatever review holds
	 * when it is tapped.
	 */
	private ReviewModel review= new ReviewModel();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_detail);
		viewDidLoad();
		
	}
	
	/*
	 * 保存状态
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 每次调用这个方法将保存控件树的状态。至关重要的
        super.onSaveInstanceState(outState);
    }
	
	/*
	 * Load View
	 */
	public void viewDidLoad(){
		PageTopBar pageTopBar = (PageTopBar) findViewById(R.id.activity_topbar);

		if (pageTopBar != null) {

			pageTopBar
					.setPageTopBarClickListener(new PageTopBarClickListener() {

						@Override
						public void topBarLeftButtonClicked() {
							finish();
						}

						@Override
						public void topBarRightButtonClicked() {

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
							// The shared text is the note's Remark followed by a link that carries
							// ReviewID in its id parameter.
							sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s http://share.example:9090/admin/PagePublic/ReviewDetailForMobile.aspx?type=2&id=%d", review.Remark,review.ReviewID));
							startActivity(sendIntent);
						}

						@Override
						public void topBarHomeButtonClicked() {

						}
					});
		}
		
		// The previous page must have stored a ReviewModel under "Travel" in the session before
		// this page opens; the cast depends on it.
		review= (ReviewModel) Session.getSession().get("Travel");   //读取上一页传过来的游记数据
		
		//内容
		LinearLayout content = (LinearLayout) findViewById(R.id.travelDetail_Content);
        // Removes anything already in the container before the rows are added.
        content.removeAllViews(); 
        
        ArrayList<RichTextModel> RichText = review.RichText;
        // A note with no rich-text parts shows only the public_image_content placeholder.
        if(RichText.size()==0){
            View imagelayout = getLayoutInflater().inflate(R.layout.public_image_content,null);
            content.addView(imagelayout);
        }else{
        	for(int s=0;s<RichText.size();s++){
                
                RichTextModel model=RichText.get(s);
            	
                View imagelayout = getLayoutInflater().inflate(R.layout.public_summary_list_item,null);
            
                //图片
                ImageView image=(ImageView) imagelayout.findViewById(R.id.image);  
                // The URL is kept as the view's tag so the click listener can read it back from
                // the clicked view.
                image.setTag(model.getImage_url());
                // An image id of 0 means the part has no picture, so the image view is hidden and
                // gets no listener.
                if (model.getImage_id()==0){
                	image.setVisibility(View.GONE);
                }else{
                	new DownloadImageTask(image).execute(model.getImage_url());
                	image.setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View v) {
                            Intent intent = new Intent(TravelDetailActivity.this,ImageViewerActivity.class);
                            intent.putExtra("url", (String) v.getTag()); 
                            startActivity(intent);
                		}
                	});
                }
                
                //文本
                TextView text=(TextView) imagelayout.findViewById(R.id.text);
                // A null or empty text hides the text view, leaving an image-only row.
                if(AppStripHelper.isNullOrEmpty(model.getText())){
                	text.setVisibility(View.GONE);
                }else{
                	text.setText(model.getText());
                }
                content.addView(imagelayout);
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
		// The exit animation is set after super.finish so it applies to this page's closing
		// transition.
		overridePendingTransition(R.anim.page_stay_still,R.anim.page_out_to_right);
	}

}
