/*
 * Holds one coupon pool with its merchant, icon and rich-text items, and fills them from a JSON
 * object. Nested objects are passed to MerchantModel, ImageItemModel and RichTextModel. The
 * constructor creates these so that loading can write into them in place.
 */
package com.prilavex.applogic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包信息模型
 */
public class CouponModel {

	// 红包id,主键
	public int PoolId;
	// 商家id
	public int MerchantId;
	// 红包编号
	public String PoolNo;
	// 商家信息
	public MerchantModel Merchant;
	// 标签
	public String TagList;
	// 优惠券名称
	public String CouponName;
	// 生效日期
	public double ValidDate;
	// 结束日期
	public double ExpireDate;
	// 过期时间
	public double CouponExpireDate;
	// 优惠券面值
	public float CouponValue;
	// 售价
	public float CouponPrice;
	// 优惠说明
	public String CouponSummary;
	// 使用规则
	public String CouponContent;
	// 图标
	public ImageItemModel Icon;
	// 富文本内容
	public ArrayList<RichTextModel> RichText;
	// 总数
	public int PoolSize;
	// 已发放数
	public int DistributedCount;
	// 评论评分
	public float ReviewRating;
	// 创建时间
	public double CreateDate;
	// 推荐标签
	public boolean IsRecommend;
	// 推荐时间
	public double RecommendDate;
	
	public CouponModel() {
		Merchant = new MerchantModel();
		Icon = new ImageItemModel();
		RichText = new ArrayList<RichTextModel>();
	}
	
	/**
	 * 读取红包信息
	 * @param obj
	 */
	public void loadWithJsonObject(JSONObject obj)
	{
		PoolId=obj.optInt("pool_id");
		MerchantId=obj.optInt("merchant_id");
		PoolNo=obj.optString("pool_no");
		// A missing or non-object "merchant" throws only inside this try, so the error is printed
		// and the other fields still load.
		try {
			Merchant.loadWithJsonObject(obj.getJSONObject("merchant"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TagList=obj.optString("tag_list");
		CouponName=obj.optString("coupon_name");
		// Absent dates read as NaN through optDouble rather than as 0.
		ValidDate=obj.optDouble("valid_date");
		ExpireDate=obj.optDouble("expire_date");
		CouponExpireDate=obj.optDouble("coupon_expire_date");
		// The double is narrowed to float, so very precise amounts may lose digits, and an absent
		// value becomes NaN.
		CouponValue=(float)obj.optDouble("coupon_value");
		CouponPrice=(float)obj.optDouble("coupon_price");
		CouponSummary=obj.optString("coupon_summary");
		CouponContent=obj.optString("coupon_content");
		Icon.loadWithJsonObject(obj.optJSONObject("icon"));
		JSONArray jsonArr=obj.optJSONArray("richtext");
		int len = jsonArr == null ? 0 : jsonArr.length(); 
		RichTextModel temp;
		// Each element has its own try, so a bad element is skipped and later ones still load.
		// Items are appended to RichText without clearing it.
		for(int i=0;len>0 && i<len;i++)
		{
			try {
				temp=new RichTextModel();
				temp.loadWithJSONObject(jsonArr.getJSONObject(i)); 
				RichText.add(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}  
		}
		PoolSize=obj.optInt("pool_size");
		DistributedCount=obj.optInt("distributed_count");
		ReviewRating=(float)obj.optDouble("review_rating");
		CreateDate=obj.optDouble("create_date");
		IsRecommend=obj.optBoolean("is_recommend");
		RecommendDate=obj.optDouble("recommend_date"); 
	}
}
