/*
 * Holds a user profile and fills it from a JSON object; Portrait is created in the constructor so
 * loadWithJsonObject can fill it in place.
 */
package com.prilavex.applogic;

import org.json.JSONObject;

public class ProfileModel {

	public ProfileModel(){
		Portrait = new ImageItemModel();
	}
	
	public int UID;
	
	public String Phone;
	
	public String DisplayName;
	
	public double Birth;
	
	public String Email;
	
	public boolean Gender;
	
	public String IdCard;
	
	public int Grade;
	
	public int GradeAS;
	
	public String LicenseNumber;
	
	public ImageItemModel Portrait;
	
	
	public void loadWithJsonObject(JSONObject jsonObj){
		if (jsonObj == null) return;
		this.UID = jsonObj.optInt("uid");
		// Phone is read from the "name" key.
		this.Phone = jsonObj.optString("name");
		this.DisplayName = jsonObj.optString("display_name");
		// optDouble yields NaN when "birthday" is missing.
		this.Birth = jsonObj.optDouble("birthday");
		this.Email = jsonObj.optString("email");
		this.Gender = jsonObj.optBoolean("gender");
		this.IdCard = jsonObj.optString("id_card");
		this.Grade = jsonObj.optInt("member_grade");
		this.GradeAS = jsonObj.optInt("grade_approve_status");
		this.LicenseNumber = jsonObj.optString("license_number");
		// optJSONObject returns null when "portrait_image" is missing or not an object, and that
		// null is passed on as is.
		JSONObject iconObject = jsonObj.optJSONObject("portrait_image");
		this.Portrait.loadWithJsonObject(iconObject);
	}
}
