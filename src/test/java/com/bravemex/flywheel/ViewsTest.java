/*
 * Robolectric tests that drive the app's shared views inside the screens that host them: the
 * pull-to-refresh header on the feed and inbox lists, a scroll view's stop callback, link taps in
 * a text view, the image loader's memory, file and server order, and two kinds of sliding drawer.
 * Before each test, setUp resets the app singleton to a fresh guest at the first venue. The
 * helpers run the main looper. until polls a condition between 50 ms looper steps, and advance
 * moves the clock by a fixed time. pull fakes a five-step finger drag, and colour reads an image's
 * centre pixel.
 */
package com.bravemex.flywheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravemex.flywheel.custom.views.LinkEnabledTextView;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.sliders.SlidingMenu;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.ImageLoader;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;
import com.bravemex.widget.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The rules the shared views carry, inside the screens that use them where they can be reached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	private App app;
	private Context context;
	private Drawable placeholder;

	@Before
	public void setUp() {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		context = RuntimeEnvironment.getApplication();
		app = App.getInstance();
		app.setAppContext(context);
		// setLocation takes longitude first, the reverse of the argument order given to
		// Host.locate above.
		app.setLocation(Host.LNG, Host.LAT);
		// a fresh guest at the nearest venue, as the venue list leaves the app
		app.setProfile(null);
		// An empty venue list would throw on get(0) here, so every test depends on at least one
		// venue being returned.
		app.savedVenue = app.getVanues(true, 10, 20).get(0);
		// With the profile cleared to null, this call is expected to leave a profile in place,
		// which the next line checks.
		app.getProfile();
		assertNotNull(app.getProfile());
	}

	@Test
	public void feedPullRefreshesOnlyPastTheHeader() {
		NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
		ListView feed = (ListView) home.findViewById(R.id.feedList);
		assertTrue(until(() -> feed.getAdapter() != null));
		// The feed list may start hidden behind another tab, so the feed channel is clicked only
		// when it is not already shown.
		if (!feed.isShown())
			home.findViewById(R.id.feed_channel).performClick();
		// A non-zero height means the list has been laid out, so the header's measured height read
		// below is real.
		assertTrue(until(() -> feed.isShown() && feed.getHeight() > 0));
		// A refresh is detected by the list getting a new adapter object, so the current one is
		// kept for comparison.
		Object loaded = feed.getAdapter();
		int header = feed.findViewById(R.id.pull_to_refresh_header).getMeasuredHeight();
		TextView label = (TextView) feed.findViewById(R.id.pull_to_refresh_text);

		pull(feed, header);
		assertEquals(home.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		// The condition never holds, so this just runs the looper for the full 1500 ms and ignores
		// the result. The adapter must not change during that time.
		until(() -> false, 1500);
		assertSame(loaded, feed.getAdapter());

		// A drag of three header heights goes past the threshold. A drag of exactly one header
		// height, above, does not.
		pull(feed, 3 * header);
		assertEquals(home.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		assertTrue(until(() -> feed.getAdapter() != loaded));
		// Once the refresh lands, the header label goes back to the pull text.
		assertEquals(home.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
	}

	@Test
	public void inboxPullRefreshesOnlyPastTheHeader() {
		Client client = new Client();
		int me = app.getProfile().getUserId();
		// Exactly one message exists before the inbox opens, so the list starts with one group.
		sendPm(client, me, "hello");
		PrivateConversationActivity inbox = Robolectric.buildActivity(PrivateConversationActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) inbox.findViewById(R.id.msglist);
		assertTrue(until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1
				&& list.getHeight() > 0));
		int header = list.findViewById(R.id.pull_to_refresh_header).getMeasuredHeight();
		TextView label = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		View updatedAt = list.findViewById(R.id.pull_to_refresh_updated_at);
		// The second message arrives after the list loaded, so only a later refresh can raise the
		// group count to 2.
		sendPm(client, me, "hello again");

		pull(list, header);
		assertEquals(inbox.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());

		// (the inbox also polls on its own, so only the header tells the pull's refresh apart)
		pull(list, 3 * header);
		assertEquals(inbox.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		assertTrue(until(() -> updatedAt.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() == 2));
		assertEquals(inbox.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
	}

	@Test
	public void scrollStopIsReportedOnce() {
		ScrollViewCustom scroll = new ScrollViewCustom(context, null);
		LinearLayout row = new LinearLayout(context);
		// The 3000 px child inside a 480 px viewport gives room to scroll horizontally.
		row.addView(new View(context), new LinearLayout.LayoutParams(3000, 50));
		scroll.addView(row);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 480, 50);
		// A one-element array lets the lambda increment a counter it cannot reassign.
		int[] stops = { 0 };
		scroll.setOnScrollStopListner(() -> stops[0]++);

		// the finger lifts (twice, as the screens' touch listeners may) while the row still glides
		scroll.scrollTo(100, 0);
		scroll.startScrollerTask();
		scroll.startScrollerTask();
		// The position changes every 50 ms from 200 to 700, so no stop may be reported while the
		// row keeps moving.
		for (int x = 200; x <= 700; x += 100) {
			advance(50);
			scroll.scrollTo(x, 0);
			assertEquals(0, stops[0]);
		}
		// After 300 ms without movement exactly one stop is reported, even though
		// startScrollerTask was called twice.
		advance(300);
		assertEquals(1, stops[0]);
		// A further 2 s of stillness adds no second report.
		advance(2000);
		assertEquals(1, stops[0]);
	}

	@Test
	public void linkInMessageIsReportedOnClick() {
		LinkEnabledTextView text = new LinkEnabledTextView(context, null);
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		List<String> clicked = new ArrayList<String>();
		text.setOnTextLinkClickListener((view, link) -> clicked.add(link));
		// The link has no scheme. The test expects it to be reported exactly as written.
		String message = "Menu at www.example.com/menu today";
		text.gatherLinksForText(message);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		text.layout(0, 0, 480, text.getMeasuredHeight());
		// Gathering links must leave the visible text unchanged.
		assertEquals(message, text.getText().toString());

		// Offset 1 lies inside "Menu", plain text, so the tap reports nothing.
		Host.tap(text, message.indexOf("Menu") + 1);
		assertTrue(clicked.isEmpty());
		Host.tap(text, message.indexOf("example") + 2);
		assertEquals(List.of("www.example.com/menu"), clicked);

		text.gatherLinksForText("No link in this one");
		Host.tap(text, 3);
		// After the text is replaced with one that has no link, a tap adds nothing, so the count
		// stays at the single earlier click.
		assertEquals(1, clicked.size());
	}

	@Test
	public void loaderShowsPlaceholderThenServerImageThenCache() throws Exception {
		// The returned key names the uploaded red image for every later load.
		String key = app.UploadMedia(png(Color.RED), "", "views", false);
		assertNotNull(key);
		// colour() compares against this field, so it must be set before colour is first called.
		placeholder = context.getDrawable(R.drawable.default_thumb);

		ImageView first = new ImageView(context);
		new ImageLoader(context).DisplayImage(key, first, 60, "Thumb");
		// Drawables loaded from the same resource share a ConstantState, so this checks the
		// placeholder is shown before the download finishes.
		assertSame(placeholder.getConstantState(), first.getDrawable().getConstantState());
		assertTrue(until(() -> colour(first) == Color.RED));

		// the server's copy changes; a second load of the key still comes from the cache, at once
		assertEquals(key, app.UploadMedia(png(Color.BLUE), key, "", false));
		ImageView second = new ImageView(context);
		new ImageLoader(context).DisplayImage(key, second, 60, "Thumb");
		// The colour is read without waiting, so red must come synchronously from memory, not the
		// newly uploaded blue.
		assertEquals(Color.RED, colour(second));

		// emptied memory: from the file cache; emptied file cache too: from the server again
		UpdatedProfileImageLoader profileLoader = new UpdatedProfileImageLoader(context, true, true);
		profileLoader.clearProfilePicMemoryCache();
		ImageView third = new ImageView(context);
		new ImageLoader(context).DisplayImage(key, third, 60, "Thumb");
		// The test waits for any image, then demands red: the file cache still holds the old copy.
		assertTrue(until(() -> colour(third) != 0));
		assertEquals(Color.RED, colour(third));
		profileLoader.clearProfilePicMemoryCache();
		profileLoader.clearProfilePicFileCache();
		ImageView fourth = new ImageView(context);
		new ImageLoader(context).DisplayImage(key, fourth, 60, "Thumb");
		// Blue can only come from the server, which proves both caches were emptied.
		assertTrue(until(() -> colour(fourth) == Color.BLUE));
	}

	@Test
	public void homeDrawerOpensAndClosesAsTheScreenReadsIt() {
		// The controller is kept so the activity can be recreated later in the test.
		ActivityController<NewHomeActivity> controller = Robolectric.buildActivity(NewHomeActivity.class).setup();
		NewHomeActivity home = controller.get();
		View button = laidOut(home.findViewById(R.id.lt_button));
		MenuDrawer drawer = drawer(home);
		// The open position is four fifths of the drawer width to the right. For example, a 480 px
		// drawer moves the button by 384 px.
		int closedX = x(button), openX = closedX + drawer.getWidth() * 4 / 5;
		assertEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());

		// still opening (4): Back closes it instead of leaving
		button.performClick();
		assertEquals(MenuDrawer.STATE_OPENING, drawer.getDrawerState());
		// Back must be consumed (true) while the drawer is still opening.
		assertTrue(back(home));
		assertFalse(home.isFinishing());
		advance(500);
		assertEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());

		// open (8): the content slides aside by the menu's width, and stays so when the screen is recreated
		button.performClick();
		advance(500);
		assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());
		assertEquals(openX, x(button));
		// Recreation gives a new activity, so the button and drawer are fetched again before
		// checking the restored state.
		home = controller.recreate().get();
		button = laidOut(home.findViewById(R.id.lt_button));
		drawer = drawer(home);
		assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());
		assertEquals(openX, x(button));

		// Back closes it again; once closed, Back leaves the screen
		assertTrue(back(home));
		advance(500);
		assertEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());
		assertEquals(closedX, x(button));
		assertFalse(home.isFinishing());
		// The result is ignored. Only the finishing state matters here.
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void channelScreenSlidingMenusShowToggleAndClose() {
		Channel channel = app.getChannels(app.savedVenue.getVenueId(), "featured").get(0);
		ArrayList<Channel> channels = new ArrayList<Channel>();
		channels.add(channel);
		Intent intent = new Intent(context, ReadConversationsActivity.class).putExtra("channelId", channel.getChannelId())
				.putExtra("Channels", channels).putExtra("home", true);
		ReadConversationsActivity screen = Robolectric.buildActivity(ReadConversationsActivity.class, intent).setup().get();
		SlidingMenu menu = screen.getSlidingMenu();
		View content = laidOut(screen.findViewById(R.id.readConversationLayout));
		// The menu leaves 50 px of content visible. For example, a 480 px menu shifts the content
		// by 430 px, right for the left slider and left for the right slider.
		int closedX = x(content), aside = menu.getWidth() - 50;
		assertFalse(menu.isMenuShowing());

		screen.findViewById(R.id.ltSlider).performClick();
		advance(500);
		assertTrue(menu.isMenuShowing());
		assertEquals(closedX + aside, x(content));
		assertTrue(screen.findViewById(R.id.menu_frame).isShown());

		// toggle closes the open left menu. showContent, further down, closes the right one.
		screen.toggle();
		advance(500);
		assertFalse(menu.isMenuShowing());
		assertEquals(closedX, x(content));
		assertFalse(screen.findViewById(R.id.menu_frame).isShown());

		screen.findViewById(R.id.rtSlider).performClick();
		advance(500);
		assertTrue(menu.isMenuShowing());
		assertEquals(closedX - aside, x(content));
		assertTrue(screen.findViewById(R.id.menu_frame_two).isShown());

		screen.showContent();
		advance(500);
		assertFalse(menu.isMenuShowing());
		assertEquals(closedX, x(content));
	}

	// ---- helpers ----

	/** Runs the app's main looper, its clock moving with real time, until cond holds (20 s at most). */
	private static boolean until(BooleanSupplier cond) {
		return until(cond, 20000);
	}

	private static boolean until(BooleanSupplier cond, long ms) {
		// Each poll first runs the looper for 50 ms, so queued work and timers move on before the
		// condition is read.
		return Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.getAsBoolean();
		}, ms);
	}

	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static View laidOut(View view) {
		assertTrue(until(() -> view.getWidth() > 0));
		return view;
	}

	private static MenuDrawer drawer(Activity screen) {
		// The drawer is expected to be the first child of the content frame. Anything else makes
		// the cast throw.
		return (MenuDrawer) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean back(Activity screen) {
		// Only a key-down event is sent. The result tells whether the screen consumed Back.
		return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static int x(View view) {
		int[] at = new int[2];
		// Screen coordinates include offsets from sliding parents, which is why the drawer tests
		// can measure movement here.
		view.getLocationOnScreen(at);
		return at[0];
	}

	/** A finger drag from near the top of the list down by dy pixels, then lifted. */
	private static void pull(View list, int dy) {
		// All events share the down time t and move in 10 ms steps. For example, dy = 90 gives
		// moves at y 28, 46, 64, 82, 100, and the lift is at 100.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 5; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}

	/** Another guest writes to the user. */
	private static void sendPm(Client client, int to, String text) {
		// A new guest profile sends the message, so it comes from someone other than the test's
		// own user.
		Profile other = client.createName("");
		Message message = new Message();
		message.setUserId(to);
		message.setDescription(text);
		assertTrue(client.sendMessage(other.getUserId(), message));
	}

	/** A small one-colour PNG file. */
	private String png(int colour) throws Exception {
		// An 8×8 bitmap has its centre at (4, 4), the pixel colour() reads.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = File.createTempFile("img", ".png", context.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** The colour of the image an ImageView shows, 0 while it shows none or the placeholder. */
	private int colour(ImageView view) {
		Drawable d = view.getDrawable();
		// A null drawable also fails the instanceof test, so an empty view reads as 0.
		if (!(d instanceof BitmapDrawable) || d.getConstantState() == placeholder.getConstantState())
			return 0;
		return ((BitmapDrawable) d).getBitmap().getPixel(4, 4);
	}
}
