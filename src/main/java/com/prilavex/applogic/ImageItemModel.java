/*
 * Holds an image id and URL, set directly by the constructor or read from a JSON object's
 * "image_id" and "image_url".
 */
package com.prilavex.applogic;

import org.json.JSONObject;

/**
 * 图片模型
 * 
 */
public class ImageItemModel {
	/** 图片主键 */
	public int ImageID;
	/** 图片地址　*/
	public String ImageUrl;
	
	/** 构造函数 */
	public ImageItemModel() {
		
	}
	
	/** 构造函数 */
	public ImageItemModel(int img_id, String img_url) {
		ImageID = img_id;
		ImageUrl = img_url;
	}
	
	/**
	 * 加载数据
	 * @param obj
	 */
	public void loadWithJsonObject(JSONObject obj) {
		// Absent keys give 0 and an empty string.
		ImageID = obj.optInt("image_id");
		ImageUrl = obj.optString("image_url");
	}
}
