package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.bravemex.flywheel.facebook.AsyncFacebookRunner;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.twitter.TwitterSession;
import com.bravemex.flywheel.util.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Inviting to a venue or a channel (SMS, e-mail, Facebook, Twitter), from the app's start as a
 * signed-in user, against the replacement backend and its Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteShareTest {
	private static final String PWD = "secret1";
	private static final String WEB = "https://web.venuechat.example/";
	private Context ctx;

	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		ctx = RuntimeEnvironment.getApplication();
		App.getInstance().setAppContext(ctx);
		// The app's first start makes a guest account, as the start does before anyone signs in.
		App.getInstance().setProfile(null);
		App.getInstance().getProfile();
		assertTrue(App.getInstance().getProfile().isAuto());
	}

	@After
	public void tearDown() {
		Host.closeAll();
	}

	@Test
	public void invitesToTheVenue() {
		String me = signIn(nick("v"));
		InviteFriend invite = venueInvite(Host.home());
		String venue = App.getInstance().savedVenue.getName(), link = WEB + App.getInstance().savedVenue.getVenueId();

		String sms = sms(invite);
		assertTrue(sms, sms.contains(venue) && sms.endsWith(link));
		Intent mail = email(invite);
		assertEquals("I am now better connected with my Local Communities", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("join me in " + venue) && body.contains(link) && body.endsWith(me));
		String fb = share(invite, R.id.facebookLayout, 1);
		assertTrue(fb, fb.contains(venue) && fb.contains(link) && fb.endsWith(me));
		assertEquals("Invitation to " + venue + " on #Venuechat. App: venuechat.example/go or go to " + link,
				share(invite, R.id.twitterLayout, 2));
	}

	@Test
	public void invitesToANewChannel() throws Exception {
		signIn(nick("n"));
		NewHomeActivity home = Host.home();
		String name = "Sea Shanty Singers of the Quay " + nick("");
		Activity create = tap(home, userTile(home, -1));
		assertTrue(create instanceof CreateOrEditChannel);
		((EditText) create.findViewById(R.id.edit_channel_name)).setText(name);
		((EditText) create.findViewById(R.id.edit_channel_dis)).setText("About the square");
		create.findViewById(R.id.create).performClick();
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = started(create)) != null));
		Activity card = Host.open(next[0]);
		assertTrue(card instanceof InviteFriendScreen);
		String venue = App.getInstance().savedVenue.getName();
		assertEquals(venue, text(card, R.id.channel_name));
		assertEquals(name, text(card, R.id.channelName));
		InviteFriend invite = built((InviteFriend) tap(card, card.findViewById(R.id.create)));
		String sms = sms(invite);
		assertTrue(sms, sms.startsWith("Just created a new " + name + " channel at " + venue + " on Venuechat."));
		assertEquals(sms, email(invite).getStringExtra(Intent.EXTRA_TEXT));
		String link = WEB + App.getInstance().savedVenue.getVenueId() + "/" + channelId(name);
		String fb = share(invite, R.id.facebookLayout, 1);
		assertTrue(fb, fb.startsWith("Folks - I just created a new " + name + " channel at " + venue) && fb.endsWith(link));
		String tweet = share(invite, R.id.twitterLayout, 2);
		assertTrue(tweet, tweet.contains(name + " channel at " + venue + " on @Venuechat") && tweet.endsWith(link));
		// The app lets this text (over 140 characters) be posted, so it is.
		assertTrue(tweet.length() > 140);
		assertEquals(tweet, tweetSigningIn(invite));
		assertEquals(tweet, timeline(new TwitterSession(ctx).getAccessToken()).get(0).getText());
	}

	@Test
	public void invitesToAChannel() {
		signIn(nick("o"));
		String name = "Chat" + nick("");
		int channel = newChannel(name);
		signIn(nick("c"));
		InviteFriend invite = inviteFromChannel(Host.home(), channel);
		String venue = App.getInstance().savedVenue.getName(), link = WEB + App.getInstance().savedVenue.getVenueId() + "/" + channel;

		String sms = sms(invite);
		assertTrue(sms, sms.startsWith("The " + name + " channel at " + venue + " on Venuechat is quite interesting."));
		assertEquals(sms, email(invite).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share(invite, R.id.facebookLayout, 1).endsWith(link));
		String tweet = share(invite, R.id.twitterLayout, 2);
		assertTrue(tweet, tweet.contains(name + " channel at " + venue) && tweet.endsWith(link));
	}

	@Test
	public void facebookShareAuthorisesOnceThenReusesTheToken() {
		signIn(nick("f"));
		InviteFriend invite = venueInvite(Host.home());
		int posts = AsyncFacebookRunner.getPostCount();
		Activity share = open(invite, R.id.facebookLayout);
		share.findViewById(R.id.done).performClick();
		posted(share, "Post Successfull");
		assertEquals(posts + 1, AsyncFacebookRunner.getPostCount());
		String token = ctx.getSharedPreferences("share", Context.MODE_PRIVATE).getString("access_token", null);
		assertNotNull(token);

		Activity again = open(invite, R.id.facebookLayout);
		again.findViewById(R.id.done).performClick();
		posted(again, "Post Successfull");
		assertEquals(posts + 2, AsyncFacebookRunner.getPostCount());
		assertEquals(token, ctx.getSharedPreferences("share", Context.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void tweetSignsInThenPostsWithTheStoredToken() throws Exception {
		signIn(nick("t"));
		InviteFriend invite = venueInvite(Host.home());
		String text = tweetSigningIn(invite);
		AccessToken token = new TwitterSession(ctx).getAccessToken();
		assertEquals(text, timeline(token).get(0).getText());

		int dialogs = ShadowDialog.getShownDialogs().size();
		Activity second = open(invite, R.id.twitterLayout);
		((EditText) second.findViewById(R.id.edit)).setText("Second " + text);
		second.findViewById(R.id.done).performClick();
		posted(second, "Message Twit");
		assertNull("no sign-in page", signInPage(dialogs));
		List<Status> tweets = timeline(token);
		assertEquals(2, tweets.size());
		assertEquals("Second " + text, tweets.get(0).getText());
	}

	@Test
	public void signingOutForgetsTheTwitterToken() throws Exception {
		signIn(nick("s"));
		InviteFriend invite = venueInvite(Host.home());
		tweetSigningIn(invite);
		AccessToken token = new TwitterSession(ctx).getAccessToken();
		drawer(invite, 13);
		AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.suresignout), shadowOf(sure).getMessage().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> App.getInstance().getProfile().isAuto()));
		assertNull(new TwitterSession(ctx).getAccessToken());

		// The next tweet asks to sign in again; cancelling that posts nothing.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Activity share = open(invite, R.id.twitterLayout);
		share.findViewById(R.id.done).performClick();
		Dialog[] page = new Dialog[1];
		assertTrue(Host.waitFor(() -> (page[0] = signInPage(dialogs)) != null));
		page[0].cancel();
		assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Error...")));
		assertFalse(share.isFinishing());
		assertEquals(1, timeline(token).size());
		assertNull(new TwitterSession(ctx).getAccessToken());
	}

	@Test
	public void theVenuePasswordIsSentOnlyByTheVenuesCreator() {
		Venue library = App.getInstance().getVenueById(3);
		assertTrue(library.getIsPasswordProtected());
		// The venue's creator (the data file's owners have no password to sign in with, so the
		// app's profile is set to the creator as a sign-in sets it).
		Profile creator = new Profile();
		creator.setUserId(library.getCreateUserId());
		creator.setNickname(library.getCreateUserNickname());
		creator.setUserName(library.getCreateUserNickname());
		App.getInstance().setProfile(creator);
		App.getInstance().savedVenue = library;
		InviteFriend invite = venueInvite();
		assertTrue(sms(invite).endsWith("please use this password: books"));
		assertTrue(email(invite).getStringExtra(Intent.EXTRA_TEXT).contains("community Password: books"));

		signIn(nick("g"));
		App.getInstance().savedVenue = library;
		invite = venueInvite();
		assertFalse(sms(invite).contains("books"));
		assertFalse(email(invite).getStringExtra(Intent.EXTRA_TEXT).contains("books"));
		assertTrue(share(invite, R.id.facebookLayout, 1).contains("Since this is a private community"));
	}

	// ---------------- helpers ----------------

	private static String nick(String prefix) {
		return prefix + System.nanoTime() % 100000;
	}

	/** A fresh account, signed in as RegisterActivity does it; returns its name. */
	private static String signIn(String nickname) {
		App app = App.getInstance();
		assertEquals(1, app.register(nickname, nickname + "@example.com", PWD, nickname));
		assertTrue(app.login(nickname, PWD));
		MyApplication.objUserInfo = app.getUserInfo(app.getProfile().getUserId());
		return app.getProfile().getUserName();
	}

	private static int newChannel(String name) {
		try {
			return App.getInstance().createChannel("" + App.getInstance().getProfile().getUserId(), "1", name, false, "")
					.getInt("channelId");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The id of the signed-in user's channel with this name. */
	private static int channelId(String name) {
		for (Channel c : App.getInstance().getMyOwnChannels(App.getInstance().getProfile().getUserId()))
			if (c.getName().equals(name))
				return c.getChannelId();
		throw new AssertionError("no channel " + name);
	}



	/** The tile of the home's user channel row for this channel id (-1: the create tile). */
	private static View userTile(NewHomeActivity home, int channel) {
		ViewGroup tiles = (ViewGroup) home.findViewById(R.id.userChannel);
		View[] tile = new View[1];
		assertTrue(Host.waitFor(() -> {
			for (int i = 0; i < tiles.getChildCount(); i++) {
				Object tag = tiles.getChildAt(i).getTag();
				if (tag instanceof Channel && (channel == -1 ? ((Channel) tag).getPosition() == -1 : ((Channel) tag).getChannelId() == channel))
					tile[0] = channel == -1 ? tiles.getChildAt(i).findViewById(R.id.channelCreation) : tiles.getChildAt(i);
			}
			return tile[0] != null;
		}));
		return tile[0];
	}

	/** Opens the channel from the home's row, and its right menu's "Invite", once the texts are built. */
	private static InviteFriend inviteFromChannel(NewHomeActivity home, int channel) {
		Activity screen = tap(home, userTile(home, channel));
		assertTrue(screen instanceof ReadConversationsActivity);
		screen.findViewById(R.id.rtSlider).performClick();
		return built((InviteFriend) tap(screen, screen.findViewById(R.id.invite)));
	}

	/** Taps a view and opens the screen it started. */
	private static Activity tap(Activity from, View view) {
		assertTrue(view.performClick());
		Host.until(() -> true, 0);
		Intent next = started(from);
		assertNotNull(next);
		return Host.open(next);
	}

	/** Opens the drawer of a drawer screen and taps a group. */
	private static void drawer(Activity screen, int group) {
		screen.findViewById(R.id.lt_button).performClick();
		Host.until(() -> true, 0);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.slider_menu_list);
		assertTrue(Host.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > group));
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		Host.until(() -> true, 0);
	}

	/**
	 * The next screen the app started, past any late restart of the home screen (the venue's splash
	 * screen, left open under the host, restarts home once more when its timer runs out).
	 */
	private static Intent started(Activity from) {
		Intent it;
		do
			it = shadowOf(from).getNextStartedActivity();
		while (it != null && NewHomeActivity.class.getName().equals(it.getComponent() == null ? null : it.getComponent().getClassName()));
		return it;
	}

	/** The drawer's "Invite friends" for the venue, once its texts are built. */
	private static InviteFriend venueInvite(NewHomeActivity home) {
		drawer(home, 2);
		return built((InviteFriend) Host.open(started(home)));
	}

	/** InviteFriend for App's saved venue, as the drawer starts it, once its texts are built. */
	private InviteFriend venueInvite() {
		return built((InviteFriend) Host.open(new Intent(ctx, InviteFriend.class).putExtra("operation", 1)));
	}

	/** Waits until the screen's progress ("Getting data") is gone, i.e. the texts are built. */
	private static InviteFriend built(InviteFriend invite) {
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> progress == null || !progress.isShowing()));
		return invite;
	}

	/** Taps SMS: the platform's SMS intent with the text; returns the text. */
	private static String sms(InviteFriend invite) {
		invite.findViewById(R.id.smsLayout).performClick();
		Intent it = started(invite);
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("sms:", it.getDataString());
		return it.getStringExtra("sms_body");
	}

	/** Taps e-mail: a chooser over the platform's mail intent; returns the mail intent. */
	private static Intent email(InviteFriend invite) {
		invite.findViewById(R.id.emailLayout).performClick();
		Intent chooser = started(invite);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		return mail;
	}

	/** Taps Facebook or Twitter: PrivateMessage with that operation; returns the text it got. */
	private static String share(InviteFriend invite, int id, int operation) {
		invite.findViewById(id).performClick();
		Intent it = started(invite);
		assertEquals(PrivateMessage.class.getName(), it.getComponent().getClassName());
		assertEquals(operation, it.getIntExtra("operation", 0));
		return it.getStringExtra("message");
	}

	/** Taps Facebook or Twitter and opens the PrivateMessage screen it starts. */
	private static Activity open(InviteFriend invite, int id) {
		return tap(invite, invite.findViewById(id));
	}

	/** Waits for the post's toast and the screen to close. */
	private static void posted(Activity screen, String toast) {
		assertTrue("toast " + toast + ", got " + ShadowToast.getTextOfLatestToast(),
				Host.waitFor(() -> ShadowToast.showedToast(toast) && screen.isFinishing()));
	}

	/** Shares the invite's tweet, signing in to Twitter on the way; returns the text. */
	private static String tweetSigningIn(InviteFriend invite) throws Exception {
		int dialogs = ShadowDialog.getShownDialogs().size();
		Activity share = open(invite, R.id.twitterLayout);
		String text = ((EditText) share.findViewById(R.id.edit)).getText().toString();
		share.findViewById(R.id.done).performClick();
		Dialog[] page = new Dialog[1];
		assertTrue(Host.waitFor(() -> (page[0] = signInPage(dialogs)) != null));
		allow(find(page[0].getWindow().getDecorView()));
		posted(share, "Message Twit");
		return text;
	}

	/** The tweets of the Twitter account that this token signs in, newest first, as the service shows them. */
	private static List<Status> timeline(AccessToken token) throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(token);
		return twitter.getUserTimeline();
	}

	/** The sign-in page (a dialog holding a web view) shown since the first n dialogs, or null. */
	private static Dialog signInPage(int n) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog d : shown.subList(n, shown.size())) {
			WebView web = find(d.getWindow().getDecorView());
			if (web != null && d.isShowing() && shadowOf(web).getLastLoadedUrl() != null)
				return d;
		}
		return null;
	}

	/** On Twitter's sign-in page, follows its "Authorize app" link as the web view would. */
	private static void allow(WebView web) throws Exception {
		String page;
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("<a href=\"([^\"]+)\">Authorize app</a>").matcher(page);
		assertTrue(page, link.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
	}

	private static WebView find(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView w = find(((ViewGroup) view).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
}
