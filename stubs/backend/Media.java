/*
 * Replacement backend, media (own code, stands in for the app's media store): uploads kept by key in
 * memory (plus the pictures shipped in media/ beside this file), served back with GET /media/{key};
 * pictures of users and channels by id; media attached to messages.
 */
package backend;

import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Media {
	static final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();
	/** message id -> its media as a MediaListBean */
	static final Map<Integer, JSONObject> messages = new ConcurrentHashMap<Integer, JSONObject>();
	/** channel id -> key of its picture */
	static final Map<Integer, String> channels = new ConcurrentHashMap<Integer, String>();

	public static boolean has(String key) {
		return key != null && store.containsKey(key);
	}

	/** The media attached to a message (MediaListBean: keyname, audiokey, lengthSecs), or null. */
	public static JSONObject ofMessage(int messageId) {
		return messages.get(messageId);
	}

	/** Records the picture of a channel (served at /api/media/channel/download?id=). */
	public static boolean setChannel(int channelId, String key) {
		if (!has(key))
			return false;
		channels.put(channelId, key);
		return true;
	}

	public static synchronized void reset() {
		store.clear();
		messages.clear();
		channels.clear();
		File[] files = new File(System.getProperty("backend.dir", "stubs/backend"), "media").listFiles();
		try {
			for (File f : files == null ? new File[0] : files)
				store.put(f.getName(), Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String upload(JSONObject a) throws Exception {
		String path = Backend.str(a, "filePath"), key = Backend.str(a, "key");
		if (Backend.str(a, "data").isEmpty())
			return null;
		if (key.isEmpty()) {
			String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.')) : "";
			String prefix = Backend.str(a, "keyPrefix").replaceAll("[^A-Za-z0-9_-]", "");
			key = (prefix.isEmpty() ? "" : prefix + "-") + UUID.randomUUID().toString().replace("-", "") + ext.toLowerCase();
		}
		store.put(key, Base64.getDecoder().decode(a.getString("data")));
		return key;
	}

	static synchronized boolean attach(int messageId, String field, String value, String type) throws Exception {
		JSONObject media = messages.computeIfAbsent(messageId, k -> new JSONObject());
		media.put(field, value);
		if (!media.has("type"))
			media.put("type", type);
		return true;
	}

	static void serve(com.sun.net.httpserver.HttpExchange ex, String key) throws Exception {
		byte[] data = key == null ? null : store.get(key);
		if (data == null)
			Backend.send(ex, 404, "text/plain", "no such media".getBytes("UTF-8"));
		else {
			String type = URLConnection.guessContentTypeFromName(key);
			Backend.send(ex, 200, type == null ? "application/octet-stream" : type, data);
		}
	}

	static String query(com.sun.net.httpserver.HttpExchange ex, String name) {
		String q = ex.getRequestURI().getQuery();
		if (q != null)
			for (String part : q.split("&"))
				if (part.startsWith(name + "="))
					return part.substring(name.length() + 1);
		return null;
	}

	static void register() {
		Backend.on("UploadMedia", (a, ex) -> upload(a));
		Backend.on("UploadMediaAudio", (a, ex) -> upload(a));
		// No Facebook here: the photo is kept like any upload and its key stands for the post.
		Backend.on("UploadFb", (a, ex) -> upload(a));
		// A picture and a recording of the same message go into one MediaListBean.
		Backend.on("UpdateMessageMedia", (a, ex) -> has(Backend.str(a, "key"))
				&& attach(a.getInt("messageId"), "keyname", a.getString("key"), "image"));
		Backend.on("UpdateMessageMediaAudio", (a, ex) -> has(Backend.str(a, "key"))
				&& attach(a.getInt("messageId"), "audiokey", a.getString("key"), "audio")
				&& attach(a.getInt("messageId"), "lengthSecs", "" + a.optInt("durationSecs"), "audio"));
		Backend.on("updateUserMedia", (a, ex) -> {
			Accounts.User u = Accounts.user(a.optInt("userId"));
			if (u == null || !has(Backend.str(a, "key")))
				return false;
			if (Backend.str(a, "fileType").toLowerCase().contains("cover"))
				u.coverKey = a.getString("key");
			else
				u.imageKey = a.getString("key");
			return true;
		});
		Backend.on("retriveMediaUserProfile", (a, ex) -> {
			Accounts.User u = Accounts.user(a.optInt("targetUserId"));
			return u == null || u.imageKey.isEmpty() ? null : u.imageKey;
		});
		Backend.onGet("/media/", ex -> serve(ex, ex.getRequestURI().getPath().substring("/media/".length())));
		Backend.onGet("/api/media/channel/download", ex -> {
			String id = query(ex, "id");
			serve(ex, id == null ? null : channels.get(Integer.parseInt(id)));
		});
		Backend.onGet("/api/media/user/download", ex -> {
			String id = query(ex, "id");
			Accounts.User u = id == null ? null : Accounts.user(Integer.parseInt(id));
			serve(ex, u == null ? null : u.imageKey);
		});
	}
}
