/*
 * Lets the user write a travel note made of a name, a date and a list of rich-text segments, each
 * holding text and optionally an uploaded image, then posts it to the server. Adding or replacing
 * an image runs through a chain: a source dialog, a gallery pick or camera shot, a square crop, an
 * upload, and a Handler callback that edits the segment list. `editIndex` carries the target
 * segment across that chain. After each upload, `refreshRichText` rebuilds the views. The bottom
 * `EditText` always mirrors the last segment's text, so it is copied back into the list before any
 * rebuild or save.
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
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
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

public class EditMyTravelActivity extends Activity {

	private PageTopBar topbar;
	private LinearLayout content;
	private EditText defaultText;
	/**
	 * Segments of the note in display order; viewDidLoad seeds one, so the list is never empty and
	 * the last element is the one typed in `defaultText`.
	 */
	private ArrayList<RichTextModel> richTexts = new ArrayList<RichTextModel>();
	private EditText nameText;
	private EditText dateText;
	private Date date;
	/**
	 * Segment whose image the next upload fills; a value equal to richTexts.size() means append a
	 * new segment instead.
	 */
	private int editIndex = -1;
	
	private File file;// 创建个文件
	private File file_dir1 = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");// 创建该文件所要存放的文件夹
	/**
	 * Fixed file the crop activity writes to and the crop result branch reads back, so both sides
	 * must use this same URI.
	 */
	private Uri cropImageUri = Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_travel);
		viewDidLoad();
	}

	public void viewDidLoad() {
		topbar = (PageTopBar) findViewById(R.id.activitySetting_pagetopbar);
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}
			@Override
			public void topBarRightButtonClicked() {
				save();
			}
			@Override
			public void topBarHomeButtonClicked() {
			}
		});
		content = (LinearLayout)findViewById(R.id.content);
		defaultText = (EditText)findViewById(R.id.default_text);
		RichTextModel rm = new RichTextModel();
		richTexts.add(rm);
		final ImageView addImg = (ImageView)findViewById(R.id.add_img);
		addImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = defaultText.getText().toString();
				// With one segment, editIndex becomes 1 and segment 0 takes the bottom text; when
				// the upload returns, 1 == size, so a new segment is appended.
				editIndex = richTexts.size();
				richTexts.get(editIndex - 1).setText(text);
				// Id 1 is the image-source dialog built in onCreateDialog.
				showDialog(1);
			}
		});
		
		nameText = (EditText)findViewById(R.id.name);
		dateText = (EditText)findViewById(R.id.date);
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id 0 is the date picker.
				showDialog(0);
			}
		});
	
	}
	
	//------------------------------------------------------------
	// Rich text
	//------------------------------------------------------------
	public void refreshRichText() {
		// Views are discarded and rebuilt from richTexts, so any text not yet stored in the list
		// is lost here.
		content.removeAllViews();
		int n = richTexts.size();
		for (int i=0; i< n; i++) {
			SummaryView sv = new SummaryView(this);
			sv.setTagIndex(i);
			sv.setIsLastOne(false);
			// Only the final view is flagged last.
			if (i == n-1)
				sv.setIsLastOne(true);
			sv.loadRichText(richTexts.get(i));
			sv.setSummaryClickListener(new SummaryView.SummaryClickListener(){
				@Override
				public void imageClicked(int index) {
					// Reusing an existing index makes the upload replace that segment's image
					// rather than append.
					editIndex = index;
					showDialog(1);
				}
				@Override
				public void textChanged(int index, String text) {
					// Edits in a segment view are written straight into its model, so those
					// segments need no copy-back.
					richTexts.get(index).setText(text);
				}
			});
			content.addView(sv);
		}
		// The bottom field is reloaded from the last segment, which after an append is the new
		// image segment.
		if (n > 0)
			defaultText.setText(richTexts.get(n-1).getText());
	}
	
	//-------------------------------------------------------------------
	// Dialog
	//-------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		Calendar c;
		AlertDialog.Builder builder;
		switch (id) {
		case 0:
			// The picker opens on the current day; Activity keeps dialogs created here, so this
			// initial date is fixed when the dialog is first built.
			c = Calendar.getInstance();
			c.setTime(new Date());
			dialog = new DatePickerDialog(EditMyTravelActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							date = AppStripHelper.getDateFromComponents(year,
									monthOfYear, dayOfMonth);
							// `date` keeps the picked value for save, while the field only shows
							// it as yyyy-MM-dd.
							String dateStr = AppStripHelper.dateTimeToString(date, "yyyy-MM-dd");
							dateText.setText(dateStr);
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DATE));
			break;
		case 1:
			builder = new AlertDialog.Builder(this);
			final String[] items = new String[] { "相册选择","拍照上传","取消"};
			// Index 2, the cancel entry, falls to default and simply closes the list.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case 0:
						getPhotoFromGallery();
						break;
					case 1:
						getPhotoFromCamera();
						break;
					default:
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	//=========================================================================================
	// image upload
	//=========================================================================================
	public void getPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// 201 identifies a gallery result in onActivityResult.
		startActivityForResult(intent, 201);
	}

	public void getPhotoFromCamera() {
		// Kept in a field because onActivityResult reads this path again for request 202.
		file = new File(file_dir1, "temp_image.jpg");
		String state = Environment.getExternalStorageState();
		// 设备上有可用的SD卡
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// The camera writes the full image to `file` instead of returning it in the Intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 202);
		}// 如何没插sd卡弹出如下提示
		else {
			Toast.makeText(AppStrip.appContext, getString(R.string.long_text8),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// gallery or camera result: crop the picked image
			if (requestCode == 201 || requestCode == 202) {
				Uri imageUri = null;
				// A gallery pick returns the image URI in the Intent; a camera shot is read from
				// the file it was told to write.
				if (requestCode == 201) {
					imageUri = data.getData();
				} else {
					imageUri = Uri.fromFile(file);
				}
				// 开始剪裁
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(imageUri, "image/*");
				// Crop to a 1:1 area scaled to 500x500 JPEG, written to cropImageUri rather than
				// returned as data, with result code 302.
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("return-data", false);
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri); 
				cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				cropIntent.putExtra("outputX", 500);
				cropIntent.putExtra("outputY", 500);
				startActivityForResult(cropIntent, 302);
			}
			if (requestCode == 302) {
				try {
					// The cropped file is decoded and recompressed at JPEG quality 100 to get the
					// bytes for upload.
					InputStream is = getContentResolver().openInputStream(cropImageUri);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					ByteArrayOutputStream outstr = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
					// Tag 300 comes back as msg.arg1 and routes the response to the image branch
					// of the handler.
					WebDataRequest.requestUploadFile(300, handler, "/system/upload/image", outstr.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//------------------------------------------------------------------
	// Http responses
	//------------------------------------------------------------------
	private Handler handler = new Handler() {
		// Receives both request responses on the main thread, so it can touch views and the
		// segment list directly.
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String responseString = b.getString("ResponseText");
			if (WebDataRequestHelper.validateJsonResponse(responseString)) {
				try {
					JSONObject jsonResponse = WebDataRequestHelper
							.getJsonObject(responseString);
					if (WebDataRequestHelper.validateJsonObject(jsonResponse)) {
						// 100 is the save response and 300 the image upload, matching the tags
						// passed to WebDataRequest.
						switch (msg.arg1) {
						case 100:
							if (jsonResponse.getBoolean("Detail")) {
								Toast.makeText(AppStrip.appContext,jsonResponse.getString("Message"), Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(EditMyTravelActivity.this, MyTravelsActivity.class);
								// Returns to an existing list screen by clearing the activities
								// above it, instead of stacking a new one.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
							break;
						case 300:
							JSONObject obj = jsonResponse.getJSONObject("Detail");
							// Append case set by the add-image button; otherwise editIndex names
							// an existing segment from imageClicked.
							if (editIndex == richTexts.size()) {
								RichTextModel rm = new RichTextModel();
								rm.setImage_id(obj.getInt("image_id"));
								rm.setImage_url(obj.getString("image_url"));
								richTexts.add(rm);
							}
							else {
								// Keep the bottom field's typing in the last segment before the
								// segments are rebuilt from the list.
								richTexts.get(richTexts.size()-1).setText(defaultText.getText().toString());
								richTexts.get(editIndex).setImage_id(obj.getInt("image_id"));
								richTexts.get(editIndex).setImage_url(obj.getString("image_url"));
							}
							refreshRichText();
							break;
						}
					} else {
						// A response that fails validateJsonObject sends the user to the login
						// screen.
						Intent intent = new Intent(EditMyTravelActivity.this,LoginActivity.class);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		}
	};
	
	
	//------------------------------------------------------------------
	// Actions
	//------------------------------------------------------------------
	public void save() {
		String remark = nameText.getText().toString();
		// The name is the only required field; a missing date is filled with today below.
		if (AppStripHelper.isNullOrEmpty(remark)) {
			Toast.makeText(AppStrip.appContext, "请填写游记名称", Toast.LENGTH_SHORT).show();
			return;
		}
		// Bottom field text is stored in the last segment so richTextsToString sees what was
		// typed.
		richTexts.get(richTexts.size()-1).setText(defaultText.getText().toString());
		// remark is quoted as a JSON string, while richtext is inserted as is, so
		// richTextsToString must already yield JSON text. The picked date goes as review_date, today
		// when none is picked.
		String postData = String.format(Locale.US, "{\"target_type\":0,\"target_id\":0,\"review_type\":2,\"remark\":%s,\"richtext\":%s,\"review_date\":%f}",JSONObject.quote(remark),
				AppStripHelper.richTextsToString(richTexts), AppStripHelper.getDoubleFromDateTime(date == null ? new Date() : date));
		// Tag 100; the handler navigates away only when Detail is true.
		WebDataRequest.requestPost(100, handler,"/review/add", postData);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void finish() {
		super.finish();
		// Each close, including the top bar back button, slides the page out to the right.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
}
