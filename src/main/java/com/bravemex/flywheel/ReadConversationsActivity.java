/*
 * Shows the conversations of one channel in a pull-to-refresh list, above a strip of sibling
 * channels the user can switch to. Older pages load when the list is scrolled to its end, and
 * newer posts load on a pull or on resume. The current channel lives in
 * App.getInstance().savedChanel and the static channelId. LoadChannelTask fetches the channel
 * details, follow and access status and members, then the first page; ConversationTask extends the
 * list at either end, anchored on the first or last timestamp. Each task captures channelId when
 * created and drops its result if the channel has changed since. Picture posts, cover changes,
 * password prompts and right-menu actions return through onActivityResult or ChannelTask, and
 * reach the menus through RightSliderMenu's static flags.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.adapter.Gallery_Adapter;
import com.bravemex.flywheel.adapter.PullToRefreshListView;
import com.bravemex.flywheel.adapter.ReadConversationAdapter;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.sliders.LeftSliderMenu;
import com.bravemex.flywheel.sliders.RightSliderMenu;
import com.bravemex.flywheel.sliders.SliderBaseActivity;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

/**
 * The channel screen: conversations of one channel, the strip of its sibling channels, the left
 * menu (LeftSliderMenu) and the channel panel on the right (RightSliderMenu).
 */
public class ReadConversationsActivity extends SliderBaseActivity implements
		LeftSliderMenu.LeftMenuClickHandler, RightSliderMenu.RightMenuClickHandler {

	/** Sent after a post or a follow-up; the venue feed and "My posts" reload on it. */
	public static final String FOLLOW_UP_ACTION = "com.bravemex.followup";
	/**
	 * List scroll position saved in onPause and restored after the next full load; switchChannel
	 * clears it so a new channel opens at the top.
	 */
	public static Parcelable state = null;
	/**
	 * Channel on screen; tasks compare their captured copy with it to discard results for a
	 * channel left behind.
	 */
	public static int channelId = 0;
	public static View selChannelView = null;
	/**
	 * When true at onResume, that resume skips the newer-posts fetch; onResume always clears it
	 * afterwards.
	 */
	public static boolean isFromFollowupMsg = false;
	/**
	 * Viewer's access-request state for the current channel; LoadChannelTask overwrites it and
	 * RequestAccessTask sets it to pending.
	 */
	public static int accessStatus = MyApplication.REQUEST_NEW;
	/**
	 * Members of a private channel, replaced after each load and after member actions; empty for
	 * other channels.
	 */
	public static ArrayList<UserInfo> membersOfChannel = new ArrayList<UserInfo>();

	private static final int ADD_CONVERSATION_CODE = 91;
	private static final int GALLERY_POST_CODE = 6;
	private static final int COVER_CAMERA_CODE = 7;
	private static final int COVER_GALLERY_CODE = 8;
	/**
	 * Size of each incremental fetch, and the value NewHomeActivity.MY_START_CONV_COUNT is reset
	 * to on a channel switch.
	 */
	private static final int PAGE = 20;

	private ArrayList<Channel> channels = null;
	private Vector<Conversation> conversations = new Vector<Conversation>();
	private ReadConversationAdapter adapter = null;
	private PullToRefreshListView list = null;
	private LinearLayout strip = null, privateLayout = null, postLayout = null;
	private TextView title = null, bages = null, noConversation = null, privateText = null;
	private Button request = null;
	private Channel pendingChannel = null;
	private String coverPath = null;
	/**
	 * isLoading keeps the scroll listener and onResume from starting overlapping fetches; hasOlder
	 * stays true while the last page came back full; isFirstTime stops the first onResume from
	 * refetching on top of onCreate's load.
	 */
	private boolean isLoading = false, hasOlder = false, isFirstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readconversation);
		setBehindContentView(R.layout.leftslidermenu);

		channelId = getIntent().getIntExtra("channelId", 0);
		channels = new ArrayList<Channel>();
		// Each element is cast to Channel, so the extra must hold only channels.
		ArrayList<?> extra = (ArrayList<?>) getIntent().getSerializableExtra("Channels");
		if (extra != null)
			for (Object o : extra)
				channels.add((Channel) o);
		// Only a missing or different saved channel is replaced by the matching list entry; if
		// nothing matches, the old saved channel stays.
		if (App.getInstance().savedChanel == null || App.getInstance().savedChanel.getChannelId() != channelId)
			for (Channel c : channels)
				if (c.getChannelId() == channelId)
					App.getInstance().savedChanel = c;
		// Makes sure the current channel appears in the strip, placed first.
		if (!channels.contains(App.getInstance().savedChanel))
			channels.add(0, App.getInstance().savedChanel);
		// Home shows its channel page again when this screen closes.
		if (getIntent().getBooleanExtra("home", false))
			setResult(RESULT_FIRST_USER);

		title = (TextView) findViewById(R.id.title);
		bages = (TextView) findViewById(R.id.bages);
		strip = (LinearLayout) findViewById(R.id.gallery_hori);
		noConversation = (TextView) findViewById(R.id.noconversation);
		privateLayout = (LinearLayout) findViewById(R.id.private_access_layout);
		privateText = (TextView) findViewById(R.id.privatechannelName);
		postLayout = (LinearLayout) findViewById(R.id.postlayout);
		request = (Button) findViewById(R.id.request);
		request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RequestAccessTask().execute();
			}
		});
		findViewById(R.id.ltSlider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		findViewById(R.id.rtSlider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSecondaryMenu();
			}
		});
		findViewById(R.id.startYakking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReadConversationsActivity.this, NewConversation.class);
				intent.putExtra("calledFrom", 1);
				intent.putExtra("id", channelId);
				startActivityForResult(intent, ADD_CONVERSATION_CODE);
			}
		});
		findViewById(R.id.captureMedia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMediaPopup();
			}
		});

		list = (PullToRefreshListView) findViewById(R.id.list);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A newer-posts fetch needs a first element as its anchor, so with an empty list
				// the refresh header is simply closed.
				if (conversations.size() > 0)
					new ConversationTask("new").execute();
				else
					list.onRefreshComplete();
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Loads the next older page once the last row is visible, unless a fetch is
				// running or the previous page came back short.
				if (hasOlder && !isLoading && conversations.size() > 0 && first + visible >= total)
					new ConversationTask("old").execute();
			}
		});

		// Reset before the load so the right menu never shows members carried over from another
		// channel.
		membersOfChannel = new ArrayList<UserInfo>();
		// The flags come from the saved channel here and are set again once LoadChannelTask brings
		// fresh details.
		setMenuFlags();
		initLeftSLider();
		initRightSLider();
		fillStrip();
		new LoadChannelTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBadge();
		// A new Timer on every resume, because onPause cancels the old one and a cancelled Timer
		// cannot be scheduled again.
		timer = new Timer();
		objUpdateTimerTask = new UpdateTimerTask();
		timer.schedule(objUpdateTimerTask, MyApplication.COUNT_REFRESH_INTERVAL_SECS,
				MyApplication.COUNT_REFRESH_INTERVAL_SECS);
		// Back from the comments the list stays as it was; otherwise newer posts are fetched.
		if (!isFirstTime && !isFromFollowupMsg && !isLoading && conversations.size() > 0)
			new ConversationTask("new").execute();
		isFromFollowupMsg = false;
		isFirstTime = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		timer.cancel();
		// With an empty list, the position saved earlier is kept rather than overwritten.
		if (conversations.size() > 0)
			state = list.onSaveInstanceState();
	}

	// ---------------- channel strip ----------------

	private void fillStrip() {
		// Rebuilt from scratch each time so the highlighted bubble follows channelId; the click
		// handler expects each bubble's tag to be its Channel.
		strip.removeAllViews();
		Gallery_Adapter galleryAdapter = new Gallery_Adapter(this, channelId, selChannelView, channels);
		for (int i = 0; i < galleryAdapter.getCount(); i++) {
			View bubble = galleryAdapter.getView(i, null, strip);
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChannel((Channel) v.getTag());
				}
			});
			strip.addView(bubble);
		}
	}

	/** Switches this screen to another channel, asking for its password first where needed. */
	private void openChannel(Channel c) {
		String url = c.getUrl();
		// A channel with a URL that is not a social stream opens as a web page instead; the
		// literal "null" counts as no URL.
		if (!url.equals("null") && url.length() > 0 && !c.getSocialStream()) {
			// Drops any existing query and appends the user and channel ids, so "a/b?x=1" becomes
			// "a/b?userId=5&channelId=9".
			String link = (url.contains("?") ? url.substring(0, url.indexOf("?")) : url) + "?userId="
					+ App.getInstance().getProfile().getUserId() + "&channelId=" + c.getChannelId();
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("keyname", link);
			intent.putExtra("donate", c.ismDonnateChannel());
			intent.putExtra("cid", c.getChannelId());
			startActivity(intent);
			return;
		}
		// Creators skip both password checks.
		boolean creator = c.getCreatedUserId() == App.getInstance().getProfile().getUserId();
		// Remembered so the PASSWORD_CHANNEL_REQUEST_CODE result can switch to it once a prompt
		// succeeds.
		pendingChannel = c;
		// Prompts only when no password is stored; the venue prompt is tried only when the channel
		// itself needs none.
		if (!creator && c.isPasswordProtected() && App.getInstance().getChannelPassword("" + c.getChannelId()) == null) {
			Intent intent = new Intent(this, ProtectedChannelVerification.class);
			intent.putExtra("channelId", "" + c.getChannelId());
			intent.putExtra("channelName", c.getName());
			intent.putExtra("channelcreator", c.getCreateNickname());
			intent.putExtra("creatoruid", c.getCreatedUserId());
			intent.putExtra("customMessage", c.getPrivateMessage());
			startActivityForResult(intent, PASSWORD_CHANNEL_REQUEST_CODE);
		} else if (!creator && c.isChannelVenuePasswordProtected()
				&& App.getInstance().getVenuePassword("" + c.getChannelVenueId()) == null) {
			Intent intent = new Intent(this, ProtectedVenueVerification.class);
			intent.putExtra("venueId", "" + c.getChannelVenueId());
			intent.putExtra("venueName", c.getVenueName());
			intent.putExtra("creatorName", c.getCreatorUserVenueName());
			intent.putExtra("creatorId", c.getCreatedUserIdVenue());
			// Both prompts answer under PASSWORD_CHANNEL_REQUEST_CODE, so either success ends in
			// switchChannel with pendingChannel.
			startActivityForResult(intent, PASSWORD_CHANNEL_REQUEST_CODE);
		} else
			switchChannel(c);
	}

	private void switchChannel(Channel c) {
		App.getInstance().savedChanel = c;
		channelId = c.getChannelId();
		if (!channels.contains(c))
			channels.add(c);
		// With the saved position cleared and the first-page count back at one page, the new
		// channel starts at its newest posts.
		state = null;
		NewHomeActivity.MY_START_CONV_COUNT = PAGE;
		// Cleared and the adapter notified so the old channel's rows vanish before the new load
		// finishes.
		conversations.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		fillStrip();
		// Closes any open side menu so the list is visible.
		getSlidingMenu().showContent();
		new LoadChannelTask().execute();
	}

	// ---------------- loading ----------------

	private boolean isOwner() {
		// Needs savedChanel to be set; compares its creator with the signed-in user.
		return App.getInstance().savedChanel.getCreatedUserId() == App.getInstance().getProfile().getUserId();
	}

	/** The viewer's standing, as the right menu reads it. */
	private void setMenuFlags() {
		Channel c = App.getInstance().savedChanel;
		RightSliderMenu.isOwnChannel = isOwner();
		// Super-user status reads as false until MyApplication.objUserInfo is loaded.
		RightSliderMenu.isSuperUser = MyApplication.objUserInfo != null && MyApplication.objUserInfo.isSuperUser();
		RightSliderMenu.isVenueOwner = c.getCreatedUserIdVenue() == App.getInstance().getProfile().getUserId();
		RightSliderMenu.isPrivateChannel = c.isPrivateChannel();
		RightSliderMenu.isProtected = c.isPasswordProtected();
		RightSliderMenu.isPremium = c.isPremiumChannel();
	}

	/** Private channels show their conversations to the owner and to accepted members only. */
	private boolean canRead() {
		// Reads accessStatus, so that field must already be set for this channel, as
		// LoadChannelTask does before calling it.
		return !App.getInstance().savedChanel.isPrivateChannel() || isOwner()
				|| accessStatus == MyApplication.REQUEST_ACCEPTED;
	}

	/**
	 * Chooses the private call or the public/protected one by the channel's type; callers pass ts
	 * 0 and an empty direction for the first page, or an anchor timestamp with "new" or "old".
	 */
	private Vector<Conversation> fetch(long ts, String topOrDown, int count) {
		Channel c = App.getInstance().savedChanel;
		int userId = App.getInstance().getProfile().getUserId();
		if (c.isPrivateChannel())
			return App.getInstance().getConversations_forPrivateChannel(channelId, ts, topOrDown, NewConversation.authToken(c, channelId), count,
					"private", userId);
		return App.getInstance().getConversations(channelId, ts, topOrDown, NewConversation.authToken(c, channelId), count,
				c.isPasswordProtected() ? "protected" : "public", userId);
	}

	/** Channel details, the viewer's standing in it, its members, then the first page. */
	private class LoadChannelTask extends AsyncTask<Void, Void, Vector<Conversation>> {
		/**
		 * Captured when the task is created; if the user switches channel meanwhile, onPostExecute
		 * drops the result.
		 */
		private final int forChannel = channelId;
		private ArrayList<UserInfo> members = null;

		@Override
		protected void onPreExecute() {
			isLoading = true;
			title.setText(App.getInstance().savedChanel.getName());
		}

		@Override
		protected Vector<Conversation> doInBackground(Void... params) {
			int userId = App.getInstance().getProfile().getUserId();
			Channel info = App.getInstance().getChannelInfo(forChannel);
			if (info != null) {
				// Keeps the channel type from the saved channel and takes everything else from the
				// server's copy.
				info.setChannelType(App.getInstance().savedChanel.getChannelType());
				App.getInstance().savedChanel = info;
			}
			Channel c = App.getInstance().savedChanel;
			RightSliderMenu.isSubscribed = App.getInstance().getChannelFollowStatus(userId, forChannel);
			accessStatus = App.getInstance().getChannelAccessStatus(userId, forChannel);
			// Owners, and viewers holding a stored password for a protected channel, count as
			// accepted whatever the server reports.
			if (isOwner() || (c.isPasswordProtected() && App.getInstance().getChannelPassword("" + forChannel) != null))
				accessStatus = MyApplication.REQUEST_ACCEPTED;
			if (c.isPrivateChannel())
				members = App.getInstance().getPrivateChannelUsers(userId, forChannel);
			// Never left null, so membersOfChannel always holds a list after a load.
			if (members == null)
				members = new ArrayList<UserInfo>();
			// A null result tells onPostExecute to show the access-request panel instead of the
			// list.
			if (!canRead())
				return null;
			// MY_START_CONV_COUNT grows as older pages are appended, so a reload brings back as
			// many rows as were shown before.
			return fetch(0, "", NewHomeActivity.MY_START_CONV_COUNT);
		}

		@Override
		protected void onPostExecute(Vector<Conversation> result) {
			// Cleared before the stale-channel check so a discarded result does not block later
			// fetches.
			isLoading = false;
			if (forChannel != channelId)
				return;
			Channel c = App.getInstance().savedChanel;
			title.setText(c.getName());
			membersOfChannel = members;
			setMenuFlags();
			objRightSliderMenu.resetEditMode();
			// Read-only channels take posts from their owner, the venue owner and super users.
			boolean canPost = !c.isReadOnly() || RightSliderMenu.isOwnChannel || RightSliderMenu.isVenueOwner
					|| RightSliderMenu.isSuperUser;
			if (result == null) {
				privateLayout.setVisibility(View.VISIBLE);
				postLayout.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
				noConversation.setVisibility(View.GONE);
				showAccessState();
				return;
			}
			privateLayout.setVisibility(View.GONE);
			postLayout.setVisibility(canPost ? View.VISIBLE : View.GONE);
			list.setVisibility(View.VISIBLE);
			conversations = result;
			// A full first page suggests more exist: with a count of 20, 20 rows enables older
			// paging and 12 rows does not.
			hasOlder = result.size() >= NewHomeActivity.MY_START_CONV_COUNT;
			// A new adapter per load, built on the result Vector that later ConversationTask
			// results extend in place.
			adapter = new ReadConversationAdapter(ReadConversationsActivity.this, conversations, c.getName(),
					c.getVenueName());
			list.setAdapter(adapter);
			// Restores the position saved in onPause only after the adapter is set, so the rows
			// exist.
			if (state != null)
				list.onRestoreInstanceState(state);
			noConversation.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void showAccessState() {
		String name = App.getInstance().savedChanel.getName();
		// A pending request disables the button so it is not sent twice; any other status lets the
		// user ask again.
		if (accessStatus == MyApplication.REQUEST_PENDING) {
			privateText.setText(name + ": " + getString(R.string.requestpending));
			request.setEnabled(false);
		} else {
			privateText.setText(name + ": " + getString(R.string.reqprvtchnlowner));
			request.setEnabled(true);
		}
	}

	/** "new" puts newer posts at the head, "old" appends older ones. */
	private class ConversationTask extends AsyncTask<Void, Void, Vector<Conversation>> {
		private final String topOrDown;
		private final int forChannel = channelId;

		ConversationTask(String topOrDown) {
			this.topOrDown = topOrDown;
		}

		@Override
		protected void onPreExecute() {
			isLoading = true;
		}

		@Override
		protected Vector<Conversation> doInBackground(Void... params) {
			// Anchors on the newest post for "new" and on the oldest for "old"; every caller
			// checks the list is non-empty, since firstElement and lastElement throw on an empty
			// Vector.
			Conversation anchor = topOrDown.equals("new") ? conversations.firstElement() : conversations.lastElement();
			return fetch(anchor.getTimestamp(), topOrDown, PAGE);
		}

		@Override
		protected void onPostExecute(Vector<Conversation> result) {
			isLoading = false;
			// Only the pull gesture opens the refresh header, so only "new" closes it.
			if (topOrDown.equals("new"))
				list.onRefreshComplete();
			// Drops a failed fetch or one for a channel left behind; isLoading is already cleared.
			if (forChannel != channelId || result == null)
				return;
			if (topOrDown.equals("old")) {
				// A short page means the oldest post has been reached, so scrolling stops asking.
				hasOlder = result.size() >= PAGE;
				// Growing the count lets a later full reload fetch every row now shown: 20, then
				// 20 more, gives 40.
				NewHomeActivity.MY_START_CONV_COUNT += result.size();
				conversations.addAll(result);
			} else
				conversations.addAll(0, result);
			// Both branches change the adapter's Vector in place, so a notify is enough to show
			// the new rows.
			adapter.notifyDataSetChanged();
			noConversation.setVisibility(conversations.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	private class RequestAccessTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return App.getInstance().requestChannelAccess(App.getInstance().getProfile().getUserId(), channelId);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				// Marked pending locally so the panel reflects the request without a reload.
				accessStatus = MyApplication.REQUEST_PENDING;
				Toast.makeText(ReadConversationsActivity.this, R.string.reqsenttoowner, Toast.LENGTH_LONG).show();
				showAccessState();
			} else
				Toast.makeText(ReadConversationsActivity.this, "Error, please try again", Toast.LENGTH_LONG).show();
		}
	}

	private void showBadge() {
		String count = DrawerBaseActivity.COUNT_BAGES;
		// Hides the badge when the count is empty or begins with "0".
		if (count != null && count.length() > 0 && !count.startsWith("0")) {
			bages.setText(count);
			bages.setVisibility(View.VISIBLE);
		} else
			bages.setVisibility(View.GONE);
	}

	// ---------------- posting a picture ----------------

	private void showMediaPopup() {
		View popView = LayoutInflater.from(this).inflate(R.layout.new_bg_menu, null);
		final PopupWindow popup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setAnimationStyle(R.style.Animation_InOut);
		popup.showAtLocation((View) findViewById(R.id.readConversationLayout), Gravity.BOTTOM, 0, 0);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				if (v.getId() == R.id.gallery) {
					Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
					gallery.setType("image/*");
					startActivityForResult(gallery, GALLERY_POST_CODE);
				} else if (v.getId() != R.id.ch_bg_cancel) {
					Intent intent = new Intent(ReadConversationsActivity.this, CameraActivity.class);
					intent.putExtra("id", channelId);
					intent.putExtra("talking", v.getId() == R.id.talking);
					// Returns under ADD_CONVERSATION_CODE so a finished post refreshes the list.
					startActivityForResult(intent, ADD_CONVERSATION_CODE);
				}
			}
		};
		popView.findViewById(R.id.camera).setOnClickListener(click);
		popView.findViewById(R.id.gallery).setOnClickListener(click);
		popView.findViewById(R.id.talking).setOnClickListener(click);
		popView.findViewById(R.id.ch_bg_cancel).setOnClickListener(click);
	}

	private static File newImageFile() {
		// Hidden folder on external storage; mkdirs changes nothing when the folder already
		// exists.
		File dir = new File(Environment.getExternalStorageDirectory(), ".BraveMex");
		dir.mkdirs();
		return new File(dir, ImageFileManipulation.getFileName() + ".jpeg");
	}

	/** Copies a picked picture into a file of its own so it can be uploaded. */
	private File copyPicked(Uri uri) throws Exception {
		File file = newImageFile();
		InputStream is = getContentResolver().openInputStream(uri);
		OutputStream os = new FileOutputStream(file);
		// Any failure here propagates to onActivityResult, which logs it and abandons that step.
		Utils.CopyStream(is, os);
		os.close();
		is.close();
		return file;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed screens are ignored, including password prompts, so the current
		// channel stays.
		if (resultCode != Activity.RESULT_OK)
			return;
		try {
			switch (requestCode) {
			case ADD_CONVERSATION_CODE:
				// After a new post, fetch newer rows when there is an anchor, otherwise run a full
				// load.
				if (conversations.size() > 0)
					new ConversationTask("new").execute();
				else
					new LoadChannelTask().execute();
				sendBroadcast(new Intent(FOLLOW_UP_ACTION));
				break;
			case GALLERY_POST_CODE:
				// The picked picture is copied to a local file first, then handed to
				// NewConversation by path, name and file URI.
				File picked = copyPicked(data.getData());
				Intent intent = new Intent(this, NewConversation.class);
				intent.putExtra("imagePath", picked.getAbsolutePath());
				intent.putExtra("currentFileName", picked.getName());
				intent.putExtra("imageUri", Uri.fromFile(picked).toString());
				intent.putExtra("calledFrom", 1);
				intent.putExtra("audioname", "");
				intent.putExtra("talking", false);
				intent.putExtra("id", channelId);
				startActivityForResult(intent, ADD_CONVERSATION_CODE);
				break;
			case COVER_GALLERY_CODE:
				// A gallery cover is copied into coverPath and then shares the camera branch,
				// whose coverPath was set before the capture began.
				coverPath = copyPicked(data.getData()).getAbsolutePath();
				// falls through: both end with the picture in coverPath
			case COVER_CAMERA_CODE:
				HashMap<String, String> picture = new HashMap<String, String>();
				picture.put("imageUri", Uri.fromFile(new File(coverPath)).toString());
				// Shows the picture in the right menu first; ChannelTask action 0 then uploads it
				// from coverPath.
				objRightSliderMenu.setChannelPicture(picture);
				new ChannelTask(0, null).execute();
				break;
			case PASSWORD_CHANNEL_REQUEST_CODE:
				// Reached only after a password screen succeeded for pendingChannel.
				switchChannel(pendingChannel);
				break;
			case PASSWORD_VENUE_REQUEST_CODE:
				// A venue switch restarts the app, through its splash media when the venue has
				// one, and closes this screen.
				App.getInstance().savedVenue = LeftSliderMenu.selectedVenue;
				App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
				if (App.getInstance().savedVenue.getSplashMedia() == null)
					App.getInstance().restart(this);
				else {
					Intent splash = new Intent(this, SplashScreen.class);
					splash.putExtra("calledFrom", "fav");
					splash.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
					startActivity(splash);
				}
				finish();
				break;
			case LOGIN_CODE:
				App.getInstance().restart(this);
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------- menus ----------------

	@Override
	public void handleLeftMenuClick(int code, Object data) {
		switch (code) {
		case UPDATE_MEMBERS:
			// Fetches the badge count off the UI thread, keeps the old count when the call returns
			// null, and redraws the badge on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String count = App.getInstance().getTotalBagesCount();
					if (count != null)
						DrawerBaseActivity.COUNT_BAGES = count;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBadge();
						}
					});
				}
			}).start();
			break;
		case PASSWORD_CHANNEL_REQUEST_CODE:
			// The left menu hands over a channel; openChannel applies the same URL and password
			// checks as the strip.
			openChannel((Channel) data);
			break;
		case PASSWORD_VENUE_REQUEST_CODE:
			Venue v = (Venue) data;
			Intent intent = new Intent(this, ProtectedVenueVerification.class);
			intent.putExtra("venueId", "" + v.getVenueId());
			intent.putExtra("venueName", v.getName());
			intent.putExtra("creatorName", v.getCreateUserNickname());
			intent.putExtra("creatorId", v.getCreateUserId());
			startActivityForResult(intent, PASSWORD_VENUE_REQUEST_CODE);
			break;
		case LOGIN_CODE:
			// The menu supplies the login Intent; its result restarts the app.
			startActivityForResult((Intent) data, LOGIN_CODE);
			break;
		}
	}

	@Override
	public void handleRightMenuClick(int action, Bundle data) {
		switch (action) {
		// Action 5 captures straight into a new file at coverPath, 10 picks from the gallery, and
		// every other action runs in ChannelTask.
		case 5:
			coverPath = newImageFile().getAbsolutePath();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(coverPath)));
			startActivityForResult(camera, COVER_CAMERA_CODE);
			break;
		case 10:
			Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			startActivityForResult(gallery, COVER_GALLERY_CODE);
			break;
		default:
			new ChannelTask(action, data).execute();
		}
	}

	/** Runs one right-menu action (or, with 0, the upload of a new cover) through App. */
	private class ChannelTask extends AsyncTask<Void, Void, Boolean> {
		private final int action;
		private final Bundle data;
		private ArrayList<UserInfo> members = null;

		ChannelTask(int action, Bundle data) {
			this.action = action;
			this.data = data;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			App app = App.getInstance();
			int userId = app.getProfile().getUserId();
			Channel c = app.savedChanel;
			boolean ok = false;
			// Each case sets ok from its App call; an action matching no case leaves ok false and
			// ends in the error toast.
			switch (action) {
			case 0:
				String key = app.UploadMedia(coverPath, null, "" + userId, true);
				// The channel media is updated only after the upload returned a non-empty key.
				ok = key != null && key.length() > 0 && app.updateChannelMedia(channelId, key, "home-screen");
				break;
			case RightSliderMenu.SUBSCRIBE_CHANNEL:
				ok = app.addFollowChannel(userId, channelId);
				break;
			case RightSliderMenu.UNSUBSCRIBE_CHANNEL:
				ok = app.deleteFollowChannel(userId, channelId);
				break;
			case RightSliderMenu.EDIT_CHANNEL:
				ok = app.editChannel("" + userId, "" + channelId, data.getString("channelName"),
						data.getString("password"), data.getString("description"),
						data.getBoolean("changePassword"), data.getBoolean("privateChannel"));
				if (ok) {
					// After a successful edit, re-reads the channel so the title and flags show
					// the saved values, keeping the known channel type.
					Channel info = app.getChannelInfo(channelId);
					if (info != null) {
						info.setChannelType(c.getChannelType());
						app.savedChanel = info;
					}
				}
				break;
			case RightSliderMenu.DELETE_CHANNEL:
				ok = app.deleteChannel("" + channelId, "" + userId);
				if (ok)
					MyApplication.myOwnChannels.remove(c);
				break;
			case RightSliderMenu.ACCEPT_REQUEST:
				ok = app.acceptChannelAccessRequest(userId, data.getInt("requestId"));
				break;
			case RightSliderMenu.DENY_REQUEST:
				ok = app.denyChannelAccessRequest(userId, data.getInt("requestId"));
				break;
			case RightSliderMenu.MEMBER_EDITING_DONE:
				ok = true;
				break;
			}
			// A subscription change reloads the subscribed-channels list.
			if (ok && (action == RightSliderMenu.SUBSCRIBE_CHANNEL || action == RightSliderMenu.UNSUBSCRIBE_CHANNEL))
				MyApplication.subscribedChannels = app.getSubscribedChannels(userId);
			// Actions whose codes are at or above ACCEPT_REQUEST reload the private member list.
			if (ok && action >= RightSliderMenu.ACCEPT_REQUEST)
				members = app.getPrivateChannelUsers(userId, channelId);
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (!ok) {
				Toast.makeText(ReadConversationsActivity.this, "Error, please try again", Toast.LENGTH_LONG).show();
				return;
			}
			switch (action) {
			case RightSliderMenu.SUBSCRIBE_CHANNEL:
				RightSliderMenu.isSubscribed = true;
				Toast.makeText(ReadConversationsActivity.this, R.string.subtochnlok, Toast.LENGTH_LONG).show();
				objRightSliderMenu.updateData();
				break;
			case RightSliderMenu.UNSUBSCRIBE_CHANNEL:
				RightSliderMenu.isSubscribed = false;
				Toast.makeText(ReadConversationsActivity.this, R.string.unsubtochnlok, Toast.LENGTH_LONG).show();
				objRightSliderMenu.updateData();
				break;
			case RightSliderMenu.EDIT_CHANNEL:
				Channel c = App.getInstance().savedChanel;
				// Swaps the strip's entry for the updated channel, found through Channel's equals.
				channels.set(channels.indexOf(c), c);
				title.setText(c.getName());
				RightSliderMenu.isPrivateChannel = c.isPrivateChannel();
				RightSliderMenu.isProtected = c.isPasswordProtected();
				objRightSliderMenu.updateData();
				fillStrip();
				Toast.makeText(ReadConversationsActivity.this, R.string.channelchngsvd, Toast.LENGTH_LONG).show();
				break;
			case RightSliderMenu.DELETE_CHANNEL:
				Toast.makeText(ReadConversationsActivity.this, "Channel deleted", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 0:
				Toast.makeText(ReadConversationsActivity.this, "Channel picture saved", Toast.LENGTH_LONG).show();
				break;
			default:
				// Member actions keep the previous list when the reload returned null, then
				// refresh the menu's member view.
				if (members != null)
					membersOfChannel = members;
				objRightSliderMenu.updateMembers();
			}
		}
	}
}
