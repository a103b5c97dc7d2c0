/*
 * Holds one advertisement's fields and fills them from a JSON object, handing the nested image
 * object to ImageItemModel.
 */
package com.prilavex.applogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告信息模型
 *
 */
public class AdvertisementModel {
	/** 海报主键 */
	public int record_id;
	/** 广告位置 */
	public int position;
	/** 图片主键 */
	public int image_id;
	/** 广告图片 */
	public ImageItemModel image;
	/** 标题 */
	public String title;
	/** 摘要 */
	public String summary;
	/** 链接地址 */
	public String tag_url;
	
	/** 构造函数 */
	public AdvertisementModel() {
		// Created up front so loadWithJsonObject can fill the image in place.
		image = new ImageItemModel();
	}
	
	/**
	 * 使用JSonObject对象进行加载
	 * @param obj
	 */
	public void loadWithJsonObject(JSONObject obj) {
		try {
			record_id = obj.optInt("record_id");
			position = obj.optInt("position");
			image_id = obj.optInt("image_id");
			// If "image" is absent or not an object, getJSONObject throws, and the title, summary
			// and tag_url assignments below are skipped, so those fields keep their earlier
			// values.
			image.loadWithJsonObject(obj.getJSONObject("image"));
			title = obj.optString("title");
			summary = obj.optString("summary");
			tag_url = obj.optString("tag_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
