/*
 * Tests the app's shared App instance and its screens under Robolectric, against the local backend
 * that Host starts: guest auto-naming, sign-up and login, password change, venue lookup,
 * favourites and recent venues, media upload, and the defaults loaded at welcome. Before each
 * test, setUp points Host at the backend and a fixed location and clears the saved venue and the
 * update hook; tearDown closes whatever Host opened. Screens are driven by filling their EditTexts
 * and clicking a button, and toastAfter reads back the toast each screen answers with. Each test
 * makes its own users through nick() and user(), so accounts never clash across tests even though
 * App is one shared object.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;

import backend.Defaults;

/** Accounts, venues, media and app defaults (network.Client groups A, B, H, I) through App and the screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountsVenuesTest {
	/**
	 * Static counter added to every generated nickname, so two nicknames made from the same
	 * nanoTime value still differ.
	 */
	static int seq;
	Application ctx;
	/**
	 * App.getInstance is called once per test object, and every test works on that one App, so any
	 * state a test leaves in it must be reset in setUp.
	 */
	App app = App.getInstance();

	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		ctx = RuntimeEnvironment.getApplication();
		app.setAppContext(ctx);
		// setLocation takes longitude first, the reverse of the order used for Host.locate above.
		app.setLocation(Host.LNG, Host.LAT);
		app.savedVenue = null;
		app.setUpdate(null); // no home of a test before refreshes its feed without a venue
	}

	@After
	public void tearDown() {
		Host.closeAll();
	}

	@Test
	public void guestGetsAutoNameThenSignsUpAndIsLoggedIn() {
		// Wiping the prefs file removes any stored user, so getProfile has to create a new
		// auto-named guest.
		ctx.getSharedPreferences(App.PREFS_NAME, 0).edit().clear().commit();
		app.setProfile(null);
		app.getProfile();
		Profile guest = app.getProfile();
		assertTrue(guest.isAuto());
		assertTrue(guest.getNickname().length() > 0);
		assertEquals(guest.getNickname(), guest.getUserName());

		// The mail is built from the nickname, so it is as unique as the nickname.
		String nick = nick(), mail = nick + "@example.com";
		// The expected text must match the screen's toast character for character.
		assertEquals("Registration is succesfull.", signUp(nick, mail));
		Profile me = app.getProfile();
		assertEquals(nick, me.getNickname());
		assertFalse(me.isAuto());
		assertNotEquals(guest.getUserId(), me.getUserId());
		// Sign-up also fills the static MyApplication.objUserInfo, which holds the mail that was
		// entered.
		assertEquals(mail, MyApplication.objUserInfo.getEmailid());
		// Dropping the cached profile and reading it again shows that the signed-up user was
		// stored, not only held in memory.
		app.setProfile(null);
		assertEquals(me.getUserId(), app.getProfile().getUserId());

		// A taken nickname with a new mail is refused with the backend's text, while a taken mail
		// with a new nickname is refused with a string resource.
		assertEquals("Nickname is NOT available", signUp(nick, nick() + "@example.com"));
		assertEquals(ctx.getString(R.string.emaillinked), signUp(nick(), mail));
		// A failed login leaves the signed-in profile as it was.
		assertFalse(app.login(nick, "wrong"));
		assertEquals(nick, app.getProfile().getNickname());
	}

	@Test
	public void changePasswordNeedsTheOldOne() {
		// user() signs in with "pw12", so that is the old password the screen has to accept.
		String nick = user();
		Activity screen = Host.open(new Intent(ctx, NewChangePassword.class));
		assertEquals("Wrong password", changePassword(screen, "wrong", "next5"));
		// A wrong old password keeps the screen open, and only a successful change finishes it.
		assertFalse(screen.isFinishing());
		assertEquals(ctx.getString(R.string.passchnge), changePassword(screen, "pw12", "next5"));
		assertTrue(screen.isFinishing());
		assertFalse(app.login(nick, "pw12"));
		assertTrue(app.login(nick, "next5"));
	}

	@Test
	public void nearbyVenuesComeNearestFirstWithinRadiusAndSearchFindsByPart() {
		// NearbyActivity's call: 10 miles, at most 20; the arena in Manchester lies outside.
		assertArrayEquals(new int[] { 1, 2, 3, 6, 4, 5 }, ids(app.getVanues(true, 10, 20)));
		// With a limit of 2, the list is cut to the first two of the full list, so the limit
		// applies after the nearest-first ordering.
		assertArrayEquals(new int[] { 1, 2 }, ids(app.getVanues(true, 10, 2)));
		assertArrayEquals(new int[] { 3 }, ids(app.getSearchVanues("town", Host.LAT, Host.LNG)));
		// A part of a name can match several venues; 6 comes before 5 here, the same order they
		// have in the nearby list.
		assertArrayEquals(new int[] { 6, 5 }, ids(app.getSearchVanues("Hall", Host.LAT, Host.LNG)));
		// When nothing matches, the result is an empty list, not null.
		assertEquals(0, app.getSearchVanues("nowhere", Host.LAT, Host.LNG).size());

		user();
		Venue library = app.getSearchVanues("library", Host.LAT, Host.LNG).get(0);
		assertTrue(library.getIsPasswordProtected());
		// A wrong venue password gives null. The right one gives a value, after which the backend
		// returns the plain password for this venue and the signed-in user's id.
		assertNull(app.verifyVenuePassword("" + library.getVenueId(), "wrong"));
		assertNotNull(app.verifyVenuePassword("" + library.getVenueId(), "books"));
		assertEquals("books", app.getClVenuePassword(library.getVenueId(), app.getProfile().getUserId()));
	}

	@Test
	public void favouritesAndRecentVenuesRoundTrip() {
		user();
		int me = app.getProfile().getUserId();
		// A newly registered user starts with no favourites.
		assertEquals(0, app.getFavorites().size());
		assertTrue(app.makeFavorite(true, 2));
		assertTrue(app.makeFavorite(true, 4));
		assertArrayEquals(new int[] { 2, 4 }, ids(app.getFavorites()));
		// Passing false removes the favourite and leaves the others in place.
		assertTrue(app.makeFavorite(false, 2));
		assertArrayEquals(new int[] { 4 }, ids(app.getFavorites()));
		// A venue fetched apart is found among the favourites by hash, and no other object equals it.
		Venue four = app.getVenueById(4);
		assertTrue(new HashSet<Venue>(app.getFavorites()).contains(four));
		// equals is false for null, for an object of another type, and for an empty Venue.
		assertFalse(four.equals(null) || four.equals("4") || new Venue().equals(four));

		// In the recent list the latest visit comes first. Visiting venue 1 again moves it to the
		// front rather than adding it a second time.
		assertTrue(app.setCurrentVenue(me, 1));
		assertTrue(app.setCurrentVenue(me, 3));
		assertArrayEquals(new int[] { 3, 1 }, ids(app.getRecentVenue(me)));
		assertTrue(app.setCurrentVenue(me, 1));
		assertArrayEquals(new int[] { 1, 3 }, ids(app.getRecentVenue(me)));
		// Setting an unknown venue id as current is refused.
		assertFalse(app.setCurrentVenue(me, 999));
	}

	@Test
	public void uploadedPictureComesBackAtFullApiPlusKey() throws Exception {
		user();
		int me = app.getProfile().getUserId();
		File picture = new File(ctx.getCacheDir(), "upload.png");
		// The stub image is copied into the app's cache dir, so the upload reads from an app-local
		// path and the test keeps the bytes to compare.
		byte[] bytes = Files.readAllBytes(Paths.get("stubs/backend/media/harbour-splash.png"));
		Files.write(picture.toPath(), bytes);

		// The returned value is the key the backend stored the media under, and the key is all the
		// later calls need.
		String key = app.UploadMedia(picture.getAbsolutePath(), null, "" + me, true);
		assertNotNull(key);
		// Reading FULL_API followed by the key returns exactly the uploaded bytes.
		try (InputStream in = new URL(Client.FULL_API + key).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// With a width of 40 and a height of 30, the bitmap comes back at exactly 40 by 30.
		Bitmap scaled = app.retriveMedia(key, true, 40, 30);
		assertEquals(40, scaled.getWidth());
		assertEquals(30, scaled.getHeight());

		// A key the backend does not hold is refused. The uploaded key is accepted and then
		// appears as the profile's image_key.
		assertFalse(app.updateUserMedia(me, "no-such-key", "profile"));
		assertTrue(app.updateUserMedia(me, key, "profile"));
		assertEquals(key, app.getProfileData(me, me).get("image_key"));
		assertNotNull(app.retriveMediaUserProfile(me, true));
		// Uploading a file that does not exist gives null instead of a key.
		assertNull(app.UploadMedia(new File(ctx.getCacheDir(), "missing.png").getAbsolutePath(), null, "" + me, true));
	}

	@Test
	public void appDefaultsReachTheirReadersAndPutCallsRun() {
		// Setting both values to -1 means the wait below can only succeed once WelcomeActivity has
		// written them.
		MyApplication.DEFAULT_TREND_HOURS = -1;
		MyApplication.MESSAGE_REFRESH_INTERVAL_SECS = -1;
		Host.open(new Intent(ctx, WelcomeActivity.class));
		// WelcomeActivity sets the trend hours last, only when every key before it was there.
		assertTrue(Host.until(() -> MyApplication.DEFAULT_TREND_HOURS == Defaults.TREND_HOURS, 20000));
		assertEquals(30000, MyApplication.MESSAGE_REFRESH_INTERVAL_SECS);
		assertEquals(Defaults.TREND_MILES, MyApplication.DEFAULT_TREND_MILES);

		user();
		// The count starts at 3 so a reset is visible. A call for an unknown user id fails and
		// leaves the count at 3.
		MyApplication.MY_CHANNEL_COUNT = 3;
		assertFalse(app.markAllFollowChannelAsRead(999999));
		assertEquals(3, MyApplication.MY_CHANNEL_COUNT);
		assertTrue(app.markAllFollowChannelAsRead(app.getProfile().getUserId()));
		assertEquals(0, MyApplication.MY_CHANNEL_COUNT);
	}

	@Test
	public void vendorSplashLookupAnswersOnThisMachine() throws Exception {
		// Boolean.getBoolean reads a system property, so this test runs only when the JVM was
		// started with backend.port80=true and is skipped otherwise.
		assumeTrue(Boolean.getBoolean("backend.port80"));
		// The host name has to resolve to loopback, so the requests below reach the local backend.
		assertTrue(InetAddress.getByName("api.appvendor.example").isLoopbackAddress());
		DefaultHttpClient http = new DefaultHttpClient();
		// This local JSONObject hides the app field within this method.
		JSONObject app = new JSONObject(EntityUtils.toString(http.execute(new HttpGet("http://api.appvendor.example/customapp/name/flywheel")).getEntity()));
		// The first mediaList entry gives the key. The picture is fetched from the media host
		// under that key and compared with the stub file of the same name.
		String key = app.getJSONArray("mediaList").getJSONObject(0).getString("keyname");
		byte[] picture = EntityUtils.toByteArray(http.execute(new HttpGet("http://media.appvendor.example/" + key)).getEntity());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/media", key)), picture);
	}

	private String nick() {
		// For example, nanoTime % 100000 = 4217 with seq becoming 3 gives "u4217x3".
		return "u" + System.nanoTime() % 100000 + "x" + ++seq;
	}

	/** A fresh registered user, signed in as the sign-up screen does it. */
	private String user() {
		String nick = nick();
		// register returns 1 for a new account. The user then logs in with "pw12", the password
		// the other tests depend on.
		assertEquals(1, app.register(nick, nick + "@example.com", "pw12", ""));
		assertTrue(app.login(nick, "pw12"));
		return nick;
	}

	/** Fills in and sends the sign-up screen; the toast it answers with. */
	private String signUp(String nick, String mail) {
		Activity screen = Host.open(new Intent(ctx, RegisterActivity.class));
		((EditText) screen.findViewById(R.id.user)).setText(nick);
		((EditText) screen.findViewById(R.id.mail)).setText(mail);
		((EditText) screen.findViewById(R.id.password)).setText("pw12");
		return toastAfter(() -> screen.findViewById(R.id.register).performClick());
	}

	private String changePassword(Activity screen, String old, String fresh) {
		((EditText) screen.findViewById(R.id.edtOldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.edtNewPassword)).setText(fresh);
		return toastAfter(() -> screen.findViewById(R.id.btnSave).performClick());
	}

	private static String toastAfter(Runnable action) {
		// Clearing the shadow's toast record first stops an earlier toast from being taken as this
		// action's answer.
		ShadowToast.reset();
		action.run();
		// Polls until some toast exists, with a 20000 limit, and fails the test if none appears.
		assertTrue(Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		return ShadowToast.getTextOfLatestToast();
	}

	private static int[] ids(List<Venue> venues) {
		// The ids stay in list order, so assertArrayEquals checks the order as well as the
		// members.
		return venues.stream().mapToInt(Venue::getVenueId).toArray();
	}
}
