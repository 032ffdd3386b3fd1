/*
 * Holds a message in an edit box with a counter of characters left, and on Done hides the keyboard
 * and dispatches on `operation`. Mode 0 runs `SendMessageTask` against `App`'s shared
 * `sendMessage`. Mode 1 posts through `AsyncFacebookRunner`, authorizing first via
 * `FbLoginListener` when no token is stored. Mode 2 checks the stored Twitter token on a thread
 * and signals `handler`, which either authorizes or starts `TwitMessage`. All paths share one
 * progress dialog, `pd`, opened by `showDialog` and cleared by `closeDialog`. The caller receives
 * RESULT_OK after the success alert, RESULT_FIRST_USER on Back and RESULT_CANCELED from
 * `closeActivity`.
 */
package com.bravemex.flywheel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.base.BaseActivity;
import com.bravemex.flywheel.facebook.AsyncFacebookRunner;
import com.bravemex.flywheel.facebook.BaseRequestListener;
import com.bravemex.flywheel.facebook.DialogError;
import com.bravemex.flywheel.facebook.Facebook;
import com.bravemex.flywheel.facebook.FacebookError;
import com.bravemex.flywheel.twitter.TwitterApp;
import com.bravemex.flywheel.twitter.TwitterSession;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Composes a message and sends it one of three ways, picked by the "operation" extra: 0 sends
 * through App, 1 posts to the Facebook feed, 2 posts a tweet. With no extras, or with a "vreq"
 * extra, operation stays 0 and the text starts from App's pending sendMessage.
 */
public class PrivateMessage extends BaseActivity {

    /**
     * Created fresh on each Done press in mode 2; `handler` and the login listener both use it.
     */
    private TwitterApp mTwitter;

    /**
     * Rebuilt with its runner on each Done press in mode 1, since `FbLoginListener` reads both
     * fields after authorization.
     */
    private Facebook mFacebook = null;
    private AsyncFacebookRunner mAsyncFacebookRunner = null;
    /**
     * Holds the dialog from the latest `showDialog` call; `closeDialog` dismisses it and sets it
     * back to null.
     */
    private ProgressDialog pd = null;
    EditText edit = null;
    private String message = "";
    private int operation = 0;
    private TextView txtCount = null;
    private AppPrefrences objAppPrefrences = null;
    /**
     * Only chooses which success text `SendMessageTask` shows: venue owner when true, channel
     * owner otherwise.
     */
    boolean vreq = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().setAppContext(PrivateMessage.this);
        setContentView(R.layout.privatemessage);
        edit = (EditText) findViewById(R.id.edit);

        txtCount = (TextView) findViewById(R.id.textcount);
        TextView done = (TextView) findViewById(R.id.done);
        ImageView logo = (ImageView) findViewById(R.id.logo_top);
        TextView title = (TextView) findViewById(R.id.messageTitle);

        // Share mode needs extras that lack the "vreq" key. No extras, or any "vreq" key even if
        // false, selects the `App` message mode.
        if (getIntent().getExtras() != null
                && !getIntent().getExtras().containsKey("vreq")) {
            // A missing "message" extra leaves the box empty via null. A missing "operation" reads
            // as 0.
            message = getIntent().getExtras().getString("message");
            operation = getIntent().getExtras().getInt("operation");
            done.setText(R.string.post);
            edit.setText(message);
            title.setText("Fly-Wheel");
        } else {
            if (getIntent().getExtras() != null)
                vreq = getIntent().getExtras().getBoolean("vreq");
            logo.setVisibility(View.INVISIBLE);
            // Sets the id on `App`'s shared `sendMessage` object, whose description seeds the box.
            // `SendMessageTask` later sends that same object.
            App.getInstance().sendMessage.setMessageId(5838);
            edit.setText(App.getInstance().sendMessage.getDescription());

        }
        // Characters left equals 500 minus the current length. For example, 120 characters shows
        // "380", and past 500 characters the number goes below zero.
        final int value = 500 - edit.length();
        txtCount.setText(value + "");
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed from the whole text on every change, so a paste or a deletion of many
                // characters updates the counter at once.
                final int value = 500 - s.length();
                txtCount.setText(value + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closeKeyboard();

                if (operation == 0) {
                    if (edit.getText().toString().length() > 0) {
                        // Copied into `sendMessage` first, because the task sends that object
                        // rather than reading the edit box.
                        App.getInstance().sendMessage.setDescription(edit.getText().toString());
                        new SendMessageTask().execute();
                    } else
                        showMessage("Please enter message.");

                } else if (operation == 1) {
                    mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
                    mAsyncFacebookRunner = new AsyncFacebookRunner(mFacebook);

                    // Applies the stored expiry and token only when present, using 0 and null as
                    // "absent".
                    if (objAppPrefrences.getLong("access_expires", 0) != 0)
                        mFacebook.setAccessExpires(objAppPrefrences.getLong(
                                "access_expires", 0));
                    if (objAppPrefrences.getString("access_token", null) != null)
                        mFacebook.setAccessToken(objAppPrefrences.getString(
                                "access_token", null));

                    // With no token, `authorize` runs and the post happens in
                    // `FbLoginListener.onComplete`. With a token, the feed post is sent straight
                    // away.
                    if (mFacebook.getAccessToken() == null) {
                        mFacebook.authorize(PrivateMessage.this,
                                MyApplication.PERMISSIONS, -1,
                                new FbLoginListener());
                    } else {
                        Bundle parameters = new Bundle();
                        parameters.putString("message", edit.getText().toString());
                        // The click already runs on the UI thread, so this opens the dialog
                        // immediately, before the request is queued.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showDialog();

                            }
                        });
                        // The reply goes to `WallPostRequestListener`, which closes the dialog and
                        // finishes the screen once the response parses as JSON.
                        mAsyncFacebookRunner.request("me/feed", parameters, "POST",
                                new WallPostRequestListener());
                    }
                } else if (operation == 2) {
                    mTwitter = new TwitterApp(PrivateMessage.this, "YOUR_TWITTER_CONSUMER_KEY",
                            "YOUR_TWITTER_CONSUMER_SECRET");
                    mTwitter.setListener(mTwLoginDialogListener);
                    onTwitterClick();

                }

            }
        });

        // Created at the end of `onCreate`. The click handler reads it only when Done is pressed,
        // by which time it is set.
        objAppPrefrences = new AppPrefrences(this);

    }

    /**
     * Opens the dialog, then reads the token state off the UI thread. `handler` was created with
     * the activity and delivers the result code on the main thread: 101 means post, 102 means
     * authorize.
     */
    private void onTwitterClick() {
        showDialog();
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!mTwitter.hasAccessToken()) {
                    handler.sendEmptyMessage(102);

                } else {
                    handler.sendEmptyMessage(101);
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isClose = false;

        // Only Back is consumed: it reports RESULT_FIRST_USER to the caller and closes. Every
        // other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            setResult(RESULT_FIRST_USER);
            finish();
            isClose = true;
        }

        return isClose;
    }

    private void showMessage(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage(message).setTitle("Bravemex").setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

    }

    // 101: already authorized, post the tweet; 102: start Twitter authorization
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101) {
                TwitMessage twitMessage = new TwitMessage();
                twitMessage.execute();
            }
            if (msg.what == 102)
                mTwitter.authorize();
        }
    };

    /**
     * After a successful authorization the tweet is posted. On error the dialog is closed and a
     * toast is shown on the UI thread.
     */
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
        @Override
        public void onComplete(String value) {
            TwitMessage twitMessage = new TwitMessage();
            twitMessage.execute();

        }

        @Override
        public void onError(String value) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    closeDialog();
                    Toast.makeText(PrivateMessage.this, "Error...", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Builds a new non-cancelable dialog on every call and stores it in `pd`.
     */
    private void showDialog() {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Consume the first press of the [Search] key, pass everything else through.
                return (keyCode == KeyEvent.KEYCODE_SEARCH)
                        && (event.getRepeatCount() == 0);

            }
        });
        pd.show();
    }

    /**
     * Only a successful login acts. Cancel and both error callbacks are empty, so the user stays
     * on this screen.
     */
    private final class FbLoginListener implements Facebook.DialogListener {

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Bundle values) {
            // The token and expiry are saved and committed, so the next Done press picks them up
            // through the checks in the click handler and skips authorization.
            objAppPrefrences.putLong("access_expires",
                    mFacebook.getAccessExpires());
            objAppPrefrences.putString("access_token",
                    mFacebook.getAccessToken());
            objAppPrefrences.commit();
            Bundle parameters = new Bundle();
            parameters.putString("message", edit.getText().toString());
            try {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showDialog();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            mAsyncFacebookRunner.request("me/feed", parameters, "POST",
                    new WallPostRequestListener());

        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onFacebookError(FacebookError e) {

        }

    }

    private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * `onPostExecute` reads this field rather than its `result` parameter; both carry the
         * value returned below.
         */
        boolean status = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // A channel access request first asks `App` for channel access using the saved
                // channel, and sends the message only if that returns true.
                if (App.getInstance().sendMessage.getType() != null && App.getInstance().sendMessage.getType().equals("myinbox_ch_req")) {
                    status = App.getInstance().requestChannelAccess(App.getInstance().getProfile().getUserId(), App.getInstance().savedChanel.getChannelId());

                    if (status)
                        status = App.getInstance().sendMessage(App.getInstance().sendMessage);

                } else {
                    status = App.getInstance().sendMessage(App.getInstance().sendMessage);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            closeDialog();
            // On success, the alert's Ok button sets RESULT_OK and finishes. On failure, a toast
            // appears and the text stays for another try.
            if (status) {
                if (vreq)
                    showAlert("Your request for access has been sent to the Venue Owner.");
                else
                    showAlert("Your request for access has been sent to the Channel Owner.");
            } else
                Toast.makeText(PrivateMessage.this, "Error, please try again", Toast.LENGTH_SHORT).show();
        }

    }

    private class WallPostRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {

                        closeDialog();
                        // The reply counts as a failure when its JSON has an "error" key. A reply
                        // that is not JSON throws before `finish`, so the screen stays open.
                        JSONObject json = new JSONObject(response);
                        if (!json.has("error")) {
                            Toast.makeText(PrivateMessage.this, "Post Successfull", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PrivateMessage.this, "Post Unsuccessfull", Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    } catch (final Exception e) {
                        e.printStackTrace();

                    }

                    try {

                        closeDialog();
                        JSONObject json = new JSONObject(response);
                        if (!json.has("error")) {
                            Toast.makeText(PrivateMessage.this, "Post Successfull", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PrivateMessage.this, "Post Unsuccessfull", Toast.LENGTH_SHORT).show();
                        }
                        finish();

                    } catch (final Exception e) {
                        e.printStackTrace();

                    }

                }
            });

        }

        /**
         * Each error callback only shows a toast with the callback's name, posted to the UI
         * thread.
         */
        @Override
        public void onIOException(IOException e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(PrivateMessage.this, "onIOException", Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(PrivateMessage.this, "onFileNotFoundException", Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(PrivateMessage.this, "onMalformedURLException", Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }

        @Override
        public void onFacebookError(FacebookError e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(PrivateMessage.this, "onFacebookError", Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }

    }

    /**
     * A second call finds `pd` null and does nothing, so every completion path can call it.
     */
    private void closeDialog() {

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Returns 1 when the status update completes and 0 when any exception is thrown.
     */
    private class TwitMessage extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // A dialog opens here only when `pd` exists and is hidden; with `pd` null nothing is
            // shown.
            if (pd != null && !pd.isShowing()) {
                showDialog();
            }
        }

        @Override
        protected Long doInBackground(String... params) {
            long result = 0;
            try {
                // Reads the access token saved by `TwitterSession`. The consumer pair is set
                // before the token on a new client.
                TwitterSession twitterSession = new TwitterSession(PrivateMessage.this);
                AccessToken access_token = twitterSession.getAccessToken();

                Twitter twitter = new TwitterFactory().getInstance();
                twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
                twitter.setOAuthAccessToken(access_token);

                twitter.updateStatus(edit.getText().toString());
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Long result) {
            closeDialog();
            // Only a result of 1 closes the screen. Otherwise a toast appears and the text stays
            // for another try.
            if (result == 1) {

                Toast.makeText(PrivateMessage.this, "Message Twit", Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                Toast.makeText(PrivateMessage.this, "Message unable Twit", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAlert(String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Ok dismisses the alert, sets RESULT_OK and finishes.
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            setResult(RESULT_OK);
                            finish();

                        }
                    });
            AlertDialog alert = builder.create();
            // Overrides the builder's non-cancelable setting, so Back closes the alert without
            // running Ok and the activity stays open.
            alert.setCancelable(true);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeActivity() {
        // Reports RESULT_CANCELED, unlike Back, which reports RESULT_FIRST_USER.
        setResult(RESULT_CANCELED);
        finish();

    }

}
