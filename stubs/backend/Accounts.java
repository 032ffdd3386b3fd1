/*
 * Replacement backend, accounts (own code, stands in for the app's server): users, guest (auto)
 * accounts, sessions (auth tokens), passwords, profiles, notification settings, followed users
 * and feedback, all in memory.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {
	public static class User {
		public int id;
		public String nickname, email, password, alias = "", description = "";
		public String imageKey = "", coverKey = "";
		public boolean auto, superUser, notfApp = true, notfEmail = true;
		/** Posts and likes received; the conversation side adds to them through activity(). */
		public int yakks, likes;
		public final Set<Integer> followees = new LinkedHashSet<Integer>();
	}

	static final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	/** auth token -> user id */
	static final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	static int nextId;

	public static synchronized void reset() {
		users.clear();
		sessions.clear();
		feedback.clear();
		nextId = 1;
	}

	public static boolean exists(int userId) {
		return users.containsKey(userId);
	}

	public static String nickname(int userId) {
		User u = users.get(userId);
		return u == null ? null : u.nickname;
	}

	public static User user(int userId) {
		return users.get(userId);
	}

	/** The user signed in with this token (a "#..." suffix is ignored), or 0. */
	public static int userOfToken(String token) {
		if (token == null)
			return 0;
		Integer id = sessions.get(token.split("#")[0]);
		return id == null ? 0 : id;
	}

	/** Counts a user's posts and likes received (shown as yakk and like counts). */
	public static synchronized void activity(int userId, int posts, int likes) {
		User u = users.get(userId);
		if (u != null) {
			u.yakks += posts;
			u.likes += likes;
		}
	}

	static synchronized User byNickname(String nickname) {
		for (User u : users.values())
			if (u.nickname.equalsIgnoreCase(nickname.trim()))
				return u;
		return null;
	}

	static synchronized User byEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	/** Makes a user (a venue owner from the data file, or a new account). */
	static synchronized User add(String nickname, String email, String password, boolean auto) {
		User u = new User();
		u.id = nextId++;
		u.nickname = nickname;
		u.email = email;
		u.password = password;
		u.auto = auto;
		users.put(u.id, u);
		return u;
	}

	/** The owner of the data file's venues with this nickname, made once. */
	static synchronized int owner(String nickname) {
		User u = byNickname(nickname);
		return (u != null ? u : add(nickname, null, null, false)).id;
	}

	static JSONObject profile(User u) throws Exception {
		String token = UUID.randomUUID().toString();
		sessions.put(token, u.id);
		return new JSONObject().put("userId", u.id).put("nickname", u.nickname).put("userName", u.nickname)
				.put("authenToken", token).put("auto", u.auto);
	}

	/** The user as a UserInfo bean. */
	public static JSONObject userInfo(int userId) throws Exception {
		User u = users.get(userId);
		if (u == null)
			return null;
		JSONObject o = new JSONObject().put("userId", u.id).put("nickName", u.nickname)
				.put("firstname", u.alias.isEmpty() ? u.nickname : u.alias).put("description", u.description)
				.put("messageNotfApp", u.notfApp).put("messageNotfEmail", u.notfEmail)
				.put("totalYakkCount", u.yakks).put("totalLikeCount", u.likes).put("isSuperUser", u.superUser)
				.put("userProfilePicAvail", !u.imageKey.isEmpty());
		if (u.email != null)
			o.put("emailid", u.email);
		if (!u.imageKey.isEmpty())
			o.put("keyname", u.imageKey).put("category", "profile").put("objProfileImageMedia",
					new JSONObject().put("keyname", u.imageKey).put("category", "profile").put("type", "image"));
		if (!u.coverKey.isEmpty())
			o.put("coverImageUrl", u.coverKey).put("coverImageCategory", "cover");
		return o;
	}

	static void register() {
		Backend.on("createName", (a, ex) -> {
			String base = Backend.str(a, "venueName").replaceAll("[^A-Za-z]", "");
			base = base.isEmpty() ? "Guest" : base.substring(0, Math.min(8, base.length()));
			synchronized (Accounts.class) {
				String name;
				for (int n = nextId;; n++)
					if (byNickname(name = base + n) == null)
						break;
				return profile(add(name, null, null, true));
			}
		});
		Backend.on("checkAvailable", (a, ex) -> !Backend.str(a, "nickname").trim().isEmpty()
				&& byNickname(Backend.str(a, "nickname")) == null);
		Backend.on("register", (a, ex) -> {
			String nickname = Backend.str(a, "nickname").trim(), email = Backend.str(a, "email").trim();
			String password = Backend.str(a, "password");
			synchronized (Accounts.class) {
				if (nickname.isEmpty() || password.isEmpty() || byNickname(nickname) != null)
					return -1;
				if (!email.isEmpty() && byEmail(email) != null)
					return 2;
				add(nickname, email.isEmpty() ? null : email, password, false).alias = Backend.str(a, "alias");
				return 1;
			}
		});
		Backend.on("login", (a, ex) -> {
			String name = Backend.str(a, "username");
			User u = byNickname(name);
			if (u == null)
				u = byEmail(name);
			if (u == null || u.auto || u.password == null || !u.password.equals(Backend.str(a, "password")))
				return false;
			return profile(u);
		});
		Backend.on("forgotPassword", (a, ex) -> {
			User u = byEmail(Backend.str(a, "email"));
			// No mail goes out from here: the account is found, which is what the app reports.
			return u != null && !u.auto;
		});
		Backend.on("changePassword", (a, ex) -> {
			User u = users.get(a.optInt("userId"));
			if (u == null || u.auto || !Backend.str(a, "oldPwd").equals(u.password) || Backend.str(a, "newPwd").isEmpty())
				return false;
			u.password = a.getString("newPwd");
			return true;
		});
		Backend.on("editProfile", (a, ex) -> {
			if (a.has("jsonReq")) {
				JSONObject r = new JSONObject(a.getString("jsonReq"));
				return edit(users.get(r.optInt("userId")), Backend.str(r, "nickname"), Backend.str(r, "email"),
						r.isNull("description") ? null : r.getString("description")) ? 1 : -1;
			}
			return edit(users.get(a.optInt("userId")), Backend.str(a, "nickname"), Backend.str(a, "email"), null);
		});
		Backend.on("getUserInfo", (a, ex) -> userInfo(a.optInt("userId")));
		Backend.on("getPublicUserInfo", (a, ex) -> {
			JSONObject o = userInfo(a.optInt("userId"));
			if (o != null)
				o.remove("emailid");
			return o;
		});
		Backend.on("getProfileData", (a, ex) -> {
			User u = users.get(a.optInt("userId"));
			User me = users.get(a.optInt("loginUserId"));
			if (u == null)
				return new JSONObject();
			return new JSONObject().put("image_key", u.imageKey).put("cover_image_key", u.coverKey)
					.put("name", u.nickname).put("userName", u.nickname).put("description", u.description)
					.put("yakk_count", "" + u.yakks).put("likes_count", "" + u.likes)
					.put("followee", "" + (me != null && me.followees.contains(u.id)));
		});
		Backend.on("editNotificationSettings", (a, ex) -> {
			User u = users.get(a.optInt("userId"));
			if (u == null)
				return false;
			u.notfApp = a.optBoolean("app");
			u.notfEmail = a.optBoolean("email");
			return true;
		});
		Backend.on("submitFeedback", (a, ex) -> {
			if (Backend.str(a, "comment").trim().isEmpty())
				return false;
			synchronized (feedback) {
				feedback.add(a);
			}
			return true;
		});
	}

	static synchronized boolean edit(User u, String nickname, String email, String description) {
		if (u == null)
			return false;
		if (nickname != null && !nickname.trim().isEmpty()) {
			User other = byNickname(nickname);
			if (other != null && other != u)
				return false;
		}
		if (email != null && !email.trim().isEmpty()) {
			User other = byEmail(email);
			if (other != null && other != u)
				return false;
		}
		if (nickname != null && !nickname.trim().isEmpty())
			u.nickname = nickname.trim();
		if (email != null && !email.trim().isEmpty())
			u.email = email.trim();
		if (description != null)
			u.description = description;
		return true;
	}

	/** me follows (favours) other, or stops; false if either is unknown. */
	public static synchronized boolean follow(int me, int other, boolean on) {
		User u = users.get(me);
		if (u == null || !users.containsKey(other) || me == other)
			return false;
		if (on)
			u.followees.add(other);
		else
			u.followees.remove(other);
		return true;
	}
}
