/*
 * Replacement backend, private messages (own code, stands in for the app's server): threads
 * between two users, each about a public conversation or channel when it began from one, and
 * their messages with the recipient's read flag, all in memory.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inbox {
	static class Chat {
		int id, a, b, context;
		String venueName = "", channelName = "";
		long updated;
		final List<Pm> msgs = new ArrayList<Pm>();
	}

	static class Pm {
		int id, threadId, from, to;
		String text;
		boolean read;
	}

	static final Map<Integer, Chat> threads = new LinkedHashMap<Integer, Chat>();
	static final Map<Integer, Pm> pms = new LinkedHashMap<Integer, Pm>();

	static void reset() {
		synchronized (Channels.LOCK) {
			threads.clear();
			pms.clear();
		}
	}

	static boolean in(Chat t, int userId) {
		return t.a == userId || t.b == userId;
	}

	static List<Chat> of(int userId) {
		List<Chat> list = new ArrayList<Chat>();
		for (Chat t : threads.values())
			if (in(t, userId))
				list.add(t);
		return list;
	}

	static int unread(int userId) {
		int n = 0;
		for (Pm m : pms.values())
			if (m.to == userId && !m.read)
				n++;
		return n;
	}

	/** A PrivateMessage bean; what the viewer sent counts as read for them. */
	static JSONObject bean(Pm m, int viewer) throws Exception {
		return new JSONObject().put("messageId", m.id).put("conversationId", m.threadId).put("fromUserId", m.from)
				.put("toUserId", m.to).put("fromUserNickName", Accounts.nickname(m.from))
				.put("toUserNickName", Accounts.nickname(m.to)).put("message", m.text).put("readFlag", m.read || m.from == viewer);
	}

	/** A PrivateConversation bean: the first message, the later ones oldest first, the latest text as its line. */
	static JSONArray beans(List<Chat> list, int viewer) throws Exception {
		JSONArray a = new JSONArray();
		for (Chat t : list) {
			JSONArray rest = new JSONArray();
			for (Pm m : t.msgs.subList(1, t.msgs.size()))
				rest.put(bean(m, viewer));
			a.put(new JSONObject().put("conversationId", t.id).put("timestamp", "" + t.updated).put("venueName", t.venueName)
					.put("channelName", t.channelName).put("message", t.msgs.get(t.msgs.size() - 1).text)
					.put("firstMessage", bean(t.msgs.get(0), viewer)).put("messages", rest));
		}
		return a;
	}

	static void register() {
		Channels.on("getPrivateConversations", (a, ex) -> beans(Conversations.page(of(a.optInt("userId")), t -> t.updated,
				"", 0, Integer.MAX_VALUE), a.optInt("userId")));
		Channels.on("getPrivateConversationsV2", (a, ex) -> beans(Conversations.page(of(a.optInt("userId")), t -> t.updated,
				Backend.str(a, "topOrDown"), a.optLong("ts"), a.optInt("cnt") > 0 ? a.optInt("cnt") : 20), a.optInt("userId")));
		Channels.on("getPrivateConversationsCount", (a, ex) -> unread(a.optInt("userId")));
		Channels.on("markPrivateMessagesAsRead", (a, ex) -> {
			int userId = a.optInt("userId");
			JSONArray ids = a.optJSONArray("privateMessageIds");
			if (ids == null || !Accounts.exists(userId))
				return false;
			for (int i = 0; i < ids.length(); i++) {
				Pm m = pms.get(ids.optInt(i));
				if (m == null || m.from != userId && m.to != userId)
					return false;
			}
			for (int i = 0; i < ids.length(); i++)
				if (pms.get(ids.optInt(i)).to == userId)
					pms.get(ids.optInt(i)).read = true;
			return true;
		});
		// PUT users/{id}/messages/markallpmasread (through Defaults' sendPUTRequest)
		Channels.on("markallpmasread", (a, ex) -> {
			for (Pm m : pms.values())
				if (m.to == a.optInt("userId"))
					m.read = true;
			return true;
		});
		// msg.userId is the recipient; msg.messageId the thread replied to, or the public conversation it is about.
		Channels.on("sendMessage", (a, ex) -> {
			JSONObject msg = a.optJSONObject("msg") == null ? new JSONObject() : a.getJSONObject("msg");
			int from = a.optInt("fromUserId"), to = msg.optInt("userId"), context = msg.optInt("messageId");
			String text = Backend.str(msg, "description").trim();
			if (!Accounts.exists(from) || !Accounts.exists(to) || from == to || text.isEmpty())
				return false;
			Chat t = threads.get(context);
			if (t == null || !in(t, from) || !in(t, to)) {
				t = null;
				for (Chat x : threads.values())
					if (in(x, from) && in(x, to) && x.context == context)
						t = x;
			}
			if (t == null) {
				t = new Chat();
				t.id = Conversations.next();
				t.a = from;
				t.b = to;
				t.context = context;
				Conversations.Conv c = Conversations.conv(context);
				Channels.Ch ch = Channels.get(c != null ? c.channelId : msg.optInt("channelId"));
				Venues.Place v = Venues.venue(ch != null ? ch.venueId : msg.optInt("venueId"));
				t.channelName = ch == null ? "" : ch.name;
				t.venueName = v == null ? "" : v.name;
				threads.put(t.id, t);
			}
			Pm m = new Pm();
			m.id = Conversations.next();
			m.threadId = t.id;
			m.from = from;
			m.to = to;
			m.text = text;
			t.msgs.add(m);
			t.updated = Conversations.stamp();
			pms.put(m.id, m);
			Notices.add(to, "myinbox", Accounts.nickname(from) + ": " + text, 0, 0, 0);
			return true;
		});
	}
}
