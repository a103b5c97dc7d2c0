/*
 * A process-wide singleton that holds the signed-in user's details, the access token, the last
 * location, the chosen area with its phone numbers, and a few settings. On the first call
 * sharedInstance loads every value from the "AppStrip_UserDefault" preferences, falling back to
 * string resources for the area fields, and later calls return that same object. Callers change
 * the public fields and then call saveToPreference, which writes all persisted fields back at
 * once; saveProfile, saveArea and userLogout change a group of fields and save for the caller.
 * sharedInstance needs AppStrip.appContext, so it can only run after the Application's onCreate.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AreaModel;
import com.prilavex.applogic.ProfileModel;

public class AppConfig {
	/**
	 * Null until the first sharedInstance call, then reused for the life of the process.
	 */
	private static AppConfig _config;
	public String deviceRegID;
	public int CurrentUID;
	public String CurrentLicenseNumber;
	public String CurrentIdCard;
	public String CurrentPhone;
	public String CurrentEmail;
	public String CurrentDisplayName;
	public int    CurrentUserGrade;
	/**
	 * Stored as a float in preferences, so after a save and reload it keeps only float precision;
	 * Latitude and Longitude are stored the same way.
	 */
	public double CurrentUserBirthday;
	public int    CurrentUserGradeAS;//救援等级
	public boolean CurrentUserGender;
	public int CurrentUserPortraitId;
	public String CurrentUserPortraitUrl;
	/**
	 * An empty value means no user is signed in, as isUserLogin checks.
	 */
	public String Token;
	public double Latitude;
	public double Longitude;
	public String Address;
	public boolean IsNotifyable;//消息推送
	public boolean IsClearCache;//清除缓存
	public String AreaCode;
	public String AreaName;
	public String WeatherCode;
	public String AssistTel;
	public String PoliceTel;
	public String ReportTel;
	
	/**
	 * Reads as true when the key was never saved.
	 */
	public boolean IsFirstLoad;
	
	/**
	 * These three flags are never written to preferences, so each new process starts with them
	 * false.
	 */
	public boolean AreaLoaded;
	public boolean ProvinceLoaded;
	public boolean CityLoaded;
	public static AppConfig sharedInstance(){
		// There is no locking, so the first call is expected to come from a single thread.
		if(null == _config){
			_config = new AppConfig();		
			// AppStrip.appContext is set in AppStrip.onCreate; before that this line would throw a
			// NullPointerException.
			SharedPreferences settings =  AppStrip.appContext.getSharedPreferences("AppStrip_UserDefault", Context.MODE_PRIVATE);
			_config.deviceRegID = settings.getString("Device_RegID", "");
			_config.CurrentUID = settings.getInt("CurrentMember_ID", 0);
			_config.CurrentPhone = settings.getString("CurrentMember_Phone", "");
			_config.CurrentEmail = settings.getString("CurrentMember_Email", "");
			_config.CurrentDisplayName = settings.getString("CurrentMember_DisplayName", "");
			_config.CurrentUserGrade = settings.getInt("CurrentMember_Grade", 0);
			_config.CurrentUserGradeAS= settings.getInt("CurrentMember_Grade_AS", 0);
			_config.CurrentUserGender= settings.getBoolean("CurrentMember_Gender", false);
			_config.CurrentUserBirthday = settings.getFloat("CurrentMember_Birthday", 0);
			_config.CurrentIdCard= settings.getString("CurrentMember_IdCard", "");
			_config.CurrentLicenseNumber= settings.getString("CurrentMember_LicenseNumber", "");
			_config.CurrentUserPortraitId = settings.getInt("CurrentMember_PortraitId", 0);
			_config.CurrentUserPortraitUrl = settings.getString("CurrentMember_PortraitUrl", "");
			_config.Token = settings.getString("Access_Token", "");
			_config.Latitude = settings.getFloat("Location_Latitude", 0);
			_config.Longitude = settings.getFloat("Location_Longitude", 0);
			_config.Address = settings.getString("Location_Address", "");
			// When the key is absent the area, weather code and phone numbers come from the app's
			// string resources.
			_config.AreaCode = settings.getString("AreaCode", AppStrip.appContext.getResources().getString(R.string.area_code));
			_config.AreaName = settings.getString("AreaName", AppStrip.appContext.getResources().getString(R.string.area_name));
			_config.WeatherCode = settings.getString("WeatherCode", AppStrip.appContext.getResources().getString(R.string.weather_code));
			_config.AssistTel = settings.getString("AssistTel", AppStrip.appContext.getResources().getString(R.string.assist_tel));
			_config.PoliceTel = settings.getString("PoliceTel", AppStrip.appContext.getResources().getString(R.string.police_tel));
			_config.ReportTel = settings.getString("ReportTel", AppStrip.appContext.getResources().getString(R.string.report_tel));
			_config.IsFirstLoad = settings.getBoolean("IsFirstLoad", true);
			_config.IsClearCache = settings.getBoolean("IsClearCache", false);
			_config.IsNotifyable = settings.getBoolean("IsNotifyable", false);
		}
		return _config;
	}
	/**
	 * Writes every persisted field through one editor, so the stored values always match the
	 * fields as they are at the time of the call.
	 */
	public void saveToPreference(){
		SharedPreferences settings =  AppStrip.appContext.getSharedPreferences("AppStrip_UserDefault", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Device_RegID", this.deviceRegID);
		editor.putInt("CurrentMember_ID", this.CurrentUID);
		editor.putString("CurrentMember_Phone", this.CurrentPhone);
		editor.putString("CurrentMember_Email", this.CurrentEmail);
		editor.putString("CurrentMember_DisplayName", this.CurrentDisplayName);
		editor.putString("CurrentMember_Email", this.CurrentEmail);
		editor.putInt("CurrentMember_Grade", this.CurrentUserGrade);
		editor.putInt("CurrentMember_Grade_AS", this.CurrentUserGradeAS);
		editor.putBoolean("CurrentMember_Gender",this.CurrentUserGender);
		editor.putFloat("CurrentMember_Birthday", (float)this.CurrentUserBirthday);
		editor.putString("CurrentMember_IdCard",this.CurrentIdCard);
		editor.putString("CurrentMember_LicenseNumber",this.CurrentLicenseNumber);
		editor.putInt("CurrentMember_PortraitId", this.CurrentUserPortraitId);
		editor.putString("CurrentMember_PortraitUrl", this.CurrentUserPortraitUrl);
		editor.putString("Access_Token",this.Token);
		editor.putFloat("Location_Latitude",(float)this.Latitude);
		editor.putFloat("Location_Longitude",(float)this.Longitude);
		editor.putString("Location_Address",this.Address);		
		editor.putString("AreaCode",this.AreaCode);
		editor.putString("AreaName",this.AreaName);
		editor.putString("WeatherCode",this.WeatherCode);
		editor.putString("AssistTel",this.AssistTel);
		editor.putString("PoliceTel",this.PoliceTel);
		editor.putString("ReportTel",this.ReportTel);
		editor.putBoolean("IsFirstLoad", this.IsFirstLoad);
		editor.putBoolean("IsClearCache", this.IsClearCache);
		editor.putBoolean("IsNotifyable", this.IsNotifyable);
		// commit writes synchronously; its success flag is not checked.
		editor.commit();
	}
	public void saveProfile(ProfileModel profile){		
		// profile.Portrait must be non-null, since both portrait fields are read from it below.
		CurrentUID = profile.UID;
		CurrentDisplayName = profile.DisplayName;
		CurrentEmail = profile.Email;
		CurrentIdCard = profile.IdCard;
		CurrentLicenseNumber = profile.LicenseNumber;
		CurrentPhone = profile.Phone;
		CurrentUserBirthday = profile.Birth;
		CurrentUserGender = profile.Gender;
		CurrentUserGrade = profile.Grade;
		CurrentUserGradeAS = profile.GradeAS;
		CurrentUserPortraitId = profile.Portrait.ImageID;
		CurrentUserPortraitUrl =profile.Portrait.ImageUrl;		
		saveToPreference();
	}
	public void saveArea(AreaModel am){
		
		AreaCode = am.getArea_code();
		AreaName = am.getArea_name();
		WeatherCode = am.getWeather_code();
		AssistTel = am.getAssist_tel();
		PoliceTel = am.getPolice_tel();
		ReportTel = am.getReport_tel();
		
		saveToPreference();
	}
	public void userLogout(){
		// Only the ID, email, display name and token are cleared; the phone, ID card, portrait and
		// other stored details stay in preferences.
		CurrentUID = 0;
		CurrentEmail ="";
		CurrentDisplayName="";
		Token = "";
		saveToPreference();
	}
	public boolean isUserLogin(){
		// Sign-in depends only on the token; an empty token or the text "null" counts as signed
		// out.
		return !AppStripHelper.isNullOrEmpty(Token);
	}
	public boolean isFirstLoad(){
		return this.IsFirstLoad;
	
	}
}
