// Stand-in for the app's HTTP server, which is not part of this project: reviews, check-ins, travel notes and reservations.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.StandInServer.*;

final class Reviews {
	/** review_type: 0 check-in, 1 review, 2 travel note. target_type: 1 merchant, 2 resident's service. */
	static JSONObject target(StandInServer s, int type, int id) {
		return type == 1 ? s.merchants.get(id) : type == 2 ? s.residents.get(id) : null;
	}
	static double startOfToday() { return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); }
	static final Comparator<JSONObject> NEWEST = Comparator.comparingDouble((JSONObject o) -> -num(o, "review_date", 0)).thenComparingInt(o -> -o.optInt("review_id"));

	static void register(StandInServer s) {
		s.route("/review/add", true, r -> {
			JSONObject b = r.body();
			int kind = b.optInt("review_type", -1), tt = b.optInt("target_type"), tid = b.optInt("target_id"), grade = b.optInt("review_grade");
			String remark = b.optString("remark", "").trim();
			JSONArray rich = s.richtext(b.optJSONArray("richtext"));
			if (kind < 0 || kind > 2) throw no("点评类型不正确");
			JSONObject t = target(s, tt, tid);
			if (kind == 2) {
				if (remark.isEmpty() && rich.length() == 0) throw no("请填写游记内容");
				if (tt != 0 && tid != 0 && t == null) throw no("游记关联的对象不存在");
			} else {
				if (t == null) throw no(tt == 1 ? "商户不存在" : tt == 2 ? "服务不存在" : "点评对象不正确");
				if (kind == 1 && (grade < 1 || grade > 3)) throw no("请选择评价等级");
				if (kind == 0) {
					for (JSONObject x : s.reviews.values())
						if (x.optInt("review_type") == 0 && x.optInt("uid") == r.uid() && x.optInt("target_type") == tt && x.optInt("target_id") == tid && num(x, "review_date", 0) >= startOfToday()) {
							// SubmitMessageActivity reloads the merchant from this reply, so its keys sit beside the envelope's.
							JSONObject out = env(1, "今天已经签到过了", false);
							if (tt == 1) { JSONObject v = Merchants.view(s, t, r); for (java.util.Iterator<String> it = v.keys(); it.hasNext(); ) { String k = it.next(); out.put(k, v.get(k)); } }
							return out;
						}
				}
			}
			int id = nextId(s.reviews);
			JSONObject rv = new JSONObject().put("review_id", id).put("review_type", kind).put("target_type", tt).put("target_id", tid).put("uid", r.uid())
				.put("reviewer_name", Members.displayName(r.member)).put("review_grade", kind == 1 ? grade : Math.max(0, grade)).put("remark", remark)
				.put("richtext", rich).put("review_date", kind == 2 ? num(b, "review_date", now()) : now());
			s.reviews.put(id, rv);
			if (kind == 0 && tt == 1) t.put("checkin_count", t.optInt("checkin_count") + 1);
			if (kind == 1) {
				int n = t.optInt("review_count") + 1;
				t.put("review_count", n);
				if (tt == 1) {
					if (grade == 3) t.put("review_count_strong", t.optInt("review_count_strong") + 1);
					t.put("review_rating", (num(t, "review_rating", 0) * (n - 1) + grade) / n);
				}
				JSONArray latest = new JSONArray().put(copy(rv));
				JSONArray old = t.optJSONArray("lastest_review");
				for (int i = 0; old != null && i < old.length() && latest.length() < 3; i++) latest.put(old.get(i));
				t.put("lastest_review", latest);
			}
			return ok(kind == 0 ? "签到成功" : kind == 1 ? "点评成功" : "游记已发布", true);
		});
		s.route("/review/comment/list", false, r -> {
			int kind = r.qi("review_type", 1), tt = r.qi("target_type", 0), tid = r.qi("target_id", 0);
			boolean mine = kind == 2 || (tt != 1 && tt != 2);
			if (mine && r.member == null) throw new Bad("请先登录");
			if (!mine && target(s, tt, tid) == null) throw no(tt == 1 ? "商户不存在" : "服务不存在");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject x : s.reviews.values()) {
				int k = x.optInt("review_type");
				if (kind == 2 ? (k == 2 && x.optInt("uid") == r.uid())
					: mine ? (k != 2 && x.optInt("uid") == r.uid())
					: (k == kind && x.optInt("target_type") == tt && x.optInt("target_id") == tid)) l.add(x);
			}
			l.sort(NEWEST);
			return ok("", arr(page(l, r)));
		});

		// ---- reservations ----
		s.route("/reservation/add", true, r -> {
			JSONObject b = r.body();
			int tt = b.optInt("target_type"), tid = b.optInt("target_id"), qty = b.optInt("quantity");
			if (tt != 1) throw no("只能预订商户");
			JSONObject m = s.merchants.get(tid);
			if (m == null) throw no("商户不存在");
			if (!m.optBoolean("book_supported")) throw no("该商户不支持预订");
			if (qty < 1) throw no("请填写正确数量");
			String phone = b.optString("contact_phone", "").trim(), name = b.optString("contact_name", "").trim();
			if (phone.isEmpty()) throw no("请填写联系方式");
			if (name.isEmpty()) throw no("请填写姓名");
			double when = num(b, "scheduled_date", 0);
			if (when <= 0) throw no("请选择消费日期");
			if (when < startOfToday()) throw no("消费日期不能小于当前日期");
			int id = nextId(s.reservations);
			JSONObject x = new JSONObject().put("reservation_id", id).put("uid", r.uid()).put("target_type", tt).put("target_id", tid)
				.put("scheduled_date", when).put("quantity", qty).put("contact_phone", phone).put("contact_name", name)
				.put("remark", b.optString("remark", "").trim()).put("status", 0).put("approve_reason", "").put("create_date", now());
			fill(x, m);
			s.reservations.put(id, x);
			return ok("预订已提交，请等待商户受理", true);
		});
		s.route("/reservation/list/byuser", true, r -> {
			// The app's only caller (MineActivity → MyReservationActivity) always sends status 0: 0 or less means every status.
			int status = r.qi("status", -1);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject x : s.reservations.values()) {
				if (x.optInt("uid") != r.uid() || (status > 0 && x.optInt("status") != status)) continue;
				JSONObject v = copy(x), m = s.merchants.get(x.optInt("target_id"));
				if (m != null) fill(v, m);
				l.add(v);
			}
			l.sort(Comparator.comparingDouble((JSONObject x) -> -num(x, "create_date", 0)).thenComparingInt(x -> -x.optInt("reservation_id")));
			return ok("", arr(page(l, r)));
		});
	}

	/** target_name, target_price (the merchant's price) and target_image (its icon). */
	static void fill(JSONObject x, JSONObject m) throws JSONException {
		x.put("target_name", m.optString("merchant_name")).put("target_price", num(m, "price", 0)).put("target_image", copy(m.getJSONObject("icon")));
	}
}
