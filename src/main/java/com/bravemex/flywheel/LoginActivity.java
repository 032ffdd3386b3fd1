package com.bravemex.flywheel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.util.App;

/**
 * Sign-in screen: nickname and password go through App.login. On success the new user's info and
 * cached lists are loaded as after a registration, and RESULT_OK tells the caller to restart. An
 * optional "nickname" extra prefills the nickname.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final int INTENT_REGISTER = 2;
	private EditText nickname = null, password = null;
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		App.getInstance().setAppContext(this);

		nickname = (EditText) findViewById(R.id.nickname);
		password = (EditText) findViewById(R.id.password);
		if (getIntent().getStringExtra("nickname") != null)
			nickname.setText(getIntent().getStringExtra("nickname"));

		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.link).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			String name = nickname.getText().toString().trim();
			String pwd = password.getText().toString().trim();
			// Checked in order like the sign-up screen: only the first missing field is shown.
			if (name.length() == 0)
				Toast.makeText(this, getString(R.string.enternick), Toast.LENGTH_SHORT).show();
			else if (pwd.length() == 0)
				Toast.makeText(this, getString(R.string.enterpass), Toast.LENGTH_SHORT).show();
			else
				new LoginTask().execute(name, pwd);
			break;
		case R.id.register:
			startActivityForResult(new Intent(this, RegisterActivity.class), INTENT_REGISTER);
			break;
		case R.id.link:
			startActivity(new Intent(this, ForgotPwd.class));
			break;
		case R.id.close:
			setResult(RESULT_FIRST_USER);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with result code 1, as on the other account screens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_FIRST_USER);
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity forwards the NewSettings data with code 1 once the new account is
		// signed in; Back there gives 1 without data and leaves this screen open.
		if (requestCode == INTENT_REGISTER && resultCode == RESULT_FIRST_USER && data != null) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void closeActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(LoginActivity.this, "", "Please Wait...", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				if (!App.getInstance().login(params[0], params[1]))
					return false;
				final int userId = App.getInstance().getProfile().getUserId();
				MyApplication.objUserInfo = App.getInstance().getUserInfo(userId);
				// Nothing of the previous user shows while the lists are refilled below.
				DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT = 0;
				DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT = 0;
				MyApplication.MY_CHANNEL_COUNT = 0;
				MyApplication.MY_SUBSCRIPTION_COUNT = 0;
				new Thread(new Runnable() {
					@Override
					public void run() {
						DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT = App.getInstance().getPrivateConversationCount();
						DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT = App.getInstance().getPublicConversationCount();
						MyApplication.favoriteVenues = App.getInstance().getFavorites();
						MyApplication.recentVenues = App.getInstance().getRecentVenue(userId);
						MyApplication.myOwnChannels = App.getInstance().getMyOwnChannels(userId);
						MyApplication.subscribedChannels = App.getInstance().getSubscribedChannels(userId);
						App.getInstance().getTotalFollowChannelNewMessageCounts(userId);
					}
				}).start();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (result) {
				setResult(RESULT_OK);
				finish();
			} else
				Toast.makeText(LoginActivity.this, getString(R.string.incorrectpass), Toast.LENGTH_SHORT).show();
		}
	}
}
