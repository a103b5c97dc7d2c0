/*
 * Shows the signed-in member's profile from the AppConfig singleton and lets the user edit
 * nickname, email, gender, birthday and portrait. It also sends those edits, or a logout, to the
 * server. onCreate wires the views through viewDidLoad, which calls loadData to fill them, and
 * then asks the server for the profile detail. Edits live only in the views and in the birth,
 * gender and portrait fields until the top-bar save posts them. One handler receives every server
 * reply and switches on msg.arg1 (101 logout, 102 save, 200 portrait upload, 300 profile load); a
 * new portrait goes gallery or camera, then crop, then upload, and is sent with the profile only
 * on the next save.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ImageItemModel;
import com.prilavex.applogic.ProfileModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ProfileActivity extends Activity implements View.OnClickListener{

	private PageTopBar topbar;
	
	private TextView txtNickName;		//昵称
	private TextView txtGender;			//性别
	/**
	 * Holds the birthday being edited. loadData and the date dialog overwrite it, and both the
	 * save request and the save reply read it back through getDoubleFromDateTime.
	 */
	private Date birth = new Date();  			//生日
	private TextView txtBirth;			//生日
	private TextView txtEmail;			//邮箱
	private TextView txtGrade;			//账号等级
	
	private TextView txtIdTitle;		//证件类型
	private TextView txtIdNum;			//证件号码
	private TextView txtPhone;			//手机号码
	private ImageView icon;
	/**
	 * true is shown as "女" and false as "男". loadData and the gender dialog set it, and the save
	 * request sends it as a bare JSON boolean.
	 */
	private boolean gender;				//性别
	/**
	 * Starts with the stored portrait id and URL. An upload reply (code 200) replaces both, and
	 * the save request sends its ImageID.
	 */
	private ImageItemModel portrait = new ImageItemModel(); 
	
	@Override
	public void finish() {
		super.finish();
		// Applied after super.finish so the closing screen slides out to the right while the one
		// beneath stays still.
		this.overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_profile);
		this.viewDidLoad();
		
		// Message code 300. The handler stores the reply in AppConfig but does not call loadData,
		// so the views keep the values read just before this request until loadData runs again,
		// for example after result 102 or 200.
		WebDataRequest.requestGet(300, handler, "/member/profile/detail");
	}
	
	public void viewDidLoad()
	{
		this.topbar = (PageTopBar)this.findViewById(R.id.activity_pagetopbar);
		this.topbar.setPageTopBarClickListener(new PageTopBarClickListener(){

			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}

			@Override
			public void topBarRightButtonClicked() {
				// Locale.US keeps a decimal point in %f whatever the device locale, so a birthday
				// double of 1.5 is written as 1.500000. JSONObject.quote adds the quotes and
				// escapes, so a nickname containing a quote still yields valid JSON.
				String jsonString = String.format(Locale.US, "{\"display_name\":%s,\"email\":%s,\"gender\":%b,\"birthday\":%f,\"portrait_image_id\":%d}", 
						JSONObject.quote(txtNickName.getText().toString()),
						JSONObject.quote(txtEmail.getText().toString()),
						gender,
						AppStripHelper.getDoubleFromDateTime(birth),
						portrait.ImageID);
				// Message code 102. AppConfig is updated and the screen closes only when the
				// reply's Detail is true.
				WebDataRequest.requestPost(102, handler, "/member/profile/edit", jsonString);
			}

			@Override
			public void topBarHomeButtonClicked() {
				
			}
			
		});
		
		this.txtNickName = (TextView) this.findViewById(R.id.txtProfile_nickName);
		this.txtGender = (TextView) this.findViewById(R.id.txtProfile_gender);
		this.txtBirth = (TextView) this.findViewById(R.id.txtProfile_birth);
		this.txtEmail = (TextView) this.findViewById(R.id.txtProfile_email);
		this.txtGrade = (TextView) this.findViewById(R.id.txtProfile_grade);
		
		this.txtIdTitle = (TextView) this.findViewById(R.id.txtProfile_indentificationTitle);
		this.txtIdNum = (TextView) this.findViewById(R.id.txtProfile_indentificationNum);
		this.txtPhone = (TextView) this.findViewById(R.id.txtProfile_phone);
		this.icon = (ImageView) this.findViewById(R.id.icon);
		
		Button btn = (Button) this.findViewById(R.id.logout_button);
		btn.setOnClickListener(this);
		
		// Must run after every view lookup above, because loadData writes into these views and
		// into the top bar.
		this.loadData();
	}

	/**
	 * Copies the current AppConfig values into the views and edit fields, which discards any
	 * unsaved edits. onActivityResult calls it again for results 102 and 200.
	 */
	public void loadData(){
		AppConfig appConfig = AppConfig.sharedInstance();
		
		this.topbar.setRightButtonText("保存");
		
		this.portrait.ImageID = appConfig.CurrentUserPortraitId;
		this.portrait.ImageUrl = appConfig.CurrentUserPortraitUrl;
		// The image is fetched asynchronously into icon. The portrait fields above come from the
		// same config values, so a save without a new upload resends the current id.
		new DownloadImageTask(icon).execute(appConfig.CurrentUserPortraitUrl);
		this.txtNickName.setText(appConfig.CurrentDisplayName);
		this.gender = appConfig.CurrentUserGender;
		this.txtGender.setText(gender ? "女" : "男");
		// The stored birthday is a double; it is turned into a Date so the picker and the label
		// can use it.
		this.birth = AppStripHelper.getDateTimeFromDouble(appConfig.CurrentUserBirthday);
		this.txtBirth.setText(AppStripHelper.dateTimeToString(birth, "yyyy-MM-dd"));
		this.txtEmail.setText(appConfig.CurrentEmail);
		
		TableRow rowIdentity = (TableRow) this.findViewById(R.id.profile_identification);
		TableRow rowDivider = (TableRow) this.findViewById(R.id.profile_divider);
		
		// Grades 2 and 1 show the licence or ID card row, with a review suffix while
		// CurrentUserGradeAS <= 0.
		if(appConfig.CurrentUserGrade == 2) //商户
		{
			this.txtGrade.setText(appConfig.CurrentUserGradeAS > 0 ? "企业用户":"企业用户（审核中）");
			rowDivider.setVisibility(View.VISIBLE);
			rowIdentity.setVisibility(View.VISIBLE);
			this.txtIdTitle.setText("营业执照");
			this.txtIdNum.setText(appConfig.CurrentLicenseNumber);
		}
		else if(appConfig.CurrentUserGrade == 1) //个体户
		{
			this.txtGrade.setText(appConfig.CurrentUserGradeAS > 0 ? "个体户":"个体户（审核中）");
			rowDivider.setVisibility(View.VISIBLE);
			rowIdentity.setVisibility(View.VISIBLE);
			this.txtIdTitle.setText("身份证号");
			this.txtIdNum.setText(appConfig.CurrentIdCard);
		}
		else
		{
			this.txtGrade.setText("普通用户");
			rowDivider.setVisibility(View.GONE);
			rowIdentity.setVisibility(View.GONE);
		}
		
		this.txtPhone.setText(appConfig.CurrentPhone);
		
		((TableRow)this.findViewById(R.id.profile_portrait)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.profile_nickName)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.profile_gender)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.profile_birth)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.profile_email)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.profile_grade)).setOnClickListener(this);
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	public void logOut()
	{
		WebDataRequest.requestGet(101, handler, "/member/logout");
	}

	@Override
	public void onClick(View v) {
		
		// Only the branches that set an intent open another screen, and each passes the request
		// code that onActivityResult later matches. Logout and the dialog rows leave intent null.
		Intent intent = null;
		int requestCode = 0;
		switch(v.getId())
		{
		case R.id.logout_button:
			logOut();
			break;
		case R.id.profile_nickName:
			intent = new Intent(this, ProfileModifyActivity.class);
			intent.putExtra("nickname", this.txtNickName.getText());
			requestCode = 100;
			break;
		case R.id.profile_gender:
			this.showDialog(DIALOG_GENDER);
			break;
		case R.id.profile_email:
			intent = new Intent(this, ProfileModifyActivity.class);
			intent.putExtra("email", this.txtEmail.getText());
			requestCode = 101;
			break;
		case R.id.profile_grade:
			intent = new Intent(this, AdvancedSettingActivity.class);
			requestCode = 102;
			break;
		case R.id.profile_portrait:
			this.showDialog(DIALOG_PORTRAIT);
			// Returns instead of breaking; intent is still null here, so the effect is the same as
			// break.
			return;
		case R.id.profile_birth:
			this.showDialog(DIALOG_BIRTH);
			break;
		}
		
		if(intent != null)
		{
			this.startActivityForResult(intent, requestCode);
			this.overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result, such as leaving ProfileModifyActivity with its left button, changes
		// nothing.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 100) //nick name
			{
				// ProfileModifyActivity returns the edited text under "params". The view holds it
				// until save sends it.
				this.txtNickName.setText(data.getStringExtra("params"));
			}
			if(requestCode == 101) //email
			{
				this.txtEmail.setText(data.getStringExtra("params"));
			}
			// 200 is the LoginActivity that the handler opens when a reply fails validation. Both
			// cases reload everything from AppConfig.
			if(requestCode == 102 || requestCode == 200) //edit account settings
			{
				this.loadData();
			}
			if(requestCode == 201)
			{
				// Content URI of the image picked from the gallery (request 201).
				Uri uri = data.getData();

				Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                // aspectX aspectY 是宽高的比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("return-data", false);

                // The crop tool writes its output to cropImageUri instead of returning bitmap
                // data, and request 301 reads the same URI back.
                intent.putExtra("output", cropImageUri);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // Asks for a square 1:1 crop scaled to 120 by 120 pixels.
                intent.putExtra("outputX", 120);
                intent.putExtra("outputY", 120);
                this.startActivityForResult(intent, 301);
			}
			if(requestCode == 202)
			{
				//启动裁剪的Intent
				Uri uri = Uri.fromFile(tempIconFile);
				// The uri above points at tempIconFile, which the camera filled through
				// EXTRA_OUTPUT in getPhotoFromCamera, so the crop starts from that file and not
				// from the result intent.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				//return data is null, use extra to get better image quality
				intent.putExtra("return-data", false); 

				intent.putExtra("output", cropImageUri);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("outputX", 120);
				intent.putExtra("outputY", 120);
				this.startActivityForResult(intent, 301);
			}
			if(requestCode == 301) //图片裁剪好后直接上传
			{
				try{
					//取出裁剪后的图片
					Bitmap bm=BitmapFactory.decodeStream(getContentResolver().openInputStream(cropImageUri));
					// The cropped file is decoded and re-encoded in memory as JPEG at quality 100,
					// then uploaded as bytes with message code 200. If the crop file is missing,
					// openInputStream throws into the catch below and nothing is uploaded.
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					//上传到服务器
					WebDataRequest.requestUploadFile(200, handler, "/system/upload/image", baos.toByteArray());
				}
				catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/* Start for Dialog */
	//生日
	private static final int DIALOG_BIRTH = 1;
	
	//性别
	private static final int DIALOG_GENDER = 0;
	
	//头像
	private static final int DIALOG_PORTRAIT = 2;
	/**
	 * Called through showDialog with one of the three ids above. Activity calls it only the first
	 * time an id is shown and reuses that dialog afterwards, so the date picker starts from birth
	 * as it was when first opened.
	 */
	@Override
	public Dialog onCreateDialog(int id)	{
		
		switch(id)
		{
		case DIALOG_BIRTH:  
		    final Calendar calendar=Calendar.getInstance();
		    calendar.setTime(this.birth);
		    DatePickerDialog dateDialog=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
		              
		        @Override
		        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {

		        	// Updates both birth and the label; nothing is sent until save.
		        	ProfileActivity.this.birth = AppStripHelper.getDateFromComponents(year, monthOfYear, dayOfMonth);		            
		            ProfileActivity.this.txtBirth.setText(AppStripHelper.dateTimeToString(ProfileActivity.this.birth, "yyyy-MM-dd"));
		        }
		      }, 
		      calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		    
		    return dateDialog; 
		case DIALOG_GENDER:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);	
			builder.setTitle("性别");
			// The preselected item is 1 when gender is true and 0 otherwise, the same mapping the
			// 确定 button reads back.
			builder.setSingleChoiceItems(R.array.sex, gender ? 1 : 0, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The choice is only marked here. It is stored, and the label follows, when 确定 is pressed.
					
				}
			});
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Position 0 becomes false and any other position becomes true. For example,
					// position 1 gives true and the label "女".
					ProfileActivity.this.gender = ((AlertDialog) dialog).getListView().getCheckedItemPosition() == 0 ? false : true;
					ProfileActivity.this.txtGender.setText(ProfileActivity.this.gender ? "女" : "男");
				}
			});
			return builder.create();
		case DIALOG_PORTRAIT: {
			// Index 0 opens the gallery and 1 the camera. Index 2 (取消) falls to default and only
			// closes the dialog.
			final String[] resource = new String[]{"相册选择", "拍照上传", "取消"};  
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);  
			builder2.setItems(resource, new DialogInterface.OnClickListener() {  
			    @Override  
			    public void onClick(DialogInterface dialog, int index) {  
			        switch (index) {  
					case 0:
				    	getPhotoFromGallery();
						//get photo from local gallery
						break;
					case 1:
						getPhotoFromCamera();
						//take photo from camera
						break;
					default:
						break;
					}
			    }  
			});  
			return builder2.create();
		}
		default:
			return null;
		}
	}
	
	public void getPhotoFromGallery(){
		// Request 201; onActivityResult sends the chosen image on to the crop tool.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		this.startActivityForResult(intent, 201);
	}
	
	public void getPhotoFromCamera(){
		String status = Environment.getExternalStorageState();
		// The camera writes its photo to a file on external storage, so without mounted storage
		// the camera is not started and a toast is shown instead.
		if(status.equals(Environment.MEDIA_MOUNTED)){
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempIconFile));
			// Request 202; the photo is read back from tempIconFile, not from the result intent.
			this.startActivityForResult(intent, 202);
		}else{
			Toast.makeText(AppStrip.appContext, this.getString(R.string.long_text8), Toast.LENGTH_SHORT).show();
		}
	}
	
	/* End for Dialog */
	/*-----end------*/
	
	private File cameraDir = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera");
	/**
	 * Shared between the camera request, which writes here, and the 202 result, which crops from
	 * here. The same file is reused for every photo.
	 */
	private File tempIconFile = new File(cameraDir,"temp_icon.jpg");
	
	/**
	 * Crop output target: both crop requests write here, and request 301 decodes it.
	 */
	private Uri cropImageUri = Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg");
	
	/*------ start inner class ---*/
	private Handler handler = new Handler() {
		// Runs on the thread that created the handler, for replies to every WebDataRequest call in
		// this activity. msg.arg1 is matched against the message codes passed to those calls, and
		// the reply text arrives in the "ResponseText" bundle entry.
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String response = data.getString("ResponseText");
			
			// An unreadable reply, other than to the logout itself, sends a logout request (101). A readable one that fails
			// validation clears the local login and opens LoginActivity with result code 200.
			if(WebDataRequestHelper.validateJsonResponse(response) == false) {
				if(msg.arg1 != 101) ProfileActivity.this.logOut();
			}
			else{
				try {
					JSONObject result = WebDataRequestHelper.getJsonObject(response);
					
					if(WebDataRequestHelper.validateJsonObject(result) == false)
					{
						AppConfig.sharedInstance().userLogout();
						Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
						ProfileActivity.this.startActivityForResult(intent, 200);
						return;
					}
					
					switch(msg.arg1)
					{
					case 101: //LoginOut
						// A false Detail leaves the user logged in and keeps this screen open.
						if(result.getBoolean("Detail"))
						{
							AppConfig.sharedInstance().userLogout();
							ProfileActivity.this.finish();
						}
						break;
					case 102:
						// On success, the edited view texts and fields are copied into AppConfig
						// and persisted with saveToPreference before the screen closes. A false
						// Detail keeps the screen open with the edits.
						if(result.getBoolean("Detail"))
						{
							AppConfig config = AppConfig.sharedInstance();
							config.CurrentDisplayName = ProfileActivity.this.txtNickName.getText().toString();
							config.CurrentEmail = ProfileActivity.this.txtEmail.getText().toString();
							config.CurrentUserGender = ProfileActivity.this.gender;
							config.CurrentUserBirthday = AppStripHelper.getDoubleFromDateTime(ProfileActivity.this.birth);
							config.CurrentUserPortraitId = ProfileActivity.this.portrait.ImageID;
							config.CurrentUserPortraitUrl = ProfileActivity.this.portrait.ImageUrl;
							config.saveToPreference();
							
							ProfileActivity.this.finish();
						}
						break;
					case 200: //upload icon
						// The uploaded image's id and URL replace portrait, and the new image is
						// downloaded into icon. portrait.ImageID is sent to the profile only by
						// the save request.
						ProfileActivity.this.portrait.loadWithJsonObject(result.getJSONObject("Detail"));
				    	new DownloadImageTask(ProfileActivity.this.icon).execute(ProfileActivity.this.portrait.ImageUrl);
						break;
					case 300: //load profile
						// Parses Detail and stores it through saveProfile; the views are not
						// refreshed here.
						ProfileModel model = new ProfileModel();
						model.loadWithJsonObject(result.getJSONObject("Detail"));
						
						AppConfig appConfig = AppConfig.sharedInstance();
						appConfig.saveProfile(model);
						break;
					}
				} 
				catch (Exception e) {
					// Any JSON error, such as a missing Detail key, is printed and the message is
					// dropped.
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		};
	};
	
	/*------ end inner class ---*/
}
