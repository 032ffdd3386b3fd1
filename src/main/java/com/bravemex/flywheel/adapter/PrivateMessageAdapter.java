/*
 * Builds one list row per private message: it labels the sender and recipient, shows the body with
 * clickable links, and wires up a reply control. The signed-in user's own nickname is shown as
 * "Me". Each row gets a new LinkEnabledTextView, and its link taps come back to this adapter as
 * the TextLinkClickListener, which opens the tapped text in WebViewActivity. A reply places a
 * Message in the App singleton's sendMessage field and then starts SendMessage.
 */
package com.bravemex.flywheel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.SendMessage;
import com.bravemex.flywheel.WebViewActivity;
import com.bravemex.flywheel.custom.views.LinkEnabledTextView;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.PrivateMessage;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.TextLinkClickListener;

import java.util.Vector;

public class PrivateMessageAdapter extends BaseAdapter implements TextLinkClickListener
{
	private Context context;
	private Vector<PrivateMessage> list;
	private LinkEnabledTextView linkView;

	public PrivateMessageAdapter(Context context, Vector<PrivateMessage> list)
	{
		this.context = context;
		this.list = list;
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

	/**
	 * Inflates a fresh row on every call and never reuses convertView. Any exception is printed
	 * and swallowed, so the method can return a partly filled row, or null if inflation itself
	 * failed.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		try
		{
			PrivateMessage entry = null;
			if (list != null && !list.isEmpty())
				entry = list.get(position);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.privateconversationlist, null);

			if (entry != null)
			{
				final PrivateMessage msg = entry;

				TextView name = (TextView) view.findViewById(R.id.name);
				String fromNickname;
				// Both nicknames are compared with the signed-in profile's nickname, so a message
				// the user sent reads as "Me to" followed by the recipient's nickname.
				if (msg.getFromUserNickName().equals(App.getInstance().getProfile().getNickname()))
					fromNickname = "Me";
				else
					fromNickname = msg.getFromUserNickName();

				String toNickname;
				if (msg.getToUserNickName().equals(App.getInstance().getProfile().getNickname()))
					toNickname = "Me";
				else
					toNickname = msg.getToUserNickName();

				name.setText(fromNickname + " to " + toNickname);

				LinearLayout text = (LinearLayout) view.findViewById(R.id.message);

				// The linkView field is overwritten here, so it only ever holds the text view of the
				// most recently built row.
				linkView = new LinkEnabledTextView(context, null);

				//set the link listener
				linkView.setOnTextLinkClickListener(this);
				linkView.gatherLinksForText(msg.getMessage());

				linkView.setTextColor(Color.BLACK);

				linkView.setLinkTextColor(Color.BLUE);

				MovementMethod movementMethod = linkView.getMovementMethod();
				// LinkMovementMethod is what makes the link spans respond to taps. It is installed
				// only when the view reports its links as clickable and does not already have one.
				if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)))
				{
					if (linkView.getLinksClickable())
					{
						linkView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
				text.addView(linkView);

				TextView replyButton = (TextView) view.findViewById(R.id.reply);
				replyButton.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						// Only ACTION_DOWN starts a reply. Returning true consumes every touch
						// event on the button, including the ones that do nothing.
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							Message mess = new Message();
							int userId = 0;
							// The reply goes to whichever party is not the signed-in user. If
							// neither id matches, userId stays 0.
							if (msg.getFromUserId() == App.getInstance().getProfile().getUserId())
								userId = msg.getToUserId();
							else if (msg.getToUserId() == App.getInstance().getProfile().getUserId())
								userId = msg.getFromUserId();
							mess.setUserId(userId);
							mess.setMessageId(msg.getConversationId());
							App.getInstance().sendMessage = mess;
							context.startActivity(new Intent(context, SendMessage.class));
						}
						return true;
					}

				});

			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return view;
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString)
	{
		// The tapped link text is passed through unchanged under the "keyname" extra.
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("keyname", clickedString);
		context.startActivity(intent);
	}
}
