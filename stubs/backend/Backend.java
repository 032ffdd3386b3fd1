/*
 * Replacement backend: a small HTTP server standing in for the app's REST backend,
 * which can't be had here. Own code, written from the calls network.Client makes.
 * Every call is "POST {API}{name}" with a JSON object of the call's arguments; the
 * answer is JSON. Handlers keep their state in memory (see Accounts, Venues, Channels, ...).
 * Run on its own: mvn -q compile exec:java -Dexec.mainClass=backend.Backend
 * Settings: backend.port (8642), backend.dir (stubs/backend: venues.json, media/), and
 * backend.port80=true to answer on port 80 as well, for the fixed vendor host names of the
 * splash screen (point them here with -Djdk.net.hosts.file=stubs/backend/hosts).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {
	/** One backend call: takes the request's arguments, returns what is sent back as JSON. */
	public interface Call {
		Object handle(JSONObject args, HttpExchange exchange) throws Exception;
	}

	/** A raw handler for paths under a prefix (media downloads, the Twitter stand-in and the like). */
	public interface Raw {
		void handle(HttpExchange exchange) throws Exception;
	}

	static final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	static final Map<String, Raw> raws = new ConcurrentHashMap<String, Raw>();
	static HttpServer server, server80;

	public static final int PORT = Integer.getInteger("backend.port", 8642);

	public static void on(String name, Call call) {
		calls.put(name, call);
	}

	public static void onGet(String prefix, Raw raw) {
		raws.put(prefix, raw);
	}

	/**
	 * Starts the server on this machine once; later calls return at once, also from another
	 * Robolectric sandbox of this JVM (its own copy of this class), as the first copy serves them.
	 */
	public static synchronized void start() throws Exception {
		if (server != null || System.getProperty("backend.started") != null)
			return;
		register();
		reset();
		server = listen(PORT);
		if (Boolean.getBoolean("backend.port80"))
			server80 = listen(80);
		System.setProperty("backend.started", "" + PORT);
	}

	static HttpServer listen(int port) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", Backend::serve);
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	/** Each handler class adds its calls here. */
	static void register() {
		Accounts.register();
		Venues.register();
		Media.register();
		Defaults.register();
		Channels.register();
		Conversations.register();
		Inbox.register();
		Notices.register();
		Twitter.register();
	}

	/** Forgets all state and loads the data files again (between tests). */
	public static synchronized void reset() {
		Accounts.reset();
		Venues.reset();
		Media.reset();
		Conversations.reset();
		Channels.reset();
		Inbox.reset();
		Notices.reset();
	}

	static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Call call = "POST".equals(ex.getRequestMethod()) ? calls.get(name) : null;
			if (call != null) {
				String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
				JSONObject args = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
				Object result = call.handle(args, ex);
				if (!(result instanceof JSONObject) && !(result instanceof org.json.JSONArray))
					result = new JSONObject().put("result", result == null ? JSONObject.NULL : result);
				send(ex, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			String longest = null;
			for (String prefix : raws.keySet())
				if (path.startsWith(prefix) && (longest == null || prefix.length() > longest.length()))
					longest = prefix;
			if (longest != null) {
				raws.get(longest).handle(ex);
				return;
			}
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	/** The string argument, or "" when it is missing or JSON null. */
	public static String str(JSONObject args, String key) {
		return args.isNull(key) ? "" : args.optString(key);
	}

	public static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend on http://127.0.0.1:" + PORT + "/");
	}
}
