/*
 * Drives the app's channel and conversation screens under Robolectric, each test starting from the
 * home screen of a freshly registered account at a fixed position. Helpers create accounts,
 * channels and posts through the App singleton, then the tests tap real views, pass results
 * between activities by hand and assert both what the screens show and what the backend later
 * returns. Signing in swaps the global session, so a test's calls act as whichever account signed
 * in last; that order matters wherever one user posts and another reads. Shared state lives in
 * App, MyApplication's static lists, Client.API and ShadowMediaPlayer's static listener and media
 * info.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravemex.flywheel.custom.views.LinkEnabledTextView;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.util.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Channels and conversations, each job from the app's start (launcher, nearest venue, its home)
 * as a signed-in user, through the real screens against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelScreensTest {
	/**
	 * Every account gets this password, so a test can later return to an earlier account with
	 * login instead of registering it again.
	 */
	private static final String PWD = "secret1";

	/**
	 * Runs before each test: prepares the backend and the device position through Host, then hands
	 * App the Robolectric application so its calls in the helpers have a context.
	 */
	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		App.getInstance().setAppContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Lets Host close whatever it opened for the test, so no state carries over into the next one.
	 */
	@After
	public void tearDown() {
		Host.closeAll();
	}

	/**
	 * One user posts 21 conversations in one channel and one in another, so a second user sees a
	 * full first page plus one older conversation that only paging brings in.
	 */
	@Test
	public void readsTheConversationsOfAVenueChannelOlderOnScrollAndSwitchesChannel() {
		signIn(nick("p"));
		int channel = newChannel(false), other = newChannel(false);
		post(channel, "Hello from the square");
		for (int i = 1; i <= 20; i++)
			post(channel, "Word number " + i);
		post(other, "Over in the other room");
		signIn(nick("r"));
		ReadConversationsActivity screen = openChannel(Host.home(), channel);
		ListView list = (ListView) screen.findViewById(R.id.list);
		String name = App.getInstance().getChannelInfo(channel).getName();
		// Waits for the newest post to bind before checking the title and the page size.
		assertTrue(Host.waitFor(() -> row(list, "Word number 20") != null));
		assertEquals(name, ((TextView) screen.findViewById(R.id.readConversationLayout).findViewById(R.id.title)).getText().toString());
		// the first page is the newest 20; scrolling to its end brings the older one
		assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The 21st post is the oldest; row() scrolls to the end of the list, which must trigger
		// the next page for this to appear.
		assertTrue(Host.waitFor(() -> row(list, "Hello from the square") != null));

		// a like tapped while the list binds another row is counted on the tapped conversation
		View liked = row(list, "Word number 20");
		// The conversation object behind the tapped row is kept so its like count can be read
		// directly after the rebinding below.
		Conversation tapped = (Conversation) list.getItemAtPosition(list.getPositionForView(liked));
		// Scans adapter positions, headers included, until it finds the conversation with the
		// oldest text, so getView below can bind that item.
		int at = 0;
		while (!(list.getItemAtPosition(at) instanceof Conversation && ((Conversation) list.getItemAtPosition(at)).getDescription().equals("Hello from the square")))
			at++;
		Conversation bound = (Conversation) list.getItemAtPosition(at);
		// The like is tapped first and another row is bound straight after, so a handler that
		// reads whatever item was bound last would credit the wrong conversation.
		liked.findViewById(R.id.fd_like_img).performClick();
		list.getAdapter().getView(at, null, list);
		// Waits until either object shows a like, then checks it landed only on the tapped one,
		// both locally and in the backend's count.
		assertTrue(Host.waitFor(() -> tapped.getNumLikes() + bound.getNumLikes() > 0));
		assertEquals(1, tapped.getNumLikes());
		assertEquals(0, bound.getNumLikes());
		assertEquals(1, App.getInstance().getConversationInfo(tapped.getConversationId()).getNumLikes());

		// the strip holds the section's channels; a tap switches to another
		ViewGroup strip = (ViewGroup) screen.findViewById(R.id.gallery_hori);
		// Strip children carry their Channel as the view tag; the last child whose tag matches the
		// second channel's id is the one tapped.
		View bubble = null;
		for (int i = 0; i < strip.getChildCount(); i++)
			if (strip.getChildAt(i).getTag() instanceof Channel && ((Channel) strip.getChildAt(i).getTag()).getChannelId() == other)
				bubble = strip.getChildAt(i);
		bubble.performClick();
		assertTrue(Host.waitFor(() -> row(list, "Over in the other room") != null));
		// "Word number" matches any of the first channel's rows by substring, so null here means
		// none of them remain after the switch.
		assertEquals(null, row(list, "Word number"));
		assertEquals(App.getInstance().getChannelInfo(other).getName(),
				((TextView) screen.findViewById(R.id.readConversationLayout).findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Covers the composer's empty-text check, a successful post, and the post showing in both the
	 * channel list and the home feed.
	 */
	@Test
	public void postsATextConversationAndSeesItInTheChannelAndTheFeed() {
		signIn(nick("w"));
		int channel = newChannel(false);
		post(channel, "First words");
		NewHomeActivity home = Host.home();
		ReadConversationsActivity screen = openChannel(home, channel);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(Host.waitFor(() -> row(list, "First words") != null));

		screen.findViewById(R.id.startYakking).performClick();
		NewConversation compose = (NewConversation) Host.next(screen);
		compose.findViewById(R.id.send).performClick();
		// An empty send only toasts and leaves the composer open.
		assertEquals(compose.getString(R.string.entermsg), ShadowToast.getTextOfLatestToast());
		assertFalse(compose.isFinishing());
		type(compose, R.id.newconversation, "Fresh news today");
		compose.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(compose::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
		// Robolectric does not route the composer's result back on its own, so the test delivers
		// RESULT_OK to the channel screen to make it reload.
		shadowOf(screen).receiveResult(compose.getIntent(), Activity.RESULT_OK, null);
		assertTrue(Host.waitFor(() -> row(list, "Fresh news today") != null));

		// the venue feed heard of it
		ListView feed = feed(home);
		assertTrue(Host.waitFor(() -> row(feed, "Fresh news today") != null));
	}

	/**
	 * Posts a plain photo and then a talking photo through the camera screen and checks the stored
	 * media keys and the row's picture tap.
	 */
	@Test
	public void postsAPhotoAndATalkingPhotoFromTheCamera() throws Exception {
		signIn(nick("f"));
		int channel = newChannel(false);
		ReadConversationsActivity screen = openChannel(Host.home(), channel);
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The new channel has no posts yet, so the empty-state view must be shown before any
		// posting.
		assertTrue(Host.waitFor(() -> screen.findViewById(R.id.noconversation).isShown()));

		// a photo: the camera app writes the file it was given
		NewConversation compose = compose(camera(screen, R.id.camera), false);
		assertTrue(compose.findViewById(R.id.preview).isShown());
		type(compose, R.id.newconversation, "A view of the harbour");
		compose.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(compose::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

		// a talking photo: the photo, then a voice clip from the microphone
		CameraActivity talking = camera(screen, R.id.talking);
		// The talking variant also records audio in the camera screen before the composer opens;
		// see compose().
		NewConversation voiced = compose(talking, true);
		assertTrue(voiced.findViewById(R.id.previewtext).isShown());
		type(voiced, R.id.newconversation, "Listen to the gulls");
		voiced.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(voiced::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(voiced).getResultCode());
		// Only the second result is delivered; the list is expected to show both posts after this
		// one reload.
		shadowOf(screen).receiveResult(talking.getIntent(), Activity.RESULT_OK, null);

		assertTrue(Host.waitFor(() -> row(list, "A view of the harbour") != null && row(list, "Listen to the gulls") != null));
		// Fetches page 0 of up to 20 public conversations, newest first, so index 0 is the talking
		// photo and index 1 the plain photo.
		Vector<Conversation> posted = App.getInstance().getConversations(channel, 0, "", null, 20, "public", me());
		assertEquals("Listen to the gulls", posted.get(0).getDescription());
		assertNotNull(posted.get(0).getObjMediaListBean().getAudiokey());
		assertEquals("A view of the harbour", posted.get(1).getDescription());
		assertNotNull(posted.get(1).getObjMediaListBean().getKeyname());
		// The plain photo has an image key but no audio key, which tells the two media kinds
		// apart.
		assertEquals(null, posted.get(1).getObjMediaListBean().getAudiokey());

		// the row shows the picture, and a tap opens it
		View picture = row(list, "A view of the harbour").findViewById(R.id.convImageBmp);
		assertTrue(picture.isShown());
		picture.performClick();
		Intent show = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShowImage.class.getName(), show.getComponent().getClassName());
		// ShowImage is opened with the same image key the backend stored for the photo.
		assertEquals(posted.get(1).getObjMediaListBean().getKeyname(), show.getStringExtra("keyname"));
	}

	/**
	 * The poster attaches a picture and a 3-second clip to a post through App, then another user
	 * works every tappable part of that feed row.
	 */
	@Test
	public void feedRowsLikeOpenCommentsProfilePictureAndPlayTheClip() throws Exception {
		int poster = signIn(nick("t"));
		int channel = newChannel(false);
		JSONObject started = post(channel, "Hear the band");
		int messageId = started.getInt("messageId");
		// The uploaded picture's key is attached to the post's message, and the clip's key with
		// length 3 after it.
		String picture = App.getInstance().UploadMedia(picture().getAbsolutePath(), null, "" + poster, true);
		assertTrue(App.getInstance().updateMessageMedia(messageId, picture));
		String clip = App.getInstance().UploadMediaAudio(clip().getAbsolutePath(), null, "" + poster, false);
		assertTrue(App.getInstance().updateMessageMediaAudio(messageId, clip, 3));

		signIn(nick("v"));
		NewHomeActivity home = Host.home();
		ListView feed = feed(home);
		assertTrue(Host.waitFor(() -> row(feed, "Hear the band") != null));
		View row = row(feed, "Hear the band");

		// like (the row turns blue), then unlike (grey again)
		assertEquals("Like 0", likes(feed, "Hear the band").getText().toString());
		row.findViewById(R.id.fd_like_img).performClick();
		// Liked colour versus the unliked grey checked below; the backend count is polled
		// separately because it updates in the background.
		assertEquals(Color.parseColor("#007CCD"), likes(feed, "Hear the band").getCurrentTextColor());
		assertTrue(Host.waitFor(() -> App.getInstance().getConversationInfo(started.optInt("conversationId")).getNumLikes() == 1));
		likes(feed, "Hear the band").performClick();
		assertEquals(Color.parseColor("#7A7A7A"), likes(feed, "Hear the band").getCurrentTextColor());

		// comments
		row(feed, "Hear the band").findViewById(R.id.fd_comments).performClick();
		Intent comments = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(started.getInt("conversationId"), comments.getIntExtra("conversationId", 0));
		// the poster's profile
		row(feed, "Hear the band").findViewById(R.id.fd_user_image).performClick();
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(poster, profile.getIntExtra("userId", 0));
		// the picture
		row(feed, "Hear the band").findViewById(R.id.fd_posted_image).performClick();
		Intent show = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowImage.class.getName(), show.getComponent().getClassName());
		assertEquals(picture, show.getStringExtra("keyname"));
		assertEquals(clip, show.getStringExtra("audiokey"));

		// the talking photo's clip plays from the media store through its wheel
		ProgressWheel wheel = (ProgressWheel) row(feed, "Hear the band").findViewById(R.id.progressBar);
		assertTrue(wheel.isShown());
		// Registers the clip's 3000 ms media info and the creation listener before the tap, so the
		// player made by the tap is caught.
		List<ShadowMediaPlayer> players = players(Client.FULL_API + clip, 3000);
		wheel.performClick();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The player streams from Client.FULL_API followed by the clip key, not from a local file.
		assertEquals(DataSource.toDataSource(Client.FULL_API + clip), players.get(0).getDataSource());
		// a second tap pauses it
		wheel.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
	}

	/**
	 * One user starts a conversation; a second user comments, likes, flags spam, deletes their own
	 * follow-up and follows a link.
	 */
	@Test
	public void commentsThreadFollowUpLikeSpamAndDelete() {
		signIn(nick("o"));
		int channel = newChannel(false);
		post(channel, "Who comes tonight");
		int me = signIn(nick("c"));
		ReadConversationsActivity screen = openChannel(Host.home(), channel);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(Host.waitFor(() -> row(list, "Who comes tonight") != null));
		row(list, "Who comes tonight").findViewById(R.id.fd_comments).performClick();
		CommentsActivity thread = (CommentsActivity) Host.next(screen);
		ListView messages = (ListView) thread.findViewById(R.id.list);
		assertTrue(Host.waitFor(() -> row(messages, "Who comes tonight") != null));

		// a follow-up; an empty one is caught
		thread.findViewById(R.id.send).performClick();
		assertEquals(thread.getString(R.string.entermsg), ShadowToast.getTextOfLatestToast());
		type(thread, R.id.comment, "I will be there");
		thread.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(() -> row(messages, "I will be there") != null));
		// The header counter reads "1" plus the comments string once the follow-up arrives.
		assertEquals("1 " + thread.getString(R.string.comments), ((TextView) thread.findViewById(R.id.fd_comments_value)).getText().toString());

		// like the start
		row(messages, "Who comes tonight").findViewById(R.id.likes).performClick();
		assertTrue(Host.waitFor(() -> "Message \"Liked\"".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(text(row(messages, "Who comes tonight").findViewById(R.id.likes)).contains("Like 1"));

		// flag it as spam
		row(messages, "Who comes tonight").findViewById(R.id.spam).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The spam flag needs a confirming tap on the dialog's yes button.
		ask.findViewById(R.id.yes).performClick();
		assertTrue(Host.waitFor(() -> "Message flaged as spam".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(text(row(messages, "Who comes tonight").findViewById(R.id.spam)).contains("Spam(1)"));

		// like the follow-up while the list binds the start's row again: the like stays with the follow-up
		int start = 0;
		while (!(messages.getItemAtPosition(start) instanceof Message && ((Message) messages.getItemAtPosition(start)).isStartMessage()))
			start++;
		// Clears earlier toasts so the wait below sees only the toast from this like.
		ShadowToast.reset();
		row(messages, "I will be there").findViewById(R.id.likes).performClick();
		messages.getAdapter().getView(start, null, messages);
		assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Message \"Liked\"", ShadowToast.getTextOfLatestToast());
		assertTrue(text(row(messages, "I will be there").findViewById(R.id.likes)).contains("Like 1"));
		// Both rows show one like each: the follow-up from this tap, the start from the earlier
		// one.
		assertTrue(text(row(messages, "Who comes tonight").findViewById(R.id.likes)).contains("Like 1"));

		// delete own follow-up, from the row's menu; the start is not ours to delete
		row(messages, "Who comes tonight").findViewById(R.id.root_layout).performClick();
		// The start belongs to the other user, so its row menu hides the delete button.
		assertFalse(popup().getContentView().findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
		popup().dismiss();
		row(messages, "I will be there").findViewById(R.id.root_layout).performClick();
		View delete = popup().getContentView().findViewById(R.id.delete_button);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertTrue(Host.waitFor(() -> row(messages, "I will be there") == null));
		// After the delete the backend keeps only the start message, with the like and spam flag
		// it got here.
		Vector<Message> left = App.getInstance().getMessages(App.getInstance().savedConversation.getConversationId(), 0, "", null, me);
		assertEquals(1, left.size());
		assertEquals(1, left.get(0).getNumLikes());
		assertEquals(1, left.get(0).getSpamCount());

		// a link in a follow-up opens in the app's browser
		type(thread, R.id.comment, "The plan: http://example.com/plan");
		thread.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(() -> row(messages, "example.com/plan") != null));
		// The message text container holds plain and link-aware children; the last
		// LinkEnabledTextView found is the one tapped.
		ViewGroup lines = (ViewGroup) row(messages, "example.com/plan").findViewById(R.id.text);
		TextView link = null;
		for (int i = 0; i < lines.getChildCount(); i++)
			if (lines.getChildAt(i) instanceof LinkEnabledTextView)
				link = (TextView) lines.getChildAt(i);
		// Taps at the offset of "example", which falls inside the detected URL, so the link
		// handler fires rather than a plain text tap.
		Host.tap(link, link.getText().toString().indexOf("example"));
		Intent web = shadowOf(thread).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.com/plan", web.getStringExtra("keyname"));
	}

	/**
	 * Builds a private channel with a cover photo from the home screen's first user-channel tile,
	 * then walks the invite screen.
	 */
	@Test
	public void createsAPrivateChannelWithACoverAndInvites() throws Exception {
		int me = signIn(nick("n"));
		NewHomeActivity home = Host.home();
		ViewGroup tiles = (ViewGroup) home.findViewById(R.id.userChannel);
		assertTrue(Host.waitFor(() -> tiles.getChildCount() > 0));
		tiles.getChildAt(0).findViewById(R.id.channelCreation).performClick();
		CreateOrEditChannel create = (CreateOrEditChannel) Host.next(home);

		// Creating without a name toasts and starts no other screen.
		create.findViewById(R.id.create).performClick();
		assertEquals("Enter Channel Name", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(create).peekNextStartedActivity());

		String name = "Club" + nick("");
		type(create, R.id.edit_channel_name, name);
		type(create, R.id.edit_channel_dis, "Members talk");
		// The toggle is expected to make the channel private, checked on the stored channel below.
		create.findViewById(R.id.tglprotected).performClick();
		// the cover: the camera app writes the file it was given
		create.findViewById(R.id.txtSetCoverPic).performClick();
		// The cover menu is a popup; its camera entry starts an image capture that snap() answers.
		popup().getContentView().findViewById(R.id.camera).performClick();
		snap(create);
		assertNotNull(((ImageView) create.findViewById(R.id.imgCover)).getDrawable());
		create.findViewById(R.id.create).performClick();
		assertTrue(Host.waitFor(create::isFinishing));

		Channel made = null;
		// Searches the user's own channels by the unique name; the last match is kept.
		for (Channel c : App.getInstance().getMyOwnChannels(me))
			if (c.getName().equals(name))
				made = c;
		assertTrue(made.isPrivateChannel());
		assertEquals("Members talk", made.getDiscription());
		assertNotNull(made.getChaneelMedia());

		// After creation the app moves on to the invite screen, which is expected to show the new
		// name.
		InviteFriendScreen invite = (InviteFriendScreen) Host.next(create);
		assertTrue(text(invite.getWindow().getDecorView()).contains(name));
		invite.findViewById(R.id.create).performClick();
		Intent friends = shadowOf(invite).getNextStartedActivity();
		assertEquals(InviteFriend.class.getName(), friends.getComponent().getClassName());
		assertEquals(name, friends.getStringExtra("channel"));
		// Cancelling the invite screen starts the home screen.
		invite.findViewById(R.id.cancel).performClick();
		assertEquals(NewHomeActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sets a password on a public channel, then checks that a second user is refused with a wrong
	 * password and admitted with the right one.
	 */
	@Test
	public void aPasswordChannelRefusesAWrongPasswordAndOpensWithTheRightOne() {
		int owner = signIn(nick("k"));
		int channel = newChannel(false);
		post(channel, "Behind the door");
		// The fourth argument is the new password; the remaining arguments are passed as the call
		// takes them.
		assertTrue(App.getInstance().editChannel("" + owner, "" + channel, App.getInstance().getChannelInfo(channel).getName(),
				"opensesame", "", true, false));

		signIn(nick("g"));
		NewHomeActivity home = Host.home();
		tile(home, channel).performClick();
		ProtectedChannelVerification ask = (ProtectedChannelVerification) Host.next(home);
		EditText password = (EditText) ask.findViewById(R.id.password);
		password.setText("letmein");
		// The password is submitted through the keyboard's done action, not a button.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A wrong password raises an alert with this exact message and keeps the verification
		// screen open.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Incorrect Password. Please try again.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertFalse(ask.isFinishing());

		password.setText("opensesame");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Host.waitFor(ask::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		// The verification result is handed to the home screen, which then starts the channel
		// screen.
		shadowOf(home).receiveResult(ask.getIntent(), Activity.RESULT_OK, null);
		ReadConversationsActivity screen = (ReadConversationsActivity) Host.next(home);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(Host.waitFor(() -> row(list, "Behind the door") != null));
	}

	/**
	 * A second user requests access to a private channel, the owner accepts from the members list,
	 * and the requester can then read it.
	 */
	@Test
	public void aMemberAsksToJoinAPrivateChannelAndTheOwnerAccepts() {
		String owner = nick("h");
		signIn(owner);
		int channel = newChannel(true);
		post(channel, "Plans for Friday");

		String asker = nick("a");
		signIn(asker);
		ReadConversationsActivity screen = openChannel(Host.home(), channel);
		assertTrue(Host.waitFor(() -> screen.findViewById(R.id.private_access_layout).isShown()));
		// Before access is granted the post's text appears nowhere in the screen's views.
		assertFalse(text(screen.getWindow().getDecorView()).contains("Plans for Friday"));
		screen.findViewById(R.id.request).performClick();
		assertTrue(Host.waitFor(() -> screen.getString(R.string.reqsenttoowner).equals(ShadowToast.getTextOfLatestToast())));
		// After a request the button is disabled so it cannot be sent twice.
		assertFalse(screen.findViewById(R.id.request).isEnabled());

		// the owner accepts from the channel's right menu
		assertTrue(App.getInstance().login(owner, PWD));
		ReadConversationsActivity own = openChannel(Host.home(), channel);
		assertTrue(Host.waitFor(() -> row((ListView) own.findViewById(R.id.list), "Plans for Friday") != null));
		own.findViewById(R.id.rtSlider).performClick();
		own.findViewById(R.id.members).performClick();
		ListView members = (ListView) own.findViewById(R.id.memberList);
		assertTrue(Host.waitFor(() -> row(members, asker) != null));
		View accept = row(members, asker).findViewById(R.id.accept);
		assertTrue(accept.isShown());
		accept.performClick();
		// Accepting keeps the requester's row but hides its accept button.
		assertTrue(Host.waitFor(() -> row(members, asker) != null && !row(members, asker).findViewById(R.id.accept).isShown()));

		// now the asker reads it
		assertTrue(App.getInstance().login(asker, PWD));
		ReadConversationsActivity joined = openChannel(Host.home(), channel);
		assertTrue(Host.waitFor(() -> row((ListView) joined.findViewById(R.id.list), "Plans for Friday") != null));
	}

	/**
	 * The photo grid of the venue and ShowImage, both as a slider from the grid and as a single
	 * picture with a 4-second clip.
	 */
	@Test
	public void photoSliderShowsTheVenuePhotosAndShowImageTheChosenOne() throws Exception {
		int poster = signIn(nick("s"));
		int channel = newChannel(false);
		int messageId = post(channel, "Sunset at the pier").getInt("messageId");
		String picture = App.getInstance().UploadMedia(picture().getAbsolutePath(), null, "" + poster, true);
		assertTrue(App.getInstance().updateMessageMedia(messageId, picture));
		String clip = App.getInstance().UploadMediaAudio(clip().getAbsolutePath(), null, "" + poster, false);
		assertTrue(App.getInstance().updateMessageMediaAudio(messageId, clip, 4));

		signIn(nick("y"));
		NewHomeActivity home = Host.home();
		// Calls the home screen's floating-button handler with the feed toggle view, which here
		// starts PhotoSlider.
		home.handleHomeFloating(home.findViewById(R.id.feed_channel));
		PhotoSlider photos = (PhotoSlider) Host.next(home);
		GridView grid = (GridView) photos.findViewById(R.id.photo_grid);
		assertTrue(Host.waitFor(() -> grid.getChildCount() > 0));
		assertTrue(text(photos.findViewById(R.id.hd_title)).contains("Photos@" + App.getInstance().savedVenue.getName()));
		// PhotoSlider.photoList is static; the test finds the position of its own photo there and
		// assumes the grid's first child is position 0.
		int at = -1;
		for (int i = 0; i < PhotoSlider.photoList.size(); i++)
			if (PhotoSlider.photoList.get(i).getMessageId() == messageId)
				at = i;
		View tile = grid.getChildAt(at);
		// The tile's audio badge shows the clip length given when the clip was attached.
		assertEquals("4", ((TextView) tile.findViewById(R.id.ic_audio)).getText().toString());
		grid.performItemClick(tile, at, at);

		ShowImage show = (ShowImage) Host.next(photos);
		assertTrue(show.findViewById(R.id.photo_slider).isShown());
		ViewGroup pager = (ViewGroup) show.findViewById(R.id.photo_slider);
		// A slider page for a photo with audio shows its progress wheel once the pager has built a
		// child.
		assertTrue(Host.waitFor(() -> pager.getChildCount() > 0 && pager.getChildAt(0).findViewById(R.id.progressBar).isShown()));
		assertEquals(App.getInstance().savedVenue.getName(), ((TextView) show.findViewById(R.id.photoVenue)).getText().toString());
		assertTrue(((TextView) show.findViewById(R.id.photoTimePlace)).getText().toString().endsWith(App.getInstance().getChannelInfo(channel).getName()));

		// a single picture with its clip
		Intent one = new Intent(RuntimeEnvironment.getApplication(), ShowImage.class).putExtra("keyname", picture)
				.putExtra("audiokey", clip).putExtra("length", "4");
		ShowImage single = (ShowImage) Host.open(one);
		assertTrue(single.findViewById(R.id.fullImageView).isShown());
		ProgressWheel wheel = (ProgressWheel) single.findViewById(R.id.progressBar);
		assertTrue(wheel.isShown());
		List<ShadowMediaPlayer> players = players(Client.FULL_API + clip, 4000);
		// the clip streams for a while before it plays; the screen does not wait for it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Client.FULL_API + clip), new ShadowMediaPlayer.MediaInfo(4000, 3000));
		long tapped = SystemClock.uptimeMillis();
		wheel.performClick();
		// The tap must return within 3000 ms of uptime, so the screen cannot be blocking on
		// preparation; playback is awaited afterwards.
		assertTrue(SystemClock.uptimeMillis() - tapped < 3000);
		assertTrue(Host.waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
	}

	/**
	 * The left drawer's venue and channel search with the backend unreachable, then a successful
	 * search whose password-protected result starts the verification screen.
	 */
	@Test
	public void theChannelDrawerOutlivesAFailedSearchAndAsksForAFoundChannelsPassword() {
		int owner = signIn(nick("l"));
		int locked = newChannel(false);
		String name = App.getInstance().getChannelInfo(locked).getName();
		assertTrue(App.getInstance().editChannel("" + owner, "" + locked, name, "opensesame", "", true, false));
		signIn(nick("m"));
		int mine = newChannel(false);
		ReadConversationsActivity screen = openChannel(Host.home(), mine);
		screen.findViewById(R.id.ltSlider).performClick();
		screen.findViewById(R.id.explore_txt).performClick();
		ListView found = (ListView) screen.findViewById(R.id.slider_explore_list);
		TextView status = (TextView) screen.findViewById(R.id.loading_tx);
		String none = "Sorry, we couldn't find any results for this search";
		// the backend out of reach: neither search finds anything
		String api = Client.API;
		// Port 1 on the local host refuses connections, so both searches fail; the finally block
		// restores the real address for the rest of the test and later tests.
		Client.API = "http://127.0.0.1:1/api/";
		try {
			type(screen, R.id.slider_venue_search, "Harbour");
			assertTrue(Host.waitFor(() -> none.equals(status.getText().toString())));
			assertEquals(0, found.getCount());
			screen.findViewById(R.id.channel_explore).performClick();
			assertTrue(Host.waitFor(() -> none.equals(status.getText().toString())));
			assertEquals(0, found.getCount());
		} finally {
			Client.API = api;
		}
		// back in reach, the next search finds the channel, which asks for its password
		type(screen, R.id.slider_channel_search, name);
		assertTrue(Host.waitFor(() -> found.getCount() == 1));
		// Drains activities started earlier, so the peek below sees only what the item click
		// started.
		while (shadowOf(screen).getNextStartedActivity() != null)
			;
		found.performItemClick(row(found, name), 0, 0);
		assertTrue(Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProtectedChannelVerification.class.getName(), ask.getComponent().getClassName());
		// The verification screen receives the channel id as a string extra.
		assertEquals("" + locked, ask.getStringExtra("channelId"));
	}

	/**
	 * Another user posts into this user's channel and deletes it; the notice still arrives, and
	 * the drawer must neither lose the own channels on a cancelled sign-out nor open the deleted
	 * post.
	 */
	@Test
	public void theChannelDrawerKeepsTheListsOnACancelledSignOutAndSkipsAGonePost() {
		String me = nick("q");
		signIn(me);
		int mine = newChannel(false);
		signIn(nick("u"));
		JSONObject gone = post(mine, "Soon deleted");
		// The post is gone before its owner signs back in, so only its notice remains.
		assertTrue(App.getInstance().DeleteMessage(gone.optInt("messageId")));
		assertTrue(App.getInstance().login(me, PWD));
		NewHomeActivity home = Host.home();
		// the notice of that post reaches the drawers
		assertTrue(Host.waitFor(() -> MyApplication.notificationHistory.size() > 0
				&& MyApplication.notificationHistory.get(0).getConversationId() == gone.optInt("conversationId")));
		ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.slider_menu_list);
		Object before = drawer.getExpandableListAdapter();
		home.findViewById(R.id.lt_button).performClick();
		// Waits until the drawer's adapter is a new object, meaning the drawer rebuilt after the
		// button press.
		assertTrue(Host.waitFor(() -> drawer.getExpandableListAdapter() != before));
		ReadConversationsActivity screen = openChannel(home, mine);
		screen.findViewById(R.id.ltSlider).performClick();
		ExpandableListView menu = (ExpandableListView) screen.findViewById(R.id.slider_menu_list);
		// The user owns exactly the one channel made above.
		assertTrue(Host.waitFor(() -> MyApplication.myOwnChannels.size() == 1 && MyApplication.myOwnChannels.get(0).getChannelId() == mine));

		// signing out, then cancelling, leaves the own channels as they were
		tap(menu, ExpandableListView.getPackedPositionForGroup(13));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, MyApplication.myOwnChannels.size());

		// the notice of the post deleted since opens nothing
		while (shadowOf(screen).getNextStartedActivity() != null)
			;
		// The notices group is expanded before its first child can be tapped.
		menu.expandGroup(14);
		tap(menu, ExpandableListView.getPackedPositionForChild(14, 0));
		// The condition never holds, so this lets 1500 ms pass for any background lookup before
		// checking that no screen opened.
		Host.until(() -> false, 1500);
		assertEquals(null, shadowOf(screen).peekNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	/**
	 * Twenty-four other accounts request access, so the members list holds 25 rows and the views
	 * get recycled.
	 */
	@Test
	public void theOwnersOwnMemberRowNeverShowsTheRequestButtons() {
		String owner = nick("i");
		signIn(owner);
		int channel = newChannel(true);
		// Each signIn switches the session to the new account, so each request is made as a
		// different user.
		Client client = new Client();
		for (int i = 0; i < 24; i++)
			assertTrue(client.requestChannelAccess(signIn(nick("j") + "x" + i), channel));
		assertTrue(App.getInstance().login(owner, PWD));
		ReadConversationsActivity screen = openChannel(Host.home(), channel);
		screen.findViewById(R.id.rtSlider).performClick();
		screen.findViewById(R.id.members).performClick();
		ListView members = (ListView) screen.findViewById(R.id.memberList);
		// 24 requesters plus the owner make 25 rows.
		assertTrue(Host.waitFor(() -> members.getCount() == 25));
		// the pending rows come first; the list reuses one of them for the owner's row
		View own = row(members, owner);
		assertFalse(own.findViewById(R.id.accept).isShown());
		assertFalse(own.findViewById(R.id.reject).isShown());
	}

	/**
	 * Leaving the channel screen, returning without any last known location, and destroying it,
	 * counting the location listeners it registers and releases.
	 */
	@Test
	public void leavingForHomeAndComingBackWithoutAFixReleasesTheLocationListenersAtDestroy() {
		signIn(nick("z"));
		int mine = newChannel(false);
		NewHomeActivity home = Host.home();
		tile(home, mine).performClick();
		ActivityController<ReadConversationsActivity> controller = Robolectric
				.buildActivity(ReadConversationsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no last known location on either provider, the screen has to request updates when
		// it comes back.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		// the task below this one is the app's own: the user pressed home
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// Two tasks whose base activity is the splash screen, so the screen sees its task stack as
		// the app's own when it checks running tasks.
		for (int i = 0; i < 2; i++) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class);
			tasks.add(task);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		int before = shadowOf(lm).getLocationUpdateListeners().size();
		// The full leave-and-return cycle; the 500 ms wait lets the resumed screen register its
		// listeners.
		controller.userLeaving().pause().stop().restart().start().resume();
		Host.until(() -> false, 500);
		// Returning adds exactly two update listeners, one more than before for each provider
		// tried.
		assertEquals(before + 2, shadowOf(lm).getLocationUpdateListeners().size());
		controller.pause().stop().destroy();
		// Destroy brings the count back to what it was before the screen was left.
		assertEquals(before, shadowOf(lm).getLocationUpdateListeners().size());
	}

	// ---------------- helpers ----------------

	private static String nick(String prefix) {
		// Appends the last five digits of nanoTime; for example, 123456789 gives 56789, so "p"
		// becomes "p56789".
		return prefix + System.nanoTime() % 100000;
	}

	/**
	 * The id of whichever account the App session last logged in.
	 */
	private static int me() {
		return App.getInstance().getProfile().getUserId();
	}

	/** A fresh account, signed in as RegisterActivity does it. */
	private static int signIn(String nickname) {
		// register must answer 1 for success; the user info is then copied into
		// MyApplication.objUserInfo, which screens read as the current user.
		App app = App.getInstance();
		assertEquals(1, app.register(nickname, nickname + "@example.com", PWD, nickname));
		assertTrue(app.login(nickname, PWD));
		MyApplication.objUserInfo = app.getUserInfo(me());
		return me();
	}

	/** A channel of the signed-in user at the nearest venue. */
	private static int newChannel(boolean priv) {
		// The "1" and empty last argument are passed as createChannel takes them; the reply's
		// channelId is the new channel.
		try {
			return App.getInstance().createChannel("" + me(), "1", "Ch" + nick(""), priv, "").getInt("channelId");
		} catch (Exception e) {
			// Wraps checked failures so tests fail with the cause without declaring the exception.
			throw new AssertionError(e);
		}
	}

	/**
	 * Posts as the current user, with that user's private-channel authorisation; the reply also
	 * carries conversationId, which tests read with optInt or getInt.
	 */
	private static JSONObject post(int channel, String text) {
		AddConversation req = new AddConversation();
		req.setChannelId(channel);
		req.setDescription(text);
		JSONObject reply = App.getInstance().newConversation(req, App.getInstance().getPrivateChannelAuth(me(), channel), null);
		assertTrue(reply.has("messageId"));
		return reply;
	}

	/** A picture as a camera would leave it. */
	private static File picture() throws Exception {
		// A temp file each call, so pictures never overwrite one another.
		File file = File.createTempFile("pic", ".jpeg");
		write(file);
		return file;
	}

	/**
	 * Creates the parent directories because the camera output path may name a folder that does
	 * not exist yet.
	 */
	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 64 by 48 solid blue bitmap, JPEG-encoded at quality 90; the class's native graphics
		// mode gives real encoding.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A voice clip as the microphone would leave it. */
	private static File clip() throws Exception {
		// Only these bytes are uploaded; playback in tests goes through ShadowMediaPlayer and the
		// media info registered for the URL.
		File file = File.createTempFile("clip", ".3gp");
		Files.write(file.toPath(), "#!AMR\n voice".getBytes("UTF-8"));
		return file;
	}

	/** The host's media players for that address, which plays for ms. */
	private static List<ShadowMediaPlayer> players(String url, int ms) {
		// Registers a duration of ms with no preparation delay, then collects every player shadow
		// created after this call; the listener is static, so a later call replaces it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		return players;
	}

	/** From the channel screen's picture menu to the camera screen. */
	private static CameraActivity camera(ReadConversationsActivity screen, int button) {
		// The capture button opens a popup whose entries are the photo and talking-photo buttons;
		// the chosen one starts CameraActivity.
		screen.findViewById(R.id.captureMedia).performClick();
		popup().getContentView().findViewById(button).performClick();
		return (CameraActivity) Host.next(screen);
	}

	/** The camera app answers the capture asked for by the screen, writing the file it was given. */
	private static void snap(Activity screen) throws Exception {
		// Takes the capture intent the activity started and checks it asks for an image.
		Intent capture = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the picture at the path of the EXTRA_OUTPUT Uri, since the result below carries
		// no data and the screen must read the file it asked for.
		write(new File(out.getPath()));
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Takes the photo (and records a clip for a talking photo), then goes on to the composer. */
	private static NewConversation compose(CameraActivity camera, boolean talking) throws Exception {
		// For a plain photo the camera screen finishes right after the capture; for a talking
		// photo it stays open for recording.
		snap(camera);
		if (talking) {
			assertFalse(camera.isFinishing());
			// The first use-picture tap only prompts for audio with the recaudio toast.
			camera.findViewById(R.id.usepic).performClick();
			assertEquals(camera.getString(R.string.recaudio), ShadowToast.getTextOfLatestToast());
			// Two taps start and then stop the recording before the picture is used.
			camera.findViewById(R.id.recording).performClick();
			camera.findViewById(R.id.recording).performClick();
			camera.findViewById(R.id.usepic).performClick();
		}
		assertTrue(camera.isFinishing());
		NewConversation compose = (NewConversation) Host.next(camera);
		if (talking) {
			// Writes bytes into the audio file named by the audioname extra so the composer has
			// content to upload, and checks a positive length was passed.
			String audio = compose.getIntent().getStringExtra("audioname");
			Files.write(new File(audio).toPath(), "#!AMR\n gulls".getBytes("UTF-8"));
			assertTrue(compose.getIntent().getIntExtra("length", 0) >= 1);
		}
		return compose;
	}

	/**
	 * The most recent popup the application shadow recorded, from any screen.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Sets the text directly; no keys are sent, so only text watchers and later reads see it.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}



	/** The home screen's tile of that user channel. */
	private static View tile(NewHomeActivity home, int channel) {
		// A one-element array lets the polling lambda keep what it found; the last tile whose
		// Channel tag matches the id wins.
		ViewGroup tiles = (ViewGroup) home.findViewById(R.id.userChannel);
		View[] tile = new View[1];
		assertTrue(Host.waitFor(() -> {
			for (int i = 0; i < tiles.getChildCount(); i++)
				if (tiles.getChildAt(i).getTag() instanceof Channel && ((Channel) tiles.getChildAt(i).getTag()).getChannelId() == channel)
					tile[0] = tiles.getChildAt(i);
			return tile[0] != null;
		}));
		return tile[0];
	}

	/**
	 * Taps the channel's home tile and returns the channel screen that tap started.
	 */
	private static ReadConversationsActivity openChannel(NewHomeActivity home, int channel) {
		tile(home, channel).performClick();
		return (ReadConversationsActivity) Host.next(home);
	}

	/** Taps the drawer row at that packed position, scrolled into view. */
	private static void tap(ExpandableListView menu, long packed) {
		// Converts the packed position to a flat one, scrolls there, idles 20 ms so the list lays
		// out, then clicks the child at that flat position minus the first visible one; for
		// example, position 13 with 10 first visible clicks child 3.
		int at = menu.getFlatListPosition(packed);
		menu.setSelection(at);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		menu.performItemClick(menu.getChildAt(at - menu.getFirstVisiblePosition()), at, 0);
	}

	/** The venue feed of the home screen, switched to. */
	private static ListView feed(NewHomeActivity home) {
		// Flips to the feed only when it is hidden, since a second tap on the toggle would hide it
		// again.
		ListView feed = (ListView) home.findViewById(R.id.feedList);
		if (!feed.isShown())
			home.findViewById(R.id.feed_channel).performClick();
		assertTrue(feed.isShown());
		return feed;
	}

	/** The row of a list that shows that text, scrolled to where needed; null when there is none. */
	private static View row(ListView list, String text) {
		// Position -1 checks the rows already on screen without scrolling; each later pass selects
		// position at, idles 20 ms and checks the visible children, returning the first whose text
		// contains the string.
		for (int at = -1; at < list.getCount(); at++) {
			if (at >= 0) {
				list.setSelection(at);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			for (int i = 0; i < list.getChildCount(); i++)
				if (text(list.getChildAt(i)).contains(text))
					return list.getChildAt(i);
		}
		return null;
	}

	/**
	 * The like counter of the row that shows that text, found afresh on each call.
	 */
	private static TextView likes(ListView feed, String text) {
		return (TextView) row(feed, text).findViewById(R.id.fd_likes);
	}

	/** All the text a view shows. */
	private static String text(View view) {
		// Start.texts adds the view's text to the builder, which is returned as one string for
		// contains checks.
		StringBuilder out = new StringBuilder();
		Start.texts(view, out);
		return out.toString();
	}
}
