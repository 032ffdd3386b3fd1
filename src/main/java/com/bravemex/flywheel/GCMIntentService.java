/*
 * Handles push messaging callbacks from the GCM client library. On registration it reports the
 * current user's device token to the server. If the server accepts it, the user id and token are
 * recorded in two parallel comma-separated preference strings that keep one entry per user id. On
 * unregistration every stored user id and token pair is sent to the server in one JSON request.
 * Each incoming message becomes a system notification that opens HandlePushNotification with the
 * message's extras, after which the notification history is refreshed on a separate thread.
 */
package com.bravemex.flywheel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String regId)
    {
    	try
    	{
	    	// Preferences change only when the server accepts the registration; any exception,
	    	// including one from the server call, is logged and leaves them as they were.
	    	if(App.getInstance().registerUserForPushNotification(App.getInstance().getProfile().getUserId(), regId))
	    	{
	    		SharedPreferences pref = getSharedPreferences("bravemex.preffnames.user",	MODE_PRIVATE);
	        	// Ids and tokens are stored as two strings whose entries pair up by position, e.g.
	        	// ids "12,40" with tokens "tA,tB" means user 40 has token tB.
	        	String regUserIds = pref.getString("regUserIds", "");
	        	String regDeviceTokens = pref.getString("regDeviceTokens", "");
	        	List<String> listIds=new ArrayList<String>();
	        	List<String> listTokens=new ArrayList<String>();
	        	// An empty ids string means nothing is stored yet, and splitting it would give one
	        	// empty element, so the lists start empty instead.
	        	if(!regUserIds.equals("")){
	        		listIds=new ArrayList<String>(Arrays.asList(regUserIds.split(",")));
	        		listTokens=new ArrayList<String>(Arrays.asList(regDeviceTokens.split(",")));
	        	}
	        	
	        	// Removing the old entry at the same index from both lists keeps them aligned and
	        	// stops a user id from appearing twice; the new pair always goes to the end.
	        	if(listIds.contains(""+App.getInstance().getProfile().getUserId())){
	        		int index=listIds.indexOf(""+App.getInstance().getProfile().getUserId());
	        		listIds.remove(index);
	        		listTokens.remove(index);
	        	}
        		listIds.add(""+App.getInstance().getProfile().getUserId());
            	listTokens.add(regId);
        		String gcmIds=Utils.join(listIds, ",");
        		String gcmTokens=Utils.join(listTokens, ",");
        		SharedPreferences.Editor edit = pref.edit();
        		edit.putString("regUserIds", gcmIds);
        		edit.putString("regDeviceTokens", gcmTokens);
        		// commit writes both strings in one edit, so the id and token lists are saved
        		// together.
        		edit.commit();
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onUnregistered(Context context, String regId) 
    {
        GCMRegistrar.isRegisteredOnServer(context);
        try
        {
        	SharedPreferences pref = getSharedPreferences("bravemex.preffnames.user",	MODE_PRIVATE);
        	String regUserIds = pref.getString("regUserIds", "");
        	String regDeviceTokens = pref.getString("regDeviceTokens", "");
        	List<String> listIds=new ArrayList<String>();
        	List<String> listTokens=new ArrayList<String>();
        	if(!regUserIds.equals("")){
        		// Arrays.asList gives fixed-size lists here, which is enough because they are only
        		// read.
        		listIds=Arrays.asList(regUserIds.split(","));
        		listTokens=Arrays.asList(regDeviceTokens.split(","));
        	}
            // With nothing stored, no request is sent.
            if(listIds.size()>0)
            {
            	// The request names the current user and lists every stored pair, e.g.
            	// {"reqUserId":..., "userDeviceTokenList":[{"userId":"12","deviceToken":"tA"}]}.
            	JSONObject jsonReq = new JSONObject();
            	jsonReq.put("reqUserId", App.getInstance().getProfile().getUserId());
        		JSONArray jArray = new JSONArray();
        		for (int i=0; i<listIds.size(); i++)
        		{
        			JSONObject jObj = new JSONObject();
        			jObj.put("userId", listIds.get(i));
                    // Relies on the token list being at least as long as the id list; onRegistered
                    // always adds and removes from both together.
                    jObj.put("deviceToken", listTokens.get(i));
        			jArray.put(jObj);
        		}
        		jsonReq.put("userDeviceTokenList", jArray);
        		App.getInstance().unregisterUserForPushNotification(jsonReq);
            }
        } 
        catch(Exception e) 
        {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
	    	String message = intent.getStringExtra("message");

	    	String autoUser = intent.getStringExtra("autoUser");
	    	String messageType = intent.getStringExtra("msgType");
	    	String from = intent.getStringExtra("from");
	    	String nickname = intent.getStringExtra("nickname");
	    	String userId = intent.getStringExtra("userId");
	    	
	    	// Optional extras stay null when absent, and generateNotification then leaves them off
	    	// the outgoing intent.
	    	String conversationId = null, vId = null, reqId = null, chId = null;
			if(intent.hasExtra("chId"))
				chId = intent.getStringExtra("chId");
			if(intent.hasExtra("cvId"))
				conversationId = intent.getStringExtra("cvId");
			if(intent.hasExtra("vId"))
				vId = intent.getStringExtra("vId");
			if(intent.hasExtra("reqId"))
				reqId = intent.getStringExtra("reqId");
	
	    	generateNotification(context, message, autoUser, userId, nickname, conversationId, messageType, from, vId, chId, reqId);
	    	// Runs after the notification is posted; the fetch happens on its own thread and its
	    	// result replaces the shared history.
	    	getNotificationHistory();
    }
    
    
    private void getNotificationHistory(){
		new Thread(new Runnable() {
			public void run() {
				// Skips the fetch when no profile is loaded.
				if(App.getInstance().getProfile() != null)
				{
					MyApplication.notificationHistory = App.getInstance().getNotificationHistory(App.getInstance().getProfile().getUserId(), 0);
				}
			}
		}).start();
	}

    /**
     * Deleted-message and error callbacks take no action.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {}

    @Override
    public void onError(Context context, String errorId) {}

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Uses the userId extra parsed as an int as the notification id, so a later message with the
     * same userId replaces the earlier notification instead of adding one; a missing or
     * non-numeric userId makes parseInt throw before anything is posted.
     */
    private static void generateNotification(Context context, String message, String autoUser, String userId, String nickname, String cvId,  String messageType, String from, String vId, String chId, String reqId) {
        int icon = R.drawable.flyicon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        
        String title = context.getString(R.string.app_name);
        
        // Tapping the notification opens HandlePushNotification with the message data copied into
        // its extras.
        Intent notificationIntent = new Intent(context, HandlePushNotification.class);
        notificationIntent.putExtra("autoUser", autoUser);
        notificationIntent.putExtra("userId", userId);
        notificationIntent.putExtra("nickname", nickname);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("messageType", messageType);
        notificationIntent.putExtra("from", from);
        if(cvId != null)
        	notificationIntent.putExtra("cvId", cvId);
        if(vId != null)
        	notificationIntent.putExtra("vId", vId);
        if(chId != null)
        	notificationIntent.putExtra("chId", chId);
        if(reqId != null)
        	notificationIntent.putExtra("reqId", reqId);
        
        // The request code is the notification id below, so FLAG_UPDATE_CURRENT replaces the extras
        // only of the notification this one replaces.
        PendingIntent intent =
                PendingIntent.getActivity(context, Integer.parseInt(userId), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Play the app's own notification sound
        notification.sound = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.msg_sound);
        notificationManager.notify(Integer.parseInt(userId), notification);
    }
}
