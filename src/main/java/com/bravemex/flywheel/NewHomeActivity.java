/*
 * Runs a venue's home screen. On creation it picks a layout by screen size, starts background
 * loads for the drawer, the feed and four channel groups, and keeps a five-minute timer and a
 * broadcast receiver alive until onDestroy. Channel data flows from HomeTask, or from
 * HomeTask_reset after a reload, through numbered progress stages that fill the featured grid, the
 * user-channel strip with its paging task, the nearby and popular strips, and the channel list
 * used by the posting popups. The feed list venueFeeds is shared state: FeedTask replaces it with
 * a first page, refreshFeed and refreshFeeds add newer or older items on the UI thread, and
 * FeedAdapter renders it with likes, comments and audio playback. Much state lives in static
 * fields here and in App and MyApplication, so it outlives any one instance of this screen.
 */
package com.bravemex.flywheel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.bravemex.flywheel.adapter.Channel_List_Adapter;
import com.bravemex.flywheel.adapter.PullToRefreshListView;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.DrawerItem;
import com.bravemex.flywheel.object.MediaListBean;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;
import com.bravemex.flywheel.util.ChannelImageLoader;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.flywheel.util.NewsFeedImageLoader;
import com.bravemex.flywheel.util.PhotoUtil;
import com.bravemex.flywheel.util.TextLinkClickListener;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;
import com.bravemex.flywheel.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Serves as the click listener for strip tiles and as the item-click listener for channel grids.
 * Both routes copy the current venue name onto the tapped Channel when needed and then end in
 * handleChannelClick.
 */
public class NewHomeActivity extends DrawerBaseActivity implements
		com.bravemex.flywheel.util.Update, View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Holds the latest channel-choice popup built by showPopup or showPopupCamera. onResume and
	 * onBackPressed dismiss it, and the delayed row-click runnables dismiss it before they start
	 * the next screen.
	 */
	PopupWindow popup = null;
	/**
	 * Bottom menu built by showMenuPopup with camera, gallery and talking choices. onResume
	 * dismisses it so it doesn't linger after another screen returns.
	 */
	PopupWindow menuPopup = null;

	/**
	 * Each onResume pass that isn't a reload return sets MY_POST_COUNT, MY_INBOX_COUNT and
	 * MY_START_CONV_COUNT back to 20. Being public statics, the values are shared by every
	 * instance.
	 */
	public static int MY_POST_COUNT = 20;
	public static int MY_INBOX_COUNT = 20;
	public static int MY_START_CONV_COUNT = 20;
	public static int MY_ADD_CONV_COUNT = 20;
	/**
	 * Featured channels split into pages of six, keyed 0, 1, 2 and so on. HomeTask and
	 * HomeTask_reset rebuild it, and ChannelPagerAdapter reads it, copying its size into noOfPages
	 * in getCount.
	 */
	public static Map<Integer, List<Channel>> featuredChannelMap = null;
	private static final int ADD_CONVERSATION_CODE = 91;
	/**
	 * Message code that getHelpScreenFeddStatus sends to the update handler after 1000 ms. The
	 * handler fetches newer feed items for every other code but does nothing for this one.
	 */
	private static final int SHOW_FEED_HELP_POPUP = 5;
	/**
	 * Copy of the list that the tapped channel came from, built by initChannelList and passed as
	 * the Channels extra. HomeTask and HomeTask_reset set it to null on each load, so a copy from
	 * an older load isn't sent.
	 */
	private ArrayList<Channel> channels = null;
	public static long CHANNEL_ID_OF_CONVERSATION = 0;
	/**
	 * Set to 1 to ask for a reset reload. When it is 1, onRestart runs the reset loaders and
	 * refreshes the drawer, then sets it back to 0. onResume and onStart skip their normal work
	 * while it is still 1.
	 */
	public static int reload = 0;
	/**
	 * Venue ids, as decimal strings, for which the feed/channel toggle is in its checked state.
	 * The list is static, saved by saveArray under Status_size and Status_0, Status_1 and so on,
	 * and reloaded in place by loadArray in onStart.
	 */
	static List<String> checkedVenueIds = new ArrayList<String>();
	private TextView userName = null;
	private TextView venue = null;
	private ImageView venueBgnew = null;
	private TextView venuenew = null;
	private ImageView venueBg = null;
	private ImageView venueLogo = null;
	private ImageView venuelogonew = null;
	private TextView userNamenew = null;
	private FullImageLoader objFullImageLoader = null;
	private Channel selectedChannel = null;
	/**
	 * Stays true until the first HomeTask finishes. While it is true, HomeTask shows the blocking
	 * progress dialog and, on finishing, asks for the help status. onStart sets it to false early
	 * when it flips the toggle for a venue not seen before.
	 */
	private boolean isFirstTime = true;
	private Timer settingTimer = null;
	/**
	 * Timer job scheduled in onCreate on settingTimer; onDestroy cancels both of them.
	 */
	private NotificationTask objNotificationTask = null;
	/**
	 * Read once from the launching intent. handleNotifications clears it on first use, so later
	 * onResume calls don't repeat the login switch.
	 */
	private boolean isFromNotificationScreen = false;
	private ChannelImageLoader objChannelImageLoader = null;
	private ViewPager mViewPager = null;
	private LinearLayout userChannelLayout = null;
	private LinearLayout usercreatedLayout = null;
	/** Holds user channels **/
	private List<Channel> userChannelList = null;
	private LinearLayout trendingChannelLayout = null;
	private LinearLayout globalTrendingChannels = null;
	private List<Channel> trendingChannelList = null;
	private List<Channel> globalTrendingChannelList = null;
	/**
	 * Created empty by addNearByTrendingChannels; addGlobalTrendingChannels moves each of its
	 * entries to the front of the popular list.
	 */
	private List<Channel> tempChannelList = null;
	/**
	 * Featured channels of the current venue. It is the source for the grid adapter, filter_List
	 * and initChannelList, and HomeTask_reset refills it in place rather than replacing it.
	 */
	private List<Channel> featuredChannelList = null;
	private LinearLayout trendingLayout = null;
	private LinearLayout globalTrendingLayout = null;
	private ScrollViewCustom trendingScroll = null;
	private ScrollViewCustom globalTrendingScroll = null;
	ScrollViewCustom userchannelscroll = null;
	/**
	 * Non-null while the loading tile sits at the end of the user strip. The user strip's scroll
	 * listener won't start another page load while it is set, and Remove_Userchannel_ProgressView
	 * clears it.
	 */
	View loading_text = null;
	/**
	 * Page index last requested by HomeTask_pagignation, sent to the server as a string.
	 */
	private int start = 0;
	/**
	 * Operation code passed to CreateOrEditChannel from the create-channel tile.
	 */
	private int createChannel = 1;

	private ImageView fLeftArrow = null;
	private ImageView fRightArrow = null;
	private ImageView uRightArr = null;
	private ImageView uLeftArr = null;
	private ImageView tRightArr = null;
	private ImageView gtArrow = null;
	private ImageView tleftArr = null;
	private ImageView gtleftArr = null;
	private ImageView favorite = null;
	public static final int VENUE_PASSWORD_REQUEST_CODE = 2;
	public static final int READ_CONVERSATION_REQUEST_CODE = 105;
	public static final int VENUE_REFRESH_REQUEST_CODE = 103;
	public static final int CAMERA_ACTION_REQUEST_CODE = 13;
	public static String Venue_Name;
	public static final String MYOWN_CHANNEL = "myown";
	public static final String SUBSCRIBED_CHANNEL = "subscribed";
	public static final String FEATURED_CHANNEL = "featured";
	public static final String POPULAR_CHANNEL = "popular";
	public static final String NEARBY_CHANNEL = "nearby";
	public static final String USER_CHANNEL = "user";

	private ToggleButton feedChannelTgl = null;
	private ViewSwitcher feedCHannelViewSwitcher = null;

	/** feed **/
	private PullToRefreshListView feedListview = null;
	private FeedAdapter objFeedAdapter = null;
	private ArrayList<Conversation> venueFeeds = null;
	private ProgressBar fd_Progress = null;
	private FollowUPAction objFollowUPAction = null;
	/**
	 * Number of featured pages. ChannelPagerAdapter.getCount refreshes it from featuredChannelMap,
	 * and onPageSelected compares page numbers against it.
	 */
	int noOfPages = 1;
	private View footerView = null;
	private ProgressBar olderProgress = null;
	private TextView loadText;
	private TextView startYakking = null;
	public TextView titletxt;
	public TextView bages = null;
	/**
	 * Entries for both channel-choice popups. filter_List rebuilds it with header Channels named "
	 * Featured" and "  User Created", and Channel_Acces appends channels from its extra fetch.
	 */
	public List<Channel> Channel_list_Popup = new ArrayList<Channel>();
	/**
	 * Favorite state of the saved venue. The favorite button's touch handler flips it and calls
	 * addToFav or removeFromFav; onCreate and onRestart reload it from
	 * MyApplication.favoriteVenues.
	 */
	public static boolean isFav = false;
	private Channel_List_Adapter adapter = null;
	String locName = "";
	/**
	 * True between onStart and onStop; isInFront returns it.
	 */
	private boolean isInFront = false;
	/**
	 * Channel picked in the camera popup. It is static and is passed as the id extra to
	 * CameraActivity and NewConversation.
	 */
	private static int channelID = -1;
	private ProgressDialog dialog;
	private static final int GALLERY_REQUEST_CODE = 5;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 6;
	private String imageName;
	private Button cancel = null;
	private Button camera = null;
	private Button gallery = null;
	private Button talking = null;
	private Uri imageUri = null;
	private Uri image = null;
	private String currentFileName = null;
	/**
	 * Makes the toggle setup in onStart run once per instance, on the first start that isn't a
	 * reload.
	 */
	public boolean isFirstTime_Venue = false;
	/**
	 * Single player shared by all feed rows. release() stops it and sets it to null, which also
	 * ends the progress thread started in playsong.
	 */
	MediaPlayer mediaPlayer = null;
	private ChannelGridAdapter ChannelgridAdapter = null;
	private ExpandableHeightGridView channelgrid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every step below shares one try, so an exception in any step skips all later ones,
		// including the timer and receiver registration.
		super.onCreate(savedInstanceState);
		try {
			// Picks the larger layout only when isHighResolutionDevice reports both dimensions
			// above its limits.
			if (!isHighResolutionDevice()) {
				super.setLayout(R.layout.new_home2);
			} else {
				super.setLayout(R.layout.new_home3);
			}

			App.getInstance().setAppContext(this);
			bages = (TextView) findViewById(R.id.bages);

			try {
				// Moves the saved venue to the head of the recent list: it is removed if present
				// and then inserted at 0, so it appears once. For recent [B, A, C] and saved A the
				// list becomes [A, B, C].
				if (App.getInstance().savedVenue != null) {
					if (MyApplication.recentVenues == null) {
						MyApplication.recentVenues = new Vector<Venue>();
					}
					if (MyApplication.recentVenues
							.contains(App.getInstance().savedVenue))
						MyApplication.recentVenues
								.remove(App.getInstance().savedVenue);
					MyApplication.recentVenues.add(0,
							App.getInstance().savedVenue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The venue restored here replaces the one used for the recent-list update above,
			// which ran first.
			if (savedInstanceState != null) {
				Utils.printInfo("saved Instance have value ");
				App.getInstance().savedVenue = (Venue) savedInstanceState
						.getSerializable("venue");
			}

			isFromNotificationScreen = getIntent().getBooleanExtra(
					"fromNotification", false);
			App.getInstance().initProfile();

			// These three loaders each start their own thread and return at once; their drawer
			// updates come back through runOnUiThread.
			getRecentVenues();
			getMyOwnChannels();
			getSubscribedChannels();

			// initalizeViews must run before callHomeTask, because the tasks' progress callbacks
			// write into the views it looks up. objChannelImageLoader is created after the tasks
			// start, but their progress callbacks are posted to the main thread and cannot run
			// before onCreate returns.
			initalizeViews();
			callHomeTask();
			objFullImageLoader = new FullImageLoader(getApplicationContext(),
					false, 0);
			objChannelImageLoader = new ChannelImageLoader(
					getApplicationContext());

			// A home-screen background wins. Both background views get it, and both logo views get
			// the logo when there is one. Without a background, the welcome-screen image fills
			// both logo views instead.
			if (null != App.getInstance().savedVenue
					&& null != App.getInstance().savedVenue.getHomeScreenBg()) {
				objFullImageLoader.DisplayImage(App.getInstance()
						.savedVenue.getHomeScreenBg().getKeyname(), venueBg,
						"Full");
				objFullImageLoader.DisplayImage(App.getInstance()
						.savedVenue.getHomeScreenBg().getKeyname(), venueBgnew,
						"Full");
				if (App.getInstance().savedVenue.getHomeScreenLogo() != null) {
					venueLogo.setVisibility(View.VISIBLE);
					objFullImageLoader.DisplayImage(App.getInstance()
							.savedVenue.getHomeScreenLogo().getKeyname(),
							venueLogo, "Full");
					venuelogonew.setVisibility(View.VISIBLE);
					objFullImageLoader.DisplayImage(App.getInstance()
							.savedVenue.getHomeScreenLogo().getKeyname(),
							venuelogonew, "Full");
				}
			} else if (null != App.getInstance().savedVenue
					&& null != App.getInstance().savedVenue.getWelcomeScreen()) {
				venueLogo.setVisibility(View.VISIBLE);
				FullImageLoader loader = new FullImageLoader(
						getApplicationContext(), true, 0);
				loader.DisplayImage(App.getInstance()
						.savedVenue.getWelcomeScreen().getKeyname(), venueLogo,
						"Full");
				venuelogonew.setVisibility(View.VISIBLE);
				FullImageLoader loaderNew = new FullImageLoader(
						getApplicationContext(), true, 0);
				loaderNew.DisplayImage(App.getInstance()
						.savedVenue.getWelcomeScreen().getKeyname(),
						venuelogonew, "Full");
			}
			// NotificationTask runs at once and then every 300 × 1000 ms, that is every five
			// minutes, on the Timer's own thread. onDestroy cancels the task and the timer.
			settingTimer = new Timer();
			objNotificationTask = new NotificationTask();
			settingTimer.schedule(objNotificationTask, 0, 300 * 1000);
			if (null != App.getInstance().savedVenue)
				saveActualVenueName(App.getInstance().savedVenue.getName());
			// Registers this screen as App's update target; update() and getList() below are what
			// it calls back.
			App.getInstance().setUpdate(this);
			scheduleAppThreads();
			objFollowUPAction = new FollowUPAction();
			// Listens for the follow-up broadcast from ReadConversationsActivity. onDestroy
			// unregisters it.
			registerReceiver(objFollowUPAction, new IntentFilter(
					ReadConversationsActivity.FOLLOW_UP_ACTION));
			isFav = MyApplication.favoriteVenues
					.contains(App.getInstance().savedVenue);
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the default display size in pixels. A 720 × 1280 screen passes both tests (720 > 650,
	 * 1280 > 1024); 480 × 800 fails and gets new_home2.
	 */
	private boolean isHighResolutionDevice() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();

		int width = d.getWidth();
		int height = d.getHeight();

		boolean rtn = false;

		if (width > 650 && height > 1024) {
			rtn = true;
		}
		return rtn;

	}

	private void getRecentVenues() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetches the recent venues only when a profile exists and the cached list is
				// empty, so a list already filled elsewhere is kept.
				if (App.getInstance().getProfile() != null
						&& MyApplication.recentVenues.size() == 0) {
					MyApplication.recentVenues = App.getInstance()
							.getRecentVenue(
									App.getInstance().getProfile().getUserId());
				}
				if (MyApplication.recentVenues != null
						&& MyApplication.recentVenues.size() > 0) {
					// Drawer children must change on the UI thread, so the copy is posted there.
					// Wrapping it in a new ArrayList gives the drawer its own list instance.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								((DrawerItem) items.get(RECENTLY_VISITED))
										.setChildItem(
												new ArrayList<Object>(
														MyApplication.recentVenues));
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
	}

	private void getMyOwnChannels() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (App.getInstance().getProfile() != null) {
					// Runs off the UI thread. The list is stored in MyApplication so onRestart can
					// rebuild the drawer from it without fetching again.
					MyApplication.myOwnChannels = App.getInstance()
							.getMyOwnChannels(
									App.getInstance().getProfile().getUserId());

					if (MyApplication.myOwnChannels != null
							&& MyApplication.myOwnChannels.size() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((DrawerItem) items.get(MY_OWN))
										.setChildItem(
												new ArrayList<Object>(
														MyApplication.myOwnChannels));
								mAdapter.notifyDataSetChanged();
							}
						});

					}
					// Requested after the own-channel fetch, on the same background thread; the
					// result isn't used here.
					App.getInstance()
							.getTotalFollowChannelNewMessageCounts(
									App.getInstance().getProfile().getUserId());
				}
			}
		}).start();
	}

	private void getSubscribedChannels() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// When there is no profile, the fetch is skipped, but a list already in
				// MyApplication still fills the drawer below.
				if (App.getInstance().getProfile() != null) {
					MyApplication.subscribedChannels = App
							.getInstance()
							.getSubscribedChannels(
									App.getInstance().getProfile().getUserId());

				}
				if (MyApplication.subscribedChannels != null
						&& MyApplication.subscribedChannels.size() > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((DrawerItem) items.get(SUBSCRIBED))
									.setChildItem(
											new ArrayList<Object>(
													MyApplication.subscribedChannels));
							mAdapter.notifyDataSetChanged();

						}
					});
				}
			}
		}).start();
	}

	/**
	 * Keeps two parallel comma-separated lists in the "bravemex.preffnames.user" preferences,
	 * where position i of regUserIds belongs to position i of regDeviceTokens. The device is
	 * registered with GCM when it has no registration id; otherwise the server is told about this
	 * user's id only when the pair isn't stored yet.
	 */
	private void setupNotification() {
		new Thread() {
			@Override
			public void run() {
				try {
					SharedPreferences settings = getSharedPreferences(
							"bravemex.preffnames.user", MODE_PRIVATE);

					String regUserIds = settings.getString("regUserIds", "");
					String regDeviceTokens = settings.getString(
							"regDeviceTokens", "");

					List<String> listIds = new ArrayList<String>();
					List<String> listTokens = new ArrayList<String>();

					// An empty stored string means no user has registered on this device, so both
					// lists stay empty.
					if (!regUserIds.equals("")) {
						listIds = new ArrayList<String>(Arrays
								.asList(regUserIds.split(",")));
						listTokens = new ArrayList<String>(Arrays
								.asList(regDeviceTokens.split(",")));
					}

					// These GCMRegistrar checks throw when the device or manifest can't use GCM;
					// the outer catch then ends the thread.
					GCMRegistrar.checkDevice(App.getInstance().getAppContext());
					GCMRegistrar.checkManifest(App.getInstance()
							.getAppContext());

					String regId = GCMRegistrar.getRegistrationId(App
							.getInstance().getAppContext());

					// With no registration id yet, only the register request is sent here and
					// nothing is saved.
					if (regId.equals("")) {
						GCMRegistrar.register(App.getInstance()
								.getAppContext(), "YOUR_GCM_SENDER_ID");
					} else {
						// Registration runs when this user's index differs from the token's index
						// or the user is missing; the server call is made only then, because &&
						// stops early. With ids "7,9", tokens "a,b", user 9 and regId "b", both
						// indexes are 1, so nothing is sent.
						if ((listIds.indexOf("" + App.getInstance().getProfile()
								.getUserId()) != listTokens.indexOf(regId) || listIds
								.indexOf("" + App.getInstance().getProfile()
										.getUserId()) == -1)
								&& App.getInstance()
										.registerUserForPushNotification(
												App.getInstance().getProfile()
														.getUserId(), regId)) {

							// Any old pair for this user is dropped first, so after the add each
							// user id appears once, paired with the current token at the end.
							if (listIds.contains(""
									+ App.getInstance().getProfile()
											.getUserId())) {
								int index = listIds.indexOf(""
										+ App.getInstance().getProfile()
												.getUserId());
								listIds.remove(index);
								listTokens.remove(index);
							}

							listIds.add("" + App.getInstance().getProfile().getUserId());
							listTokens.add(regId);

							String gcmIds = Utils.join(listIds, ",");
							String gcmTokens = Utils.join(listTokens, ",");

							SharedPreferences.Editor editor = settings.edit();
							editor.putString("regUserIds", gcmIds);
							editor.putString("regDeviceTokens", gcmTokens);
							editor.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Stores the venue name under geoName through AppPrefrences and commits it.
	 */
	private void saveActualVenueName(String name) {
		AppPrefrences pref = new AppPrefrences(this);
		pref.putString("geoName", name);
		pref.commit();

	}

	@Override
	protected void onResume() {
		// Open popups are dismissed first, so a screen coming back doesn't show a stale channel
		// chooser.
		super.onResume();
		try {
			if (popup != null) {
				popup.dismiss();
			}
			if (menuPopup != null) {
				menuPopup.dismiss();
			}
			// A reload return only clears the flag; onRestart has already refreshed the data in
			// that case.
			if (reload == 1) {
				reload = 0;
			} else {
				// The badge shows COUNT_BAGES unless the count text starts with "0", so "0" and
				// "05" both hide it.
				if (getCountUpdates() != null
						&& !getCountUpdates().startsWith("0")) {
					bages.setVisibility(View.VISIBLE);
					bages.setText(COUNT_BAGES);
				} else {
					bages.setVisibility(View.GONE);
				}
				if (App.getInstance().getProfile() != null) {
					String name = null;
					// Names longer than 15 characters are cut to 15 and given five dots: a
					// 17-letter name "abcdefghijklmnopq" becomes "abcdefghijklmno.....". An empty
					// name falls back to the nickname.
					if (App.getInstance().getProfile().getUserName().length() > 15) {
						name = App.getInstance().getProfile().getUserName()
								.substring(0, 15)
								+ ".....";
					}
					if (name == null) {
						name = App.getInstance().getProfile().getUserName();
					}
					if (name == null || name.length() == 0) {
						name = App.getInstance().getProfile().getNickname();
					}
					startYakking.setText(getString(R.string.startnewconvas)
							+ " " + name);
				}
				MY_POST_COUNT = 20;
				PublicConversationActivity.state = null;
				MY_INBOX_COUNT = 20;
				PrivateConversationActivity.state = null;
				MY_START_CONV_COUNT = 20;
				ReadConversationsActivity.state = null;
				// Runs once per notification launch, since it clears isFromNotificationScreen.
				handleNotifications();
				// A launch with showChannel set flips the toggle on every such onResume pass, and
				// the toggle listener saves the new state.
				if (getIntent().getBooleanExtra("showChannel", false))
					feedChannelTgl.toggle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleNotifications() {
		try {
			if (isFromNotificationScreen) {
				// Compares the current profile's auto flag with the one in the notification. Auto
				// profile with a non-auto notification resets to a fresh auto profile and opens
				// login with the nickname. Non-auto profile with an auto notification resets and
				// restarts the app state. Both non-auto with a non-zero user id opens login. Any
				// other pair does nothing.
				isFromNotificationScreen = false;
				boolean autoUser = getIntent().getBooleanExtra("autoUser", true);
				String nickname = getIntent().getStringExtra("nickname");
				int userId = getIntent().getIntExtra("userId", 0);
				if (App.getInstance().getProfile().isAuto() && !autoUser) {
					App.getInstance().resetProfile();
					App.getInstance().setProfile(null);
					App.getInstance().getProfile().setAuto(true);
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("nickname", nickname);
					startActivityForResult(intent, LOGIN_CODE);
				} else if (!App.getInstance().getProfile().isAuto()
						&& autoUser) {
					App.getInstance().resetProfile();
					App.getInstance().restart(this);
					App.getInstance().setProfile(null);
					App.getInstance().getProfile().setAuto(true);
				} else if (!App.getInstance().getProfile().isAuto()
						&& !autoUser && userId != 0) {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("nickname", nickname);
					startActivityForResult(intent, LOGIN_CODE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback stops when the screen leaves the foreground.
		if (null != mediaPlayer && mediaPlayer.isPlaying()) {
			release();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The analytics session opened here is closed in onStop.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("Home");
			// Runs once per instance and never on a reload return. Venues in channel-view mode
			// hide the toggle and show their name as a title, cut to 18 characters plus "...".
			if (reload != 1 && !isFirstTime_Venue) {
				isFirstTime_Venue = true;
				checkedVenueIds = loadArray(getApplicationContext());
				if (App.getInstance().savedVenue != null
						&& App.getInstance().savedVenue.isIschannelView()) {
					feedChannelTgl.setVisibility(View.GONE);
					titletxt.setVisibility(View.VISIBLE);
					String title = App.getInstance().savedVenue.getName();
					if (title.length() > 18) {
						title = App.getInstance().savedVenue.getName()
								.substring(0, 18)
								+ "...";
					}
					titletxt.setText("" + title);
				} else if (!checkedVenueIds.contains(""
						+ App.getInstance().savedVenue.getVenueId())) {
					// For a venue not yet in checkedVenueIds the toggle is flipped. Its change
					// listener then updates checkedVenueIds and saves it.
					isFirstTime = false;
					feedChannelTgl.toggle();
				}
			}
			isInFront = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			FlurryAgent.onEndSession(this);
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			int venueId = 0;
			// The profile's venue takes priority over savedVenue; 0 is stored when neither exists.
			if (App.getInstance().getProfile().getVenue() != null) {
				venueId = App.getInstance().getProfile().getVenue().getVenueId();
			} else if (App.getInstance().savedVenue != null) {
				venueId = App.getInstance().savedVenue.getVenueId();
			}
			edit.putInt("venueId", venueId);
			edit.commit();
			// MyApplication.appVenue keeps the venue so onRestart can put it back into App.
			if (App.getInstance().savedVenue != null) {
				MyApplication.appVenue = App.getInstance().savedVenue;
			}
			isInFront = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		// On a reload return the feed and channel strips reload through callHomeTask_Rset, and the
		// drawer is rebuilt from the lists cached in MyApplication. Otherwise only the favorite
		// flag, the saved venue and the greeting are refreshed.
		super.onRestart();
		if (reload == 1) {
			callHomeTask_Rset();
			((DrawerItem) items.get(MY_OWN))
					.setChildItem(
							new ArrayList<Object>(MyApplication.myOwnChannels));
			((DrawerItem) items.get(SUBSCRIBED))
					.setChildItem(
							new ArrayList<Object>(
									MyApplication.subscribedChannels));
			mAdapter.notifyDataSetChanged();
			reload = 0;
		} else {
			try {
				isFav = MyApplication.favoriteVenues.contains(App.getInstance()
						.savedVenue);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != MyApplication.appVenue) {
				App.getInstance().savedVenue = MyApplication.appVenue;
			}
			// The name is trimmed before the checks, so a blank name falls back to the nickname,
			// and a missing nickname gives the greeting "Guest".
			String name = App.getInstance().getProfile().getUserName().trim();
			if (name == null || name.length() == 0 || name.equals(" ")) {
				name = App.getInstance().getProfile().getNickname();
			}
			if (name != null) {
				userName.setText(getString(R.string.hi) + " " + name);
				userNamenew.setText(getString(R.string.hi) + " " + name);
			} else {
				userName.setText(getString(R.string.hi) + " Guest");
				userNamenew.setText(getString(R.string.hi) + " Guest");
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (popup != null) {
			popup.dismiss();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer first. A super venue opened from a parent goes back to that
		// parent by restarting App with it. Otherwise the activity finishes, and false is still
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isDrawerVisible()) {
				closeMenu();
				return true;
			} else if (App.getInstance().savedVenue != null
					&& App.getInstance().savedVenue.isSuperVenue()
					&& App.getInstance().superVenueParent != null) {
				App.getInstance().savedVenue = App.getInstance().superVenueParent;
				App.getInstance().superVenueParent = null;
				App.getInstance().restart(this);
				return true;
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops the notification timer and unregisters the follow-up receiver set up in onCreate;
		// each is nulled so a second call does nothing.
		super.onDestroy();
		if (null != objNotificationTask) {
			objNotificationTask.cancel();
			objNotificationTask = null;
		}
		if (null != settingTimer) {
			settingTimer.cancel();
			settingTimer = null;
		}
		if (null != objFollowUPAction) {
			unregisterReceiver(objFollowUPAction);
			objFollowUPAction = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes each returned screen. Image results lead to NewConversation under
		// ADD_CONVERSATION_CODE, and its OK result refreshes the feed. Verification and login
		// results either enter the venue or restart App. Comment and conversation screens update a
		// feed row or the toggle.
		switch (requestCode) {
		// Copies the camera screen's extras into a NewConversation request, adding calledFrom 1
		// and the channel chosen in the popup.
		case CAMERA_ACTION_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Logger.printLog(5, "CAMERA_ACTION_REQUEST_CODE");
				Bundle extra = data.getExtras();
				Intent intent = new Intent(this, NewConversation.class);
				intent.putExtra("imagePath", extra.getString("imagePath"));
				intent.putExtra("currentFileName",
						extra.getString("currentFileName"));
				intent.putExtra("imageUri",
						String.valueOf(extra.get("imageUri")));
				intent.putExtra("calledFrom", 1);
				intent.putExtra("audioname", extra.getString("audioname"));
				intent.putExtra("talking", extra.getBoolean("talking"));
				intent.putExtra("id", channelID);
				startActivityForResult(intent, ADD_CONVERSATION_CODE);
			}
			break;
		case VENUE_PASSWORD_REQUEST_CODE:
			// OK enters the verified venue through goToHome; cancel closes this screen.
			if (resultCode == Activity.RESULT_OK) {
				goToHome();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
			break;
		case CHANNEL_PASSWORD_REQUEST_CODE:
			// After the channel password is accepted, the channel opens just as an unprotected one
			// does in handleChannelClick.
			if (resultCode == Activity.RESULT_OK) {
				App.getInstance().savedChanel = selectedChannel;
				initChannelList();
				if (channels != null) {
					Intent intent = new Intent(this,
							ReadConversationsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("channelId", App.getInstance().savedChanel
							.getChannelId());
					intent.putExtra("home", true);
					intent.putExtra("Channels", channels);
					startActivityForResult(intent, READ_CONVERSATION_REQUEST_CODE);
				}
			}
			break;
		case PASSWORD_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				goToHome();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
			break;
		case LOGIN_CODE:
			// After login, a password-protected venue with no stored password closes this screen;
			// in every other case App restarts with the saved venue.
			if (resultCode == Activity.RESULT_OK) {
				selectedVenue = App.getInstance().savedVenue;
				if (selectedVenue != null
						&& selectedVenue.getIsPasswordProtected()) {
					if (App.getInstance().getVenuePassword(
							"" + selectedVenue.getVenueId()) == null) {
						finish();
					} else {
						App.getInstance().restart(this);
					}
				} else {
					App.getInstance().restart(this);
				}
			}
			break;
		case GALLERY_REQUEST_CODE:
			// The picked image is copied into the .BraveMex folder on external storage, its
			// orientation is checked on a downsampled copy, then the file is shrunk to upload size
			// before NewConversation opens.
			if (resultCode == Activity.RESULT_OK) {
				try {
					image = data.getData();
					if (image != null) {
						InputStream is = getContentResolver().openInputStream(
								image);
						// The picked content is copied under a generated name into the .BraveMex
						// folder, so every later step works on a plain file path.
						currentFileName = ImageFileManipulation.getFileName()
								+ ".jpeg";
						imageName = Environment.getExternalStorageDirectory() + "/.BraveMex/" + currentFileName;
						OutputStream os = new FileOutputStream(new File(
								imageName));
						Utils.CopyStream(is, os);
						os.close();
						if (is != null) {
							is.close();
						}
						try {
							Uri imgUri = Uri.fromFile(new File(imageName));
							String orrientation = PhotoUtil
									.getImageOrientation(imgUri);
							InputStream inputStream = getContentResolver()
									.openInputStream(imgUri);
							BitmapFactory.Options options = new BitmapFactory.Options();
							// The first decode only reads the image size into options and
							// allocates no pixels.
							options.inTempStorage = new byte[16 * 1024];
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(
									new FileInputStream(imgUri.getPath()),
									null, options);
							// scale is the power of two nearest to max side / 640. For 2560 ×
							// 1920, 640/2560 = 0.25 and log(0.25)/log(0.5) = 2, so scale = 4. For
							// 1000 × 800 the ratio is about 0.64, which rounds to 1, so scale = 2.
							int IMAGE_MAX_SIZE = 640;
							int scale = 1;
							if (options.outHeight > IMAGE_MAX_SIZE
									|| options.outWidth > IMAGE_MAX_SIZE) {
								scale = (int) Math
										.pow(2,
												(int) Math
														.round(Math
																.log(IMAGE_MAX_SIZE
																		/ (double) Math
																				.max(options.outHeight,
																						options.outWidth))
																/ Math.log(0.5)));
							}

							BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
							sampleOptions.inSampleSize = scale;
							sampleOptions.inPurgeable = true;
							sampleOptions.outHeight = 480;
							sampleOptions.outWidth = 640;
							Bitmap b = BitmapFactory.decodeStream(inputStream,
									null, sampleOptions);
							// The downsampled bitmap is used only for this orientation test and is
							// recycled at once. A rotate of 90 degrees is applied to the file
							// itself.
							boolean rotate = PhotoUtil.checkOrrintation(
									orrientation, b);
							b.recycle();
							if (rotate) {
								PhotoUtil.rotate(imgUri, 90, this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Shrinking overwrites the same file, so the path sent to NewConversation
						// points at the reduced image.
						shrinkBitmap(imageName,
								ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD,
								ImageFileManipulation.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD);

					}
					Intent intent = new Intent(this, NewConversation.class);
					intent.putExtra("imagePath", imageName);
					intent.putExtra("currentFileName", this.currentFileName);
					intent.putExtra("imageUri", Uri.fromFile(
							new File(imageName)).toString());
					intent.putExtra("calledFrom", 1);
					intent.putExtra("audioname", "");
					intent.putExtra("talking", false);
					intent.putExtra("id", channelID);
					startActivityForResult(intent, ADD_CONVERSATION_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			// The camera result may carry no URI; then the imageUri field is used instead. The
			// orientation check and the scale rule are the same as in the gallery case.
			if (resultCode == Activity.RESULT_OK) {
				if (null != data && null != data.getData()) {
					image = data.getData();
				} else {
					image = imageUri;
				}
				if (image != null) {
					try {
						String orrientation = PhotoUtil
								.getImageOrientation(image);
						InputStream inputStream = getContentResolver()
								.openInputStream(image);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inTempStorage = new byte[16 * 1024];
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(
								new FileInputStream(image.getPath()), null,
								options);
						int IMAGE_MAX_SIZE = 640;
						int scale = 1;
						if (options.outHeight > IMAGE_MAX_SIZE
								|| options.outWidth > IMAGE_MAX_SIZE) {
							scale = (int) Math
									.pow(2,
											(int) Math
													.round(Math
															.log(IMAGE_MAX_SIZE
																	/ (double) Math
																			.max(options.outHeight,
																					options.outWidth))
															/ Math.log(0.5)));
						}

						BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
						sampleOptions.inSampleSize = scale;
						sampleOptions.inPurgeable = true;
						sampleOptions.outHeight = 480;
						sampleOptions.outWidth = 640;
						Bitmap b = BitmapFactory.decodeStream(inputStream,
								null, sampleOptions);
						boolean rotate = PhotoUtil.checkOrrintation(orrientation, b);
						b.recycle();
						if (rotate) {
							PhotoUtil.rotate(image, 90, this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						shrinkBitmap(imageName,
								ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD,
								ImageFileManipulation.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD);
						openPostConversation();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case ADD_CONVERSATION_CODE:
			// With feed items shown, only items newer than the top one are fetched and prepended;
			// with an empty feed the whole first page is reloaded.
			if (resultCode == Activity.RESULT_OK) {
				if ((venueFeeds != null && venueFeeds.size() > 0)) {
					refreshFeed("new", venueFeeds.get(0).getTimestamp());
				} else {
					new FeedTask()
							.execute(App.getInstance().savedVenue.getVenueId());
				}
			}
			break;
		case VENUE_REFRESH_REQUEST_CODE:
			// The comments screen returns the row position it was opened from, with a new message
			// count and like state for that row. A cancel instead reloads the whole feed.
			if (resultCode == Activity.RESULT_OK) {
				try {
					if (data != null) {
						int size = data.getExtras().getInt("size");
						venueFeeds.get(data.getExtras().getInt("position"))
								.setNumMessages(size);
						venueFeeds
								.get(data.getExtras().getInt("position"))
								.setLike(
										data.getExtras().getBoolean(
												"selectedConversation"));

					}
				} catch (Exception e) {
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				new FeedTask()
						.execute(App.getInstance().savedVenue.getVenueId());
			}
			break;
		case READ_CONVERSATION_REQUEST_CODE:
			// RESULT_FIRST_USER from the conversation screen checks the toggle if needed, which
			// also runs its listener.
			if (resultCode == RESULT_FIRST_USER) {
				if (!feedChannelTgl.isChecked()) {
					feedChannelTgl.setChecked(true);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes the file once for its size, picks the larger of the two ceiling ratios as
	 * inSampleSize, decodes again and writes JPEG back over the same file. For example, a 1920 ×
	 * 1440 file with a 480 × 640 target gives heightRatio ceil(1920/480) = 4 and widthRatio
	 * ceil(1440/640) = 3, so it decodes at 1/4.
	 */
	public void shrinkBitmap(String file, int width, int height)
			throws FileNotFoundException {

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight
				/ (float) height);
		int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth
				/ (float) width);

		// When both ratios are 1 or less, inSampleSize stays at its default and the file is only
		// re-encoded.
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		// overwriting
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(
				Bitmap.CompressFormat.JPEG,
				(int) (100 * ImageFileManipulation.IAMGE_COMPRESSION_RATIO),
				out);
		try {
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens NewConversation for a captured image with the file path, name and URI from the capture
	 * result.
	 */
	private void openPostConversation() {
		Intent intent = new Intent(this, NewConversation.class);
		intent.putExtra("imagePath", imageName);
		intent.putExtra("currentFileName", currentFileName);
		intent.putExtra("imageUri", image.toString());
		intent.putExtra("calledFrom", 1);
		intent.putExtra("id", channelID);
		startActivityForResult(intent, ADD_CONVERSATION_CODE);
	}

	/**
	 * Looks up every view, sets their text and listeners, and wires the scroll logic of the three
	 * channel strips and the feed list. It runs before any data arrives, so the listeners read the
	 * lists only when the user acts.
	 */
	private void initalizeViews() {

		startYakking = (TextView) findViewById(R.id.startYakking1);
		if (App.getInstance().getProfile() != null) {
			String name = null;
			if (App.getInstance().getProfile().getUserName().length() > 15) {
				name = App.getInstance().getProfile().getUserName()
						.substring(0, 15)
						+ ".....";
			}
			if (name == null) {
				name = App.getInstance().getProfile().getUserName();
			}
			if (name == null || name.length() == 0) {
				name = App.getInstance().getProfile().getNickname();
			}
			startYakking.setText(R.string.startnewconv);
		}
		startYakking.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopup();
			}
		});
		ImageView captureMedia = (ImageView) findViewById(R.id.captureMedia);
		captureMedia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					showMenuPopup();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView dbutton = (ImageView) findViewById(R.id.lt_button);
		dbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showMenu(v, "oldhome");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		userName = (TextView) findViewById(R.id.username);
		userNamenew = (TextView) findViewById(R.id.usernamenew);
		// Unlike the greeting in onResume, this one is not shortened; a missing nickname gives the
		// greeting "Guest".
		String name = App.getInstance().getProfile().getUserName();
		if (name == null || name.length() == 0) {
			name = App.getInstance().getProfile().getNickname();
		}
		if (name != null) {
			userName.setText(getString(R.string.hi) + " " + name);
			userNamenew.setText(getString(R.string.hi) + " " + name);
		} else {
			userName.setText(getString(R.string.hi) + " Guest");
			userNamenew.setText(getString(R.string.hi) + " Guest");
		}
		venue = (TextView) findViewById(R.id.userVenue);
		venuenew = (TextView) findViewById(R.id.userVenuenew);
		setVnueName();

		venueBg = (ImageView) findViewById(R.id.venueBg);
		venueBgnew = (ImageView) findViewById(R.id.venueBgnew);
		venueLogo = (ImageView) findViewById(R.id.venuelogo);
		venuelogonew = (ImageView) findViewById(R.id.venuelogonew);

		favorite = (ImageView) findViewById(R.id.favorite);
		if (MyApplication.favoriteVenues != null
				&& MyApplication.favoriteVenues.contains(App.getInstance().savedVenue)) {

			favorite.setImageResource(R.drawable.fav_colour_default);
		}
		// Acts only on ACTION_DOWN, so one press flips the favorite state once; other actions
		// return false and fall through to other handlers.
		favorite.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isFav) {
						isFav = false;
						removeFromFav();
					} else {
						isFav = true;
						addToFav();
					}
				} else {
					handled = false;
				}
				return handled;
			}
		});

		LinearLayout venueArea = (LinearLayout) findViewById(R.id.venueArea);
		venueArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast toast = Toast.makeText(getApplicationContext(),
						venue.getText().toString(), 3);
				toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 100);
				toast.show();
			}
		});
		LinearLayout venueAreanew = (LinearLayout) findViewById(R.id.venueAreanew);
		venueAreanew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast toast = Toast.makeText(getApplicationContext(),
						venuenew.getText().toString(), 3);
				toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 100);
				toast.show();
			}
		});
		userChannelLayout = (LinearLayout) findViewById(R.id.userChannel);
		usercreatedLayout = (LinearLayout) findViewById(R.id.usercreatedLayout);
		trendingChannelLayout = (LinearLayout) findViewById(R.id.trendingChannel);
		globalTrendingChannels = (LinearLayout) findViewById(R.id.globalTrendingChannel);
		// Expanded mode lets the featured grid take its full height inside the page's scroll area.
		channelgrid = (ExpandableHeightGridView) findViewById(R.id.featured_channel_grid);
		channelgrid.setExpanded(true);
		createSlideMenue();
		trendingLayout = (LinearLayout) findViewById(R.id.trendingLayout);
		trendingScroll = (ScrollViewCustom) findViewById(R.id.trendingScroll);
		// Lifting the finger starts the strip's scroller task, which calls onScrollStoped when
		// movement ends.
		trendingScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					trendingScroll.startScrollerTask();
				}
				return false;
			}

		});
		trendingScroll
				.setOnScrollStopListner(new ScrollViewCustom.onScrollStopListner() {
					@Override
					public void onScrollStoped() {
						// For each tile fully inside the visible rect, the forward arrow gets
						// fw_arrow when the tile index is within two of the list size and
						// fw_arrow2 otherwise. The back arrow gets backward_arrow for tiles 1 to 3
						// and backward_arrow2 otherwise.
						Rect scrollBounds = new Rect();
						trendingScroll.getDrawingRect(scrollBounds);

						Rect childBounds = new Rect();
						for (int i = 0; i < trendingChannelLayout
								.getChildCount(); i++) {
							trendingChannelLayout.getChildAt(i).getHitRect(
									childBounds);

							if (scrollBounds.contains(childBounds)) {
								if (i == trendingChannelList.size()
										|| i == trendingChannelList.size() - 1
										|| i == trendingChannelList.size() - 2) {
									tleftArr.setImageResource(R.drawable.fw_arrow);
								} else {
									tleftArr.setImageResource(R.drawable.fw_arrow2);
								}
								if (i == 1 || i == 2 || i == 3) {
									tRightArr
											.setImageResource(R.drawable.backward_arrow);
								} else {
									tRightArr
											.setImageResource(R.drawable.backward_arrow2);
								}
							}
						}

					}
				});
		userchannelscroll = (ScrollViewCustom) findViewById(R.id.userchannelscroll);
		userchannelscroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					userchannelscroll.startScrollerTask();
				}
				return false;
			}

		});
		userchannelscroll
				.setOnScrollStopListner(new ScrollViewCustom.onScrollStopListner() {
					@Override
					public void onScrollStoped() {
						Rect scrollBounds = new Rect();
						userchannelscroll.getDrawingRect(scrollBounds);

						Rect childBounds = new Rect();
						// Child 0 is the create-channel tile, so child i shows userChannelList
						// item i - 1.
						for (int i = 0; i < userChannelLayout.getChildCount(); i++) {
							userChannelLayout.getChildAt(i).getHitRect(
									childBounds);

							if (scrollBounds.contains(childBounds)) {
								// near the end of the list: load the next page
								if (i == userChannelList.size() - 2) {
									if (loading_text == null) {
										// Same venue-id fallback chain as callHomeTask: profile
										// venue, then savedVenue, then the id stored in onStop.
										int venueId = 0;
										if (App.getInstance().getProfile()
												.getVenue() != null) {
											venueId = App.getInstance()
													.getProfile().getVenue()
													.getVenueId();
										} else if (App.getInstance().savedVenue != null) {
											venueId = App.getInstance().savedVenue
													.getVenueId();
										} else {
											venueId = getPreferences(MODE_PRIVATE)
													.getInt("venueId", 0);
										}
										if (venueId != 0) {
											uRightArr
													.setImageResource(R.drawable.fw_arrow);
										}
										new HomeTask_pagignation()
												.execute(venueId);
									}
								}
								// fw_arrow marks the last two child indexes; backward_arrow marks
								// children 1 and 2.
								if (i == userChannelList.size()
										|| i == userChannelList.size() - 1) {
									uRightArr
											.setImageResource(R.drawable.fw_arrow);
								} else {
									uRightArr
											.setImageResource(R.drawable.fw_arrow2);
								}
								if (i == 1 || i == 2) {
									uLeftArr
											.setImageResource(R.drawable.backward_arrow);
								} else {
									uLeftArr
											.setImageResource(R.drawable.backward_arrow2);
								}
							}
						}

					}
				});
		globalTrendingLayout = (LinearLayout) findViewById(R.id.globalTrendingLayout);
		globalTrendingScroll = (ScrollViewCustom) findViewById(R.id.globalTrendingScroll);
		globalTrendingScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					globalTrendingScroll.startScrollerTask();
				}
				return false;
			}

		});
		globalTrendingScroll
				.setOnScrollStopListner(new ScrollViewCustom.onScrollStopListner() {

					@Override
					public void onScrollStoped() {
						Rect scrollBounds = new Rect();
						globalTrendingScroll.getDrawingRect(scrollBounds);

						Rect childBounds = new Rect();
						for (int i = 0; i < globalTrendingChannels
								.getChildCount(); i++) {
							globalTrendingChannels.getChildAt(i).getHitRect(
									childBounds);

							if (scrollBounds.contains(childBounds)) {

								// Same arrow rule as the nearby strip, applied to the popular
								// strip and its list.
								if (i == globalTrendingChannelList.size()
										|| i == globalTrendingChannelList
												.size() - 1
										|| i == globalTrendingChannelList
												.size() - 2) {
									gtleftArr.setImageResource(R.drawable.fw_arrow);
								} else {
									gtleftArr
											.setImageResource(R.drawable.fw_arrow2);
								}
								if (i == 1 || i == 2 || i == 3) {
									gtArrow.setImageResource(R.drawable.backward_arrow);
								} else {
									gtArrow.setImageResource(R.drawable.backward_arrow2);
								}
							}
						}

					}
				});
		fLeftArrow = (ImageView) findViewById(R.id.fLeftArr);
		fRightArrow = (ImageView) findViewById(R.id.fRightArr);
		uRightArr = (ImageView) findViewById(R.id.uRightArr);
		uLeftArr = (ImageView) findViewById(R.id.uLeftArr);
		tRightArr = (ImageView) findViewById(R.id.tRightArr);
		tleftArr = (ImageView) findViewById(R.id.tleftArr);
		gtArrow = (ImageView) findViewById(R.id.gtRightArr);
		gtleftArr = (ImageView) findViewById(R.id.gtleftArr);

		titletxt = (TextView) findViewById(R.id.titletxt);

		feedChannelTgl = (ToggleButton) findViewById(R.id.feed_channel);
		feedCHannelViewSwitcher = (ViewSwitcher) findViewById(R.id.feed_channel_sw);

		// The listener is set here, before onStart and onResume run, so their toggle() calls go
		// through it.
		feedChannelTgl
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonVieuw, boolean isChecked) {
						try {
							// Checked adds the venue to checkedVenueIds and saves it. Unchecked
							// removes the venue, saves, checks the feed help setting and switches
							// the view. Both paths save immediately, so the choice survives restarts.
							if (isChecked) {
								// Checked shows the previous child of the switcher and unchecked
								// the next, so the two states keep alternating the same pair of
								// views.
								feedCHannelViewSwitcher.showPrevious();
								checkedVenueIds.add(""
										+ App.getInstance().savedVenue
												.getVenueId());
								saveArray();
								getHelpScreenStatus();
							} else {
								checkedVenueIds.remove("" + App.getInstance().savedVenue.getVenueId());
								saveArray();
								getHelpScreenFeddStatus();
								feedCHannelViewSwitcher.showNext();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		fd_Progress = (ProgressBar) findViewById(R.id.fd_progressBar);

		feedListview = (PullToRefreshListView) findViewById(R.id.feedList);
		// Pull-to-refresh reloads the whole first page through FeedTask, which calls
		// onRefreshComplete when done.
		feedListview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new FeedTask().execute(App.getInstance().savedVenue.getVenueId());
			}
		});
		// Loads older items when the list nears its end. loading stays true until the item count
		// grows past previousTotal. With 20 items and 6 visible, the request fires once the first
		// visible index reaches 13, since 20 - 6 ≤ 13 + 1. If a fetch adds nothing, the count
		// never grows and no further request is made.
		feedListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean loading = true;
			private int previousTotal = 0;
			private int visibleThreshold = 1;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					if (loading && (totalItemCount > previousTotal)) {
						loading = false;
						previousTotal = totalItemCount;
					}
					if (!loading
							&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
						// reached the bottom: load older feeds

						if (venueFeeds != null && venueFeeds.size() > 0) {
							if (loadText != null) {
								loadText.setVisibility(View.VISIBLE);
							}
							if (olderProgress != null) {
								olderProgress.setVisibility(View.VISIBLE);
							}
							// Older items are requested relative to the timestamp of the bottom
							// item.
							refreshFeeds("old",
									venueFeeds.get(venueFeeds.size() - 1)
											.getTimestamp());
						}
						loading = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}

	/**
	 * Unless the user chose not to see it again, posts SHOW_FEED_HELP_POPUP to the update handler
	 * after 1000 ms.
	 */
	private void getHelpScreenFeddStatus() {
		if (App.getInstance().savedVenue != null) {
			boolean doNotShow = getHelpPreference_feed("help_feed", false);
			if (!doNotShow) {
				update.sendEmptyMessageDelayed(SHOW_FEED_HELP_POPUP, 1000);
			}
		}
	}

	/**
	 * Shows a bottom menu whose buttons each close it and open the channel chooser in a mode: 1
	 * camera, 2 gallery, 3 talking. Cancel only closes it.
	 */
	private void showMenuPopup() {
		try {
			LinearLayout viewGroup = (LinearLayout) findViewById(R.id.chng_bg_popup_menu);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.change_bg_menu,
					viewGroup);
			// The third argument makes the popup focusable, so it takes key and touch input while
			// shown.
			menuPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			menuPopup.setAnimationStyle(R.style.Animation_InOut);
			menuPopup.update();
			menuPopup.setOutsideTouchable(false);
			menuPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

			cancel = (Button) layout.findViewById(R.id.ch_bg_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
				}
			});
			camera = (Button) layout.findViewById(R.id.camera);
			camera.setText(R.string.takepic);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					showPopupCamera(1);
				}
			});
			gallery = (Button) layout.findViewById(R.id.gallery);
			gallery.setText(R.string.chosefrmgal);
			gallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					showPopupCamera(2);
				}
			});

			talking = (Button) layout.findViewById(R.id.talking);
			talking.setText(R.string.createtalking);
			talking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					showPopupCamera(3);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the channel chooser for a plain text post; picking a row opens NewConversation. The
	 * search icon instead opens venue switching and closes this screen.
	 */
	protected void showPopup() {
		final LinearLayout viewGroup = (LinearLayout) findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.channel_popup, viewGroup);
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setContentView(layout);
		popup.setFocusable(true);
		// A background drawable lets the focusable popup close on a touch outside it or the back
		// key.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(R.style.Animation_InOut);
		popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
		TextView serach_icon = (TextView) layout.findViewById(R.id.serach_icon);
		serach_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent(NewHomeActivity.this,
						SwitchVenueActivity.class);
				startActivity(intent);
				finish();

			}
		});
		initilizeListContnt(layout);

	}

	/**
	 * Same chooser as showPopup, but its rows lead to the camera or gallery flow picked by mode.
	 */
	protected void showPopupCamera(int mode) {
		final LinearLayout viewGroup = (LinearLayout) findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.channel_popup, viewGroup);
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());

		popup.setAnimationStyle(R.style.Animation_InOut);

		popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
		TextView serach_icon = (TextView) layout.findViewById(R.id.serach_icon);
		serach_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent(NewHomeActivity.this,
						SwitchVenueActivity.class);
				startActivity(intent);
				finish();

			}
		});
		initilizeListContntCamera(layout, mode);

	}

	/**
	 * The mode selects the action: 1 opens the camera, 2 the gallery picker, 3 the camera with
	 * talking set. The picked channel is stored before any of them starts.
	 */
	private void initilizeListContntCamera(View layout, final int mode) {
		final ListView list = (ListView) layout.findViewById(R.id.list);
		adapter = new Channel_List_Adapter(NewHomeActivity.this,
				Channel_list_Popup);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				try {
					view.findViewById(R.id.selected_imag)
							.setVisibility(View.VISIBLE);
					// The channel is stored in App and in channelID before the delayed step,
					// because the camera and gallery results read channelID later.
					App.getInstance().savedChanel = Channel_list_Popup
							.get(position);
					channelID = Channel_list_Popup.get(position).getChannelId();
					if (mode == 1) {
						Handler handler = new Handler();
						// The popup closes 100 ms after the tap, after the row's selected mark has
						// been made visible. The camera is started without a request code, while
						// the gallery returns through GALLERY_REQUEST_CODE.
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								Intent intent = new Intent(
										NewHomeActivity.this,
										CameraActivity.class);
								intent.putExtra("id", channelID);
								intent.putExtra("talking", false);
								startActivity(intent);
							}
						}, 100);

					} else if (mode == 2) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								Intent galleryIntent = new Intent(
										Intent.ACTION_GET_CONTENT);
								galleryIntent.setType("image/*");
								startActivityForResult(galleryIntent,
										GALLERY_REQUEST_CODE);

							}
						}, 100);

					} else if (mode == 3) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								Intent intent = new Intent(
										NewHomeActivity.this,
										CameraActivity.class);
								intent.putExtra("id", channelID);
								intent.putExtra("talking", true);
								startActivity(intent);
							}
						}, 100);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Rows whose view id is -1 are ignored. For other rows, after 100 ms the popup closes, any
	 * saved conversation is cleared and NewConversation opens for the picked channel.
	 */
	private void initilizeListContnt(View layout) {
		final ListView list = (ListView) layout.findViewById(R.id.list);
		adapter = new Channel_List_Adapter(NewHomeActivity.this,
				Channel_list_Popup);
		list.setAdapter(adapter);
		list.setDivider(getResources().getDrawable(R.drawable.select_channel_line));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				try {
					if (view.getId() != -1) {
						view.findViewById(R.id.selected_imag)
								.setVisibility(View.VISIBLE);

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								App.getInstance().savedConversation = null;
								App.getInstance().savedChanel = Channel_list_Popup.get(position);
										Intent intent = new Intent(NewHomeActivity.this, NewConversation.class);
										intent.putExtra("calledFrom", 1);
										intent.putExtra("id",
												Channel_list_Popup.get(position)
														.getChannelId());
										startActivityForResult(intent, ADD_CONVERSATION_CODE);
							}
						}, 100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Fetches items newer or older than timestamp on a worker thread and merges them on the UI
	 * thread. "new" prepends in fetched order and also ends the pull-to-refresh state; "old"
	 * appends.
	 */
	private void refreshFeeds(final String newOld, final long timestamp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Conversation> fetched = new ArrayList<Conversation>(
						App.getInstance().getVenueFeedConversations(
								App.getInstance().getProfile().getUserId(),
								App.getInstance().savedVenue.getVenueId(),
								newOld,
								timestamp,
								App.getInstance().savedVenue
										.getIsPasswordProtected() ? App
										.getInstance().getVenuePassword(
												""+ App.getInstance().savedVenue
														.getVenueId()) : null));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (newOld.equals("new")) {
							feedListview.onRefreshComplete();
						}

						if (fetched != null && fetched.size() > 0) {
							// Inserting at indx keeps the fetched order at the top: existing [C,
							// D] with new [A, B] becomes [A, B, C, D].
							for (int indx = 0; indx < fetched.size(); indx++) {
								if (newOld.equals("new")) {
									venueFeeds.add(indx, fetched.get(indx));
								} else {
									venueFeeds.add(fetched.get(indx));
								}
							}
							objFeedAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Same fetch and merge as refreshFeeds, without touching the pull-to-refresh state; used after
	 * posting and by the update callbacks.
	 */
	private void refreshFeed(final String newOld, final long timestamp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Conversation> fetched = new ArrayList<Conversation>(
						App.getInstance().getVenueFeedConversations(
								App.getInstance().getProfile().getUserId(),
								App.getInstance().savedVenue.getVenueId(),
								newOld,
								timestamp,
								App.getInstance().savedVenue
										.getIsPasswordProtected() ? App
										.getInstance().getVenuePassword(
												""
														+ App.getInstance().savedVenue
																.getVenueId())
										: null));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (fetched != null && fetched.size() > 0) {
							for (int indx = 0; indx < fetched.size(); indx++) {
								if (newOld.equals("new")) {
									venueFeeds.add(indx, fetched.get(indx));
								} else {
									venueFeeds.add(fetched.get(indx));
								}
							}
							objFeedAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Up to three pages use channel_pages_1 and hide channel_pages_2; more pages use
	 * channel_pages_2. Either way the chosen pager is shown and keeps touches from its parent.
	 */
	private void initializePager(int size) {
		if (size <= 3) {
			mViewPager = (ViewPager) findViewById(R.id.channel_pages_2);
			mViewPager.setVisibility(View.GONE);
			mViewPager = (ViewPager) findViewById(R.id.channel_pages_1);
			mViewPager.setVisibility(View.VISIBLE);
		} else {
			mViewPager = (ViewPager) findViewById(R.id.channel_pages_2);
		}
		mViewPager.setVisibility(View.VISIBLE);

		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent event) {
				// Stops the parent from taking over the gesture, so horizontal swipes stay with
				// the pager.
				mViewPager.getParent().requestDisallowInterceptTouchEvent(
						true);
				return false;
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int pageNumber) {
				// For any selected page above 0, or page 0 while noOfPages is positive, the left
				// arrow gets backward_arrow and the right arrow fw_arrow.
				if (pageNumber == 0 && noOfPages > 0) {
					fLeftArrow.setImageResource(R.drawable.backward_arrow);
					fRightArrow.setImageResource(R.drawable.fw_arrow);
				} else if (pageNumber > 0) {
					fLeftArrow.setImageResource(R.drawable.backward_arrow);
					if (pageNumber > noOfPages - 1) {
						fLeftArrow.setImageResource(R.drawable.backward_arrow);
						fRightArrow.setImageResource(R.drawable.fw_arrow);
					} else {
						fLeftArrow.setImageResource(R.drawable.backward_arrow);
						fRightArrow.setImageResource(R.drawable.fw_arrow);
					}
				} else if (pageNumber == noOfPages - 1) {
					fRightArrow.setImageResource(R.drawable.fw_arrow);
				} else if (pageNumber > 0) {
					fLeftArrow.setVisibility(View.VISIBLE);
					if (pageNumber > noOfPages - 1) {
						fRightArrow.setVisibility(View.VISIBLE);
					} else {
						fRightArrow.setVisibility(View.INVISIBLE);
					}
				} else if (pageNumber == noOfPages - 1) {
					fRightArrow.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int positionOffsetPixel) {

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the restore in onCreate, which reads the same "venue" key.
		super.onSaveInstanceState(outState);
		if (App.getInstance().savedVenue != null) {
			outState.putSerializable("venue", App.getInstance().savedVenue);
		}
	}

	/**
	 * The icon changes before the server call finishes, and the Popup screen opens with fav set to
	 * 0.
	 */
	private void addToFav() {
		favorite.setImageResource(R.drawable.home_fav_btn_sel);
		new Add_Tofav().execute();
		Intent popupintent = new Intent(NewHomeActivity.this, Popup.class);
		popupintent.putExtra("fav", 0);
		startActivity(popupintent);
	}

	private void removeFromFav() {
		try {
			favorite.setImageResource(R.drawable.home_fav_btn);
			new Remove_Tofav().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes selectedVenue, when set, the saved venue and the profile's venue. Then either the
	 * splash screen opens for it or App restarts, and this screen finishes in both cases.
	 */
	private void goToHome() {
		try {
			if (selectedVenue != null) {
				App.getInstance().savedVenue = selectedVenue;
			}
			if (App.getInstance().savedVenue != null) {
				App.getInstance().getProfile()
						.setVenue(App.getInstance().savedVenue);
				if (App.getInstance().savedVenue.getSplashMedia() != null) {
					Intent splash = new Intent(NewHomeActivity.this,
							SplashScreen.class);
					splash.putExtra("calledFrom", "NearBy");
					splash.putExtra("key", App.getInstance().savedVenue
							.getSplashMedia().getKeyname());
					startActivity(splash);
				} else {
					App.getInstance().restart(this);
				}
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getHelpScreenStatus() {
		if (App.getInstance().savedVenue != null) {
			getHelpPreference("help", false);
		}
	}

	/**
	 * Both savers write to this activity's own preferences file from getPreferences, under the key
	 * passed in: "help" or "help_feed".
	 */
	private void saveHelpPreference(String key, boolean value) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	private void saveHelpFeedPreference(String key, boolean value) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	private boolean getHelpPreference_feed(String key, boolean defaultValue) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		return pref.getBoolean(key, defaultValue);
	}

	private boolean getHelpPreference(String key, boolean defaultValue) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		return pref.getBoolean(key, defaultValue);
	}

	/**
	 * Full-screen help overlay. Ticking the box saves "help" as true so the overlay can be
	 * skipped; a tap on the overlay closes it.
	 */
	private void showHelpPopup() {
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View popView = inflater.inflate(R.layout.help,
					(ViewGroup) findViewById(R.id.help_parent));
			final PopupWindow popup = new PopupWindow(popView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popup.setOutsideTouchable(false);
			popup.showAtLocation((View) findViewById(R.id.home_parent), Gravity.CENTER,
					0, 0);
			LinearLayout help = (LinearLayout) popView
					.findViewById(R.id.help_parent);
			CheckBox donotShow = (CheckBox) popView.findViewById(R.id.donot);
			donotShow
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							saveHelpPreference("help", isChecked);
						}
					});
			help.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Feed version of the help overlay; its box writes "help_feed", which getHelpScreenFeddStatus
	 * reads.
	 */
	private void showHelp_Fedd_Popup() {
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View popView = inflater.inflate(R.layout.feed_help,
					(ViewGroup) findViewById(R.id.help_parent));
			final PopupWindow popup = new PopupWindow(popView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popup.setOutsideTouchable(false);
			popup.showAtLocation((View) findViewById(R.id.home_parent), Gravity.CENTER,
					0, 0);
			LinearLayout help = (LinearLayout) popView
					.findViewById(R.id.help_parent);

			CheckBox donotShow = (CheckBox) popView.findViewById(R.id.donot);
			donotShow
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							saveHelpFeedPreference("help_feed", isChecked);
						}
					});
			help.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the profile's venue name over savedVenue. Names longer than 18 characters are cut to
	 * 18 plus "...", so a 20-letter name shows as its first 18 letters followed by "...".
	 */
	private void setVnueName() {
		try {
			if (App.getInstance().getProfile().getVenue() != null) {
				locName = App.getInstance().getProfile().getVenue().getName();
			} else if (App.getInstance().savedVenue != null) {
				locName = App.getInstance().savedVenue.getName();
			}

			if (locName.length() > 18) {
				locName = locName.substring(0, 18);
				locName += "...";
			}
			venue.setText(getString(R.string.urat) + " " + locName);
			venuenew.setText(getString(R.string.urat) + " " + locName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the user strip from scratch: the create tile first, then one tile per channel.
	 * Tiles get lock, donate and read-only marks from the channel flags, and web channels hide
	 * their message count.
	 */
	private void addUserChannels() {
		try {
			View view = null;
			if (userChannelLayout != null) {
				userChannelLayout.removeAllViews();
			}
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 3, 0, 3);
			// The create tile opens CreateOrEditChannel for signed-in users; auto (guest) profiles
			// get a sign-in prompt instead.
			View ownChannel = inflater.inflate(R.layout.create_channel, null);
			LinearLayout ownChannelLayout = (LinearLayout) ownChannel
					.findViewById(R.id.channelCreation);
			ownChannelLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!App.getInstance().getProfile().isAuto()) {
						Intent intent = new Intent(NewHomeActivity.this,
								CreateOrEditChannel.class);
						intent.putExtra("Operation", createChannel);
						intent.putExtra("venueName", locName);
						startActivity(intent);
					} else {
						showAlertForCreateChannel();
					}
				}
			});
			// The create tile is tagged with a Channel at position -1, so strip code that reads
			// tags finds a Channel on every child.
			Channel c = new Channel();
			c.setPosition(-1);
			ownChannel.setTag(c);
			userChannelLayout.addView(ownChannel, layoutParams);
			if (userChannelList != null && userChannelList.size() > 0) {
				final int length = userChannelList.size();
				for (int indx = 0; indx < length; indx++) {
					view = inflater.inflate(R.layout.user_channel_icon, null);
					TextView channelName = (TextView) view
							.findViewById(R.id.channelName);
					channelName.setText(userChannelList.get(indx).getName());
					LinearLayout layout = (LinearLayout) view
							.findViewById(R.id.channelLayoutBg);
					layout.setOnClickListener(this);
					if (userChannelList.get(indx).getChannelBgHome() != null) {
						ImageView channelBg = (ImageView) view
								.findViewById(R.id.channelImage);
						objChannelImageLoader.DisplayImage(userChannelList
								.get(indx).getChannelBgHome().getKeyname(),
								channelBg);
					} else {
						Bitmap defaultBg = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.default_create_channel);
						ImageView channelBg = (ImageView) view
								.findViewById(R.id.channelImage);
						channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBg, 10));
					}
					TextView msgCount = (TextView) view
							.findViewById(R.id.msgCount);
					msgCount.setText(""
							+ userChannelList.get(indx).getNumMessages());
					// A channel with a real URL that isn't a social stream opens as a web page, so
					// its message count is hidden. The literal string "null" counts as no URL.
					if (!userChannelList.get(indx).getUrl().equals("null")
							&& userChannelList.get(indx).getUrl().length() > 0
							&& !userChannelList.get(indx).getSocialStream()) {
						msgCount.setVisibility(View.GONE);
					}
					if (userChannelList.get(indx).isPasswordProtected()
							|| userChannelList.get(indx).isPrivateChannel()) {
						ImageView lock = (ImageView) view
								.findViewById(R.id.lock_channel);
						lock.setVisibility(View.VISIBLE);
					}
					if (userChannelList.get(indx).ismDonnateChannel()) {
						ImageView donate = (ImageView) view
								.findViewById(R.id.donate_channel);
						donate.setVisibility(View.VISIBLE);
						msgCount.setVisibility(View.GONE);
					}
					if (userChannelList.get(indx).isReadOnly()) {
						ImageView read = (ImageView) view
								.findViewById(R.id.read_channel);
						read.setVisibility(View.VISIBLE);
					}
					LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams1.setMargins(3, 2, 0, 3);
					// Each channel records its strip index, and its tile gets id -1; onClick uses
					// that id to copy the current venue name onto the channel.
					userChannelList.get(indx).setPosition(indx);
					view.setTag(userChannelList.get(indx));
					view.setId(-1);
					userChannelLayout.addView(view, layoutParams1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints a rounded rect of the given radius in an opaque colour, then draws the bitmap with
	 * SRC_IN so only pixels inside the rounded shape are kept. For a 100 × 80 bitmap and 10 px,
	 * the rect spans 100 × 90.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()
				+ pixels);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Asks a guest to sign in before creating a channel; Sign in starts login under LOGIN_CODE and
	 * Cancel closes the dialog.
	 */
	private void showAlertForCreateChannel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert");
		builder.setMessage(getString(R.string.logintocreatechnl))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.signin),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivityForResult(new Intent(
										NewHomeActivity.this,
										LoginActivity.class), LOGIN_CODE);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Draws one tile per nearby channel, skipping those flagged as global trending. Each tile
	 * shows its name, background, venue name and, unless it is a web channel, its message count.
	 */
	private void addNearByTrendingChannels() {
		try {
			int length = trendingChannelList.size();
			View view = null;
			if (trendingChannelLayout != null) {
				trendingChannelLayout.removeAllViews();
			}
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tempChannelList = new ArrayList<Channel>();
			for (int indx = 0; indx < length; indx++) {
				if (!trendingChannelList.get(indx).isGlobalTrnding()) {
					view = inflater.inflate(R.layout.trending_channel_icon,
							null);
					TextView channelName = (TextView) view
							.findViewById(R.id.channelName);
					channelName.setText(trendingChannelList.get(indx).getName());
					LinearLayout layout = (LinearLayout) view
							.findViewById(R.id.channelLayoutBg);
					layout.setOnClickListener(this);
					if (trendingChannelList.get(indx).getChannelBgHome() != null) {
						ImageView channelBg = (ImageView) view
								.findViewById(R.id.channelImage);
						objChannelImageLoader
								.DisplayImage(trendingChannelList
										.get(indx).getChannelBgHome()
										.getKeyname(), channelBg);
						channelBg.setScaleType(ImageView.ScaleType.FIT_XY);
					} else {
						Bitmap defaultBg = BitmapFactory.decodeResource(getResources(),
								R.drawable.default_create_channel);
						ImageView channelBg = (ImageView) view
								.findViewById(R.id.channelImage);
						channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBg, 10));
					}
					TextView msgCount = (TextView) view
							.findViewById(R.id.msgCount);
					msgCount.setText(""
							+ trendingChannelList.get(indx).getNumMessages());
					if (!trendingChannelList.get(indx).getUrl().equals("null")
							&& trendingChannelList.get(indx).getUrl().length() > 0
							&& !trendingChannelList.get(indx).getSocialStream()) {
						msgCount.setVisibility(View.GONE);
					}
					TextView channelV = (TextView) view
							.findViewById(R.id.channelVenue);
					channelV.setText(""
							+ trendingChannelList.get(indx).getVenueName());
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(3, 3, 0, 3);
					view.setTag(trendingChannelList.get(indx));
					trendingChannelLayout.addView(view, layoutParams);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the popular strip after first moving each entry of tempChannelList to the front of
	 * globalTrendingChannelList.
	 */
	private void addGlobalTrendingChannels() {
		try {
			// length is read before the merge, so only that many entries from the front of the
			// reordered list are drawn.
			int length = globalTrendingChannelList.size();
			View view = null;
			if (globalTrendingChannels != null) {
				globalTrendingChannels.removeAllViews();
			}
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A channel already in the list is removed before being put at index 0, so it appears
			// once: temp [X] and global [A, X, B] give [X, A, B].
			if (tempChannelList != null && tempChannelList.size() > 0) {
				for (int indx = 0; indx < tempChannelList.size(); indx++) {
					if (globalTrendingChannelList.contains(tempChannelList
							.get(indx))) {
						globalTrendingChannelList.remove(tempChannelList
								.get(indx));
					}
					globalTrendingChannelList.add(0, tempChannelList.get(indx));
				}
			}
			for (int indx = 0; indx < length; indx++) {

				view = inflater.inflate(R.layout.trending_channel_icon, null);
				TextView channelName = (TextView) view
						.findViewById(R.id.channelName);
				channelName.setText(globalTrendingChannelList.get(indx)
						.getName());
				LinearLayout layout = (LinearLayout) view
						.findViewById(R.id.channelLayoutBg);
				layout.setOnClickListener(this);
				if (globalTrendingChannelList.get(indx).getChannelBgHome() != null) {
					ImageView channelBg = (ImageView) view
							.findViewById(R.id.channelImage);
					objChannelImageLoader.DisplayImage(
							globalTrendingChannelList.get(indx)
									.getChannelBgHome().getKeyname(),
							channelBg);
					channelBg.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					Bitmap defaultBg = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_create_channel);
					ImageView channelBg = (ImageView) view
							.findViewById(R.id.channelImage);
					channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBg, 10));
				}
				TextView msgCount = (TextView) view
						.findViewById(R.id.msgCount);
				msgCount.setText(""
						+ globalTrendingChannelList.get(indx)
								.getNumMessages());
				if (!globalTrendingChannelList.get(indx).getUrl()
						.equals("null")
						&& globalTrendingChannelList.get(indx).getUrl()
								.length() > 0
						&& !globalTrendingChannelList.get(indx)
								.getSocialStream()) {
					msgCount.setVisibility(View.GONE);
				}
				TextView channelV = (TextView) view
						.findViewById(R.id.channelVenue);
				channelV.setText(""
						+ globalTrendingChannelList.get(indx)
								.getVenueName());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(3, 3, 0, 3);
				view.setTag(globalTrendingChannelList.get(indx));
				globalTrendingChannels.addView(view, layoutParams);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking dialog for the first home load. It can't be cancelled, and a first press of the
	 * search key is consumed.
	 */
	private void showAlertProgress() {
		dialog = ProgressDialog.show(this, "Please wait", "Getting data");
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& event.getRepeatCount() == 0) {

					return true; // Do nothing
				} else {
					return false; // Propagate
				}
			}
		});
	}

	/**
	 * Marks the saved venue as a favorite and, on success, reloads MyApplication.favoriteVenues.
	 * Exceptions are swallowed and the result string isn't used.
	 */
	private class Add_Tofav extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String status = "Interrupted";
			try {
				boolean flag = App.getInstance().makeFavorite(true);
				if (flag) {
					MyApplication.favoriteVenues = App.getInstance()
							.getFavorites();
				}
				status = "Executed";
			} catch (Exception e) {
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Same as Add_Tofav for removal, passing the saved venue's id explicitly.
	 */
	private class Remove_Tofav extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String status = "Interrupted";
			try {
				boolean flag = App.getInstance().makeFavorite(false,
						App.getInstance().savedVenue.getVenueId());
				if (flag) {
					MyApplication.favoriteVenues = App.getInstance()
							.getFavorites();
				}
				status = "Executed";
			} catch (Exception e) {
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Checks isShowing and nulls the field, so the calls from stage 1 and from onPostExecute
	 * dismiss the dialog only once.
	 */
	private void closeAlertProgress() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the venue id through the profile venue, then savedVenue, then the id saved in onStop.
	 * It starts the feed and channel loads only for a non-zero id.
	 */
	private void callHomeTask() {
		try {
			int venueId = 0;
			if (App.getInstance().getProfile().getVenue() != null) {
				venueId = App.getInstance().getProfile().getVenue().getVenueId();
			} else if (App.getInstance().savedVenue != null) {
				venueId = App.getInstance().savedVenue.getVenueId();
			} else {
				venueId = getPreferences(MODE_PRIVATE).getInt("venueId", 0);
			}

			if (venueId != 0) {
				new FeedTask().execute(venueId);
				new HomeTask().execute(venueId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reload variant for onRestart: it uses HomeTask_reset, which keeps old data when a fetch
	 * comes back empty.
	 */
	private void callHomeTask_Rset() {
		try {
			int venueId = 0;
			if (App.getInstance().getProfile().getVenue() != null) {
				venueId = App.getInstance().getProfile().getVenue().getVenueId();
			} else if (App.getInstance().savedVenue != null) {
				venueId = App.getInstance().savedVenue.getVenueId();
			} else {
				venueId = getPreferences(MODE_PRIVATE).getInt("venueId", 0);
			}

			if (venueId != 0) {
				new HomeTask_reset().execute(venueId);
				new FeedTask().execute(venueId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Asynchronous call for get details From WebService **/
	@SuppressLint("UseSparseArrays")
	private class HomeTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * execute() runs this on the calling UI thread before returning, so the dialog is up
		 * before onCreate continues.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isFirstTime) {
				showAlertProgress();
			}
		}

		@Override
		protected Integer doInBackground(Integer... ids) {
			try {
				if (null != featuredChannelList) {
					featuredChannelList.clear();
				}
				if (null != userChannelList) {
					userChannelList.clear();
				}
				// Groups featured channels into pages of six: 14 channels give pages 0 and 1 with
				// six each and page 2 with two, so the map has three entries.
				featuredChannelList = new ArrayList<Channel>(App.getInstance()
						.getChannels(ids[0], FEATURED_CHANNEL));
				List<Channel> tempList = new ArrayList<Channel>();
				featuredChannelMap = new HashMap<Integer, List<Channel>>();
				if (featuredChannelList != null && featuredChannelList.size() > 0) {
					final int length = featuredChannelList.size();
					int count = 0, pageCount = 0;
					for (int indx = 0; indx < length; indx++) {
						Channel objChannel = featuredChannelList.get(indx);
						objChannel.setFeaturedChannel(true);
						tempList.add(objChannel);
						if (++count == 6) {
							count = 0;
							featuredChannelMap.put(pageCount, new ArrayList<Channel>(tempList));
							tempList.clear();
							pageCount++;
						}
					}
					if (tempList.size() > 0) {
						featuredChannelMap.put(pageCount, new ArrayList<Channel>(tempList));
					}
				}
				if (featuredChannelMap != null && featuredChannelMap.size() > 0) {
					// Stage 1 is published only when there is at least one featured page. The
					// progress dialog is closed in that stage, or else when the load ends.
					publishProgress(1);
				}
				userChannelList = new ArrayList<Channel>(App.getInstance().getChannels(ids[0], USER_CHANNEL));
				if (null != userChannelList) {
					userChannelList.size();
				}
				publishProgress(2);
				tempList.clear();
				// Clears the copy of the list last opened, because the lists it was built from are
				// being replaced.
				if (null != channels) {
					channels.clear();
					channels = null;
				}
				if (null != trendingChannelList) {
					trendingChannelList.clear();
				}
				if (null != globalTrendingChannelList) {
					globalTrendingChannelList.clear();
				}
				// Nearby channels have their own try, so a failure there still lets stage 3 and
				// the popular fetch run. A failure in the popular fetch goes to the outer catch
				// and skips stage 4.
				try {
					trendingChannelList = new ArrayList<Channel>(App
							.getInstance().getNearbyTrendingChannels(
									App.getInstance().savedVenue.getLatitude(),
									App.getInstance().savedVenue
											.getLongitude(), ids[0],
									NEARBY_CHANNEL));
				} catch (Exception e) {
					e.printStackTrace();
				}
				publishProgress(3);
				globalTrendingChannelList = new ArrayList<Channel>(App
						.getInstance().getNearbyTrendingChannels(
								App.getInstance().savedVenue.getLatitude(), App
										.getInstance().savedVenue
										.getLongitude(), ids[0], POPULAR_CHANNEL));
				publishProgress(4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each stage also refreshes the badge when COUNT_BAGES has a count not starting with
			// "0".
			if (COUNT_BAGES != null
					&& !COUNT_BAGES.startsWith("0")) {
				bages.setVisibility(View.VISIBLE);
				bages.setText(COUNT_BAGES);
			}
			// Stage 1 shows featured channels in the expanded grid and hides the pager and its
			// arrows. The dialog closes here, so the rest of the screen fills in without blocking.
			if (values[0] == 1) {
				if (featuredChannelMap != null && featuredChannelMap.size() > 0) {
					selectedVenue = App.getInstance().savedVenue;
					if (selectedVenue != null) {
						fRightArrow.setVisibility(View.GONE);
						fLeftArrow.setVisibility(View.GONE);
						mViewPager = (ViewPager) findViewById(R.id.channel_pages_2);
						mViewPager.setVisibility(View.GONE);
						ChannelgridAdapter = new ChannelGridAdapter(
								getApplicationContext(),R.layout.grid_item, featuredChannelList);
						if (null != featuredChannelList) {
							channelgrid.setAdapter(ChannelgridAdapter);
							channelgrid.setOnItemClickListener(NewHomeActivity.this);
						}
					}
				}
				closeAlertProgress();
			} else if (values[0] == 2) {
				selectedVenue = App.getInstance().savedVenue;
				if (selectedVenue != null && selectedVenue.isHideUserChannels()) {
					userChannelLayout.setVisibility(View.GONE);
					usercreatedLayout.setVisibility(View.GONE);
					userchannelscroll.setVisibility(View.GONE);
				} else {
					userChannelLayout.setVisibility(View.VISIBLE);
					usercreatedLayout.setVisibility(View.VISIBLE);
					userchannelscroll.setVisibility(View.VISIBLE);
					addUserChannels();
					if (userChannelList != null && userChannelList.size() > 2) {
						uRightArr.setVisibility(View.VISIBLE);
					}
				}
				filter_List(userChannelList);
			} else if (values[0] == 3) {
				if (null != trendingChannelList && trendingChannelList.size() > 0) {
					selectedVenue = App.getInstance().savedVenue;
					if (selectedVenue.getIsHideNearBy()) {
						trendingLayout.setVisibility(View.GONE);
						trendingScroll.setVisibility(View.GONE);
					} else {
						trendingLayout.setVisibility(View.VISIBLE);
						trendingScroll.setVisibility(View.VISIBLE);
						addNearByTrendingChannels();
						if (trendingChannelList.size() > 3) {
							tRightArr.setVisibility(View.VISIBLE);
						}
					}
				} else {
					trendingLayout.setVisibility(View.GONE);
					trendingScroll.setVisibility(View.GONE);
				}
			} else if (values[0] == 4) {
				if (null != globalTrendingChannelList
						&& globalTrendingChannelList.size() > 0) {
					selectedVenue = App.getInstance().savedVenue;
					if (selectedVenue.isHideGlobalChannels()) {
						globalTrendingLayout.setVisibility(View.GONE);
						globalTrendingScroll.setVisibility(View.GONE);
					} else {
						globalTrendingLayout.setVisibility(View.VISIBLE);
						globalTrendingScroll.setVisibility(View.VISIBLE);
						addGlobalTrendingChannels();
						if (globalTrendingChannelList.size() > 3) {
							gtArrow.setVisibility(View.VISIBLE);
						}
					}
				} else {
					globalTrendingLayout.setVisibility(View.GONE);
					globalTrendingScroll.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeAlertProgress();
			if (getCountUpdates() != null
					&& !getCountUpdates().startsWith("0")) {
				bages.setVisibility(View.VISIBLE);
				bages.setText(COUNT_BAGES);
			} else {
				bages.setVisibility(View.GONE);
			}
			selectedVenue = App.getInstance().savedVenue;
			if (isFirstTime) {
				getHelpScreenStatus();
				isFirstTime = false;
			}
		}
	}

	/** Asynchronous call for get details From WebService **/
	private class HomeTask_reset extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... ids) {
			try {
				List<Channel> fetchedFeatured = new ArrayList<Channel>(App
						.getInstance().getChannels(ids[0], FEATURED_CHANNEL));
				if (fetchedFeatured != null
						&& fetchedFeatured.size() != 0) {
					featuredChannelList.clear();
					featuredChannelList.addAll(fetchedFeatured);
				}
				List<Channel> tempList = new ArrayList<Channel>();
				featuredChannelMap = new HashMap<Integer, List<Channel>>();
				if (featuredChannelList != null
						&& featuredChannelList.size() > 0) {

					final int length = featuredChannelList.size();
					int count = 0, pageCount = 0;
					for (int indx = 0; indx < length; indx++) {
						Channel objChannel = featuredChannelList.get(indx);
						objChannel.setFeaturedChannel(true);
						tempList.add(objChannel);
						if (++count == 6) {
							count = 0;
							featuredChannelMap.put(pageCount,
									new ArrayList<Channel>(tempList));
							tempList.clear();
							pageCount++;
						}
					}
					if (tempList.size() > 0) {
						featuredChannelMap.put(pageCount, new ArrayList<Channel>(
										tempList));
					}
				}
				if (featuredChannelMap != null && featuredChannelMap.size() > 0) {
					publishProgress(1);
				}
				List<Channel> fetchedUser = new ArrayList<Channel>(App
						.getInstance().getChannels(ids[0], USER_CHANNEL));
				if (fetchedUser != null && fetchedUser.size() > 0) {
					userChannelList.clear();
					userChannelList.addAll(fetchedUser);
				}
				publishProgress(2);

				/** Refreshing data if already added **/
				tempList.clear();
				if (null != channels) {
					channels.clear();
					channels = null;
				}
				List<Channel> fetchedNearby = new ArrayList<Channel>(App
						.getInstance().getNearbyTrendingChannels(
								App.getInstance().savedVenue.getLatitude(),
								App.getInstance().savedVenue.getLongitude(),
								ids[0], NEARBY_CHANNEL));
				if (fetchedNearby != null
						&& fetchedNearby.size() != 0) {
					trendingChannelList.clear();
					trendingChannelList.addAll(fetchedNearby);
				}

				publishProgress(3);
				List<Channel> fetchedPopular = new ArrayList<Channel>(
						App.getInstance().getNearbyTrendingChannels(
								App.getInstance().savedVenue.getLatitude(),
								App.getInstance().savedVenue.getLongitude(),
								ids[0], POPULAR_CHANNEL));

				if (fetchedPopular != null
						&& fetchedPopular.size() != 0) {
					globalTrendingChannelList.clear();
					globalTrendingChannelList.addAll(fetchedPopular);
				}

				publishProgress(4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Unlike HomeTask, these stages don't update the badge or rebuild the popup channel
			// list.
			super.onProgressUpdate(values);

			if (values[0] == 1) {
				selectedVenue = App.getInstance().savedVenue;
				if (selectedVenue != null) {
					fRightArrow.setVisibility(View.GONE);
					fLeftArrow.setVisibility(View.GONE);
					mViewPager = (ViewPager) findViewById(R.id.channel_pages_2);
					mViewPager.setVisibility(View.GONE);
					ChannelgridAdapter = new ChannelGridAdapter(
							getApplicationContext(), R.layout.grid_item,
							featuredChannelList);
					if (null != featuredChannelList) {
						channelgrid.setAdapter(ChannelgridAdapter);
						channelgrid
								.setOnItemClickListener(NewHomeActivity.this);
					}
				}

				closeAlertProgress();
			} else if (values[0] == 2) {
				selectedVenue = App.getInstance().savedVenue;
				if (selectedVenue.isHideUserChannels()) {
					userChannelLayout.setVisibility(View.GONE);
					usercreatedLayout.setVisibility(View.GONE);
					userchannelscroll.setVisibility(View.GONE);
				} else {
					userChannelLayout.setVisibility(View.VISIBLE);
					usercreatedLayout.setVisibility(View.VISIBLE);
					userchannelscroll.setVisibility(View.VISIBLE);
					addUserChannels();
					if (null != userChannelList && userChannelList.size() > 2) {
						uRightArr.setVisibility(View.VISIBLE);
					}
				}
			} else if (values[0] == 3) {
				if (null != trendingChannelList
						&& trendingChannelList.size() > 0) {
					selectedVenue = App.getInstance().savedVenue;
					if (selectedVenue.getIsHideNearBy()) {
						trendingLayout.setVisibility(View.GONE);
						trendingScroll.setVisibility(View.GONE);
					} else {
						trendingLayout.setVisibility(View.VISIBLE);
						trendingScroll.setVisibility(View.VISIBLE);
						addNearByTrendingChannels();
						if (trendingChannelList.size() > 3) {
							tRightArr.setVisibility(View.VISIBLE);
						}
					}
				} else {
					trendingLayout.setVisibility(View.GONE);
					trendingScroll.setVisibility(View.GONE);
				}
			} else if (values[0] == 4) {
				if (null != globalTrendingChannelList
						&& globalTrendingChannelList.size() > 0) {
					selectedVenue = App.getInstance().savedVenue;
					if (selectedVenue.isHideGlobalChannels()) {
						globalTrendingLayout.setVisibility(View.GONE);
						globalTrendingScroll.setVisibility(View.GONE);
					} else {
						globalTrendingLayout.setVisibility(View.VISIBLE);
						globalTrendingScroll.setVisibility(View.VISIBLE);

						addGlobalTrendingChannels();
						if (globalTrendingChannelList.size() > 3) {
							gtArrow.setVisibility(View.VISIBLE);
						}
					}
				} else {
					globalTrendingLayout.setVisibility(View.GONE);
					globalTrendingScroll.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			selectedVenue = App.getInstance().savedVenue;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == -1) {
			Channel c = (Channel) v.getTag();
			if (App.getInstance().getProfile().getVenue() != null) {
				c.setVenueName(App.getInstance().getProfile().getVenue()
						.getName());
			} else if (App.getInstance().savedVenue != null) {
				c.setVenueName(App.getInstance().savedVenue.getName());
			}
			handleChannelClick(c);
		} else {
			handleChannelClick((Channel) v.getTag());
		}
	}

	/** Handle click on Channel **/
	private void handleChannelClick(Channel c) {
		// Web channels open in WebViewActivity with the user and channel ids as the only query.
		// Other channels go through the channel password check, then the venue password check,
		// then open ReadConversationsActivity. The creator skips both checks.
		try {
			selectedChannel = c;
			String url = selectedChannel.getUrl();
			int cid = selectedChannel.getChannelId();
			String url_value = "";
			boolean donate = selectedChannel.ismDonnateChannel();
			boolean social = selectedChannel.getSocialStream();
			// Any query already present is replaced: base?a=1 becomes base?userId=5&channelId=12
			// for user 5 and channel 12, and a URL without ? gets the same suffix.
			if (!url.equals("null") && url.length() > 0 && !social) {
				if (url.contains("?")) {
					url_value = url.substring(0, url.indexOf("?")) + "?userId="
							+ App.getInstance().getProfile().getUserId()
							+ "&channelId=" + selectedChannel.getChannelId();
				} else {
					url_value = url + "?userId="
							+ App.getInstance().getProfile().getUserId()
							+ "&channelId=" + selectedChannel.getChannelId();
				}
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("keyname", url_value);
				intent.putExtra("donate", donate);
				intent.putExtra("cid", cid);
				startActivity(intent);
			} else {
				boolean isChannelProtected = selectedChannel
						.isPasswordProtected();
				// The venue check applies only when the channel's venue is protected and no
				// password for that venue is stored yet.
				boolean isChannelVenueProtected = selectedChannel
						.isChannelVenuePasswordProtected()
						&& (App.getInstance().getVenuePassword(
								"" + selectedChannel.getChannelVenueId()) == null);
				if (isChannelProtected
						&& selectedChannel.getCreatedUserId() != App
								.getInstance().getProfile().getUserId()) {
					Intent intent = new Intent(NewHomeActivity.this,
							ProtectedChannelVerification.class);
					intent.putExtra("channelId",
							"" + selectedChannel.getChannelId());
					intent.putExtra("channelName", selectedChannel.getName());
					intent.putExtra("channelcreator",
							selectedChannel.getCreateNickname());
					intent.putExtra("creatoruid",
							selectedChannel.getCreatedUserId());
					intent.putExtra("customMessage",
							selectedChannel.getPrivateMessage());
					startActivityForResult(intent, CHANNEL_PASSWORD_REQUEST_CODE);
				} else if (isChannelVenueProtected
						&& selectedChannel.getCreatedUserId() != App
								.getInstance().getProfile().getUserId()) {
					Intent intent = new Intent(NewHomeActivity.this,
							ProtectedVenueVerification.class);
					intent.putExtra("venueId",
							"" + selectedChannel.getChannelVenueId());
					intent.putExtra("venueName",
							selectedChannel.getVenueName());
					intent.putExtra("creatorName", selectedChannel
							.getCreatorUserVenueName());
					intent.putExtra("creatorId", selectedChannel
							.getCreatedUserIdVenue());
					startActivityForResult(intent, PASSWORD_REQUEST_CODE);
				} else {
					// The conversation screen gets the whole list the channel came from, so it can
					// move between its siblings.
					App.getInstance().savedChanel = selectedChannel;
					initChannelList();
					if (channels != null) {
						Intent intent = new Intent(this,
								ReadConversationsActivity.class);
						intent.putExtra("channelId",App.getInstance().savedChanel.getChannelId());
						intent.putExtra("venue", App.getInstance().savedChanel.getVenueName());
						intent.putExtra("home", true);

						intent.putExtra("Channels", channels);
						startActivityForResult(intent, READ_CONVERSATION_REQUEST_CODE);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Picks the source list by the saved channel's type and copies it, so later reloads don't
	 * change what was passed on. An unknown type leaves channels unchanged.
	 */
	private void initChannelList() {
		try {
			if (App.getInstance().savedChanel.getChannelType().equals(FEATURED_CHANNEL)) {
				channels = new ArrayList<Channel>(featuredChannelList);
			} else if (App.getInstance().savedChanel.getChannelType().equals(USER_CHANNEL)) {
				channels = new ArrayList<Channel>(userChannelList);
			} else if (App.getInstance().savedChanel.getChannelType().equals(NEARBY_CHANNEL)) {
				channels = new ArrayList<Channel>(trendingChannelList);
			} else if (App.getInstance().savedChanel.getChannelType().equals(POPULAR_CHANNEL)) {
				channels = new ArrayList<Channel>(globalTrendingChannelList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Asynchronous call for get details From WebService **/
	private class HomeTask_pagignation extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Next page fetched in the background; onProgressUpdate appends it on the UI thread.
		 */
		List<Channel> nextPage;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			add_Userchannel_ProgressView();
		}

		@Override
		protected Integer doInBackground(Integer... ids) {
			try {
				// A new page is requested only when the list size is a multiple of 20: 40 items
				// ask for page "2", while 45 means the last page was short and nothing is fetched.
				// Either way stage 2 is published, so the loading tile is removed.
				if (userChannelList.size() % 20 == 0) {
					start = userChannelList.size() / 20;
					nextPage = new ArrayList<Channel>(App.getInstance().getChannels_more(ids[0],USER_CHANNEL, ""+ start));
					if (null != nextPage) {
						nextPage.size();
					}
					publishProgress(2);
				} else {
					publishProgress(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Removes the loading tile before rebuilding, then redraws the whole strip with the
			// new page appended.
			if (values[0] == 2) {
				Remove_Userchannel_ProgressView();
				if (nextPage != null && nextPage.size() > 0) {
					userChannelList.addAll(nextPage);
					addUserChannels();
					if (userChannelList != null && userChannelList.size() > 2) {
						uRightArr.setVisibility(View.VISIBLE);
					}

				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			selectedVenue = App.getInstance().savedVenue;

		}
	}

	/** Asynchronous call for get details From WebService **/
	private class FeedTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Venue password, or the profile's auth token when none is stored; it is sent only for
		 * password-protected venues.
		 */
		String authtoken;
		ArrayList<Conversation> feeds;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... ids) {
			try {
				if (App.getInstance().savedVenue != null) {
					authtoken = App
							.getInstance()
							.getVenuePassword(""+ App.getInstance().savedVenue.getVenueId());
					if (authtoken == null) {
						authtoken = App.getInstance().getProfile()
								.getAuthenToken();
					}
					// An empty direction and timestamp 0 ask for the first page. The list the
					// adapter reads is replaced only on the UI thread, with the new adapter.
					feeds = new ArrayList<Conversation>(App.getInstance()
							.getVenueFeedConversations(
									App.getInstance().getProfile().getUserId(),
									App.getInstance().savedVenue.getVenueId(),
									"", 0, App.getInstance().savedVenue
											.getIsPasswordProtected() ? authtoken
											: null));
					publishProgress(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (COUNT_BAGES != null
					&& !COUNT_BAGES.startsWith("0")) {
				bages.setVisibility(View.VISIBLE);
				bages.setText(COUNT_BAGES);

			}
			// Replaces both the list and its adapter, hides the spinner, and adds the show-more
			// footer once when the first page holds exactly 20 items.
			if (values[0] == 5) {
				venueFeeds = feeds;
				objFeedAdapter = new FeedAdapter(getApplicationContext(),
						R.layout.feed_row, venueFeeds);
				feedListview.setAdapter(objFeedAdapter);
				fd_Progress.setVisibility(View.GONE);
				feedListview.setVisibility(View.VISIBLE);
				if (venueFeeds != null && venueFeeds.size() > 0
						&& venueFeeds.size() == 20 && footerView == null) {
					addShowMoreOption();
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			feedListview.onRefreshComplete();
		}
	}

	/**
	 * Caches one feed row's child views so recycled rows skip the findViewById lookups.
	 */
	static class FeedViewHolder {
		TextView linkTextView;
		TextView venue;
		TextView channel;
		ImageView picture;
		RelativeLayout newsBox;
		ProgressWheel pw;
		ImageView newsImage;
		TextView newsTitle;
		TextView newsURL;
		TextView comment;
		LinearLayout parent_row;
		ImageView userImage;
		ImageView commentImg;
		TextView fd_timestamp;
		ImageView likeImg;
		TextView likes;
		LinearLayout mid_row;
	}

	/**
	 * Renders venueFeeds rows: author image, linked or plain text, an image with optional audio
	 * wheel or a news box, comment and like counts, and a relative time. Its click handler routes
	 * each child view by id.
	 */
	private class FeedAdapter extends ArrayAdapter<Conversation> implements
			TextLinkClickListener, View.OnClickListener {
		public UpdatedProfileImageLoader objProfileImageLoader = null;
		private FullImageLoader mFullImageLoader = null;
		private NewsFeedImageLoader objNewsFeedImageLoader = null;
		/**
		 * paused and audiourl record whether the shared player is paused and which audio key it
		 * last played; handleProgresWheelClick uses both.
		 */
		boolean paused;
		String audiourl;

		public FeedAdapter(Context context, int textViewResourceId,
				List<Conversation> objects) {
			super(context, textViewResourceId, objects);
			try {
				objProfileImageLoader = new UpdatedProfileImageLoader(context,
						true, true);
				mFullImageLoader = new FullImageLoader(context, true, 1);
				objNewsFeedImageLoader = new NewsFeedImageLoader(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			FeedViewHolder viewHolder = null;
			try {
				if (rowView == null) {
					rowView = getLayoutInflater().inflate(R.layout.feed_row, null);
					viewHolder = new FeedViewHolder();
					viewHolder.userImage = (ImageView) rowView.findViewById(R.id.fd_user_image);
					viewHolder.linkTextView = (TextView) rowView .findViewById(R.id.text_name);
					viewHolder.venue = (TextView) rowView.findViewById(R.id.fd_venue);
					viewHolder.channel = (TextView) rowView .findViewById(R.id.fd_channel);
					viewHolder.picture = (ImageView) rowView .findViewById(R.id.fd_posted_image);
					viewHolder.newsBox = (RelativeLayout) rowView .findViewById(R.id.news_box);
					viewHolder.pw = (ProgressWheel) rowView .findViewById(R.id.progressBar);
					viewHolder.newsImage = (ImageView) rowView .findViewById(R.id.fd_news_image);
					viewHolder.newsTitle = (TextView) rowView .findViewById(R.id.fd_news);
					viewHolder.newsURL = (TextView) rowView .findViewById(R.id.fd_news_url);
					viewHolder.comment = (TextView) rowView .findViewById(R.id.fd_comments);
					viewHolder.parent_row = (LinearLayout) rowView.findViewById(R.id.parent_row);
					viewHolder.commentImg = (ImageView) rowView .findViewById(R.id.fd_comment_image);
					viewHolder.likeImg = (ImageView) rowView .findViewById(R.id.fd_like_img);
					viewHolder.likes = (TextView) rowView .findViewById(R.id.fd_likes);
					viewHolder.fd_timestamp = (TextView) rowView .findViewById(R.id.fd_timestamp);
					viewHolder.mid_row = (LinearLayout) rowView .findViewById(R.id.middlelay);
					rowView.setTag(viewHolder);
				} else {
					viewHolder = (FeedViewHolder) rowView.getTag();
				}
				// The default image is set first, so a recycled row doesn't keep another user's
				// picture while the new one loads.
				if (venueFeeds.get(position).getObjProfileImageMedia() != null) {
					viewHolder.userImage.setImageResource(R.drawable.default_user);
					objProfileImageLoader.DisplayImage(""+ venueFeeds.get(position).getObjProfileImageMedia().getKeyname(), viewHolder.userImage, 60, R.drawable.default_profile_pic);
				} else {
					viewHolder.userImage.setImageResource(R.drawable.default_user);
				}
				// The user image carries the author's user id and conversation id, which
				// handleUserProfileClick reads.
				viewHolder.userImage.setTag(new int[] { venueFeeds.get(position).getUserid(), venueFeeds.get(position).getConversationId() });
				viewHolder.userImage.setOnClickListener(this);
				viewHolder.linkTextView.setTypeface(Typeface.SANS_SERIF);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(5, 0, 0, 0);
				viewHolder.linkTextView.setTextSize(15);
				if (venueFeeds.get(position).getDescription() != null) {
					// Text starting with "http" is shown as a bold name plus a link with href "#";
					// other text is shown plain after the name. Both are HTML-escaped before
					// Html.fromHtml parses them.
					if (venueFeeds.get(position).getDescription().startsWith("http")) {
						viewHolder.linkTextView.setText(Html.fromHtml("<b>"+ TextUtils.htmlEncode(String.valueOf(venueFeeds.get(position).getUsername())) + ":</b> <a href=\"#\">"+ TextUtils.htmlEncode(venueFeeds.get(position).getDescription().trim()) + "</a> "));
					} else {
						viewHolder.linkTextView.setText(Html.fromHtml("<b>"+ TextUtils.htmlEncode(String.valueOf(venueFeeds.get(position).getUsername())) + ":</b> "+ TextUtils.htmlEncode(venueFeeds.get(position).getDescription().trim())));
					}
				}
				viewHolder.linkTextView.setTextColor(Color.BLACK);
				viewHolder.venue.setText(venueFeeds.get(position).getVenueName());
				viewHolder.channel.setText(venueFeeds.get(position).getChannelName());
				// Picture and news box are hidden first so a recycled row shows only what this
				// item has. A media item shows the picture and the audio wheel when there is an
				// audio key; a news item shows the news box.
				viewHolder.picture.setVisibility(View.GONE);
				viewHolder.newsBox.setVisibility(View.GONE);
				if (venueFeeds.get(position).getObjMediaListBean() != null) {
					viewHolder.picture.setVisibility(View.VISIBLE);
					viewHolder.picture.setImageBitmap(null);
					mFullImageLoader.DisplayImage(venueFeeds.get(position).getObjMediaListBean().getKeyname(), viewHolder.picture, "Full");
					viewHolder.picture.setTag(venueFeeds.get(position));
					viewHolder.picture.setOnClickListener(this);

					if(venueFeeds.get(position).getObjMediaListBean().getAudiokey()!=null)
					{
					viewHolder.pw.setVisibility(View.VISIBLE);
					viewHolder.pw.setText(venueFeeds.get(position).getObjMediaListBean().getLengthSecs());

					viewHolder.pw.setTag(venueFeeds.get(position).getObjMediaListBean());
					viewHolder.pw.setOnClickListener(this);
					}else
					{viewHolder.pw.setVisibility(View.GONE);
					}
				} else if (venueFeeds.get(position).getObjNewsFeed() != null) {
					viewHolder.pw.setVisibility(View.GONE);
					viewHolder.newsBox.setVisibility(View.VISIBLE);
					viewHolder.newsImage.setVisibility(View.GONE);
					if (venueFeeds.get(position).getObjNewsFeed().getImageURL() != null) {
						viewHolder.newsImage.setVisibility(View.VISIBLE);
						objNewsFeedImageLoader.DisplayImage(venueFeeds.get(position).getObjNewsFeed().getImageURL(), viewHolder.newsImage, 60);
					} else {
						viewHolder.newsImage.setVisibility(View.GONE);
					}
					if (venueFeeds.get(position).getObjNewsFeed().getTitle() != null) {
						viewHolder.newsTitle.setText(venueFeeds.get(position).getObjNewsFeed().getTitle());
					} else if (venueFeeds.get(position).getObjNewsFeed().getContentUrl() != null) {
						viewHolder.newsTitle.setText(venueFeeds.get(position).getObjNewsFeed().getContentUrl());
					}
					viewHolder.newsURL.setText(venueFeeds.get(position).getObjNewsFeed().getContentUrl());
					viewHolder.newsURL.setTag(venueFeeds.get(position).getObjNewsFeed() .getContentUrl());
					viewHolder.newsURL.setOnClickListener(this);
				} else {
					viewHolder.pw.setVisibility(View.GONE);
				}
				// Counts above 1 use the plural label, so 1 gives the singular label plus " 1" and
				// 0 also uses the singular.
				if (venueFeeds.get(position).getNumMessages() > 1) {
					viewHolder.comment.setText(getString(R.string.comments) + " "+ venueFeeds.get(position).getNumMessages());
				} else {
					viewHolder.comment.setText(getString(R.string.comment) + " "+ venueFeeds.get(position).getNumMessages());
				}
				// The comment views carry the row position as their plain tag and the Conversation
				// under R.string.position; showComments reads both.
				viewHolder.comment.setTag(position);
				viewHolder.comment.setTag(R.string.position,venueFeeds.get(position));
				viewHolder.comment.setOnClickListener(this);
				viewHolder.commentImg.setTag(position);
				viewHolder.commentImg.setTag(R.string.position,venueFeeds.get(position));
				viewHolder.commentImg.setOnClickListener(this);
				viewHolder.mid_row.setTag(position);
				viewHolder.mid_row.setTag(R.string.position,venueFeeds.get(position));
				viewHolder.mid_row.setOnClickListener(this);
				if (venueFeeds.get(position).getNumLikes() > 1) {
					viewHolder.likes.setText("Likes "+ venueFeeds.get(position).getNumLikes());
				} else {
					viewHolder.likes.setText("Like " + venueFeeds.get(position).getNumLikes());

				}
				if (venueFeeds.get(position).isLike()) {
					viewHolder.likeImg.setImageResource(R.drawable.like_selected);
					viewHolder.likes.setTextColor(Color.parseColor("#007CCD"));
				} else {
					viewHolder.likeImg.setImageResource(R.drawable.like);
					viewHolder.likes.setTextColor(Color.parseColor("#7A7A7A"));
				}
				// Like views carry the view holder as their plain tag and the position under
				// R.string.position, the reverse of the comment views; LikeDislikeTask takes them
				// in that order.
				viewHolder.likeImg.setTag(viewHolder);
				viewHolder.likeImg.setTag(R.string.position, position);
				viewHolder.likeImg.setOnClickListener(this);
				viewHolder.likes.setTag(viewHolder);
				viewHolder.likes.setTag(R.string.position, position);
				viewHolder.likes.setOnClickListener(this);
				viewHolder.fd_timestamp.setText(getTimeStamp(venueFeeds
						.get(position).getAgeInSec()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}

		/**
		 * Uses the largest whole unit: 45 gives "45s", 5400 gives "1h", 90000 gives the date one
		 * day back as "MMM dd", and 700000 (8 days) gives "1 week+". Seven days or fewer show a
		 * date.
		 */
		private String getTimeStamp(int ages) {
			Calendar c = Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("MMM dd");
			int s = ages, m = ages / 60, h = ages / 3600, d = ages / 86400;
			String t;
			if (d != 0) {
				if (d > 7) {
					t = (d / 7) + " week+";
				} else {
					c.add(Calendar.DATE, -d);
					Date dateBefore = c.getTime();
					t = dateFormat.format(dateBefore);
				}
			} else if (h != 0) {
				t = h + "h";
			} else if (m != 0) {
				t = m + "m";
			} else {
				t = s + "s";
			}
			return t;
		}

		@Override
		public void onTextLinkClick(View textView, String clickedString) {
			Intent intent = new Intent(NewHomeActivity.this, WebViewActivity.class);
			intent.putExtra("keyname", clickedString);
			startActivity(intent);
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.fd_user_image:
				handleUserProfileClick(view);
				break;
			case R.id.fd_posted_image:
				handlePictureClick(view);
				break;
			case R.id.progressBar:
				handleProgresWheelClick(view);
				break;
			case R.id.fd_news_url:
				handleNewsURLClick(view);
				break;
			case R.id.fd_comments:
				showComments(view);
				break;
			case R.id.fd_comment_image:
				showComments(view);
				break;
			// Both the like icon and the like text toggle the like through the same task.
			case R.id.fd_like_img:
			{
				new LikeDislikeTask((Integer) view.getTag(R.string.position),
						view.getTag()).execute();

			}
				break;
			case R.id.fd_likes:
			{
				new LikeDislikeTask((Integer) view.getTag(R.string.position),
						view.getTag()).execute();

			}
				break;
			case R.id.middlelay:
				showComments(view);
				break;
			case R.id.parent_row:
				showComments(view);
				break;
			}
		}

		private void handleUserProfileClick(View view) {
			int[] ids = (int[]) view.getTag();
			Intent intent = new Intent(NewHomeActivity.this, ProfileActivity.class);
			intent.putExtra("userId", ids[0]);
			intent.putExtra("conversationId", ids[1]);
			intent.putExtra("otheruser", true);
			startActivity(intent);
		}

		private void handlePictureClick(View view) {
			Conversation objConversation = (Conversation) view.getTag();
			Intent intent = new Intent(NewHomeActivity.this, ShowImage.class);
			intent.putExtra("audiokey", objConversation.getObjMediaListBean().getAudiokey());
			intent.putExtra("length", objConversation.getObjMediaListBean().getLengthSecs());
			intent.putExtra("keyname", objConversation.getObjMediaListBean().getKeyname());
			intent.putExtra("full", objConversation.getObjMediaListBean().getFullLocal());
			intent.putExtra("conversation", objConversation);
			startActivity(intent);
		}

		/**
		 * With the player running, the same clip pauses and another clip restarts playback from
		 * the wheel's start. With nothing paused, the clip plays. When paused, the same clip
		 * resumes and another clip starts fresh.
		 */
		private void handleProgresWheelClick(View view) {
			try {
				final MediaListBean mediaListBean = (MediaListBean) view.getTag();
				final String audiokeyName = mediaListBean.getAudiokey();
	             final String length = mediaListBean.getLengthSecs();
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					if(audiourl.equals(audiokeyName))
					{
					mediaPlayer.pause();
					paused = true;
					}else
					{
						((ProgressWheel) view).resetCount();
						playsong((Client.FULL_API + audiokeyName),(ProgressWheel)view,length);
						audiourl=audiokeyName;
								}
				} else if (!paused) {
					((ProgressWheel) view).resetCount();
					playsong((Client.FULL_API + audiokeyName),
							(ProgressWheel) view, length);
					audiourl = audiokeyName;
				} else {
					if (mediaPlayer != null) {
						if(audiourl.equals(audiokeyName))
						{
							mediaPlayer.start();}
						else
						{
							((ProgressWheel) view).resetCount();
							playsong((Client.FULL_API + audiokeyName),(ProgressWheel)view,length);
							audiourl=audiokeyName;
									}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void handleNewsURLClick(View view) {
			Intent intent = new Intent(NewHomeActivity.this, WebViewActivity.class);
			intent.putExtra("keyname", (String) view.getTag());
			startActivity(intent);
		}

		/**
		 * The Conversation is also stored in App.savedConversation. The row position goes with the
		 * intent, so the VENUE_REFRESH_REQUEST_CODE result can update that row. Missing media or
		 * non-profile images are sent as "NA".
		 */
		private void showComments(View view) {
			App.getInstance().savedConversation = (Conversation) view.getTag(R.string.position);

			Intent intent = new Intent(NewHomeActivity.this, CommentsActivity.class);
			intent.putExtra("conversation", App.getInstance().savedConversation);
			intent.putExtra("conversationId", App.getInstance().savedConversation.getConversationId());
			intent.putExtra("channelId", "" + App.getInstance().savedConversation.getChannelId());
			intent.putExtra("venueId", "" + App.getInstance().savedConversation.getVenueId());
			if (App.getInstance().savedConversation.getObjMediaListBean() != null)
			{
				intent.putExtra("mediakey",App.getInstance().savedConversation.getObjMediaListBean().getKeyname());
				intent.putExtra("full",App.getInstance().savedConversation.getObjMediaListBean().getFullLocal());
				intent.putExtra("audiokey",App.getInstance().savedConversation.getObjMediaListBean().getAudiokey());
				intent.putExtra("length",App.getInstance().savedConversation.getObjMediaListBean().getLengthSecs());
			}else {
				intent.putExtra("mediakey", "NA");
			}
			if (null != App.getInstance().savedConversation.getObjProfileImageMedia()&& App.getInstance().savedConversation.getObjProfileImageMedia().getCategory().equalsIgnoreCase("profile")) {
				intent.putExtra("profilekey", App.getInstance().savedConversation.getObjProfileImageMedia().getKeyname());
			} else {
				intent.putExtra("profilekey", "NA");
			}
			intent.putExtra("calledfrom", false);
			intent.putExtra("calledfrom", false);
			intent.putExtra("position", (Integer) view.getTag());
			startActivityForResult(intent, VENUE_REFRESH_REQUEST_CODE);
		}


		/**
		 * Flips the like locally and redraws the row before the server call, so the tap shows at
		 * once. The count never goes below 0.
		 */
		private class LikeDislikeTask extends AsyncTask<Void, Void, Integer> {
			FeedViewHolder holder = null;
			int pos;

			public LikeDislikeTask(int position, Object holderTag) {
				pos = position;
				holder = (FeedViewHolder) holderTag;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!venueFeeds.get(pos).isLike()) {
					venueFeeds.get(pos).setNumLikes(
							venueFeeds.get(pos).getNumLikes() + 1);
					venueFeeds.get(pos).setLike(true);
				} else {
					venueFeeds.get(pos).setLike(false);
					if (venueFeeds.get(pos).getNumLikes() != 0)
						venueFeeds.get(pos).setNumLikes(
								venueFeeds.get(pos).getNumLikes() - 1);
				}
				if (venueFeeds.get(pos).isLike()) {
					holder.likeImg
							.setImageResource(R.drawable.like_selected);
					holder.likes.setTextColor(Color
							.parseColor("#007CCD"));
				} else {
					holder.likeImg.setImageResource(R.drawable.like);
					holder.likes.setTextColor(Color
							.parseColor("#7A7A7A"));
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				App.getInstance().flagMessageAsLike(
						(venueFeeds.get(pos).getStartMessageId()));
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
			}
		}

		 /**
		  * Replaces any current player, prepares the stream synchronously and starts it.
		  * Completion and release both reset the wheel to the clip length, and completion also
		  * releases the player.
		  */
		 public void playsong(String uri,final ProgressWheel pwaud,final String length) {
		        if (mediaPlayer != null) {
		            release();
		        }
		        try {
		        	mediaPlayer = new MediaPlayer();
		        	mediaPlayer.setDataSource(uri);
		        	mediaPlayer.prepare();
		        	mediaPlayer.start();
		        	mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
		                public void onCompletion(android.media.MediaPlayer mp) {
		                pwaud.resetCount();
		                pwaud.setText(length);
		                release();
		                }
		                });
		                mediaPlayer.setOnReleaseLintner(new MediaPlayer.onReleaseLinstner() {

		                @Override
		                public void onRelease(MediaPlayer mp) {
		                pwaud.resetCount();
		                pwaud.setText(length);
		                }

		                });
		                // The progress loop runs only while mp is still the current player, so
		                // release(), which nulls mediaPlayer, ends it. Each step advances the
		                // wheel, shows elapsed whole seconds and sleeps.
		                mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
		                public void onPrepared(final android.media.MediaPlayer mp) {
		                         new Thread(new Runnable() {
		                                    @Override
		                                    public void run() {
		                                try {
		                                    while(mp==mediaPlayer){
		                                    if (mp.isPlaying()) {
		                                        if (mp.getCurrentPosition() < mp.getDuration()) {
		                                        pwaud.incrementProgress();
		                                        int lengthSecs = Integer.parseInt(length);
		                                        int seconds = mp.getCurrentPosition() / 1000;
		                                        pwaud.setText(seconds+"");
		                                        // progress step delay depends on the clip length in seconds
		                                        final int stepDelay;if (lengthSecs == 20) {
		                                            stepDelay = 54;
		                                        } else if (lengthSecs == 19) {
		                                            stepDelay = 52;
		                                        } else if (lengthSecs == 18) {
		                                            stepDelay = 49;
		                                        } else if (lengthSecs == 17) {
		                                            stepDelay = 46;
		                                        } else if (lengthSecs == 16) {
		                                            stepDelay = 42;
		                                        } else if (lengthSecs == 15) {
		                                            stepDelay = 39;
		                                        } else if (lengthSecs == 14) {
		                                            stepDelay = 37;
		                                        } else if (lengthSecs == 13) {
		                                            stepDelay = 33;
		                                        } else if (lengthSecs == 12) {
		                                            stepDelay = 30;
		                                        } else if (lengthSecs == 11) {
		                                            stepDelay = 27;
		                                        } else if (lengthSecs == 10) {
		                                            stepDelay = 25;
		                                        } else if (lengthSecs == 9) {
		                                            stepDelay = 23;
		                                        } else if (lengthSecs == 8) {
		                                            stepDelay = 22;
		                                        } else if (lengthSecs == 7) {
		                                            stepDelay = 20;
		                                        } else if (lengthSecs == 6) {
		                                            stepDelay = 17;
		                                        } else if (lengthSecs == 5) {
		                                            stepDelay = 16;
		                                        }else if (lengthSecs == 4) {
		                                            stepDelay = 14;
		                                        } else if (lengthSecs == 3) {
		                                            stepDelay = 10;
		                                        } else if (lengthSecs == 2) {
		                                            stepDelay = 7;
		                                        } else if (lengthSecs == 1) {
		                                            stepDelay = 7;
		                                        }else{
		                                            stepDelay = 54;
		                                        }
		                                        try {
		                                			Thread.sleep(stepDelay);
		                                			} catch (InterruptedException e) {
		                                            e.printStackTrace();
		                                        }
		                            }

		                    }
		                }
		              }catch (Exception e) {

		                  }
		               }
		           }).start();

		                        }
		                    });
		                    mediaPlayer
		                            .setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {

		                                @Override
		                                public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
		                                }
		                            });

		                    paused = false;
		                    } catch (Exception e) {
		                    e.printStackTrace();
		                    }

		        }
		}

	/**
	 * Writes the size and then each id under Status_i. Going from three ids to two leaves a
	 * Status_2 entry behind, but loadArray reads only Status_size entries.
	 */
	public boolean saveArray() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("Status_size", checkedVenueIds.size());

		for (int i = 0; i < checkedVenueIds.size(); i++) {
			editor.remove("Status_" + i);
			editor.putString("Status_" + i, checkedVenueIds.get(i));
		}
		return editor.commit();
	}

	/**
	 * Entries missing from the preferences come back as null. Status_size 0 or absent yields an
	 * empty list.
	 */
	public List<String> loadArray(Context mContext) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Fills the static checkedVenueIds in place and returns that same list.
		checkedVenueIds.clear();
		int size = prefs.getInt("Status_size", 0);

		for (int i = 0; i < size; i++) {
			checkedVenueIds.add(prefs.getString("Status_" + i, null));
		}
		return checkedVenueIds;
	}

	/**
	 * Reloads the first page when a follow-up broadcast arrives.
	 */
	private class FollowUPAction extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only when a feed is already shown. A non-empty first page replaces venueFeeds
			// on the UI thread and gets a new adapter.
			if (venueFeeds != null && venueFeeds.size() > 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final ArrayList<Conversation> feeds = new ArrayList<Conversation>(App.getInstance().getVenueFeedConversations(App.getInstance().getProfile().getUserId(), App.getInstance().savedVenue.getVenueId(),"", 0, App.getInstance().savedVenue.getIsPasswordProtected() ? App.getInstance().getVenuePassword(""+ App.getInstance().savedVenue.getVenueId()) : null));
						// An empty or missing result leaves the current feed and adapter
						// unchanged.
						if (feeds != null && feeds.size() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									venueFeeds = feeds;
									objFeedAdapter = new FeedAdapter(getApplicationContext(),R.layout.feed_row, venueFeeds);
									feedListview.setAdapter(objFeedAdapter);

								}
							});
						}
					}
				}).start();
			}

		}
	}

	/**
	 * Resets MyApplication.objUserInfo to an empty UserInfo, then fills it from the server when a
	 * cached profile exists. filter_List reads its super-user flag.
	 */
	private class NotificationTask extends TimerTask {
		@Override
		public void run() {
			try {
				MyApplication.objUserInfo = new UserInfo();
				if (App.getInstance().getCachedProfile() != null) {
					MyApplication.objUserInfo = App.getInstance().getUserInfo(
							App.getInstance().getProfile().getUserId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Channel c = (Channel) view.getTag();
		if (App.getInstance().getProfile().getVenue() != null) {
			c.setVenueName(App.getInstance().getProfile().getVenue().getName());
		} else if (App.getInstance().savedVenue != null) {
			c.setVenueName(App.getInstance().savedVenue.getName());
		}
		handleChannelClick(c);
	}

	@Override
	public void getList(String newOld) {
		if (venueFeeds != null && venueFeeds.size() > 0) {
			refreshFeed("new", venueFeeds.get(0).getTimestamp());
		}
	}

	@Override
	public boolean isInFront() {
		return isInFront;
	}

	@Override
	public void update() {
		update.sendEmptyMessage(1);
	}

	Handler update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != SHOW_FEED_HELP_POPUP) {
				getList("new");
			}
		}
	};

	/**
	 * Removes the loading tile and clears loading_text, which re-allows paging from the user
	 * strip's scroll listener.
	 */
	public void Remove_Userchannel_ProgressView() {
		if (loading_text != null) {
			userChannelLayout.removeView(loading_text);
			loading_text = null;
		}
	}

	/**
	 * Appends a loading tile to the user strip and keeps it in loading_text; the margins built
	 * here aren't applied to it.
	 */
	public void add_Userchannel_ProgressView() {

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 3, 0, 3);
		loading_text = inflater.inflate(R.layout.loading_view, null);
		userChannelLayout.addView(loading_text);
	}

	/**
	 * Starts App's background threads; called once from onCreate.
	 */
	private void scheduleAppThreads() {
		App.getInstance().startThread();
		App.getInstance().startMessageThread();
		Logger.printLog(5, "scheduleAppThreads start");
	}

	/**
	 * Rebuilds the popup channel list from featured channels and the given user channels. Only
	 * channels without a URL qualify. Read-only ones need a super user, the channel owner or the
	 * venue owner. Protected or private ones are left out but trigger an access fetch for their
	 * venue.
	 */
	public void filter_List(List<Channel> chaneel_lis) {
		Channel_list_Popup.clear();
		int id = 0;
		Channel c = new Channel();
		c.setName("  Featured");
		Channel_list_Popup.add(c);
		boolean isCall = false;
		boolean isSuperUser = false;
		boolean isChannelOwner = false;
		boolean isVenueOwner = false;
		if (null != MyApplication.objUserInfo
				&& MyApplication.objUserInfo.isSuperUser()) {
			isSuperUser = true;
		}
		if ((null != App.getInstance().getProfile())
				&& (null != App.getInstance().savedChanel)
				&& App.getInstance().getProfile().getUserId() == App
						.getInstance().savedChanel.getCreatedUserId()) {
			isChannelOwner = true;
		}
		if ((null != App.getInstance().getProfile())
				&& (null != App.getInstance().savedVenue)
				&& App.getInstance().getProfile().getUserId() == App
						.getInstance().savedVenue.getCreateUserId()) {
			isVenueOwner = true;
		}
		int i;
		for (i = 0; i < featuredChannelList.size(); i++) {
			String url = featuredChannelList.get(i).getUrl();
			if (featuredChannelList.get(i).getUrl().equals("null")
					|| featuredChannelList.get(i).getUrl().length() <= 0) {
				if (!featuredChannelList.get(i).isPasswordProtected()
						&& !featuredChannelList.get(i).isPrivateChannel()) {
					if (featuredChannelList.get(i).isReadOnly()) {
						if (isSuperUser || isChannelOwner || isVenueOwner) {
							Channel_list_Popup.add(featuredChannelList.get(i));
						}
					} else if (url.equals("null") || url.length() <= 0) {
						Channel_list_Popup.add(featuredChannelList.get(i));
					}
				} else {
					// Only the venue id of the last protected channel met is kept, so a single
					// Channel_Acces call is made.
					id = featuredChannelList
							.get(i).getChannelVenueId();
					isCall = true;
				}

				// While no featured channel has been added, the "  Featured" header is removed, so
				// an empty featured section shows no header.
				if (Channel_list_Popup.size() == 1) {
					Channel_list_Popup.remove(c);
				}
			}
		}
		// The "  User Created" header is added even when no user channel follows it.
		Channel userCreatedHeader = new Channel();
		userCreatedHeader.setName("  User Created");
		Channel_list_Popup.add(userCreatedHeader);
		for (i = 0; i < chaneel_lis.size(); i++) {
			String url = chaneel_lis.get(i).getUrl();
			if (chaneel_lis.get(i).getUrl().equals("null")
					|| chaneel_lis.get(i).getUrl().length() <= 0) {
				if (!chaneel_lis.get(i).isPasswordProtected()
						&& !chaneel_lis.get(i).isPrivateChannel()) {
					if (chaneel_lis.get(i).isReadOnly()) {
						if (isSuperUser || isChannelOwner || isVenueOwner) {
							Channel_list_Popup.add(chaneel_lis.get(i));
						}
					} else if (url.equals("null") || url.length() <= 0) {
						Channel_list_Popup.add(chaneel_lis.get(i));
					}
				} else {
					id = chaneel_lis.get(i).getChannelVenueId();
					isCall = true;
				}
			}
		}
		if (isCall == true) {
			new Channel_Acces().execute(id);
		}

	}

	/**
	 * Fetches the channels this user may access in the given venue and appends those without a URL
	 * to the popup list.
	 */
	private class Channel_Acces extends
			AsyncTask<Integer, Integer, Integer> {
		List<Channel> Channel_List = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... ids) {
			try {
				Channel_List = new ArrayList<Channel>(App.getInstance().getChannels_Acess(ids[0], App.getInstance().getProfile().getUserId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// onPostExecute already runs on the UI thread, so runOnUiThread runs this at once,
				// before the header check below.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (Channel c : Channel_List) {
							if (c.getUrl().equals("null") || c.getUrl()
									.length() <= 0) {
								Channel_list_Popup.add(c);
							}

						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
				// When the featured header was dropped but access added channels, the header goes
				// back at index 0.
				if (Channel_List.size() > 0) {
					if (!Channel_list_Popup.get(0).getName()
							.equals("  Featured")) {
						Channel featuredHeader = new Channel();
						featuredHeader.setName("  Featured");
						Channel_list_Popup.add(0, featuredHeader);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void closeActivity() {
		finish();
	}

	/**
	 * Stops a playing player before releasing it. Setting the field to null lets playsong create a
	 * new one and ends the progress loop tied to the old one.
	 */
	public void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Adds a footer with load text and a spinner; the feed scroll listener makes both visible when
	 * it asks for older items.
	 */
	private void addShowMoreOption() {
		footerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.show_more, null);
		loadText = (TextView) footerView.findViewById(R.id.loadText);
		olderProgress = (ProgressBar) footerView
				.findViewById(R.id.loadProgress);
		feedListview.addFooterView(footerView);
	}

	/**
	 * Pager adapter that shows one featured grid per entry of featuredChannelMap.
	 */
	private class ChannelPagerAdapter extends PagerAdapter {

		public ChannelPagerAdapter() {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_UNCHANGED;
		}

		@Override
		public int getCount() {
			if (featuredChannelMap != null) {
				noOfPages = featuredChannelMap.size();
			}
			return noOfPages;
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			View thumnailView = null;
			try {
				if (featuredChannelMap != null
						&& featuredChannelMap.get(position) != null) {
					thumnailView = getLayoutInflater().inflate(
							R.layout.featured_grid, null);
					GridView grid = (GridView) thumnailView
							.findViewById(R.id.featured_channel_grid);
					grid.setAdapter(new FeaturedChannelAdapter(
							NewHomeActivity.this, R.layout.new_channel_icon,
							featuredChannelMap.get(position)));
					grid.setOnItemClickListener(NewHomeActivity.this);
					((ViewPager) view).addView(thumnailView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return thumnailView;
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View view, final int position, final Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

	}

	/**
	 * Opens PhotoSlider.
	 */
	public void handleHomeFloating(View view) {
		startActivity(new Intent(getApplicationContext(), PhotoSlider.class));
	}

	/**
	 * Inflates a fresh tile for each position without reusing convertView and tags it with its
	 * Channel for onItemClick. Donate channels hide the message count here.
	 */
	private class FeaturedChannelAdapter extends ArrayAdapter<Channel> {
		private List<Channel> channelList = null;

		public FeaturedChannelAdapter(Context context, int textViewResourceId,
				List<Channel> objects) {
			super(context, textViewResourceId, objects);
			channelList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.new_channel_icon, null);
			TextView name = (TextView) view.findViewById(R.id.channelName);
			name.setText(channelList.get(position).getName());
			ImageView image = (ImageView) view.findViewById(R.id.channelImage);
			if (channelList.get(position).getChannelBgHome() != null) {
				Logger.printLog(3, channelList.get(position).getName()
						+ " "
						+ channelList.get(position).getChannelBgHome()
								.getKeyname());
				objChannelImageLoader.DisplayImage(channelList.get(position)
						.getChannelBgHome().getKeyname(), image);
			} else {
				Bitmap defaultBg = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_create_channel);
				image.setImageBitmap(getRoundedCornerBitmap(defaultBg, 10));
			}
			if (channelList.get(position).isPasswordProtected()
					|| channelList.get(position).isPrivateChannel()) {
				ImageView lock = (ImageView) view
						.findViewById(R.id.lock_channel);
				lock.setVisibility(View.VISIBLE);
			}
			TextView msgCount = (TextView) view.findViewById(R.id.msgCount);
			if (channelList.get(position).ismDonnateChannel()) {
				ImageView donate = (ImageView) view.findViewById(R.id.donate_channel);
				donate.setVisibility(View.VISIBLE);
				msgCount.setVisibility(View.GONE);
			}
			if (!channelList.get(position).getUrl().equals("null")
					&& channelList.get(position).getUrl().length() > 0
					&& !channelList.get(position).getSocialStream()) {
				msgCount.setVisibility(View.GONE);
			}
			if (channelList.get(position).isReadOnly()) {
				ImageView read = (ImageView) view.findViewById(R.id.read_channel);
				read.setVisibility(View.VISIBLE);
			}
			try {
				msgCount.setText("" + channelList.get(position).getNumMessages());
				view.setTag(channelList.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * Same tile as FeaturedChannelAdapter, used for the expanded featured grid. Here a donate
	 * channel keeps its message count; only web channels hide it.
	 */
	private class ChannelGridAdapter extends ArrayAdapter<Channel> {
		private List<Channel> channelList = null;

		public ChannelGridAdapter(Context context, int textViewResourceId,
				List<Channel> objects) {
			super(context, textViewResourceId, objects);
			channelList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.new_channel_icon, null);
			TextView name = (TextView) view.findViewById(R.id.channelName);
			name.setText(channelList.get(position).getName());
			ImageView image = (ImageView) view.findViewById(R.id.channelImage);
			if (channelList.get(position).getChannelBgHome() != null) {
				Logger.printLog(3, channelList.get(position).getName()
						+ " "
						+ channelList.get(position).getChannelBgHome()
								.getKeyname());
				objChannelImageLoader.DisplayImage(channelList.get(position)
						.getChannelBgHome().getKeyname(), image);
			} else {
				Bitmap defaultBg = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_create_channel);
				image.setImageBitmap(getRoundedCornerBitmap(defaultBg, 10));
			}
			if (channelList.get(position).isPasswordProtected()
					|| channelList.get(position).isPrivateChannel()) {
				ImageView lock = (ImageView) view
						.findViewById(R.id.lock_channel);
				lock.setVisibility(View.VISIBLE);
			}
			if (channelList.get(position).ismDonnateChannel()) {
				ImageView donate = (ImageView) view.findViewById(R.id.donate_channel);
				donate.setVisibility(View.VISIBLE);
			}
			if (channelList.get(position).isReadOnly()) {
				ImageView read = (ImageView) view.findViewById(R.id.read_channel);
				read.setVisibility(View.VISIBLE);
			}
			try {
				TextView msgCount = (TextView) view.findViewById(R.id.msgCount);
				msgCount.setText("" + channelList.get(position).getNumMessages());
				if (!channelList.get(position).getUrl().equals("null")
						&& channelList.get(position).getUrl().length() > 0
						&& !channelList.get(position).getSocialStream()) {
					msgCount.setVisibility(View.GONE);
				}
				view.setTag(channelList.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

}
