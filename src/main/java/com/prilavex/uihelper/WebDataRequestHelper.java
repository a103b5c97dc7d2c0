/*
 * The checks chain. getJsonObject yields null for anything that does not parse, and
 * validateJsonObject treats null as failure. So validateJsonObject(getJsonObject(text)) is false
 * for any reply that is not a JSON object with Status 1.
 */
package com.prilavex.uihelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks on the server's replies. A reply is the envelope {"Status":1,"Message":"…","Detail":…}.
 */
public class WebDataRequestHelper {

	/** True when the text parses as a JSON object; false for null. */
	public static boolean validateJsonResponse(String text) {
		return getJsonObject(text) != null;
	}

	/** The text as a JSON object, or null when it is null or not a JSON object. */
	public static JSONObject getJsonObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/** True when the envelope's Status is 1; false for null. */
	public static boolean validateJsonObject(JSONObject obj) {
		// optInt gives 0 when Status is missing or not numeric, which counts as failure.
		return obj != null && obj.optInt("Status") == 1;
	}
}
