/*
 * Shows the user's own public posts in a pull-to-refresh list and keeps it current. GetDataTask
 * loads the first page into the shared pubConversations vector and builds a PostAdapter over a
 * copy of it. GetRefreshDataTask fetches rows newer than the head or older than the tail, keyed by
 * their update timestamps, and adds them to both. Pull-down, scrolling near the end, the
 * FOLLOW_MESSAGE_UPDATE broadcast, update() and onResume can start fetches, all gated by
 * isRefreshing and a non-empty list, most also by isGetDataTask. Tapping a row opens its comments
 * and may mark it read on a background thread.
 */
package com.bravemex.flywheel;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.adapter.PullToRefreshListView;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.network.ConnectionCheck;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.PublicConversation;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.ImageLoader;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Registered with App through setUpdate so update() can be called from outside; it becomes the
 * list's item-click listener once the first page arrives.
 */
public class PublicConversationActivity extends DrawerBaseActivity implements
		com.bravemex.flywheel.util.Update, AdapterView.OnItemClickListener {
	/**
	 * True between onResume and onPause; readable through isInFront().
	 */
	boolean isInFront;
	private PullToRefreshListView postList = null;
	private PostAdapter postAdapter = null;
	private FollowupReceiver objFollowupReceiver = null;
	public static final String FOLLOW_MESSAGE_UPDATE = "com.bravemex.followup";
	/**
	 * Set when a row is opened in onItemClick so the following onResume skips its first reload
	 * branch; cleared at the end of onResume and in onDestroy.
	 */
	public static boolean isFromFollowupMsg = false;
	/**
	 * Static; this class only clears it, in onResume after a reload.
	 */
	public static boolean isProfilePicChange = false;

	public final static int REQUEST_CODE_MESSAGE = 1;
	public final static int REQUEST_CODE_PROFILE = 2;
	/**
	 * Scroll position of postList, saved in onPause and reapplied after the first page is set and
	 * after newer rows are inserted. Being static, it carries over to the next instance of this
	 * activity.
	 */
	public static Parcelable state = null;

	/**
	 * GetDataTask replaces it whole, while GetRefreshDataTask reads its first or last element,
	 * inserts newer rows at the head and appends older ones at the tail. The adapter holds its own
	 * copy, so every addition must go to both.
	 */
	private Vector<PublicConversation> pubConversations = null;
	/**
	 * True while GetRefreshDataTask runs; set in onPreExecute and cleared at the end of
	 * onPostExecute.
	 */
	private boolean isRefreshing = false;
	/**
	 * True from onCreate until the end of the first onResume, so that onResume does not start a
	 * second load beside the one onCreate started.
	 */
	private boolean isFirstTime = false;
	/**
	 * True while GetDataTask runs, from onPreExecute to the end of onPostExecute, whatever the
	 * result.
	 */
	private boolean isGetDataTask = false;
	public static TextView bages = null;

	// create footer
	private View footerView = null;
	/**
	 * Footer parts, null until addShowMoreOption adds the footer; the scroll listener shows them
	 * when an older-rows fetch starts and GetRefreshDataTask hides them when it ends.
	 */
	private ProgressBar olderProgress = null;
	private TextView loadText = null;
	/**
	 * Last value of DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT recorded by onResume; starts
	 * at 0 and is only updated in onResume's second branch.
	 */
	private int postCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().setAppContext(PublicConversationActivity.this);

		super.setLayout(R.layout.publicconversation);
		bages = (TextView) findViewById(R.id.bages);
		bages.setVisibility(View.GONE);
		// The badge shows only when the count text exists and does not start with "0", so "3" is
		// shown and "0" stays hidden.
		if (COUNT_BAGES != null && !COUNT_BAGES.startsWith("0")) {
			bages.setVisibility(View.VISIBLE);
			bages.setText(COUNT_BAGES);
		}else{
			bages.setVisibility(View.GONE);
		}

		postList = (PullToRefreshListView) findViewById(R.id.mainlist);
		postList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A "new" fetch needs the head row's timestamp, so it runs only on a non-empty
				// list with no fetch in progress; otherwise the refresh animation is ended at
				// once.
				if (!isGetDataTask && !isRefreshing && pubConversations != null
						&& pubConversations.size() > 0)
					new GetRefreshDataTask(true).execute("new");
				else
					postList.onRefreshComplete();
			}
		});

		postList.setOnScrollListener(new AbsListView.OnScrollListener() {

			// previousTotal is the item count seen after the last load, and loading blocks new
			// triggers until that count grows.
			private int previousTotal = 0;
			private boolean loading = true;
			private int visibleThreshold = 1;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					if (loading) {
						if (totalItemCount > previousTotal) {
							loading = false;
							previousTotal = totalItemCount;
						}
					}
					// Triggers when the last visible item is within visibleThreshold of the end:
					// with 20 items and 8 visible, firstVisibleItem 11 gives 12 <= 12.
					if (!loading
							&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
						// near the end of the list: load older posts
						if (!isGetDataTask && !isRefreshing
								&& pubConversations != null
								&& pubConversations.size() > 0) {
							if (loadText != null)
								loadText.setVisibility(View.VISIBLE);
							if (olderProgress != null)
								olderProgress.setVisibility(View.VISIBLE);
							new GetRefreshDataTask(false).execute("old");
						}
						// Set even when no fetch started, so nothing triggers again until
						// totalItemCount exceeds previousTotal; a fetch that adds no rows leaves
						// it set.
						loading = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView dbutton = (ImageView) findViewById(R.id.lt_button);
		dbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showMenu(v, "mypost");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		objFollowupReceiver = new FollowupReceiver();
		registerReceiver(objFollowupReceiver, new IntentFilter(
				FOLLOW_MESSAGE_UPDATE));

		App.getInstance().setUpdate(this);
		isFirstTime = true;
		createSlideMenue();
		// Initial load with a blocking progress dialog and no pull-down animation to end.
		new GetDataTask(true, false).execute();
	}

	/**
	 * Back closes the drawer if open, otherwise finishes; every other key returns false without
	 * reaching super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isDrawerVisible()) {
				closeMenu();
			} else
				finish();
			handled = true;
		}
		return handled;
	}

	/**
	 * Called at most once, from GetDataTask when footerView is still null and the first page has
	 * exactly 20 rows; keeps references to the footer's text and progress bar.
	 */
	private void addShowMoreOption() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.show_more, null);
		loadText = (TextView) footerView.findViewById(R.id.loadText);
		olderProgress = (ProgressBar) footerView
				.findViewById(R.id.loadProgress);
		postList.addFooterView(footerView);
	}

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

		// The first branch reloads the first page when not returning from comments, the list is
		// loaded and postCount equals the global new-post count; the second reloads when that
		// count has grown past postCount and records it. E.g. postCount 0 and count 3 take the
		// second branch and set postCount to 3; a later resume with the count still 3 takes the
		// first.
		if (isFromFollowupMsg == false
				&& !isFirstTime
				&& pubConversations != null
				&& pubConversations.size() > 0
				&& (postCount == DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT)) {

			if (!isRefreshing)
				new GetDataTask(true, false).execute();

			if (isProfilePicChange == true)
				isProfilePicChange = false;
		}
		else if (!isRefreshing && !isFirstTime && pubConversations != null
				&& pubConversations.size() > 0
				&& postCount < (DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT)) {
			
			new GetDataTask(true, false).execute();
			postCount = DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT;

			if (isProfilePicChange == true)
				isProfilePicChange = false;
		}
		if (isFromFollowupMsg == true)
			isFromFollowupMsg = false;

		if (isFirstTime)
			isFirstTime = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;

		// Only a non-empty list's position is saved, so an empty list does not overwrite the
		// stored state.
		if (pubConversations != null && pubConversations.size() > 0)
			state = postList.onSaveInstanceState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isFromFollowupMsg = false;
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(objFollowupReceiver);
		// Marks every public post read for this user on a separate thread so teardown does not
		// wait for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				App.getInstance().markAllPublicConversationAsRead(
						App.getInstance().getProfile().getUserId());

			}
		}).start();
	}

	/**
	 * Reloads the first page without a dialog when FOLLOW_MESSAGE_UPDATE arrives, unless a refresh
	 * is running or the list is empty.
	 */
	private class FollowupReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isRefreshing && pubConversations != null
					&& pubConversations.size() > 0)
				new GetDataTask(false, false).execute();
		}
	}

	/**
	 * Loads the first page of the user's posts, replacing pubConversations. Returns 1 with rows, 0
	 * with none, 2 without a network and -1 on an exception, which shows no message.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		ProgressDialog pd = null;
		private boolean showProgress = false;
		private boolean isFromPullDownRefresh = false;

		public GetDataTask(boolean showProgress, boolean fromPullDownRefresh) {
			this.showProgress = showProgress;
			isFromPullDownRefresh = fromPullDownRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Logger.printLog(5,
					"PublicConversationActivity GetDataTask called " + showProgress
							+ " " + isFromPullDownRefresh);
			if (showProgress) {
				pd = new ProgressDialog(PublicConversationActivity.this);
				pd.setMessage("Please Wait...");
				pd.setCancelable(false);
				// The dialog cannot be cancelled, and the listener also consumes the first press
				// of the search key; other keys fall through.
				pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH)
								&& (event.getRepeatCount() == 0)) {
							return true;
						}
						return false;
					}
				});
				pd.show();
			}
			// Set before the background work so the refresh paths that check it stay idle until
			// onPostExecute clears it.
			isGetDataTask = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (ConnectionCheck.isNetworkAvailable(getApplicationContext())) {
					// Timestamp 0 and an empty direction, unlike GetRefreshDataTask's "new" and
					// "old" calls; the count is NewHomeActivity.MY_POST_COUNT, which
					// GetRefreshDataTask raises by each older batch, e.g. 20 then 40 after one
					// more batch of 20.
					pubConversations = App.getInstance()
							.getPublicConversations(
									App.getInstance().getProfile().getUserId(),
									0, "", NewHomeActivity.MY_POST_COUNT);
					if (pubConversations != null
							&& pubConversations.size() > 0) {
						return 1;
					} else {
						return 0;
					}

				} else {
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The pull-down animation ends and the dialog closes for every result, before the
			// result is examined.
			if (isFromPullDownRefresh)
				postList.onRefreshComplete();

			if (showProgress && pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (result == 1) {
				if (footerView == null && pubConversations.size() == 20)
					addShowMoreOption();
				// The adapter gets an ArrayList copy, so later changes must update both
				// pubConversations and postAdapter.
				postAdapter = new PostAdapter(PublicConversationActivity.this,
						R.layout.mypost_listitem,
						new ArrayList<PublicConversation>(pubConversations));
				postList.setAdapter(postAdapter);

				// Reapplies the scroll position saved in onPause.
				if (state != null)
					postList.onRestoreInstanceState(state);

				postList.setOnItemClickListener(PublicConversationActivity.this);
			} else if (result == 0) {
				Toast.makeText(getApplicationContext(),
						"You have no posted any message - yet.",
						Toast.LENGTH_LONG).show();
			} else if (result == 2) {
				Toast.makeText(getApplicationContext(),
						"You have no connectivity. Please check and try again!",
						Toast.LENGTH_LONG).show();
			}
			isGetDataTask = false;
		}
	}

	@Override
	public void update() {
		// Hands off to the Handler so getList runs on the thread that created it, the one that
		// constructed this activity.
		update.sendEmptyMessage(0);
	}

	Handler update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			getList("new");
		}
	};

	/**
	 * Binds each PublicConversation to a mypost_listitem row, reusing convertView and storing on
	 * each row the tags onItemClick reads.
	 */
	private class PostAdapter extends ArrayAdapter<PublicConversation> {

		int resId = 0;
		Context contx = null;
		List<PublicConversation> publicConvList = null;
		LayoutInflater inflater = null;

		public UpdatedProfileImageLoader objProfileImageLoader = null;

		public PostAdapter(Context context, int textViewResourceId,
				List<PublicConversation> objects) {
			super(context, textViewResourceId, objects);
			contx = context;
			resId = textViewResourceId;
			publicConvList = objects;
			inflater = (LayoutInflater) contx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Each adapter creates its own loaders, so every first-page load builds new ones.
			imageLoader = new ImageLoader(contx.getApplicationContext());
			objProfileImageLoader = new UpdatedProfileImageLoader(
					contx.getApplicationContext(), true, true);
		}

		public void add(PublicConversation object) {
			super.add(object);
		}

		public ImageLoader imageLoader;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = null;
			try {
				Conversation entry = publicConvList.get(position)
						.getConversation();

				if (convertView == null)
					rowView = inflater.inflate(resId, null);
				else
					rowView = convertView;

				TextView listtitle = (TextView) rowView
						.findViewById(R.id.listtitle);
				ImageView userImage = (ImageView) rowView
						.findViewById(R.id.userPic);
				TextView time = (TextView) rowView.findViewById(R.id.times);
				TextView text = (TextView) rowView.findViewById(R.id.text);
				ImageView image = (ImageView) rowView
						.findViewById(R.id.convImageBmp);
				TextView msg = (TextView) rowView.findViewById(R.id.msg);
				TextView likes = (TextView) rowView.findViewById(R.id.likes);
				TextView dot = (TextView) rowView.findViewById(R.id.greendot);

				listtitle.setText(publicConvList.get(position).getVenueName()
						+ " : " + publicConvList.get(position).getChannelName());

				// Setting the default first clears a recycled row's previous picture until the
				// loader fills it.
				if (entry.getObjProfileImageMedia() != null) {
					userImage.setImageResource(R.drawable.default_profile_pic);
					objProfileImageLoader.DisplayImage(entry
							.getObjProfileImageMedia().getKeyname(), userImage,
							60, R.drawable.default_profile_pic);
				} else
					userImage.setImageResource(R.drawable.default_profile_pic);

				// The ids ride on the view tag so the click listener reads the current row's
				// values after recycling.
				userImage.setTag(new int[] { entry.getUserid(),
						entry.getConversationId() });

				userImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int[] ids = (int[]) v.getTag();
						Intent intent = new Intent(
								PublicConversationActivity.this,
								ProfileActivity.class);
						intent.putExtra("userId", ids[0]);
						intent.putExtra("conversationId", ids[1]);
						intent.putExtra("otheruser", true);
						startActivityForResult(intent, REQUEST_CODE_PROFILE);
					}
				});

				// The unread dot is updated only when the user has message notifications on in the
				// app.
				if (MyApplication.objUserInfo != null
						&& MyApplication.objUserInfo.isMessageNotfApp()) {

					if (entry.getNewMessageCount() > 0) {
						dot.setText("" + entry.getNewMessageCount());
						dot.setVisibility(View.VISIBLE);
					} else {
						dot.setVisibility(View.INVISIBLE);
					}
				}

				time.setText(entry.getNickname());

				// URLs are highlighted, while setLinksClickable(false) keeps the text from
				// following them on tap.
				text.setAutoLinkMask(Linkify.WEB_URLS);
				text.setLinksClickable(false);
				text.setText(Html.fromHtml("<b>" + entry.getNickname()
						+ ":</b> " + entry.getDescription().trim()));

				if (entry.getObjMediaListBean() != null) {
					image.setVisibility(View.VISIBLE);
					image.setImageResource(R.drawable.default_thumb);
					imageLoader.DisplayImage(entry.getObjMediaListBean()
							.getKeyname(), image, 480, "Thumb");
					// The whole PublicConversation is stored on the image so its click sends the
					// media fields and the conversation to ShowImage.
					image.setTag(R.string.position, publicConvList
							.get(position));
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PublicConversation conv = (PublicConversation) v
									.getTag(R.string.position);
							Intent intent = new Intent(contx, ShowImage.class);
							intent.putExtra("audiokey", conv.getConversation()
									.getObjMediaListBean().getAudiokey());
							intent.putExtra("length", conv.getConversation()
									.getObjMediaListBean().getLengthSecs());
							intent.putExtra("keyname", conv.getConversation()
									.getObjMediaListBean().getKeyname());
							intent.putExtra("full", conv.getConversation()
									.getObjMediaListBean().getFullLocal());
							intent.putExtra("conversation", conv);
							Logger.printLog(5, "My Post "
									+ conv.getVenueName());
							contx.startActivity(intent);
						}
					});
				} else {
					image.setVisibility(View.GONE);
				}
				msg.setText(entry.getNumMessages() + "");
				if (msg.getText().length() == 0) {
					msg.setText("0");
				}
				likes.setText(entry.getNumLikes() + "");
				if (likes.getText().length() == 0) {
					likes.setText("0");
				}
				time.setText(getTimeStamp(entry.getAgeInSec()));

				// onItemClick reads these: the default tag holds the Conversation and the keyed
				// tags hold the unread dot, channel name, venue name and channel id.
				rowView.setTag(entry);
				rowView.setTag(R.string.position, dot);
				rowView.setTag(R.string.channel, publicConvList.get(position)
						.getChannelName());
				rowView.setTag(R.string.venue, publicConvList.get(position)
						.getVenueName());
				rowView.setTag(R.string.channelId,
						publicConvList.get(position).getChannelId());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}

		/**
		 * Formats an age: under a minute as seconds, under an hour as minutes, under a day as
		 * hours, 1 to 7 days as the calendar date that many days back, and over 7 days as whole
		 * weeks. E.g. 5400 gives "1h", 200000 gives the date two days ago as "MMM dd", and 700000
		 * gives 8 days and "1 week+".
		 */
		private String getTimeStamp(int ageInSec) {
			String timeToDisplay = "";
			Calendar calendar = Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("MMM dd");

			int days, hours, minutes, seconds;
			seconds = ageInSec;
			minutes = ageInSec / 60;
			hours = ageInSec / 3600;
			days = ageInSec / 86400;
			if (days != 0) {
				if (days > 7) {
					timeToDisplay = (days / 7) + " week+";
				} else {
					calendar.add(Calendar.DATE, -(days));
					Date dateBefore = calendar.getTime();
					timeToDisplay = dateFormat.format(dateBefore);
				}
			} else {
				if (hours != 0) {
					timeToDisplay = hours + "h";
				} else if (minutes != 0) {
					timeToDisplay = minutes + "m";
				} else {
					timeToDisplay = seconds + "s";
				}
			}
			return timeToDisplay;
		}
	}

	/**
	 * Fetches rows newer than the head ("new") or older than the tail ("old") and merges them in.
	 * Returns 1 with rows, 2 with none, 0 on an exception and 3 without a network; 2 shows no
	 * message.
	 */
	private class GetRefreshDataTask extends AsyncTask<String, Void, Integer> {

		String newOld = "";
		Vector<PublicConversation> newConv = null;
		private boolean isFromPullDownRefresh = false;

		public GetRefreshDataTask(boolean fromPullDownRefresh) {
			isFromPullDownRefresh = fromPullDownRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRefreshing = true;
			Logger.printLog(5,
					"PublicConversationActivity GetRefreshDataTask called ");
		}

		@Override
		protected Integer doInBackground(String... params) {

			newOld = params[0];
			if (ConnectionCheck
					.isNetworkAvailable(getApplicationContext())) {
				try {
					long time;
					// "new" keys on the head row's timestamp and "old" on the tail's; both need a
					// non-empty list, which every caller checks before starting this task.
					if (newOld.equals("new"))
						time = pubConversations.elementAt(0)
								.getUpdateTimestamp();
					else
						time = pubConversations.elementAt(
								pubConversations.size() - 1)
								.getUpdateTimestamp();

					newConv = App.getInstance().getPublicConversations(
							App.getInstance().getProfile().getUserId(), time,
							newOld, NewHomeActivity.MY_POST_COUNT);

					if (newConv != null && newConv.size() > 0)
						return 1;
					else
						return 2;

				} catch (Exception e) {
					e.printStackTrace();
				}
				return 0;
			} else {
				return 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Logger.printLog(5,
					"PublicConversationActivity GetRefreshDataTask onPost "
							+ result);
			// For "old", the footer stays visible only when exactly 20 rows came back; fewer, none
			// or an error hide it.
			if (isFromPullDownRefresh && newOld.equals("new")) {
				postList.onRefreshComplete();
			} else if (newOld.equals("old")) {
				if (loadText != null) {
					loadText.setVisibility(View.INVISIBLE);
				}

				if (olderProgress != null) {
					olderProgress.setVisibility(View.INVISIBLE);
				}
				if (footerView != null) {
					if (newConv != null && newConv.size() == 20) {
						footerView.setVisibility(View.VISIBLE);
					} else {
						footerView.setVisibility(View.GONE);
					}
				}
			}
			if (result == 1) {
				int length = newConv.size();
				// Raising MY_POST_COUNT by each older batch makes later first-page loads ask for
				// as many rows, e.g. 20 plus a batch of 20 gives 40.
				if (newOld.equals("old"))
					NewHomeActivity.MY_POST_COUNT = NewHomeActivity.MY_POST_COUNT
							+ length;
				
				// Inserting "new" items at indx keeps their order at the head. E.g. newConv [a,b]
				// on [x,y] gives [a,b,x,y]. The adapter's copy gets the same rows.
				for (int indx = 0; indx < length; indx++) {
					if (newOld.equals("new")) {
						pubConversations.add(indx, newConv.elementAt(indx));
						postAdapter.insert(newConv.elementAt(indx), indx);
					} else if (newOld.equals("old")) {
						pubConversations.add(newConv.elementAt(indx));
						postAdapter.add(newConv.elementAt(indx));
					}
				}

				postAdapter.notifyDataSetChanged();

				// After newer rows are inserted, the position saved in onPause is put back.
				if (newOld.equals("new") && state != null)
					postList.onRestoreInstanceState(state);

			} else if (result == 0) {
				Toast.makeText(getApplicationContext(),
						"You have no messages.", Toast.LENGTH_LONG).show();
			} else if (result == 3) {
				Toast.makeText(getApplicationContext(),
						"You have no connectivity. Please check and try again!",
						Toast.LENGTH_LONG).show();
			}
			// Cleared for every result so later fetches can start.
			isRefreshing = false;
		}
	}

	/**
	 * Called through the update Handler; starts a "new" fetch under the same guards as pull-down,
	 * without a refresh animation to end.
	 */
	@Override
	public void getList(String newOld) {

		if (!isGetDataTask && !isRefreshing && pubConversations != null
				&& pubConversations.size() > 0)
			new GetRefreshDataTask(false).execute("new");
	}

	/**
	 * PASSWORD_REQUEST_CODE with RESULT_OK goes to goToHome. Returning from a channel password
	 * screen opens that channel's conversations with the list of channels of the same type; a
	 * channel that is neither "myown" nor "subscribed" sends a null list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_PROFILE && resultCode == RESULT_OK) {
			// nothing to do when returning from a profile or comments screen
		} else if (requestCode == PASSWORD_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				goToHome();
			}
		} else if (requestCode == CHANNEL_PASSWORD_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			App.getInstance().savedChanel = selectedChannel;
			ArrayList<Channel> objArrayList = null;
			if (App.getInstance().savedChanel.getChannelType().equals("myown")) {
				objArrayList = new ArrayList<Channel>(MyApplication.myOwnChannels);
			} else if (App.getInstance().savedChanel.getChannelType()
					.equals("subscribed")) {
				objArrayList = new ArrayList<Channel>(MyApplication.subscribedChannels);
			}
			Intent intent = new Intent(this, ReadConversationsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("channelId",
					App.getInstance().savedChanel.getChannelId());
			intent.putExtra("Channels", objArrayList);
			startActivity(intent);
		}
	}

	/**
	 * Switches the profile to selectedVenue, or to App's saved venue when none is selected, then
	 * restarts the app or shows SplashScreen with the splash key; this activity finishes only when
	 * a venue was found.
	 */
	private void goToHome() {
		try {
			if (selectedVenue != null)
				App.getInstance().savedVenue = selectedVenue;
			if (App.getInstance().savedVenue != null) {
				App.getInstance().getProfile()
						.setVenue(App.getInstance().savedVenue);
				if (App.getInstance().savedVenue.getSplashMedia() == null)
					App.getInstance().restart(this);
				else {
					Intent splash = new Intent(this, SplashScreen.class);
					splash.putExtra("calledFrom", "NearBy");
					splash.putExtra("key", App.getInstance().savedVenue
							.getSplashMedia().getKeyname());
					startActivity(splash);
				}
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works off the tags getView stored on the row, so a tap on the footer, which has none, fails
	 * inside the try and is only logged. Unread rows lose their dot and are marked read when
	 * message notifications are on.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			Conversation conv = (Conversation) view.getTag();
			if (conv.getNewMessageCount() > 0
					&& MyApplication.objUserInfo != null
					&& MyApplication.objUserInfo.isMessageNotfApp()) {
				TextView dot = (TextView) view.getTag(R.string.position);
				dot.setVisibility(View.INVISIBLE);
				markAsPublicRead(conv);
			}

			App.getInstance().savedConversation = conv;
			Intent intent = new Intent(this, CommentsActivity.class);
			intent.putExtra("conversation", conv);
			intent.putExtra("conversationId", conv.getConversationId());
			NewHomeActivity.CHANNEL_ID_OF_CONVERSATION = (Long) view
					.getTag(R.string.channelId);
			intent.putExtra("channel", (String) view.getTag(R.string.channel));
			intent.putExtra("venue", (String) view.getTag(R.string.venue));
			if (App.getInstance().savedConversation.getObjMediaListBean() != null)
				intent.putExtra("mediakey", App.getInstance()
						.savedConversation.getObjMediaListBean().getKeyname());
			else
				intent.putExtra("mediakey", "NA");

			if (App.getInstance().savedConversation
					.getObjProfileImageMedia() != null)
				intent.putExtra("profilekey", App.getInstance()
						.savedConversation.getObjProfileImageMedia()
						.getKeyname());
			else
				intent.putExtra("profilekey", "NA");

			intent.putExtra("calledfrom", true);
			startActivityForResult(intent, REQUEST_CODE_PROFILE);
			isFromFollowupMsg = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the UI thread subtracts this post's unread count from the global total and
	 * broadcasts "com.bravemex.new_message", e.g. a total of 5 minus 2 leaves 3.
	 */
	private void markAsPublicRead(final Conversation conv) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (App.getInstance().MarkPublicConversationAsRead(
						App.getInstance().getProfile().getUserId(),
						conv.getConversationId())) {
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT = DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT
									- conv.getNewMessageCount();
							

							sendBroadcast(new Intent(
									"com.bravemex.new_message"));
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void closeActivity() {
		finish();
	}
}
