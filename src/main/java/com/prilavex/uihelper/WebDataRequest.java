/*
 * The public entry points build a URL from the static ServerUrl plus a path and choose GET or
 * POST. request takes a snapshot of the AppConfig session values on the calling thread, and a new
 * thread sends them as headers, reads the whole reply and posts one Message. Every call starts its
 * own thread, so replies may reach the Handler in any order, and arg1 is how callers tell them
 * apart.
 */
package com.prilavex.uihelper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the app's server on a background thread and hands the reply to a Handler as one Message:
 * arg1 = the caller's code; what = 0 with the body in "ResponseText" when the server answered
 * (any HTTP status), what = 1 when the request failed.
 */
public class WebDataRequest {
	/**
	 * Read at each call, so changing it redirects only later requests; the tests point it at a
	 * local server.
	 */
	public static String ServerUrl = "http://localhost:8080";

	public static void requestGet(int code, Handler h, String pathAndQuery) {
		request(code, h, ServerUrl + pathAndQuery, null, null);
	}

	public static void requestPost(int code, Handler h, String path, String jsonBody) {
		// A null JSON body still makes an empty POST, since request turns only a null array into a
		// GET.
		byte[] body = jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8);
		request(code, h, ServerUrl + path, "application/json; charset=utf-8", body);
	}

	public static void requestUploadFile(int code, Handler h, String path, byte[] jpeg) {
		request(code, h, ServerUrl + path, "image/jpeg", jpeg == null ? new byte[0] : jpeg);
	}

	/** kind 1 asks for the current weather, 0 for the forecast. */
	public static void weatherGet(int code, Handler h, String weatherCode, int kind) {
		// Any kind other than 1 asks for the forecast.
		String path = kind == 1 ? "/weather/current?code=" : "/weather/forecast?code=";
		request(code, h, ServerUrl + path + weatherCode, null, null);
	}

	/** A null body makes a GET, otherwise a POST of body with the given content type. */
	private static void request(final int code, final Handler h, final String url, final String contentType, final byte[] body) {
		// Read on the caller's thread, so a later login or logout does not change a request
		// already started.
		AppConfig config = AppConfig.sharedInstance();
		// A missing token or area code is sent as an empty header. Latitude and longitude are
		// always sent, as their String.valueOf text.
		final String token = config.Token == null ? "" : config.Token;
		final String areaCode = config.AreaCode == null ? "" : config.AreaCode;
		final String latitude = String.valueOf(config.Latitude);
		final String longitude = String.valueOf(config.Longitude);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// obtainMessage binds the message to h, so sendMessage below delivers it on the
				// thread of h's looper.
				Message msg = h.obtainMessage();
				msg.arg1 = code;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(30 * 1000);
					conn.setUseCaches(false);
					conn.setRequestProperty("Token", token);
					conn.setRequestProperty("AreaCode", areaCode);
					conn.setRequestProperty("Latitude", latitude);
					conn.setRequestProperty("Longitude", longitude);
					if (body == null) {
						conn.setRequestMethod("GET");
					} else {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", contentType);
						// Sends a Content-Length and streams the body without buffering it;
						// exactly body.length bytes must be written.
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
					}
					int status = conn.getResponseCode();
					// For status 400 and above the body comes from the error stream. That stream
					// may be null when the server sent no body, and the reply then arrives as an
					// empty string with what = 0.
					InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							bytes.write(buffer, 0, n);
						}
						in.close();
					}
					Bundle data = new Bundle();
					// The body is always decoded as UTF-8, whatever charset the server declares.
					data.putString("ResponseText", new String(bytes.toByteArray(), StandardCharsets.UTF_8));
					msg.setData(data);
					msg.what = 0;
				} catch (Exception e) {
					// Any exception (bad URL, timeout, I/O) leaves what = 1 with no data Bundle.
					// The message is still sent after finally, so a failed request also gets its
					// one Message.
					msg.what = 1;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				h.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Percent-encodes, as UTF-8, every character that may not appear in a URL (non-ASCII, spaces,
	 * quotes...). '%' and the URL delimiters are left as they are, so escapes already present stay
	 * intact.
	 */
	private static String encodeUrl(String url) {
		final String legal = "-._~:/?#[]@!$&'()*+,;=%";
		StringBuilder sb = new StringBuilder();
		// Works on the UTF-8 bytes, so a non-ASCII character becomes one escape per byte: 'é' (C3
		// A9) becomes %C3%A9, and a space becomes %20.
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Masking turns the signed byte into 0..255, so the escape has two hex digits;
			// unmasked, 0xC3 would print as FFFFFFC3.
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || legal.indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}
}
