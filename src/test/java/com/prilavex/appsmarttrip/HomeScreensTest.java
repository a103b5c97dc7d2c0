/*
 * Drives the home-side screens under Robolectric against the server object inherited from
 * AppTestBase, and asserts on views, started intents, toasts and the shared AppConfig singleton.
 * Tests edit the server's stores (provinces, weather, images) under its lock before the screen
 * fetches them. placeDevice seeds the geocoder inside the GetLocationTask singleton and pushes a
 * network location. Because the @Before reset rebuilds that singleton for each test, placeDevice
 * must run after the reset and before the screen relocates. Private state such as handlers and
 * route results is read by reflection through field.
 */
package com.prilavex.appsmarttrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amap.api.services.route.BusRouteResult;
import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AdvertisementModel;
import com.prilavex.applogic.AreaRepository;
import com.prilavex.applogic.GetLocationTask;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AdvertismentView;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.CityView;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.ProvinceView;
import com.prilavex.uihelper.Session;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** The home screens (area home, home, area switch, weather), the route, the advert banner and image downloads, against the stand-in server. */
public class HomeScreensTest extends AppTestBase {

	/**
	 * placeDevice reaches the geocoder through whatever instance getInstance returns, so it has to
	 * see the instance built after this reset.
	 */
	@Before
	public void freshLocationTask() {
		// The location singleton outlives a test; each test gets one bound to its own application.
		GetLocationTask.instance = null;
	}

	// ---- screens ----

	@Test
	public void areaHomeShowsServerAdvertsAndTitleAndRelocationSavesMatchedArea() throws Exception {
		// Seeded before the screen starts, but the title is asserted below as the saved 龙湾区 area,
		// so only the later location-button tap applies this address.
		placeDevice(28.16, 120.69, "浙江省温州市永嘉县岩头镇");
		WinRootActivity a = start(WinRootActivity.class, null);
		ViewPager pager = (ViewPager) a.findViewById(R.id.image_slide_page);
		// Two adverts from the server give two pager pages, and the next line expects two
		// indicator dots.
		waitFor(() -> pager.getAdapter().getCount() == 2);
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.layout_circle_images)).getChildCount());
		assertEquals("龙湾区旅游通", text(a, R.id.activityRoot_title));
		// The pager moves from page 0 to 1 on its own, and the second dot (the first child of
		// child 1) must then carry the selected drawable.
		waitFor(() -> pager.getCurrentItem() == 1); // auto-scroll
		View dot1 = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.layout_circle_images)).getChildAt(1)).getChildAt(0);
		assertEquals(R.drawable.dot_selected, shadowOf(dot1.getBackground()).getCreatedFromResId());
		// Pictures load asynchronously, so page 0 counts as loaded only when its drawable is a
		// bitmap 48 pixels wide, the server's picture rather than a placeholder.
		waitFor(() -> {
			ImageView first = (ImageView) pager.findViewWithTag(0);
			return first != null && first.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 48; // the server's picture
		});

		// Relocation geocodes the seeded address into area 330324. That area's codes and phone
		// number, plus the address with 附近 appended, must reach AppConfig, and the area code must
		// also be saved in AppStrip_UserDefault.
		click(a, R.id.activityRoot_locationBtn);
		waitFor(() -> "永嘉县旅游通".equals(text(a, R.id.activityRoot_title)));
		AppConfig c = AppConfig.sharedInstance();
		assertEquals("330324", c.AreaCode);
		assertEquals("101210707", c.WeatherCode);
		assertEquals("0577-67999110", c.AssistTel);
		assertEquals("浙江省温州市永嘉县岩头镇附近", c.Address);
		assertEquals("330324", a.getSharedPreferences("AppStrip_UserDefault", 0).getString("AreaCode", ""));
		// The loading overlay shown during relocation must be hidden again afterwards.
		assertEquals(View.GONE, a.findViewById(R.id.activity_loading).getVisibility());
	}

	@Test
	public void areaHomeSectionsOpenTheirScreens() {
		WinRootActivity a = start(WinRootActivity.class, null);
		// ids pair by index with two tables. The first seven (tags.length) open
		// MerchantListActivity with the matching parent_tag, and the remaining eight open
		// screens[i - 7] in order. For example, i = 7 (root_section6) expects
		// BulletinListActivity, and i = 14 (the weather icon) expects WeatherActivity.
		int[] ids = { R.id.root_section0, R.id.root_section1, R.id.root_section2, R.id.root_section3, R.id.root_section8,
				R.id.root_section4, R.id.root_section7, R.id.root_section6, R.id.root_section10, R.id.root_section11,
				R.id.root_section9, R.id.root_section5, R.id.root_section12, R.id.root_section13, R.id.activityRoot_weatherIcon };
		int[] tags = { R.string.parent_tag1, R.string.parent_tag2, R.string.parent_tag3, R.string.parent_tag4, R.string.parent_tag5,
				R.string.parent_tag6, R.string.parent_tag0 };
		Class<?>[] screens = { BulletinListActivity.class, BulletinListActivity.class, ResidentListActivity.class,
				PreferentialActivity.class, MineActivity.class, OfficialActivity.class, MoreActivity.class, WeatherActivity.class };
		for (int i = 0; i < ids.length; i++) {
			click(a, ids[i]);
			Intent next = nextStarted(a);
			if (i < tags.length) {
				assertEquals(MerchantListActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(a.getString(tags[i]), next.getStringExtra("parent_tag"));
			} else {
				assertEquals(screens[i - tags.length].getName(), next.getComponent().getClassName());
			}
		}
		// root_section6 and root_section10 both open BulletinListActivity, and only the Type
		// extra, 1 or 2, tells them apart.
		click(a, R.id.root_section6);
		assertEquals(1, nextStarted(a).getIntExtra("Type", 0));
		click(a, R.id.root_section10);
		assertEquals(2, nextStarted(a).getIntExtra("Type", 0));
	}

	@Test
	public void homeGridListsRecommendedMerchantsAndOpensTheTappedOne() throws Exception {
		// The wait below also needs AreaName to become 永嘉县, and WeatherCode is checked after it,
		// so the screen must refill the rest of the area from this code.
		AppConfig.sharedInstance().AreaCode = "330324"; // the rest of the saved area is stale
		RootActivity a = start(RootActivity.class, null);
		GridView grid = (GridView) a.findViewById(R.id.root_gridview);
		waitFor(() -> titles(grid).size() == 3 && "永嘉县".equals(AppConfig.sharedInstance().AreaName));
		// The grid's order is not fixed, so the three titles are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("温州华侨饭店", "江心屿景区", "五马街温州小吃馆")), new HashSet<>(titles(grid)));
		assertEquals("101210707", AppConfig.sharedInstance().WeatherCode);

		// firstItemPosition skips the disabled header positions, and +1 takes the second merchant.
		// The click must put that same merchant into the Session under Merchant.
		int pos = firstItemPosition(grid) + 1;
		View item = grid.getAdapter().getView(pos, null, grid);
		grid.performItemClick(item, pos, grid.getAdapter().getItemId(pos));
		assertEquals(MerchantDetailActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals(((TextView) item.findViewById(R.id.grid_item_title)).getText().toString(),
				((MerchantModel) Session.getSession().get("Merchant")).MerchantName);

		// nav0 opens the first category (parent_tag1) and menu2 opens MineActivity.
		click(a, R.id.root_nav0);
		assertEquals(a.getString(R.string.parent_tag1), nextStarted(a).getStringExtra("parent_tag"));
		click(a, R.id.root_menu2);
		assertEquals(MineActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// The first back press only shows the exit warning toast and leaves the screen open, and
		// the second one finishes it.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.info_exit_confirm), ShadowToast.getTextOfLatestToast());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void switchAreaProvinceCityAreaSavesTheAreaAndSearchFindsByPartOfName() throws Exception {
		// Rows load lazily: provinces on start, a province's cities when its name is tapped, and a
		// city's areas when the city name is tapped. Each level fills the tapped row's child
		// container.
		SwitchAreaActivity a = start(SwitchAreaActivity.class, null);
		LinearLayout layer = (LinearLayout) a.findViewById(R.id.area_content);
		waitFor(() -> layer.getChildCount() == 2);
		ProvinceView zhejiang = (ProvinceView) layer.getChildAt(0);
		zhejiang.findViewById(R.id.provinceName).performClick();
		waitFor(() -> citiesOf(zhejiang).getChildCount() == 2);
		CityView wenzhou = (CityView) citiesOf(zhejiang).getChildAt(0);
		assertEquals("温州市", ((TextView) wenzhou.findViewById(R.id.provinceName)).getText().toString());
		wenzhou.findViewById(R.id.provinceName).performClick();
		waitFor(() -> findText(wenzhou, "永嘉县") != null);
		// Loading 温州市 caches its three areas in AreaRepository under parent 3303.
		assertEquals(3, AreaRepository.findAreaByParent("3303").size());

		// Tapping an area writes its codes to AppConfig and returns to RootActivity.
		findText(wenzhou, "永嘉县").performClick();
		AppConfig c = AppConfig.sharedInstance();
		assertEquals("330324", c.AreaCode);
		assertEquals("永嘉县", c.AreaName);
		assertEquals("101210707", c.WeatherCode);
		Intent home = nextStarted(a);
		assertEquals(RootActivity.class.getName(), home.getComponent().getClassName());

		// The search runs on an editor action from the focused box, and a part of a name (鹿城) must
		// find the area. The single hit replaces the two province rows.
		EditText search = (EditText) a.findViewById(R.id.area_searchTxt);
		search.setText("鹿城");
		search.requestFocus();
		shadowOf(a).setCurrentFocus(search); // Robolectric keeps the focus the activity reports apart
		search.onEditorAction(EditorInfo.IME_NULL);
		waitFor(() -> findText(layer, "鹿城区") != null);
		assertEquals(1, layer.getChildCount());
		// A tapped search hit is saved like a tapped area, including its own assist phone number.
		findText(layer, "鹿城区").performClick();
		assertEquals("330302", AppConfig.sharedInstance().AreaCode);
		assertEquals("0577-88999110", AppConfig.sharedInstance().AssistTel);
	}

	@Test
	public void weatherShowsSeededTemperaturesOfSavedAreaAndRefreshes() throws Exception {
		// Only the weather code is set, and the expected values below are those the server holds
		// for 101210707.
		AppConfig.sharedInstance().WeatherCode = "101210707";
		WeatherActivity a = start(WeatherActivity.class, null);
		waitFor(() -> text(a, R.id.temp_today).length() > 0);
		assertEquals("23°", text(a, R.id.temp_today));
		assertEquals("多云", text(a, R.id.weather_today));
		assertEquals("27℃/19℃", text(a, R.id.temp_today_hl));
		assertEquals("早晚凉爽，建议着长袖衬衫。", text(a, R.id.index_d));
		assertEquals(Arrays.asList("28/20℃", "26/19℃", "25/18℃", "27/19℃", "28/20℃"),
				Arrays.asList(text(a, R.id.temp0), text(a, R.id.temp1), text(a, R.id.temp2), text(a, R.id.temp3), text(a, R.id.temp4)));
		// Today's icon and the first and last forecast icons must each come from a drawable
		// resource.
		for (int id : new int[] { R.id.img_today, R.id.img0, R.id.img4 })
			assertTrue(shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() != 0);

		// The server's entry is edited under its lock, and the right top-bar button must refetch
		// so that today's temperature follows to 17°.
		synchronized (server) { server.weather.get("101210707").put("temp", "17"); }
		click(a, R.id.publicPage_btnRight);
		waitFor(() -> "17°".equals(text(a, R.id.temp_today)));
	}

	// ---- rules and error paths ----

	@Test
	public void relocationThatFindsNoAddressOrNoAreaKeepsTheSavedArea() throws Exception {
		placeDevice(0, 0, null); // the geocoder knows no address here
		WinRootActivity a = start(WinRootActivity.class, null);
		click(a, R.id.activityRoot_locationBtn);
		// An empty geocoder result shows the failure toast and still hides the loading overlay.
		waitFor(() -> "定位失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.activity_loading).getVisibility());

		// This address names no known area, so it is saved with 附近 appended while area code 330303
		// and its title stay unchanged.
		placeDevice(48.85, 2.35, "France Paris");
		click(a, R.id.activityRoot_locationBtn);
		waitFor(() -> "France Paris附近".equals(AppConfig.sharedInstance().Address)
				&& a.findViewById(R.id.activity_loading).getVisibility() == View.GONE);
		assertEquals("330303", AppConfig.sharedInstance().AreaCode);
		assertEquals("龙湾区旅游通", text(a, R.id.activityRoot_title));
	}

	@Test
	public void homeOpenedNotActivatedRelocatesToTheMatchedArea() throws Exception {
		// The expected area 320102 follows from the geocoded address text, not from the saved
		// area.
		placeDevice(39.9, 116.4, "江苏省南京市玄武区中山路");
		// With Actived set to false, RootActivity relocates by itself without any button tap.
		RootActivity a = start(RootActivity.class, new Intent(AppStrip.appContext, RootActivity.class).putExtra("Actived", false));
		waitFor(() -> "320102".equals(AppConfig.sharedInstance().AreaCode));
		assertEquals("玄武区", AppConfig.sharedInstance().AreaName);
		assertEquals("101190101", AppConfig.sharedInstance().WeatherCode);

	}

	@Test
	public void refreshEmptiesTheAreaCacheAndReloadsProvinces() throws Exception {
		SwitchAreaActivity a = start(SwitchAreaActivity.class, null);
		LinearLayout layer = (LinearLayout) a.findViewById(R.id.area_content);
		waitFor(() -> layer.getChildCount() == 2);
		// Loading 江苏省's single city puts a city row in the cache that the refresh later has to
		// remove.
		ProvinceView jiangsu = (ProvinceView) layer.getChildAt(1);
		jiangsu.findViewById(R.id.provinceName).performClick();
		waitFor(() -> citiesOf(jiangsu).getChildCount() == 1);
		assertEquals(1, AreaRepository.findCityByParent("32").size());

		// A second visit reads the cache: the server no longer knows the provinces.
		synchronized (server) { server.provinces.remove("33"); }
		// The server has lost 浙江省, yet the second visit shows two rows at once without waiting, so
		// the rows must come from AreaRepository.
		SwitchAreaActivity again = start(SwitchAreaActivity.class, null);
		assertEquals(2, ((LinearLayout) again.findViewById(R.id.area_content)).getChildCount());

		// Refresh empties the cached provinces and their cities and reloads from the server, which
		// now has only 江苏省. The cities under 32 stay gone until that province is tapped again.
		click(again, R.id.publicPage_btnRight);
		LinearLayout layer2 = (LinearLayout) again.findViewById(R.id.area_content);
		waitFor(() -> layer2.getChildCount() == 1);
		assertEquals("江苏省", ((TextView) layer2.getChildAt(0).findViewById(R.id.provinceName)).getText().toString());
		assertEquals(1, AreaRepository.findProvince().size());
		assertEquals(0, AreaRepository.findCityByParent("32").size());
	}

	@Test
	public void forecastIconsAbove31Except53TakeTodaysIconAndHigh() throws Exception {
		// Forecast day 1 feeds temp0 and img0. Its code 99 is above 31 and is not 53, so that slot
		// must show today's high with ℃ and today's icon instead of 24/15.
		synchronized (server) {
			JSONArray days = server.weather.get("101190101").getJSONArray("days");
			days.put(1, new JSONArray(Arrays.asList("24", "15", "99", "?")));
		}
		AppConfig.sharedInstance().WeatherCode = "101190101";
		WeatherActivity a = start(WeatherActivity.class, null);
		waitFor(() -> text(a, R.id.temp0).length() > 0);
		assertEquals("23℃", text(a, R.id.temp0)); // code 99: today's high
		assertEquals("22/14℃", text(a, R.id.temp1)); // code 53 is kept
		assertEquals(drawableOf(a, R.id.img_today), drawableOf(a, R.id.img0));
		assertNotEquals(0, drawableOf(a, R.id.img1));
	}

	@Test
	public void areaHomeSecondBackExitsThoughTheAdvertsScrolledBetween() throws Exception {
		// The first back press arms the exit, and the wait forces an auto-scroll tick before the
		// second press. That press must still finish, so a page change must not cancel the pending
		// exit.
		WinRootActivity a = start(WinRootActivity.class, null);
		ViewPager pager = (ViewPager) a.findViewById(R.id.image_slide_page);
		waitFor(() -> pager.getAdapter().getCount() == 2);
		a.onBackPressed();
		int page = pager.getCurrentItem();
		waitFor(() -> pager.getCurrentItem() != page); // an auto-scroll tick
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void areaSearchSendsTheTypedTextWhole() throws Exception {
		SwitchAreaActivity a = start(SwitchAreaActivity.class, null);
		LinearLayout layer = (LinearLayout) a.findViewById(R.id.area_content);
		waitFor(() -> layer.getChildCount() == 2);
		EditText search = (EditText) a.findViewById(R.id.area_searchTxt);
		search.setText("鹿城&龙湾"); // no area is called that
		search.requestFocus();
		shadowOf(a).setCurrentFocus(search);
		// The & must reach the server as part of one search text. Nothing matches it, so the two
		// province rows must be replaced by none.
		search.onEditorAction(EditorInfo.IME_NULL);
		waitFor(() -> layer.getChildCount() != 2);
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void switchAreaDropsCityAndAreaRepliesForRowsARefreshReplaced() throws Exception {
		// Each reply is left queued on its handler (handler for cities, handler2 for areas) while
		// a refresh rebuilds the rows. The reply therefore arrives for a row that no longer exists
		// and must be dropped.
		SwitchAreaActivity a = start(SwitchAreaActivity.class, null);
		LinearLayout layer = (LinearLayout) a.findViewById(R.id.area_content);
		waitFor(() -> layer.getChildCount() == 2);
		layer.getChildAt(0).findViewById(R.id.provinceName).performClick(); // 浙江省's cities requested
		replyQueued((Handler) field(a, "handler"));
		a.findViewById(R.id.publicPage_btnRight).performClick(); // refresh before the reply is read
		waitFor(() -> layer.getChildCount() == 2);

		ProvinceView zhejiang = (ProvinceView) layer.getChildAt(0);
		zhejiang.findViewById(R.id.provinceName).performClick(); // the cities were kept
		citiesOf(zhejiang).getChildAt(0).findViewById(R.id.provinceName).performClick(); // 温州市's areas requested
		replyQueued((Handler) field(a, "handler2"));
		a.findViewById(R.id.publicPage_btnRight).performClick();
		waitFor(() -> layer.getChildCount() == 2);
		// The stale area reply must leave the cache intact, with 温州市 still holding three areas.
		assertEquals(3, AreaRepository.findAreaByParent("3303").size());
	}

	@Test
	public void routeScreenSearchesBusesInTheUsersArea() throws Exception {
		// With distance 5000 the route screen searches buses, and the bus query's city must be the
		// user's area code, not the merchant's.
		AppConfig c = AppConfig.sharedInstance();
		c.AreaCode = "330302";
		c.Latitude = 28.0;
		c.Longitude = 120.65;
		MerchantModel m = new MerchantModel();
		m.Latitude = 28.02;
		m.Longitude = 120.66;
		m.Distance = 5000;
		Session.getSession().put("Merchant", m);
		RouteActivity r = start(RouteActivity.class, new Intent());
		waitFor(() -> field(r, "busRouteResult") != null);
		assertEquals("330302", ((BusRouteResult) field(r, "busRouteResult")).getBusQuery().getCity());
	}

	@Test
	public void advertBannerWithOneOrTwoAdvertsPagesOnAndOpensTheShownAdvert() throws Exception {
		// Runs twice, with one and then two adverts, in a plain Activity. Advert i gets imageUrl(8
		// + i).
		for (int n = 1; n <= 2; n++) {
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			AdvertismentView banner = new AdvertismentView(a);
			a.setContentView(banner);
			ArrayList<AdvertisementModel> advs = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				advs.add(new AdvertisementModel());
				advs.get(i).image.ImageUrl = server.imageUrl(8 + i);
			}
			banner.setAdvs(advs);
			// showNext plus two seconds of main-looper time must leave the pager on index n - 1: 0
			// for one advert, 1 for two.
			banner.showNext();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			ViewPager pager = (ViewPager) banner.findViewById(R.id.image_slide_page);
			assertEquals(n - 1, pager.getCurrentItem());
			((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick(); // a tap opens the advert shown
			// A tap on the pager's first child opens the advert currently shown, for example
			// imageUrl(9) when n = 2.
			assertEquals(server.imageUrl(8 + n - 1), nextStarted(a).getStringExtra("url"));
		}
	}

	@Test
	public void downloadedImagesAreCachedAndAStalledServerEndsTheDownload() throws Exception {
		String url = server.imageUrl(8) + "&v="; // made long enough that its Base64 holds a '/'
		// Appends one ? at a time until the encoded form contains '/'.
		while (!Base64.encodeToString(url.getBytes(), Base64.DEFAULT).contains("/"))
			url += "?";
		ImageView first = new ImageView(AppStrip.appContext);
		new DownloadImageTask(first).execute(url);
		waitFor(() -> true);
		assertEquals(48, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		// With image 8 gone from the server, the second download can only succeed from the cache,
		// and it must still be 48 wide.
		synchronized (server) { server.images.remove(8); }
		ImageView again = new ImageView(AppStrip.appContext);
		new DownloadImageTask(again).execute(url);
		waitFor(() -> true);
		assertEquals(48, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth()); // from the cache

		// Port 0 takes any free port, and try-with-resources closes the socket once the
		// placeholder has appeared.
		try (ServerSocket stalled = new ServerSocket(0)) { // accepts, never answers
			ImageView third = new ImageView(AppStrip.appContext);
			new DownloadImageTask(third).execute("http://127.0.0.1:" + stalled.getLocalPort() + "/a.png");
			waitFor(() -> third.getDrawable() != null); // the placeholder
		}
	}

	// ---- helpers ----

	/** Gives Android's location service a network fix and its geocoder an address (null: none). */
	private void placeDevice(double lat, double lng, String address) throws Exception {
		// Both geocoderSearch and geocoder are private fields, read on the instance the screen
		// will use, which is why the @Before reset must come first.
		Object search = field(GetLocationTask.getInstance(), "geocoderSearch");
		Geocoder geocoder = (Geocoder) field(search, "geocoder");
		List<Address> found = new ArrayList<>();
		if (address != null) {
			Address ad = new Address(Locale.CHINA);
			ad.setAddressLine(0, address);
			found.add(ad);
		}
		// An empty list makes the geocoder return no address for any location.
		shadowOf(geocoder).setFromLocation(found);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) AppStrip.appContext.getSystemService(Context.LOCATION_SERVICE);
		// Delivers the location as one coming from the network provider, which then triggers the
		// geocoder lookup seeded above.
		shadowOf(lm).simulateLocation(fix);
	}

	/** Waits, without reading it, until the reply of the request under way is queued for the handler. */
	private static void replyQueued(Handler h) throws Exception {
		// Polls every 20 ms for up to 20 seconds for a what-0 message. hasMessages only peeks, so
		// the reply stays queued until the main looper runs, letting the test act before it is
		// handled.
		long end = System.currentTimeMillis() + 20000;
		while (!h.hasMessages(0))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no reply");
			else
				Thread.sleep(20);
	}

	/**
	 * Looks only at fields declared on the object's exact class, so a field inherited from a
	 * superclass throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static ViewGroup citiesOf(ViewGroup row) {
		return (ViewGroup) row.findViewById(R.id.provoinceChildren);
	}

	/**
	 * Depth-first search, checking a view before its children, that returns the first TextView
	 * whose whole text equals s, or null when there is none.
	 */
	private static TextView findText(View v, String s) {
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), s);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Adapter position of the first merchant (after the header's row). */
	private static int firstItemPosition(GridView grid) {
		ListAdapter ad = grid.getAdapter();
		int p = 0;
		// Counts the leading disabled positions, and returns getCount() when no position is
		// enabled.
		while (p < ad.getCount() && !ad.isEnabled(p))
			p++;
		return p;
	}

	/**
	 * Builds a new view for each merchant position and reads its title, so the result reflects the
	 * adapter's data rather than what is laid out on screen.
	 */
	private static List<String> titles(GridView grid) {
		ListAdapter ad = grid.getAdapter();
		List<String> l = new ArrayList<>();
		for (int p = firstItemPosition(grid); p < ad.getCount(); p++)
			l.add(((TextView) ad.getView(p, null, grid).findViewById(R.id.grid_item_title)).getText().toString());
		return l;
	}

	/**
	 * Returns the resource id the ImageView's current drawable was created from, which is how the
	 * weather tests compare icons.
	 */
	private static int drawableOf(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
