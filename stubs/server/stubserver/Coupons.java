// Stand-in for the app's HTTP server, which is not part of this project: coupon pools, grabbing and owned coupons.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.StandInServer.*;

final class Coupons {
	static JSONObject blank(StandInServer s, int id) throws JSONException {
		return new JSONObject().put("pool_id", id).put("pool_no", String.format("CP%06d", id)).put("merchant_id", 0).put("tag_list", "").put("coupon_name", "")
			.put("valid_date", 0).put("expire_date", 0).put("coupon_expire_date", 0).put("coupon_value", 0).put("coupon_price", 0)
			.put("coupon_summary", "").put("coupon_content", "").put("icon", s.image(0)).put("richtext", new JSONArray()).put("pool_size", 0)
			.put("distributed_count", 0).put("review_rating", 0).put("create_date", now()).put("is_recommend", false).put("recommend_date", 0);
	}

	/** The editor's keys: summary/content/icon_id are kept as coupon_summary/coupon_content/icon. */
	static void apply(StandInServer s, JSONObject p, JSONObject b) throws JSONException {
		for (String k : new String[] { "tag_list", "coupon_name" }) if (b.has(k)) p.put(k, b.optString(k, "").trim());
		for (String k : new String[] { "valid_date", "expire_date", "coupon_expire_date", "coupon_value", "coupon_price" }) if (b.has(k)) p.put(k, num(b, k, 0));
		if (b.has("summary")) p.put("coupon_summary", b.optString("summary", "").trim());
		if (b.has("content")) p.put("coupon_content", b.optString("content", "").trim());
		if (b.has("icon_id")) p.put("icon", s.image(b.optInt("icon_id")));
		if (b.has("richtext")) p.put("richtext", s.richtext(b.optJSONArray("richtext")));
		if (b.has("pool_size")) p.put("pool_size", b.optInt("pool_size"));
		if (p.optString("coupon_name").isEmpty()) throw no("请填写优惠券名称");
		if (p.optInt("pool_size") < 1) throw no("优惠券数量至少为1");
		if (p.optInt("pool_size") < p.optInt("distributed_count")) throw no("优惠券数量不能少于已领取的数量");
		double v = num(p, "valid_date", 0), e = num(p, "expire_date", 0), ce = num(p, "coupon_expire_date", 0);
		if (v > 0 && e > 0 && e < v) throw no("领取日期应该在截至日期之前");
		if (e > 0 && ce > 0 && ce < e) throw no("优惠券有效期应该在截至日期之后");
		if (num(p, "coupon_value", 0) < 0 || num(p, "coupon_price", 0) < 0) throw no("金额不能为负数");
	}

	static void seed(StandInServer s, JSONObject in) throws JSONException {
		int id = in.optInt("pool_id", nextId(s.couponPools));
		JSONObject p = blank(s, id).put("merchant_id", in.optInt("merchant_id"));
		if (!s.merchants.containsKey(in.optInt("merchant_id"))) throw new JSONException("coupon " + id + ": no merchant " + in.optInt("merchant_id"));
		if (!in.has("tag_list")) p.put("tag_list", s.merchants.get(in.optInt("merchant_id")).optString("tag_list"));
		apply(s, p, in);
		for (String k : new String[] { "is_recommend", "review_rating", "distributed_count" }) if (in.has(k)) p.put(k, in.get(k));
		s.couponPools.put(id, p);
	}

	/** CouponModel's shape, with the merchant object. */
	static JSONObject view(StandInServer s, JSONObject p, Req r) throws JSONException {
		JSONObject o = copy(p), m = s.merchants.get(p.optInt("merchant_id"));
		return o.put("merchant", m == null ? Merchants.blank(s, 0) : Merchants.view(s, m, r));
	}

	static JSONObject ownMerchant(StandInServer s, Req r, int merchantId) {
		JSONObject m = s.merchants.get(merchantId);
		if (m == null) throw no("商户不存在");
		if (m.optInt("owner_uid") != r.uid()) throw no("您不是该商户的管理者");
		return m;
	}

	static void register(StandInServer s) {
		s.route("/coupon/pool/search", false, r -> {
			int merchant = r.qi("merchant_id", 0), order = r.qi("order_by", 0);
			String tags = r.qs("tags"), kw = r.qs("keywords");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : s.couponPools.values())
				if ((merchant <= 0 || p.optInt("merchant_id") == merchant) && tagsMatch(p.optString("tag_list"), tags) && keywordsMatch(kw, p.optString("coupon_name"), p.optString("coupon_summary"))) l.add(p);
			Comparator<JSONObject> newest = Comparator.comparingDouble((JSONObject p) -> -num(p, "create_date", 0)).thenComparingInt(p -> -p.optInt("pool_id"));
			Comparator<JSONObject> byDistance = Comparator.comparingInt(p -> { JSONObject m = s.merchants.get(p.optInt("merchant_id")); return m == null ? Integer.MAX_VALUE : distance(r, m); });
			l.sort(order == 1 ? Comparator.comparingDouble((JSONObject p) -> num(p, "coupon_price", 0)).thenComparing(newest)
				: order == 2 ? Comparator.comparing((JSONObject p) -> !p.optBoolean("is_recommend")).thenComparing(newest) : byDistance.thenComparing(newest));
			JSONArray a = new JSONArray();
			for (JSONObject p : page(l, r)) a.put(view(s, p, r));
			return ok("", a);
		});
		s.route("/coupon/pool/detail", false, r -> {
			JSONObject p = s.couponPools.get(r.qi("pool_id", 0));
			if (p == null) throw no("优惠券不存在");
			return ok("", new JSONArray().put(view(s, p, r)));
		});
		s.route("/coupon/grab", true, r -> {
			JSONObject p = s.couponPools.get(r.qi("pool_id", 0));
			if (p == null) throw no("优惠券不存在");
			for (JSONObject c : s.ownedCoupons.values())
				if (c.optInt("uid") == r.uid() && c.optInt("pool_id") == p.optInt("pool_id")) throw no("您已经领取过该优惠券");
			double t = now(), v = num(p, "valid_date", 0), e = num(p, "expire_date", 0);
			if (v > 0 && t < v) throw no("优惠券尚未开始领取");
			if (e > 0 && t > e) throw no("优惠券已过领取时间");
			if (p.optInt("distributed_count") >= p.optInt("pool_size")) throw no("优惠券已被领完");
			int n = p.optInt("distributed_count") + 1, id = nextId(s.ownedCoupons);
			p.put("distributed_count", n);
			String number = p.optString("pool_no") + "-" + String.format("%04d", n);
			s.ownedCoupons.put(id, new JSONObject().put("coupon_id", id).put("coupon_no", number).put("pool_id", p.optInt("pool_id")).put("uid", r.uid()).put("status", 0).put("grab_date", t));
			return ok("领取成功，优惠券号：" + number, true);
		});
		s.route("/coupon/owned/list", true, r -> {
			int status = r.qi("status", -1);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : s.ownedCoupons.values()) {
				JSONObject p = s.couponPools.get(c.optInt("pool_id"));
				if (c.optInt("uid") != r.uid() || p == null) continue;
				int st = c.optInt("status");
				double ce = num(p, "coupon_expire_date", 0);
				if (st == 0 && ce > 0 && ce < now()) st = 2;
				if (status >= 0 && st != status) continue;
				// The app shows coupon_pool.pool_no as the coupon's number, so the owned coupon's number goes there.
				JSONObject pv = view(s, p, r).put("pool_no", c.optString("coupon_no"));
				l.add(copy(c).put("status", st).put("coupon_pool", pv));
			}
			l.sort(Comparator.comparingDouble((JSONObject c) -> -num(c, "grab_date", 0)).thenComparingInt(c -> -c.optInt("coupon_id")));
			return ok("", arr(page(l, r)));
		});
		s.route("/coupon/add", true, r -> {
			JSONObject b = r.body(), m = ownMerchant(s, r, b.optInt("merchant_id"));
			int id = nextId(s.couponPools);
			JSONObject p = blank(s, id).put("merchant_id", m.getInt("merchant_id")).put("tag_list", m.optString("tag_list"));
			apply(s, p, b);
			s.couponPools.put(id, p);
			return ok("优惠券已发布", view(s, p, r));
		});
		s.route("/coupon/edit", true, r -> {
			JSONObject p = s.couponPools.get(r.qi("pool_id", 0));
			if (p == null) throw no("优惠券不存在");
			ownMerchant(s, r, p.optInt("merchant_id"));
			JSONObject t = copy(p);
			apply(s, t, r.body());
			s.couponPools.put(t.getInt("pool_id"), t);
			return ok("优惠券已保存", view(s, t, r));
		});
	}
}
