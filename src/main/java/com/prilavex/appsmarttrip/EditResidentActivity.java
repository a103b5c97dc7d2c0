/*
 * A form for creating or editing a resident service listing. It holds a cover image and a list of
 * rich-text segments, each with text and an image. In edit mode it fills from the session's
 * "Resident"; otherwise it starts with one empty segment. Images go through pick or capture
 * (201/202), then crop (302), then upload, and the upload reply (code 300) lands on the target
 * chosen by editIndex. save checks the form, builds a JSON body and posts it with code 200, and
 * the one handler routes both replies by msg.arg1.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ImageItemModel;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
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
import java.util.Locale;

import org.json.JSONObject;

public class EditResidentActivity extends Activity {

	private PageTopBar topbar;
	private RadioGroup radioGroup;
	private EditText nickName;
	private ImageView imageView;
	private ImageItemModel image;
	private EditText intro;
	private EditText servicePhone;
	private EditText serviceTime;
	private EditText price;
	private EditText tags;
	
	private String operation;
	/**
	 * It also equals richTexts.size() when the add-image button was used, meaning the uploaded
	 * picture starts a new segment. Any other value is the index of an existing segment whose
	 * image is replaced.
	 */
	private int editIndex=-1;//编辑第几段富文本。-1为编辑封面图片
	/**
	 * Kept in a field because the camera result (request 202) is read from this file, not from the
	 * returned Intent.
	 */
	private File file;//拍照图片文件
	private File file_dir1 = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * The crop screen writes here (EXTRA_OUTPUT with return-data false), and request 302 reads the
	 * cropped picture back from this file.
	 */
	private Uri cropImageUri = Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg");
	
	private LinearLayout content;
	private ImageView btnImage;
	private EditText defaultText;
	/**
	 * After viewDidLoad this list holds at least one entry, so the add-image button and save can
	 * index size()-1 without a check. The bottom box defaultText holds the text of the last entry.
	 */
	private ArrayList<RichTextModel> richTexts;
	
	/**
	 * In edit mode this is replaced by the session's object, so fields set here, including the
	 * segment objects shared with richTexts, change that object directly.
	 */
	private ResidentModel resident=new ResidentModel();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_resident);
		viewDidLoad();
	}
	
	public void viewDidLoad(){
		// Only the value "edit", in any case, selects edit mode; any other non-null value is
		// handled as adding a new service.
		operation=getIntent().getStringExtra("operation");
		richTexts = new ArrayList<RichTextModel>();
		
		topbar=(PageTopBar)findViewById(R.id.activitySetting_pagetopbar);
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			public void topBarLeftButtonClicked() {
				finish();
			}
			public void topBarRightButtonClicked() {
				save();
			}
			public void topBarHomeButtonClicked() {
				
			}
		});
		
		tags=(EditText)findViewById(R.id.resident_tags);
		intro=(EditText)findViewById(R.id.resident_self_intro);
		
		content=(LinearLayout)findViewById(R.id.content);
		
		image = new ImageItemModel();
		imageView=(ImageView)findViewById(R.id.resident_image);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// -1 routes the upload reply to the cover image.
				editIndex=-1;
				showDialog(0);
			}
		});
		
		radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
		nickName=(EditText)findViewById(R.id.resident_name);
		servicePhone=(EditText)findViewById(R.id.resident_phone);
		serviceTime=(EditText)findViewById(R.id.resident_time);
		
		price=(EditText)findViewById(R.id.resident_price);
		
		content=(LinearLayout)findViewById(R.id.content);
		defaultText=(EditText)findViewById(R.id.default_text);
		btnImage = (ImageView) findViewById(R.id.add_image);
		btnImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Using size() marks the upload as a new segment to append. The bottom box's text
				// is stored in the current last segment first, because refreshRichText after the
				// upload reloads that box from the list.
				editIndex=richTexts.size();
				richTexts.get(editIndex-1).setText(defaultText.getText().toString());
				showDialog(0);
			}
		});
		
		if(operation.equalsIgnoreCase("edit")){
			topbar.setBarTitle("修改服务");
			loadData();
		}else{
			topbar.setBarTitle("新增服务");
			// A new service starts with one empty segment. The list is not rendered here, so the
			// bottom box alone edits its text.
			RichTextModel richText=new RichTextModel();
			richTexts.add(richText);
		}
	}
	
	public void loadData(){
		resident=(ResidentModel)Session.getSession().get("Resident");
		
		tags.setText(resident.TagList);
		intro.setText(resident.Intro);
		// Only the id and URL are copied into the local image model, and the preview is fetched
		// from that URL in the background.
		image.ImageID=resident.ImageDesc.ImageID;
		image.ImageUrl=resident.ImageDesc.ImageUrl;
		new DownloadImageTask(imageView).execute(image.ImageUrl);
		
		// Type 2 checks the taxi button, and other types leave the layout's default check. save
		// maps this back: taxi gives 2, anything else gives 1.
		if(resident.ServiceType==2){
			radioGroup.check(R.id.taxi);
		}
		nickName.setText(resident.ServiceName);
		serviceTime.setText(resident.ServiceHours);
		servicePhone.setText(resident.Telephone);
		// Concatenation turns the double into text, e.g. 12.5 shows as 12.5 and 0 as 0.0.
		price.setText(resident.ServicePrice+"");
		
		// With no stored segments, one empty segment is added so the list is never empty.
		// Otherwise the stored segment objects themselves are added, not copies.
		int size=resident.RichText.size();
		if(size==0){
			RichTextModel richText=new RichTextModel();
			richTexts.add(richText);
		}else {
			for (int index = 0; index < size; index++) {
				richTexts.add(resident.RichText.get(index));
			}
		}
		refreshRichText();
	}
	
	public void refreshRichText(){
		// Rebuilds every SummaryView from the list, so each view's index matches its list
		// position. Listeners write text back by that index and set editIndex on image taps.
		content.removeAllViews();
		int size = richTexts.size();
		for (int index = 0; index < size; index++) {
			SummaryView v = new SummaryView(this);
			v.setTagIndex(index);
			v.setIsLastOne(false);
			if(index==size-1){
				v.setIsLastOne(true);
			}
			v.loadRichText(richTexts.get(index));
			v.setSummaryClickListener(new SummaryView.SummaryClickListener() {
				
				public void imageClicked(int index) {
					editIndex=index;
					showDialog(0);
				}

				
				public void textChanged(int index, String text) {
					richTexts.get(index).setText(text);
				}
			});
			content.addView(v);
		}
		// The bottom box is reloaded from the last segment, overwriting anything typed there that
		// was not first stored in the list.
		if (size > 0) {
			defaultText.setText(richTexts.get(size - 1).getText());
		}
	}
	
	public Dialog onCreateDialog(int id) {
    	// Only id 0 builds a dialog; other ids return null. Activity.showDialog creates it once
    	// and reuses it. Items map by position: 0 is gallery, 1 is camera, and the third has no
    	// case, so picking it just closes the dialog.
    	Dialog dialog = null;
    	switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String editAvatarItems[] = { "相册选择", "拍照上传", "取消" };
			builder.setItems(editAvatarItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					switch (which) {
					case 0:
						getPhotoFromGallery();
						break;
					case 1:
						getPhotoFromCamera();
						break;
					}
				}
			}
			);
			dialog = builder.create();
			break;
		}
    	return dialog;
    }
    
    public void getPhotoFromGallery(){
    	Intent gallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    	// Request 201 is handled in onActivityResult, which takes the picked image's Uri from the
    	// returned Intent.
    	startActivityForResult(gallery, 201);
    }
    
    public void getPhotoFromCamera(){
    	// The same file name is reused each time, so a new photo overwrites the previous one.
    	file = new File(file_dir1, "temp_image.jpg");
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		// EXTRA_OUTPUT makes the camera write the full photo to file, which request 202 then
    		// reads.
    		Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE", null);
    		intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
    		startActivityForResult(intent1, 202);
    	} 
    	else {
    		Toast.makeText(AppStrip.appContext, getString(R.string.long_text8), Toast.LENGTH_SHORT).show();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cancelled or failed results are ignored, leaving editIndex and the current images
    	// unchanged.
    	if(resultCode == Activity.RESULT_OK){
    		if(requestCode == 201 || requestCode == 202){
    			Uri uri;
    			if(requestCode == 201) 	uri = data.getData();
    			else uri = Uri.fromFile(file);
    			
    			// Both sources feed a square crop: aspect 1:1, output 500 by 500, written as JPEG
    			// to cropImageUri instead of being returned in the Intent.
    			Intent intent = new Intent("com.android.camera.action.CROP");
    			intent.setDataAndType(uri, "image/*");
    			intent.putExtra("crop", "true");
    			intent.putExtra("aspectX", 1);
    			intent.putExtra("aspectY", 1);
    			intent.putExtra("return-data", false);
    			intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
    			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    			intent.putExtra("outputX", 500);
      			intent.putExtra("outputY", 500);
    			startActivityForResult(intent, 302);
    		}
    		// Reached only after the crop screen returns OK. Its output file is decoded,
    		// re-encoded as JPEG at quality 100 and uploaded, and the handler's case 300 applies
    		// the reply according to editIndex.
    		if(requestCode == 302){
    			try {
					InputStream is = getContentResolver().openInputStream(cropImageUri);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
		            WebDataRequest.requestUploadFile(300, handler,"/system/upload/image",bos.toByteArray());
				} catch (IOException e) {
					// An open or close failure is only printed, and no upload is sent.
					e.printStackTrace();
				}
    		}
    	}
    }
    
    public void save(){
    	// Taxi checked gives type 2; any other button, or none checked (id -1), gives 1.
    	int service_type=radioGroup.getCheckedRadioButtonId()==R.id.taxi?2:1;
		resident.ServiceType=service_type;
		resident.TagList=tags.getText().toString();
		// Checking stops at the first empty required field (name, then phone) with a toast, and
		// fields already set on resident before that point stay set.
		if(AppStripHelper.isNullOrEmpty(nickName.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请填写昵称！", Toast.LENGTH_SHORT).show();
			return;
		}else{
			resident.ServiceName=nickName.getText().toString();
		}
		resident.ImageDesc=image;
		resident.Intro=intro.getText().toString();
		// Copies the bottom box into the last segment so the serialized detail includes it.
		richTexts.get(richTexts.size()-1).setText(defaultText.getText().toString());
		resident.RichText=richTexts;
		resident.ServiceHours=serviceTime.getText().toString();
		if(AppStripHelper.isNullOrEmpty(servicePhone.getText().toString())){
			Toast.makeText(AppStrip.appContext, "请填写联系电话！", Toast.LENGTH_SHORT).show();
			return;
		}else{
			resident.Telephone=servicePhone.getText().toString();
		}
		
		// An empty price becomes 0. Text that is not a number, such as a lone ".", is refused.
		if(AppStripHelper.isNullOrEmpty(price.getText().toString())){
			resident.ServicePrice=0;
		}else{
			try{
				resident.ServicePrice=Double.parseDouble(price.getText().toString());
			}catch(NumberFormatException e){
				Toast.makeText(AppStrip.appContext, "请填写正确价格！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// Free-text fields go through escapeJson. "detail" is inserted unquoted as the JSON from
		// richTextsToString. Each %f prints six decimals with a point, e.g. a price of 12.5 is sent
		// as 12.500000.
		String jsonString=String.format(Locale.US, "{\"area_code\": \"%s\",\"gps_latitude\": %f,\"gps_longitude\": %f,\"service_type\": %d,\"tag_list\": \"%s\",\"service_name\": \"%s\",\"image_id\": %d,\"intro\": \"%s\",\"detail\": %s,\"service_hours\": \"%s\",\"telephone\": \"%s\",\"service_price\":%f}", 
				AppConfig.sharedInstance().AreaCode,
				AppConfig.sharedInstance().Latitude,AppConfig.sharedInstance().Longitude,
				resident.ServiceType,escapeJson(resident.TagList),escapeJson(resident.ServiceName),image.ImageID,escapeJson(resident.Intro),
				AppStripHelper.richTextsToString(richTexts),escapeJson(resident.ServiceHours),escapeJson(resident.Telephone),resident.ServicePrice);
		// Both paths post with code 200. Edit adds the service's id as a query parameter; add uses
		// the plain add path.
		if(operation.equalsIgnoreCase("edit")){
			WebDataRequest.requestPost(200,handler, "/resident/service/edit?id="+resident.ServiceId, jsonString);
		}else{
			WebDataRequest.requestPost(200,handler, "/resident/service/add", jsonString);
		}
    }
    
    // Escapes a value for use inside a quoted JSON string
    private static String escapeJson(String s){
    	// null passes through as null, which %s then prints as the text null inside the quotes.
    	if(s==null) return null;
    	// quote returns the escaped text wrapped in double quotes, and the substring drops those
    	// two quotes, e.g. the input a"b becomes a\"b.
    	String quoted=JSONObject.quote(s);
    	return quoted.substring(1, quoted.length()-1);
    }
    
    /**
     * Created on the main thread while the activity is constructed, so replies are handled there
     * and may touch views. Replies are told apart by msg.arg1: 300 for an image upload, 200 for
     * save.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResultString = msg.getData().getString("ResponseText");
			if (WebDataRequestHelper.validateJsonResponse(jsonResultString)) {
				try {
					JSONObject jsonadd = WebDataRequestHelper.getJsonObject(jsonResultString);
					if (WebDataRequestHelper.validateJsonObject(jsonadd)) {
						switch (msg.arg1) {
						case 300://上传图片
							// A negative editIndex means the cover image: its id and URL are
							// loaded from Detail and the preview is downloaded again.
							if(editIndex<0){
								image.loadWithJsonObject(jsonadd.getJSONObject("Detail"));
								new DownloadImageTask(imageView).execute(image.ImageUrl);
							}else{
								JSONObject jsonObject=jsonadd.getJSONObject("Detail");
								// Equal to size means the add-image button was used: a new segment
								// with this image and empty text is appended.
								if(editIndex==richTexts.size()){
									RichTextModel richText=new RichTextModel();
									richText.setImage_id(jsonObject.getInt("image_id"));
									richText.setImage_url(jsonObject.getString("image_url"));
									richTexts.add(richText);
								}else {
									// The bottom text box edits the last segment; keep its typing
									// before the segments are rebuilt from the list.
									richTexts.get(richTexts.size()-1).setText(defaultText.getText().toString());
									richTexts.get(editIndex).setImage_id(jsonObject.getInt("image_id"));
									richTexts.get(editIndex).setImage_url(jsonObject.getString("image_url"));
								}
								// Rebuilds the segment views so the new or changed image shows.
								refreshRichText();
							}
							break;
						case 200:
							Toast.makeText(AppStrip.appContext, jsonadd.getString("Message"), Toast.LENGTH_SHORT).show();
							if(operation.equalsIgnoreCase("edit")){
								// In edit mode the saved service from Detail is put back in the
								// session under the same key, and the screen closes with
								// RESULT_OK.
								resident.loadWithJsonObject(jsonadd.getJSONObject("Detail"));
								Session.getSession().put("Resident", resident);
								setResult(RESULT_OK);
								finish();
							}else{
								// After adding, MyServiceActivity is started with CLEAR_TOP. If it
								// is already in the task, this removes the activities above it,
								// this one included.
								Intent myServiceIntent=new Intent(EditResidentActivity.this, MyServiceActivity.class);
								myServiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(myServiceIntent);
							}
							break;
						}
					} else {
						// A reply that fails validateJsonObject opens the login screen instead.
						Intent mIntent = new Intent(EditResidentActivity.this, LoginActivity.class);
						startActivity(mIntent);
					}
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close, including the top bar's back button and a successful edit, slides this page
		// out to the right.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
}
