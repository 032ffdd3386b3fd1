/*
 * Drives the start-up, venue list, venue home, venue switcher and search screens from the
 * launcher, as a user would, and checks both what they show and what the backend recorded. A
 * second client, acting as another user, makes the channels and posts some tests look at. Its
 * account is made lazily by the first channel() call, and each channel id goes into made so that
 * tearDown deletes them. setUp clears the App and MyApplication statics that would otherwise carry
 * over between tests. Every move to a new screen goes through next(), and most waits allow 20
 * seconds.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bravemex.flywheel.adapter.PullToRefreshListView;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.widget.MenuDrawer;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The start-up and venue screens, driven from the launcher against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VenueScreensTest {
	/** Another user's device, through the app's own client: posts and channels the tests look at. */
	private final Client device = new Client();
	/**
	 * Set by the first channel() call. post() reads it, so a test calls channel() before its first
	 * post().
	 */
	private Profile poster;
	/**
	 * Channel ids made as poster, deleted in tearDown. A missing channelId is still recorded, as
	 * 0.
	 */
	private final List<Integer> made = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		// A fresh process: App and MyApplication keep their statics from the tests before.
		App.getInstance().setAppContext(RuntimeEnvironment.getApplication());
		// With no profile, no saved venue and empty recent and favourite lists, each test starts
		// as a new user with no venue picked.
		App.getInstance().setProfile(null);
		App.getInstance().savedVenue = null;
		App.getInstance().setUpdate(null); // no home of a test before refreshes its feed without a venue
		App.getInstance().superVenueParent = null;
		MyApplication.recentVenues = new Vector<Venue>();
		MyApplication.favoriteVenues = new Vector<Venue>();
	}

	@After
	public void tearDown() {
		// Screens are closed before the channels are deleted. Deletion is done by the device as
		// the channels' creator, and made is only non-empty once poster is set.
		Host.closeAll();
		for (int id : made)
			device.deleteChannel("" + id, "" + poster.getUserId());
	}

	@Test
	public void splashShowsVendorImageThenVenuesAndTerms() {
		Activity splash = launch();
		ImageView image = (ImageView) splash.findViewById(R.id.splashimg);
		// colour() returns 0 until the image holds a bitmap, so this waits for the picture to load
		// and then compares its centre pixel with a fixed value.
		assertTrue("vendor splash", Host.until(() -> colour(image) == 0xFFF4A261, 20000));
		image.performClick();
		assertTrue(next(splash) instanceof FeedVenueActivity);
		assertTrue(splash.isFinishing());

		// A second launch with no tap: three seconds of looper time let the splash's own timer
		// open the venue list.
		Activity waiting = launch();
		idle(3000);
		assertTrue(next(waiting) instanceof FeedVenueActivity);

		Activity reading = launch();
		reading.findViewById(R.id.linktv).performClick();
		Activity terms = next(reading);
		assertEquals("http://www.appvendor.example/terms-of-use.html",
				shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadedUrl());
		idle(3000);
		// The terms screen was consumed by next(reading), so any further start after another three
		// seconds would come from the timer.
		assertNull("the terms stop the timer", shadowOf(reading).getNextStartedActivity());
	}

	@Test
	public void venuesNearestFirstRecentStripAndDefaults() {
		// the values a new process starts with
		MyApplication.MESSAGE_REFRESH_INTERVAL_SECS = 5000;
		MyApplication.DEFAULT_TREND_HOURS = 120;
		FeedVenueActivity feed = toVenues();
		List<Object> venues = items(grid(feed));
		assertEquals("Harbour Square", ((Venue) venues.get(0)).getName());
		// distanceBetween writes metres into d[0]. Each venue must be no nearer than the one
		// before, and equal distances pass.
		float last = 0;
		for (Object o : venues) {
			Venue v = (Venue) o;
			float[] d = new float[1];
			Location.distanceBetween(Host.LAT, Host.LNG, v.getLatitude(), v.getLongitude(), d);
			assertTrue(v.getName() + " nearer than the one before", d[0] >= last);
			last = d[0];
			assertFalse(v.getName().equals("Lakeside Arena"));
		}
		assertEquals("a new user has no recent venues", View.GONE, feed.findViewById(R.id.recentvis).getVisibility());
		assertTrue("app defaults", Host.until(() -> MyApplication.MESSAGE_REFRESH_INTERVAL_SECS == 30000
				&& MyApplication.DEFAULT_TREND_HOURS == 48, 20000));

		assertTrue(tap(feed, "Riverside Cafe") instanceof NewHomeActivity);
		int me = App.getInstance().getProfile().getUserId();
		// Opening a venue records it as recent for this user on the backend. The device polls for
		// it because the write happens in the background.
		assertTrue(Host.until(() -> !device.getRecentVanues(me).isEmpty(), 20000));
		FeedVenueActivity again = toVenues();
		LinearLayout strip = (LinearLayout) again.findViewById(R.id.recentChannel);
		// The strip is filled in the background. Once it has a tile, its section must be visible
		// and its first tile opens that venue's home.
		assertTrue(Host.until(() -> strip.getChildCount() > 0, 20000));
		assertEquals(View.VISIBLE, again.findViewById(R.id.recentvis).getVisibility());
		assertEquals("Riverside Cafe", text(strip.getChildAt(0), R.id.channelName));
		strip.getChildAt(0).performClick();
		assertTrue(next(again) instanceof NewHomeActivity);
	}

	@Test
	public void noVenueNearbyLeavesTheListEmpty() {
		Host.locate(40.0, -30.0); // mid-ocean, miles from every venue
		Activity splash = launch();
		splash.findViewById(R.id.splashimg).performClick();
		FeedVenueActivity feed = (FeedVenueActivity) next(splash);
		assertTrue(Host.until(() -> grid(feed).getAdapter() != null, 20000));
		// The adapter exists but has no rows, and no venue is picked on the user's behalf.
		assertEquals(0, grid(feed).getAdapter().getCount());
		assertNull("no venue picked", App.getInstance().savedVenue);
	}

	@Test
	public void protectedVenueAsksForItsPasswordOnce() {
		// another user's photo in an open channel of the venue
		int photo = post(channel(3, "Reading room " + System.nanoTime() % 100000), "New shelves");
		// The upload returns a media key, which is then attached to the already posted message so
		// that the post becomes a photo.
		String key = device.UploadMedia("src/main/res/drawable/flyicon.png", null, "" + poster.getUserId(), true);
		assertTrue(device.UpdateMessageMedia(photo, key));
		FeedVenueActivity feed = toVenues();
		// Tapping without opening leaves the started intent queued. It is peeked here, so
		// next(feed) still takes it, and the same intent is later given back with the result.
		tap(feed, "Old Town Library", false);
		Intent ask = shadowOf(feed).peekNextStartedActivity();
		Activity verify = next(feed);
		assertTrue(verify instanceof ProtectedVenueVerification);
		assertEquals("Old Town Library", text(verify, R.id.venuetitl));
		EditText password = (EditText) verify.findViewById(R.id.password);
		password.setText("novels");
		// The keyboard's Done action submits the password just as a button would.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue("wrong password refused", Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Incorrect"), 20000));
		assertFalse(verify.isFinishing());
		// A refused password is not stored for venue 3.
		assertNull(App.getInstance().getVenuePassword("3"));

		password.setText("books");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue("right password accepted", Host.until(verify::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertNotNull("remembered", App.getInstance().getVenuePassword("3"));
		// The verification's result is handed to the feed by hand, matched to the peeked request,
		// and the feed then goes on to the venue home.
		shadowOf(feed).receiveResult(ask, Activity.RESULT_OK, null);
		Activity home = next(feed);
		assertTrue(home instanceof NewHomeActivity);
		assertEquals("You are at Old Town Library", text(home, R.id.userVenue));
		((NewHomeActivity) home).handleHomeFloating(home.findViewById(R.id.feed_channel));
		Activity photos = next(home);
		assertTrue(Host.until(() -> ((AdapterView<?>) photos.findViewById(R.id.photo_grid)).getChildCount() > 0, 20000));
		assertTrue(text(photos, R.id.hd_title).contains("Photos@Old Town Library"));
		// PhotoSlider.photoList is static, and it must hold the message id returned by post(),
		// which shows that the other user's photo reached this screen.
		assertTrue(PhotoSlider.photoList.stream().anyMatch(m -> m.getMessageId() == photo));

		// The stored password lets a second tap go straight to the home, with no verification
		// screen.
		assertTrue("no second question", tap(feed, "Old Town Library") instanceof NewHomeActivity);
	}

	@Test
	public void venueSplashThenHomeOnEveryVisit() {
		FeedVenueActivity feed = toVenues();
		for (int visit = 1; visit <= 2; visit++) {
			Activity splash = tap(feed, "Harbour Square");
			assertTrue(splash instanceof SplashScreen);
			ImageView image = (ImageView) splash.findViewById(R.id.splash);
			assertTrue("venue splash", Host.until(() -> colour(image) == 0xFF2A6F97, 20000));
			idle(3000);
			// Three seconds of looper time, with no tap, finish the venue splash on each of the
			// two visits.
			assertTrue("goes on by itself, visit " + visit, splash.isFinishing());
			Activity home = next(splash);
			assertTrue(home instanceof NewHomeActivity);
			// the home shows the same picture as its logos: the second visit finds it loaded already
			ImageView logo = (ImageView) home.findViewById(R.id.venuelogo), logo2 = (ImageView) home.findViewById(R.id.venuelogonew);
			assertTrue(Host.until(() -> colour(logo) == 0xFF2A6F97 && colour(logo2) == 0xFF2A6F97, 20000));
		}
	}

	@Test
	public void homeHeaderFavouriteAndDrawer() {
		NewHomeActivity home = toHome(toVenues(), "Riverside Cafe");
		Profile me = App.getInstance().getProfile();
		assertEquals("Hi " + me.getUserName(), text(home, R.id.username));
		assertEquals("You are at Riverside Cafe", text(home, R.id.userVenue));
		// A loading dialog counts as gone when none was ever shown or the latest one is hidden.
		assertTrue("no loading dialog left", Host.until(() -> ShadowDialog.getLatestDialog() == null
				|| !ShadowDialog.getLatestDialog().isShowing(), 20000));

		ImageView star = (ImageView) home.findViewById(R.id.favorite);
		// Each touch toggles the star. The first touch selects it, opens the popup and adds the
		// venue on the backend, and the second touch deselects it and empties the list.
		// getCreatedFromResId tells which drawable resource the star holds.
		touch(star);
		assertEquals(R.drawable.home_fav_btn_sel, shadowOf(star.getDrawable()).getCreatedFromResId());
		Activity popup = next(home);
		assertTrue(popup instanceof Popup);
		assertEquals("Added to your favorite venues", text(popup, R.id.addfav));
		assertTrue("the popup closes itself", Host.until(popup::isFinishing, 20000));
		assertTrue(Host.until(() -> names(device.getFavorites(me.getUserId())).contains("Riverside Cafe"), 20000));
		touch(star);
		assertEquals(R.drawable.home_fav_btn, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertTrue(Host.until(() -> device.getFavorites(me.getUserId()).isEmpty(), 20000));

		home.findViewById(R.id.lt_button).performClick();
		idle(1000);
		// The code expects the MenuDrawer as the first child of the content frame. The second of
		// idle time lets it reach STATE_OPEN.
		ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
		assertEquals(MenuDrawer.STATE_OPEN, ((MenuDrawer) content.getChildAt(0)).getDrawerState());
	}

	@Test
	public void homeChannelSectionsAndFeed() {
		String tag = "u" + System.nanoTime() % 100000;
		int room = 0;
		// Twenty-five channels at venue 1, with room holding the id of the first. Twenty-five
		// posts into room give more than one page of both channels and posts.
		for (int i = 1; i <= 25; i++) {
			int id = channel(1, tag + " room " + i);
			room = room == 0 ? id : room;
		}
		for (int i = 1; i <= 25; i++)
			post(room, tag + " post " + i);
		// A single channel with one post at venue 2, which the nearby trending section must show.
		post(channel(2, tag + " cafe talk"), tag + " hello");

		NewHomeActivity home = toHome(toVenues(), "Harbour Square");
		AdapterView<?> featured = (AdapterView<?>) home.findViewById(R.id.featured_channel_grid);
		assertTrue(Host.until(() -> channels(featured).contains("Harbour News") && channels(featured).contains("Keep the Harbour Clean"), 20000));
		LinearLayout users = (LinearLayout) home.findViewById(R.id.userChannel);
		// 21 tiles are the create tile plus a first page of 20 channels. Since 25 channels exist,
		// scrolling to the end must add more.
		assertTrue("create tile and a page of 20", Host.until(() -> users.getChildCount() == 21, 20000));
		// Without a layout the row's width is 0. Scrolling to its full width puts the view at the
		// end, and the scroller task with 300 ms of looper time lets the row act on that.
		layout(home);
		ScrollViewCustom scroll = (ScrollViewCustom) home.findViewById(R.id.userchannelscroll);
		scroll.scrollTo(users.getWidth(), 0);
		scroll.startScrollerTask();
		idle(300);
		assertTrue("next page", Host.until(() -> users.getChildCount() > 21, 20000));
		// texts() brackets each whole text, so "[name]" matches only a TextView showing exactly
		// that channel name.
		assertTrue("nearby trending", Host.until(() -> texts(home.findViewById(R.id.trendingChannel)).contains("[" + tag + " cafe talk]"), 20000));
		assertTrue("popular trending", texts(home.findViewById(R.id.globalTrendingChannel)).contains("[" + tag + " room 1]"));

		home.findViewById(R.id.feed_channel).performClick();
		assertEquals(0, ((ViewSwitcher) home.findViewById(R.id.feed_channel_sw)).getDisplayedChild());
		PullToRefreshListView feed = (PullToRefreshListView) home.findViewById(R.id.feedList);
		// Posts come newest first in pages of 20, so post 25 leads and posts 1 to 5 wait for the
		// older page.
		assertTrue(Host.until(() -> posts(feed).size() == 20 && posts(feed).get(0).equals(tag + " post 25"), 20000));
		post(room, tag + " fresh");
		layout(home);
		// pull() drags from y=10 to y=500, which brings post() "fresh" to the top of the list.
		pull(feed);
		assertTrue("pull to refresh", Host.until(() -> posts(feed).get(0).equals(tag + " fresh"), 20000));
		layout(home);
		// The list is laid out before and after selecting its last row, so that it has measured
		// rows. Reaching the end loads the older page that holds post 1.
		feed.setSelection(feed.getCount() - 1);
		layout(home);
		assertTrue("older page", Host.until(() -> posts(feed).contains(tag + " post 1"), 20000));
	}

	@Test
	public void donateChannelShowsItsPageWithTheRecipient() {
		NewHomeActivity home = toHome(toVenues(), "Harbour Square");
		AdapterView<?> featured = (AdapterView<?>) home.findViewById(R.id.featured_channel_grid);
		assertTrue(Host.until(() -> channels(featured).contains("Keep the Harbour Clean"), 20000));
		int i = channels(featured).indexOf("Keep the Harbour Clean");
		Channel donate = (Channel) featured.getAdapter().getItem(i);
		// performItemClick needs a row view, so the adapter builds one for index i, and i serves
		// as both position and id.
		featured.performItemClick(featured.getAdapter().getView(i, null, featured), i, i);
		Activity web = next(home);
		assertTrue(web instanceof WebViewActivity);
		assertEquals("Harbour Square Trust", text(web, R.id.textView1));
		// The page's address must end with this user's id and the channel's id as query
		// parameters.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl().endsWith(
				"?userId=" + App.getInstance().getProfile().getUserId() + "&channelId=" + donate.getChannelId()));
	}

	@Test
	public void switchVenueTabsListVenuesAndMoveTheUser() {
		NewHomeActivity home = toHome(toVenues(), "Riverside Cafe");
		int me = App.getInstance().getProfile().getUserId();
		// Venue 6 becomes this user's only favourite, and the favourites tab later lists it as
		// Campus South Hall.
		device.makeFavorite(me, 6, true);
		home.findViewById(R.id.startYakking1).performClick();
		// The header button opens a popup window whose search icon starts the switcher and
		// finishes the home.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.serach_icon).performClick();
		SwitchVenueActivity switcher = (SwitchVenueActivity) next(home);
		assertTrue(home.isFinishing());
		// tab[0] is replaced whenever the tab changes, so the later reads always see the tab on
		// show.
		Activity[] tab = tabs(switcher);

		EditText query = (EditText) tab[0].findViewById(R.id.editText1);
		query.setText("cafe");
		// 1100 ms of looper time let any delayed search run after the text changes.
		idle(1100);
		assertTrue("search tab", Host.until(() -> names(tab[0]).equals(List.of("Riverside Cafe")), 20000));

		switcher.findViewById(R.id.popular).performClick();
		assertTrue("popular tab", Host.until(() -> names(tab[0]).contains("Riverside Cafe"), 20000));
		switcher.findViewById(R.id.favorites).performClick();
		assertTrue("favorites tab", Host.until(() -> names(tab[0]).equals(List.of("Campus South Hall")), 20000));
		switcher.findViewById(R.id.nearby).performClick();
		assertTrue("nearby tab", Host.until(() -> names(tab[0]).size() > 3 && names(tab[0]).get(0).equals("Harbour Square"), 20000));

		Activity nearby = tab[0];
		pick(nearby, "Campus Central");
		Activity there = next(nearby);
		assertTrue(there instanceof NewHomeActivity);
		assertTrue(nearby.isFinishing());
		assertEquals("Campus Central", App.getInstance().savedVenue.getName());
		// The picked venue becomes the first of the user's recent venues on the backend.
		assertTrue("recorded as current", Host.until(() -> names(device.getRecentVanues(me)).get(0).equals("Campus Central"), 20000));
	}

	@Test
	public void newSearchFindsVenuesOrSaysNone() {
		FeedVenueActivity feed = toVenues();
		int me = App.getInstance().getProfile().getUserId();
		feed.findViewById(R.id.home_search).performClick();
		Activity search = next(feed);
		assertTrue(search instanceof NewSearch);
		EditText query = (EditText) search.findViewById(R.id.editText1);
		query.setText("zzz");
		idle(1100);
		assertTrue("nothing found", Host.until(() -> text(search, R.id.tv_bg).equals("Sorry, we couldn't find any results for this search"), 20000));
		assertTrue(names(search).isEmpty());
		// Port 1 on the loopback address is out of reach. The finally block restores API so later
		// requests and tests reach the backend again.
		String api = Client.API;
		try {
			Client.API = "http://127.0.0.1:1/api/"; // the server out of reach: the search gets no list
			query.setText("campu");
			idle(1100);
			assertTrue("failed search", Host.until(() -> text(search, R.id.tv_bg).startsWith("Sorry"), 20000));
		} finally {
			Client.API = api;
		}

		query.setText("campus");
		idle(1100);
		// "campus" must match exactly three venues.
		assertTrue(Host.until(() -> names(search).size() == 3, 20000));
		pick(search, "Campus North Hall");
		assertTrue(next(search) instanceof NewHomeActivity);
		assertTrue(search.isFinishing());
		assertEquals("Campus North Hall", App.getInstance().savedVenue.getName());
		assertTrue("recorded as current", Host.until(() -> !device.getRecentVanues(me).isEmpty()
				&& device.getRecentVanues(me).get(0).getName().equals("Campus North Hall"), 20000));
	}

	@Test
	public void welcomeListsVenuesFromTheFixAndOpensOne() {
		Activity welcome = Host.open(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
		assertTrue(Host.until(() -> names(welcome).size() > 3, 20000));
		assertEquals("Harbour Square", names(welcome).get(0));
		// A new user's welcome shows the guest name, so it is never empty.
		assertTrue(text(welcome, R.id.nick).length() > 0);
		pick(welcome, "Riverside Cafe");
		assertTrue(next(welcome) instanceof NewHomeActivity);
		assertEquals("Riverside Cafe", App.getInstance().savedVenue.getName());
	}

	@Test
	public void welcomeShowsTheUserNameAfterALogin() {
		Activity welcome = Host.open(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
		assertTrue(Host.until(() -> names(welcome).size() > 3, 20000));
		String nick = "member" + System.nanoTime() % 100000;
		assertEquals(1, App.getInstance().register(nick, nick + "@example.com", "secret1", ""));
		assertTrue(App.getInstance().login(nick, "secret1"));
		Profile me = App.getInstance().getProfile();
		me.setUserName("Bea"); // a user name shorter than the nickname
		App.getInstance().saveProfile(me);
		// Setting the saved user name before the result arrives shows that the welcome takes the
		// name from the profile rather than from the nickname.
		shadowOf(welcome).callOnActivityResult(2, Activity.RESULT_OK, null); // the login screen's answer
		assertEquals("Bea", text(welcome, R.id.nick));
	}

	@Test
	public void popularAndFavoritesLeftWhileLoadingCloseTheirDialog() throws Exception {
		App.getInstance().getProfile(); // the first call asks the server for a guest name
		assertNotNull(App.getInstance().getProfile());
		String api = Client.API;
		// The socket accepts connections but never answers, so each screen's fetch keeps waiting
		// and its loading dialog stays up.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Client.API = "http://127.0.0.1:" + silent.getLocalPort() + "/api/"; // a server that has not answered yet
			// For each screen: set up, check that its loading dialog shows, then finish and
			// destroy the screen, which must hide the dialog.
			for (Class<? extends Activity> type : List.of(PopularActivity.class, FavoritesActivity.class)) {
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(type.getSimpleName(), loading.isShowing());
				screen.get().finish();
				screen.pause().stop().destroy();
				assertFalse(type.getSimpleName(), loading.isShowing());
			}
		} finally {
			Client.API = api;
		}
		Host.until(() -> false, 1000); // the fetches end on the closed screens
	}

	// The screens

	private static Activity launch() {
		return Host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.bravemex.flywheel", SplashActivity.class.getName()));
	}

	/** From the launcher, with a tap on the splash, to the loaded venue list. */
	private static FeedVenueActivity toVenues() {
		Activity splash = launch();
		splash.findViewById(R.id.splashimg).performClick();
		FeedVenueActivity feed = (FeedVenueActivity) next(splash);
		// The list counts as loaded once its adapter exists and has at least one venue.
		assertTrue(Host.until(() -> grid(feed).getAdapter() != null && grid(feed).getAdapter().getCount() > 0, 20000));
		return feed;
	}

	private static Activity tap(FeedVenueActivity feed, String venue) {
		return tap(feed, venue, true);
	}

	/** Taps the venue in the grid; the screen it opens, when open is set. */
	private static Activity tap(FeedVenueActivity feed, String venue, boolean open) {
		AdapterView<?> grid = grid(feed);
		// The venue must be in the grid, since indexOf gives -1 otherwise.
		int i = names(items(grid)).indexOf(venue);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		// With open false, the started intent stays queued, and the caller can peek it or take it
		// with next().
		return open ? next(feed) : null;
	}

	/** The venue's home, through its splash when it has one. */
	private static NewHomeActivity toHome(FeedVenueActivity feed, String venue) {
		Activity screen = tap(feed, venue);
		// Tapping the venue splash moves on without waiting for its timer.
		if (screen instanceof SplashScreen) {
			screen.findViewById(R.id.splash).performClick();
			screen = next(screen);
		}
		return (NewHomeActivity) screen;
	}

	private static AdapterView<?> grid(Activity feed) {
		return (AdapterView<?>) feed.findViewById(R.id.featured_channel_grid);
	}

	/**
	 * The tabs of the switcher, the current one in [0]. A TabHost runs each tab's activity through
	 * the platform's LocalActivityManager, which the host leaves out: start them as it would.
	 */
	private static Activity[] tabs(SwitchVenueActivity switcher) {
		// The listener opens the intent of the chosen tab's spec and makes that screen the group's
		// current activity. It runs once for the tab already shown and is then installed, so later
		// tab clicks open their screens the same way.
		TabHost host = switcher.getTabHost();
		ShadowTabHost shadow = Shadow.extract(host);
		ShadowActivityGroup group = Shadow.extract(switcher);
		Activity[] current = new Activity[1];
		TabHost.OnTabChangeListener start = tag -> {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadow.getSpecByTag(tag));
			current[0] = Host.open(spec.getContentAsIntent());
			group.setCurrentActivity(current[0]);
		};
		start.onTabChanged(shadow.getCurrentTabSpec().getTag());
		host.setOnTabChangedListener(start);
		return current;
	}

	/** Picks the venue from the screen's list. */
	private static void pick(Activity screen, String venue) {
		// The welcome screen keeps its venues in venueList, while the other picking screens use
		// R.id.list.
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(screen instanceof WelcomeActivity ? R.id.venueList : R.id.list);
		int i = names(items(list)).indexOf(venue);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static Activity next(Activity from) {
		// Idling first lets starts posted to the main looper happen before the host is asked for
		// the next screen.
		shadowOf(Looper.getMainLooper()).idle();
		return Host.next(from);
	}

	// The user's hand and eye

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		// A tap at (5,5) inside the view: down, then up 50 ms later.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	/** Lays the screen out as a 480x800 display would. */
	private static void layout(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private static int colour(ImageView image) {
		Drawable d = image.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return 0;
		android.graphics.Bitmap b = ((BitmapDrawable) d).getBitmap();
		// For example, a 100x60 bitmap is read at pixel (50,30). A drawable that is not a
		// BitmapDrawable gives 0.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static String text(Activity screen, int id) {
		// Looking up from the decor view also finds views outside the content frame.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		Start.texts(view, out);
		return out.toString();
	}

	private static List<Object> items(AdapterView<?> list) {
		List<Object> out = new ArrayList<Object>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// Lists with header rows wrap their adapter. Unwrapping leaves only the data items, so
		// index 0 is the first item and not a header.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		// A list with no adapter yet gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.add(adapter.getItem(i));
		return out;
	}

	/** The venue names listed on a venue-picking screen. */
	private static List<String> names(Activity screen) {
		View list = screen.findViewById(screen instanceof WelcomeActivity ? R.id.venueList : R.id.list);
		// A screen that has no list yet gives an empty list of names.
		return list == null ? new ArrayList<String>() : names(items((AdapterView<?>) list));
	}

	private static List<String> names(List<?> venues) {
		List<String> out = new ArrayList<String>();
		for (Object v : venues)
			out.add(((Venue) v).getName());
		return out;
	}

	private static List<String> channels(AdapterView<?> grid) {
		List<String> out = new ArrayList<String>();
		for (Object c : items(grid))
			out.add(((Channel) c).getName());
		return out;
	}

	private static List<String> posts(AdapterView<?> feed) {
		List<String> out = new ArrayList<String>();
		for (Object c : items(feed))
			out.add(((Conversation) c).getDescription());
		return out;
	}

	// Another user's posts

	private int channel(int venueId, String name) {
		if (poster == null)
			poster = device.createName("");
		// optInt gives 0 when the reply has no channelId, and that 0 is still recorded in made.
		int id = device.createChannel("" + poster.getUserId(), "" + venueId, name, false, "", "").optInt("channelId");
		made.add(id);
		return id;
	}

	/** Returns the post's message id. */
	private int post(int channelId, String text) {
		AddConversation post = new AddConversation();
		post.setUserId(poster.getUserId());
		post.setChannelId(channelId);
		post.setDescription(text);
		// The post is sent with the poster's own token. A reply without a conversationId fails
		// here, and a missing messageId comes back as 0.
		JSONObject posted = device.NewConversation(post, poster.getAuthenToken(), "");
		assertNotNull(posted.opt("conversationId"));
		return posted.optInt("messageId");
	}
}
