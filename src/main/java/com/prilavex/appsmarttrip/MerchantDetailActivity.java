/*
 * Shows one merchant's details, taken from the shared Session under the key "Merchant", and lets
 * the user book, sign in, review, share, add a favorite, open coupons or, in claim and manage
 * modes, edit the merchant. onCreate reads the mode from the intent extra "operation" and calls
 * viewDidLoad. viewDidLoad wires the top bar, fills the sections through loadData and, only when
 * no mode is set, asks the server for nearby merchants. Server replies arrive on the handler,
 * which dispatches on msg.arg1 using the same codes 100 and 101 that were passed to requestGet.
 * Child pages are started with request code 200, and a RESULT_OK reply makes loadData read the
 * merchant from Session again, so Session has to hold the right merchant whenever this page is
 * started, resumed or returned to.
 */
package com.prilavex.appsmarttrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.FavoriteRepository;
import com.prilavex.applogic.MerchantModel;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class MerchantDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Replaced with the Session object in onCreate and again on each loadData call.
	 */
	private MerchantModel merchant = new MerchantModel();
	private PageTopBar topbar;
	/**
	 * Mode passed by the caller. "claim" or "manage" turn the top bar's right button into an edit
	 * button and show the coupon button. When null or empty the page is in browsing mode, where
	 * that button opens a map and nearby merchants are loaded.
	 */
	private String operation;

	/**
	 * These four are set only by loadNearByMerchant, so handler case 100 depends on that request
	 * having been sent from there.
	 */
	private GridViewNearByAdapter adapter;
	private GridView nearByMerchant;
	private ArrayList<MerchantModel> nearByMerchants;
	private LinearLayout nearLayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_detail);

		// A restored instance is not rebuilt from Session; the app goes back to the home page
		// instead.
		if (savedInstanceState != null) {
			AppStripHelper.goHome(this, true);
		} else {
			operation = getIntent().getStringExtra("operation");
			// The caller must put a MerchantModel under "Merchant" before starting this activity;
			// an object of any other type makes the cast fail.
			Object object = Session.getSession().get("Merchant");
			merchant = (MerchantModel) object;
			viewDidLoad();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void viewDidLoad() {
		topbar = (PageTopBar) findViewById(R.id.activityMerchantDetail_topbar);

		// Claim mode uses the claim string resource and manage mode a fixed label; any other value
		// keeps the layout's default text.
		if (!AppStripHelper.isNullOrEmpty(operation)) {
			if (operation.equals("claim"))
				topbar.setRightButtonText(getString(R.string.button_claim));
			else if (operation.equals("manage"))
				topbar.setRightButtonText("编辑");
		}

		// 加入topbar控件的点击事件监听
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			@Override
			public void topBarRightButtonClicked() {

				// Any non-empty mode opens the editor. Only "claim" is forwarded as it is; every
				// other mode, "manage" included, becomes "edit". Request code 200 makes
				// onActivityResult reload the page on RESULT_OK.
				if (!AppStripHelper.isNullOrEmpty(operation)) {
					Intent intent = null;

					if (operation.equals("claim")) {
						intent = new Intent(MerchantDetailActivity.this,
								EditMerchantActivity.class);
						intent.putExtra("operation", "claim");
					} else {
						intent = new Intent(MerchantDetailActivity.this,
								EditMerchantActivity.class);
						intent.putExtra("operation", "edit");
					}

					if (intent != null) {
						startActivityForResult(intent, 200);
						overridePendingTransition(R.anim.page_in_from_right,
								R.anim.page_stay_still);
					}
				} else {
					try {
						// In browsing mode the right button hands the merchant's coordinates to a
						// map app as a geo: URI. If no app accepts it, the exception is caught and
						// a toast is shown.
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse("geo:" + merchant.Latitude + ", "
										+ merchant.Longitude));
						startActivity(it);
					} catch (Exception e) {
						Toast.makeText(AppStrip.appContext,
								"没有安装地图应用，无法进行导航！", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
					}
				}
			}

			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}

			@Override
			public void topBarHomeButtonClicked() {
				AppStripHelper.goHome(MerchantDetailActivity.this, true);
			}
		});

		// loadData needs topbar, assigned above, because it sets the title on it.
		loadData();

		if (AppStripHelper.isNullOrEmpty(operation))
			loadNearByMerchant();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies to request code 200 refresh the page. loadData then takes the
		// merchant from Session again, so whatever the child page left there is what gets shown.
		if (resultCode == RESULT_OK) {
			if (requestCode == 200) {
				loadData();
			}
		}
	}

	/**
	 * Runs on creation, after a child returns and after a favorite succeeds. It therefore reads
	 * the merchant again each time and clears containers with removeAllViews before adding to
	 * them.
	 */
	public void loadData() {

		Object object = Session.getSession().get("Merchant");
		merchant = (MerchantModel) object;

		topbar.setBarTitle(merchant.MerchantName);

		((ImageButton) findViewById(R.id.merchantDetail_collect))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.merchantDetail_signIn))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.merchantDetail_appraise))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.merchantDetail_share))
				.setOnClickListener(this);

		// In any non-empty mode the coupon button is shown even when HasCoupon is false.
		if (merchant.HasCoupon || !AppStripHelper.isNullOrEmpty(operation)) {
			((ImageView) findViewById(R.id.merchantDetail_couponBtn))
					.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.merchantDetail_couponBtn))
					.setOnClickListener(this);
		}

		// Target type 1 matches target_type=1 in the favorite request. An already favorited
		// merchant gets the filled icon and a disabled button; otherwise the button reaches
		// addFavorite through onClick.
		if (FavoriteRepository.checkObjectFavorited(1, merchant.MerchantID)) {
			((ImageView) findViewById(R.id.activityMerchantDtail_favoriteIcon))
					.setImageResource(R.drawable.detail_favorited_btn);

			((LinearLayout) findViewById(R.id.favorite_btn)).setEnabled(false);
		} else {
			((LinearLayout) findViewById(R.id.favorite_btn))
					.setOnClickListener(this);
		}

		if (merchant.HasCoupon) {
			((ImageView) findViewById(R.id.list_coupon_btn))
					.setVisibility(View.VISIBLE);
		}

		if (merchant.BookSupport) {
			((ImageView) findViewById(R.id.list_order_btn))
					.setVisibility(View.VISIBLE);
		}

		if (merchant.IsRecommend) {
			((ImageView) findViewById(R.id.list_recommend_btn))
					.setVisibility(View.VISIBLE);
		}

		if (merchant.IsVerified) {
			((ImageView) findViewById(R.id.list_sign_btn))
					.setVisibility(View.VISIBLE);
		}

		((RelativeLayout) findViewById(R.id.comments_header))
				.setOnClickListener(this);

		ViewPager contentView = (ViewPager) findViewById(R.id.merchantDetail_imageContent);

		ArrayList<View> myViews = new ArrayList<>();

		// Builds one pager page per rich text item; each page loads its image asynchronously and
		// is labelled with its position. For example, index 1 of 3 gets the label (2/3). With no
		// items, a single placeholder page is used.
		int imageCount = merchant.richTextList.size();

		if (imageCount == 0)
			myViews.add(getLayoutInflater().inflate(
					R.layout.public_image_content, null));
		else {
			for (int i = 0; i < imageCount; i++) {
				RichTextModel model = merchant.richTextList.get(i);
				View view = getLayoutInflater().inflate(
						R.layout.public_image_list_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				new DownloadImageTask(imageView).execute(model.getImage_url());
				TextView textView = (TextView) view.findViewById(R.id.text);
				textView.setText(model.getText());
				TextView numberView = (TextView) view.findViewById(R.id.number);
				numberView.setText(String.format("（%d/%d）", i + 1, imageCount));
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MerchantDetailActivity.this, ImageListActivity.class);
						startActivity(intent);
					}
				});
				myViews.add(view);
			}
		}

		PageListAdapter adapter = new PageListAdapter(myViews);
		contentView.setAdapter(adapter);

		LinearLayout gradeAaa = (LinearLayout) findViewById(R.id.merchantDetail_AAAGrade);
		// Adds one icon per grade level, so AAAGrade 3 adds three icons; below 1 the row is
		// hidden. removeAllViews keeps repeated loadData calls from stacking icons.
		if (merchant.AAAGrade < 1)
			gradeAaa.setVisibility(View.GONE);
		else {
			gradeAaa.setVisibility(View.VISIBLE);
			gradeAaa.removeAllViews();
			for (int i = 0; i < merchant.AAAGrade; i++) {
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.ic_grade_a);
				gradeAaa.addView(iv);
			}
		}

		LinearLayout gradeStar = (LinearLayout) findViewById(R.id.merchantDetail_StarGrade);
		// Follows the same rule as the AAA row, using star icons.
		if (merchant.StarGrade < 1)
			gradeStar.setVisibility(View.GONE);
		else {
			gradeStar.setVisibility(View.VISIBLE);
			gradeStar.removeAllViews();
			for (int i = 0; i < merchant.StarGrade; i++) {
				ImageView ivStar = new ImageView(this);
				ivStar.setImageResource(R.drawable.ic_grade_star);
				gradeStar.addView(ivStar);
			}
		}

		if (AppStripHelper.isNullOrEmpty(merchant.Summary)
				&& AppStripHelper.isNullOrEmpty(merchant.Introduction))
			((LinearLayout) findViewById(R.id.summary_container))
					.setVisibility(View.GONE);
		else {
			((LinearLayout) findViewById(R.id.summary_container))
					.setVisibility(View.VISIBLE);
			TextView summaryView = ((TextView) findViewById(R.id.merchantDetail_summary));
			summaryView.setText((AppStripHelper
					.isNullOrEmpty(merchant.Introduction) ? "\t"
					: "\t"
							+ merchant.Introduction
							+ "\n\t")
							+ merchant.Summary);
		}

		if (AppStripHelper.isNullOrEmpty(merchant.ContactPhone))
			((LinearLayout) findViewById(R.id.contact_container))
					.setVisibility(View.GONE);
		else {
			((LinearLayout) findViewById(R.id.contact_container))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.merchantDetail_phone))
					.setText(merchant.ContactPhone);
		}

		if (AppStripHelper.isNullOrEmpty(merchant.Transportation))
			((LinearLayout) findViewById(R.id.transport_container))
					.setVisibility(View.GONE);
		else {
			((LinearLayout) findViewById(R.id.transport_container))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.merchantDetail_transportation))
					.setText(merchant.Transportation + "");
		}

		// The Locale.US symbols force a dot as the decimal separator, which the price span code
		// below searches for.
		DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
		TextView distance = (TextView) findViewById(R.id.merchantDetail_distance);
		// Above 1000, the value is divided by 1000 and followed by the km string, so 2500 shows as
		// 2.50. A value of 1000 or less is shown unchanged with the other unit string, so 800
		// stays 800.
		if (merchant.Distance > 1000)
			distance.setText(df.format((double) merchant.Distance / 1000)
					+ getString(R.string.km));
		else
			distance.setText(merchant.Distance + getString(R.string.mi));

		LinearLayout PriceView = (LinearLayout) findViewById(R.id.price_container);
		// The price row needs both a title and a nonzero price per person.
		if (AppStripHelper.isNullOrEmpty(merchant.PriceTitle)
				|| merchant.PricePerPerson == 0)
			PriceView.setVisibility(View.GONE);
		else {
			PriceView.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.item_pricePerPerson);

			// The text is the first two characters of PriceTitle, then the price with two
			// decimals, then the yuan sign, so PriceTitle must be at least two characters long.
			String content = merchant.PriceTitle.substring(0, 2)
					+ df.format(merchant.PricePerPerson) + "￥";

			SpannableString priceContent = new SpannableString(content);

			// With price 35 the text is two title characters, then 35.00, then the yuan sign. The
			// dot is at 4, so indices 2 to 4 (35) are enlarged 1.5 times, and indices 2 to 7
			// (35.00) are coloured orange. A price below 1 formats as .50 with no integer digits,
			// which puts the dot at 2, so the enlarging span would be empty and is skipped.
			if (content.lastIndexOf(".") != 2)
				priceContent.setSpan(new RelativeSizeSpan(1.5f), 2,
						content.lastIndexOf("."),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			priceContent.setSpan(new ForegroundColorSpan(
					Color.parseColor("#ffff8a00")), 2,
					content.lastIndexOf("￥"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tv.setText(priceContent);

			TextView priceDescription = (TextView) findViewById(R.id.merchantDetail_priceDescribe);
			if (AppStripHelper.isNullOrEmpty(merchant.PriceDescribe))
				priceDescription.setVisibility(View.GONE);
			else {
				priceDescription.setVisibility(View.VISIBLE);
				priceDescription.setText("\t" + merchant.PriceDescribe);
			}
		}

		// Hides the opening hours row when the merchant has no hours.
		if (AppStripHelper.isNullOrEmpty(merchant.OpenHours))
			((LinearLayout) findViewById(R.id.openHour_container))
					.setVisibility(View.GONE);
		else
			((TextView) findViewById(R.id.merchantDetail_openHour))
					.setText(merchant.OpenHours);

		// The favorite count and review list are refreshed last, from the merchant just read.
		refreshFavorite();

		refreshReview();

	}

	/**
	 * Shows the label followed by the count in brackets, so a count of 12 gives label[12].
	 */
	public void refreshFavorite() {
		TextView tvFavorite = (TextView) findViewById(R.id.activityMerchantDetail_favoriteText);
		tvFavorite.setText(getString(R.string.merchant_favorite) + "["
				+ merchant.FavoriteCount + "]");
	}

	// 添加评论的过程
	public void refreshReview() {
		((TextView) findViewById(R.id.merchantDetail_reviewCount))
				.setText(merchant.ReviewCount + "条评论");
		((TextView) findViewById(R.id.merchantDetail_strongReviewCount))
				.setText(merchant.ReviewStrongCount + "条好评");

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.merchantDetail_latestReview);
		// Cleared first because loadData, and with it this method, may run again.
		reviewLayout.removeAllViews();

		ArrayList<ReviewModel> reviews = new ArrayList<ReviewModel>();
		reviews = merchant.LatestReview;

		int reviewCount = reviews.size();

		// Adds each review with its date formatted as yyyy-MM-dd from the stored number.
		for (int i = 0; i < reviewCount; i++) {
			ReviewModel model = reviews.get(i);
			TableLayout itemLayout = (TableLayout) mInflater.inflate(
					R.layout.public_comment_list_item, null);
			((TextView) itemLayout.findViewById(R.id.commentItem_content))
					.setText(model.Remark);
			((TextView) itemLayout.findViewById(R.id.commentItem_user))
					.setText(model.ReviewerName);
			((TextView) itemLayout.findViewById(R.id.commentItem_date))
					.setText(AppStripHelper.doubleTimeToString(
							model.ReviewDate, "yyyy-MM-dd"));
			reviewLayout.addView(itemLayout);

			TableRow oneLine = new TableRow(this);
			// Puts a divider after every review except the last, so three reviews give three items
			// and two dividers.
			if (i < reviewCount - 1) {
				oneLine.setBackgroundResource(R.drawable.detail_divider_line);
				reviewLayout.addView(oneLine);
			}

		}
	}

	// 载入同区域的其他商舗
	public void loadNearByMerchant() {
		nearByMerchant = (GridView) findViewById(R.id.merchantDetail_nearby);

		// Starts with an empty list bound to the adapter; handler case 100 fills it when the reply
		// arrives.
		nearByMerchants = new ArrayList<MerchantModel>();
		adapter = new GridViewNearByAdapter(MerchantDetailActivity.this,
				nearByMerchants);
		nearByMerchant.setAdapter(adapter);

		nearByMerchant
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping a nearby merchant stores it in Session and opens another
						// instance of this activity, which reads it from there. This page puts its
						// own merchant back in onResume.
						MerchantModel merchant = nearByMerchants.get(position);
						Session.getSession().put("Merchant", merchant);
						Intent intent = new Intent(MerchantDetailActivity.this,
								MerchantDetailActivity.class);
						startActivity(intent);
					}
				});

		nearLayer = (LinearLayout) findViewById(R.id.nearby_container);
		int merchantId = merchant.MerchantID;
		// Request code 100 routes the reply to the nearby branch of the handler.
		WebDataRequest
				.requestGet(100, handler,
						String.format("/merchant/nearby?id=%d", merchantId));
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String resString = msg.getData().getString("ResponseText");
			// The reply body comes under "ResponseText"; a body that fails validateJsonResponse is
			// ignored.
			if (WebDataRequestHelper.validateJsonResponse(resString)) {
				try {
					// 如果返回的数据不合法直接退出，提高容错性。
					JSONObject jData = WebDataRequestHelper
							.getJsonObject(resString);
					if (WebDataRequestHelper.validateJsonObject(jData)) {

						switch (msg.arg1) {
						case 100:
							JSONArray merchants = jData
									.getJSONArray("Detail");
							int merchantCount = merchants.length();
							for (int i = 0; i < merchantCount; i++) {
								MerchantModel model = new MerchantModel();
								model.loadWithJsonObject(merchants
										.getJSONObject(i));
								// Inserting at index 0 reverses the server's order, so items A, B,
								// C are shown as C, B, A.
								nearByMerchants.add(0, model);
							}
							adapter.dataSource = nearByMerchants;
							// Lays the grid out as one row with one column per merchant, each 85
							// dp of width and 81 dp of column. For example, 4 merchants at density
							// 2.0 give a grid 680 px wide with 162 px columns. The spacing of 3 is
							// in raw pixels.
							int gvCount = nearByMerchants.size();
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager()
									.getDefaultDisplay().getMetrics(dm);
							float density = dm.density;
							LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
									(int) ((85 * gvCount) * density),
									LinearLayout.LayoutParams.MATCH_PARENT);
							nearByMerchant.setLayoutParams(viewParams);
							nearByMerchant
									.setColumnWidth((int) (81 * density));
							nearByMerchant.setHorizontalSpacing(3);
							nearByMerchant
									.setStretchMode(GridView.NO_STRETCH);
							nearByMerchant.setNumColumns(gvCount);
							adapter.notifyDataSetChanged();
							// The nearby section becomes visible only after a valid reply.
							nearLayer.setVisibility(View.VISIBLE);
							break;
						case 101:
							// Detail true means the server accepted the favorite. It is recorded
							// locally, the count is raised by one, and loadData redraws the button
							// as favorited and disabled before the server's message is shown.
							if (jData.getBoolean("Detail")) {
								FavoriteRepository.addObjectToFavorite(1,
										merchant.MerchantID);
								merchant.FavoriteCount++;
								loadData();
								setResult(RESULT_OK);
								String message = jData.getString("Message");
								Toast.makeText(AppStrip.appContext, message,
										Toast.LENGTH_SHORT).show();

							} else
								Toast.makeText(AppStrip.appContext, "收藏失败",
										Toast.LENGTH_SHORT).show();
							break;
						}
					} else {
						// A valid body whose object fails validateJsonObject sends the user to the
						// login page.
						Intent intent = new Intent(
								MerchantDetailActivity.this,
								LoginActivity.class);
						startActivity(intent);

					}

				} catch (Exception ex) {
				}

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		// A nearby merchant's page puts its own merchant into Session when it finishes; this
		// page's merchant goes back in when it returns to the front.
		Session.getSession().put("Merchant", merchant);
		super.onResume();
	}

	/**
	 * Every exit sets RESULT_OK and leaves this page's merchant in Session for the activity that
	 * comes back to the front.
	 */
	@Override
	public void finish() {
		setResult(RESULT_OK);
		Session.getSession().put("Merchant", merchant);
		super.finish();
	}
	
	/**
	 * When the merchant does not support booking, this shows a toast and returns null, so onClick
	 * starts nothing.
	 */
	private Intent toBook() {
		Intent intent = null;
		if (merchant.BookSupport) {
			intent = new Intent(this, SubmitMessageActivity.class);
			intent.putExtra("operation", "Booking");
		}
		else
			Toast.makeText(AppStrip.appContext, "该商户暂不支持预订", Toast.LENGTH_SHORT).show();
		return intent;
	}

	private Intent toSignIn() {
		Intent intent = new Intent(this, SubmitMessageActivity.class);
		intent.putExtra("operation", "SignIn");
		return intent;
	}

	/**
	 * CommentActivity gets Type 1, the same value that comments_header passes to
	 * CommentListActivity.
	 */
	private Intent toAppraise() {
		Intent intent = new Intent(this, CommentActivity.class);
		intent.putExtra("Type", 1);
		return intent;
	}
	
	/**
	 * Always returns null. It either shows a toast that the merchant is already a favorite or
	 * sends request 101, whose reply the handler processes, so onClick starts no page for this
	 * button.
	 */
	private Intent addFavorite() {

		if (FavoriteRepository.checkObjectFavorited(1, merchant.MerchantID)) {
			Toast.makeText(AppStrip.appContext, "你已经收藏过该商户！",
					Toast.LENGTH_SHORT).show();

		} else {
			WebDataRequest.requestGet(101, handler,
					String.format(
							"/member/favorite?target_type=1&target_id=%d",
							merchant.MerchantID));
		}
		return null;
	}
	
	/**
	 * Only manage mode, compared case-insensitively, opens the list as admin; claim and browsing
	 * both use the user role.
	 */
	private Intent toCouponList() {
		Intent intent = new Intent(this, CouponListActivity.class);
		if (!AppStripHelper.isNullOrEmpty(operation)
				&& operation.equalsIgnoreCase("manage"))
			intent.putExtra("role", "admin");
		else
			intent.putExtra("role", "user");
		intent.putExtra("merchantId", merchant.MerchantID);
		intent.putExtra("merchantName", merchant.MerchantName);
		return intent;
	}

	@Override
	public void onClick(View v) {
		// Each branch either sets a page to start or leaves intent null; a null from toBook or
		// addFavorite means nothing is started.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.merchantDetail_signIn:
			intent = toSignIn();
			break;
		// The collect button leads to booking, not favorites; favorites go through favorite_btn.
		case R.id.merchantDetail_collect:
			intent = toBook();
			break;
		case R.id.merchantDetail_appraise:
			intent = toAppraise();
			break;
		case R.id.merchantDetail_couponBtn:
			intent = toCouponList();
			break;
		case R.id.comments_header:
			intent = new Intent(this, CommentListActivity.class); 
			intent.putExtra("Type", 1);
			break;
		case R.id.favorite_btn:
			intent = addFavorite();
			break;
		case R.id.merchantDetail_share:
			// Share sends plain text made of the merchant name followed by a page address ending
			// in its MerchantID.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
			intent.putExtra(Intent.EXTRA_TEXT, merchant.MerchantName + "http://www.merchant-portal.example:9090/admin/PagePublic/MerchantDetailForMobile.aspx?id=" + merchant.MerchantID);
			break;
		default:
			break;
		}
		if (intent != null) {
			// The merchant is put in Session so that Session holds this page's merchant while the
			// child runs. Code 200 ties the child's result to the reload in onActivityResult.
			Session.getSession().put("Merchant", merchant);
			startActivityForResult(intent, 200);
			overridePendingTransition(R.anim.page_in_from_right,
					R.anim.page_stay_still);
		}
	}
}
