/*
 * Checks that the comment is not blank, then sends the selected spinner label and the comment with
 * the profile's user name on a background task behind a progress dialog. A failure only shows a
 * toast, so the form stays open with its text for a retry.
 */
package com.bravemex.flywheel;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.util.App;

/**
 * Feedback form started by ContactUs: a type from the feedback_type list and a required comment,
 * sent with App.submitFeedback. RESULT_OK on success; Back gives 1 so ContactUs stays open.
 */
public class Feedback extends BaseActivity {

	private Spinner spinner = null;
	private EditText comment = null;
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		App.getInstance().setAppContext(this);

		spinner = (Spinner) findViewById(R.id.spinner);
		// The spinner's choices come from the feedback_type array resource; the label shown is
		// what gets sent.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.feedback_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		comment = (EditText) findViewById(R.id.feedback);

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = comment.getText().toString().trim();
				// Whitespace-only input counts as empty because of the trim.
				if (text.length() == 0)
					Toast.makeText(Feedback.this, getString(R.string.entermsg), Toast.LENGTH_SHORT).show();
				else
					new FeedbackTask().execute(spinner.getSelectedItem().toString(), text);
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		return false;
	}

	@Override
	public void closeActivity() {
		// Unlike Back, closing through BaseActivity reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	private class FeedbackTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot leave the form while the send runs.
			pd = ProgressDialog.show(Feedback.this, "", "Please Wait...", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return App.getInstance().submitFeedback(params[0], params[1], App.getInstance().getProfile().getUserName());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Null check and reset keep a second dismiss from happening on the same dialog.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (result) {
				Toast.makeText(Feedback.this, "Thank you for your feedback.", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else
				Toast.makeText(Feedback.this, "Error, please try again later", Toast.LENGTH_SHORT).show();
		}
	}
}
