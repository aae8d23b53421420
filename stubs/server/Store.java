package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stand-in server's store and rules: everything lives in memory, seeded from seed.json.
 * Callers hold the store's lock for each call (see ZhiHuiAdminServer).
 */
final class Store {

	// ---- seeded and stored things (field names are the seed file's keys) ----

	static final class School { String id, name, partner, payKey; }
	static final class Klass { String id, name; }
	static final class Child { String id, name, classId; }
	static final class Voip { String voip, voipPw; }
	static final class Fee { String type, title, money, explain; }
	static final class Picture { String color; }

	static final class Account {
		String account, phone, password, type, name, cameraway, photo;
		List<String> children = new ArrayList<String>();
		List<String> classes = new ArrayList<String>();
		Voip voip;
		Fee fee;
		boolean hkOpened;
	}

	static final class Camera {
		String id, kind, classId, name, password, ip, user, amstarttime, amendtime, pmstarttime, pmendtime;
		boolean open;
	}

	/** A dated piece of content: a menu, an advert, a notice or a growth record. */
	static final class Post {
		String id, classId, childId, author, title, text, status;
		Picture picture;
		int daysAgo;
		String at;
		long time;
		List<String> pictures = new ArrayList<String>();
	}

	static final class Homework {
		String id, classId, author, text;
		int daysAgo;
		String at;
		long time;
	}

	static final class Leave {
		String id, childId, parent, type, status, text, dateRange, confirmTime = "";
		int daysAgo;
		String at;
		int[] dateRangeDays;
		long time, versionStamp;
	}

	/** One attendance record: a child's ("0" = the teacher's own) arrival or leaving. */
	static final class Check {
		String childId, classId, account, kind, person, way, sign, picId;
		Picture picture;
		int daysAgo;
		String at;
		long time;
	}

	static final class Order { String orderid, account, subject, money, orderstate, paytype, starttime, endtime; }

	static final class Seed {
		School school;
		List<Klass> classes;
		List<Child> children;
		List<Account> accounts;
		List<Camera> cameras;
		List<Post> menus, adverts, notices, growth;
		List<Homework> homework;
		List<Leave> leaves;
		List<Check> checks;
		List<Order> orders;
	}

	static final class FileItem {
		String id, contentType, owner;
		byte[] bytes;
		boolean attached;
	}

	static final class Session {
		String account, userflag;
		boolean confirmed;
	}

	static final class Sms {
		String code, purpose;
		long sent;
		int tries;
	}

	static final class Permit {
		String purpose;
		long until;
	}

	/** What an action answers: result.code, result.data and, for a login, result.cookies. */
	static final class Reply {
		final String code;
		final JsonObject data = new JsonObject();
		JsonObject cookies;

		Reply(String code) {
			this.code = code;
		}
	}

	static final class Part {
		String filename, contentType;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final long MINUTE = 60 * 1000L;
	private static final ZoneId ZONE = ZoneId.systemDefault();
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter ORDER_NO = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final Pattern DATE_IN_TEXT = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

	private final SecureRandom random = new SecureRandom();
	private final School school;
	private final Map<String, Klass> classes = new LinkedHashMap<String, Klass>();
	private final Map<String, Child> children = new LinkedHashMap<String, Child>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Camera> cameras;
	private final List<Post> menus, adverts, notices, growth;
	private final List<Homework> homework;
	private final List<Leave> leaves;
	private final List<Check> checks;
	private final List<Order> orders;
	private final Map<String, FileItem> files = new HashMap<String, FileItem>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Sms> smsCodes = new HashMap<String, Sms>();
	private final Map<String, Permit> permits = new HashMap<String, Permit>();
	private final Map<String, List<Long>> tokenRequests = new HashMap<String, List<Long>>();
	private int nextId = 5000;

	Store(String seedPath) throws IOException {
		Seed seed;
		try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(seedPath)), StandardCharsets.UTF_8)) {
			seed = new Gson().fromJson(in, Seed.class);
		}
		school = seed.school;
		for (Klass k : seed.classes) classes.put(k.id, k);
		for (Child c : seed.children) children.put(c.id, c);
		for (Account a : seed.accounts) accounts.put(a.account, a);
		cameras = seed.cameras;
		menus = dated(seed.menus);
		adverts = dated(seed.adverts);
		notices = dated(seed.notices);
		growth = dated(seed.growth);
		homework = seed.homework;
		for (Homework h : homework) h.time = when(h.daysAgo, h.at);
		leaves = seed.leaves;
		for (Leave l : leaves) {
			l.time = when(l.daysAgo, l.at);
			l.versionStamp = l.time;
			LocalDate today = LocalDate.now(ZONE);
			LocalDate from = today.plusDays(l.dateRangeDays[0]), to = today.plusDays(l.dateRangeDays[1]);
			l.dateRange = "自" + from + "至" + to + ", 总共请假" + (to.toEpochDay() - from.toEpochDay() + 1) + "天0小时";
		}
		checks = seed.checks;
		for (Check c : checks) {
			c.time = when(c.daysAgo, c.at);
			if (!"0".equals(c.childId)) c.classId = children.get(c.childId).classId;
			if (c.picture != null) c.picId = picture(c.picture);
		}
		orders = seed.orders;
	}

	private List<Post> dated(List<Post> posts) throws IOException {
		for (Post p : posts) {
			p.time = when(p.daysAgo, p.at);
			if (p.picture != null) p.pictures.add(picture(p.picture));
		}
		return posts;
	}

	/** Draws a seeded picture: a plain card in the seed's colour. */
	private String picture(Picture spec) throws IOException {
		BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = Color.decode(spec.color);
		g.setColor(c);
		g.fillRect(0, 0, 320, 200);
		g.setColor(c.brighter());
		g.fillOval(100, 40, 120, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		FileItem f = addFile(out.toByteArray(), "image/png", "png", null);
		f.attached = true;
		return f.id;
	}

	// ---- the actions sent as JSON ----

	Reply call(String action, JsonObject cookies, JsonObject jsonText, String base) {
		JsonObject p = jsonText.has("parameter") && jsonText.get("parameter").isJsonObject()
				? jsonText.getAsJsonObject("parameter") : new JsonObject();
		switch (action) {
			case "user_login": return login(p);
			case "user_loginConfirm": return loginConfirm(p);
			case "User_check": return userCheck(p);
			case "User_request": return userRequest(p);
			case "User_matching": return userMatching(p);
			case "User_register": return userRegister(p);
			default:
		}
		Account me = session(str(cookies, "account"), str(cookies, "userflag"));
		if (me == null) {
			return known(action) ? new Reply("0301") : null;
		}
		switch (action) {
			case "user_exit": return exit(me);
			case "Person_getPhoto": return getPhoto(p, base);
			case "user_Picture": return adverts(base);
			case "user_notice": return noticeList(p, base);
			case "user_PublishNotice": return publishNotice(me, p, jsonText);
			case "user_courses": return courses(me, p, base);
			case "homework_query": return homeworkQuery(me, p);
			case "homework_publish": return homeworkPublish(me, p);
			case "homework_delete": return homeworkDelete(me, p);
			case "user_leave": return leave(me, p);
			case "user_leaveInfo": return leaveInfo(me, p);
			case "user_leaveConfirm": return leaveConfirm(me, p);
			case "RWIC_StudentPic": return studentPic(me, p, base);
			case "check_RecordQuery": return recordQueryDay(me, p);
			case "check_patriarcheck": return dayCheck(me, p);
			case "check_recordquery": return monthCheck(me, p);
			case "check_incheck": return inCheck(me, p);
			case "check_outcheck": return outCheck(me, p);
			case "user_camera": return fskCameras(me);
			case "hvcamera_getAccToken": return hkToken(me);
			case "hvcamera_booregist": return hkRegistered(me);
			case "hvcamera_getHkCameraList": return hkCameras(me, p);
			case "hvcamera_bocamera": return hkLook(me, p);
			case "yun_getcmaera": return limitCameras(me, p);
			case "yun_isCamerastart": return limitLook(me, p);
			case "alipay_getOrderlog": return orderLog(me, p);
			case "alipay_getprepaid": return prepaid(me);
			case "alipay_payment": return payment(me, p);
			case "load_selectfile": return growthRecords(me, p, base);
			default: return null;
		}
	}

	private static boolean known(String action) {
		return action.matches("user_exit|Person_getPhoto|user_Picture|user_notice|user_PublishNotice|user_courses"
				+ "|homework_(query|publish|delete)|user_leave(Info|Confirm)?|RWIC_StudentPic|check_\\w+|user_camera"
				+ "|hvcamera_\\w+|yun_\\w+|alipay_\\w+|load_selectfile");
	}

	// ---- login, sessions, registration ----

	private Reply login(JsonObject p) {
		Account a = byPhone(str(p, "phone_num"));
		if (a == null || a.password.isEmpty()) return new Reply("0302");
		if (!a.password.equals(str(p, "password"))) return new Reply("0505");
		Session s = new Session();
		s.account = a.account;
		s.userflag = token(16);
		sessions.put(a.account, s);
		Reply r = new Reply("0000");
		r.cookies = new JsonObject();
		r.cookies.addProperty("account", s.account);
		r.cookies.addProperty("userflag", s.userflag);
		r.data.addProperty("user_type", a.type);
		r.data.addProperty("cameraway", a.cameraway);
		JsonArray studs = new JsonArray();
		for (String id : a.children) {
			Child c = children.get(id);
			JsonObject o = new JsonObject();
			o.addProperty("grade", classes.get(c.classId).name);
			o.addProperty("gradeId", c.classId);
			o.addProperty("id", c.id);
			o.addProperty("name", c.name);
			studs.add(o);
		}
		r.data.add("stud_list", studs);
		JsonArray taught = new JsonArray();
		for (String id : a.classes) {
			JsonObject o = new JsonObject();
			o.addProperty("grade", classes.get(id).name);
			o.addProperty("gradeId", id);
			taught.add(o);
		}
		r.data.add("class_list", taught);
		JsonArray voips = new JsonArray();
		if (a.voip != null) {
			JsonObject o = new JsonObject();
			o.addProperty("voip", a.voip.voip);
			o.addProperty("voipPw", a.voip.voipPw);
			o.addProperty("name", a.name);
			voips.add(o);
		}
		r.data.add("voip_list", voips);
		return r;
	}

	private Reply loginConfirm(JsonObject p) {
		Account a = byPhone(str(p, "phone_num"));
		Session s = a == null ? null : sessions.get(a.account);
		if (s == null) return new Reply("0301");
		if (!"1".equals(str(p, "state"))) return new Reply("0100");
		s.confirmed = true;
		return new Reply("0000");
	}

	/** The account whose confirmed session these cookies name, or null. */
	Account session(String account, String userflag) {
		Session s = sessions.get(account);
		if (s == null || !s.confirmed || !s.userflag.equals(userflag)) return null;
		return accounts.get(account);
	}

	/** Logging out ends the session; the settings screen's "change password" also goes through here. */
	private Reply exit(Account me) {
		sessions.remove(me.account);
		permit(me.phone, "Y");
		return new Reply("0000");
	}

	private String phoneError(String phone) {
		if (!phone.matches("\\d+")) return "0100";
		if (!phone.matches("1\\d{10}") || byPhone(phone) == null) return "0507";
		return null;
	}

	private Reply userCheck(JsonObject p) {
		String phone = str(p, "phone_num");
		String err = phoneError(phone);
		if (err != null) return new Reply(err);
		return new Reply(byPhone(phone).password.isEmpty() ? "0000" : "0508");
	}

	private Reply userRequest(JsonObject p) {
		String phone = str(p, "phone_num");
		String err = phoneError(phone);
		if (err != null) return new Reply(err);
		String purpose = purpose(p);
		boolean registered = !byPhone(phone).password.isEmpty();
		if (purpose.equals("N") && registered) return new Reply("0508");
		if (purpose.equals("Y") && !registered) return new Reply("0302");
		long now = System.currentTimeMillis();
		Sms last = smsCodes.get(phone);
		if (last != null && now - last.sent < MINUTE) return new Reply("0510");
		Sms sms = new Sms();
		sms.code = String.format("%06d", random.nextInt(1000000));
		sms.purpose = purpose;
		sms.sent = now;
		smsCodes.put(phone, sms);
		System.out.println("[SMS] to " + phone + ": verification code " + sms.code + " (valid 10 minutes)");
		return new Reply("0000");
	}

	private Reply userMatching(JsonObject p) {
		String phone = str(p, "phone_num");
		String err = phoneError(phone);
		if (err != null) return new Reply(err);
		String purpose = purpose(p);
		boolean registered = !byPhone(phone).password.isEmpty();
		if (purpose.equals("N") && registered) return new Reply("0508");
		if (purpose.equals("Y") && !registered) return new Reply("0302");
		Sms sms = smsCodes.get(phone);
		if (sms == null || !sms.purpose.equals(purpose) || System.currentTimeMillis() - sms.sent > 10 * MINUTE) {
			smsCodes.remove(phone);
			return new Reply("0510");
		}
		if (!sms.code.equals(str(p, "verif_code"))) {
			if (++sms.tries >= 5) smsCodes.remove(phone);
			return new Reply("0511");
		}
		smsCodes.remove(phone);
		permit(phone, purpose);
		return new Reply("0000");
	}

	/** Sets the password of a phone that passed an SMS code (or, for a change, just logged out). */
	private Reply userRegister(JsonObject p) {
		String phone = str(p, "phone_num");
		String err = phoneError(phone);
		if (err != null) return new Reply(err);
		String password = str(p, "password");
		if (password.isEmpty()) return new Reply("0100");
		String purpose = purpose(p);
		Account a = byPhone(phone);
		if (purpose.equals("N") && !a.password.isEmpty()) return new Reply("0512");
		if (purpose.equals("Y") && a.password.isEmpty()) return new Reply("0302");
		Permit permit = permits.remove(phone);
		if (permit == null || !permit.purpose.equals(purpose) || permit.until < System.currentTimeMillis()) {
			return new Reply("0510");
		}
		a.password = password;
		sessions.remove(a.account);
		return new Reply("0000");
	}

	private void permit(String phone, String purpose) {
		Permit permit = new Permit();
		permit.purpose = purpose;
		permit.until = System.currentTimeMillis() + 10 * MINUTE;
		permits.put(phone, permit);
	}

	private static String purpose(JsonObject p) {
		return "Y".equals(str(p, "forgot_pw")) ? "Y" : "N";
	}

	// ---- profile pictures, adverts, notices ----

	private Reply getPhoto(JsonObject p, String base) {
		Account a = byPhone(str(p, "phone_num"));
		if (a == null) return new Reply("0302");
		Reply r = new Reply("0000");
		r.data.addProperty("picPath", a.photo == null ? "NULL" : base + "file/" + a.photo);
		return r;
	}

	private Reply adverts(String base) {
		JsonArray list = new JsonArray();
		for (Post ad : newestFirst(adverts)) {
			JsonObject o = new JsonObject();
			o.addProperty("adUrl", base + "page/ad/" + ad.id);
			o.addProperty("picUrl", ad.pictures.isEmpty() ? "" : base + "file/" + ad.pictures.get(0));
			list.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("pic_list", list);
		return r;
	}

	private Reply noticeList(JsonObject p, String base) {
		long stamp = p.has("version_stamp") ? num(p, "version_stamp") : System.currentTimeMillis();
		JsonArray list = new JsonArray();
		for (Post n : newestFirst(notices)) {
			if (n.time > stamp) continue;
			JsonObject o = new JsonObject();
			o.addProperty("status", n.status);
			o.addProperty("timestamp", String.valueOf(n.time));
			o.addProperty("url", base + "page/notice/" + n.id);
			o.addProperty("id", n.id);
			o.addProperty("title", n.title);
			o.addProperty("date", DAY.format(at(n.time)));
			list.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("announce_list", list);
		return r;
	}

	/** The head teacher publishes a notice page made in the editor, with pictures uploaded before. */
	private Reply publishNotice(Account me, JsonObject p, JsonObject jsonText) {
		if (!me.type.equals("S")) return new Reply("0605");
		String title = str(p, "title").trim(), text = str(p, "text").trim();
		if (title.isEmpty() || text.isEmpty()) return new Reply("0621");
		List<String> pics = new ArrayList<String>();
		if (jsonText.has("picId") && jsonText.get("picId").isJsonArray()) {
			for (JsonElement e : jsonText.getAsJsonArray("picId")) {
				FileItem f = files.get(e.getAsString());
				if (f == null || f.attached || !me.account.equals(f.owner)) return new Reply("0609");
				pics.add(f.id);
			}
		}
		Post n = new Post();
		n.id = String.valueOf(nextId++);
		n.title = title;
		n.text = text;
		n.status = "1";
		n.author = me.account;
		n.time = System.currentTimeMillis();
		for (String id : pics) files.get(id).attached = true;
		n.pictures.addAll(pics);
		notices.add(n);
		return new Reply("0000");
	}

	// ---- uploads (multipart) ----

	Reply upload(String action, Map<String, List<Part>> parts, String base) {
		if (action.equals("Person_getPerson")) {
			Account me = session(part(parts, "account"), part(parts, "userflag"));
			if (me == null) return new Reply("0301");
			if (!me.phone.equals(part(parts, "username"))) return new Reply("0302");
			List<Part> pics = parts.get("Personfile");
			if (pics == null || pics.get(0).data.length == 0) return new Reply("0100");
			FileItem f = addFile(pics.get(0), me.account);
			f.attached = true;
			me.photo = f.id;
			Reply r = new Reply("0000");
			r.data.addProperty("picPath", base + "file/" + f.id);
			return r;
		}
		if (action.equals("user_NoticePic")) {
			Session s = sessions.get(part(parts, "picture.account"));
			if (s == null || !s.confirmed) return new Reply("0301");
			Account me = accounts.get(s.account);
			if (!me.type.equals("S")) return new Reply("0605");
			JsonArray list = new JsonArray();
			List<Part> pics = parts.get("picture.upfile");
			if (pics != null) {
				for (Part pic : pics) {
					FileItem f = addFile(pic, me.account);
					JsonObject o = new JsonObject();
					o.addProperty("picId", f.id);
					o.addProperty("picUrl", base + "file/" + f.id);
					list.add(o);
				}
			}
			Reply r = new Reply("0000");
			r.data.add("picList", list);
			return r;
		}
		return null;
	}

	private static String part(Map<String, List<Part>> parts, String name) {
		List<Part> list = parts.get(name);
		return list == null ? "" : list.get(0).text();
	}

	private FileItem addFile(Part part, String owner) {
		String type = part.contentType != null && part.contentType.startsWith("image/") ? part.contentType : "image/jpeg";
		String ext = type.equals("image/png") ? "png" : type.equals("image/gif") ? "gif" : "jpg";
		return addFile(part.data, type, ext, owner);
	}

	private FileItem addFile(byte[] bytes, String type, String ext, String owner) {
		FileItem f = new FileItem();
		f.id = "p" + (nextId++) + "." + ext;
		f.bytes = bytes;
		f.contentType = type;
		f.owner = owner;
		files.put(f.id, f);
		return f;
	}

	FileItem file(String id) {
		return files.get(id);
	}

	// ---- pages served by GET: notices, menus, adverts ----

	String page(String kind, String id, String base) {
		Post post = null;
		List<Post> list = kind.equals("notice") ? notices : kind.equals("menu") ? menus : kind.equals("ad") ? adverts : null;
		if (list != null) {
			for (Post x : list) if (x.id.equals(id)) post = x;
		}
		if (post == null) return null;
		if (post.text.startsWith("<html>")) return post.text; // made by the notice editor
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(post.title))
				.append("</title></head><body><h2 style=\"text-align:center\">").append(esc(post.title)).append("</h2><hr>");
		for (String line : post.text.split("\n")) html.append("<p>").append(esc(line)).append("</p>");
		for (String pic : post.pictures) {
			html.append("<img src=\"").append(base).append("file/").append(pic).append("\" style=\"display:block;width:100%\"/>");
		}
		html.append("<p style=\"color:gray\">").append(esc(school.name)).append(" ").append(DAY.format(at(post.time)))
				.append("</p></body></html>");
		return html.toString();
	}

	// ---- menus (curriculum food) ----

	private Reply courses(Account me, JsonObject p, String base) {
		Set<String> mine = classesOf(me);
		List<Post> list = new ArrayList<Post>();
		for (Post m : newestFirst(menus)) if (mine.contains(m.classId)) list.add(m);
		Reply r;
		if (list.isEmpty()) {
			r = new Reply("0503");
		} else if (p.has("page")) {
			int page = page(p);
			list = slice(list, page, 10);
			r = new Reply(list.isEmpty() ? "0504" : "0000");
		} else {
			r = new Reply("0000");
		}
		JsonArray out = new JsonArray();
		for (Post m : list) {
			JsonObject o = new JsonObject();
			o.addProperty("location", base + "page/menu/" + m.id);
			o.addProperty("grade", classes.get(m.classId).name);
			o.addProperty("timestamp", String.valueOf(m.time));
			o.addProperty("publish_time", DAY.format(at(m.time)));
			out.add(o);
		}
		r.data.add("curriculum_food_list", out);
		return r;
	}

	// ---- homework ----

	private Reply homeworkQuery(Account me, JsonObject p) {
		// the head teacher sends no class: the homework of all the user's classes
		Set<String> wanted = classesOf(me);
		if (!str(p, "grade").trim().isEmpty()) {
			Klass k = classByName(str(p, "grade"));
			if (k == null) return new Reply("0302");
			if (!wanted.contains(k.id)) return new Reply("0605");
			wanted = Collections.singleton(k.id);
		}
		List<Homework> list = new ArrayList<Homework>();
		for (Homework h : homework) if (wanted.contains(h.classId)) list.add(h);
		list.sort(Comparator.comparingLong((Homework h) -> h.time).reversed());
		int page = page(p);
		list = slice(list, page, 10);
		if (list.isEmpty() && page > 1) return new Reply("0613");
		JsonArray out = new JsonArray();
		for (Homework h : list) {
			JsonObject o = new JsonObject();
			o.addProperty("username", accounts.get(h.author).name);
			o.addProperty("time", MIN.format(at(h.time)));
			o.addProperty("text", h.text);
			o.addProperty("id", h.id);
			out.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("homework_list", out);
		return r;
	}

	private Reply homeworkPublish(Account me, JsonObject p) {
		Klass k = classByName(str(p, "grade"));
		if (k == null) return new Reply("0302");
		if (!me.classes.contains(k.id)) return new Reply("0605");
		String text = str(p, "text").trim();
		if (text.length() < 2 || text.length() > 100) return new Reply("0621");
		Homework h = new Homework();
		h.id = String.valueOf(nextId++);
		h.classId = k.id;
		h.author = me.account;
		h.text = text;
		h.time = System.currentTimeMillis();
		homework.add(h);
		return new Reply("0000");
	}

	private Reply homeworkDelete(Account me, JsonObject p) {
		String id = str(p, "homework_id");
		for (Iterator<Homework> it = homework.iterator(); it.hasNext();) {
			Homework h = it.next();
			if (h.id.equals(id)) {
				if (!h.author.equals(me.account) && !me.type.equals("S")) return new Reply("0605");
				it.remove();
				return new Reply("0000");
			}
		}
		return new Reply("0302");
	}

	// ---- leave and entrust requests ----

	private Reply leave(Account me, JsonObject p) {
		Child c = children.get(str(p, "student_id"));
		if (c == null) return new Reply("0302");
		if (!me.children.contains(c.id)) return new Reply("0605");
		String type = str(p, "type");
		if (!type.equals("L") && !type.equals("E")) return new Reply("0100");
		String text = str(p, "content").trim();
		if (text.isEmpty()) return new Reply("0621");
		Leave l = new Leave();
		l.id = String.valueOf(nextId++);
		l.childId = c.id;
		l.parent = me.account;
		l.type = type;
		l.status = "S";
		l.text = text;
		l.dateRange = str(p, "date_range");
		l.time = System.currentTimeMillis();
		l.versionStamp = l.time;
		leaves.add(l);
		return new Reply("0000");
	}

	private Reply leaveInfo(Account me, JsonObject p) {
		String sid = str(p, "student_id");
		List<Leave> list = new ArrayList<Leave>();
		if (sid.equals("0")) {
			if (me.classes.isEmpty()) return new Reply("0605");
			for (Leave l : leaves) if (me.classes.contains(children.get(l.childId).classId)) list.add(l);
		} else {
			if (!children.containsKey(sid)) return new Reply("0302");
			if (!me.children.contains(sid)) return new Reply("0605");
			for (Leave l : leaves) if (l.childId.equals(sid)) list.add(l);
		}
		list.sort(Comparator.comparingLong((Leave l) -> l.time).reversed());
		int page = page(p);
		list = slice(list, page, 10);
		if (list.isEmpty() && page > 1) return new Reply("0606");
		JsonArray out = new JsonArray();
		for (Leave l : list) {
			Child c = children.get(l.childId);
			JsonObject o = new JsonObject();
			o.addProperty("id", l.id);
			o.addProperty("date_range", l.dateRange);
			o.addProperty("confirm_time", l.confirmTime);
			o.addProperty("request_time", MIN.format(at(l.time)));
			o.addProperty("grade", classes.get(c.classId).name);
			o.addProperty("student", c.name);
			o.addProperty("status", l.status);
			o.addProperty("type", l.type);
			o.addProperty("text", l.text);
			o.addProperty("version_stamp", String.valueOf(l.versionStamp));
			out.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("entrust_leave_list", out);
		return r;
	}

	private Reply leaveConfirm(Account me, JsonObject p) {
		String id = str(p, "id");
		for (Leave l : leaves) {
			if (!l.id.equals(id)) continue;
			if (!me.classes.contains(children.get(l.childId).classId)) return new Reply("0605");
			if (l.status.equals("C")) return new Reply("0610");
			l.status = "C";
			l.versionStamp = System.currentTimeMillis();
			l.confirmTime = MIN.format(at(l.versionStamp));
			return new Reply("0000");
		}
		return new Reply("0302");
	}

	/** The days a leave (not an entrust) covers, read from its date range text. */
	private boolean onLeave(String childId, LocalDate day) {
		for (Leave l : leaves) {
			if (!l.childId.equals(childId) || !l.type.equals("L")) continue;
			Matcher m = DATE_IN_TEXT.matcher(l.dateRange);
			List<LocalDate> dates = new ArrayList<LocalDate>();
			while (m.find() && dates.size() < 2) {
				dates.add(LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
			}
			if (dates.isEmpty()) continue;
			LocalDate from = dates.get(0), to = dates.get(dates.size() - 1);
			if (!day.isBefore(from) && !day.isAfter(to)) return true;
		}
		return false;
	}

	// ---- attendance ----

	private Reply studentPic(Account me, JsonObject p, String base) {
		String sid = str(p, "StuId");
		List<Check> list = new ArrayList<Check>();
		if (sid.isEmpty() || sid.equals("0")) {
			if (!me.type.equals("S")) return new Reply("0302");
			for (Check c : checks) if (!c.childId.equals("0")) list.add(c);
		} else {
			Child child = children.get(sid);
			if (child == null || !(me.children.contains(sid) || me.classes.contains(child.classId))) return new Reply("0302");
			for (Check c : checks) if (c.childId.equals(sid)) list.add(c);
		}
		if (list.isEmpty()) return new Reply("0998");
		list.sort(Comparator.comparingLong((Check c) -> c.time).reversed());
		list = slice(list, page(p), 5);
		if (list.isEmpty()) return new Reply("0704");
		JsonArray out = new JsonArray();
		for (Check c : list) {
			JsonObject o = new JsonObject();
			o.addProperty("stuid", c.childId);
			o.addProperty("time", SEC.format(at(c.time)));
			o.addProperty("person", c.person);
			o.addProperty("picUrl", c.picId == null ? "" : base + "file/" + c.picId);
			o.addProperty("sign", c.sign == null ? "" : c.sign);
			out.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("Pic_list", out);
		return r;
	}

	/** One day of the teacher's classes: who was on leave, who was checked in the morning and the afternoon. */
	private Reply recordQueryDay(Account me, JsonObject p) {
		LocalDate day = date(str(p, "time"));
		if (day == null || me.classes.isEmpty()) return new Reply("0303");
		JsonObject leave = new JsonObject(), am = new JsonObject(), pm = new JsonObject();
		boolean any = false;
		for (String classId : me.classes) {
			Set<String> onLeave = new LinkedHashSet<String>(), morning = new LinkedHashSet<String>(), afternoon = new LinkedHashSet<String>();
			for (Child c : children.values()) {
				if (!c.classId.equals(classId)) continue;
				if (onLeave(c.id, day)) onLeave.add(c.name);
				for (Check k : checksOn(c.id, day)) {
					if (k.kind.equals("in")) (at(k.time).getHour() < 12 ? morning : afternoon).add(c.name);
				}
			}
			String name = classes.get(classId).name;
			leave.add(name, names(onLeave));
			am.add(name, names(morning));
			pm.add(name, names(afternoon));
			any |= !onLeave.isEmpty() || !morning.isEmpty() || !afternoon.isEmpty();
		}
		if (!any) return new Reply("0303");
		Reply r = new Reply("0000");
		r.data.add("leave", leave);
		r.data.add("AMcheck", am);
		r.data.add("PMcheck", pm);
		return r;
	}

	/** A child's arrival and leaving on a day, or (stuid "0") a class's counts for the day. */
	private Reply dayCheck(Account me, JsonObject p) {
		LocalDate day = date(str(p, "inttime"));
		if (day == null) return new Reply("0302");
		String sid = str(p, "stuid");
		Reply r = new Reply("0000");
		if (sid.equals("0")) {
			Klass k = classByName(str(p, "grade"));
			if (k == null) return new Reply("0302");
			if (!me.classes.contains(k.id)) return new Reply("0605");
			int in = 0;
			JsonArray leaveNames = new JsonArray(), absentNames = new JsonArray();
			for (Child c : children.values()) {
				if (!c.classId.equals(k.id)) continue;
				if (arrived(c.id, day)) {
					in++;
				} else if (onLeave(c.id, day)) {
					JsonObject o = new JsonObject();
					o.addProperty("student", c.name);
					leaveNames.add(o);
				} else {
					JsonObject o = new JsonObject();
					o.addProperty("cname", c.name);
					absentNames.add(o);
				}
			}
			JsonObject type = new JsonObject();
			type.addProperty("chuqin", String.valueOf(in));
			type.addProperty("qinjia", String.valueOf(leaveNames.size()));
			type.addProperty("queqin", String.valueOf(absentNames.size()));
			type.add("qinjiaren", leaveNames);
			type.add("queqinren", absentNames);
			r.data.add("type", type);
			return r;
		}
		if (!canSee(me, sid)) return new Reply("0302");
		Check in = null, out = null;
		for (Check c : checksOn(sid, day)) {
			if (c.kind.equals("in") && (in == null || c.time < in.time)) in = c;
			if (c.kind.equals("out") && (out == null || c.time > out.time)) out = c;
		}
		JsonArray type = new JsonArray();
		if (in != null) {
			JsonObject o = new JsonObject();
			o.addProperty("way", in.way);
			o.addProperty("inttime", SEC.format(at(in.time)));
			if (out != null) o.addProperty("outtime", SEC.format(at(out.time)));
			type.add(o);
		}
		r.data.add("type", type);
		return r;
	}

	/** A child's school days (Monday to Friday, up to today) in a range: present, on leave, absent. */
	private Reply monthCheck(Account me, JsonObject p) {
		LocalDate from = date(str(p, "inttime")), to = date(str(p, "outtime"));
		if (from == null || to == null) return new Reply("0302");
		String sid = str(p, "stuid");
		if (!canSee(me, sid)) return new Reply("0302");
		LocalDate today = LocalDate.now(ZONE);
		int present = 0, leave = 0, absent = 0;
		for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(today); d = d.plusDays(1)) {
			if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
			if (arrived(sid, d)) present++;
			else if (onLeave(sid, d)) leave++;
			else absent++;
		}
		JsonObject type = new JsonObject();
		type.addProperty("chuqin", String.valueOf(present));
		type.addProperty("qinjia", String.valueOf(leave));
		type.addProperty("queqin", String.valueOf(absent));
		Reply r = new Reply("0000");
		r.data.add("type", type);
		return r;
	}

	/** Checks a child in for today (stuid "0": the teacher's own start of class). */
	private Reply inCheck(Account me, JsonObject p) {
		String sid = str(p, "stuid");
		LocalDate today = LocalDate.now(ZONE);
		Check c = new Check();
		if (sid.equals("0")) {
			Klass k = classByName(str(p, "grade"));
			if (k == null) return new Reply("0302");
			if (!me.classes.contains(k.id)) return new Reply("0605");
			for (Check x : checksOn("0", today)) {
				if (x.kind.equals("in") && x.classId.equals(k.id) && me.account.equals(x.account)) return new Reply("0706");
			}
			c.classId = k.id;
		} else {
			Child child = children.get(sid);
			if (child == null) return new Reply("0302");
			if (!canSee(me, sid)) return new Reply("0605");
			if (arrived(sid, today)) return new Reply("0202");
			c.classId = child.classId;
		}
		c.childId = sid;
		c.account = me.account;
		c.kind = "in";
		c.person = me.name;
		c.way = str(p, "way");
		c.sign = "0";
		c.time = System.currentTimeMillis();
		checks.add(c);
		return new Reply("0000");
	}

	/** The teacher's end of day: the teacher leaves, and so does every child still checked in. */
	private Reply outCheck(Account me, JsonObject p) {
		if (!str(p, "stuid").equals("0")) return new Reply("0302");
		if (me.classes.isEmpty()) return new Reply("0605");
		LocalDate today = LocalDate.now(ZONE);
		for (Check x : checksOn("0", today)) {
			if (x.kind.equals("out") && me.account.equals(x.account)) return new Reply("0706");
		}
		long now = System.currentTimeMillis();
		List<Check> added = new ArrayList<Check>();
		for (String classId : me.classes) {
			added.add(check("0", classId, me, now));
			for (Child child : children.values()) {
				if (!child.classId.equals(classId) || !arrived(child.id, today)) continue;
				boolean left = false;
				for (Check x : checksOn(child.id, today)) left |= x.kind.equals("out");
				if (!left) added.add(check(child.id, classId, me, now));
			}
		}
		checks.addAll(added);
		return new Reply("0000");
	}

	private static Check check(String childId, String classId, Account me, long time) {
		Check c = new Check();
		c.childId = childId;
		c.classId = classId;
		c.account = me.account;
		c.kind = "out";
		c.person = me.name;
		c.way = "";
		c.sign = "1";
		c.time = time;
		return c;
	}

	private List<Check> checksOn(String childId, LocalDate day) {
		List<Check> list = new ArrayList<Check>();
		for (Check c : checks) if (c.childId.equals(childId) && at(c.time).toLocalDate().equals(day)) list.add(c);
		return list;
	}

	private boolean arrived(String childId, LocalDate day) {
		for (Check c : checksOn(childId, day)) if (c.kind.equals("in")) return true;
		return false;
	}

	/** A parent sees their own children; a teacher the children of the classes taught. */
	private boolean canSee(Account me, String childId) {
		Child c = children.get(childId);
		return c != null && (me.children.contains(childId) || me.classes.contains(c.classId));
	}

	// ---- cameras ----

	private List<Camera> camerasOf(Account me, String kind) {
		Set<String> mine = classesOf(me);
		List<Camera> list = new ArrayList<Camera>();
		for (Camera c : cameras) if (c.kind.equals(kind) && mine.contains(c.classId)) list.add(c);
		return list;
	}

	private Camera camera(Account me, String kind, String id) {
		for (Camera c : camerasOf(me, kind)) if (c.id.equals(id)) return c;
		return null;
	}

	/** The fsk cameras: only for a user with no fees due. */
	private Reply fskCameras(Account me) {
		JsonArray out = new JsonArray();
		Reply r;
		if (due(me).signum() > 0) {
			r = new Reply("0514");
		} else {
			List<Camera> list = camerasOf(me, "fsk");
			r = new Reply(list.isEmpty() ? "0503" : "0000");
			for (Camera c : list) {
				JsonObject o = new JsonObject();
				o.addProperty("designation", c.name);
				o.addProperty("cameraPassword", c.password);
				o.addProperty("cameraId", c.id);
				out.add(o);
			}
		}
		r.data.add("camera_list", out);
		return r;
	}

	private Reply hkToken(Account me) {
		long now = System.currentTimeMillis();
		List<Long> times = tokenRequests.get(me.account);
		if (times == null) tokenRequests.put(me.account, times = new ArrayList<Long>());
		times.removeIf(t -> now - t > 5 * MINUTE);
		if (times.size() >= 10) return new Reply("0879");
		times.add(now);
		if (camerasOf(me, "hk").isEmpty()) return new Reply("0850");
		if (!me.hkOpened) return new Reply("0855");
		Reply r = new Reply("0000");
		r.data.addProperty("token", token(32));
		return r;
	}

	private Reply hkRegistered(Account me) {
		if (me.hkOpened) return new Reply("0981");
		me.hkOpened = true;
		return new Reply("0000");
	}

	private Reply hkCameras(Account me, JsonObject p) {
		if (!me.hkOpened) return new Reply("0855");
		List<Camera> list = camerasOf(me, "hk");
		if (list.isEmpty()) return new Reply("0850");
		boolean anyOpen = false;
		for (Camera c : list) anyOpen |= c.open;
		if (!anyOpen) return new Reply("0983");
		list = slice(list, page(p), 10);
		if (list.isEmpty()) return new Reply("0999");
		JsonArray out = new JsonArray();
		for (Camera c : list) {
			JsonObject o = new JsonObject();
			o.addProperty("derstion", c.name);
			o.addProperty("cameraid", c.id);
			o.addProperty("state", c.open ? 1 : 0);
			out.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("type", out);
		return r;
	}

	private Reply hkLook(Account me, JsonObject p) {
		Camera c = camera(me, "hk", str(p, "cameraid"));
		if (c == null) return new Reply("0302");
		return new Reply(c.open ? "0000" : "0991");
	}

	private Reply limitCameras(Account me, JsonObject p) {
		List<Camera> list = camerasOf(me, "limit");
		boolean anyOpen = false;
		for (Camera c : list) anyOpen |= c.open;
		if (!anyOpen) return new Reply("0991");
		list = slice(list, page(p), 10);
		if (list.isEmpty()) return new Reply("0996");
		JsonArray out = new JsonArray();
		for (Camera c : list) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", c.id);
			o.addProperty("name", c.name);
			o.addProperty("ip", c.ip);
			o.addProperty("user", c.user);
			o.addProperty("amstarttime", c.amstarttime);
			o.addProperty("amendtime", c.amendtime);
			o.addProperty("pmstarttime", c.pmstarttime);
			o.addProperty("pmendtime", c.pmendtime);
			o.addProperty("stateto", c.open ? "1" : "0");
			out.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("type", out);
		return r;
	}

	/** A time-limited camera may be watched only inside its morning or afternoon window. */
	private Reply limitLook(Account me, JsonObject p) {
		Camera c = camera(me, "limit", str(p, "ID"));
		if (c == null) return new Reply("0302");
		if (!c.open) return new Reply("0995");
		int now = LocalTime.now(ZONE).getHour() * 60 + LocalTime.now(ZONE).getMinute();
		if (inside(now, c.amstarttime, c.amendtime) || inside(now, c.pmstarttime, c.pmendtime)) return new Reply("0000");
		return new Reply(now >= minutes(c.pmendtime) ? "0994" : "0993");
	}

	private static boolean inside(int now, String from, String to) {
		return now >= minutes(from) && now < minutes(to);
	}

	private static int minutes(String hhmm) {
		String[] hm = hhmm.split(":");
		return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
	}

	// ---- fees and orders ----

	/** What the user still owes: the term's fee less the paid orders for it. */
	BigDecimal due(Account me) {
		if (me.fee == null) return BigDecimal.ZERO;
		BigDecimal due = new BigDecimal(me.fee.money);
		for (Order o : orders) {
			if (o.account.equals(me.account) && o.orderstate.equals("1") && o.subject.equals(me.fee.title)) {
				due = due.subtract(new BigDecimal(o.money));
			}
		}
		return due.max(BigDecimal.ZERO);
	}

	private Reply orderLog(Account me, JsonObject p) {
		List<Order> list = new ArrayList<Order>();
		for (Order o : orders) if (o.account.equals(me.account)) list.add(o);
		list.sort(Comparator.comparing((Order o) -> o.starttime).reversed());
		JsonArray finish = new JsonArray(), unfinished = new JsonArray();
		for (Order o : slice(list, page(p), 10)) {
			JsonObject j = new JsonObject();
			j.addProperty("orderid", o.orderid);
			j.addProperty("subject", o.subject);
			j.addProperty("money", o.money);
			j.addProperty("orderstate", o.orderstate);
			j.addProperty("paytype", o.paytype);
			j.addProperty("starttime", o.starttime);
			j.addProperty("endtime", o.endtime);
			j.addProperty("partner", school.partner);
			(o.orderstate.equals("1") ? finish : unfinished).add(j);
		}
		JsonObject lists = new JsonObject();
		lists.add("finish", finish);
		lists.add("unfinished", unfinished);
		Reply r = new Reply("0000");
		r.data.add("list", lists);
		return r;
	}

	private Reply prepaid(Account me) {
		BigDecimal due = due(me);
		if (due.signum() <= 0) return new Reply("0303");
		Reply r = new Reply("0000");
		r.data.addProperty("type", me.fee.type);
		r.data.addProperty("title", me.fee.title);
		r.data.addProperty("money", due.setScale(2).toPlainString());
		r.data.addProperty("explain", me.fee.explain);
		return r;
	}

	/** Opens an unpaid order for the amount due and answers the order string for the payment app. */
	private Reply payment(Account me, JsonObject p) {
		BigDecimal due = due(me);
		if (due.signum() <= 0) return new Reply("0303");
		BigDecimal money;
		try {
			money = new BigDecimal(str(p, "money").trim());
		} catch (NumberFormatException e) {
			return new Reply("0100");
		}
		if (money.compareTo(due) != 0) return new Reply("0100");
		Order o = new Order();
		LocalDateTime now = LocalDateTime.now(ZONE);
		o.orderid = ORDER_NO.format(now) + (nextId++);
		o.account = me.account;
		o.subject = me.fee.title;
		o.money = due.setScale(2).toPlainString();
		o.orderstate = "0";
		o.paytype = "1";
		o.starttime = SEC.format(now);
		o.endtime = "";
		orders.add(o);
		String order = "partner=" + school.partner + "&out_trade_no=" + o.orderid + "&subject=" + o.subject
				+ "&total_fee=" + o.money;
		Reply r = new Reply("0000");
		r.data.addProperty("SignURL", order + "&sign=" + sign(order + school.payKey));
		return r;
	}

	private static String sign(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- growth records ----

	private Reply growthRecords(Account me, JsonObject p, String base) {
		List<Post> list = new ArrayList<Post>();
		for (Post g : newestFirst(growth)) if (canSee(me, g.childId)) list.add(g);
		int page = page(p);
		list = slice(list, page, 10);
		if (list.isEmpty() && page > 1) return new Reply("0704");
		JsonArray out = new JsonArray();
		for (Post g : list) {
			Child c = children.get(g.childId);
			JsonObject o = new JsonObject();
			o.addProperty("id", g.id);
			o.addProperty("student", c.name);
			o.addProperty("grade", classes.get(c.classId).name);
			o.addProperty("username", accounts.get(g.author).name);
			o.addProperty("text", g.text);
			o.addProperty("picUrl", g.pictures.isEmpty() ? "" : base + "file/" + g.pictures.get(0));
			o.addProperty("time", MIN.format(at(g.time)));
			out.add(o);
		}
		Reply r = new Reply("0000");
		r.data.add("file_list", out);
		return r;
	}

	// ---- helpers ----

	private Account byPhone(String phone) {
		for (Account a : accounts.values()) if (a.phone.equals(phone)) return a;
		return null;
	}

	private Klass classByName(String name) {
		for (Klass k : classes.values()) if (k.name.equals(name.trim())) return k;
		return null;
	}

	/** The classes a user belongs to: the children's and the ones taught. */
	private Set<String> classesOf(Account me) {
		Set<String> set = new LinkedHashSet<String>(me.classes);
		for (String id : me.children) set.add(children.get(id).classId);
		return set;
	}

	private static List<Post> newestFirst(List<Post> posts) {
		List<Post> list = new ArrayList<Post>(posts);
		list.sort(Comparator.comparingLong((Post x) -> x.time).reversed());
		return list;
	}

	private static <T> List<T> slice(List<T> list, int page, int size) {
		int from = (page - 1) * size;
		if (from >= list.size()) return Collections.emptyList();
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
	}

	private static int page(JsonObject p) {
		try {
			return Math.max(1, Integer.parseInt(str(p, "page").trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private static JsonArray names(Set<String> names) {
		JsonArray a = new JsonArray();
		for (String n : names) a.add(n);
		return a;
	}

	static String str(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
		JsonElement e = o.get(key);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static long num(JsonObject o, String key) {
		try {
			return Long.parseLong(str(o, key).trim());
		} catch (NumberFormatException e) {
			return System.currentTimeMillis();
		}
	}

	private static LocalDate date(String text) {
		try {
			return LocalDate.parse(text.trim(), DAY);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static LocalDateTime at(long time) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZONE);
	}

	private static long when(int daysAgo, String hhmm) {
		LocalDateTime t = LocalDate.now(ZONE).minusDays(daysAgo).atTime(LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm));
		return t.atZone(ZONE).toInstant().toEpochMilli();
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
