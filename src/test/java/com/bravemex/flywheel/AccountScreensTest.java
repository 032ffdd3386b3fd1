/*
 * Robolectric tests that drive the account screens through the Host helpers: start() resets the
 * shared App singleton and MyApplication statics to a guest with a venue, and each test then makes
 * accounts with account(), opens screens with Host.open or Host.next, taps views and waits for
 * toasts or screen text. Conditions are handed to Host.until with a 20000 limit, and every tap is
 * followed by Host.until(() -> true, 0). Results of finished child screens are passed back by hand
 * with result(), so a caller only reacts once a test calls it. Texts seen on screen come from
 * shown(), which lays the window out at a fixed size before reading it.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.collector.CrashReportData;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account screens from the app's start state (a guest account, a venue): sign in, settings,
 * change password, sign out, register, forgot password, notifications, feedback, another user's
 * profile, and ACRA. Each drives the real screens against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * Shared password of every account made by account(); it has at least 4 characters, so it
	 * passes the length check that "abc" fails.
	 */
	private static final String PWD = "secret1";
	private Context app;
	/**
	 * The guest nickname from start(), checked again after sign-out to prove the same guest comes
	 * back.
	 */
	private String guest;

	@Before
	public void start() {
		// App and MyApplication keep state between tests, so the backend, location, profile and
		// user info are all set again here before any screen opens.
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		app = RuntimeEnvironment.getApplication();
		App a = App.getInstance();
		a.setAppContext(app);
		a.setProfile(null);
		MyApplication.objUserInfo = null;
		a.setLocation(Host.LNG, Host.LAT);
		// Vector.firstElement throws when the list is empty, so start() fails at once if the
		// backend returns no venues.
		a.savedVenue = a.getVanues(true, 10, 20).firstElement();
		a.getProfile(); // the first call asks the server for a guest name
		// The second call gives the guest profile made by the first one, which must be automatic.
		Profile p = a.getProfile();
		assertTrue(p.isAuto());
		p.setVenue(a.savedVenue);
		guest = p.getNickname();
	}

	@After
	public void tearDown() {
		// Run after every test, passing or not.
		Host.closeAll();
	}

	@Test
	public void signInFromDrawer() {
		// Made but not signed in, so the app is still the guest when the drawer is used.
		String nick = account(false);
		Activity profile = Host.open(new Intent(app, ProfileActivity.class));
		assertTrue(shown(profile).contains("Your nickname is " + guest));
		// While a guest is shown, drawer group 13 starts LoginActivity; signOutFromDrawer shows
		// the same group starting nothing once signed in.
		Activity login = drawer(profile, 13);
		assertTrue(login instanceof LoginActivity);

		type(login, R.id.nickname, nick);
		// A wrong password must leave the screen open and the profile still automatic.
		type(login, R.id.password, "wrong");
		click(login, R.id.done);
		toast(R.string.incorrectpass);
		assertFalse(login.isFinishing());
		assertTrue(App.getInstance().getProfile().isAuto());

		type(login, R.id.password, PWD);
		click(login, R.id.done);
		// The screen finishes only after the server accepts the login.
		assertTrue(Host.until(login::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(nick, App.getInstance().getProfile().getNickname());
		assertFalse(App.getInstance().getProfile().isAuto());
		// Handing RESULT_OK back makes the profile screen start NewHomeActivity.
		result(profile, login);
		assertEquals(NewHomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		Activity mine = Host.open(new Intent(app, ProfileActivity.class));
		see(mine, "Profile " + nick + " Posts:");
		// The same button drawer() taps to open the drawer.
		click(mine, R.id.lt_button);
		see(mine, nick + " Sign out"); // the drawer's profile and sign-out entries
	}

	@Test
	public void settingsEditProfileAndPicture() {
		// taken is a second account, not signed in, whose nickname the rename must be refused.
		String nick = account(true), taken = account(false);
		Activity profile = Host.open(new Intent(app, ProfileActivity.class));
		Activity settings = settings(profile);
		assertEquals(nick, text(settings, R.id.edtNickname));
		// The e-mail arrives after the screen opens, so the test waits for it.
		assertTrue(Host.until(() -> text(settings, R.id.edtEmail).equals(nick + "@example.com"), 20000));

		type(settings, R.id.edtNickname, taken);
		click(settings, R.id.txtSave);
		toast(R.string.profilenotedit);
		type(settings, R.id.edtNickname, nick + "x");
		type(settings, R.id.edtEmail, nick + "x@example.com");
		click(settings, R.id.txtSave);
		toast("Profile updated successfully.");
		assertEquals(nick + "x", App.getInstance().getProfile().getNickname());

		click(settings, R.id.txtSetUserPic);
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/1");
		// Gives the content URI the bytes of png(), which the screen reads when the pick result
		// below arrives.
		shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		toast("Profile picture updated.");

		click(settings, R.id.back);
		// Back must report anyChange after the edits above.
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("anyChange", false));
		result(profile, settings);
		assertTrue(Host.until(() -> text(profile, R.id.txtName).equals(nick + "x"), 20000));
		UserInfo info = App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId());
		assertEquals(nick + "x@example.com", info.getEmailid());
		assertTrue(info.isUserProfilePicAvail());
	}

	@Test
	public void changePassword() {
		String nick = account(true);
		Activity settings = settings(Host.open(new Intent(app, ProfileActivity.class)));
		click(settings, R.id.lnrChangePassword);
		Activity change = Host.next(settings);
		assertTrue(change instanceof NewChangePassword);

		type(change, R.id.edtOldPassword, PWD);
		type(change, R.id.edtNewPassword, "abc");
		click(change, R.id.btnSave);
		// The toast text is matched exactly, leading space included.
		toast(" Password must be at least 4 characters.");
		type(change, R.id.edtOldPassword, "wrong1");
		type(change, R.id.edtNewPassword, "fresh1");
		click(change, R.id.btnSave);
		toast("Wrong password");
		assertFalse(change.isFinishing());
		type(change, R.id.edtOldPassword, PWD);
		click(change, R.id.btnSave);
		toast(R.string.passchnge);
		assertTrue(change.isFinishing());
		// After the change the old password is refused and the new one accepted.
		assertFalse(App.getInstance().login(nick, PWD));
		assertTrue(App.getInstance().login(nick, "fresh1"));
	}

	@Test
	public void signOutFromDrawer() {
		App a = App.getInstance();
		// The guest favourites the list's second venue before signing in; the signed-in account
		// then favourites savedVenue, so after sign-out only the guest's one should remain.
		Venue guestFavourite = a.getVanues(false, 10, 20).get(1);
		assertTrue(a.makeFavorite(true, guestFavourite.getVenueId()));
		int guestId = a.getProfile().getUserId();
		account(true);
		assertTrue(a.makeFavorite(true, a.savedVenue.getVenueId()));
		MyApplication.favoriteVenues = a.getFavorites();
		// Seeded values that sign-out must clear: the "share" access_token and the whole
		// "fbchannel" file.
		app.getSharedPreferences("share", 0).edit().putString("access_token", "t0k3n").commit();
		app.getSharedPreferences("fbchannel", 0).edit().putString("page", "p1").commit();

		Activity profile = Host.open(new Intent(app, ProfileActivity.class));
		// Signed in, the group starts no screen and asks to confirm sign-out instead.
		assertNull(drawer(profile, 13));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.suresignout), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> true, 0);

		// Sign-out returns to the same guest id and nickname from start().
		assertTrue(a.getProfile().isAuto());
		assertEquals(guestId, a.getProfile().getUserId());
		assertEquals(guest, a.getProfile().getNickname());
		assertEquals(NewHomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertNull(app.getSharedPreferences("share", 0).getString("access_token", null));
		assertTrue(app.getSharedPreferences("fbchannel", 0).getAll().isEmpty());
		assertTrue(Host.until(() -> MyApplication.favoriteVenues.size() == 1
				&& MyApplication.favoriteVenues.get(0).getVenueId() == guestFavourite.getVenueId(), 20000));
	}

	@Test
	public void registerFromProfile() {
		String taken = account(false);
		Activity profile = Host.open(new Intent(app, ProfileActivity.class));
		click(profile, R.id.create_account);
		Activity register = Host.next(profile);
		assertTrue(register instanceof RegisterActivity);
		// "n" plus the last six digits of nanoTime: a time ending in 123456 gives "n123456".
		String nick = "n" + System.nanoTime() % 1000000;

		// Each call puts one bad value and expects its own message, from empty nickname through to
		// an e-mail already linked.
		register(register, "", nick + "@example.com", PWD);
		toast(R.string.enternick);
		register(register, "a:b", nick + "@example.com", PWD);
		toast(R.string.validnick);
		register(register, nick, "nomail.example.com", PWD);
		toast(R.string.validid);
		register(register, nick, nick + "@example.com", "abc");
		toast("Password must be at least 4 characters.");
		register(register, taken, nick + "@example.com", PWD);
		toast("Nickname is NOT available");
		register(register, nick, taken + "@example.com", PWD);
		toast(R.string.emaillinked);
		// None of the refused attempts signs anyone in.
		assertTrue(App.getInstance().getProfile().isAuto());

		register(register, nick, nick + "@example.com", PWD);
		toast("Registration is succesfull.");
		// Registration starts the next screen only once the server answers.
		assertTrue(Host.until(() -> shadowOf(register).peekNextStartedActivity() != null, 20000));
		assertEquals(nick, App.getInstance().getProfile().getNickname());
		assertFalse(App.getInstance().getProfile().isAuto());
		Activity settings = Host.next(register);
		assertTrue(settings instanceof NewSettings);
		assertEquals("profile", settings.getIntent().getStringExtra("from"));
		click(settings, R.id.back);
		// Results go back in order: settings to register, then register to profile.
		result(register, settings);
		result(profile, register);
		assertTrue(Host.until(() -> text(profile, R.id.txtName).equals(nick), 20000));
		// Only one's own profile labels this view "Settings".
		assertEquals("Settings", text(profile, R.id.txtPrivateMessage));
	}

	@Test
	public void forgotPassword() {
		String nick = account(false);
		Activity profile = Host.open(new Intent(app, ProfileActivity.class));
		click(profile, R.id.txtSignIn);
		Activity login = Host.next(profile);
		click(login, R.id.link);
		Activity forgot = Host.next(login);
		assertTrue(forgot instanceof ForgotPwd);

		type(forgot, R.id.emailid, "no-at-sign");
		tap(forgot, "Send");
		// A malformed address is reported in a dialog, not a toast.
		assertEquals(app.getString(R.string.validid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(forgot, R.id.emailid, "nobody" + nick + "@example.com");
		tap(forgot, "Send");
		toast("The email id is incorrect.");
		assertFalse(forgot.isFinishing());
		type(forgot, R.id.emailid, nick + "@example.com");
		tap(forgot, "Send");
		toast("The password is sent to your email id.");
		assertTrue(forgot.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
	}

	@Test
	public void notificationToggles() {
		account(true);
		Activity settings = settings(Host.open(new Intent(app, ProfileActivity.class)));
		// The toggles should reflect the loaded user info, so the test waits for it first.
		assertTrue(Host.until(() -> MyApplication.objUserInfo != null, 20000));
		click(settings, R.id.rl_onoff);
		Activity notes = Host.next(settings);
		assertTrue(notes instanceof NotificationsSetting);
		assertEquals(View.VISIBLE, notes.findViewById(R.id.r1_on_btn).getVisibility());
		assertEquals(View.VISIBLE, notes.findViewById(R.id.r2_on_btn).getVisibility());

		// Row 1 is turned off; row 2 goes off and on again, so the saved state is app off and
		// e-mail on.
		click(notes, R.id.r1_on_btn);
		assertEquals(View.VISIBLE, notes.findViewById(R.id.r1_off_btn).getVisibility());
		click(notes, R.id.r2_on_btn);
		click(notes, R.id.r2_off_btn);
		click(notes, R.id.save_changes);
		toast("Notification setting updated successfully.");
		assertTrue(notes.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences(App.PREFS_NAME, 0);
		assertFalse(prefs.getBoolean("messageNotfApp", true));
		assertTrue(prefs.getBoolean("messageNotfEmail", false));
		assertTrue(Host.until(() -> !App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId()).isMessageNotfApp(), 20000));
		assertTrue(App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId()).isMessageNotfEmail());
		// Saving also sends the MESSAGE_NOTIFICATION broadcast.
		assertTrue(shadowOf((android.app.Application) app).getBroadcastIntents().stream()
				.anyMatch(i -> MyApplication.MESSAGE_NOTIFICATION.equals(i.getAction())));

		// A new screen shows the saved state, not the default.
		Activity again = Host.open(new Intent(app, NotificationsSetting.class));
		assertEquals(View.VISIBLE, again.findViewById(R.id.r1_off_btn).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.r2_on_btn).getVisibility());
	}

	@Test
	public void notificationsSaveBeforeUserInfoLoads() {
		account(true); // MyApplication.objUserInfo is still null
		Activity notes = Host.open(new Intent(app, NotificationsSetting.class));
		click(notes, R.id.r1_on_btn);
		click(notes, R.id.save_changes);
		toast("Notification setting updated successfully.");
		// The choice is stored locally at once and reaches the server afterwards.
		assertFalse(app.getSharedPreferences(App.PREFS_NAME, 0).getBoolean("messageNotfApp", true));
		assertTrue(Host.until(() -> !App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId()).isMessageNotfApp(), 20000));
	}

	@Test
	public void feedbackFromContactUs() {
		// Runs as the guest from start(); no account is made.
		Activity settings = settings(Host.open(new Intent(app, ProfileActivity.class)));
		click(settings, R.id.lnrContact);
		Activity contact = Host.next(settings);
		assertTrue(contact instanceof ContactUs);
		assertEquals(app.getString(R.string.sendfeedback), text(contact, R.id.contactView));
		click(contact, R.id.send);
		Activity feedback = Host.next(contact);
		assertTrue(feedback instanceof Feedback);

		Spinner kind = (Spinner) feedback.findViewById(R.id.spinner);
		// The spinner offers one entry per feedback_type string.
		assertEquals(app.getResources().getStringArray(R.array.feedback_type).length, kind.getCount());
		click(feedback, R.id.send);
		toast(R.string.entermsg);
		assertFalse(feedback.isFinishing());
		// Any valid index works here; an empty message was refused above.
		kind.setSelection(3);
		type(feedback, R.id.feedback, "The venue list is slow to load.");
		click(feedback, R.id.send);
		toast("Thank you for your feedback.");
		assertTrue(feedback.isFinishing());
		result(contact, feedback);
		assertFalse(contact.isFinishing());
	}

	@Test
	public void otherUsersProfile() {
		String other = account(true);
		int otherId = App.getInstance().getProfile().getUserId();
		// editProfile returns 1 on success.
		assertEquals(1, App.getInstance().editProfile(description(otherId, "Harbour regular")));
		// Sets the counts that show as "Posts: 3" and "Likes: 7" below.
		backend.Accounts.activity(otherId, 3, 7);
		// A second account signs in, so the profile viewed belongs to someone else.
		account(true);

		Intent intent = new Intent(app, ProfileActivity.class).putExtra("userId", otherId).putExtra("conversationId", 42).putExtra("otheruser", true);
		Activity profile = Host.open(intent);
		see(profile, other + " Harbour regular Posts:  3 Likes:  7 Add to favorites Private message");
		ToggleButton follow = (ToggleButton) profile.findViewById(R.id.tglAddFav);
		follow.performClick();
		toast("User added to favorites successfully.");
		Activity again = Host.open(intent);
		// A fresh screen must read the follow state back from the server.
		assertTrue(Host.until(() -> ((ToggleButton) again.findViewById(R.id.tglAddFav)).isChecked(), 20000));

		click(again, R.id.txtPrivateMessage);
		assertTrue(Host.next(again) instanceof SendMessage);
		// The private message screen gets the viewed user and the conversation id 42 as its
		// message id.
		assertEquals(otherId, App.getInstance().sendMessage.getUserId());
		assertEquals(42, App.getInstance().sendMessage.getMessageId());
	}

	@Test
	public void acraShowsCrashToast() {
		assertTrue(app instanceof MyApplication);
		// ACRA must be set up by the application to report with a toast.
		assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
		List<CrashReportData> sent = new CopyOnWriteArrayList<CrashReportData>();
		ErrorReporter reporter = ACRA.getErrorReporter();
		reporter.setReportSender(sent::add); // no report leaves this machine
		reporter.handleException(new IllegalStateException("boom"));
		toast(R.string.crash_toast_text);
		// Sending runs apart from the toast, so the test waits for the report.
		assertTrue(Host.until(() -> sent.size() == 1, 20000));
		assertTrue(sent.get(0).get(ReportField.STACK_TRACE).contains("boom"));
	}

	/** A fresh account on the server; signed in if asked. Returns its nickname. */
	private String account(boolean signIn) {
		// "u" plus the last six digits of nanoTime: 4821937465 gives "u937465".
		String nick = "u" + System.nanoTime() % 1000000;
		// register returns 1 when the server creates the account.
		assertEquals(1, App.getInstance().register(nick, nick + "@example.com", PWD, ""));
		if (signIn)
			assertTrue(App.getInstance().login(nick, PWD));
		return nick;
	}

	/** The request App.editProfile(String) sends to set a description. */
	private static String description(int userId, String text) {
		try {
			// JSONObject.put declares a checked JSONException, hence the wrapping.
			return new JSONObject().put("userId", userId).put("description", text).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the drawer of a drawer screen, taps a group, and opens what that started. */
	private Activity drawer(Activity screen, int group) {
		click(screen, R.id.lt_button);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.slider_menu_list);
		// The group's packed position is turned into a flat list position before the click, as the
		// list expects.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		return Host.next(screen);
	}

	/** Hands a finished screen's result to the screen that started it. */
	private void result(Activity caller, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent stands for the request it answers.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Opens NewSettings from one's own profile (its "Settings" label), as ProfileActivity does. */
	private Activity settings(Activity profile) {
		// The label reads "Settings" only once the profile is known to be one's own.
		assertTrue(Host.until(() -> "Settings".equals(text(profile, R.id.txtPrivateMessage)), 20000));
		click(profile, R.id.txtPrivateMessage);
		Activity settings = Host.next(profile);
		assertTrue(settings instanceof NewSettings);
		assertEquals("profile", settings.getIntent().getStringExtra("from"));
		return settings;
	}

	private void register(Activity a, String nick, String mail, String pwd) {
		type(a, R.id.user, nick);
		type(a, R.id.mail, mail);
		type(a, R.id.password, pwd);
		click(a, R.id.register);
	}

	/** A small picture, as a gallery would hand over. */
	private static byte[] png() {
		// An 8 by 8 bitmap, saved as PNG, is enough for the screen to decode.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the visible view that shows this text. */
	private void tap(Activity a, String label) {
		// Lays the window out first, so visibility and texts are current when searched.
		shown(a);
		View view = find(a.getWindow().getDecorView(), label);
		assertNotNull(label, view);
		assertTrue(view.performClick());
		Host.until(() -> true, 0);
	}

	/**
	 * Depth-first in child order; invisible views and all their children are skipped, and the
	 * first match wins.
	 */
	private static View find(View view, String label) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void click(Activity a, int id) {
		// performClick returns true only when the view had a click listener to run.
		assertTrue(a.findViewById(id).performClick());
		Host.until(() -> true, 0);
	}

	private void toast(int id) {
		toast(app.getString(id));
	}

	private void toast(String text) {
		// On failure the message names the last toast actually shown.
		assertTrue("toast " + text + ", got " + ShadowToast.getTextOfLatestToast(), Host.until(() -> ShadowToast.showedToast(text), 20000));
	}

	/** Waits until the screen shows this text. */
	private static void see(Activity a, String text) {
		Host.until(() -> shown(a).contains(text), 20000);
		// Checked again after the wait, with the whole screen text as the failure message.
		assertTrue(shown(a), shown(a).contains(text));
	}

	/** The texts a user sees on the screen, space-separated. */
	private static String shown(Activity a) {
		View root = a.getWindow().getDecorView();
		// An exact 480 by 1600 size so views laid out lazily get sizes and texts.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		StringBuilder out = new StringBuilder();
		texts(root, out);
		// trim drops the space placed before the first text.
		return out.toString().trim();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, so they add no extra spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(' ').append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
