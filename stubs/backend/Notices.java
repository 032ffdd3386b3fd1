/*
 * Replacement backend, notifications (own code, stands in for the app's server): the history the
 * drawer lists for each user (a post in a channel they follow or own, a follow-up in a conversation
 * they posted in, a private message, an access request to their channel and its answer), and the
 * push tokens of each user, all in memory. No pushes go out from here.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Notices {
	static class Notice {
		int userId, convId, channelId, requestId;
		String type, text;
		long ts;
	}

	static final List<Notice> notices = new ArrayList<Notice>();
	/** user id -> push tokens */
	static final Map<Integer, Set<String>> tokens = new HashMap<Integer, Set<String>>();

	static void reset() {
		synchronized (Channels.LOCK) {
			notices.clear();
			tokens.clear();
		}
	}

	/** type: "mychannel", "myposts", "myinbox", "myinbox_ch_req", "myinbox_ch_accept" or "myinbox_ch_reject". */
	static void add(int userId, String type, String text, int convId, int channelId, int requestId) {
		Notice n = new Notice();
		n.userId = userId;
		n.type = type;
		n.text = text;
		n.convId = convId;
		n.channelId = channelId;
		n.requestId = requestId;
		n.ts = Conversations.stamp();
		notices.add(n);
	}

	/** A Notifications bean; an access request shows the request's state now. */
	static JSONObject bean(Notice n) throws Exception {
		Channels.Req r = Channels.requests.get(n.requestId);
		return new JSONObject().put("notifyType", n.type).put("notification_Message", n.text).put("conversationId", n.convId)
				.put("channelId", n.channelId).put("channelRequestId", n.requestId).put("channelAccessStatus", r == null ? 0 : r.status)
				.put("ageInSec", Conversations.age(n.ts)).put("timestamp", n.ts);
	}

	static void register() {
		// lastReadStamp 0: the newest page; else the page older than that notification.
		Channels.on("getNotificationHistory", (a, ex) -> {
			List<Notice> list = new ArrayList<Notice>();
			for (Notice n : notices)
				if (n.userId == a.optInt("userId"))
					list.add(n);
			long ts = a.optLong("lastReadStamp");
			JSONArray page = new JSONArray();
			for (Notice n : Conversations.page(list, n -> n.ts, ts == 0 ? "" : "old", ts, 20))
				page.put(bean(n));
			return page;
		});
		Channels.on("registerUserForPushNotification", (a, ex) -> {
			if (!Accounts.exists(a.optInt("userId")) || Backend.str(a, "deviceToken").isEmpty())
				return false;
			tokens.computeIfAbsent(a.getInt("userId"), k -> new LinkedHashSet<String>()).add(a.getString("deviceToken"));
			return true;
		});
		// {"req": {"reqUserId": n, "userDeviceTokenList": [{"userId": "..", "deviceToken": ".."}, ...]}}
		Channels.on("unregisterUserForPushNotification", (a, ex) -> {
			JSONObject req = a.optJSONObject("req");
			JSONArray list = req == null ? null : req.optJSONArray("userDeviceTokenList");
			if (list == null || !Accounts.exists(req.optInt("reqUserId")))
				return false;
			boolean removed = false;
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Set<String> set = tokens.get(Channels.id(o, "userId"));
				removed |= set != null && set.remove(Backend.str(o, "deviceToken"));
			}
			return removed;
		});
		// Drops what the user registered before on this device (the device id is Android's).
		Channels.on("deleteToken", (a, ex) -> {
			if (!Accounts.exists(a.optInt("userId")))
				return false;
			tokens.remove(a.optInt("userId"));
			return true;
		});
	}
}
