/*
 * Shows a resident service profile taken from the session under "Resident", and serves as its
 * owner's view when the "operation" extra is not "list". viewDidLoad wires the top bar and
 * buttons, then calls reloadData, which rebuilds every field, tag, rich-text block and recent
 * review from the model. Favoriting sends a GET request whose reply reaches handler; on success
 * the count is raised, the model is stored back in the session and the screen is rebuilt. Child
 * screens started with request code 100 trigger the same rebuild when they return RESULT_OK.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.FavoriteRepository;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.ReviewModel;
import com.prilavex.applogic.RichTextModel;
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

public class ResidentDetailActivity extends Activity {
	private PageTopBar topbar = null;
	private ResidentModel resident = new ResidentModel();
	private TextView tvFavorCount;
	private TextView tvLikeCount;
	private TextView tvRealName;
	private TextView tvIntro;
	private TextView tvServiceTime;
	private TextView tvServicePrice;
	private TextView tvServiceType;
	private ImageView ivCover;
	private ImageView ivIcon;
	private ImageView ivVerified;
	private LinearLayout tags;
	private LinearLayout detail;
	private LinearLayout lastComments;
	private RelativeLayout commentBtn;
	private Button btCall;
	
	/**
	 * Read from the launching intent. "list" in any case means a visitor view with comment
	 * actions; any other value means the owner's view, with an edit button and no call button.
	 */
	private String operation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resident_detail);
		viewDidLoad();
	}

	private void viewDidLoad() {
		operation = this.getIntent().getStringExtra("operation");
		topbar = (PageTopBar) this.findViewById(R.id.activity_pagetopbar);
		if (topbar != null) {
			topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
				
				@Override
				public void topBarRightButtonClicked() {
					Intent _intent;
					if(operation.equalsIgnoreCase("list")){
						_intent = new Intent(ResidentDetailActivity.this,CommentActivity.class);
						_intent.putExtra("Type", 2);
					}else{
						_intent = new Intent(ResidentDetailActivity.this,EditResidentActivity.class);
						_intent.putExtra("operation","edit");
					}
					// Both targets use request code 100, so onActivityResult reloads after either
					// one returns RESULT_OK.
					startActivityForResult(_intent,100);
				}
				
				@Override
				public void topBarLeftButtonClicked() {
					finish();
				}
				
				@Override
				public void topBarHomeButtonClicked() {
					
				}
			});
		}
		
		tvFavorCount = (TextView)this.findViewById(R.id.favor_count);
		tvLikeCount = (TextView)this.findViewById(R.id.like_count);
		tvRealName = (TextView)this.findViewById(R.id.real_name);
		tvIntro = (TextView)this.findViewById(R.id.intro);
		tvServiceTime = (TextView)this.findViewById(R.id.service_time);
		tvServicePrice = (TextView)this.findViewById(R.id.service_price);
		tvServiceType = (TextView)this.findViewById(R.id.service_type);
		ivCover = (ImageView)this.findViewById(R.id.resident_cover);
		ivIcon = (ImageView)this.findViewById(R.id.icon);
		ivVerified = (ImageView)this.findViewById(R.id.verified);
		commentBtn = (RelativeLayout)this.findViewById(R.id.comment_btn);
		commentBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent(ResidentDetailActivity.this,CommentListActivity.class);
				_intent.putExtra("Type", 2);
				startActivityForResult(_intent,100);
			}
		});
		
		tags = (LinearLayout)this.findViewById(R.id.tags);
		detail = (LinearLayout)this.findViewById(R.id.service_detail);
		lastComments = (LinearLayout)this.findViewById(R.id.last_comments);
		btCall = (Button)this.findViewById(R.id.btn_call);
		
		// Runs last because it writes to every view field looked up above.
		this.reloadData();
	}
	
	public void reloadData(){
		// Read again on each call, so the screen shows whatever is stored under "Resident" at that
		// moment, including the copy that handler puts back after favoriting.
		this.resident = (ResidentModel) Session.getSession().get("Resident");
		this.tvFavorCount.setText(""+this.resident.FavoCount);
		this.tvLikeCount.setText(""+this.resident.Review_Count); 
		
		ImageView favoriteButton = (ImageView)this.findViewById(R.id.favoriteBtn);
		// Target type 2 is used here, in the favorite URL and in addObjectToFavorite, so this
		// local check matches what a successful request records.
		if(FavoriteRepository.checkObjectFavorited(2, resident.ServiceId)){
			favoriteButton.setImageResource(R.drawable.detail_favorited_btn);
			// Disabled and given no listener, so a favorited profile cannot send the request
			// again; in the other branch setOnClickListener replaces any earlier listener on
			// repeated reloads.
			favoriteButton.setEnabled(false);
		}else{
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WebDataRequest.requestGet(100, handler, "/member/favorite?target_type=2&target_id=" + resident.ServiceId);
				}
			});	
		}
		
		tvRealName.setText(resident.ServiceName);
		// When the flag is false, the icon keeps whatever the layout or an earlier reload set.
		if(resident.ServiceVerified){
			ivVerified.setImageResource(R.drawable.resident_verified);
		}
		// Each container is emptied before it is refilled, so repeated reloads do not duplicate
		// tags, detail blocks or reviews.
		tags.removeAllViews();
		ArrayList<String> _tags = AppStripHelper.strToArray(resident.TagList);
		for(int i = 0; i < _tags.size(); i++){
			RelativeLayout lytTag = new RelativeLayout(this);
			TextView tvName = new TextView(this);
			tvName.setText(_tags.get(i));
			tvName.setTextSize(10);
			tvName.setTextColor(Color.WHITE);
			tvName.setBackgroundColor(getResources().getColor(R.color.main_color));
			// Padding values here are in pixels, not density-independent units.
			tvName.setPadding(5, 2, 5, 2);
			lytTag.addView(tvName);
			lytTag.setPadding(5, 0, 5, 0);
			tags.addView(lytTag);
		}
		tvIntro.setText("自我介绍：" + resident.Intro);
		tvServicePrice.setText("价格（元）：" + resident.ServicePrice);
		tvServiceTime.setText("服务时间：" + resident.ServiceHours);
		// Only 1 selects the first label; any other value, including 0, selects the second.
		String type = resident.ServiceType == 1 ? "向导伴侣" : "租车师傅";
		tvServiceType.setText("类型：" + type);
		if(operation.equalsIgnoreCase("list")){
			topbar.setBarTitle(type);
			topbar.setRightButtonText("点评");
		} else {
			topbar.setBarTitle("我的服务");
			topbar.setRightButtonText("编辑");
			btCall.setVisibility(View.GONE);
		}
		
		// The cover is fetched only for a positive image id, while the portrait below is always
		// fetched.
		if(resident.ImageDesc.ImageID>0) {
			DownloadImageTask task = new DownloadImageTask(ivCover);
			task.execute(resident.ImageDesc.ImageUrl);
		}
		DownloadImageTask taskIcon = new DownloadImageTask(ivIcon);
		taskIcon.execute(resident.Member.Portrait.ImageUrl);
		
		detail.removeAllViews();
		int dsize = resident.RichText.size();
		for(int i = 0; i < dsize; i++){
			
			RichTextModel rt = resident.RichText.get(i);
			View itemView = this.getLayoutInflater().inflate( R.layout.public_summary_list_item, null);
			ImageView ivDetailImage = (ImageView)itemView.findViewById(R.id.image);
			// The URL is kept on the view, so the click handler reads the clicked image's own
			// address from its tag.
			ivDetailImage.setTag(rt.getImage_url());
			// An image id of 0 hides the picture and attaches no click handler.
			if(rt.getImage_id()==0){
				ivDetailImage.setVisibility(View.GONE);
			}
			else{
				DownloadImageTask taskDetail = new DownloadImageTask(ivDetailImage);
				taskDetail.execute(rt.getImage_url());
				ivDetailImage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent newintent = new Intent(ResidentDetailActivity.this, ImageViewerActivity.class);		
						newintent.putExtra("url", (String)v.getTag());
						startActivity(newintent);	
					}
				});
			}
			TextView tvDetailText = (TextView)itemView.findViewById(R.id.text);
			// A detail block can thus show only an image, only text, both, or neither.
			if(AppStripHelper.isNullOrEmpty(rt.getText()))
				tvDetailText.setVisibility(View.GONE);
			else
				tvDetailText.setText(rt.getText());
			
			detail.addView(itemView);
		}
		
		lastComments.removeAllViews();
		ArrayList<ReviewModel> rmodels = resident.LastestReview;
		for(int i = 0; i < rmodels.size(); i++){
			ReviewModel rmodel = rmodels.get(i);
			TableLayout _item = (TableLayout)this.getLayoutInflater().inflate(R.layout.public_comment_list_item, null);
			((TextView)_item.findViewById(R.id.commentItem_content)).setText(rmodel.Remark);
			((TextView)_item.findViewById(R.id.commentItem_user)).setText(rmodel.ReviewerName);
			((TextView)_item.findViewById(R.id.commentItem_date)).setText(AppStripHelper.doubleTimeToString(rmodel.ReviewDate, "yyyy-MM-dd"));
			lastComments.addView(_item);
			TableRow tr = new TableRow(this);
			// Dividers go only between reviews: three reviews give item, divider, item, divider,
			// item, five children in all.
			if(i < rmodels.size() - 1){
				tr.setBackgroundResource(R.drawable.detail_divider_line);
				lastComments.addView(tr);
			}
		}
		
		btCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user places the
				// call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+resident.Telephone));  
				startActivity(callIntent);
			}
		});
	}
	
	/**
	 * Bound at construction to the main thread, so the reload and toasts below run on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String strData = msg.getData().getString("ResponseText");
			if(WebDataRequestHelper.validateJsonResponse(strData)){
				try {
					JSONObject jsonObject = WebDataRequestHelper.getJsonObject(strData);
					if(WebDataRequestHelper.validateJsonObject(jsonObject)){
						//添加收藏
						if(msg.arg1==100 && jsonObject.getBoolean("Detail")){
							
							// The repository is updated first so that reloadData finds the object
							// favorited and disables the button. The raised count is written back
							// to the session because reloadData re-reads the model from there.
							FavoriteRepository.addObjectToFavorite(2, resident.ServiceId);
							resident.FavoCount++;
							Session.getSession().put("Resident", resident);
							reloadData();
							
							Toast.makeText(AppStrip.appContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						}
					}
					else{
						// When validateJsonObject rejects the reply, the login screen opens with
						// no extras.
						Intent intent = new Intent(ResidentDetailActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				} catch (Exception e) {		
					// Any exception in the block lands here, including a missing "Detail" or
					// "Message" and anything thrown by reloadData, and shows the same failure
					// toast.
					Toast.makeText(AppStrip.appContext, "收藏失败！", Toast.LENGTH_SHORT).show();
				}			
			}
			super.handleMessage(msg);
		};
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK &&
				requestCode == 100){
			this.reloadData();
			// Passes the change on, so the screen that opened this one also receives RESULT_OK.
			this.setResult(RESULT_OK);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Slides this page out to the right once super.finish has run.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
}
