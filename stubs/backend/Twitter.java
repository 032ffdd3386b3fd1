/*
 * Stand-in for the Twitter service (own code), which can't be reached here: the OAuth 1.0a sign-in
 * (request_token, the sign-in page, access_token), statuses/update and statuses/user_timeline,
 * as twitter4j 3.0.6 calls them, under /twitter/ on the replacement backend. twitter4j is pointed
 * here by its own configuration, src/test/resources/twitter4j.properties. State in memory: the
 * request tokens issued (with their callback and verifier), the access tokens and the statuses
 * posted. Tokens are checked, signatures are not.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Twitter {
	/** A posted status: who posted it, when, and its text. */
	static class Status {
		long id, userId;
		String screenName, text;
		Date at;
	}

	/** request token -> {secret, callback, verifier} */
	static final Map<String, String[]> requests = new ConcurrentHashMap<String, String[]>();
	/** access token -> {secret, screen name} */
	static final Map<String, String[]> accesses = new ConcurrentHashMap<String, String[]>();
	static final List<Status> statuses = new ArrayList<Status>();
	static int users;

	static void register() {
		Backend.onGet("/twitter/oauth/request_token", ex -> {
			Map<String, String> p = params(ex);
			String token = UUID.randomUUID().toString();
			requests.put(token, new String[] { UUID.randomUUID().toString(), p.get("oauth_callback"), null });
			form(ex, "oauth_token=" + token + "&oauth_token_secret=" + requests.get(token)[0] + "&oauth_callback_confirmed=true");
		});
		// The sign-in page: its link, which the user follows to allow the app, goes back to the
		// callback with a verifier for this request token.
		Backend.Raw page = ex -> {
			String token = params(ex).get("oauth_token");
			String[] request = token == null ? null : requests.get(token);
			if (request == null) {
				Backend.send(ex, 401, "text/plain", "Invalid request token".getBytes(StandardCharsets.UTF_8));
				return;
			}
			request[2] = UUID.randomUUID().toString();
			String back = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + request[2];
			Backend.send(ex, 200, "text/html", ("<html><body><p>Allow the app to use your account?</p><a href=\"" + back
					+ "\">Authorize app</a></body></html>").getBytes(StandardCharsets.UTF_8));
		};
		Backend.onGet("/twitter/oauth/authorize", page);
		Backend.onGet("/twitter/oauth/authenticate", page);
		Backend.onGet("/twitter/oauth/access_token", ex -> {
			Map<String, String> p = params(ex);
			String[] request = requests.get(String.valueOf(p.get("oauth_token")));
			if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
				error(ex, 401, 89, "Invalid or expired token");
				return;
			}
			requests.remove(p.get("oauth_token"));
			String token, name;
			synchronized (Twitter.class) {
				users++;
				token = users + "-" + UUID.randomUUID();
				name = "tweeter" + users;
			}
			accesses.put(token, new String[] { UUID.randomUUID().toString(), name });
			form(ex, "oauth_token=" + token + "&oauth_token_secret=" + accesses.get(token)[0] + "&user_id="
					+ token.split("-")[0] + "&screen_name=" + name);
		});
		Backend.onGet("/twitter/1.1/statuses/update.json", ex -> {
			Map<String, String> p = params(ex);
			String token = String.valueOf(p.get("oauth_token"));
			String[] access = accesses.get(token);
			String text = p.get("status");
			if (access == null) {
				error(ex, 401, 89, "Invalid or expired token");
				return;
			}
			if (text == null || text.isEmpty()) {
				error(ex, 403, 170, "Missing required parameter: status.");
				return;
			}
			Status s = new Status();
			s.userId = Long.parseLong(token.split("-")[0]);
			s.screenName = access[1];
			s.text = text;
			s.at = new Date();
			synchronized (Twitter.class) {
				statuses.add(s);
				s.id = statuses.size();
			}
			Backend.send(ex, 200, "application/json", json(s).toString().getBytes(StandardCharsets.UTF_8));
		});
		// The signed-in user's own statuses, newest first.
		Backend.onGet("/twitter/1.1/statuses/user_timeline.json", ex -> {
			String token = String.valueOf(params(ex).get("oauth_token"));
			if (!accesses.containsKey(token)) {
				error(ex, 401, 89, "Invalid or expired token");
				return;
			}
			JSONArray list = new JSONArray();
			synchronized (Twitter.class) {
				for (int i = statuses.size() - 1; i >= 0; i--)
					if (statuses.get(i).userId == Long.parseLong(token.split("-")[0]))
						list.put(json(statuses.get(i)));
			}
			Backend.send(ex, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
		});
	}

	/** A status as the Twitter API gives it. */
	static JSONObject json(Status s) throws Exception {
		String at = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(s.at);
		JSONObject user = new JSONObject().put("id", s.userId).put("id_str", "" + s.userId).put("name", s.screenName)
				.put("screen_name", s.screenName).put("created_at", at);
		return new JSONObject().put("id", s.id).put("id_str", "" + s.id).put("text", s.text).put("created_at", at)
				.put("user", user);
	}

	/** The form fields of the body and query, with the OAuth fields of the Authorization header. */
	static Map<String, String> params(HttpExchange ex) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(Backend.read(ex.getRequestBody()), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find())
				p.put(m.group(1), decode(m.group(2)));
		}
		return p;
	}

	static String decode(String s) throws Exception {
		return URLDecoder.decode(s, "UTF-8");
	}

	static void form(HttpExchange ex, String body) throws Exception {
		Backend.send(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange ex, int status, int code, String message) throws Exception {
		JSONObject e = new JSONObject().put("errors",
				new org.json.JSONArray().put(new JSONObject().put("message", message).put("code", code)));
		Backend.send(ex, status, "application/json", e.toString().getBytes(StandardCharsets.UTF_8));
	}
}
