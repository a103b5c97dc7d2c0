/*
 * Holds one area's codes, name and three telephone numbers, filled either from a JSON object or
 * from the current row of a database cursor. The two loaders read different names for the same
 * field: the parent city comes from "city_code" in JSON but from the "area_parent" column in a
 * row, and the weather code comes from "weather_code" in JSON but from "area_weather" in a row.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import org.json.JSONObject;

public class AreaModel {
	private String area_code;
	private String area_name;
	private String city_id;
	private String weather_code;
    
	private String assist_tel;

	private String police_tel;

	private String report_tel;


	public String getAssist_tel() {
		return assist_tel;
	}

	public void setAssist_tel(String assist_tel) {
		this.assist_tel = assist_tel;
	}

	public String getPolice_tel() {
		return police_tel;
	}

	public void setPolice_tel(String police_tel) {
		this.police_tel = police_tel;
	}

	public String getReport_tel() {
		return report_tel;
	}

	public void setReport_tel(String report_tel) {
		this.report_tel = report_tel;
	}

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getArea_code() {
		return area_code;
	}

	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public String getWeather_code() {
		return weather_code;
	}

	public void setWeather_code(String weather_code) {
		this.weather_code = weather_code;
	}

	/**
	 * 使用JSONObject对象加载
	 * @param obj
	 */
	public void loadWithJsonObject(JSONObject obj)
	{
		// A null object leaves every field unchanged, and missing keys become empty strings
		// through optString.
		if(obj==null) return;
		area_code=obj.optString("area_code");
		area_name=obj.optString("area_name");
		weather_code=obj.optString("weather_code");
		city_id=obj.optString("city_code");
		assist_tel=obj.optString("assist_tele");
		police_tel=obj.optString("police_tele");
		report_tel=obj.optString("report_tele");
	}
	
	/**
	 * 使用DataRow对象加载
	 * @param row
	 */
	public void loadWithDataRow(Cursor row)
	{
		// Reads only the cursor's current position, so the caller must already have moved it onto
		// a row. Each named column must be in the result set, because getColumnIndex gives -1 for
		// a missing one.
		if(row==null) return;
		area_code=row.getString(row.getColumnIndex("area_code"));
		city_id=row.getString(row.getColumnIndex("area_parent"));
		weather_code=row.getString(row.getColumnIndex("area_weather"));
		area_name=row.getString(row.getColumnIndex("area_name"));
		assist_tel=row.getString(row.getColumnIndex("assist_tele"));
		police_tel=row.getString(row.getColumnIndex("police_tele"));
		report_tel=row.getString(row.getColumnIndex("report_tele"));
	}
}
