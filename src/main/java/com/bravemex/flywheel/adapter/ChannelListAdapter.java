package com.bravemex.flywheel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.ReadConversationsActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.util.App;

import java.util.Vector;

/**
 * List Adapter class for displaying Channel List.
 * 
 */
public class ChannelListAdapter extends BaseAdapter implements
		OnItemClickListener, ListAdapter, OnClickListener {
	private Context context;
	/**
	 * The caller's Vector is kept, not copied, so edits to it show on the next refresh.
	 */
	private Vector<Channel> list;

	/**
	 * Constructor for the Channel List Adapter.
	 * 
	 * @param context
	 *            context in which the adapter operates
	 * @param list
	 *            list of Channel entries
	 */
	public ChannelListAdapter(Context context, Vector<Channel> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Returns number of elements in the list.
	 * 
	 * @return number of elements in the list
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the object {@link Channel} at the specified position in the
	 * list.
	 * 
	 * @param position
	 *            position of the requested object in the list
	 * 
	 * @return object at the specified position
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Returns object id in the list.
	 * 
	 * @param position
	 *            position of the requested object ID in the list
	 * 
	 * @return object ID at the specified position
	 */
	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it changes when entries are added or removed.
		return position;
	}

	/**
	 * Get View of an entry in the list.
	 * 
	 * @param position
	 *            position of the requested object in the list
	 * @param convertView
	 *            view of the entry at a given position
	 * @param viewGroup
	 *            view parent
	 * 
	 * @return view of the list entry at the specified position
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		Channel entry = null;

		// With an empty list no entry is read and a blank row is returned.
		if (list != null && !list.isEmpty()) {
			entry = list.get(position);
		}

		// Only inflates when no recycled view is passed in.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listelement_channel, null);
		}

		if (entry != null) {
			TextView text = (TextView) v.findViewById(R.id.text);
			text.setText(entry.getName());
			TextView msg = (TextView) v.findViewById(R.id.msg);
			// Concatenation makes the count a string; an int passed to setText is taken as a
			// resource ID.
			msg.setText(""+entry.getNumMessages());
			
			TextView likes = (TextView) v.findViewById(R.id.likes);
			likes.setText(""+entry.getNumLikes());
		}

		return v;
	}

	/**
	 * Action for clicking on the entry.
	 * 
	 * @param parent
	 *            parent adapter component
	 * @param view
	 *            view of the clicked entry
	 * @param position
	 *            position of the clicked entry
	 * @param id
	 *            ID of the clicked entry
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The chosen channel is passed through the App singleton, not the Intent.
		App.getInstance().savedChanel = list.elementAt(position);
		try {
			context.startActivity(new Intent(context,  ReadConversationsActivity.class));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Action for clicking on the view of an entry.
	 * 
	 * @param v
	 *            clicked view
	 * 
	 */
	@Override
	public void onClick(View v) {
	}
}
