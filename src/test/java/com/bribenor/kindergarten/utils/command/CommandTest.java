/*
 * Checks the app's command path against CommandServer, an in-process HTTP server that acts like a
 * Django app. It hands out csrf and session cookies at /newsession/, checks them at /command/, and
 * answers with coded results. Commands run first directly through the executor, using a Context
 * whose resources name the server's URL, and then through WebService. The executor and
 * SessionManager singletons are reset by reflection before and after the test, so their cookies
 * and URL do not reach other tests. The steps depend on order: a request fails with 0301 before
 * login, the login installs the session, and a session the server forgets makes WebService log in
 * again.
 */
package com.bribenor.kindergarten.utils.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand.EntrustLeaveInfo;
import com.bribenor.kindergarten.command.LoginCommand;
import com.bribenor.kindergarten.dao.EntrustLeaveDB;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.PasswordUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Commands against a Django-like command server: session cookies, csrf token, result codes, 0301 re-login. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	/** Issues csrftoken/sessionid at /newsession/, checks them at /command/, answers LOGIN and the leave list. */
	static class CommandServer {
		/**
		 * Every csrftoken issued at /newsession/; a /command/ request whose cookie token is not in
		 * this set is refused with 403.
		 */
		final Set<String> tokens = ConcurrentHashMap.newKeySet();
		/**
		 * An empty user marks a session issued before login; a sessionid missing from the map
		 * counts as unknown.
		 */
		final Map<String, String> userOf = new ConcurrentHashMap<>(); // sessionid -> phone ("" = not logged in)
		/**
		 * Paths and command names in arrival order, written under its own lock from the server's
		 * thread; the test counts /api/newsession/ and LOGIN entries in it.
		 */
		final List<String> seen = new ArrayList<>();
		/**
		 * Compared with the password field exactly as the client sends it.
		 */
		final String storedPassword = "ZTRfQLCvBsu4DXSbLZasPtSgULEvGQQ7BqIzYni7D3G="; // as seed.json keeps 123456
		/**
		 * The session most recently issued, which the test compares with the session cookie the
		 * client keeps after login.
		 */
		String lastSession;
		final HttpServer http;

		CommandServer() throws IOException {
			// Port 0 lets the system choose a free port, which url() reads back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// A single context catches every path; handle dispatches on the path itself.
			http.createContext("/", this::handle);
			http.start();
		}

		String url() {
			// handle accepts only /api/newsession/ and /api/command/, so the base URL ends in
			// /api.
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
		}

		private void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			// The path is recorded before any check, so refused requests are counted as well.
			synchronized (seen) {
				seen.add(path);
			}
			// A new session gets a fresh csrf token and a sessionid that is not yet logged in
			// (user "").
			if (path.equals("/api/newsession/")) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Path=/");
				newSession(ex, "");
				send(ex, 200, "{}");
				return;
			}
			// Cookies are split on ";" plus spaces and the form body on "&"; both have their
			// values URL-decoded.
			Map<String, String> cookies = pairs(ex.getRequestHeaders().getFirst("Cookie"), ";\\s*");
			Map<String, String> form = pairs(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
			String token = cookies.get("csrftoken");
			// This is a double-submit check: the path must be /api/command/, the cookie token must
			// be one issued here, and the form's csrfmiddlewaretoken must equal it. Any failure
			// gets 403.
			if (!path.equals("/api/command/") || token == null || !tokens.contains(token)
					|| !token.equals(form.get("csrfmiddlewaretoken"))) {
				send(ex, 403, "CSRF verification failed");
				return;
			}
			JsonObject cmd = JsonParser.parseString(form.get("json_text")).getAsJsonObject();
			JsonElement p0 = cmd.get("parameter");
			// A parameter that is not a JSON object is read as an empty object.
			JsonObject p = p0.isJsonObject() ? p0.getAsJsonObject() : new JsonObject();
			// String.valueOf turns a missing cookie into "null", which is never a key, so user is
			// null.
			String user = userOf.get(String.valueOf(cookies.get("sessionid")));
			synchronized (seen) {
				seen.add(cmd.get("command").getAsString());
			}
			switch (cmd.get("command").getAsString()) {
			case "LOGIN":
				// A wrong phone or password is reported as result code 0505 with HTTP 200, not as
				// an HTTP error.
				if (!"13800000001".equals(p.get("phone_num").getAsString())
						|| !storedPassword.equals(p.get("password").getAsString())) {
					send(ex, 200, result("0505", null));
					return;
				}
				newSession(ex, "13800000001"); // a login gets a new session key, as Django's login() does
				JsonObject d = new JsonObject();
				d.addProperty("user_type", "P");
				d.addProperty("title", "王妈妈");
				send(ex, 200, result("0000", d));
				return;
			case "GET_ENTRUST_LEAVE_LIST_REQUEST":
				// Both a session the server does not know (null) and one issued before login ("")
				// get 0301.
				if (user == null || user.isEmpty()) {
					send(ex, 200, result("0301", null));
					return;
				}
				JsonArray list = new JsonArray();
				for (int i = 1; i <= 2; i++) {
					JsonObject l = new JsonObject();
					l.addProperty("id", 70 + i);
					l.addProperty("type", i == 1 ? "L" : "E");
					l.addProperty("student", "王小明");
					l.addProperty("content", "leave " + i + " of " + user);
					l.addProperty("version_stamp", 1000L * i);
					// Only entries newer than the requested version_stamp are returned. With 0
					// both come back (1000 and 2000); with 1000 only id 72 (2000) does.
					if (l.get("version_stamp").getAsLong() > p.get("version_stamp").getAsLong()) {
						list.add(l);
					}
				}
				JsonObject data = new JsonObject();
				data.add("entrust_leave_list", list);
				send(ex, 200, result("0000", data));
				return;
			default:
				// HTTP 400 with the command in the body; the test expects the executor to surface
				// this body in its exception message.
				send(ex, 400, "unknown command " + cmd.get("command"));
			}
		}

		private void newSession(HttpExchange ex, String user) {
			// The 32 hex digits of a random UUID serve as the session key.
			lastSession = UUID.randomUUID().toString().replace("-", "");
			userOf.put(lastSession, user);
			ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + lastSession + "; Path=/; HttpOnly");
		}

		private static String result(String code, JsonElement data) {
			JsonObject r = new JsonObject();
			r.addProperty("code", code);
			r.addProperty("reason", "r" + code);
			// A null data is stored by Gson as JSON null, so the reply always has a data field.
			r.add("data", data);
			JsonObject o = new JsonObject();
			o.add("result", r);
			return o.toString();
		}

		private static Map<String, String> pairs(String text, String separator) throws IOException {
			Map<String, String> m = new HashMap<>();
			// A null text yields an empty map. Pieces without '=' or with an empty key are
			// skipped.
			for (String kv : text == null ? new String[0] : text.split(separator)) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
			return m;
		}

		private static void send(HttpExchange ex, int status, String body) throws IOException {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The body length is known before sending, so the response is sent with a fixed
			// length.
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
	}

	private CommandServer server;

	/** The executor and the session are process-wide: start and leave them unset for the other tests. */
	@Before
	@After
	public void forgetExecutorAndSession() {
		// Clearing both static singletons makes the next command build a new executor that reads
		// the URL from its Context and starts without session cookies.
		ReflectionHelpers.setStaticField(HttpClientCommandExcecutorImpl.class, "_instance", null);
		ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for exchanges still open.
		server.http.stop(0);
	}

	/**
	 * The app's Context, whose web_service_url names the test's server: the executor reads the URL
	 * from the Context of its first command, and no setting can change a string resource at runtime.
	 */
	private Context appPointingAt(String url) {
		Context app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				// Only the service URL is swapped; every other string lookup goes to the app's own
				// resources.
				return id == R.string.web_service_url ? url : super.getString(id);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	@Test
	public void sessionTokenResultCodesAndLoginAgainAfter0301() throws Exception {
		server = new CommandServer();
		Context c = appPointingAt(server.url());

		// A version stamp of 0 asks for every entry.
		GetEntrustLeaveListCommand leaves = new GetEntrustLeaveListCommand("13800000001", 0);
		try {
			// Before any login the executor obtains a session that is not logged in, so the list
			// request gets 0301 and throws.
			leaves.execute(c);
			fail("not logged in yet");
		} catch (CommandExecutorException e) {
			assertEquals(CommandExecutorException.MSG_CODE_SESSION_USER_NOT_LOGIN, e.getCode());
		}
		// A failed command leaves SessionManager with no session cookie data.
		assertNull(SessionManager.getInstance().getSessionCookieData());

		LoginCommand wrong = new LoginCommand("13800000001", PasswordUtil.getBase64Md5Password("654321"));
		// A rejected login does not throw; the 0505 code is kept on the command and it reports no
		// success.
		wrong.execute(c);
		assertEquals("0505", wrong.getResultCode());
		assertFalse(wrong.isRunSuccess());

		LoginCommand login = new LoginCommand("13800000001", PasswordUtil.getBase64Md5Password("123456"));
		login.execute(c);
		assertEquals("P", login.getUserType());
		assertEquals("王妈妈", login.getUserTitle());
		// The client now holds the sessionid the login issued, replacing the one from
		// /newsession/.
		assertEquals(server.lastSession, SessionManager.getInstance().getSessionCookieData().getSessionIdCookie().getValue());

		// The same command object is run again, this time on the logged-in session, and both
		// entries come back.
		leaves.execute(c);
		List<EntrustLeaveInfo> list = leaves.getEntrustLeaveList();
		assertEquals("leave 2 of 13800000001", list.get(1).content);
		assertEquals(2000L, list.get(1).versionStamp);
		// Every request so far reused one csrf token and session, so /newsession/ was called only
		// once.
		assertEquals(1, server.seen.stream().filter("/api/newsession/"::equals).count());

		// The rows go to the DAO the app made, as the sync does; a resent list replaces the rows by uid.
		EntrustLeaveDB db = SmartKindApplication.getInstance().getEntrustLeaveDB();
		db.addEntrustLeaveList(list);
		db.addEntrustLeaveList(list);
		List<EntrustLeaveInfo> rows = db.getAllEntrustLeave();
		assertEquals(2, rows.size());
		// The order comes from the DAO's query: uid 72 comes first, and the other row, looked up
		// by its local id, holds the content of entry 71.
		assertEquals(72, rows.get(0).uid);
		assertEquals("leave 1 of 13800000001", db.getEntrustLeaveByID(rows.get(1).id).content);

		try {
			// An unknown command makes the server answer HTTP 400.
			new Command("NO_SUCH_COMMAND", null).execute(c);
			fail("HTTP 400");
		} catch (CommandExecutorException e) {
			assertEquals(CommandExecutorException.MSG_CODE_SERVER_RETURN_ERROR, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("unknown command"));
		}

		// The server forgets the session: WebService gets 0301, logs in again with the stored login and retries.
		SmartKindApplication.getInstance().getSharedPreferences().saveLoginInfo(new LoginData("13800000001",
				PasswordUtil.getBase64Md5Password("123456"), "P", "{}"));
		// Emptying the map makes every sessionid unknown, so the next list request gets 0301.
		server.userOf.clear();
		// With stamp 1000 only the entry stamped 2000 is newer, so one entry is expected.
		GetEntrustLeaveListCommand again = new GetEntrustLeaveListCommand("13800000001", 1000);
		int[] reply = {0};
		Message msg = Message.obtain();
		msg.obj = again;
		// The reply handler keeps the message's what; 0 means no reply has arrived yet.
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				reply[0] = m.what;
			}
		});
		WebService service = Robolectric.buildService(WebService.class).create().get();
		// The message goes through the service's binder, the same way a bound client sends it.
		new Messenger(service.onBind(null)).send(msg);
		AppHost.waitFor(() -> reply[0] != 0);
		assertEquals(WebService.CMD_EXECUTE_SUCCESS, reply[0]);
		assertEquals(1, again.getEntrustLeaveList().size());
		// Three logins in all: the wrong one, the right one, and the re-login WebService made
		// after 0301.
		assertEquals(3, server.seen.stream().filter("LOGIN"::equals).count());
	}
}
