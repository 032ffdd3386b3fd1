/*
 * Supplies channel tiles, each showing the channel name, a background image or a rounded default,
 * a message count, and lock, donate and read-only badges. On every bind the adapter reads
 * ReadConversationsActivity.channelId. The matching tile is highlighted and written back to
 * ReadConversationsActivity.selChannelView, so that activity's static state is shared with this
 * adapter. getRoundedCornerBitmap is a static helper that masks a bitmap to rounded corners for
 * the default background.
 */
package com.bravemex.flywheel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.ReadConversationsActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.util.ChannelImageLoader;

import java.util.ArrayList;

public class Gallery_Adapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	Context con;
	ArrayList<Channel> channels;
	public Gallery_Adapter(Context con, int CHANNEL_ID, View selChannelView, ArrayList<Channel> channels)
	{
		this.mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.con = con;
		
		// The list is kept by reference, so changes made to it elsewhere show up on the next bind.
		this.channels = channels;
	}

	/**
	 * A null list finishes the hosting activity, which relies on con being an Activity, and
	 * reports zero tiles.
	 */
	public int getCount() {
		int count=0;
		if(channels != null)
		{
			count = channels.size();
		}
		else
		{
			((Activity)con).finish();
		}
		return count;
	}

	public Object getItem(int position) {
		
		return channels.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// With a single channel, position 1 gets an empty placeholder view instead of a tile.
		if(channels.size() == 1 && position == 1)
		{
			convertView = new View(con);
			return convertView;
		}
		ChannelImageLoader objChannelImageLoader = null;
		TextView channelName = null;
		LinearLayout layout = null;
		ImageView channelBg = null;
		ImageView lock = null, donate = null, read = null;
		LinearLayout.LayoutParams layoutParams = null;
		TextView msgCount = null;
		
		if(convertView == null) {

			// A fresh image loader is created for each inflated tile.
			objChannelImageLoader = new ChannelImageLoader(con);
			convertView = mInflater.inflate(R.layout.conv_channel_icon, null); 
			channelName = (TextView)convertView.findViewById(R.id.channelName);
			layout = (LinearLayout) convertView.findViewById(R.id.channelLayoutBg);
			channelBg=(ImageView)convertView.findViewById(R.id.channelImage);
			lock = (ImageView) convertView.findViewById(R.id.lock_channel);
			donate = (ImageView) convertView.findViewById(R.id.donate_channel);
			read = (ImageView) convertView.findViewById(R.id.read_channel);
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			msgCount=(TextView)convertView.findViewById(R.id.msgCount);

		}
		// The name and the rest of the tile are bound in separate try blocks, so a failure on the
		// name does not stop the other views from binding.
		try
		{
			channelName.setText(channels.get(position).getName());
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if(channels.get(position).getChannelBgHome()!=null)
			{
		      	objChannelImageLoader.DisplayImage(channels.get(position).getChannelBgHome().getKeyname(), channelBg, true);	
		      	channelBg.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else
			{
            	  // Without a stored background, the bundled default is rounded with an 8 px
            	  // radius and set as the view's background rather than its image.
            	  Bitmap defaultBg = BitmapFactory.decodeResource(con.getResources(), R.drawable.default_create_channel);
      
            	  channelBg=(ImageView)convertView.findViewById(R.id.channelImage);
            	  channelBg.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(defaultBg, 8)));
			}
			msgCount.setText(""+channels.get(position).getNumMessages());
			
				// A channel with a non-empty URL other than the text "null" hides its message
				// count unless it is a social stream.
				if(!channels.get(position).getUrl().equals("null") && channels.get(position).getUrl().length() > 0 && !channels.get(position).getSocialStream())
					msgCount.setVisibility(View.GONE);
			
			if(channels.get(position).isPasswordProtected() || channels.get(position).isPrivateChannel()){
				lock.setVisibility(View.VISIBLE);
				
			}
			
			//Donate channel
			if(channels.get(position).ismDonnateChannel()) {
				// Donate tiles always hide the count, whatever the URL check above decided.
				donate.setVisibility(View.VISIBLE);
				msgCount.setVisibility(View.GONE);
			}
			
			//Read channel
			if(channels.get(position).isReadOnly())
				read.setVisibility(View.VISIBLE);
			
			layoutParams.setMargins(3, 3, 0, 3);
			// The tile carries its Channel, and the layout carries both the tile and the Channel
			// under R.string.channel, so either can be read back from the layout alone.
			convertView.setTag(channels.get(position));
			layout.setTag(convertView);
			layout.setTag(R.string.channel, channels.get(position));
			

			// The current channel's tile gets the highlighted bubble and white text and becomes
			// the selected view. Every other tile is reset to the plain bubble and black text,
			// which also undoes a highlight left on a recycled view.
			if(ReadConversationsActivity.channelId ==  channels.get(position).getChannelId()){
				layout.setBackgroundResource(R.drawable.user_channel_bubble);
				channelName.setTextColor(Color.WHITE);
				ReadConversationsActivity.selChannelView = convertView;
			}else{
				layout.setBackgroundResource(R.drawable.channel_bubble);
				channelName.setTextColor(Color.BLACK);
			}

			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Clears a new ARGB_8888 bitmap of the same size and fills a rounded rectangle on it. Drawing
	 * the source with SRC_IN then keeps only the pixels inside that rectangle. The rectangle is
	 * pixels taller than the bitmap, so its lower corners fall outside the output and only the top
	 * corners look rounded. Example: a 100x50 bitmap with pixels 8 gives a 0,0,100,58 rectangle
	 * with 8 px corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()+pixels);
		
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rectangle has already put alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
	}
}
