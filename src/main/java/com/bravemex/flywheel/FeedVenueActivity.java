/*
 * Drives the home screen: it picks a network-error layout or the feed layout, loads nearby,
 * popular, recent and favorite venues plus one venue's conversation feed on background threads,
 * and draws them in pagers, horizontal strips, a grid and a pull-to-refresh list. Fetched lists go
 * into static fields on MyApplication and into this class's static page maps, and AsyncTask
 * progress stages (1 nearby, 2 popular, 3 recent, 4 favorites, 5 feed) hand each batch to the UI
 * thread. Venue taps arrive in onClick or onItemClick, and password-protected venues detour
 * through a verification screen whose answer returns in onActivityResult. The same activity
 * handles camera and gallery images, audio playback in feed rows, cache expiry driven by server
 * defaults, GCM registration and a five-minute user-info timer that onDestroy cancels.
 */
package com.bravemex.flywheel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.google.android.gcm.GCMRegistrar;
import com.bravemex.flywheel.ScrollViewCustom.onScrollStopListner;
import com.bravemex.flywheel.adapter.Channel_List_Adapter;
import com.bravemex.flywheel.adapter.PullToRefreshListView;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.MediaListBean;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;
import com.bravemex.flywheel.util.ChannelImageLoader;
import com.bravemex.flywheel.util.CommunityImageLoader;
import com.bravemex.flywheel.util.FileCache;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.flywheel.util.NewsFeedImageLoader;
import com.bravemex.flywheel.util.PhotoUtil;
import com.bravemex.flywheel.util.TextLinkClickListener;
import com.bravemex.flywheel.util.Update;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;
import com.bravemex.flywheel.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FeedVenueActivity shows the nearby, recent and favorite venues
 * and the venue feed.
 *
 */
public class FeedVenueActivity extends DrawerBaseActivity implements Update, OnClickListener, OnItemClickListener
{	
	public static String Venue_Name;
	private boolean isFirstTime = true;
	/**
	 * Runs NotificationTask at a fixed rate once setFeedVenueView schedules it; onDestroy cancels
	 * it and sets the field back to null, so no fetch outlives the activity.
	 */
	private Timer settingTimer=null;
	ProgressDialog dialog;
	TextView comtitle;
	private NotificationTask objNotificationTask = null;
	private PopupWindow popup = null;
	private PopupWindow menuPopup = null;
	protected Venue selectedVenue = null;
	private ChannelImageLoader objChannelImageLoader = null;
	private CommunityImageLoader objCommunityImageLoader = null;
	private ViewPager mViewPager=null;
	private ViewPager mViewPagerPopular=null;
	private List<Venue> venueList = null;
	private LinearLayout popularVenueLayout = null;
	private LinearLayout recentVenueLayout = null;
	private LinearLayout favoriteVenueLayout = null;
	private LinearLayout nearbyVenueLayout = null;
	private LinearLayout recentBarLayout = null;
	private LinearLayout favBarLayout = null;
	private ScrollViewCustom recentVenueScroll = null;
	private ScrollViewCustom favoriteVenueScroll = null;
	private ScrollViewCustom popularVenueScroll = null;
	private ScrollViewCustom nearbyVenueScroll = null;
	View loading_text=null; 
	/**
	 * Page count shared by both pager adapters: each adapter's getCount overwrites it with its own
	 * map size, and both onPageSelected listeners read it to pick arrow images, so it holds
	 * whatever the pager that last asked for its count reported. It starts at 1.
	 */
	int noOfPages = 1;
	String locName="";
	private ImageView fLeftArrow=null;
	private ImageView fRightArrow=null;
	private ImageView uRightArr=null;
	private ImageView uLeftArr=null;
	private ImageView tRightArr=null;
	private ImageView gtArrow = null;
	private ImageView tleftArr = null;
	private ImageView gtleftArr = null;
	private ImageView searchbt = null;
	private ToggleButton feedChannelTgl = null;
	private ViewSwitcher feedCHannelViewSwitcher = null;
	/**
	 * Conversations shown by objFeedAdapter. FeedTask swaps in a new list on the UI thread,
	 * refreshFeed inserts into it, and row clicks, likes and activity results all index into it by
	 * list position, so positions must stay aligned with the adapter.
	 */
	private ArrayList<Conversation> venueFeeds = null;
	private PullToRefreshListView feedListview = null;
	private FeedAdapter objFeedAdapter = null;
	private ProgressBar fd_Progress;
	private GridView gridview;
	private static final int ADD_CONVERSATION_CODE = 91;
	private View footerView = null;
	private ProgressBar olderProgress = null;
	private TextView loadText;
	private TextView startYakking = null;

	public TextView bages = null;
	/**
	 * Channels offered by both channel-choice popups; each popup wraps this same list in a fresh
	 * Channel_List_Adapter and reads the tapped entry back by position.
	 */
	public List<Channel> Channel_list_Popup = new ArrayList<Channel>();
	private Channel_List_Adapter adapter = null;
	private boolean isInFront = false;
	LayoutInflater inflater = null;
	private SharedPreferences pref = null;
	/**
	 * Location helper; getCurrentLocation hands it currentLocationResult, and it fills gps_enabled
	 * and network_enabled as a side effect.
	 */
	private CurrentLocation currentLocation = new CurrentLocation();
	private Button cancel = null;
	private Button camera = null;
	private Button gallery = null;
	/**
	 * Fallback URI for a camera capture, used when the returned intent carries no data URI.
	 */
	private Uri imageUri = null;
	/**
	 * URI of the picked or captured image; openPostConversation forwards it to the post screen as
	 * a string.
	 */
	private Uri image = null;
	private String currentFileName = null;
	private static final int GALLERY_REQUEST_CODE = 5;
	public boolean isFirstTime_Venue=false;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 6;
	/**
	 * Mirrors the "first" flag in this activity's private preferences; setFeedVenueView loads it
	 * and off_fisrt writes both the preference and this field.
	 */
	public boolean isFirstTime_sw=true;
	/**
	 * The one player shared by every feed row. playsong replaces it, release() stops it and sets
	 * it to null, and the progress thread of an old player ends once this field no longer points
	 * at that player.
	 */
	MediaPlayer mediaPlayer = null;
	private LocationManager locationManager = null;
	/**
	 * Provider states captured by CurrentLocation.getLocation; both location listeners read them
	 * to decide which listener to unregister when a fix arrives.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	boolean currentLocFlag = false;
	boolean isTapped = false;
	private static final int REFRESH_LIST = 2;
	/**
	 * Channel chosen in the camera or gallery channel popup. Being static, it keeps its value
	 * across instances of this activity and is sent as the "id" extra when CameraActivity or
	 * NewConversation opens; -1 until a channel is picked.
	 */
	private static int channelID = -1;
	private ChannelAdapter ChannelGridAdapter = null;
	private ExpandableHeightGridView channelgrid = null;
	/**
	 * Built together with the activity, so it belongs to the main thread's looper. update() posts
	 * REFRESH_LIST here, which lets App ask for a feed refresh from any thread while getList still
	 * runs on the main thread; other message codes are ignored.
	 */
	Handler update = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==REFRESH_LIST) {
				getList("new");
			} 
		}
	};
	/**
	 * Absolute path of the image file that shrinkBitmap rewrites in place and that
	 * openPostConversation sends as "imagePath"; set when a gallery image is copied to external
	 * storage.
	 */
	private String imageName;

	public static final int VENUE_REFRESH_REQUEST_CODE = 103;
	public static final int READ_CONVERSATION_REQUEST_CODE=105;
	/**
	 * Page sizes read by the conversation screens; onResume puts the post, inbox and
	 * start-conversation counts back to 20 each time this screen returns.
	 */
	public static int MY_POST_COUNT = 20;
	public static int MY_INBOX_COUNT = 20;
	public static int MY_START_CONV_COUNT = 20;
	public static int MY_ADD_CONV_COUNT = 20;
	/**
	 * Static, so every screen in the process sees the same value.
	 */
	public static long CHANNEL_ID_OF_CONVERSATION=0;

	public static final String USER_CHANNEL="user";
	public static final String POPULAR_CHANNEL="popular";
	public static final String FEATURED_CHANNEL="featured";
	public static final String SUBSCRIBED_CHANNEL="subscribed";
	public static final String MYOWN_CHANNEL="myown";
	public static final String NEARBY_CHANNEL = "nearby";
	/**
	 * Nearby venues split into pages of six, keyed by page number from 0; GetVenuesTask and
	 * RefreshVenuesTask rebuild it and VenuePagerAdapter reads one page per pager item.
	 */
	public static Map<Integer, List<Venue>> nearbyVenueMap = null;
	/**
	 * Popular venues in the same six-per-page layout, rebuilt by the same two tasks and read by
	 * PopularPagerAdapter.
	 */
	public static Map<Integer, List<Venue>> popularVenueMap = null;
	/**
	 * When another screen sets this to 1, the next onResume puts it back to 0 and skips that
	 * resume's badge, user-name and count refresh once.
	 */
	public static int reload=0;
	
	/**
	 * Builds the screen and handles a notification passed in the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The super call must come first; the layout is then chosen by connectivity, so every view
		// lookup below happens against the feed layout or the error layout.
		super.onCreate(savedInstanceState);
		setViewAccordingtoNetwork();
		try
		{
			// A launch without extras, such as a normal start, skips notification handling
			// entirely.
			if(getIntent().getExtras()!=null)
			{
				// The notification handler runs when at least one of the autoUser, userId or
				// nickname extras is present; with none of them the empty branch does nothing.
				if((!(getIntent().getExtras().containsKey("autoUser"))) && (!(getIntent().getExtras().containsKey("userId"))) && (!(getIntent().getExtras().containsKey("nickname"))))
				{
				}
				else
				{
					handleNotification();
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while reading the intent is only printed; the screen already built by
			// setViewAccordingtoNetwork stays in place.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Chooses the feed screen or the error screen from the current connectivity. The error
	 * screen's retry button calls straight back here, so the user can retry until a network is up,
	 * and each successful retry builds the whole feed screen from scratch.
	 */
	@SuppressWarnings("deprecation")
	private void setViewAccordingtoNetwork()
	{
		if(isNetworkOn())
		{
			setFeedVenueView();
		}
		else
		{
			setNetworkErrorView();
		}
	}

	/**
	 * Shows the error layout with a single retry button; nothing else on the screen is
	 * initialised, so the feed fields stay null until a retry succeeds.
	 */
	private void setNetworkErrorView() 
	{
		setContentView(R.layout.error);
		Button retry = (Button)findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setViewAccordingtoNetwork();
			}
		});
	}
	
	/**
	 * Builds the feed screen and starts every loader in a fixed order: layout, App context, server
	 * defaults, recent-list bookkeeping, location, views, venue and feed fetches, GCM, image
	 * loaders, the user-info timer and App's background threads. Any exception is printed and the
	 * steps after it are skipped.
	 */
	private void setFeedVenueView()
	{
		try
		{
			// Screens wider than 650 and taller than 1024 pixels get the feed_venue3 layout, all
			// others feed_venue2; both must contain the same view ids because the lookups below do
			// not depend on the choice.
			if(!isHighResolutionDevice())
				super.setLayout(R.layout.feed_venue2);
			else
				super.setLayout(R.layout.feed_venue3);
			
			// App keeps this activity as its context; dialogs such as the one in
			// handleNotification are built on it.
			App.getInstance().setAppContext(this);
			getAppDefaults();
			bages=(TextView)findViewById(R.id.bages);
			try 
			{
				
				// The saved venue is moved to the front of the recent list. Removing it first
				// keeps one copy, so with recent [A, B, C] and saved venue B the list becomes [B,
				// A, C]; a venue not yet present is simply prepended.
				if(App.getInstance().savedVenue != null){
				
				if ( MyApplication.recentVenues == null) 
						MyApplication.recentVenues = new Vector<Venue>(); 
					
					if (MyApplication.recentVenues.contains(App.getInstance().savedVenue))
						MyApplication.recentVenues.remove(App.getInstance().savedVenue);
					
					MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
				}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
			
			// Cached inflater used by addNearbyVenues and addPopularVenues; it must be set before
			// those run.
			inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// With GPS off the user is sent to the location alert and no fix is requested here;
			// with GPS on, getCurrentLocation shows a progress dialog that stays until
			// currentLocationResult receives a fix.
			boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(!gps)
				showLocationAlert();
			else
				getCurrentLocation();
			App.getInstance().setAppContext(this);
			// Views must be looked up before any task callback touches them; the AsyncTasks below
			// post their UI work to this thread, so it cannot run before this method returns.
			initalizeViews();
			isFirstTime_sw = getPreferences(MODE_PRIVATE).getBoolean("first", true);
			App.getInstance().initProfile();

			// Both tasks deliver results on the main thread, which is busy running this method, so
			// their onPostExecute cannot start before the image loaders below exist;
			// addRcentVenues relies on objCommunityImageLoader being set by then.
			new getRecentVenues().execute();			
			new getNearbyVenues().execute();
			getFavoriteVenues();
			getNotificationHistory();
			registrationGCM();
			pref = getSharedPreferences("bravemex.preffnames.user", Context.MODE_PRIVATE);
			// delet_Token keeps running on every launch until one successful deletion stores
			// isFirst=true in these same preferences.
			if(!pref.getBoolean("isFirst", false)){
				delet_Token();
			}

			// initailze image loader
			objChannelImageLoader = new ChannelImageLoader(getApplicationContext());
			objCommunityImageLoader = new CommunityImageLoader(getApplicationContext());

			settingTimer = new Timer();
			objNotificationTask = new NotificationTask();
			// First run with no delay, then every 300000 ms (5 * 60 * 1000), until onDestroy
			// cancels the timer.
			settingTimer.schedule(objNotificationTask, 0, 5*60*1000);
			if(App.getInstance().savedVenue!=null)
				saveActualVenueName(App.getInstance().savedVenue.getName());
			// Registers this activity as App's Update target, so App can call update(), getList()
			// and isInFront() on it.
			App.getInstance().setUpdate(this);
			scheduleAppThreads();
			// Only a hint to the runtime; nothing here depends on a collection actually happening.
			System.gc();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the user named in a notification with the current profile. A missing userId
	 * defaults to -1 and nothing happens; a missing autoUser defaults to true. Non-auto
	 * notification with a non-auto profile of another id, or with an auto profile, opens the login
	 * screen with the nickname; an auto notification with a non-auto profile offers a logout
	 * dialog; auto with auto does nothing. Login runs with request code 1, and onActivityResult
	 * answers it by restarting the conversation screen.
	 */
	private void handleNotification()
	{
		try
		{
			boolean autoUser=getIntent().getBooleanExtra("autoUser", true);
			int userId=getIntent().getIntExtra("userId", -1);
			String userNickname=getIntent().getStringExtra("nickname");
		
			if((userId!=-1))
			{
				if (!autoUser && !App.getInstance().getProfile().isAuto())
				{
					if(userId!=App.getInstance().getProfile().getUserId())
					{
						Intent intent=new Intent(FeedVenueActivity.this,LoginActivity.class);
						intent.putExtra("nickname", userNickname);
						startActivityForResult(intent,1);	
					}
				}
				else if (!autoUser && App.getInstance().getProfile().isAuto())
				{
					Intent intent=new Intent(FeedVenueActivity.this,LoginActivity.class);
					intent.putExtra("nickname", userNickname);
					startActivityForResult(intent,1);	
				}
				else if (autoUser && !App.getInstance().getProfile().isAuto())
				{
					// The dialog is built on App's stored context, which setFeedVenueView set to
					// this activity before this method can run.
					AlertDialog.Builder dialog = new AlertDialog.Builder(App.getInstance().getAppContext());
					dialog.setTitle("Alert!");
					dialog.setMessage("Just log out the current user to see notification.");
					dialog.setPositiveButton("Logout", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							App.getInstance().resetProfile();
							App.getInstance().setProfile(null);
							App.getInstance().getProfile().setAuto(true);	
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the server token for the current profile and this device's ANDROID_ID on a new
	 * thread. The isFirst flag is written only after deleteToken returns without throwing, so a
	 * failed call is tried again on the next launch; with no profile nothing is sent and the flag
	 * stays false.
	 */
	private void delet_Token() 
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if (App.getInstance().getProfile() != null) 
				{
					try 
					{
						App.getInstance().deleteToken(App.getInstance().getProfile().getUserId(), Secure.getString(getContentResolver(), Secure.ANDROID_ID));
						Editor edit = pref.edit();
						edit.putBoolean("isFirst", true);
						edit.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}).start();
	}

	/**
	 * Method used to show alert to user if Location is Off to 
	 * turn location services ON for better experience.
	 */
	private void showLocationAlert() 
	{
		// Allow opens the system location settings and finishes this activity, so the user comes
		// back to a fresh start; Don't Allow only closes the dialog and the screen carries on
		// without a location request.
		try 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Location Services are turned off. Please turn them on in order to use VenueChat.")
			.setCancelable(false)
			.setPositiveButton("Allow",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
					startActivityForResult(
							new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					finish();
				}
			})
			.setNegativeButton("Don't Allow",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			// This setting on the built dialog replaces the builder's setCancelable(false), so the
			// back key can still close the alert.
			alert.setCancelable(true);
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when an active network exists and reports itself both connected and available;
	 * with no active network getActiveNetworkInfo gives null and the result is false.
	 */
	public boolean isNetworkOn()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		return(info != null && info.isConnected() && info.isAvailable());
	}

	/**
	 * Reads server defaults on a worker thread and copies them into static settings on
	 * ImageFileManipulation and MyApplication. Example: picResX 800 with multiplier 0.5 sets both
	 * upload widths to 400, while a picResX of 0 leaves the previous widths. The required keys are
	 * read with getInt and getDouble, which throw JSONException when a key is missing; the catch
	 * then ends the update with the fields set before that point already applied.
	 */
	private void getAppDefaults()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					JSONObject objJsonObject = App.getInstance().getAppDefaults();
					Logger.printLog(2, objJsonObject.toString());
					if(objJsonObject!=null && objJsonObject.toString().length() >0 )
					{
						String deleteCacheInterval = null;
						int picResX = objJsonObject.getInt("picResX");
						int picResY = objJsonObject.getInt("picResY");
						double picResXMultiplie = objJsonObject.getDouble("picResXMultiplier");
						double picResYMultiplie = objJsonObject.getDouble("picResYMultiplier");
						
						if(objJsonObject.has("deleteCacheInterval"))
							deleteCacheInterval = objJsonObject.getString("deleteCacheInterval");
						
						if(objJsonObject.has("imageCompressionFactor"))
							ImageFileManipulation.IAMGE_COMPRESSION_RATIO =  objJsonObject.getDouble("imageCompressionFactor");
						
						if(picResX!=0)
						{
							ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD  =  (int)(picResX*picResXMultiplie);
							ImageFileManipulation.PROFILE_IMAGE_WIDTH_TO_UPLOAD  =  (int)(picResX*picResXMultiplie);
						}
						if(picResY!=0)
						{
							ImageFileManipulation.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD  =  (int)(picResY*picResYMultiplie);
							ImageFileManipulation.PROFILE_IMAGE_HEIGHT_TO_UPLOAD  =  (int)(picResY*picResYMultiplie);
						}
						
						// The stored interval is loaded on every run; "NA" means none has been
						// stored yet.
						SharedPreferences pref = FeedVenueActivity.this.getPreferences(MODE_PRIVATE);
						ImageFileManipulation.DELETE_CACHE_INTERVAL = pref.getString("deleteCacheInterval", "NA");
						
						// A server interval is stored, with a fresh delete date, only when it
						// differs from the stored one, so an unchanged interval keeps its original
						// due date instead of being pushed forward on each launch.
						if(deleteCacheInterval!=null && !ImageFileManipulation.DELETE_CACHE_INTERVAL.equals(deleteCacheInterval))
						{
							storeCacheInterval(deleteCacheInterval);
							ImageFileManipulation.DELETE_CACHE_INTERVAL = deleteCacheInterval;
						}
						
						// "never" skips the date check. Otherwise the file cache is cleared on or
						// after the stored MM/dd/yyyy deleteDate, and the date then moves on by the
						// interval; a stored "NA" never matches.
						if(!ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("never"))
						{
							String deleteDate = pref.getString("deleteDate", "NA");
							String currentDate = getCurrentDate();
							SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
							Date due = format.parse(deleteDate, new ParsePosition(0));
							if(due != null && !due.after(format.parse(currentDate, new ParsePosition(0))))
							{
								// After clearing, the same interval is stored again, which
								// computes the next due date from today; for example a weekly
								// interval moves the due date to seven days after the clearing.
								clearCache();
								storeCacheInterval(ImageFileManipulation.DELETE_CACHE_INTERVAL);
							}
						}
						
						// Server values in seconds become milliseconds, so 30 becomes 30000; trend
						// miles and hours are copied unchanged.
						MyApplication.MESSAGE_REFRESH_INTERVAL_SECS=objJsonObject.getInt("messageRefreshIntervalSecs")*1000;	
						MyApplication.COUNT_REFRESH_INTERVAL_SECS=objJsonObject.getInt("countRefreshIntervalSecs")*1000;
						MyApplication.MYINBOX_REFRESH_INTERVAL_SECS=objJsonObject.getInt("myInboxRefreshIntervalSecs")*1000;
						MyApplication.DEFAULT_TREND_MILES=objJsonObject.getInt("defaultTrendMiles");
						MyApplication.DEFAULT_TREND_HOURS=objJsonObject.getInt("defaultTrendHours");
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Saves the interval together with its next due date: "daily", "weekly" and "monthly" add 1, 7
	 * and 30 days to today, and any other value, including "never" and "atexit", stores "NA" as
	 * the date. commit writes synchronously on the calling thread.
	 */
	private void storeCacheInterval(String deleteCacheInterval)
	{
		SharedPreferences pref = FeedVenueActivity.this.getPreferences(MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("deleteCacheInterval", deleteCacheInterval);
		String deleteDate = "NA";
		if(deleteCacheInterval.equals("daily"))
		{
			deleteDate = getDeleteDate(1);
		}
		else if(deleteCacheInterval.equals("weekly"))
		{
			deleteDate = getDeleteDate(7);
		}
		else if(deleteCacheInterval.equals("monthly"))
		{
			deleteDate = getDeleteDate(30);
		}
		
		edit.putString("deleteDate", deleteDate);
		edit.commit();
	}
	
	/**
	 * Today as MM/dd/yyyy, the same pattern getAppDefaults uses to parse the stored due date; an
	 * empty string comes back if formatting throws.
	 */
	private String getCurrentDate()
	{
		String currentDate = "";
		try
		{
		Calendar cal = Calendar.getInstance();
		 currentDate =	new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return currentDate;
	}
	
	/**
	 * Builds today as an unpadded M/d/yyyy string and parses it back with the padded pattern
	 * (SimpleDateFormat accepts unpadded digits when parsing), which gives today at midnight; the
	 * days are added and the result is formatted padded. For 7 the result is the date one week
	 * from today. Any exception yields an empty string.
	 */
	private String getDeleteDate(int noOfDueDate)
	{
		String newDate = "";
		try
		{
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
			Calendar cal = Calendar.getInstance();
			String currentDate =	(cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
			cal.setTime(objSimpleDateFormat.parse(currentDate));
			cal.add(Calendar.DATE, noOfDueDate);
			newDate = objSimpleDateFormat.format(cal.getTime());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return newDate;
		
	}
	
	/**
	 * Clears the file cache on whatever thread calls it: the worker thread in getAppDefaults, the
	 * main thread in the exit dialog.
	 */
	private void clearCache()
	{
			FileCache objFileCache=new FileCache(FeedVenueActivity.this);
			objFileCache.clear();
	}
	
	/**
	 * Clears profile pictures from both the file cache and the memory cache on a worker thread, so
	 * the exit dialog can finish the activity without waiting for it.
	 */
	private void deleteProfilePics()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					UpdatedProfileImageLoader objProfileImageLoader = new UpdatedProfileImageLoader(getApplicationContext(), true, true);
					objProfileImageLoader.clearProfilePicFileCache();
					objProfileImageLoader.clearProfilePicMemoryCache();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Exit resets the stored search keyword to "NA" and the tab index to 3 for the next session.
	 */
	private void resetPreferences(){
		AppPrefrences pref = new AppPrefrences(this);
		pref.putString("last_keyword", "NA");
		pref.putInteger("tabIndex", 3);
		pref.commit();
	}

	/**
	 * Uses the raw display size, so the result depends on orientation: 720 x 1280 in portrait
	 * gives true, the same screen as 1280 x 720 gives false, and 480 x 800 gives false.
	 */
	private boolean isHighResolutionDevice() {
		boolean isHighResolution = false;
		WindowManager w =  getWindowManager();  
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		if(width>650 && height>1024){
			isHighResolution=true;
		}
		return isHighResolution;
	}
	
	/**
	 * Rebuilds the recent strip from MyApplication.recentVenues: old tiles are removed, then one
	 * tile is inflated per venue in list order. Each tile's root view carries its Venue as the tag
	 * and its inner background layout gets this activity as click listener. A null recent list
	 * throws at the size call, and the catch prints it before any tiles are touched.
	 */
	private void addRcentVenues()
	{
		try {
		int length=MyApplication.recentVenues.size();
		int indx;
		if(recentVenueLayout!=null)
			recentVenueLayout.removeAllViews();
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		for(indx=0;indx<length;indx++)
		{
			View view = inflater.inflate(R.layout.communityicon, null);
			TextView channelName=(TextView)view.findViewById(R.id.channelName);
			channelName.setText(MyApplication.recentVenues.get(indx).getName());
			LinearLayout layout=(LinearLayout)view.findViewById(R.id.channelLayoutBg);
			layout.setOnClickListener(this);
			// Venues with a welcome screen load it through the community loader and stretch it;
			// the others get the bundled default image with corners rounded by
			// getRoundedCornerBitmap at radius 10.
			if(MyApplication.recentVenues.get(indx).getWelcomeScreen()!=null)
			{
				ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
				objCommunityImageLoader.DisplayImage(MyApplication.recentVenues.get(indx).getWelcomeScreen().getKeyname(), channelBg);
				channelBg.setScaleType(ScaleType.FIT_XY);
			}
			else
			{
				Bitmap defaultBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.default_create_channel);
				ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
				channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBitmap, 10));
			}
			if(MyApplication.recentVenues.get(indx).getIsPasswordProtected())
			{
				ImageView imgLock=(ImageView)view.findViewById(R.id.lock_channel);
				imgLock.setVisibility(View.VISIBLE);
			}
	
			TextView msgCount=(TextView)view.findViewById(R.id.msgCount);
			// The count is prefixed with an empty string because setText with a bare int would be
			// read as a resource id.
			msgCount.setText(""+MyApplication.recentVenues.get(indx).getNumMessages());
			
			LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(3, 3, 0, 3);
			view.setTag(MyApplication.recentVenues.get(indx));
			recentVenueLayout.addView(view,layoutParams);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	/**
	 * Arrow images follow the strip's scroll position: lifting a finger starts the custom scroll
	 * view's stop detection, and when scrolling stops every tile lying fully inside the visible
	 * rectangle is checked. Returning false leaves the touch to the scroll view itself, so
	 * scrolling still works.
	 */
	private void initRecentVenuesViews()
	{
		recentVenueScroll.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction()==MotionEvent.ACTION_UP)
					recentVenueScroll.startScrollerTask();
				return false;
			}
		});
		
		recentVenueScroll.setOnScrollStopListner(new onScrollStopListner() 
		{		
			@Override
			public void onScrollStoped() 
			{
		        Rect scrollBounds = new Rect();
		        recentVenueScroll.getDrawingRect(scrollBounds);
		        Rect childBounds = new Rect();
		        for(int i=0; i<recentVenueLayout.getChildCount(); i++)
				{
		        	View child=recentVenueLayout.getChildAt(i);
					child.getHitRect(childBounds);
					if(scrollBounds.contains(childBounds)){
						//here we have visible child on index i
						if(i==MyApplication.recentVenues.size()||i==MyApplication.recentVenues.size()-1||i==MyApplication.recentVenues.size()-2){
							tleftArr.setImageResource(R.drawable.fw_arrow);
						}else{
							tleftArr.setImageResource(R.drawable.fw_arrow2);
						}
						
						if(i==1||i==2||i==3){
							tRightArr.setImageResource(R.drawable.backward_arrow);
						}else{
							tRightArr.setImageResource(R.drawable.backward_arrow2);
						}
					}
				}
			}
		});
	
	}
	
	/**
	 * Method to get most popular venue from server.
	 */
	private void getPopularVenues()
	{
		// Replaces MyApplication.popularVenue from a worker thread; nothing redraws afterwards, so
		// the new list shows only when a later task draws the popular views.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MyApplication.popularVenue = App.getInstance().getPopular();
			}
		}).start();
	}
	
	/**
	 * Method to get favorite venue of current logged in user from server.
	 */
	private void getFavoriteVenues()
	{
		// Fetches favorites only when a profile exists; addFavoritesvenue reads the result later,
		// and a fetch that has not finished yet leaves the previous value in place.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(App.getInstance().getProfile()!=null)
				{
					MyApplication.favoriteVenues = App.getInstance().getFavorites();
				}
			}
		}).start();
	}
	
	/**
	 * Method to get notification history  of current logged in user from server. 
	 */
	private void getNotificationHistory() {
		// Loads the current user's notification history into MyApplication.notificationHistory on
		// a worker thread, passing 0L as the second argument; without a profile nothing is
		// fetched.
		new Thread(new Runnable() {
			public void run() {
				if (App.getInstance().getProfile() != null) {
					MyApplication.notificationHistory = App.getInstance()
							.getNotificationHistory(
									App.getInstance().getProfile().getUserId(),
									0L);
				}
			}
		}).start();
	}
	
	/**
	 * Method used to save current venue name.
	 * @param name :Name of venue
	 */
	private void saveActualVenueName(String name)
	{
		// Stored under "geoName"; setFeedVenueView writes the current venue's name and the exit
		// dialog writes "NA".
		AppPrefrences pref = new AppPrefrences(this);
		pref.putString("geoName", name);
		pref.commit();
	}
	
	/**
	 * onResume() method of Activity.
	 */
	@Override
	protected void onResume()
	{
		// Runs every time the screen returns. Open popups are dismissed first so no channel picker
		// or menu is left over from before; the rest refreshes the badge, the start-conversation
		// label and the counters that other conversation screens read.
		super.onResume();
		try
		{
			if(popup!=null){
				popup.dismiss();
			}
			if(menuPopup!=null){
				menuPopup.dismiss();
			}
			if(reload == 1){
				reload = 0;

			}else{
			// The badge is shown only when the count string exists and does not start with "0", so
			// "3" shows it and "0" hides it; getCountUpdates and COUNT_BAGES come from the base
			// activity.
			if(getCountUpdates()!=null  && !getCountUpdates().startsWith("0"))
			{
				bages.setVisibility(View.VISIBLE);
				bages.setText(COUNT_BAGES);
			}
			else
			{
				bages.setVisibility(View.GONE);
			}	
			if (App.getInstance().getProfile() != null) {
				String name = null;
				// Names longer than 15 characters are cut to 15 and followed by five dots, so a
				// 20-character name shows its first 15 characters and "....."; an empty user name
				// falls back to the nickname.
				if (App.getInstance().getProfile().getUserName().length() > 15) {
					name = App.getInstance().getProfile().getUserName()
							.substring(0, 15) + ".....";
				}
				if (name == null) {
					name = App.getInstance().getProfile().getUserName();
				}
				if (name == null || name.length() == 0) {
					name = App.getInstance().getProfile().getNickname();
				}
				startYakking.setText(getString(R.string.startnewconvas) + name);
			}

			// Resetting the counts and clearing the saved state of the three conversation screens
			// makes each of them load from the start the next time it opens.
			MY_POST_COUNT = 20;
			PublicConversationActivity.state = null;
			MY_INBOX_COUNT = 20;
			PrivateConversationActivity.state = null;
			MY_START_CONV_COUNT = 20;
			ReadConversationsActivity.state = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * onPause() method of Activity.
	 */
	public void onPause() {
		// Audio from a feed row stops when the screen leaves the foreground; a paused player is
		// kept.
		super.onPause(); 
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			release();
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	/**
	 * onStop() method of Activity.
	 */
	@Override
	protected void onStop() 
	{
		// Remembers the venue for the next start: the profile's venue first, else the saved venue,
		// else 0. A missing profile throws at getVenue, and the catch then skips the write.
		super.onStop();
		try
		{
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			Editor edit = pref.edit();
			int venueId = 0;
			if(App.getInstance().getProfile().getVenue()!=null){
				venueId = App.getInstance().getProfile().getVenue().getVenueId();
			}else if(App.getInstance().savedVenue!=null){
				venueId = App.getInstance().savedVenue.getVenueId();
			}
			edit.putInt("venueId", venueId);
			edit.commit();		
			if(App.getInstance().savedVenue!=null){
				// The saved venue is copied to MyApplication.appVenue, where it stays reachable
				// after this activity is gone.
				MyApplication.appVenue = App.getInstance().savedVenue;
			}
			isInFront = false;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	/**
	 * onKeyDown() is used to handle back key press .
     * @param keyCode: key pressed value 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is handled in order: close an open drawer; leave a super venue for its stored
		// parent; close the channel popup; otherwise ask whether to exit. Keys other than back
		// return false and keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(isDrawerVisible())
			{
				closeMenu();
				return true;
			}
			else if(App.getInstance().savedVenue!=null && App.getInstance().savedVenue.isSuperVenue() && App.getInstance().superVenueParent!=null)
			{
				// The parent link is cleared before the restart, so a second back from the parent
				// venue does not return to the same parent again.
				App.getInstance().savedVenue=App.getInstance().superVenueParent;
				App.getInstance().superVenueParent=null;
				App.getInstance().restart(FeedVenueActivity.this);
				return true;
			}
			else
			{
				// The popup field is cleared after dismissing, so the next back press reaches the
				// exit alert.
				if(popup!=null){
					popup.dismiss();
					popup = null;
				}else{
					showExitAlert();
				}
			}
		}
		return false;
	}
	
	/**
	 * Method used to show alert to user if he wants to exit APP
	 */
	private void showExitAlert() {
		// Yes clears the file cache only when the interval is "atexit", clears profile pictures,
		// resets the keyword and tab preferences, stores geoId 0 and geoName "NA", empties every
		// entry in the password_pref preferences, marks appIsOpen false and finishes the activity.
		// No only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
	       .setCancelable(false)
	       .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	       {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	        	   if(ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("atexit"))
	        	   {
	        		   clearCache();
	        	   }
	        	   deleteProfilePics();
	        	   resetPreferences();
	        	   saveGEOLocationId(0);
	        	   saveActualVenueName("NA");
	        	   SharedPreferences pref = getSharedPreferences(
							"password_pref", Context.MODE_PRIVATE);
					pref.edit().clear().commit();
					 SharedPreferences settings = getSharedPreferences("bravemex.preffnames.user", Context.MODE_PRIVATE);
		                Editor editor = settings.edit();
		                editor.putBoolean("appIsOpen", false);
		                editor.commit();
	               FeedVenueActivity.this.finish();
	           }
	       })
	       .setNegativeButton("No", new DialogInterface.OnClickListener() 
	       {
	           public void onClick(DialogInterface dialog, int id)
	           {
	                dialog.cancel();
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * onDestroy() method of Activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancelling both the task and the timer stops any further user-info fetch; both location
		// listeners are removed because a fix may never have arrived to unregister them.
		super.onDestroy();
		if(objNotificationTask!=null)
		{
			objNotificationTask.cancel();
			objNotificationTask=null;
		}
		if(settingTimer!=null){
			settingTimer.cancel();
			settingTimer = null;
		}
		if(locationManager!=null){
			if(locationListenerNetwork!=null){
				locationManager.removeUpdates(locationListenerNetwork);
			}
			if(locationListenerGps!=null){
				locationManager.removeUpdates(locationListenerGps);
			}
		}
	}

	/**
	 * onActivityResult() method of Activity.
	 * This method capture the result comes from different activities
	 * which are call for result and perform accordingly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes each returned screen by request code. Code 91 from the post screens has no case
		// of its own and ends in the default branch.
		switch(requestCode)
		{
		// Code 1 comes from the login screens started in handleNotification; the conversation
		// screen is restarted whatever the result code.
		case 1:
			App.getInstance().restartConver(this);
			break;
			
		case VENUE_REFRESH_REQUEST_CODE:
			// An OK result with data writes the returned comment count and like state into the row
			// at the returned position and redraws the list; a missing extra or bad position is
			// swallowed by the empty catch.
			if(resultCode==RESULT_OK){
				if(data!=null){
					try{
						int position=data.getExtras().getInt("position");
						int size=data.getExtras().getInt("size");
						venueFeeds.get(position).setNumMessages(size);
						venueFeeds.get(position).setLike(data.getExtras().getBoolean("selectedConversation"));
						objFeedAdapter.notifyDataSetChanged(); 
					}catch(Exception e){}
				}
				
			}else if(resultCode==RESULT_CANCELED){
				// A cancelled comment screen reloads the whole feed; FeedTask reads its venue from
				// the first nearby venue, not from this argument.
				new FeedTask().execute(App.getInstance().savedVenue.getVenueId());	
			}
			break;
			
		case READ_CONVERSATION_REQUEST_CODE:
			// RESULT_FIRST_USER checks the toggle, and its change listener then moves the view
			// switcher to the next child.
			if(resultCode==RESULT_FIRST_USER){
				feedChannelTgl.setChecked(true);
			}
			break;
			
		case 4:
			// Code 4 comes from ProtectedVenueVerification; on OK the venue held in selectedVenue
			// since the tap is opened.
			if (resultCode == RESULT_OK) {
				showVenueDetailView();
			}
			break;
			
		case GALLERY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {

				try {
					// The content URI is copied into a newly named file under .BraveMex on
					// external storage, so the rotation and shrinking steps below can work on a
					// plain file path.
					image = data.getData();
					if (image != null) {
						InputStream is = getContentResolver().openInputStream(image);
						currentFileName = ImageFileManipulation.getFileName()
								+ ".jpeg";
						imageName = Environment.getExternalStorageDirectory() + "/.BraveMex/"
								+ currentFileName;
						OutputStream os = new FileOutputStream(new File(
								imageName));
						Utils.CopyStream(is, os);
						os.close();
						if(is!=null){
							is.close();
						}

						try {
							File file = new File(imageName);
							Uri imgUri = Uri.fromFile(file);
							// Orientation is read from the copied file, not from the original
							// content URI.
							String orrientation = PhotoUtil.getImageOrientation(imgUri);

							InputStream inputStream = getContentResolver()
									.openInputStream(imgUri);
							Options options = new Options();
							options.inTempStorage = new byte[16 * 1024];
							// A bounds-only decode fills outWidth and outHeight without allocating
							// pixels.
							options.inJustDecodeBounds =true;
							BitmapFactory.decodeStream(new FileInputStream(imgUri.getPath()), null,
									options);

							// height and width of bitmap
							int IMAGE_MAX_SIZE =640;
							// The sample size is the power of two nearest to max(width, height) /
							// 640 on a log scale: a 2560-pixel side gives log(0.25) / log(0.5) = 2
							// and scale 4; a 1000-pixel side gives about 0.64, rounded to 1, so
							// scale 2; 640 pixels or less keeps scale 1.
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

							Options outOptions = new Options();
							outOptions.inSampleSize = scale;
							outOptions.inPurgeable = true;
							outOptions.outHeight = 480;
							outOptions.outWidth = 640;
							Bitmap bitmap= BitmapFactory.decodeStream(inputStream, null,
									outOptions);
							// this bitmap is used for get the image orientation

							boolean rotate = PhotoUtil.checkOrrintation(orrientation,bitmap);
							bitmap.recycle();
							if (rotate) {
								PhotoUtil.rotate(imgUri, 90, FeedVenueActivity.this);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Scale the image down to the upload size.
						shrinkBitmap(imageName,
								ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD,
								ImageFileManipulation
										.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD);

						// Opens screen to post media as conversation
						openPostConversation();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;

		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:

			if (resultCode == RESULT_OK) {
				// A data URI in the returned intent wins; otherwise the URI stored in imageUri is
				// used.
				if (data != null && data.getData() != null) {
					image = data.getData();

				} else {

					image = imageUri;
				}
				if (image != null) {
					try {
						String orrientation = PhotoUtil.getImageOrientation(image);
						InputStream inputStream = getContentResolver()
								.openInputStream(image);
						Options options = new Options();
						options.inTempStorage = new byte[16 * 1024];
						options.inJustDecodeBounds =true;
						BitmapFactory.decodeStream(new FileInputStream(image.getPath()), null,
								options);

						// height and width of bitmap
						int IMAGE_MAX_SIZE =640;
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

						Options outOptions = new Options();
						outOptions.inSampleSize = scale;
						outOptions.inPurgeable = true;
						outOptions.outHeight = 480;
						outOptions.outWidth = 640;
						Bitmap bitmap= BitmapFactory.decodeStream(inputStream, null,
								outOptions);
						// this bitmap is used for get the image orientation

						boolean rotate = PhotoUtil.checkOrrintation(orrientation,bitmap);
						bitmap.recycle();
						if (rotate) {
							PhotoUtil.rotate(image, 90, FeedVenueActivity.this);
						}


					} catch (Exception e) {
						e.printStackTrace();
					}

					// Shrinking rewrites the file at imageName; only FileNotFoundException is
					// caught here, and with it the post screen is not opened.
					try {
						// Scale the image down to the upload size.
						shrinkBitmap(
								imageName,
								ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD,
								ImageFileManipulation.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD);

						// Opens screen to post media as conversation
						openPostConversation();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Method used to compress the image to proper format.
	 *
	 * @param file: image file name
	 * @param width: desired width of image
	 * @param height: desired height of image
	 */
	public void shrinkBitmap(String file, int width, int height) throws FileNotFoundException 
	{
		// Decodes twice: a bounds-only pass picks a sample size from the larger of the two ratios,
		// then the real decode uses it. Example: 1600 x 1200 to 640 x 480 gives ceil(2.5) = 3 for
		// both ratios, so inSampleSize is 3, which the decoder rounds down to a power of two. When
		// both ratios are 1 or less the image is decoded at full size.
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight
				/ (float) height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth
				/ (float) width);

		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		// The source file is overwritten in place as JPEG at quality 100 times the compression
		// ratio, so a ratio of 0.75 gives quality 75.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(
				CompressFormat.JPEG,
				(int) (100 * ImageFileManipulation.IAMGE_COMPRESSION_RATIO),
				out);
		try {
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method used to open PostConversation Window.
	 */
	private void openPostConversation() 
	{
		// Passes the shrunk file path, its file name, the image URI, calledFrom 1 and the chosen
		// channel id to NewConversation; image must be set before this call, because toString on
		// null throws.
		Intent intent = new Intent(this, NewConversation.class);
		intent.putExtra("imagePath", imageName);
		intent.putExtra("currentFileName", currentFileName);
		intent.putExtra("imageUri", image.toString());
		intent.putExtra("calledFrom", 1);
		intent.putExtra("id", channelID);
		startActivityForResult(intent,ADD_CONVERSATION_CODE);
	}
	
	/**
	 *  Method used to initialize views present at bottom of the feed venue layout.
	 */
	private void initBottomBarViews()
	{
		// Wires the bottom bar: the start-conversation label opens the channel popup, the camera
		// icon opens the capture menu and lt_button opens the drawer menu as "home". The label
		// gets the plain start-conversation string here; onResume later sets it to the string
		// followed by the user name.
		startYakking = (TextView) findViewById(R.id.startYakking1);
		if (App.getInstance().getProfile() != null) {
			String name = null;
			if (App.getInstance().getProfile().getUserName().length() > 15) {
				name = App.getInstance().getProfile().getUserName()
						.substring(0, 15) + ".....";
			}
			if (name == null) {
				name = App.getInstance().getProfile().getUserName();
			}
			if (name == null || name.length() == 0) {
				name = App.getInstance().getProfile().getNickname();
			}
			startYakking.setText(R.string.startnewconv);
		}

		startYakking.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup();
			}
		});

		ImageView camera_Icon = (ImageView) findViewById(R.id.captureMedia);
		camera_Icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showMenuPopup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView dbutton = (ImageView) findViewById(R.id.lt_button);
		dbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					showMenu(v, "home");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void initalizeViews()
	{
		// The search icon opens NewSearch without finishing this screen.
		searchbt= (ImageView) findViewById(R.id.home_search);
		searchbt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(FeedVenueActivity.this,NewSearch.class);
				startActivity(intent);
			}
		});
		
		channelgrid = (ExpandableHeightGridView) findViewById(R.id.featured_channel_grid);
		// Expanded mode lets the grid take its full content height instead of scrolling inside the
		// page.
		channelgrid.setExpanded(true);
		fd_Progress=(ProgressBar)findViewById(R.id.fd_progressBar);
		
		recentVenueLayout=(LinearLayout)findViewById(R.id.recentChannel);
		recentBarLayout=(LinearLayout)findViewById(R.id.recentvis);
		recentVenueScroll=(ScrollViewCustom)findViewById(R.id.recentScroll);

		tRightArr=(ImageView)findViewById(R.id.tRightArr);
		tleftArr = (ImageView)findViewById(R.id.tleftArr);
		
		comtitle=(TextView)findViewById(R.id.comtitle);
		
		// The bottom bar, slide menu, recent-strip listeners and toggle are wired after all the
		// fields above are looked up, because their listeners use those fields.
		initBottomBarViews();
		createSlideMenue();
		initRecentVenuesViews();
		initToggleButton();

	}
	
	/**
	 * Checked shows the switcher's next child and unchecked its previous one. The switcher is
	 * looked up after the listener is registered; this works because the listener fires only on
	 * later state changes.
	 */
	private void initToggleButton()
	{
		feedChannelTgl = (ToggleButton)findViewById(R.id.feed_channel);
		feedChannelTgl.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				try
				{
					if(isChecked)
						feedCHannelViewSwitcher.showNext();
					else
						feedCHannelViewSwitcher.showPrevious();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		feedCHannelViewSwitcher = (ViewSwitcher)findViewById(R.id.feed_channel_sw);
	}
	
	/**
	 * Method for show the popup option to take a picture
	 * or start talking in a channel.
	 */
	private void showMenuPopup()
	{
		// Shows a bottom popup of POPUP_HEIGHT with three buttons: cancel, a camera button that
		// picks a channel for a picture, and a second button that picks a channel for talking.
		// Both choice buttons close this popup before opening the channel popup, so only one popup
		// is on screen at a time.
		try {
			LinearLayout viewGroup = (LinearLayout) FeedVenueActivity.this.findViewById(R.id.chng_bg_popup_menu);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.change_bg_menu,viewGroup);

			menuPopup = new PopupWindow(layout, LayoutParams.FILL_PARENT,
					MyApplication.POPUP_HEIGHT, true);
			menuPopup.setAnimationStyle(R.style.Animation_InOut);
			menuPopup.update();
			menuPopup.setOutsideTouchable(false);
			menuPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
			
			cancel = (Button) layout.findViewById(R.id.ch_bg_cancel);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					menuPopup.dismiss();
				}
			});
			
			camera = (Button) layout.findViewById(R.id.camera);
			camera.setText(R.string.takepic);
			camera.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					showPopupCamera(true);
				}
			});
			gallery= (Button) layout.findViewById(R.id.gallery);
			gallery.setText(R.string.createtalking);
			gallery.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					showPopupCamera(false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Method to display channel popup 
	 * used when user select any channel to start 
	 * a new conversation.
	 */
	protected void showPopup() 
	{
		// Shows a full-screen channel list for starting a text conversation. The empty
		// BitmapDrawable background is what lets a focusable PopupWindow close on the back key or
		// on outside touches. The search icon closes the popup, opens SwitchVenueActivity and
		// finishes this activity.
		LinearLayout viewGroup = (LinearLayout) FeedVenueActivity.this
				.findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.channel_popup, viewGroup);
		popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popup.setContentView(layout);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(R.style.Animation_InOut);
		popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
		TextView serach_icon=(TextView)layout.findViewById(R.id.serach_icon);
		serach_icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				startActivity(new Intent(FeedVenueActivity.this,SwitchVenueActivity.class));
				FeedVenueActivity.this.finish();
				
			}
		});
		
		initilizeListContnt(layout);
	}
	
	/**
	 * Method to display channel popup 
	 * used when user select any channel to click a image
	 * start new conversation.
	 */
	protected void showPopupCamera(final boolean isCamera ) 
	{
		// Same full-screen channel list as showPopup, but a tapped channel opens CameraActivity;
		// isCamera decides whether it is opened for a picture or for talking.
		LinearLayout viewGroup = (LinearLayout) FeedVenueActivity.this
				.findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.channel_popup, viewGroup);
		popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(R.style.Animation_InOut);
		popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
		TextView serach_icon=(TextView)layout.findViewById(R.id.serach_icon);
		serach_icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				startActivity(new Intent(FeedVenueActivity.this,SwitchVenueActivity.class));
				FeedVenueActivity.this.finish();
				
			}
		});
		initilizeListContntCamera(layout,isCamera);
	}
	
	/**
	 * Method to display and inflate custom list layout
	 * in camera popup window.
	 * @param layout : View of list Layout.
	 * @param isCamera :flag used to indicate if camera popup is called .
	 */
	private void initilizeListContntCamera(View layout,final boolean isCamera) {
		// A tap shows the row's check mark, stores the channel as App's saved channel and in the
		// static channelID, and 100 ms later closes the popup and opens CameraActivity with
		// "talking" set to the opposite of isCamera.
		ListView list = (ListView) layout.findViewById(R.id.list);
		adapter = new Channel_List_Adapter(this, Channel_list_Popup);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				try 
				{
					ImageView img = (ImageView) view.findViewById(R.id.selected_imag);
					img.setVisibility(View.VISIBLE);
					App.getInstance().savedChanel=Channel_list_Popup.get(position);
					channelID=Channel_list_Popup.get(position).getChannelId();
					if (isCamera) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								Intent i = new Intent(FeedVenueActivity.this,CameraActivity.class); 
								i.putExtra("id", channelID);
								i.putExtra("talking", false);
								startActivity(i);
							}
						}, 100);

					} else {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								Intent i = new Intent(FeedVenueActivity.this,CameraActivity.class);
								i.putExtra("id", channelID);
								i.putExtra("talking", true);
								startActivity(i);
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
	 * Rows whose view has no id are ignored. A valid tap shows the check mark, and 100 ms later
	 * closes the popup, clears App's saved conversation, stores the channel and opens
	 * NewConversation with calledFrom 1 and that channel id under request code 91.
	 */
	private void initilizeListContnt(View layout)
	{
		ListView list = (ListView) layout.findViewById(R.id.list);
		adapter = new Channel_List_Adapter(this, Channel_list_Popup);
		list.setAdapter(adapter);
		list.setDivider(getResources().getDrawable(R.drawable.select_channel_line));
		list.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
			{
				try
				{
					if (view.getId() != View.NO_ID) 
					{
						ImageView img = (ImageView) view.findViewById(R.id.selected_imag);
						img.setVisibility(View.VISIBLE);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								popup.dismiss();
								App.getInstance().savedConversation=null;
								App.getInstance().savedChanel=Channel_list_Popup.get(position);
								Intent intent = new Intent(FeedVenueActivity.this,NewConversation.class);
								intent.putExtra("calledFrom", 1);
								intent.putExtra("id", Channel_list_Popup.get(position).getChannelId());
								startActivityForResult(intent,ADD_CONVERSATION_CODE);
							}
						}, 100);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Fetches feed conversations on a worker thread, sending the venue password only for protected
	 * venues, then merges on the UI thread. "new" inserts the batch at the front in its own order,
	 * so feeds [x, y] with batch [a, b] become [a, b, x, y]; any other value appends. A "new"
	 * fetch also ends the pull-to-refresh animation, even when nothing arrived.
	 */
	private void refreshFeeds(final String newOld, final long timestamp)
	{
		new Thread(new Runnable() 
		{

			public void run() 
			{
				final ArrayList<Conversation> temp = new ArrayList<Conversation>(
						App.getInstance().getVenueFeedConversations(
								App.getInstance().getProfile().getUserId(),
								App.getInstance().savedVenue.getVenueId(),
								newOld, 
								timestamp,
								App.getInstance().savedVenue.getIsPasswordProtected() ? App
										.getInstance().getVenuePassword(
												App.getInstance().savedVenue
														.getVenueId() + "")
										: null));

				FeedVenueActivity.this.runOnUiThread(new Runnable() 
				{
					public void run() {
						if(newOld.equals("new"))
							feedListview.onRefreshComplete();
						if (temp != null && temp.size() > 0) 
						{
							for (int indx = 0; indx < temp.size(); indx++) {
								if (newOld.equals("new")) 
								{
									venueFeeds.add(indx, temp.get(indx));
								} else {
									venueFeeds.add(temp.get(indx));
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
	 * Same fetch and merge as refreshFeeds without ending the pull-to-refresh animation; getList
	 * uses this one, with "new" and the newest row's timestamp, for background refreshes.
	 */
	private void refreshFeed(final String newOld, final long timestamp)
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				final ArrayList<Conversation> temp = new ArrayList<Conversation>(
						App.getInstance().getVenueFeedConversations(
								App.getInstance().getProfile().getUserId(),
								App.getInstance().savedVenue.getVenueId(),
								newOld, 
								timestamp,
								App.getInstance().savedVenue.getIsPasswordProtected() ? App
										.getInstance().getVenuePassword(
												App.getInstance().savedVenue
														.getVenueId() + "")
										: null));

				FeedVenueActivity.this.runOnUiThread(new Runnable() 
				{
					public void run() {
						if (temp != null && temp.size() > 0) 
						{
							for (int indx = 0; indx < temp.size(); indx++) {
								if (newOld.equals("new")) 
								{
									venueFeeds.add(indx, temp.get(indx));
								} else {
									venueFeeds.add(temp.get(indx));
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
	 * Method used to initialize view pager 
	 * which is used to show nearby venue.
	 * @param size : Number of items present in Page.
	 */	
	private void initializePager(int size)
	{
		// Shows the nearby pager and keeps its arrows in step with the page. Asking the parent not
		// to intercept lets horizontal swipes reach the pager inside the scrolling screen. Example
		// with noOfPages 3: page 0 shows backward_arrow and fw_arrow2, page 1 shows
		// backward_arrow2 and fw_arrow2, page 2 keeps backward_arrow2 and switches the right arrow
		// to fw_arrow.
		mViewPager=(ViewPager)findViewById(R.id.channel_pages_2);
		mViewPager.setVisibility(View.VISIBLE);
		mViewPager.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() 
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}

			@Override
			public void onPageScrollStateChanged(int state) 
			{
			}

			@Override
			public void onPageSelected(int pageNumber) 
			{
				if(pageNumber == 0 && noOfPages>0) 
				{
					fLeftArrow.setImageResource(R.drawable.backward_arrow);
					fRightArrow.setImageResource(R.drawable.fw_arrow2);
				}
				else if(pageNumber > 0) 
				{
					fLeftArrow.setImageResource(R.drawable.backward_arrow2);
						if(pageNumber>noOfPages-1) 
						{
							fLeftArrow.setImageResource(R.drawable.backward_arrow);
							fRightArrow.setImageResource(R.drawable.fw_arrow);
						}
						else if(pageNumber==noOfPages-1)
						{
							fRightArrow.setImageResource(R.drawable.fw_arrow);
						}
						else
						{
							fLeftArrow.setImageResource(R.drawable.backward_arrow2);
							fRightArrow.setImageResource(R.drawable.fw_arrow2);
						}
				}
			}
		});
	}

	/**
	 * Method used to initialize pager for popular venue
	 * @param size : Number of items (Channels) in page
	 */
	
	private void initializePagerPopular(int size) 
	{
		// Same page and arrow handling as initializePager, applied to the popular pager and the u
		// arrows; both read the shared noOfPages.
		mViewPagerPopular=(ViewPager)findViewById(R.id.channel_pages_1);
		mViewPagerPopular.setVisibility(View.VISIBLE);
		mViewPagerPopular.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				mViewPagerPopular.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		mViewPagerPopular.setOnPageChangeListener(new OnPageChangeListener()
		{

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}

			@Override
			public void onPageScrollStateChanged(int state) 
			{
			}

			@Override
			public void onPageSelected(int pageNumber) 
			{
				if(pageNumber == 0 && noOfPages>0) 
				{
					uLeftArr.setImageResource(R.drawable.backward_arrow);
					uRightArr.setImageResource(R.drawable.fw_arrow2);
				}
				else if(pageNumber > 0) 
				{
					uLeftArr.setImageResource(R.drawable.backward_arrow2);
						if(pageNumber>noOfPages-1 ) 
						{
							uLeftArr.setImageResource(R.drawable.backward_arrow);
							uRightArr.setImageResource(R.drawable.fw_arrow);
						}
						else if(pageNumber==noOfPages-1)
						{
							uRightArr.setImageResource(R.drawable.fw_arrow);
						}
						else
						{
							uLeftArr.setImageResource(R.drawable.backward_arrow2);
							uRightArr.setImageResource(R.drawable.fw_arrow2);
						}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The saved venue is written under "venue" so it is part of the saved instance state.
		if(App.getInstance().savedVenue!=null)
			outState.putSerializable("venue", App.getInstance().savedVenue);
	}
	
	/**
	 * Method used when user click on one of nearby venue 
	 * to show venue details.
	 */
	private void goToHome() 
	{
		// Makes the selected venue current, falling back to an existing saved venue, and stores it
		// on the profile. Without splash media App restarts straight into the venue; with it a
		// SplashScreen marked "NearBy" shows the splash key first. The activity finishes only when
		// a venue is available.
		try {
			if (selectedVenue != null) 
				App.getInstance().savedVenue = selectedVenue;
			
			if (App.getInstance().savedVenue != null) {
			
				App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
				if(App.getInstance().savedVenue.getSplashMedia()==null){
					App.getInstance().restart(this);
				}else{
					Intent splash = new Intent(this,SplashScreen.class);
					splash.putExtra("calledFrom", "NearBy");
					splash.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
					startActivity(splash);
				}
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Rebuilds the nearby strip: old tiles are always removed, and a null or empty nearby list
	 * leaves it empty. Each tile is tagged with its Venue and uses this activity as click
	 * listener, like the recent strip, and uses the inflater field set in setFeedVenueView.
	 */
	private void addNearbyVenues()
	{
		try 
		{
			if(nearbyVenueLayout!=null)
				nearbyVenueLayout.removeAllViews();
			
			if(MyApplication.nearbyVenue==null || MyApplication.nearbyVenue.size()<=0)
				return;
			
			int length=MyApplication.nearbyVenue.size();
			int indx;
		
			for(indx=0;indx<length;indx++)
			{
				View view = inflater.inflate(R.layout.user_channel_icon, null);
				TextView channelName=(TextView)view.findViewById(R.id.channelName);
				channelName.setText(MyApplication.nearbyVenue.get(indx).getName());
				LinearLayout layout=(LinearLayout)view.findViewById(R.id.channelLayoutBg);
				layout.setOnClickListener(this);
				if(MyApplication.nearbyVenue.get(indx).getWelcomeScreen()!=null)
				{
					ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
					objChannelImageLoader.DisplayImage(MyApplication.nearbyVenue.get(indx).getWelcomeScreen().getKeyname(), channelBg);
				}
				else
				{
					Bitmap defaultBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.default_create_channel);
					ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
					channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBitmap, 10));
				}
				if(MyApplication.nearbyVenue.get(indx).getIsPasswordProtected())
				{
					ImageView imgLock=(ImageView)view.findViewById(R.id.lock_channel);
					imgLock.setVisibility(View.VISIBLE);
				}
				
				if(MyApplication.nearbyVenue.get(indx).getIsPasswordProtected())
				{
					ImageView imgLock=(ImageView)view.findViewById(R.id.lock_channel);
					imgLock.setVisibility(View.VISIBLE);
				}
		
				TextView msgCount=(TextView)view.findViewById(R.id.msgCount);
				msgCount.setText(""+MyApplication.nearbyVenue.get(indx).getNumMessages());
				LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(3, 2, 0, 3);
				view.setTag(MyApplication.nearbyVenue.get(indx));
				nearbyVenueLayout.addView(view,layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same tile building as addNearbyVenues for the popular list; VenuesPaginationTask and stage 2
	 * of GetVenuesTask call it on the UI thread.
	 */
	private void addPopularVenues()
	{
		try 
		{
			if(popularVenueLayout!=null)
				popularVenueLayout.removeAllViews();
			
			if(MyApplication.popularVenue==null || MyApplication.popularVenue.size()<=0)
				return;
			
			int length=MyApplication.popularVenue.size();
			int indx;
			for(indx=0;indx<length;indx++)
			{
				View view = inflater.inflate(R.layout.user_channel_icon, null);
				TextView channelName=(TextView)view.findViewById(R.id.channelName);
				channelName.setText(MyApplication.popularVenue.get(indx).getName());
				LinearLayout layout=(LinearLayout)view.findViewById(R.id.channelLayoutBg);
				layout.setOnClickListener(this);
				if(MyApplication.popularVenue.get(indx).getWelcomeScreen()!=null)
				{
					ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
					objChannelImageLoader.DisplayImage(MyApplication.popularVenue.get(indx).getWelcomeScreen().getKeyname(), channelBg);
				}
				else
				{
					Bitmap defaultBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.default_create_channel);
					ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
					channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBitmap, 10));
				}
				if(MyApplication.popularVenue.get(indx).getIsPasswordProtected())
				{
					ImageView imgLock=(ImageView)view.findViewById(R.id.lock_channel);
					imgLock.setVisibility(View.VISIBLE);
				}
				
				if(MyApplication.popularVenue.get(indx).getIsPasswordProtected())
				{
					ImageView imgLock=(ImageView)view.findViewById(R.id.lock_channel);
					imgLock.setVisibility(View.VISIBLE);
				}
		
				TextView msgCount=(TextView)view.findViewById(R.id.msgCount);
				msgCount.setText(""+MyApplication.popularVenue.get(indx).getNumMessages());
				LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(3, 2, 0, 3);
				view.setTag(MyApplication.popularVenue.get(indx));
				popularVenueLayout.addView(view,layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws an opaque rounded rectangle into a transparent ARGB_8888 bitmap the size of the
	 * source, then draws the source with SRC_IN so only its pixels inside the rounded shape are
	 * kept. The rectangle reaches pixels below the bitmap, so with pixels 10 the bottom corners
	 * fall outside the bitmap and only the top corners come out rounded.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) 
	{
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
	            .getHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()+pixels);
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	/**
	 * Rebuilds the favorites strip with the trending tile layout and hides that layout's venue
	 * label; a null favorites list throws at the size call and the catch prints it before any
	 * views are cleared.
	 */
	private void addFavoritesvenue()
	{
		try 
		{
			LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			int length=MyApplication.favoriteVenues.size();
			int indx;
			if(favoriteVenueLayout!=null)
			{
				favoriteVenueLayout.removeAllViews();
			}
			for(indx=0;indx<length;indx++)
			{
				View view = inflater.inflate(R.layout.trending_channel_icon, null);
				TextView channelName=(TextView)view.findViewById(R.id.channelName);
				channelName.setText(MyApplication.favoriteVenues.get(indx).getName());
				LinearLayout layout=(LinearLayout)view.findViewById(R.id.channelLayoutBg);
				layout.setOnClickListener(this);
				if(MyApplication.favoriteVenues.get(indx).getWelcomeScreen()!=null)
				{
					ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
					objChannelImageLoader.DisplayImage(MyApplication.favoriteVenues.get(indx).getWelcomeScreen().getKeyname(), channelBg);
					channelBg.setScaleType(ScaleType.FIT_XY);
				}
				else
				{
					Bitmap defaultBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.default_create_channel);
					ImageView channelBg=(ImageView)view.findViewById(R.id.channelImage);
					channelBg.setImageBitmap(getRoundedCornerBitmap(defaultBitmap, 10));
				}
				if(MyApplication.favoriteVenues.get(indx).getIsPasswordProtected())
				{
					ImageView imgLock=(ImageView)view.findViewById(R.id.lock_channel);
					imgLock.setVisibility(View.VISIBLE);
				}
		
				TextView msgCount=(TextView)view.findViewById(R.id.msgCount);
				msgCount.setText(""+MyApplication.favoriteVenues.get(indx).getNumMessages());

				TextView channelV=(TextView)view.findViewById(R.id.channelVenue);
				channelV.setVisibility(View.GONE);
				
				LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(3, 3, 0, 3);
				view.setTag(MyApplication.favoriteVenues.get(indx));
				favoriteVenueLayout.addView(view,layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the feed of the first nearby venue when one exists, then always reloads every venue
	 * list through GetVenuesTask.
	 */
	private void callGetVenuesFeedTask(){
		try {
			if (MyApplication.nearbyVenue != null
					&& MyApplication.nearbyVenue.size() > 0) {
				new FeedTask().execute(MyApplication.nearbyVenue.get(0)
						.getVenueId());
			}
			new GetVenuesTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Refresh variant: both the feed reload and the in-place venue refresh run only when nearby
	 * venues are already known.
	 */
	private void RefreshGetVenuesFeedTask(){
		try {
			if (MyApplication.nearbyVenue != null
					&& MyApplication.nearbyVenue.size() > 0) {
				new FeedTask().execute(MyApplication.nearbyVenue.get(0)
						.getVenueId());
				new RefreshVenuesTask().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles taps on strip tiles, whose tag must hold a Venue. A protected venue with no password
	 * stored in App goes to ProtectedVenueVerification with request code 4, and the OK result
	 * later calls showVenueDetailView; any other venue opens at once.
	 */
	@Override
	public void onClick(View v) {
		selectedVenue=(Venue) v.getTag();
		if (selectedVenue.getIsPasswordProtected()
				&& App.getInstance().getVenuePassword(
						selectedVenue.getVenueId() + "") == null) {
			Intent intent = new Intent(this,
					ProtectedVenueVerification.class);
			intent.putExtra("venueId", selectedVenue.getVenueId() + "");
			intent.putExtra("venueName", selectedVenue.getName());
			intent.putExtra("creatorName",
					selectedVenue.getCreateUserNickname());
			intent.putExtra("creatorId", selectedVenue.getCreateUserId());
			this.startActivityForResult(intent, 4);
		} else {
			showVenueDetailView();
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid items from the pagers and the nearby grid carry their Venue as the view tag, so
		// grid taps follow the same path as strip taps.
		selectedVenue = (Venue) view.getTag();
		if (selectedVenue.getIsPasswordProtected()
				&& App.getInstance().getVenuePassword(
						selectedVenue.getVenueId() + "") == null) {
			Intent intent = new Intent(this,
					ProtectedVenueVerification.class);
			intent.putExtra("venueId", selectedVenue.getVenueId() + "");
			intent.putExtra("venueName", selectedVenue.getName());
			intent.putExtra("creatorName",
					selectedVenue.getCreateUserNickname());
			intent.putExtra("creatorId", selectedVenue.getCreateUserId());
			this.startActivityForResult(intent, 4);
		} else {
			showVenueDetailView();
		}
	}

	/**
	 * Makes the selected venue App's saved venue, re-initialises the profile and moves the venue
	 * to the front of the recent list. A venue with splash media opens SplashScreen marked
	 * "welcome", the others open NewHomeActivity; the server is told about the new current venue
	 * afterwards.
	 */
	private void showVenueDetailView() 
	{
		App.getInstance().savedVenue = selectedVenue;
		App.getInstance().initProfile();
		
		if(MyApplication.recentVenues.contains(App.getInstance().savedVenue))
			MyApplication.recentVenues.remove(App.getInstance().savedVenue);
		MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
		if (App.getInstance().savedVenue.getSplashMedia() != null) 
		{
			Intent splash = new Intent(this, SplashScreen.class);
			splash.putExtra("calledFrom", "welcome");
			splash.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
			startActivity(splash);
		} 
		else 
		{
			startActivity(new Intent(this, NewHomeActivity.class));
		}
		setRecentVenue();
	}
	
	/**
	 * Reports the current venue for the user on a worker thread; only when the server accepts it
	 * is the venue moved to the front of the recent list again, the same remove-then-prepend step
	 * that keeps a single copy.
	 */
	private void setRecentVenue()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (App.getInstance().setCurrentVenue(App.getInstance().getProfile().getUserId(), App.getInstance().savedVenue.getVenueId())) 
				{
					if (MyApplication.recentVenues.contains(App.getInstance().savedVenue))
						MyApplication.recentVenues.remove(App.getInstance().savedVenue);
					MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
				}
			}
		}).start();

	}

	/**
	 * Ignores its argument and always asks for conversations newer than the first row's timestamp;
	 * with no feed loaded yet it does nothing.
	 */
	@Override
	public void getList(String newOld) 
	{
		if (venueFeeds != null && venueFeeds.size() > 0) 
			refreshFeed("new", venueFeeds.get(0).getTimestamp());
	}

	@Override
	public boolean isInFront()
	{
		return isInFront;
	}
	
	@Override
	public void update() 
	{
		// Called by App, possibly off the main thread; the handler turns it into getList on the
		// main thread.
		update.sendEmptyMessage(REFRESH_LIST);
		
	}
	
	/**
	 * Removes the loading view added by add_popularVenue_ProgressView and clears the field, so
	 * calling it twice is harmless.
	 */
	public void Remove_Userchannel_ProgressView() {
		if(loading_text!=null){
			popularVenueLayout.removeView(loading_text);
			loading_text=null;
		}
	}
	
	/**
	 * The loading view is stored in loading_text so Remove_Userchannel_ProgressView can take it
	 * out again.
	 */
	public void add_popularVenue_ProgressView(){
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 3, 0, 3);
		loading_text = inflater.inflate(R.layout.loading_view, null);
		popularVenueLayout.addView(loading_text);
	}
	
	/* stores the first-run flag */
	public void off_fisrt(boolean first) {
		// Persists the first-run flag under "first" and updates the in-memory copy;
		// RefreshVenuesTask calls it with false before each refresh.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("first", first);
		edit.commit();
		isFirstTime_sw=first;
	}
	
	/**
	 * Schedule threads to start
	 */
	private void scheduleAppThreads() 
	{
		// Starts App's two background threads; setFeedVenueView calls this after registering this
		// activity as the Update target.
		App.getInstance().startThread();
		App.getInstance().startMessageThread();
		Logger.printLog(5, "scheduleAppThreads start");
	}
	
	
	/**
	 * Grid adapter for the nearby grid. getView inflates a fresh tile on every call without
	 * reusing convertView, loads welcome images with the universal image loader from
	 * Client.FULL_API plus the key, and tags each tile with its Venue for onItemClick.
	 */
	private class ChannelAdapter extends ArrayAdapter<Venue>
	{
		private List<Venue> venueList=null;

		public ChannelAdapter(Context context, int textViewResourceId,List<Venue> objects) 
		{
			super(context, textViewResourceId, objects);
			venueList=objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view=getLayoutInflater().inflate(R.layout.communityicon, null);
			TextView name = (TextView)view.findViewById(R.id.channelName);
			name.setText(venueList.get(position).getName());
			ImageView image = (ImageView)view.findViewById(R.id.channelImage);
			if(venueList.get(position).getWelcomeScreen() != null)
			{
				ImageLoader.getInstance().displayImage(Client.FULL_API + venueList.get(position).getWelcomeScreen().getKeyname(), image);
			}
			else
			{
				image.setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_create_channel), 10));
			}
			if(venueList.get(position).getIsPasswordProtected())
			{
				ImageView lock = (ImageView)view.findViewById(R.id.lock_channel);
				lock.setVisibility(View.VISIBLE);
			}
			
			
			try {
				TextView msgCount = (TextView)view.findViewById(R.id.msgCount);
				msgCount.setText(""+venueList.get(position).getNumMessages());
				view.setTag(venueList.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * Picks the best location for CurrentLocationResult: it records which providers are enabled in
	 * the activity's fields, reports the newer of the GPS and network last known fixes, and only
	 * when neither exists registers a listener, GPS first.
	 */
	public class CurrentLocation 
	{
		CurrentLocationResult currentLocationResult;
		
		/**
		 * Returns false without any callback when both providers are off, and true otherwise, even
		 * when a listener was registered and no fix has arrived yet.
		 */
		public boolean getLocation(Context context, CurrentLocationResult result) 
		{
		    currentLocationResult = result;
		    try
		    {
		    	gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    }catch(Exception ex){}
		    
		    try
		    {
		    	network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    }catch(Exception ex){}
		 
		    if(!gps_enabled && !network_enabled)
		        return false;
		    
		    Location net_loc = null;
		    Location gps_loc = null;
		    if(gps_enabled)
		    	gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    if(network_enabled)
		    	net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    
		    // use the newest last known fix, otherwise wait for an update
		    if(gps_loc!=null && net_loc!=null)
		    {
		    	// Ties go to the network fix; with one fix missing the other is used, and with
		    	// both missing a listener is registered for a single update.
		    	if(gps_loc.getTime()>net_loc.getTime())
		    		currentLocationResult.gotLocation(gps_loc);
		    	else
		    		currentLocationResult.gotLocation(net_loc);
		    }
		    else if(gps_loc!=null)
		    	currentLocationResult.gotLocation(gps_loc);
		    else if(net_loc!=null)
		    	currentLocationResult.gotLocation(net_loc);
		    else if(gps_enabled)
		        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		    else if(network_enabled)
		        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		    return true;
		}
	}
	
	/**
	 * Callback for a location fix; gotLocation may run on a listener's thread, so implementations
	 * move UI work to the main thread themselves.
	 */
	public static abstract class CurrentLocationResult 
	{
		public abstract void gotLocation(Location location);
	}
	
	/**
	 * Reports the first GPS fix and unregisters itself when GPS was enabled, else unregisters the
	 * network listener, so one fix is delivered per request.
	 */
	LocationListener locationListenerGps = new LocationListener() 
	{
	    public void onLocationChanged(Location location) 
	    {
	        if(gps_enabled) {
		    	locationManager.removeUpdates(this);
		    } else if(network_enabled) {
		        locationManager.removeUpdates(locationListenerNetwork);
		    }
	        currentLocationResult.gotLocation(location);
	    }
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
		
	/**
	 * Mirror of locationListenerGps for the network provider.
	 */
	LocationListener locationListenerNetwork = new LocationListener() 
	{
	    public void onLocationChanged(Location location) 
	    {
	    	if(network_enabled) {
		    	locationManager.removeUpdates(this);
		    } else if(gps_enabled) {
		    	locationManager.removeUpdates(locationListenerGps);
		    }
	        currentLocationResult.gotLocation(location);
	    }
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 * Stops and releases the media player.
	 */
	public void release() 
	{
		// Safe to call with no player: it stops playback only while playing, releases, and sets
		// the field to null, which ends the progress thread started for that player.
		if (mediaPlayer !=null) 
		{
			if (mediaPlayer.isPlaying()) 
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * TimerTask that periodically refreshes the current user's info.
	 *
	 */
	private class NotificationTask extends TimerTask
	{
		/**
		 * Every run first replaces the shared user info with an empty UserInfo, then fetches it
		 * for the profile user only when a cached profile exists, so readers see empty info during
		 * the fetch and after a failed one.
		 */
		public void run()
		{
			try
			{
				MyApplication.objUserInfo = new UserInfo();
				if (App.getInstance().getCachedProfile() != null) 
					MyApplication.objUserInfo = App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId());
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Method used to add the "show more" footer to the feed list.
	 */
	private void addShowMoreOption(){
		 // The footer holds a label and a progress bar; FeedTask adds it only once, because
		 // footerView stays set afterwards.
		 footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_more, null);
		 loadText = (TextView)footerView.findViewById(R.id.loadText);
		 olderProgress =(ProgressBar)footerView.findViewById(R.id. loadProgress);
		feedListview.addFooterView(footerView);
	}
	
	/**
	 * The dialog is stored in the field so currentLocationResult can close it when the fix
	 * arrives.
	 */
	private void getCurrentLocation(){
		dialog = ProgressDialog.show(this, "Getting current Location", "Please wait...");
		currentLocation.getLocation(this, currentLocationResult);
	}
	
	/**
	 * Closes the progress dialog on the UI thread and passes longitude then latitude to App; a
	 * null location only closes the dialog.
	 */
	public CurrentLocationResult currentLocationResult = new CurrentLocationResult()
	{
		
		@Override
		public void gotLocation(final Location location) 
		{
			FeedVenueActivity.this.runOnUiThread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					dialog.dismiss();
					if(location!=null){
					App.getInstance().setLocation(location.getLongitude(), location.getLatitude());
					}
				}
			});
		}
	};

	@Override
	public void closeActivity() {
		// Lets the base activity or App end this screen.
		finish();
	}
	
	/**
	 * Replaces MyApplication.recentVenues with the server list when a profile exists, then on the
	 * UI thread shows or hides the recent strip. Arrows appear only with more than three recent
	 * venues, because up to three tiles need no scrolling.
	 */
	private class getRecentVenues extends AsyncTask<String, String, String>  {

		String keyword = "";

		@Override
		protected String doInBackground(String... params) {
			if (App.getInstance().getProfile() != null) 
				MyApplication.recentVenues = App.getInstance().
				getRecentVenue(App.getInstance().getProfile().getUserId());

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Points the grid adapter field at the recent list, though the nearby task later
			// replaces it.
			ChannelGridAdapter = new ChannelAdapter(getApplicationContext(), 
					R.layout.grid_item, MyApplication.recentVenues);

			if(MyApplication.recentVenues!= null && MyApplication.recentVenues.size()>0)
			{
				recentVenueScroll.setVisibility(View.VISIBLE);
				recentVenueLayout.setVisibility(View.VISIBLE);
				recentBarLayout.setVisibility(View.VISIBLE);
				addRcentVenues();
					if(MyApplication.recentVenues.size()>3){
					tRightArr.setVisibility(View.VISIBLE);
					tleftArr.setVisibility(View.VISIBLE);
					}else{
						tRightArr.setVisibility(View.GONE);
						tleftArr.setVisibility(View.GONE);
					}
				}
			else
			{
				recentVenueScroll.setVisibility(View.GONE);
				recentVenueLayout.setVisibility(View.GONE);
				recentBarLayout.setVisibility(View.GONE);
			}
		
		}

	}
	
	/**
	 * Loads up to the requested nearby venues into MyApplication.nearbyVenue, then sorts a
	 * separate copy by distance from App's current position; the unsorted vector stays the shared
	 * list and the sorted copy feeds the nearby grid.
	 */
	private class getNearbyVenues extends AsyncTask<String, String, String>  {

		String keyword = "";

		@Override
		protected String doInBackground(String... params) {
			Vector<Venue> venueVec = App.getInstance()
					.getVanues(true, 10, 20);
			MyApplication.nearbyVenue = venueVec;
			venueList = new ArrayList<Venue>();

			if (venueVec != null && venueVec.size() > 0) 
			{
				venueList.addAll(venueVec);
				Collections.sort(venueList, new Comparator<Venue>()
				{
					@Override
					public int compare(Venue lhs, Venue rhs) 
					{
						// Each comparison measures both venues from App's stored latitude and
						// longitude and saves the rounded-down metres on the venue with
						// setDistance, so after sorting every venue carries its distance; a venue
						// 1500.7 m away compares as 1500.
						Location locationB = new Location("point B");
						locationB.setLatitude(rhs.getLatitude());
						locationB.setLongitude(rhs.getLongitude());
						
						Location locationA = new Location("point A");
						locationA.setLatitude(App.getInstance().getLatitude());
						locationA.setLongitude(App.getInstance().getLongitude());
				        
						double rhsDistance = locationA.distanceTo(locationB);
						
						rhs.setDistance((long) rhsDistance);
						
						Location locationD = new Location("point D");
						locationD.setLatitude(lhs.getLatitude());
						locationD.setLongitude(lhs.getLongitude());
						
						Location locationC = new Location("point C");
						locationC.setLatitude(App.getInstance().getLatitude());
						locationC.setLongitude(App.getInstance().getLongitude());
				        
						double lhsDistance = locationC.distanceTo(locationD);
						
						
						lhs.setDistance((long) lhsDistance);
						
						return Long.valueOf(lhs.getDistance()).compareTo(rhs.getDistance());
					}
				});
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		
			// The adapter wraps venueList, which doInBackground rebuilt; with no venues it is an
			// empty list and the grid stays empty.
			ChannelGridAdapter = new ChannelAdapter(getApplicationContext(), 
					R.layout.grid_item, venueList);

			if(MyApplication.nearbyVenue!= null)
			{
				channelgrid.setAdapter(ChannelGridAdapter);
				// With no venue chosen yet, the first element of the unsorted
				// MyApplication.nearbyVenue, if any, becomes the saved venue.
				if (App.getInstance().savedVenue == null && !MyApplication.nearbyVenue.isEmpty()) {
					App.getInstance().savedVenue = MyApplication.nearbyVenue
							.firstElement();
				}
				
				channelgrid.setOnItemClickListener(FeedVenueActivity.this);
			}
		}

	}

	@Override
	public void saveGEOLocationId(int id)
	{
		// Stores the geo id; the exit dialog resets it to 0.
		AppPrefrences pref = new AppPrefrences(this);
		pref.putInteger("geoId", id);
		pref.commit();
	}
	
	/**
	 * Keeps two parallel comma-separated preferences, user ids and GCM tokens, where the same
	 * index pairs a user with a token. With no token yet the device registers with GCM; otherwise
	 * the current user is sent to the server when missing from the list or paired with a different
	 * index, and the lists are updated only when that server call succeeds.
	 */
	private void registrationGCM() 
	{
		try 
		{
			new Thread() {
				public void run() {
					SharedPreferences settings = getSharedPreferences(
							"bravemex.preffnames.user", Context.MODE_PRIVATE);

					final String regUserIds = settings.getString("regUserIds",
							"");
					final String regDeviceTokens = settings.getString(
							"regDeviceTokens", "");
					List<String> listIds = new ArrayList<String>();

					List<String> listTokens = new ArrayList<String>();
					// An empty id string leaves both lists empty, so indexOf gives -1 and the user
					// counts as unregistered.
					if (!regUserIds.equals("")) {
						listIds = new ArrayList<String>(
								Arrays.asList(regUserIds.split(",")));
						listTokens = new ArrayList<String>(
								Arrays.asList(regDeviceTokens.split(",")));
					}
					
					GCMRegistrar
							.checkDevice(App.getInstance().getAppContext());
					GCMRegistrar.checkManifest(App.getInstance()
							.getAppContext());
					String regId = GCMRegistrar.getRegistrationId(App
							.getInstance().getAppContext());
					if (regId.equals("")) 
					{
						GCMRegistrar.register(App.getInstance()
								.getAppContext(), "YOUR_GCM_SENDER_ID");
					} 
					else 
					{
						// Example: ids "4,9", tokens "a,b", user 9 with token "c": id index 1 and
						// token index -1 differ, so registration is sent; on success entry 1 is
						// removed from both lists and the pair is appended, giving "4,9" and
						// "a,c".
						if (((listIds.indexOf(""
								+ App.getInstance().getProfile().getUserId()) != listTokens
								.indexOf(regId) || (listIds.indexOf(""
								+ App.getInstance().getProfile().getUserId()) == -1))
								&& App.getInstance().registerUserForPushNotification(App.getInstance().getProfile()
										.getUserId(), regId))) 
						{
						
							if (listIds.contains(""
									+ App.getInstance().getProfile().getUserId())) 
							{
								int index = listIds.indexOf(""
										+ App.getInstance().getProfile()
										.getUserId());
								listIds.remove(index);
								listTokens.remove(index);
							}
							listIds.add(""
									+ App.getInstance().getProfile().getUserId());
							listTokens.add(regId);
							String gcmIds = Utils.join(listIds,",");
							String gcmTokens = Utils.join(listTokens, ",");
								Editor editor = settings.edit();
								editor.putString("regUserIds", gcmIds);
								editor.putString("regDeviceTokens", gcmTokens);
							editor.commit();
						}
					}
				};
			}.start();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	
	}

	/**
	 * Reloads all four venue lists in sequence on one worker thread and publishes a stage after
	 * each: 1 nearby pages, 2 popular pages, 3 recent, 4 favorites. An exception, such as a
	 * missing profile, ends the remaining stages; stages 3 and 4 are published even when their
	 * fetch returns null, and the UI then hides those strips.
	 */
	private class GetVenuesTask extends AsyncTask<Void, Integer, Integer> 
	{
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}

		@SuppressLint("UseSparseArrays")
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
			{
				// The old nearby list is emptied in place before the reference is replaced, so an
				// adapter still holding that list sees it empty.
				if(MyApplication.nearbyVenue!=null)
					MyApplication.nearbyVenue.clear();
				// Method used to get the nearby venue
				MyApplication.nearbyVenue = App.getInstance().getVanues(
						true, 10, 20);

				int length = 0;
				int indx = 0;
				int count = 0;
				int pageCount = 0;
				List<Venue> tempList = new ArrayList<Venue>();
				nearbyVenueMap = new HashMap<Integer, List<Venue>>();

				Venue objVenue = null;
				if (MyApplication.nearbyVenue != null && MyApplication.nearbyVenue.size() > 0) 
				{
					length = MyApplication.nearbyVenue.size();
					// Splits venues into pages of six: 14 venues give pages 0 and 1 with six each
					// and page 2 with two; exactly 12 give two full pages and no partial one,
					// because the leftover list is empty.
					for (indx = 0; indx < length; indx++) 
					{
						objVenue = MyApplication.nearbyVenue.get(indx);
						tempList.add(objVenue);
						count++;
						if (count == 6) 
						{
							count = 0;
							nearbyVenueMap
									.put(pageCount, new ArrayList<Venue>(tempList));
							tempList.clear();
							pageCount++;
						}
					}
				if (tempList.size() > 0) 
					nearbyVenueMap.put(pageCount,new ArrayList<Venue>(tempList));
				}

				if (nearbyVenueMap != null && nearbyVenueMap.size() > 0)
					publishProgress(1);


				tempList.clear();

				// As with nearby, the previous popular list is emptied in place before the new one
				// replaces it.
				if(MyApplication.popularVenue!=null)
					MyApplication.popularVenue.clear();
				MyApplication.popularVenue = App.getInstance().getPopular();
				if(MyApplication.popularVenue!=null)
					MyApplication.popularVenue.size();

				length = 0;
				indx = 0;
				count = 0;
				pageCount = 0;
				objVenue = null;
				List<Venue> tmpList = new ArrayList<Venue>();
				popularVenueMap = new HashMap<Integer, List<Venue>>();
				if (MyApplication.popularVenue != null
						&& MyApplication.popularVenue.size() > 0) 
				{
					length = MyApplication.popularVenue.size();
					for (indx = 0; indx < length; indx++) 
					{
						objVenue = MyApplication.popularVenue.get(indx);
						tmpList.add(objVenue);
						count++;
						if (count == 6) 
						{
							count = 0;
							popularVenueMap
									.put(pageCount, new ArrayList<Venue>(tmpList));
							tmpList.clear();
							pageCount++;
						}
					}
					if (tmpList.size() > 0) 
					popularVenueMap
							.put(pageCount, new ArrayList<Venue>(tmpList));
				}

				if (popularVenueMap != null && popularVenueMap.size() > 0)
					publishProgress(2);

				tmpList.clear();
				objVenue = null;

				// Recent and favorite lists are emptied in place, then replaced by reference with
				// the server results.
				if(MyApplication.recentVenues!=null)
					MyApplication.recentVenues.clear();
						MyApplication.recentVenues = App
						.getInstance().getRecentVenue(
								App.getInstance().getProfile().getUserId());
						publishProgress(3);

				
				if(MyApplication.favoriteVenues!=null)
				MyApplication.favoriteVenues.clear();
				MyApplication.favoriteVenues = App.getInstance()
						.getFavorites();
				publishProgress(4);
		
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			// Every stage also refreshes the badge from the shared count, but only ever shows it;
			// hiding is left to onPostExecute.
			if(FeedVenueActivity.COUNT_BAGES!=null && !FeedVenueActivity.COUNT_BAGES.startsWith("0")){
				bages.setVisibility(View.VISIBLE);
				bages.setText(FeedVenueActivity.COUNT_BAGES);
			}
			if (values[0] == 1) {
				if (nearbyVenueMap != null && nearbyVenueMap.size() > 0) 
				{
					// The pager is set up with page 0's size; the right arrow appears only when
					// there is more than one page.
					initializePager(nearbyVenueMap.get(0).size());
					mViewPager.setAdapter(new VenuePagerAdapter());
					if(nearbyVenueMap.size()>1){
						fRightArrow.setVisibility(View.VISIBLE);
					}
				}
			} 
			else if (values[0] == 2) 
			{
				// Popular venues feed both the popular pager and the popular strip; the right
				// arrow appears with more than two popular venues.
				if (MyApplication.popularVenue != null && MyApplication.popularVenue.size() > 0) 
				{
					initializePagerPopular(6);
					mViewPagerPopular.setAdapter(new PopularPagerAdapter());
					addPopularVenues();
					if (MyApplication.popularVenue != null
							&& MyApplication.popularVenue.size() > 2) {
						uRightArr.setVisibility(View.VISIBLE);
					}
				}
			}
			else if (values[0] == 3) 
			{
							// More than three recent venues reveal the right arrow; this stage
							// never hides it again.
							if (MyApplication.recentVenues != null && MyApplication.recentVenues.size() > 0) {
					
								recentVenueScroll.setVisibility(View.VISIBLE);
								recentVenueLayout.setVisibility(View.VISIBLE);
								recentBarLayout.setVisibility(View.VISIBLE);
								addRcentVenues();
								if(MyApplication.recentVenues.size()>3){
									tRightArr.setVisibility(View.VISIBLE);
									}
								
							}
							else
							{
								recentVenueScroll.setVisibility(View.GONE);
								recentVenueLayout.setVisibility(View.GONE);
								recentBarLayout.setVisibility(View.GONE);
										
							}
							
				
			}
			else if (values[0] == 4) {
								// More than three favorites reveal the favorites arrow; an empty
								// or null list hides the whole favorites block.
								if (MyApplication.favoriteVenues != null && MyApplication.favoriteVenues.size() > 0) {
									addFavoritesvenue();
									
							favoriteVenueScroll.setVisibility(View.VISIBLE);
										favoriteVenueLayout
												.setVisibility(View.VISIBLE);
										favBarLayout.setVisibility(View.VISIBLE);
										if(MyApplication.favoriteVenues.size()>3)
										{
											gtArrow.setVisibility(View.VISIBLE);
										}
									} else {
										favoriteVenueScroll
												.setVisibility(View.GONE);
										favoriteVenueLayout
												.setVisibility(View.GONE);
										favBarLayout.setVisibility(View.GONE);
									}
				
			}
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			// Shows or hides the badge once the task finishes, after all stage updates.
			if(getCountUpdates()!=null  && !getCountUpdates().startsWith("0"))
			{
				bages.setVisibility(View.VISIBLE);
				bages.setText(COUNT_BAGES);
			}
			else
			{
				bages.setVisibility(View.GONE);
			}
		}

	}
	
	
	/**
	 * AsyncTask to refresh venue channel list and display then
	 * with pagination..
	 *
	 */
	private class RefreshVenuesTask extends AsyncTask<Void, Integer, Integer> 
	{
	/**
	 * Refresh variant of GetVenuesTask: it marks the first run as done before starting, and it
	 * changes the shared lists in place only when the server returns a non-empty list, so a failed
	 * or empty fetch keeps the venues already shown. Recent and favorite stages are published only
	 * when new data arrived.
	 */
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		off_fisrt(false);
	}

		@SuppressLint("UseSparseArrays")
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
			{

				List<Venue> nearbyVenueList = App.getInstance().getVanues(true, 10, 20);
				// Method used to get the nearby venue
				if (nearbyVenueList != null && nearbyVenueList.size() != 0) 
				{
					// clear plus addAll keeps the same list object, so adapters already holding it
					// see the new venues.
					MyApplication.nearbyVenue.clear();
					MyApplication.nearbyVenue.addAll(nearbyVenueList);
				}
				
				int length = 0;
				int indx = 0;
				int count = 0;
				int pageCount = 0;
				List<Venue> tempList = new ArrayList<Venue>();
				// Pages are rebuilt from whatever nearby list is current, new or kept, with the
				// same six-per-page split as GetVenuesTask.
				nearbyVenueMap = new HashMap<Integer, List<Venue>>();

				Venue objVenue = null;
				if (MyApplication.nearbyVenue != null
						&& MyApplication.nearbyVenue.size() > 0) 
				{
					length = MyApplication.nearbyVenue.size();
					for (indx = 0; indx < length; indx++) 
					{
						objVenue = MyApplication.nearbyVenue.get(indx);
						tempList.add(objVenue);
						count++;
						if (count == 6) {
							count = 0;
							nearbyVenueMap
									.put(pageCount, new ArrayList<Venue>(tempList));
							tempList.clear();
							pageCount++;
						}
					}
					if (tempList.size() > 0) {
						nearbyVenueMap.put(pageCount,new ArrayList<Venue>(tempList));
					}
				}

				if (nearbyVenueMap != null && nearbyVenueMap.size() > 0)
					publishProgress(1);


				tempList.clear();
				List<Venue> popularVenueList = new ArrayList<Venue>(
						App.getInstance().getPopular());
				// Method used to get popular venue and replaced in area info
				
				if (popularVenueList != null && popularVenueList.size() > 0)
				{
					MyApplication.popularVenue.clear();
					MyApplication.popularVenue.addAll(popularVenueList);
				}
				length = 0;
				indx = 0;
				count = 0;
				pageCount = 0;
				objVenue = null;
				List<Venue> tmpList = new ArrayList<Venue>();
				popularVenueMap = new HashMap<Integer, List<Venue>>();

				if (MyApplication.popularVenue != null
						&& MyApplication.popularVenue.size() > 0) 
				{
					length = MyApplication.popularVenue.size();
					for (indx = 0; indx < length; indx++) 
					{
						objVenue = MyApplication.popularVenue.get(indx);
						tmpList.add(objVenue);
						count++;
						if (count == 6) 
						{
							count = 0;
							popularVenueMap
									.put(pageCount, new ArrayList<Venue>(tmpList));
							tmpList.clear();
							pageCount++;
						}
					}
					if (tmpList.size() > 0) 
					popularVenueMap
							.put(pageCount, new ArrayList<Venue>(tmpList));
				}

				if (popularVenueMap != null && popularVenueMap.size() > 0)
					publishProgress(2);

				tmpList.clear();
				objVenue = null;

					List<Venue> recentVenueList = App
						.getInstance().getRecentVenue(
								App.getInstance().getProfile().getUserId());
						if (recentVenueList != null
								&& recentVenueList.size() != 0) 
						{
							MyApplication.recentVenues.clear();
							MyApplication.recentVenues.addAll(recentVenueList);
							publishProgress(3);
						}

				List<Venue> favoriteVenueList = App.getInstance()
						.getFavorites();
				if (favoriteVenueList != null
						&& favoriteVenueList.size() != 0) 
				{
					MyApplication.favoriteVenues.clear();
					MyApplication.favoriteVenues.addAll(favoriteVenueList);
					publishProgress(4);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);

			// Same UI stages as GetVenuesTask except that stage 2 rebuilds only the popular pager,
			// not the popular strip.
			if (values[0] == 1) 
			{
				if (nearbyVenueMap != null && nearbyVenueMap.size() > 0) 
				{
					initializePager(nearbyVenueMap.get(0).size());
					mViewPager.setAdapter(new VenuePagerAdapter());
					if(nearbyVenueMap.size()>1){
						fRightArrow.setVisibility(View.VISIBLE);
					}
				}
			} 
			else if (values[0] == 2) 
			{
				
				initializePagerPopular(6);
				mViewPagerPopular.setAdapter(new PopularPagerAdapter());
				if (MyApplication.popularVenue != null
						&& MyApplication.popularVenue.size() > 2) {
					uRightArr.setVisibility(View.VISIBLE);
				}
			}
			else if (values[0] == 3) 
			{
				
				if (MyApplication.recentVenues != null
						&& MyApplication.recentVenues.size() > 0) {
					recentVenueScroll.setVisibility(View.VISIBLE);
					recentVenueLayout.setVisibility(View.VISIBLE);
					recentBarLayout.setVisibility(View.VISIBLE);
					addRcentVenues();
					if(MyApplication.recentVenues.size()>3){
							tRightArr.setVisibility(View.VISIBLE);
							}
				} 
				else 
				{
					recentVenueScroll.setVisibility(View.GONE);
					recentVenueLayout.setVisibility(View.GONE);
					recentBarLayout.setVisibility(View.GONE);
				}
				
			} 
			else if (values[0] == 4) 
			{
				if (MyApplication.favoriteVenues != null
						&& MyApplication.favoriteVenues.size() > 0) {
					addFavoritesvenue();
					favoriteVenueScroll.setVisibility(View.VISIBLE);
					favoriteVenueLayout.setVisibility(View.VISIBLE);
					favBarLayout.setVisibility(View.VISIBLE);
					if(MyApplication.favoriteVenues.size()>3)
					{
						gtArrow.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					favoriteVenueScroll.setVisibility(View.GONE);
					favoriteVenueLayout.setVisibility(View.GONE);
					favBarLayout.setVisibility(View.GONE);
				}
			}
		}
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			
		}

	}	
	
	/**
	 * Holder for the views of one feed row.
	 */
	static class FeedViewHolder
	{
		/**
		 * Caches one feed row's views after the first inflate so recycled rows skip the
		 * findViewById calls. likes and likeValue are both bound to the fd_likes view.
		 */
		TextView channel;
		TextView comment;
		ImageView commentImg;
		TextView commentValue;
		TextView fd_timestamp;
		ImageView likeImg;
		TextView likeValue;
		TextView likes;
		TextView linkTextView;
		LinearLayout mid_row;
		RelativeLayout newsBox;
		ImageView newsImage;
		TextView newsTitle;
		TextView newsURL;
		LinearLayout parent_row;
		ImageView picture;
		ProgressWheel pw;
		ImageView userImage;
		TextView venue;
	}
	
	/**
	 * Adapter showing the venue feed conversations.
	 */
	private class FeedAdapter extends ArrayAdapter<Conversation> implements TextLinkClickListener, View.OnClickListener
	{
		/**
		 * Adapter over venueFeeds that also handles every click in its rows. Row views carry their
		 * data in tags: the user image holds a user id and conversation id pair, comment views
		 * hold the position as the plain tag and the Conversation under R.string.position, like
		 * views hold the position under R.string.position, and media and news views hold their
		 * bean or URL. onClick dispatches on the view id.
		 */
		String audiourl;
		boolean paused;
		public UpdatedProfileImageLoader objProfileImageLoader = null;
		private FullImageLoader mFullImageLoader = null;
		private NewsFeedImageLoader objNewsFeedImageLoader = null;

		public FeedAdapter(Context context, int textViewResourceId, List<Conversation> objects) 
		{
			super(context, textViewResourceId, objects);
			try 
			{
				objProfileImageLoader = new UpdatedProfileImageLoader(context, true, true);
				mFullImageLoader = new FullImageLoader(context, true, 2);
				objNewsFeedImageLoader = new NewsFeedImageLoader(context);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * Reuses convertView and its holder when given one, then rebinds every field, so a
		 * recycled row never keeps the previous conversation's images, visibility or tags. It
		 * reads venueFeeds directly by position rather than the adapter's own list; the two point
		 * at the same list because FeedTask builds the adapter over venueFeeds.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;
			try 
			{
				FeedViewHolder viewHolder;
				if (rowView == null) 
				{
					rowView = getLayoutInflater().inflate(R.layout.feed_row, null);
					viewHolder = new FeedViewHolder();
					viewHolder.userImage = (ImageView) rowView.findViewById(R.id.fd_user_image);
					viewHolder.linkTextView = (TextView) rowView.findViewById(R.id.text_name);
					viewHolder.venue = (TextView) rowView.findViewById(R.id.fd_venue);
					viewHolder.channel = (TextView) rowView.findViewById(R.id.fd_channel);
					viewHolder.picture = (ImageView) rowView.findViewById(R.id.fd_posted_image);
					viewHolder.newsBox = (RelativeLayout) rowView.findViewById(R.id.news_box);
					viewHolder.pw = (ProgressWheel) rowView.findViewById(R.id.progressBar);
					viewHolder.newsImage = (ImageView) rowView.findViewById(R.id.fd_news_image);
					viewHolder.newsTitle = (TextView) rowView.findViewById(R.id.fd_news);
					viewHolder.newsURL = (TextView) rowView.findViewById(R.id.fd_news_url);
					viewHolder.commentValue = (TextView) rowView.findViewById(R.id.fd_comments_value);
					viewHolder.comment = (TextView) rowView.findViewById(R.id.fd_comments);
					viewHolder.parent_row = (LinearLayout) rowView.findViewById(R.id.parent_row);
					viewHolder.commentImg = (ImageView) rowView.findViewById(R.id.fd_comment_image);
					viewHolder.likeImg = (ImageView) rowView.findViewById(R.id.fd_like_img);
					viewHolder.likes = (TextView) rowView.findViewById(R.id.fd_likes);
					viewHolder.likeValue = (TextView) rowView.findViewById(R.id.fd_likes);
					viewHolder.fd_timestamp = (TextView) rowView.findViewById(R.id.fd_timestamp);
					viewHolder.mid_row = (LinearLayout) rowView.findViewById(R.id.middlelay);
					rowView.setTag(viewHolder);
				} 
				else 
				{
					viewHolder = (FeedViewHolder) rowView.getTag();
				}
				
				Conversation conversation = venueFeeds.get(position);
				if (conversation.getObjProfileImageMedia() != null) 
				{
					// The default image is set before the loader runs, so a recycled row does not
					// show the previous user's picture while the new one loads.
					viewHolder.userImage.setImageResource(R.drawable.default_user);
					objProfileImageLoader.DisplayImage(String.valueOf(conversation.getObjProfileImageMedia().getKeyname()), viewHolder.userImage, 60, R.drawable.default_profile_pic);
				} 
				else 
				{
					viewHolder.userImage.setImageResource(R.drawable.default_user);
				}
				viewHolder.userImage.setTag(new int[] { conversation.getUserid(), conversation.getConversationId() });
				viewHolder.userImage.setOnClickListener(this);
				viewHolder.linkTextView.setTypeface(Typeface.SANS_SERIF);
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).setMargins(5, 0, 0, 0);
				viewHolder.linkTextView.setTextSize(15);
				if (conversation.getDescription() != null) 
				{
					// user text is escaped so it is not read as markup
					String userName = TextUtils.htmlEncode(String.valueOf(conversation.getUsername()));
					String description = TextUtils.htmlEncode(conversation.getDescription().trim());
					// Descriptions starting with "http" are wrapped in a link with an href of "#";
					// all text is escaped first.
					if (conversation.getDescription().startsWith("http")) 
					{
						viewHolder.linkTextView.setText(Html.fromHtml("<b>" + userName + ":</b> <a href=\"#\">" + description + "</a> "));
					} 
					else 
					{
						viewHolder.linkTextView.setText(Html.fromHtml("<b>" + userName + ":</b> " + description));
					}
				}
				viewHolder.linkTextView.setTextColor(Color.BLACK);
				viewHolder.venue.setText(conversation.getVenueName());
				viewHolder.channel.setText(conversation.getChannelName());
				// Picture and news box are hidden first, then at most one of them is shown again:
				// media wins over a news item, and the audio wheel appears only for media that has
				// an audio key.
				viewHolder.picture.setVisibility(View.GONE);
				viewHolder.newsBox.setVisibility(View.GONE);
				
				if (conversation.getObjMediaListBean() != null) 
				{
					viewHolder.picture.setVisibility(View.VISIBLE);
					mFullImageLoader.DisplayImage(conversation.getObjMediaListBean().getKeyname(), viewHolder.picture, "Full");
					viewHolder.picture.setTag(conversation.getObjMediaListBean());
					viewHolder.picture.setOnClickListener(this);
					if (conversation.getObjMediaListBean().getAudiokey() != null) 
					{
						viewHolder.pw.setVisibility(View.VISIBLE);
						viewHolder.pw.setText(conversation.getObjMediaListBean().getLengthSecs());
						viewHolder.pw.setTag(conversation.getObjMediaListBean());
						viewHolder.pw.setOnClickListener(this);
					} 
					else 
					{
						viewHolder.pw.setVisibility(View.GONE);
					}
				} 
				else if (conversation.getObjNewsFeed() != null) 
				{
					viewHolder.pw.setVisibility(View.GONE);
					viewHolder.newsBox.setVisibility(View.VISIBLE);
					viewHolder.newsImage.setVisibility(View.GONE);
					if (conversation.getObjNewsFeed().getImageURL() != null) 
					{
						viewHolder.newsImage.setVisibility(View.VISIBLE);
						objNewsFeedImageLoader.DisplayImage(conversation.getObjNewsFeed().getImageURL(), viewHolder.newsImage, 60);
					} 
					else 
					{
						viewHolder.newsImage.setVisibility(View.GONE);
					}
					// A news item without a title shows its content URL as the title; the URL text
					// is tagged with the URL for handleNewsURLClick.
					if (conversation.getObjNewsFeed().getTitle() != null) 
					{
						viewHolder.newsTitle.setText(conversation.getObjNewsFeed().getTitle());
					} 
					else if (conversation.getObjNewsFeed().getContentUrl() != null) 
					{
						viewHolder.newsTitle.setText(conversation.getObjNewsFeed().getContentUrl());
					}
					viewHolder.newsURL.setText(conversation.getObjNewsFeed().getContentUrl());
					viewHolder.newsURL.setTag(conversation.getObjNewsFeed().getContentUrl());
					viewHolder.newsURL.setOnClickListener(this);
				} 
				else 
				{
					viewHolder.pw.setVisibility(View.GONE);
				}
				
				// Counts of 0 or 1 take the singular string and larger counts the plural, so 0
				// shows as "0" followed by the singular word.
				if (conversation.getNumMessages() > 1)
					viewHolder.commentValue.setText(conversation.getNumMessages() + " " + getString(R.string.comments));
				else
					viewHolder.commentValue.setText(conversation.getNumMessages() + " " + getString(R.string.comment));
				
				viewHolder.comment.setTag(Integer.valueOf(position));
				viewHolder.comment.setTag(R.string.position, conversation);
				viewHolder.comment.setOnClickListener(this);
				viewHolder.commentImg.setTag(Integer.valueOf(position));
				viewHolder.commentImg.setTag(R.string.position, conversation);
				viewHolder.commentImg.setOnClickListener(this);
				viewHolder.mid_row.setTag(Integer.valueOf(position));
				viewHolder.mid_row.setTag(R.string.position, conversation);
				viewHolder.mid_row.setOnClickListener(this);
				
				if (conversation.getNumLikes() > 1)
					viewHolder.likeValue.setText(conversation.getNumLikes() + " " + getString(R.string.likes));
				else
					viewHolder.likeValue.setText(conversation.getNumLikes() + " " + getString(R.string.like));
				
				// The like icon and text colour reflect this user's like state, which
				// LikeDislikeTask flips before the server call.
				if (conversation.isLike()) 
				{
					viewHolder.likeImg.setImageResource(R.drawable.like_selected);
					viewHolder.likes.setTextColor(Color.parseColor("#007CCD"));
				} 
				else 
				{
					viewHolder.likeImg.setImageResource(R.drawable.like);
					viewHolder.likes.setTextColor(Color.parseColor("#7A7A7A"));
				}
				viewHolder.likeImg.setTag(R.string.position, Integer.valueOf(position));
				viewHolder.likeImg.setOnClickListener(this);
				viewHolder.likes.setTag(R.string.position, Integer.valueOf(position));
				viewHolder.likes.setOnClickListener(this);
				viewHolder.fd_timestamp.setText(getTimeStamp(conversation.getAgeInSec()));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return rowView;
		}

		/**
		 * Formats the age of a post as seconds, minutes, hours, a date or weeks.
		 */
		private String getTimeStamp(int ages) 
		{
			// Picks the largest unit that is not zero. Examples: 45 gives "45s", 5400 gives "1h",
			// 90000 is one day and gives the date one day back as "MMM dd", 7 days still gives a
			// date, and 700000 is 8 days, giving "1 week+".
			Calendar c = Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("MMM dd");
			int s = ages;
			int m = ages / 60;
			int h = ages / 3600;
			int d = ages / 86400;
			String t;
			if (d != 0) 
			{
				if (d > 7) 
				{
					t = (d / 7) + " week+";
				} 
				else 
				{
					c.add(Calendar.DATE, -d);
					Date dateBefore = c.getTime();
					t = dateFormat.format(dateBefore);
				}
			} 
			else if (h != 0) 
			{
				t = h + "h";
			} 
			else if (m != 0) 
			{
				t = m + "m";
			} 
			else 
			{
				t = s + "s";
			}
			return t;
		}

		@Override
		public void onTextLinkClick(View textView, String clickedString) 
		{
			Intent intent = new Intent(FeedVenueActivity.this, WebViewActivity.class);
			intent.putExtra("keyname", clickedString);
			startActivity(intent);
		}

		/**
		 * Dispatches on the clicked view's id; both like views start a LikeDislikeTask for their
		 * position, and all four comment-area views open the comments screen.
		 */
		@Override
		public void onClick(View view) 
		{
			switch (view.getId()) 
			{
			case R.id.progressBar:
				handleProgresWheelClick(view);
				break;
			case R.id.fd_news_url:
				handleNewsURLClick(view);
				break;
			case R.id.fd_like_img:
				new LikeDislikeTask((Integer) view.getTag(R.string.position)).execute();
				break;
			case R.id.fd_likes:
				new LikeDislikeTask((Integer) view.getTag(R.string.position)).execute();
				break;
			case R.id.fd_comment_image:
				showComments(view);
				break;
			case R.id.fd_comments:
				showComments(view);
				break;
			case R.id.middlelay:
				showComments(view);
				break;
			case R.id.parent_row:
				showComments(view);
				break;
			case R.id.fd_user_image:
				handleUserProfileClick(view);
				break;
			case R.id.fd_posted_image:
				handlePictureClick(view);
				break;
			default:
				break;
			}
		}

		private void handleUserProfileClick(View view) 
		{
			// The tag holds the user id at index 0 and the conversation id at index 1, as set in
			// getView.
			int[] ids = (int[]) view.getTag();
			Intent intent = new Intent(FeedVenueActivity.this, ProfileActivity.class);
			intent.putExtra("userId", ids[0]);
			intent.putExtra("conversationId", ids[1]);
			intent.putExtra("otheruser", true);
			startActivity(intent);
		}

		private void handlePictureClick(View view) 
		{
			// The tag holds the conversation's MediaListBean; its audio key, length, key name and
			// local full image are passed to ShowImage.
			MediaListBean mediaListBean = (MediaListBean) view.getTag();
			Intent intent = new Intent(FeedVenueActivity.this, ShowImage.class);
			intent.putExtra("audiokey", mediaListBean.getAudiokey());
			intent.putExtra("length", mediaListBean.getLengthSecs());
			intent.putExtra("keyname", mediaListBean.getKeyname());
			intent.putExtra("full", mediaListBean.getFullLocal());
			startActivity(intent);
		}

		/**
		 * Uses the shared player and the adapter's audiourl and paused fields. Tapping the clip
		 * that is playing pauses it; tapping another clip while one plays starts the new one; with
		 * nothing playing and nothing paused the tapped clip starts; with a clip paused, tapping
		 * it resumes while tapping another starts that one.
		 */
		private void handleProgresWheelClick(View view) 
		{
			try 
			{
				MediaListBean mediaListBean = (MediaListBean) view.getTag();
				String audiokeyName = mediaListBean.getAudiokey();
				String length = mediaListBean.getLengthSecs();
				if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				{
					if (audiourl.equals(audiokeyName)) 
					{
						mediaPlayer.pause();
						paused = true;
					} 
					else 
					{
						((ProgressWheel) view).resetCount();
						// The wheel is reset before a new clip starts so its count starts from the
						// beginning.
						playsong(Client.FULL_API + audiokeyName, (ProgressWheel) view, length);
						audiourl = audiokeyName;
					}
				} 
				else if (!paused) 
				{
					((ProgressWheel) view).resetCount();
					playsong(Client.FULL_API + audiokeyName, (ProgressWheel) view, length);
					audiourl = audiokeyName;
				} 
				else if (mediaPlayer != null) 
				{
					if (audiourl.equals(audiokeyName)) 
					{
						mediaPlayer.start();
					} 
					else 
					{
						((ProgressWheel) view).resetCount();
						playsong(Client.FULL_API + audiokeyName, (ProgressWheel) view, length);
						audiourl = audiokeyName;
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * Opens the news URL stored in the view's tag in WebViewActivity.
		 */
		private void handleNewsURLClick(View view) 
		{
			Intent intent = new Intent(FeedVenueActivity.this, WebViewActivity.class);
			intent.putExtra("keyname", (String) view.getTag());
			startActivity(intent);
		}

		/**
		 * Stores the tapped conversation as App's saved conversation and opens CommentsActivity
		 * with its ids, media keys and profile key, using "NA" where there is no media or no
		 * profile-category image. The plain tag's position returns through
		 * VENUE_REFRESH_REQUEST_CODE, so onActivityResult can update that row.
		 */
		private void showComments(View view) 
		{
			App.getInstance().savedConversation = (Conversation) view.getTag(R.string.position);
			Intent intent = new Intent(FeedVenueActivity.this, CommentsActivity.class);
			intent.putExtra("conversation", App.getInstance().savedConversation);
			intent.putExtra("conversationId", App.getInstance().savedConversation.getConversationId());
			intent.putExtra("channelId", "" + App.getInstance().savedConversation.getChannelId());
			intent.putExtra("venueId", "" + App.getInstance().savedConversation.getVenueId());
			if (App.getInstance().savedConversation.getObjMediaListBean() != null) 
			{
				intent.putExtra("mediakey", App.getInstance().savedConversation.getObjMediaListBean().getKeyname());
				intent.putExtra("full", App.getInstance().savedConversation.getObjMediaListBean().getFullLocal());
				intent.putExtra("audiokey", App.getInstance().savedConversation.getObjMediaListBean().getAudiokey());
				intent.putExtra("length", App.getInstance().savedConversation.getObjMediaListBean().getLengthSecs());
			} 
			else 
			{
				intent.putExtra("mediakey", "NA");
			}
			if (App.getInstance().savedConversation.getObjProfileImageMedia() != null
					&& App.getInstance().savedConversation.getObjProfileImageMedia().getCategory().equalsIgnoreCase("profile")) 
			{
				intent.putExtra("profilekey", App.getInstance().savedConversation.getObjProfileImageMedia().getKeyname());
			} 
			else 
			{
				intent.putExtra("profilekey", "NA");
			}
			intent.putExtra("calledfrom", false);
			intent.putExtra("position", (Integer) view.getTag());
			startActivityForResult(intent, VENUE_REFRESH_REQUEST_CODE);
		}

		/**
		 * Releases any current player, then builds, prepares synchronously and starts a new one
		 * for the URI, so only one clip plays at a time. Completion resets the wheel to the clip
		 * length and releases the player; paused becomes false only when the whole setup
		 * succeeded.
		 */
		public void playsong(String uri, final ProgressWheel pwaud, final String length) 
		{
			if (mediaPlayer != null)
				release();
			try 
			{
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(uri);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() 
				{
					@Override
					public void onCompletion(android.media.MediaPlayer player) 
					{
						pwaud.resetCount();
						pwaud.setText(length);
						release();
					}
				});
				mediaPlayer.setOnReleaseLintner(new MediaPlayer.onReleaseLinstner() 
				{
					@Override
					public void onRelease(MediaPlayer player) 
					{
						pwaud.resetCount();
						pwaud.setText(length);
					}
				});
				mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() 
				{
					@Override
					public void onPrepared(final android.media.MediaPlayer mp) 
					{
						new Thread(new Runnable() 
						{
							@Override
							public void run() 
							{
								try 
								{
									// advance the wheel while this player is the current one
									while (mp == mediaPlayer) 
									{
										if (mp.isPlaying() && mp.getCurrentPosition() < mp.getDuration()) 
										{
											pwaud.incrementProgress();
											// The length is parsed on every step; a non-numeric
											// length throws into the outer catch and ends the
											// thread.
											int lengthSecs = Integer.parseInt(length);
											int currentDuration = mp.getCurrentPosition() / 1000;
											pwaud.setText("" + currentDuration);
											int sleepMillis;
											// The sleep between wheel steps is looked up from the
											// clip length: lengths 1 to 20 map to intervals rising
											// from 7 to 54 ms, and any other length uses 54 ms.
											if (lengthSecs == 20)
												sleepMillis = 54;
											else if (lengthSecs == 19)
												sleepMillis = 52;
											else if (lengthSecs == 18)
												sleepMillis = 49;
											else if (lengthSecs == 17)
												sleepMillis = 46;
											else if (lengthSecs == 16)
												sleepMillis = 42;
											else if (lengthSecs == 15)
												sleepMillis = 39;
											else if (lengthSecs == 14)
												sleepMillis = 37;
											else if (lengthSecs == 13)
												sleepMillis = 33;
											else if (lengthSecs == 12)
												sleepMillis = 30;
											else if (lengthSecs == 11)
												sleepMillis = 27;
											else if (lengthSecs == 10)
												sleepMillis = 25;
											else if (lengthSecs == 9)
												sleepMillis = 23;
											else if (lengthSecs == 8)
												sleepMillis = 22;
											else if (lengthSecs == 7)
												sleepMillis = 20;
											else if (lengthSecs == 6)
												sleepMillis = 17;
											else if (lengthSecs == 5)
												sleepMillis = 16;
											else if (lengthSecs == 4)
												sleepMillis = 14;
											else if (lengthSecs == 3)
												sleepMillis = 10;
											else if (lengthSecs == 2)
												sleepMillis = 7;
											else if (lengthSecs == 1)
												sleepMillis = 7;
											else
												sleepMillis = 54;
											try 
											{
												Thread.sleep(sleepMillis);
											} 
											catch (InterruptedException e) 
											{
												e.printStackTrace();
											}
										}
									}
								} 
								catch (Exception e) 
								{
								}
							}
						}).start();
					}
				});
				mediaPlayer.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() 
				{
					@Override
					public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) 
					{
					}
				});
				paused = false;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * AsyncTask toggling the like of a conversation.
		 */
		private class LikeDislikeTask extends AsyncTask<Void, Void, Integer> 
		{
			/**
			 * Flips the like state and count locally and redraws before the server call, so the
			 * row changes at once; the count never drops below 0. The server call toggles the flag
			 * on the conversation's start message, and its result is not checked.
			 */
			int pos;

			public LikeDislikeTask(int position) 
			{
				pos = position;
			}

			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				// pos is the list position captured when the row was clicked; if venueFeeds
				// changed in between, the like lands on whatever row now holds that position.
				Conversation conversation = venueFeeds.get(pos);
				if (!conversation.isLike()) 
				{
					conversation.setNumLikes(conversation.getNumLikes() + 1);
					conversation.setLike(true);
				} 
				else 
				{
					conversation.setLike(false);
					if (conversation.getNumLikes() != 0)
						conversation.setNumLikes(conversation.getNumLikes() - 1);
				}
				objFeedAdapter.notifyDataSetChanged();
			}

			@Override
			protected Integer doInBackground(Void... params) 
			{
				App.getInstance().flagMessageAsLike(venueFeeds.get(pos).getStartMessageId());
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) 
			{
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * AsyncTask to show venue feeds in the list format.
	 * 
	 */
	private class FeedTask extends AsyncTask<Integer, Integer, Integer> 
	{
		/**
		 * Loads the first nearby venue's feed on a worker thread and publishes stage 5 only when
		 * nearby venues exist; the UI thread then installs a new adapter over the fetched list.
		 */
		ArrayList<Conversation> feeds;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			try 
			{
				// The feed always comes from the first nearby venue; the value passed to execute
				// is not read. The list the adapter reads is replaced only on the UI thread.
				if (MyApplication.nearbyVenue != null && MyApplication.nearbyVenue.size() > 0) 
				{
					feeds = new ArrayList<Conversation>(App.getInstance()
							.getVenueFeedConversations(
									App.getInstance().getProfile().getUserId(),
									MyApplication.nearbyVenue.get(0).getVenueId(), "",0L,null));
					publishProgress(5);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			// The badge is shown here when there is a non-zero count, but never hidden.
			if(COUNT_BAGES!=null && !COUNT_BAGES.startsWith("0")){
				bages.setVisibility(View.VISIBLE);
				bages.setText(COUNT_BAGES);
			}
			if (values[0] == 5) 
			{
				venueFeeds = feeds;
				objFeedAdapter = new FeedAdapter(getApplicationContext(), R.layout.feed_row, venueFeeds);
				feedListview.setAdapter(objFeedAdapter);
				fd_Progress.setVisibility(View.GONE);
				feedListview.setVisibility(View.VISIBLE);
				// The show-more footer is added only when exactly 20 conversations arrived, and
				// only once, because footerView stays set afterwards.
				if(venueFeeds!=null && venueFeeds.size() > 0 && venueFeeds.size() ==20){
					if(footerView == null){
						addShowMoreOption();
					}
				}
				
			}
			
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			// Runs even when no feed was loaded, so a pull-to-refresh always ends.
			feedListview.onRefreshComplete();
		}

	}
	
	/**
	 *  PopularPagerAdapter for populating view in pager for
	 *  popular Venue.
	 */
	private class PopularPagerAdapter extends PagerAdapter
	{
	
	/**
	 * Pager adapter over popularVenueMap, one grid of venue tiles per page.
	 */
	public PopularPagerAdapter() 
	{
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page whenever it refreshes its
		// data.
		return POSITION_NONE;
	}

	@Override
	public int getCount() 
	{
		// A null map leaves noOfPages at its previous value, which starts at 1.
		if (popularVenueMap != null)
			noOfPages = popularVenueMap.size();
		return noOfPages;
	}

	@Override
	public Object instantiateItem(View view, int position)
	{
		View thumnailView = null;
		try {
			// A missing page returns null and adds no view; each grid sends taps to the activity's
			// onItemClick.
			if (popularVenueMap != null && popularVenueMap.get(position) != null) 
			{
				thumnailView = getLayoutInflater().inflate(R.layout.featured_grid, null);
				GridView grid = (GridView) thumnailView.findViewById(R.id.featured_channel_grid);
				grid.setAdapter(new VenueAdapter(FeedVenueActivity.this, R.layout.new_channel_icon, popularVenueMap.get(position)));
				grid.setOnItemClickListener(FeedVenueActivity.this);
				((ViewPager) view).addView(thumnailView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return thumnailView;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// Pages are matched by identity with the view that instantiateItem returned.
		return view == object;
	}

	@Override
	public void destroyItem(View view, int position, Object object)
	{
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
	 *  VenuePagerAdapter for populating view in pager for
	 *  nearby Venue.
	 */
	private class VenuePagerAdapter extends PagerAdapter
	{
	
	/**
	 * Pager adapter over nearbyVenueMap, built the same way as PopularPagerAdapter.
	 */
	public VenuePagerAdapter() 
	{
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() 
	{
		// Writes the shared noOfPages, so the popular pager's arrow logic sees this pager's count
		// whenever this getCount ran last.
		if (nearbyVenueMap != null)
			noOfPages = nearbyVenueMap.size();
		return noOfPages;
	}

	@Override
	public Object instantiateItem(View view, int position)
	{
		View thumnailView = null;
		try {
			// Each page is a fresh grid over that page's six or fewer venues.
			if (nearbyVenueMap != null && nearbyVenueMap.get(position) != null) 
			{
				thumnailView = getLayoutInflater().inflate(R.layout.featured_grid, null);
				GridView grid = (GridView) thumnailView.findViewById(R.id.featured_channel_grid);
				grid.setAdapter(new VenueAdapter(FeedVenueActivity.this, R.layout.new_channel_icon, nearbyVenueMap.get(position)));
				grid.setOnItemClickListener(FeedVenueActivity.this);
				((ViewPager) view).addView(thumnailView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return thumnailView;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		return view == object;
	}

	@Override
	public void destroyItem(View view, int position, Object object)
	{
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
	 * AsyncTask redrawing the popular venues while showing a loading view.
	 */
	private class VenuesPaginationTask extends AsyncTask<Integer, Integer, Integer> 
	{
		/**
		 * Shows a loading view in the popular strip, then publishes stage 2, which on the UI
		 * thread removes the loading view and redraws the popular strip from the current list. The
		 * popular list must not be null when it runs, or the size check throws and stage 2 is
		 * never published.
		 */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			add_popularVenue_ProgressView();
		}

		@Override
		protected Integer doInBackground(Integer... params) 
		{
			try 
			{
				if (MyApplication.popularVenue.size() % 20 == 0)
					publishProgress(2);
				else
					publishProgress(2);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			// The loading view is removed before the list check, so it disappears even when there
			// are no popular venues.
			if (values[0] == 2) 
			{
				Remove_Userchannel_ProgressView();
				if (MyApplication.popularVenue != null && MyApplication.popularVenue.size() > 0) 
				{
					addPopularVenues();
					if (MyApplication.popularVenue != null
							&& MyApplication.popularVenue.size() > 2) {
						uRightArr.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
		}
	}

	/**
	 * VenueAdapter is used to show the respective channel icon in 
	 * grid view.
	 *
	 */
	private class VenueAdapter extends ArrayAdapter<Venue>
	{
		/**
		 * Grid adapter for one pager page; like ChannelAdapter it inflates a fresh tile on every
		 * call and tags it with its Venue, but loads welcome images through objChannelImageLoader.
		 */
		private List<Venue> venueList=null;

		public VenueAdapter(Context context, int textViewResourceId,List<Venue> objects) 
		{
			super(context, textViewResourceId, objects);
			venueList=objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// convertView is ignored, so every call creates a new tile.
			View view=getLayoutInflater().inflate(R.layout.new_channel_icon, null);
			TextView name = (TextView)view.findViewById(R.id.channelName);
			name.setText(venueList.get(position).getName());
			ImageView image = (ImageView)view.findViewById(R.id.channelImage);
			if(venueList.get(position).getWelcomeScreen() != null)
			{
				objChannelImageLoader.DisplayImage(venueList.get(position).getWelcomeScreen().getKeyname(), image);
			}
			else
			{
				image.setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_create_channel), 10));
			}
			if(venueList.get(position).getIsPasswordProtected())
			{
				ImageView lock = (ImageView)view.findViewById(R.id.lock_channel);
				lock.setVisibility(View.VISIBLE);
			}
			
			
			try {
				TextView msgCount = (TextView)view.findViewById(R.id.msgCount);
				msgCount.setText(""+venueList.get(position).getNumMessages());
				// The tag is what onItemClick reads to find the tapped venue.
				view.setTag(venueList.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
