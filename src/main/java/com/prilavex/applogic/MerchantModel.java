/*
 * Holds one merchant's fields and fills them from a JSON object, either given directly or read
 * from the merchant_content column of a database row. The constructor creates Icon and both lists
 * up front because loadWithJsonObject fills them in place rather than replacing them.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantModel {

	public MerchantModel() {
		Icon = new ImageItemModel();
		richTextList = new ArrayList<RichTextModel>();
		LatestReview = new ArrayList<ReviewModel>();
	}

	public int MerchantID = 0;

	public String MerchantName;

	public double Latitude;

	public double Longitude;

	public String Address;

	public String TagList;

	public String OpenHours;

	public double PricePerPerson;

	public String PriceDescribe;

	public String ContactPhone;

	public String Transportation;

	public String Summary;

	public String Introduction;

	public int Distance;

	public String OwnerPhone;

	public boolean BookSupport;

	public String BookPhone;

	public boolean IsVerified;

	public boolean HasCoupon;

	public ImageItemModel Icon;

	public int AAAGrade;

	public int StarGrade;

	public String PriceTitle;

	public ArrayList<RichTextModel> richTextList;

	public boolean IsRecommend;

	public int CheckInCount;

	public int ReviewCount;

	public int ReviewStrongCount;

	public float ReviewRating;

	public int FavoriteCount;

	public ArrayList<ReviewModel> LatestReview;

	public boolean isChecked;

	/**
	 * A null row changes nothing; otherwise the stored JSON text is parsed by WebDataRequestHelper
	 * and handed to loadWithJsonObject.
	 */
	public void loadWithDataRow(Cursor dataRow) throws JSONException {
		if (dataRow == null) {
			return;
		}
		String json = dataRow.getString(dataRow
				.getColumnIndex("merchant_content"));
		JSONObject jsonObj = WebDataRequestHelper.getJsonObject(json);
		this.loadWithJsonObject(jsonObj);
	}

	/**
	 * Most fields use org.json opt getters, so a missing key leaves "" for strings, 0 for ints,
	 * false for booleans and NaN for doubles read without a fallback, such as Latitude and
	 * Longitude. "icon" is read with getJSONObject, so if it is absent a JSONException leaves this
	 * method with the earlier fields already set.
	 */
	public void loadWithJsonObject(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return;
		}
		this.MerchantID = jsonObj.optInt("merchant_id");
		this.MerchantName = jsonObj.optString("merchant_name");
		this.Latitude = jsonObj.optDouble("gps_latitude");
		this.Longitude = jsonObj.optDouble("gps_longitude");
		this.Address = jsonObj.optString("location_address");
		this.TagList = jsonObj.optString("tag_list");
		this.OpenHours = jsonObj.optString("open_hours");
		// price keeps its decimals, e.g. 12.5.
		this.PricePerPerson = jsonObj.optDouble("price", 0);
		this.PriceDescribe = jsonObj.optString("price_description");
		this.ContactPhone = jsonObj.optString("contact_phone");
		this.Transportation = jsonObj.optString("transportation");
		this.Summary = jsonObj.optString("summary");
		this.Introduction = jsonObj.optString("intro");
		this.Distance = jsonObj.optInt("distance");
		this.OwnerPhone = jsonObj.optString("owner_phonenumber");
		this.BookSupport = jsonObj.optBoolean("book_supported");
		this.BookPhone = jsonObj.optString("book_mobile_phone");
		this.IsVerified = jsonObj.optBoolean("merchant_verified");
		this.HasCoupon = jsonObj.optBoolean("has_coupon");
		Icon.loadWithJsonObject(jsonObj.getJSONObject("icon"));
		this.AAAGrade = jsonObj.optInt("aaa_grade");
		this.StarGrade = jsonObj.optInt("star_grade");
		this.PriceTitle = jsonObj.optString("price_title");

		// Cleared first so reloading the same object does not append to an earlier list; an entry
		// that fails to parse is logged and skipped while the rest are still added.
		richTextList.clear();
		if (jsonObj.has("richtext")) {
			JSONArray richtText = jsonObj.optJSONArray("richtext");
			for (int i = 0; i < richtText.length(); i++) {
				try {
					RichTextModel item = new RichTextModel();
					item.loadWithJSONObject(richtText.getJSONObject(i));
					richTextList.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		this.IsRecommend = jsonObj.optBoolean("is_recommend");
		this.CheckInCount = jsonObj.optInt("checkin_count");
		this.ReviewCount = jsonObj.optInt("review_count");
		this.ReviewStrongCount = jsonObj.optInt("review_count_strong");
		// optDouble gives NaN when "review_rating" is absent, and the float cast keeps NaN.
		this.ReviewRating = (float) jsonObj.optDouble("review_rating");
		this.FavoriteCount = jsonObj.optInt("favo_count");
		// Same clear-then-fill rule as richTextList, here for the "lastest_review" key.
		LatestReview.clear();
		if (jsonObj.has("lastest_review")) {
			JSONArray reviews = jsonObj.optJSONArray("lastest_review");
			for (int i = 0; i < reviews.length(); i++) {
				try {
					ReviewModel item = new ReviewModel();
					item.loadWithJsonObject(reviews.getJSONObject(i));
					LatestReview.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
