/*
 * Turns each backend call into one JSON POST and converts the reply into the Java type the caller
 * expects. Arguments pass through json, which reflects over bean fields, into post. post returns
 * the parsed reply or null, and a converter (bool, number, text, object, one, list, channels)
 * first unwraps a lone "result" key and then maps the value, falling back to false, a given
 * number, null or an empty collection. value rebuilds beans field by field through reflection. The
 * class keeps no instance state; the shared state is the two static base addresses, App in login,
 * and MyApplication's counters.
 */
package com.bravemex.flywheel.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.PrivateConversation;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.PublicConversation;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The app's link to its backend. Every call is "POST {API}{methodName}" with a JSON object body
 * keyed by the parameter names below; the reply is JSON: a bean as an object keyed by the bean's
 * field names (nested beans nested, lists as arrays), a list as an array, and a plain value
 * (boolean, int, String) as {"result": value}. A reply of {"result": null} or a non-2xx status
 * is a failure.
 *
 * Media uploads (UploadMedia, UploadMediaAudio, UploadFb) send the file's bytes base64-encoded
 * in the JSON body under "data", next to their parameters, and get back {"result": mediaKey}.
 * The bytes of a media key are fetched with GET {FULL_API}{key}.
 *
 * Tokens sent as "authToken" lose any "#millis" suffix App adds to stored passwords.
 */
public class Client {

	public static String API = System.getProperty("flywheel.api", "http://127.0.0.1:8642/api/");
	/**
	 * Media keys are appended to this base the same way, with no encoding of the key.
	 */
	public static String FULL_API = System.getProperty("flywheel.media", "http://127.0.0.1:8642/media/");

	// Accounts

	/** Reply: a Profile object (userId, nickname, userName, authenToken); it is a guest (auto) account. */
	public Profile createName(String venueName) {
		// one gives null when the reply is not an object or a field fails to convert, and then no
		// guest flag is set.
		Profile profile = one(Profile.class, post("createName", "venueName", venueName));
		if (profile != null)
			profile.setAuto(true);
		return profile;
	}

	public boolean checkAvailable(String nickname) {
		// bool counts only a JSON true or the string "true"; a reply of 1 reads as false.
		return bool(post("checkAvailable", "nickname", nickname));
	}

	/** 1 ok, 2 email already linked, -1 error. */
	public int register(String nickname, String email, String password, String alias) {
		// number takes only a JSON number, so a reply of the string "1" yields the fallback -1.
		return number(post("register", "nickname", nickname, "email", email, "password", password, "alias", alias), -1);
	}

	/** Reply: a Profile object (userId, nickname, userName, authenToken); it becomes App's profile. */
	public boolean login(String username, String password) {
		Profile profile = one(Profile.class, post("login", "username", username, "password", password));
		// A reply object without a userId leaves the field at 0, which is treated as a failed
		// login.
		if (profile == null || profile.getUserId() == 0)
			return false;
		profile.setAuto(false);
		profile.setPassword(password);
		// Keeps the name the user typed when the reply carries none.
		if (profile.getUserName() == null)
			profile.setUserName(username);
		// saveProfile is reached only after a successful login, so a failed attempt leaves App's
		// stored profile untouched.
		App.getInstance().saveProfile(profile);
		return true;
	}

	public boolean forgotPassword(String email) {
		return bool(post("forgotPassword", "email", email));
	}

	public boolean changePassword(int userId, String oldPwd, String newPwd) {
		return bool(post("changePassword", "userId", userId, "oldPwd", oldPwd, "newPwd", newPwd));
	}

	public boolean editProfile(int userId, String nickname, String email) {
		return bool(post("editProfile", "userId", userId, "nickname", nickname, "email", email));
	}

	/** Same call name as above; the body holds only "jsonReq" (the JSON text as a string). */
	public int editProfile(String jsonReq) {
		// A reply that is not a number after unwrapping yields -1.
		return number(post("editProfile", "jsonReq", jsonReq), -1);
	}

	public UserInfo getUserInfo(int userId) {
		return one(UserInfo.class, post("getUserInfo", "userId", userId));
	}

	public UserInfo getPublicUserInfo(int userId) {
		return one(UserInfo.class, post("getPublicUserInfo", "userId", userId));
	}

	/** Reply: a flat object of strings (image_key, cover_image_key, name, userName, ...). */
	public HashMap<String, String> getProfileData(int userId, int loginUserId) {
		// A reply of the form {"result": {...}} is unwrapped first; a bare object whose only key
		// is "result" would be unwrapped too.
		Object v = unwrap(post("getProfileData", "userId", userId, "loginUserId", loginUserId));
		if (!(v instanceof JSONObject))
			return null;
		JSONObject o = (JSONObject) v;
		HashMap<String, String> map = new HashMap<String, String>();
		for (Iterator<?> keys = o.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			// optString turns non-string values into text, so a numeric 5 is stored as "5".
			map.put(key, o.optString(key));
		}
		return map;
	}

	public boolean editNotificationSettings(int userId, boolean app, boolean email) {
		return bool(post("editNotificationSettings", "userId", userId, "app", app, "email", email));
	}

	public boolean submitFeedback(String type, String comment, String username) {
		return bool(post("submitFeedback", "type", type, "comment", comment, "username", username));
	}

	// Venues

	public Vector<Venue> getVanues(double lat, double lng, long radius, int maxCount) {
		// list gives null when the reply is not an array or any item fails to convert, and this
		// method passes that null on, unlike the calls wrapped in nonNull.
		return list(Venue.class, post("getVanues", "lat", lat, "lng", lng, "radius", radius, "maxCount", maxCount), new Vector<Venue>());
	}

	public Vector<Venue> getWelcomeVenues(int userId, double lat, double lng) {
		return list(Venue.class, post("getWelcomeVenues", "userId", userId, "lat", lat, "lng", lng), new Vector<Venue>());
	}

	public Vector<Venue> getSearchJson(String query, double lat, double lng) {
		return list(Venue.class, post("getSearchJson", "query", query, "lat", lat, "lng", lng), new Vector<Venue>());
	}

	public Vector<Venue> getLinkedVanues(int venueId) {
		return list(Venue.class, post("getLinkedVanues", "venueId", venueId), new Vector<Venue>());
	}

	public Vector<Venue> getFavorites(int userId) {
		return list(Venue.class, post("getFavorites", "userId", userId), new Vector<Venue>());
	}

	public Vector<Venue> getPopular() {
		// nonNull turns a failed call into an empty Vector, so callers cannot tell a failure from
		// an empty list.
		return nonNull(list(Venue.class, post("getPopular"), new Vector<Venue>()));
	}

	public Vector<Venue> getRecentVanues(int userId) {
		return list(Venue.class, post("getRecentVanues", "userId", userId), new Vector<Venue>());
	}

	public boolean setCurrentVenue(int userId, int venueId) {
		return bool(post("setCurrentVenue", "userId", userId, "venueId", venueId));
	}

	public boolean makeFavorite(int userId, int venueId, boolean favorite) {
		return bool(post("makeFavorite", "userId", userId, "venueId", venueId, "favorite", favorite));
	}

	public Vector<Venue> getVenueById(int venueId) {
		return list(Venue.class, post("getVenueById", "venueId", venueId), new Vector<Venue>());
	}

	public String getVenueNameById(String venueId) {
		// Null when the call fails or the value is JSON null; any other value, numbers included,
		// comes back as its text.
		return text(post("getVenueNameById", "venueId", venueId));
	}

	/** Reply {"result": token} when the password is right, {"result": null} when wrong. */
	public String verifyVenuePassword(String venueId, String password) {
		// Trace of a wrong password: unwrap turns {"result": null} into JSONObject.NULL, and text
		// maps that to null.
		return text(post("verifyVenuePassword", "venueId", venueId, "password", password));
	}

	public String getClVenuePassword(int venueId, int userId) {
		return text(post("getClVenuePassword", "venueId", venueId, "userId", userId));
	}

	// Channels

	public Vector<Channel> getChannels(int venueId, String type) {
		// channels overwrites each entry's channelType with the type passed in, whatever the reply
		// said; a failed call gives an empty Vector.
		return nonNull(channels(type, post("getChannels", "venueId", venueId, "type", type)));
	}

	/** start is a page index (pages of 20). */
	public Vector<Channel> getChannels_start_end(int venueId, String type, String start) {
		// start is sent as a JSON string, not a number.
		return nonNull(channels(type, post("getChannels_start_end", "venueId", venueId, "type", type, "start", start)));
	}

	public Vector<Channel> getChannels_Access(int venueId, int userId) {
		// These entries are tagged "access" whatever the reply holds.
		return nonNull(channels("access", post("getChannels_Access", "venueId", venueId, "userId", userId)));
	}

	public Vector<Channel> getNearbyTrendingChannels(double lat, double lng, int venueId, String type) {
		return nonNull(channels(type, post("getNearbyTrendingChannels", "lat", lat, "lng", lng, "venueId", venueId, "type", type)));
	}

	public Vector<Channel> getMyOwnChannels(int userId) {
		// Not wrapped in nonNull, so a failed call returns null.
		return channels("myown", post("getMyOwnChannels", "userId", userId));
	}

	public Vector<Channel> getSubscribedChannels(int userId) {
		return channels("subscribed", post("getSubscribedChannels", "userId", userId));
	}

	public Vector<Channel> getChannelsByName(String name, double lat, double lng) {
		return channels("search", post("getChannelsByName", "name", name, "lat", lat, "lng", lng));
	}

	/** Keeps a channelType the reply carries, else "info". */
	public Channel getChannelInfo(int channelId) {
		Channel channel = one(Channel.class, post("getChannelInfo", "channelId", channelId));
		if (channel != null && channel.getChannelType() == null)
			channel.setChannelType("info");
		return channel;
	}

	public String getChannelNameById(String channelId) {
		return text(post("getChannelNameById", "channelId", channelId));
	}

	public String getDonateRecipient(String channelId) {
		return text(post("getDonateRecipient", "channelId", channelId));
	}

	public String getPremiumChannelInfo(int channelId) {
		return text(post("getPremiumChannelInfo", "channelId", channelId));
	}

	/** Reply: {"channelId": n} when made; an object without channelId when the name is taken. */
	public JSONObject createChannel(String userId, String venueId, String name, boolean isPrivate, String detail, String detail2) {
		// object does not unwrap, so a reply of {"result": ...} comes back as that object; any
		// non-object reply gives null.
		return object(post("createChannel", "userId", userId, "venueId", venueId, "name", name, "isPrivate", isPrivate,
				"detail", detail, "detail2", detail2));
	}

	public boolean editChannel(String userId, String channelId, String name, String password, String detail, boolean isPasswordChange, boolean isPrivate) {
		return bool(post("editChannel", "userId", userId, "channelId", channelId, "name", name, "password", password,
				"detail", detail, "isPasswordChange", isPasswordChange, "isPrivate", isPrivate));
	}

	public boolean deleteChannel(String channelId, String userId) {
		return bool(post("deleteChannel", "channelId", channelId, "userId", userId));
	}

	public boolean updateChannelMedia(int channelId, String mediaKey, String fileType) {
		return bool(post("updateChannelMedia", "channelId", channelId, "mediaKey", mediaKey, "fileType", fileType));
	}

	public String verifyChannelPassword(String channelId, String password) {
		return text(post("verifyChannelPassword", "channelId", channelId, "password", password));
	}

	public String getAuthTokenChannel(Integer userId, Integer channelId) {
		return text(post("getAuthTokenChannel", "userId", userId, "channelId", channelId));
	}

	/** MyApplication.REQUEST_* (0 new, 1 pending, 2 accepted, 3 denied); -1 when the call fails. */
	public int getChannelAccessStatus(int userId, int channelId) {
		// The fallback -1 is kept apart from 0, which is a real status.
		return number(post("getChannelAccessStatus", "userId", userId, "channelId", channelId), -1);
	}

	public boolean requestChannelAccess(int userId, int channelId) {
		return bool(post("requestChannelAccess", "userId", userId, "channelId", channelId));
	}

	public ArrayList<UserInfo> getPrivateChannelUsers(Integer userId, Integer channelId) {
		// Boxed parameters may be null; json sends them as JSON null.
		return list(UserInfo.class, post("getPrivateChannelUsers", "userId", userId, "channelId", channelId), new ArrayList<UserInfo>());
	}

	public boolean acceptChannelAccessRequest(int userId, int requestId) {
		return bool(post("acceptChannelAccessRequest", "userId", userId, "requestId", requestId));
	}

	public boolean denyChannelAccessRequest(int userId, int requestId) {
		return bool(post("denyChannelAccessRequest", "userId", userId, "requestId", requestId));
	}

	// Follows

	public boolean getChannelFollowStatus(int userId, int channelId) {
		return bool(post("getChannelFollowStatus", "userId", userId, "channelId", channelId));
	}

	public boolean addFollowChannel(int userId, int channelId) {
		return bool(post("addFollowChannel", "userId", userId, "channelId", channelId));
	}

	public boolean deleteFollowChannel(int userId, int channelId) {
		return bool(post("deleteFollowChannel", "userId", userId, "channelId", channelId));
	}

	/** Reply: {"channelCount": unread in own channels, "subscriptionCount": unread in subscribed ones}. */
	public boolean getTotalFollowChannelNewMessageCounts(Integer userId) {
		// object is used without unwrap, so the counts must sit at the top level of the reply.
		JSONObject o = object(post("getTotalFollowChannelNewMessageCounts", "userId", userId));
		if (o == null || !o.has("channelCount"))
			return false;
		MyApplication.MY_CHANNEL_COUNT = o.optInt("channelCount");
		// optInt gives 0 for a missing key, so a reply with only channelCount zeroes the
		// subscription count. The counts are written to static fields; the return value only says
		// whether they were updated.
		MyApplication.MY_SUBSCRIPTION_COUNT = o.optInt("subscriptionCount");
		return true;
	}

	public boolean markFollowChannelAsRead(int userId, int channelId) {
		return bool(post("markFollowChannelAsRead", "userId", userId, "channelId", channelId));
	}

	public boolean addUserToFavorite(int loginUserId, int userId) {
		return bool(post("addUserToFavorite", "loginUserId", loginUserId, "userId", userId));
	}

	public boolean removeUserFromFavorite(int loginUserId, int userId) {
		return bool(post("removeUserFromFavorite", "loginUserId", loginUserId, "userId", userId));
	}

	// Conversations and messages

	public ArrayList<Conversation> getVenueFeedConversations(int userId, int venueId, String topOrDown, long fromTs, String authToken) {
		// token strips the stored suffix before sending; a failed call gives an empty list.
		return nonNull(list(Conversation.class, post("getVenueFeedConversations", "userId", userId, "venueId", venueId,
				"topOrDown", topOrDown, "fromTs", fromTs, "authToken", token(authToken)), new ArrayList<Conversation>()));
	}

	public Vector<Conversation> getConversations(int channelId, long ts, String topOrDown, String authToken, int cnt, String accessType, int userId) {
		// ts is a long and goes out as a JSON number without loss.
		return list(Conversation.class, post("getConversations", "channelId", channelId, "ts", ts, "topOrDown", topOrDown,
				"authToken", token(authToken), "cnt", cnt, "accessType", accessType, "userId", userId), new Vector<Conversation>());
	}

	public Vector<Conversation> getConversations_forPrivateChannel(int channelId, long ts, String topOrDown, String authToken, int cnt, String accessType, int userId) {
		return list(Conversation.class, post("getConversations_forPrivateChannel", "channelId", channelId, "ts", ts, "topOrDown", topOrDown,
				"authToken", token(authToken), "cnt", cnt, "accessType", accessType, "userId", userId), new Vector<Conversation>());
	}

	public Vector<Conversation> getFbConversations(int channelId, long ts, String topOrDown, String authToken, int cnt, String accessType, String userId, boolean showAdmin) {
		return list(Conversation.class, post("getFbConversations", "channelId", channelId, "ts", ts, "topOrDown", topOrDown,
				"authToken", token(authToken), "cnt", cnt, "accessType", accessType, "userId", userId, "showAdmin", showAdmin),
				new Vector<Conversation>());
	}

	public Vector<Message> getMessages(int conversationId, long ts, String olderOrNewer, String authToken, int userId) {
		return list(Message.class, post("getMessages", "conversationId", conversationId, "ts", ts, "olderOrNewer", olderOrNewer,
				"authToken", token(authToken), "userId", userId), new Vector<Message>());
	}

	public Conversation getConversationInfo(int conversationId) {
		return one(Conversation.class, post("getConversationInfo", "conversationId", conversationId));
	}

	public Message getMessageInfo(int messageId) {
		return one(Message.class, post("getMessageInfo", "messageId", messageId));
	}

	/** req is the AddConversation object; the reply object is returned as it came. */
	public JSONObject NewConversation(AddConversation req, String authToken, String imageName) {
		// json serializes req by reflection: every non-static, non-null field, inherited ones
		// included, keyed by field name.
		return object(post("NewConversation", "req", req, "authToken", token(authToken), "imageName", imageName));
	}

	public JSONObject AddToConversation(AddConversation req, String authToken, String imageName) {
		return object(post("AddToConversation", "req", req, "authToken", token(authToken), "imageName", imageName));
	}

	public Vector<Conversation> getPopularConversations() {
		return list(Conversation.class, post("getPopularConversations"), new Vector<Conversation>());
	}

	public Vector<Conversation> getNearByConversations(String lat, String lng) {
		return list(Conversation.class, post("getNearByConversations", "lat", lat, "lng", lng), new Vector<Conversation>());
	}

	public String getShareUrl(int conversationId) {
		return text(post("getShareUrl", "conversationId", conversationId));
	}

	public ArrayList<Message> getVenueMessagesWithMedia(int userId, int venueId, long ts) {
		return list(Message.class, post("getVenueMessagesWithMedia", "userId", userId, "venueId", venueId, "ts", ts), new ArrayList<Message>());
	}

	public boolean flagMessageAsLike(int userId, int messageId) {
		return bool(post("flagMessageAsLike", "userId", userId, "messageId", messageId));
	}

	public boolean flagMessageAsDeLike(int userId, int messageId) {
		return bool(post("flagMessageAsDeLike", "userId", userId, "messageId", messageId));
	}

	public boolean flagMessageAsSpam(int userId, int messageId) {
		return bool(post("flagMessageAsSpam", "userId", userId, "messageId", messageId));
	}

	public boolean DeleteMessage(int userId, int messageId) {
		return bool(post("DeleteMessage", "userId", userId, "messageId", messageId));
	}

	public boolean flagMessageAsFbLike(String userId, String msgId, String token) {
		return bool(post("flagMessageAsFbLike", "userId", userId, "msgId", msgId, "token", token));
	}

	public boolean flagMessageAsFbDisLike(String userId, String msgId, String token) {
		return bool(post("flagMessageAsFbDisLike", "userId", userId, "msgId", msgId, "token", token));
	}

	public Vector<PublicConversation> getPublicConversations(int userId, long ts, String olderOrNewer, int cnt) {
		return list(PublicConversation.class, post("getPublicConversations", "userId", userId, "ts", ts, "olderOrNewer", olderOrNewer,
				"cnt", cnt), new Vector<PublicConversation>());
	}

	public int getPublicConversationsCount(int userId) {
		// The fallback 0 makes a failed call look like no conversations.
		return number(post("getPublicConversationsCount", "userId", userId), 0);
	}

	public boolean MarkPublicConversationAsRead(int userId, int conversationId) {
		return bool(post("MarkPublicConversationAsRead", "userId", userId, "conversationId", conversationId));
	}

	public String getTotalBagesCount(int userId) {
		return text(post("getTotalBagesCount", "userId", userId));
	}

	// Inbox

	public Vector<PrivateConversation> getPrivateConversations(int userId, long nowMillis) {
		return list(PrivateConversation.class, post("getPrivateConversations", "userId", userId, "nowMillis", nowMillis),
				new Vector<PrivateConversation>());
	}

	public Vector<PrivateConversation> getPrivateConversationsV2(int userId, long ts, String topOrDown, int cnt) {
		return list(PrivateConversation.class, post("getPrivateConversationsV2", "userId", userId, "ts", ts, "topOrDown", topOrDown,
				"cnt", cnt), new Vector<PrivateConversation>());
	}

	public int getPrivateConversationsCount(int userId, long nowMillis) {
		return number(post("getPrivateConversationsCount", "userId", userId, "nowMillis", nowMillis), 0);
	}

	public boolean markPrivateMessagesAsRead(int userId, Integer[] privateMessageIds) {
		// Arrays.asList gives json a Collection, which it sends as an array. The array must not be
		// null: asList runs before post, and its exception is not caught here.
		return bool(post("markPrivateMessagesAsRead", "userId", userId, "privateMessageIds", Arrays.asList(privateMessageIds)));
	}

	/** msg is the Message object; its userId is the recipient. */
	public boolean sendMessage(int fromUserId, Message msg) {
		// msg is serialized field by field like any bean; null fields are left out of the object.
		return bool(post("sendMessage", "fromUserId", fromUserId, "msg", msg));
	}

	// Notifications and push tokens

	public Vector<Notifications> getNotificationHistory(int userId, long lastReadStamp) {
		return list(Notifications.class, post("getNotificationHistory", "userId", userId, "lastReadStamp", lastReadStamp),
				new Vector<Notifications>());
	}

	public boolean registerUserForPushNotification(int userId, String deviceToken) {
		return bool(post("registerUserForPushNotification", "userId", userId, "deviceToken", deviceToken));
	}

	/** Body {"req": {"reqUserId": n, "userDeviceTokenList": [{"userId": "..", "deviceToken": ".."}]}}. */
	public boolean unregisterUserForPushNotification(JSONObject req) {
		// A JSONObject passes through json unchanged.
		return bool(post("unregisterUserForPushNotification", "req", req));
	}

	public boolean deleteToken(int userId, String deviceId) {
		return bool(post("deleteToken", "userId", userId, "deviceId", deviceId));
	}

	// Media

	public String UploadMedia(String filePath, String key, String keyPrefix, boolean uploadThumb) {
		// base64 gives null when the file cannot be read, and then no request is made.
		String data = base64(filePath);
		// The whole file is held in memory and base64 grows it by a third: a 3 MB file goes out as
		// a 4 MB string.
		return data == null ? null : text(post("UploadMedia", "filePath", filePath, "key", key, "keyPrefix", keyPrefix,
				"uploadThumb", uploadThumb, "data", data));
	}

	public String UploadMediaAudio(String filePath, String key, String keyPrefix, boolean uploadThumb) {
		String data = base64(filePath);
		return data == null ? null : text(post("UploadMediaAudio", "filePath", filePath, "key", key, "keyPrefix", keyPrefix,
				"uploadThumb", uploadThumb, "data", data));
	}

	public String UploadFb(String filePath, String msgId, String message, String token) {
		String data = base64(filePath);
		return data == null ? null : text(post("UploadFb", "filePath", filePath, "msgId", msgId, "message", message,
				"token", token, "data", data));
	}

	public boolean UpdateMessageMedia(int messageId, String key) {
		return bool(post("UpdateMessageMedia", "messageId", messageId, "key", key));
	}

	public boolean UpdateMessageMediaAudio(int messageId, String key, int durationSecs) {
		return bool(post("UpdateMessageMediaAudio", "messageId", messageId, "key", key, "durationSecs", durationSecs));
	}

	public boolean updateUserMedia(int userId, String key, String fileType) {
		return bool(post("updateUserMedia", "userId", userId, "key", key, "fileType", fileType));
	}

	/** GET {FULL_API}{key}, scaled to width x height when both are positive. */
	public Bitmap retriveMedia(String key, int width, int height) {
		try {
			// openStream does a GET; on an error status HttpURLConnection throws when the body is
			// read, which ends in the catch below.
			InputStream in = new URL(FULL_API + key).openStream();
			byte[] bytes = read(in);
			// decodeByteArray gives null for bytes that are not an image, and that null is
			// returned as is.
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// Scaling ignores the aspect ratio: 800x600 at 100x100 is squashed to a square.
			return bitmap == null || width <= 0 || height <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Reply {"result": the user's picture key} (null when none); the picture is then fetched by key. */
	public Bitmap retriveMediaUserProfile(int targetUserId, boolean flag) {
		String key = text(post("retriveMediaUserProfile", "targetUserId", targetUserId, "flag", flag));
		// 0 by 0 skips scaling, so the picture comes at its stored size.
		return key == null || key.length() == 0 ? null : retriveMedia(key, 0, 0);
	}

	// Misc

	/** Never null: an empty object when the call fails. */
	public JSONObject getAppDefaults() {
		Object v = unwrap(post("getAppDefaults"));
		// unwrap accepts the defaults either bare or inside {"result": ...}.
		return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
	}

	/** Goes as POST {API}sendPUTRequest with {"relativePath": "users/{id}/..."}. */
	public boolean sendPUTRequest(String relativePath) {
		// Only the path is sent; the server carries out the request.
		return bool(post("sendPUTRequest", "relativePath", relativePath));
	}

	// Helpers

	/** POST {API}{name} with the body {key: value, ...}; the parsed reply, or null on any failure. */
	private Object post(String name, Object... keysAndValues) {
		// Building the body sits inside the try, so a serialization failure also yields null.
		try {
			JSONObject body = new JSONObject();
			// Arguments are read in pairs. An odd count or a key that is not a String throws, and
			// the catch turns that into null.
			for (int i = 0; i < keysAndValues.length; i += 2)
				body.put((String) keysAndValues[i], json(keysAndValues[i + 1]));
			// The name is appended to API as is, without URL encoding.
			HttpURLConnection con = (HttpURLConnection) new URL(API + name).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Only 2xx counts. A 204 still fails: its empty body makes nextValue throw, which
			// gives null.
			if (con.getResponseCode() / 100 != 2)
				return null;
			// nextValue yields a JSONObject, JSONArray, String, Boolean, Number or
			// JSONObject.NULL; the body is always decoded as UTF-8.
			return new JSONTokener(new String(read(con.getInputStream()), "UTF-8")).nextValue();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** {"result": v} becomes v; anything else stays as it is. */
	private static Object unwrap(Object reply) {
		// Only an object with exactly one key is unwrapped: {"result": 5, "x": 1} stays an object,
		// so number on it returns its fallback.
		if (reply instanceof JSONObject && ((JSONObject) reply).length() == 1 && ((JSONObject) reply).has("result"))
			return ((JSONObject) reply).opt("result");
		return reply;
	}

	private static JSONObject object(Object reply) {
		return reply instanceof JSONObject ? (JSONObject) reply : null;
	}

	private static boolean bool(Object reply) {
		Object v = unwrap(reply);
		// The text compare accepts both a JSON true and the string "true"; "TRUE" and 1 read as
		// false.
		return v != null && "true".equals(v.toString());
	}

	private static int number(Object reply, int fail) {
		Object v = unwrap(reply);
		// intValue truncates: 2.9 gives 2, and a value beyond the int range wraps.
		return v instanceof Number ? ((Number) v).intValue() : fail;
	}

	private static String text(Object reply) {
		Object v = unwrap(reply);
		// v is null when post failed, and NULL when the reply held JSON null.
		return v == null || v == JSONObject.NULL ? null : v.toString();
	}

	private static <T> T one(Class<T> type, Object reply) {
		Object v = unwrap(reply);
		try {
			// The target class itself serves as the generic type, so a collection type passed here
			// has no item type to read.
			return v instanceof JSONObject ? type.cast(value(type, type, v)) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Fills into from a JSON array reply; null when the reply is no array. */
	private static <T, C extends Collection<T>> C list(Class<T> type, Object reply, C into) {
		Object v = unwrap(reply);
		if (!(v instanceof JSONArray))
			return null;
		try {
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				into.add(type.cast(value(type, type, ((JSONArray) v).get(i))));
			return into;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static <T> Vector<T> nonNull(Vector<T> list) {
		return list == null ? new Vector<T>() : list;
	}

	private static <T> ArrayList<T> nonNull(ArrayList<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	private static Vector<Channel> channels(String type, Object reply) {
		// On a failed call the null passes through untagged.
		Vector<Channel> list = list(Channel.class, reply, new Vector<Channel>());
		if (list != null)
			for (Channel channel : list)
				channel.setChannelType(type);
		return list;
	}

	/** A JSON value turned into the given Java type; beans are filled field by field by name. */
	@SuppressWarnings("unchecked")
	private static Object value(Class<?> type, Type generic, Object v) throws Exception {
		// A null for a primitive field never reaches here; the bean loop skips it so the default
		// stays.
		if (v == null || v == JSONObject.NULL)
			return null;
		if (type == String.class)
			return v.toString();
		// num accepts numeric strings, and the cast truncates: "12" gives 12, and 3.7 gives 3.
		if (type == int.class || type == Integer.class)
			return (int) num(v);
		if (type == long.class || type == Long.class)
			return (long) num(v);
		if (type == double.class || type == Double.class)
			return num(v);
		if (type == float.class || type == Float.class)
			return (float) num(v);
		// Same rule as bool: only true or "true" count.
		if (type == boolean.class || type == Boolean.class)
			return "true".equals(v.toString());
		if (Collection.class.isAssignableFrom(type)) {
			// Reached for bean fields declared with a type argument, such as Vector<Message>; the
			// cast needs that argument to be a plain class.
			Class<?> item = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
			// An interface such as List gets an ArrayList; a concrete class such as Vector is
			// built through its no-arg constructor.
			Collection<Object> list = type.isInterface() ? new ArrayList<Object>() : (Collection<Object>) type.getDeclaredConstructor().newInstance();
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				list.add(value(item, item, ((JSONArray) v).get(i)));
			return list;
		}
		// For any other type a non-object value is returned raw; if it does not fit the field,
		// field.set throws and the whole conversion fails.
		if (!(v instanceof JSONObject))
			return v;
		// Every bean needs a no-arg constructor, which may be private since access is forced.
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object bean = constructor.newInstance();
		// The class chain is walked so inherited fields are filled too; a field name declared at
		// two levels is set at both.
		for (Class<?> k = type; k != Object.class; k = k.getSuperclass())
			for (Field field : k.getDeclaredFields()) {
				// opt gives null for a missing key, so the field keeps the value the constructor
				// gave it.
				Object fv = ((JSONObject) v).opt(field.getName());
				// JSON null is skipped for primitives, which keep their default, but it sets
				// object fields to null.
				if (fv == null || Modifier.isStatic(field.getModifiers()) || (fv == JSONObject.NULL && field.getType().isPrimitive()))
					continue;
				field.setAccessible(true);
				field.set(bean, value(field.getType(), field.getGenericType(), fv));
			}
		return bean;
	}

	private static double num(Object v) {
		// A non-numeric string throws NumberFormatException, which makes one or list return null.
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
	}

	/** A Java value as JSON; beans become objects keyed by their field names. */
	private static Object json(Object o) throws Exception {
		// A top-level null argument becomes JSON null, so its key is still sent; null bean fields
		// are left out instead.
		if (o == null)
			return JSONObject.NULL;
		// Types not listed here, including arrays and characters, fall through and are reflected
		// as beans.
		if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof JSONObject || o instanceof JSONArray)
			return o;
		if (o instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) o)
				array.put(json(item));
			return array;
		}
		JSONObject bean = new JSONObject();
		// Private fields are read as well, so everything a bean holds is sent, subclass fields
		// first.
		for (Class<?> k = o.getClass(); k != Object.class; k = k.getSuperclass())
			for (Field field : k.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Object fv = field.get(o);
				if (fv != null)
					bean.put(field.getName(), json(fv));
			}
		return bean;
	}

	/** Drops the "#millis" App appends to stored passwords. */
	private static String token(String authToken) {
		// Cuts at the last '#': "abc#123" gives "abc", and "a#b#9" gives "a#b"; a token without
		// '#' is sent unchanged.
		return authToken == null || authToken.indexOf('#') < 0 ? authToken : authToken.substring(0, authToken.lastIndexOf('#'));
	}

	private static String base64(String filePath) {
		try {
			// NO_WRAP keeps the encoded text on one line, with no line breaks inside the JSON
			// string.
			return Base64.encodeToString(read(new FileInputStream(filePath)), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		// Drains the stream into memory before closing it; used for replies, downloads and upload
		// files alike.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
