/*
 * Reads the channel, picture and clip extras, shows their previews, and on Send runs PostTask.
 * PostTask creates the conversation with the text, then uploads each media file and attaches its
 * key to the returned messageId. The clip is used only in talking mode with a non-empty path,
 * matching CameraActivity's empty-string convention. Any failed step stops the task and leaves the
 * screen open with an error toast. authToken is static, so code in the same package can use it
 * with any channel.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.util.App;

import org.json.JSONObject;

/**
 * Starts a conversation in channel "id": the text, and optionally the picture at "imagePath" and
 * the voice clip at "audioname" ("length" seconds long) of a talking photo. Returns RESULT_OK
 * once it is posted.
 */
public class NewConversation extends Activity implements View.OnClickListener {

	private int channelId;
	/**
	 * imagePath and audioPath stay null when there is no picture or clip, and PostTask skips the
	 * matching upload.
	 */
	private String imagePath = null, currentFileName = null, audioPath = null;
	private int audioLength;
	private EditText text = null;
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newconversation_2);

		channelId = getIntent().getIntExtra("id", 0);
		imagePath = getIntent().getStringExtra("imagePath");
		currentFileName = getIntent().getStringExtra("currentFileName");
		String audio = getIntent().getStringExtra("audioname");
		// An empty "audioname", as sent when no clip was recorded, is treated as no clip.
		if (getIntent().getBooleanExtra("talking", false) && audio != null && audio.length() > 0)
			audioPath = audio;
		// Whole seconds, as computed by CameraActivity; passed on when the clip is attached.
		audioLength = getIntent().getIntExtra("length", 0);

		text = (EditText) findViewById(R.id.newconversation);
		Channel channel = App.getInstance().savedChanel;
		// The channel's name goes into the title only if App's saved channel is the one being
		// posted to.
		if (channel != null && channel.getChannelId() == channelId)
			((TextView) findViewById(R.id.title)).setText(getString(R.string.newpostin) + " " + channel.getName());
		ImageView preview = (ImageView) findViewById(R.id.preview);
		if (imagePath != null) {
			preview.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			preview.setVisibility(View.VISIBLE);
		}
		if (audioPath != null)
			findViewById(R.id.previewtext).setVisibility(View.VISIBLE);
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (text.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.entermsg, Toast.LENGTH_LONG).show();
		} else {
			new PostTask().execute(text.getText().toString().trim());
		}
	}

	/**
	 * The token that opens the channel: its password, its venue's password, or the private
	 * channel's token; the profile's own token where a protected channel has none stored.
	 */
	static String authToken(Channel c, int channelId) {
		App app = App.getInstance();
		String token = null;
		// A missing saved channel, or one for another channel id, gives no token at all.
		if (c == null || c.getChannelId() != channelId)
			return null;
		// A private channel is checked first, then the channel password, then the venue password.
		if (c.isPrivateChannel())
			token = app.getPrivateChannelAuth(app.getProfile().getUserId(), channelId);
		else if (c.isPasswordProtected())
			token = app.getChannelPassword("" + channelId);
		else if (c.isChannelVenuePasswordProtected())
			token = app.getVenuePassword("" + c.getChannelVenueId());
		// The fallback covers only password-protected channels or venues; a private channel
		// without a token stays null.
		if (token == null && (c.isPasswordProtected() || c.isChannelVenuePasswordProtected()))
			token = app.getProfile().getAuthenToken();
		return token;
	}

	/**
	 * Posts the text, then uploads the picture and the voice clip and attaches them to the
	 * conversation's first message.
	 */
	private class PostTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(NewConversation.this, null, "Please wait...", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				App app = App.getInstance();
				// The user id is the prefix passed to both uploads.
				String prefix = "" + app.getProfile().getUserId();
				AddConversation req = new AddConversation();
				req.setChannelId(channelId);
				req.setDescription(params[0]);
				JSONObject reply = app.newConversation(req, authToken(app.savedChanel, channelId), currentFileName);
				if (reply == null)
					return false;
				// getInt throws if the reply lacks messageId; the catch below turns that into a
				// failure.
				int messageId = reply.getInt("messageId");
				if (imagePath != null) {
					String key = app.UploadMedia(imagePath, null, prefix, true);
					// An upload without a key, or a rejected attach, ends the task with the
					// conversation already created.
					if (key == null || !app.updateMessageMedia(messageId, key))
						return false;
				}
				if (audioPath != null) {
					String key = app.UploadMediaAudio(audioPath, null, prefix, false);
					if (key == null || !app.updateMessageMediaAudio(messageId, key, audioLength))
						return false;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// The dialog is dismissed on success and on failure before the toast.
			pd.dismiss();
			if (ok) {
				Toast.makeText(NewConversation.this, "Your conversation is posted", Toast.LENGTH_SHORT).show();
				// When opened from CameraActivity, this result is forwarded to that screen's
				// caller.
				setResult(RESULT_OK);
				finish();
			} else
				Toast.makeText(NewConversation.this, "Error, please try again", Toast.LENGTH_LONG).show();
		}
	}
}
