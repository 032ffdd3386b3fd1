/*
 * Shows the signed-in user's private conversations as an expandable list, where each group is a
 * conversation and its children are that conversation's messages. GetTask loads the first page.
 * RefereshTask then either merges newer conversations in at the top (pull-to-refresh, resume or an
 * external update) or appends older ones when the user scrolls near the end. Group rows record
 * which unread message ids a collapsed conversation holds, and expanding it hands those ids to
 * UnReadTask, which marks them read on the server and in memory and then redraws. The isGetTask
 * and isRefreshing flags keep the loading tasks from overlapping.
 */
package com.bravemex.flywheel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bravemex.flywheel.adapter.PrivateMessageAdapter;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.custom.views.PullToRefreshExpandableListView;
import com.bravemex.flywheel.network.ConnectionCheck;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.PrivateConversation;
import com.bravemex.flywheel.object.PrivateMessage;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.TextLinkClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Registers itself with App as the update target, so outside code can trigger a refresh through
 * update() and can read isInFront().
 */
public class PrivateConversationActivity extends DrawerBaseActivity implements
		com.bravemex.flywheel.util.Update {
	/**
	 * Saved list scroll state from onPause. It is static, so it outlives this instance and is
	 * restored after each full load or refresh of newer conversations.
	 */
	public static  Parcelable state = null;
	/**
	 * Static handle to the unread-count badge view, reassigned on every onCreate.
	 */
	public static TextView bages = null;
	boolean isInFront;
	private PullToRefreshExpandableListView msgListView = null;
	LayoutInflater inflater = null;
	/**
	 * Working list that all tasks read and modify; the adapter is always given a copy of this
	 * Vector, which still shares the same conversation objects.
	 */
	Vector<PrivateConversation> conversations = null;
	PrivateMessageAdapter adapter = null;
	/**
	 * Maps a conversationId to the unread message ids found while that group was drawn collapsed;
	 * entries are removed when the group is drawn expanded.
	 */
	private HashMap<Integer, Integer[]> unreadMsgIds = null;
	private MessageAdapter msgAdapter = null;
	/**
	 * True from a RefereshTask's onPreExecute until its onPostExecute, so that scroll, pull and
	 * resume don't start a second refresh.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set when a reply screen is opened, so that the next onResume skips the refresh of newer
	 * conversations.
	 */
	private boolean isFromPost = false;
	/**
	 * True only until the first onResume, so that the resume that follows onCreate does not start
	 * a second load alongside GetTask.
	 */
	private boolean isFirstTime = false;
	/**
	 * True while GetTask runs.
	 */
	private boolean isGetTask = false;
	private View footerView = null;
	private ProgressBar olderProgress = null;
	private TextView loadText = null;
	/**
	 * Inbox total last seen by onResume; a larger global total triggers a full reload.
	 */
	private int inboxCount = 0;
	/**
	 * Index of the expanded group, or -1 when none has been expanded.
	 */
	private int slectedGroupIndex = -1;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app context and the layout are set before any findViewById call, because the views
		// come from that layout.
		App.getInstance().setAppContext(this);
		super.setLayout(R.layout.privateconversation);
		
		bages =  (TextView)findViewById(R.id.bages);
		bages.setVisibility(View.GONE);
		// The badge is shown only for a non-null count that does not start with "0", so "0" stays
		// hidden and "12" is shown.
		if(COUNT_BAGES != null && !COUNT_BAGES.startsWith("0"))
		{
            bages.setVisibility(View.VISIBLE);
            bages.setText(COUNT_BAGES);  
    		
		}
		else
		{
			bages.setVisibility(View.GONE);
		}
		
		msgListView = (PullToRefreshExpandableListView) findViewById(R.id.msglist);
		msgListView
				.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The list must already hold at least one conversation, because
						// RefereshTask reads a timestamp from it.
						if (!isGetTask
								&& !isRefreshing
								&& conversations != null
								&& conversations.size() > 0) {
							new RefereshTask().execute("new");
						}
					}
				});
		msgListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {
						// only one conversation is kept expanded at a time
						if (slectedGroupIndex != -1 && slectedGroupIndex != groupPosition) {
							msgListView.collapseGroup(slectedGroupIndex);
						}
						slectedGroupIndex = groupPosition;
					}
				});

		msgListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Paging state: loading stays true until the item count grows past previousTotal, so a
			// single page request is made for each growth of the list.
			private int visibleThreshold = 1;
			private boolean loading = true;
			private int previousTotal = 0;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					// A larger item count means the last page arrived, which reopens paging.
					if (loading) {
						if (totalItemCount > previousTotal) {
							loading = false;
							previousTotal = totalItemCount;
						}
					}
					// Fires when the last visible item is within visibleThreshold of the end; for
					// example, with 21 total, 8 visible and first 12, the check is 13 <= 13 and an
					// older page is requested.
					if (!loading
							&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
						// I load the next page of groups
						// over here
						if (!isGetTask
								&& !isRefreshing
								&& conversations != null
								&& conversations.size() > 0) {
							if (loadText != null) {
								loadText.setVisibility(View.VISIBLE);
							}
							if (olderProgress != null) {
								olderProgress.setVisibility(View.VISIBLE);
							}
							new RefereshTask().execute("old");
						}
						// Paging stays closed even when no task was started, and reopens only
						// after the item count grows.
						loading = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ImageView dbutton = (ImageView) findViewById(R.id.lt_button);
		dbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showMenu(v, "inbox");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		App.getInstance().setUpdate(PrivateConversationActivity.this);
		// Created before GetTask starts, because its onPostExecute clears this map.
		unreadMsgIds = new HashMap<Integer, Integer[]>();
		isFirstTime = true;

		createSlideMenue();
		// Initial load; its progress dialog blocks input until the result arrives.
		new GetTask().execute();
	}

	protected void onStart() {
		super.onStart();
		// Starts a Flurry analytics session that lasts until onStop and logs a visit to the inbox.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("My Inbox");
	}

	
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
	/**
	 * Handles password prompts launched from the drawer menu: a channel password opens that
	 * channel's conversations, and a venue password goes to the venue home.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CHANNEL_PASSWORD_REQUEST_CODE: {
			if (resultCode == Activity.RESULT_OK) {
				App.getInstance().savedChanel = super.selectedChannel;
				ArrayList<Channel> objArrayList = null;
				// The channel list that is passed on is a copy of the owned or subscribed set that
				// matches the channel type; any other type passes null.
				if (App.getInstance().savedChanel.getChannelType()
						.equals("myown")) {
					objArrayList = new ArrayList<Channel>(
							MyApplication.myOwnChannels);
				} else if (App.getInstance().savedChanel.getChannelType()
						.equals("subscribed")) {
					objArrayList = new ArrayList<Channel>(
							MyApplication.subscribedChannels);
				}
				Intent newIntent = new Intent(PrivateConversationActivity.this,
						ReadConversationsActivity.class);
				newIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newIntent.putExtra("channelId", App.getInstance().savedChanel
						.getChannelId());
				newIntent.putExtra("Channels", objArrayList);
				startActivity(newIntent);
			}
		}
			break;
		// The PASSWORD_REQUEST_CODE case reaches default and breaks without checking resultCode.
		case PASSWORD_REQUEST_CODE: {
			goToHome();
		}
		default:
			break;
		}
	}
	/**
	 * Opens the venue's home, preferring the venue chosen in the drawer over the one already saved
	 * in App.
	 */
	private void goToHome() {
		try {
			if (super.selectedVenue != null) {
				App.getInstance().savedVenue = super.selectedVenue;
			}
			// With no venue at all, nothing happens and the activity stays open.
			if (App.getInstance().savedVenue != null) {
				App.getInstance().getProfile()
						.setVenue(App.getInstance().savedVenue);
				// A venue without splash media restarts the app directly; otherwise SplashScreen
				// is opened with the media's keyname.
				if (App.getInstance().savedVenue.getSplashMedia() == null) {
					App.getInstance().restart(this);
				} else {
					Intent newIn = new Intent(PrivateConversationActivity.this,
							SplashScreen.class);
					newIn.putExtra("calledFrom", "NearBy");
					newIn.putExtra("key", App.getInstance().savedVenue
							.getSplashMedia().getKeyname());
					startActivity(newIn);
				}
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back closes an open drawer first and finishes only when the
		// drawer is hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isDrawerVisible()) {
				super.closeMenu();
			} else {
				finish();
			}
		} else {
			// Keys other than back are reported as not handled.
			handled = false;
		}
		return handled;
	}

	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Once the screen is destroyed, a background thread marks every private message of the user as
	 * read.
	 */
	protected void onDestroy() {
		super.onDestroy();
		isFromPost = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().markAllPrivatMessagesAsRead(
						App.getInstance().getProfile().getUserId());
			}
		}).start();
	}

	/**
	 * Entry point for the update handler; like pull-to-refresh, it only fetches newer
	 * conversations and only when idle and the list is not empty.
	 */
	public void getList(String newOld) {
		if (!isGetTask && !isRefreshing && conversations != null
				&& conversations.size() > 0) {
			new RefereshTask().execute("new");
		}
	}

	/**
	 * Adds the "show more" footer whose text and spinner the older-page path shows and hides.
	 */
	private void addShowMoreOption() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.show_more, null);
		loadText = (TextView) footerView.findViewById(R.id.loadText);
		olderProgress = (ProgressBar) footerView
				.findViewById(R.id.loadProgress);
		msgListView.addFooterView(footerView);
	}

	/**
	 * Scans the list in order and returns the index of the first conversation with the same
	 * conversationId, or -1 when there is none.
	 */
	private int isAlreadyExist(PrivateConversation objPrivateConversation) {
		int indx = -1;
		int length = this.conversations.size();
		PrivateConversation conversation = null;
		for (indx = 0; indx < length; indx++) {
			conversation = this.conversations.get(indx);
			if (conversation.getConversationId() == objPrivateConversation
					.getConversationId()) {
				return indx;
			}
		}
		return -1;
	}

	/**
	 * Full load of the first page, which replaces the whole conversation list and rebuilds the
	 * adapter.
	 */
	private class GetTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				pd = new ProgressDialog(PrivateConversationActivity.this);
				pd.setCancelable(false);
				pd.setOnKeyListener(new ProgressDialog.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// swallow the search key while loading
						if ((keyCode == KeyEvent.KEYCODE_SEARCH)
								&& (event.getRepeatCount() == 0)) {
							return true;
						} else {
							return false;
						}
					}
				});
				pd.setMessage("Please wait...");
				pd.show();
				// The flag is raised only after the dialog shows; if an exception occurs earlier,
				// the flag stays false.
				isGetTask = true;
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Result codes: 1 means conversations were found, 0 means none were returned, and 2
			// means there is no network.
			Integer result = 0;
			if (ConnectionCheck
					.isNetworkAvailable(getApplicationContext())) {
				// Requests the first page with timestamp 0 and an empty direction, with
				// NewHomeActivity.MY_INBOX_COUNT as the page size.
				conversations = App
						.getInstance()
						.getPrivateConversationV2(
								App.getInstance().getProfile().getUserId(), 0,
								"", NewHomeActivity.MY_INBOX_COUNT);
				if (conversations != null && conversations.size() > 0) {
					result = 1;
				} else {
					result = 0;
				}
			} else {
				result = 2;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				if (result == 1) {
					// Pending unread ids belong to the replaced list, so they are dropped.
					unreadMsgIds.clear();
					// The "show more" footer is added only when the first load returns the full
					// MY_INBOX_COUNT conversations. With fewer there is no footer, and older pages
					// can still be requested by scrolling.
					if (footerView == null && conversations.size() == NewHomeActivity.MY_INBOX_COUNT) {
						addShowMoreOption();
					} else if (footerView != null
							&& footerView.getVisibility() == View.GONE) {
						footerView.setVisibility(View.VISIBLE);
					}
					// The adapter gets its own Vector, so appending to one list does not change
					// the other; the older-page path therefore adds each conversation to both
					// lists.
					msgAdapter = new MessageAdapter(
							new Vector<PrivateConversation>(conversations));
					msgListView.setAdapter(msgAdapter);
					if (state != null) {
						msgListView.onRestoreInstanceState(state);
					}
				} else if (result == 0) {
					Toast.makeText(getApplicationContext(),
							"You have no private messages.", Toast.LENGTH_LONG)
							.show();
				} else if (result == 2) {
					Toast.makeText(
							getApplicationContext(),
							"You have no connectivity. Please check and try again!",
							Toast.LENGTH_LONG).show();
				}
				// Cleared on every outcome so that later refreshes can run.
				isGetTask = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	

	/**
	 * Fetches conversations relative to a timestamp taken from the current list; "new" merges
	 * results at the top and "old" appends them at the end.
	 */
	private class RefereshTask extends AsyncTask<String, Void, Integer> {
		String newOld = "";
		Vector<PrivateConversation> newPvConv = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Callers check that no task is running; this flag then blocks further refreshes until
			// onPostExecute.
			isRefreshing = true;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = 0;
			this.newOld = params[0];
			if (ConnectionCheck.isNetworkAvailable(getApplicationContext())) {
				long time = 0;
				// "new" takes the timestamp of the first element and "old" that of the last; both
				// parse it as a long and need the list to be non-empty.
				if (newOld.equals("new")) {
					time = Long.parseLong(conversations.elementAt(0)
							.getTimestamp());
				} else if (newOld.equals("old")) {
					time = Long.parseLong(conversations.elementAt(
							conversations.size() - 1).getTimestamp());
				}
				this.newPvConv = App
						.getInstance()
						.getPrivateConversationV2(
								App.getInstance().getProfile().getUserId(),
								time, newOld, NewHomeActivity.MY_INBOX_COUNT);
				// A non-null empty result still counts as success and changes nothing.
				if (newPvConv != null) {
					result = 1;
				} else {
					result = 0;
				}
			} else {
				result = 2;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// The UI for the request is reset before the result is checked, so the pull spinner or
			// the footer spinner stops even on failure.
			if (newOld.equals("new")) {
				msgListView.onRefreshComplete();
			} else if (newOld.equals("old")) {
				if (loadText != null) {
					loadText.setVisibility(View.INVISIBLE);
				}
				if (olderProgress != null) {
					olderProgress.setVisibility(View.INVISIBLE);
				}
				if (footerView != null) {
					// The footer stays visible only if this older page was also a full
					// MY_INBOX_COUNT long. Otherwise it is hidden.
					if (newPvConv != null && newPvConv.size() == NewHomeActivity.MY_INBOX_COUNT) {
						footerView.setVisibility(View.VISIBLE);
					} else {
						footerView.setVisibility(View.GONE);
					}
				}
			}
			if (result == 1) {
				// The footer check above compared against the page size before this addition. For
				// example, with a page size of 20 and 20 older conversations returned, the footer
				// stays visible and the page size becomes 40.
				int length = newPvConv.size();
				if (newOld.equals("old")) {
					NewHomeActivity.MY_INBOX_COUNT += length;
				}
				PrivateConversation objPrivateConversation = null;
				for (int indx = 0; indx < length; indx++) {
					objPrivateConversation = newPvConv.elementAt(indx);
					if (newOld.equals("new")) {
						// A newer conversation that is already listed is replaced in place, so it
						// keeps its position.
						int position = isAlreadyExist(objPrivateConversation);
						if (position == -1) {
							// New conversations are inserted at their index in the result. For
							// example, for new results [A, B] where only A is new, A goes to 0,
							// and B, previously at 5, is found again at 6 and replaced.
							conversations.add(indx, objPrivateConversation);
							// the expanded group moves down with the rows inserted above it
							if (slectedGroupIndex >= indx) {
								slectedGroupIndex++;
							}
						} else {
							conversations.set(position, objPrivateConversation);
						}
					} else if (newOld.equals("old")) {
						conversations.add(objPrivateConversation);
						msgAdapter.add(objPrivateConversation);
					}
				}
				// Appended pages update the existing adapter; the "new" merge rebuilds the adapter
				// from a fresh copy instead.
				if (newOld.equals("old")) {
					msgAdapter.notifyDataSetChanged();
				} else {
					msgListView
							.setAdapter((msgAdapter = new MessageAdapter(
									new Vector<PrivateConversation>(
											conversations))));
					// A new adapter starts with every group collapsed, so the tracked group is
					// expanded again at its shifted index.
					if (slectedGroupIndex != -1) {
						msgListView.expandGroup(slectedGroupIndex);
					}
					if (state != null) {
						msgListView.onRestoreInstanceState(state);
					}

				}
			} else if (result == 0) {
				Toast.makeText(getApplicationContext(),
						"You have no private messages.", Toast.LENGTH_LONG)
						.show();
			} else if (result == 2) {
				Toast.makeText(getApplicationContext(),
						"You have no connectivity. Please check and try again!",
						Toast.LENGTH_LONG).show();
			}
			isRefreshing = false;
		}
	}
	/**
	 * Each group is a PrivateConversation and its children are that conversation's message Vector;
	 * the ids are simply the positions.
	 */
	class MessageAdapter extends BaseExpandableListAdapter implements
			TextLinkClickListener {
		private Vector<PrivateConversation> privateConversationVec = null;

		/**
		 * Keeps the given Vector without copying it; callers pass a new copy of the conversation
		 * list.
		 */
		public MessageAdapter(Vector<PrivateConversation> object) {
			this.privateConversationVec = object;
		}

		public void add(PrivateConversation object) {
			this.privateConversationVec.add(object);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return privateConversationVec.elementAt(groupPosition)
					.getMessages().elementAt(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return privateConversationVec.elementAt(groupPosition).getMessages()
					.size();
		}

		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Each call inflates a new row, and any error during filling still returns that partly
			// filled row.
			View subsRow = null;
			try {
				subsRow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.privateconversationlist, null);
				final com.bravemex.flywheel.object.PrivateMessage message = (com.bravemex.flywheel.object.PrivateMessage) getChild(
						groupPosition, childPosition);
				TextView name = (TextView) subsRow.findViewById(R.id.name);
				String from = "";
				String to = "";
				// Either participant is shown as "Me" when the nickname matches the profile
				// nickname, ignoring case.
				if (message.getFromUserNickName().equalsIgnoreCase(
						App.getInstance().getProfile().getNickname())) {
					from = "Me";
				} else {
					from = message.getFromUserNickName();
				}
				if (message.getToUserNickName().equalsIgnoreCase(
						App.getInstance().getProfile().getNickname())) {
					to = "Me";
				} else {
					to = message.getToUserNickName();
				}
				name.setText(from + " to " + to);
				TextView replyButton = (TextView) subsRow
						.findViewById(R.id.reply);
				replyButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						boolean click = true;
						TextView selection = (TextView) v;

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							com.bravemex.flywheel.object.Message mess = new com.bravemex.flywheel.object.Message();
							// If the profile is neither the sender nor the recipient, the reply
							// target stays 0.
							int userId = 0;
							// reply goes to the other participant
							if (message.getFromUserId() == App.getInstance()
									.getProfile().getUserId()) {
								userId = message.getToUserId();
							} else if (message.getToUserId() == App
									.getInstance().getProfile().getUserId()) {
								userId = message.getFromUserId();
							}

							mess.setUserId(userId);
							mess.setMessageId(message.getConversationId());
							App.getInstance().sendMessage = mess;
							// The reply draft is handed over through App.sendMessage before
							// SendMessage opens.
							startActivity(new Intent(
									PrivateConversationActivity.this,
									SendMessage.class));
							isFromPost = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							selection.setTextColor(Color.parseColor("#58678C"));
						} else {
							// Only down and up events are consumed.
							click = false;
						}

						return click;
					}
				});
				TextView msg = (TextView) subsRow.findViewById(R.id.message);
				msg.setText(message.getMessage().trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return subsRow;
		}

		public Object getGroup(int groupPosition) {
			return privateConversationVec.elementAt(groupPosition);
		}

		public int getGroupCount() {
			return privateConversationVec.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Builds the conversation header and, as a side effect of drawing, records or sends its
		 * unread message ids based on whether the group is expanded.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final PrivateConversation header = (PrivateConversation) getGroup(groupPosition);
			View subsRow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.myinbox_listitem, null);
			try {
				if (header != null) {
					// Gathers the ids of unread messages in this group, counting the first message
					// and each child message.
					List<Integer> unReadMsgList = new ArrayList<Integer>();
					TextView text = (TextView) subsRow
							.findViewById(R.id.listtitle);
					text.setText(privateConversationVec.get(groupPosition)
							.getVenueName()
							+ " : "
							+ privateConversationVec.get(groupPosition)
									.getChannelName()
							+ " : "
							+ privateConversationVec.get(groupPosition)
									.getMessage());

					ImageView updown = (ImageView) subsRow
							.findViewById(R.id.updown);
					ImageView dot = (ImageView) subsRow.findViewById(R.id.dot);
					// The dot is visible when the first message or any child message is unread.
					if (!header.getFirstMessage().isReadFlag()) {
						unReadMsgList.add(header.getFirstMessage()
								.getMessageId());
						dot.setVisibility(View.VISIBLE);
					} else {
						dot.setVisibility(View.INVISIBLE);
					}
					int length = header.getMessages().size();
					PrivateMessage msg = null;
					for (int indx = 0; indx < length; indx++) {
						msg = header.getMessages().elementAt(
								indx);
						if (!msg.isReadFlag()) {
							dot.setVisibility(View.VISIBLE);
							unReadMsgList.add(msg.getMessageId());
						}
					}
					// collapsed groups remember their unread ids; expanding marks them read
					if (isExpanded) {
						updown.setImageResource(R.drawable.arrow_dn2);
						if (unreadMsgIds.containsKey(header
								.getConversationId())) {
							if (unreadMsgIds.get(header.getConversationId()).length > 0) {
								new UnReadTask().execute(new Integer[][] { unreadMsgIds
										.remove(header.getConversationId()) });
							}
						}
					} else {
						updown.setImageResource(R.drawable.arrow_up2);
						// While a group is collapsed, its unread ids are stored under its
						// conversationId. When it is later rendered expanded, that stored array is
						// taken out and sent to UnReadTask, so redrawing it sends it no more. A
						// group never drawn collapsed has nothing stored, so expanding it sends
						// nothing.
						Integer[] arr = new Integer[unReadMsgList.size()];
						unReadMsgList.toArray(arr);
						if (arr.length > 0) {
							unreadMsgIds.put(header.getConversationId(), arr);
						}
					}
					TextView name = (TextView) subsRow.findViewById(R.id.name);
					String from = "";
					String to = "";
					if (header
							.getFirstMessage()
							.getFromUserNickName()
							.equalsIgnoreCase(
									App.getInstance().getProfile().getNickname())) {
						from = "Me";
					} else {
						from = header.getFirstMessage().getFromUserNickName();
					}
					if (header
							.getFirstMessage()
							.getToUserNickName()
							.equalsIgnoreCase(
									App.getInstance().getProfile().getNickname())) {
						to = "Me";
					} else {
						to = header.getFirstMessage().getToUserNickName();
					}
					name.setText(from + " to " + to);
					TextView replyButton = (TextView) subsRow
							.findViewById(R.id.reply);
					// Only ACTION_DOWN is consumed; it addresses the reply to the other
					// participant of the first message.
					replyButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean click = false;
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								click = true;
								com.bravemex.flywheel.object.Message mess = new com.bravemex.flywheel.object.Message();
								int userId = 0;
								if (header.getFirstMessage().getFromUserId() == App
										.getInstance().getProfile().getUserId()) {
									userId = header.getFirstMessage()
											.getToUserId();
								} else if (header.getFirstMessage()
										.getToUserId() == App.getInstance()
										.getProfile().getUserId()) {
									userId = header.getFirstMessage()
											.getFromUserId();
								}

								mess.setUserId(userId);
								mess.setMessageId(header.getFirstMessage()
										.getConversationId());
								App.getInstance().sendMessage = mess;
								startActivity(new Intent(
										PrivateConversationActivity.this,
										SendMessage.class));
								isFromPost = true;
							}
							return click;
						}
					});

					TextView firstMessageText = (TextView) subsRow
							.findViewById(R.id.message);
					firstMessageText.setText(header.getFirstMessage().getMessage().trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return subsRow;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * A tapped link in the text opens WebViewActivity, with the clicked text passed as
		 * "keyname".
		 */
		@Override
		public void onTextLinkClick(View textView, String clickedString) {
			Intent i = new Intent(PrivateConversationActivity.this,
					WebViewActivity.class);
			i.putExtra("keyname", clickedString);
			startActivity(i);

		}

	}

	/**
	 * Marks a batch of message ids read on the server and, on success, in memory, then redraws the
	 * list.
	 */
	private class UnReadTask extends AsyncTask<Integer[], Void, Integer> {

		@SuppressLint("UseSparseArrays")
		@Override
		protected Integer doInBackground(Integer[]... params) {
			if (App.getInstance().markPrivateMessageAsRead(params[0])) {
				// The global unread total drops by the batch size, and a broadcast lets other
				// screens refresh their badges.
				DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT -= params[0].length;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(new Intent("com.bravemex.new_message"));
					}
				});
				// Only the ids just marked are flagged read. The list's lock keeps a refresh from
				// inserting conversations while the indices below are in use.
				Integer[] ids = params[0];
				// Each id is stored as both key and value, and the loops below look values up with
				// containsValue.
				HashMap<Integer, Integer> idsMap = new HashMap<Integer, Integer>();
				int len = ids.length;
				for (int inx = 0; inx < len; inx++) {
					idsMap.put(ids[inx], ids[inx]);
				}
				synchronized (conversations) {
					int length = conversations.size();
					PrivateConversation conv = null;
					for (int indx = 0; indx < length; indx++) {
						conv = conversations.elementAt(indx);
						PrivateMessage msg = conv.getFirstMessage();
						if (idsMap.containsValue(msg.getMessageId())) {
							msg.setReadFlag(true);
						}
						conv.setFirstMessage(msg);
						Vector<PrivateMessage> msgVec = conv.getMessages();
						len = msgVec.size();
						PrivateMessage reply = null;
						for (int inx = 0; inx < len; inx++) {
							reply = msgVec.elementAt(inx);
							if (idsMap.containsValue(reply.getMessageId())) {
								reply.setReadFlag(true);
							}
							msgVec.set(inx, reply);
						}
						conv.setMessages(msgVec);
						conversations.set(indx, conv);
					}
				}
				return 1;
			}
			return 0;
		}

		@SuppressLint("UseSparseArrays")
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				// The sent ids were taken out when the task started. After a successful mark the
				// other stored ids are dropped too; the redraw stores those still unread again.
				unreadMsgIds.clear();
				// The redraw then sees the new read flags, because the adapter's Vector copy holds
				// the same conversation objects as conversations.
				unreadMsgIds = new HashMap<Integer, Integer[]>();
				if (msgAdapter != null) {
					msgAdapter.notifyDataSetChanged();
				} else {
					// Without an adapter, one is built from a copy of the list.
					msgAdapter = new MessageAdapter(
							new Vector<PrivateConversation>(conversations));
					msgListView.setAdapter(msgAdapter);
				}
			}
		}
	}

	/**
	 * Reports whether this screen is between onResume and onPause.
	 */
	@Override
	public boolean isInFront() {
		return isInFront;
	}

	public void setInFront(boolean isInFront) {
		this.isInFront = isInFront;
	}

	@Override
	public void onResume() {
		isInFront = true;
		super.onResume();
		// On a later resume, an unchanged inbox total triggers a refresh of newer conversations
		// unless returning from a reply. A larger total triggers a full reload instead, and the
		// new total is recorded.
		if (!isGetTask && !isFromPost && !isFirstTime && conversations != null && conversations.size() > 0 && inboxCount == DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT) {
			new RefereshTask().execute("new");
		} else
			if (!isRefreshing && !isFirstTime && conversations != null
					&& conversations.size() > 0 && inboxCount < DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT) {
				new GetTask().execute();
				inboxCount = DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT;
			}
		// Both one-shot flags are cleared after the checks above so that they affect only this
		// resume.
		if (isFromPost) {
			isFromPost = false;
		}
		if (isFirstTime) {
			isFirstTime = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
		// The scroll state is saved only when a list exists, so an empty screen does not overwrite
		// a saved state.
		if (conversations != null && conversations.size() > 0) {
			state = msgListView.onSaveInstanceState();
		}
	}

	/**
	 * Created with the activity on the main thread, so getList runs there whichever thread calls
	 * update().
	 */
	Handler update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PrivateConversationActivity.this.getList("new");
		}
	};

	@Override
	public void update() {
		// Posts a message instead of calling getList directly, so the task is started from the
		// handler's thread.
		update.sendEmptyMessage(0);
	}

	/**
	 * Lets App close this screen through the update interface.
	 */
	@Override
	public void closeActivity() {
		finish();
	}
}
