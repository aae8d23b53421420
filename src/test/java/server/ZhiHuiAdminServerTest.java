/*
 * Starts ZhiHuiAdminServer on a free port before each test and stops it after, then posts JSON to
 * /ZhiHuiAdmin/<action> in the form the app uses: an optional cookies object plus
 * json_text.parameter. Replies are judged by result.code and, in places, by their data. The login
 * helper confirms each login with user_loginConfirm and returns the cookies from the login reply.
 * The SMS test reads the verification code from the server's standard output.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server through its HTTP interface, on the seeded data (run from /work/main). */
public class ZhiHuiAdminServerTest {

	private ZhiHuiAdminServer server;

	@Before
	public void start() throws Exception {
		// Port 0 leaves the choice of a free port to the server, and post reads it back through
		// port().
		server = ZhiHuiAdminServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		assertEquals("0505", code(post("user_login", null, param("phone_num", "13800000001", "password", pw("654321")))));
		JsonObject ok = post("user_login", null, param("phone_num", "13800000001", "password", pw("123456")));
		assertEquals("0000", code(ok));
		assertEquals("P", ok.getAsJsonObject("result").getAsJsonObject("data").get("user_type").getAsString());
	}

	@Test
	public void callsNeedTheConfirmedSession() throws Exception {
		JsonObject cookies = login("13800000002");
		JsonObject forged = new JsonObject();
		forged.addProperty("account", cookies.get("account").getAsString());
		// The account is right but the userflag is forged, and that alone is enough for a 0301.
		forged.addProperty("userflag", "0123456789abcdef");
		assertEquals("0301", code(post("user_Picture", forged, new JsonObject())));
		assertEquals("0000", code(post("user_Picture", cookies, new JsonObject())));
		// After user_exit the same cookies are refused with 0301.
		assertEquals("0000", code(post("user_exit", cookies, param("phone_num", "13800000002"))));
		assertEquals("0301", code(post("user_Picture", cookies, new JsonObject())));
	}

	@Test
	public void anSmsCodeWorksOnce() throws Exception {
		// Standard output is captured only around the request and restored in finally, so a
		// failing request does not leave it redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			assertEquals("0000", code(post("User_request", null, param("phone_num", "13800000005", "forgot_pw", "N"))));
		} finally {
			System.setOut(out);
		}
		// The code is taken from the server's printed line for this phone number: six digits.
		Matcher m = Pattern.compile("13800000005: verification code (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());
		JsonObject match = param("phone_num", "13800000005", "verif_code", m.group(1), "forgot_pw", "N");
		assertEquals("0000", code(post("User_matching", null, match)));
		// Using the same code a second time gives 0510.
		assertEquals("0510", code(post("User_matching", null, match)));
	}

	@Test
	public void homeworkPagingEndsWithNoMore() throws Exception {
		JsonObject cookies = login("13800000002");
		JsonObject first = post("homework_query", cookies, param("phone_num", "13800000002", "grade", "小一班", "page", "1"));
		assertEquals("0000", code(first));
		assertEquals(2, first.getAsJsonObject("result").getAsJsonObject("data").getAsJsonArray("homework_list").size());
		// Page 1 holds both homework entries, so page 2 answers 0613.
		assertEquals("0613", code(post("homework_query", cookies, param("phone_num", "13800000002", "grade", "小一班", "page", "2"))));
	}

	private JsonObject login(String phone) throws Exception {
		JsonObject reply = post("user_login", null, param("phone_num", phone, "password", pw("123456")));
		assertEquals("0000", code(reply));
		// The login is confirmed with state 1 before its cookies are returned; the session test
		// shows that confirmed cookies are accepted.
		assertEquals("0000", code(post("user_loginConfirm", null, param("phone_num", phone, "state", "1"))));
		JsonObject cookies = reply.getAsJsonObject("result").getAsJsonObject("cookies");
		assertNotNull(cookies);
		return cookies;
	}

	/** Base64 of the hex MD5, as the app sends a password. */
	private static String pw(String plain) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
		// BigInteger(1, …) reads the digest as positive, and %032x keeps leading zeros, so the hex
		// string is always 32 characters.
		String hex = String.format("%032x", new BigInteger(1, md5));
		return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject param(String... keyValues) {
		JsonObject o = new JsonObject();
		// Takes key/value pairs in order; an odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
		return o;
	}

	private static String code(JsonObject reply) {
		return reply.getAsJsonObject("result").get("code").getAsString();
	}

	private JsonObject post(String action, JsonObject cookies, JsonObject parameter) throws Exception {
		JsonObject body = new JsonObject();
		// Cookies are left out for calls made before login.
		if (cookies != null) body.add("cookies", cookies);
		JsonObject text = new JsonObject();
		text.add("parameter", parameter);
		body.add("json_text", text);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/ZhiHuiAdmin/" + action).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Results, including errors, come back as HTTP 200 with a code, so any other status fails
		// here before parsing.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}
