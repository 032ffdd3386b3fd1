/*
 * Holds process-wide constants and mutable static state shared by the activities. This covers
 * image sizes, refresh intervals, request states, social login settings, venue and channel lists,
 * the current user and venue, and badge counters. At startup it places a logging handler in front
 * of the platform's default uncaught-exception handler and then initializes ACRA, whose annotation
 * shows a toast when a crash is reported. The static fields live as long as the process, so any
 * screen that changes them changes them for all others.
 */
package com.bravemex.flywheel;

import android.app.Application;
import android.util.Log;

import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;

import java.util.Vector;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        forceCloseDialogAfterToast = false,
        formKey = "YOUR_ACRA_FORM_KEY",
        resToastText = R.string.crash_toast_text) // displayed as soon as the crash occurs
public class MyApplication extends Application {

    public static final String HOME_SCREEN = "home-screen";
    public static final String WELCOME_SCREEN = "welcome-screen";
    public static final String WELCOME_SCREEN_SPLASH = "welcome-screen-splash";
    public static final String HOME_SCREEN_LOGO = "home-screen-logo";
    public static final String HOME_SCREEN_BG = "home-screen-bg";
    public static final String CHANNEL_TILE_BG = "channel-v2-bg";
    public static final String VENUE_BANNER_BG = "venue-banner-v2-bg";
    public static final String MESSAGE_NOTIFICATION = "com.bravemex.message_notification_off";
    public static final int COVER_IAMGE_SIZE = 480;
    public static final int COVER_IAMGE_SIZE2 = 640;
    public static final int MESSAGE_PIC_SIZE = 480;
    public static final int PROFILE_PIC_SIZE = 60;
    public static final int PROFILE_PIC_SIZE_BIG = 200;
    public static final int VENUE_PIC_SIZE = 60;

    public static final String FULL_IMAGE = "Full";
    public static final String THUMB_IMAGE = "Thumb";

    public static final int MAX_COUNT = 20;
    /**
     * These heights start at 0 and are non-final, so readers see 0 until some code assigns them.
     */
    public static  int POPUP_HEIGHT = 0;
    public static  int PROFILE_OPTION_MENU_HEIGHT = 0;
    public static  int MEMBER_POPUP_HEIGHT = 0;
    public static  boolean isLogcatAllow = false;
    public static  int CHANNEL_MARGIN=9;
    public static  UserInfo objUserInfo=null;
    public static final String NEW_MESSAGE="com.bravemex.new_message";
    public static  int MESSAGE_REFRESH_INTERVAL_SECS=5000;
    public static  int COUNT_REFRESH_INTERVAL_SECS=5000;
    public static  int MYINBOX_REFRESH_INTERVAL_SECS=60000;
    public static Venue appVenue=null;
    public static  int DEFAULT_TREND_MILES=50;
    public static  int DEFAULT_TREND_HOURS=120;

    public static int MY_CHANNEL_COUNT=0;
    public static int MY_SUBSCRIPTION_COUNT=0;

    //Facebook
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    public static final String[] PERMISSIONS = new String[] {"publish_stream","read_stream","user_likes","manage_pages",
            "offline_access","email", "user_birthday","user_status", "friends_status", "friends_about_me"};
    public static int PHOTO_PER_PAGE=9;
    public static int PHOTO_SIZE=200;
    /* Twitter authentication parameters
     */
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY";
    public static final int TWT_HASTOKEN=101;
    public static final int TWT_NEEDTOKEN=102;

    /**
     * These shared lists are Vectors, so each single call is synchronized. That matters because
     * background threads, such as the recent-venue update in NearbyActivity, modify them.
     */
    public static Vector<Venue> favoriteVenues = new Vector<Venue>();
    public static Vector<Venue> recentVenues = new Vector<Venue>();
    public static Vector<Venue> nearbyVenue = new Vector<Venue>();

    public static Vector<Venue> popularVenue = new Vector<Venue>();
    public static Vector<Channel> myOwnChannels = new Vector<Channel>();
    public static Vector<Channel> subscribedChannels = new Vector<Channel>();
    public static Vector<Notifications> notificationHistory = new Vector<Notifications>();

    public static int Total_Bages = 0;

    public static final String
    		NEW = "new",
    		OLD = "old",
            MY_CHANNEL = "mychannel",
            MY_INBOX = "myinbox",
            MY_POSTS = "myposts",
    		MYINBOX_CH_REQ = "myinbox_ch_req",
    		MYINBOX_CH_ACCEPT = "myinbox_ch_accept",
    		MYINBOX_CH_REJECT = "myinbox_ch_reject";

	
	/**
	 * Request states are plain ints from 0 to 3, compared by value rather than through an enum.
	 */
	public static final int
		REQUEST_NEW = 0,
		REQUEST_PENDING = 1,
		REQUEST_ACCEPTED = 2,
		REQUEST_DENIED = 3;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    /**
     * Logs a fixed tag, then passes the thread and throwable on to the handler that was the
     * default before onCreate, so the platform's normal crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e("BraveMex","Caught");

            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onCreate() {
        // The previous default must be captured before the swap; reading it afterwards would
        // return this handler, and delegation would then call itself without end.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        super.onCreate();
        // ACRA is initialized last, after the custom handler is already in place.
        ACRA.init(this);
    }

}
