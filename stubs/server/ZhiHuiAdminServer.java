/*
 * A stand-in for the app's own "ZhiHuiAdmin" server, which can't be had here. It speaks the protocol
 * the screens use (JSON over HTTP POST to /ZhiHuiAdmin/<action>, multipart for pictures) and keeps
 * its data in memory, seeded from stubs/server/seed.json. SMS codes are written to this log (stdout),
 * as no SMS gateway exists.
 *
 * Start (from /work/main): java -cp <classes>:<gson> server.ZhiHuiAdminServer [port [seed file]]
 * (port 8081 and stubs/server/seed.json by default; it listens on 127.0.0.1).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a loopback HTTP server whose single context hands every request under /ZhiHuiAdmin/ to
 * handle, which runs on a cached thread pool. GET requests are served from stored pictures or
 * rendered pages. POST requests must name one action segment. A multipart body goes to
 * Store.upload, and any other body is parsed as JSON whose "cookies" and "json_text" objects go to
 * Store.call. Every Store access is synchronized on the store, so concurrent requests see its data
 * one at a time. A reply is wrapped as {"result":{"code","data","cookies"}}. An unknown action or
 * route gives a 404, a thrown exception gives a 500 where headers are not yet sent, and the
 * exchange is closed in every case.
 */
public final class ZhiHuiAdminServer {

	static final String DEFAULT_SEED = "stubs/server/seed.json";
	private static final String ROOT = "/ZhiHuiAdmin/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;

	private ZhiHuiAdminServer(int port, String seedPath) throws IOException {
		System.setProperty("java.awt.headless", "true");
		store = new Store(seedPath);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext(ROOT, exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					send(exchange, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
				} catch (IOException alreadyAnswered) {
					// the answer had begun; the exchange is closed below
				}
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		ZhiHuiAdminServer server = new ZhiHuiAdminServer(port, args.length > 1 ? args[1] : DEFAULT_SEED);
		System.out.println("ZhiHuiAdmin stand-in serving http://127.0.0.1:" + server.port() + ROOT);
	}

	/** Starts a server on the port (0: any free port) with the default seed; stop() ends it. */
	public static ZhiHuiAdminServer start(int port) throws IOException {
		return new ZhiHuiAdminServer(port, DEFAULT_SEED);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String rest = ex.getRequestURI().getPath().substring(ROOT.length());
		if (ex.getRequestMethod().equals("GET")) {
			serveStored(ex, rest);
			return;
		}
		if (!ex.getRequestMethod().equals("POST") || rest.isEmpty() || rest.contains("/")) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String base = base(ex);
		byte[] body = ex.getRequestBody().readAllBytes();
		String boundary = boundary(ex.getRequestHeaders());
		Store.Reply reply;
		synchronized (store) {
			if (boundary != null) {
				reply = store.upload(rest, Multipart.parse(body, boundary), base);
			} else {
				JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				reply = store.call(rest, object(request, "cookies"), object(request, "json_text"), base);
			}
		}
		if (reply == null) {
			System.out.println(rest + ": no such action");
			send(ex, 404, "text/plain; charset=utf-8", ("no such action: " + rest).getBytes(StandardCharsets.UTF_8));
			return;
		}
		System.out.println(rest + " -> " + reply.code);
		JsonObject result = new JsonObject();
		result.addProperty("code", reply.code);
		result.add("data", reply.data);
		if (reply.cookies != null) result.add("cookies", reply.cookies);
		JsonObject answer = new JsonObject();
		answer.add("result", result);
		send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** GET file/<id> (a stored picture) or page/<notice|menu|ad>/<id> (a page). */
	private void serveStored(HttpExchange ex, String rest) throws IOException {
		String[] path = rest.split("/");
		synchronized (store) {
			if (path.length == 2 && path[0].equals("file")) {
				Store.FileItem f = store.file(path[1]);
				if (f != null) {
					send(ex, 200, f.contentType, f.bytes);
					return;
				}
			} else if (path.length == 3 && path[0].equals("page")) {
				String html = store.page(path[1], path[2], base(ex));
				if (html != null) {
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The address the client used to reach this server, for the links in the answers. */
	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null ? "127.0.0.1:" + port() : host) + ROOT;
	}

	private static JsonObject object(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

	/** The multipart boundary, if the request is multipart/form-data. */
	private static String boundary(Headers headers) {
		String type = headers.getFirst("Content-Type");
		return type != null && type.toLowerCase().startsWith("multipart/form-data") ? Multipart.param(type, "boundary") : null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A small multipart/form-data parser: parts by name, in the order sent. */
	static final class Multipart {

		static Map<String, List<Store.Part>> parse(byte[] body, String boundary) {
			Map<String, List<Store.Part>> parts = new LinkedHashMap<String, List<Store.Part>>();
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delimiter, 0);
			while (pos >= 0) {
				pos += delimiter.length;
				if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
				pos += 2; // CRLF after the delimiter
				int headersEnd = indexOf(body, crlf2, pos);
				if (headersEnd < 0) break;
				String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
				int start = headersEnd + crlf2.length;
				int next = indexOf(body, delimiter, start);
				if (next < 0) break;
				int end = next - 2; // the CRLF before the next delimiter
				Store.Part part = new Store.Part();
				String name = null;
				for (String line : headers.split("\r\n")) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-disposition:")) {
						name = param(line, "name");
					} else if (lower.startsWith("content-type:")) {
						part.contentType = line.substring("content-type:".length()).trim();
					}
				}
				part.data = new byte[Math.max(0, end - start)];
				System.arraycopy(body, start, part.data, 0, part.data.length);
				if (name != null) {
					List<Store.Part> list = parts.get(name);
					if (list == null) parts.put(name, list = new ArrayList<Store.Part>());
					list.add(part);
				}
				pos = next;
			}
			return parts;
		}

		private static String param(String header, String key) {
			for (String piece : header.split(";")) {
				piece = piece.trim();
				if (piece.startsWith(key + "=")) {
					String v = piece.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) continue outer;
				}
				return i;
			}
			return -1;
		}
	}
}
