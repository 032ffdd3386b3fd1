/*
 * Turns a push notification's intent extras into a screen change or a confirmation dialog.
 * onCreate copies the string extras into fields through getData, then picks a path. If the stored
 * flag says the app is not open, it forwards to the feed. If the notification's userId differs
 * from the logged-in profile, it shows a login or logout prompt. Otherwise it dispatches on
 * messageType. The dialog buttons and the two AsyncTasks read the same fields, so getData must run
 * before any handler. The tasks park what they fetch on App's shared fields (savedConversation,
 * savedChanel), and their onPostExecute reads it back to build the next screen's intent.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.util.App;

import java.util.ArrayList;

public class HandlePushNotification extends Activity{

	private AlertDialog.Builder builder  = null;
	private ProgressDialog    progressDialog; 
	/**
	 * Kept in a field so onDestroy can dismiss whichever dialog is still showing when the activity
	 * goes away.
	 */
	private AlertDialog dialog			   = null;
	private String message 					   = null;
	private String nickname 				   = null;
	private String type					       = null; 
	
	/**
	 * Used only as a lookup key in handleNotificationOfMyChannelType; GetMessageTask declares a
	 * local of the same name that shadows it.
	 */
	Channel objChannel 			= null; 
	
	boolean autoUser = false;
 	/**
 	 * The ids stay 0 when their extra is absent from the notification intent.
 	 */
 	int  userId = 0; 
 	int chId = 0;
  	int reqId           = 0;
  	int venueId          = 0; 
	int  convId         = 0; 
	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {			
			// Must be requested before any content is attached; this activity sets no layout of
			// its own and only shows dialogs over it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);			
			getData(getIntent());	
			
			if(isAppOpen()) //CHECK APP IS OPEN / NOT
			{	
				// When there is no App instance or no profile, the comparison is skipped and the
				// notification is handled as the current user's by type.
				if (App.getInstance()!=null 
					&&  App.getInstance().getProfile()!=null
					&&  userId!= App.getInstance().getProfile().getUserId()){
					
					handleNotificationOfOtherUser();
					 
				}
				else{
					
					// If messageType was never sent, type is null and equals throws; the outer
					// catch prints it and nothing is shown. A type matching no branch also shows
					// nothing.
					if (type.equals("myposts"))  // Alert for post get
				    {
						handleNotificationOfMyposts();	
					}else if (type.equals("myinbox"))   // Alert for inbox message 
				    {
						handleNotificationOfMyinbox();
					}else if (type.equals("mychannel")) // Alert for mychannel message get
				    { 
				    	handleNotificationOfMyChannelType();
					}else if (type.equals("myinbox_ch_req"))
					{
						handleNotificationMyInboxChReq();
					}
					else if (type.equals("myinbox_ch_accept")|| type.equals("myinbox_ch_reject"))
					{
						// Accept and reject both lead to the same step, which loads the channel
						// named by chId and opens its conversations.
						new Accept_Reject_Task().execute();
					}
				}
			}
			
			else 
			{			
				openAppOnNotification(); 		 
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

  

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		if ( dialog!=null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Every extra is expected as a String. The numeric ones go through Integer.parseInt, which
	 * throws NumberFormatException on non-numeric text; that exception reaches the catch in
	 * onCreate before any routing. Boolean.parseBoolean gives true only for "true", ignoring case.
	 */
	private void getData(Intent data) {
		if (data.hasExtra("autoUser"))
			autoUser = Boolean.parseBoolean( data.getStringExtra("autoUser") );
		if (data.hasExtra("userId"))
			userId = Integer.parseInt( data.getStringExtra("userId") );
		if (data.hasExtra("chId"))
			chId = Integer.parseInt( data.getStringExtra("chId") );
		if (data.hasExtra("vId"))
			venueId = Integer.parseInt( data.getStringExtra("vId") );
		if (data.hasExtra("reqId"))
			reqId = Integer.parseInt( data.getStringExtra("reqId") );
		if (data.hasExtra("cvId"))
			convId = Integer.parseInt( data.getStringExtra("cvId") );
		if (data.hasExtra("nickname"))
			nickname = data.getStringExtra("nickname");
		if (data.hasExtra("messageType"))
			type = data.getStringExtra("messageType");
		if (data.hasExtra("message"))
			message = data.getStringExtra("message");
	}
	
 	
	/**
	 * Falls back to true when the flag was never written, so a missing flag counts as open and
	 * takes the in-app routing.
	 */
	private boolean isAppOpen() {
		SharedPreferences pref = getSharedPreferences("bravemex.preffnames.user", MODE_PRIVATE);
		return pref.getBoolean("appIsOpen", true);
	}

	private void openAppOnNotification() {
		Intent intent = new Intent(this, FeedVenueActivity.class);
		// These are sent as typed boolean and int extras, unlike the String extras this activity
		// itself receives.
		intent.putExtra("autoUser", autoUser);
		intent.putExtra("userId", userId);
		intent.putExtra("nickname", nickname); 
		startActivity(intent);
		finish();
	}

	
	// Notification addressed to a user other than the one logged in
	private void handleNotificationOfOtherUser() {
		// The label changes only when the profile is not auto and the notification's autoUser is
		// true, giving "Logout". For example, isAuto()=true with autoUser=true matches no branch
		// and keeps "Login".
		try{					String btnLabel = "Login";
		if (App.getInstance().getProfile().isAuto()  && !autoUser) {
			btnLabel = "Login";
		}else if (!App.getInstance().getProfile().isAuto()  && autoUser) {
			btnLabel = "Logout";
		}else if (!App.getInstance().getProfile().isAuto()  && !autoUser) {
			btnLabel = "Login";
		}
		
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert for " + nickname);
		builder.setMessage(message);
		builder.setPositiveButton(btnLabel,
				new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(App.getInstance().getAppContext(), NewHomeActivity.class);
						intent.putExtra("fromNotification", true);
						intent.putExtra("userId", userId);
						intent.putExtra("autoUser",autoUser);
						intent.putExtra("nickname", nickname);
						// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
						// NewHomeActivity in the task instead of stacking a new one on top.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}  		    			
		});
		
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				finish();
			}  		    			
		});
				
		dialog = builder.create();
		dialog.show();
		
		}catch(Exception e){
			e.printStackTrace();
		}	
	}

	 
	
	private void handleNotificationOfMyChannelType() {
		try{
			  
		objChannel = new Channel();
		objChannel.setChannelId(chId);
		  
		// Membership depends on how Channel defines equality, and only the id is filled in. When
		// the channel is not in the list, no dialog is shown.
		if (MyApplication.subscribedChannels.contains(objChannel))
		{
	
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert for " + nickname);
		builder.setMessage(message);
		builder.setPositiveButton("View",
				new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						    // The activity is not finished here; GetMessageTask's onPostExecute
						    // finishes it once the conversation has been loaded or not found.
						    new GetMessageTask().execute();
					}  		    			
		});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				finish();
			}  		    			
		});
				
		dialog = builder.create();
		dialog.show();
		}
		
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	private void handleNotificationOfMyposts() {
		startActivity(new Intent(this, PublicConversationActivity.class));
		finish();
	}

	private void handleNotificationOfMyinbox() {
		startActivity(new Intent(this, PrivateConversationActivity.class));
		finish();
	}

	private void handleNotificationMyInboxChReq() {
		try{
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Alert for " + nickname);
			builder.setMessage(message);
			builder.setPositiveButton("Accept",
					new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							
							// The request runs on its own thread, and finish() is called at once
							// without waiting for it. Its outcome is not reported to the user.
							new Thread(new Runnable() {						
								@Override
								public void run() {
									App.getInstance().acceptChannelAccessRequest(userId, reqId);
								}
							}).start();
							finish();
						}  		    			
			});
			builder.setNegativeButton("Reject",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					
					new Thread(new Runnable() {						
						@Override
						public void run() {
							App.getInstance().denyChannelAccessRequest(userId, reqId);
						}
					}).start();
					
					finish();
				}  		    			
			});
			
			dialog = builder.create();
			dialog.show();
		
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	
	
	
	public void showProgressDialog() {
		try {
			// The trailing arguments make the spinner indeterminate and cancelable, but the next
			// line turns cancelling back off, so only the task can close it.
			progressDialog	= ProgressDialog.show(this, "", "Loading. Please wait...", true,true);
			progressDialog.setCancelable(false);
			// swallow the first press of the search key while loading
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes only the first key-down of the search key; every
					// other key falls through to the dialog's default handling.
					return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void closeProgressDialog() {
		try {
			// progressDialog is still null if showProgressDialog threw before assigning it.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Runs after View in the channel dialog: it fetches the conversation for convId off the UI
	 * thread, then opens CommentsActivity with it.
	 */
	private class GetMessageTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {

			Conversation objConversation = App.getInstance().getConversationInfo(convId);

			if (objConversation != null) {

				App.getInstance()
						.getMessages(
								convId,
								0L,
								null,
								null,
								App.getInstance().getProfile().getUserId());

				// The conversation supplies its own channel id and name, so the channel attached
				// here can differ from the chId used for the subscription check.
				Channel objChannel = new Channel();
				objChannel.setChannelId(objConversation.getChannelId());
				objChannel.setName(objConversation.getChannelName());

				objConversation.setObjChannel(objChannel);

				// Passed through App's shared field because doInBackground and onPostExecute run
				// on different threads; onPostExecute reads it back from there.
				App.getInstance().savedConversation = objConversation;

				return 1;
			} else {

				// onPostExecute then opens nothing and only closes this activity.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (result != 1) {
				finish();
				return;
			}

			Intent intent = new Intent(HandlePushNotification.this,
					CommentsActivity.class);

			intent.putExtra("conversation",	App.getInstance().savedConversation);
			intent.putExtra("conversationId",	App.getInstance().savedConversation.getConversationId());
			// Ids are sent as strings through concatenation, so channel id 42 becomes the extra
			// "42".
			intent.putExtra("channelId","" + App.getInstance().savedConversation.getChannelId());
			intent.putExtra("venueId","" + App.getInstance().savedConversation.getVenueId());

			if (App.getInstance().savedConversation.getObjMediaListBean() != null) {
				intent.putExtra("mediakey",
								App.getInstance()
										.savedConversation
										.getObjMediaListBean()
										.getKeyname());
				intent.putExtra("full",
								App.getInstance()
										.savedConversation
										.getObjMediaListBean()
										.getFullLocal());
			} else {
				// "NA" stands in when there is no media, so the receiver always finds a mediakey
				// extra; "full" is only set alongside a real key.
				intent.putExtra("mediakey", "NA");
			}

			// A profile key is passed only when the media's category equals "profile" ignoring
			// case; any other media gets "NA".
			if (App.getInstance().savedConversation.getObjProfileImageMedia() != null
					&& App.getInstance().savedConversation
							.getObjProfileImageMedia().getCategory()
							.equalsIgnoreCase("profile")) {

				intent.putExtra("profilekey",
						App.getInstance().savedConversation
								.getObjProfileImageMedia().getKeyname());
			} else {
				intent.putExtra("profilekey", "NA");
			}

			intent.putExtra("calledfrom", false);

			startActivity(intent);
			finish();
		}
		
	}
			
			
	/**
	 * Fetches the channel named by chId, then opens its conversations with an empty channel list.
	 * Returns -1, and opens nothing, when the channel is not found.
	 */
	private class Accept_Reject_Task extends AsyncTask<Void, Void, Integer> {
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
				
			showProgressDialog();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Channel objChannel = App.getInstance().getChannelInfo(chId);
			if (objChannel == null)
				return -1;
			App.getInstance().savedChanel = objChannel;
			return 1;
		}			
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			closeProgressDialog(); 
			if (result != 1) {
				finish();
				return;
			}
			
			Intent intent = new Intent(HandlePushNotification.this, ReadConversationsActivity.class);
			// The channel id goes as an int here, while GetMessageTask sends its ids as strings.
			intent.putExtra("channelId", App.getInstance().savedChanel.getChannelId());
			intent.putExtra("Channels", new ArrayList<Channel>());
			startActivity(intent);
			
			finish();
		}
	}
	
	
	
	
}
