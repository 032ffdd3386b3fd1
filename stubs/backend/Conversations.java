/*
 * Replacement backend, conversations (own code, stands in for the app's server): conversations in
 * channels with their messages (text, media from Media, likes and spam flags per user, deletion),
 * how far each participant has read ("my posts"), the venue feed, popular and nearby
 * conversations, photos of a venue and share pages, all in memory.
 * Paging everywhere: "" is the newest page, "new" what is newer than ts, "old" what is older,
 * newest first. Timestamps are epoch seconds, one apart at least, so a timestamp is a cursor.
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
import java.util.function.ToLongFunction;

public class Conversations {
	static class Conv {
		int id, channelId, userId, start;
		long ts, updated;
		boolean deleted;
	}

	static class Msg {
		int id, convId, userId;
		String text;
		long ts;
		boolean deleted;
		final Set<Integer> likes = new LinkedHashSet<Integer>(), spams = new LinkedHashSet<Integer>();
	}

	static final Map<Integer, Conv> convs = new LinkedHashMap<Integer, Conv>();
	static final Map<Integer, Msg> msgs = new LinkedHashMap<Integer, Msg>();
	/** "user:conversation" -> the last message id the user has seen in a conversation they posted in */
	static final Map<String, Integer> reads = new HashMap<String, Integer>();
	/** One id sequence for conversations, messages and private threads and messages, so an id names one thing. */
	static int nextId = 1;
	static long last;

	static void reset() {
		synchronized (Channels.LOCK) {
			convs.clear();
			msgs.clear();
			reads.clear();
			nextId = 1;
		}
	}

	static int next() {
		return nextId++;
	}

	/** Now in epoch seconds, later than any earlier stamp. */
	static long stamp() {
		return last = Math.max(System.currentTimeMillis() / 1000, last + 1);
	}

	static int age(long ts) {
		return (int) Math.max(0, System.currentTimeMillis() / 1000 - ts);
	}

	/** A page of items, newest first by key: dir "" the newest, "new" those newer than ts, "old" those older. */
	static <T> List<T> page(List<T> list, ToLongFunction<T> key, String dir, long ts, int size) {
		dir = dir == null ? "" : dir;
		List<T> out = new ArrayList<T>();
		for (T t : list) {
			long k = key.applyAsLong(t);
			if (dir.startsWith("new") ? k > ts : dir.startsWith("old") ? k < ts : true)
				out.add(t);
		}
		out.sort(Comparator.comparingLong(key).reversed());
		return out.subList(0, Math.min(size, out.size()));
	}

	static Channels.Ch channel(Conv c) {
		return Channels.get(c.channelId);
	}

	static Venues.Place venue(Conv c) {
		return Venues.venue(channel(c).venueId);
	}

	/** The live messages of a conversation, oldest first. */
	static List<Msg> thread(Conv c) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : msgs.values())
			if (m.convId == c.id && !m.deleted)
				list.add(m);
		return list;
	}

	static List<Msg> live() {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : msgs.values())
			if (!m.deleted && !convs.get(m.convId).deleted)
				list.add(m);
		return list;
	}

	static int countAfter(int channelId, int mark, int exceptUser) {
		int n = 0;
		for (Msg m : live())
			if (m.id > mark && m.userId != exceptUser && convs.get(m.convId).channelId == channelId)
				n++;
		return n;
	}

	static int countSince(int channelId, long since) {
		int n = 0;
		for (Msg m : live())
			if (m.ts >= since && convs.get(m.convId).channelId == channelId)
				n++;
		return n;
	}

	/** Messages and likes in a channel. */
	static int[] stats(int channelId) {
		int[] n = new int[2];
		for (Msg m : live())
			if (convs.get(m.convId).channelId == channelId) {
				n[0]++;
				n[1] += m.likes.size();
			}
		return n;
	}

	static void dropChannel(int channelId) {
		for (Conv c : convs.values())
			if (c.channelId == channelId)
				c.deleted = true;
	}

	static Conv conv(int id) {
		Conv c = convs.get(id);
		return c == null || c.deleted ? null : c;
	}

	/** A live message by its id, or the start message of a conversation by the conversation's id. */
	static Msg target(int id) {
		Msg m = msgs.get(id);
		if (m == null && convs.containsKey(id))
			m = msgs.get(convs.get(id).start);
		return m == null || m.deleted || convs.get(m.convId).deleted ? null : m;
	}

	/** Messages by others that the user has not seen in a conversation they posted in. */
	static int unread(int userId, Conv c) {
		Integer mark = reads.get(userId + ":" + c.id);
		int n = 0;
		if (mark != null)
			for (Msg m : thread(c))
				if (m.id > mark && m.userId != userId)
					n++;
		return n;
	}

	static boolean markRead(int userId, Conv c) {
		if (c == null || !reads.containsKey(userId + ":" + c.id))
			return false;
		reads.put(userId + ":" + c.id, nextId - 1);
		return true;
	}

	/** The live conversations the user posted in. */
	static List<Conv> mine(int userId) {
		List<Conv> list = new ArrayList<Conv>();
		for (Conv c : convs.values())
			if (!c.deleted && reads.containsKey(userId + ":" + c.id))
				for (Msg m : thread(c))
					if (m.userId == userId) {
						list.add(c);
						break;
					}
		return list;
	}

	static int unreadPosts(int userId) {
		int n = 0;
		for (Conv c : mine(userId))
			n += unread(userId, c);
		return n;
	}

	/** The author's name and picture into a bean. */
	static void author(JSONObject o, int userId, String pictureKey) throws Exception {
		Accounts.User u = Accounts.user(userId);
		boolean pic = u != null && !u.imageKey.isEmpty();
		o.put("isUserPicAvail", pic).put("nickname", Accounts.nickname(userId));
		if (pic)
			o.put(pictureKey, Channels.media(u.imageKey, "profile"));
	}

	/** The conversation as a Conversation bean, as the viewer sees it (isfollowee: the viewer started it, so may delete follow-ups). */
	static JSONObject bean(Conv c, int viewer) throws Exception {
		Channels.Ch ch = channel(c);
		Venues.Place v = venue(c);
		Msg s = msgs.get(c.start);
		int spam = 0;
		List<Msg> thread = thread(c);
		for (Msg m : thread)
			spam += m.spams.size();
		String owner = Accounts.nickname(ch.ownerId);
		JSONObject o = new JSONObject().put("conversationId", c.id).put("startMessageId", s.id).put("description", s.text)
				.put("channelId", ch.id).put("channelName", ch.name).put("venueId", v.id).put("venueName", v.name)
				.put("userid", c.userId).put("username", Accounts.nickname(c.userId)).put("timestamp", c.ts)
				.put("ageInSec", age(c.ts)).put("numMessages", thread.size() - 1)
				.put("numLikes", s.likes.size()).put("isLike", s.likes.contains(viewer)).put("spamMessages", spam)
				.put("newMessageCount", unread(viewer, c)).put("isfollowee", viewer == c.userId)
				.put("createUserIdVenue", v.creatorId).put("createUserNameVenue", v.creatorNickname)
				.put("createUserNickNameVenue", v.creatorNickname).put("createUserIdChannel", ch.ownerId)
				.put("createUserNameChannel", owner).put("createUserNickNameChannel", owner)
				.put("passwordProtectedVenue", v.password != null).put("passwordProtectedChannel", ch.password != null)
				.put("objMediaListBean", Media.ofMessage(s.id));
		author(o, c.userId, "objProfileImageMedia");
		return o;
	}

	/** The message as a Message bean, as the viewer sees it. */
	static JSONObject bean(Msg m, int viewer) throws Exception {
		Conv c = convs.get(m.convId);
		Channels.Ch ch = channel(c);
		Venues.Place v = venue(c);
		JSONObject o = new JSONObject().put("messageId", m.id).put("conversationid", c.id).put("userId", m.userId)
				.put("userName", Accounts.nickname(m.userId)).put("description", m.text).put("timestamp", m.ts)
				.put("ageInSeconds", age(m.ts)).put("numLikes", m.likes.size()).put("isLike", m.likes.contains(viewer))
				.put("spamCount", m.spams.size()).put("isStartMessage", m.id == c.start).put("isFollee", viewer == c.userId)
				.put("totalMessageCount", thread(c).size()).put("channelId", ch.id).put("channelName", ch.name)
				.put("venueId", v.id).put("venueName", v.name).put("objMediaListBean", Media.ofMessage(m.id));
		author(o, m.userId, "objProfileMedia");
		return o;
	}

	static JSONArray convBeans(List<Conv> list, int viewer) throws Exception {
		JSONArray a = new JSONArray();
		for (Conv c : list)
			a.put(bean(c, viewer));
		return a;
	}

	static JSONArray msgBeans(List<Msg> list, int viewer) throws Exception {
		JSONArray a = new JSONArray();
		for (Msg m : list)
			a.put(bean(m, viewer));
		return a;
	}

	/** A channel's conversations for a user with this token; null when the channel is unknown or closed to them. */
	static JSONArray ofChannel(JSONObject a) throws Exception {
		Channels.Ch ch = Channels.get(a.optInt("channelId"));
		int userId = Channels.id(a, "userId");
		if (ch == null || !Channels.allowed(ch, userId, Backend.str(a, "authToken")))
			return null;
		List<Conv> list = new ArrayList<Conv>();
		for (Conv c : convs.values())
			if (!c.deleted && c.channelId == ch.id)
				list.add(c);
		return convBeans(page(list, c -> c.ts, Backend.str(a, "topOrDown"), a.optLong("ts"),
				a.optInt("cnt") > 0 ? a.optInt("cnt") : 20), userId);
	}

	/** Adds a message to a conversation (its start when the conversation is new). */
	static Msg post(Conv c, int userId, String text, String image) throws Exception {
		Msg m = new Msg();
		m.id = next();
		m.convId = c.id;
		m.userId = userId;
		m.text = text;
		m.ts = c.updated = stamp();
		msgs.put(m.id, m);
		reads.put(userId + ":" + c.id, m.id);
		if (Media.has(image))
			Media.attach(m.id, "keyname", image, "image");
		Accounts.activity(userId, 1, 0);
		venue(c).numMessages++;
		return m;
	}

	/** Checks a new conversation or follow-up; null when it may go in. */
	static String refuse(Channels.Ch ch, int userId, JSONObject a, String text) {
		if (ch == null || !Accounts.exists(userId))
			return "unknown channel or user";
		if (!Channels.allowed(ch, userId, Backend.str(a, "authToken")))
			return "no access";
		return text.isEmpty() && Backend.str(a, "imageName").isEmpty() ? "empty message" : null;
	}

	static boolean like(int userId, int id, boolean on) {
		Msg m = target(id);
		if (m == null || !Accounts.exists(userId) || (on ? !m.likes.add(userId) : !m.likes.remove(userId)))
			return false;
		Accounts.activity(m.userId, 0, on ? 1 : -1);
		venue(convs.get(m.convId)).numLikes += on ? 1 : -1;
		return true;
	}

	static void register() {
		Channels.on("getVenueFeedConversations", (a, ex) -> {
			int userId = a.optInt("userId");
			List<Conv> list = new ArrayList<Conv>();
			for (Conv c : convs.values())
				if (!c.deleted && channel(c).venueId == a.optInt("venueId")
						&& Channels.allowed(channel(c), userId, Backend.str(a, "authToken")))
					list.add(c);
			return convBeans(page(list, c -> c.ts, Backend.str(a, "topOrDown"), a.optLong("fromTs"), 20), userId);
		});
		Channels.on("getConversations", (a, ex) -> ofChannel(a));
		Channels.on("getConversations_forPrivateChannel", (a, ex) -> ofChannel(a));
		// No Facebook here: a social channel's conversations are its own.
		Channels.on("getFbConversations", (a, ex) -> ofChannel(a));
		Channels.on("getMessages", (a, ex) -> {
			Conv c = conv(a.optInt("conversationId"));
			int userId = a.optInt("userId");
			if (c == null || !Channels.allowed(channel(c), userId, Backend.str(a, "authToken")))
				return null;
			markRead(userId, c);
			return msgBeans(page(thread(c), m -> m.ts, Backend.str(a, "olderOrNewer"), a.optLong("ts"), 20), userId);
		});
		Channels.on("getConversationInfo", (a, ex) -> {
			Conv c = conv(a.optInt("conversationId"));
			return c == null ? null : bean(c, 0);
		});
		Channels.on("getMessageInfo", (a, ex) -> {
			Msg m = msgs.get(a.optInt("messageId"));
			return m == null || m.deleted || convs.get(m.convId).deleted ? null : bean(m, 0);
		});
		Channels.on("NewConversation", (a, ex) -> {
			JSONObject r = a.optJSONObject("req") == null ? new JSONObject() : a.getJSONObject("req");
			int userId = r.optInt("userId");
			Channels.Ch ch = Channels.get(r.optInt("channelId"));
			String text = Backend.str(r, "description").trim(), why = refuse(ch, userId, a, text);
			if (why == null && ch.readOnly && ch.ownerId != userId && Venues.venue(ch.venueId).creatorId != userId
					&& !Channels.superUser(userId))
				why = "read-only channel";
			if (why != null)
				return new JSONObject().put("error", why);
			Conv c = new Conv();
			c.id = next();
			c.channelId = ch.id;
			c.userId = userId;
			convs.put(c.id, c);
			Msg m = post(c, userId, text, Backend.str(a, "imageName"));
			c.start = m.id;
			c.ts = m.ts;
			for (int u : Channels.audience(ch))
				if (u != userId)
					Notices.add(u, "mychannel", text.replace('(', '[') + " (" + Accounts.nickname(userId) + " in " + ch.name + ")",
							c.id, ch.id, 0);
			return new JSONObject().put("conversationId", c.id).put("messageId", m.id).put("timestamp", m.ts);
		});
		Channels.on("AddToConversation", (a, ex) -> {
			JSONObject r = a.optJSONObject("req") == null ? new JSONObject() : a.getJSONObject("req");
			int userId = r.optInt("userId");
			Conv c = conv(r.optInt("conversationId"));
			String text = Backend.str(r, "description").trim(), why = refuse(c == null ? null : channel(c), userId, a, text);
			if (why != null)
				return new JSONObject().put("error", why);
			Set<Integer> others = new LinkedHashSet<Integer>();
			for (Msg m : thread(c))
				if (m.userId != userId)
					others.add(m.userId);
			Msg m = post(c, userId, text, Backend.str(a, "imageName"));
			for (int u : others)
				Notices.add(u, "myposts", Accounts.nickname(userId) + " replied: " + text, c.id, c.channelId, 0);
			return new JSONObject().put("conversationId", c.id).put("messageId", m.id).put("timestamp", m.ts);
		});
		Channels.on("getPopularConversations", (a, ex) -> {
			long since = System.currentTimeMillis() / 1000 - Defaults.TREND_HOURS * 3600L;
			List<Conv> list = new ArrayList<Conv>();
			for (Conv c : convs.values())
				if (!c.deleted && c.updated >= since && Channels.allowed(channel(c), 0, null))
					list.add(c);
			list.sort(Comparator.comparingInt((Conv c) -> -(thread(c).size() + msgs.get(c.start).likes.size()))
					.thenComparingLong(c -> -c.ts));
			return convBeans(list.subList(0, Math.min(20, list.size())), 0);
		});
		Channels.on("getNearByConversations", (a, ex) -> {
			double lat = Double.parseDouble(Backend.str(a, "lat")), lng = Double.parseDouble(Backend.str(a, "lng"));
			List<Conv> list = new ArrayList<Conv>();
			for (Conv c : convs.values())
				if (!c.deleted && Channels.allowed(channel(c), 0, null)
						&& Venues.metres(lat, lng, venue(c).lat, venue(c).lng) <= Defaults.TREND_MILES * 1609.344)
					list.add(c);
			return convBeans(page(list, c -> c.ts, "", 0, 20), 0);
		});
		Channels.on("getShareUrl", (a, ex) -> {
			Conv c = conv(a.optInt("conversationId"));
			String host = ex == null ? null : ex.getRequestHeaders().getFirst("Host");
			return c == null ? null : "http://" + (host == null ? "127.0.0.1:" + Backend.PORT : host) + "/share/" + c.id;
		});
		Backend.onGet("/share/", ex -> {
			String page;
			synchronized (Channels.LOCK) {
				Conv c = conv(Channels.num(ex.getRequestURI().getPath().substring("/share/".length())));
				if (c == null || !Channels.allowed(channel(c), 0, null)) {
					Backend.send(ex, 404, "text/plain", "no such conversation".getBytes("UTF-8"));
					return;
				}
				page = "<html><body><h3>" + esc(channel(c).name + " at " + venue(c).name) + "</h3><p>"
						+ esc(msgs.get(c.start).text) + "</p><p>" + esc(Accounts.nickname(c.userId)) + "</p></body></html>";
			}
			Backend.send(ex, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
		});
		Channels.on("getVenueMessagesWithMedia", (a, ex) -> {
			int userId = a.optInt("userId");
			List<Msg> list = new ArrayList<Msg>();
			for (Msg m : live()) {
				Channels.Ch ch = channel(convs.get(m.convId));
				// The app has checked the venue's password itself; only the channel's own access counts here.
				if (Media.ofMessage(m.id) != null && ch.venueId == a.optInt("venueId")
						&& (Channels.member(ch, userId) || Channels.open(ch)))
					list.add(m);
			}
			long ts = a.optLong("ts");
			return msgBeans(page(list, m -> m.ts, ts == 0 ? "" : "old", ts, 20), userId);
		});
		Channels.on("flagMessageAsLike", (a, ex) -> like(a.optInt("userId"), a.optInt("messageId"), true));
		Channels.on("flagMessageAsDeLike", (a, ex) -> like(a.optInt("userId"), a.optInt("messageId"), false));
		// No Facebook here: the Facebook forms like the message of that id.
		Channels.on("flagMessageAsFbLike", (a, ex) -> like(Channels.id(a, "userId"), Channels.id(a, "msgId"), true));
		Channels.on("flagMessageAsFbDisLike", (a, ex) -> like(Channels.id(a, "userId"), Channels.id(a, "msgId"), false));
		Channels.on("flagMessageAsSpam", (a, ex) -> {
			Msg m = target(a.optInt("messageId"));
			return m != null && Accounts.exists(a.optInt("userId")) && m.spams.add(a.optInt("userId"));
		});
		Channels.on("DeleteMessage", (a, ex) -> {
			int userId = a.optInt("userId");
			Msg m = target(a.optInt("messageId"));
			Conv c = m == null ? null : convs.get(m.convId);
			if (c == null || m.userId != userId && c.userId != userId && channel(c).ownerId != userId
					&& venue(c).creatorId != userId && !Channels.superUser(userId))
				return false;
			m.deleted = true;
			c.deleted = m.id == c.start;
			Accounts.activity(m.userId, -1, -m.likes.size());
			venue(c).numMessages--;
			venue(c).numLikes -= m.likes.size();
			return true;
		});
		Channels.on("getPublicConversations", (a, ex) -> {
			int userId = a.optInt("userId");
			JSONArray list = new JSONArray();
			for (Conv c : page(mine(userId), c -> c.updated, Backend.str(a, "olderOrNewer"), a.optLong("ts"),
					a.optInt("cnt") > 0 ? a.optInt("cnt") : 20))
				list.put(new JSONObject().put("channelId", c.channelId).put("venueName", venue(c).name)
						.put("channelName", channel(c).name).put("updateTimestamp", c.updated).put("conversation", bean(c, userId)));
			return list;
		});
		Channels.on("getPublicConversationsCount", (a, ex) -> unreadPosts(a.optInt("userId")));
		Channels.on("MarkPublicConversationAsRead", (a, ex) -> markRead(a.optInt("userId"), conv(a.optInt("conversationId"))));
		// PUT users/{id}/markallpublicconversationasread (through Defaults' sendPUTRequest)
		Channels.on("markallpublicconversationasread", (a, ex) -> {
			for (Conv c : mine(a.optInt("userId")))
				markRead(a.optInt("userId"), c);
			return true;
		});
		Channels.on("getTotalBagesCount", (a, ex) -> {
			int userId = a.optInt("userId");
			int[] channels = Channels.counts(userId);
			return "" + (Inbox.unread(userId) + unreadPosts(userId) + channels[0] + channels[1]);
		});
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
