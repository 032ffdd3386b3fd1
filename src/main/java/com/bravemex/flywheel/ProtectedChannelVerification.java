/*
 * Asks for a protected channel's password, checks it on the server and tells the caller the
 * outcome through the activity result. onCreate reads the channel id, name, creator and an
 * optional custom message from the intent extras, and the Done key on the password field starts
 * VerifyTask. VerifyTask shows a progress dialog and calls App.verifyChannelPassword off the main
 * thread. A non-null answer is saved with saveChannelPassword before the screen finishes with
 * RESULT_OK; a null answer shows an alert. The request button instead drafts a private message
 * asking the channel creator for the password.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.util.App;

public class ProtectedChannelVerification extends Activity {
	
	private TextView channelTitle = null;
	private TextView back = null;
	private TextView customMessage = null;
	private EditText password = null;

	private ProgressDialog progressDialog;
	private String channelId;
	private String channelName;
	private String nickname;
	private int creatorId;
	private TextView nicknametv;
	private Button request;
	private String customMsg;
	/**
	 * Kept so that onDestroy can cancel a verification still running.
	 */
	private VerifyTask verifyTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			App.getInstance().setAppContext(this);
			setContentView(R.layout.protected_channel);
			channelId = getIntent().getExtras().getString("channelId");
			channelName = getIntent().getExtras().getString("channelName");
			nickname = getIntent().getExtras().getString("channelcreator");
			creatorId = getIntent().getExtras().getInt("creatoruid");
			// The custom message is optional; without it, its view keeps the visibility set in the
			// layout.
			if(getIntent().getExtras().getString("customMessage")!=null)
			   customMsg = getIntent().getExtras().getString("customMessage");
			channelTitle = (TextView) findViewById(R.id.channel_title);
			channelTitle.setText(channelName);
			nicknametv = (TextView) findViewById(R.id.nickname);
			// The creator line is hidden when the nickname is null or empty.
			if(nickname!=null && nickname.length()>0)
			nicknametv.setText("Creator: "+nickname);
			else nicknametv.setVisibility(View.INVISIBLE);
			customMessage = (TextView) findViewById(R.id.customMsg);
			if(customMsg!=null)
			{
				customMessage.setVisibility(View.VISIBLE);
				customMessage.setText(customMsg);
			}
			back = (TextView) findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			password = (EditText) findViewById(R.id.password);
			password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Done action verifies, and an empty password gets an alert instead
					// of a server call. Returning false lets the editor also run its default Done
					// handling.
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						if(password.getText().toString().length() == 0)
							showAlert(getString(R.string.enterpass));
						else
							verifyTask = (VerifyTask) new VerifyTask().execute(channelId, password.getText().toString());
					}
					return false;
				}
			});
			
			request = (Button) findViewById(R.id.request);
			request.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						Intent intent	=	new Intent(getApplicationContext(), PrivateMessage.class);
						Message sendMessage	=	new Message();
						sendMessage.setUserId(creatorId);
						// The draft fills in the channel name and App.savedVenue's name. It
						// reaches PrivateMessage through App.sendMessage.
						String description	=	"Hi, I would like to join your channel "
												+ getIntent().getExtras().getString("channelName")
												+ " at venue "
												+ App.getInstance().savedVenue.getName()
												+ ". Could you please share the password with me? Thank you.";
						sendMessage.setDescription(description);
						App.getInstance().sendMessage	=	sendMessage;
						startActivity(intent);
				}
			});

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED so the caller can tell it apart from a verified password.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void showProgressDialog() {
		progressDialog = ProgressDialog.show(ProtectedChannelVerification.this, "", "Verifying. Please wait...", true, true);
		// show() was given cancelable true, and this line turns that off again.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && e.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
	}

	public void closeProgressDialog() {
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		closeProgressDialog();
		// A verification still running must not finish or alert on this dead screen.
		if(verifyTask != null)
			verifyTask.cancel(false);
		super.onDestroy();
	}
	
	private class VerifyTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		
		@Override
		protected String doInBackground(String... params) {
			return App.getInstance().verifyChannelPassword(params[0], params[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			closeProgressDialog();
			// The string the server returns is saved under channelId, not the text the user typed,
			// before RESULT_OK is set and the screen closes.
			if(result != null) {
				App.getInstance().saveChannelPassword(channelId, result);
				setResult(RESULT_OK);
				finish();
			} else {
				showAlert("Incorrect Password. Please try again.");
			}
		}
	}
	
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
