/*
 * Collects a typed message, writes its trimmed text onto the shared message object held by App,
 * and sends that object from a background task while a progress dialog the user cannot cancel is
 * shown. The result code tells the caller how the screen closed: RESULT_OK after a successful
 * send, RESULT_FIRST_USER when the user backs out, and RESULT_CANCELED through closeActivity.
 */
package com.bravemex.flywheel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.util.App;

/**
 * Private message composer. The recipient (userId) and the conversation (messageId) come from
 * App.sendMessage, set by the caller just before it starts this screen; the typed text becomes the
 * message's description and is sent with App.sendMessage.
 */
public class SendMessage extends BaseActivity {

	private EditText edit = null;
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessage);
		App.getInstance().setAppContext(this);
		edit = (EditText) findViewById(R.id.edit);

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty message is refused before anything is sent, as in PrivateMessage.
				if (edit.getText().toString().trim().length() > 0) {
					// The text goes into the shared object before the task starts, because
					// doInBackground sends that object and never reads the field.
					App.getInstance().sendMessage.setDescription(edit.getText().toString().trim());
					new SendMessageTask().execute();
				} else
					new AlertDialog.Builder(SendMessage.this).setTitle("Bravemex").setMessage("Please enter message.")
							.setCancelable(false).setPositiveButton("Ok", null).show();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button and the hardware back key both give RESULT_FIRST_USER, which the
				// caller can tell apart from the RESULT_CANCELED of closeActivity.
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_FIRST_USER);
			finish();
			return true;
		}
		// Only the back key is consumed here; every other key returns false without passing
		// through the Activity's own handling.
		return false;
	}

	@Override
	public void closeActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(SendMessage.this, "", "Please Wait...", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				App.getInstance().getProfile();
				return App.getInstance().sendMessage(App.getInstance().sendMessage);
			} catch (Exception e) {
				// Any exception becomes false, so onPostExecute shows the retry toast and keeps
				// the screen open with the text still in the field.
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null) {
				pd.dismiss();
				// Cleared so the field holds no reference to a dismissed dialog.
				pd = null;
			}
			if (result) {
				Toast.makeText(SendMessage.this, "Message sent.", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else
				Toast.makeText(SendMessage.this, "Error, please try again", Toast.LENGTH_SHORT).show();
		}
	}
}
