// Stand-in for the app's HTTP server, which is not part of this project: members, tokens, profiles, favourites, feedback.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

import static stubserver.StandInServer.*;

final class Members {
	private static final SecureRandom RANDOM = new SecureRandom();

	static boolean phoneOk(String p) { return p != null && p.matches("\\+?\\d{5,20}"); }

	/** The profile keys ProfileModel reads. */
	static JSONObject profile(StandInServer s, JSONObject m) throws JSONException {
		return new JSONObject().put("uid", m.optInt("uid")).put("name", m.optString("name")).put("display_name", m.optString("display_name"))
			.put("email", m.optString("email")).put("gender", m.optBoolean("gender")).put("birthday", num(m, "birthday", 0))
			.put("member_grade", m.optInt("member_grade")).put("grade_approve_status", m.optInt("grade_approve_status"))
			.put("id_card", m.optString("id_card")).put("license_number", m.optString("license_number"))
			.put("portrait_image", s.images.containsKey(m.optInt("portrait_image_id")) ? s.image(m.optInt("portrait_image_id")) : s.image(0));
	}

	static String displayName(JSONObject m) {
		return m == null ? "" : m.optString("display_name").isEmpty() ? m.optString("name") : m.optString("display_name");
	}

	static void register(StandInServer s) {
		s.route("/member/validationcode", false, r -> {
			String mp = r.body().optString("mp", "").trim();
			if (!phoneOk(mp)) throw no("请输入正确的手机号码");
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			s.validationCodes.put(mp, code);
			System.out.println("[stand-in SMS] validation code for " + mp + ": " + code);
			return ok("验证码已发送", true);
		});
		// RegistActivity reads only the envelope's status (a valid reply means registered): refusals are Status 0.
		s.route("/member/register", false, r -> {
			JSONObject b = r.body();
			String phone = b.optString("phone_number", "").trim(), code = b.optString("validation_code", "").trim(), pw = b.optString("password", "");
			if (!phoneOk(phone)) throw new Bad("请输入正确的手机号码");
			if (s.memberByPhone(phone) != null) throw new Bad("该手机号已注册");
			if (code.isEmpty() || !code.equals(s.validationCodes.get(phone))) throw new Bad("验证码错误");
			if (pw.isEmpty()) throw new Bad("密码不能为空");
			s.validationCodes.remove(phone);
			int uid = nextId(s.members);
			Object g = b.opt("gender");
			JSONObject m = new JSONObject().put("uid", uid).put("name", phone).put("password", pw)
				.put("display_name", b.optString("display_name", "").trim().isEmpty() ? phone : b.optString("display_name").trim())
				.put("email", b.optString("email", "").trim()).put("gender", g instanceof Boolean ? (Boolean) g : toInt(g, 0) != 0)
				.put("birthday", num(b, "birth_day", 0)).put("member_grade", 0).put("grade_approve_status", 1)
				.put("id_card", "").put("license_number", "").put("portrait_image_id", 0).put("create_date", now());
			s.members.put(uid, m);
			return ok("注册成功，请登录", true);
		});
		s.route("/member/login", false, r -> {
			JSONObject b = r.body();
			JSONObject m = s.memberByPhone(b.optString("name", "").trim());
			if (m == null || !m.optString("password").equals(b.optString("password", ""))) throw no("用户名或密码错误");
			String token = UUID.randomUUID().toString().replace("-", "");
			s.tokens.put(token, m.getInt("uid"));
			return ok("登录成功", new JSONObject().put("uid", m.getInt("uid")).put("name", m.optString("name")).put("display_name", m.optString("display_name"))
				.put("token", token).put("email", m.optString("email")).put("grade", m.optInt("member_grade")));
		});
		s.route("/member/resetpassword", false, r -> {
			JSONObject b = r.body();
			String phone = b.optString("phone_number", "").trim(), code = b.optString("validation_code", "").trim(), pw = b.optString("password", "");
			JSONObject m = s.memberByPhone(phone);
			if (m == null) throw no("该手机号尚未注册");
			if (code.isEmpty() || !code.equals(s.validationCodes.get(phone))) throw no("验证码错误");
			if (pw.isEmpty()) throw no("密码不能为空");
			s.validationCodes.remove(phone);
			m.put("password", pw);
			s.tokens.values().removeIf(uid -> uid == m.optInt("uid"));
			return ok("密码已重置，请重新登录", true);
		});
		s.route("/member/profile/detail", true, r -> ok("", profile(s, r.member)));
		s.route("/member/profile/edit", true, r -> {
			JSONObject b = r.body(), m = r.member;
			if (b.has("portrait_image_id")) s.image(b.optInt("portrait_image_id"));
			String n = b.optString("display_name").trim(), e = b.optString("email").trim();
			if (b.has("display_name") && n.isEmpty()) throw no("昵称不能为空");
			if (!e.isEmpty() && !e.matches("[^@\\s]+@[^@\\s]+")) throw no("邮箱格式不正确");
			if (b.has("display_name")) m.put("display_name", n);
			if (b.has("email")) m.put("email", e);
			if (b.has("gender")) m.put("gender", bool(b, "gender", false));
			if (b.has("birthday")) m.put("birthday", num(b, "birthday", 0));
			if (b.has("portrait_image_id")) m.put("portrait_image_id", b.optInt("portrait_image_id"));
			return ok("个人资料已保存", true);
		});
		s.route("/member/logout", true, r -> {
			s.tokens.remove(r.token.trim());
			return ok("已退出登录", true);
		});
		// AdvancedSettingActivity reads only the envelope's status too: refusals are Status 0.
		s.route("/member/provider/edit", true, r -> {
			JSONObject b = r.body(), m = r.member;
			int grade = b.optInt("member_grade");
			String idCard = b.optString("id_card", "").trim(), license = b.optString("license_number", "").trim();
			if (grade < 1 || grade > 3) throw new Bad("认证类型不正确");
			if (m.optInt("grade_approve_status") == 0) throw new Bad("上次认证还未通过审核，请耐心等候");
			if (grade == 2 && license.isEmpty()) throw new Bad("请输入营业证号");
			if (grade != 2 && idCard.isEmpty()) throw new Bad("请输入身份证号");
			m.put("member_grade", grade).put("grade_approve_status", 0);
			if (!idCard.isEmpty()) m.put("id_card", idCard);
			if (!license.isEmpty()) m.put("license_number", license);
			return ok("认证资料已提交，请等待审核", true);
		});
		s.route("/member/feedback", false, r -> {
			JSONObject b = r.body();
			String remark = b.optString("remark", "").trim(), email = b.optString("email", "").trim();
			if (remark.isEmpty()) throw no("请填写反馈内容");
			s.feedback.add(new JSONObject().put("uid", r.uid()).put("email", email).put("remark", remark).put("create_date", now()));
			return ok("感谢您的反馈", true);
		});
		s.route("/member/favorite", true, r -> {
			int type = r.qi("target_type", 0), id = r.qi("target_id", 0);
			JSONObject t = type == 1 ? s.merchants.get(id) : type == 2 ? s.residents.get(id) : null;
			if (t == null) throw no(type == 1 ? "商户不存在" : type == 2 ? "服务不存在" : "收藏类型不正确");
			for (JSONObject f : s.favorites)
				if (f.optInt("uid") == r.uid() && f.optInt("target_type") == type && f.optInt("target_id") == id) return ok("已在您的收藏中", true);
			s.favorites.add(new JSONObject().put("uid", r.uid()).put("target_type", type).put("target_id", id).put("create_date", now()));
			t.put("favo_count", t.optInt("favo_count") + 1);
			return ok("收藏成功", true);
		});
	}
}
