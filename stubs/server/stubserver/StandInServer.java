// Stand-in for the app's HTTP server, which is not part of this project: plumbing, envelope, seed, images, areas, adverts, bulletins, weather.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * In-memory stand-in for the travel-guide server. Every reply is the envelope
 * {"Status":1,"Message":"…","Detail":…}; Status 0 refuses a request as a whole (member-only path
 * without a valid Token, unknown path, unreadable body). A refused business action is Status 1 with
 * Detail false. All stores are public so tests can read and arrange state; requests are handled one
 * at a time under this object's lock, so tests that touch the stores while the server runs should
 * synchronize on it too.
 */
public class StandInServer {
	/** A path handler. It returns the whole reply (usually built by {@link #ok}). */
	interface Route { Object handle(Req r) throws Exception; }
	/** Thrown for a refused business action: Status 1, Detail false, the message. */
	static final class No extends RuntimeException { No(String m) { super(m); } }
	/** Thrown for a request refused as a whole: Status 0. */
	static final class Bad extends RuntimeException { Bad(String m) { super(m); } }
	static No no(String m) { return new No(m); }

	/** One request, as the handlers see it. */
	public static final class Req {
		public String method, path, token, area, base;
		public double lat, lng;
		public JSONObject member;
		public byte[] raw = new byte[0];
		public final Map<String, String> q = new HashMap<>();
		public String qs(String k) { String v = q.get(k); return v == null ? "" : v.trim(); }
		public int qi(String k, int d) { return toInt(q.get(k), d); }
		public int uid() { return member == null ? 0 : member.optInt("uid"); }
		public String text() { return new String(raw, StandardCharsets.UTF_8).trim(); }
		public JSONObject body() {
			try { return new JSONObject(text()); } catch (JSONException e) { throw new Bad("请求内容无法读取"); }
		}
		public JSONArray bodyArray() {
			try { return new JSONArray(text()); } catch (JSONException e) { throw new Bad("请求内容无法读取"); }
		}
	}

	// ---- state (public for tests) ----
	public final Map<String, JSONObject> provinces = new LinkedHashMap<>(), cities = new LinkedHashMap<>(), areas = new LinkedHashMap<>();
	/** weather_code → seed entry {city,temp,days:[[high,low,img,text]…],index_d}. */
	public final Map<String, JSONObject> weather = new HashMap<>();
	public final List<JSONObject> adverts = new ArrayList<>(), bulletins = new ArrayList<>();
	public final Map<Integer, byte[]> images = new TreeMap<>();
	/** uid → member {uid,name(phone),password,display_name,email,gender,birthday,member_grade,grade_approve_status,id_card,license_number,portrait_image_id,create_date}. */
	public final Map<Integer, JSONObject> members = new TreeMap<>();
	/** token → uid; login adds, logout removes. */
	public final Map<String, Integer> tokens = new HashMap<>();
	/** phone → current validation code. */
	public final Map<String, String> validationCodes = new HashMap<>();
	/** Stored in the shape the app reads (icon, richtext with image_url, lastest_review …), plus owner_uid. */
	public final Map<Integer, JSONObject> merchants = new TreeMap<>();
	/** Coupon pools, in CouponModel's shape without the merchant (added on output). */
	public final Map<Integer, JSONObject> couponPools = new TreeMap<>();
	/** Grabbed coupons {coupon_id,coupon_no,pool_id,uid,status(0 unused,1 used,2 expired),grab_date}. */
	public final Map<Integer, JSONObject> ownedCoupons = new TreeMap<>();
	/** Residents' services in ResidentModel's shape (without member/distance), plus owner_uid. */
	public final Map<Integer, JSONObject> residents = new TreeMap<>();
	/** Reviews in ReviewModel's shape plus review_type and uid. */
	public final Map<Integer, JSONObject> reviews = new TreeMap<>();
	/** Reservations in ReservationModel's shape plus uid. */
	public final Map<Integer, JSONObject> reservations = new TreeMap<>();
	/** {uid (0 when anonymous),email,remark,create_date}. */
	public final List<JSONObject> feedback = new ArrayList<>();
	/** {uid,target_type,target_id,create_date}. */
	public final List<JSONObject> favorites = new ArrayList<>();

	final Map<String, Route> routes = new HashMap<>();
	final Set<String> memberOnly = new HashSet<>();
	private HttpServer http;
	private ExecutorService pool;
	private String base = "http://localhost:0";

	StandInServer() {
		routeSystem();
		Members.register(this);
		Merchants.register(this);
		Coupons.register(this);
		Reviews.register(this);
	}

	void route(String path, boolean member, Route h) { routes.put(path, h); if (member) memberOnly.add(path); }

	// ---- public API ----
	public static StandInServer start(int port, File seed) {
		try {
			StandInServer s = new StandInServer();
			s.http = HttpServer.create(new InetSocketAddress(port), 0);
			s.base = "http://localhost:" + s.http.getAddress().getPort();
			s.load(seed == null ? new File("stubs/server/seed.json") : seed);
			s.http.createContext("/", s::exchange);
			s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
			s.http.setExecutor(s.pool);
			s.http.start();
			return s;
		} catch (IOException e) { throw new UncheckedIOException(e); } catch (JSONException e) { throw new IllegalArgumentException("seed: " + e.getMessage(), e); }
	}
	public int getPort() { return http.getAddress().getPort(); }
	public String getBaseUrl() { return base; }
	public void stop() { http.stop(0); pool.shutdownNow(); }
	/** The code last sent to this phone (printed in place of the SMS), or null. */
	public synchronized String validationCode(String phone) { return validationCodes.get(phone); }
	public synchronized JSONObject memberByPhone(String phone) {
		for (JSONObject m : members.values()) if (m.optString("name").equals(phone)) return m;
		return null;
	}
	/** Absolute url of a stored image (as kept in the stores). */
	public String imageUrl(int id) { return base + "/system/image?id=" + id; }

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StandInServer s = start(port, new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
		System.out.println(s.getBaseUrl());
	}

	// ---- HTTP plumbing ----
	private void exchange(HttpExchange ex) {
		try (ex) {
			Req r = new Req();
			r.raw = ex.getRequestBody().readAllBytes();
			r.method = ex.getRequestMethod();
			String p = ex.getRequestURI().getRawPath();
			r.path = decode(p == null ? "/" : p);
			if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) for (String kv : query.split("&")) {
				if (kv.isEmpty()) continue;
				int i = kv.indexOf('=');
				r.q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
			var h = ex.getRequestHeaders();
			r.token = h.getFirst("Token");
			r.area = h.getFirst("AreaCode");
			r.lat = toDouble(h.getFirst("Latitude"), 0);
			r.lng = toDouble(h.getFirst("Longitude"), 0);
			String host = h.getFirst("Host");
			r.base = host == null || host.isBlank() ? base : "http://" + host;
			if (r.path.equals("/system/image")) {
				byte[] img;
				synchronized (this) { img = images.get(r.qi("id", 0)); }
				if (img == null) send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, isPng(img) ? "image/png" : "image/jpeg", img);
				return;
			}
			Object out;
			synchronized (this) { r.member = memberOf(r.token); out = handle(r); }
			String text = out.toString();
			if (!r.base.equals(base)) text = text.replace(base.replace("/", "\\/"), r.base.replace("/", "\\/")).replace(base, r.base);
			send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) { e.printStackTrace(); }
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}

	private Object handle(Req r) {
		try {
			if (r.path.equals("/weather/current") || r.path.equals("/weather/forecast")) return weather(r.qs("code"), r.path.endsWith("current"));
			Route h = routes.get(r.path);
			if (h == null) return env(0, "未知的请求路径: " + r.path, false);
			if (memberOnly.contains(r.path) && r.member == null) return env(0, "请先登录", false);
			return h.handle(r);
		} catch (No e) { return env(1, e.getMessage(), false); }
		catch (Bad e) { return env(0, e.getMessage(), false); }
		catch (Exception e) { e.printStackTrace(); return env(0, "服务器内部错误: " + e, false); }
	}

	JSONObject memberOf(String token) {
		if (token == null || token.isBlank()) return null;
		Integer uid = tokens.get(token.trim());
		return uid == null ? null : members.get(uid);
	}

	// ---- envelope and helpers shared by the areas ----
	static JSONObject env(int status, String msg, Object detail) {
		try { return new JSONObject().put("Status", status).put("Message", msg).put("Detail", detail == null ? JSONObject.NULL : detail); }
		catch (JSONException e) { throw new IllegalStateException(e); }
	}
	static JSONObject ok(String msg, Object detail) { return env(1, msg, detail); }

	static String decode(String s) {
		try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}
	static int toInt(Object v, int d) {
		if (v == null) return d;
		if (v instanceof Number) return ((Number) v).intValue();
		try { return Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) {
			try { return (int) Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e2) { return d; }
		}
	}
	static double toDouble(Object v, double d) {
		if (v == null) return d;
		try { double x = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim().replace(',', '.')); return Double.isFinite(x) ? x : d; }
		catch (NumberFormatException e) { return d; }
	}
	static double num(JSONObject o, String k, double d) { return o.has(k) ? toDouble(o.opt(k), d) : d; }
	static boolean bool(JSONObject o, String k, boolean d) {
		Object v = o.opt(k);
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) return ((Number) v).intValue() != 0;
		if (v instanceof String) return ((String) v).equalsIgnoreCase("true") || ((String) v).equals("1");
		return d;
	}
	static JSONObject copy(JSONObject o) {
		try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
	}
	static double now() { return System.currentTimeMillis() / 1000.0; }
	static int nextId(Map<Integer, ?> m) { return m.isEmpty() ? 1 : ((TreeMap<Integer, ?>) m).lastKey() + 1; }
	static JSONArray arr(Collection<JSONObject> c) { JSONArray a = new JSONArray(); for (JSONObject o : c) a.put(o); return a; }
	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) l.add(o); }
		return l;
	}
	/** page_size ≤ 0 or absent = everything; page_index is 0-based. */
	static <T> List<T> page(List<T> l, Req r) {
		int size = r.qi("page_size", 0), idx = Math.max(0, r.qi("page_index", 0));
		if (size <= 0) return l;
		long from = (long) idx * size;
		if (from >= l.size()) return new ArrayList<>();
		return l.subList((int) from, (int) Math.min(l.size(), from + size));
	}
	/** Haversine distance in whole metres. */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
	static int distance(Req r, JSONObject o) { return distance(r.lat, r.lng, num(o, "gps_latitude", 0), num(o, "gps_longitude", 0)); }

	/** Category words that stand for "every tag" (the "nearby" tab). */
	static final Set<String> ALL_TAGS = Set.of("附近", "全部");
	static Set<String> tokens(String s) {
		Set<String> t = new LinkedHashSet<>();
		if (s != null) for (String p : s.split("[\\^,，\\s|]+")) if (!p.isEmpty() && !p.equals("null")) t.add(p);
		return t;
	}
	/** query: alternatives separated by ','; an alternative 'a^b' needs every token among the item's '^'-tags. */
	static boolean tagsMatch(String itemTags, String query) {
		if (query == null || query.isBlank() || ALL_TAGS.contains(query.trim())) return true;
		Set<String> have = tokens(itemTags);
		boolean any = false;
		for (String alt : query.split("[,，]")) {
			Set<String> need = tokens(alt);
			if (need.isEmpty()) continue;
			any = true;
			if (have.containsAll(need)) return true;
		}
		return !any;
	}
	static boolean keywordsMatch(String keywords, String... fields) {
		for (String w : keywords.trim().split("\\s+")) {
			if (w.isEmpty()) continue;
			boolean hit = false;
			for (String f : fields) if (f != null && f.toLowerCase().contains(w.toLowerCase())) hit = true;
			if (!hit) return false;
		}
		return true;
	}

	/** {image_id,image_url}; an unknown id is refused, 0 means no image. */
	JSONObject image(int id) throws JSONException {
		if (id != 0 && !images.containsKey(id)) throw no("图片不存在: " + id);
		return new JSONObject().put("image_id", id).put("image_url", id > 0 ? imageUrl(id) : "");
	}
	/** Rich text posted as [{image_id,text}] becomes [{image_id,image_url,text}]; empty entries are dropped. */
	JSONArray richtext(JSONArray in) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject e : list(in)) {
			int id = e.optInt("image_id");
			String t = e.optString("text", "");
			if (t.equals("null")) t = ""; // the app's editors write a missing text as "null"
			if (id == 0 && t.isEmpty()) continue;
			out.put(image(id).put("text", t));
		}
		return out;
	}

	// ---- seed ----
	private void load(File f) throws IOException, JSONException {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		for (JSONObject i : list(s.optJSONArray("images"))) images.put(i.getInt("image_id"), png(Integer.parseInt(i.optString("color", "888888"), 16)));
		for (JSONObject p : list(s.optJSONArray("provinces"))) provinces.put(p.getString("province_id"), strings(p, "province_id"));
		for (JSONObject c : list(s.optJSONArray("cities"))) cities.put(c.getString("city_code"), strings(c, "city_code", "province_code"));
		for (JSONObject a : list(s.optJSONArray("areas"))) areas.put(a.getString("area_code"), strings(a, "area_code", "city_code"));
		JSONObject w = s.optJSONObject("weather");
		if (w != null) for (Iterator<String> it = w.keys(); it.hasNext(); ) { String k = it.next(); weather.put(k, w.getJSONObject(k)); }
		for (JSONObject a : list(s.optJSONArray("adverts"))) { a.put("image", image(a.getInt("image_id"))); adverts.add(a); }
		for (JSONObject b : list(s.optJSONArray("bulletins"))) { b.put("richtext", richtext(b.optJSONArray("richtext"))); bulletins.add(b); }
		for (JSONObject m : list(s.optJSONArray("merchants"))) Merchants.seed(this, m);
		for (JSONObject c : list(s.optJSONArray("coupons"))) Coupons.seed(this, c);
		for (JSONObject x : list(s.optJSONArray("residents"))) Merchants.seedResident(this, x);
	}
	private static JSONObject strings(JSONObject o, String... keys) throws JSONException {
		for (String k : keys) if (o.has(k)) o.put(k, o.get(k).toString());
		return o;
	}

	/** A small solid-colour PNG (stands in for seeded pictures). */
	static byte[] png(int rgb) {
		try {
			int w = 48, h = 48;
			ByteArrayOutputStream rows = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) { rows.write(0); for (int x = 0; x < w; x++) { rows.write(rgb >> 16 & 255); rows.write(rgb >> 8 & 255); rows.write(rgb & 255); } }
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(rows.toByteArray()); }
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w); d.writeInt(h); d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) { throw new UncheckedIOException(e); }
	}
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
		d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
	}
	static boolean isPng(byte[] b) { return b.length > 8 && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'; }
	static boolean isImage(byte[] b) {
		return isPng(b) || (b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8)
			|| (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') || (b.length > 2 && b[0] == 'B' && b[1] == 'M');
	}

	// ---- system paths: images, areas, adverts, bulletins ----
	private void routeSystem() {
		route("/system/upload/image", false, r -> {
			if (r.raw.length == 0) throw no("图片内容为空");
			if (!isImage(r.raw)) throw no("不是有效的图片");
			int id = nextId(images);
			images.put(id, r.raw);
			return ok("上传成功", image(id));
		});
		route("/system/province/list", false, r -> ok("", arr(provinces.values())));
		route("/system/city/list", false, r -> {
			String p = r.qs("province");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : cities.values()) if (p.isEmpty() || p.equals("0") || c.optString("province_code").equals(p)) l.add(c);
			return ok("", arr(l));
		});
		route("/system/area/list", false, r -> {
			String c = r.qs("city"), p = r.qs("provinceid");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : areas.values()) {
				String ac = a.optString("city_code");
				JSONObject city = cities.get(ac);
				if (!c.isEmpty() && !c.equals("0")) { if (!ac.equals(c)) continue; }
				else if (!p.isEmpty() && !p.equals("0") && (city == null || !city.optString("province_code").equals(p))) continue;
				l.add(a);
			}
			return ok("", arr(l));
		});
		route("/system/area/detail", false, r -> {
			String code = r.qs("area_code").isEmpty() ? (r.area == null ? "" : r.area.trim()) : r.qs("area_code");
			JSONObject a = areaLike(code);
			if (a == null) throw no("地区不存在: " + code);
			return ok("", a);
		});
		route("/system/area/search", false, r -> {
			String key = r.qs("key");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : areas.values()) if (a.optString("area_name").contains(key)) l.add(a);
			return ok(l.isEmpty() ? "没有找到相关地区" : "", arr(l));
		});
		route("/system/area/match", false, r -> {
			String addr = r.body().optString("address", "");
			JSONObject a = match(addr);
			if (a == null) throw no("未能匹配到地区");
			return ok("已切换到" + a.optString("area_name"), a);
		});
		route("/system/advertisement/list", false, r -> {
			int pos = r.qi("position", 0);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : adverts) if (pos == 0 || a.optInt("position") == pos) l.add(a);
			return ok("", arr(l));
		});
		route("/bulletin/search", false, r -> {
			int type = r.qi("type", -1);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject b : bulletins) if (type < 0 || b.optInt("bulletin_type") == type) l.add(b);
			l.sort(Comparator.comparingDouble((JSONObject b) -> -num(b, "create_date", 0)).thenComparing(b -> -b.optInt("bulletin_id")));
			int last = r.qi("last_item_id", 0);
			if (last > 0) for (int i = 0; i < l.size(); i++) if (l.get(i).optInt("bulletin_id") == last) { l = l.subList(i + 1, l.size()); break; }
			return ok("", arr(page(l, r)));
		});
	}

	/** An area, city or province code, answered in the area's shape. */
	JSONObject areaLike(String code) throws JSONException {
		if (areas.containsKey(code)) return areas.get(code);
		JSONObject c = cities.get(code);
		if (c != null) return shaped(code, c.optString("city_name"), code, c);
		JSONObject p = provinces.get(code);
		if (p != null) return shaped(code, p.optString("province_name"), code, p);
		return null;
	}
	private static JSONObject shaped(String code, String name, String city, JSONObject from) throws JSONException {
		return new JSONObject().put("area_code", code).put("area_name", name).put("city_code", city).put("weather_code", from.optString("weather_code"))
			.put("assist_tele", from.optString("assist_tele")).put("police_tele", from.optString("police_tele")).put("report_tele", from.optString("report_tele"));
	}
	/** The area whose name the address contains (longest full name first, then names without 区/县/市), else a city, else a province. */
	JSONObject match(String addr) throws JSONException {
		if (addr == null || addr.isBlank()) return null;
		for (int pass = 0; pass < 2; pass++) {
			JSONObject best = null; int len = 0;
			for (JSONObject a : areas.values()) {
				String n = a.optString("area_name");
				if (pass == 1 && n.length() > 2) n = n.substring(0, n.length() - 1);
				if (!n.isEmpty() && addr.contains(n) && n.length() > len) { best = a; len = n.length(); }
			}
			if (best != null) return best;
		}
		for (JSONObject c : cities.values()) if (addr.contains(c.optString("city_name"))) return areaLike(c.optString("city_code"));
		for (JSONObject p : provinces.values()) if (addr.contains(p.optString("province_name"))) return areaLike(p.optString("province_id"));
		return null;
	}

	// ---- weather (no envelope) ----
	JSONObject weather(String code, boolean current) throws JSONException {
		JSONObject w = weather.get(code);
		if (w == null) return new JSONObject().put("error", "未知的天气代码: " + code);
		JSONObject i = new JSONObject().put("city", w.optString("city")).put("cityid", code);
		Date d = new Date();
		if (current) {
			i.put("temp", w.optString("temp")).put("WD", w.optString("wind", "东南风")).put("WS", "2级").put("SD", w.optString("humidity", "65%"))
				.put("time", new SimpleDateFormat("HH:mm").format(d));
		} else {
			i.put("date_y", new SimpleDateFormat("yyyy年M月d日").format(d)).put("week", new SimpleDateFormat("EEEE", Locale.CHINA).format(d));
			JSONArray days = w.getJSONArray("days");
			for (int k = 1; k <= 6; k++) {
				JSONArray day = days.getJSONArray(Math.min(k - 1, days.length() - 1));
				i.put("temp" + k, day.getString(0) + "℃~" + day.getString(1) + "℃").put("weather" + k, day.getString(3)).put("img" + k, day.getString(2));
			}
			i.put("index_d", w.optString("index_d")).put("index", w.optString("index", "舒适"));
		}
		return new JSONObject().put("weatherinfo", i);
	}
}
