/*
 * Holds one record with its owner, date, type, title and location, either built fresh through
 * initRecord or loaded from a database row. RecordID starts at 0 for a new record.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;

public class RecordModel {
	public int RecordID;

	public String LoginName;

	public String GroupDateString;

	public double RecordDate;

	public int RecordType;

	public String RecordTitle;

	public String Remark;

	public String ImageUrl;

	public int RecordFor;

	public int RecordForKey;

	public String LocatonAddress;

	public double LocationLatitude;

	public double LocationLongitude;

	public RecordModel() {
		RecordID = 0;
	}

	/**
	 * Fills owner and location from AppConfig and stamps the current time. GroupDateString is
	 * formatted from the same double d, so the day label matches RecordDate. ImageUrl starts as ""
	 * rather than null, and other fields keep their defaults.
	 */
	public void initRecord() {
		AppConfig config = AppConfig.sharedInstance();
		this.LoginName = config.CurrentPhone;
		this.LocationLatitude = config.Latitude;
		this.LocationLongitude = config.Longitude;
		this.LocatonAddress = config.Address;
		this.ImageUrl = "";
		double d = AppStripHelper.getDoubleFromDateTime(AppStripHelper
				.getCurrentDate());
		this.RecordDate = d;
		this.GroupDateString = AppStripHelper.doubleTimeToString(d,
				"yyyy-MM-dd");
	}

	/**
	 * Maps each column onto its field; a null row changes nothing.
	 */
	public void loadWithDataRow(Cursor dataRow) {
		if (dataRow == null) {
			return;
		}
		RecordID = dataRow.getInt(dataRow.getColumnIndex("record_id"));
		LoginName = dataRow.getString(dataRow.getColumnIndex("login_name"));
		GroupDateString = dataRow.getString(dataRow
				.getColumnIndex("group_date_string"));
		RecordDate = dataRow.getDouble(dataRow.getColumnIndex("record_date"));
		RecordType = dataRow.getInt(dataRow.getColumnIndex("record_type"));
		RecordTitle = dataRow.getString(dataRow.getColumnIndex("record_title"));
		Remark = dataRow.getString(dataRow.getColumnIndex("remark"));
		ImageUrl = dataRow.getString(dataRow.getColumnIndex("image_url"));
		RecordFor = dataRow.getInt(dataRow.getColumnIndex("record_for"));
		RecordForKey = dataRow.getInt(dataRow.getColumnIndex("record_for_key"));
		LocatonAddress = dataRow.getString(dataRow
				.getColumnIndex("location_address"));
		LocationLatitude = dataRow.getDouble(dataRow
				.getColumnIndex("location_latitude"));
		LocationLongitude = dataRow.getDouble(dataRow
				.getColumnIndex("location_longitude"));
	}
}
