/*
 * Registers a new account from a nickname, email and password form, then signs the user in. Local
 * checks run in a fixed order, and the first one that fails shows a toast. If all pass,
 * RegistrationkTask checks that the nickname is free, registers, and logs in. After a successful
 * login it loads the user info, resets the shared counters and venue lists, and starts a thread to
 * refill them. onPostExecute turns the resulting code into a toast and either finishes or opens
 * NewSettings. A successful return from NewSettings, like the Back key, ends this screen with
 * RESULT_FIRST_USER.
 */
package com.bravemex.flywheel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.util.App;

public class RegisterActivity extends BaseActivity {

	/**
	 * Request code for NewSettings; onActivityResult matches on it.
	 */
	private static final int INTENT_SETTINGS = 1;
	private ProgressDialog pd=null;
	
	private EditText user=null,email=null,password=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_signup);
		
		App.getInstance().setAppContext(RegisterActivity.this);
		
		user=(EditText)findViewById(R.id.user);
		email=(EditText)findViewById(R.id.mail);
		password=(EditText)findViewById(R.id.password);
		
		TextView register=(TextView)findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  
				String name=user.getText().toString().trim();
				String emailId=email.getText().toString().trim();
				String pwd= password.getText().toString().trim();
				
				// Only the first failing check is reported: for nickname "a/b" with an empty
				// email, only the invalid-nickname toast appears.
				if(name.length()==0){
					Toast.makeText(RegisterActivity.this, 
					getString(R.string.enternick), Toast.LENGTH_SHORT).show();
				}else if(name.contains("<") || name.contains(">")||
						name.contains(":")|| name.contains("\"")||
						name.contains("\\")|| name.contains("/")||
						name.contains("|")|| name.contains("?")||
						name.contains("*")
																				){
					Toast.makeText(RegisterActivity.this,
							getString(R.string.validnick), Toast.LENGTH_SHORT).show();
				}else if(emailId.length()==0){
					Toast.makeText(RegisterActivity.this,
							getString(R.string.enteremail), Toast.LENGTH_SHORT).show();
				}else if(!isValidEmail(emailId)){
					Toast.makeText(RegisterActivity.this,
							getString(R.string.validid), Toast.LENGTH_SHORT).show();
				}else if(pwd.length()==0){
					Toast.makeText(RegisterActivity.this,
							getString(R.string.enterpass), Toast.LENGTH_SHORT).show();
				}else if(pwd.length()<4){
					Toast.makeText(RegisterActivity.this,
							"Password must be at least 4 characters.",
							Toast.LENGTH_SHORT)
					.show();
				}
				else{
					// The arguments map to params[0..3] in doInBackground; the fourth is always an
					// empty string here.
					new RegistrationkTask().execute(
							name, emailId, pwd, "");
				}
			}
		});
	}
	
	/**
	 * A null target makes the matcher throw NullPointerException, which is caught, so null returns
	 * false.
	 */
	public boolean isValidEmail(String target) {
		boolean valid=false;
		try{
			valid= Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}catch (NullPointerException e) {
			
		}
		return valid;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		handled = true;
	    // Back leaves with RESULT_FIRST_USER instead of the cancel result used by closeActivity;
	    // any other key is reported as not handled.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        setResult(RESULT_FIRST_USER);
			finish();
	    }
	    else {
	        handled = false;
	    }
		return handled;
	}
	
	 /* called to show the progress dialog */
	private void showDialog() {
		// A new dialog is built on each call; closeDialog nulls the field, so a second close does
		// nothing.
		pd=new ProgressDialog(this);
		pd.setMessage("Please Wait...");
		pd.setCancelable(false);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
		pd.show();
	}
	
	/* called to close the progress dialog */
	private void closeDialog() {
		if(pd!=null){
			pd.dismiss();
			pd=null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from NewSettings closes this screen, and it forwards
		// NewSettings' data to this screen's caller.
		if(requestCode==INTENT_SETTINGS && resultCode==RESULT_OK){
			setResult(RESULT_FIRST_USER, data);
			finish();
		}
	}
	
	@Override
	public void closeActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private class RegistrationkTask extends AsyncTask<String,Void,Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Result codes: 3 means the nickname is taken and -1 means an exception was thrown.
			// Otherwise register()'s value is kept, and 1 becomes 4 only when the follow-up login
			// succeeds. For example, register returning 1 and login returning false leaves 1.
			Integer res=0;
			try{
				if(App.getInstance().checkAvailable(params[0])){
					res=App.getInstance().register(params[0], params[1], params[2], params[3]);
					if(res==1){
						boolean response=App.getInstance().login(params[0], params[2]);
						if(response){
							// The profile's user id is read only after login returned true.
							MyApplication.objUserInfo= App.getInstance().getUserInfo
									(App.getInstance().getProfile().getUserId());
							
							
							// The counters are zeroed and the lists cleared before the refill
							// thread starts, so screens reading them in the meantime see empty
							// values rather than stale ones.
							DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT=0;
							DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT=0;
							MyApplication.MY_CHANNEL_COUNT=0;
							MyApplication.MY_SUBSCRIPTION_COUNT=0;
							
							if(MyApplication.favoriteVenues!=null)
								MyApplication.favoriteVenues.clear();
							
							if(MyApplication.recentVenues!=null)
								MyApplication.recentVenues.clear();
							
							if(MyApplication.myOwnChannels!=null)
								MyApplication.myOwnChannels.clear();
							
							try {
								// The thread is not awaited: 4 is returned at once, so NewSettings
								// can open before the counts and lists are loaded. The thread then
								// replaces the list fields with new objects.
								new Thread(new Runnable() {
									@Override
									public void run() {
										DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT= App.getInstance().
												getPrivateConversationCount
												();
										DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT= App.getInstance().
												getPublicConversationCount
												();
										MyApplication.favoriteVenues= App.getInstance().
												getFavorites();
										MyApplication.recentVenues= App.getInstance().
												getRecentVenue(App.getInstance().getProfile().
														getUserId());
										MyApplication.myOwnChannels= App.getInstance().getMyOwnChannels
												(App.getInstance ().getProfile
														().getUserId());
										App.getInstance ().
										getTotalFollowChannelNewMessageCounts
										(App.getInstance ().
												getProfile ().getUserId());
									}
								}).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
							res=4;
						}else
							res=1;
					}
					
				}else
					res=3;//existed
				
			}catch (Exception e) {
				e.printStackTrace();
				res=-1;
			}
			
			return res;
		}

		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			closeDialog();
			// A 1 here means the account was registered but login failed, so the screen just
			// finishes with RESULT_OK. A 4 means login succeeded, and NewSettings opens with
			// "from" set to "profile".
			if(res==1 || res==4){
				Toast.makeText(RegisterActivity.this, "Registration is succesfull.", Toast.LENGTH_SHORT).show();
				if(res==1){
					setResult(RESULT_OK);
					finish();
				}else{
					Intent intent=new Intent(RegisterActivity.this, NewSettings.class);
					intent.putExtra("from", "profile");
					startActivityForResult(intent, INTENT_SETTINGS);
				}
			}else if(res==2){
				// A 2 can come only from register()'s own return value.
				Toast.makeText(RegisterActivity.this, getString(R.string.emaillinked),
						Toast.LENGTH_SHORT).show();
			}else if(res==-1){
				Toast.makeText(RegisterActivity.this, "Error, please try again later",
						Toast.LENGTH_SHORT).show();
				
			}else if(res==3){
				Toast.makeText(RegisterActivity.this, "Nickname is NOT available",
						Toast.LENGTH_SHORT).show();
				
			}
		}
	}
}
