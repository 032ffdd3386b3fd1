/*
 * Turns a list of Channel objects into list rows, inflating a new view on every getView call and
 * ignoring any recycled view. Entries named exactly "  Featured" or "  User Created", with two
 * leading spaces, become section header views marked with id -1. Every other entry becomes a
 * channel row that shows its name, has a viewHolder tag and is marked with id 1.
 */
package com.bravemex.flywheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.object.Channel;

import java.util.List;

public class Channel_List_Adapter extends BaseAdapter {
	
		private Context context;
		LayoutInflater inflater;
		List<Channel> channel;
		
		public Channel_List_Adapter(Context con,List<Channel> chanel) {
			context=con;
			channel=chanel;
		}
		/**
		 * Holds the widgets found in one channel row; only Channelname is given text here.
		 */
		public static class viewHolder{
			
			LinearLayout row;
			TextView Channel_header,Channelname;
			ImageView selected_imag;
			
		}
		
		@Override
		public int getCount() {
			return channel.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position index itself, not the Channel at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			try {
				// The match is exact and case-sensitive, so a name without the two leading spaces
				// is drawn as an ordinary row.
				if (channel.get(position).getName().equals("  Featured") ||
						channel.get(position).getName().equals("  User Created")){
					inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.channel_header, null);
					TextView Channelname_header = (TextView)convertView.findViewById(R.id.text_header); 
					Channelname_header .setText(channel.get(position).getName());
					convertView.setId(-1);
					return convertView;
				}
				else
				{	
					//assign layout xml file here on which we have to show the channel list.
					inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.channel_list_row, null);	
					viewHolder holder = new viewHolder();
					convertView.setTag(holder);

					holder.row = (LinearLayout)convertView.findViewById(R.id.row);
					holder.Channelname =(TextView)convertView.findViewById(R.id.channel_name);
					holder.selected_imag = (ImageView)convertView.findViewById(R.id.selected_imag);
					holder.Channel_header = (TextView)convertView.findViewById(R.id.row_header);
					holder.Channelname .setText(channel.get(position).getName());

			}

			} catch (Exception e) {
			e.printStackTrace();
			} convertView.setId(1);
return convertView; 
}


}
