/*
 * Shows the nickname from the stored profile at once and fills the e-mail from getUserInfo in the
 * background. Save checks both fields and sends them with editProfile; a picked gallery image is
 * copied to the cache folder and uploaded as the profile picture. A successful save or picture
 * upload sets anyChange, which close returns on the back button or the Back key; closeActivity
 * instead gives RESULT_CANCELED without data. The edit and upload tasks share the one pd dialog
 * field through showDialog and closeDialog.
 */
package com.bravemex.flywheel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.object.Profile;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Account settings, opened with "from"="profile": nickname and e-mail, profile picture, and the
 * ways into change password, notifications, about and contact. It always returns RESULT_OK with
 * the boolean extra "anyChange", true once the profile was changed on the server.
 */
public class NewSettings extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the image picker; the only one onActivityResult handles.
	 */
	private static final int INTENT_GALLERY = 5;
	private EditText edtNickname = null, edtEmail = null;
	private ImageView userPicture = null;
	private ProgressDialog pd = null;
	/**
	 * Once true it stays true for the rest of the screen's life.
	 */
	private boolean anyChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_settings);
		App.getInstance().setAppContext(this);

		edtNickname = (EditText) findViewById(R.id.edtNickname);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		userPicture = (ImageView) findViewById(R.id.userPicture);
		// The nickname comes from the local profile; the e-mail has to wait for the server.
		edtNickname.setText(App.getInstance().getProfile().getNickname());

		// All seven views share this activity as listener, and onClick tells them apart by id.
		int[] ids = { R.id.back, R.id.txtSave, R.id.txtSetUserPic, R.id.lnrChangePassword, R.id.rl_onoff, R.id.lnrAbout, R.id.lnrContact };
		for (int id : ids)
			findViewById(id).setOnClickListener(this);

		new UserInfoTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			close();
			break;
		case R.id.txtSave:
			String name = edtNickname.getText().toString().trim();
			String email = edtEmail.getText().toString().trim();
			// Same checks and messages as the sign-up screen.
			if (name.length() == 0)
				Toast.makeText(this, getString(R.string.enternick), Toast.LENGTH_SHORT).show();
			else if (name.matches(".*([<>:\"\\\\|?*]|//).*"))
				Toast.makeText(this, getString(R.string.validnick), Toast.LENGTH_SHORT).show();
			else if (email.length() == 0)
				Toast.makeText(this, getString(R.string.enteremail), Toast.LENGTH_SHORT).show();
			else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
				Toast.makeText(this, getString(R.string.validid), Toast.LENGTH_SHORT).show();
			else
				new EditProfileTask().execute(name, email);
			break;
		case R.id.txtSetUserPic:
			Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			startActivityForResult(gallery, INTENT_GALLERY);
			break;
		case R.id.lnrChangePassword:
			startActivity(new Intent(this, NewChangePassword.class));
			break;
		case R.id.rl_onoff:
			startActivity(new Intent(this, NotificationsSetting.class));
			break;
		case R.id.lnrAbout:
			startActivity(new Intent(this, About.class));
			break;
		case R.id.lnrContact:
			startActivity(new Intent(this, ContactUs.class));
			break;
		}
	}

	/**
	 * The picked image is copied to a file, which the upload task sends.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// A timestamped name in the cache folder gives each pick its own file, and the
				// upload needs a file path rather than a content Uri.
				File file = new File(getCacheDir(), "profile_" + System.currentTimeMillis() + ".jpeg");
				InputStream is = getContentResolver().openInputStream(data.getData());
				OutputStream os = new FileOutputStream(file);
				// Copies the picked image's bytes from the content stream into the cache file.
				Utils.CopyStream(is, os);
				os.close();
				is.close();
				new UploadPictureTask().execute(file.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return false;
	}

	private void close() {
		Intent data = new Intent();
		data.putExtra("anyChange", anyChange);
		// RESULT_OK with anyChange tells the caller whether to refresh the profile it shows.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void closeActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showDialog() {
		// Not cancelable; the dialog is kept in pd so closeDialog can dismiss it.
		pd = ProgressDialog.show(this, "", "Please Wait...", true, false);
	}

	private void closeDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Fetches the user's info for the current e-mail address.
	 */
	private class UserInfoTask extends AsyncTask<Void, Void, UserInfo> {
		@Override
		protected UserInfo doInBackground(Void... params) {
			// The info is fetched by the profile's user id.
			return App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId());
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			if (result != null) {
				MyApplication.objUserInfo = result;
				// The e-mail fills the box only if it is still empty, so a slow reply does not
				// overwrite what the user typed.
				if (result.getEmailid() != null && edtEmail.getText().length() == 0)
					edtEmail.setText(result.getEmailid());
			}
		}
	}

	private class EditProfileTask extends AsyncTask<String, Void, Boolean> {
		private String name, email;

		@Override
		protected void onPreExecute() {
			showDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Kept in fields so onPostExecute can copy the saved values into the profile.
			name = params[0];
			email = params[1];
			try {
				return App.getInstance().editProfile(name, email);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			closeDialog();
			if (result) {
				anyChange = true;
				// The stored profile takes the new nickname so the other screens show it.
				Profile profile = App.getInstance().getProfile();
				profile.setNickname(name);
				profile.setUserName(name);
				// A profile flagged isAuto is changed in memory only; any other is saved with
				// saveProfile.
				if (!profile.isAuto())
					App.getInstance().saveProfile(profile);
				// The cached user info is updated in place, if loaded, so it matches the server
				// without a new fetch.
				if (MyApplication.objUserInfo != null) {
					MyApplication.objUserInfo.setNickName(name);
					MyApplication.objUserInfo.setEmailid(email);
				}
				Toast.makeText(NewSettings.this, "Profile updated successfully.", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(NewSettings.this, getString(R.string.profilenotedit), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the picture file, then makes its media key the user's profile picture.
	 */
	private class UploadPictureTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			showDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				int userId = App.getInstance().getProfile().getUserId();
				String key = App.getInstance().UploadMedia(params[0], null, "" + userId, true);
				// An empty key counts as a failed upload, just like a null one.
				if (key != null && key.length() > 0 && App.getInstance().updateUserMedia(userId, key, "profile"))
					return params[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String path) {
			closeDialog();
			if (path != null) {
				anyChange = true;
				// The preview is decoded from the cache copy that was uploaded.
				userPicture.setImageBitmap(BitmapFactory.decodeFile(path));
				Toast.makeText(NewSettings.this, "Profile picture updated.", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(NewSettings.this, "Error, please try again later", Toast.LENGTH_SHORT).show();
		}
	}
}
