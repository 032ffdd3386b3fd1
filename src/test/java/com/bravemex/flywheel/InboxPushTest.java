package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.PrivateConversation;
import com.bravemex.flywheel.util.App;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Private messages, My Inbox, My Posts, the drawer's notifications and push, each driven from the
 * app's own screens with two users against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxPushTest {
	private static final String PASSWORD = "secret1";
	private static int runs;
	private String a, b;
	private int aId, bId;

	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		App.getInstance().setAppContext(RuntimeEnvironment.getApplication());
		String n = System.nanoTime() % 100000 + "n" + ++runs;
		a = "ua" + n;
		b = "ub" + n;
		aId = account(a);
		bId = account(b);
	}

	@After
	public void tearDown() {
		Host.closeAll();
	}

	/** SendMessage: a message typed to another user from their profile reaches that user; an empty one is refused. */
	@Test
	public void sendMessageFromProfile() {
		signIn(b);
		int conv = post(channel("Lost " + b, false), "Lost a blue umbrella");
		signIn(a);
		Activity profile = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
				.putExtra("userId", bId).putExtra("conversationId", conv).putExtra("otheruser", true));
		profile.findViewById(R.id.txtPrivateMessage).performClick();
		Activity send = Host.next(profile);
		assertTrue(send instanceof SendMessage);

		send.findViewById(R.id.done).performClick();
		assertEquals("Please enter message.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, inbox(bId).size());

		((EditText) send.findViewById(R.id.edit)).setText("I found it by the fountain");
		send.findViewById(R.id.done).performClick();
		assertTrue(Host.until(send::isFinishing, 20000));
		assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
		Vector<PrivateConversation> list = inbox(bId);
		assertEquals(1, list.size());
		assertEquals("I found it by the fountain", list.get(0).getFirstMessage().getMessage());
		assertEquals(aId, list.get(0).getFirstMessage().getFromUserId());
		assertEquals("Lost " + b, list.get(0).getChannelName());
	}

	/** PrivateMessage: the password requests of a protected channel and of a protected venue reach their creators. */
	@Test
	public void accessRequestsReachCreators() {
		signIn(b);
		int channel = channel("Club " + b, false);
		assertTrue(App.getInstance().editChannel("" + bId, "" + channel, "Club " + b, "pw", "", true, false));
		signIn(a);
		App.getInstance().savedVenue = App.getInstance().getVenueById(1);
		Activity verify = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProtectedChannelVerification.class)
				.putExtra("channelId", "" + channel).putExtra("channelName", "Club " + b).putExtra("channelcreator", b)
				.putExtra("creatoruid", bId));
		verify.findViewById(R.id.request).performClick();
		Activity request = Host.next(verify);
		assertTrue(request instanceof PrivateMessage);
		String text = ((EditText) request.findViewById(R.id.edit)).getText().toString();
		assertTrue(text, text.startsWith("Hi, I would like to join your channel Club " + b + " at venue Harbour Square."));
		request.findViewById(R.id.done).performClick();
		assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Your request for access has been sent to the Channel Owner.".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(request::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
		Vector<PrivateConversation> got = inbox(bId);
		assertEquals(1, got.size());
		assertEquals(text, got.get(0).getFirstMessage().getMessage());
		assertEquals(aId, got.get(0).getFirstMessage().getFromUserId());

		com.bravemex.flywheel.object.Venue library = App.getInstance().getVenueById(3);
		verify = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProtectedVenueVerification.class)
				.putExtra("venueId", "3").putExtra("venueName", library.getName())
				.putExtra("creatorName", library.getCreateUserNickname()).putExtra("creatorId", library.getCreateUserId()));
		int before = inbox(library.getCreateUserId()).size();
		verify.findViewById(R.id.request).performClick();
		request = Host.next(verify);
		// the text as the user has changed it is sent
		((EditText) request.findViewById(R.id.edit)).setText("Hello, may I join your community Old Town Library?");
		request.findViewById(R.id.done).performClick();
		assertTrue(Host.until(() -> "Your request for access has been sent to the Venue Owner.".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
		got = inbox(library.getCreateUserId());
		assertEquals(before + 1, got.size());
		assertEquals("Hello, may I join your community Old Town Library?", got.get(0).getFirstMessage().getMessage());
	}

	/**
	 * My Inbox: the other user's drawer badge and inbox show the messages, one row per conversation,
	 * older pages on scrolling, newer ones on a pull; expanding a row marks it read and lowers the
	 * badge; a reply goes back into the same conversation; leaving marks all read.
	 */
	@Test
	public void inbox() {
		signIn(a);
		int conv = post(channel("Talk " + a, false), "Anyone for chess?");
		Client client = new Client();
		for (int i = 0; i < 20; i++)
			assertTrue(client.sendMessage(aId, message(bId, 900000 + i, "old note " + i)));
		assertTrue(client.sendMessage(aId, message(bId, conv, "Yes, I play chess")));
		signIn(b);
		NewHomeActivity home = home();
		ExpandableListView menu = openDrawer(home);
		assertTrue(Host.until(() -> "21".equals(text(groupRow(menu, 11), R.id.notif_num)), 20000));
		ActivityController<PrivateConversationActivity> controller = clickGroup(home, menu, 11, PrivateConversationActivity.class);
		PrivateConversationActivity screen = controller.get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.msglist);
		assertTrue(Host.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 20, 20000));
		View row = groupRow(list, 0);
		assertEquals("Harbour Square : Talk " + a + " : Yes, I play chess", text(row, R.id.listtitle));
		assertEquals(a + " to Me", text(row, R.id.name));
		assertEquals(View.VISIBLE, row.findViewById(R.id.dot).getVisibility());

		// older pages come on scrolling to the end
		list.setSelection(list.getCount() - 1);
		assertTrue(Host.until(() -> list.getExpandableListAdapter().getGroupCount() == 21, 20000));
		assertEquals("old note 0", text(groupRow(list, 20), R.id.message));

		// expanding marks the conversation read and lowers the badge, once however often its row is
		// drawn meanwhile; the other rows stay unread
		list.setSelection(0);
		Host.until(() -> false, 500);
		list.performItemClick(groupRow(list, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		for (int i = 0; i < 3; i++)
			list.getExpandableListAdapter().getGroupView(0, true, null, list);
		assertTrue(Host.until(() -> DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT == 20, 20000));
		assertEquals(20, unread(bId));
		assertTrue(Host.until(() -> groupRow(list, 0).findViewById(R.id.dot).getVisibility() == View.INVISIBLE, 5000));
		Host.until(() -> false, 1000);
		assertEquals(20, DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT);
		assertEquals(View.VISIBLE, groupRow(list, 1).findViewById(R.id.dot).getVisibility());

		// a pull brings a new conversation to the top
		assertTrue(client.sendMessage(aId, message(bId, 800000, "Fresh news")));
		pull(list);
		assertTrue(Host.until(() -> list.getExpandableListAdapter().getGroupCount() == 22, 20000));
		assertEquals("Fresh news", text(groupRow(list, 0), R.id.message));
		// the list may keep the expanded position: the new row is closed first, then opened
		if (list.isGroupExpanded(0))
			tapGroup(list, 0);
		tapGroup(list, 0);
		assertTrue(Host.until(() -> unread(bId) == 20, 20000));
		assertTrue(Host.until(() -> groupRow(list, 0).findViewById(R.id.dot).getVisibility() == View.INVISIBLE, 5000));

		// a reply goes to the other user in the same conversation
		touch(groupRow(list, 1).findViewById(R.id.reply));
		Activity send = Host.next(screen);
		assertTrue(send instanceof SendMessage);
		((EditText) send.findViewById(R.id.edit)).setText("See you at six");
		send.findViewById(R.id.done).performClick();
		assertTrue(Host.until(send::isFinishing, 20000));
		PrivateConversation thread = null;
		for (PrivateConversation c : inbox(aId))
			if (c.getFirstMessage().getMessage().equals("Yes, I play chess"))
				thread = c;
		assertEquals("See you at six", thread.getMessages().get(0).getMessage());
		assertEquals(aId, thread.getMessages().get(0).getToUserId());

		// leaving marks all read
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(Host.until(() -> unread(bId) == 0, 20000));
	}

	/** My Inbox without a connection: a pull and a scroll for older ones say so and put their progress away. */
	@Test
	public void inboxOffline() {
		Client client = new Client();
		for (int i = 0; i < 21; i++)
			assertTrue(client.sendMessage(aId, message(bId, 900000 + i, "note " + i)));
		signIn(b);
		NewHomeActivity home = home();
		PrivateConversationActivity screen = clickGroup(home, openDrawer(home), 11, PrivateConversationActivity.class).get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.msglist);
		assertTrue(Host.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 20, 20000));
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String offline = "You have no connectivity. Please check and try again!";

		int toasts = ShadowToast.shownToastCount();
		pull(list);
		assertTrue(Host.until(() -> ShadowToast.shownToastCount() > toasts, 20000));
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.pull_to_refresh_progress).getVisibility());

		int more = ShadowToast.shownToastCount();
		list.setSelection(list.getCount() - 1);
		assertTrue(Host.until(() -> ShadowToast.shownToastCount() > more, 20000));
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.loadProgress).getVisibility() != View.VISIBLE);
		assertTrue(screen.findViewById(R.id.loadText).getVisibility() != View.VISIBLE);
		assertEquals(20, list.getExpandableListAdapter().getGroupCount());
	}

	/** My Posts: another user's follow-up shows as a new count on the post, and opening the post marks it read. */
	@Test
	public void myPosts() {
		signIn(a);
		int conv = post(channel("Garden " + a, false), "Who wants tomato seedlings?");
		AddConversation reply = new AddConversation();
		reply.setUserId(bId);
		reply.setUserName(b);
		reply.setConversationId(conv);
		reply.setDescription("Me please!");
		assertTrue(new Client().AddToConversation(reply, null, "").has("messageId"));
		NewHomeActivity home = home();
		ExpandableListView menu = openDrawer(home);
		assertTrue(Host.until(() -> "1".equals(text(groupRow(menu, 10), R.id.notif_num)), 20000));
		PublicConversationActivity posts = clickGroup(home, menu, 10, PublicConversationActivity.class).get();
		ListView list = (ListView) posts.findViewById(R.id.mainlist);
		assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20000));
		View row = row(list, 1);
		assertEquals("Harbour Square : Garden " + a, text(row, R.id.listtitle));
		assertEquals(a + ": Who wants tomato seedlings?", text(row, R.id.text));
		assertEquals("1", text(row, R.id.greendot));
		assertEquals(View.VISIBLE, row.findViewById(R.id.greendot).getVisibility());

		list.performItemClick(row, 1, 0);
		Intent comments = shadowOf(posts).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(conv, comments.getIntExtra("conversationId", 0));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.greendot).getVisibility());
		assertTrue(Host.until(() -> DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT == 0, 20000));
		assertEquals(0, new Client().getPublicConversationsCount(aId));
	}

	/** My Posts: a pull shows a new post and scrolling to the end the older one, once; a pull that loads nothing lets go. */
	@Test
	public void myPostsPullAndOlderPage() {
		signIn(a);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PublicConversationActivity.class);
		Activity empty = Host.open(open);
		assertTrue(Host.until(() -> "You have no posted any message - yet.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		String pullLabel = empty.getString(R.string.pull_to_refresh_pull_label);
		// with no posts yet a pull has nothing to load, and lets go
		ListView none = (ListView) empty.findViewById(R.id.mainlist);
		pull(none);
		assertEquals(pullLabel, text(none, R.id.pull_to_refresh_text));

		int channel = channel("Diary " + a, false);
		for (int i = 1; i <= 21; i++)
			post(channel, "Day " + i);
		ListView list = (ListView) Host.open(open).findViewById(R.id.mainlist);
		assertTrue(Host.until(() -> posts(list) == 20, 20000));
		post(channel, "Day 22");
		pull(list);
		assertTrue(Host.until(() -> posts(list) == 21, 20000));
		assertEquals(a + ": Day 22", text(row(list, 1), R.id.text));
		// the end of the list brings the older one, once
		row(list, 21);
		assertTrue(Host.until(() -> posts(list) > 21, 20000));
		Host.until(() -> false, 1000);
		assertEquals(22, posts(list));
		assertEquals(a + ": Day 1", text(row(list, 22), R.id.text));

		// a pull without a network lets go too
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		row(list, 0);
		pull(list);
		assertTrue(Host.until(() -> pullLabel.equals(text(list, R.id.pull_to_refresh_text)), 20000));
		shadowOf(cm).setActiveNetworkInfo(on);
		NewHomeActivity.MY_POST_COUNT = 20;
	}

	private static int posts(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * The drawer on the home screen: its sections with the new counts of own and subscribed channels and of
	 * the inbox, the recent venue, the own and subscribed channels, marked read on browsing them; a channel opens.
	 */
	@Test
	public void drawerSectionsAndChannels() {
		signIn(b);
		int theirs = channel("Theirs " + b, false);
		signIn(a);
		int mine = channel("Mine " + a, false);
		assertTrue(App.getInstance().addFollowChannel(aId, theirs));
		Client client = new Client();
		assertTrue(client.NewConversation(conversation(bId, theirs, "Meeting on Friday"), null, "").has("conversationId"));
		assertTrue(client.NewConversation(conversation(bId, mine, "Nice channel"), null, "").has("conversationId"));
		assertTrue(client.sendMessage(bId, message(aId, 0, "Hello there")));
		NewHomeActivity home = home();
		ExpandableListView menu = openDrawer(home);
		assertTrue(Host.until(() -> "1".equals(text(groupRow(menu, 11), R.id.notif_num)), 20000));
		String[] titles = { "Home", "Harbour Square", "Invite friends", "Channels", "My own", "Subscribed", "Venues", "Favorite",
				"Recently visited", "Other", "My posts", "Inbox", a, "Sign out", "Notifications" };
		for (int g = 0; g < titles.length; g++) {
			View row = groupRow(menu, g);
			assertEquals(titles[g], row instanceof TextView ? ((TextView) row).getText().toString() : text(row, R.id.title));
		}
		assertEquals("1", text(groupRow(menu, 4), R.id.notif_num));
		assertEquals("1", text(groupRow(menu, 5), R.id.notif_num));

		tapGroup(menu, 8);
		assertEquals("Harbour Square", text(childRow(menu, 8, 0), R.id.dr_venue));
		tapGroup(menu, 4);
		View own = childRow(menu, 4, 0);
		assertEquals("Mine " + a, text(own, R.id.dr_venue));
		assertEquals("Harbour Square", text(own, R.id.explore_venue_name));
		assertEquals(View.VISIBLE, own.findViewById(R.id.redDot).getVisibility());
		// the next group opened after the own channels marks the followed channels read
		tapGroup(menu, 5);
		assertEquals("Theirs " + b, text(childRow(menu, 5, 0), R.id.dr_venue));
		assertTrue(Host.until(() -> groupRow(menu, 4).findViewById(R.id.notif_num).getVisibility() != View.VISIBLE
				&& groupRow(menu, 5).findViewById(R.id.notif_num).getVisibility() != View.VISIBLE, 20000));
		assertTrue(client.getTotalFollowChannelNewMessageCounts(aId));
		assertEquals(0, MyApplication.MY_CHANNEL_COUNT + MyApplication.MY_SUBSCRIPTION_COUNT);

		own = childRow(menu, 4, 0);
		menu.performItemClick(own, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 0)), 0);
		Intent read = shadowOf(home).getNextStartedActivity();
		assertEquals(ReadConversationsActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(mine, read.getIntExtra("channelId", 0));
	}

	/**
	 * The drawer's notifications: a page of the history, the next page on scrolling, another user's
	 * request to join a private channel, which the owner accepts there, and a channel's post opened from it.
	 */
	@Test
	public void drawerNotificationsAcceptRequest() {
		signIn(a);
		int open = channel("Open " + a, false), secret = channel("Secret " + a, true);
		Client client = new Client();
		int last = 0;
		for (int i = 0; i < 21; i++)
			last = client.NewConversation(conversation(bId, open, "Post " + i), null, "").optInt("conversationId");
		signIn(b);
		App.getInstance().savedChanel = App.getInstance().getChannelInfo(secret);
		Activity channel = Host.open(new Intent(RuntimeEnvironment.getApplication(), ReadConversationsActivity.class)
				.putExtra("channelId", secret).putExtra("Channels", new ArrayList<Channel>()).putExtra("home", false));
		assertTrue(Host.until(() -> channel.findViewById(R.id.request).isShown() && channel.findViewById(R.id.request).isEnabled(), 20000));
		channel.findViewById(R.id.request).performClick();
		assertTrue(Host.until(() -> !channel.findViewById(R.id.request).isEnabled(), 20000));

		signIn(a);
		NewHomeActivity home = home();
		ExpandableListView menu = openDrawer(home);
		expand(menu, 14);
		// the history comes a page (20) at a time: scrolling down to it brings the next page
		childRow(menu, 14, 19);
		assertTrue(Host.until(() -> menu.getExpandableListAdapter().getChildrenCount(14) == 22, 20000));
		View request = childRow(menu, 14, 0);
		assertEquals(b + " asks to join Secret " + a, text(request, R.id.notification_message));
		assertEquals(View.VISIBLE, request.findViewById(R.id.accept_reject_bar).getVisibility());
		assertTrue(text(childRow(menu, 14, 1), R.id.notification_message).startsWith("Post 20 (" + b + " in Open " + a + ")"));
		assertTrue(text(childRow(menu, 14, 21), R.id.notification_message).startsWith("Post 0 ("));

		ExpandableListAdapter before = menu.getExpandableListAdapter();
		childRow(menu, 14, 0).findViewById(R.id.accept_noti).performClick();
		assertTrue(Host.until(() -> App.getInstance().getChannelAccessStatus(bId, secret) == MyApplication.REQUEST_ACCEPTED, 20000));
		// the drawer closes and is built anew with the answered request
		assertTrue(Host.until(() -> menu.getExpandableListAdapter() != before, 20000));
		expand(menu, 14);
		request = childRow(menu, 14, 0);
		assertEquals(b + " asks to join Secret " + a, text(request, R.id.notification_message));
		assertFalse(request.findViewById(R.id.accept_noti).isEnabled());
		assertFalse(request.findViewById(R.id.reject_noti).isEnabled());
		Notifications answer = App.getInstance().getNotificationHistory(bId, 0).get(0);
		assertEquals("myinbox_ch_accept", answer.getNotifyType());
		assertEquals(secret, answer.getChannelId());

		// a channel's notification opens its conversation
		View post = childRow(menu, 14, 1);
		menu.performItemClick(post, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(14, 1)), 1);
		assertTrue(Host.until(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
		Intent comments = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(last, comments.getIntExtra("conversationId", 0));
	}

	/** The drawer's search: venues and channels by name, a search that finds nothing, and opening what was found. */
	@Test
	public void drawerSearch() {
		signIn(a);
		channel("Kites " + a, false);
		NewHomeActivity home = home();
		openDrawer(home);
		home.findViewById(R.id.explore_txt).performClick();
		ListView found = (ListView) home.findViewById(R.id.slider_explore_list);
		EditText venues = (EditText) home.findViewById(R.id.slider_venue_search);
		TextView status = (TextView) home.findViewById(R.id.loading_tx);
		assertTrue(venues.isShown() && found.isShown());
		venues.setText("zzz");
		assertTrue(after(() -> "Sorry, we couldn't find any results for this search".equals(status.getText().toString())));
		assertEquals(0, found.getCount());

		home.findViewById(R.id.channel_explore).performClick();
		EditText channels = (EditText) home.findViewById(R.id.slider_channel_search);
		assertTrue(channels.isShown() && !venues.isShown());
		channels.setText("Kites " + a);
		assertTrue(after(() -> found.getCount() == 1));
		View channel = row(found, 0);
		assertEquals("Kites " + a, text(channel, R.id.explore_item_name));
		assertEquals("Harbour Square", text(channel, R.id.explore_venue_name));
		found.performItemClick(channel, 0, 0);
		assertTrue(Host.until(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
		Intent read = shadowOf(home).getNextStartedActivity();
		assertEquals(ReadConversationsActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(((Channel) channel.getTag()).getChannelId(), read.getIntExtra("channelId", 0));

		home.findViewById(R.id.venue_explore).performClick();
		assertTrue(venues.isShown());
		venues.setText("Riverside");
		assertTrue(after(() -> found.getCount() == 1 && status.getVisibility() == View.GONE));
		View venue = row(found, 0);
		assertEquals("Riverside Cafe", text(venue, R.id.explore_venue_name));
		found.performItemClick(venue, 0, 0);
		assertEquals("Riverside Cafe", App.getInstance().savedVenue.getName());
		assertEquals(NewHomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The drawer's search: with the backend out of reach it finds nothing; a found channel with a password asks for it. */
	@Test
	public void drawerSearchOutlivesAFailedSearchAndAsksForAPassword() {
		signIn(b);
		int locked = channel("Vault " + b, false);
		assertTrue(App.getInstance().editChannel("" + bId, "" + locked, "Vault " + b, "pw", "", true, false));
		signIn(a);
		NewHomeActivity home = home();
		openDrawer(home);
		home.findViewById(R.id.explore_txt).performClick();
		ListView found = (ListView) home.findViewById(R.id.slider_explore_list);
		TextView status = (TextView) home.findViewById(R.id.loading_tx);
		String none = "Sorry, we couldn't find any results for this search";
		String api = Client.API;
		Client.API = "http://127.0.0.1:1/api/";
		try {
			((EditText) home.findViewById(R.id.slider_venue_search)).setText("Harbour");
			assertTrue(after(() -> none.equals(status.getText().toString())));
			assertEquals(0, found.getCount());
			home.findViewById(R.id.channel_explore).performClick();
			assertTrue(after(() -> none.equals(status.getText().toString())));
			assertEquals(0, found.getCount());
		} finally {
			Client.API = api;
		}
		((EditText) home.findViewById(R.id.slider_channel_search)).setText("Vault " + b);
		assertTrue(after(() -> found.getCount() == 1));
		while (shadowOf(home).getNextStartedActivity() != null)
			;
		found.performItemClick(row(found, 0), 0, 0);
		assertTrue(Host.until(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
		Intent ask = shadowOf(home).getNextStartedActivity();
		assertEquals(ProtectedChannelVerification.class.getName(), ask.getComponent().getClassName());
		assertEquals("" + locked, ask.getStringExtra("channelId"));
	}

	/** The drawer: a channel's notice without "(" opens its post; a cancelled sign-out keeps the own channels. */
	@Test
	public void drawerPlainNoticeAndCancelledSignOut() {
		signIn(a);
		int mine = channel("Desk " + a, false);
		int conv = new Client().NewConversation(conversation(bId, mine, "Bring chairs"), null, "").optInt("conversationId");
		NewHomeActivity home = home();
		assertTrue(Host.until(() -> MyApplication.notificationHistory.size() > 0
				&& MyApplication.notificationHistory.get(0).getConversationId() == conv, 20000));
		ExpandableListView menu = openDrawer(home);
		expand(menu, 14);
		View notice = childRow(menu, 14, 0);
		((Notifications) notice.getTag()).setNotification_Message("Bring chairs");
		while (shadowOf(home).getNextStartedActivity() != null)
			;
		menu.performItemClick(notice, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(14, 0)), 0);
		assertTrue(Host.until(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
		Intent comments = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(conv, comments.getIntExtra("conversationId", 0));

		tapGroup(menu, 13);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ExpandableListView again = openDrawer(home);
		expand(again, 4);
		StringBuilder own = new StringBuilder();
		Start.texts(childRow(again, 4, 0), own);
		assertTrue(own.toString(), own.toString().contains("Desk " + a));
	}

	/**
	 * Push: starting the app registers the device through the push stand-in and gives its token to the
	 * backend; an unregistration handed to the stand-in's receiver takes the stored tokens off the backend.
	 */
	@Test
	public void pushRegistersAndUnregisters() {
		signIn(a);
		home();
		runPushService();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, 0);
		String token = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		assertTrue(token.length() > 0);
		assertEquals("" + aId, prefs.getString("regUserIds", ""));
		assertEquals(token, prefs.getString("regDeviceTokens", ""));
		// the backend has the token: taking it off works once, and it is given back
		assertTrue(App.getInstance().unregisterUserForPushNotification(tokens(aId, token)));
		assertTrue(App.getInstance().registerUserForPushNotification(aId, token));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("unregistered", "com.bravemex.flywheel"));
		runPushService();
		assertEquals("", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
		assertFalse(App.getInstance().unregisterUserForPushNotification(tokens(aId, token)));
	}

	/**
	 * Push: a message handed to the stand-in's receiver shows a notification with the app's sound; tapping
	 * it opens the screen its type names: My Posts, My Inbox, a followed channel's conversation, or, for a
	 * push to another user, the offer to sign in as that user.
	 */
	@Test
	public void pushMessagesOpenTheirScreens() {
		signIn(b);
		int ch = channel("News " + b, false);
		int conv = post(ch, "Market moved to Sunday");
		int gone = post(ch, "Market cancelled");
		assertTrue(App.getInstance().DeleteMessage(gone));
		assertTrue(App.getInstance().addFollowChannel(aId, ch));
		signIn(a);
		assertTrue(Host.until(() -> MyApplication.subscribedChannels.size() == 1, 20000));

		Activity tapped = push("myinbox", aId, b + ": Hello there");
		Notification note = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(aId);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(note).getContentTitle().toString());
		assertEquals(b + ": Hello there", shadowOf(note).getContentText().toString());
		assertNotNull("its icon", RuntimeEnvironment.getApplication().getDrawable(note.getSmallIcon().getResId()));
		assertTrue(note.sound.toString().endsWith("/" + R.raw.msg_sound));
		assertTrue((note.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue(tapped.isFinishing());
		assertEquals(PrivateConversationActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());

		tapped = push("myposts", aId, b + " replied: Me too");
		assertEquals(PublicConversationActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());

		tapped = push("mychannel", aId, "Market moved to Sunday", "chId", "" + ch, "cvId", "" + conv);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert for " + a, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity from = tapped;
		assertTrue(Host.until(() -> shadowOf(from).peekNextStartedActivity() != null, 20000));
		Intent comments = shadowOf(tapped).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(conv, comments.getIntExtra("conversationId", 0));
		// a conversation deleted since its push opens nothing
		Activity stale = push("mychannel", aId, "Market cancelled", "chId", "" + ch, "cvId", "" + gone);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(stale::isFinishing, 20000));
		assertEquals(null, shadowOf(stale).getNextStartedActivity());

		tapped = push("myinbox", bId, a + ": for you");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert for " + b, shadowOf(dialog).getTitle().toString());
		assertEquals("Login", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> false, 300);
		Intent login = shadowOf(tapped).getNextStartedActivity();
		assertEquals(NewHomeActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("fromNotification", false));
		assertEquals(bId, login.getIntExtra("userId", 0));
		assertEquals(b, login.getStringExtra("nickname"));

		// two notifications shown at once each open their own message
		Notification toA = notify("myinbox", aId, b + ": Hello again"), toB = notify("myinbox", bId, a + ": for you too");
		tapped = Host.open(shadowOf(toA.contentIntent).getSavedIntent());
		assertTrue(tapped.isFinishing());
		assertEquals(PrivateConversationActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		Host.open(shadowOf(toB.contentIntent).getSavedIntent());
		assertEquals("Alert for " + b, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Push: an access request to the owner's private channel is accepted or denied from its push, and
	 * the answer's push opens the channel for the one who asked.
	 */
	@Test
	public void pushAccessRequests() {
		signIn(a);
		int one = channel("Inner " + a, true), two = channel("Back room " + a, true);
		Client client = new Client();
		assertTrue(client.requestChannelAccess(bId, one));
		assertTrue(client.requestChannelAccess(bId, two));
		Vector<Notifications> asks = App.getInstance().getNotificationHistory(aId, 0);
		int toTwo = asks.get(0).getChannelRequestId(), toOne = asks.get(1).getChannelRequestId();

		push("myinbox_ch_req", aId, b + " asks to join Inner " + a, "chId", "" + one, "reqId", "" + toOne);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> App.getInstance().getChannelAccessStatus(bId, one) == MyApplication.REQUEST_ACCEPTED, 20000));
		push("myinbox_ch_req", aId, b + " asks to join Back room " + a, "chId", "" + two, "reqId", "" + toTwo);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.until(() -> App.getInstance().getChannelAccessStatus(bId, two) == 3, 20000));

		signIn(b);
		for (String type : new String[] { "myinbox_ch_accept", "myinbox_ch_reject" }) {
			Activity tapped = push(type, bId, a + " answered", "chId", "" + one);
			assertTrue(Host.until(() -> shadowOf(tapped).peekNextStartedActivity() != null, 20000));
			Intent read = shadowOf(tapped).getNextStartedActivity();
			assertEquals(ReadConversationsActivity.class.getName(), read.getComponent().getClassName());
			assertEquals(one, read.getIntExtra("channelId", 0));
		}
		// the answer to a channel deleted since opens nothing
		assertTrue(App.getInstance().deleteChannel("" + two, "" + aId));
		Activity gone = push("myinbox_ch_reject", bId, a + " answered", "chId", "" + two);
		assertTrue(Host.until(gone::isFinishing, 20000));
		assertEquals(null, shadowOf(gone).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers

	/** The push service handles the next intent handed to it (by the stand-in's registrar or receiver). */
	private void runPushService() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Host.until(() -> shadowOf(app).peekNextStartedService() != null, 20000));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		assertTrue(Host.until(() -> shadowOf(service).isStoppedBySelf(), 20000));
	}

	/** A push message of a type to a user reaches the stand-in's receiver; the user taps its notification. */
	private Activity push(String type, int userId, String text, String... extras) {
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		return Host.open(shadowOf(notify(type, userId, text, extras).contentIntent).getSavedIntent());
	}

	/** A push message of a type to a user reaches the stand-in's receiver; returns the notification it shows. */
	private Notification notify(String type, int userId, String text, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", text).putExtra("msgType", type).putExtra("userId", "" + userId)
				.putExtra("nickname", userId == aId ? a : b).putExtra("autoUser", "false").putExtra("from", "push");
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		runPushService();
		Notification note = shadowOf(manager).getNotification(userId);
		assertNotNull(note);
		return note;
	}

	/** The unregistration request for these users' tokens. */
	private static JSONObject tokens(int userId, String token) {
		try {
			return new JSONObject().put("reqUserId", userId).put("userDeviceTokenList",
					new JSONArray().put(new JSONObject().put("userId", "" + userId).put("deviceToken", token)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}


	/** The home of the nearest venue, reached from the launcher as the user goes, once it has settled. */
	private NewHomeActivity home() {
		NewHomeActivity home = Host.home();
		Host.until(() -> false, 1500);
		return home;
	}

	/** A new account, made as the sign-up screen makes it; returns its user id. */
	private int account(String nick) {
		assertEquals(1, App.getInstance().register(nick, nick + "@mail.test", PASSWORD, nick));
		assertTrue(App.getInstance().login(nick, PASSWORD));
		return App.getInstance().getProfile().getUserId();
	}

	/** Signs in through the sign-in screen. */
	private void signIn(String nick) {
		Activity login = Host.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.nickname)).setText(nick);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.done).performClick();
		assertTrue(Host.until(login::isFinishing, 20000));
		assertEquals(nick, App.getInstance().getProfile().getNickname());
	}

	/** Opens the drawer of a screen with its menu button, once its lists are filled; returns the drawer's list. */
	private ExpandableListView openDrawer(Activity screen) {
		ExpandableListView menu = (ExpandableListView) screen.findViewById(R.id.slider_menu_list);
		ExpandableListAdapter before = menu.getExpandableListAdapter();
		screen.findViewById(R.id.lt_button).performClick();
		// the drawer is built anew once its lists are refreshed
		assertTrue(Host.until(() -> menu.getExpandableListAdapter() != before, 20000));
		return menu;
	}

	/** Taps a drawer group that opens a screen, and opens that screen. */
	private <T extends Activity> ActivityController<T> clickGroup(Activity screen, ExpandableListView menu, int group, Class<T> type) {
		menu.performItemClick(groupRow(menu, group), menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	private void tapGroup(ExpandableListView list, int group) {
		list.performItemClick(groupRow(list, group), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		Host.until(() -> false, 300);
	}

	private void expand(ExpandableListView list, int group) {
		if (!list.isGroupExpanded(group))
			tapGroup(list, group);
		assertTrue(list.isGroupExpanded(group));
	}

	/** Runs the app, its clock included, until the condition holds. */
	private static boolean after(BooleanSupplier condition) {
		return Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		}, 20000);
	}

	/** The row a list shows for a group, scrolled into view. */
	private View groupRow(ExpandableListView list, int group) {
		return row(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
	}

	private View childRow(ExpandableListView list, int group, int child) {
		return row(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
	}

	private View row(ListView list, int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			Host.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition(), 5000);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 610; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	/** A finger touches a view and lets go. */
	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A private message to a user about a conversation (or a thread), as the screens build it. */
	private static Message message(int to, int about, String text) {
		Message m = new Message();
		m.setUserId(to);
		m.setMessageId(about);
		m.setDescription(text);
		return m;
	}

	/** A new conversation by a user in a channel, as the compose screen builds it. */
	private static AddConversation conversation(int userId, int channelId, String text) {
		AddConversation req = new AddConversation();
		req.setUserId(userId);
		req.setChannelId(channelId);
		req.setDescription(text);
		return req;
	}

	private int unread(int userId) {
		return new Client().getPrivateConversationsCount(userId, System.currentTimeMillis());
	}

	/** A channel of the signed-in user at the first venue; returns its id. */
	private int channel(String name, boolean isPrivate) {
		JSONObject reply = App.getInstance().createChannel("" + App.getInstance().getProfile().getUserId(), "1", name, isPrivate, "");
		assertTrue(reply.has("channelId"));
		return reply.optInt("channelId");
	}

	/** The signed-in user starts a conversation in a channel; returns its id. */
	private int post(int channelId, String text) {
		AddConversation req = new AddConversation();
		req.setChannelId(channelId);
		req.setDescription(text);
		JSONObject reply = App.getInstance().newConversation(req, null, "");
		assertNotNull(reply);
		return reply.optInt("conversationId");
	}

	private Vector<PrivateConversation> inbox(int userId) {
		return App.getInstance().getPrivateConversationV2(userId, 0, "", 20);
	}
}
