/*
 * Shared Robolectric base for the app tests. Before each test it starts a StandInServer (port
 * argument 0) from stubs/server/seed.json, points WebDataRequest at it and nulls the static
 * AppConfig and Session fields by reflection, so no token or session entry carries over from an
 * earlier test. Helpers let a test call the server directly, log a member in, start activities,
 * click views and read their text. waitFor drives the main looper until a condition holds and the
 * app's background requests and image downloads have ended. stopServer calls it before stopping
 * the server.
 */
package com.prilavex.appsmarttrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/** Each test gets its own seeded stand-in server, a fresh AppConfig and Session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/seed.json"));
		// This is a static field, so every WebDataRequest the app makes during this test goes to
		// this server. It must be set before any activity is started.
		WebDataRequest.ServerUrl = server.getBaseUrl();
		// Clears the static singleton fields, so a token or Merchant set by an earlier test is no
		// longer held there.
		reset(AppConfig.class, "_config");
		reset(Session.class, "session");
	}

	/** Replies and image downloads still under way reach this test's screens before its server stops. */
	@After
	public void stopServer() throws Exception {
		// The condition is already true, so this only waits for app work still in flight to end,
		// or for the 20-second limit.
		waitFor(() -> true);
		server.stop();
	}

	/** Calls the stand-in server directly, with the current AppConfig token. */
	protected JSONObject call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		// Sends whatever token AppConfig holds, so calls made after loginMember act as that
		// member.
		c.setRequestProperty("Token", AppConfig.sharedInstance().Token);
		// A null body makes a plain GET. Any body turns on setDoOutput, which makes
		// HttpURLConnection send a POST.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		// Reads the whole reply as UTF-8 JSON. For an error status, getInputStream throws instead
		// of returning a body.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers and logs in a member through the server's paths and keeps its login in AppConfig. */
	protected void loginMember(String phone, String displayName) throws Exception {
		// Registration sends the code read back from the server for this phone, so the code is
		// requested first.
		call("/member/validationcode", new JSONObject().put("mp", phone).toString());
		call("/member/register", new JSONObject().put("phone_number", phone).put("validation_code", server.validationCode(phone))
			.put("password", "pw").put("display_name", displayName).toString());
		// Logs in by phone number with the same password, "pw", that was used at registration.
		// Detail carries the token, uid and display name.
		JSONObject d = call("/member/login", new JSONObject().put("name", phone).put("password", "pw").toString()).getJSONObject("Detail");
		AppConfig c = AppConfig.sharedInstance();
		c.Token = d.getString("token");
		c.CurrentUID = d.getInt("uid");
		c.CurrentPhone = phone;
		// Uses optString, so a reply without display_name (for example after registering with a
		// null name) gives an empty string instead of throwing.
		c.CurrentDisplayName = d.optString("display_name");
	}

	/**
	 * Nulls a static field. f.set(null, ...) works only because the field is static.
	 */
	private static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds (replies come from other threads), then until
	 * the app's requests and image downloads under way have ended and reached their screens: a
	 * condition on the server's stores holds before the app has read the reply.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 seconds, with a message that says whether the condition or the app's
		// work was still pending.
		long end = System.currentTimeMillis() + 20000;
		boolean met = false;
		// met latches. Once the condition has held, it is not called again, so a condition that
		// later turns false cannot undo it. The loop then continues only while appWorkRunning.
		while (!(met = met || condition.call()) || appWorkRunning()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(met ? "timed out waiting for the app's requests" : "timed out waiting");
			// Runs main-thread work queued in the meantime, such as reply callbacks posted from
			// WebDataRequest threads. The sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle, so callbacks posted just as the last worker ended run before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A WebDataRequest thread is alive, or AsyncTask's serial executor (DownloadImageTask) has a task. */
	private static boolean appWorkRunning() throws Exception {
		// mActive is read by reflection; it is non-null while the serial executor's current task,
		// such as a DownloadImageTask, is still running.
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		Field active = serial.getClass().getDeclaredField("mActive");
		active.setAccessible(true);
		if (active.get(serial) != null)
			return true;
		// Any thread with a frame from WebDataRequest or its nested classes (matched by name
		// prefix) has a request still under way.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(WebDataRequest.class.getName()))
					return true;
		return false;
	}

	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		// setup() runs the activity through create, start, resume and visible, so the returned
		// activity already has its views laid out.
		return controller.setup().get();
	}

	/** The activity that the given one started last. */
	public static Intent nextStarted(Activity a) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk back
		// through started intents and give null once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Idles so whatever the click posted, such as dialogs or started activities, has run
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
