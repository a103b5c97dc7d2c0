/*
 * Adds, edits or claims a merchant through one form, posting the result to the server. For edit
 * and claim it fills the widgets from a MerchantModel stored in the Session; for a new merchant it
 * starts empty. The user picks tags, a map location, ratings, a price block, an icon and any
 * number of image-plus-text sections, and saveData turns all of it into a hand-built JSON string
 * and posts it. Images pass through a chain of activity results: the gallery (201) or camera (202)
 * result goes to the system crop action, and the crop result (301 for the icon, 302 for a section
 * image) is uploaded. Every network reply reaches the single Handler, which branches on the
 * request code (100 save, 200 icon, 300 section image); editIndex and fileType tie each uploaded
 * image back to the icon or to one RichTextView.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ImageItemModel;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.RichTextView;
import com.prilavex.uihelper.RichTextView.RichTextClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class EditMerchantActivity extends Activity implements OnClickListener{

	private LinearLayout content;

	private PageTopBar topbar = null;
	private PageLoadingIndicator loading = null;

	private ImageView addIcon;

	/**
	 * Read from the launching intent; viewDidLoad, saveData and the handler all branch on it with
	 * equals, so it must be non-null.
	 */
	private String operation;
	/**
	 * For edit and claim, loadData replaces this with the Session object, so a successful save
	 * changes that shared instance.
	 */
	private MerchantModel merchant = new MerchantModel();
	private EditText textName, textLatitude, textLongitude,
			textAddress, textContactPhone, textTransportation, textOpening,
			textIntro, textPricePerPerson, textSummary, textBookPhone, textPriceDescribe;
	private CheckBox checkLocation, checkBookSupport, checkVerified, checkHotelRate, checkSpotRate, checkPriceSet;

	private RatingBar hotelBar, spotBar;
	private Spinner priceSpinner;
	/**
	 * A value of -1 means no grade; saveData sends it unchanged, and loadData treats any value of
	 * 0 or more as set.
	 */
	private int hotelRate = -1, spotRate = -1;


	/**
	 * Views are only appended, and each gets tagIndex equal to its position, so a tagIndex
	 * reported by a click can be used directly as an index here.
	 */
	private ArrayList<RichTextView> richTexts = new ArrayList<RichTextView>();
	private ImageView imgIcon;

	/**
	 * -1 means the icon is being replaced; 0 or more is the position in richTexts of the section
	 * whose image is being replaced.
	 */
	private int editIndex = -1;
	private Uri cropImageUri;// 裁剪后的图片Uri
	/**
	 * The camera writes its photo to file, and result 202 reads that same file back to crop it.
	 */
	private File file, file_dir1 = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	private int fileType = 0; // 0 => middle or large ;  1 => icon (small)
	/**
	 * Filled from the upload reply for request 200, and copied into merchant.Icon on save.
	 */
	private ImageItemModel icon = new ImageItemModel();

	private TextView textClassify;
	/**
	 * Holds 26 flags parallel to items, and setMultiChoiceItems edits it in place; loadData
	 * indexes it by item position, so the classify array must have no more than 26 entries.
	 */
	private boolean[] checkedItems = new boolean[] { false, false, false,
			false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false,
			false, false, false, false, false };

	private String[] items = null;
	private String result;
	
	/**
	 * The spinner adapter is built from this same array, so a spinner position is also an index
	 * into priceTitles.
	 */
	private String[] priceTitles = new String[]{"人均消费", "最低消费"};
	/**
	 * Set to the empty string whenever the price block is unchecked.
	 */
	private String priceTitle = priceTitles[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_merchant);
		// Both crop kinds write to this one fixed path, and results 301 and 302 read it back from
		// there.
		cropImageUri = Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg");
		viewDidLoad();
	}

	/**
	 * Binds every widget and listener before the operation branch runs loadData, because loadData
	 * calls setChecked and setRating, which fire the listeners registered here.
	 */
	private void viewDidLoad() {
		operation = getIntent().getStringExtra("operation");

		checkLocation = (CheckBox) findViewById(R.id.activityEditMerchant_checkLocation);
		textLatitude = (EditText) findViewById(R.id.activityEditMerchant_textLocLatitude);
		textLongitude = (EditText) findViewById(R.id.activityEditMerchant_textLocLongitude);
		textAddress = (EditText) findViewById(R.id.activityEditMerchant_textLocAddress);
		textName = (EditText) findViewById(R.id.activityEditMerchant_textName);
		textPricePerPerson = (EditText) findViewById(R.id.activityEditMerchant_textPrice);
		textContactPhone = (EditText) findViewById(R.id.activityEditMerchant_textPhone);
		textTransportation = (EditText) findViewById(R.id.activityEditMerchant_textTransportation);
		textOpening = (EditText) findViewById(R.id.activityEditMerchant_textOpening);
		textIntro = (EditText) findViewById(R.id.activityEditMerchant_textintro);
		textClassify = (TextView) findViewById(R.id.activityEditMerchant_textClassify);
		textClassify.setOnClickListener(this);
		checkBookSupport = (CheckBox) findViewById(R.id.activityEditMerchant_bookSupport);
		textBookPhone = (EditText) findViewById(R.id.activityEditMerchant_textBookPhone);
		checkVerified = (CheckBox) findViewById(R.id.activityEditMerchant_verified);
		textPriceDescribe = (EditText) findViewById(R.id.activityEditMerchant_textPriceDescrib);
		textSummary = (EditText) findViewById(R.id.activityEditMerchant_textSummary);
		imgIcon = (ImageView) findViewById(R.id.activityEditMerchant_icon);
		addIcon = (ImageView) findViewById(R.id.icon_add_btn);
		addIcon.setOnClickListener(this);
		content = (LinearLayout) findViewById(R.id.content);
		ImageView addImg = (ImageView) findViewById(R.id.add_img);
		addImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RichTextView richText = new RichTextView(v.getContext());
				// Taking the size before add makes tagIndex equal to the view's position in
				// richTexts.
				richText.tagIndex = richTexts.size();
				richText.setRichTextClickListener(new RichTextClickListener() {
					@Override
					public void imageClicked(int tagIndex) {
						// Recording the index before the chooser opens lets the upload reply (code
						// 300) find this section again.
						editIndex = tagIndex;
						showDialog(2);
					}
				});
				richTexts.add(richText);
				content.addView(richText);
			}
		});
		
		checkPriceSet = (CheckBox) findViewById(R.id.activityEditMerchant_priceSet);
		checkHotelRate = (CheckBox) findViewById(R.id.activityEditMerchant_hotelRating);
		checkSpotRate = (CheckBox) findViewById(R.id.activityEditMerchant_spotRating);
		hotelBar = (RatingBar) findViewById(R.id.hotelRatingBar);
		spotBar = (RatingBar) findViewById(R.id.spotRatingBar);

		hotelBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Rounds a partial rating up to a whole star: 2.5 casts to 2, 2.5 > 2 raises it to
				// 3, and the bar is reset to 3.0.
				hotelRate = (int) hotelBar.getRating();
				if (hotelBar.getRating() > hotelRate) {
					hotelRate++;
				}
				hotelBar.setRating(hotelRate);
			}
		});
		spotBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				spotRate = (int) spotBar.getRating();
				if (spotBar.getRating() > spotRate) {
					spotRate++;
				}
				spotBar.setRating(spotRate);
			}
		});
		// These entries are the tag names that loadData matches and the classify dialog
		// concatenates.
		items = getResources().getStringArray(R.array.classify);

		topbar = (PageTopBar) findViewById(R.id.activityClaimStore_pagetopbar);
		if (topbar != null) {
			topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
				public void topBarRightButtonClicked() {
					saveData();
				}

				public void topBarLeftButtonClicked() {
					finish();
				}

				public void topBarHomeButtonClicked() {
				}
			});
		}

		loading = (PageLoadingIndicator) findViewById(R.id.activity_loading);
		// Raised above the form so it covers the page while a request is pending.
		loading.bringToFront();
		loading.setVisibility(View.GONE);

		checkLocation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both branches clear the coordinates, so unchecking leaves them empty; saveData
				// reads empty as 0, and 0 fails validation.
				if (isChecked) {
					textLatitude.setText("");
					textLongitude.setText("");
					Intent intent = new Intent(EditMerchantActivity.this,
							AutonavMapActivity.class);
					// The map screen answers through onActivityResult with request code 102.
					startActivityForResult(intent, 102);
				} else {
					textLatitude.setText("");
					textLongitude.setText("");

				}

			}
		});

		checkBookSupport
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							textBookPhone.setEnabled(true);
						} else {
							textBookPhone.setEnabled(false);
						}

					}
				});
		
		checkHotelRate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					hotelBar.setVisibility(View.VISIBLE);
				} else {
					hotelBar.setVisibility(View.GONE);
					// Unchecking also clears the grade, so a hidden bar sends -1 rather than its
					// last value.
					hotelRate = -1; 
				}

			}
		});
		checkSpotRate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					spotBar.setVisibility(View.VISIBLE);
				} else {	
					spotBar.setVisibility(View.GONE);
					spotRate = -1;
				}

			}
		});
		// This listener reads priceSpinner, which is assigned further down; it only fires after
		// that assignment, from the user or from loadData.
		checkPriceSet.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Picks up the spinner's current title, because onItemSelected may not fire
					// again if the selection does not change.
					priceTitle = priceTitles[priceSpinner.getSelectedItemPosition()];
					priceSpinner.setVisibility(View.VISIBLE);
					textPricePerPerson.setVisibility(View.VISIBLE);
					textPriceDescribe.setVisibility(View.VISIBLE);
				} else {	
					priceSpinner.setVisibility(View.GONE);
					textPricePerPerson.setVisibility(View.GONE);
					textPriceDescribe.setVisibility(View.GONE);
					priceTitle = "";
				}

			}
		});

		priceSpinner = (Spinner)findViewById(R.id.activityRoot_spinnerPrice);
		priceSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			   public void onItemSelected(AdapterView<?> parent, View view,
			    int position, long id) {
			    priceTitle = priceTitles[position];
			   }

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			  });
		priceSpinner.setEnabled(true);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, priceTitles);
	    adapter.setDropDownViewResource(R.layout.public_spinner_style);
	    priceSpinner.setAdapter(adapter);
		
		// Edit and claim both prefill from the Session; any other value shows the add titles and
		// leaves the form empty.
		if(operation.equals("edit")) {
			topbar.setBarTitle("编辑商户");
			topbar.setRightButtonText("修改");
			loadData();
		}else if(operation.equals("claim")) {
			topbar.setBarTitle("认领商铺");
			topbar.setRightButtonText("提交");
			loadData();
		}else {
			topbar.setBarTitle("添加商户");
			topbar.setRightButtonText("保存");
		}

	}

	/**
	 * Expects a MerchantModel stored in the Session under "Merchant", with a non-null TagList and
	 * Icon.
	 */
	public void loadData() {
		merchant = (MerchantModel) Session.getSession().get("Merchant");
		textName.setText(merchant.MerchantName);
		textAddress.setText(merchant.Address);
		textLongitude.setText(String.valueOf(merchant.Longitude));
		textLatitude.setText(String.valueOf(merchant.Latitude));
		textPricePerPerson.setText(String.valueOf(merchant.PricePerPerson));
		textContactPhone.setText(merchant.ContactPhone);
		textTransportation.setText(merchant.Transportation);
		textOpening.setText(merchant.OpenHours);
		textIntro.setText(merchant.Introduction);
		
		String tagList = merchant.TagList;
		textClassify.setText(tagList);
		String selectedTagList = "";
		// Matching uses substring containment, so a stored tag list marks every item whose name
		// appears anywhere inside it.
		int length = items.length;
		for (int i = 0; i < length; i++) {
			if (tagList.contains(items[i])) {
				checkedItems[i] = true;
				selectedTagList += items[i];
			}
		}
		// Replaces the raw text set above with the matched names concatenated without a separator,
		// in classify-array order, the same format the dialog produces.
		textClassify.setText(selectedTagList);
		if (merchant.IsVerified) {
			checkVerified.setChecked(true);
		}
		// setChecked also fires the book-support listener, which enables the phone field as well.
		if (merchant.BookSupport) {
			checkBookSupport.setChecked(true);
			textBookPhone.setEnabled(true);
			textBookPhone.setText(merchant.BookPhone);
		}
		textPriceDescribe.setText(merchant.PriceDescribe);
		textSummary.setText(merchant.Summary);
		
		// Copies the ID and URL into the activity's own icon object, so saveData sends the
		// existing icon ID unless a new one is uploaded.
		icon.ImageID = merchant.Icon.ImageID;
		icon.ImageUrl = merchant.Icon.ImageUrl;
		new DownloadImageTask(imgIcon).execute(icon.ImageUrl);
		if (merchant.AAAGrade >= 0) {
			checkSpotRate.setChecked(true);
			spotBar.setVisibility(View.VISIBLE);
			spotRate = merchant.AAAGrade;
			spotBar.setRating(spotRate);
		}
		if (merchant.StarGrade >= 0) {
			checkHotelRate.setChecked(true);
			hotelBar.setVisibility(View.VISIBLE);
			hotelRate = merchant.StarGrade;
			hotelBar.setRating(hotelRate);
		}
		
		if (!AppStripHelper.isNullOrEmpty(merchant.PriceTitle)) {
			priceTitle = merchant.PriceTitle;
			// setChecked fires the price listener, which replaces priceTitle with the spinner's
			// current title; the loop below then moves the spinner to the stored title when it
			// equals one of the two entries.
			checkPriceSet.setChecked(true);
			priceSpinner.setVisibility(View.VISIBLE);
			for (int i = 0; i < priceTitles.length; i++) {
				if(priceTitle.equals(priceTitles[i])) {
					priceSpinner.setSelection(i);
				}
			}
			
			textPricePerPerson.setVisibility(View.VISIBLE);
			textPricePerPerson.setText(String.valueOf(merchant.PricePerPerson));
			textPriceDescribe.setVisibility(View.VISIBLE);
			textPriceDescribe.setText(merchant.PriceDescribe);
		}

		// Rebuilds one RichTextView per stored section, keeping tagIndex equal to position, and
		// loads each image asynchronously.
		int size = merchant.richTextList.size();
		for (int i = 0; i < size; i++) {
			RichTextModel rt = merchant.richTextList.get(i);
			RichTextView richText = new RichTextView(this);
			richText.tagIndex = i;
			richText.image.ImageID = rt.getImage_id();
			richText.image.ImageUrl = rt.getImage_url();
			richText.et.setText(rt.getText());
			new DownloadImageTask(richText.imageView).execute(rt.getImage_url());
			richText.setRichTextClickListener(new RichTextClickListener() {
				@Override
				public void imageClicked(int tagIndex) {
					editIndex = tagIndex;
					showDialog(2);
				}
			});
			richTexts.add(richText);
			content.addView(richText);
		}
	}

	// escapes text for use inside a JSON string literal
	private static String jsonEscape(Object value) {
		// JSONObject.quote returns the text wrapped in double quotes with escapes applied, so the
		// wrapping quotes are cut off: a"b becomes a\"b, ready to sit inside the quotes written by
		// the format string.
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Copies the form into merchant, checks the required fields, builds the JSON body and posts it
	 * with request code 100; the reply arrives in handler.
	 */
	public void saveData() {
		merchant.MerchantName = textName.getText().toString();
		merchant.TagList = textClassify.getText().toString();
		String lat = textLatitude.getText().toString();
		// An empty coordinate becomes 0, which the check below treats as missing; a non-numeric
		// value makes parseFloat throw instead.
		if (AppStripHelper.isNullOrEmpty(lat))
	    {
			lat = "0";
		}
		merchant.Latitude = Float.parseFloat(lat);
		String lon = textLongitude.getText().toString();
		if (AppStripHelper.isNullOrEmpty(lon))
	    {
			lon = "0";
		}
		merchant.Longitude = Float.parseFloat(lon);
		merchant.Address = textAddress.getText().toString();
		merchant.ContactPhone = textContactPhone.getText().toString();
		merchant.Transportation = textTransportation.getText().toString();
		merchant.OpenHours = textOpening.getText().toString();
		merchant.Introduction = textIntro.getText().toString();
		// Name, tags and both coordinates are required, and a coordinate of exactly 0 counts as
		// missing, so a point on the equator or the prime meridian is rejected.
		if (AppStripHelper.isNullOrEmpty(merchant.MerchantName)
				|| AppStripHelper.isNullOrEmpty(merchant.TagList)
				|| merchant.Latitude == 0
				|| merchant.Longitude == 0) {
			Toast.makeText(AppStrip.appContext, "请完整输入信息", Toast.LENGTH_LONG)
					.show();
			return;
		}
		merchant.Icon = icon;
		merchant.BookSupport = checkBookSupport.isChecked();
		merchant.BookPhone = textBookPhone.getText().toString();
		merchant.IsVerified = checkVerified.isChecked();
		merchant.Summary = textSummary.getText().toString();

		// With the price block off, the title, price and description are sent as empty or 0,
		// whatever the hidden fields contain.
		if (checkPriceSet.isChecked()) {
			merchant.PriceTitle = priceTitle;
			String price = textPricePerPerson.getText().toString();
			if (AppStripHelper.isNullOrEmpty(price))
		    {
				price = "0";
			}
			merchant.PricePerPerson = Float.parseFloat(price);
			merchant.PriceDescribe = textPriceDescribe.getText().toString();
		} else {
			merchant.PriceTitle = "";
			merchant.PricePerPerson = 0;
			merchant.PriceDescribe = "";
		}
		merchant.StarGrade = hotelRate;
		merchant.AAAGrade = spotRate;
		merchant.OwnerPhone = AppConfig.sharedInstance().CurrentPhone;
		
		// When filled, this fragment carries its own trailing comma because the format string
		// inserts it directly before gps_latitude.
		String opMerchantPhone = "";
		if (operation.equalsIgnoreCase("claim")) {
			opMerchantPhone = String.format("\"owner_phonenumber\":\"%s\",", jsonEscape(merchant.OwnerPhone));
		}
		
		// Locale.US keeps %f using a dot decimal separator so the output is valid JSON; %f writes
		// six decimals, such as 31.230400.
		String data = String
				.format(Locale.US, "{\"tag_list\": \"%s\","
						+ "%s"
						+ "\"gps_latitude\": %f,"
						+ "\"gps_longitude\": %f,"
						+ "\"merchant_name\": \"%s\","
						+ "\"intro\": \"%s\","
						+ "\"summary\": \"%s\","
						+ "\"icon_id\": %d,"
						+ "\"richtext\": %s,"
						+ "\"location_address\": \"%s\","
						+ "\"contact_phone\": \"%s\","
						+ "\"transportation\": \"%s\","
						+ "\"open_hours\": \"%s\","
						+ "\"aaa_grade\": %d,"
						+ "\"star_grade\": %d,"
						+ "\"price_title\": \"%s\","
						+ "\"price\": %f,"
						+ "\"price_description\": \"%s\","
						+ "\"book_supported\": %b,"
						+ "\"book_mobile_phone\": \"%s\","
						+ "\"merchant_verified\":%b"
						+ "}",
						jsonEscape(merchant.TagList), 
						opMerchantPhone,
						merchant.Latitude, 
						merchant.Longitude, 
						jsonEscape(merchant.MerchantName),
						jsonEscape(merchant.Introduction), jsonEscape(merchant.Summary),
						merchant.Icon.ImageID, getRichTexts(),
						jsonEscape(merchant.Address), jsonEscape(merchant.ContactPhone),
						jsonEscape(merchant.Transportation), jsonEscape(merchant.OpenHours),
						merchant.AAAGrade, merchant.StarGrade,
						jsonEscape(merchant.PriceTitle), merchant.PricePerPerson,
						jsonEscape(merchant.PriceDescribe), merchant.BookSupport,
						jsonEscape(merchant.BookPhone),  merchant.IsVerified);
		loading.setVisibility(View.VISIBLE);
		// Each branch uses code 100, so the handler treats all three replies alike until it checks
		// operation again.
		if(operation.equals("edit")) {
			WebDataRequest.requestPost(100, handler,
					"/merchant/edit?id=" + merchant.MerchantID, data);
		}
		if(operation.equals("claim")) {
			WebDataRequest.requestPost(100, handler,
				"/merchant/claim?id=" + merchant.MerchantID, data);
		}
		if(operation.equals("add")) {
			WebDataRequest.requestPost(100, handler,
					"/merchant/add", data);
		}
	}

	/**
	 * Builds the sections as a JSON array in list order, such as
	 * [{"image_id":5,"text":"a"},{"image_id":0,"text":"b"}], with commas only between entries; no
	 * sections gives [].
	 */
	public String getRichTexts() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int size = richTexts.size();
		for (int i = 0; i < size; i++) {
			RichTextView rt = richTexts.get(i);
			sb.append(String.format(
					"{\"image_id\":%d," + "\"text\":\"%s\"" + "}",
					rt.image.ImageID, jsonEscape(rt.et.getText())));
			if (i != size - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Results other than RESULT_OK are ignored. Request codes 201 and 202 each start a crop that
	 * comes back as 301 or 302, so one pick passes through this method twice.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 102) {
				// Written with Locale.US so saveData's Float.parseFloat can read the value back.
				textLatitude.setText(String.format(Locale.US, "%f", data.getExtras()
						.getDouble("location_latitude")));
				textLongitude.setText(String.format(Locale.US, "%f", data.getExtras()
						.getDouble("location_longitude")));
				// The map's address is used only when the user has not typed one.
				if(AppStripHelper.isNullOrEmpty(textAddress.getText().toString())) {
					textAddress.setText(data.getExtras()
							.getString("location_address"));
				}
			}
			if (requestCode == 201) {
				Uri url = data.getData();
				Log.d("tag", url.getPath());
				// Crops the picked image to a square and writes it to cropImageUri; with
				// return-data false the result is read from that file, not from the intent.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(url, "image/*");
				intent.putExtra("crop", "true");// 可裁剪
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());// 输出格式
				// fileType decides both the output size (120 for the icon, 500 for a section
				// image) and the result code that later selects the upload kind.
				if (fileType == 1) {
					intent.putExtra("outputX", 120); // 输出宽
					intent.putExtra("outputY", 120); // 输出高
					startActivityForResult(intent, 301);
				} else {
					intent.putExtra("outputX", 500); // 输出宽
					intent.putExtra("outputY", 500); // 输出高
					startActivityForResult(intent, 302);
				}
			}
			// Crops the photo the camera saved to file, prepared by getPhotoFromCamera.
			if (requestCode == 202) {
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");// 可裁剪
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());// 输出格式
				if (fileType == 1) {
					intent.putExtra("outputX", 120); // 输出宽
					intent.putExtra("outputY", 120); // 输出高
					startActivityForResult(intent, 301);
				} else {
					intent.putExtra("outputX", 500); // 输出宽
					intent.putExtra("outputY", 500); // 输出高
					startActivityForResult(intent, 302);
				}
			}
			// Decodes the cropped file, re-encodes it as JPEG at quality 100 and uploads it with
			// code 200, which the handler applies to the icon.
			if (requestCode == 301) {
				try {
					InputStream is = getContentResolver().openInputStream(cropImageUri);
					Bitmap bitmap = BitmapFactory
							.decodeStream(is);
					is.close();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					WebDataRequest.requestUploadFile(200, handler,
							"/system/upload/image", baos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Same as the icon path, but uploads with code 300, which the handler applies to
			// richTexts at editIndex.
			if (requestCode == 302) {
				try {
					InputStream is = getContentResolver().openInputStream(cropImageUri);
					Bitmap bitmap = BitmapFactory
							.decodeStream(is);
					is.close();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					WebDataRequest.requestUploadFile(300, handler,
							"/system/upload/image", baos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activityEditMerchant_textClassify:
			showDialog(1);
			break;
		case R.id.icon_add_btn:
			// Resetting editIndex to -1 makes the chosen image go to the icon, not to the last
			// section clicked.
			editIndex = -1;
			showDialog(2);
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("选择分类");
			builder1.setMultiChoiceItems(R.array.classify, checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton, boolean isChecked) {
							checkedItems[whichButton] = isChecked;
						}
					});
			builder1.setPositiveButton(
					getResources().getString(R.string.button_confirm_txt),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (checkedItems.length == 0) {
								return;
							}
							result = "";
							for (int i = 0; i < checkedItems.length; i++) {
								if (checkedItems[i]) {
									// Names are joined with no separator, in array order, the same
									// format loadData builds from a stored tag list.
									result = result + items[i];
								}
							}
							textClassify.setText(result);
						}
					});
			dialog = builder1.create();
			break;
		case 2:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			// The third entry matches no case, so choosing it only closes the list.
			builder2.setItems(new String[] { "相册选择", "拍照上传", "取消" },
					new DialogInterface.OnClickListener() {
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
			dialog = builder2.create();
			break;
		}
		return dialog;
	}
	
	public void getPhotoFromGallery() {
		// A negative editIndex means the icon, which gets the small 120-pixel crop.
		if (editIndex < 0) {
			fileType = 1;
		} else {
			fileType = 0;
		}
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 201);
	}

	public void getPhotoFromCamera() {
		if (editIndex < 0) {
			fileType = 1;
			// Icon and section photos use different file names in the camera folder, and the file
			// is overwritten on each capture.
			file = new File(file_dir1, "temp_icon.jpg");
		} else {
			fileType = 0;
			file = new File(file_dir1, "temp_image.jpg");
		}
		String state = Environment.getExternalStorageState();
		// The camera writes to external storage, so without mounted storage a toast is shown and
		// no capture starts.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent in = new Intent("android.media.action.IMAGE_CAPTURE", null);
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(in, 202);
		} else {
			Toast.makeText(AppStrip.appContext,
					getString(R.string.long_text8), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives every reply; msg.arg1 is matched against the codes passed to the request calls
	 * (100, 200, 300).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The indicator is hidden first, so it disappears even when the reply is invalid or
			// parsing throws.
			loading.setVisibility(View.GONE);
			String json = msg.getData().getString("ResponseText");
			String message;
			// Replies that fail either validation are dropped without a message, and any exception
			// thrown below is swallowed by the catch.
			if (WebDataRequestHelper.validateJsonResponse(json)) {
				try {
					JSONObject jo = WebDataRequestHelper.getJsonObject(json);
					if (WebDataRequestHelper.validateJsonObject(jo)) {
						switch (msg.arg1) {
						case 100:
							message = jo.getString("Message");
							Toast.makeText(AppStrip.appContext, message, Toast.LENGTH_LONG).show();
							// After adding, the store list opens with FLAG_ACTIVITY_CLEAR_TOP; if
							// that screen is already in the task, the activities above it, this
							// one included, are closed.
							if(operation.equals("add")) {
								Intent intent = new Intent(EditMerchantActivity.this, MyStoreActivity.class);
								intent.putExtra("operation", "manage");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}else {
								if(operation.equals("edit")) {
									// Edit refreshes merchant from the server's Detail, while
									// claim keeps the local copy; both store it back in the
									// Session and return RESULT_OK to the caller.
									merchant.loadWithJsonObject(jo.getJSONObject("Detail"));
								}
								Session.getSession().put("Merchant", merchant);
								setResult(RESULT_OK);
								finish();
							}
							
							break;
						case 200:
							icon.loadWithJsonObject(jo.getJSONObject("Detail"));
							new DownloadImageTask(imgIcon).execute(icon.ImageUrl);
							break;
						case 300:
							// Uses editIndex as it stands when the reply arrives to pick the
							// section whose image is replaced and reloaded.
							richTexts.get(editIndex).image
									.loadWithJsonObject(jo.getJSONObject("Detail"));
							new DownloadImageTask(richTexts.get(editIndex).imageView)
									.execute(richTexts.get(editIndex).image.ImageUrl);
							break;
						}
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
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The exit animation runs after every finish call, both from the top-bar back button and after
	 * a successful save.
	 */
	@Override
	public void finish() {
		super.finish();
		// 关闭窗体动画显示
		this.overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}
}
