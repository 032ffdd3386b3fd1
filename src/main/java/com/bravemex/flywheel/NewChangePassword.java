/*
 * Lets the user change their password. The save button validates the two fields on the UI thread,
 * then ChangePassTask calls App.changePassword in the background while a progress dialog is shown.
 * Success shows a confirmation and closes the screen, while failure reports a wrong password and
 * leaves it open.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravemex.flywheel.util.App;

public class NewChangePassword extends Activity {

	private EditText edtOldPassword = null, edtNewPassword = null;
	private Button btnSave = null;
	private ProgressDialog pd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_change_password);
		try {
			edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
			edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
			btnSave = (Button) findViewById(R.id.btnSave);
			btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the new password is trimmed before the empty and length checks, so "
					// abc " counts as 3 characters and is rejected. The old one is checked as
					// typed, so an old value of three spaces passes and is then sent as an empty
					// string.
					if(edtOldPassword.getText().toString().equals(""))
						Toast.makeText(NewChangePassword.this, getString(R.string.enteroldpass), Toast.LENGTH_SHORT).show();
					else if(edtNewPassword.getText().toString().trim().equals(""))
						Toast.makeText(NewChangePassword.this, getString(R.string.enternewpass), Toast.LENGTH_SHORT).show();
					else if(edtNewPassword.getText().toString().trim().length()<4)
						Toast.makeText(NewChangePassword.this, " Password must be at least 4 characters.", Toast.LENGTH_SHORT).show();
					else
						new ChangePassTask().execute(edtOldPassword.getText().toString().trim(), edtNewPassword.getText().toString().trim());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is cancelable, so the user can dismiss it while the task still runs; the result
	 * still arrives in onPostExecute.
	 */
	private void showDialog() {
		pd = new ProgressDialog(this);
		pd.setMessage("Please Wait...");
		pd.setCancelable(true);
		pd.show();
	}
	
	private void closeDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	private class ChangePassTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}
		@Override
		protected Integer doInBackground(String... params) {
			// Maps the boolean to 1 or 0, so onPostExecute only ever sees one of those two values.
			boolean changed = App.getInstance().changePassword(params[0], params[1]);
			if(changed)
				return 1;
			else
				return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeDialog();
			if(result==1)
			{
				Toast.makeText(NewChangePassword.this, getString(R.string.passchnge), Toast.LENGTH_SHORT).show();
				NewChangePassword.this.finish();
			}
			else if(result==0)
			{
				Toast.makeText(NewChangePassword.this, "Wrong password", Toast.LENGTH_SHORT).show();
			}
				
		}
	}
}
