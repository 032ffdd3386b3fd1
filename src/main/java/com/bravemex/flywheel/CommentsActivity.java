/*
 * Shows a conversation's messages in a ListView, with the conversation's venue, channel and
 * picture in a header and a "load more" footer. Pages of messages arrive through App.getMessages
 * on a background MessageTask, and follow-ups are posted through App.addToConversation. It
 * registers itself as App's UpdateMessage listener; the message thread calls update, which reloads
 * on the UI thread. messages is handed to CommentsMessagesAdapter: newer results go in at the
 * front and older pages at the end, and the first and last elements give the timestamps for the
 * next request. isLoading keeps a second MessageTask from starting while one runs, and finish
 * reports back only after a load has succeeded.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.adapter.CommentsMessagesAdapter;
import com.bravemex.flywheel.object.AddConversation;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.UpdateMessage;

import org.json.JSONObject;

import java.util.Vector;

/**
 * The thread of one conversation, newest message first, with a box to add a follow-up. While in
 * front it fetches newer messages through App's message thread.
 */
public class CommentsActivity extends Activity implements UpdateMessage {

	/** The conversation's start message; CommentsMessagesAdapter decides on deleting from it. */
	public static Message topMessage = new Message();

	/**
	 * Page size: a first or "old" load returning at least 20 messages shows the load-more footer;
	 * fewer means the oldest message has been reached.
	 */
	private static final int PAGE = 20;

	private Conversation conversation;
	private int conversationId;
	/**
	 * Newest first: index 0 is the newest loaded message and the last element the oldest.
	 */
	private Vector<Message> messages = new Vector<Message>();
	private CommentsMessagesAdapter adapter = null;
	private ListView list = null;
	private EditText comment = null;
	private View loadMore = null;
	private TextView countText = null;
	/**
	 * loaded turns true after the first successful MessageTask and gates the result set in finish.
	 */
	private boolean isInFront = false, isLoading = false, loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		Bundle extras = getIntent().getExtras();
		conversation = (Conversation) extras.getSerializable("conversation");
		conversationId = extras.getInt("conversationId");
		App.getInstance().savedConversation = conversation;
		// Reset so the previous conversation's start message is not used before this one loads.
		topMessage = new Message();

		// Names in the extras win over those stored in the conversation.
		String channel = extras.getString("channel", conversation.getChannelName());
		String venue = extras.getString("venue", conversation.getVenueName());
		list = (ListView) findViewById(R.id.list);
		View header = LayoutInflater.from(this).inflate(R.layout.comment_new_with_header, list, false);
		((TextView) header.findViewById(R.id.header)).setText(venue + " : " + channel);
		countText = (TextView) header.findViewById(R.id.fd_comments_value);
		// "NA" (also the default) means no picture, and the header image stays hidden.
		final String mediaKey = extras.getString("mediakey", "NA");
		if (!mediaKey.equals("NA")) {
			ImageView picture = (ImageView) header.findViewById(R.id.topmsgImageBmp);
			picture.setVisibility(View.VISIBLE);
			new FullImageLoader(getApplicationContext(), true, 2).DisplayImage(mediaKey, picture, "Full");
			picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CommentsActivity.this, ShowImage.class);
					intent.putExtra("keyname", mediaKey);
					intent.putExtra("full", getIntent().getStringExtra("full"));
					if (getIntent().getStringExtra("audiokey") != null) {
						intent.putExtra("audiokey", getIntent().getStringExtra("audiokey"));
						intent.putExtra("length", getIntent().getStringExtra("length"));
					}
					intent.putExtra("conversation", conversation);
					startActivity(intent);
				}
			});
		}
		// isSelectable false, so taps on the header reach only its own views, such as the picture.
		list.addHeaderView(header, null, false);
		// The footer starts hidden and is shown only once a full page has arrived.
		loadMore = LayoutInflater.from(this).inflate(R.layout.comments_row, list, false);
		loadMore.setVisibility(View.GONE);
		loadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getList("old");
			}
		});
		list.addFooterView(loadMore);
		adapter = new CommentsMessagesAdapter(this, messages);
		list.setAdapter(adapter);

		comment = (EditText) findViewById(R.id.comment);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = comment.getText().toString().trim();
				if (text.length() == 0)
					Toast.makeText(CommentsActivity.this, R.string.entermsg, Toast.LENGTH_LONG).show();
				else
					new FollowUpTask().execute(text);
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Registering before the thread starts lets the first update reach this screen;
		// getList("") then loads the first page.
		App.getInstance().setUpdateMessage(this);
		App.getInstance().startMessageThread();
		getList("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInFront = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if no later screen has already put itself in place as the listener.
		if (App.getInstance().objUpdateMessage == this)
			App.getInstance().setUpdateMessage(null);
	}

	/** The caller gets the new comment count, the row position it gave and the like state. */
	@Override
	public void finish() {
		// Before any load no result is set, so the caller gets the Activity default,
		// RESULT_CANCELED.
		if (loaded) {
			boolean like = conversation.isLike();
			// The like state comes from the loaded start message if there is one, otherwise from
			// the conversation.
			for (Message m : messages)
				if (m.isStartMessage())
					like = m.isLike();
			Intent data = new Intent();
			data.putExtra("size", commentCount());
			// Echoes the caller's row position back, or -1 if none was given.
			data.putExtra("position", getIntent().getIntExtra("position", -1));
			data.putExtra("selectedConversation", like);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	/**
	 * Every message but the start message counts: 21 loaded messages that include the start
	 * message give 20.
	 */
	private int commentCount() {
		int count = 0;
		for (Message m : messages)
			if (!m.isStartMessage())
				count++;
		return count;
	}

	/** Called by the adapter with the list size after a message was deleted. */
	public void Updates(int size) {
		// The count is recomputed from messages, so the size argument does not affect the text.
		countText.setText(commentCount() + " " + getString(R.string.comments));
	}

	/** "" loads the first page, "new" newer messages, "old" the page before the last one. */
	@Override
	public void getList(String olderOrNewer) {
		// Skips while a load runs; "new" and "old" read a timestamp from an element, so they wait
		// until the list holds one.
		if (isLoading || (!olderOrNewer.equals("") && messages.size() == 0))
			return;
		new MessageTask(olderOrNewer).execute();
	}

	@Override
	public boolean isInFront() {
		return isInFront;
	}

	/** Runs on App's message thread. */
	@Override
	public void update() {
		// getList starts an AsyncTask and touches isLoading, so it has to run on the UI thread,
		// not on the message thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty list gets the first page; otherwise only newer messages are fetched.
				getList(messages.size() == 0 ? "" : "new");
			}
		});
	}

	private String authToken() {
		App app = App.getInstance();
		String token = null;
		// The channel password is tried before the venue password; an unprotected conversation
		// gets null.
		if (conversation.isPasswordProtectedChannel())
			token = app.getChannelPassword("" + conversation.getChannelId());
		else if (conversation.isPasswordProtectedVenue())
			token = app.getVenuePassword("" + conversation.getVenueId());
		// A protected conversation with no stored password falls back to the profile token, e.g. a
		// venue-protected one with no saved venue password.
		if (token == null && (conversation.isPasswordProtectedChannel() || conversation.isPasswordProtectedVenue()))
			token = app.getProfile().getAuthenToken();
		return token;
	}

	private class MessageTask extends AsyncTask<Void, Void, Vector<Message>> {
		private final String olderOrNewer;

		MessageTask(String olderOrNewer) {
			this.olderOrNewer = olderOrNewer;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work, so a getList call in the meantime
			// returns at once.
			isLoading = true;
		}

		@Override
		protected Vector<Message> doInBackground(Void... params) {
			// The adapter's row menu reads whether the viewer is a super user.
			if (MyApplication.objUserInfo == null)
				MyApplication.objUserInfo = App.getInstance().getUserInfo(App.getInstance().getProfile().getUserId());
			// 0 for the first page; "new" asks from the newest loaded timestamp, "old" from the
			// oldest.
			long ts = 0;
			if (olderOrNewer.equals("new"))
				ts = messages.firstElement().getTimestamp();
			else if (olderOrNewer.equals("old"))
				ts = messages.lastElement().getTimestamp();
			return App.getInstance().getMessages(conversationId, ts, olderOrNewer, authToken(),
					App.getInstance().getProfile().getUserId());
		}

		@Override
		protected void onPostExecute(Vector<Message> result) {
			isLoading = false;
			// A failed fetch changes nothing but clears isLoading, so a later tap or update
			// retries.
			if (result == null)
				return;
			if (olderOrNewer.equals("new")) {
				// Inserting at 0, 1, 2 keeps the result's own order ahead of the old items: result
				// [c, b] before existing [a] gives [c, b, a].
				for (int i = 0; i < result.size(); i++)
					messages.add(i, result.get(i));
			} else {
				for (Message m : result)
					adapter.add(m);
				// Only first and "old" loads change the footer; "new" results leave it as it is.
				loadMore.setVisibility(result.size() >= PAGE ? View.VISIBLE : View.GONE);
			}
			// Until the start message itself is loaded, the conversation stands in for it.
			topMessage = new Message();
			topMessage.setStartMessage(true);
			topMessage.setFollee(conversation.isIsfollowee());
			for (Message m : messages)
				if (m.isStartMessage())
					topMessage = m;
			// From here on finish reports the count and like state back.
			loaded = true;
			Updates(messages.size());
			adapter.notifyDataSetChanged();
		}
	}

	private class FollowUpTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			AddConversation req = new AddConversation();
			req.setConversationId(conversationId);
			req.setChannelId(conversation.getChannelId());
			req.setDescription(params[0]);
			JSONObject reply = App.getInstance().addToConversation(req, authToken(), null);
			// Success means the server's reply carries a messageId.
			return reply != null && reply.has("messageId");
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (!ok) {
				Toast.makeText(CommentsActivity.this, "Error, please try again", Toast.LENGTH_LONG).show();
				return;
			}
			comment.setText("");
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(comment.getWindowToken(), 0);
			// Announces the follow-up with ReadConversationsActivity's action so receivers of that
			// action hear of it.
			sendBroadcast(new Intent(ReadConversationsActivity.FOLLOW_UP_ACTION));
			// Fetches the new follow-up, or the first page if nothing has loaded yet.
			getList(messages.size() == 0 ? "" : "new");
		}
	}
}
