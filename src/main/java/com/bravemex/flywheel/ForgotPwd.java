/*
 * Lets the user request a password reset by email. resetPwd hides the keyboard and runs the
 * address through a chain of checks; the first failing check shows one of two alert dialogs. An
 * address that passes every check is sent to the server by a background task behind a
 * non-cancelable progress dialog. Success shows a toast, returns RESULT_OK and closes the screen,
 * while failure only shows a toast so the user can try again. Leaving by the close label or the
 * back key returns RESULT_FIRST_USER.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.util.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPwd extends BaseActivity{
	/**
	 * Dialog ids passed to showDialog and turned into alerts in onCreateDialog.
	 */
	private static final int ENTER_EMAIL = 1;
	private static final int ENTER_VALID_EMAIL = 2;
	private EditText emaildId = null;
	private ProgressDialog dialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pwd);
		emaildId = (EditText) findViewById(R.id.emailid);
		TextView close = (TextView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here; every other key returns false, so it is reported as not
		// handled.
		boolean retVal = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
		} else
			retVal = false;

		return retVal;
	}

	/**
	 * The clicked view is used only for its window token when hiding the keyboard.
	 */
	public void resetPwd(View view)
	{
		InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(ForgotPwd.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		String emailUsername = emaildId.getText().toString();
		validateEmailId_Password(emailUsername);
	}
	
	private void validateEmailId_Password(String emailId)
	{
    	try 
    	{
    		// Checks run cheapest first: empty, then an @ that is missing or first (indexOf gives
    		// -1 or 0), then any ?, / or *, then the full pattern check; the first failure stops
    		// the chain.
    		if (emailId.length() == 0) 
				showDialog(ENTER_EMAIL);
			else if(emailId.indexOf("@") <= 0)
				showDialog(ENTER_VALID_EMAIL);
			else if(emailId.contains("?") || emailId.contains("/") || emailId.contains("*"))
				showDialog(ENTER_VALID_EMAIL);
			else if (!emailAddressValidation(emailId))
				showDialog(ENTER_VALID_EMAIL);
			else 
				new ForgotPwdTask().execute(emailId);
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private class ForgotPwdTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showAlertProgress();
		}

		protected Boolean doInBackground(String... params)
		{
			// The address is the single parameter given to execute, and the server call's boolean
			// becomes the task result.
			if(App.getInstance().forgotPassword(params[0]))
				return true;
			return false;
		}

		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			closeAlertProgress();
			if(result){
				Toast.makeText(ForgotPwd.this, "The password is sent to your email id.",Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(ForgotPwd.this, "The email id is incorrect.",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void showAlertProgress() {
		dialog = ProgressDialog.show(this, "Please wait", "Working...");
		// Not cancelable, so it stays up until onPostExecute closes it.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (event.getRepeatCount() == 0) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private void closeAlertProgress() {
		try {
			// Skips a dialog that is already gone or not showing; any exception while dismissing
			// is only logged.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the address passes every rule below; the first rule that fails
	 * returns false at once.
	 */
	public static boolean emailAddressValidation(String email)
	{
		boolean isValid = false;
		Pattern illegalChars = Pattern.compile("^\\.|^\\@|^\\#|^\\%|^\\$|^\\&|^\\!|^\\(|^\\)|^\\:|^\\;|^\\_|^\\^|^\\'|^\\<|^\\>");
		Matcher illegalCharsMatch = illegalChars.matcher(email);
		if (illegalCharsMatch.find())
			return isValid;
		Pattern pattern = Pattern.compile("^www\\.");
		Matcher matcher = pattern.matcher(email);
		if (matcher.find())
			return isValid;
		
		// Any run of characters other than letters, digits and . @ _ - ~ # counts as illegal; the
		// loop strips such runs, but finding even one makes the result false.
		pattern = Pattern.compile("[^A-Za-z0-9\\.\\@_\\-~#]+");
		matcher = pattern.matcher(email);
		StringBuffer sb = new StringBuffer();
		boolean result = matcher.find();
		boolean deletedIllegalChars = false;
		while (result)
		{
			deletedIllegalChars = true;
			matcher.appendReplacement(sb, "");
			result = matcher.find();
		}
		matcher.appendTail(sb);
		email = sb.toString();
		if (deletedIllegalChars)
			return isValid;
		else
		{
			int apos = email.indexOf("@");
			int length = email.length();
			if ((apos > 0) && (apos <= length - 5))
			{
				String domain = email.substring(apos + 1, length);
				int domainLength = domain.length();
				// Rejects a doubled dot anywhere in the domain, such as "a@b..com".
				if (domain.indexOf("..") < 0)
				{
					int dotpos = domain.lastIndexOf(".");
					// The domain's last dot must not be its first character and must leave at
					// least two characters after it: "b.co" has dotpos 1 against a limit of 4 - 3
					// = 1 and passes, while "bcd.c" has dotpos 3 against 2 and fails.
					if ((dotpos > 0) && (dotpos <= domainLength - 3))
					{
						int lastatpos = email.lastIndexOf("@");
						int lastdotpos = email.lastIndexOf(".");
						if ((apos == lastatpos) && (lastdotpos != 0) && apos <= lastdotpos)
							isValid = true;
					}
				}
			}
		}
		return isValid;
	}
	/**
	 * Dialog box creator.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("Ok", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// An unknown id leaves the dialog null, and a failure while building one is logged and
		// also yields null.
		switch (id) {
		case ENTER_EMAIL:
			try {
				builder.setMessage(R.string.enteremail);
				dialog = builder.create();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ENTER_VALID_EMAIL:
			try {
				builder.setMessage(R.string.validid);
				dialog = builder.create();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return dialog;
	}

	/**
	 * Returns RESULT_CANCELED, unlike the close label and back key, which return
	 * RESULT_FIRST_USER.
	 */
	public void closeActivity() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}	
}
