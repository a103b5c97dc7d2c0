/*
 * Robolectric end-to-end tests of the coupon and bulletin screens against the seeded server.
 * Merchant owners add and edit coupon pools through EditCouponActivity, members grab coupons from
 * CouponDetailActivity, and the preferential, official and bulletin screens list and open seeded
 * data. Each test drives the real activities, passing each started Intent on to the next start()
 * as the app would. It then checks the server's stores (couponPools, ownedCoupons, images) and the
 * rendered rows. The helpers fill the coupon form, answer date pickers and the image pick and crop
 * flow, and unwrap PullToRefreshListView lists, waiting through loaded and waitFor because replies
 * arrive on other threads.
 */
package com.prilavex.appsmarttrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.BulletinModel;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

public class CouponBulletinTest extends AppTestBase {

	@Test
	public void ownerAddsCouponPoolAndItIsListedForTheMerchantWithItsDates() throws Exception {
		// The member claims seed merchant 1 so that the admin role may add pools to it.
		loginMember("13800000001", null);
		MerchantModel m = ownMerchant(1);
		CouponListActivity list = start(CouponListActivity.class, new Intent().putExtra("role", "admin").putExtra("merchantId", 1).putExtra("merchantName", m.MerchantName));
		// Merchant 1 already has seed pool 1, so a single row shows the list has loaded.
		loaded(list(list, R.id.coupon_listView), 1);
		// On an admin list, the right top-bar button starts the editor in add mode.
		list.findViewById(R.id.publicPage_btnRight).performClick();
		Intent add = nextStarted(list);
		assertEquals("add", add.getStringExtra("operation"));

		EditCouponActivity edit = start(EditCouponActivity.class, add);
		fill(edit, "双人套餐立减", "100", "80", "5");
		// the deadline is picked first, the start date on the same day after it
		pickDate(edit, R.id.btn_expireDate, 2036, 0, 1);
		pickDate(edit, R.id.btn_validDate, 2036, 0, 1);
		pickDate(edit, R.id.btn_couponExpireDate, 2037, 5, 30);
		((EditText) edit.findViewById(R.id.default_text)).setText("门口出示");
		// Counted before uploading, so the icon must get image id images+1 and the rich-text
		// picture images+2. Both are checked on the saved pool below.
		int images = server.images.size();
		// The icon button asks for a 120×120 crop; pickImage asserts that size.
		pickImage(edit, R.id.icon_add_btn, 120);
		waitFor(() -> server.images.size() == images + 1);
		// The rich-text image button asks for a 500×500 crop. Once uploaded, the image becomes the
		// second child of content, after the default text block.
		pickImage(edit, R.id.add_img, 500);
		waitFor(() -> ((ViewGroup) edit.findViewById(R.id.content)).getChildCount() == 2);
		edit.findViewById(R.id.publicPage_btnRight).performClick();
		// Saving uploads and posts asynchronously. It is done when the editor starts its next
		// activity, the return to the list.
		waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		Intent back = nextStarted(edit);
		assertEquals(CouponListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, back.getIntExtra("merchantId", 0));

		// The seed holds pools 1 and 2, so the new pool is stored under key 3.
		JSONObject pool = server.couponPools.get(3);
		assertEquals("双人套餐立减", pool.getString("coupon_name"));
		assertEquals(1, pool.getInt("merchant_id"));
		// fill() puts one fixed text in textSummary and another in textintro. These checks show
		// they land under coupon_summary and coupon_content respectively.
		assertEquals("使用说明", pool.getString("coupon_summary"));
		assertEquals("优惠内容", pool.getString("coupon_content"));
		assertEquals(5, pool.getInt("pool_size"));
		assertEquals(images + 1, pool.getJSONObject("icon").getInt("image_id"));
		assertEquals("门口出示", pool.getJSONArray("richtext").getJSONObject(0).getString("text"));
		// Rich text keeps its order: the default text block first, then the uploaded image.
		assertEquals(images + 2, pool.getJSONArray("richtext").getJSONObject(1).getInt("image_id"));

		// Reopens the list with the Intent the editor sent, so it reloads merchant 1, which now
		// has two pools.
		CouponListActivity again = start(CouponListActivity.class, back);
		ListView lv = list(again, R.id.coupon_listView);
		loaded(lv, 2);
		int row = row(lv, R.id.item_couponName, "双人套餐立减");
		// The row shows the btn_expireDate pick, not btn_validDate. DatePicker months start at 0,
		// so (2036, 0, 1) is 1 January 2036.
		assertEquals("领取截至日期：2036年01月01日", rowText(lv, row, R.id.item_expireDate));
	}

	@Test
	public void memberGrabsPoolOnceAndSeesItUnderMyCoupons() throws Exception {
		loginMember("13800000002", null);
		// Merchant 3 has one seed pool, pool 2, which other tests empty or strip.
		CouponListActivity list = start(CouponListActivity.class, new Intent().putExtra("role", "user").putExtra("merchantId", 3).putExtra("merchantName", "五马街温州小吃馆"));
		ListView lv = list(list, R.id.coupon_listView);
		loaded(lv, 1);
		assertEquals(1, rows(lv).getCount());
		// Position 1 because the pull-to-refresh header takes ListView position 0, so the first
		// pool sits at position 1.
		lv.performItemClick(null, 1, 0);
		Intent d = nextStarted(list);
		assertEquals("user", d.getStringExtra("role"));
		CouponDetailActivity detail = start(CouponDetailActivity.class, d);
		assertEquals("小吃套餐8折", text(detail, R.id.couponDetail_name));
		assertEquals("招牌套餐8折", text(detail, R.id.couponDetail_summary));
		// The expected address is read from the seeded merchant instead of being repeated here.
		assertEquals(server.merchants.get(3).getString("location_address"), text(detail, R.id.merchantDetail_address));

		// The first press grabs a coupon. The second press by the same member is refused, and the
		// server still holds exactly one owned coupon.
		detail.findViewById(R.id.publicPage_btnRight).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("领取成功"));
		detail.findViewById(R.id.publicPage_btnRight).performClick();
		waitFor(() -> "您已经领取过该优惠券".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.ownedCoupons.size());

		// The mine role needs no merchant extras; it lists the logged-in member's owned coupons.
		CouponListActivity mine = start(CouponListActivity.class, new Intent().putExtra("role", "mine"));
		assertEquals("我的优惠券", text(mine, R.id.publicPage_txtTopBarTitle));
		ListView ml = list(mine, R.id.coupon_listView);
		loaded(ml, 1);
		assertEquals("小吃套餐8折", rowText(ml, 0, R.id.item_couponName));
		ml.performItemClick(null, 1, 0);
		CouponDetailActivity owned = start(CouponDetailActivity.class, nextStarted(mine));
		// Only an owned coupon shows its number. It must equal the number the server issued for
		// owned coupon 1.
		assertEquals(View.VISIBLE, owned.findViewById(R.id.couponDetail_couponNo).getVisibility());
		assertEquals("优惠券号：" + server.ownedCoupons.get(1).getString("coupon_no"), text(owned, R.id.couponDetail_couponNo));
	}

	@Test
	public void ownerEditsPoolFromItsDetailAndTheDetailShowsTheChange() throws Exception {
		loginMember("13800000003", null);
		MerchantModel m = ownMerchant(1);
		CouponListActivity list = start(CouponListActivity.class, new Intent().putExtra("role", "admin").putExtra("merchantId", 1).putExtra("merchantName", m.MerchantName));
		ListView lv = list(list, R.id.coupon_listView);
		loaded(lv, 1);
		lv.performItemClick(null, 1, 0);
		CouponDetailActivity detail = start(CouponDetailActivity.class, nextStarted(list));
		// For an admin, the detail's right button opens the editor in edit mode instead of
		// grabbing.
		detail.findViewById(R.id.publicPage_btnRight).performClick();
		Intent e = nextStarted(detail);
		assertEquals("edit", e.getStringExtra("operation"));

		EditCouponActivity edit = start(EditCouponActivity.class, e);
		// The editor is prefilled from seed pool 1.
		assertEquals("住宿立减50元", ((EditText) edit.findViewById(R.id.activityCoupon_textName)).getText().toString());
		((EditText) edit.findViewById(R.id.activityCoupon_textName)).setText("住宿立减60元");
		((EditText) edit.findViewById(R.id.activityCoupon_oldPrice)).setText("300");
		((EditText) edit.findViewById(R.id.activityCoupon_textNumber)).setText("120");
		edit.findViewById(R.id.publicPage_btnRight).performClick();
		// Saving an edit finishes the editor instead of starting the list.
		waitFor(edit::isFinishing);
		assertEquals("住宿立减60元", server.couponPools.get(1).getString("coupon_name"));
		assertEquals(120, server.couponPools.get(1).getInt("pool_size"));
		// Fields left alone keep their seeded values: one rich-text entry and the seeded icon id.
		assertEquals(1, server.couponPools.get(1).getJSONArray("richtext").length());
		assertEquals(13, server.couponPools.get(1).getJSONObject("icon").getInt("image_id"));

		// Delivers the editor's RESULT_OK to the detail as Android would when the editor finishes.
		// The detail then shows the new name.
		shadowOf(detail).receiveResult(e, Activity.RESULT_OK, null);
		assertEquals("住宿立减60元", text(detail, R.id.couponDetail_name));
	}

	@Test
	public void preferentialListsTypeThreeBulletinsAndAllPoolsAndOfficialNewsOpenADetail() throws Exception {
		PreferentialActivity p = start(PreferentialActivity.class, new Intent());
		ViewPager pager = (ViewPager) p.findViewById(R.id.activity_Pager);
		// Finds the bulletin page by its adapter class rather than by its position in the pager.
		ListView bulletins = page(pager, BulletinListAdapter.class);
		loaded(bulletins, 1);
		assertEquals(1, rows(bulletins).getCount());
		assertEquals("景区门票半价周", rowText(bulletins, 0, R.id.bulletin_title));
		((ViewGroup) p.findViewById(R.id.nav_layer)).getChildAt(1).performClick();
		// After switching to the second tab, the coupon page lists every pool in the server,
		// whatever its merchant.
		ListView coupons = page(pager, CouponListAdapter.class);
		loaded(coupons, 2);
		assertEquals(server.couponPools.size(), rows(coupons).getCount());
		coupons.performItemClick(null, 1, 0);
		Intent d = nextStarted(p);
		assertEquals(CouponDetailActivity.class.getName(), d.getComponent().getClassName());
		assertEquals("user", d.getStringExtra("role"));

		// Replaces bulletin 5's rich text with an entry that has image 16, followed by a text-only
		// entry (image_id 0), so both kinds of detail block are rendered.
		JSONObject image = new JSONObject().put("image_id", 16).put("image_url", server.imageUrl(16)).put("text", "");
		server.bulletins.get(5).getJSONArray("richtext").put(0, image).put(1, new JSONObject().put("image_id", 0).put("text", "全天候服务"));
		// Type 5 opens the official news list, whose title comes from the type.
		BulletinListActivity news = start(BulletinListActivity.class, new Intent().putExtra("Type", 5));
		assertEquals("官方动态", text(news, R.id.publicPage_txtTopBarTitle));
		ListView lv = list(news, R.id.bulletin_listView);
		loaded(lv, 1);
		assertEquals("龙湾区旅游服务热线开通", rowText(lv, 0, R.id.title));
		lv.performItemClick(null, 1, 0);
		BulletinDetailActivity detail = start(BulletinDetailActivity.class, nextStarted(news));
		assertEquals("龙湾区旅游服务热线开通", text(detail, R.id.publicPage_txtTopBarTitle));
		ViewGroup content = (ViewGroup) detail.findViewById(R.id.content);
		// A block with image_id 0 hides its image view and shows only its text.
		assertEquals(View.GONE, content.getChildAt(1).findViewById(R.id.image).getVisibility());
		assertEquals("全天候服务", ((TextView) content.getChildAt(1).findViewById(R.id.text)).getText().toString());
		// Tapping an image opens ImageViewerActivity with that image's URL.
		content.getChildAt(0).findViewById(R.id.image).performClick();
		Intent viewer = nextStarted(detail);
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(server.imageUrl(16), viewer.getStringExtra("url"));
		detail.findViewById(R.id.publicPage_btnRight).performClick();
		Intent share = nextStarted(detail);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text links to the bulletin by its type and id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("type=5&id=6"));
	}

	@Test
	public void complaintDialsAndSafetyShowsTheSavedAreasNumbers() throws Exception {
		AreaModel area = new AreaModel();
		// The area detail is fetched from the server and saved in AppConfig. The complaint and
		// safety screens show numbers from that saved area.
		area.loadWithJsonObject(call("/system/area/detail?area_code=330303", null).getJSONObject("Detail"));
		AppConfig.sharedInstance().saveArea(area);

		OfficialActivity o = start(OfficialActivity.class, new Intent());
		click(o, R.id.official_trends);
		// official_trends opens the bulletin list with Type 5.
		assertEquals(5, nextStarted(o).getIntExtra("Type", -1));
		click(o, R.id.tourist_complaint);
		OfficialComplaintActivity c = start(OfficialComplaintActivity.class, nextStarted(o));
		assertEquals("0577-12345", text(c, R.id.phone));
		// Tapping the image opens the dialer with the shown number through ACTION_DIAL. It does
		// not place the call.
		click(c, R.id.image);
		Intent dial = nextStarted(c);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0577-12345", dial.getDataString());

		// o is still the parent screen, so clicks on it keep starting its child screens.
		click(o, R.id.safty_relief);
		OfficialSaftyActivity s = start(OfficialSaftyActivity.class, nextStarted(o));
		String numbers = text(s, R.id.safty_content2);
		assertTrue(numbers, numbers.contains("0577-86999110") && numbers.contains("0577-110"));
	}

	@Test
	public void editorRefusesDatesOutOfOrderAndServerRefusesAnotherOwnersMerchant() throws Exception {
		loginMember("13800000004", null);
		MerchantModel m = new MerchantModel();
		// Merchant 2 goes into the session unclaimed, so this member is not its owner.
		m.loadWithJsonObject(server.merchants.get(2));
		Session.getSession().put("Merchant", m);
		EditCouponActivity edit = start(EditCouponActivity.class, new Intent().putExtra("operation", "add"));
		fill(edit, "门票立减", "60", "50", "10");
		// The start date is later than the deadline. The editor refuses before sending any
		// request, so the toast is checked without waiting.
		pickDate(edit, R.id.btn_validDate, 2030, 0, 1);
		pickDate(edit, R.id.btn_expireDate, 2029, 0, 1);
		pickDate(edit, R.id.btn_couponExpireDate, 2031, 0, 1);
		edit.findViewById(R.id.publicPage_btnRight).performClick();
		assertEquals("领取日期应该在截至日期之前！", ShadowToast.getTextOfLatestToast());

		// With the deadline moved after the start date, the request goes out. The server refuses
		// it, and no pool is added.
		pickDate(edit, R.id.btn_expireDate, 2030, 5, 1);
		edit.findViewById(R.id.publicPage_btnRight).performClick();
		waitFor(() -> "您不是该商户的管理者".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.couponPools.size());
	}

	@Test
	public void grabNeedsLoginAndStopsWhenThePoolIsEmpty() throws Exception {
		// Sets pool 2's distributed_count before the list loads, so the grab below finds no coupon
		// left.
		server.couponPools.get(2).put("distributed_count", 2);
		CouponListActivity list = start(CouponListActivity.class, new Intent().putExtra("role", "user").putExtra("merchantId", 3).putExtra("merchantName", "五马街温州小吃馆"));
		ListView lv = list(list, R.id.coupon_listView);
		loaded(lv, 1);
		lv.performItemClick(null, 1, 0);
		CouponDetailActivity detail = start(CouponDetailActivity.class, nextStarted(list));
		// With no login yet, the grab opens LoginActivity instead of calling the server.
		detail.findViewById(R.id.publicPage_btnRight).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(detail).getComponent().getClassName());

		// Logging in only sets AppConfig, and the same detail screen then grabs with the new
		// token.
		loginMember("13800000005", null);
		detail.findViewById(R.id.publicPage_btnRight).performClick();
		waitFor(() -> "优惠券已被领完".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.ownedCoupons.isEmpty());
	}

	@Test
	public void bulletinsAndPoolsWithoutRichTextAreStillListed() throws Exception {
		// Removing richtext checks that the list models still load when that key is absent.
		server.bulletins.get(5).remove("richtext");
		server.couponPools.get(2).remove("richtext");
		BulletinListActivity news = start(BulletinListActivity.class, new Intent().putExtra("Type", 5));
		ListView lv = list(news, R.id.bulletin_listView);
		loaded(lv, 1);
		assertEquals("龙湾区旅游服务热线开通", rowText(lv, 0, R.id.title));
		CouponListActivity list = start(CouponListActivity.class, new Intent().putExtra("role", "user").putExtra("merchantId", 3).putExtra("merchantName", "五马街温州小吃馆"));
		ListView cl = list(list, R.id.coupon_listView);
		loaded(cl, 1);
		assertEquals("小吃套餐8折", rowText(cl, 0, R.id.item_couponName));
	}

	@Test
	public void pullDownTellsEachListOfItsClearedRowsBeforeTheReply() throws Exception {
		// Each list is pulled with its own seeded row count: bulletin type 0 has two, merchant 3's
		// pools one, the preferential bulletin page one and its coupon page two.
		BulletinListActivity news = start(BulletinListActivity.class, new Intent().putExtra("Type", 0));
		pullDown(list(news, R.id.bulletin_listView), 2);
		CouponListActivity coupons = start(CouponListActivity.class, new Intent().putExtra("role", "user").putExtra("merchantId", 3).putExtra("merchantName", "五马街温州小吃馆"));
		pullDown(list(coupons, R.id.coupon_listView), 1);
		PreferentialActivity p = start(PreferentialActivity.class, new Intent());
		ViewPager pager = (ViewPager) p.findViewById(R.id.activity_Pager);
		pullDown(page(pager, BulletinListAdapter.class), 1);
		((ViewGroup) p.findViewById(R.id.nav_layer)).getChildAt(1).performClick();
		pullDown(page(pager, CouponListAdapter.class), 2);
	}

	@Test
	public void recycledBulletinRowsKeepNoImageOfTheirFormerBulletin() throws Exception {
		// One bulletin with four images and one with text only, so the second row can reuse the
		// first row's view.
		JSONArray four = new JSONArray(), none = new JSONArray().put(new JSONObject().put("image_id", 0).put("text", "文字"));
		for (int i = 0; i < 4; i++) four.put(new JSONObject().put("image_id", 16).put("image_url", server.imageUrl(16)).put("text", ""));
		ArrayList<BulletinModel> items = new ArrayList<BulletinModel>();
		for (JSONArray r : new JSONArray[] { four, none }) {
			BulletinModel b = new BulletinModel();
			b.loadWithJsonObject(new JSONObject().put("title", "公告").put("richtext", r));
			items.add(b);
		}
		BulletinListAdapter adapter = new BulletinListAdapter(RuntimeEnvironment.getApplication(), items);
		// Type 1 renders the four-slot layout, image1 to image4.
		adapter.type = 1;
		// Renders row 0, then hands its view back as convertView for row 1.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image1).getVisibility());
		// After reuse, image2 to image4 must be INVISIBLE rather than still showing row 0's
		// pictures.
		for (int id : new int[] { R.id.image2, R.id.image3, R.id.image4 })
			assertEquals(View.INVISIBLE, row.findViewById(id).getVisibility());

		// Type 0 is the single-image layout. The test waits for the download to set the drawable,
		// then reuses the row for the text-only bulletin, which must clear it.
		adapter.type = 0;
		View one = adapter.getView(0, null, null);
		ImageView image = (ImageView) one.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		adapter.getView(1, one, null);
		assertNull(image.getDrawable());
	}

	@Test
	public void editorRefusesAPriceOfAPointAloneThenSavesTheMendedOne() throws Exception {
		loginMember("13800000006", null);
		ownMerchant(1);
		EditCouponActivity edit = start(EditCouponActivity.class, new Intent().putExtra("operation", "add"));
		// A price of "." alone must be refused as missing rather than parsed.
		fill(edit, "午餐立减", ".", "8.5", "10");
		pickDate(edit, R.id.btn_validDate, 2036, 0, 1);
		pickDate(edit, R.id.btn_expireDate, 2036, 5, 1);
		pickDate(edit, R.id.btn_couponExpireDate, 2037, 0, 1);
		edit.findViewById(R.id.publicPage_btnRight).performClick();
		assertEquals("请设置优惠券原价！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.activityCoupon_oldPrice)).setText("12.5");
		((EditText) edit.findViewById(R.id.activityCoupon_newPrice)).setText(".");
		edit.findViewById(R.id.publicPage_btnRight).performClick();
		assertEquals("请设置优惠券优惠价！", ShadowToast.getTextOfLatestToast());

		((EditText) edit.findViewById(R.id.activityCoupon_newPrice)).setText("8.5");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // the prices and dates are sent with a decimal point all the same
		try {
			edit.findViewById(R.id.publicPage_btnRight).performClick();
			waitFor(() -> server.couponPools.size() == 3);
		} finally {
			// Restored in finally, so a failure here does not leave later tests on the German
			// locale.
			Locale.setDefault(locale);
		}
		// An exact compare (delta 0) is sound because 12.5 and 8.5 are exactly representable as
		// doubles.
		assertEquals(12.5, server.couponPools.get(3).getDouble("coupon_price"), 0);
		assertEquals(8.5, server.couponPools.get(3).getDouble("coupon_value"), 0);
	}

	// ---- helpers ----

	/**
	 * Loads n rows, pulls the list down and, before the reply is read, checks that the list counts
	 * what its adapter holds (a scroll or layout before its next measure works by that count);
	 * then the reply fills it again.
	 */
	private static void pullDown(ListView lv, int n) throws Exception {
		loaded(lv, n);
		((PullToRefreshListView) lv.getParent().getParent()).setRefreshing(true);
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		// Waits for exactly n rows, so the refill must neither duplicate nor drop rows.
		waitFor(() -> rows(lv).getCount() == n);
	}

	/** Claims the merchant for the logged-in member and hands it over as the screens do (Session "Merchant"). */
	private MerchantModel ownMerchant(int id) throws Exception {
		// Claims with an empty JSON body. The reply's Detail is the claimed merchant, loaded the
		// same way the screens load it.
		JSONObject r = call("/merchant/claim?id=" + id, "{}");
		MerchantModel m = new MerchantModel();
		m.loadWithJsonObject(r.getJSONObject("Detail"));
		Session.getSession().put("Merchant", m);
		return m;
	}

	private static void fill(Activity a, String name, String price, String value, String size) {
		((EditText) a.findViewById(R.id.activityCoupon_textName)).setText(name);
		((EditText) a.findViewById(R.id.activityCoupon_oldPrice)).setText(price);
		((EditText) a.findViewById(R.id.activityCoupon_newPrice)).setText(value);
		((EditText) a.findViewById(R.id.activityCoupon_textNumber)).setText(size);
		((EditText) a.findViewById(R.id.activityCoupon_textintro)).setText("优惠内容");
		((EditText) a.findViewById(R.id.activityCoupon_textSummary)).setText("使用说明");
	}

	private static void pickDate(Activity a, int button, int year, int month, int day) {
		click(a, button);
		// The latest dialog is the picker the click just opened. Months run from 0 to 11.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		// Pressing OK runs the screen's date-set listener, and idle lets the screen update before
		// the next step.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a gallery picture for the button and returns the crop (size × size) as the crop screen would. */
	private void pickImage(Activity a, int button, int size) {
		click(a, button);
		// Item 0 of the source chooser leads to ACTION_PICK, as asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = nextStarted(a);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A fixed content URI is returned as the picked picture, and the screen answers by
		// starting the crop request.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = nextStarted(a);
		// Each button asks for its own crop size, so the size is checked here.
		assertEquals(size, crop.getIntExtra("outputX", 0));
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = server.images.get(1);
		// The crop's output URI serves the bytes of server image 1, so the screen reads real image
		// data when the crop result arrives.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(png));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The list's own adapter, without the pull-to-refresh header and footer. */
	private static ListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String rowText(ListView lv, int row, int id) {
		// Builds a fresh row view from the adapter instead of reading on-screen children, so the
		// row need not be laid out.
		return ((TextView) rows(lv).getView(row, null, lv).findViewById(id)).getText().toString();
	}

	private static int row(ListView lv, int id, String text) {
		// Linear search by text; it fails the test when no row matches.
		for (int i = 0; i < rows(lv).getCount(); i++) if (rowText(lv, i, id).equals(text)) return i;
		throw new AssertionError("no row " + text);
	}

	/** Runs the screens' delayed first refresh and waits for at least n rows. */
	private static void loaded(ListView lv, int n) throws Exception {
		// Advances the main looper's clock by 600 ms so the delayed refresh fires. It waits for
		// "at least" n rows because exact counts are asserted separately.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(lv).getCount() >= n);
	}

	private static ListView page(ViewPager pager, Class<?> adapter) throws Exception {
		// Idles first so the pager has created its page views.
		shadowOf(Looper.getMainLooper()).idle();
		// Searches only the pages the pager has created as children, and fails when none wraps the
		// given adapter class.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v instanceof PullToRefreshListView && adapter.isInstance(rows(((PullToRefreshListView) v).getRefreshableView())))
				return ((PullToRefreshListView) v).getRefreshableView();
		}
		throw new AssertionError("no page with " + adapter.getSimpleName());
	}
}
