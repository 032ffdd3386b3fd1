/*
 * Builds one list row per Message in a Vector for a comments screen. Each row shows the avatar,
 * the author and text, an optional attached image, spam and like counters, a private-message
 * action and a short age label. Tapping a row opens a bottom popup menu with private message, spam
 * and delete actions. Like, dislike, spam and delete run as AsyncTasks that call the App singleton
 * and show a shared ProgressDialog while they run. A result of 1 means the call returned true and
 * 2 means it returned false. On success the list entry and the saved conversation and channel
 * counters are updated, then notifyDataSetChanged redraws the rows. Like, dislike and spam read
 * their target from the shared fields msg and pos, which the click handlers set just before
 * execute(); delete gets its position as a task argument instead.
 */
package com.bravemex.flywheel.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.CommentsActivity;
import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.ProfileActivity;
import com.bravemex.flywheel.R;
import com.bravemex.flywheel.SendMessage;
import com.bravemex.flywheel.ShowImage;
import com.bravemex.flywheel.WebViewActivity;
import com.bravemex.flywheel.custom.views.LinkEnabledTextView;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.TextLinkClickListener;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Only onTextLinkClick does any work among the listener methods; onItemClick and onClick(View)
 * have empty bodies.
 */
public class CommentsMessagesAdapter extends BaseAdapter implements
		OnItemClickListener, ListAdapter, TextLinkClickListener,
		OnClickListener {
	private Activity activity;
	/**
	 * The caller's Vector itself, not a copy, so add, set and the removal in DeleteTask all change
	 * the caller's collection.
	 */
	private Vector<Message> list;
	/**
	 * The single progress dialog shared by all tasks; showDialog replaces it and closeDialog sets
	 * it back to null.
	 */
	private ProgressDialog pd = null;
	int messageId = -1;
	/**
	 * Index of the row a like, dislike or spam action targets; the task writes the updated message
	 * back at this index.
	 */
	int pos = -1;
	/**
	 * Message a like, dislike, spam or private-message action targets; it must be set before the
	 * matching task is started.
	 */
	Message msg = null;
	public UpdatedProfileImageLoader objProfileImageLoader = null;
	/**
	 * Menu currently shown by showMenuPopup; the listeners dismiss it through this field.
	 */
	PopupWindow popup = null;
	/**
	 * Reassigned on each getView call that has an entry, so it holds the view of the row built
	 * last.
	 */
	private LinkEnabledTextView linkView;
	private FullImageLoader objFullImageLoader = null;

	/**
	 * Both image loaders are built on the application context rather than on the activity.
	 */
	public CommentsMessagesAdapter(Activity activity, Vector<Message> vector) {
		this.activity = activity;
		list = vector;
		objProfileImageLoader = new UpdatedProfileImageLoader(
				activity.getApplicationContext(), true, true);
		objFullImageLoader = new FullImageLoader(
				activity.getApplicationContext(), true, 2);
	}

	/**
	 * Neither add nor set calls notifyDataSetChanged, so the caller must refresh the list itself.
	 */
	public void add(Message objMessage) {
		list.add(objMessage);
	}

	public void set(int index, Message objMessage) {
		list.set(index, objMessage);
	}

	// ** DeleteTask used to delete the messages **//
	private class DeleteTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Index saved in the background step so that onPostExecute removes the same row the server
		 * was asked to delete.
		 */
		int position_delete;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			position_delete = args[0];
			// Maps the boolean reply to 1 or 2; only 1 changes anything afterwards.
			return App
					.getInstance()
					.DeleteMessage(
							CommentsMessagesAdapter.this.list.get(args[0])
									.getMessageId()) ? 1 : 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				closeDialog();
				if (result == 1) {
					Toast.makeText(activity, "Message \"Deleted\"",
							Toast.LENGTH_SHORT).show();
					// Removal happens before Updates, so the count passed is already reduced: 5
					// messages before give 4. The cast needs the host activity to be a
					// CommentsActivity.
					list.remove(position_delete);

					((CommentsActivity) activity).Updates(list.size());

					notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// ** LikeTask used to Like the messages **//

	private class LikeTask extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			// Reads msg when the background step runs, so msg must still hold the tapped message
			// at that point.
			return App.getInstance().flagMessageAsLike(
					CommentsMessagesAdapter.this.msg.getMessageId()) ? 1 : 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				closeDialog();

				if (result == 1) {
					Toast.makeText(activity, "Message \"Liked\"",
							Toast.LENGTH_SHORT).show();
					// Success raises the message's own like count, marks it liked, stores it back
					// at pos, and adds one to the totals of App's saved conversation and saved
					// channel.
					CommentsMessagesAdapter.this.msg
							.setNumLikes(CommentsMessagesAdapter.this.msg.getNumLikes() + 1);
					CommentsMessagesAdapter.this.msg.setLike(true);
					CommentsMessagesAdapter.this.list.set(
							CommentsMessagesAdapter.this.pos,
							CommentsMessagesAdapter.this.msg);
					CommentsMessagesAdapter.this.notifyDataSetChanged();
					App.getInstance().savedConversation
							.setNumLikes(App.getInstance().savedConversation
									.getNumLikes() + 1);
					App.getInstance().savedChanel
							.setNumLikes(App.getInstance().savedChanel
									.getNumLikes() + 1);

				} else if (result == 2) {
					// A result of 2 clears the like flag and leaves every counter unchanged.
					CommentsMessagesAdapter.this.msg.setLike(false);
					Toast.makeText(activity, "Message already \"Liked\"",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ** DisLikeTask used to Dislike the messages **//

	private class DisLikeTask extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Integer doInBackground(Integer... args) {

			return App.getInstance().flagMessageAsDisLike(
					CommentsMessagesAdapter.this.msg.getMessageId()) ? 1 : 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				closeDialog();
				if (result == 1) {
					// Mirrors LikeTask with a decrement of one on the same three counters; neither
					// result shows a toast.
					CommentsMessagesAdapter.this.msg
							.setNumLikes(CommentsMessagesAdapter.this.msg.getNumLikes() - 1);
					CommentsMessagesAdapter.this.msg.setLike(false);
					CommentsMessagesAdapter.this.list.set(
							CommentsMessagesAdapter.this.pos,
							CommentsMessagesAdapter.this.msg);
					CommentsMessagesAdapter.this.notifyDataSetChanged();
					App.getInstance().savedConversation
							.setNumLikes(App.getInstance().savedConversation
									.getNumLikes() - 1);
					App.getInstance().savedChanel
							.setNumLikes(App.getInstance().savedChanel
									.getNumLikes() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ** SpamTask used to Mark as Spam the messages **//

	private class SpamTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return App.getInstance().flagMessageAsSpam(
					CommentsMessagesAdapter.this.msg.getMessageId()) ? 1 : 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeDialog();
			if (result == 1) {
				Toast.makeText(activity, "Message flaged as spam",
						Toast.LENGTH_SHORT).show();
				// Success raises the message's spam count and the spam message total of the saved
				// conversation by one.
				CommentsMessagesAdapter.this.msg
						.setSpamCount(CommentsMessagesAdapter.this.msg.getSpamCount() + 1);
				CommentsMessagesAdapter.this.list.set(
						CommentsMessagesAdapter.this.pos,
						CommentsMessagesAdapter.this.msg);
				CommentsMessagesAdapter.this.notifyDataSetChanged();
				App.getInstance().savedConversation
						.setSpamMessages(App.getInstance().savedConversation
								.getSpamMessages() + 1);
			} else if (result == 2) {
				Toast.makeText(activity, "Already flaged as spam",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a delete.
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	// ** getView used to show the data in CommentsListadapter on Listview **//

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		Message entry = null;
		// With an empty list, entry stays null and the row is returned blank with only the menu
		// tap listener attached.
		if (list != null && !list.isEmpty()) {
			entry = list.get(position);
		}
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so each row starts
		// with default widget states and new listeners.
		View rowView = inflater.inflate(R.layout.commetslistelement_new, null);

		ImageView userImage = (ImageView) rowView.findViewById(R.id.userPic);
		LinearLayout text = (LinearLayout) rowView.findViewById(R.id.text);
		LinearLayout root_layout = (LinearLayout) rowView
				.findViewById(R.id.root_layout);

		TextView spam = (TextView) rowView.findViewById(R.id.spam);
		TextView like = (TextView) rowView.findViewById(R.id.likes);
		TextView privatemessage = (TextView) rowView
				.findViewById(R.id.privatemessage);
		TextView time = (TextView) rowView.findViewById(R.id.time);
		ImageView image = (ImageView) rowView.findViewById(R.id.msgImageBmp);
		ImageView fd_like_img = (ImageView) rowView
				.findViewById(R.id.fd_like_img);
		if (entry != null) {
			// The default avatar is always set first. The loader is asked for the picture only
			// when the profile media category equals "profile", ignoring case, at size 60.
			if (entry.getObjProfileMedia() != null) {
				if (entry.getObjProfileMedia().getCategory()
						.equalsIgnoreCase("profile")) {
					userImage.setImageResource(R.drawable.default_user);
					objProfileImageLoader.DisplayImage(
							String.valueOf(entry.getObjProfileMedia().getKeyname()),
							userImage, 60, R.drawable.default_user);
				} else {
					userImage.setImageResource(R.drawable.default_user);
				}
			} else {
				userImage.setImageResource(R.drawable.default_user);
			}

			// The tag carries the user id and the conversation id that the click listener puts
			// into the profile intent; the result request code is 8.
			userImage.setTag(new int[] { entry.getUserId(),
					entry.getConversationid() });
			userImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int ids[] = (int[]) v.getTag();
					Intent intent = new Intent(activity, ProfileActivity.class);
					intent.putExtra("userId", ids[0]);
					intent.putExtra("conversationId", ids[1]);
					intent.putExtra("otheruser", true);
					activity.startActivityForResult(intent, 8);
				}
			});

			final String keyName;
			final String fullImage;
			// The trimmed description is what the link view and the URL pattern check work on.
			String desc = entry.getDescription().trim();
			TextView messageText = new TextView(activity);
			messageText.setGravity(Gravity.LEFT);
			// The user name is HTML-encoded so markup in it is shown as text; a null name becomes
			// the string "null".
			String userNameHtml = entry.getUserName() == null ? String
					.valueOf(entry.getUserName()) : TextUtils.htmlEncode(entry
					.getUserName());
			// A description starting with "http" is wrapped in an anchor whose href is "#".
			// Otherwise the encoded text follows the bold name directly.
			if (entry.getDescription().startsWith("http")) {
				messageText.setText(Html.fromHtml("<b>" + userNameHtml
						+ ":</b> " + "<a href=\"#\">"
						+ TextUtils.htmlEncode(entry.getDescription().trim())
						+ "</a> "));
			} else {
				messageText.setText(Html.fromHtml("<b>" + userNameHtml
						+ ":</b> "
						+ TextUtils.htmlEncode(entry.getDescription().trim())));

			}
			messageText.setTextColor(Color.BLACK);

			linkView = new LinkEnabledTextView(activity, null);
			linkView.setOnTextLinkClickListener(this);
			linkView.gatherLinksForText(desc);
			linkView.setTextColor(Color.BLACK);
			linkView.setLinkTextColor(Color.BLUE);
			// LinkMovementMethod is installed only when another method is set or none is, and only
			// while links are clickable.
			MovementMethod movementMethod = linkView.getMovementMethod();
			if ((movementMethod == null)
					|| !(movementMethod instanceof LinkMovementMethod)) {
				if (linkView.getLinksClickable()) {
					linkView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}

			text.addView(messageText);
			// A text with a web link also gets the link view, whose links open on a tap.
			if (Patterns.WEB_URL.matcher(desc).find())
				text.addView(linkView);
			// keyName and fullImage are final so the tap listener can pass them to ShowImage; rows
			// without media hide the image view entirely.
			if (entry.getObjMediaListBean() != null) {
				image.setVisibility(View.VISIBLE);
				keyName = entry.getObjMediaListBean().getKeyname().trim();
				fullImage = entry.getObjMediaListBean().getFullLocal();

				objFullImageLoader.DisplayImage(keyName, image, "Full");
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ShowImage.class);
						intent.putExtra("keyname", keyName);
						intent.putExtra("full", fullImage);
						activity.startActivity(intent);
					}
				});
			} else {
				image.setVisibility(View.GONE);
			}

			// The plain tag holds the Message and the R.string.position key holds the row index;
			// both are copied onto the dialog's yes button, whose handler loads them into msg and
			// pos.
			spam.setText("Spam" + "(" + entry.getSpamCount() + ")");
			spam.setTag(entry);
			spam.setTag(R.string.position, position);
			spam.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog d = new Dialog(activity);
					d.setContentView(R.layout.spam);
					d.show();

					ImageButton yes = (ImageButton) d.findViewById(R.id.yes);
					yes.setTag(v.getTag());
					yes.setTag(R.string.position, v.getTag(R.string.position));
					yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							d.dismiss();
							msg = ((Message) v.getTag());
							pos = (Integer) v.getTag(R.string.position);
							new SpamTask().execute();

						}
					});

					ImageButton cancel = (ImageButton) d
							.findViewById(R.id.cancel);
					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
				}
			});
			like.setText("Like" + " " + entry.getNumLikes());
			like.setTag(entry);
			like.setTag(R.string.position, position);
			// The current flag picks the task: a liked message starts DisLikeTask, any other
			// starts LikeTask.
			like.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					msg = ((Message) v.getTag());
					pos = (Integer) v.getTag(R.string.position);
					if (msg.isLike())
						new DisLikeTask().execute();
					else
						new LikeTask().execute();
				}
			});
			// No reset branch is needed because every row is freshly inflated with the unliked
			// look.
			if (entry.isLike()) {
				fd_like_img.setImageResource(R.drawable.like_selected);
				like.setTextColor(Color.parseColor("#007ccd"));
			}

			// Users get no private-message action on their own messages.
			if (entry.getUserId() == App.getInstance().getProfile().getUserId()) {
				privatemessage.setVisibility(View.GONE);
			}
			privatemessage.setText("PrivateMessage");
			privatemessage.setTag(entry);
			privatemessage.setTag(R.string.position, position);

			privatemessage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					msg = ((Message) v.getTag());
					pos = (Integer) v.getTag(R.string.position);

					// The new Message carries the recipient's user id and, in its message id, the
					// saved conversation id; SendMessage receives it through App.sendMessage, not
					// through the intent.
					Message mess = new Message();
					mess.setUserId(msg.getUserId());
					mess.setMessageId(App.getInstance().savedConversation.getConversationId());
					App.getInstance().sendMessage = mess;

					activity.startActivity(new Intent(activity,
							SendMessage.class));
				}
			});

			// The age label uses the largest whole unit by integer division. 90061 s gives days 1,
			// so the label is the calendar date one day back as "MMM dd". 5400 s gives "1 H", 125
			// s gives "2 M", and 59 s gives "59 S".
			Calendar c = Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("MMM dd");

			int ages = entry.getAgeInSeconds();

			// Now we calculate all the required units one by one. We use
			// integer
			// division to make sure our units are discrete.

			int seconds = ages; // Already have this
			int minutes = ages / 60;
			int hours = ages / 3600;
			int days = ages / (24 * 3600);
			String timeText;
			if (days != 0) {
				c.add(Calendar.DATE, -days);
				Date dateBefore = c.getTime();
				timeText = dateFormat.format(dateBefore);

			} else if (hours != 0) {
				timeText = String.valueOf(hours) + " H";
			} else if (minutes != 0) {
				timeText = String.valueOf(minutes) + " M";
			} else {
				timeText = String.valueOf(seconds) + " S";
			}
			time.setText(timeText);

		}

		// A tap anywhere on the row's root layout opens the menu for this row's position.
		OnClickListener showMenuListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuPopup(position);

			}
		};
		root_layout.setOnClickListener(showMenuListener);
		return rowView;
	}

	// ** showMenuPopup to show extra options on clicking the Messages **//
	protected void showMenuPopup(final int position) {

		// The menu layout is inflated into the activity's chng_bg_popup_menu container. The popup
		// is focusable, spans the full width, and is 100 pixels taller than
		// MyApplication.POPUP_HEIGHT.
		final LinearLayout viewGroup = (LinearLayout) activity
				.findViewById(R.id.chng_bg_popup_menu);
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.comments_bg_menu,
				viewGroup);

		popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				MyApplication.POPUP_HEIGHT + 100, true);
		popup.setAnimationStyle(R.style.Animation_InOut);
		popup.update();
		popup.setOutsideTouchable(false);
		popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

		Button cancel = (Button) layout.findViewById(R.id.cacel_button);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		Button privateMessageButton = (Button) layout
				.findViewById(R.id.privatemessage_button);
		// Same tag scheme as the row buttons, so the handlers read the Message and the index the
		// same way.
		privateMessageButton.setTag(list.get(position));
		privateMessageButton.setTag(R.string.position, position);

		if (list.get(position).getUserId() == App.getInstance().getProfile()
				.getUserId()) {
			privateMessageButton.setVisibility(View.GONE);
		}

		privateMessageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				msg = ((Message) v.getTag());
				pos = (Integer) v.getTag(R.string.position);

				Message mess = new Message();
				mess.setUserId(msg.getUserId());
				mess.setMessageId(App.getInstance().savedConversation.getConversationId());
				App.getInstance().sendMessage = mess;

				activity.startActivity(new Intent(activity, SendMessage.class));
			}
		});
		Button spam = (Button) layout.findViewById(R.id.spam_button);
		spam.setTag(list.get(position));
		spam.setTag(R.string.position, position);
		spam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				final Dialog d = new Dialog(activity);
				d.setContentView(R.layout.spam);
				d.show();

				ImageButton yes = (ImageButton) d.findViewById(R.id.yes);
				yes.setTag(v.getTag());
				yes.setTag(R.string.position, v.getTag(R.string.position));
				yes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						d.dismiss();
						msg = ((Message) v.getTag());
						pos = (Integer) v.getTag(R.string.position);
						new SpamTask().execute();

					}
				});

				ImageButton cancel = (ImageButton) d.findViewById(R.id.cancel);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling the spam dialog dismisses the popup once more; it was already
						// dismissed when the spam button was pressed.
						d.dismiss();
						popup.dismiss();
					}
				});
			}
		});
		// Delete shows for a super user. If the top message is a start message, it shows when the
		// top message says followee or when the current user wrote this message. Otherwise it
		// shows only when the current user created the saved conversation's venue.
		Button Delete = (Button) layout.findViewById(R.id.delete_button);
		Delete.setTag(position);
		if (MyApplication.objUserInfo.isSuperUser()) {
			Delete.setVisibility(View.VISIBLE);
		} else if (CommentsActivity.topMessage.isStartMessage()) {
			if (CommentsActivity.topMessage.isFollee()) {
				Delete.setVisibility(View.VISIBLE);
			} else if (list.get(position).getUserId() == App.getInstance()
					.getProfile().getUserId()) {
				Delete.setVisibility(View.VISIBLE);
			} else {
				Delete.setVisibility(View.GONE);
			}
		} else {
			if (App.getInstance().getProfile().getUserId() == App.getInstance().savedConversation
					.getCreateUserIdVenue())
				Delete.setVisibility(View.VISIBLE);
			else
				Delete.setVisibility(View.GONE);
		}

		Delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				// The position is passed as the task argument, so delete does not depend on the
				// shared msg and pos fields.
				new DeleteTask().execute(position);
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * The dialog can't be cancelled, and the key listener swallows the first press of the search
	 * key; every other key falls through.
	 */
	private void showDialog() {
		pd = new ProgressDialog(activity);
		pd.setMessage("Please Wait...");
		pd.setCancelable(false);
		pd.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		pd.show();
	}

	/**
	 * The null check makes a second close call do nothing, since the first one clears pd.
	 */
	private void closeDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	public void clearFiles() {
	}

	/**
	 * The clicked link text is sent to WebViewActivity under the "keyname" extra.
	 */
	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("keyname", clickedString);
		activity.startActivity(intent);
	}


}
