/*
 * Holds app-wide state in one shared instance: the signed-in or auto-created profile, the last
 * fetched venue list, saved venue, channel and conversation selections, and the last known
 * coordinates. Most methods forward to one network Client, some first filling in the cached
 * profile's user id or nickname, and several venue lookups replace the shared list, whose first
 * entry then becomes the default venue for profile setup. Profile fields and per-venue or
 * per-channel passwords are kept in SharedPreferences, so setAppContext must run before
 * getProfile, saveProfile or the password methods. Two optional endless loops poll registered
 * callbacks so the visible screen can refresh itself.
 */
package com.bravemex.flywheel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.bravemex.flywheel.FeedVenueActivity;
import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.NewHomeActivity;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.PrivateConversation;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.PublicConversation;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class App {

	/**
	 * Created when the class loads, so every getInstance call returns this same object.
	 */
	private static App instance = new App();

    /**
     * SharedPreferences file for the registered profile keys (authtoken, nickname, password,
     * username, userid, auto), the auto_ keys written by createAutoName, and the notification
     * flags.
     */
    public static final String PREFS_NAME = "bravemex.preffnames.user";
    /**
     * Separate preferences file for venue and channel passwords, keyed "userId#id" with values of
     * the form "password#savedMillis".
     */
    public static final String PASSWORD_PREF = "password_pref";
    public static final String MASTER_PASSWORD = "MASTER_PASSWORD_PLACEHOLDER";
    public static final String TXT_COLOR = "#58678C";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Last fetched venue list, replaced by getWelcomeVenues, getSearchVanues, getLinkedVenues,
	 * getVenueById and a reset or first getVanues. Its first element is the default venue in
	 * saveProfile and createAutoName, and in initProfile when savedVenue is null.
	 */
	private Vector<Venue> venues;
	private Client client = new Client();
	private Profile profile;
	/**
	 * Both stay 0.0 until setLocation is called, and getVanues and getWelcomeVenues send whatever
	 * is stored here.
	 */
	private double longitude = 0.0;
	private double latitude = 0.0; 
	/**
	 * Checked before the venue list by initProfile, but only after it by saveProfile and
	 * createAutoName.
	 */
	public Venue savedVenue;
	public Venue superVenueParent;
	public Channel savedChanel;
	public Conversation savedConversation;
	public Message sendMessage;
	/**
	 * Polled every ten seconds by the loop from startThread; the loop reads this field on each
	 * pass, so replacing it takes effect on the next tick.
	 */
	public Update update;
	/**
	 * Null until startThread runs; once set it is never cleared, which is what stops a second loop
	 * from starting.
	 */
	private Thread updateThread = null;
	public UpdateMessage objUpdateMessage;
	private Thread updateMessageThread = null;
	/**
	 * Must be set before any preferences access; while it is null the resulting
	 * NullPointerException is caught and printed in most methods, but saveNotificationSettings
	 * lets it propagate.
	 */
	private Context appContext=null;

	public Context getAppContext() {
		return appContext;
	}

	public static App getInstance() {
		// The field is set at class load, so this branch only matters if it were ever null.
		if (instance == null) {
			instance = new App();
		}

		return instance;
	}

	/**
	 * Private, so instances come only from this class.
	 */
	private App() {
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setUpdate(Update onUpdate) {
		this.update = onUpdate;
	}

	/**
	 * Replaces the callback the message loop reads on its next pass; no thread restart is needed.
	 */
	public void setUpdateMessage(UpdateMessage onUpdate) {
		this.objUpdateMessage = onUpdate;
	}
	
	
	/**
	 * Starts at most one message-polling loop for this object, since the thread field stays set
	 * after the first call. The loop never exits, and the callback's update() runs on this
	 * background thread, not the UI thread.
	 */
	public void startMessageThread() {
        if(this.updateMessageThread == null) {
                this.updateMessageThread = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // Thread.sleep takes milliseconds, so the constant is used as a
                                // millisecond count. An interrupt is only printed and polling
                                // continues.
                                Thread.sleep(MyApplication.MESSAGE_REFRESH_INTERVAL_SECS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            
                            // Only a callback reporting itself in front is refreshed; a null or
                            // hidden callback just waits for the next pass.
                            if (objUpdateMessage != null && objUpdateMessage.isInFront()) {
                                objUpdateMessage.update();
                            }
                        }
                    }
                };
             
            updateMessageThread.start();

        }
    }
	
	public Profile getCachedProfile(){
		return profile;
	}

	/**
	 * Same pattern as startMessageThread for the general update callback, with a fixed ten second
	 * sleep; repeated calls are ignored and the loop never ends.
	 */
	public void startThread() {
		if(this.updateThread == null) {
			this.updateThread = new Thread() {
				@Override
				public void run() {
					while (true) {
						try {
                            Logger.printLog(1, "startThread interval11 ");
							Thread.sleep(10000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if (update != null && update.isInFront()) {
							update.update();
						}
					}
				}
			};
			 
			updateThread.start();
			Logger.printLog(1, "startThread schedule");

		}
	}

	/**
	 * Takes longitude first, while the client venue calls receive latitude first.
	 */
	public void setLocation(double longi, double lati) {
		this.longitude = longi;
		this.latitude = lati;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Loads the profile lazily. When no user id is stored, initProfile only calls createAutoName,
	 * which persists auto_ keys without setting the field, so this first call returns null and a
	 * later call reads the new auto identity.
	 */
	public Profile getProfile() {
			if (profile == null) {
				initProfile();
			}

		return profile;
	}

	public void initProfile() {
		try {
			SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			// Reads the registered-login keys; missing keys fall back to false, empty strings and
			// user id 0.
			boolean auto = settings.getBoolean("auto", false);
			String authtoken = settings.getString("authtoken", "");
			String nickname = settings.getString("nickname", "");
			String password = settings.getString("password", "");
			String Username = settings.getString("username", "");
			int userId = settings.getInt("userid", 0);

			// An empty nickname means no registered login was saved, so the auto_ identity is used
			// and marked auto; the password stays whatever the registered key held, and the
			// username takes the auto nickname only when it is empty.
			if (nickname == null || nickname.length() == 0) {
				auto = true;
				authtoken = settings.getString("auto_authtoken", "");
				nickname = settings.getString("auto_nickname", null);
				userId = settings.getInt("auto_userid", 0);
				if(Username.equals(""))
				{
					Username = nickname;
				}
			}

            // User id 0 is the default when neither userid nor auto_userid exists, so an identity
            // is requested from the server instead of building a profile.
            if(userId == 0) {
            	createAutoName();
            } else {
			Profile profile = new Profile();
			profile.setAuthenToken(authtoken);
			profile.setAuto(auto);
			profile.setNickname(nickname);
			profile.setPassword(password);
			profile.setUserId(userId);
			profile.setUserName(Username);
            
            // Prefers the explicitly saved venue, then the first listed one; with neither, no
            // venue is attached.
            if(savedVenue!=null)
            {
            	profile.setVenue(savedVenue);
            } else if(venues!=null && venues.size() > 0){
            	profile.setVenue(venues.elementAt(0));
            }

            this.profile = profile;
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the password with the current time in milliseconds under "userId#venueId"; for user
	 * 42 and venue "7" the key is "42#7" and the value "abc#<millis>". A null profile or context
	 * raises an exception that is caught and printed.
	 */
	public void saveVenuePassword(String venueId, String password){
		try {
			int userId=getInstance().getProfile().getUserId();
			// Mode 0 is the value of Context.MODE_PRIVATE.
			SharedPreferences sh = appContext.getSharedPreferences(PASSWORD_PREF, 0); //get private preffernce
			SharedPreferences.Editor edit = sh.edit();  //get Edittor
			String pwd = password + "#" + System.currentTimeMillis();
			edit.putString(userId + "#" + venueId, pwd);  //save password and timestamp
			edit.commit();	//commit chnages
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	/**
	 * Returns the whole stored string, "#millis" suffix included, while it has not expired, null
	 * when expired or absent.
	 */
	public String getVenuePassword(String venueId){
		String password=null;
		try {
			int userId=getInstance().getProfile().getUserId();
			SharedPreferences sh = appContext.getSharedPreferences(PASSWORD_PREF, 0);
			password = sh.getString(userId + "#" + venueId, null); //get password

			if (password != null) {
	
				// Splits at the first '#'. For a password "a#b" the stored "a#b#123" yields
				// "b#123", parseLong fails, and the method falls through to return the raw stored
				// string.
				int index = password.indexOf("#");
				String time = password.substring(index + 1, password.length());// get time
				long dayDiff = getDateDifference(Long.parseLong(time));

				// With interval "never" entries never expire; otherwise they stay valid while
				// whole elapsed days are below the interval. For "weekly" (7), an entry 6.9 days
				// old gives dayDiff 6 and is returned, while one 7 days old gives null.
				if (ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("never") || dayDiff < getDeletePasswordInterval()) {
					return password;
				}
				return null;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when nothing is stored (null) or after an exception, in which case it holds the
		// raw stored string.
		return password;
	} 

	/**
	 * Same scheme as saveVenuePassword in the same file; channel and venue entries use the same
	 * key format, so equal id strings map to the same key.
	 */
	public void saveChannelPassword(String channelId, String password){
		try {
			int userId=getInstance().getProfile().getUserId();
			SharedPreferences sh = appContext.getSharedPreferences(PASSWORD_PREF, 0); //get private preffernce
			SharedPreferences.Editor edit = sh.edit();  //get Edittor
			String pwd = password + "#" + System.currentTimeMillis();
			edit.putString(userId + "#" + channelId, pwd);  //save password and timestamp
			edit.commit();	//commit chnages
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	/**
	 * Same expiry logic as getVenuePassword, including returning the stored string with its
	 * timestamp suffix.
	 */
	public String getChannelPassword(String channelId){
		String password=null;
		try {
			int userId=getInstance().getProfile().getUserId();
			SharedPreferences sh = appContext.getSharedPreferences(PASSWORD_PREF, 0);
			password = sh.getString(userId + "#" + channelId, null); //get password

			if (password != null) {
	
				int index = password.indexOf("#");
				String time = password.substring(index + 1, password.length());// get time
				long dayDiff = getDateDifference(Long.parseLong(time));

				if (ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("never") || dayDiff < getDeletePasswordInterval()) {
					return password;
				}
				return null;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return password;
	}

	/**
	 * Maps the cache interval to days: "daily" 1, "weekly" 7, "monthly" 30, and any other value,
	 * "never" included, 1; callers test for "never" before using it.
	 */
	private int getDeletePasswordInterval() {
		int deletePasswordInterval = 1;

		if (!ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("daily")) {
			if (ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("weekly")) {
				deletePasswordInterval = 7;
			} else if (ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("monthly")) {
				deletePasswordInterval = 30;
			}
		}

		return deletePasswordInterval;
	}

	/**
	 * Whole days from the saved time to now, truncated by integer division; 36 hours is 129600000
	 * ms, giving 1. A future timestamp yields a negative count, which callers treat as not
	 * expired.
	 */
	public long getDateDifference(long passwordSavedTime) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTimeInMillis(passwordSavedTime);
		c2.setTimeInMillis(System.currentTimeMillis());

		long milliseconds1 = c1.getTimeInMillis();
		long milliseconds2 = c2.getTimeInMillis();

		long diff = milliseconds2 - milliseconds1;
		// 24*60*60*1000 is 86400000, which fits in an int, so the product does not overflow.
		long diffDays = diff / (24 * 60 * 60 * 1000);

		return diffDays;
	}

	/**
	 * Caches the profile first, so it stays cached even if persisting fails. The venue is attached
	 * after commit and is not stored; here the first listed venue wins over savedVenue.
	 */
	public void saveProfile(Profile profile) {
		try {
			this.profile = profile;

			SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("authtoken", profile.getAuthenToken());
			editor.putString("nickname", profile.getNickname());
			editor.putString("password", profile.getPassword());
			editor.putString("username", profile.getUserName());
			editor.putInt("userid", profile.getUserId());
			// Only registered-login keys are written; the auto_ keys from createAutoName are left
			// untouched.
			editor.putBoolean("auto", profile.isAuto());
			editor.commit();
			
			if(venues!=null && venues.size() > 0){
				profile.setVenue(venues.elementAt(0));
			}else if(savedVenue!=null){
				profile.setVenue(savedVenue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has no try block, so a null context throws to the caller.
	 */
	public void saveNotificationSettings(boolean messageNotfApp, boolean messageNotfEmail) {
		SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("messageNotfApp", messageNotfApp);
		editor.putBoolean("messageNotfEmail", messageNotfEmail);
		editor.commit();
	}

	/**
	 * Overwrites the registered-login keys and the cache with a freshly constructed Profile; the
	 * auto_ keys remain for a later initProfile.
	 */
	public void resetProfile() {
		Profile prof = new Profile();
		this.saveProfile(prof);
	}

	/**
	 * Only replaces the cache; nothing is written to preferences.
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;

	}

	/**
	 * Requests a generated identity from the server, passing the first listed venue's name, else
	 * savedVenue's name, else an empty string. Results go only to the auto_ keys and the cached
	 * profile is not set, so a later initProfile picks them up; the network call runs on the
	 * calling thread.
	 */
	public void createAutoName() {
		try {
			Profile prof=null;
			if(venues!=null && venues.size() > 0)
			{
				prof = client.createName(venues.elementAt(0).getName());
				
			}
			else if(savedVenue!=null)
			{
				prof = client.createName(savedVenue.getName());
			}
			else 
			{
				prof = client.createName("");
			}

			// A null result stores nothing, so the next initProfile finds user id 0 and requests
			// again.
			if (prof != null) {
				SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("auto_authtoken", prof.getAuthenToken());
				editor.putString("auto_nickname", prof.getNickname());
				editor.putInt("auto_userid", prof.getUserId());

				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; otherwise shows a toast and returns
	 * false. Toast needs a thread with a Looper, so this is meant for the UI thread.
	 */
	public boolean checkConnection(Context cont) {
		boolean isOnline = false;
		ConnectivityManager connmanager = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated as offline.
		if (connmanager == null) {
			enableNetworkError(cont);
		} else {
			NetworkInfo[] info = connmanager.getAllNetworkInfo();
			if (info != null) {		
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						isOnline = true;
						return isOnline;
					}
				}
			}
			// Reached when the list is null, empty or has no connected entry.
			enableNetworkError(cont);
		}
		return isOnline;
	}

	private void enableNetworkError(Context cont) {
		Toast.makeText(cont, "Please enable network", Toast.LENGTH_SHORT).show();
	}

	// Venues

	public Vector<Venue> getVanues(boolean reset, int radius, int maxCount) {
		// Refetches only when asked or nothing is cached; otherwise radius and maxCount are
		// ignored, so a later call with radius 2000 and reset false returns the list cached with
		// the earlier radius.
		if (reset || venues == null) {
			venues = client.getVanues(getInstance().getLatitude(), getInstance().getLongitude(), radius, maxCount);
		}

		return venues;
	}

	/**
	 * Always replaces the cached list with the server result.
	 */
	public Vector<Venue> getWelcomeVenues(int userid) {
		venues = client.getWelcomeVenues(userid, getInstance().getLatitude(), getInstance().getLongitude());
		return venues;
	}
	
	/**
	 * Leaves the cache alone and uses the given coordinates with a fixed radius of 2500 and at
	 * most 20 venues.
	 */
	public Vector<Venue> checkForNewVenue(double latitude, double longitude) {
		return client.getVanues(latitude, longitude, 2500L, 20);
	}

	public Vector<Venue> getSearchVanues(String search, double latitude, double longitude) {
		// getInstance() returns this same object, so this is this object's own client.
		venues = getInstance().client.getSearchJson(search, latitude, longitude);
		return venues;
	}

	public Vector<Venue> getLinkedVenues(int venueId) {
		venues = getInstance().client.getLinkedVanues(venueId);
		return venues;
	}

	/**
	 * Reads the profile field directly instead of calling getProfile, so it throws
	 * NullPointerException until a profile is cached; other methods using profile directly behave
	 * the same.
	 */
	public Vector<PrivateConversation> getPrivateConversation() {
		return client.getPrivateConversations(profile.getUserId(), System.currentTimeMillis());
	}
	public Vector<PrivateConversation> getPrivateConversationV2(int userId, long timestamp, String topOrDown, int cnt) {
		return client.getPrivateConversationsV2(userId, timestamp, topOrDown,cnt);
	}

	public int getPrivateConversationCount() {
		return client.getPrivateConversationsCount(profile.getUserId(), System.currentTimeMillis());
	}
	
    public int getPublicConversationCount( ) {
        return client.getPublicConversationsCount(profile.getUserId());
    }
	

	public Vector<Channel> getChannels(int venueId, String channelType) {
		return client.getChannels(venueId, channelType);
	}
	
	public Vector<Channel> getChannels_Acess(int venueId,int UserID) {
		return client.getChannels_Access(venueId, UserID);
	}
	public String getTotalBagesCount() {
		return client.getTotalBagesCount(profile.getUserId());
	}
	
	public Vector<Channel> getChannels_more(int venueId,String channelType,String start_value) {
		return client.getChannels_start_end(venueId, channelType,start_value);
	}
	
	public Vector<Channel> getMyOwnChannels(int userId) {
		return client.getMyOwnChannels(userId);
	}
	public Vector<Channel> getSubscribedChannels(int userId) {
		return client.getSubscribedChannels(userId);
	}

	public Vector<Conversation> getConversations(int channelId, long timeStamp, String topOrDown, String authToken,  int cnt,String accesstype,int UserID) {
		return client.getConversations(channelId, timeStamp, topOrDown, authToken, cnt,accesstype,UserID);
	}

	public Vector<Conversation> getFbConversations(int channelId, long timeStamp, String topOrDown, String authToken,  int cnt,String accesstype,String userid,boolean showadmin) {
		return client.getFbConversations(channelId, timeStamp, topOrDown, authToken, cnt,accesstype,userid,showadmin);
	}

	
	public Vector<Conversation> getConversations_forPrivateChannel(int channelId, long timeStamp, String topOrDown, String authToken,  int cnt,String accesstype,int UserID) {
		return client.getConversations_forPrivateChannel(channelId, timeStamp, topOrDown, authToken, cnt,accesstype,UserID);
	}

	public Vector<Message> getMessages(int converstaionId, long timeStamp, String olderOrNewer, String authToken,  int userId) {
		return client.getMessages(converstaionId, timeStamp, olderOrNewer,authToken, userId);
	}
	
	/**
	 * Makes the same client call as getMessages.
	 */
	public Vector<Message> GetPrivateChannelConvMessages(int converstaionId, long timeStamp, String olderOrNewer, String authToken,  int userId) {
		return client.getMessages(converstaionId, timeStamp, olderOrNewer,authToken, userId);
	}

	public Vector<PublicConversation> getPublicConversations(int userId, long timeStamp, String olderOrNewer, int cnt) {
		return client.getPublicConversations(userId, timeStamp, olderOrNewer, cnt);
	}
	
	public boolean MarkPublicConversationAsRead(int userId, int conversationId){
		return client.MarkPublicConversationAsRead(userId, conversationId);
	}
	
	public Vector<Venue> getFavorites() {
		return client.getFavorites(profile.getUserId());
	}
	
	public Vector<Venue> getPopular() {
		return client.getPopular();
	}

	/**
	 * Writes the cached user id and nickname into the caller's request object before sending, so
	 * the caller sees those fields changed.
	 */
	public JSONObject newConversation(AddConversation addConversation, String authToken, String imageName)  {
		addConversation.setUserId(profile.getUserId());
		addConversation.setUserName(profile.getNickname());
		return client.NewConversation(addConversation, authToken, imageName);
	}

	/**
	 * Same filling of user id and nickname as newConversation before the add call.
	 */
	public JSONObject addToConversation(AddConversation addConversation, String authToken, String imageName)  {
		addConversation.setUserId(profile.getUserId());
		addConversation.setUserName(profile.getNickname());
		return client.AddToConversation(addConversation, authToken, imageName);
	}

	
	public boolean checkAvailable(String newNickname) {
		return client.checkAvailable(newNickname);
	}

	public int register(String nickname, String email, String password, String alias) {
		return client.register(nickname, email, password, alias);	
	}

	public boolean login(String username, String password) {
		return client.login(username, password);
	}
	
	public boolean forgotPassword(String emailId) {
		return client.forgotPassword(emailId);
	}
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if the home activity is already in the task the activities
	 * above it are finished; any launch failure is only printed.
	 */
	public void restart(Activity act)
	{
		try {
			Intent i = new Intent(act, NewHomeActivity.class);

			//clear back stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			act.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	   /**
	    * Same back-stack clearing as restart, targeting the venue feed activity.
	    */
	   public void restartConver(Activity act)
	    {
	        try {
	            Intent i = new Intent(act, FeedVenueActivity.class);

	            //clear back stack
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	            act.startActivity(i);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	public boolean changePassword(String oldPassword, String newPassword) {
		return client.changePassword(profile.getUserId(), oldPassword, newPassword);
	}
	
	public boolean editProfile(String nickname, String emailId) {
		return client.editProfile(profile.getUserId(), nickname, emailId);
	}

	public boolean editNotification(int userId, boolean messageNotfApp, boolean messageNotfEmail) {
		return client.editNotificationSettings(userId, messageNotfApp, messageNotfEmail);
	}

	public boolean flagMessageAsSpam(int msgId) {
		return client.flagMessageAsSpam(profile.getUserId(), msgId);
	}

	public boolean flagMessageAsLike(int msgId) {
		return client.flagMessageAsLike(profile.getUserId(), msgId);
	}
	
	public boolean flagMessageAsFbLike(String userid,String msgId,String token) {
		return client.flagMessageAsFbLike(userid, msgId, token);
	}
	
	public boolean flagMessageAsFbDisLike(String userid,String msgId,String token) {
		return client.flagMessageAsFbDisLike(userid, msgId, token);
	}
	
	
	public boolean DeleteMessage(int msgId) {
		return client.DeleteMessage(profile.getUserId(), msgId);
	}
	
	public boolean flagMessageAsDisLike(int msgId) {
		return client.flagMessageAsDeLike(profile.getUserId(), msgId);
	}

	/**
	 * Uses the venue attached to the cached profile, so it throws NullPointerException if no venue
	 * was attached.
	 */
	public boolean makeFavorite(boolean isChecked) {
		return client.makeFavorite(profile.getUserId(), profile.getVenue().getVenueId(), isChecked);
	}

	public boolean makeFavorite(boolean isChecked, int venueId) {
		return client.makeFavorite(profile.getUserId(), venueId, isChecked);
	}

	public boolean markPrivateMessageAsRead(Integer[] privateMsgIdArray) {
		// Goes through getProfile, so unlike most calls here it may load the profile, or request
		// an auto identity, first.
		return client.markPrivateMessagesAsRead(getInstance().getProfile().getUserId(), privateMsgIdArray);

	}

	public boolean sendMessage(Message message) {
		return client.sendMessage(profile.getUserId(), message);		
	}

	public String getShareUrl(int conversationId) {
		return client.getShareUrl(conversationId);		
	}

	public boolean submitFeedback(String type, String comment, String username) {
		return client.submitFeedback(type,comment,username);
	}

	public String UploadMedia(String str_urlmovie, String str_key,String keyPrefix,boolean uploadThumb) {
		return client.UploadMedia(str_urlmovie, str_key,keyPrefix,uploadThumb);
	}
	public String UploadFb(String filePath, String msgId, String message,String token) {
		return client.UploadFb(filePath, msgId, message,token);
	}
	public String UploadMediaAudio(String str_urlmovie, String str_key,String keyPrefix,boolean uploadThumb) {
		return client.UploadMediaAudio(str_urlmovie, str_key,keyPrefix,uploadThumb);
	}

	public boolean updateMessageMedia(int messageId, String str_key) {
		return client.UpdateMessageMedia(messageId, str_key);
	}

	public boolean updateMessageMediaAudio(int messageId, String str_key,int duration) {
		return client.UpdateMessageMediaAudio(messageId, str_key, duration);
	}
	
	public boolean updateUserMedia(int userId, String str_key,String fileType) {
		return client.updateUserMedia(userId, str_key , fileType);
	}

	public Bitmap retriveMedia(String key, boolean flag, int width, int height) {
		return client.retriveMedia(key, width, height);
	}

	public Bitmap retriveMediaUserProfile(int targetUserId, boolean flag) {
		return client.retriveMediaUserProfile(targetUserId, flag);
	}

	public UserInfo getUserInfo(int userId) {
        
		return client.getUserInfo(userId);
	}
	
	public UserInfo getPublicUserInfo(int userId) {
        
		return client.getPublicUserInfo(userId);
	}

	public JSONObject getAppDefaults() {
		return client.getAppDefaults();
	}

	public Vector<Conversation> getPopularConversations() {
		return client.getPopularConversations();
	}

	public Vector<Conversation> getNearByConversations(String lat, String lng) {
		return client.getNearByConversations(lat, lng);
	}

	public String verifyVenuePassword(String venueId, String password) {
		return client.verifyVenuePassword(venueId,password);
	}
	
	public String verifyChannelPassword(String channelId, String password) {
		return client.verifyChannelPassword(channelId,password);
	}
	

	/**
	 * Replaces the cached list with the lookup result and returns its first element; an empty
	 * result throws ArrayIndexOutOfBoundsException and a null one NullPointerException.
	 */
	public Venue getVenueById(int venueId) {
		venues = client.getVenueById(venueId);
		return venues.elementAt(0);
	}

	public HashMap<String, String> getProfileData(int userId, int loginUserId) {
		return client.getProfileData(userId, loginUserId);
	}

	public boolean addUserToFavorite(int loginUserId, int userId) {
		return client.addUserToFavorite(loginUserId, userId);
	}
	
	public boolean removeUserFromFavorite(int loginUserId, int userId) {
		return client.removeUserFromFavorite(loginUserId, userId);
	}

	public boolean registerUserForPushNotification(int userId, String deviceToken) {
		return client.registerUserForPushNotification(userId, deviceToken);
	}

	public boolean unregisterUserForPushNotification(JSONObject jObj) {
		return client.unregisterUserForPushNotification(jObj);
	}
	
	public int editProfile(String JsonReq) {
		
		return client.editProfile(JsonReq);
	}

	public boolean deleteToken(int userId, String dToken) {
		return client.deleteToken(userId, dToken);
	}

	public Vector<Channel> getNearbyTrendingChannels(double latitude,double longitude, int venueId, String type) {
		return client.getNearbyTrendingChannels(latitude,longitude, venueId, type);
	}

	public boolean setCurrentVenue(int userId, int venueId) {
		return client.setCurrentVenue(userId, venueId);
	}

	public Vector<Venue> getRecentVenue(int userId) {
		return client.getRecentVanues(userId);
	}

	public JSONObject createChannel(String userId, String venueId, String channelName, boolean isPrivate,String channelDetail) {
		return client.createChannel(userId, venueId, channelName, isPrivate,channelDetail,channelDetail);
	}

    public boolean editChannel(String userId, String channelId, String channelName, String password, String channelDetail, boolean isPasswordChange, boolean isPrivate) {
        return client.editChannel(userId, channelId, channelName, password, channelDetail,isPasswordChange,isPrivate);
	}
	
	public boolean deleteChannel(String channelId, String userId) {
		return client.deleteChannel(channelId, userId);
	}

	public boolean updateChannelMedia(int channelId, String str_key,String fileType) {
		return client.updateChannelMedia(channelId, str_key,fileType);
	}

	public boolean getTotalFollowChannelNewMessageCounts(Integer userId) {
		return client.getTotalFollowChannelNewMessageCounts(userId);
	}

	public boolean markFollowChannelAsRead(int userId, int channelId) {
		return client.markFollowChannelAsRead(userId, channelId);
	}

	public boolean getChannelFollowStatus(int userId, int channelId) {
		return client.getChannelFollowStatus(userId, channelId);
	}
	
	public int getChannelAccessStatus(int userId, int channelId) {
		return client.getChannelAccessStatus(userId, channelId);
	}
	
	public boolean requestChannelAccess(int userId, int channelId) {
		return client.requestChannelAccess(userId, channelId);
	}
	
	public boolean addFollowChannel(int userId, int channelId) {
		return client.addFollowChannel(userId, channelId);
	}

	public boolean deleteFollowChannel(int userId, int channelId) {
		return client.deleteFollowChannel(userId, channelId);
	}
	
	public String getPrivateChannelAuth(Integer userId, Integer ChannelId) {
		return client.getAuthTokenChannel(userId, ChannelId);
	}

	public ArrayList<UserInfo> getPrivateChannelUsers(Integer userId, Integer ChannelId) {
		return client.getPrivateChannelUsers(userId, ChannelId);
	}
	
	public boolean acceptChannelAccessRequest(int userId, int requestId) {
		return client.acceptChannelAccessRequest(userId, requestId);
	}
	
	public boolean denyChannelAccessRequest(int userId, int requestId) {
		return client.denyChannelAccessRequest(userId, requestId);
	}

	public String getChannelNameById(String channelId) {
		return client.getChannelNameById(channelId);
	}
	
	public String getDonateRecipient(String channelId) {
		return client.getDonateRecipient(channelId);
	}

	public String getVenueNameById(String venueId) {
		return client.getVenueNameById(venueId);
	}

	public Channel getChannelInfo(int channelId) {
		return client.getChannelInfo(channelId);
	}
	
	public String getPremiumChannelInfo(int channelId) {
		return client.getPremiumChannelInfo(channelId);
	}

	public Vector<Notifications> getNotificationHistory(int userId, long notfLastReadStamp) {
		return client.getNotificationHistory(userId, notfLastReadStamp);
	}

	public Conversation getConversationInfo(int conversationId) {
		return client.getConversationInfo(conversationId);
	}

	public Message getMessageInfo(int messageId) {
		return client.getMessageInfo(messageId);
	}

	public ArrayList<Conversation> getVenueFeedConversations(int targetUserId, int targetVenueId, String topOrDown, long fromTimeStamp, String authToken){
		return client.getVenueFeedConversations(targetUserId, targetVenueId, topOrDown, fromTimeStamp, authToken);
	}

	public ArrayList<Message> getVenueMessagesWithMedia(int targetUserId, int targetVenueId, long timeStamp){
		return client.getVenueMessagesWithMedia(targetUserId, targetVenueId, timeStamp);
	}
	
	public String getClVenuePassword(int venueid,int userid) {
		return client.getClVenuePassword(venueid,userid);
	}
	
	public Vector<Channel> getChannelsByName(String channelName, double latitude, double longitude) {
		return client.getChannelsByName( channelName, latitude, longitude);
	}

	/**
	 * Sends a PUT to "users/<id>/followchannelsmarkallasread"; only on success are the shared
	 * channel and subscription counters set to 0, and on failure they keep their values.
	 */
	public boolean markAllFollowChannelAsRead(int userId) {
		String restCallPath = "users/"+userId+"/followchannelsmarkallasread";
		boolean isSuccess =  client.sendPUTRequest(restCallPath);

		if(isSuccess) {//set all subscribed messages count to zero(0)
			MyApplication.MY_CHANNEL_COUNT = 0;
			MyApplication.MY_SUBSCRIPTION_COUNT = 0;
		}
		
		return isSuccess;
	}

	/**
	 * PUT to the private-message path; unlike markAllFollowChannelAsRead, no local counter is
	 * reset.
	 */
	public boolean markAllPrivatMessagesAsRead(int userId) {
		String restCallPath = "users/"+userId+"/messages/markallpmasread";
		return client.sendPUTRequest(restCallPath);
	}

	/**
	 * PUT to the public-conversation path; the result is returned as is, with no local state
	 * changed.
	 */
	public boolean markAllPublicConversationAsRead(int userId) {
		String restCallPath = "users/"+userId+"/markallpublicconversationasread";
		return client.sendPUTRequest(restCallPath);
	}
}
