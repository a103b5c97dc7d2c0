/*
 * Holds one city's code, parent province code, name, weather code and three telephone numbers,
 * loaded either from JSON or from the current cursor row. JSON supplies "city_code",
 * "province_code" and "weather_code", while the row supplies the area table's "area_code",
 * "area_parent" and "area_weather". The two sources therefore fill the same fields under different
 * names.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import org.json.JSONObject;

public class CityModel {
	private String city_id;
	private String city_weather;
	private String province_id;
	private String city_name;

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

	public String getCity_weather() {
		return city_weather;
	}

	public void setCity_weather(String city_weather) {
		this.city_weather = city_weather;
	}

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getProvince_id() {
		return province_id;
	}

	public void setProvince_id(String province_id) {
		this.province_id = province_id;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	/**
	 * 使用JSONObject对象加载
	 * @param obj
	 */
	public void loadWithJsonObject(JSONObject obj)
	{
		// A null object leaves every field unchanged, and absent keys become empty strings.
		if(obj==null) return;
		city_id=obj.optString("city_code");
		city_name=obj.optString("city_name");
		city_weather=obj.optString("weather_code");
		province_id=obj.optString("province_code");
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
		// Reads only the row the cursor currently points at; findCityByParent calls it after
		// moveToFirst or moveToNext. Each named column must exist, because getColumnIndex returns
		// -1 otherwise.
		if(row==null) return;
		// The row's own area_code serves as the city id, which findAreaByParent later matches
		// against area_parent.
		city_id=row.getString(row.getColumnIndex("area_code"));
		province_id=row.getString(row.getColumnIndex("area_parent"));
		city_name=row.getString(row.getColumnIndex("area_name"));
	    city_weather=row.getString(row.getColumnIndex("area_weather"));
	    assist_tel=row.getString(row.getColumnIndex("assist_tele"));
	    police_tel=row.getString(row.getColumnIndex("police_tele"));
	    report_tel=row.getString(row.getColumnIndex("report_tele"));
 
	}

}
