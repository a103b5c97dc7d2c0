/*
 * Holds a province's id, name, weather code and three phone numbers, filled either from a JSON
 * object or from a database row. The getters and setters read and write the same private fields
 * that both loaders set.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import org.json.JSONObject;

public class ProvinceModel {
	private String province_id;
	private String province_name;
	private String province_weather;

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

	public String getProvince_weather() {
		return province_weather;
	}

	public void setProvince_weather(String province_weather) {
		this.province_weather = province_weather;
	}

	public String getProvince_id() {
		return province_id;
	}

	public void setProvince_id(String province_id) {
		this.province_id = province_id;
	}

	public String getProvince_name() {
		return province_name;
	}

	public void setProvince_name(String province_name) {
		this.province_name = province_name;
	}

	/**
	 * A null object leaves every field unchanged; a missing key becomes "" through optString. The
	 * weather field comes from "weather_code".
	 */
	public void loadWithJsonObject(JSONObject jsonObj) {
		if (jsonObj == null)
			return;
		province_id = jsonObj.optString("province_id");
		province_name = jsonObj.optString("province_name");
		province_weather = jsonObj.optString("weather_code");
		assist_tel = jsonObj.optString("assist_tele");
		police_tel = jsonObj.optString("police_tele");
		report_tel = jsonObj.optString("report_tele");
	}

	/**
	 * Column names differ from the JSON keys for three fields: id, name and weather come from
	 * area_code, area_name and area_weather, while the phone columns share the JSON key names. A
	 * null row changes nothing.
	 */
	public void loadWithDataRow(Cursor dataRow) {
		if (dataRow == null) {
			return;
		}
		this.province_id = dataRow.getString(dataRow.getColumnIndex("area_code"));
		this.province_name = dataRow.getString(dataRow.getColumnIndex("area_name"));
		this.province_weather = dataRow.getString(dataRow.getColumnIndex("area_weather"));
		this.assist_tel = dataRow.getString(dataRow.getColumnIndex("assist_tele"));
		this.police_tel = dataRow.getString(dataRow.getColumnIndex("police_tele"));
		this.report_tel = dataRow.getString(dataRow.getColumnIndex("report_tele"));
	}
}
