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
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stand-in server's store and rules: everything lives in memory, seeded from seed.json.
 * Callers hold the store's lock for each call (see ZhiHuiAdminServer).
 */
final class Store {

	// ---- seeded and stored things (field names are the seed file's keys) ----

	static final class School { String name, partner, payKey; }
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

	/** What has a moment: seeded as "daysAgo" days before today "at" a time of day (HH:mm). */
	static class Dated {
		int daysAgo;
		String at;
		long time;
	}

	/** A piece of content: a menu, an advert, a notice, a growth record or a homework. */
	static final class Post extends Dated {
		String id, classId, childId, author, title, text, status;
		Picture picture;
		List<String> pictures = new ArrayList<String>();
	}

	static final class Leave extends Dated {
		String id, childId, type, status, text, dateRange, confirmTime = "";
		int[] dateRangeDays;
		long versionStamp;
	}

	/** One attendance record: a child's ("0" = the teacher's own) arrival or leaving. */
	static final class Check extends Dated {
		String childId, classId, account, kind, person, way, sign, picId;
		Picture picture;
	}

	static final class Order { String orderid, account, subject, money, orderstate, paytype, starttime, endtime; }

	static final class Seed {
		School school;
		List<Klass> classes;
		List<Child> children;
		List<Account> accounts;
		List<Camera> cameras;
		List<Post> menus, adverts, notices, growth, homework;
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
		final JsonObject data;
		JsonObject cookies;

		Reply(String code) {
			this(code, new JsonObject());
		}

		Reply(String code, JsonObject data) {
			this.code = code;
			this.data = data;
		}
	}

	static final class Part {
		String contentType;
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
	private final List<Post> menus, adverts, notices, growth, homework;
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
		menus = pictured(seed.menus);
		adverts = pictured(seed.adverts);
		notices = pictured(seed.notices);
		growth = pictured(seed.growth);
		homework = dated(seed.homework);
		leaves = dated(seed.leaves);
		for (Leave l : leaves) {
			l.versionStamp = l.time;
			LocalDate today = LocalDate.now(ZONE);
			LocalDate from = today.plusDays(l.dateRangeDays[0]), to = today.plusDays(l.dateRangeDays[1]);
			l.dateRange = "自" + from + "至" + to + ", 总共请假" + (to.toEpochDay() - from.toEpochDay() + 1) + "天0小时";
		}
		checks = dated(seed.checks);
		for (Check c : checks) c.picId = picture(c.picture);
		orders = seed.orders;
	}

	private static <T extends Dated> List<T> dated(List<T> list) {
		LocalDate today = LocalDate.now(ZONE);
		for (T x : list) x.time = today.minusDays(x.daysAgo).atTime(LocalTime.parse(x.at)).atZone(ZONE).toInstant().toEpochMilli();
		return list;
	}

	private List<Post> pictured(List<Post> posts) throws IOException {
		for (Post p : dated(posts)) if (p.picture != null) p.pictures.add(picture(p.picture));
		return posts;
	}

	/** Draws a seeded picture: a plain card in the seed's colour. */
	private String picture(Picture spec) throws IOException {
		BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(spec.color));
		g.fillRect(0, 0, 320, 200);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		FileItem f = addFile(out.toByteArray(), "image/png", null);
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
		if (me == null) return new Reply("0301");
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
		JsonArray studs = new JsonArray(), taught = new JsonArray(), voips = new JsonArray();
		for (String id : a.children) {
			Child c = children.get(id);
			studs.add(obj("grade", classes.get(c.classId).name, "gradeId", c.classId, "id", c.id, "name", c.name));
		}
		for (String id : a.classes) taught.add(obj("grade", classes.get(id).name, "gradeId", id));
		voips.add(obj("voip", a.voip.voip, "voipPw", a.voip.voipPw, "name", a.name));
		r.data.add("stud_list", studs);
		r.data.add("class_list", taught);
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

	/** Null if the phone may take a step for the purpose: "N" unregistered (else the code given), "Y" registered. */
	private String stepError(String phone, String purpose, String registeredCode) {
		String err = phoneError(phone);
		if (err != null) return err;
		boolean registered = !byPhone(phone).password.isEmpty();
		if (purpose.equals("N") && registered) return registeredCode;
		if (purpose.equals("Y") && !registered) return "0302";
		return null;
	}

	private Reply userRequest(JsonObject p) {
		String phone = str(p, "phone_num"), purpose = purpose(p);
		String err = stepError(phone, purpose, "0508");
		if (err != null) return new Reply(err);
		long now = System.currentTimeMillis();
		Sms last = smsCodes.get(phone);
		if (last != null && now - last.sent < MINUTE) return new Reply("0510");
		Sms sms = new Sms();
		sms.code = String.format("%06d", random.nextInt(1000000));
		sms.purpose = purpose;
		sms.sent = now;
		smsCodes.put(phone, sms);
		// The code is only printed to the server console in this stub, where a real server would
		// send it to the phone by SMS, so read it from the console while testing.
		System.out.println("[SMS] to " + phone + ": verification code " + sms.code + " (valid 10 minutes)");
		return new Reply("0000");
	}

	private Reply userMatching(JsonObject p) {
		String phone = str(p, "phone_num"), purpose = purpose(p);
		String err = stepError(phone, purpose, "0508");
		if (err != null) return new Reply(err);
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
		String phone = str(p, "phone_num"), purpose = purpose(p), password = str(p, "password");
		String err = stepError(phone, purpose, "0512");
		if (err != null) return new Reply(err);
		if (password.isEmpty()) return new Reply("0100");
		Permit permit = permits.remove(phone);
		if (permit == null || !permit.purpose.equals(purpose) || permit.until < System.currentTimeMillis()) {
			return new Reply("0510");
		}
		Account a = byPhone(phone);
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
		return new Reply("0000", obj("picPath", a.photo == null ? "NULL" : base + "file/" + a.photo));
	}

	private Reply adverts(String base) {
		JsonArray list = new JsonArray();
		for (Post ad : newestFirst(adverts, ad -> true)) {
			list.add(obj("adUrl", base + "page/ad/" + ad.id, "picUrl", firstPicture(ad, base)));
		}
		return ok("pic_list", list);
	}

	private Reply noticeList(JsonObject p, String base) {
		long stamp = num(p, "version_stamp");
		JsonArray list = new JsonArray();
		for (Post n : newestFirst(notices, n -> n.time <= stamp)) {
			list.add(obj("status", n.status, "timestamp", String.valueOf(n.time), "url", base + "page/notice/" + n.id,
					"id", n.id, "title", n.title, "date", DAY.format(at(n.time))));
		}
		return ok("announce_list", list);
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
			FileItem f = addFile(pics.get(0).data, pics.get(0).contentType, me.account);
			f.attached = true;
			me.photo = f.id;
			return new Reply("0000", obj("picPath", base + "file/" + f.id));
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
					FileItem f = addFile(pic.data, pic.contentType, me.account);
					list.add(obj("picId", f.id, "picUrl", base + "file/" + f.id));
				}
			}
			return ok("picList", list);
		}
		return null;
	}

	private static String part(Map<String, List<Part>> parts, String name) {
		List<Part> list = parts.get(name);
		return list == null ? "" : list.get(0).text();
	}

	private FileItem addFile(byte[] bytes, String type, String owner) {
		FileItem f = new FileItem();
		f.id = "p" + (nextId++);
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
		List<Post> list = newestFirst(menus, m -> mine.contains(m.classId));
		if (list.isEmpty()) return new Reply("0503");
		if (p.has("page")) list = slice(list, page(p), 10); // only the head teacher's screen sends a page
		if (list.isEmpty()) return new Reply("0504");
		JsonArray out = new JsonArray();
		for (Post m : list) {
			out.add(obj("location", base + "page/menu/" + m.id, "grade", classes.get(m.classId).name,
					"timestamp", String.valueOf(m.time), "publish_time", DAY.format(at(m.time))));
		}
		return ok("curriculum_food_list", out);
	}

	// ---- homework ----

	private Reply homeworkQuery(Account me, JsonObject p) {
		// the head teacher sends no class: the homework of all the user's classes
		Set<String> wanted = classesOf(me);
		if (!str(p, "grade").trim().isEmpty()) {
			Klass k = classByName(str(p, "grade"));
			if (k == null) return new Reply("0302");
			if (!wanted.contains(k.id)) return new Reply("0605");
			wanted.retainAll(Collections.singleton(k.id));
		}
		int page = page(p);
		List<Post> list = slice(newestFirst(homework, h -> wanted.contains(h.classId)), page, 10);
		if (list.isEmpty() && page > 1) return new Reply("0613");
		JsonArray out = new JsonArray();
		for (Post h : list) {
			out.add(obj("username", accounts.get(h.author).name, "time", MIN.format(at(h.time)), "text", h.text, "id", h.id));
		}
		return ok("homework_list", out);
	}

	private Reply homeworkPublish(Account me, JsonObject p) {
		Klass k = classByName(str(p, "grade"));
		if (k == null) return new Reply("0302");
		if (!me.classes.contains(k.id)) return new Reply("0605");
		String text = str(p, "text").trim();
		if (text.length() < 2 || text.length() > 100) return new Reply("0621");
		Post h = new Post();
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
		for (Iterator<Post> it = homework.iterator(); it.hasNext();) {
			Post h = it.next();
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
		List<Leave> list;
		if (sid.equals("0")) {
			if (me.classes.isEmpty()) return new Reply("0605");
			list = newestFirst(leaves, l -> me.classes.contains(children.get(l.childId).classId));
		} else {
			if (!children.containsKey(sid)) return new Reply("0302");
			if (!me.children.contains(sid)) return new Reply("0605");
			list = newestFirst(leaves, l -> l.childId.equals(sid));
		}
		int page = page(p);
		list = slice(list, page, 10);
		if (list.isEmpty() && page > 1) return new Reply("0606");
		JsonArray out = new JsonArray();
		for (Leave l : list) {
			Child c = children.get(l.childId);
			out.add(obj("id", l.id, "date_range", l.dateRange, "confirm_time", l.confirmTime, "request_time", MIN.format(at(l.time)),
					"grade", classes.get(c.classId).name, "student", c.name, "status", l.status, "type", l.type, "text", l.text,
					"version_stamp", String.valueOf(l.versionStamp)));
		}
		return ok("entrust_leave_list", out);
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
		List<Check> list;
		if (sid.isEmpty()) { // the head teacher's screen: every child's
			if (!me.type.equals("S")) return new Reply("0302");
			list = newestFirst(checks, c -> !c.childId.equals("0"));
		} else {
			if (!canSee(me, sid)) return new Reply("0302");
			list = newestFirst(checks, c -> c.childId.equals(sid));
		}
		if (list.isEmpty()) return new Reply("0998");
		list = slice(list, page(p), 5);
		if (list.isEmpty()) return new Reply("0704");
		JsonArray out = new JsonArray();
		for (Check c : list) {
			out.add(obj("stuid", c.childId, "time", SEC.format(at(c.time)), "person", c.person,
					"picUrl", c.picId == null ? "" : base + "file/" + c.picId, "sign", c.sign == null ? "" : c.sign));
		}
		return ok("Pic_list", out);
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
		Reply r = ok("leave", leave);
		r.data.add("AMcheck", am);
		r.data.add("PMcheck", pm);
		return r;
	}

	/** A child's arrival and leaving on a day, or (stuid "0") a class's counts for the day. */
	private Reply dayCheck(Account me, JsonObject p) {
		LocalDate day = date(str(p, "inttime"));
		if (day == null) return new Reply("0302");
		String sid = str(p, "stuid");
		if (sid.equals("0")) {
			Klass k = classByName(str(p, "grade"));
			if (k == null) return new Reply("0302");
			if (!me.classes.contains(k.id)) return new Reply("0605");
			int in = 0;
			JsonArray leaveNames = new JsonArray(), absentNames = new JsonArray();
			for (Child c : children.values()) {
				if (!c.classId.equals(k.id)) continue;
				if (checked(c.id, day, "in")) {
					in++;
				} else if (onLeave(c.id, day)) {
					leaveNames.add(obj("student", c.name));
				} else {
					absentNames.add(obj("cname", c.name));
				}
			}
			JsonObject type = counts(in, leaveNames.size(), absentNames.size());
			type.add("qinjiaren", leaveNames);
			type.add("queqinren", absentNames);
			return ok("type", type);
		}
		if (!canSee(me, sid)) return new Reply("0302");
		Check in = null, out = null;
		for (Check c : checksOn(sid, day)) {
			if (c.kind.equals("in") && (in == null || c.time < in.time)) in = c;
			if (c.kind.equals("out") && (out == null || c.time > out.time)) out = c;
		}
		JsonArray type = new JsonArray();
		if (in != null) {
			JsonObject o = obj("way", in.way, "inttime", SEC.format(at(in.time)));
			if (out != null) o.addProperty("outtime", SEC.format(at(out.time)));
			type.add(o);
		}
		return ok("type", type);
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
			if (checked(sid, d, "in")) present++;
			else if (onLeave(sid, d)) leave++;
			else absent++;
		}
		return ok("type", counts(present, leave, absent));
	}

	/** Checks a child in for today (stuid "0": the teacher's own start of class). */
	private Reply inCheck(Account me, JsonObject p) {
		String sid = str(p, "stuid");
		LocalDate today = LocalDate.now(ZONE);
		String classId = null;
		if (sid.equals("0")) {
			Klass k = classByName(str(p, "grade"));
			if (k == null) return new Reply("0302");
			if (!me.classes.contains(k.id)) return new Reply("0605");
			for (Check x : checksOn("0", today)) {
				if (x.kind.equals("in") && x.classId.equals(k.id) && me.account.equals(x.account)) return new Reply("0706");
			}
			classId = k.id;
		} else {
			if (!children.containsKey(sid)) return new Reply("0302");
			if (!canSee(me, sid)) return new Reply("0605");
			if (checked(sid, today, "in")) return new Reply("0202");
		}
		checks.add(check(sid, classId, me, "in", str(p, "way"), System.currentTimeMillis()));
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
			added.add(check("0", classId, me, "out", "", now));
			for (Child child : children.values()) {
				if (child.classId.equals(classId) && checked(child.id, today, "in") && !checked(child.id, today, "out")) {
					added.add(check(child.id, classId, me, "out", "", now));
				}
			}
		}
		checks.addAll(added);
		return new Reply("0000");
	}

	/** A check the user makes: an arrival ("in", sign "0") or a leaving ("out", sign "1"). */
	private static Check check(String childId, String classId, Account me, String kind, String way, long time) {
		Check c = new Check();
		c.childId = childId;
		c.classId = classId;
		c.account = me.account;
		c.kind = kind;
		c.person = me.name;
		c.way = way;
		c.sign = kind.equals("in") ? "0" : "1";
		c.time = time;
		return c;
	}

	private List<Check> checksOn(String childId, LocalDate day) {
		List<Check> list = new ArrayList<Check>();
		for (Check c : checks) if (c.childId.equals(childId) && at(c.time).toLocalDate().equals(day)) list.add(c);
		return list;
	}

	private boolean checked(String childId, LocalDate day, String kind) {
		for (Check c : checksOn(childId, day)) if (c.kind.equals(kind)) return true;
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
		if (due(me).signum() > 0) return new Reply("0514");
		List<Camera> list = camerasOf(me, "fsk");
		if (list.isEmpty()) return new Reply("0503");
		JsonArray out = new JsonArray();
		for (Camera c : list) out.add(obj("designation", c.name, "cameraPassword", c.password, "cameraId", c.id));
		return ok("camera_list", out);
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
		return new Reply("0000", obj("token", token(32)));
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
		if (list.stream().noneMatch(c -> c.open)) return new Reply("0983");
		list = slice(list, page(p), 10);
		if (list.isEmpty()) return new Reply("0999");
		JsonArray out = new JsonArray();
		for (Camera c : list) {
			JsonObject o = obj("derstion", c.name, "cameraid", c.id);
			o.addProperty("state", c.open ? 1 : 0);
			out.add(o);
		}
		return ok("type", out);
	}

	private Reply hkLook(Account me, JsonObject p) {
		Camera c = camera(me, "hk", str(p, "cameraid"));
		if (c == null) return new Reply("0302");
		return new Reply(c.open ? "0000" : "0991");
	}

	private Reply limitCameras(Account me, JsonObject p) {
		List<Camera> list = camerasOf(me, "limit");
		if (list.stream().noneMatch(c -> c.open)) return new Reply("0991");
		list = slice(list, page(p), 10);
		if (list.isEmpty()) return new Reply("0996");
		JsonArray out = new JsonArray();
		for (Camera c : list) {
			out.add(obj("ID", c.id, "name", c.name, "ip", c.ip, "user", c.user, "amstarttime", c.amstarttime,
					"amendtime", c.amendtime, "pmstarttime", c.pmstarttime, "pmendtime", c.pmendtime, "stateto", c.open ? "1" : "0"));
		}
		return ok("type", out);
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
			(o.orderstate.equals("1") ? finish : unfinished).add(obj("orderid", o.orderid, "subject", o.subject, "money", o.money,
					"orderstate", o.orderstate, "paytype", o.paytype, "starttime", o.starttime, "endtime", o.endtime,
					"partner", school.partner));
		}
		JsonObject lists = new JsonObject();
		lists.add("finish", finish);
		lists.add("unfinished", unfinished);
		return ok("list", lists);
	}

	private Reply prepaid(Account me) {
		BigDecimal due = due(me);
		if (due.signum() <= 0) return new Reply("0303");
		return new Reply("0000", obj("type", me.fee.type, "title", me.fee.title, "money", due.setScale(2).toPlainString(),
				"explain", me.fee.explain));
	}

	/** Opens an unpaid order for the amount due and answers the order string for the payment app. */
	private Reply payment(Account me, JsonObject p) {
		BigDecimal due = due(me);
		if (due.signum() <= 0) return new Reply("0303");
		if (!str(p, "money").equals(due.setScale(2).toPlainString())) return new Reply("0100"); // the amount prepaid showed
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
		return new Reply("0000", obj("SignURL", order + "&sign=" + sign(order + school.payKey)));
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
		int page = page(p);
		List<Post> list = slice(newestFirst(growth, g -> canSee(me, g.childId)), page, 10);
		if (list.isEmpty() && page > 1) return new Reply("0704");
		JsonArray out = new JsonArray();
		for (Post g : list) {
			out.add(obj("student", children.get(g.childId).name, "username", accounts.get(g.author).name, "text", g.text,
					"picUrl", firstPicture(g, base), "time", MIN.format(at(g.time))));
		}
		return ok("file_list", out);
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

	/** The ones that pass the test, newest first. */
	private static <T extends Dated> List<T> newestFirst(List<T> all, Predicate<T> which) {
		List<T> list = new ArrayList<T>();
		for (T x : all) if (which.test(x)) list.add(x);
		list.sort(Comparator.comparingLong((T x) -> x.time).reversed());
		return list;
	}

	private static String firstPicture(Post post, String base) {
		return post.pictures.isEmpty() ? "" : base + "file/" + post.pictures.get(0);
	}

	/** A "0000" answer with its list (or object) under the key the screen reads. */
	private static Reply ok(String key, JsonElement value) {
		JsonObject data = new JsonObject();
		data.add(key, value);
		return new Reply("0000", data);
	}

	private static JsonObject obj(String... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static JsonObject counts(int present, int leave, int absent) {
		return obj("chuqin", String.valueOf(present), "qinjia", String.valueOf(leave), "queqin", String.valueOf(absent));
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
		if (!o.has(key) || o.get(key).isJsonNull()) return "";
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
