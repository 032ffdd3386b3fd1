/*
 * Replacement backend, app settings (own code, stands in for the app's server): the app defaults
 * document, the REST-path PUT calls (sendPUTRequest), and the app vendor's splash lookup
 * (GET /customapp/name/{app}, its picture served from the site root).
 */
package backend;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Defaults {
	public static final int TREND_MILES = 25, TREND_HOURS = 48;
	/** The splash picture of each app the vendor lookup knows (a key of the media store). */
	static final String[][] APPS = { { "flywheel", "flywheel-splash.png" } };

	static JSONObject appDefaults() throws Exception {
		return new JSONObject().put("picResX", 640).put("picResY", 480).put("picResXMultiplier", 1.0)
				.put("picResYMultiplier", 1.0).put("messageRefreshIntervalSecs", 30).put("countRefreshIntervalSecs", 60)
				.put("myInboxRefreshIntervalSecs", 60).put("defaultTrendMiles", TREND_MILES)
				.put("defaultTrendHours", TREND_HOURS).put("deleteCacheInterval", "weekly")
				.put("imageCompressionFactor", 0.8);
	}

	static final Pattern USER_PATH = Pattern.compile("/?users/(\\d+)/(?:.*/)?([^/]+)");

	/**
	 * A PUT on "users/{id}/.../{action}" runs the call registered under that action's name
	 * (e.g. "markallpmasread") with {"userId": id}; true if it ran and did not answer false.
	 */
	static boolean put(String relativePath) throws Exception {
		Matcher m = USER_PATH.matcher(relativePath);
		Backend.Call call = m.matches() ? Backend.calls.get(m.group(2)) : null;
		if (call == null || !Accounts.exists(Integer.parseInt(m.group(1))))
			return false;
		return !Boolean.FALSE.equals(call.handle(new JSONObject().put("userId", Integer.parseInt(m.group(1))), null));
	}

	static void register() {
		Backend.on("getAppDefaults", (a, ex) -> appDefaults());
		Backend.on("sendPUTRequest", (a, ex) -> put(Backend.str(a, "relativePath")));
		Backend.onGet("/customapp/name/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/customapp/name/".length());
			for (String[] app : APPS)
				if (app[0].equals(name)) {
					JSONObject media = new JSONObject().put("type", "image").put("keyname", app[1])
							.put("category", "welcome-screen-splash");
					Backend.send(ex, 200, "application/json", new JSONObject().put("mediaList",
							new org.json.JSONArray().put(media)).toString().getBytes("UTF-8"));
					return;
				}
			Backend.send(ex, 404, "application/json", "{}".getBytes("UTF-8"));
		});
		// The vendor's media host names the key right after the host.
		Backend.onGet("/", ex -> Media.serve(ex, ex.getRequestURI().getPath().substring(1)));
	}
}
