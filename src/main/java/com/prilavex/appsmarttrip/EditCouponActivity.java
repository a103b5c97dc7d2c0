/*
 * Builds or edits a coupon for the merchant held in the session. In edit mode the form is filled
 * from the session's coupon. Three dates come from one shared date picker. An icon and a list of
 * text-and-image blocks are also collected. Pictures from the gallery or camera go through the
 * system crop action into one temp file and are uploaded; the replies reach the handler under
 * codes 200 (icon) and 300 (block image). Saving validates the form, builds a JSON body and posts
 * it, and the handler's case 100 then either returns to the caller or opens the coupon list.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.CouponModel;
import com.prilavex.applogic.ImageItemModel;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.SummaryView;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EditCouponActivity extends Activity implements View.OnClickListener {

	private PageTopBar topbar = null;
	private PageLoadingIndicator loading = null;
	/**
	 * Either "edit" or "add", read from the launching intent; it picks the bar title, the post
	 * path and what the handler does after a successful save.
	 */
	private String operation;
	/**
	 * Taken from the session; its id and tag list go into every save request.
	 */
	private MerchantModel merchant;
	/**
	 * Empty in add mode; in edit mode loadData replaces it with the session's coupon, whose PoolId
	 * selects the record to edit.
	 */
	private CouponModel coupon;

	private EditText textTitle, textOldPrice, textNewPrice, textIntroduct, textSummary, textCouponExpireDate, textExpireDate, textValidDate, textNumber;
	private ImageView imgIcon, addIcon;
	/**
	 * saveData reads these Date fields, not the text fields, when it fills the coupon's date
	 * values.
	 */
	private Date couponExpireDate, expireDate, validDate;
	/**
	 * Selects which date the shared picker writes: 0 coupon expiry, 1 expire date, 2 valid date;
	 * onClick sets it before opening the dialog.
	 */
	private int dateType;

	private ArrayList<RichTextModel> richTexts;
	private LinearLayout content;
	private EditText defaultText;
	/**
	 * Target for the next uploaded image: -1 means the coupon icon, richTexts.size() means append
	 * a new block, and any other value replaces the image of that existing block.
	 */
	private int editIndex;

	//图片上传参数
	private File fileDir = new File(Environment.getExternalStorageDirectory()
			+ "/DCIM/Camera");
	private File file;
	/**
	 * Single crop output file shared by icon and block images; each crop overwrites it, and the
	 * 301/302 results read it back.
	 */
	private Uri cropImageUri = Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg");
	/**
	 * 1 when the icon is being picked (120x120 crop, result 301), 0 for block images (500x500
	 * crop, result 302); set from editIndex in the two photo methods.
	 */
	private int fileType = 0;

	/**
	 * Holds the id and URL of the current icon; case 200 replies refill it and saveData sends its
	 * ImageID.
	 */
	private ImageItemModel icon;  //优惠券图标

	/**
	 * Runs on the main thread for each web reply, with the body under "ResponseText"; msg.arg1 is
	 * switched on with the same codes (100, 200, 300) this class passes to its requests. Replies
	 * failing either validation check only hide the loading indicator.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			String text = msg.getData().getString("ResponseText");

			if(WebDataRequestHelper.validateJsonResponse(text)){
				try {
					JSONObject o = WebDataRequestHelper.getJsonObject(text);
					if(WebDataRequestHelper.validateJsonObject(o)){
						switch(msg.arg1){
						case 100:
							Toast.makeText(AppStrip.appContext, o.getString("Message"), Toast.LENGTH_LONG).show();
							// Edit: the updated coupon goes back into the session and the caller
							// receives RESULT_OK.
							if(operation.equals("edit")){
								Session.getSession().put("Coupon", coupon);
								setResult(Activity.RESULT_OK);
								finish();
							}else{
								// Add: the merchant is flagged as having a coupon before being
								// stored, then the coupon list opens; FLAG_ACTIVITY_CLEAR_TOP
								// removes activities above an existing list instance in the task.
								merchant.HasCoupon = true;
								Session.getSession().put("Merchant", merchant);
								Intent intent=new Intent(EditCouponActivity.this,CouponListActivity.class);
								intent.putExtra("role", "admin");
								intent.putExtra("merchantId", merchant.MerchantID);
								intent.putExtra("merchantName", merchant.MerchantName);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
							break;
						case 200://icon上传
							// The Detail object refills the icon model, whose id is later sent as
							// icon_id, and its URL is downloaded into the preview.
							JSONObject img1 = o.getJSONObject("Detail");
							icon.loadWithJsonObject(img1);
							//将下载的图片显示到控件上
							new DownloadImageTask(imgIcon).execute(icon.ImageUrl);
							break;
						case 300://插图上传
							JSONObject img2 = o.getJSONObject("Detail");
							// editIndex equal to the list size comes from the add-image button, so
							// a block is appended; e.g. with 2 blocks and editIndex 2 the list
							// grows to 3, while editIndex 0 only swaps block 0's image.
							if(editIndex==richTexts.size()){
								RichTextModel model = new RichTextModel();
								model.setImage_id(img2.getInt("image_id"));
								model.setImage_url(img2.getString("image_url"));
								richTexts.add(model);
							}else{
								richTexts.get(editIndex).setImage_id(img2.getInt("image_id"));
								richTexts.get(editIndex).setImage_url(img2.getString("image_url"));
							}
							// Views are rebuilt from the list so the new or changed image shows.
							refreshRichText();
							break;
						}
					}
				} catch (Exception e) {}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both pick results (201 gallery, 202 camera) go to the system crop action with a 1:1
		// aspect, writing to cropImageUri rather than returning data; the crop result (301 icon,
		// 302 block) is then uploaded.
		if(resultCode==RESULT_OK){
			if(requestCode==201){
				// The gallery returns the chosen image's URI in the result intent.
				Uri orignalUri = data.getData();  
				Intent intent = new Intent("com.android.camera.action.CROP");  
				intent.setDataAndType(orignalUri, "image/*");  
				intent.putExtra("crop", "true");  
				intent.putExtra("aspectX", 1);  
				intent.putExtra("aspectY", 1);  
				intent.putExtra("return-data", false);  
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);  
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());     
				if(fileType==1){
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);	
					startActivityForResult(intent, 301);
				}else{
					intent.putExtra("outputX", 500);
					intent.putExtra("outputY", 500);
					startActivityForResult(intent, 302);
				}
			}
			if(requestCode==202){
				// The camera wrote to the file chosen in getPhotoFromCamera, so that path is the
				// crop source.
				Uri orignalUri = Uri.fromFile(file);
				Intent intent = new Intent("com.android.camera.action.CROP");  
				intent.setDataAndType(orignalUri, "image/*");  
				intent.putExtra("crop", "true");  
				intent.putExtra("aspectX", 1);  
				intent.putExtra("aspectY", 1);  
				intent.putExtra("return-data", false);  
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);  
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());     
				if(fileType==1){
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);	
					startActivityForResult(intent, 301);
				}else{
					intent.putExtra("outputX", 500);
					intent.putExtra("outputY", 500);
					startActivityForResult(intent, 302);
				}
			}
			if (requestCode == 301) {
				try {
					// Reads the cropped icon back from the temp file and re-encodes it as JPEG at
					// quality 100 before uploading under code 200.
					InputStream is = getContentResolver().openInputStream(cropImageUri);
					Bitmap bitmap= BitmapFactory.decodeStream(is);
					is.close();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					WebDataRequest.requestUploadFile(200, this.handler, "/system/upload/image", baos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (requestCode == 302) {
				try {
					// Same as the icon path but uploaded under code 300, so the handler stores it
					// in the block at editIndex.
					InputStream is = getContentResolver().openInputStream(cropImageUri);
					Bitmap bitmap= BitmapFactory.decodeStream(is);
					is.close();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					WebDataRequest.requestUploadFile(300, this.handler, "/system/upload/image", baos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_coupon);
		viewDidLoad();
	}

	/**
	 * Reads the mode and merchant, resets the editing state and wires the controls; in edit mode
	 * it then fills the form from the session coupon.
	 */
	private void viewDidLoad() {
		Intent intent = getIntent();
		operation = intent.getStringExtra("operation");
		merchant = (MerchantModel) Session.getSession().get("Merchant");
		icon = new ImageItemModel();
		coupon = new CouponModel();
		dateType = 0;

		richTexts = new ArrayList<RichTextModel>();
		editIndex = -1;

		textTitle = (EditText) findViewById(R.id.activityCoupon_textName);
		textOldPrice = (EditText) findViewById(R.id.activityCoupon_oldPrice);
		textNewPrice = (EditText) findViewById(R.id.activityCoupon_newPrice);
		textIntroduct = (EditText) findViewById(R.id.activityCoupon_textintro);
		textSummary = (EditText) findViewById(R.id.activityCoupon_textSummary);
		textCouponExpireDate = (EditText) findViewById(R.id.activityCoupon_couponExpireDate);
		textExpireDate = (EditText) findViewById(R.id.activityCoupon_textExpireDate);
		textValidDate = (EditText) findViewById(R.id.activityCoupon_textValidDate);
		textNumber = (EditText) findViewById(R.id.activityCoupon_textNumber);
		imgIcon = (ImageView) findViewById(R.id.activityCoupon_icon);

		addIcon = (ImageView) findViewById(R.id.icon_add_btn);
		addIcon.setOnClickListener(this);


		content = (LinearLayout) findViewById(R.id.content);
		defaultText = (EditText) findViewById(R.id.default_text);

		// richTexts starts with one empty block that backs defaultText: the add-image button and
		// saveData both write defaultText into the last entry. In edit mode loadData appends the
		// stored blocks after it.
		RichTextModel x = new RichTextModel();
		richTexts.add(x);

		ImageView addImg=(ImageView) findViewById(R.id.add_img);
		addImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String text = defaultText.getText().toString();
				// With 1 block, editIndex becomes 1, the typed text goes into block 0, and the
				// uploaded image is appended as block 1.
				editIndex = richTexts.size();
				richTexts.get(editIndex-1).setText(text);
				showDialog(2);
			}
		});

		topbar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		if(topbar!=null){
			topbar.setPageTopBarClickListener(new PageTopBarClickListener(){
				@Override
				public void topBarLeftButtonClicked() {
					finish();
				}

				@Override
				public void topBarRightButtonClicked() {
					saveData();
				}

				@Override
				public void topBarHomeButtonClicked() {
				}

			});
		}

		loading = (PageLoadingIndicator) findViewById(R.id.activity_loading);
		loading.bringToFront();
		loading.setVisibility(View.GONE);


		// Edit mode titles the bar and pre-fills the form; loadData runs here, after every view it
		// writes to has been found.
		if(operation.equals("edit")){
			topbar.setBarTitle("编辑优惠券");
			topbar.setRightButtonText("修改");
			loadData();
		}else{
			topbar.setBarTitle("添加优惠券");
			topbar.setRightButtonText("保存");
		}

		ImageView dateBtn=(ImageView) findViewById(R.id.btn_couponExpireDate);
		dateBtn.setOnClickListener(this);
		dateBtn=(ImageView) findViewById(R.id.btn_expireDate);
		dateBtn.setOnClickListener(this);
		dateBtn=(ImageView) findViewById(R.id.btn_validDate);
		dateBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_add_btn:
			// -1 marks the icon as the upload target.
			editIndex = -1;
			showDialog(2);
			break;
		case R.id.btn_couponExpireDate:
			// dateType is set before showDialog because the single cached date dialog reads it
			// only when a date is chosen.
			dateType = 0;
			showDialog(1);
			break;
		case R.id.btn_expireDate:
			dateType = 1;
			showDialog(1);
			break;
		case R.id.btn_validDate:
			dateType = 2;
			showDialog(1);
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case 1:
			// The initial date is today; DatePicker months are zero-based and pass unchanged to
			// getDateFromComponents.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month,
						int day) {
					if(dateType==0){
						// Each branch keeps the Date, shows it as yyyy-MM-dd and stores its double
						// form on the coupon.
						couponExpireDate = AppStripHelper.getDateFromComponents(year, month, day);
						textCouponExpireDate.setText(AppStripHelper.dateTimeToString(couponExpireDate, "yyyy-MM-dd"));
						coupon.CouponExpireDate = AppStripHelper.getDoubleFromDateTime(couponExpireDate);
					}else if(dateType==1){
						expireDate = AppStripHelper.getDateFromComponents(year, month, day);
						textExpireDate.setText(AppStripHelper.dateTimeToString(expireDate, "yyyy-MM-dd"));
						coupon.ExpireDate = AppStripHelper.getDoubleFromDateTime(expireDate);
					}else{
						validDate = AppStripHelper.getDateFromComponents(year, month, day);
						textValidDate.setText(AppStripHelper.dateTimeToString(validDate, "yyyy-MM-dd"));
						coupon.ValidDate = AppStripHelper.getDoubleFromDateTime(validDate);
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 2:
			// Items 0 and 1 launch the gallery or camera; item 2 matches no case and just closes
			// the list.
			String[] items = new String[]{"相册选择", "拍照上传", "取消"};
			builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						getPhotoFromGallery();
						break;
					case 1:
						getPhotoFromCamera();
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}



	public void getPhotoFromGallery(){
		// fileType follows editIndex so the crop step knows the target size.
		if(editIndex<0){
			fileType = 1;
		}else{
			fileType = 0;
		}
		Intent intent=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 201);
	}

	public void getPhotoFromCamera(){
		if(editIndex<0){
			fileType = 1;
			// Icon and block photos use different temp names under DCIM/Camera.
			file = new File(fileDir, "temp_icon.jpg");
		}else{
			fileType = 0;
			file = new File(fileDir, "temp_image.jpg");
		}
		// The camera is launched only when external storage is mounted; otherwise only a toast is
		// shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(file));
			startActivityForResult(intent, 202);				
		} else {
			Toast.makeText(AppStrip.appContext, getString(R.string.long_text8),
					Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Takes the coupon from the session, replacing the empty one, and copies its fields into the
	 * form and the three Date fields, so saveData converts them back unchanged if no new date is
	 * picked.
	 */
	public void loadData(){
		coupon = (CouponModel) Session.getSession().get("Coupon");
		textTitle.setText(coupon.CouponName);
		textOldPrice.setText(""+coupon.CouponPrice);
		textNewPrice.setText(""+coupon.CouponValue);
		textIntroduct.setText(coupon.CouponContent);
		textSummary.setText(coupon.CouponSummary);
		textCouponExpireDate.setText(AppStripHelper.doubleTimeToString(coupon.CouponExpireDate, "yyyy-MM-dd"));
		textExpireDate.setText(AppStripHelper.doubleTimeToString(coupon.ExpireDate, "yyyy-MM-dd"));
		textValidDate.setText(AppStripHelper.doubleTimeToString(coupon.ValidDate, "yyyy-MM-dd"));
		textNumber.setText(""+coupon.PoolSize);
		couponExpireDate = AppStripHelper.getDateTimeFromDouble(coupon.CouponExpireDate);
		expireDate = AppStripHelper.getDateTimeFromDouble(coupon.ExpireDate);
		validDate = AppStripHelper.getDateTimeFromDouble(coupon.ValidDate);
		
		// Id and URL are copied into the separate icon model, which saveData assigns back to
		// coupon.Icon.
		icon.ImageID = coupon.Icon.ImageID;
		icon.ImageUrl = coupon.Icon.ImageUrl;
		new DownloadImageTask(imgIcon).execute(icon.ImageUrl);
		
		int count = coupon.RichText.size();
		for(int i=0; i<count; i++){
			richTexts.add(coupon.RichText.get(i));
		}
		refreshRichText();
	}

	/**
	 * Rebuilds every block view from richTexts; only the last is flagged as last, and each
	 * listener writes edits back by its index. The last block's text is then copied into
	 * defaultText.
	 */
	public void refreshRichText(){
		content.removeAllViews();

		int count = richTexts.size();

		for(int i=0; i<count; i++){
			SummaryView summary;
			summary = new SummaryView(this);
			summary.setTagIndex(i);
			summary.setIsLastOne(false);
			if(i==count-1){
				summary.setIsLastOne(true);
			}
			summary.loadRichText(richTexts.get(i));
			summary.setSummaryClickListener(new SummaryView.SummaryClickListener(){
				@Override
				public void imageClicked(int index) {
					// An image tap targets that block, so the next upload replaces its image.
					editIndex = index;
					showDialog(2);
				}

				@Override
				public void textChanged(int index, String text) {
					richTexts.get(index).setText(text);
				}

			});
			content.addView(summary);
		}
		if(count>0){
			defaultText.setText(richTexts.get(count-1).getText());
		}
	}

	/**
	 * Checks each field in order, stopping at the first failure with a toast, copies the form into
	 * coupon, then posts it as JSON under request code 100.
	 */
	public void saveData(){
		if(AppStripHelper.isNullOrEmpty(textTitle.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请填写优惠名称！", Toast.LENGTH_SHORT).show();
			return ;
		}
		coupon.CouponName = textTitle.getText().toString();
		
		if(AppStripHelper.isNullOrEmpty(textOldPrice.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请设置优惠券原价！", Toast.LENGTH_SHORT).show();
			return ;
		}
		try {
			coupon.CouponPrice = Float.parseFloat(textOldPrice.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(AppStrip.appContext, "请设置优惠券原价！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(AppStripHelper.isNullOrEmpty(textNewPrice.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请设置优惠券优惠价！", Toast.LENGTH_SHORT).show();
			return ;
		}
		try {
			coupon.CouponValue = Float.parseFloat(textNewPrice.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(AppStrip.appContext, "请设置优惠券优惠价！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// Equal prices pass; e.g. with price 100, value 80 is accepted and value 120 is rejected.
		if(coupon.CouponValue>coupon.CouponPrice){
			Toast.makeText(AppStrip.appContext, "优惠价不能高于原价！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(AppStripHelper.isNullOrEmpty(textCouponExpireDate.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请设置有效期！", Toast.LENGTH_SHORT).show();
			return ;
		}
		coupon.CouponExpireDate = AppStripHelper.getDoubleFromDateTime(couponExpireDate);
		
		if(AppStripHelper.isNullOrEmpty(textExpireDate.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请设置截至日期！", Toast.LENGTH_SHORT).show();
			return ;
		}
		coupon.ExpireDate = AppStripHelper.getDoubleFromDateTime(expireDate);
		
		if(AppStripHelper.isNullOrEmpty(textValidDate.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请设置生效日期！", Toast.LENGTH_SHORT).show();
			return ;
		}
		coupon.ValidDate = AppStripHelper.getDoubleFromDateTime(validDate);
		
		// Together with the next check this requires CouponExpireDate >= ExpireDate >= ValidDate
		// on the double values; e.g. ValidDate 1, ExpireDate 3, CouponExpireDate 2 fails here.
		if(coupon.CouponExpireDate<coupon.ExpireDate){
			Toast.makeText(AppStrip.appContext, "优惠券有效期应该在截至日期之后！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(coupon.ExpireDate<coupon.ValidDate){
			Toast.makeText(AppStrip.appContext, "领取日期应该在截至日期之前！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(AppStripHelper.isNullOrEmpty(textNumber.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请设置优惠券数量！", Toast.LENGTH_SHORT).show();
			return ;
		}
		coupon.PoolSize = Integer.parseInt(textNumber.getText().toString());
		
		coupon.CouponContent = textIntroduct.getText().toString();
		coupon.CouponSummary = textSummary.getText().toString();
		coupon.Icon = icon;
		// The last block takes its text from defaultText before the list is attached to the
		// coupon.
		richTexts.get(richTexts.size()-1).setText(defaultText.getText().toString());
		coupon.RichText = richTexts;

		// text values are quoted and escaped as JSON strings
		String request = String.format(Locale.US, "{\"merchant_id\":%d,\"tag_list\":%s,\"coupon_name\":%s,\"valid_date\": %f,\"expire_date\":%f,\"coupon_expire_date\":%f,\"coupon_value\": %f,\"coupon_price\": %f,\"summary\":%s,\"content\":%s,\"icon_id\":%d,\"richtext\":%s,\"pool_size\":%d}", merchant.MerchantID, JSONObject.quote(merchant.TagList), JSONObject.quote(coupon.CouponName), coupon.ValidDate, coupon.ExpireDate, coupon.CouponExpireDate, coupon.CouponValue , coupon.CouponPrice, JSONObject.quote(coupon.CouponSummary), JSONObject.quote(coupon.CouponContent), coupon.Icon.ImageID, AppStripHelper.richTextsToString(richTexts), coupon.PoolSize);
		
		// Locale.US makes %f print a '.' decimal point, e.g. 12.5 becomes 12.500000, and text
		// fields go through JSONObject.quote. Edit posts with the coupon's PoolId as pool_id, add
		// posts to the add path, and any other operation value sends nothing.
		if(operation.equals("edit")){
			WebDataRequest.requestPost(100, handler, "/coupon/edit?pool_id="+coupon.PoolId, request);
		}
		if(operation.equals("add")){
			WebDataRequest.requestPost(100, handler, "/coupon/add", request);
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
		overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}

}
