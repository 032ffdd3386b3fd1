/*
 * Builds invitation texts for a venue or a channel and hands them to SMS, e-mail, or a
 * PrivateMessage screen for the Facebook and Twitter buttons. onCreate reads the operation code,
 * wires the four share buttons and the menu button, then starts GetVenuePassword. Only when that
 * task finishes does createMessages fill the message fields. The texts read App's shared
 * savedVenue, savedChanel and profile, which have to be set before this screen opens.
 * onActivityResult also handles returns from venue and channel selection, using selectedVenue and
 * selectedChannel from DrawerBaseActivity.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.util.App;

import java.util.ArrayList;

/*
 * Lets the user invite others to a venue or channel by SMS, e-mail, Facebook or Twitter.
 * */
public class InviteFriend extends DrawerBaseActivity {
	
	private LinearLayout lnrSms 	  = null; 
	private LinearLayout lnrEmail 	  = null; 
	private LinearLayout lnrFacebook  = null; 
	private LinearLayout lnrTwitter   = null;
	/**
	 * The blocking spinner shown while the venue password is fetched; it is cleared back to null
	 * when closed.
	 */
	private ProgressDialog dialog	  = null; 

	/**
	 * Starting as empty strings means a message that createMessages never sets is sent as empty
	 * text rather than null.
	 */
	private String emailMsg           = "";
	private String smsMsg             = "";
	private String facebookMsg        = "";
	private String twitterMsg         = "";
	private String emailhead          = "";
	
	/**
	 * Stays empty when the venue is not password protected or the fetch throws.
	 */
	private String venuePassword = "";
	private String venueName          = ""; 
	private String channelName        = ""; 
	private int    operation          ; //    1(for venue)   2(new channel)  3.(inside channel)
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setLayout(R.layout.invite_screen_new); 
		App.getInstance().setAppContext(this);
		
		// getExtras() must be non-null. A missing "operation" yields 0, which matches no branch in
		// createMessages and leaves all four messages empty.
		operation = getIntent().getExtras().getInt("operation");
		
		// The names from the extras are used only for channel invitations; venue invitations take
		// the name from savedVenue.
		if(operation==2 || operation==3)  
		{
			venueName  = getIntent().getExtras().getString("venue");  
			channelName = getIntent().getExtras().getString("channel");  
		}
		 
		createSlideMenue();
		
		this.lnrSms = (LinearLayout) findViewById(R.id.smsLayout);
		this.lnrEmail = (LinearLayout) findViewById(R.id.emailLayout);
		this.lnrFacebook = (LinearLayout) findViewById(R.id.facebookLayout);
		this.lnrTwitter = (LinearLayout) findViewById(R.id.twitterLayout);
 
		lnrSms.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// An sms: URI with no number opens a messaging app with no recipient; the body is
				// prefilled through the sms_body extra.
				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("sms:"));
				it.putExtra("sms_body", smsMsg);
				startActivity(it);
			}
		});
		
		lnrEmail.setOnClickListener(new View.OnClickListener() {			 
			@Override
			public void onClick(View v) {				 
				Intent email=new Intent(Intent.ACTION_SEND);
				// The recipient list is left empty for the user to fill in, and the message/rfc822
				// type limits the chooser to e-mail apps.
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{});
				email.putExtra(Intent.EXTRA_SUBJECT, emailhead);
				// Only operation 1 sets emailMsg; for channel invitations (2 and 3) the SMS text
				// is reused as the mail body.
				if(operation == 1) email.putExtra(Intent.EXTRA_TEXT, emailMsg);
				else  email.putExtra(Intent.EXTRA_TEXT, smsMsg);
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, "Send email with"));
			    
			}
		});
		
		ImageView dbutton = (ImageView) findViewById(R.id.lt_button);
		dbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showMenu(v,"invite");	 			 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
 
		lnrFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				 
				Intent intent = new Intent(InviteFriend.this, PrivateMessage.class);
				intent.putExtra("message", facebookMsg.trim());
				// This operation value tells PrivateMessage which network to post to (1 Facebook,
				// 2 Twitter). It is unrelated to this screen's own operation code.
				intent.putExtra("operation", 1);
				startActivity(intent);
			}
		});
		

		lnrTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InviteFriend.this, PrivateMessage.class);
				intent.putExtra("message", twitterMsg.trim());
				intent.putExtra("operation", 2);
				startActivity(intent);
			}
		});
		
		// messages are built once the venue password has been fetched
		new GetVenuePassword().execute();
		
	}
		/*
		 * enters the selected venue, through its splash screen if it has one
		 **/
		private void goToHome() {
		try {
			// selectedVenue comes from the base class and replaces the shared savedVenue only when
			// set; otherwise the current savedVenue is used.
			if(selectedVenue!= null)
			App.getInstance().savedVenue = selectedVenue;
			
			if (App.getInstance().savedVenue != null) { 

				App.getInstance().getProfile()
						.setVenue(App.getInstance().savedVenue);

				// A venue with no splash media restarts the app straight into it. Otherwise
				// SplashScreen gets the splash media's key. Either way this screen finishes, but
				// only when some venue is set.
				if (App.getInstance().savedVenue.getSplashMedia() == null) {
					App.getInstance().restart(this);
				} else {
					Intent splash = new Intent(this, SplashScreen.class);
					splash.putExtra("calledFrom", "NearBy");
					splash.putExtra("key",
							App.getInstance().savedVenue.getSplashMedia()
									.getKeyname());
					startActivity(splash);
				}

				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {

			// Request 4 goes to the venue regardless of resultCode.
			case 4: {
			goToHome();
				break;
			}case 3:
			{
				// The channel list is copied from the static list matching the channel's type. Any
				// type other than "myown" or "subscribed" leaves channels null, and that null is
				// sent as the "Channels" extra.
				if (resultCode == Activity.RESULT_OK) {
					App.getInstance().savedChanel = selectedChannel;

					ArrayList<Channel> channels = null;

					if (App.getInstance().savedChanel.getChannelType()
							.equals("myown")) {
						channels = new ArrayList<Channel>(
								MyApplication.myOwnChannels);
					} else if (App.getInstance().savedChanel.getChannelType()
							.equals("subscribed")) {
						channels = new ArrayList<Channel>(
								MyApplication.subscribedChannels);
					}
				 
					Intent intent = new Intent(this,
							ReadConversationsActivity.class);
					// CLEAR_TOP reuses an existing ReadConversationsActivity in the task, dropping
					// the screens above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("channelId",
							App.getInstance().savedChanel.getChannelId());
					intent.putExtra("Channels", channels);
					startActivity(intent);
 
				}
				break;
			}
			}
		}
	@Override
		public void onBackPressed() {
			//if menu opened close menu otherwise key back
			if (isDrawerVisible()) { 
				closeMenu();
			}else{
				super.onBackPressed();
			}
		}

	/*
	 * creating messages for sharing the venue or channel
	 * */
	private void createMessages() { 
		// Operation 1 builds all four texts from savedVenue: email with its subject, SMS, Facebook
		// and Twitter, each linking the venue's web page by venue id.
		if(operation == 1){    			
			emailhead="I am now better connected with my Local Communities";    			
			emailMsg="Hello," +
					"\n\n" +
					"Please join me in " +
					App.getInstance().savedVenue.getName()+" community on Venuechat - a really cool platform that will allow our community to engage with each other in really fun and useful ways. We can now:\n" +
					"\n" +
					"\u2022\tEngage with other community members instantly via our mobile device (or web).\n" +
					"\u2022\tSelect the topics we would like to engage on and control the notifications we receive\n" +
					"\u2022\tCreate public or private sub-groups within the community\n" +
					"\u2022\tand there are many other useful features to make our community engagement experience smooth and fulfilling.\n" +
					"\n" +
					"\n" +
					"Joining Instructions:\n" +
					"\n" +
					"On Mobile Device: Please download 'Venuechat' via www.venuechat.example/go. Once you bring up Venuechat, tap on 'Search Venues' and search for "+App.getInstance().savedVenue.getName()+".  After you enter the community, you can see all the channels that have been created us. You can then select any channel and start engaging.\n" +
					"\n" +
					"On the Web: Please visit https://web.venuechat.example/"+App.getInstance().savedVenue.getVenueId()+".  On the community page, you can see all the channels that have been created for our community. You can select any channel and start engaging.\n";
			    			  
  			// The password goes into email and SMS only when the current user created the venue.
  			// The Facebook text only says a password exists, and does so for any protected
  			// venue.
  			if (App.getInstance().savedVenue.getIsPasswordProtected() && App.getInstance().getProfile().getUserId() == App.getInstance().savedVenue.getCreateUserId()) {
				emailMsg +="\n\nThis is a private community and you will need to provide the following password (one time) to get access to the community.\n\n" +
		    			"community Password: "+venuePassword+"\n";
			}		
			
			// The closing is appended after the optional password paragraph, so the password
			// always sits above the sign-off with the user's name.
			emailMsg +="Thank you. I look forward to your involvement within the community.\n\n" +
					App.getInstance().getProfile().getUserName();
			
			
			smsMsg ="Here\u2019s an invite  to " +
						App.getInstance().savedVenue.getName()+" on #Venuechat. Download venuechat.example/go or on web https://web.venuechat.example/"+ App.getInstance().savedVenue.getVenueId();
			
			if (App.getInstance().savedVenue.getIsPasswordProtected() && App.getInstance().getProfile().getUserId() == App.getInstance().savedVenue.getCreateUserId()) {
				smsMsg += "\nSince this is a private community, please use this password: "+venuePassword;
			}
			
			facebookMsg ="Hello,\n" +
    		    		"\n" +
    		    		"I am writing to invite you to join the "+App.getInstance().savedVenue.getName()+" mobile community. In order to join or access this community via your mobile device, " +
    		    				"Please download 'Venuechat' via www.venuechat.example/go. Once you bring up Venuechat, tap on 'Search Venues' and search for "+App.getInstance().savedVenue.getName()+". " +
    		    				"You can also access the community on the web here: https://web.venuechat.example/"+ App.getInstance().savedVenue.getVenueId()+". ";
			if (App.getInstance().savedVenue.getIsPasswordProtected()) {
				 facebookMsg +=": Since this is a private community, I have set up a password. Please send me an inbox not for the password. ";
			}
			
			facebookMsg += "\n\nThanks\n" + App.getInstance().getProfile().getUserName();
			
			twitterMsg ="Invitation to " +
					App.getInstance().savedVenue.getName()+" on #Venuechat. App: venuechat.example/go or go to https://web.venuechat.example/" + App.getInstance().savedVenue.getVenueId();
			
		} else if(operation == 2){
			
			emailhead="Created new channel on Venuechat";
 	  		
 			// Operation 2 sets no emailMsg, so the e-mail button sends this SMS text under the
 			// subject set above.
 			smsMsg =  "Just created a new " + channelName+
    				" channel at "+venueName+" on Venuechat. Join the discussion. " +
  	    			"If you don't have Venuechat, you can get it from the Apple App Store or Google Play at https://www.venuechat.example/go" ;
  				
  				 
			facebookMsg =  "Folks - I just created a new " + channelName + " channel at "+venueName+
  					" on Venuechat. Join me in the discussion.  " +
  					"https://web.venuechat.example/"+ App.getInstance().savedVenue.getVenueId()+"/"+ App.getInstance().savedChanel.getChannelId();
 				
  			twitterMsg = "Just created a new " + channelName+" channel at "+venueName+ " on @Venuechat. Join the discussion https://web.venuechat.example/"+ App.getInstance().savedVenue.getVenueId()+"/" + App.getInstance().savedChanel.getChannelId();
			
		} else if(operation == 3){
			
			emailhead="I am now better connected with my Local Communities";
			
			smsMsg=  "The " + channelName+
    				" channel at "+venueName+" on Venuechat is quite interesting. Join me in the discussion. " +
  	    			"You can get it from the Apple App Store or Google Play at https://www.venuechat.example/go";
  				
  				
			facebookMsg =  "Folks - Please join me in the discussion on " + channelName + " channel at "+venueName+
  					" on Venuechat. " +
  					"https://web.venuechat.example/"+ App.getInstance().savedVenue.getVenueId()+"/"+ App.getInstance().savedChanel.getChannelId();
 					
			twitterMsg =  "Please join the discussion on  " + channelName+" channel at "+venueName+ " on Venuechat. https://web.venuechat.example/"+ App.getInstance().savedVenue.getVenueId()+"/" + App.getInstance().savedChanel.getChannelId();
			
		}
	}

	@Override
	public void closeActivity() {
  		// Called by DrawerBaseActivity when it needs this screen closed.
  		finish();
	}
	
	/**
	 * Fetches the password before the messages are built, because createMessages embeds it for a
	 * venue creator's invitations.
	 */
	private class GetVenuePassword extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showAlertProgress();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Only protected venues are queried. A null savedVenue or a failing call is
				// caught, and 1 is still returned, so createMessages always runs with whatever
				// venuePassword holds.
				if (App.getInstance().savedVenue.getIsPasswordProtected()) {
					// Written on the background thread and read in onPostExecute; AsyncTask makes
					// this write visible to the UI thread before onPostExecute runs.
					venuePassword = App.getInstance().getClVenuePassword(
							App.getInstance().savedVenue.getVenueId(),
							App.getInstance().getProfile().getUserId());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The spinner is closed before the messages are built, so an exception in
			// createMessages cannot leave the screen blocked.
			closeAlertProgress();
			
			try {
				   	    		
    			// Any exception here, such as a missing savedChanel for a channel invitation, is
    			// caught, and the messages keep their previous values.
    			createMessages();
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
	}
	
	
	private void showAlertProgress() {
		dialog = ProgressDialog.show(InviteFriend.this, "Please wait", "Getting data");
		// Non-cancelable so the back key cannot dismiss it while the password is being fetched.
		dialog.setCancelable(false);

		// swallow the first press of the search key while loading
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
	}
	
	private void closeAlertProgress() {
		try {
			// The isShowing check and the reset to null make a second call a no-op.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
