/*
 * Builds venue rows, using the venue_list_item layout in search mode and listelement_channel
 * otherwise. Each row shows the venue name and a lock icon for password-protected venues. It also
 * shows an image loaded by the welcome screen's key, or a default location picture when there is
 * none. Only non-search rows also show the message and like counts.
 */
package com.bravemex.flywheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.FullImageLoader;

import java.util.Vector;

public class VanueListAdapter extends BaseAdapter implements ListAdapter
{
	private FullImageLoader objImageLoader = null;
	private Context context;
	private Vector<Venue> list;
	private boolean isSearch = false;

	public VanueListAdapter(Context context, Vector<Venue> list, boolean search)
	{
		this.context = context;
		this.list = list;
		objImageLoader = new FullImageLoader(this.context, false, 2);
		isSearch = search;
	}

	/**
	 * Swaps in a new backing list without notifying observers.
	 */
	public void setNewList(Vector<Venue> list)
	{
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
	 * A new row is inflated on each call, and convertView is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Venue entry = null;
		if (list != null && !list.isEmpty())
			entry = list.get(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;
		if (isSearch)
		{
			view = inflater.inflate(R.layout.venue_list_item, null);
		}
		else
		{
			view = inflater.inflate(R.layout.listelement_channel, null);
		}

		if (entry != null)
		{
			ImageView lock = (ImageView) view.findViewById(R.id.lock);
			// INVISIBLE rather than GONE keeps the lock's space in the layout when the venue is
			// open.
			if (entry.getIsPasswordProtected())
				lock.setVisibility(View.VISIBLE);
			else
				lock.setVisibility(View.INVISIBLE);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(entry.getName());
			// The msg and likes views are looked up only for the channel layout used outside
			// search mode.
			if (!isSearch)
			{
				TextView msg = (TextView) view.findViewById(R.id.msg);
				msg.setText("" + entry.getNumMessages());
				TextView likes = (TextView) view.findViewById(R.id.likes);
				likes.setText("" + entry.getNumLikes());
			}
			ImageView venueImage = (ImageView) view.findViewById(R.id.venue_image);

			if (entry.getWelcomeScreen() != null)
				objImageLoader.DisplayImage(entry.getWelcomeScreen().getKeyname(), venueImage, "Thumb");
			else
				venueImage.setImageResource(R.drawable.default_location);
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{

	}
}
