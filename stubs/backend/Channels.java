/*
 * Replacement backend, channels and follows (own code, stands in for the app's server): the
 * channels of each venue (featured ones of the venue's owner, user channels, private and
 * password-protected ones, link and donate channels), access requests to them, who follows
 * which channel and how far each follower (and the owner) has read, all in memory.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Channels {
	/** One lock for the state of Channels, Conversations, Inbox and Notices. */
	static final Object LOCK = new Object();

	static class Ch {
		int id, venueId, ownerId;
		String name, detail = "", password, url = "null", donate, premium, bgKey, bgType, token = UUID.randomUUID().toString();
		boolean featured, priv, readOnly;
		long ts;
	}

	static class Req {
		int id, userId, channelId, status;
	}

	/** Channels the backend starts with: venue, name, description, link, donate recipient, premium info, read-only. */
	static final String[][] SEED = {
		{ "1", "Harbour News", "What is on at the square this week", "null", null, null, "ro" },
		{ "1", "Keep the Harbour Clean", "Help pay for the harbour clean-up", "http://127.0.0.1:8642/media/harbour-splash.png",
			"Harbour Square Trust", null, "" },
		{ "3", "Reading Club", "Books of the month, for members", "null", null, "{\"message\":\"Members get the monthly list first\"}", "" },
		{ "4", "Campus Notices", "News for everyone on campus", "null", null, null, "ro" },
	};

	static final Map<Integer, Ch> channels = new LinkedHashMap<Integer, Ch>();
	static final Map<Integer, Req> requests = new LinkedHashMap<Integer, Req>();
	/** user id -> channels the user follows */
	static final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
	/** "user:channel" -> the last message id the user has seen there (owners and followers) */
	static final Map<String, Integer> marks = new HashMap<String, Integer>();
	static int nextChannel, nextRequest;

	/** Registers a call that runs under the shared lock. */
	static void on(String name, Backend.Call call) {
		Backend.on(name, (a, ex) -> {
			synchronized (LOCK) {
				return call.handle(a, ex);
			}
		});
	}

	/** Runs after Conversations.reset (Backend.reset): the owners' read marks below count on its id sequence. */
	static void reset() {
		synchronized (LOCK) {
			channels.clear();
			requests.clear();
			follows.clear();
			marks.clear();
			nextChannel = nextRequest = 1;
			for (String[] s : SEED) {
				Venues.Place p = Venues.venue(Integer.parseInt(s[0]));
				if (p == null)
					continue;
				Ch c = add(p.id, p.creatorId, s[1], s[2], false);
				c.url = s[3];
				c.donate = s[4];
				c.premium = s[5];
				c.readOnly = s[6].equals("ro");
			}
		}
	}

	/** A new channel; a channel of the venue's own creator is featured. */
	static Ch add(int venueId, int ownerId, String name, String detail, boolean priv) {
		Ch c = new Ch();
		c.id = nextChannel++;
		c.venueId = venueId;
		c.ownerId = ownerId;
		c.name = name;
		c.detail = detail == null ? "" : detail;
		c.priv = priv;
		c.featured = Venues.venue(venueId).creatorId == ownerId;
		c.ts = Conversations.stamp();
		channels.put(c.id, c);
		marks.put(ownerId + ":" + c.id, Conversations.nextId - 1);
		return c;
	}

	static Ch get(int id) {
		return channels.get(id);
	}

	/** An id sent as a number or as a string; 0 when it is none. */
	static int id(JSONObject a, String key) {
		return num(Backend.str(a, key));
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean superUser(int userId) {
		Accounts.User u = Accounts.user(userId);
		return u != null && u.superUser;
	}

	/** Owner, venue owner, super user, or a user whose access request was accepted. */
	static boolean member(Ch c, int userId) {
		if (c.ownerId == userId || Venues.venue(c.venueId).creatorId == userId || superUser(userId))
			return true;
		for (Req r : requests.values())
			if (r.channelId == c.id && r.userId == userId && r.status == 2)
				return true;
		return false;
	}

	/** Neither private nor password-protected. */
	static boolean open(Ch c) {
		return !c.priv && c.password == null;
	}

	/** Whether the user (with this token: the channel's, or the venue's for an open channel) may read the channel. */
	static boolean allowed(Ch c, int userId, String token) {
		if (member(c, userId) || token != null && c.token.equals(token.split("#")[0]))
			return true;
		return open(c) && Venues.allowed(c.venueId, token);
	}

	/** MyApplication.REQUEST_*: 0 none yet, 1 pending, 2 accepted, 3 denied. */
	static int status(int userId, Ch c) {
		if (member(c, userId))
			return 2;
		for (Req r : requests.values())
			if (r.channelId == c.id && r.userId == userId)
				return r.status;
		return 0;
	}

	static int unread(int userId, Ch c) {
		Integer mark = marks.get(userId + ":" + c.id);
		return mark == null ? 0 : Conversations.countAfter(c.id, mark, userId);
	}

	static void markRead(int userId, Ch c) {
		marks.put(userId + ":" + c.id, Conversations.nextId - 1);
	}

	/** New messages for the user in own channels and in followed ones. */
	static int[] counts(int userId) {
		int[] n = new int[2];
		for (Ch c : channels.values())
			if (c.ownerId == userId)
				n[0] += unread(userId, c);
			else if (followed(userId).contains(c.id))
				n[1] += unread(userId, c);
		return n;
	}

	static Set<Integer> followed(int userId) {
		return follows.computeIfAbsent(userId, k -> new LinkedHashSet<Integer>());
	}

	/** Who hears of a new post in the channel: its followers and its owner. */
	static Set<Integer> audience(Ch c) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		set.add(c.ownerId);
		for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet())
			if (e.getValue().contains(c.id))
				set.add(e.getKey());
		return set;
	}

	static JSONObject media(String key, String category) throws Exception {
		return new JSONObject().put("type", "image").put("keyname", key).put("category", category);
	}

	/** The channel as a Channel bean, with the user's unread count and the requested type. */
	static JSONObject bean(Ch c, int userId, String type) throws Exception {
		Venues.Place v = Venues.venue(c.venueId);
		int[] stats = Conversations.stats(c.id);
		String owner = Accounts.nickname(c.ownerId);
		JSONObject o = new JSONObject().put("channelId", c.id).put("name", c.name).put("discription", c.detail)
				.put("channelType", type).put("channelVenueId", c.venueId).put("venueName", v.name)
				.put("createdUserId", c.ownerId).put("createnickname", owner).put("createUserName", owner)
				.put("createdUserIdVenue", v.creatorId).put("creatorUserVenueName", v.creatorNickname)
				.put("isChannelVenuePasswordProtected", v.password != null).put("isPasswordProtected", c.password != null)
				.put("isprivateChannel", c.priv).put("isReadOnly", c.readOnly).put("url", c.url)
				.put("mDonnateChannel", c.donate != null).put("ispremiumChannel", c.premium != null)
				.put("premiummessagejson", c.premium).put("isFeaturedChannel", c.featured).put("isUserChannel", !c.featured)
				.put("isGlobalTrnding", "popular".equals(type)).put("numMessages", stats[0]).put("numLikes", stats[1])
				.put("timestamp", c.ts).put("followNotificationCount", unread(userId, c));
		if (c.bgKey != null)
			o.put("channelBg", media(c.bgKey, c.bgType)).put("chaneelMedia", new JSONArray().put(media(c.bgKey, c.bgType)));
		return o;
	}

	static JSONArray beans(List<Ch> list, int userId, String type) throws Exception {
		JSONArray a = new JSONArray();
		for (Ch c : list)
			a.put(bean(c, userId, type));
		return a;
	}

	/** Featured or user channels of a venue, oldest first; page (of size) numbered from 0. */
	static JSONArray ofVenue(int venueId, String type, int page, int size) throws Exception {
		List<Ch> list = new ArrayList<Ch>();
		for (Ch c : channels.values())
			if (c.venueId == venueId && c.featured == "featured".equals(type))
				list.add(c);
		if (!"featured".equals(type) && !"user".equals(type) || page < 0)
			list.clear();
		return beans(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), page * size + size)), 0, type);
	}

	/** Open channels with posts in the last trend hours: of other venues within the trend miles ("nearby"), or anywhere ("popular"). */
	static JSONArray trending(double lat, double lng, int venueId, String type) throws Exception {
		long since = System.currentTimeMillis() / 1000 - Defaults.TREND_HOURS * 3600L;
		Map<Ch, Integer> activity = new HashMap<Ch, Integer>();
		for (Ch c : channels.values()) {
			Venues.Place v = Venues.venue(c.venueId);
			boolean near = c.venueId != venueId && Venues.metres(lat, lng, v.lat, v.lng) <= Defaults.TREND_MILES * 1609.344;
			int n = Conversations.countSince(c.id, since);
			if (n > 0 && !c.priv && ("popular".equals(type) || "nearby".equals(type) && near))
				activity.put(c, n);
		}
		List<Ch> list = new ArrayList<Ch>(activity.keySet());
		list.sort(Comparator.comparingInt((Ch c) -> -activity.get(c)).thenComparingInt(c -> c.id));
		return beans(list.subList(0, Math.min(20, list.size())), 0, type);
	}

	static boolean nameTaken(int venueId, String name, Ch except) {
		for (Ch c : channels.values())
			if (c != except && c.venueId == venueId && c.name.equalsIgnoreCase(name.trim()))
				return true;
		return false;
	}

	/** The owner answers an access request: 2 accepts, 3 denies; the requester hears of it. */
	static boolean answer(int ownerId, int requestId, int status) {
		Req r = requests.get(requestId);
		Ch c = r == null ? null : channels.get(r.channelId);
		if (c == null || c.ownerId != ownerId || r.status == status)
			return false;
		r.status = status;
		Notices.add(r.userId, status == 2 ? "myinbox_ch_accept" : "myinbox_ch_reject", Accounts.nickname(ownerId)
				+ (status == 2 ? " accepted" : " declined") + " your request to join " + c.name, 0, c.id, r.id);
		return true;
	}

	static void register() {
		on("getChannels", (a, ex) -> ofVenue(a.optInt("venueId"), Backend.str(a, "type"), 0,
				"featured".equals(Backend.str(a, "type")) ? Integer.MAX_VALUE / 2 : 20));
		on("getChannels_start_end", (a, ex) -> ofVenue(a.optInt("venueId"), Backend.str(a, "type"), id(a, "start"), 20));
		on("getChannels_Access", (a, ex) -> {
			List<Ch> list = new ArrayList<Ch>();
			for (Ch c : channels.values())
				if (c.venueId == a.optInt("venueId") && !open(c) && member(c, a.optInt("userId")))
					list.add(c);
			return beans(list, a.optInt("userId"), "access");
		});
		on("getNearbyTrendingChannels", (a, ex) -> trending(a.optDouble("lat"), a.optDouble("lng"), a.optInt("venueId"),
				Backend.str(a, "type")));
		on("getMyOwnChannels", (a, ex) -> {
			List<Ch> list = new ArrayList<Ch>();
			for (Ch c : channels.values())
				if (c.ownerId == a.optInt("userId"))
					list.add(c);
			return beans(list, a.optInt("userId"), "myown");
		});
		on("getSubscribedChannels", (a, ex) -> {
			List<Ch> list = new ArrayList<Ch>();
			for (int id : followed(a.optInt("userId")))
				list.add(channels.get(id));
			return beans(list, a.optInt("userId"), "subscribed");
		});
		on("getChannelsByName", (a, ex) -> {
			String q = Backend.str(a, "name").trim().toLowerCase();
			double lat = a.optDouble("lat"), lng = a.optDouble("lng");
			List<Ch> list = new ArrayList<Ch>();
			for (Ch c : channels.values())
				if (!q.isEmpty() && c.name.toLowerCase().contains(q))
					list.add(c);
			list.sort(Comparator.comparingDouble(c -> Venues.metres(lat, lng, Venues.venue(c.venueId).lat, Venues.venue(c.venueId).lng)));
			return beans(list, 0, "search");
		});
		on("getChannelInfo", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			return c == null ? null : bean(c, c.ownerId, null);
		});
		on("getChannelNameById", (a, ex) -> {
			Ch c = channels.get(id(a, "channelId"));
			return c == null ? null : c.name;
		});
		on("getDonateRecipient", (a, ex) -> {
			Ch c = channels.get(id(a, "channelId"));
			return c == null ? null : c.donate;
		});
		on("getPremiumChannelInfo", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			return c == null ? null : c.premium;
		});
		on("createChannel", (a, ex) -> {
			int userId = id(a, "userId"), venueId = id(a, "venueId");
			String name = Backend.str(a, "name").trim();
			if (!Accounts.exists(userId) || Venues.venue(venueId) == null || name.isEmpty())
				return new JSONObject().put("error", "invalid");
			if (nameTaken(venueId, name, null))
				return new JSONObject().put("error", "channel already exists");
			return new JSONObject().put("channelId", add(venueId, userId, name, Backend.str(a, "detail"), a.optBoolean("isPrivate")).id);
		});
		on("editChannel", (a, ex) -> {
			Ch c = channels.get(id(a, "channelId"));
			String name = Backend.str(a, "name").trim();
			if (c == null || c.ownerId != id(a, "userId") || name.isEmpty() || nameTaken(c.venueId, name, c))
				return false;
			c.name = name;
			c.detail = Backend.str(a, "detail");
			if (a.optBoolean("isPasswordChange"))
				c.password = Backend.str(a, "password").isEmpty() ? null : a.getString("password");
			if (a.optBoolean("isPasswordChange") || c.priv != a.optBoolean("isPrivate"))
				c.token = UUID.randomUUID().toString();
			c.priv = a.optBoolean("isPrivate");
			return true;
		});
		on("deleteChannel", (a, ex) -> {
			Ch c = channels.get(id(a, "channelId"));
			int userId = id(a, "userId");
			if (c == null || c.ownerId != userId && Venues.venue(c.venueId).creatorId != userId && !superUser(userId))
				return false;
			channels.remove(c.id);
			requests.values().removeIf(r -> r.channelId == c.id);
			for (Set<Integer> set : follows.values())
				set.remove(c.id);
			Conversations.dropChannel(c.id);
			return true;
		});
		on("updateChannelMedia", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			if (c == null || !Media.setChannel(c.id, Backend.str(a, "mediaKey")))
				return false;
			c.bgKey = a.getString("mediaKey");
			c.bgType = Backend.str(a, "fileType");
			return true;
		});
		on("verifyChannelPassword", (a, ex) -> {
			Ch c = channels.get(id(a, "channelId"));
			return c == null || c.password != null && !c.password.equals(Backend.str(a, "password")) ? null : c.token;
		});
		on("getAuthTokenChannel", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			return c == null || !member(c, a.optInt("userId")) ? null : c.token;
		});
		on("getChannelAccessStatus", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			return c == null ? null : status(a.optInt("userId"), c);
		});
		on("requestChannelAccess", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			int userId = a.optInt("userId");
			if (c == null || !Accounts.exists(userId) || open(c))
				return false;
			int status = status(userId, c);
			if (status == 1 || status == 2)
				return status == 1;
			Req r = null;
			for (Req q : requests.values())
				if (q.channelId == c.id && q.userId == userId)
					r = q;
			if (r == null) {
				r = new Req();
				r.id = nextRequest++;
				r.userId = userId;
				r.channelId = c.id;
				requests.put(r.id, r);
			}
			r.status = 1;
			Notices.add(c.ownerId, "myinbox_ch_req", Accounts.nickname(userId) + " asks to join " + c.name, 0, c.id, r.id);
			return true;
		});
		on("getPrivateChannelUsers", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			JSONArray list = new JSONArray();
			if (c == null)
				return list;
			list.put(Accounts.userInfo(c.ownerId).put("status", 2));
			for (Req r : requests.values())
				if (r.channelId == c.id && Accounts.exists(r.userId))
					list.put(Accounts.userInfo(r.userId).put("status", r.status).put("requestedId", r.id));
			return list;
		});
		on("acceptChannelAccessRequest", (a, ex) -> answer(a.optInt("userId"), a.optInt("requestId"), 2));
		on("denyChannelAccessRequest", (a, ex) -> answer(a.optInt("userId"), a.optInt("requestId"), 3));

		on("getChannelFollowStatus", (a, ex) -> followed(a.optInt("userId")).contains(a.optInt("channelId")));
		on("addFollowChannel", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			int userId = a.optInt("userId");
			if (c == null || !Accounts.exists(userId) || c.priv && !member(c, userId))
				return false;
			if (followed(userId).add(c.id) && c.ownerId != userId)
				markRead(userId, c);
			return true;
		});
		on("deleteFollowChannel", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			if (c == null || !followed(a.optInt("userId")).remove(c.id))
				return false;
			if (c.ownerId != a.optInt("userId"))
				marks.remove(a.optInt("userId") + ":" + c.id);
			return true;
		});
		on("getTotalFollowChannelNewMessageCounts", (a, ex) -> {
			int[] n = counts(a.optInt("userId"));
			return new JSONObject().put("channelCount", n[0]).put("subscriptionCount", n[1]);
		});
		on("markFollowChannelAsRead", (a, ex) -> {
			Ch c = channels.get(a.optInt("channelId"));
			int userId = a.optInt("userId");
			if (c == null || c.ownerId != userId && !followed(userId).contains(c.id))
				return false;
			markRead(userId, c);
			return true;
		});
		// PUT users/{id}/followchannelsmarkallasread (through Defaults' sendPUTRequest)
		on("followchannelsmarkallasread", (a, ex) -> {
			int userId = a.optInt("userId");
			for (Ch c : channels.values())
				if (c.ownerId == userId || followed(userId).contains(c.id))
					markRead(userId, c);
			return true;
		});
		on("addUserToFavorite", (a, ex) -> Accounts.follow(a.optInt("loginUserId"), a.optInt("userId"), true));
		on("removeUserFromFavorite", (a, ex) -> Accounts.follow(a.optInt("loginUserId"), a.optInt("userId"), false));
	}
}
