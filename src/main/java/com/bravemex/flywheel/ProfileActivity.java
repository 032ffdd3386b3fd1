/*
 * Shows a user's profile screen, either the signed-in user's own or another user's, and fills it
 * from a server lookup run off the main thread. onCreate reads the intent extras into userId,
 * conversationId and isOtherUser and wires the buttons. It then starts GetProfileTask, whose
 * onPostExecute writes the returned map into the views. GetProfileTask and the favorite toggle's
 * ManageUserFavoriteTask share one progress dialog through showAlertProgress and
 * closeAlertProgress. onActivityResult handles what the login, settings, signup and venue password
 * screens return, usually by reloading the profile or restarting the app through App.
 */
package com.bravemex.flywheel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;

import java.util.HashMap;

public class ProfileActivity extends DrawerBaseActivity {
	private		static			final	int						INTENT_SETTINGS			=	7;
	private		static			final	int						PASSWORD_REQUEST_CODE	=	8;
	private 	static			final	int 					SIGNUP_REQUEST_CODE 	=  	9;
	public		static							boolean					isLogout				=	false;
	
	private			ToggleButton			tglAddFavorite				=	null;
	private			TextView				txtPrivateMessage			=	null;
	private			TextView				txtName						=	null;
	private			TextView				txtDescription				=	null;
	private			TextView				txtYakk						=	null;
	private			TextView				txtLikes					=	null;
	private			TextView				txtSignIn					= 	null;
	private			ImageView				imgProfile					=	null;
	private			ImageView				imgCover					=	null;
	private			ProgressDialog			dialog						=	null;
	public			UpdatedProfileImageLoader	objProfileImageLoader		=	null;
	
	/**
	 * -1 means no user id came in the intent. onCreate may then fall back to the signed-in user's
	 * id. While it stays -1, no profile is fetched and the message link does nothing.
	 */
	private			int						userId						=	-1;
	/**
	 * -1 means the intent had no conversation extra. A 0 from the intent is replaced with a fixed
	 * id in onCreate. The value becomes the message id when writing to another user.
	 */
	private			int						conversationId				=	-1;
	/**
	 * True when the "otheruser" extra marks the profile as someone else's. The sign-in,
	 * create-account and nickname handling in onCreate, onRestart and GetProfileTask then applies
	 * only when it is false.
	 */
	private			boolean					isOtherUser					=	false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			super.setLayout(R.layout.profile);
			System.gc();
			// To check whether yakk message details opened by other user.
			if(getIntent().getExtras() != null)
				if(getIntent().getExtras().containsKey("otheruser"))
					isOtherUser	=	getIntent().getExtras().getBoolean("otheruser");
			
			tglAddFavorite				=	(ToggleButton) findViewById(R.id.tglAddFav);
			txtName						=	(TextView) findViewById(R.id.txtName);
			txtDescription				=	(TextView) findViewById(R.id.txtDescription);
			txtPrivateMessage			=	(TextView) findViewById(R.id.txtPrivateMessage);
			txtYakk						=	(TextView) findViewById(R.id.txtYakk);
			txtLikes					=	(TextView) findViewById(R.id.txtLikes);
			imgProfile					=	(ImageView) findViewById(R.id.imgProfile);
			imgCover					=	(ImageView) findViewById(R.id.imgCover);
			txtSignIn					=	(TextView) findViewById(R.id.txtSignIn);
			// For the owner, an auto profile (not signed in) gets a visible Sign in link. A
			// signed-in owner gets the sign-out text, but the link is hidden.
			if(!isOtherUser) {
				if(App.getInstance().getProfile().isAuto()) {
					txtSignIn.setText(R.string.signin);
					txtSignIn.setVisibility(View.VISIBLE);
				} else {
					txtSignIn.setText(R.string.signout);
					txtSignIn.setVisibility(View.INVISIBLE);
				}
			}
			
			txtSignIn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isAuto is read again at click time. An auto profile opens the login under
					// request code 1, which onActivityResult handles; a signed-in profile is
					// signed out instead.
					if(App.getInstance().getProfile().isAuto()) {
						startActivityForResult(new Intent(ProfileActivity.this, LoginActivity.class), 1);
					} else {
						// Sign-out resets the shared counters and venue lists and clears the
						// profile. It then marks the profile App returns next as auto, reloads
						// that profile's venues, channels and counts, and restarts the app.
						TOTAL_NEW_INBOX_MESSAGE_COUNT=0;
						TOTAL_NEW_POST_MESSAGE_COUNT=0;
						MyApplication.MY_CHANNEL_COUNT=0;
						MyApplication.MY_SUBSCRIPTION_COUNT=0;
						MyApplication.favoriteVenues.clear();
						MyApplication.recentVenues.clear();
						MyApplication.favoriteVenues.clear();
						
						App.getInstance().resetProfile();
						App.getInstance().setProfile(null);
						App.getInstance().getProfile().setAuto(true);
						try {
							// The reload thread is not awaited, so restart on the next step runs
							// at once while the lists are still being filled.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									MyApplication.favoriteVenues = App.getInstance().getFavorites();
									MyApplication.recentVenues = App.getInstance().getRecentVenue(App.getInstance().getProfile().getUserId());
									MyApplication.myOwnChannels = App.getInstance().getMyOwnChannels(App.getInstance().getProfile().getUserId());
									App.getInstance().getTotalFollowChannelNewMessageCounts(App.getInstance().getProfile().getUserId());
								}
							}).start();
						} catch (Exception e) {
							e.printStackTrace();
						}
						App.getInstance().restart(ProfileActivity.this);
					}
						
				}
			});
			
			ImageView dbutton = (ImageView)findViewById(R.id.lt_button);
			dbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showMenu(v, "profile");
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// Get the user id and conversation id.
			try {
				userId				=	getIntent().getIntExtra("userId", -1);
				conversationId		=	getIntent().getIntExtra("conversationId", -1);
	
				// With neither extra present, the screen shows the signed-in user's own profile.
				// For example, both values at -1 leave userId equal to the profile's id.
				if(userId == -1 && conversationId == -1)
					userId			=	App.getInstance().getProfile().getUserId();
				
				// With no conversation extra, the message link's text is greyed out.
				if(conversationId == -1)
					txtPrivateMessage.setTextColor(Color.LTGRAY);
				
				if(conversationId == 0)
					conversationId	=	5838;
								
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			objProfileImageLoader=new UpdatedProfileImageLoader(getApplicationContext(), true, true);
			
			tglAddFavorite.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the toggle's new checked state: true adds the viewed user to
					// favorites, false removes them.
					new ManageUserFavoriteTask().execute(tglAddFavorite.isChecked());
				}
			});

			txtPrivateMessage.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On one's own profile this link opens settings under INTENT_SETTINGS. For
					// anyone else it builds a Message, puts it in App.sendMessage and starts
					// SendMessage.
					if(userId != -1) {
						if(App.getInstance().getProfile().getUserId() == userId) {
							Intent intent	=	new Intent(ProfileActivity.this, NewSettings.class);
							intent.putExtra("from", "profile");
							startActivityForResult(intent, INTENT_SETTINGS);
						} else {
							Message message			=	new Message();
							message.setUserId(userId);
							message.setMessageId(conversationId);
							App.getInstance().sendMessage	=	message;
							startActivity(new Intent(ProfileActivity.this, SendMessage.class));
						}
					}
				}
			});
			// An auto owner gets a create-account button and loses the description. A signed-in
			// owner has the favorite toggle hidden.
			if(!isOtherUser) {
				if(App.getInstance().getProfile().isAuto()) {
					Button createAccount=(Button)findViewById(R.id.create_account);
					createAccount.setVisibility(View.VISIBLE);
					createAccount.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivityForResult(new Intent(ProfileActivity.this, RegisterActivity.class), SIGNUP_REQUEST_CODE);
						}
					});
					txtDescription.setVisibility(View.GONE);
				} else {
					tglAddFavorite.setVisibility(View.GONE);
				}
			}
			createSlideMenue();
			if(userId != -1)	//	Get the profile data from server.
			new GetProfileTask().execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart(){
		// Coming back from another screen, the owner's name is refreshed from the local profile. A
		// signed-in owner sees the user name; an auto owner sees the nickname in bold after the
		// nicknameis text.
		if(!isOtherUser) {
			if(!App.getInstance().getProfile().isAuto()) {
				txtName.setText(App.getInstance().getProfile().getUserName());	
			} else {
				txtName.setText(Html.fromHtml(getString(R.string.nicknameis) + " " + "<b>" + App.getInstance().getProfile().getNickname() + "</b> "));
			}
		}
		super.onRestart();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the drawer if it is open and otherwise finishes the screen. It returns true
		// either way, and any other key returns false without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(isDrawerVisible() == true)
			{
				closeMenu();
			}
			else
			{
				finish();
			}
			return true;
		}
		return false;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.printLog(5, "Profile Activity "+requestCode+" Rsultcode "+resultCode);
		// Settings reports changes through the anyChange extra, and only then is the profile
		// fetched again.
		if (requestCode == INTENT_SETTINGS && resultCode == RESULT_OK) {
			if(data != null && data.getExtras().getBoolean("anyChange")) {
				new GetProfileTask().execute();
			}
		} else if(requestCode == 1 && resultCode == RESULT_OK) {
			if(App.getInstance().savedVenue.getIsPasswordProtected()) {
				if(App.getInstance().getVenuePassword(App.getInstance().savedVenue.getVenueId()+"") == null) {
					Intent intent			=	new Intent(this, ProtectedVenueVerification.class);
					intent.putExtra("venueId", App.getInstance().savedVenue.getVenueId()+"");
					intent.putExtra("venueName", App.getInstance().savedVenue.getName());
					intent.putExtra("creatorName", App.getInstance().savedVenue.getCreateUserNickname());
					intent.putExtra("creatorId", App.getInstance().savedVenue.getCreateUserId());
					startActivityForResult(intent, PASSWORD_REQUEST_CODE);
				} else {
					App.getInstance().restart(this);
				}
			} else {
				Logger.printLog(5, "Activity restart");
			    App.getInstance().restart(this);
			}
		} else if(requestCode == PASSWORD_REQUEST_CODE && resultCode == RESULT_OK) {
			goToHome();
		} else if(requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_OK) {
			App.getInstance().restart(this);
		} else if(requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			if(App.getInstance().getProfile().isAuto()) {
				Button createAccount=(Button)findViewById(R.id.create_account);
				createAccount.setVisibility(View.VISIBLE);
				createAccount.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(ProfileActivity.this, RegisterActivity.class), SIGNUP_REQUEST_CODE);
					}
				});
				txtDescription.setVisibility(View.GONE);
			} else {
				tglAddFavorite.setVisibility(View.GONE);
			}
			userId = App.getInstance().getProfile().getUserId();
			new GetProfileTask().execute();
		}
	}
	
	/**
	 * selectedVenue, when set, replaces App.savedVenue and becomes the profile's venue. The app
	 * then restarts, or SplashScreen opens with the venue's splash media key. The screen finishes
	 * only when a venue was found.
	 */
	private void goToHome()
	{
		if(selectedVenue != null)
		{
			App.getInstance().savedVenue	=	selectedVenue;
		}

		if(App.getInstance().savedVenue != null)
		{
			App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
			
			if(App.getInstance().savedVenue.getSplashMedia()==null)
			{
				App.getInstance().restart(this);
			}
			else
			{
				Intent splash		=	new Intent(this, SplashScreen.class);
				splash.putExtra("calledFrom", "NearBy");
				splash.putExtra("key",App.getInstance().savedVenue.getSplashMedia().getKeyname());
				startActivity(splash);
			}
			finish();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so it stays up until closeAlertProgress runs in a task's
	 * onPostExecute.
	 */
	private void showAlertProgress(String message) {
		dialog	=	ProgressDialog.show(this, "Please wait", message);
		dialog.setCancelable(false);
		// Swallow the search key while the progress dialog is shown.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
	}
	
	private void closeAlertProgress() {
		// Setting the field to null makes a second call do nothing.
		if(dialog != null) {
			dialog.dismiss();
			dialog	=	null;
		}
	}
	
	private class GetProfileTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showAlertProgress("Getting data");
		}

		@Override
		protected HashMap<String, String> doInBackground(Void... params) {
			// Sends the viewed user's id and the viewer's id. A null or empty map makes
			// onPostExecute show a toast instead of filling the views.
			return App.getInstance().getProfileData(userId, App.getInstance().getProfile().getUserId());
		}
		
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			
			closeAlertProgress();
			
			if(result != null && result.size() > 0) {
				// A missing or empty image key falls back to the bundled default picture. The
				// profile image is loaded with 200 and 12, the cover with 480 and 0.
				if(result.containsKey("image_key") && !result.get("image_key").equals("")) {
					objProfileImageLoader.DisplayImage(result.get("image_key"), imgProfile,200,12);
				} else {
					imgProfile.setImageResource(R.drawable.default_profile_pic);
				}

				if(result.containsKey("cover_image_key") && !result.get("cover_image_key").equals("")) {
					objProfileImageLoader.DisplayImage(result.get("cover_image_key"), imgCover,480,0);
				} else {
					imgCover.setImageResource(R.drawable.default_cover_pic);
				}

				// The "name" key decides whether the name is updated, but the text shown comes
				// from "userName".
				if(result.containsKey("name") && !result.get("name").equals("")) {
					if (!isOtherUser) {
						if(!App.getInstance().getProfile().isAuto()) {
							txtName.setText(result.get("userName"));
						} else {
							txtName.setText(Html.fromHtml(getString(R.string.nicknameis) + " " + "<b>" + result.get("userName") + "</b> "));
						}
					} else {
						txtName.setText(result.get("userName"));
					}
				}

				if(result.containsKey("description") && !result.get("description").equals("")) {
					txtDescription.setText(result.get("description"));
				}

				if(result.containsKey("yakk_count") && !result.get("yakk_count").equals("")) {
					txtYakk.setText(result.get("yakk_count"));
				}

				if(result.containsKey("likes_count") && !result.get("likes_count").equals("")) {
					txtLikes.setText(result.get("likes_count"));
				}

				// Only the exact string "true" checks the toggle; any other value, or no value,
				// clears it.
				if(result.containsKey("followee") && !result.get("followee").equals("") && result.get("followee").equals("true")) {
					tglAddFavorite.setChecked(true);
				} else {
					tglAddFavorite.setChecked(false);
				}
				// On one's own profile the toggle is hidden and the message link becomes a black
				// Settings link, matching the settings branch of its click handler.
				if(App.getInstance().getProfile().getUserId() == userId) {
					tglAddFavorite.setVisibility(View.GONE);
					txtPrivateMessage.setTextColor(Color.BLACK);
					txtPrivateMessage.setText(R.string.settings);
				}
			} else {
				Toast.makeText(getApplicationContext(), "No data available.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class ManageUserFavoriteTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showAlertProgress("Processing");
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// params[0] is the toggle state passed to execute. Both calls take the viewer's id
			// first and the viewed user's id second.
			return params[0] ? App.getInstance().addUserToFavorite(App.getInstance().getProfile().getUserId(), userId): App.getInstance().removeUserFromFavorite(App.getInstance().getProfile().getUserId(), userId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			closeAlertProgress();

			// The success toast reads the toggle as it is now. On failure the toggle is flipped
			// back, so it again shows the state from before the click.
			if(result) {
				if(tglAddFavorite.isChecked()) {
					Toast.makeText(getApplicationContext(), "User added to favorites successfully.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "User removed from favorites successfully.", Toast.LENGTH_LONG).show();
				}
			} else {
				tglAddFavorite.setChecked(!tglAddFavorite.isChecked());
				Toast.makeText(getApplicationContext(), "Error occured in manage favorites.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void closeActivity() {
		finish();
	}
}
