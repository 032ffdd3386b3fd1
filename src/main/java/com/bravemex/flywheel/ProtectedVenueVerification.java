/*
 * Lets the user unlock a password-protected venue, or ask its creator for the password. The venue
 * id, venue name, creator name and creator id arrive as intent extras. Pressing Done on the
 * password field starts VerifyTask, which shows a progress dialog and checks the password through
 * App off the main thread. A non-null result is saved against the venue id and the screen finishes
 * with RESULT_OK; a null result shows an alert. The request button puts a prefilled Message in
 * App.sendMessage and opens PrivateMessage with the "vreq" flag.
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

@SuppressWarnings("deprecation")
public class ProtectedVenueVerification extends Activity {

	private ProgressDialog progressDialog;
	
	private TextView vennueTitle=null;
	private TextView back=null;
	
	private EditText password=null;
	
	private String venueId,nickname,venueName;
	private int creatorId;
	
	private TextView nicknametv;
	private Button request;
	private VerifyTask verifyTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception here, including one from missing extras, is only printed, so the screen
		// stays open with whatever views were bound by then.
		try{
			super.onCreate(savedInstanceState);
			App.getInstance().setAppContext(ProtectedVenueVerification.this);
			setContentView(R.layout.protected_venue);
			
			venueId=getIntent().getExtras().getString("venueId");
			venueName=getIntent().getExtras().getString("venueName");
			nickname=getIntent().getExtras().getString("creatorName");
			creatorId=getIntent().getExtras().getInt("creatorId");
			
			nicknametv=(TextView)findViewById(R.id.nickname);
			
			// Without a creator name the label is made invisible rather than gone, so the layout
			// keeps its space.
			if(nickname!=null){
				nicknametv.setText("Creator: "+nickname);
			}else{
				nicknametv.setVisibility(View.INVISIBLE);
			}
			
			vennueTitle=(TextView)findViewById(R.id.venuetitl);
			vennueTitle.setText(venueName);
			password=(EditText)findViewById(R.id.password);
			
			
			back=(TextView)findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId==EditorInfo.IME_ACTION_DONE){
						
						// An empty field shows an alert instead of starting a request; the typed
						// text is sent exactly as entered, with no trimming.
						if(password.getText().toString().length()==0){
							showAlert(getString(R.string.enterpass));
						}else{
							verifyTask=(VerifyTask) new VerifyTask().execute(venueId,password.getText().toString());
						}
						
					}
					// Returning false leaves the action unconsumed, so the keyboard's own Done
					// handling still runs after the check.
					return false;
				}
			});
			
			request=(Button)findViewById(R.id.request);
			request.setOnClickListener(new View.OnClickListener() { 
				
				@Override
				public void onClick(View v) {
					
					// The request message is passed through App.sendMessage rather than as an
					// extra, so PrivateMessage must read that shared field.
					Intent intent=new Intent(getApplicationContext(),PrivateMessage.class);
					
					Message sendMessage=new Message();
					sendMessage.setUserId(creatorId);
					String message="Hi,I would like to join your community "+venueName+
							".Could you please share the password with me? Thank you";
					
					sendMessage.setDescription(message);
					App.getInstance().sendMessage=sendMessage;
					intent.putExtra("vreq", true);
					startActivity(intent);
				}
			});
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED so the caller does not open the venue.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void showProgressDialog() {
		progressDialog = ProgressDialog.show(ProtectedVenueVerification.this, "",
				"Verifying. Please wait...", true,true);
		// This overrides the cancelable=true passed to show(), so Back cannot dismiss the dialog
		// while a check is running.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first press of the search key is swallowed; every other key falls
				// through to the dialog's default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

	}
	
	public void closeProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity is torn down, so it is not left attached to
		// a destroyed window.
		closeProgressDialog();
		// A verification still running must not finish or alert on this dead screen.
		if (verifyTask != null)
			verifyTask.cancel(false);
		super.onDestroy();
	}
	
	private void showAlert(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private class VerifyTask extends AsyncTask<String,Void,String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The order of the arguments comes from execute(): index 0 is the venue id and index 1
			// is the typed password.
			return App.getInstance().verifyVenuePassword(params[0], params[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			closeProgressDialog();
			// A non-null result counts as accepted and is stored under the venue id string;
			// SearchActivity later looks up the same key to skip this screen.
			if(result!=null){
				App.getInstance().saveVenuePassword(venueId, result);
				// SearchActivity continues to the venue only when it receives RESULT_OK.
				setResult(RESULT_OK);
				finish();
				
			}else{
				showAlert("Incorrect Password. Please try again.");
			}
		}
		
	}
}
