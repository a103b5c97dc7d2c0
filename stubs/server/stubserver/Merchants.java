// Stand-in for the app's HTTP server, which is not part of this project: merchants and residents' services.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.StandInServer.*;

final class Merchants {
	static final String[] TEXT = { "merchant_name", "location_address", "tag_list", "open_hours", "price_title", "price_description", "contact_phone",
		"transportation", "summary", "intro", "book_mobile_phone" };

	/** Applies the editor's keys present in b (icon_id → icon, richtext with image_url). */
	static void apply(StandInServer s, JSONObject m, JSONObject b) throws JSONException {
		for (String k : TEXT) if (b.has(k)) m.put(k, b.optString(k, "").trim());
		for (String k : new String[] { "gps_latitude", "gps_longitude", "price" }) if (b.has(k)) m.put(k, num(b, k, 0));
		for (String k : new String[] { "aaa_grade", "star_grade" }) if (b.has(k)) m.put(k, Math.max(0, Math.min(5, b.optInt(k))));
		for (String k : new String[] { "book_supported", "merchant_verified" }) if (b.has(k)) m.put(k, bool(b, k, false));
		if (b.has("icon_id")) m.put("icon", s.image(b.optInt("icon_id")));
		if (b.has("richtext")) m.put("richtext", s.richtext(b.optJSONArray("richtext")));
		if (m.optString("merchant_name").isEmpty()) throw no("请填写商户名称");
		if (StandInServer.tokens(m.optString("tag_list")).isEmpty()) throw no("请选择商户分类");
		if (num(m, "price", 0) < 0) throw no("价格不能为负数");
	}

	static JSONObject blank(StandInServer s, int id) throws JSONException {
		JSONObject m = new JSONObject().put("merchant_id", id);
		for (String k : TEXT) m.put(k, "");
		return m.put("gps_latitude", 0.0).put("gps_longitude", 0.0).put("price", 0).put("aaa_grade", 0).put("star_grade", 0).put("book_supported", false)
			.put("merchant_verified", false).put("owner_uid", 0).put("owner_phonenumber", "").put("icon", s.image(0)).put("richtext", new JSONArray())
			.put("is_recommend", false).put("checkin_count", 0).put("review_count", 0).put("review_count_strong", 0).put("review_rating", 0)
			.put("favo_count", 0).put("lastest_review", new JSONArray()).put("area_code", "").put("create_date", now());
	}

	static void seed(StandInServer s, JSONObject in) throws JSONException {
		int id = in.optInt("merchant_id", nextId(s.merchants));
		JSONObject m = blank(s, id);
		apply(s, m, in);
		for (String k : new String[] { "is_recommend", "favo_count", "checkin_count", "area_code", "owner_phonenumber" }) if (in.has(k)) m.put(k, in.get(k));
		m.put("area_code", m.optString("area_code"));
		s.merchants.put(id, m);
	}

	/** The merchant as MerchantModel reads it, with the distance from the caller and has_coupon. */
	static JSONObject view(StandInServer s, JSONObject m, Req r) throws JSONException {
		JSONObject o = copy(m).put("distance", distance(r, m));
		boolean coupon = false;
		for (JSONObject p : s.couponPools.values()) if (p.optInt("merchant_id") == m.optInt("merchant_id")) coupon = true;
		return o.put("has_coupon", coupon);
	}
	static JSONArray views(StandInServer s, List<JSONObject> l, Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject m : l) a.put(view(s, m, r));
		return a;
	}

	static JSONObject owned(StandInServer s, Req r, String key) {
		JSONObject m = s.merchants.get(r.qi(key, 0));
		if (m == null) throw no("商户不存在");
		return m;
	}

	/** Filters, sorts (order_by 0 distance, 1 price, 2 recommended first) and pages. */
	static List<JSONObject> search(StandInServer s, Req r, int ownerUid) {
		String tags = r.qs("tags"), kw = r.qs("keywords");
		boolean recommendOnly = r.qs("recommend_only").equalsIgnoreCase("true") || r.qs("recommend_only").equals("1");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : s.merchants.values()) {
			if (ownerUid > 0 && m.optInt("owner_uid") != ownerUid) continue;
			if (recommendOnly && !m.optBoolean("is_recommend")) continue;
			if (!tagsMatch(m.optString("tag_list"), tags)) continue;
			if (!keywordsMatch(kw, m.optString("merchant_name"), m.optString("summary"))) continue;
			l.add(m);
		}
		Comparator<JSONObject> byDistance = Comparator.comparingInt(m -> distance(r, m));
		int order = r.qi("order_by", 0);
		Comparator<JSONObject> c = order == 1 ? Comparator.comparingDouble((JSONObject m) -> num(m, "price", 0)).thenComparing(byDistance)
			: order == 2 ? Comparator.comparing((JSONObject m) -> !m.optBoolean("is_recommend")).thenComparing(byDistance) : byDistance;
		l.sort(c.thenComparingInt(m -> m.optInt("merchant_id")));
		return page(l, r);
	}

	static void register(StandInServer s) {
		s.route("/merchant/search", false, r -> ok("", views(s, search(s, r, 0), r)));
		s.route("/merchant/admin/list", true, r -> ok("", views(s, search(s, r, r.uid()), r)));
		s.route("/merchant/detail", false, r -> {
			JSONObject m = owned(s, r, "merchant_id"), v = view(s, m, r), out = ok("", v);
			for (java.util.Iterator<String> it = v.keys(); it.hasNext(); ) { String k = it.next(); out.put(k, v.get(k)); }
			return out;
		});
		s.route("/merchant/nearby", false, r -> {
			JSONObject c = owned(s, r, "id");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject m : s.merchants.values()) if (m != c) l.add(m);
			double lat = num(c, "gps_latitude", 0), lng = num(c, "gps_longitude", 0);
			l.sort(Comparator.comparingInt((JSONObject m) -> distance(lat, lng, num(m, "gps_latitude", 0), num(m, "gps_longitude", 0))).thenComparingInt(m -> m.optInt("merchant_id")));
			return ok("", views(s, l.subList(0, Math.min(6, l.size())), r));
		});
		s.route("/merchant/searchbyids", false, r -> {
			JSONArray ids = r.bodyArray();
			List<JSONObject> l = new ArrayList<>();
			for (int i = 0; i < ids.length(); i++) { JSONObject m = s.merchants.get(toInt(ids.opt(i), 0)); if (m != null && !l.contains(m)) l.add(m); }
			return ok("", views(s, l, r));
		});
		s.route("/merchant/add", true, r -> {
			JSONObject b = r.body();
			int id = nextId(s.merchants);
			JSONObject m = blank(s, id).put("owner_uid", r.uid()).put("owner_phonenumber", r.member.optString("name")).put("area_code", r.area == null ? "" : r.area.trim());
			apply(s, m, b);
			s.merchants.put(id, m);
			return ok("商户已添加", view(s, m, r));
		});
		s.route("/merchant/edit", true, r -> {
			JSONObject m = owned(s, r, "id");
			if (m.optInt("owner_uid") != r.uid()) throw no("您不是该商户的管理者");
			JSONObject t = copy(m);
			apply(s, t, r.body());
			s.merchants.put(m.getInt("merchant_id"), t);
			return ok("商户信息已保存", view(s, t, r));
		});
		s.route("/merchant/claim", true, r -> {
			JSONObject m = owned(s, r, "id");
			int owner = m.optInt("owner_uid");
			if (owner != 0 && owner != r.uid()) throw no("该商户已被其他用户认领");
			JSONObject b = r.body(), t = copy(m);
			apply(s, t, b);
			String phone = b.optString("owner_phonenumber", "").trim();
			t.put("owner_uid", r.uid()).put("owner_phonenumber", phone.isEmpty() ? r.member.optString("name") : phone);
			s.merchants.put(m.getInt("merchant_id"), t);
			return ok("认领成功", view(s, t, r));
		});

		// ---- residents' services ----
		s.route("/resident/service/search", false, r -> ok("", residentViews(s, residentSearch(s, r, 0), r)));
		s.route("/resident/service/admin/list", true, r -> ok("", residentViews(s, residentSearch(s, r, r.uid()), r)));
		s.route("/resident/service/searchbyids", false, r -> {
			JSONArray ids = r.bodyArray();
			List<JSONObject> l = new ArrayList<>();
			for (int i = 0; i < ids.length(); i++) { JSONObject x = s.residents.get(toInt(ids.opt(i), 0)); if (x != null && !l.contains(x)) l.add(x); }
			return ok("", residentViews(s, l, r));
		});
		s.route("/resident/service/add", true, r -> {
			int id = nextId(s.residents);
			JSONObject x = blankResident(s, id).put("owner_uid", r.uid());
			applyResident(s, x, r.body());
			if (x.optString("area_code").isEmpty() && r.area != null) x.put("area_code", r.area.trim());
			s.residents.put(id, x);
			return ok("服务已发布", residentView(s, x, r));
		});
		s.route("/resident/service/edit", true, r -> {
			JSONObject x = s.residents.get(r.qi("id", 0));
			if (x == null) throw no("服务不存在");
			if (x.optInt("owner_uid") != r.uid()) throw no("您不是该服务的发布者");
			JSONObject t = copy(x);
			applyResident(s, t, r.body());
			s.residents.put(t.getInt("service_id"), t);
			return ok("服务信息已保存", residentView(s, t, r));
		});
	}

	static JSONObject blankResident(StandInServer s, int id) throws JSONException {
		return new JSONObject().put("service_id", id).put("owner_uid", 0).put("area_code", "").put("gps_latitude", 0.0).put("gps_longitude", 0.0)
			.put("service_type", 1).put("tag_list", "").put("service_name", "").put("image_desc", s.image(0)).put("intro", "").put("richtext", new JSONArray())
			.put("service_hours", "").put("telephone", "").put("service_price", 0.0).put("service_verified", false).put("favo_count", 0).put("like_count", 0)
			.put("review_count", 0).put("lastest_review", new JSONArray()).put("create_date", now());
	}
	/** The editor's keys: detail → richtext, image_id → image_desc. */
	static void applyResident(StandInServer s, JSONObject x, JSONObject b) throws JSONException {
		for (String k : new String[] { "area_code", "tag_list", "service_name", "intro", "service_hours", "telephone" }) if (b.has(k)) x.put(k, b.optString(k, "").trim());
		for (String k : new String[] { "gps_latitude", "gps_longitude", "service_price" }) if (b.has(k)) x.put(k, num(b, k, 0));
		if (b.has("service_type")) x.put("service_type", b.optInt("service_type"));
		if (b.has("image_id")) x.put("image_desc", s.image(b.optInt("image_id")));
		if (b.has("detail")) x.put("richtext", s.richtext(b.optJSONArray("detail")));
		if (b.has("richtext") && !b.has("detail")) x.put("richtext", s.richtext(b.optJSONArray("richtext")));
		if (x.optString("service_name").isEmpty()) throw no("请填写服务名称");
		if (x.optString("telephone").isEmpty()) throw no("请填写联系电话");
		if (x.optInt("service_type") < 1 || x.optInt("service_type") > 2) throw no("服务类型不正确");
		if (num(x, "service_price", 0) < 0) throw no("价格不能为负数");
	}
	static void seedResident(StandInServer s, JSONObject in) throws JSONException {
		int id = in.optInt("service_id", nextId(s.residents));
		JSONObject x = blankResident(s, id);
		applyResident(s, x, in);
		for (String k : new String[] { "favo_count", "like_count", "service_verified" }) if (in.has(k)) x.put(k, in.get(k));
		s.residents.put(id, x);
	}
	static List<JSONObject> residentSearch(StandInServer s, Req r, int ownerUid) {
		int type = r.qi("type", 0);
		String tags = r.qs("tags"), kw = r.qs("keywords");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject x : s.residents.values()) {
			if (ownerUid > 0 && x.optInt("owner_uid") != ownerUid) continue;
			if (type > 0 && x.optInt("service_type") != type) continue;
			if (!tagsMatch(x.optString("tag_list"), tags) || !keywordsMatch(kw, x.optString("service_name"), x.optString("intro"))) continue;
			l.add(x);
		}
		l.sort(Comparator.comparingInt((JSONObject x) -> distance(r, x)).thenComparingInt(x -> x.optInt("service_id")));
		return page(l, r);
	}
	/** ResidentModel's shape: adds distance and the owner's profile as member. */
	static JSONObject residentView(StandInServer s, JSONObject x, Req r) throws JSONException {
		JSONObject o = copy(x).put("distance", distance(r, x));
		JSONObject owner = s.members.get(x.optInt("owner_uid"));
		if (owner != null) o.put("member", Members.profile(s, owner));
		return o;
	}
	static JSONArray residentViews(StandInServer s, List<JSONObject> l, Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject x : l) a.put(residentView(s, x, r));
		return a;
	}
}
