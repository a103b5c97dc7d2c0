/*
 * Drives the account screens end to end under Robolectric. Activities are started and clicked
 * through the test base's helpers and talk to the base's fake server, whose members, tokens,
 * images and verification codes the tests read and change directly. Replies arrive on background
 * threads, so each step that sends a request polls with waitFor for a visible effect, and settle
 * waits a fixed time where nothing visible changes. Two tests swap in a fixed-reply HttpServer
 * through replying to inspect the request bodies the app sends.
 */
package com.prilavex.appsmarttrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.WebDataRequest;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AccountTest extends AppTestBase {
	/**
	 * Also the login name: member() stores the phone as the member's name.
	 */
	private static final String PHONE = "13800000001";

	/**
	 * setText still fires text watchers, which the autocomplete check relies on.
	 */
	private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

	private static void topRight(Activity a) { click(a, R.id.publicPage_btnRight); }

	/**
	 * Explicit intents give the target class name and implicit ones their action, so one
	 * assertEquals covers both.
	 */
	private static String started(Intent i) { return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName(); }

	/** A member in the server's store. */
	private JSONObject member(String phone, String pw) throws Exception {
		// The server's maps are also used by request threads, so the member is added under its
		// lock.
		synchronized (server) {
			// uid follows the store size, so ids count up from 1 as long as no member is removed.
			int uid = server.members.size() + 1;
			// Every member starts as display name Tester at grade 0, which later assertions rely
			// on.
			JSONObject m = new JSONObject().put("uid", uid).put("name", phone).put("password", pw).put("display_name", "Tester")
				.put("email", "t@example.com").put("member_grade", 0).put("grade_approve_status", 1);
			server.members.put(uid, m);
			return m;
		}
	}

	/** Logs in through LoginActivity; returns it. */
	private LoginActivity login(String phone, String pw) throws Exception {
		// Returns without waiting, so the login reply may still be on its way.
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.activityLogin_txtName, phone);
		type(a, R.id.activityLogin_txtPassword, pw);
		click(a, R.id.activityLogin_btnLogin);
		return a;
	}

	private LoginActivity loginOk(String phone, String pw) throws Exception {
		LoginActivity a = login(phone, pw);
		// A successful login finishes LoginActivity, so isFinishing shows that the reply has been
		// handled.
		waitFor(a::isFinishing);
		return a;
	}

	/** Asks for a code on GetVerificationCodeActivity and returns the intent of the screen it opens. */
	private Intent codeFor(String processType, String phone) throws Exception {
		GetVerificationCodeActivity a = start(GetVerificationCodeActivity.class, new Intent().putExtra("processType", processType));
		type(a, R.id.activityGetCode_txtMobile, phone);
		click(a, R.id.activityGetCode_btnGet);
		Intent[] next = new Intent[1];
		// The next screen starts only when the server's reply arrives, so the intent is polled;
		// the array lets the lambda hand it out.
		waitFor(() -> (next[0] = nextStarted(a)) != null);
		assertEquals(phone, next[0].getStringExtra("phoneNum"));
		// The code is read back from the server so the test can type it as a user would.
		assertTrue(server.validationCode(phone) != null);
		return next[0];
	}

	private static void pickDate(int y, int m, int d) {
		// Takes the latest dialog as the date picker. Months are zero-based: 4 is May, as the
		// 1990-05-20 checks show.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(y, m, d);
		ok(dialog);
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog delivers its button callback through the main looper, so idle runs it before
		// the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A loose check, since JPEG compression shifts pure red slightly.
	 */
	private static boolean isRed(int c) { return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60; }

	/** Lets a reply that has no visible effect arrive. */
	private static void settle() throws Exception {
		// A fixed wait, used where a successful reply leaves nothing to poll for.
		long end = System.currentTimeMillis() + 600;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void codeRegisterAndLogin() throws Exception {
		// Asking for a code with processType regist leads to the registration screen, with the
		// phone passed along.
		Intent next = codeFor("regist", PHONE);
		assertEquals(RegistActivity.class.getName(), started(next));
		RegistActivity r = start(RegistActivity.class, next);
		type(r, R.id.activitySetting_regist_code, server.validationCode(PHONE));
		type(r, R.id.activitySetting_regist_passwd, "pw1");
		type(r, R.id.activitySetting_regist_repass, "pw1");
		type(r, R.id.activitySetting_regist_nickname, "Lin");
		type(r, R.id.activitySetting_regist_email, "lin@example.com");
		click(r, R.id.activitySetting_regist_birthday);
		pickDate(1990, 4, 20);
		assertEquals("1990-05-20", text(r, R.id.activitySetting_regist_birthday));
		click(r, R.id.female);
		click(r, R.id.activitySetting_regist_regist);
		Intent[] login = new Intent[1];
		waitFor(() -> (login[0] = nextStarted(r)) != null);
		assertEquals(LoginActivity.class.getName(), started(login[0]));
		JSONObject m = server.memberByPhone(PHONE);
		assertEquals("Lin", m.getString("display_name"));
		// gender true is the female choice clicked above.
		assertTrue(m.getBoolean("gender"));
		// The server keeps birthday as a number; doubleTimeToString turns it back into a date to
		// compare.
		assertEquals("1990-05-20", AppStripHelper.doubleTimeToString(m.getDouble("birthday"), "yyyy-MM-dd"));

		LoginActivity a = loginOk(PHONE, "pw1");
		// LoginActivity reports RESULT_OK to the screen that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		AppConfig c = AppConfig.sharedInstance();
		assertTrue(c.isUserLogin());
		assertEquals("Lin", c.CurrentDisplayName);
		assertEquals("lin@example.com", c.CurrentEmail);
		assertTrue(c.CurrentUserGender);
		assertEquals(1, c.CurrentUserGradeAS);
		// the phone is remembered and suggested next time, its password is not kept
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals("", text(again, R.id.activityLogin_txtPassword));
		// Checks every stored preference value, so the password is absent under any key.
		assertFalse(again.getSharedPreferences("loginFile", 0).getAll().containsValue("pw1"));
		// Typing a prefix makes the AutoCompleteTextView filter its suggestions, and the
		// remembered phone must be among them.
		type(again, R.id.activityLogin_txtName, "138");
		ListAdapter hints = ((AutoCompleteTextView) again.findViewById(R.id.activityLogin_txtName)).getAdapter();
		boolean hinted = false;
		for (int i = 0; i < hints.getCount(); i++) hinted |= PHONE.equals(hints.getItem(i));
		assertTrue(hinted);
	}

	@Test
	public void resetPasswordThenLoginWithTheNewOne() throws Exception {
		// The member must exist before the code is asked for, so the forget flow has someone to
		// reset.
		member(PHONE, "old");
		Intent next = codeFor("forget", PHONE);
		assertEquals(ResetPasswordActivity.class.getName(), started(next));
		ResetPasswordActivity r = start(ResetPasswordActivity.class, next);
		type(r, R.id.activitySetting_foget_txtCode, server.validationCode(PHONE));
		type(r, R.id.activitySetting_foget_txtPasswd, "new");
		type(r, R.id.activitySetting_foget_txtRepass, "new");
		click(r, R.id.activitySetting_foget_reset);
		waitFor(() -> nextStarted(r) != null);
		// Checks the stored password on the server directly, then proves it by logging in with it.
		assertEquals("new", server.memberByPhone(PHONE).getString("password"));
		loginOk(PHONE, "new");
		assertTrue(AppConfig.sharedInstance().isUserLogin());
	}

	@Test
	public void profileEditPortraitSaveAndLogout() throws Exception {
		JSONObject m = member(PHONE, "pw");
		loginOk(PHONE, "pw");
		ProfileActivity p = start(ProfileActivity.class, null);
		assertEquals("Tester", text(p, R.id.txtProfile_nickName));
		// member() starts at grade 0, whose label the profile shows.
		assertEquals("普通用户", text(p, R.id.txtProfile_grade));
		assertEquals(PHONE, text(p, R.id.txtProfile_phone));

		click(p, R.id.profile_nickName);
		// The nickname row opens ProfileModifyActivity for a result. The test plays both sides: it
		// starts that screen with the intent, then feeds its result back with receiveResult.
		Intent modify = nextStarted(p);
		ProfileModifyActivity mod = start(ProfileModifyActivity.class, modify);
		assertEquals("Tester", text(mod, R.id.modify_txtContent));
		type(mod, R.id.modify_txtContent, "Nick");
		topRight(mod);
		shadowOf(p).receiveResult(modify, shadowOf(mod).getResultCode(), shadowOf(mod).getResultIntent());
		assertEquals("Nick", text(p, R.id.txtProfile_nickName));

		click(p, R.id.profile_gender);
		AlertDialog g = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the gender list is the female choice, as the label and the saved gender true
		// show.
		shadowOf(g).clickOnItem(1);
		ok(g);
		assertEquals("女", text(p, R.id.txtProfile_gender));
		click(p, R.id.profile_birth);
		pickDate(1985, 0, 2);
		assertEquals("1985-01-02", text(p, R.id.txtProfile_birth));

		click(p, R.id.profile_portrait);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = nextStarted(p);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Picking from the gallery chains into a crop intent whose output extra is a Uri. The test
		// registers a red 8x8 JPEG at that Uri, so the activity reads it and uploads it when the
		// crop result arrives.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = nextStarted(p);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(p.getContentResolver()).registerInputStream((Uri) crop.getParcelableExtra("output"), new ByteArrayInputStream(jpeg.toByteArray()));
		// The image count before the upload lets the wait detect the new image.
		int images = server.images.size();
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> { synchronized (server) { return server.images.size() > images; } });
		ImageView icon = p.findViewById(R.id.icon); // shows the uploaded picture, downloaded from its url
		// The icon turns red only after the upload finished and the picture was fetched back from
		// its url, so this waits for the whole round trip; pixel (4,4) is the middle.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && isRed(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(4, 4)));

		// an edit with a malformed e-mail is refused whole
		TextView email = p.findViewById(R.id.txtProfile_email);
		email.setText("not-an-address");
		topRight(p);
		waitFor(() -> true);
		// The refused save leaves the server's member untouched, even though the nickname was
		// edited earlier.
		assertEquals("Tester", m.getString("display_name"));
		email.setText("nick@example.com");
		topRight(p);
		waitFor(p::isFinishing);
		// Only the save links the upload to the member, so its image id must now be set.
		int portrait = m.getInt("portrait_image_id");
		assertTrue(portrait > 0);
		assertEquals("Nick", m.getString("display_name"));
		assertTrue(m.getBoolean("gender"));
		AppConfig c = AppConfig.sharedInstance();
		assertEquals("Nick", c.CurrentDisplayName);
		assertTrue(c.CurrentUserGender);
		assertEquals("1985-01-02", AppStripHelper.doubleTimeToString(m.getDouble("birthday"), "yyyy-MM-dd"));
		// A delta of 1 allows rounding of the numeric birthday between server and app.
		assertEquals(m.getDouble("birthday"), c.CurrentUserBirthday, 1);
		assertEquals(server.imageUrl(portrait), c.CurrentUserPortraitUrl);

		ProfileActivity p2 = start(ProfileActivity.class, null);
		click(p2, R.id.logout_button);
		waitFor(p2::isFinishing);
		assertFalse(c.isUserLogin());
		// Logout also ends the session on the server: no token is left.
		assertTrue(server.tokens.isEmpty());
	}

	@Test
	public void certificationAsCompanyShowsUnderReview() throws Exception {
		JSONObject m = member(PHONE, "pw");
		loginOk(PHONE, "pw");
		ProfileActivity p = start(ProfileActivity.class, null);
		click(p, R.id.profile_grade);
		Intent req = nextStarted(p);
		AdvancedSettingActivity s = start(AdvancedSettingActivity.class, req);
		((LinearLayout) s.findViewById(R.id.nav_layer)).getChildAt(1).performClick();
		assertEquals(s.getString(R.string.claim_text4), text(s, R.id.advanceSetting_title1));
		type(s, R.id.advanceSetting_info1, "LIC-42");
		topRight(s);
		waitFor(s::isFinishing);
		// Company certification sets grade 2 with approval status 0, still waiting.
		assertEquals(2, m.getInt("member_grade"));
		assertEquals(0, m.getInt("grade_approve_status"));
		assertEquals("LIC-42", m.getString("license_number"));
		// Handing the result back makes the profile refresh its grade label and license number.
		shadowOf(p).receiveResult(req, shadowOf(s).getResultCode(), null);
		assertEquals("企业用户（审核中）", text(p, R.id.txtProfile_grade));
		assertEquals("LIC-42", text(p, R.id.txtProfile_indentificationNum));
	}

	@Test
	public void mineRoutesByLoginState() throws Exception {
		MineActivity a = start(MineActivity.class, null);
		assertEquals(a.getString(R.string.action_login), text(a, R.id.account_status));
		// While logged out, every row of the mine screen leads to login instead of its own screen.
		for (int id : new int[] { R.id.mine_account, R.id.mine_orders, R.id.mine_coupons, R.id.mine_travels, R.id.mine_comments,
				R.id.mine_favorites, R.id.mine_stores, R.id.mine_services }) {
			click(a, id);
			assertEquals(LoginActivity.class.getName(), started(nextStarted(a)));
		}
		member(PHONE, "pw");
		loginOk(PHONE, "pw");
		a = start(MineActivity.class, null);
		assertEquals("我的账户", text(a, R.id.account_status));
		assertEquals("Tester", text(a, R.id.account_content));
		click(a, R.id.mine_account);
		assertEquals(ProfileActivity.class.getName(), started(nextStarted(a)));
		click(a, R.id.mine_stores);
		assertEquals(AdvancedSettingActivity.class.getName(), started(nextStarted(a)));
		// Setting grade 2 directly in the session, with no server call, turns the stores row into
		// MyStoreActivity; at grade 0 it led to certification.
		AppConfig.sharedInstance().CurrentUserGrade = 2;
		click(a, R.id.mine_stores);
		assertEquals(MyStoreActivity.class.getName(), started(nextStarted(a)));
	}

	@Test
	public void moreSettingsPersistAndRowsOpenTheirScreens() throws Exception {
		MoreActivity a = start(MoreActivity.class, null);
		((CheckBox) a.findViewById(R.id.more_cache)).performClick();
		((CheckBox) a.findViewById(R.id.more_notify)).performClick();
		// Clearing the private singleton makes sharedInstance build a new config from stored
		// preferences, which proves the check boxes were saved.
		java.lang.reflect.Field f = AppConfig.class.getDeclaredField("_config");
		f.setAccessible(true);
		f.set(null, null); // read back from the preferences
		a = start(MoreActivity.class, null);
		assertTrue(((CheckBox) a.findViewById(R.id.more_cache)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.more_notify)).isChecked());

		click(a, R.id.more_feedBack);
		Intent i = nextStarted(a);
		assertEquals(SubmitMessageActivity.class.getName(), started(i));
		assertEquals("FeedBack", i.getStringExtra("operation"));
		click(a, R.id.more_appRecommend);
		i = nextStarted(a);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		// The share text starts with the area's name.
		assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).startsWith(AppConfig.sharedInstance().AreaName));
		click(a, R.id.more_aboutUs);
		AboutUsSettingActivity about = start(AboutUsSettingActivity.class, nextStarted(a));
		assertEquals("版本1.0", text(about, R.id.actiivtySetting_about_version));
		click(about, R.id.activitySetting_aboutUs_disclaimer);
		OtherActivity other = start(OtherActivity.class, nextStarted(about));
		assertEquals("免责声明", text(other, R.id.publicPage_txtTopBarTitle));
		assertEquals(R.drawable.copyright3, shadowOf(((ImageView) ((LinearLayout) other.findViewById(R.id.image_content)).getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void loginRefusals() throws Exception {
		member(PHONE, "pw");
		// An empty field sends nothing, so the activity can be checked at once.
		assertFalse(login(PHONE, "").isFinishing()); // an empty field sends nothing
		LoginActivity a = login(PHONE, "bad");
		// The loading indicator hides when the refusal arrives; only then is the state checked.
		waitFor(() -> a.findViewById(R.id.activityLogin_loading).getVisibility() == View.GONE);
		assertFalse(a.isFinishing());
		assertFalse(AppConfig.sharedInstance().isUserLogin());
	}

	@Test
	public void registerRefusals() throws Exception {
		RegistActivity r = start(RegistActivity.class, codeFor("regist", PHONE));
		type(r, R.id.activitySetting_regist_code, server.validationCode(PHONE));
		type(r, R.id.activitySetting_regist_passwd, "pw1");
		type(r, R.id.activitySetting_regist_repass, "pw2");
		click(r, R.id.activitySetting_regist_regist);
		assertEquals(r.getString(R.string.long_text7), ShadowToast.getTextOfLatestToast());
		type(r, R.id.activitySetting_regist_repass, "pw1");
		// Chooses a code that surely differs from the real one.
		type(r, R.id.activitySetting_regist_code, "000000".equals(server.validationCode(PHONE)) ? "111111" : "000000");
		click(r, R.id.activitySetting_regist_regist); // wrong code
		settle();
		assertNull(nextStarted(r));
		assertNull(server.memberByPhone(PHONE));

		// Registered after the code was issued, so the phone is now taken and even the valid code
		// must be refused.
		member(PHONE, "old"); // a phone already registered is refused even with its code
		type(r, R.id.activitySetting_regist_code, server.validationCode(PHONE));
		click(r, R.id.activitySetting_regist_regist);
		settle();
		assertNull(nextStarted(r));
		assertEquals("old", server.memberByPhone(PHONE).getString("password"));
	}

	@Test
	public void profileWithAnEndedSessionOpensLogin() throws Exception {
		member(PHONE, "pw");
		loginOk(PHONE, "pw");
		// Clearing the tokens ends the session on the server while the app still counts as logged
		// in.
		synchronized (server) { server.tokens.clear(); }
		ProfileActivity p = start(ProfileActivity.class, null);
		Intent[] next = new Intent[1];
		// Opening the profile meets the ended session; the app sends the user to login and clears
		// its local login state.
		waitFor(() -> (next[0] = nextStarted(p)) != null);
		assertEquals(LoginActivity.class.getName(), started(next[0]));
		assertFalse(AppConfig.sharedInstance().isUserLogin());
	}

	@Test
	public void certificationAsIndividualNeedsIdCardAndWaitsForReview() throws Exception {
		JSONObject m = member(PHONE, "pw");
		loginOk(PHONE, "pw");
		AdvancedSettingActivity s = start(AdvancedSettingActivity.class, null);
		assertEquals(s.getString(R.string.claim_text1), text(s, R.id.advanceSetting_title1));
		topRight(s); // empty ID card number
		assertEquals("请输入身份证号！", ShadowToast.getTextOfLatestToast());
		// Whitespace passes the app's empty check, so the request is sent, and the server refuses
		// it.
		type(s, R.id.advanceSetting_info1, "  "); // blank: sent, refused by the server, nothing changes
		topRight(s);
		// The top-right button is disabled while a request is out, so its being enabled again
		// means the reply came.
		waitFor(() -> s.findViewById(R.id.publicPage_btnRight).isEnabled());
		assertFalse(s.isFinishing());
		assertEquals(0, AppConfig.sharedInstance().CurrentUserGrade);
		assertEquals(0, m.getInt("member_grade"));
		type(s, R.id.advanceSetting_info1, "330300199001010011");
		topRight(s);
		waitFor(s::isFinishing);
		assertEquals(1, m.getInt("member_grade"));
		assertEquals("330300199001010011", m.getString("id_card"));
		ProfileActivity p = start(ProfileActivity.class, null);
		assertEquals("个体户（审核中）", text(p, R.id.txtProfile_grade));
		assertEquals("330300199001010011", text(p, R.id.txtProfile_indentificationNum));
		// a second application waits for the review of the first
		AdvancedSettingActivity again = start(AdvancedSettingActivity.class, null);
		topRight(again);
		assertEquals("上次认证还未通过审核，请耐心等候！", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void profileMineAndMoreValuesEndInsideTheWindow() throws Exception {
		// A nickname of CJK characters checks that wide values still end within the window.
		loginMember(PHONE, "旅人阿岚");
		assertInside(start(ProfileActivity.class, null), R.id.txtProfile_nickName, R.id.txtProfile_gender, R.id.txtProfile_phone);
		assertInside(start(MineActivity.class, null), R.id.account_content);
		assertInside(start(MoreActivity.class, null), R.id.more_cache, R.id.more_notify);
	}

	@Test
	public void codeForAnotherProcessStaysOnItsScreen() throws Exception {
		// Neither an unknown process type nor a missing one opens a next screen, though a code is
		// still sent.
		for (String type : new String[] { "other", null }) {
			GetVerificationCodeActivity a = start(GetVerificationCodeActivity.class, new Intent().putExtra("processType", type));
			type(a, R.id.activityGetCode_txtMobile, PHONE);
			click(a, R.id.activityGetCode_btnGet);
			waitFor(() -> server.validationCode(PHONE) != null);
			assertNull(nextStarted(a));
		}
	}

	/** Points the app at a server that answers every request with reply and keeps the bodies it got. */
	private static HttpServer replying(String reply, List<String> bodies) throws Exception {
		// Port 0 lets the system pick a free port, whose number then goes into ServerUrl.
		HttpServer h = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		h.createContext("/", x -> {
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// The body is recorded before replying, so it is in the list by the time the app sees
			// the reply.
			bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		h.start();
		WebDataRequest.ServerUrl = "http://localhost:" + h.getAddress().getPort();
		return h;
	}

	@Test
	public void profileWithUnreadableRepliesStopsAsking() throws Exception {
		List<String> bodies = Collections.synchronizedList(new ArrayList<>());
		HttpServer h = replying("unavailable", bodies);
		try {
			ProfileActivity p = start(ProfileActivity.class, null);
			settle();
			// On an unreadable detail reply the profile logs out once and sends nothing more.
			assertEquals(2, bodies.size()); // the detail, then one logout
			assertFalse(p.isFinishing());
		} finally {
			h.stop(0);
		}
	}

	@Test
	public void commaDecimalLocaleSendsReadableBirthdays() throws Exception {
		List<String> bodies = Collections.synchronizedList(new ArrayList<>());
		HttpServer h = replying("{\"Status\":1,\"Message\":\"\",\"Detail\":true}", bodies);
		Locale before = Locale.getDefault();
		// German formats decimals with a comma; the birthday numbers in the JSON bodies must still
		// parse back to the picked dates.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Started directly with a phone number and no code; the fixed success reply accepts
			// the registration anyway.
			RegistActivity r = start(RegistActivity.class, new Intent().putExtra("phoneNum", PHONE));
			type(r, R.id.activitySetting_regist_passwd, "pw1");
			type(r, R.id.activitySetting_regist_repass, "pw1");
			click(r, R.id.activitySetting_regist_birthday);
			pickDate(1990, 4, 20);
			click(r, R.id.activitySetting_regist_regist);
			waitFor(() -> !bodies.isEmpty());
			assertEquals("1990-05-20", AppStripHelper.doubleTimeToString(new JSONObject(bodies.get(0)).getDouble("birth_day"), "yyyy-MM-dd"));

			ProfileActivity p = start(ProfileActivity.class, null);
			click(p, R.id.profile_birth);
			pickDate(1985, 0, 2);
			topRight(p);
			waitFor(p::isFinishing);
			// The last recorded body is the profile save.
			JSONObject saved = new JSONObject(bodies.get(bodies.size() - 1));
			assertEquals("1985-01-02", AppStripHelper.doubleTimeToString(saved.getDouble("birthday"), "yyyy-MM-dd"));
		} finally {
			Locale.setDefault(before);
			h.stop(0);
		}
	}

	@Test
	public void genderDismissedWithoutConfirmingIsNotSaved() throws Exception {
		JSONObject m = member(PHONE, "pw");
		loginOk(PHONE, "pw");
		ProfileActivity p = start(ProfileActivity.class, null);
		click(p, R.id.profile_gender);
		AlertDialog g = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(g).clickOnItem(1);
		// Cancelling after choosing an item must leave both the shown and the saved gender at male
		// (false).
		g.cancel();
		assertEquals("男", text(p, R.id.txtProfile_gender));
		topRight(p);
		waitFor(p::isFinishing);
		assertFalse(m.getBoolean("gender"));
		assertFalse(AppConfig.sharedInstance().CurrentUserGender);
	}

	private static void assertInside(Activity a, int... ids) {
		// A value view must have some width and end at or before the right edge of the decor view.
		int width = a.getWindow().getDecorView().getWidth();
		for (int id : ids) {
			View v = a.findViewById(id);
			int[] at = new int[2];
			v.getLocationInWindow(at);
			assertTrue(a.getResources().getResourceEntryName(id), v.getWidth() > 0 && at[0] + v.getWidth() <= width);
		}
	}
}
