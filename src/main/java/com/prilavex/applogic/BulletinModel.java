/*
 * Holds one bulletin and fills it from a JSON object, turning each element of its "richtext" array
 * into a RichTextModel appended to Summary.
 */
package com.prilavex.applogic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告信息
 *
 */
public class BulletinModel {
	/** 公告主键 */
	public int BulletinId;
	/** 公告类型　*/
	public int BulletinType;
	/** 标题 */
	public String Title;
	/** 摘要　*/
	public ArrayList<RichTextModel> Summary;
	/** 收藏数 */
	private int FavoCount;
	/** 贊成數 */
	private int LikeCount;
	/** 创建时间 */
	public double CreateDate;
	/** 过期时间 */
	public double ExpireDate;
	/** 推荐数 */
	public int RecommendCount;
	
	/** 构造函数 */
	public BulletinModel() {
		Summary = new ArrayList<RichTextModel>();
	}
	
	/**
	 * 加载数据
	 * @throws JSONException 
	 */
	public void loadWithJsonObject(JSONObject obj) throws JSONException {
		// Missing numeric keys read as 0 through optInt, and optDouble gives NaN for missing
		// dates.
		BulletinId = obj.optInt("bulletin_id");
		BulletinType = obj.optInt("bulletin_type");
		Title = obj.optString("title");
		RichTextModel item;
		// Items are appended without clearing Summary, so loading the same instance twice doubles
		// the list. A missing array adds nothing.
		JSONArray array = obj.optJSONArray("richtext");
		int len = array == null ? 0 : array.length();
		for (int i = 0; len > 0 && i < len; i++) {
			// An element that is not an object throws JSONException out of this method, leaving
			// the later fields unset.
			JSONObject itemObj = array.getJSONObject(i);
			item = new RichTextModel();
			item.loadWithJSONObject(itemObj);
			Summary.add(item);
		}
		FavoCount = obj.optInt("favo_count");
		LikeCount = obj.optInt("like_count");
		CreateDate = obj.optDouble("create_date");
		ExpireDate = obj.optDouble("expire_date");
		RecommendCount = obj.optInt("recommend_count");
	}
}
