/*
 * Fills a conversation feed with one freshly inflated conversation_feed_row per call. Each row
 * shows the author, avatar, text, an optional attached image, an optional news preview, comment
 * and like counts, and a compact age. Tap handlers open CommentsActivity, ProfileActivity,
 * ShowImage or WebViewActivity, and each reads its row's data from a view tag or a captured local.
 * A like updates the row and the Conversation object at once on the UI thread. It then calls the
 * App singleton on a new thread and adjusts the stored count only if that call returns true.
 */
package com.bravemex.flywheel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravemex.flywheel.CommentsActivity;
import com.bravemex.flywheel.ProfileActivity;
import com.bravemex.flywheel.PublicConversationActivity;
import com.bravemex.flywheel.R;
import com.bravemex.flywheel.ReadConversationsActivity;
import com.bravemex.flywheel.ShowImage;
import com.bravemex.flywheel.WebViewActivity;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Feed adapter for conversations. The entry field is shared: each getView call overwrites it, so
 * handlers that run later use their own row's conversation instead.
 */
public class ReadConversationAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, ListAdapter
{
	private Activity activity;
	private Vector<Conversation> list;
	public UpdatedProfileImageLoader objProfileImageLoader = null;
	Conversation entry = null;
	/**
	 * Channel is printed on every row, and both channel and venue are forwarded to
	 * CommentsActivity as extras.
	 */
	private String channel = null;
	private String venue = null;
	private FullImageLoader objFullImageLoader = null;
	PopupWindow popup = null;
	int pos = -1;

	public ReadConversationAdapter(Activity activity, Vector<Conversation> list, String channel, String venue)
	{
		this.activity = activity;
		this.list = list;
		this.channel = channel;
		this.venue = venue;
		// Both image loaders are given the application context rather than the activity.
		objProfileImageLoader = new UpdatedProfileImageLoader(activity.getApplicationContext(), true, true);
		objFullImageLoader = new FullImageLoader(activity.getApplicationContext(), true, 2);
	}

	public void add(Conversation objConversation)
	{
		// Appends to the backing Vector without notifying the list view.
		this.list.add(objConversation);
	}

	/**
	 * This inserts at index rather than replacing, so later conversations shift down one place and
	 * the list grows by one. Observers are not notified here.
	 */
	public void set(int index, Conversation objConversation)
	{
		this.list.add(index, objConversation);
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;

		// When the list is empty, entry keeps whatever an earlier call left in it.
		if (list != null && !list.isEmpty())
		{
			entry = list.get(position);
		}
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = inflater.inflate(R.layout.conversation_feed_row, null);
		if (entry != null)
		{

			ImageView userImage = (ImageView) view.findViewById(R.id.userPic);
			final TextView time = (TextView) view.findViewById(R.id.times);
			final TextView text = (TextView) view.findViewById(R.id.text);

			TextView fd_channel = (TextView) view.findViewById(R.id.fd_channel);
			final ImageView likeImg = (ImageView) view.findViewById(R.id.fd_like_img);
			final TextView fd_likes = (TextView) view.findViewById(R.id.fd_likes);
			final ImageView image = (ImageView) view.findViewById(R.id.convImageBmp);
			final TextView msg = (TextView) view.findViewById(R.id.msg);
			final TextView likes = (TextView) view.findViewById(R.id.likes);

			final RelativeLayout newsBox = (RelativeLayout) view.findViewById(R.id.news_box);
			// The news box starts hidden and is shown further down only for conversations that
			// carry a news feed.
			newsBox.setVisibility(View.GONE);

			if(entry.isLike()) {
				likeImg.setImageResource(R.drawable.like_selected);
				fd_likes.setTextColor(Color.parseColor("#007CCD"));
			}else {
				likeImg.setImageResource(R.drawable.like);
				fd_likes.setTextColor(Color.parseColor("#7A7A7A"));
			}
			// The position tag lets the click handler find this row's conversation after the
			// shared entry field has moved on to other rows.
			likeImg.setTag(position);

			likeImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The tapped row's conversation, kept apart from the shared entry for the
					// background threads below.
					final Conversation entry = list.get((Integer)v.getTag());
					// Example: a conversation with 4 likes that the user has not liked shows "5
					// Like" at once. The stored count becomes 5 only if flagMessageAsLike returns
					// true. Unliking changes the icon, colour and flag but leaves the likes text
					// as it was.
					if(!entry.isLike())
					{
						likes.setText((entry.getNumLikes()+ 1) +" "+ "Like");
						entry.setLike(true);
						likeImg.setImageResource(R.drawable.like_selected);
						fd_likes.setTextColor(Color.parseColor("#007CCD"));
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								boolean setLike = App.getInstance().flagMessageAsLike(
										entry.getConversationId());
								if(setLike)
								{
									entry.setNumLikes(entry.getNumLikes()+1);
								}
							}

						}).start();
					}else
					{
						likeImg.setImageResource(R.drawable.like);
						fd_likes.setTextColor(Color.parseColor("#7A7A7A"));
						entry.setLike(false);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								boolean setDislike = App.getInstance().flagMessageAsDisLike(entry.getConversationId());
								if(setDislike)
									entry.setNumLikes(entry.getNumLikes()-1);
							}

						}).start();

					}
				}
			});

			final TextView comment = (TextView) view.findViewById(R.id.fd_comments);
			comment.setTag(position);
			// This second setTag replaces the position, so the tag ends up holding the
			// Conversation that the click handler casts back.
			comment.setTag(entry);

			comment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Conversation conv = (Conversation) v.getTag();
						// The conversation is also stored in App.savedConversation, and the media
						// and profile checks below read it back from there.
						App.getInstance().savedConversation = conv;
						Intent intent = new Intent(activity, CommentsActivity.class);
						intent.putExtra("conversation", conv);
						intent.putExtra("conversationId", conv.getConversationId());

						intent.putExtra("channel", channel);
						intent.putExtra("venue", venue);
						if (App.getInstance().savedConversation.getObjMediaListBean() !=null)
						{
							intent.putExtra("mediakey",
											App.getInstance().savedConversation.getObjMediaListBean().getKeyname());
							intent.putExtra("full",
											App.getInstance().savedConversation.getObjMediaListBean().
															getFullLocal());
						}
						else
						{
							// "NA" marks a conversation with no attached media, and in that case
							// no "full" extra is added.
							intent.putExtra("mediakey", "NA");
						}
						// A real profile key is sent only when the profile media's category equals
						// "profile", ignoring case; otherwise "NA" is sent.
						if (App.getInstance().savedConversation.getObjProfileImageMedia() != null &&
								App.getInstance().savedConversation.getObjProfileImageMedia().getCategory().
										equalsIgnoreCase("profile"))
						{
							intent.putExtra("profilekey",
											App.getInstance().savedConversation.
															getObjProfileImageMedia().getKeyname());
						}
						else
						{
							intent.putExtra("profilekey", "NA");
						}

						intent.putExtra("calledfrom", false);
						activity.startActivity(intent);
						// Once the comments screen has been started, the static isFromFollowupMsg
						// flag is set on both activity classes.
						PublicConversationActivity.isFromFollowupMsg = true;
						ReadConversationsActivity.isFromFollowupMsg = true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			});
			fd_channel.setText(channel);


			// The default avatar is set first so it shows until the loader replaces it. It stays
			// for good when there is no profile-category media.
			if (entry.getObjProfileImageMedia() != null &&
					entry.getObjProfileImageMedia().getCategory().equalsIgnoreCase("profile"))
			{
				userImage.setImageResource(R.drawable.default_user);
				objProfileImageLoader.DisplayImage(
					entry.getObjProfileImageMedia().getKeyname() + "",
					userImage, 60, R.drawable.default_user);


			}
			else
			{
				userImage.setImageResource(R.drawable.default_user);
			}
			fd_channel.setText(channel);

			// Both ids travel in the tag as {userId, conversationId}, and the handler reads them
			// back by index.
			userImage.setTag(new int[] {entry.getUserid(), entry.getConversationId()});
			userImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int[] ids = (int[]) v.getTag();
					Intent intent = new Intent(activity, ProfileActivity.class);
					intent.putExtra("userId", ids[0]);
					intent.putExtra("conversationId", ids[1]);
					intent.putExtra("otheruser", true);
					activity.startActivity(intent);
				}
			});
			time.setText(entry.getNickname());
			text.setText(Html.fromHtml("<b>"+entry.getUsername()+":"+"</b> "+entry.getDescription().trim()));

			if (entry.getObjMediaListBean() != null)
			{
				image.setVisibility(View.VISIBLE);
				// Key and full path are captured as finals so that a tap opens this row's image.
				final String keyName = entry.getObjMediaListBean().getKeyname();
				final String fullImage = entry.getObjMediaListBean().getFullLocal();
				objFullImageLoader.DisplayImage(keyName, image, "Full");
				image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, ShowImage.class);
						intent.putExtra("keyname", keyName);
						intent.putExtra("full", fullImage);
						activity.startActivity(intent);
					}
				});
			}
			else
			{
				image.setVisibility(View.GONE);
			}

			msg.setText(entry.getNumMessages() +" Commets");
			if(msg.getText().length() == 0)
				msg.setText("0 Comments");
			likes.setText(entry.getNumLikes() + " like");
			if(likes.getText().length() == 0)
				likes.setText("0 like");
			// age shown as a date when at least a day old, otherwise in hours, minutes or seconds
			Calendar c = Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("MMM dd");
			java.util.Date dateBefore;
			// Each unit is truncated by integer division, and the largest non-zero one is used.
			// For 5400 s, m=90, h=1 and d=0, so it shows "1 H". For 200000 s, d=2, so it shows
			// today's date minus two days in "MMM dd" form.
			int ages = entry.getAgeInSec();
			int s = ages;
			int m = (ages / 60);
			int h = (ages / 3600);
			int d = (ages / 86400);
			String t;
			if (d!=0)
			{
				// The calendar starts at the current time, so stepping back d whole days gives the
				// date that is shown.
				c.add(Calendar.DATE, -d);
				dateBefore = c.getTime();
				t=dateFormat.format(dateBefore);
			}
			else if (h!=0)
				t = h+" H";
			else if (m!=0)
				t = m+" M";
			else
				t = s+" S";
			time.setText(t);
			if (entry.getObjNewsFeed()!=null)
			{
				newsBox.setVisibility(View.VISIBLE);

				ImageView newsImage = (ImageView)view.findViewById(R.id.fd_news_image);
				newsImage.setVisibility(View.GONE);

				if(entry.getObjNewsFeed().getImageURL() != null)
				{
					newsImage.setVisibility(View.VISIBLE);
					objProfileImageLoader.DisplayImage(entry.getObjNewsFeed().getImageURL(), newsImage, 60, R.color.pt_slider_thumb_bg);
				}else{
					newsImage.setVisibility(View.GONE);
				}

				TextView newsTitle = (TextView)view.findViewById(R.id.fd_news);
				// The title falls back to the content URL. If both are null, the title view keeps
				// its layout text.
				if(entry.getObjNewsFeed().getTitle() != null)
				{
					newsTitle.setText(entry.getObjNewsFeed().getTitle());
				}else if(entry.getObjNewsFeed().getContentUrl() != null){
					newsTitle.setText(entry.getObjNewsFeed().getContentUrl());
				}
				TextView newsURL = (TextView)view.findViewById(R.id.fd_news_url);
				newsURL.setText(entry.getObjNewsFeed().getContentUrl());
				// The URL is also kept in the tag, so the handler opens exactly this row's link in
				// WebViewActivity.
				newsURL.setTag(entry.getObjNewsFeed().getContentUrl());
				newsURL.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, WebViewActivity.class);
						intent.putExtra("keyname", (String) v.getTag());
						activity.startActivity(intent);
					}
				});
			}

			// Every filled row carries its Conversation as the view's tag.
			view.setTag(entry);

		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	public void clearFiles()
	{
	}

	@Override
	public void onClick(View v)
	{
	}
}
