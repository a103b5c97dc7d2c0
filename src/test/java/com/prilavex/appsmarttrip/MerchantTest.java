/*
 * Exercises the merchant screens end to end: category, search and claim lists, sort and tag tabs,
 * the map, the detail page with favourites and nearby merchants, routes, images, adding and
 * editing a member's merchant, favourites and server refusals. Tests seed or edit the server's
 * merchant and member stores under its lock. They read private activity state through a reflective
 * field helper that walks superclasses, and they use settle where a list loads only after
 * main-looper time passes. Any screen that needs a member must be started after login, which
 * writes both the server's stores and AppConfig.
 */
package com.prilavex.appsmarttrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.FavoriteRepository;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class MerchantTest extends AppTestBase {
	/**
	 * UID and PHONE tie the server's member record to the app's logged-in state, and claims and
	 * additions are later checked against them as owner_uid and owner_phonenumber.
	 */
	private static final int UID = 900;
	private static final String PHONE = "13900009000";

	/** A member in the server's stores, logged in on the app's side. */
	private void login() throws Exception {
		// Stores both the member and the token tok900 mapped to UID, so the token that AppConfig
		// sends is recognised as this member.
		synchronized (server) {
			server.members.put(UID, new JSONObject().put("uid", UID).put("name", PHONE).put("password", "pw").put("display_name", "店主")
				.put("member_grade", 2).put("grade_approve_status", 1).put("portrait_image_id", 0));
			server.tokens.put("tok900", UID);
		}
		AppConfig c = AppConfig.sharedInstance();
		c.Token = "tok900";
		c.CurrentUID = UID;
		c.CurrentPhone = PHONE;
		c.CurrentUserGrade = 2;
	}

	/** Like waitFor, but lets the main looper's clock run on (lists load 500 ms after they open). */
	private static void settle(Callable<Boolean> condition) throws Exception {
		// Tries for up to 20 s. Each round advances the main-looper clock by 100 ms so delayed
		// posts fire, then sleeps 20 ms of real time so replies from other threads can arrive.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		waitFor(() -> true);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// Walks from the runtime class up through its superclasses, so fields declared on a base
		// activity are found. The nearest declaration wins when a name is shadowed.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) { /* look in the superclass */ }
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	private static String names(List<MerchantModel> l) {
		StringBuilder b = new StringBuilder();
		// Joins the names in list order with commas, for example 温州华侨饭店,楠溪江山居民宿, and gives an
		// empty string for an empty list.
		for (MerchantModel m : l) b.append(b.length() > 0 ? "," : "").append(m.MerchantName);
		return b.toString();
	}

	private MerchantModel merchant(int id) throws Exception {
		MerchantModel m = new MerchantModel();
		// The JSON is read under the server's lock because tests and the screens' requests share
		// the stores.
		synchronized (server) { m.loadWithJsonObject(server.merchants.get(id)); }
		return m;
	}

	private JSONObject stored(int id) {
		// Returns the object the server itself holds, so put calls on it change what the server
		// serves. The add tests poll this until id 8 is present.
		synchronized (server) { return server.merchants.get(id); }
	}

	/** Clicks row index (0-based, after the pull-to-refresh header) of a PullToRefreshListView. */
	private static void clickRow(PullToRefreshListView list, int index) {
		// ListView position 0 is the pull-to-refresh header, hence index + 1 as both position and
		// id. idle then runs the work the click posted.
		ListView lv = list.getRefreshableView();
		lv.performItemClick(null, index + 1, index + 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void categoryListShowsTaggedMerchantsAndKeywordSearchNarrowsIt() throws Exception {
		// Price 380.5 must be shown with two decimals, as 标准380.50￥.
		stored(1).put("price", 380.5);
		Intent in = new Intent().putExtra("parent_tag", "住宿");
		MerchantListActivity a = start(MerchantListActivity.class, in);
		List<MerchantModel> list = field(a, "merchantList");
		// 住宿 matches two merchants, and this category builds three list pages.
		settle(() -> list.size() == 2);
		assertEquals("温州华侨饭店,楠溪江山居民宿", names(list));
		View row = ((MerchantListAdapter) field(a, "adapter")).getView(0, null, null);
		assertEquals("标准380.50￥", ((TextView) row.findViewById(R.id.item_pricePerPerson)).getText().toString());
		assertEquals(3, ((List<?>) field(a, "pageList")).size());

		TextView search = (TextView) a.findViewById(R.id.activityMerchantList_searchTxt);
		shadowOf(a).setCurrentFocus(search);
		search.setText("山居");
		// IME_ACTION_UNSPECIFIED must also trigger the search, narrowing by the text 山居.
		search.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
		settle(() -> list.size() == 1);
		assertEquals("楠溪江山居民宿", names(list));
	}

	@Test
	public void sortDialogAndTabsChangeTheQuery() throws Exception {
		AppConfig.sharedInstance().Latitude = 28.02;
		AppConfig.sharedInstance().Longitude = 120.655;
		// 附近 lists all seven merchants. Sort dialog item 1 must reorder them by ascending
		// PricePerPerson, which puts 龙湾机场巴士 first.
		MerchantListActivity a = start(MerchantListActivity.class, new Intent().putExtra("parent_tag", "附近"));
		List<MerchantModel> list = field(a, "merchantList");
		settle(() -> list.size() == 7);
		click(a, R.id.activityMerchantList_sortBtn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle(() -> list.size() == 7 && list.get(0).MerchantName.equals("龙湾机场巴士"));
		for (int i = 1; i < list.size(); i++) assertTrue(list.get(i - 1).PricePerPerson <= list.get(i).PricePerPerson);

		((ViewPager) a.findViewById(R.id.activityMerchantList_Pager)).setCurrentItem(1);
		// Moving the pager to item 1 reloads with that tab's tag and yields two merchants.
		settle(() -> list.size() == 2);
		assertEquals("温州华侨饭店,楠溪江山居民宿", names(list));

		// a sub-tag is sent joined to its parent: 餐饮^小吃 finds one, 餐饮^中餐 none
		MerchantListActivity food = start(MerchantListActivity.class, new Intent().putExtra("parent_tag", "餐饮"));
		List<MerchantModel> foods = field(food, "merchantList");
		ViewPager pager = (ViewPager) food.findViewById(R.id.activityMerchantList_Pager);
		settle(() -> foods.size() == 2);
		// Pager item 2 finds one merchant, while item 1 finds none and shows the empty-data view
		// instead.
		pager.setCurrentItem(2);
		settle(() -> foods.size() == 1);
		assertEquals("五马街温州小吃馆", names(foods));
		pager.setCurrentItem(1);
		settle(() -> food.findViewById(R.id.activityMerchantList_dataEmpty).getVisibility() == View.VISIBLE);
		assertEquals(0, foods.size());
	}

	@Test
	public void mapMarkersAndRowsOpenTheDetailAndTheEditedRowComesBack() throws Exception {
		MerchantListActivity a = start(MerchantListActivity.class, new Intent().putExtra("parent_tag", "住宿"));
		List<MerchantModel> list = field(a, "merchantList");
		settle(() -> list.size() == 2);
		// The right top-bar button switches to the map, which has one marker per listed merchant.
		// The info window names the marker's merchant, and clicking it opens the detail.
		click(a, R.id.publicPage_btnRight);
		AMap map = ((MapView) a.findViewById(R.id.activityMerchantList_map)).getMap();
		assertEquals(2, map.getMarkers().size());
		Marker first = map.getMarkers().get(0);
		View info = map.getInfoWindowAdapter().getInfoContents(first);
		assertEquals("温州华侨饭店", ((TextView) info.findViewById(R.id.merchant_Name)).getText().toString());
		map.getOnInfoWindowClickListener().onInfoWindowClick(first);
		assertEquals(MerchantDetailActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		List<?> pages = field(a, "pageList");
		// The row click uses startActivityForResult, so the edited merchant can be returned
		// through receiveResult below.
		clickRow((PullToRefreshListView) pages.get(0), 1);
		Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MerchantDetailActivity.class.getName(), detail.getComponent().getClassName());
		// the detail page's coupon list keeps its own row index
		CouponListActivity coupons = start(CouponListActivity.class, new Intent().putExtra("role", "user").putExtra("merchantId", 3));
		List<?> couponList = field(coupons, "couponList");
		settle(() -> couponList.size() == 1);
		clickRow((PullToRefreshListView) coupons.findViewById(R.id.coupon_listView), 0);
		// The result handler takes the merchant from the Session under Merchant and puts it in the
		// clicked row 1, so the new name appears second.
		MerchantModel edited = merchant(7);
		edited.MerchantName = "山居民宿（新）";
		Session.getSession().put("Merchant", edited);
		shadowOf(a).receiveResult(detail, Activity.RESULT_OK, null);
		assertEquals("温州华侨饭店,山居民宿（新）", names(list));
	}

	@Test
	public void conditionListFindsAMerchantToClaimAndClaimingSetsItsOwner() throws Exception {
		// A member must be logged in to claim. KTV narrows the seven claimable merchants to one,
		// and opening it passes operation claim on to the detail and edit screens.
		login();
		MerchantConditionListActivity c = start(MerchantConditionListActivity.class, new Intent().putExtra("operation", "ClaimStore"));
		List<MerchantModel> list = field(c, "merchantList");
		settle(() -> list.size() == 7);
		EditText search = (EditText) c.findViewById(R.id.activityMerchantList_searchTxt);
		shadowOf(c).setCurrentFocus(search);
		search.setText("KTV");
		search.onEditorAction(EditorInfo.IME_NULL);
		settle(() -> list.size() == 1);
		clickRow((PullToRefreshListView) c.findViewById(R.id.mySotre_listView), 0);
		Intent toDetail = nextStarted(c);
		assertEquals("claim", toDetail.getStringExtra("operation"));

		MerchantDetailActivity d = start(MerchantDetailActivity.class, toDetail);
		assertEquals("认领", text(d, R.id.publicPage_btnRight));
		click(d, R.id.publicPage_btnRight);
		Intent toEdit = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals("claim", toEdit.getStringExtra("operation"));
		EditMerchantActivity e = start(EditMerchantActivity.class, toEdit);
		assertEquals("星光KTV", text(e, R.id.activityEditMerchant_textName));
		// Saving a claim finishes the form, and the server records UID and PHONE as merchant 5's
		// owner.
		click(e, R.id.publicPage_btnRight);
		waitFor(e::isFinishing);
		assertEquals("认领成功", toast());
		assertEquals(UID, stored(5).getInt("owner_uid"));
		assertEquals(PHONE, stored(5).getString("owner_phonenumber"));
	}

	@Test
	public void detailShowsTheMerchantAndItsNearbyOnesAndFavouriteIsCountedAndRemembered() throws Exception {
		login();
		// Gives merchant 1 one review, so the detail shows a count of 1 and the latest review's
		// remark.
		stored(1).put("review_count", 1).put("lastest_review", new JSONArray().put(new JSONObject().put("review_id", 3).put("reviewer_name", "游客甲")
			.put("remark", "位置很好").put("review_date", 1.7e9).put("richtext", new JSONArray())));
		Session.getSession().put("Merchant", merchant(1));
		// Built through a controller rather than start, so the test can pause, stop, restart and
		// resume it around the nearby merchant's page.
		ActivityController<MerchantDetailActivity> dc = Robolectric.buildActivity(MerchantDetailActivity.class, new Intent()).setup();
		MerchantDetailActivity d = dc.get();
		assertEquals("1条评论", text(d, R.id.merchantDetail_reviewCount));
		assertEquals("位置很好", ((TextView) d.findViewById(R.id.commentItem_content)).getText().toString());
		assertEquals("0577-88223388", text(d, R.id.merchantDetail_phone));
		assertEquals("全天", text(d, R.id.merchantDetail_openHour));
		assertEquals(4, ((ViewGroup) d.findViewById(R.id.merchantDetail_StarGrade)).getChildCount());
		assertEquals(2, ((ViewPager) d.findViewById(R.id.merchantDetail_imageContent)).getAdapter().getCount());
		assertEquals("收藏[12]", text(d, R.id.activityMerchantDetail_favoriteText));
		// Nearby merchants load only after main-looper time passes, hence settle. Six must be
		// shown.
		settle(() -> d.findViewById(R.id.nearby_container).getVisibility() == View.VISIBLE);
		GridView nearby = (GridView) d.findViewById(R.id.merchantDetail_nearby);
		assertEquals(6, nearby.getAdapter().getCount());
		// a nearby merchant's page opens over this one and closes again
		nearby.performItemClick(null, 0, 0);
		// The nearby page replaces the Session's Merchant, and after it finishes and this page
		// restarts, merchant 1 must be back in the Session.
		dc.pause().stop();
		start(MerchantDetailActivity.class, nextStarted(d)).finish();
		dc.restart().resume();
		assertEquals(1, ((MerchantModel) Session.getSession().get("Merchant")).MerchantID);

		// Favouriting must raise the server's count from 12 to 13, record the pair in
		// FavoriteRepository and disable the button.
		click(d, R.id.favorite_btn);
		waitFor(() -> text(d, R.id.activityMerchantDetail_favoriteText).equals("收藏[13]"));
		assertEquals(13, stored(1).getInt("favo_count"));
		assertTrue(FavoriteRepository.checkObjectFavorited(1, 1));
		assertFalse(d.findViewById(R.id.favorite_btn).isEnabled());
		assertEquals("温州华侨饭店", text(d, R.id.publicPage_txtTopBarTitle));

		((ViewGroup) d.findViewById(R.id.merchantDetail_imageContent)).getChildAt(0).performClick();
		assertEquals(ImageListActivity.class.getName(), nextStarted(d).getComponent().getClassName());
		click(d, R.id.merchantDetail_collect);
		Intent booking = nextStarted(d);
		assertEquals(SubmitMessageActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("Booking", booking.getStringExtra("operation"));
		// The right button starts a geo: URI, which resolves to RouteActivity, and that activity
		// must not be exported.
		click(d, R.id.publicPage_btnRight);
		Intent geo = nextStarted(d);
		assertEquals("geo", geo.getData().getScheme());
		ActivityInfo route = d.getPackageManager().resolveActivity(geo, 0).activityInfo;
		assertEquals(RouteActivity.class.getName(), route.name);
		assertFalse(route.exported);
	}

	@Test
	public void routeScreenComputesAPathToTheMerchantByBusWhenFarAndOnFootWhenNear() throws Exception {
		// The user's position is 28.0, 120.65. The geo data's 28.16 becomes the second marker's
		// latitude, and distance 18000 selects a bus route.
		AppConfig.sharedInstance().Latitude = 28.0;
		AppConfig.sharedInstance().Longitude = 120.65;
		MerchantModel far = merchant(7);
		far.Distance = 18000;
		Session.getSession().put("Merchant", far);
		RouteActivity r = start(RouteActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:28.16, 120.69")));
		AMap map = ((MapView) r.findViewById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() == 2);
		assertEquals(28.16, map.getMarkers().get(1).getPosition().latitude, 1e-6);
		assertNotNull(field(r, "busRouteResult"));

		// Distance 1500 selects walking, and no bus search must run.
		MerchantModel near = merchant(3);
		near.Distance = 1500;
		Session.getSession().put("Merchant", near);
		RouteActivity walk = start(RouteActivity.class, new Intent());
		waitFor(() -> field(walk, "walkRouteResult") != null);
		assertEquals(null, field(walk, "busRouteResult"));

		// no bus goes 110 km: the drive route is drawn instead
		far.Latitude = 29.0;
		// The toast is the one shown when no bus line is found, and the drive route is drawn with
		// two markers instead.
		far.Distance = 110000;
		Session.getSession().put("Merchant", far);
		RouteActivity drive = start(RouteActivity.class, new Intent());
		waitFor(() -> field(drive, "driveRouteResult") != null);
		assertEquals("没有搜索到相关公交线路！", toast());
		assertEquals(2, ((MapView) drive.findViewById(R.id.map)).getMap().getMarkers().size());
	}

	@Test
	public void imageListShowsTheMerchantsImagesAndTheViewerClosesOnATap() throws Exception {
		// Merchant 1 has two images. Child 1 is captioned 客房, and tapping child 0's image opens
		// the viewer with imageUrl(11).
		Session.getSession().put("Merchant", merchant(1));
		ImageListActivity l = start(ImageListActivity.class, new Intent());
		ViewGroup content = (ViewGroup) l.findViewById(R.id.content);
		assertEquals(2, content.getChildCount());
		assertEquals("客房", ((TextView) content.getChildAt(1).findViewById(R.id.text)).getText().toString());
		content.getChildAt(0).findViewById(R.id.image).performClick();
		Intent toViewer = nextStarted(l);
		assertEquals(server.imageUrl(11), toViewer.getStringExtra("url"));

		ImageViewerActivity v = start(ImageViewerActivity.class, toViewer);
		// A down and an up 50 ms apart at the same point form a tap, which must finish the viewer.
		long t = SystemClock.uptimeMillis();
		v.viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(v.isFinishing());
	}

	/** Picks the position in AutonavMapActivity from a network fix whose address the geocoder knows. */
	private Intent pickPosition(Intent toMap) throws Exception {
		// Seeds the geocoder inside the map screen and delivers a network location. Once
		// addressName is set, the right button finishes the screen with the picked position as its
		// result intent.
		AutonavMapActivity m = start(AutonavMapActivity.class, toMap);
		Address addr = new Address(Locale.CHINA);
		addr.setAddressLine(0, "浙江省温州市鹿城区松台街道信河街100号");
		shadowOf((Geocoder) field(field(m, "geocoderSearch"), "geocoder")).setFromLocation(Collections.singletonList(addr));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(28.0105);
		fix.setLongitude(120.6502);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> field(m, "addressName") != null);
		click(m, R.id.publicPage_btnRight);
		assertTrue(m.isFinishing());
		return shadowOf(m).getResultIntent();
	}

	@Test
	public void addedMerchantWithIconAndPickedPositionIsListedInMyStoreAndEditingItsNameIsSaved() throws Exception {
		// Adds a merchant with tag, position and icon, saves it, finds it in My Store, then
		// renames it through the detail page.
		login();
		MyStoreActivity store = start(MyStoreActivity.class, new Intent());
		click(store, R.id.myStore_addStore);
		EditMerchantActivity e = start(EditMerchantActivity.class, nextStarted(store));
		type(e, R.id.activityEditMerchant_textName, "瓯江夜游码头");
		type(e, R.id.activityEditMerchant_textPhone, "0577-88001122");
		click(e, R.id.activityEditMerchant_textClassify);
		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		// Tag item 2, once confirmed, is shown as ^游玩^, wrapped in carets.
		shadowOf(tags).clickOnItem(2);
		tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("^游玩^", text(e, R.id.activityEditMerchant_textClassify));

		((CheckBox) e.findViewById(R.id.activityEditMerchant_checkLocation)).setChecked(true);
		// Checking the location box opens AutonavMapActivity for a result. Feeding back
		// pickPosition's intent fills the address with 附近 appended.
		Intent toMap = shadowOf(e).getNextStartedActivityForResult().intent;
		shadowOf(e).receiveResult(toMap, Activity.RESULT_OK, pickPosition(toMap));
		assertEquals("浙江省温州市鹿城区松台街道信河街100号附近", text(e, R.id.activityEditMerchant_textLocAddress));

		// Icon option 0 picks from the gallery. The picked content URI leads to a crop request 120
		// wide, and the upload counts once the server holds one more image.
		click(e, R.id.icon_add_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(120, crop.getIntExtra("outputX", 0));
		byte[] jpeg;
		int images;
		synchronized (server) { jpeg = server.images.get(1); images = server.images.size(); }
		// The crop output is read from this fixed file URI, so image 1's registered bytes are what
		// gets uploaded.
		shadowOf(e.getContentResolver()).registerInputStream(Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg"), new ByteArrayInputStream(jpeg));
		shadowOf(e).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitFor(() -> { synchronized (server) { return server.images.size() == images + 1; } });

		// Drains the intents already started, so the next one taken after saving is the return to
		// MyStoreActivity.
		while (nextStarted(e) != null) { /* the map, gallery and crop screens opened above */ }
		click(e, R.id.publicPage_btnRight);
		Intent[] back = new Intent[1];
		waitFor(() -> (back[0] = nextStarted(e)) != null);
		assertEquals(MyStoreActivity.class.getName(), back[0].getComponent().getClassName());
		// The new merchant takes id 8 after the seven seeded ones, and its icon id is that of the
		// image just uploaded.
		JSONObject added = stored(8);
		assertEquals("瓯江夜游码头", added.getString("merchant_name"));
		assertEquals(UID, added.getInt("owner_uid"));
		assertEquals("浙江省温州市鹿城区松台街道信河街100号附近", added.getString("location_address"));
		assertEquals(28.0105, added.getDouble("gps_latitude"), 1e-6);
		assertEquals(images + 1, added.getJSONObject("icon").getInt("image_id"));

		// Reopened with the intent that saving sent. The row opens the detail in manage mode for a
		// result.
		MyStoreActivity again = start(MyStoreActivity.class, back[0]);
		List<MerchantModel> listed = field(again, "merchantList");
		settle(() -> listed.size() == 1);
		assertEquals("瓯江夜游码头", listed.get(0).MerchantName);
		clickRow((PullToRefreshListView) again.findViewById(R.id.mySotre_listView), 0);
		Intent toDetail = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals("manage", toDetail.getStringExtra("operation"));
		MerchantDetailActivity d = start(MerchantDetailActivity.class, toDetail);
		click(d, R.id.publicPage_btnRight);
		EditMerchantActivity edit = start(EditMerchantActivity.class, shadowOf(d).getNextStartedActivityForResult().intent);
		type(edit, R.id.activityEditMerchant_textName, "瓯江夜游");
		click(edit, R.id.publicPage_btnRight);
		waitFor(edit::isFinishing);
		assertEquals("瓯江夜游", stored(8).getString("merchant_name"));
		assertEquals("瓯江夜游", ((MerchantModel) Session.getSession().get("Merchant")).MerchantName);
		// Delivering the detail's result must refresh row 0 from the Session's renamed merchant.
		shadowOf(again).receiveResult(toDetail, Activity.RESULT_OK, null);
		assertEquals("瓯江夜游", listed.get(0).MerchantName);
	}

	@Test
	public void favouritesListShowsTheFavouritedMerchantAndDeletingItEmptiesTheList() throws Exception {
		login();
		// One stored favourite before the screen starts gives one row, 江心屿景区.
		FavoriteRepository.addObjectToFavorite(1, 2);
		MyFavoriteActivity f = start(MyFavoriteActivity.class, new Intent());
		List<MerchantModel> list = field(f, "merchantList");
		settle(() -> list.size() == 1);
		assertEquals("江心屿景区", list.get(0).MerchantName);
		// The first press shows the select-all bar. With everything checked, a second press
		// deletes, emptying both the list and FavoriteRepository.
		click(f, R.id.publicPage_btnRight);
		assertEquals(View.VISIBLE, f.findViewById(R.id.all_check_container).getVisibility());
		((CheckBox) f.findViewById(R.id.all_check)).setChecked(true);
		click(f, R.id.publicPage_btnRight);
		assertEquals(0, list.size());
		assertEquals(0, FavoriteRepository.getFavoriteObjectIds(1).length());
	}

	@Test
	public void incompleteMerchantFormIsRefusedWithoutARequest() throws Exception {
		login();
		// A name and a tag but no position: saving must be refused with a toast. After 200 ms the
		// server still holds seven merchants, so no request was sent.
		EditMerchantActivity e = start(EditMerchantActivity.class, new Intent().putExtra("operation", "add"));
		type(e, R.id.activityEditMerchant_textName, "无位置的店");
		click(e, R.id.activityEditMerchant_textClassify);
		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(tags).clickOnItem(0);
		tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(e, R.id.publicPage_btnRight);
		assertEquals("请完整输入信息", toast());
		Thread.sleep(200);
		synchronized (server) { assertEquals(7, server.merchants.size()); }
	}

	@Test
	public void serverRefusesClaimingOrEditingAnotherMembersMerchant() throws Exception {
		login();
		// Owner 77 is another member. The claim fails with a toast and finishes, the edit shows
		// its refusal toast, and the stored owner and name stay unchanged.
		stored(5).put("owner_uid", 77);
		Session.getSession().put("Merchant", merchant(5));
		EditMerchantActivity claim = start(EditMerchantActivity.class, new Intent().putExtra("operation", "claim"));
		click(claim, R.id.publicPage_btnRight);
		waitFor(claim::isFinishing);
		assertEquals("该商户已被其他用户认领", toast());
		assertEquals(77, stored(5).getInt("owner_uid"));

		EditMerchantActivity edit = start(EditMerchantActivity.class, new Intent().putExtra("operation", "edit"));
		type(edit, R.id.activityEditMerchant_textName, "别人的店");
		click(edit, R.id.publicPage_btnRight);
		waitFor(() -> "您不是该商户的管理者".equals(toast()));
		assertEquals("星光KTV", stored(5).getString("merchant_name"));
	}

	@Test
	public void myStoreWithoutLoginOpensLoginAndClosesForAMemberWithoutGrade() throws Exception {
		// Without login the store opens LoginActivity for request code 200. An OK result, with no
		// grade set in AppConfig, must still close the store.
		MyStoreActivity store = start(MyStoreActivity.class, new Intent());
		ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
		settle(() -> (login[0] = shadowOf(store).getNextStartedActivityForResult()) != null);
		assertEquals(LoginActivity.class.getName(), login[0].intent.getComponent().getClassName());
		assertEquals(200, login[0].requestCode);
		shadowOf(store).receiveResult(login[0].intent, Activity.RESULT_OK, null);
		assertTrue(store.isFinishing());
	}

	@Test
	public void searchesRunOnTheKeyboardsSearchKeyAndKeepAnAmpersandInTheWords() throws Exception {
		login();
		// The & must survive into the search words. The SEARCH action here and DONE below must
		// both run a search.
		stored(3).put("merchant_name", "温州&瑞安小吃馆");
		MerchantListActivity a = start(MerchantListActivity.class, new Intent().putExtra("parent_tag", "附近"));
		List<MerchantModel> list = field(a, "merchantList");
		settle(() -> list.size() == 7);
		TextView search = (TextView) a.findViewById(R.id.activityMerchantList_searchTxt);
		shadowOf(a).setCurrentFocus(search);
		search.setText("温州&瑞安");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A count between one and six shows the search took effect without guessing how long it
		// takes.
		settle(() -> list.size() > 0 && list.size() < 7);
		assertEquals("温州&瑞安小吃馆", names(list));

		MerchantConditionListActivity c = start(MerchantConditionListActivity.class, new Intent().putExtra("operation", "ClaimStore"));
		List<MerchantModel> claimable = field(c, "merchantList");
		settle(() -> claimable.size() == 7);
		EditText box = (EditText) c.findViewById(R.id.activityMerchantList_searchTxt);
		shadowOf(c).setCurrentFocus(box);
		box.setText("KTV");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle(() -> claimable.size() == 1);
		assertEquals("星光KTV", names(claimable));
	}

	@Test
	public void aCommaDecimalLocaleStillShowsPricesAndSavesAPickedPosition() throws Exception {
		// Under the German locale decimals are written with a comma, yet prices must still read
		// 380.50 and the saved latitude must stay 28.0105. The finally block restores the locale
		// for later tests.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			stored(1).put("price", 380.5);
			MerchantListActivity a = start(MerchantListActivity.class, new Intent().putExtra("parent_tag", "住宿"));
			List<MerchantModel> list = field(a, "merchantList");
			settle(() -> list.size() == 2);
			View row = ((MerchantListAdapter) field(a, "adapter")).getView(0, null, null);
			assertEquals("标准380.50￥", ((TextView) row.findViewById(R.id.item_pricePerPerson)).getText().toString());
			Session.getSession().put("Merchant", merchant(1));
			MerchantDetailActivity d = start(MerchantDetailActivity.class, new Intent().putExtra("operation", "manage"));
			assertEquals("标准380.50￥", text(d, R.id.item_pricePerPerson));

			login();
			EditMerchantActivity e = start(EditMerchantActivity.class, new Intent().putExtra("operation", "add"));
			type(e, R.id.activityEditMerchant_textName, "瓯江夜游码头");
			click(e, R.id.activityEditMerchant_textClassify);
			AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(tags).clickOnItem(2);
			tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			((CheckBox) e.findViewById(R.id.activityEditMerchant_checkLocation)).setChecked(true);
			Intent toMap = shadowOf(e).getNextStartedActivityForResult().intent;
			shadowOf(e).receiveResult(toMap, Activity.RESULT_OK, pickPosition(toMap));
			click(e, R.id.publicPage_btnRight);
			// Waits until the server has stored merchant 8, the one just added.
			waitFor(() -> stored(8) != null);
			assertEquals(28.0105, stored(8).getDouble("gps_latitude"), 1e-6);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void favouritesRefreshTellsItsListAndAnUnreadableResidentsReplyKeepsTheMerchants() throws Exception {
		login();
		FavoriteRepository.addObjectToFavorite(1, 2);
		MyFavoriteActivity f = start(MyFavoriteActivity.class, new Intent());
		List<MerchantModel> list = field(f, "merchantList");
		settle(() -> list.size() == 1);
		// a pull refresh empties the list until its reply comes, and the list view is told so
		ListView rows = ((PullToRefreshListView) ((List<?>) field(f, "pageList")).get(0)).getRefreshableView();
		// loadMerchants empties the list before its request. Equal counts show that the ListView
		// was told of the change at once.
		f.loadMerchants();
		assertEquals(rows.getAdapter().getCount(), rows.getCount());
		waitFor(() -> list.size() == 1);

		// A hand-built reply on what 0 with arg1 101 whose Detail is false. It cannot be read as a
		// list and must leave the merchant list as it was.
		Message reply = ((Handler) field(f, "handler")).obtainMessage(0, 101, 0);
		reply.getData().putString("ResponseText", "{\"Status\":1,\"Message\":\"\",\"Detail\":false}");
		reply.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("江心屿景区", names(list));
	}
}
