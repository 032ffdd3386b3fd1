/*
 * Exercises the shared App singleton's channel, follow, conversation, private-message and
 * notification calls against the backend started on this machine, with no screens involved. Each
 * test creates fresh users through user(), which also logs the new user in, so the profile App
 * holds belongs to whoever registered or logged in last. Ids are read from that profile right
 * after each switch, so the order of user() and login() calls decides who acts. The helpers start
 * and reply build AddConversation requests, counts checks the static counters on MyApplication,
 * and find and notice scan lists and return null when nothing matches.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.PrivateConversation;
import com.bravemex.flywheel.util.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Vector;

/** Channels, follows, conversations, inbox and notifications through App against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsConversationsTest {
	static final int VENUE = 1;
	/**
	 * Raised once per new user, so nicknames stay distinct even when the nanoTime part repeats
	 * within one run.
	 */
	static int seq;
	/**
	 * The singleton is shared by every test, and its logged-in profile carries over from one call
	 * to the next.
	 */
	App app = App.getInstance();

	@Before
	public void setUp() {
		// The backend is started before the context is set, so that the App's calls have something
		// to reach from the first test on.
		Host.backend();
		app.setAppContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void channelIsCreatedFoundEditedAndDeleted() throws Exception {
		// The user b is created first and a second, so a is logged in afterwards and me is a's id.
		// The name embeds a's nickname, which keeps channel names unique across runs.
		String b = user(), a = user(), name = "Ch " + a;
		int me = app.getProfile().getUserId();
		int id = app.createChannel("" + me, "" + VENUE, name, false, "about it").getInt("channelId");
		Channel found = find(userChannels(), id);
		assertEquals(name, found.getName());
		assertTrue(new HashSet<Channel>(userChannels()).contains(found));
		// A second channel with the same name at the same venue must come back without a
		// channelId.
		assertFalse(app.createChannel("" + me, "" + VENUE, name, false, "again").has("channelId"));

		assertTrue(app.editChannel("" + me, "" + id, name + "!", "secret", "new", true, false));
		assertEquals(name + "!", app.getChannelInfo(id).getName());
		assertTrue(app.getChannelInfo(id).isPasswordProtected());
		assertNull(app.verifyChannelPassword("" + id, "wrong"));
		// A wrong password yields null, while the right one yields a token, which later opens the
		// protected channel's conversations for another user.
		String token = app.verifyChannelPassword("" + id, "secret");
		assertNotNull(token);

		// From here on, b acts as a user who is not the owner: reading without the token gives
		// null, and b's edit and delete must both fail.
		login(b);
		int other = app.getProfile().getUserId();
		assertNull(app.getConversations(id, 0, "", null, 20, "", other));
		assertNotNull(app.getConversations(id, 0, "", token, 20, "", other));
		assertFalse(app.editChannel("" + other, "" + id, "taken", "", "", false, false));
		assertFalse(app.deleteChannel("" + id, "" + other));
		assertTrue(app.deleteChannel("" + id, "" + me));
		assertNull(find(userChannels(), id));
		assertNull(app.getChannelInfo(id));
	}

	@Test
	public void ownerAcceptsAccessRequestFromNotificationHistory() throws Exception {
		String owner = user();
		int ownerId = app.getProfile().getUserId();
		// The channel is created private, so a plain follow is refused below and access has to be
		// requested instead.
		int id = app.createChannel("" + ownerId, "" + VENUE, "Private " + owner, true, "members only").getInt("channelId");
		// A second user is created and logged in; only its id is needed, so its nickname is
		// dropped.
		user();
		int asker = app.getProfile().getUserId();
		assertEquals(MyApplication.REQUEST_NEW, app.getChannelAccessStatus(asker, id));
		assertFalse(app.addFollowChannel(asker, id));
		assertTrue(app.requestChannelAccess(asker, id));
		assertEquals(MyApplication.REQUEST_PENDING, app.getChannelAccessStatus(asker, id));

		login(owner);
		Notifications request = notice(app.getNotificationHistory(ownerId, 0), "myinbox_ch_req", id);
		assertEquals(MyApplication.REQUEST_PENDING, request.getChannelAccessStatus());
		// Accepting with the asker's id must fail, so only the owner's id is able to accept the
		// request.
		assertFalse(app.acceptChannelAccessRequest(asker, request.getChannelRequestId()));
		assertTrue(app.acceptChannelAccessRequest(ownerId, request.getChannelRequestId()));
		assertEquals(MyApplication.REQUEST_ACCEPTED, notice(app.getNotificationHistory(ownerId, 0), "myinbox_ch_req", id).getChannelAccessStatus());
		assertEquals(MyApplication.REQUEST_ACCEPTED, app.getChannelAccessStatus(asker, id));
		assertNotNull(notice(app.getNotificationHistory(asker, 0), "myinbox_ch_accept", id));
	}

	@Test
	public void postInFollowedChannelRaisesCountUntilRead() throws Exception {
		String owner = user();
		int ownerId = app.getProfile().getUserId();
		int id = app.createChannel("" + ownerId, "" + VENUE, "Follow " + owner, false, "").getInt("channelId");
		String follower = user();
		int followerId = app.getProfile().getUserId();
		assertFalse(app.getChannelFollowStatus(followerId, id));
		assertTrue(app.addFollowChannel(followerId, id));
		assertTrue(app.getChannelFollowStatus(followerId, id));
		// The follower posts in the channel while the owner does not, and the follower's own post
		// leaves both of the follower's counts at zero.
		start(id, "my own post");
		counts(followerId, 0, 0);

		login(owner);
		// Once the owner has posted, the owner's own-channel count is expected to be 1 until
		// markFollowChannelAsRead runs, and the follower sees 1 in the subscribed count.
		int conv = start(id, "news for followers");
		counts(ownerId, 1, 0);
		assertTrue(app.markFollowChannelAsRead(ownerId, id));
		counts(ownerId, 0, 0);

		login(follower);
		counts(followerId, 0, 1);
		Notifications post = notice(app.getNotificationHistory(followerId, 0), "mychannel", id);
		assertEquals(conv, post.getConversationId());
		// A channel post notice is expected to carry a "(" in its text.
		assertTrue(post.getNotification_Message().contains("("));
		assertTrue(app.markFollowChannelAsRead(followerId, id));
		counts(followerId, 0, 0);
	}

	@Test
	public void conversationFollowUpsPageLikeSpamAndDelete() throws Exception {
		user();
		int starter = app.getProfile().getUserId();
		int id = app.createChannel("" + starter, "" + VENUE, "Talk " + starter, false, "").getInt("channelId");
		int conv = start(id, "first");
		user();
		int other = app.getProfile().getUserId();
		// Both replies come from the second user, who is now the one logged in.
		reply(conv, "second");
		reply(conv, "third");

		// Messages come newest first: third, second, first.
		Vector<Message> page = app.getMessages(conv, 0, "", null, other);
		assertEquals("third", page.get(0).getDescription());
		assertEquals("second", page.get(1).getDescription());
		assertEquals("first", page.get(2).getDescription());
		// Passing the timestamp of "second" with "old" returns only the older messages, so the
		// result holds just "first".
		Vector<Message> older = app.getMessages(conv, page.get(1).getTimestamp(), "old", null, other);
		assertEquals(1, older.size());
		assertEquals("first", older.get(0).getDescription());

		int startMsg = page.get(2).getMessageId();
		assertTrue(app.flagMessageAsLike(startMsg));
		// A second like of the same message is refused, so the count stays at 1; the dislike then
		// brings it back to 0.
		assertFalse(app.flagMessageAsLike(startMsg));
		assertEquals(1, app.getMessageInfo(startMsg).getNumLikes());
		assertTrue(app.flagMessageAsDisLike(startMsg));
		assertEquals(0, app.getMessageInfo(startMsg).getNumLikes());

		assertTrue(app.flagMessageAsSpam(startMsg));
		// Index 2 is still the starting message, because of the newest-first order.
		assertEquals(1, app.getMessages(conv, 0, "", null, other).get(2).getSpamCount());

		// The starting message cannot be deleted, but the reply "second" can, which leaves "third"
		// and "first".
		assertFalse(app.DeleteMessage(startMsg));
		assertTrue(app.DeleteMessage(page.get(1).getMessageId()));
		page = app.getMessages(conv, 0, "", null, other);
		assertEquals(2, page.size());
		assertEquals("third", page.get(0).getDescription());
	}

	@Test
	public void privateMessageReachesInboxAndIsMarkedRead() throws Exception {
		String to = user();
		int toId = app.getProfile().getUserId();
		user();
		Message msg = new Message();
		// The user id set on the Message names the recipient; the logged-in user is the sender.
		msg.setUserId(toId);
		msg.setDescription("hello there");
		assertTrue(app.sendMessage(msg));
		msg.setDescription("");
		// Once the description is empty, the same message must be refused.
		assertFalse(app.sendMessage(msg));

		login(to);
		assertEquals(1, app.getPrivateConversationCount());
		Vector<PrivateConversation> inbox = app.getPrivateConversationV2(toId, 0, "", 20);
		assertEquals(1, inbox.size());
		assertEquals("hello there", inbox.get(0).getFirstMessage().getMessage());
		assertFalse(inbox.get(0).getFirstMessage().isReadFlag());
		assertTrue(app.markPrivateMessageAsRead(new Integer[] { inbox.get(0).getFirstMessage().getMessageId() }));
		assertEquals(0, app.getPrivateConversationCount());
		assertTrue(app.getPrivateConversationV2(toId, 0, "", 20).get(0).getFirstMessage().isReadFlag());
	}

	/** A new user, registered and logged in as the app does; returns the nickname. */
	private String user() {
		// For example, a nanoTime ending in 12345 with seq at 3 gives "u12345x3". The register
		// call returns 1 on success.
		String nick = "u" + System.nanoTime() % 100000 + "x" + ++seq;
		assertEquals(1, app.register(nick, "", "pw", ""));
		login(nick);
		return nick;
	}

	private void login(String nick) {
		assertTrue(app.login(nick, "pw"));
		assertEquals(nick, app.getProfile().getNickname());
	}

	private int start(int channelId, String text) throws Exception {
		AddConversation req = new AddConversation();
		req.setChannelId(channelId);
		req.setDescription(text);
		return app.newConversation(req, null, null).getInt("conversationId");
	}

	private void reply(int conversationId, String text) throws Exception {
		AddConversation req = new AddConversation();
		req.setConversationId(conversationId);
		req.setDescription(text);
		assertTrue(app.addToConversation(req, null, null).has("messageId"));
	}

	private void counts(int userId, int own, int subscribed) {
		// The call fills the static MyApplication counters, and the values are read only after it
		// has returned true.
		assertTrue(app.getTotalFollowChannelNewMessageCounts(userId));
		assertEquals(own, MyApplication.MY_CHANNEL_COUNT);
		assertEquals(subscribed, MyApplication.MY_SUBSCRIPTION_COUNT);
	}

	/** The venue's user channels, page after page of 20 as the home screen loads them. */
	private Vector<Channel> userChannels() {
		// A new page is fetched while the total is a multiple of 20 and the last page was not
		// empty. The page index is all.size()/20, so after 40 channels page "2" is asked for, and
		// a total of 37 stops the loop.
		Vector<Channel> all = app.getChannels(VENUE, "user"), more;
		while (all.size() % 20 == 0 && !(more = app.getChannels_more(VENUE, "user", "" + all.size() / 20)).isEmpty())
			all.addAll(more);
		for (Channel c : all)
			assertEquals("user", c.getChannelType());
		return all;
	}

	/**
	 * Returns the first channel with that id, or null when there is none.
	 */
	private static Channel find(Vector<Channel> list, int channelId) {
		for (Channel c : list)
			if (c.getChannelId() == channelId)
				return c;
		return null;
	}

	/**
	 * Both the type and the channel id must match, and the first match in list order wins.
	 */
	private static Notifications notice(Vector<Notifications> list, String type, int channelId) {
		for (Notifications n : list)
			if (type.equals(n.getNotifyType()) && n.getChannelId() == channelId)
				return n;
		return null;
	}
}
