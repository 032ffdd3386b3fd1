/*
 * Robolectric tests, with native graphics and the Host backend, of rules that helpers and screens
 * keep. They cover passwords stored after venue and channel verification and how long they last
 * under ImageFileManipulation.DELETE_CACHE_INTERVAL, push registrations kept in prefs as two
 * aligned comma lists, the last search kept between visits, the no-network toasts, photo
 * orientation, thumbnails and rounding, and clearing FileCache. DELETE_CACHE_INTERVAL is static,
 * so setUp and tearDown both put it back to "NA". Users come from user() as fresh auto-named
 * profiles. The helpers enter, age, launch, deliverRegistration and found drive the screens and
 * wait through Host.until.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FileCache;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.PhotoUtil;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The rules that util (App's stored passwords, AppPrefrences, FileCache, the photo helpers), ConnectionCheck and the push stand-in keep for the screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRulesTest {
	/**
	 * One day in milliseconds, used by age() to move a stored password's saving time back.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private Application ctx;
	private App app;

	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		ctx = RuntimeEnvironment.getApplication();
		app = App.getInstance();
		app.savedVenue = null;
		app.setUpdate(null); // no home of a test before refreshes its feed without a venue
		// The interval is static and shared by all tests, and one test below changes it, so it is
		// reset both here and in tearDown.
		ImageFileManipulation.DELETE_CACHE_INTERVAL = "NA";
	}

	@After
	public void tearDown() {
		Host.closeAll();
		ImageFileManipulation.DELETE_CACHE_INTERVAL = "NA";
	}

	@Test
	public void protectedVenueAndChannelStoreTheVerifiedPassword() throws Exception {
		Profile owner = user();
		// Both channels are made in venue "3", the password-protected library, so even the open
		// channel sits behind the venue's password.
		String open = app.createChannel("" + owner.getUserId(), "3", "open" + System.nanoTime() % 100000, false, "d").getString("channelId");
		String name = "locked" + System.nanoTime() % 100000;
		String locked = app.createChannel("" + owner.getUserId(), "3", name, false, "d").getString("channelId");
		// Giving the second channel the password "pw" makes it protected; the first channel stays
		// open.
		assertTrue(app.editChannel("" + owner.getUserId(), locked, name, "pw", "d", true, false));
		// The password checks run as a second user, who becomes the current profile here.
		Profile reader = user();

		Activity venue = Host.open(new Intent(ctx, ProtectedVenueVerification.class).putExtra("venueId", "3").putExtra("venueName", "Old Town Library"));
		enter(venue, "wrong");
		// A wrong password stores nothing for the venue.
		assertNull(app.getVenuePassword("3"));
		enter(venue, "books");
		// After the right password the screen finishes with RESULT_OK, and the stored value is
		// what the later conversation calls pass.
		assertEquals(Activity.RESULT_OK, shadowOf(venue).getResultCode());
		String venueToken = app.getVenuePassword("3");
		assertNotNull(venueToken);

		Activity channel = Host.open(new Intent(ctx, ProtectedChannelVerification.class).putExtra("channelId", locked).putExtra("channelName", name));
		enter(channel, "wrong");
		assertNull(app.getChannelPassword(locked));
		enter(channel, "pw");
		String channelToken = app.getChannelPassword(locked);
		assertNotNull(channelToken);

		// as CommentsActivity and NewConversation pass them: the stored value opens what it was given for
		assertNotNull(app.getConversations(Integer.parseInt(open), 0, "", venueToken, 20, "public", reader.getUserId()));
		assertNull(app.getConversations(Integer.parseInt(open), 0, "", null, 20, "public", reader.getUserId()));
		assertNotNull(app.getConversations(Integer.parseInt(locked), 0, "", channelToken, 20, "public", reader.getUserId()));
	}

	@Test
	public void storedPasswordLastsTheServersCacheInterval() {
		user();
		// Each password is stored under "userId#id", with the value "token#savingTimeMillis",
		// which is the layout age() rewrites.
		app.saveVenuePassword("3", "tok");
		app.saveChannelPassword("41", "tok");
		// before the server has said ("NA"), and "daily": one day
		assertTrue(app.getVenuePassword("3").startsWith("tok"));
		// Aged one day plus one second, it has expired under "NA", so "NA" lasts as long as
		// "daily".
		age("3", 1);
		assertNull(app.getVenuePassword("3"));
		ImageFileManipulation.DELETE_CACHE_INTERVAL = "daily";
		// Zero days back means one second old, which is still valid.
		age("41", 0);
		assertNotNull(app.getChannelPassword("41"));
		age("41", 1);
		assertNull(app.getChannelPassword("41"));
		ImageFileManipulation.DELETE_CACHE_INTERVAL = "weekly";
		// The boundaries go weekly 6 valid and 7 expired, monthly 29 and 30, and "never" keeps it
		// even after 400 days.
		age("3", 6);
		assertNotNull(app.getVenuePassword("3"));
		age("3", 7);
		assertNull(app.getVenuePassword("3"));
		ImageFileManipulation.DELETE_CACHE_INTERVAL = "monthly";
		age("41", 29);
		assertNotNull(app.getChannelPassword("41"));
		age("41", 30);
		assertNull(app.getChannelPassword("41"));
		ImageFileManipulation.DELETE_CACHE_INTERVAL = "never";
		age("3", 400);
		assertNotNull(app.getVenuePassword("3"));
		// another user on this device has not given it
		user();
		// The key starts with the user id, so a new user finds nothing under "3".
		assertNull(app.getVenuePassword("3"));
	}

	@Test
	public void pushRegistrationReachesTheBackendOncePerUser() throws Exception {
		Profile first = user();
		launch();
		deliverRegistration();
		// regUserIds holds comma-separated user ids, and regDeviceTokens holds the token at the
		// same position in its own list.
		assertTrue(Host.until(() -> pref("regUserIds").equals("" + first.getUserId()), 20000));
		String token = GCMRegistrar.getRegistrationId(ctx);
		assertEquals(token, pref("regDeviceTokens"));

		// a second user on this device: the stored registration is sent for them too
		Profile second = user();
		launch();
		// The second user is appended with the same stored token, so both lists grow by one.
		assertTrue(Host.until(() -> pref("regUserIds").equals(first.getUserId() + "," + second.getUserId()), 20000));
		assertEquals(token + "," + token, pref("regDeviceTokens"));

		// a new registration for the first user replaces that user's pair, keeping the lists aligned
		app.setProfile(first);
		// Registering again as the first user makes a new token, different from the old one.
		GCMRegistrar.register(ctx, App.GCM_SENDER_ID);
		deliverRegistration();
		// The first user's old pair is removed and the new pair is appended, so both lists keep
		// their order: second user, then first user.
		assertTrue(Host.until(() -> pref("regUserIds").equals(second.getUserId() + "," + first.getUserId()), 20000));
		String renewed = GCMRegistrar.getRegistrationId(ctx);
		assertFalse(renewed.equals(token));
		assertEquals(token + "," + renewed, pref("regDeviceTokens"));

		// the backend holds both users' tokens
		JSONArray pairs = new JSONArray().put(new JSONObject().put("userId", "" + second.getUserId()).put("deviceToken", token))
				.put(new JSONObject().put("userId", "" + first.getUserId()).put("deviceToken", renewed));
		// The unregister call names both current pairs and is expected to succeed.
		assertTrue(app.unregisterUserForPushNotification(new JSONObject().put("reqUserId", first.getUserId()).put("userDeviceTokenList", pairs)));
	}

	@Test
	public void lastSearchIsKeptForTheNextVisit() {
		user();
		Activity search = Host.open(new Intent(ctx, NewSearch.class));
		EditText box = (EditText) search.findViewById(R.id.editText1);
		// The box starts empty for this user.
		assertEquals("", box.getText().toString());
		box.setText("Library");
		ListView list = (ListView) search.findViewById(R.id.list);
		assertTrue(found(list));
		// Finishing the screen means the next open is a new instance that must restore the text
		// from storage and search again.
		search.finish();

		Activity again = Host.open(new Intent(ctx, NewSearch.class));
		assertEquals("Library", ((EditText) again.findViewById(R.id.editText1)).getText().toString());
		assertTrue(found((ListView) again.findViewById(R.id.list)));
	}

	@Test
	public void conversationListsSayWhenThereIsNoNetwork() {
		user();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the list screen toasts the connectivity message.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.open(new Intent(ctx, PublicConversationActivity.class));
		assertTrue(Host.until(() -> "You have no connectivity. Please check and try again!".equals(ShadowToast.getTextOfLatestToast()), 20000));

		// The toast is cleared so the earlier toast cannot satisfy the next wait.
		ShadowToast.reset();
		// A network that is still connecting is treated the same as no network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		Host.open(new Intent(ctx, PublicConversationActivity.class));
		assertTrue(Host.until(() -> "You have no connectivity. Please check and try again!".equals(ShadowToast.getTextOfLatestToast()), 20000));

		ShadowToast.reset();
		// Only a connected network lets the screen load, and an empty list then gives the
		// no-messages toast.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.open(new Intent(ctx, PublicConversationActivity.class));
		assertTrue(Host.until(() -> "You have no posted any message - yet.".equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	@Test
	public void photoTurnedByTheCameraIsStoodUpOnceThenShrunkAndRounded() throws Exception {
		// as CreateOrEditChannel takes a camera shot: EXIF says turned by 90 degrees, the pixels are landscape
		File file = new File(ctx.getCacheDir(), ImageFileManipulation.getFileName() + ".jpeg");
		// The pixels are landscape, 1200 by 800, while the EXIF tag written below says the photo
		// was turned by 90 degrees.
		Bitmap shot = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		Uri uri = Uri.fromFile(file);

		String orientation = PhotoUtil.getImageOrientation(uri);
		// checkOrrintation is true when the EXIF value says the photo is turned and the bitmap is
		// still landscape.
		assertTrue(PhotoUtil.checkOrrintation(orientation, BitmapFactory.decodeFile(file.getPath())));
		// rotate rewrites the file, so decoding it again gives width and height swapped: 800 by
		// 1200.
		PhotoUtil.rotate(uri, 90, ctx);
		Bitmap stood = BitmapFactory.decodeFile(file.getPath());
		assertEquals(800, stood.getWidth());
		assertEquals(1200, stood.getHeight());
		// picked again it is not turned a second time, nor is an upright shot that still says "turned", nor a plain one
		assertFalse(PhotoUtil.checkOrrintation(PhotoUtil.getImageOrientation(uri), stood));
		assertFalse(PhotoUtil.checkOrrintation(orientation, stood));
		assertFalse(PhotoUtil.checkOrrintation("" + ExifInterface.ORIENTATION_NORMAL, shot));

		ImageFileManipulation images = new ImageFileManipulation(ctx);
		// Asked for 480, the thumbnail comes back from the 800 by 1200 file at 400 by 600, half of
		// each side.
		Bitmap thumb = images.getThumbnail(uri, 480);
		assertEquals(600, thumb.getHeight());
		assertEquals(400, thumb.getWidth());
		Bitmap rounded = images.getRoundedCornerBitmap(thumb);
		// Corners are transparent and the centre is opaque. The top-only version clears a top
		// corner but keeps the bottom corners opaque.
		assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
		assertEquals(0, Color.alpha(rounded.getPixel(399, 599)));
		assertEquals(255, Color.alpha(rounded.getPixel(200, 300)));
		Bitmap top = images.getTopRoundedCornerBitmap(thumb);
		assertEquals(0, Color.alpha(top.getPixel(399, 0)));
		assertEquals(255, Color.alpha(top.getPixel(0, 599)));

		File text = new File(ctx.getCacheDir(), "note.jpeg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no picture".getBytes());
		}
		// A file that holds no image gives a null thumbnail.
		assertNull(images.getThumbnail(Uri.fromFile(text), 480));
	}

	@Test
	public void clearingTheFileCacheDropsWhatTheLoadersFetched() {
		String key = "harbour-splash.png";
		UpdatedProfileImageLoader loader = new UpdatedProfileImageLoader(ctx, false, true);
		ImageView view = new ImageView(ctx);
		loader.DisplayImage(key, view, 60, 0);
		// The cache file is named from FULL_API plus the key, the same address the loader fetches,
		// so it shows up once the image is displayed.
		File cached = new FileCache(ctx).getFile(Client.FULL_API + key);
		assertTrue(Host.until(() -> view.getDrawable() != null, 20000));
		assertTrue(cached.exists());
		// as FeedVenueActivity and WelcomeActivity do when the server's cache interval has run out
		new FileCache(ctx).clear();
		assertFalse(cached.exists());
		ImageView again = new ImageView(ctx);
		loader.DisplayImage(key, again, 60, 0);
		assertTrue(Host.until(() -> again.getDrawable() != null && cached.exists(), 20000));
	}

	/** A fresh auto-named user from the backend, as the screens' first getProfile gets one. */
	private Profile user() {
		// Only the user keys are removed, so other prefs such as the push registration lists
		// survive from one user() call to the next.
		ctx.getSharedPreferences(App.PREFS_NAME, 0).edit().remove("nickname").remove("userid").remove("auto_userid").commit();
		app.setAppContext(ctx);
		// With the profile dropped, the second getProfile gives the new auto-named user.
		app.setProfile(null);
		app.getProfile();
		Profile p = app.getProfile();
		assertNotNull(p);
		return p;
	}

	/** Types the password and presses Done; a wrong one must be refused with the screen's alert. */
	private void enter(Activity screen, String password) {
		EditText box = (EditText) screen.findViewById(R.id.password);
		box.setText(password);
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowAlertDialog.reset();
		// The wait ends when the screen finishes, meaning accepted, or when an alert shows,
		// meaning refused.
		assertTrue(Host.until(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		// "books" and "pw" are the correct passwords used above; any other value must bring up the
		// refusal alert.
		if (!password.equals("books") && !password.equals("pw"))
			assertEquals("Incorrect Password. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Moves the stored password's saving time back by days. */
	private void age(String id, int days) {
		SharedPreferences sh = ctx.getSharedPreferences(App.PASSWORD_PREF, 0);
		// The key is "userId#id" and the value is "token#millis". Everything up to and including
		// the '#' is kept and a new time is written after it.
		String key = app.getProfile().getUserId() + "#" + id;
		String value = sh.getString(key, null);
		// For example, 7 days gives now − 604,800,000 − 1000 ms, one second past the 7-day mark.
		// days * DAY is computed as a long, so 400 days does not overflow.
		sh.edit().putString(key, value.substring(0, value.indexOf('#') + 1) + (System.currentTimeMillis() - days * DAY - 1000)).commit();
	}

	/** Starts the app from its launcher, which goes on to the venue feed. */
	private void launch() {
		Activity splash = Host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, SplashActivity.class));
		// Advancing the main looper by 5 seconds lets the splash screen's delayed move run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Host.next returns the activity the splash started, which must be the venue feed.
		assertTrue(Host.next(splash) instanceof FeedVenueActivity);
	}

	private String pref(String key) {
		// A missing key reads as "", so comparisons on it never meet null.
		return ctx.getSharedPreferences(App.PREFS_NAME, 0).getString(key, "");
	}

	/** Runs the app's GCMIntentService with the registration the push stand-in handed it, as the platform would. */
	private void deliverRegistration() {
		Intent started = null;
		// Polls for up to 20 seconds. Each round drains every service the app has started and
		// keeps the intent aimed at GCMIntentService.
		long end = System.currentTimeMillis() + 20000;
		while (started == null && System.currentTimeMillis() < end) {
			Host.until(() -> true, 0);
			for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null;)
				if (GCMIntentService.class.getName().equals(i.getComponent().getClassName()))
					started = i;
		}
		assertNotNull(started);
		// Creating the service and starting it with that intent delivers the registration the way
		// the platform would.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	/** Waits out the search box's pause and the search; true when venues are listed. */
	private boolean found(ListView list) {
		return Host.until(() -> {
			// Each poll advances the main looper by 1100 ms so the delayed search can run and post
			// its results to the adapter.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			return list.getAdapter() != null && list.getAdapter().getCount() > 0;
		}, 20000);
	}
}
