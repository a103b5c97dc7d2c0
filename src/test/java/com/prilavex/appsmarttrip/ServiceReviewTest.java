/*
 * Robolectric tests that drive the resident-service, review, travel-note, message and reservation
 * screens against the shared fixture `server`, inspecting both the widgets and what the server
 * stored. The helpers above the tests do what a user would: fill forms, pick dates and pictures,
 * and find list adapters behind their refresh headers. Most tests first log a member in and, where
 * a screen needs one, put a merchant into the Session. Writes run asynchronously, so each
 * assertion on server state first waits for the expected count or for the activity to finish.
 * Every read of the server's collections is done under its lock.
 */
package com.prilavex.appsmarttrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.FavoriteRepository;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RecordRepository;
import com.prilavex.applogic.ReservationModel;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.ReviewModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Residents' services, reviews, travel notes, messages (feedback, sign-in) and reservations. */
public class ServiceReviewTest extends AppTestBase {
	/**
	 * The member's login phone for every test; the booking form gets a different number typed into
	 * its phone field.
	 */
	private static final String PHONE = "13900007777";

	// ---- helpers ----

	/** Fills the booking form for the session's merchant, for the day that many days from today, and sends it. */
	private static SubmitMessageActivity book(String quantity, int days) throws Exception {
		// The same activity serves Booking, FeedBack and SignIn, chosen by the "operation" extra.
		// Booking books for the merchant already in the Session, so callers run merchant(id)
		// first.
		SubmitMessageActivity book = start(SubmitMessageActivity.class, new Intent().putExtra("operation", "Booking"));
		type(book, R.id.activitySubmit_realName, "周先生");
		type(book, R.id.activitySubmit_phone, "13900002222");
		type(book, R.id.activitySubmit_quantity, quantity);
		pickDate(book, R.id.activitySubmit_scheduleDate, days);
		click(book, R.id.publicPage_btnRight);
		return book;
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due, including
		// ones posted with a delay; 0 runs only what is already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The list under the activity whose rows come from an adapter of the given type. */
	private static ListView list(Activity a, Class<?> type) {
		return find(a.getWindow().getDecorView(), type);
	}
	private static ListView find(View v, Class<?> type) {
		// Depth-first search that returns the first ListView whose unwrapped adapter is an
		// instance of type, or null when no view under v matches.
		if (v instanceof ListView && type.isInstance(rows((ListView) v))) return (ListView) v;
		// The instanceof test in the loop condition means leaf views skip the loop and fall
		// through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = find(((ViewGroup) v).getChildAt(i), type);
			if (l != null) return l;
		}
		return null;
	}
	/** The list's own adapter, without the pull-to-refresh header. */
	private static Adapter rows(ListView l) {
		Adapter a = l.getAdapter();
		// Because of the header, click positions on these lists are one higher than adapter
		// indexes, so performItemClick(null, 1, 1) opens the row that getItem(0) returns.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Picks a picture as the user does: the dialog's gallery item, the gallery's answer, the crop's answer. */
	private void pickPicture(Activity a) throws Exception {
		// Item 0 of the source dialog is the gallery choice; the resulting intent is answered with
		// a fixed media URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = nextStarted(a);
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = nextStarted(a);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A real 8×8 JPEG is registered under the crop output URI, so the screen reads decodable
		// bytes when it handles the crop result.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(a.getContentResolver()).registerInputStream(Uri.parse("file:///sdcard/tempcrop_appstriptool.jpg"), new ByteArrayInputStream(jpeg.toByteArray()));
		// The image count is taken before the crop result is delivered, so the wait below sees
		// exactly one new upload whatever earlier tests or pictures left behind.
		int images; synchronized (server) { images = server.images.size(); }
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> { synchronized (server) { return server.images.size() > images; } });
	}

	/** Puts a merchant into the Session as the merchant screens leave it, loaded from the server. */
	private MerchantModel merchant(int id) throws Exception {
		MerchantModel m = new MerchantModel();
		// Loads the model from the server's own detail reply, so it carries the same fields the
		// merchant screens would.
		m.loadWithJsonObject(call("/merchant/detail?merchant_id=" + id, null));
		// Screens such as CommentActivity with Type 1, SubmitMessageActivity and sign-in act on
		// this Session entry. Tests keep the returned object so they can check whether a screen
		// changed it in place.
		Session.getSession().put("Merchant", m);
		return m;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opens the form field's date picker and sets a date days from today; returns it as yyyy-MM-dd. */
	private static String pickDate(Activity a, int field, int days) {
		// Clicking the field opens a DatePickerDialog, which is then fetched as the latest dialog.
		click(a, field);
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year, so for example January 31 plus 1 gives February
		// 1. Negative days give a past date, which the refusal test uses.
		c.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, which is also what updateDate expects, so no adjustment is
		// needed.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the positive button, so the field holds the date
		// before the form is submitted.
		idleFor(0);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	// ---- screens ----

	@Test
	public void memberAddsServiceWithPictureAndEditsItFromMyServices() throws Exception {
		// The edit screen shows the image; the save posts to the server and then starts
		// MyServiceActivity.
		loginMember(PHONE, "小周");
		ResidentListActivity list = start(ResidentListActivity.class, null);
		click(list, R.id.resident_regist);
		Intent mine = nextStarted(list);
		assertEquals(MyServiceActivity.class.getName(), mine.getComponent().getClassName());
		MyServiceActivity my = start(MyServiceActivity.class, mine);
		click(my, R.id.publicPage_btnRight);
		Intent add = nextStarted(my);
		assertEquals("add", add.getStringExtra("operation"));

		EditResidentActivity edit = start(EditResidentActivity.class, add);
		click(edit, R.id.resident_image);
		pickPicture(edit);
		((RadioGroup) edit.findViewById(R.id.radioGroup)).check(R.id.taxi);
		type(edit, R.id.resident_name, "周师傅包车");
		type(edit, R.id.resident_phone, "13900001234");
		type(edit, R.id.resident_time, "全天");
		type(edit, R.id.resident_price, "280.5");
		// Tags use the caret-delimited form, the same one the direct API call in the next test
		// sends.
		type(edit, R.id.resident_tags, "^包车^接送^");
		type(edit, R.id.resident_self_intro, "十年驾龄");
		type(edit, R.id.default_text, "七座商务车");
		click(edit, R.id.publicPage_btnRight);
		// The save is asynchronous, so the test waits for the server to hold three services. The
		// new record is then read by its id, 3.
		waitFor(() -> { synchronized (server) { return server.residents.size() == 3; } });
		JSONObject saved;
		synchronized (server) { saved = server.residents.get(3); }
		assertEquals(2, saved.getInt("service_type"));
		assertEquals(280.5, saved.getDouble("service_price"), 0.001);
		assertTrue(saved.getJSONObject("image_desc").getInt("image_id") > 0);
		assertEquals("七座商务车", saved.getJSONArray("richtext").getJSONObject(0).getString("text"));

		// Polls the started intents until the redirect to MyServiceActivity appears; intents
		// started earlier are consumed on the way.
		waitFor(() -> { Intent i = nextStarted(edit); return i != null && i.getComponent().getClassName().equals(MyServiceActivity.class.getName()); });
		MyServiceActivity my2 = start(MyServiceActivity.class, new Intent());
		ListView mine2 = list(my2, ResidentListAdapter.class);
		waitFor(() -> rows(mine2).getCount() == 1);
		mine2.performItemClick(null, 0, 0);
		Intent manage = nextStarted(my2);
		// Opening one of the member's own services passes "manage", which differs from the "list"
		// mode the public list uses.
		assertEquals("manage", manage.getStringExtra("operation"));

		ResidentDetailActivity detail = start(ResidentDetailActivity.class, manage);
		assertEquals("周师傅包车", text(detail, R.id.real_name));
		// In manage mode the call button is hidden; in list mode the next test can still click it
		// to dial.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_call).getVisibility());
		click(detail, R.id.publicPage_btnRight);
		Intent editIntent = nextStarted(detail);
		assertEquals("edit", editIntent.getStringExtra("operation"));
		EditResidentActivity edit2 = start(EditResidentActivity.class, editIntent);
		assertEquals("周师傅包车", text(edit2, R.id.resident_name));
		type(edit2, R.id.resident_time, "08:00-20:00");
		click(edit2, R.id.publicPage_btnRight);
		waitFor(edit2::isFinishing);
		synchronized (server) { assertEquals("08:00-20:00", server.residents.get(3).getString("service_hours")); }
		// The edit updates the Session's "Resident" model as well as the server record, so a
		// detail screen reading the Session sees the new hours.
		assertEquals("08:00-20:00", ((ResidentModel) Session.getSession().get("Resident")).ServiceHours);
	}

	@Test
	public void serviceIsListedUnderItsTabAndFavouritedFromItsDetail() throws Exception {
		loginMember(PHONE, "小周");
		// Creates a type 1 service directly through the API and keeps the server's service_id for
		// the favourite and count checks.
		int id = call("/resident/service/add", "{\"service_type\":1,\"service_name\":\"阿敏伴游\",\"telephone\":\"13900005678\",\"tag_list\":\"^伴游^\",\"intro\":\"熟悉老街\"}")
			.getJSONObject("Detail").getInt("service_id");
		ResidentListActivity list = start(ResidentListActivity.class, null);
		ListView lv = list(list, ResidentListAdapter.class);
		// Gives main-looper tasks delayed by up to 500 ms a chance to run before the row count is
		// polled.
		idleFor(500);
		waitFor(() -> rows(lv).getCount() == 1);
		// The first tab shows one service, which is not the one just added. That one appears on
		// tab 1 as the first of two rows.
		assertEquals("李师傅包车", ((ResidentModel) rows(lv).getItem(0)).ServiceName);
		((ViewPager) list.findViewById(R.id.activity_Pager)).setCurrentItem(1);
		idleFor(500);
		waitFor(() -> rows(lv).getCount() == 2);
		assertEquals("阿敏伴游", ((ResidentModel) rows(lv).getItem(0)).ServiceName);
		lv.performItemClick(null, 1, 1);
		Intent open = nextStarted(list);
		assertEquals("list", open.getStringExtra("operation"));
		ResidentDetailActivity detail = start(ResidentDetailActivity.class, open);
		assertEquals("阿敏伴游", text(detail, R.id.real_name));
		assertEquals("自我介绍：熟悉老街", text(detail, R.id.intro));
		click(detail, R.id.favoriteBtn);
		waitFor(() -> text(detail, R.id.favor_count).equals("1"));
		// Favouriting is recorded both locally (object type 2 with this id) and on the server as
		// favo_count.
		assertTrue(FavoriteRepository.checkObjectFavorited(2, id));
		synchronized (server) { assertEquals(1, server.residents.get(id).getInt("favo_count")); }
		click(detail, R.id.btn_call);
		assertEquals("tel:13900005678", nextStarted(detail).getData().toString());
		click(detail, R.id.publicPage_btnRight);
		Intent review = nextStarted(detail);
		// Type 2 marks a review of a service; Type 1 is used for merchants and Type 0 for the
		// member's own reviews.
		assertEquals(2, review.getIntExtra("Type", 0));
		CommentActivity comment = start(CommentActivity.class, review);
		type(comment, R.id.comment_content, "路线安排得好");
		click(comment, R.id.publicPage_btnRight);
		waitFor(comment::isFinishing);
		// The comment screen ran on its own, so its result is handed to the detail by hand; the
		// detail then shows the new comment first and a count of 1.
		shadowOf(detail).receiveResult(review, Activity.RESULT_OK, null);
		LinearLayout last = detail.findViewById(R.id.last_comments);
		assertEquals("路线安排得好", ((TextView) last.getChildAt(0).findViewById(R.id.commentItem_content)).getText().toString());
		assertEquals("1", text(detail, R.id.like_count));
		synchronized (server) { assertEquals(1, server.residents.get(id).getInt("review_count")); }

		MyFavoriteActivity fav = start(MyFavoriteActivity.class, null);
		ListView favRows = list(fav, ResidentListAdapter.class);
		((ViewPager) fav.findViewById(R.id.activity_Pager)).setCurrentItem(1);
		idleFor(500);
		waitFor(() -> rows(favRows).getCount() == 1);
		assertEquals(id, ((ResidentModel) rows(favRows).getItem(0)).ServiceId);
		favRows.performItemClick(null, 1, 1);
		assertEquals(ResidentDetailActivity.class.getName(), nextStarted(fav).getComponent().getClassName());
	}

	@Test
	public void merchantReviewIsListedAndCounted() throws Exception {
		loginMember(PHONE, "小周");
		MerchantModel m = merchant(2);
		CommentActivity comment = start(CommentActivity.class, new Intent().putExtra("Type", 1));
		((RadioGroup) comment.findViewById(R.id.radioGroup)).check(R.id.mediumCommends);
		click(comment, R.id.default_comment);
		AlertDialog phrases = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the stock-phrase dialog, confirmed with the positive button, fills the comment
		// text with that phrase.
		shadowOf(phrases).clickOnItem(1);
		phrases.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals("一般般吧。", text(comment, R.id.comment_content));
		click(comment, R.id.publicPage_btnRight);
		waitFor(comment::isFinishing);
		synchronized (server) {
			assertEquals(1, server.merchants.get(2).getInt("review_count"));
			assertEquals(2, server.reviews.get(1).getInt("review_grade"));
		}
		// m is the same object put into the Session, so these checks show the screen updated the
		// Session's merchant in place rather than only on the server.
		assertEquals(1, m.ReviewCount);
		assertEquals("一般般吧。", m.LatestReview.get(0).Remark);

		CommentListActivity reviews = start(CommentListActivity.class, new Intent().putExtra("Type", 1));
		LinearLayout rows = reviews.findViewById(R.id.comments_listView);
		// The new review is the child at index 1, and its author is the logged-in member's name.
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("一般般吧。", ((TextView) rows.getChildAt(1).findViewById(R.id.commentItem_content)).getText().toString());
		assertEquals("小周", ((TextView) rows.getChildAt(1).findViewById(R.id.commentItem_user)).getText().toString());

		// Type 0 lists the member's own reviews, so the review just written appears there as well.
		CommentListActivity mine = start(CommentListActivity.class, new Intent().putExtra("Type", 0));
		LinearLayout myRows = mine.findViewById(R.id.comments_listView);
		waitFor(() -> myRows.getChildCount() == 2);
	}

	@Test
	public void travelNoteWithImageIsListedAndShown() throws Exception {
		loginMember(PHONE, "小周");
		EditMyTravelActivity edit = start(EditMyTravelActivity.class, null);
		type(edit, R.id.name, "江心屿一日");
		// The date is ten days back, and the returned yyyy-MM-dd text is compared with the list
		// row later.
		String travelDate = pickDate(edit, R.id.date, -10);
		type(edit, R.id.default_text, "坐渡轮上岛");
		click(edit, R.id.add_img);
		pickPicture(edit);
		LinearLayout segments = edit.findViewById(R.id.content);
		// Adding a picture appends a second segment; the text typed next ends up with that image,
		// as richtext[1] shows.
		waitFor(() -> segments.getChildCount() == 2);
		type(edit, R.id.default_text, "双塔夜景");
		click(edit, R.id.publicPage_btnRight);
		// A travel note is stored in the server's reviews collection; its first richtext entry has
		// text only.
		waitFor(() -> { synchronized (server) { return server.reviews.size() == 1; } });
		JSONArray rich;
		synchronized (server) { rich = server.reviews.get(1).getJSONArray("richtext"); }
		assertEquals("坐渡轮上岛", rich.getJSONObject(0).getString("text"));
		assertTrue(rich.getJSONObject(1).getInt("image_id") > 0);
		assertEquals("双塔夜景", rich.getJSONObject(1).getString("text"));
		waitFor(() -> { Intent i = nextStarted(edit); return i != null && i.getComponent().getClassName().equals(MyTravelsActivity.class.getName()); });

		MyTravelsActivity travels = start(MyTravelsActivity.class, null);
		ListView lv = list(travels, MyTravelAdapter.class);
		idleFor(500);
		waitFor(() -> rows(lv).getCount() == 1);
		// The row is built straight from the adapter so its text fields can be read without
		// depending on scroll state.
		View row = rows(lv).getView(0, null, lv);
		assertEquals("江心屿一日", ((TextView) row.findViewById(R.id.myTravelTitle)).getText().toString());
		assertEquals(travelDate, ((TextView) row.findViewById(R.id.myTravelDate)).getText().toString());
		lv.performItemClick(null, 1, 1);

		TravelDetailActivity detail = start(TravelDetailActivity.class, nextStarted(travels));
		LinearLayout content = detail.findViewById(R.id.travelDetail_Content);
		assertEquals(2, content.getChildCount());
		// A segment without an image hides its image view; clicking an image opens a viewer whose
		// "url" extra is the stored image_url.
		assertEquals(View.GONE, content.getChildAt(0).findViewById(R.id.image).getVisibility());
		content.getChildAt(1).findViewById(R.id.image).performClick();
		assertEquals(rich.getJSONObject(1).getString("image_url"), nextStarted(detail).getStringExtra("url"));
		click(detail, R.id.publicPage_btnRight);
		Intent share = nextStarted(detail);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text starts with the title and a space; the rest is not checked.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("江心屿一日 "));
	}

	@Test
	public void feedbackIsStoredAndSignInWritesLocalRecord() throws Exception {
		// Feedback is submitted before any login, so this path works without a member.
		SubmitMessageActivity feedback = start(SubmitMessageActivity.class, new Intent().putExtra("operation", "FeedBack"));
		type(feedback, R.id.activitySubmit_content, "地图加载有点慢");
		type(feedback, R.id.activitySubmit_email, "a@example.com");
		click(feedback, R.id.publicPage_btnRight);
		waitFor(feedback::isFinishing);
		synchronized (server) {
			assertEquals(1, server.feedback.size());
			assertEquals("地图加载有点慢", server.feedback.get(0).getString("remark"));
		}

		loginMember(PHONE, "小周");
		// The check-in count is read before sign-in, so the server's count can be checked for an
		// increase of exactly one.
		int checkIns = merchant(2).CheckInCount;
		SubmitMessageActivity signIn = start(SubmitMessageActivity.class, new Intent().putExtra("operation", "SignIn"));
		type(signIn, R.id.activitySubmit_content, "到此一游");
		click(signIn, R.id.publicPage_btnRight);
		waitFor(signIn::isFinishing);
		// Sign-in also writes a local record of type 0, keyed by the merchant's id (2) and holding
		// the typed text.
		assertEquals(1, RecordRepository.findRecordList("record_type=0").size());
		assertEquals(2, RecordRepository.findRecordList("record_type=0").get(0).RecordForKey);
		assertEquals("到此一游", RecordRepository.findRecordList("record_type=0").get(0).Remark);
		synchronized (server) { assertEquals(checkIns + 1, server.merchants.get(2).getInt("checkin_count")); }
	}

	@Test
	public void bookingForTodayIsListedWithCostAndTime() throws Exception {
		loginMember(PHONE, "小周");
		merchant(1);
		SubmitMessageActivity book = book("2", 0);
		waitFor(book::isFinishing);
		JSONObject r;
		synchronized (server) { r = server.reservations.get(1); }
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		// The server stores seconds as a double. The cast applies before the multiplication, so
		// fractions are dropped: 100.9 becomes 100 and then 100000 ms. The minute-level format
		// hides this.
		String created = f.format(new Date((long) (r.getDouble("create_date")) * 1000));
		String scheduled = f.format(new Date((long) (r.getDouble("scheduled_date")) * 1000));

		MyReservationActivity list = start(MyReservationActivity.class, null);
		ListView lv = list(list, ReservationListAdapter.class);
		idleFor(500);
		waitFor(() -> rows(lv).getCount() == 1);
		View row = rows(lv).getView(0, null, lv);
		assertEquals("温州华侨饭店", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The expected cost includes the quantity of 2 typed in book().
		assertEquals("预计消费：760.00", ((TextView) row.findViewById(R.id.cost)).getText().toString());
		assertEquals(created, ((TextView) row.findViewById(R.id.createdDate)).getText().toString());
		lv.performItemClick(null, 1, 1);

		ReservationDetailActivity detail = start(ReservationDetailActivity.class, nextStarted(list));
		assertEquals("￥760.00", text(detail, R.id.reservation_cost));
		// The detail shows the creation and scheduled times joined into one validity range, in the
		// same format.
		assertEquals(created + "——" + scheduled, text(detail, R.id.reservation_validDate));
		assertEquals("周先生", text(detail, R.id.reservation_name));
	}

	// ---- rules the screens rest on ----

	@Test
	public void screensRecreatedOnRotationStillWork() throws Exception {
		loginMember(PHONE, "小周");
		merchant(1);
		// The activity is recreated before any typing, so a rotated comment screen must still
		// submit.
		ActivityController<CommentActivity> comment = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("Type", 1)).setup().recreate();
		type(comment.get(), R.id.comment_content, "早餐不错");
		click(comment.get(), R.id.publicPage_btnRight);
		waitFor(comment.get()::isFinishing);

		ActivityController<CommentListActivity> reviews = Robolectric.buildActivity(CommentListActivity.class, new Intent().putExtra("Type", 1)).setup();
		waitFor(() -> ((LinearLayout) reviews.get().findViewById(R.id.comments_listView)).getChildCount() == 2);
		// After recreation the list must load again to the same two children.
		reviews.recreate();
		waitFor(() -> ((LinearLayout) reviews.get().findViewById(R.id.comments_listView)).getChildCount() == 2);

		ActivityController<SubmitMessageActivity> book = Robolectric.buildActivity(SubmitMessageActivity.class, new Intent().putExtra("operation", "Booking")).setup();
		type(book.get(), R.id.activitySubmit_realName, "周先生");
		type(book.get(), R.id.activitySubmit_phone, "13900002222");
		type(book.get(), R.id.activitySubmit_quantity, "2");
		pickDate(book.get(), R.id.activitySubmit_scheduleDate, 1);
		// Recreation happens after the fields and date are set. The single reservation on the
		// server shows the form still submitted correctly.
		book.recreate();
		// The always-true condition makes waitFor return after its first check.
		waitFor(() -> true);
		click(book.get(), R.id.publicPage_btnRight);
		waitFor(book.get()::isFinishing);
		synchronized (server) { assertEquals(1, server.reservations.size()); }

		ReservationModel r = new ReservationModel();
		r.ContractName = "周先生";
		// Status 2 is shown as the consumed status text, and the recreated detail still reads it
		// from the Session's "Reservation".
		r.Status = 2;
		Session.getSession().put("Reservation", r);
		ActivityController<ReservationDetailActivity> detail = Robolectric.buildActivity(ReservationDetailActivity.class, null).setup().recreate();
		assertEquals("周先生", text(detail.get(), R.id.reservation_name));
		assertEquals("已消费", text(detail.get(), R.id.reservation_status));
	}

	@Test
	public void bookingRefusedByTheServerKeepsTheFormAndItsMerchant() throws Exception {
		loginMember(PHONE, "小周");
		// Merchant 3 is one the server refuses bookings for, which it reports with the toast
		// awaited below.
		MerchantModel m = merchant(3);
		SubmitMessageActivity book = book("2", 0);
		waitFor(() -> "该商户不支持预订".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(book.isFinishing());
		// After the refusal the Session's merchant object still holds merchant 3's id and name,
		// and the form stays open.
		assertEquals(3, m.MerchantID);
		assertEquals("五马街温州小吃馆", m.MerchantName);
	}

	@Test
	public void serviceFormKeepsTypingOnImageChangeAndCommaLocaleSavesAreStored() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale uses a comma as decimal separator. The test checks that "." is refused
		// and "280.5" is stored as 280.5. The finally block restores the default so later tests
		// keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			loginMember(PHONE, "小周");
			EditResidentActivity edit = start(EditResidentActivity.class, new Intent().putExtra("operation", "add"));
			type(edit, R.id.resident_name, "周师傅包车");
			type(edit, R.id.resident_phone, "13900001234");
			click(edit, R.id.add_image);
			pickPicture(edit);
			LinearLayout segments = edit.findViewById(R.id.content);
			type(edit, R.id.default_text, "七座商务车");
			// Replacing the picture of segment 1 must not clear the text already typed into the
			// form.
			segments.getChildAt(1).findViewById(R.id.img).performClick();
			pickPicture(edit);
			assertEquals("七座商务车", text(edit, R.id.default_text));

			type(edit, R.id.resident_price, ".");
			click(edit, R.id.publicPage_btnRight);
			assertEquals("请填写正确价格！", ShadowToast.getTextOfLatestToast());
			type(edit, R.id.resident_price, "280.5");
			click(edit, R.id.publicPage_btnRight);
			waitFor(() -> { synchronized (server) { return server.residents.size() == 3; } });
			JSONObject saved;
			synchronized (server) { saved = server.residents.get(3); }
			assertEquals(280.5, saved.getDouble("service_price"), 0.001);
			JSONArray rich = saved.getJSONArray("richtext");
			// The typed text is the last richtext entry, whatever segments the two pictures
			// produced.
			assertEquals("七座商务车", rich.getJSONObject(rich.length() - 1).getString("text"));

			// Booking and saving a travel note must also work under the comma locale.
			merchant(1);
			SubmitMessageActivity book = book("2", 0);
			waitFor(book::isFinishing);
			EditMyTravelActivity note = start(EditMyTravelActivity.class, null);
			type(note, R.id.name, "江心屿一日");
			type(note, R.id.default_text, "坐渡轮上岛");
			click(note, R.id.publicPage_btnRight);
			waitFor(() -> { synchronized (server) { return server.reviews.size() == 1; } });
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void listsRefreshAndRecycledRowsShowTheirOwnItem() throws Exception {
		loginMember(PHONE, "小周");
		// Seeds one travel note (review_type 2) directly on the server.
		call("/review/add", "{\"review_type\":2,\"target_type\":0,\"target_id\":0,\"remark\":\"江心屿一日\"}");
		MyTravelsActivity travels = start(MyTravelsActivity.class, null);
		ListView lv = list(travels, MyTravelAdapter.class);
		idleFor(500);
		waitFor(() -> rows(lv).getCount() == 1);
		// A pull to refresh, and the list laid out anew before its reply comes.
		travels.loadData();
		// The relayout with one pixel less height forces the list to lay out again while the
		// refresh is pending. The row count must still be 1 when it returns, without duplicates.
		lv.layout(0, 0, lv.getWidth(), lv.getHeight() - 1);
		waitFor(() -> rows(lv).getCount() == 1);

		ReviewModel first = new ReviewModel(), second = new ReviewModel(), plain = new ReviewModel();
		RichTextModel a = new RichTextModel(), b = new RichTextModel();
		a.setImage_id(1);
		a.setImage_url(server.imageUrl(1));
		b.setImage_id(2);
		b.setImage_url(server.imageUrl(2));
		first.RichText.add(a);
		second.RichText.add(b);
		// Rows 0 and 1 each have one image; the plain note has none.
		MyTravelAdapter travelRows = new MyTravelAdapter(travels, new ArrayList<>(Arrays.asList(first, second, plain)));
		View row = travelRows.getView(0, null, lv);
		ImageView image = row.findViewById(R.id.myTravelImage);
		// Lets the first row's image load run before its drawable is captured.
		waitFor(() -> true);
		Drawable firstImage = image.getDrawable();
		// Reusing row 0's view for row 1 must change the image, so a recycled view does not keep
		// the previous item's picture.
		travelRows.getView(1, row, lv);
		assertNotSame(firstImage, image.getDrawable());
		travelRows.getView(2, row, lv);
		Drawable placeholder = image.getDrawable();
		// A load started for an earlier binding must not replace the placeholder once it
		// completes, so the drawable stays the same object.
		waitFor(() -> true);
		assertSame(placeholder, image.getDrawable());

		ReservationModel accepted = new ReservationModel(), waiting = new ReservationModel();
		accepted.Status = 1;
		ReservationListAdapter bookings = new ReservationListAdapter(travels, new ArrayList<>(Arrays.asList(accepted, waiting)));
		// waiting's view is recycled from accepted (Status 1), so the status text must be reset
		// from waiting's unset status, not left over from the old row.
		View booking = bookings.getView(1, bookings.getView(0, null, lv), lv);
		assertEquals("待受理", ((TextView) booking.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void emptyReviewAndPastBookingDateAreRefusedOnTheDevice() throws Exception {
		loginMember(PHONE, "小周");
		merchant(1);
		CommentActivity comment = start(CommentActivity.class, new Intent().putExtra("Type", 1));
		click(comment, R.id.publicPage_btnRight);
		assertEquals("说点什么吧！", ShadowToast.getTextOfLatestToast());

		// Yesterday's date is refused on the device with the toast checked next.
		SubmitMessageActivity book = book("1", -1);
		assertEquals("消费日期不能小于当前日期！", ShadowToast.getTextOfLatestToast());
		// After 200 ms neither screen has finished and the server holds no review or reservation,
		// so nothing was sent.
		idleFor(200);
		assertFalse(comment.isFinishing() || book.isFinishing());
		synchronized (server) { assertTrue(server.reviews.isEmpty() && server.reservations.isEmpty()); }
	}

	@Test
	public void secondSignInOnTheSameDayIsRefusedAndKeepsTheForm() throws Exception {
		loginMember(PHONE, "小周");
		merchant(3);
		// The first sign-in with empty content succeeds and finishes the form.
		SubmitMessageActivity first = start(SubmitMessageActivity.class, new Intent().putExtra("operation", "SignIn"));
		click(first, R.id.publicPage_btnRight);
		waitFor(first::isFinishing);
		SubmitMessageActivity again = start(SubmitMessageActivity.class, new Intent().putExtra("operation", "SignIn"));
		// The refused form is rebuilt from the merchant in the reply, so a retry still names the merchant.
		for (int i = 0; i < 2; i++) {
			// The count is taken before each click, because the refusal text is already the latest
			// toast after the first try; waiting on the count detects a new one.
			int toasts = ShadowToast.shownToastCount();
			click(again, R.id.publicPage_btnRight);
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(again.isFinishing());
		// The refused sign-ins wrote no local record; only the first one is stored.
		assertEquals(1, RecordRepository.findRecordList("record_type=0").size());
	}

	@Test
	public void memberScreensOpenLoginWhenLoggedOut() throws Exception {
		// With no member logged in, the register button, my services and my reservations each
		// start LoginActivity. The last two do so only after their own loading, hence the waits.
		ResidentListActivity list = start(ResidentListActivity.class, null);
		click(list, R.id.resident_regist);
		assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
		MyServiceActivity my = start(MyServiceActivity.class, null);
		waitFor(() -> { Intent i = nextStarted(my); return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName()); });
		MyReservationActivity res = start(MyReservationActivity.class, null);
		idleFor(500);
		waitFor(() -> { Intent i = nextStarted(res); return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName()); });
	}
}
