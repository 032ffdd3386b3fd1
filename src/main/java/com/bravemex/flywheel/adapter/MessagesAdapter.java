/*
 * Binds a list of messages into rows showing the sender's picture, the text, an optional image,
 * spam, like and private-message actions, and a relative age. Taps open the sender's profile, the
 * full image, a web view for a link, or the message composer. For spam and like, the click stores
 * the Message and its position in the shared fields msg and pos. The task then sends the flag off
 * the UI thread and, on success, raises the local counter, writes the message back and redraws.
 * Both tasks use one progress dialog through showDialog and closeDialog.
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
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class MessagesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,ListAdapter,TextLinkClickListener{

	private Activity activity;
	private Vector<Message> list;
	
	/**
	 * Rebuilt for each bound row; the field holds only the most recent one.
	 */
	private LinkEnabledTextView linkView = null;
	
	private ProgressDialog pd = null;
	
	int messageId = -1;
	/**
	 * Set by a click and read later by the task that click starts, so a second click before that
	 * task ends changes which message it updates.
	 */
	int pos = -1;
	Message msg = null;
	public UpdatedProfileImageLoader objProfileImageLoader = null;
	private FullImageLoader objFullImageLoader = null;
	public MessagesAdapter(Activity activity , Vector<Message> vector) {
		this.activity = activity;
		this.list = vector;
		// Both loaders get the application context rather than the activity.
		objProfileImageLoader = new UpdatedProfileImageLoader(this.activity.getApplicationContext(),true, true);
		objFullImageLoader = new FullImageLoader(this.activity.getApplicationContext(), true, 2);
	}
	
	/**
	 * Appends without notifying the adapter; the caller has to refresh the view.
	 */
	public void add(Message objMessage) {
		this.list.add(objMessage);
	}
	
	public void set(int index, Message objMessage) {
		// Inserts at index and shifts later messages down by one; nothing is replaced and the
		// adapter is not notified.
		this.list.add(index, objMessage);
	}
	
	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return this.list.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Message entry;
		if(this.list != null && this.list.isEmpty() == false) {
			entry = this.list.get(position);
		}else{
			entry = null;
		}
		
		// Every call inflates a new row and ignores convertView, because views are added to the
		// text container below and a reused row would keep the ones added earlier.
		LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.messagelistelement_new, null);
		ImageView userImage = (ImageView) convertView.findViewById(R.id.userPic);
		LinearLayout text = (LinearLayout) convertView.findViewById(R.id.text);
		TextView spam = (TextView) convertView.findViewById(R.id.spam);
		TextView like = (TextView) convertView.findViewById(R.id.likes);
		TextView privatemessage = (TextView) convertView.findViewById(R.id.privatemessage);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		ImageView image = (ImageView)convertView.findViewById(R.id.msgImageBmp);
		
		//setting values
		if(entry != null){
		
			
			// Only media of category "profile" is loaded. The default picture is set first, so it
			// shows while the loader works and when there is no such media.
			if(entry.getObjProfileMedia() != null && entry.getObjProfileMedia().getCategory().equalsIgnoreCase("profile"))
	        {
	        	userImage.setImageResource(R.drawable.default_user);
	        	objProfileImageLoader.DisplayImage(entry.getObjProfileMedia().getKeyname()+"", userImage, 60, R.drawable.default_user);
	        }else{
	        	userImage.setImageResource(R.drawable.default_user);
	        }
	        
	        // User id and conversation id travel on the tag as a two-element array, read back as
	        // ids[0] and ids[1] when the picture is tapped.
	        userImage.setTag(new int[]{entry.getUserId(), entry.getConversationid()});
	        userImage.setOnClickListener(new View.OnClickListener() {
	   		 	public void onClick(View v) {
	   		 		int[] ids = (int[])v.getTag();
					Intent intent = new Intent(activity, ProfileActivity.class);
					
					intent.putExtra("userId", ids[0]);
					intent.putExtra("conversationId", ids[1]);
					intent.putExtra("otheruser", true);
					activity.startActivityForResult(intent, 8);
	   		 	}
	   		});
	        
	        String desc=entry.getDescription().trim();
	        
	         TextView messageText=new TextView(activity);
	         messageText.setGravity(Gravity.LEFT);
	         // The bold sender name and the trimmed text go through Html.fromHtml, so markup
	         // inside a message is rendered too.
	         messageText.setText(Html.fromHtml("<b>"+entry.getUserName()+":</b> "+entry.getDescription().trim()));
	         messageText.setTextColor(Color.BLACK);
	    
			linkView=new LinkEnabledTextView(activity,null);
			linkView.setOnTextLinkClickListener(this);
			linkView.gatherLinksForText(desc);
			linkView.setTextColor(Color.BLACK);
			linkView.setLinkTextColor(Color.BLUE);
			
			// Link movement is installed only when it is missing and links are clickable; it lets
			// taps on the gathered links reach onTextLinkClick.
			MovementMethod movementMethod = linkView.getMovementMethod();
			if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
					if (linkView.getLinksClickable()) {
						linkView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
		
            text.addView(messageText);
            // A text with a web link also gets the link view, whose links open on a tap.
            if(Patterns.WEB_URL.matcher(desc).find())
            	text.addView(linkView);
	        if(entry.getObjMediaListBean() != null){

				image.setVisibility(View.VISIBLE);

				// The trimmed key name loads the preview, and on a tap it goes to ShowImage
				// together with the full local path.
				final String keyName = entry.getObjMediaListBean().getKeyname().trim();
				final String fullImage = entry.getObjMediaListBean().getFullLocal();
	        	objFullImageLoader.DisplayImage(keyName, image, "Full");
				image.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent intent = new Intent(activity, ShowImage.class);
						intent.putExtra("keyname", keyName);
						intent.putExtra("full", fullImage);
						activity.startActivity(intent);
					}
				});
			}else{

			image.setVisibility(View.GONE);
			
			}
	        spam.setText("Spam("+entry.getSpamCount()+")");
   			// The Message goes in the default tag and the position under R.string.position. The
   			// dialog's yes button copies both, so SpamTask updates the row whose spam link opened
   			// the dialog.
   			spam.setTag(entry);
   			spam.setTag(R.string.position, position);
   		 	spam.setOnClickListener( new View.OnClickListener() {
   		 	
			public void onClick(View v) {
				final Dialog d=new Dialog(activity);
				d.setContentView(R.layout.spam);
				d.show();
				ImageButton yes=(ImageButton)d.findViewById(R.id.yes);
				yes.setTag(v.getTag());
				yes.setTag(R.string.position, v.getTag(R.string.position));
				yes.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						d.dismiss();
						msg = (Message)v.getTag();
						pos = (Integer)v.getTag(R.string.position);
						new SpamTask().execute();
					}
				});
				ImageButton cancel=(ImageButton)d.findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						d.dismiss();
					}
				});
			}
	     });
	        
        like.setText("Like("+entry.getNumLikes()+")");
        like.setTag(entry);
		like.setTag(R.string.position, position);
        // Like uses the same tag pair as spam but starts LikeTask directly, with no confirmation
        // dialog.
        like.setOnClickListener(new View.OnClickListener() {
        	
        	 public void onClick(View v) {
        		msg = (Message)v.getTag();
				pos = (Integer)v.getTag(R.string.position);
        		 new LikeTask().execute();
        	 }
         });
        	//It prevent from private messages on own post
	        if(entry.getUserId() == App.getInstance().getProfile().getUserId())
	        	privatemessage.setVisibility(View.GONE);
        
        privatemessage.setText("PrivateMessage");
		privatemessage.setTag(entry);
		privatemessage.setTag(R.string.position, position);
        privatemessage.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
        		// Only the sender's user id and the saved conversation's id, stored as the message
        		// id, are copied into a new Message. That Message is handed to SendMessage through
        		// App.sendMessage.
        		msg = (Message)v.getTag();
 				pos = (Integer)v.getTag(R.string.position);
 				Message mess= new Message();
 				mess.setUserId(msg.getUserId());
 				mess.setMessageId(App.getInstance().savedConversation.getConversationId());
				App.getInstance().sendMessage = mess;
				activity.startActivity(new Intent(activity,SendMessage.class));

        	 }
         });
        
        Calendar c=Calendar.getInstance();
      	// SimpleDateFormat without a locale formats month names in the device's default locale.
      	DateFormat df = new SimpleDateFormat("MMM dd");
      	int ages=entry.getAgeInSeconds();
      	
      
      	// The age is split into whole units, and the largest non-zero unit is shown. Example: 5000
      	// s gives days 0 and hours 1, so "1 H". 90000 s gives days 1, so the label is the date one day
      	// before today in "MMM dd".
      	int seconds=ages;
      	int minutes=ages/60;
      	int hours=ages/3600;
      	int days=ages/86400;
      	String timeText="";
      	if(days!=0)
      	{	
      		c.add(Calendar.DATE,-days);
      		Date dateBefore=c.getTime();
      		timeText=df.format(dateBefore);
      	}
      	else if(hours!=0)
      	{
      		timeText=hours+" H";
      	}
      	else if(minutes!=0)
      	{
      		timeText=minutes+" M";
      		
      	}
      	else
      	{
      		// Ages under a minute, including zero and negative ones, are shown in seconds; for
      		// example, 45 gives "45 S".
      		timeText=seconds+" S";
      		
      	}
      	time.setText(timeText);
        	        	
		}
		return convertView;
	}

	
	private class LikeTask extends AsyncTask<Void, Void, Integer>{

		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}
		protected Integer doInBackground(Void... params) {
			// Success maps to 1 and anything else to 2, which onPostExecute reports as already
			// liked.
			return App.getInstance().flagMessageAsLike(msg.getMessageId())?1:2;
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The try also covers the updates to App's saved conversation and channel, so a
			// failure there is only logged, after the row has already been updated.
			try{
				closeDialog();
			
			if(result == 1) {
				Toast.makeText(activity,"Message \"Liked\"", Toast.LENGTH_SHORT).show();
				msg.setNumLikes(msg.getNumLikes()+1);
				list.set(pos, msg);
				notifyDataSetChanged();
				// The like is also added to the saved conversation and channel totals so they stay
				// in step with the row.
				App.getInstance().savedConversation.setNumLikes(App.getInstance().savedConversation.getNumLikes()+1);
				App.getInstance().savedChanel.setNumLikes(App.getInstance().savedChanel.getNumLikes()+1);
			}
			else if(result == 2)
				Toast.makeText(activity, "Message already \"Liked\"", Toast.LENGTH_SHORT).show();
			
		}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Works like LikeTask, but without a try block, and only the saved conversation's spam count
	 * is raised.
	 */
	private class SpamTask extends AsyncTask<Void, Void, Integer>{
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}
		
		protected Integer doInBackground(Void... params) {
			return App.getInstance().flagMessageAsSpam(msg.getMessageId())?1:2;
		}
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeDialog();
			if(result == 1) {

				Toast.makeText(activity, "Message flaged as spam", Toast.LENGTH_SHORT).show();
				msg.setSpamCount(msg.getSpamCount()+1);
				list.set(pos, msg);
				notifyDataSetChanged();
				App.getInstance().savedConversation.setSpamMessages(App.getInstance().savedConversation.getSpamMessages()+1);
			}
			else if(result == 2)
				Toast.makeText(activity, "Already flaged as spam", Toast.LENGTH_SHORT).show();
			
		}
	}

	public void onClick(View v) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	
	/**
	 * Each call builds a new dialog into pd. It cannot be cancelled, and a first press of the
	 * search key is consumed while it shows.
	 */
	private void showDialog()
	{
		pd = new ProgressDialog(activity);
		pd.setMessage("Please Wait...");
		pd.setCancelable(false);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}
	    		return false; // Pass on to be processed as normal
			}
		});
		pd.show();
	}
	
	/**
	 * Checks pd for null and clears it after dismissing, so a second call does nothing.
	 */
	private void closeDialog()
	{
		if(pd != null)
		{
			pd.dismiss();
			pd = null;
		}
	}
	
	public void clearFiles()
	{
	}

	/**
	 * The tapped text is passed as keyname to WebViewActivity.
	 */
	public void onTextLinkClick(View textView, String clickedString) {
		Intent intent = new Intent(activity,WebViewActivity.class);
		intent.putExtra("keyname", clickedString);
		activity.startActivity(intent);
		

	}
}
