/*
 * Builds the left sliding drawer: an expandable menu list backed by the shared static
 * DrawerBaseActivity.items, plus an explore mode that searches venues and channels by name. Clicks
 * on menu rows, search results and notification rows either start an activity directly or pass a
 * request code and data to the host through LeftMenuClickHandler, which onAttach requires the host
 * to implement. Lists cached in MyApplication static fields are refetched on plain threads or
 * AsyncTasks. Each result is copied into the matching DrawerItem on the UI thread before
 * mAdapter.notifyDataSetChanged. onCreateView must succeed before onResume runs, because onResume
 * uses mList, which only createSlideMenue sets.
 */
package com.bravemex.flywheel.sliders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravemex.flywheel.CommentsActivity;
import com.bravemex.flywheel.InviteFriend;
import com.bravemex.flywheel.LoginActivity;
import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.NewHomeActivity;
import com.bravemex.flywheel.PrivateConversationActivity;
import com.bravemex.flywheel.ProfileActivity;
import com.bravemex.flywheel.PublicConversationActivity;
import com.bravemex.flywheel.R;
import com.bravemex.flywheel.ReadConversationsActivity;
import com.bravemex.flywheel.SplashScreen;
import com.bravemex.flywheel.WebViewActivity;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.DrawerItem;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.slidingmenu.MenuAdapter;
import com.bravemex.flywheel.slidingmenu.MenuExpandableListView;
import com.bravemex.flywheel.slidingmenu.MenuListView;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.Logger;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Search state, views and the selected channel live in instance fields, while selectedVenue is
 * public static, so the last venue picked stays reachable from other classes after this fragment
 * is gone.
 */
public class LeftSliderMenu extends Fragment {

	/**
	 * Root layout inflated in onCreateView; every findViewById in this class reads from it, so it
	 * must be set before createSlideMenue runs.
	 */
	private View view = null;
	/**
	 * The drawer's expandable menu. The code uses the same DrawerBaseActivity constants both as
	 * group positions here and as indexes into DrawerBaseActivity.items, so the two orders have to
	 * agree.
	 */
	private MenuExpandableListView mList = null;

	/**
	 * Set by both the explore result list and the venue child rows, then read by handleChildClick
	 * and goToHome.
	 */
	public static Venue selectedVenue = null;
	/**
	 * Channel last picked from a child row or an explore row, or loaded by OpenChannelScreen; the
	 * background thread in unmarkMyOwnCHannelCount reads it when it runs, not when it is started.
	 */
	private Channel selectedChannel = null;

	// explore views
	private EditText exploreBoxVenue = null, exploreBoxChannel = null;
	private TextView srchCancel = null, exploreTxt = null;
	private TextView loadingTx = null;
	private MenuListView exploredList = null;
	/**
	 * Result vectors the explore adapters render; the search tasks replace these references with
	 * new vectors, and setNewList moves the adapters over.
	 */
	private Vector<Venue> venueVector;
	private Vector<Channel> channelVector;
	private ExploreVenueAdapter mExploreVenueAdapter;
	private ExploreChannelAdapter mExploreChannelAdapter;
	/**
	 * Last text read from each search box. The tab listeners copy one into the other box when they
	 * differ, so switching tabs keeps the query.
	 */
	private String searchVenueName = "", searchChannelName = "";
	/**
	 * Debounce handler: each keystroke removes the pending search runnable and posts it again 1000
	 * ms later, so only the last edit within a second starts a search.
	 */
	private Handler mMessageHandler = new Handler();
	private InputMethodManager imm = null;
	/**
	 * Status text per tab. The tab listeners show it only when it equals the exact no-results
	 * literal that the tasks' onPostExecute methods set.
	 */
	private String venueSearchResult = "Loading...",
			channelSearchResult = "Loading...";

	/**
	 * Runs on the UI thread once the debounce delay ends; it clears the current venue results and
	 * starts SearchVenueTask with the query captured at the last edit.
	 */
	private Runnable mSearchVenueRunnable = new Runnable() {
		public void run() {

			if (venueVector != null && venueVector.size() > 0)
				venueVector.removeAllElements();

			new SearchVenueTask().execute(searchVenueName);

		}
	};
	/**
	 * Channel counterpart of mSearchVenueRunnable: clears the channel results, logs the keyword
	 * and starts SearchChannelTask with it.
	 */
	private Runnable mSearchChannelRunnable = new Runnable() {
		public void run() {

			if (channelVector != null && channelVector.size() > 0)
				channelVector.removeAllElements();

			Logger.printLog(5, "search keyword "
					+ searchChannelName);

			new SearchChannelTask().execute(searchChannelName);

		}
	};

	private LinearLayout venueChannelLayout = null;

	private LinearLayout venueExplore = null, channelExplore = null;
	/**
	 * Built in initExploreViews but attached to the channel box only in the channel tab's click
	 * listener, so typing in that box searches only after the tab has been opened.
	 */
	private TextWatcher channelTxtWatcher = null;

	/**
	 * Receives the messages sent through messenger, which each MenuAdapter is given. A message
	 * with what equal to 1 redraws the menu and asks the host to update members with
	 * UPDATE_MEMBERS and no data; any other value is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				mAdapter.notifyDataSetChanged();
				leftMenuClicked.handleLeftMenuClick(SliderBaseActivity.UPDATE_MEMBERS, null);
			}
		};
	};

	/**
	 * Wraps handler. It is created in onCreate, so it is null until then, and addSliderContent
	 * passes it to every new MenuAdapter.
	 */
	private Messenger messenger = null;

	/**
	 * Callback the host activity implements. code selects the action (login, venue or channel
	 * password prompt, member update) and data carries the Intent, venue or channel for it, or
	 * null.
	 */
	public static interface LeftMenuClickHandler {
		public void handleLeftMenuClick(int code, Object data);
	}

	private LeftMenuClickHandler leftMenuClicked;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host does not implement
		// LeftMenuClickHandler, so a wrong host fails on attach rather than on the first click.
		leftMenuClicked = (LeftMenuClickHandler) activity;
	}

	/**
	 * Replaced on each addSliderContent call. Background work reaches it only from runOnUiThread
	 * runnables, the messenger handler or AsyncTask UI callbacks; UpdateMenuTask edits the items
	 * in doInBackground and redraws from onProgressUpdate.
	 */
	public MenuAdapter mAdapter;

	/**
	 * Set only when the MY_OWN group expands. The next expansion of any group clears it and starts
	 * markAllFollowChannelAsRead; expanding MY_OWN again clears it, starts the mark, then sets it
	 * once more.
	 */
	private boolean isSubsOrMyOwnOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here, not in a field initializer, so the fragment's handler exists before any
		// adapter needs the messenger.
		messenger = new Messenger(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {

			((ReadConversationsActivity) getActivity()).getSlidingMenu()
					.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

			view = inflater.inflate(R.layout.lt_drawer_search, null);

			createSlideMenue();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return view;
	}

	@Override
	public void onResume() {
		// addSliderContent has already run from onCreateView on first display, so a fresh
		// MenuAdapter is built here each time the fragment resumes, and the notifications group is
		// opened again.
		super.onResume();

		addSliderContent();
		mList.expandGroup(DrawerBaseActivity.NOTIFICATION);

	}

	/**
	 * Order matters: the list is found and configured before addSliderContent sets its adapter,
	 * and the explore views come last. An exception stops the remaining steps and is only printed.
	 */
	private void createSlideMenue() {

		try {

			initSliderExpandableList();
			addSliderContent();
			initExploreViews();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initSliderExpandableList() {

		mList = (MenuExpandableListView) view.findViewById(R.id.slider_menu_list);

		/*
		 * hide the default group and child indicators
		 */

		mList.setGroupIndicator(null);
		mList.setChildIndicator(null);
		// A cache color hint of 0 is transparent, which keeps the list background from being
		// painted a solid color while it scrolls.
		mList.setCacheColorHint(0);
		mList.setSelector(R.drawable.leftnav_bar_big_pressed);
		mList.setSmoothScrollbarEnabled(true);
		mList.setFastScrollEnabled(true);

		/*
		 * attach the listeners to the ExpandableListView object
		 */
		mList.setOnGroupExpandListener(mItemGroupExpandListener);
		mList.setOnGroupCollapseListener(mItemGroupCollapseListener);
		mList.setOnGroupClickListener(mItemGroupClickListener);
		mList.setOnChildClickListener(mItemChildClickListener);
		mList.setOnScrollChangedListener(mMenuScrollListener);
		// Pages older notifications in as the list nears its end. loading starts true and turns
		// false once totalItemCount grows past the last recorded count; while false, getting close
		// to the end requests the next page and sets loading back to true, so no second request
		// goes out until the list grows.
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			private boolean loading = true;
			private int previousTotal = 0;
			// A threshold of 1 fires when at most one row lies below the last visible one.
			// Example: total 20, visible 8, first 11 gives 20 minus 8 = 12, which is at most 1
			// plus 11, so a page is requested.
			private int visibleThreshold = 1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {

					if (loading) {

						if (totalItemCount > previousTotal) {
							loading = false;
							previousTotal = totalItemCount;
						}
					}

					// near the end of the list: load older notifications
					if (!loading
							&& (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {

						// The timestamp of the last notification held is the paging cursor for the
						// next request. With no history nothing is requested, but loading is still
						// set to true.
						if (MyApplication.notificationHistory != null
								&& MyApplication.notificationHistory.size() > 0)
							getNotificationHistory(MyApplication.notificationHistory
									.get(
											MyApplication.notificationHistory
													.size() - 1).getTimestamp());

						loading = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	private void addSliderContent() {

		// The adapter reads the shared static DrawerBaseActivity.items. The refetch threads post
		// the new children for that list to the UI thread, together with notifyDataSetChanged.
		mAdapter = new MenuAdapter(DrawerBaseActivity.items, getActivity(),
				messenger);
		mList.setAdapter(mAdapter);

	}

	/**
	 * Looks up the explore widgets, creates both result vectors and their adapters, and wires the
	 * listeners: the explore label opens search mode over the menu, cancel closes it, each search
	 * box debounces searches, and the two tabs swap which box and adapter are shown.
	 */
	private void initExploreViews() {

		exploreBoxVenue = (EditText) view.findViewById(R.id.slider_venue_search);
		exploreBoxChannel = (EditText) view
				.findViewById(R.id.slider_channel_search);
		srchCancel = (TextView) view.findViewById(R.id.slider_search_cancel);
		exploredList = (MenuListView) view.findViewById(R.id.slider_explore_list);
		exploreTxt = (TextView) view.findViewById(R.id.explore_txt);
		loadingTx = (TextView) view.findViewById(R.id.loading_tx);
		venueChannelLayout = (LinearLayout) view
				.findViewById(R.id.venue_channel_exp);
		venueExplore = (LinearLayout) view.findViewById(R.id.venue_explore);
		channelExplore = (LinearLayout) view.findViewById(R.id.channel_explore);

		venueVector = new Vector<Venue>();
		channelVector = new Vector<Channel>();
		// Both adapters start on these same vectors; later searches hand them new vectors through
		// setNewList.
		mExploreVenueAdapter = new ExploreVenueAdapter(getActivity(),
				venueVector);
		mExploreChannelAdapter = new ExploreChannelAdapter(getActivity(),
				channelVector);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// Reset to empty strings so equals and length in the tab listeners work before any search
		// has run.
		searchChannelName = new String();
		searchVenueName = new String();

		exploreTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Search mode hides the menu and opens on the venue tab, so the venue box gets
				// focus and the venue adapter is attached.
				exploreTxt.setVisibility(View.GONE);
				mList.setVisibility(View.GONE);
				exploreBoxVenue.setVisibility(View.VISIBLE);
				srchCancel.setVisibility(View.VISIBLE);
				exploredList.setVisibility(View.VISIBLE);
				venueChannelLayout.setVisibility(View.VISIBLE);

				exploredList.setAdapter(mExploreVenueAdapter);

				exploreBoxVenue.requestFocus();
				// This call toggles the keyboard, so it can also hide it.
				imm.toggleSoftInputFromWindow(
						exploreBoxVenue.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

			}
		});

		srchCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Restores the menu. Clearing the venue box fires its watcher, which cancels any
				// pending debounced search and empties the results through the else branch of
				// searchVenue; the channel box does the same once its watcher has been attached.
				exploreTxt.setVisibility(View.VISIBLE);
				mList.setVisibility(View.VISIBLE);
				exploreBoxVenue.setText("");
				exploreBoxVenue.setVisibility(View.GONE);
				exploreBoxChannel.setText("");
				exploreBoxChannel.setVisibility(View.GONE);
				srchCancel.setVisibility(View.GONE);
				exploredList.setVisibility(View.GONE);
				venueChannelLayout.setVisibility(View.GONE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				loadingTx.setVisibility(View.GONE);
				// Puts back the default text so the next search starts from the loading message.
				loadingTx.setText("Loading...");

			}
		});

		exploreBoxVenue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Only afterTextChanged acts, so every change, including setText from the tab
				// listeners and cancel, goes through searchVenue.
				searchVenue();
			}
		});

		channelTxtWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				searchChannels();
			}
		};

		// Rows are recognised by the tag that the adapters' getView sets, not by position. Venue
		// rows go straight to handleChildClick; channel rows are reloaded by id in
		// OpenChannelScreen before opening.
		exploredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long rowId) {

				Object tag = view.getTag();
				if (tag instanceof Venue) {

					selectedVenue = (Venue) tag;
					handleChildClick(selectedVenue);

				} else if (tag instanceof Channel) {

					selectedChannel = (Channel) tag;

					new OpenChannelScreen()
							.execute(selectedChannel.getChannelId());
				}

			}
		});

		venueExplore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With a query, no results and a finished empty venue search, the no-results
				// message is shown; while that search is still loading the status line is left as
				// it is. With no query, or with results, it is hidden.
				if (searchVenueName != null && searchVenueName.length() != 0
						&& (venueVector == null || venueVector.size() <= 0)) {

					if (venueSearchResult
							.equals("Sorry, we couldn't find any results for this search")
							&& searchVenueName != null
							&& searchVenueName.length() > 0) {

						loadingTx.setText(venueSearchResult);
						loadingTx.setVisibility(View.VISIBLE);

					}

				} else {

					loadingTx.setVisibility(View.GONE);

				}

				exploreBoxVenue.setVisibility(View.VISIBLE);
				exploreBoxChannel.setVisibility(View.GONE);
				venueChannelLayout
						.setBackgroundResource(R.drawable.explore_tab_venues);
				exploredList.setAdapter(mExploreVenueAdapter);

				// Carries the channel query into the venue box when they differ. Example: channel
				// box holds cafe and the venue box is empty, so the venue box becomes cafe with
				// the cursor after it, and setText schedules a venue search for it.
				if (!searchVenueName.equals(searchChannelName)) {

					exploreBoxVenue.setText(searchChannelName);
					exploreBoxVenue.setSelection(searchChannelName.length());

				}

			}
		});

		channelExplore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mirror of the venue tab's status check, using the channel query, results and
				// status text.
				if (searchChannelName != null && searchChannelName.length() != 0
						&& (channelVector == null || channelVector.size() <= 0)) {

					if (channelSearchResult
							.equals("Sorry, we couldn't find any results for this search")
							&& searchChannelName != null
							&& searchChannelName.length() > 0) {

						loadingTx.setText(channelSearchResult);
						loadingTx.setVisibility(View.VISIBLE);

					}

				} else {

					loadingTx.setVisibility(View.GONE);

				}

				exploreBoxChannel.setVisibility(View.VISIBLE);
				// The watcher is added on this click, which is why channel typing does nothing
				// before the tab is opened.
				exploreBoxChannel.addTextChangedListener(channelTxtWatcher);
				exploreBoxVenue.setVisibility(View.GONE);
				venueChannelLayout
						.setBackgroundResource(R.drawable.explore_tab_channel);
				exploredList.setAdapter(mExploreChannelAdapter);

				// Carries the venue query into the channel box the same way, which schedules a
				// channel search once the watcher above is attached.
				if (!searchChannelName.equals(searchVenueName)) {

					exploreBoxChannel.setText(searchVenueName);
					exploreBoxChannel.setSelection(searchVenueName.length());

				}

			}
		});

	}

	/**
	 * Debounces venue search. Example: typing pub quickly posts and removes the runnable three
	 * times, so only one search runs, for pub, a second after the last letter. An empty box clears
	 * the results and hides the status line without scheduling anything.
	 */
	private void searchVenue() {
		searchVenueName = exploreBoxVenue.getText().toString();
		mMessageHandler.removeCallbacks(mSearchVenueRunnable);
		// Reset before the length check so the venue tab never shows an old no-results message
		// while a new search is pending.
		venueSearchResult = "Loading...";
		loadingTx.setText(venueSearchResult);
		if (searchVenueName.length() > 0) {

			venueVector.removeAllElements();
			// Points the adapter back at the current field, since SearchVenueTask swaps
			// venueVector for a new vector.
			mExploreVenueAdapter.setNewList(venueVector);
			mExploreVenueAdapter.notifyDataSetChanged();

			loadingTx.setVisibility(View.VISIBLE);
			mMessageHandler.postDelayed(mSearchVenueRunnable, 1000);
		} else {

			if (venueVector != null && venueVector.size() > 0) {

				venueVector.removeAllElements();
				mExploreVenueAdapter.setNewList(venueVector);
				mExploreVenueAdapter.notifyDataSetChanged();

			}
			if (loadingTx.getVisibility() == View.VISIBLE) {

				loadingTx.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Same debounce as searchVenue for the channel box, with the key logged at level 5 before the
	 * pending run is cancelled.
	 */
	private void searchChannels() {

		searchChannelName = exploreBoxChannel.getText().toString();

		Logger.printLog(5, "Search channel key "
				+ searchChannelName);

		mMessageHandler.removeCallbacks(mSearchChannelRunnable);
		channelSearchResult = "Loading...";
		loadingTx.setText(channelSearchResult);
		if (searchChannelName.length() > 0) {

			channelVector.removeAllElements();
			mExploreChannelAdapter.setNewList(channelVector);
			mExploreChannelAdapter.notifyDataSetChanged();

			loadingTx.setVisibility(View.VISIBLE);
			mMessageHandler.postDelayed(mSearchChannelRunnable, 1000);

		} else {

			if (channelVector != null && channelVector.size() > 0) {

				channelVector.removeAllElements();
				mExploreChannelAdapter.setNewList(channelVector);
				mExploreChannelAdapter.notifyDataSetChanged();

			}
			if (loadingTx.getVisibility() == View.VISIBLE) {

				loadingTx.setVisibility(View.GONE);

			}
		}

	}

	/**
	 * Runs the venue name search off the UI thread. onPostExecute decides from the venueVector
	 * field, not from the returned string, and keyword keeps the query this task ran with.
	 */
	private class SearchVenueTask extends AsyncTask<String, String, String> {

		String keyword = "";

		protected String doInBackground(String... params) {

			keyword = params[0];

			// The task replaces the venueVector field with a new result object, an empty one when
			// the search fails. The adapter still holds the old reference until setNewList in
			// onPostExecute, so the list changes only on the UI thread.
			venueVector = App.getInstance().getSearchVanues(keyword,
					App.getInstance().getLatitude(),
					App.getInstance().getLongitude());
			if (venueVector == null)
				venueVector = new Vector<Venue>();

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty result leaves loadingTx visible with the no-results text. The tab
			// listeners compare against this exact string, so both literals must stay identical.
			if (!(venueVector != null && venueVector.size() > 0)) {

				venueSearchResult = "Sorry, we couldn't find any results for this search";
				loadingTx.setText(venueSearchResult);

			} else {

				loadingTx.setVisibility(View.GONE);

			}

			mExploreVenueAdapter.setNewList(venueVector);
			mExploreVenueAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Channel counterpart of SearchVenueTask: it stores its result in channelVector, turns a null
	 * result into an empty vector, and sets the same no-results literal the channel tab compares
	 * against.
	 */
	private class SearchChannelTask extends AsyncTask<String, String, String> {

		String keyword = "";

		protected String doInBackground(String... params) {

			keyword = params[0];

			channelVector = App.getInstance().getChannelsByName(keyword,
					App.getInstance().getLatitude(),
					App.getInstance().getLongitude());
			if (channelVector == null)
				channelVector = new Vector<Channel>();

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!(channelVector != null && channelVector.size() > 0)) {

				channelSearchResult = "Sorry, we couldn't find any results for this search";
				loadingTx.setText(channelSearchResult);

			} else {

				loadingTx.setVisibility(View.GONE);

			}

			mExploreChannelAdapter.setNewList(channelVector);
			mExploreChannelAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * The position tag on the row view says what kind of row was clicked (VENUES, CHANNELS or
	 * NOTIFICATION) and the plain tag holds the row's object. Every path returns false, leaving
	 * the list's default click handling in place.
	 */
	private ExpandableListView.OnChildClickListener mItemChildClickListener = new ExpandableListView.OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			Integer position = (Integer) v.getTag(R.string.position);

			if (position == 0)
				return false;

			if (position == DrawerBaseActivity.VENUES) {

				selectedVenue = (Venue) v.getTag();
				handleChildClick(selectedVenue);

			} else if (position == DrawerBaseActivity.CHANNELS) {

				selectedChannel = (Channel) v.getTag();

				// The group decides which channel list travels with the intent, so the opened
				// screen gets the channels of the clicked group. Only MY_OWN rows also clear the
				// unread follow count; channel rows in any other group are ignored.
				if (groupPosition == DrawerBaseActivity.MY_OWN) {

					handleMyChannelClick(selectedChannel, new ArrayList<Channel>(
							MyApplication.myOwnChannels));

					unmarkMyOwnCHannelCount();

				} else if (groupPosition == DrawerBaseActivity.SUBSCRIBED) {

					handleMyChannelClick(selectedChannel, new ArrayList<Channel>(
							MyApplication.subscribedChannels));

				}

			} else if (position == DrawerBaseActivity.NOTIFICATION) {

				Notifications objNotifications = (Notifications) v.getTag();

				// notifyType picks the target: myposts and myinbox open the conversation lists
				// directly, mychannel fetches the conversation first, and the accept and reject
				// types load the channel. Any other type does nothing.
				if (objNotifications.getNotifyType().equals("myposts")) {

					handleMyPostNotifications();

				} else if (objNotifications.getNotifyType().equals("myinbox")) {

					handleMyInboxNotifications();

				} else if (objNotifications.getNotifyType().equals("mychannel")) {

					new GetMessageTask().execute(objNotifications);

				} else if (objNotifications.getNotifyType().equals("myinbox_ch_accept")
						|| objNotifications.getNotifyType().equals("myinbox_ch_reject"))
					new Accept_Reject_Task().execute(objNotifications);

			}
			return false;
		}
	};

	/**
	 * The venue, channel and notification groups are left to the list's own expand and collapse;
	 * every other group is a plain menu entry handed to handleMenuClick.
	 */
	private ExpandableListView.OnGroupClickListener mItemGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {

			if (groupPosition != DrawerBaseActivity.SUBSCRIBED && groupPosition != DrawerBaseActivity.RECENTLY_VISITED && groupPosition != DrawerBaseActivity.FAVORITE
					&& groupPosition != DrawerBaseActivity.RECENTLY_VISITED && groupPosition != DrawerBaseActivity.NEARBY
					&& groupPosition != DrawerBaseActivity.POPULAR && groupPosition != DrawerBaseActivity.MY_OWN
					&& groupPosition != DrawerBaseActivity.SUBSCRIBED && groupPosition != DrawerBaseActivity.NOTIFICATION) {

				handleMenuClick(groupPosition);
			}

			return false;
		}

	};

	private ExpandableListView.OnGroupExpandListener mItemGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		public void onGroupExpand(int groupPosition) {

			Logger.printLog(3, "onGroupExpand LeftSliderMenu "
					+ isSubsOrMyOwnOpen);

			// The mark runs on its own thread; getActivity is checked for null because the
			// fragment may be detached by the time the call returns, and the menu is redrawn only
			// on success.
			if (isSubsOrMyOwnOpen) {

				isSubsOrMyOwnOpen = false;

				new Thread(new Runnable() {

					public void run() {

						boolean isSuccess = App.getInstance()
								.markAllFollowChannelAsRead(
										App.getInstance().getProfile()
												.getUserId());

						Activity activity = getActivity();
						if (isSuccess && activity != null)
							activity.runOnUiThread(new Runnable() {

								public void run() {

									mAdapter.notifyDataSetChanged();
								}
							});

					}
				}).start();

			}

			// The outer condition excludes SUBSCRIBED and RECENTLY_VISITED, so expanding either
			// collapses nothing. Expanding FAVORITE, NEARBY, POPULAR or MY_OWN collapses the other
			// venue and channel groups, and the notification group is never collapsed here.
			if (groupPosition != DrawerBaseActivity.SUBSCRIBED && groupPosition != DrawerBaseActivity.RECENTLY_VISITED) {

				if (groupPosition == DrawerBaseActivity.FAVORITE) {

					mList.collapseGroup(DrawerBaseActivity.MY_OWN);
					mList.collapseGroup(DrawerBaseActivity.RECENTLY_VISITED);
					mList.collapseGroup(DrawerBaseActivity.NEARBY);
					mList.collapseGroup(DrawerBaseActivity.POPULAR);
					mList.collapseGroup(DrawerBaseActivity.SUBSCRIBED);

				} else if (groupPosition == DrawerBaseActivity.RECENTLY_VISITED) {

					mList.collapseGroup(DrawerBaseActivity.MY_OWN);
					mList.collapseGroup(DrawerBaseActivity.FAVORITE);
					mList.collapseGroup(DrawerBaseActivity.NEARBY);
					mList.collapseGroup(DrawerBaseActivity.POPULAR);
					mList.collapseGroup(DrawerBaseActivity.SUBSCRIBED);

				} else if (groupPosition == DrawerBaseActivity.NEARBY) {

					mList.collapseGroup(DrawerBaseActivity.RECENTLY_VISITED);
					mList.collapseGroup(DrawerBaseActivity.FAVORITE);
					mList.collapseGroup(DrawerBaseActivity.SUBSCRIBED);
					mList.collapseGroup(DrawerBaseActivity.POPULAR);
					mList.collapseGroup(DrawerBaseActivity.MY_OWN);

				} else if (groupPosition == DrawerBaseActivity.POPULAR) {

					mList.collapseGroup(DrawerBaseActivity.RECENTLY_VISITED);
					mList.collapseGroup(DrawerBaseActivity.FAVORITE);
					mList.collapseGroup(DrawerBaseActivity.SUBSCRIBED);
					mList.collapseGroup(DrawerBaseActivity.NEARBY);
					mList.collapseGroup(DrawerBaseActivity.MY_OWN);

				} else if (groupPosition == DrawerBaseActivity.MY_OWN) {

					mList.collapseGroup(DrawerBaseActivity.RECENTLY_VISITED);
					mList.collapseGroup(DrawerBaseActivity.FAVORITE);
					mList.collapseGroup(DrawerBaseActivity.NEARBY);
					mList.collapseGroup(DrawerBaseActivity.POPULAR);
					mList.collapseGroup(DrawerBaseActivity.SUBSCRIBED);
					isSubsOrMyOwnOpen = true;

				} else if (groupPosition == DrawerBaseActivity.SUBSCRIBED) {

					mList.collapseGroup(DrawerBaseActivity.RECENTLY_VISITED);
					mList.collapseGroup(DrawerBaseActivity.FAVORITE);
					mList.collapseGroup(DrawerBaseActivity.NEARBY);
					mList.collapseGroup(DrawerBaseActivity.POPULAR);
					mList.collapseGroup(DrawerBaseActivity.MY_OWN);
					isSubsOrMyOwnOpen = true;
				}
			}
		}
	};

	private ExpandableListView.OnGroupCollapseListener mItemGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {

		public void onGroupCollapse(int groupPosition) {

		}

	};

	private MenuExpandableListView.OnScrollChangedListener mMenuScrollListener = new MenuExpandableListView.OnScrollChangedListener() {

		@Override
		public void onScrollChanged() {

		}
	};

	// refresh the inbox and post message counts
	public void updateCount() {

		try {

			// The inbox count is always fetched; the post count only when the user info enables
			// in-app message notifications and a profile exists.
			new GetPrivateConversationCountTask().execute();

			if (MyApplication.objUserInfo != null
					&& MyApplication.objUserInfo.isMessageNotfApp()
					&& App.getInstance().getProfile() != null)
				new GetPublicConversationCountTask().execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Relabels the SIGNIN row for the current profile (an auto profile sees Sign In/Register, any
	 * other Sign Out), then refreshes favorites and recent venues through UpdateMenuTask and both
	 * unread counts.
	 */
	public void leftMenuClicked() {

		try {

			// log out link
			if (DrawerBaseActivity.items != null) {

				DrawerItem item = (DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.SIGNIN);
				if (item != null) {

					if (App.getInstance().getProfile().isAuto())
						item.setmTitle("Sign In/Register");
					else
						item.setmTitle("Sign Out");

					DrawerBaseActivity.items.set(DrawerBaseActivity.SIGNIN, item);
					mAdapter.notifyDataSetChanged();

				}

			}

			new UpdateMenuTask().execute();

			new GetPrivateConversationCountTask().execute();

			if (MyApplication.objUserInfo != null
					&& MyApplication.objUserInfo.isMessageNotfApp()
					&& App.getInstance().getProfile() != null)
				new GetPublicConversationCountTask().execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears App.superVenueParent and MyApplication.appVenue first, so no earlier venue context
	 * carries over. A protected venue with no stored password goes to the host with
	 * PASSWORD_VENUE_REQUEST_CODE; any other venue goes to goToHome. Example: a protected venue
	 * whose password is already stored opens directly.
	 */
	private void handleChildClick(final Venue v) {
		try {
			if (App.getInstance().superVenueParent != null)
				App.getInstance().superVenueParent = null;

			if (MyApplication.appVenue != null)
				MyApplication.appVenue = null;

			selectedVenue = v;

			if (selectedVenue.getIsPasswordProtected()) {

				// Passwords are looked up by the id turned into a string; null means none has been
				// stored.
				String _password = App.getInstance().getVenuePassword(
						selectedVenue.getVenueId() + "");

				if (_password == null)
					leftMenuClicked.handleLeftMenuClick(SliderBaseActivity.PASSWORD_VENUE_REQUEST_CODE, selectedVenue);
				else
					goToHome();

			} else
				goToHome();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks in order: a channel with a URL opens in WebViewActivity; otherwise a missing channel
	 * password, then a missing venue password, sends it to the host's password check; otherwise it
	 * opens in ReadConversationsActivity with the group's channel list.
	 */
	private void handleMyChannelClick(Channel c,
			ArrayList<Channel> channels) {

		try {
			selectedChannel = c;

			String url = selectedChannel.getUrl();

			// The text null counts as no URL, as does an empty one. A url that is itself null
			// throws here and is caught, so nothing opens.
			if (!url.equals("null") && url.length() > 0) {

				String url_value = "";

				// Any existing query string is dropped and replaced with userId and channelId.
				// Example: page?a=1 for user 7 and channel 3 becomes page?userId=7&channelId=3.
				if (url.contains("?"))

					url_value = url.substring(0, url.indexOf("?")) + "?userId="
							+ App.getInstance().getProfile().getUserId()
							+ "&channelId=" + selectedChannel.getChannelId();

				else
					url_value = url + "?userId="
							+ App.getInstance().getProfile().getUserId()
							+ "&channelId=" + selectedChannel.getChannelId();

				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("keyname", url_value);
				startActivity(intent);

			}

			else if (selectedChannel.isPasswordProtected()
					&& App.getInstance().getChannelPassword(
							selectedChannel.getChannelId() + "") == null) {

				leftMenuClicked.handleLeftMenuClick(SliderBaseActivity.PASSWORD_CHANNEL_REQUEST_CODE, selectedChannel);

			}

			else if (selectedChannel.isChannelVenuePasswordProtected()
					&& App.getInstance().getVenuePassword(
							selectedChannel.getChannelVenueId() + "") == null) {

				leftMenuClicked.handleLeftMenuClick(SliderBaseActivity.PASSWORD_CHANNEL_REQUEST_CODE, selectedChannel);

			}

			else {

				// savedChanel is set first because the extras below read from it. CLEAR_TOP makes
				// an existing ReadConversationsActivity in the task come forward and closes the
				// activities above it.
				App.getInstance().savedChanel = selectedChannel;
				Intent intent = new Intent(getActivity(),
						ReadConversationsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("channelId",
						App.getInstance().savedChanel.getChannelId());
				intent.putExtra("venue",
						App.getInstance().savedChanel.getVenueName());
				intent.putExtra("Channels", channels);
				startActivity(intent);

			}

		} catch (Exception t) {
			t.printStackTrace();
		}

	}

	/**
	 * Does nothing when the channel has no unread follow notifications. Otherwise it marks the
	 * channel read off the UI thread and, on success, refetches the owned channels and the total
	 * follow counts, then copies the owned channels into the MY_OWN drawer item on the UI thread.
	 * If the refetch returns no channels, MY_OWN keeps its old children.
	 */
	private void unmarkMyOwnCHannelCount() {

		if (selectedChannel.getFollowNotificationCount() != 0) {

			new Thread(new Runnable() {

				public void run() {

					try {

						boolean isSuccess = App.getInstance()
								.markFollowChannelAsRead(
										App.getInstance().getProfile()
												.getUserId(),
										selectedChannel.getChannelId());

						if (isSuccess) {

							MyApplication.myOwnChannels = App.getInstance()
									.getMyOwnChannels(
											App.getInstance().getProfile()
													.getUserId());

							App.getInstance()
									.getTotalFollowChannelNewMessageCounts(
											App.getInstance().getProfile()
													.getUserId());

							getActivity().runOnUiThread(new Runnable() {

								public void run() {

									if (MyApplication.myOwnChannels != null
											&& MyApplication.myOwnChannels
													.size() > 0) {

										((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.MY_OWN))
												.setChildItem(
														new ArrayList<Object>(
																MyApplication.myOwnChannels));

										mAdapter.notifyDataSetChanged();

									}

								}
							});

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		}

	}

	private void handleMyPostNotifications() {
		Intent intent = new Intent(getActivity(),
				PublicConversationActivity.class);
		startActivity(intent);

	}

	private void handleMyInboxNotifications() {
		Intent intent = new Intent(getActivity(),
				PrivateConversationActivity.class);
		startActivity(intent);

	}

	/**
	 * Makes selectedVenue the saved venue and the profile's venue, then restarts through
	 * App.restart when it has no splash media, or opens SplashScreen with the media key and
	 * calledFrom fav. setRecentVenue runs after either path, and a null venue throws and is
	 * caught.
	 */
	private void goToHome() {
		try {

			App.getInstance().savedVenue = selectedVenue;
			App.getInstance().getProfile()
					.setVenue(App.getInstance().savedVenue);

			if (App.getInstance().savedVenue.getSplashMedia() == null)
				App.getInstance().restart(getActivity());

			else {

				Intent splash = new Intent(getActivity(), SplashScreen.class);
				splash.putExtra("calledFrom", "fav");
				splash.putExtra("key",
						App.getInstance().savedVenue.getSplashMedia()
								.getKeyname());
				startActivity(splash);
			}

			setRecentVenue();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Set the current venue and move it to the top of the recent venues
	private void setRecentVenue() {

		new Thread(new Runnable() {

			public void run() {

				boolean isSuccess = App.getInstance().setCurrentVenue(
						App.getInstance().getProfile().getUserId(),
						App.getInstance().savedVenue.getVenueId());

				if (isSuccess) {

					// Removing first keeps the venue in the list once; contains and remove rely on
					// Venue's equals. Example: recent A, B, C with B saved becomes B, A, C. The
					// list changes only when setCurrentVenue succeeds.
					if (MyApplication.recentVenues
							.contains(App.getInstance().savedVenue))
						MyApplication.recentVenues
								.remove(App.getInstance().savedVenue);

					MyApplication.recentVenues.add(0,
							App.getInstance().savedVenue);

				}

			}
		}).start();

	}

	/**
	 * Maps a plain menu group to its activity, all with CLEAR_TOP. For SIGNIN, a profile that is
	 * not auto gets the sign-out dialog, while an auto profile has its user lists cleared and the
	 * login intent goes to the host with LOGIN_CODE instead of being started here.
	 */
	private void handleMenuClick(int position) {

		try {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			switch (position) {

			case DrawerBaseActivity.HOME:
				intent.setClass(getActivity(), NewHomeActivity.class);
				break;

			case DrawerBaseActivity.INVITE_FRIEND:
				intent.setClass(getActivity(), InviteFriend.class);
				intent.putExtra("operation", 1);
				break;

			case DrawerBaseActivity.MY_POST:
				intent.setClass(getActivity(), PublicConversationActivity.class);
				break;

			case DrawerBaseActivity.INBOX:
				intent.setClass(getActivity(), PrivateConversationActivity.class);
				break;

			case DrawerBaseActivity.PROFILE:
				intent.setClass(getActivity(), ProfileActivity.class);
				break;

			case DrawerBaseActivity.SIGNIN:

				// clear app data here; a signed-in profile clears it in doLogout, once the
				// sign-out is confirmed
				if (App.getInstance().getProfile().isAuto())
					DrawerBaseActivity.clearUserLists();
				intent.setClass(getActivity(), LoginActivity.class);

				break;
			}

			if (position == DrawerBaseActivity.SIGNIN && !App.getInstance().getProfile().isAuto())
				showLogoutAlert();
			else if (position == DrawerBaseActivity.SIGNIN)
				leftMenuClicked.handleLeftMenuClick(SliderBaseActivity.LOGIN_CODE, intent);
			else
				startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Not cancelable, so only a button closes it: Sign Out dismisses and runs doLogout, Cancel
	 * only dismisses.
	 */
	private void showLogoutAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert);
		builder.setMessage(R.string.suresignout);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.signout,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						doLogout();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Clears the user lists and profile, marks the profile returned afterwards as auto, starts
	 * refetching every drawer list and the first notification page (timestamp 0), then restarts.
	 * The refetches run on their own threads, so the restart does not wait for them.
	 */
	private void doLogout() {
		try {

			DrawerBaseActivity.clearUserLists();

			App.getInstance().resetProfile();
			App.getInstance().setProfile(null);

			App.getInstance().getProfile().setAuto(true);

			getFavoriteVenues();
			getRecentVenues();
			getNearbyVenues();
			getPopularVenues();
			getMyOwnChannels();
			getSubscribedChannels();
			getNotificationHistory(0);

			App.getInstance().restart(getActivity());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Refetches favorites when a profile exists and copies a non-empty result into the FAVORITE
	 * drawer item on the UI thread. An empty or null result leaves the item unchanged; exceptions,
	 * including one from a detached fragment whose getActivity is null, are printed.
	 */
	private void getFavoriteVenues() {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (App.getInstance().getProfile() != null)
						MyApplication.favoriteVenues = App.getInstance()
								.getFavorites();

					if (MyApplication.favoriteVenues != null
							&& MyApplication.favoriteVenues.size() > 0) {

						// The copy is made on this thread, so the UI-thread runnable works on a
						// snapshot rather than on the static list.
						final ArrayList<Object> children = new ArrayList<Object>(
								MyApplication.favoriteVenues);

						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.FAVORITE)).setChildItem(children);
								mAdapter.notifyDataSetChanged();
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/**
	 * Same pattern as getFavoriteVenues for RECENTLY_VISITED, fetched by the profile's user id.
	 */
	private void getRecentVenues() {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (App.getInstance().getProfile() != null)
						MyApplication.recentVenues = App.getInstance()
								.getRecentVenue(
										App.getInstance().getProfile()
												.getUserId());

					if (MyApplication.recentVenues != null
							&& MyApplication.recentVenues.size() > 0) {

						final ArrayList<Object> children = new ArrayList<Object>(
								MyApplication.recentVenues);
						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.RECENTLY_VISITED)).setChildItem(children);
								mAdapter.notifyDataSetChanged();
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Unlike the profile lists, this fetches only when the cached list is null or empty, so a
	 * non-empty nearby list is reused as it is.
	 */
	private void getNearbyVenues() {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (MyApplication.nearbyVenue == null
							|| MyApplication.nearbyVenue.size() == 0)
						MyApplication.nearbyVenue = App.getInstance()
								.getVanues(true, 10, 20);

					if (MyApplication.nearbyVenue != null
							&& MyApplication.nearbyVenue.size() > 0) {

						final ArrayList<Object> children = new ArrayList<Object>(
								MyApplication.nearbyVenue);
						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.NEARBY)).setChildItem(children);
								mAdapter.notifyDataSetChanged();
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Same cache rule as getNearbyVenues, filling the POPULAR drawer item.
	 */
	public void getPopularVenues() {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (MyApplication.popularVenue == null
							|| MyApplication.popularVenue.size() == 0)
						MyApplication.popularVenue = App.getInstance()
								.getPopular();

					if (MyApplication.popularVenue != null
							&& MyApplication.popularVenue.size() > 0) {

						final ArrayList<Object> children = new ArrayList<Object>(
								MyApplication.popularVenue);

						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.POPULAR)).setChildItem(children);
								mAdapter.notifyDataSetChanged();
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Same pattern as getFavoriteVenues for MY_OWN, fetched by the profile's user id.
	 */
	protected void getMyOwnChannels() {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (App.getInstance().getProfile() != null)
						MyApplication.myOwnChannels = App.getInstance()
								.getMyOwnChannels(
										App.getInstance().getProfile()
												.getUserId());

					if (MyApplication.myOwnChannels != null
							&& MyApplication.myOwnChannels.size() > 0) {

						final ArrayList<Object> children = new ArrayList<Object>(
								MyApplication.myOwnChannels);

						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.MY_OWN)).setChildItem(children);
								mAdapter.notifyDataSetChanged();
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Same pattern as getMyOwnChannels for the SUBSCRIBED drawer item.
	 */
	public void getSubscribedChannels() {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (App.getInstance().getProfile() != null)
						MyApplication.subscribedChannels = App.getInstance()
								.getSubscribedChannels(
										App.getInstance().getProfile()
												.getUserId());

					if (MyApplication.subscribedChannels != null
							&& MyApplication.subscribedChannels.size() > 0) {

						final ArrayList<Object> children = new ArrayList<Object>(
								MyApplication.subscribedChannels);

						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.SUBSCRIBED)).setChildItem(children);
								mAdapter.notifyDataSetChanged();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * timestamp 0 requests the first page and replaces notificationHistory with it; any other
	 * timestamp appends the page to the existing history. Either way the NOTIFICATION item gets a
	 * copy of the whole history. Example: 20 held plus a page of 10 shows 30; an empty or null
	 * page changes nothing.
	 */
	private void getNotificationHistory(final long timestamp) {

		new Thread(new Runnable() {

			public void run() {

				Vector<Notifications> page = null;

				if (App.getInstance().getProfile() != null)
					page = App.getInstance().getNotificationHistory(
							App.getInstance().getProfile().getUserId(),
							timestamp);

				if (timestamp != 0) {

					if (page != null && page.size() > 0) {

						for (int indx = 0; indx < page.size(); indx++) {

							MyApplication.notificationHistory.add(page
									.get(indx));

						}

						// getActivity is checked because the fragment may be detached when the
						// fetch returns; the appended notifications stay in the static history
						// even then.
						Activity activity = getActivity();
						if (activity == null)
							return;
						activity.runOnUiThread(new Runnable() {

							public void run() {

								if (MyApplication.notificationHistory != null
										&& MyApplication.notificationHistory
												.size() > 0) {

									((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.NOTIFICATION))
											.setChildItem(
													new ArrayList<Object>(
															MyApplication.notificationHistory));

								}

								mAdapter.notifyDataSetChanged();
							}
						});

					}

				} else {

					if (page != null && page.size() > 0) {

						MyApplication.notificationHistory = new Vector<Notifications>(
								page);
						Activity activity = getActivity();
						if (activity == null)
							return;
						activity.runOnUiThread(new Runnable() {

							public void run() {

								if (MyApplication.notificationHistory != null
										&& MyApplication.notificationHistory
												.size() > 0) {

									((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.NOTIFICATION))
											.setChildItem(
													new ArrayList<Object>(
															MyApplication.notificationHistory));

								}

								mAdapter.notifyDataSetChanged();
							}
						});

					}

				}

			}
		}).start();

	}

	/**
	 * Writes the inbox unread count to the static DrawerBaseActivity field off the UI thread and
	 * redraws the menu only when it is positive. An exception returns 0, so the menu is not
	 * redrawn.
	 */
	private class GetPrivateConversationCountTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {

				DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT = App
						.getInstance().getPrivateConversationCount();

				if (DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT > 0)
					return 1;
				else
					return 0;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 1
					&& DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT > 0) {

				// update count
				mAdapter.notifyDataSetChanged();

			}
		}

	}

	/**
	 * Returns 1 for a positive post count, 0 for zero or less, and -1 on an exception. Only 1
	 * updates MyApplication.Total_Bages, which adds the inbox count as last stored by the private
	 * count task to the post count.
	 */
	private class GetPublicConversationCountTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {

				DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT = App
						.getInstance().getPublicConversationCount();

				if (DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT > 0)
					return 1;
				else
					return 0;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 1) {

				// Total unseen post and inbox messages
				MyApplication.Total_Bages = DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT
						+ DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT;

				// update count
				if (DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT > 0)
					mAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * A channel or venue password not stored yet is asked for first, as in handleMyChannelClick:
	 * the channel goes to the host's password check, and true is returned.
	 */
	private boolean askedForPassword(Channel channel) {
		if ((channel.isPasswordProtected() && App.getInstance().getChannelPassword(
				channel.getChannelId() + "") == null)
				|| (channel.isChannelVenuePasswordProtected() && App.getInstance()
						.getVenuePassword(channel.getChannelVenueId() + "") == null)) {
			leftMenuClicked.handleLeftMenuClick(SliderBaseActivity.PASSWORD_CHANNEL_REQUEST_CODE, channel);
			return true;
		}
		return false;
	}

	/**
	 * Loads the channel named in an accept or reject notification. It opens
	 * ReadConversationsActivity with an empty channel list and finishes the host, or hands a
	 * channel whose password is not stored yet to the host's password check.
	 */
	private class Accept_Reject_Task extends
			AsyncTask<Notifications, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Notifications... params) {

			// Runs between showProgressDialog and closeProgressDialog; the loaded channel is kept
			// in App.savedChanel, which onPostExecute reads.
			App.getInstance().savedChanel = App.getInstance().getChannelInfo(
					params[0].getChannelId());
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (askedForPassword(App.getInstance().savedChanel))
				return;

			Intent intent = new Intent(getActivity(),
					ReadConversationsActivity.class);
			intent.putExtra("channelId", App.getInstance().savedChanel
					.getChannelId());
			intent.putExtra("Channels", new ArrayList<Object>());
			startActivity(intent);
			// Finishing the host removes it from the back stack, so Back from the channel screen
			// does not return to it.
			getActivity().finish();
		}
	}

	/**
	 * The conversation gets a minimal Channel holding only its id and name. "NA" is sent when
	 * there is no media, or when the profile image is missing or not of category "profile". A
	 * conversation that cannot be fetched opens nothing.
	 */
	private class GetMessageTask extends
			AsyncTask<Notifications, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Notifications... params) {

			Conversation objConversation = App.getInstance()
					.getConversationInfo(params[0].getConversationId());

			if (objConversation != null) {

				Channel objChannel = new Channel();
				objChannel.setChannelId(objConversation.getChannelId());
				objChannel.setName(objConversation.getChannelName());
				objConversation.setObjChannel(objChannel);
				App.getInstance().savedConversation = objConversation;

				return 1;
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (result != 1)
				return;

			Intent intent = new Intent(getActivity(), CommentsActivity.class);
			intent.putExtra("conversation", App.getInstance().savedConversation);
			intent.putExtra("conversationId", App.getInstance().savedConversation.getConversationId());
			// channelId and venueId are sent as strings by prefixing an empty string, while
			// conversationId keeps its own type.
			intent.putExtra("channelId", "" + App.getInstance().savedConversation.getChannelId());
			intent.putExtra("venueId", "" + App.getInstance().savedConversation.getVenueId());
			if (App.getInstance().savedConversation.getObjMediaListBean() != null)
				intent.putExtra("mediakey", App.getInstance().savedConversation.getObjMediaListBean()
						.getKeyname());
			else
				intent.putExtra("mediakey", "NA");

			// full is added only when there is media; unlike mediakey and profilekey, it has no NA
			// fallback.
			if (App.getInstance().savedConversation.getObjMediaListBean() != null)
				intent.putExtra("full", App.getInstance().savedConversation.getObjMediaListBean()
						.getFullLocal());
			if (App.getInstance().savedConversation.getObjProfileImageMedia() != null
					&& App.getInstance().savedConversation.getObjProfileImageMedia().getCategory().equalsIgnoreCase("profile"))
				intent.putExtra("profilekey", App.getInstance().savedConversation
								.getObjProfileImageMedia().getKeyname());
			else
				intent.putExtra("profilekey", "NA");
			intent.putExtra("calledfrom", false);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Opens a channel on its own: the Channels extra holds just this one channel, and the host
	 * activity is finished. A channel whose password is not stored yet goes to the host's
	 * password check instead.
	 */
	private class OpenChannelScreen extends
			AsyncTask<Integer, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			App.getInstance().savedChanel = App.getInstance().getChannelInfo(
					params[0]);
			// selectedChannel is updated too, so it matches the channel just loaded.
			selectedChannel = App.getInstance().savedChanel;

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (askedForPassword(App.getInstance().savedChanel))
				return;

			ArrayList<Channel> channels = new ArrayList<Channel>();
			channels.add(App.getInstance().savedChanel);

			Intent intent = new Intent(getActivity(),
					ReadConversationsActivity.class);
			intent.putExtra("channelId", App.getInstance().savedChanel
					.getChannelId());
			intent.putExtra("Channels", channels);
			intent.putExtra("home", false);

			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Fills the FAVORITE and RECENTLY_VISITED drawer items, fetching each list only when its
	 * MyApplication cache is null or empty. Recent venues are set only when non-empty. The values
	 * passed to publishProgress are not read; each call just makes onProgressUpdate redraw the
	 * menu on the UI thread.
	 */
	private class UpdateMenuTask extends
			AsyncTask<Void, Integer, Integer> {

		Vector<Venue> tempVenue = null;

		@Override
		protected Integer doInBackground(Void... params) {

			if (MyApplication.favoriteVenues == null
					|| MyApplication.favoriteVenues.size() == 0) {
				tempVenue = App.getInstance().getFavorites();
				MyApplication.favoriteVenues = tempVenue;

			} else
				tempVenue = MyApplication.favoriteVenues;

			// update data
			if (tempVenue != null && tempVenue.size() > 0) {

				((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.FAVORITE)).setChildItem(
						new ArrayList<Object>(tempVenue));
			}

			else {

				// The placeholder named None goes only into the drawer item;
				// MyApplication.favoriteVenues keeps the empty or null fetch result, so the next
				// run fetches again.
				Venue venue = new Venue();
				venue.setName("None");

				tempVenue = new Vector<Venue>();
				tempVenue.add(venue);

				((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.FAVORITE)).setChildItem(
						new ArrayList<Object>(tempVenue));

			}

			// set progress
			publishProgress(1);

			if (MyApplication.recentVenues == null
					|| MyApplication.recentVenues.size() == 0) {

				tempVenue = App.getInstance().getRecentVenue(
						App.getInstance().getProfile().getUserId());
				MyApplication.recentVenues = tempVenue;
			} else
				tempVenue = MyApplication.recentVenues;

			// update data
			if (tempVenue != null && tempVenue.size() > 0) {
				((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.RECENTLY_VISITED)).setChildItem(
						new ArrayList<Object>(tempVenue));
				// set progress
				publishProgress(2);
			}

			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Renders venue search results from a vector shared with the fragment until setNewList swaps
	 * it. getView inflates a fresh explore_list_item row on every call and tags it with its Venue,
	 * which the explore item click listener reads.
	 */
	public class ExploreVenueAdapter extends BaseAdapter implements
			ListAdapter {

		private Vector<Venue> list;
		private Context context;
		private FullImageLoader objImageLoader = null;

		public ExploreVenueAdapter(Context context, Vector<Venue> list) {
			this.context = context;
			this.list = list;
			objImageLoader = new FullImageLoader(this.context, false, 2);
		}

		/**
		 * Only swaps the reference; callers follow it with notifyDataSetChanged so the list
		 * redraws.
		 */
		public void setNewList(Vector<Venue> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int pos) {
			return list.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Venue entry = null;

			if (list != null && !list.isEmpty())
				entry = list.get(position);

			View view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.explore_list_item, null);

			if (entry != null) {
				ImageView venueImage = (ImageView) view
						.findViewById(R.id.explore_venue_image);

				// The thumbnail comes from the venue's welcome screen media, or a default location
				// image when there is none.
				if (entry.getWelcomeScreen() != null) {

					objImageLoader.DisplayImage(entry.getWelcomeScreen()
							.getKeyname(), venueImage, "Thumb");
				} else
					venueImage.setImageResource(R.drawable.default_location);

				TextView text = (TextView) view
						.findViewById(R.id.explore_venue_name);
				text.setText(entry.getName());

				ImageView lock = (ImageView) view.findViewById(R.id.explore_lock);
				if (entry.getIsPasswordProtected())
					lock.setVisibility(View.VISIBLE);
				else
					lock.setVisibility(View.INVISIBLE);

				ImageView fav = (ImageView) view.findViewById(R.id.explore_fav);

				// The favorite marker relies on Venue's equals through contains, so a search
				// result equal to a stored favorite shows it.
				if (MyApplication.favoriteVenues != null
						&& MyApplication.favoriteVenues.size() > 0
						&& MyApplication.favoriteVenues.contains(entry))
					fav.setVisibility(View.VISIBLE);
				else
					fav.setVisibility(View.INVISIBLE);

				view.setTag(entry);
			}

			return view;

		}

		public void onClick(View v) {

		}

	}

	/**
	 * Channel counterpart of ExploreVenueAdapter. Each row also shows the channel's venue name,
	 * and the lock shows for private channels as well as password-protected ones.
	 */
	public class ExploreChannelAdapter extends BaseAdapter implements
			ListAdapter {

		private Vector<Channel> list;
		private Context context;
		private FullImageLoader objImageLoader = null;

		public ExploreChannelAdapter(Context context, Vector<Channel> list) {
			this.context = context;
			this.list = list;
			objImageLoader = new FullImageLoader(this.context, false, 2);
		}

		public void setNewList(Vector<Channel> list) {
			this.list = list;
		}

		public int getCount() {

			return list.size();
		}

		public Object getItem(int pos) {
			return list.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			try {

				Channel entry = null;

				if (list != null && !list.isEmpty())
					entry = list.get(position);

				View view = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.explore_channel_item, null);
				// The new row replaces convertView so it is what gets returned; if inflating
				// throws, the caller's convertView is returned instead.
				convertView = view;

				if (entry != null) {

					ImageView channelImage = (ImageView) view
							.findViewById(R.id.explore_channel_image);

					if (entry.getChannelBgHome() != null) {

						objImageLoader.DisplayImage(entry.getChannelBgHome()
								.getKeyname(), channelImage, "Thumb");
					} else
						channelImage.setImageResource(R.drawable.thumb_channel);

					TextView venue = (TextView) view
							.findViewById(R.id.explore_venue_name);
					venue.setText(entry.getVenueName());

					TextView text = (TextView) view
							.findViewById(R.id.explore_item_name);

					text.setText(entry.getName());

					ImageView lock = (ImageView) view.findViewById(R.id.explore_lock);

					if (entry.isPasswordProtected() || entry.isPrivateChannel())
						lock.setVisibility(View.VISIBLE);
					else
						lock.setVisibility(View.INVISIBLE);

					view.setTag(entry);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;

		}

		public void onClick(View v) {

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Progress dialog */
	private ProgressDialog progressDialog = null;

	/**
	 * Shows an indeterminate dialog, then turns off cancelling so Back cannot dismiss it while a
	 * task runs. The key listener also consumes search key events that are not repeats.
	 */
	public void showProgressDialog() {
		try {
			progressDialog = ProgressDialog.show(getActivity(), "",
					"Loading. Please wait...", true, true);

			progressDialog.setCancelable(false);

			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
						return true;

					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no dialog was shown; exceptions from dismiss are printed and ignored.
	 */
	public void closeProgressDialog() {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
