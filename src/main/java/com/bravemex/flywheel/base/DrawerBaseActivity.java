/*
 * Base activity for screens with a left sliding drawer. It builds the drawer's expandable menu
 * from the static items list, fills the groups from the venue, channel and notification vectors
 * cached on MyApplication, and turns group and child clicks into navigation, password screens or a
 * sign-out. onCreate creates the drawer manager; a subclass then calls setLayout for its own
 * content and createSlideMenue to build the menu, and showMenu uses the list and adapter that
 * createSlideMenue makes. Opening the drawer starts background tasks that refresh the venue lists
 * and unread counts and then rebuild the drawer content. The drawer also holds an explore panel
 * whose two text boxes run delayed venue and channel searches into two list adapters. After the
 * user leaves the app from one of these screens, onRestart starts a location lookup that stores
 * the id of the first venue returned for the fix's coordinates.
 */
package com.bravemex.flywheel.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravemex.flywheel.CommentsActivity;
import com.bravemex.flywheel.FeedVenueActivity;
import com.bravemex.flywheel.InviteFriend;
import com.bravemex.flywheel.LoginActivity;
import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.PrivateConversationActivity;
import com.bravemex.flywheel.ProfileActivity;
import com.bravemex.flywheel.ProtectedChannelVerification;
import com.bravemex.flywheel.ProtectedVenueVerification;
import com.bravemex.flywheel.PublicConversationActivity;
import com.bravemex.flywheel.R;
import com.bravemex.flywheel.ReadConversationsActivity;
import com.bravemex.flywheel.SplashScreen;
import com.bravemex.flywheel.WebViewActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.DrawerCategory;
import com.bravemex.flywheel.object.DrawerItem;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.slidingmenu.MenuAdapter;
import com.bravemex.flywheel.slidingmenu.MenuExpandableListView;
import com.bravemex.flywheel.slidingmenu.MenuListView;
import com.bravemex.flywheel.twitter.TwitterApp;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;
import com.bravemex.flywheel.util.CommunityImageLoader;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.widget.MenuDrawer;
import com.bravemex.widget.MenuDrawerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * @DrawerBaseActivity This is the base activity class which has the capability of 
 * 				having the left side sliding menu list.
 */

public abstract class DrawerBaseActivity extends Activity {
	
	/**
	 * Bundle key under which onSaveInstanceState stores the drawer's Parcelable state and
	 * onRestoreInstanceState reads it back.
	 */
	private static final String STATE_MENUDRAWER = "com.bravemex.menuDrawer";
	/**
	 * Group positions follow the order of items built in addSliderMenuOptions: HOME 0,
	 * DEFAULT_CHANNEL 1, INVITE_FRIEND 2, MY_OWN 4, SUBSCRIBED 5, FAVORITE 7, RECENTLY_VISITED 8,
	 * MY_POST 10, INBOX 11, PROFILE 12, SIGNIN 13, NOTIFICATION 14. CHANNELS, VENUES and
	 * NOTIFICATION are also compared with the position tag of child views, so some names share a
	 * value. INVITE_FRIEND and CHANNELS are both 2, VENUES and SUBSCRIBED are both 5, and
	 * RECENTLY_VISITED and OTHER are both 8. Inserting or moving an entry in items means
	 * renumbering these.
	 */
	public static final int HOME=0,DEFAULT_CHANNEL=1,INVITE_FRIEND=2,CHANNELS=2,VENUES=5, FAVORITE=7,
			RECENTLY_VISITED=8, MY_POST = 10,INBOX=11, MY_OWN=4, SUBSCRIBED=5,NOTIFICATION=14;
	/**
	 * NEARBY and POPULAR are above 14, the last index that addSliderMenuOptions fills, so no built
	 * group has either position.
	 */
	public static final int PROFILE=12,SIGNIN=13,OTHER=8,NEARBY=17,
			POPULAR=18;
	/**
	 * Static, so every drawer activity shares one list, and each createSlideMenue call replaces
	 * it. An entry's index is its group position. Positions 3, 6 and 9 hold DrawerCategory
	 * objects, while the casts at FAVORITE, MY_OWN and the other named positions expect
	 * DrawerItem.
	 */
	public static List<Object> items = new ArrayList<Object>(); 
	/**
	 * Created in onCreate. Content layout, menu view, toggling and saved state all go through this
	 * manager.
	 */
	private MenuDrawerManager mLeftMenuDrawer;
	/**
	 * Null until addSliderContent first runs, and replaced by a new MenuAdapter on every later
	 * call, which is why onResume checks it for null.
	 */
	public MenuAdapter mAdapter;
	/**
	 * Looked up inside slidingMenuView by initSliderExpandableList, so it exists only after
	 * createSlideMenue.
	 */
	private MenuExpandableListView mList;
	/**
	 * Written on a worker thread by GetPrivateConversationCountTask and zeroed by clearUserLists.
	 * The count tasks add it to the post count to get MyApplication.Total_Bages.
	 */
	public static int TOTAL_NEW_INBOX_MESSAGE_COUNT = 0; // total number of inbox message counts
	public static int TOTAL_NEW_POST_MESSAGE_COUNT = 0; // total number of post message counts
	/**
	 * Holds the badge count string from ToatalBagesCount_Task. getCountUpdates returns it, and
	 * after onDestroy it is null until the next task finishes.
	 */
	public static String COUNT_BAGES = "0";
	/**
	 * Passed with the secret key to TwitterApp in doLogout, whose stored access token is then
	 * reset.
	 */
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY"; 
	private TwitterApp mTwitter;
	/**
	 * LOGIN_CODE goes with the LoginActivity request from the sign-in entry,
	 * CHANNEL_PASSWORD_REQUEST_CODE with ProtectedChannelVerification, and PASSWORD_REQUEST_CODE
	 * with ProtectedVenueVerification.
	 */
	public static final int LOGIN_CODE=1,CHANNEL_PASSWORD_REQUEST_CODE=3,PASSWORD_REQUEST_CODE=4;
	public static final int TWT_HASTOKEN= 101, TWT_NEEDTOKEN=102;
	/**
	 * Fetched on demand in onRestart or MyLocation.getLocation. onDestroy removes the listeners
	 * only when it was ever set.
	 */
	private LocationManager locationManager = null;
	private MyLocation myLocation = null;
	/**
	 * Set by MyLocation.getLocation before it starts the thread that runs getLastLocation, which
	 * reads both flags to choose the providers it asks.
	 */
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	/**
	 * showAlertDialog creates and shows a dialog only while this is null, and both of its buttons
	 * reset it, so at most one venue-change dialog is open at a time.
	 */
	private AlertDialog alertDialog = null; // showing dialog for changing venue
	/**
	 * Set by exitAppAnimate when the user leaves the app. onRestart reads it once to decide on a
	 * location lookup and clears it.
	 */
	private boolean isHomePressed = false;
	/**
	 * Holds only the dialog most recently opened by showProgressDialog, and that is the one
	 * closeProgressDialog dismisses.
	 */
	private ProgressDialog progressDialog;
	// venue and channel selected from the drawer
	protected Venue selectedVenue = null;
	/**
	 * handleMyChannelClick and OpenChannelScreen overwrite this with the full channel record
	 * fetched by id before routing on it.
	 */
	protected Channel selectedChannel = null;
	
	/**
	 * Protected so a subclass can schedule objUpdateTimerTask on it; this class creates and
	 * schedules neither.
	 */
	protected Timer timer = null;
	protected UpdateTimerTask objUpdateTimerTask = null;
	
	/**
	 * Set by showMenu(View, String) to the calling screen's tag. handleMenuClick compares it with
	 * "home", "invite", "profile", "mypost" and "inbox" so the screen already showing is not
	 * started again, and it resets it to "" when a new target is chosen.
	 */
	public String isfrom="";
	
	private ExploreVenueAdapter mExploreVenueAdapter;
	private ExploreChannelAdapter mExploreChannelAdapter;
	/**
	 * Status text of the last venue and channel search. It is SEARCH_LOADING while a search is
	 * pending and SEARCH_RESULT_NOT_FOUND after an empty result, which the tab handlers show again
	 * when a tab is reselected.
	 */
	public String venueSearchResult= SEARCH_LOADING, channelSearchResult=SEARCH_LOADING;
	private InputMethodManager imm=null;
	private View slidingMenuView = null;
	private EditText exploreBoxVenue = null, exploreBoxChannel=null;
	private TextView srchCancel = null,exploreTxt=null,loadingTx=null;
	private MenuListView exploredList=null;
	/**
	 * Keywords last read from the two explore boxes. The search runnables send them, and each tab
	 * handler copies the other tab's keyword into its own box.
	 */
	private String searchVenueName="",searchChannelName="";
	/**
	 * Created on the thread that builds the activity, so the delayed search runnables posted here
	 * run on the main thread, where an AsyncTask can be started.
	 */
	private Handler mMessageHandler = new Handler();
	/**
	 * Backing vectors of the explore adapters. The search tasks replace them with new result
	 * vectors and hand those to the adapters.
	 */
	private Vector<Venue> venueVector;
	private Vector<Channel> channelVector;
	/**
	 * Posted 1000 ms after the last venue box edit. It drops the old results and starts
	 * SearchVenueTask with the keyword current at that moment.
	 */
	private Runnable mSearchVenueRunnable = new Runnable() {
        public void run() {
        	if(venueVector!=null && venueVector.size()>0)
        		venueVector.removeAllElements();
        	new SearchVenueTask().execute(searchVenueName);
        }
    };
    
    private CommunityImageLoader objCommunityImageLoader=null;
    /**
     * Channel counterpart of mSearchVenueRunnable. It is posted by searchChannels with the same
     * 1000 ms delay.
     */
    private Runnable mSearchChannelRunnable = new Runnable() {
        public void run() {
        	if(channelVector!=null && channelVector.size()>0)
        		channelVector.removeAllElements();
        	Logger.printLog(5, "search keyword "+(searchChannelName));
        	new SearchChannelTask().execute(searchChannelName);
        }
    };
    
    /**
     * The tab handlers compare the result fields against these with equals, so each text is both
     * shown to the user and used as a status value.
     */
    public static final String SEARCH_LOADING="Loading...",
    		SEARCH_RESULT_NOT_FOUND="Sorry, we couldn't find any results for this search";
    private LinearLayout venueChannelLayout=null,venueExplore=null, channelExplore=null;
    /**
     * Attached to the channel box in the channel tab's click handler rather than in
     * initExploreViews, so channel searches start only after that tab has been opened.
     */
    private TextWatcher channelTxtWatcher=null;
    /**
     * Set when the MY_OWN group expands. The next group expansion reads it, clears it and marks
     * all followed channels as read on a worker thread.
     */
    private boolean isSubsOrMyOwnOpen = false;
    /**
     * Called by the "Switch" button of showAlertDialog before the saved venue is replaced and the
     * app restarted.
     */
    public abstract void closeActivity(); 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The drawer manager must exist before a subclass calls setLayout. The messenger wraps the
        // handler below, and addSliderContent passes it to each MenuAdapter it creates.
        super.onCreate(savedInstanceState);
        mLeftMenuDrawer = new MenuDrawerManager(this,0);
        messenger = new Messenger(handler);     
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) 
{
            super.onRestoreInstanceState(inState); 
            // Restores the drawer's open or closed state from the Parcelable saved under
            // STATE_MENUDRAWER.
            mLeftMenuDrawer.onRestoreDrawerState(inState.getParcelable(STATE_MENUDRAWER));	
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
        // Saves the drawer state next to the activity's own state so the restore step above can
        // read it.
        outState.putParcelable(STATE_MENUDRAWER, mLeftMenuDrawer.onSaveDrawerState());        
    }
    /************************Adapter for explore venue list view************************/
    public class ExploreVenueAdapter extends BaseAdapter implements ListAdapter
	{
	 private Context context;
	 /**
	  * At first the same Vector object as venueVector. setNewList swaps in the vector a search
	  * task produced.
	  */
	 private Vector<Venue> list;
	 private FullImageLoader objImageLoader=null;
	 public ExploreVenueAdapter(Context context, Vector<Venue> list)
		{
	  this.context = context;
	  this.list = list;
	  // One image loader per adapter, used for the venue thumbnails in getView.
	  objImageLoader = new FullImageLoader(this.context,false,2);
	 }

	 /**
	  * Stores the given vector only; the caller then calls notifyDataSetChanged to redraw.
	  */
	 public void setNewList(Vector<Venue> list)
	 {
		this.list = list;
	 }
	 public int getCount()
	 {
	  // Size of the current vector; getView is asked only for positions below it.
	  return list.size();
	 }

	 public Object getItem(int pos)
	 {
	  return list.get(pos);
	 }
	 
	 public long getItemId(int pos)
	 {
	  // The row id is the position itself, so ids are not stable across a new result list.
	  return pos;
	 }
	 
	 
	 /**
	  * Inflates a new row on every call and ignores convertView. The Venue set as the row's tag is
	  * what exploredList's click listener reads to tell venue rows from channel rows.
	  */
	 public View getView(int position, View convertView, ViewGroup parent)
		{
	     Venue entry=null;
	     // With an empty list, entry stays null and the inflated row is returned without data or
	     // tag.
	     if(list!=null && !list.isEmpty())
	    	 entry = list.get(position);
	     
	     LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View v = vi.inflate(R.layout.explore_list_item, null);
	     if (entry != null)
	     {
	    	 ImageView venueImage = (ImageView) v.findViewById(R.id.explore_venue_image);
	         
	         // A venue with a welcome screen shows its image, loaded by key in the "Thumb" size.
	         // Otherwise the default location drawable is used.
	         if(entry.getWelcomeScreen()!=null)
	         	objImageLoader.DisplayImage(entry.getWelcomeScreen().getKeyname(), venueImage, "Thumb");
	         else
	        	 venueImage.setImageResource(R.drawable.default_location); 
	          TextView name = (TextView) v.findViewById(R.id.explore_venue_name);
	          name.setText(entry.getName());
	          ImageView lock = (ImageView) v.findViewById(R.id.explore_lock);
	          // INVISIBLE rather than GONE keeps the lock's space, so names line up whether or not
	          // the venue needs a password.
	          if(entry.getIsPasswordProtected())
	        	 lock.setVisibility(View.VISIBLE);
	          else
	        	 lock.setVisibility(View.INVISIBLE);
	          ImageView fav = (ImageView) v.findViewById(R.id.explore_fav);
	          // The star is shown when the cached favorites contain this venue, as decided by
	          // Venue's equals.
	          if(MyApplication.favoriteVenues!=null && MyApplication.favoriteVenues.size()>0 && MyApplication.favoriteVenues.contains(entry))
	        	  fav.setVisibility(View.VISIBLE);
	          else
	        	  fav.setVisibility(View.INVISIBLE);
	          v.setTag(entry);
	     }
	     return v;
	 }

	public void onClick(View v) {
	}
	}
	/*********************************************************************************************/
    /************************channel adapter for explore list view*****************************/
    public class ExploreChannelAdapter extends BaseAdapter implements ListAdapter
	{
	 private Context context;
	 private Vector<Channel> list;
	 private FullImageLoader objImageLoader=null;
	 /**
	  * Same structure as ExploreVenueAdapter, but the rows show channels and their venue names.
	  */
	 public ExploreChannelAdapter(Context context, Vector<Channel> list)
		{
		    this.context = context;
		    this.list = list;
		    objImageLoader = new FullImageLoader(this.context,false,2);
		}
	 
	 public void setNewList(Vector<Channel> list)
	 {
		this.list = list;
	 }

	 public int getCount()
	 {
	  return list.size();
	 }

	 public Object getItem(int pos)
	 {
	  return list.get(pos);
	 }
	 
	 public long getItemId(int pos)
	 {
	  return pos;
	 }
	 
	 
	 public View getView(int position, View convertView, ViewGroup parent)
		{
	     // Any exception while building the row is printed, and the method then returns whatever
	     // convertView holds at that point.
	     try{
	     Channel entry=null;
	     if(list!=null && !list.isEmpty())
	    	 entry = list.get(position);
	     LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // The parameter is reused as a local, so a new row is inflated for each call as in the
		 // venue adapter.
		 convertView = vi.inflate(R.layout.explore_channel_item, null);
	     if (entry != null)
	     {
	         ImageView channelImage = (ImageView) convertView.findViewById(R.id.explore_channel_image);
	         
	         // The channel's home background image serves as the thumbnail when present; otherwise
	         // the thumb_channel drawable is used.
	         if(entry.getChannelBgHome()!=null)
	         	objImageLoader.DisplayImage(entry.getChannelBgHome().getKeyname(), channelImage, "Thumb");
	         else
	        	 channelImage.setImageResource(R.drawable.thumb_channel);
	          TextView venue = (TextView) convertView.findViewById(R.id.explore_venue_name);
	          venue.setText(entry.getVenueName());
	          TextView name = (TextView) convertView.findViewById(R.id.explore_item_name);
	          name.setText(entry.getName());
	          ImageView lock = (ImageView) convertView.findViewById(R.id.explore_lock);
	          // The lock covers both password-protected and private channels.
	          if(entry.isPasswordProtected() || entry.isPrivateChannel())
	        	 lock.setVisibility(View.VISIBLE);
	          else
	        	 lock.setVisibility(View.INVISIBLE);
	          convertView.setTag(entry);
	     }
	     }catch(Exception e)
	     {e.printStackTrace();}
	     return convertView;
	 }

	public void onClick(View v) {
	}
	}
	/*****************************************************************************************/
     
    protected void setLayout(int layout)
    {
    	// Subclasses use this in place of setContentView, so their layout goes into the drawer
    	// manager's content area; any failure is printed.
    	try{mLeftMenuDrawer.setContentView(layout); }
    	catch(Exception e)
    	{e.printStackTrace();}
    }
    
    /**
     * Records the calling screen in isfrom, then toggles the drawer. The sign-in entry is titled
     * registersignin when the profile's auto flag is set, which doLogout sets, and signout
     * otherwise.
     */
    public void showMenu(View view,String from)
    {
    	try{
	    	isfrom=from;
	    	mLeftMenuDrawer.toggleMenu();
	    	// The notifications group is expanded on every toggle, whether the drawer opens or
	    	// closes.
	    	mList.expandGroup(NOTIFICATION);
	    	if(items!=null)
	    	{
	    		// SIGNIN indexes the shared items list, so this relies on addSliderMenuOptions
	    		// having built the list in its fixed order.
	    		DrawerItem di = (DrawerItem) items.get(SIGNIN);
				if(di!=null)
				{
					if(App.getInstance().getProfile().isAuto()==true)
						di.setmTitle(getApplicationContext().getString(R.string.registersignin));
					else
						di.setmTitle(getApplicationContext().getString(R.string.signout));
					items.set(SIGNIN, di);
					mAdapter.notifyDataSetChanged();
				}
	    	}
    	
	    	// UpdateMenuTask refreshes the venue groups and, when it finishes, rebuilds all drawer
	    	// content through addSliderContent.
	    	new UpdateMenuTask().execute();
	    	
	    	// The inbox count is always refreshed. The public post count is fetched only when user
	    	// info exists with isMessageNotfApp set and a profile is present.
	    	new GetPrivateConversationCountTask().execute();
	    	if (MyApplication.objUserInfo != null && MyApplication.objUserInfo.isMessageNotfApp() && App.getInstance().getProfile()!=null)
	    		new GetPublicConversationCountTask().execute();
    	}catch(Exception e)
    	{e.printStackTrace();}
	 }
    
    /**
     * Same as the overload above except that isfrom is left unchanged and the auto-profile title
     * is R.string.signin rather than registersignin.
     */
    public void showMenu(View view)
    {
    	try{
	    	mLeftMenuDrawer.toggleMenu();
	    	mList.expandGroup(NOTIFICATION);
	    	if(items!=null)
	    	{
	    		DrawerItem di = (DrawerItem) items.get(SIGNIN);
				if(di!=null)
				{
					if(App.getInstance().getProfile().isAuto()==true)
						di.setmTitle(getApplicationContext().getString(R.string.signin));
					else
						di.setmTitle(getApplicationContext().getString(R.string.signout));
					items.set(SIGNIN, di);
					mAdapter.notifyDataSetChanged();
				}
	    	}
	    	new UpdateMenuTask().execute();
	    	
	    	new GetPrivateConversationCountTask().execute();
	    	if (MyApplication.objUserInfo != null && MyApplication.objUserInfo.isMessageNotfApp() && App.getInstance().getProfile()!=null)
	    		new GetPublicConversationCountTask().execute();
    	}catch(Exception e)
    	{e.printStackTrace();}
	 }
    
    protected void closeMenu() 
    {
    	mLeftMenuDrawer.closeMenu();
    }
    /**
     * OPENING counts as visible, so a drawer still sliding open is reported as open; CLOSING and
     * closed states are not.
     */
    protected boolean isDrawerVisible() 
    {
    	int state = mLeftMenuDrawer.getDrawerState();
    	if(state == MenuDrawer.STATE_OPEN || state == MenuDrawer.STATE_OPENING)
            return true;
		else
			return false;
	}

    /**
     * Order matters: items must exist before addSliderContent indexes it, slidingMenuView must be
     * inflated before the list and explore views are looked up in it, and the menu view is handed
     * to the drawer only once it is filled.
     */
    protected void createSlideMenue()
    {
    	try{
    	// Created first because the ImageChageDef tasks that addSliderContent may start use it to
    	// load the default entry's icon.
    	objCommunityImageLoader = new CommunityImageLoader(getApplicationContext());
    	addSliderMenuOptions();
    	slidingMenuView = getLayoutInflater().inflate(R.layout.lt_drawer_search, null);
    	initSliderExpandableList();
    	addSliderContent();
    	initExploreViews();
    	mLeftMenuDrawer.setMenuView(slidingMenuView);
    	}catch(Exception e)
    	{e.printStackTrace();}
    }
    
        /**
	 * This is to add the items to the left side list tools options
	 */
	private void addSliderMenuOptions()
	{
		// A new list on each call. The order of the adds below fixes the group positions named by
		// the constants, for example MY_OWN at index 4 and NOTIFICATION at 14.
		items = new ArrayList<Object>();
		items.add(new DrawerItem(getApplicationContext().getString(R.string.home), R.drawable.home));
		// The DEFAULT_CHANNEL entry starts with no title. ImageChageDefPop or ImageChageDef later
		// sets its title and icon from the first recent or nearby venue.
		items.add(new DrawerItem("", R.drawable.default_venue));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.invitefriends), R.drawable.invite_friend));
		// Category headers at indexes 3, 6 and 9 are DrawerCategory objects, and no case in
		// handleMenuClick matches them.
		items.add(new DrawerCategory(getApplicationContext().getString(R.string.channels)));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.myown), R.drawable.my_channel));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.subscribed), R.drawable.subscribed));
		items.add(new DrawerCategory(getApplicationContext().getString(R.string.venues)));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.favorite),R.drawable.favorite_drawer));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.resentvis),R.drawable.recent));
		items.add(new DrawerCategory(getApplicationContext().getString(R.string.other)));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.myposts),R.drawable.my_post));
		items.add(new DrawerItem(getApplicationContext().getString(R.string.inbox),R.drawable.my_inbox));
		
		// With a profile, the entry is titled with the user name when it is longer than one
		// character, else with the nickname. Without a profile the generic profile string is used.
		if(App.getInstance().getProfile()!=null)
		{
			if(App.getInstance().getProfile().getUserName().length() > 1)
				items.add(new DrawerItem(App.getInstance().getProfile().getUserName(),R.drawable.my_profile));
			else
				items.add(new DrawerItem(App.getInstance().getProfile().getNickname(),R.drawable.my_profile));
		}
		else
			items.add(new DrawerItem(getApplicationContext().getString(R.string.profile),R.drawable.my_profile));
		
		// Starts as registersignin; showMenu retitles it on each toggle from the profile's auto
		// flag.
		items.add(new DrawerItem(getApplicationContext().getString(R.string.registersignin),R.drawable.signin));
		
		// Icon id 0 gives the notifications group no drawable.
		items.add(new DrawerItem(getApplicationContext().getString(R.string.notifications), 0));
		
			
	}
	
	private void initSliderExpandableList()
	{		
		mList = (MenuExpandableListView)slidingMenuView.findViewById(R.id.slider_menu_list);
		// Both indicators are cleared, so the groups show no expand arrows.
		mList.setGroupIndicator(null);
		mList.setChildIndicator(null);
        // A cache colour hint of 0 keeps the list from painting an opaque background while it
        // scrolls over the drawer.
        mList.setCacheColorHint(0);
        mList.setSelector(R.drawable.leftnav_bar_big_pressed);
        mList.setSmoothScrollbarEnabled(true);
        mList.setFastScrollEnabled(true);
        mList.setOnGroupExpandListener(mItemGroupExpandListener);
        mList.setOnGroupCollapseListener(mItemGroupCollapseListener);
        mList.setOnGroupClickListener(mItemGroupClickListener);
        mList.setOnChildClickListener(mItemChildClickListener);
        // Scroll changes invalidate the whole drawer so it redraws in step with the list.
        mList.setOnScrollChangedListener(mMenuScrollListener);
        // loads the next page of the notification history when the end of the list is reached
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // previousTotal and loading form a paging latch. After a fetch is requested, loading
            // stays true until totalItemCount grows past the count recorded before, meaning the
            // appended page has arrived.
            private int previousTotal = 0;
            private boolean loading = true;
            private int visibleThreshold = 1;
            
            public void onScrollStateChanged(AbsListView view, int scrollState){}

            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
            {
                try
                {
	                if (loading) 
	                {
	                    if (totalItemCount > previousTotal) 
	                    {
	                        loading = false;
	                        previousTotal = totalItemCount;
	                    }
	                }
	                // Fires when at most visibleThreshold rows lie past the visible window. For
	                // example, with 40 rows, 10 visible and the first visible at 29, 40 - 10 = 30
	                // <= 29 + 1, so the next page is fetched.
	                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem+visibleThreshold)) 
	                {
	                    
	                	// The last cached notification's timestamp is sent as the paging cursor,
	                	// so the server returns entries after it in list order and
	                	// getNotificationHistory appends them.
	                	if(MyApplication.notificationHistory!=null && MyApplication.notificationHistory.size()>0)
	                		getNotificationHistory(MyApplication.notificationHistory.get(MyApplication.notificationHistory.size()-1).getTimestamp());
	                    loading = true;
	                }
                }catch(Exception e)
                {e.printStackTrace();}
            }
        });
	}
	
	/**
	 * Looks up the explore panel views in slidingMenuView and wires the tab, cancel, search box
	 * and result click handlers. It must run after slidingMenuView is inflated.
	 */
	private void initExploreViews()
	{
		exploreBoxVenue = (EditText)slidingMenuView.findViewById(R.id.slider_venue_search);
		exploreBoxChannel = (EditText)slidingMenuView.findViewById(R.id.slider_channel_search);
		srchCancel = (TextView)slidingMenuView.findViewById(R.id.slider_search_cancel);
		exploredList = (MenuListView)slidingMenuView.findViewById(R.id.slider_explore_list); 
		exploreTxt = (TextView)slidingMenuView.findViewById(R.id.explore_txt);
		loadingTx = (TextView)slidingMenuView.findViewById(R.id.loading_tx);
		venueChannelLayout  = (LinearLayout)slidingMenuView.findViewById(R.id.venue_channel_exp);
		venueExplore = (LinearLayout)slidingMenuView.findViewById(R.id.venue_explore);
		channelExplore = (LinearLayout)slidingMenuView.findViewById(R.id.channel_explore);
		// Each adapter starts on the same Vector object as its field here, so clearing the field
		// in place also empties the adapter's list.
		venueVector = new Vector<Venue>();
		channelVector = new Vector<Channel>();
		mExploreVenueAdapter = new ExploreVenueAdapter(this,venueVector);
		mExploreChannelAdapter = new ExploreChannelAdapter(this, channelVector);
		
		imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keywords start empty, so the tab handlers' equals and length checks work before any
		// search.
		searchChannelName= new String();
		searchVenueName = new String();
		
		// Tapping the explore text swaps the menu list for the search panel, opens the venue tab
		// first and shows the keyboard for the venue box.
		exploreTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exploreTxt.setVisibility(View.GONE);
				mList.setVisibility(View.GONE);
				exploreBoxVenue.setVisibility(View.VISIBLE);
				srchCancel.setVisibility(View.VISIBLE);
				exploredList.setVisibility(View.VISIBLE);
				venueChannelLayout.setVisibility(View.VISIBLE);
				exploredList.setAdapter(mExploreVenueAdapter);
				exploreBoxVenue.requestFocus();
				imm.toggleSoftInputFromWindow(exploreBoxVenue.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
		// Cancel restores the menu list. Clearing the boxes fires their watchers, so an empty
		// search runs that drops the results and hides the status text before it is reset to
		// SEARCH_LOADING.
		srchCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exploreTxt.setVisibility(View.VISIBLE);
				mList.setVisibility(View.VISIBLE);
				exploreBoxVenue.setText("");
				exploreBoxVenue.setVisibility(View.GONE);
				exploreBoxChannel.setText("");
				exploreBoxChannel.setVisibility(View.GONE);
				srchCancel.setVisibility(View.GONE);
				exploredList.setVisibility(View.GONE);
				venueChannelLayout.setVisibility(View.GONE);
				// toggleSoftInput flips the keyboard, so it hides the keyboard shown when the
				// panel was opened.
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				loadingTx.setVisibility(View.GONE);
				loadingTx.setText(SEARCH_LOADING);
			}
		});
		
		// The venue watcher is attached once here, so every edit of the venue box goes through
		// searchVenue.
		exploreBoxVenue.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				searchVenue();
	        }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

		    public void onTextChanged(CharSequence s, int start,int before, int count){}
		});
		
		channelTxtWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				searchChannels();
	        }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

		    public void onTextChanged(CharSequence s, int start,int before, int count){}
		};
		
		// The row's tag type picks the action: a Venue goes through handleChildClick, and a
		// Channel is fetched by id in OpenChannelScreen before it is routed.
		exploredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) 
			{
				 Object tag = view.getTag();
				 if(tag instanceof Venue)
				 {
					 selectedVenue = (Venue)tag;
					 handleChildClick(selectedVenue);
				 }
				 	
				 else if(tag instanceof Channel)
				 {
					selectedChannel = (Channel)tag;
					new OpenChannelScreen().execute(selectedChannel.getChannelId());
				 }
			}
		});
		// The status text is hidden when there is no venue keyword or results are already present.
		// It shows the not-found message when the last venue search was empty, and stays as it is
		// while a search is pending.
		venueExplore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(searchVenueName==null || searchVenueName.length()==0 || (venueVector!=null && venueVector.size()>0))
				{
					loadingTx.setVisibility(View.GONE);
				}
				else
					if(venueSearchResult.equals(SEARCH_RESULT_NOT_FOUND) && searchVenueName!=null && searchVenueName.length()>0)
					{
						loadingTx.setText(venueSearchResult);
						loadingTx.setVisibility(View.VISIBLE);
					}
				
				exploreBoxVenue.setVisibility(View.VISIBLE);
				exploreBoxChannel.setVisibility(View.GONE);
				venueChannelLayout.setBackgroundResource(R.drawable.explore_tab_venues);
				exploredList.setAdapter(mExploreVenueAdapter);
				// Carries the channel keyword into the venue box. setText fires the venue watcher,
				// so a new venue search starts, and setSelection puts the cursor at the end. For
				// example, "pub" typed on the channel tab becomes a venue search for "pub" one
				// second later.
				if(!searchVenueName.equals(searchChannelName))
				{
					exploreBoxVenue.setText(searchChannelName);
					exploreBoxVenue.setSelection(searchChannelName.length());
				}
			}
		});
		// Mirror of the venue tab handler. It also attaches channelTxtWatcher, so channel searches
		// start only once this tab has been shown.
		channelExplore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(searchChannelName==null || searchChannelName.length()==0 || (channelVector!=null && channelVector.size()>0))
				{
					loadingTx.setVisibility(View.GONE);
				}
				else
					if(channelSearchResult.equals(SEARCH_RESULT_NOT_FOUND) && searchChannelName!=null && searchChannelName.length()>0)
					{	
						loadingTx.setText(channelSearchResult);	
						loadingTx.setVisibility(View.VISIBLE);
					}
				
				exploreBoxChannel.setVisibility(View.VISIBLE);
				exploreBoxChannel.addTextChangedListener(channelTxtWatcher);
				exploreBoxVenue.setVisibility(View.GONE);
				venueChannelLayout.setBackgroundResource(R.drawable.explore_tab_channel);
				exploredList.setAdapter(mExploreChannelAdapter);
				if(!searchChannelName.equals(searchVenueName))
				{
					exploreBoxChannel.setText(searchVenueName);
					exploreBoxChannel.setSelection(searchVenueName.length());
				}
			}
		});
	}
	
	/**
	 * Delays the search: each edit cancels the pending runnable, marks the status as loading,
	 * empties the list and posts a new runnable 1000 ms out. Typing "cafe" quickly sends one
	 * search for "cafe". Empty text only clears results and hides the status, with no search.
	 */
	private void searchVenue()
	{
		searchVenueName = exploreBoxVenue.getText().toString();
    	mMessageHandler.removeCallbacks(mSearchVenueRunnable);
    	venueSearchResult=SEARCH_LOADING;
		loadingTx.setText(venueSearchResult);
		if(searchVenueName.length()>0)
		{
			venueVector.removeAllElements();
			mExploreVenueAdapter.setNewList(venueVector);
	 		mExploreVenueAdapter.notifyDataSetChanged();
	 		loadingTx.setVisibility(View.VISIBLE);
	 		mMessageHandler.postDelayed(mSearchVenueRunnable, 1000);
		}
		else
		{
			if(venueVector!=null && venueVector.size()>0)
			{
				venueVector.removeAllElements();
				mExploreVenueAdapter.setNewList(venueVector);
		 		mExploreVenueAdapter.notifyDataSetChanged();
			}
			if(loadingTx.getVisibility()==View.VISIBLE)
	 			loadingTx.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Channel counterpart of searchVenue, with the same 1000 ms delay, the same in-place clearing
	 * and the same no-search rule for empty text.
	 */
	private void searchChannels()
	{
		searchChannelName = exploreBoxChannel.getText().toString();
		Logger.printLog(5,"Search channel key "+(searchChannelName));
		mMessageHandler.removeCallbacks(mSearchChannelRunnable);
		channelSearchResult=SEARCH_LOADING;
		loadingTx.setText(channelSearchResult);
		if(searchChannelName.length()>0)
		{
			channelVector.removeAllElements();
			mExploreChannelAdapter.setNewList(channelVector);
			mExploreChannelAdapter.notifyDataSetChanged();
		 	loadingTx.setVisibility(View.VISIBLE);
		 	mMessageHandler.postDelayed(mSearchChannelRunnable, 1000);
		}
		else
		{ 
	 		if(channelVector!=null && channelVector.size()>0)
	 		{
	 			channelVector.removeAllElements();
				mExploreChannelAdapter.setNewList(channelVector);
				mExploreChannelAdapter.notifyDataSetChanged();
	 		}
	 		if(loadingTx.getVisibility()==View.VISIBLE)
	 			loadingTx.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Returns the badge string last stored by ToatalBagesCount_Task, which is null after
	 * onDestroy.
	 */
	public String getCountUpdates()
	{
		return COUNT_BAGES;
	}
	/**
	 * Fills the drawer groups with the cached venues, channels and notifications
	 */
	private void addSliderContent()
	{
		// Each empty cache gets a one-entry placeholder, "None" here, written back into
		// MyApplication so its group still shows a row. The vector then has size 1, which
		// UpdateMenuTask treats as needing a fetch for the recent and nearby lists.
		if(MyApplication.favoriteVenues!=null && MyApplication.favoriteVenues.size()>0)
				((DrawerItem) items.get(FAVORITE)).setChildItem(new ArrayList<Object>(MyApplication.favoriteVenues));
		else
		{
			Venue placeholder = new Venue();
			placeholder.setName("None");
			MyApplication.favoriteVenues = new Vector<Venue>();
			MyApplication.favoriteVenues.add(placeholder);
			((DrawerItem) items.get(FAVORITE)).setChildItem(new ArrayList<Object>(MyApplication.favoriteVenues));
		}
		
		// When recent venues exist, the recent group shows them and ImageChageDefPop sets the
		// default entry from the first recent venue.
		if(MyApplication.recentVenues!=null && MyApplication.recentVenues.size()>0)
		{
			((DrawerItem) items.get(RECENTLY_VISITED)).setChildItem(new ArrayList<Object>(MyApplication.recentVenues));
			new ImageChageDefPop().execute();
		}
		
		// Nearby venues set the default entry only when there are no recent venues. An empty
		// nearby cache gets a placeholder with an empty name, so the default title can be "".
		if(MyApplication.nearbyVenue!=null && MyApplication.nearbyVenue.size()>0)
		{
			if(MyApplication.recentVenues==null || MyApplication.recentVenues.size()==0)
				new ImageChageDef().execute();
		}
		else
		{
			Venue placeholder = new Venue();
			placeholder.setName("");
			MyApplication.nearbyVenue = new Vector<Venue>();
			MyApplication.nearbyVenue.add(placeholder);
			if(MyApplication.recentVenues==null || MyApplication.recentVenues.size()==0)
				new ImageChageDef().execute();
		}
		
		// Popular venues get a placeholder too, though no group here shows them.
		if(MyApplication.popularVenue==null || MyApplication.popularVenue.size()<=0)
		{
			Venue placeholder = new Venue();
			placeholder.setName("");
			MyApplication.popularVenue = new Vector<Venue>();
			MyApplication.popularVenue.add(placeholder);
		}
		if(MyApplication.myOwnChannels!=null && MyApplication.myOwnChannels.size()>0)
			((DrawerItem) items.get(MY_OWN)).setChildItem(new ArrayList<Object>(MyApplication.myOwnChannels));
		else
		{
			Channel placeholder = new Channel();
			placeholder.setName("None");
			MyApplication.myOwnChannels = new Vector<Channel>();
			MyApplication.myOwnChannels.add(placeholder);
			((DrawerItem) items.get(MY_OWN)).setChildItem(new ArrayList<Object>(MyApplication.myOwnChannels));
		}
		
		if(MyApplication.subscribedChannels!=null && MyApplication.subscribedChannels.size()>0)
			((DrawerItem) items.get(SUBSCRIBED)).setChildItem(new ArrayList<Object>(MyApplication.subscribedChannels));
		else
		{
			Channel placeholder = new Channel();
			placeholder.setName("None");
			MyApplication.subscribedChannels = new Vector<Channel>();
			MyApplication.subscribedChannels.add(placeholder);
			((DrawerItem) items.get(SUBSCRIBED)).setChildItem(new ArrayList<Object>(MyApplication.subscribedChannels));
		}
		
		// An empty notification history gets a "None" message placeholder, so the expanded
		// notifications group is never empty.
		if(MyApplication.notificationHistory!=null && MyApplication.notificationHistory.size()>0)
			((DrawerItem) items.get(NOTIFICATION)).setChildItem(new ArrayList<Object>(MyApplication.notificationHistory));
		else
		{
			Notifications n = new Notifications();
			n.setNotification_Message("None");
			MyApplication.notificationHistory = new Vector<Notifications>();
			MyApplication.notificationHistory.add(n);
			((DrawerItem) items.get(NOTIFICATION)).setChildItem(new ArrayList<Object>(MyApplication.notificationHistory));
		}
		
		// A new adapter over the shared items list, given the messenger so its messages reach the
		// handler that toggles the drawer and rebuilds this content.
		mAdapter = new MenuAdapter(items,this,messenger);
		mList.setAdapter(mAdapter);
		
	}
	
	/**
	 * Closes the drawer, then branches on the position tag of the child view: VENUES (5) for venue
	 * rows, CHANNELS (2) for channel rows and NOTIFICATION (14) for notification rows. For
	 * channels, the group position chooses which cached list goes to the conversation screen.
	 */
	private ExpandableListView.OnChildClickListener mItemChildClickListener = new ExpandableListView.OnChildClickListener()
	{
		public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) 
		{	
			  mLeftMenuDrawer.closeMenu();
			  Integer position = (Integer) v.getTag(R.string.position);
		
			  if(position==VENUES)
			  {
				  selectedVenue = (Venue) v.getTag();
				  handleChildClick(selectedVenue);
			  }	
			  else if(position==CHANNELS)
			  {
				 selectedChannel = (Channel) v.getTag();
				 if(groupPosition==MY_OWN)
				 {
					 // A copy of the user's own channels is sent as the "Channels" extra, and the
					 // channel's unread count is then cleared on the server.
					 handleMyChannelClick(selectedChannel,new ArrayList<Channel>(MyApplication.myOwnChannels));
					 unmarkMyOwnCHannelCount();
				 }
				 else if(groupPosition==SUBSCRIBED)
					 handleMyChannelClick(selectedChannel,new ArrayList<Channel>(MyApplication.subscribedChannels));
			  }
			  else if(position==NOTIFICATION)
			  {
				  Notifications objNotifications = (Notifications) v.getTag();
				  
				  // The notification type picks the route: "myposts" opens the public list,
				  // "myinbox" the private one, "mychannel" loads the conversation, and
				  // "myinbox_ch_accept" or "myinbox_ch_reject" opens the channel by id. Other
				  // types do nothing.
				  if(objNotifications.getNotifyType().equals("myposts"))
						handleMyPostNotifications();
				  else if(objNotifications.getNotifyType().equals("myinbox"))
						handleMyInboxNotifications();
				  else if(objNotifications.getNotifyType().equals("mychannel"))
						new GetMessageTask().execute(objNotifications);
				  else if(objNotifications.getNotifyType().equals("myinbox_ch_accept") || objNotifications.getNotifyType().equals("myinbox_ch_reject"))
				  {
					  new OpenChannelScreen().execute(objNotifications.getChannelId());
				  }
			  }
		   // Returning false leaves the click to the list's default handling.
		   return false;
		}
	};
	
	/**
	 * Groups with children (favorites, recent, channel lists, notifications) only expand or
	 * collapse. Every other position, categories included, goes to handleMenuClick. Returning
	 * false still lets the list toggle the group.
	 */
	private ExpandableListView.OnGroupClickListener mItemGroupClickListener = new ExpandableListView.OnGroupClickListener()
	{
		public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) 
		{
			if(groupPosition!=SUBSCRIBED && groupPosition!= OTHER && groupPosition != FAVORITE && groupPosition != OTHER
					&& groupPosition != NEARBY && groupPosition != POPULAR && groupPosition != MY_OWN && groupPosition != SUBSCRIBED && groupPosition != NOTIFICATION)
			{
				System.out.println("group click");
				handleMenuClick(groupPosition);
			}
			
			return false;
		}
	};
	private ExpandableListView.OnGroupExpandListener mItemGroupExpandListener = new ExpandableListView.OnGroupExpandListener()
	{
		public void onGroupExpand(int groupPosition)
		{
			
			// marking all followed channels as read
			if(isSubsOrMyOwnOpen)
			{
				isSubsOrMyOwnOpen = false;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The server call runs on a new thread, and the adapter refresh is posted
						// back to the UI thread only when the call succeeds.
						boolean isSuccess = App.getInstance().markAllFollowChannelAsRead(App.getInstance().getProfile().getUserId());
						if(isSuccess)
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mAdapter.notifyDataSetChanged();
									
								}
							});
							
						}
						
					}
				}).start();
			}
			if(groupPosition !=SUBSCRIBED && groupPosition != OTHER)
			{
				// Expanding FAVORITE collapses the channel groups and the recent group, so only
				// one of them is open at a time.
				if(groupPosition==FAVORITE)
				{
					mList.collapseGroup(MY_OWN);
					mList.collapseGroup(OTHER);
					mList.collapseGroup(NEARBY);
					mList.collapseGroup(POPULAR);
					mList.collapseGroup(SUBSCRIBED);
				}
				else if(groupPosition==OTHER)
				{
					mList.collapseGroup(MY_OWN);
					mList.collapseGroup(FAVORITE);
					mList.collapseGroup(NEARBY);
					mList.collapseGroup(POPULAR);
					mList.collapseGroup(SUBSCRIBED);
				}
				else if(groupPosition==NEARBY)
				{
					mList.collapseGroup(OTHER);
					mList.collapseGroup(FAVORITE);
					mList.collapseGroup(SUBSCRIBED);
					mList.collapseGroup(POPULAR);
					mList.collapseGroup(MY_OWN);
				}
				else if(groupPosition==POPULAR)
				{
					mList.collapseGroup(OTHER);
					mList.collapseGroup(FAVORITE);
					mList.collapseGroup(SUBSCRIBED);
					mList.collapseGroup(NEARBY);
					mList.collapseGroup(MY_OWN);
				}
				else if(groupPosition==MY_OWN)
				{
					mList.collapseGroup(OTHER);
					mList.collapseGroup(FAVORITE);
					mList.collapseGroup(NEARBY);
					mList.collapseGroup(POPULAR);
					mList.collapseGroup(SUBSCRIBED);
					isSubsOrMyOwnOpen = true;
				}
				else if(groupPosition==SUBSCRIBED)
				{
					mList.collapseGroup(OTHER);
					mList.collapseGroup(FAVORITE);
					mList.collapseGroup(NEARBY);
					mList.collapseGroup(POPULAR);
					mList.collapseGroup(MY_OWN);
					isSubsOrMyOwnOpen = true;
				}
																						
			}
		}
	};
	
	private ExpandableListView.OnGroupCollapseListener mItemGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener()
	{
		public void onGroupCollapse(int groupPosition)
		{
			
		}
	};
	
	/**
	 * This is to handle the left options onScrollChangedListener
	 */
	private MenuExpandableListView.OnScrollChangedListener mMenuScrollListener=new MenuExpandableListView.OnScrollChangedListener()
    {

		@Override
		public void onScrollChanged() 
		{
			// Invalidates the drawer so it redraws as the menu list scrolls.
			mLeftMenuDrawer.getMenuDrawer().invalidate();
		}
    };
    /**
     * Clears the parent and app venue references, then either asks for the venue password, when
     * the venue needs one and none is stored under its id as a string, or switches to the venue
     * through goToHome.
     */
    private void handleChildClick(Venue ve)
    {
    	closeMenu();
    	if(App.getInstance().superVenueParent!=null)
    		App.getInstance().superVenueParent = null;
    	
    	if(MyApplication.appVenue!=null)
    		MyApplication.appVenue = null;
    	
    	selectedVenue = ve;
    	if(selectedVenue.getIsPasswordProtected() && App.getInstance().getVenuePassword(selectedVenue.getVenueId()+"")==null)
    	{
    		Intent intent = new Intent(this,ProtectedVenueVerification.class);
			intent.putExtra("venueId", selectedVenue.getVenueId()+"");
			intent.putExtra("venueName", selectedVenue.getName());
			intent.putExtra("creatorName", selectedVenue.getCreateUserNickname());
			intent.putExtra("creatorId", selectedVenue.getCreateUserId());
			// The password screen is started for a result under PASSWORD_REQUEST_CODE, and
			// goToHome is not called here.
			startActivityForResult(intent,PASSWORD_REQUEST_CODE);
    	}
    	else
    	{
	    	goToHome();
    	}
    }
    /**
     * Asks for the channel's password, or else its venue's, when the channel needs one that is not
     * stored yet; true when a password screen was started.
     */
    private boolean askedForPassword(Channel channel)
    {
    	// Checks run in order: the channel password, then the password of the channel's venue.
    	// Each applies only when nothing is stored for that id.
    	if(channel.isPasswordProtected() && App.getInstance().getChannelPassword(channel.getChannelId()+"")==null)
    	{
    		Intent intent = new Intent(this,ProtectedChannelVerification.class);
    		intent.putExtra("channelId", channel.getChannelId()+"");
    		intent.putExtra("channelName", channel.getName());
    		intent.putExtra("channelcreator", channel.getCreateNickname());
    		intent.putExtra("creatoruid", channel.getCreatedUserId());
    		intent.putExtra("customMessage", channel.getPrivateMessage());
    		// Started for a result, so the conversation list is not opened by the caller in this
    		// case.
    		startActivityForResult(intent,CHANNEL_PASSWORD_REQUEST_CODE);
    	}
    	else if(channel.isChannelVenuePasswordProtected() && App.getInstance().getVenuePassword(channel.getChannelVenueId()+"")==null)
    	{
    		Intent intent = new Intent(this,ProtectedVenueVerification.class);
    		intent.putExtra("venueId", channel.getChannelVenueId()+"");
    		intent.putExtra("venueName", channel.getVenueName());
    		intent.putExtra("creatorName", channel.getCreatorUserVenueName());
    		intent.putExtra("creatorId", channel.getCreatedUserIdVenue());
    		startActivityForResult(intent,PASSWORD_REQUEST_CODE);
    	}
    	else
    		return false;
    	// Reached only from the two branches that started a password screen.
    	return true;
    }

    private void handleMyChannelClick(Channel channel, ArrayList<Channel> mychList)
    {
	    	try{

	    		// Fetches the full channel record by the id of selectedChannel, which onChildClick
	    		// set to the same object passed as channel.
	    		App.getInstance().savedChanel=App.getInstance().getChannelInfo(selectedChannel.getChannelId());
	    		selectedChannel = App.getInstance().savedChanel;
	    		String url = selectedChannel.getUrl();
	    		int cid = selectedChannel.getChannelId();
	    		boolean donate = selectedChannel.ismDonnateChannel();
	    		boolean social = selectedChannel.getSocialStream();
	    		System.out.println("social "+social);
	    		// A channel with a URL that is non-empty, not the text "null" and not a social
	    		// stream opens in WebViewActivity. Any query string is replaced, so "page?a=1" for
	    		// user 7 and channel 42 becomes "page?userId=7&channelId=42".
	    		if(!url.equals("null") && url.length()>0 && !social)
	    		{
	    			String url_value;
	    			if(url.contains("?"))
	    				url_value = url.substring(0,url.indexOf("?"))+"?userId="+App.getInstance().getProfile().getUserId()+"&channelId="+selectedChannel.getChannelId();
	    			else
	    				url_value = url+"?userId="+App.getInstance().getProfile().getUserId()+"&channelId="+selectedChannel.getChannelId();
	    			Intent intent = new Intent(this,WebViewActivity.class);
					intent.putExtra("keyname", url_value);
					intent.putExtra("donate", donate);
					intent.putExtra("cid", cid);
	    			startActivity(intent);
	    		}
	    		else
	    		{
	    	    	// The conversation list opens only when both password checks pass.
	    	    	if(!askedForPassword(selectedChannel))
        	    	{
	    		    	App.getInstance().savedChanel = selectedChannel;
			    			
		    			Intent intent = new Intent(this , ReadConversationsActivity.class);
				  	  	// CLEAR_TOP brings back an existing conversation screen in the task and
				  	  	// drops the activities above it.
				  	  	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  	  	intent.putExtra("channelId", App.getInstance().savedChanel.getChannelId());
				  	  	intent.putExtra("venue", App.getInstance().savedChanel.getVenueName());
					  	intent.putExtra("home", false);
					  	// The list passed in becomes the "Channels" extra, so the conversation
					  	// screen gets the whole group the channel was picked from.
					  	intent.putExtra("Channels", mychList);
				  	  	startActivity(intent);
        	    	}
	    		}		
			  	
	    	}
	    	catch(Throwable t)
	    	{
	    		t.printStackTrace();
	    	}
    }
    
    /**
     * Runs only when the picked channel has unread follow notifications. On a worker thread it
     * marks the channel read, re-fetches the user's own channels and the total counts, then
     * refreshes the MY_OWN group on the UI thread.
     */
    private void unmarkMyOwnCHannelCount()
    {
    	if(selectedChannel.getFollowNotificationCount()!=0)
    	{
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					// selectedChannel is read when the thread runs, so it uses whichever channel
					// is selected at that moment.
					boolean isSuccess = App.getInstance().markFollowChannelAsRead(App.getInstance().getProfile().getUserId(), selectedChannel.getChannelId());
					
					if(isSuccess ==true)
					{
						MyApplication.myOwnChannels = App.getInstance().getMyOwnChannels(App.getInstance().getProfile().getUserId());
						App.getInstance().getTotalFollowChannelNewMessageCounts(App.getInstance().getProfile().getUserId());
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(MyApplication.myOwnChannels!=null && MyApplication.myOwnChannels.size()>0)
				    			{
									((DrawerItem) items.get(MY_OWN)).setChildItem(new ArrayList<Object>(MyApplication.myOwnChannels));
									mAdapter.notifyDataSetChanged();
				    			}
								
							}
						});
					}
				}
			}).start();
    	}
    }
    private void handleMyPostNotifications()
    {
    	Intent i = new Intent(this,PublicConversationActivity.class);
		startActivity(i);
    }
    
    private void handleMyInboxNotifications()
    {
    	Intent i = new Intent(this,PrivateConversationActivity.class);
		startActivity(i);
    }
    
    /**
     * Saves the venue and sets it on the profile. With no splash media it restarts the app, else
     * it shows SplashScreen with the media key. The recent venue list is updated in either case.
     */
    private void goToHome()
    {
    	App.getInstance().savedVenue = selectedVenue;
    	App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
		if(App.getInstance().savedVenue.getSplashMedia() == null)
		{
			App.getInstance().restart(this);
		}
		else
		{
			Intent splash = new Intent(this,SplashScreen.class);
			splash.putExtra("calledFrom", "fav");
			splash.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
			startActivity(splash);
		}
		setRecentVenue();
    }
    
    /**
     * On a worker thread, records the saved venue as current on the server. On success it moves
     * the venue to the front of the recent list, so [A, B, C] with C chosen becomes [C, A, B] with
     * no duplicate.
     */
    private void setRecentVenue()
    {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean isDone = App.getInstance().setCurrentVenue(App.getInstance().getProfile().getUserId(), App.getInstance().savedVenue.getVenueId());
				
				if(isDone)
				{
					if(MyApplication.recentVenues.contains(App.getInstance().savedVenue))
		            {
		                MyApplication.recentVenues.remove(App.getInstance().savedVenue);
		            }
		            MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
				}
			}
		}).start();
	}
    
	/**
	 * Builds one CLEAR_TOP intent and sets its target only when the tapped entry is not the screen
	 * named by isfrom; setting a target resets isfrom to "". With isfrom "inbox", tapping INBOX
	 * only closes the drawer.
	 */
	private void handleMenuClick(int index) 
	{
		try
		{
		mLeftMenuDrawer.closeMenu();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			switch(index)
			{
			case HOME:
				if(!isfrom.equals("home"))
				{
					isfrom="";
					intent.setClass(this, FeedVenueActivity.class);
				}
				break;
			case DEFAULT_CHANNEL:
					// The default entry opens the first recent venue, or the first nearby venue
					// when there are none, through the same path as a venue row.
					if(MyApplication.recentVenues!=null && MyApplication.recentVenues.size()!=0)
						handleChildClick(MyApplication.recentVenues.firstElement());
					else
						handleChildClick(MyApplication.nearbyVenue.firstElement());
					break;
			case INVITE_FRIEND:
				if(!isfrom.equals("invite"))
				{
					isfrom="";
					intent.setClass(this, InviteFriend.class);
					intent.putExtra("operation", 1);
				}	
				break;
			case PROFILE:
				
				if(!isfrom.equals("profile"))
				{
					isfrom="";
					intent.setClass(this, ProfileActivity.class);
				}	
				break;
			case MY_POST:
				if(!isfrom.equals("mypost"))
				{
					isfrom="";
					System.out.println("is from not");
					intent.setClass(this, PublicConversationActivity.class);
				}
				else
					System.out.println("is from");
				break;
			case INBOX:
				if(!isfrom.equals("inbox"))
				{
					isfrom="";
					intent.setClass(this, PrivateConversationActivity.class);
				}
				break;
			case SIGNIN:
					
					// These counts and cached lists are reset here when the login screen follows.
					// After the sign-out dialog, doLogout resets them once the user confirms.
					if(App.getInstance().getProfile().isAuto())
						clearUserLists();
					
					intent.setClass(this, LoginActivity.class);	    
				
				break;
			}
			// A signed-in user gets the sign-out confirmation. A user with the auto flag set gets
			// LoginActivity under LOGIN_CODE, and the lists were cleared above.
			if(index == SIGNIN && !App.getInstance().getProfile().isAuto())
			{
				showLogoutAlert();
				
			}
			else if(index == SIGNIN)
				startActivityForResult(intent, LOGIN_CODE);
			else if(isfrom.equals(""))
				startActivity(intent);
		}catch(Exception e)
		{e.printStackTrace();}
	}
	
	/**
	 * Not cancelable, so the user must answer. Yes runs doLogout, No only closes the dialog.
	 */
	private void showLogoutAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.suresignout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doLogout();
			  }
        });
        builder.setNegativeButton(R.string.no,
   	 			new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			  }
   		   });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/** Resets the new-message counts and the cached venue and channel lists of the user signing out or in. */
	public static void clearUserLists()
	{
		TOTAL_NEW_INBOX_MESSAGE_COUNT = 0;
		TOTAL_NEW_POST_MESSAGE_COUNT = 0;
		// The vectors are cleared in place, so every holder of these MyApplication references sees
		// them empty.
		MyApplication.favoriteVenues.clear();
		MyApplication.recentVenues.clear();
		MyApplication.myOwnChannels.clear();
		MyApplication.subscribedChannels.clear();
	}

	/**
	 * Clears the user's lists and profile, then starts fetches for the lists of the new auto
	 * profile and clears web cookies, the stored access token entries and the "fbchannel"
	 * preferences before restarting. Any exception stops the remaining steps and is printed.
	 */
	private void doLogout()
	{
		try
		{
			mTwitter = new TwitterApp(this, TWITTER_CONSUMER_KEY,TWITTER_SECRET_KEY);
			clearUserLists();
			App.getInstance().resetProfile();
			App.getInstance().setProfile(null);
			App.getInstance().getProfile().setAuto(true);
			getFavoriteVenues();
			getRecentVenues();
			getMyOwnChannels();
			getSubscribedChannels();
			getNotificationHistory(0);
			// clearUserLists just zeroed both counts, so the badge total becomes 0.
			MyApplication.Total_Bages = TOTAL_NEW_INBOX_MESSAGE_COUNT+TOTAL_NEW_POST_MESSAGE_COUNT;
			CookieSyncManager.createInstance(this);      
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			
			// The token is overwritten with null and the expiry with 0 in the "share" preferences.
			SharedPreferences sp = getSharedPreferences("share", MODE_PRIVATE);
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putString("access_token", null);
			editor.putLong("access_expires", 0);
			editor.commit();
			
			App.getInstance().restart(this);
			mTwitter.resetAccessToken();
			SharedPreferences fbChannelPrefs = getSharedPreferences("fbchannel",MODE_PRIVATE);
			SharedPreferences.Editor fbChannelEditor = fbChannelPrefs.edit();
			fbChannelEditor.clear();
			fbChannelEditor.commit();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches on its own thread and replaces the cached vector only when a profile exists. The
	 * drawer shows the result on its next addSliderContent.
	 */
	private void getFavoriteVenues()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(App.getInstance().getProfile()!=null)
				{
					MyApplication.favoriteVenues = App.getInstance().getFavorites();
				}
			}
		}).start();
	}
	
	private void getRecentVenues()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(App.getInstance().getProfile()!=null)
				{
					MyApplication.recentVenues = App.getInstance().getRecentVenue(App.getInstance().getProfile().getUserId());
				}
				
			}
		}).start();
	}
	private void getMyOwnChannels()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(App.getInstance().getProfile()!=null)
				{
					MyApplication.myOwnChannels= App.getInstance().getMyOwnChannels(App.getInstance().getProfile().getUserId());
				}
				
			}
		}).start();
	}
	
	private void getSubscribedChannels()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(App.getInstance().getProfile()!=null)
				{
					MyApplication.subscribedChannels= App.getInstance().getSubscribedChannels(App.getInstance().getProfile().getUserId());
				}
				
			}
		}).start();
	}
	/**
	 * A timestamp of 0 loads the first page and replaces the cached history. Any other value
	 * appends the returned page, as the scroll listener does for older entries. An empty or null
	 * page leaves the history as it was.
	 */
	private void getNotificationHistory(final long ts)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Vector<Notifications>page=null;
				if(App.getInstance().getProfile()!=null)
				{
					page = App.getInstance().getNotificationHistory(App.getInstance().getProfile().getUserId(),ts);
				}
				if(ts !=0)
				{
					if(page!=null && page.size()>0)
					{
						for(int indx=0;indx<page.size();indx++)
						{
							MyApplication.notificationHistory.add(page.get(indx));
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(MyApplication.notificationHistory!=null && MyApplication.notificationHistory.size()>0)
								{
									((DrawerItem) items.get(NOTIFICATION)).setChildItem(new ArrayList<Object>(MyApplication.notificationHistory));
								}
								mAdapter.notifyDataSetChanged();
								
							}
						});
					}
				}
				else
				{
					if(page!=null && page.size()>0)
					{
						MyApplication.notificationHistory = new Vector<Notifications>(page);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(MyApplication.notificationHistory!=null && MyApplication.notificationHistory.size()>0)
								{
									((DrawerItem) items.get(NOTIFICATION)).setChildItem(new ArrayList<Object>(MyApplication.notificationHistory));
								}
								mAdapter.notifyDataSetChanged();
								
							}
						});
					}
				}
					
				
			}
		}).start();
	}
	
	/**
	 * This is async task to find and set the totalmessage bages count for Private conversation and Public conversation(both) 
	 */
	
	private class ToatalBagesCount_Task extends AsyncTask<Integer, Integer, Integer> 
	{
		/**
		 * Stored as a string and copied into the static COUNT_BAGES in the background.
		 * onPostExecute does not refresh any view.
		 */
		String COUNT=null;
		  protected void onPreExecute() 
		  {
			  super.onPreExecute();
		  }
		  protected Integer doInBackground(Integer... params) 
		  {
			  try{
				  COUNT= App.getInstance().getTotalBagesCount();
				  COUNT_BAGES=COUNT;
			  }catch(Exception e)
			  {e.printStackTrace();}
			  
			  return 1;
		  }
		  protected void onProgressUpdate(Integer... progress)
		  {
		        super.onProgressUpdate(progress);
		  }
		  protected void onPostExecute(Integer result)
		  {
			  super.onPostExecute(result);
		  }
	}
	
    /**
     * Created in onCreate around the handler below, and passed to each MenuAdapter.
     */
    private Messenger messenger = null;

    /**
     * Message 1 toggles the drawer and rebuilds its content from the caches. Other message codes
     * are ignored.
     */
    private Handler handler = new Handler() 
    {
        public void handleMessage(Message message) 
        {
        	if(message.what==1)
        	{
	        	mLeftMenuDrawer.toggleMenu();
	        	addSliderContent();
        	}
        }
    };
    
    @Override
	protected void onRestart() {
		
		// The badge count is refreshed on every restart. A location lookup follows only when the
		// user had left the app and GPS is enabled.
		super.onRestart();
		
		getTotalMessageCountBages();
		if(isHomePressed==true)
		{
			
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        boolean gps = false;
	        try{
	            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        }catch(Exception ex){
	        	 ex.printStackTrace();
	        }
	        
	        if(gps){
	    		 locationClick();
	        }
			isHomePressed = false;
		}
		
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Listeners still registered are removed so the location manager holds no reference to
		// this activity.
		COUNT_BAGES = null;
		// Listeners still waiting for a first fix are released with the activity.
		if(locationManager!=null)
		{
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the badge on each resume and redraws the drawer when it has been built.
		getTotalMessageCountBages();
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		
	}
	private void getTotalMessageCountBages()
	{
		new ToatalBagesCount_Task().execute(1);
	}

	private void locationClick()
	{
		// A new MyLocation each time, reporting to the locationResult callback below.
		myLocation = new MyLocation();
		myLocation.getLocation(this, locationResult);
	}
		    
	/********************Dynamic Menu Icon Changing*******************************/
		    private class ImageChageDefPop extends AsyncTask<String, String, String>
			{

				/**
				 * Runs on a worker thread and changes the shared DEFAULT_CHANNEL entry in place.
				 * It has no UI refresh of its own, so the new title and icon show on the next
				 * adapter notify.
				 */
				@Override
				protected String doInBackground(String... params) 
				{
					if(items!=null)
					{
						DrawerItem di = (DrawerItem) items.get(DEFAULT_CHANNEL);
						if(di!=null)
						{
							di.setmTitle(MyApplication.recentVenues.firstElement().getName());
							Venue ve = MyApplication.recentVenues.firstElement();
							if(ve.getWelcomeScreen()!=null)
							{
								try{
									// The welcome screen image is loaded by key through the image
									// loader from createSlideMenue; a load failure leaves the old
									// icon.
									di.setmIconDrw(objCommunityImageLoader.getBitmap(ve.getWelcomeScreen().getKeyname()));
								}catch(Exception e)
								{e.printStackTrace();}
							}
							else
							{
								Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.default_venue);
								di.setmIconDrw(bm);
							}
								
							items.set(DEFAULT_CHANNEL, di);
						}
					}
					return "";
				}
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);
				}
			}
		/*****************************************************************************/
	    private class ImageChageDef extends AsyncTask<String, String, String>
		{

			/**
			 * Same as ImageChageDefPop, but the first nearby venue supplies the title and icon.
			 */
			@Override
			protected String doInBackground(String... params) 
			{
				if(items!=null)
				{
					DrawerItem di = (DrawerItem) items.get(DEFAULT_CHANNEL);
					if(di!=null)
					{
						di.setmTitle(MyApplication.nearbyVenue.firstElement().getName());
						Venue ve = MyApplication.nearbyVenue.firstElement();
						if(ve.getWelcomeScreen()!=null)
						{
							try{
								di.setmIconDrw(objCommunityImageLoader.getBitmap(ve.getWelcomeScreen().getKeyname()));
							}catch(Exception e)
							{e.printStackTrace();}
						}
						else
						{
							Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.default_venue);
							di.setmIconDrw(bm);
						}
							
						items.set(DEFAULT_CHANNEL, di);
					}
				}
				return "";
			}
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
			}
		}
	/************************************************************************/
	    /**********************Location Based*********************************/
	    
	    public void saveGEOLocationId(int value)
		{
			// Stores the venue id under "geoId" in the app preferences.
			AppPrefrences pref = new AppPrefrences(this);
			pref.putInteger("geoId", value);
					
			pref.commit();
		}
	    
	    /**
	     * Callback through which a location, or null when none is known, is handed from MyLocation
	     * to the activity.
	     */
	    public static abstract class LocationResult{
	        public abstract void gotLocation(Location location);
	    }
	    
	    public class MyLocation 
	    {
	        LocationResult locationResult;
	        
	        
	        /**
	         * Registers each enabled provider with 0 ms and 0 m limits and also starts a thread
	         * that reports the last known fix at once. Both a listener and that thread can call
	         * gotLocation. It returns false and starts nothing when neither provider is enabled.
	         */
	        public boolean getLocation(Context context, LocationResult result)
	        {   
	        	
	        	boolean isok = true;
	        	//I use LocationResult callback class to pass location value from MyLocation to user code.
	        	
	            locationResult=result;
	            if(locationManager==null)
	                locationManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	            //exceptions will be thrown if provider is not permitted.
	            try{gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	            try{network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

	            //don't start listeners if no provider is enabled
	            if(!gps_enabled && !network_enabled){
	            	isok = false;
	            }
	            else
	            {
	                if(gps_enabled)
	                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
	                if(network_enabled)
	                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
	                
	                new Thread(new Runnable() {
						
						@Override
						public void run() {
							getLastLocation();
							
						}
					}).start();
	            }
	            
	            return isok;
	            
	        }
	        
	    }
	    /**
	     * Reports the newer of the two last known fixes by getTime. A GPS fix at time 1000 and a
	     * network fix at 2000 gives the network fix. A single fix is reported as is, and null when
	     * there is none.
	     */
	    private void getLastLocation()
	    {
	    	try{
            Location 	net_loc=null, gps_loc=null;
            if(gps_enabled)
                gps_loc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

          //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null){
                if(gps_loc.getTime()>net_loc.getTime())
                {
                	locationResult.gotLocation(gps_loc);
            		
                }
                else
                {
                	locationResult.gotLocation(net_loc);
                	
                }
                return;
            }

            if(gps_loc!=null){
            	locationResult.gotLocation(gps_loc);
                
                return;
            }
            if(net_loc!=null){
            	locationResult.gotLocation(net_loc);
                
                return;
            }
            locationResult.gotLocation(null);
	    	}catch(Exception e)
	    	{e.printStackTrace();}
	
	    }
	 
	    /**
	     * Runs its work on the UI thread. For a non-null location it asks the server for venues at
	     * those coordinates, stores the first one's id as "geoId" when any exist, and then stops
	     * both location listeners.
	     */
	    public LocationResult locationResult = new LocationResult()
	    {
	        @Override
	        public void gotLocation(Location location)
	        {
        		
        		//Checking whether others venues are nearby or not
        		   
            		runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() 
    					{
    						try
    						{
    							if(location!=null)
    	    					{
    	    						Vector<Venue> otherVenues = App.getInstance().checkForNewVenue(location.getLatitude(), location.getLongitude());
    	    						if(otherVenues!= null && otherVenues.size()>0)
    	    						{
    	    							AppPrefrences pref = new AppPrefrences(DrawerBaseActivity.this);
    	    							int geoLocationId = pref.getInteger("geoId", 0);
    	    							pref.getString("geoName", "NA");
    	    							
    	    								if(geoLocationId!=0)
    	    								{
    	    									otherVenues.elementAt(0).getVenueId();
    	    								}
    	    							
    	    							saveGEOLocationId(otherVenues.elementAt(0).getVenueId());
    	    						}
    	    						
    	    							locationManager.removeUpdates(locationListenerGps);
    	    				            locationManager.removeUpdates(locationListenerNetwork);
    	    					}
    						
    						}catch(Exception e)
    						{
    							e.printStackTrace();
    						}
    					}
    				});
            		
            	
	        }
	    };
	    
	    /**
	     * Offers to stay at the saved venue or switch. Switch closes the activity, makes
	     * objNewVenue the saved and profile venue, stores its name as "geoName", sets the location
	     * with longitude first and restarts the app.
	     */
	    private void showAlertDialog(final String savedVenue, final String newVenue,final Venue objNewVenue,final double lat,final double lon)
	  	{
	  		
	  		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	      builder.setMessage("Your last venue (" + savedVenue +") is different from your current venue ("+newVenue+")." + " Do you want to stay at your last venue or switch?")
	  	             .setCancelable(false)
	  	             .setPositiveButton("Stay", new DialogInterface.OnClickListener() {
	  	                 public void onClick(DialogInterface dialog, int id) 
	  	                 {
	  	                	 dialog.dismiss();
	  	                	alertDialog = null;
	  	                 }
	  	             })
	  	             .setNegativeButton("Switch", new DialogInterface.OnClickListener() {
	  	                 public void onClick(DialogInterface dialog, int id) 
	  	                 {
	  	                	 dialog.dismiss();
	  	                	 // Closing all activity
	  	                	closeActivity();
	  	                	
	  	                	 App.getInstance().savedVenue = null;
							 App.getInstance().savedVenue = objNewVenue;
							 saveActualVenueName(App.getInstance().savedVenue.getName());
							 App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
							 App.getInstance().setLocation(lon, lat);
							 App.getInstance().restart(DrawerBaseActivity.this);
							 alertDialog = null;
	  	                 }
	  	             });
	  	      
	  	     // The builder is made on each call, but a dialog is shown only when none is already
	  	     // open.
	  	     if(alertDialog == null)
				{
	  	        alertDialog = builder.create();
	  	        alertDialog.show();
				}
	  	  
	  	      
	  	}
	    
	    LocationListener locationListenerGps = new LocationListener() {
	        public void onLocationChanged(Location location) {
	            // The first fix from either provider removes both listeners, so the listeners
	            // deliver at most one fix.
	            locationManager.removeUpdates(locationListenerGps);
	            locationManager.removeUpdates(locationListenerNetwork);
	            locationResult.gotLocation(location);
	            
	        }
	        public void onProviderDisabled(String provider){}
	        public void onProviderEnabled(String provider){}
	        public void onStatusChanged(String provider, int status, Bundle extras){}
	    };

	    LocationListener locationListenerNetwork = new LocationListener() {
	        public void onLocationChanged(Location location) {
	            // Same as the GPS listener: whichever provider answers first stops both.
	            locationManager.removeUpdates(locationListenerGps);
	            locationManager.removeUpdates(locationListenerNetwork);
	            locationResult.gotLocation(location);
	            
	        }
	        public void onProviderDisabled(String provider){}
	        public void onProviderEnabled(String provider){}
	        public void onStatusChanged(String provider, int status, Bundle extras){}
	    };
	   
	
		private void saveActualVenueName(String value)
		{
			// Stores the venue name under "geoName", the key exitAppAnimate also writes.
			AppPrefrences pref = new AppPrefrences(this);
			pref.putString("geoName", value);
			
			pref.commit();
		}
	   
		
		@Override
		protected void onUserLeaveHint() {
			// Called by the platform when the user moves the activity to the background, for
			// example with the home key. exitAppAnimate then decides whether to flag a location
			// check.
			super.onUserLeaveHint();
			exitAppAnimate();
			
		}
		
		private void exitAppAnimate()
		{
			ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = actManager.getRunningTasks(Integer.MAX_VALUE);
			
			for(int indx=0;indx<runningTasks.size();indx++)
			{
				// Only index 1 of the running task list is tested: when its base activity's short
				// name contains this package name, the flag is set and the saved venue name is
				// stored as "geoName".
				if(indx==1 && runningTasks.get(indx).baseActivity.toShortString().indexOf(getPackageName())>-1)
				{
					isHomePressed = true;
					
					if(App.getInstance().savedVenue!=null)
					{
						AppPrefrences pref = new AppPrefrences(DrawerBaseActivity.this);
		    			pref.putString("geoName", App.getInstance().savedVenue.getName());
		    			pref.commit();
					}
					break;
				}
			}
		}	
		
		/**
		 * Shows the progress dialog, loads the conversation named by the notification in the
		 * background and, when it exists, opens CommentsActivity. The result is 1 on success and
		 * -1 when the conversation is not found.
		 */
		private class GetMessageTask extends AsyncTask<Notifications, Void, Integer>
		{

			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				showProgressDialog();
			}
			@Override
			protected Integer doInBackground(Notifications... params) 
			{

				Conversation objConversation = App.getInstance().getConversationInfo(params[0].getConversationId());
				if(objConversation!=null)
				{
					App.getInstance().getMessages(params[0].getConversationId(), 0, null, null,App.getInstance().getProfile().getUserId());
					// The conversation gets a Channel with only its id and name, which is enough
					// for the comments screen to show the channel.
					Channel objChannel = new Channel();
					objChannel.setChannelId(objConversation.getChannelId());
					objChannel.setName(objConversation.getChannelName());
					objConversation.setObjChannel(objChannel);
					String message = params[0].getNotification_Message();
					// Everything before the first "(" becomes the description. For "New reply (3)"
					// the description is "New reply ". A text without "(" is kept whole.
					int indx =   message.indexOf("(");
					if(indx>-1)
						message = message.substring(0, indx);
					objConversation.setDescription(message);
					App.getInstance().savedConversation = objConversation;
					return 1;
				}
				
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) 
			{
				super.onPostExecute(result);
				closeProgressDialog();
				// A missing conversation only closes the dialog.
				if(result!=1)
					return;
				Intent intent = new Intent(DrawerBaseActivity.this,CommentsActivity.class);
				intent.putExtra("conversation", App.getInstance().savedConversation);
				intent.putExtra("conversationId", App.getInstance().savedConversation.getConversationId());
				intent.putExtra("channelId", (App.getInstance().savedConversation.getChannelId())+"");
				intent.putExtra("venueId", (App.getInstance().savedConversation.getVenueId())+"");
				if(App.getInstance().savedConversation.getObjMediaListBean()!=null)
				{
					intent.putExtra("mediakey", App.getInstance().savedConversation.getObjMediaListBean().getKeyname());
					intent.putExtra("full", App.getInstance().savedConversation.getObjMediaListBean().getFullLocal());
				}
				else
					intent.putExtra("mediakey", "NA");
				
				// The profile image key is sent only when that media's category is "profile",
				// compared without case.
				if(App.getInstance().savedConversation.getObjProfileImageMedia()!=null && App.getInstance().savedConversation.getObjProfileImageMedia().getCategory().equalsIgnoreCase("profile"))
					intent.putExtra("profilekey", App.getInstance().savedConversation.getObjProfileImageMedia().getKeyname());
				else
					intent.putExtra("profilekey", "NA");
				
				intent.putExtra("calledfrom", false);
				
				startActivity(intent);
			}
			
		}
		
	/**
	 * Runs on the Timer's thread, so it only sends a message and leaves starting the count tasks
	 * to the handler on the main thread.
	 */
	public class UpdateTimerTask extends TimerTask 
		{      
		     @Override
		     public void run() 
		     {
		    	 	update.sendEmptyMessage(0);
		     }
		}
    
    /**
     * Starts the same count tasks as showMenu, with the public count again gated on
     * isMessageNotfApp and a profile.
     */
    Handler update = new Handler()
    {
       @Override
       public void handleMessage(Message msg) 
       {
    	   try
    	   {
	    	   new GetPrivateConversationCountTask().execute();
	           if(MyApplication.objUserInfo!=null && MyApplication.objUserInfo.isMessageNotfApp() && App.getInstance().getProfile()!=null)
	        	   new GetPublicConversationCountTask().execute();
	    	   super.handleMessage(msg);
    	   }catch (Exception e){e.printStackTrace();}
       }
    };
    
	private class GetPrivateConversationCountTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try
			{
				// The count is written to the static field even when it is 0, so a 0 clears the
				// previous value.
				TOTAL_NEW_INBOX_MESSAGE_COUNT = App.getInstance().getPrivateConversationCount();
				if(TOTAL_NEW_INBOX_MESSAGE_COUNT>0)
					return 1;
			}catch (Exception e){e.printStackTrace();}
			
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Only a positive count updates the badge total. With 3 inbox and 2 post messages it
			// becomes 5. A zero count leaves Total_Bages at its earlier value.
			if(result==1 && TOTAL_NEW_INBOX_MESSAGE_COUNT > 0)
			{
				MyApplication.Total_Bages = TOTAL_NEW_INBOX_MESSAGE_COUNT+TOTAL_NEW_POST_MESSAGE_COUNT;
		    	mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class GetPublicConversationCountTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try
			{
					// On an exception the task returns -1 and the static count keeps its previous
					// value.
					TOTAL_NEW_POST_MESSAGE_COUNT = App.getInstance().getPublicConversationCount();
					if(TOTAL_NEW_POST_MESSAGE_COUNT>0)
						return 1;
			}catch (Exception e)
			{
				e.printStackTrace();
				return -1;
			}
			
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// A positive count only redraws the drawer. This task does not update
			// MyApplication.Total_Bages.
			if(result==1 && TOTAL_NEW_POST_MESSAGE_COUNT > 0)
			{
				
		    	mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	 private class SearchVenueTask extends AsyncTask<String, String, String>
	 {
		 String keyword = "";
			@Override
			protected String doInBackground(String... params) 
			{
				keyword= params[0];
				// The result replaces venueVector, and onPostExecute hands that new vector to the
				// adapter. A failed search gives an empty one; an empty result switches the status
				// text to not-found.
				venueVector = App.getInstance().getSearchVanues(keyword, App.getInstance().getLatitude(), App.getInstance().getLongitude());
				if(venueVector==null)
					venueVector = new Vector<Venue>();
				return "";
			}
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				
				// An empty result marks the search as not found and leaves the status text
				// showing. Otherwise the status text is hidden.
				if(venueVector == null || venueVector.size()<=0)
				{
					venueSearchResult = SEARCH_RESULT_NOT_FOUND;
					loadingTx.setText(venueSearchResult);
				}
				else
					loadingTx.setVisibility(View.GONE);
				mExploreVenueAdapter.setNewList(venueVector);
				mExploreVenueAdapter.notifyDataSetChanged();
			}
	 }
	 
	 private class SearchChannelTask extends AsyncTask<String, String, String>
	 {
		 String keyword = "";
			@Override
			protected String doInBackground(String... params) 
			{
				keyword= params[0];
				// Replaces channelVector with the server's result vector. A null result becomes an
				// empty vector, which onPostExecute treats as not found.
				channelVector = App.getInstance().getChannelsByName(keyword, App.getInstance().getLatitude(), App.getInstance().getLongitude());
				if(channelVector==null)
					channelVector = new Vector<Channel>();
				return "";
			}
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// Same status rule as the venue search: empty means not found, otherwise the
				// loading text is hidden.
				if(channelVector == null || channelVector.size()<=0)
				{
					channelSearchResult = SEARCH_RESULT_NOT_FOUND;
					loadingTx.setText(channelSearchResult);
				}
				else
					loadingTx.setVisibility(View.GONE);
				mExploreChannelAdapter.setNewList(channelVector);
				mExploreChannelAdapter.notifyDataSetChanged();
			}
	 }

	  private class UpdateMenuTask extends AsyncTask<Void, Integer, Integer>  
	   {
		 Vector<Venue>tempVenue=null;
		 	
		   	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				tempVenue = new Vector<Venue>();
			}
		   	
				@Override
				protected Integer doInBackground(Void... params) {
					// Favorites are fetched only when the cache is empty. An empty result is
					// replaced by a placeholder with an empty name.
					if(MyApplication.favoriteVenues!=null && MyApplication.favoriteVenues.size()!=0)
						tempVenue = MyApplication.favoriteVenues;
					else
					{
						tempVenue=App.getInstance().getFavorites();	
						MyApplication.favoriteVenues=tempVenue;
					}
					
		 			if(tempVenue!=null && tempVenue.size()>0)
			 		{
		 				((DrawerItem) items.get(FAVORITE)).setChildItem(new ArrayList<Object>(tempVenue));
		 				
		 				
			 		}
		 			else
		 			{
		 					Venue v = new Venue();
		 					v.setName("");
		 					tempVenue= new Vector<Venue>();
							tempVenue.add(v);
							((DrawerItem) items.get(FAVORITE)).setChildItem(new ArrayList<Object>(tempVenue));	
		 			}
				   publishProgress(1);
		 			
		 			// Recent and nearby venues are fetched again when the cache has 0 or 1
		 			// entries, so the single placeholder that addSliderContent adds is replaced.
		 			if(MyApplication.recentVenues!=null && MyApplication.recentVenues.size()!=0 && MyApplication.recentVenues.size()!=1)
						tempVenue = MyApplication.recentVenues;
					else
					{
						tempVenue=App.getInstance().getRecentVenue(App.getInstance().getProfile().getUserId());	
						MyApplication.recentVenues = tempVenue;
					}
		 			if(tempVenue!=null && tempVenue.size()>0)
			 		{
		 				((DrawerItem) items.get(RECENTLY_VISITED)).setChildItem(new ArrayList<Object>(tempVenue));
		 				publishProgress(2);
			 		}
		 			
					if(MyApplication.nearbyVenue!=null && MyApplication.nearbyVenue.size()!=0 && MyApplication.nearbyVenue.size()!=1)
						tempVenue = MyApplication.nearbyVenue;
					else
					{	
						tempVenue=App.getInstance().getVanues(true, 10, 20);	
						MyApplication.nearbyVenue = tempVenue;
					}
		
		 			if(tempVenue!=null && tempVenue.size()>0)
			 		{
			 			publishProgress(3);
			 		}
		 			
					// Popular venues are fetched only when the cache is empty, and the result is
					// stored on MyApplication without filling any group.
					if(MyApplication.popularVenue!=null && MyApplication.popularVenue.size()!=0)
						tempVenue = MyApplication.popularVenue;
					else
					{
						tempVenue=App.getInstance().getPopular();	
						MyApplication.popularVenue=tempVenue;	
					}
						
		 			if(tempVenue!=null && tempVenue.size()>0)
			 		{
		 				
		 				publishProgress(4);
			 		}
		 			
					return 1;
				}
				@Override
				protected void onProgressUpdate(Integer... values) 
				{
					super.onProgressUpdate(values);
					mAdapter.notifyDataSetChanged();
					mLeftMenuDrawer.getMenuView().invalidate();
				}
				@Override
				protected void onPostExecute(Integer result)
				{
					super.onPostExecute(result);
					// Rebuilds the drawer from the refreshed caches, including a new MenuAdapter.
					addSliderContent();
				}
	   }
	   
	/********************************************************************************************************/
	  private class OpenChannelScreen extends AsyncTask<Integer, Void, Integer>{

			/**
			 * The progress dialog stays up while the channel record is fetched by id and is closed
			 * before routing.
			 */
			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				showProgressDialog();
			}
			
			@Override
			protected Integer doInBackground(Integer... params) 
			{
				App.getInstance().savedChanel=App.getInstance().getChannelInfo(params[0]);
	    		selectedChannel = App.getInstance().savedChanel;
				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer result) 
			{
				super.onPostExecute(result);
				closeProgressDialog();
				 	
				String url = selectedChannel.getUrl();
	    		int cid = selectedChannel.getChannelId();
	    		boolean donate = selectedChannel.ismDonnateChannel();
	    		boolean social = selectedChannel.getSocialStream();
	    		System.out.println("social "+social);
	    		// Same URL rule and password checks as handleMyChannelClick, but "Channels" holds
	    		// only this channel.
	    		if(!url.equals("null") && url.length()>0 && !social)
	    		{
	    			String url_value;
	    			if(url.contains("?"))
	    				url_value = url.substring(0,url.indexOf("?"))+"?userId="+App.getInstance().getProfile().getUserId()+"&channelId="+selectedChannel.getChannelId();
	    			else
	    				url_value = url+"?userId="+App.getInstance().getProfile().getUserId()+"&channelId="+selectedChannel.getChannelId();
	    			Intent intent = new Intent(DrawerBaseActivity.this,WebViewActivity.class);
					intent.putExtra("keyname", url_value);
					intent.putExtra("donate", donate);
					intent.putExtra("cid", cid);
	    			startActivity(intent);
	    		}
	    		else if(!askedForPassword(selectedChannel))
	    		{
	    			// The "Channels" extra is a one-item list with the fetched channel, and unlike
	    			// handleMyChannelClick no CLEAR_TOP flag is set.
	    			ArrayList<Channel> channels = new ArrayList<Channel>();
					  channels.add(App.getInstance().savedChanel);
	    			
	    			Intent intent = new Intent(DrawerBaseActivity.this,ReadConversationsActivity.class);
			  	  	intent.putExtra("channelId", App.getInstance().savedChanel.getChannelId());
				  	intent.putExtra("Channels", channels);
				  	intent.putExtra("home", false);
			  	  	startActivity(intent);	
	    		}
			}
	  }
	/**
	 * Shows the loading dialog
	 */
	public void showProgressDialog() {
		try {
			// Opened cancelable, then setCancelable(false) makes back presses leave it open.
			progressDialog = ProgressDialog.show(DrawerBaseActivity.this, "","Loading. Please wait...", true, true);
			progressDialog.setCancelable(false);
			// Listens for keypresses when the progress dialog is active
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The first press of the search key is consumed so it cannot act while
					// loading. Other keys get the default handling.
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
						return true;
					
					return false;
				}
			});
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void closeProgressDialog() 
	{
		try 
		{
			// Dismisses only the dialog stored by the latest showProgressDialog call, and any
			// exception from dismissing is printed.
			if (progressDialog != null)
				progressDialog.dismiss();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
