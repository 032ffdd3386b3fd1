/*
 * Shows favorite venues as rows with a name, message count, like count and thumbnail, and removes
 * a venue from favorites when its delete icon is tapped. The tap stores the venue id in a shared
 * field. A DelTask then copies that id on the UI thread, unfavorites the venue and reloads the
 * favorites off the main thread. When it finishes, it swaps in the reloaded list and redraws the
 * rows. Callers can also replace the list through setNewList.
 */
package com.bravemex.flywheel.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;

import java.util.Vector;

public class DeleteFavoriteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,ListAdapter{

	private Context context;
	private Vector<Venue> list;
	/**
	 * Venue id of the row whose delete icon was tapped last. Each DelTask takes its own copy before
	 * it starts.
	 */
	private int id=0;
	/**
	 * Built once per adapter, so every row's thumbnail goes through the same loader.
	 */
	private FullImageLoader objImageLoader = null;
	public DeleteFavoriteAdapter( Context context , Vector<Venue> list) {
		this.context = context;
		this.list = list;
		objImageLoader = new FullImageLoader(this.context, false, 2);
	}
	
	/**
	 * Only swaps the reference; the caller has to call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	public void setNewList(Vector<Venue> list)
	{
		this.list=list;
	}
	
	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return this.list.get(position);
	}
	
	/**
	 * The position serves as the id, so ids shift whenever the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Venue entry = null;
		if(this.list != null && this.list.isEmpty() == false) {
			entry = this.list.get(position);
		}
		View rowView = convertView;
		// A recycled row is reused as is; every view in it is rebound below, so values from its
		// earlier venue are overwritten.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.deletefavoriteelement, null);
		}
		int venueId=entry.getVenueId();
		
		TextView text=(TextView)rowView.findViewById(R.id.text);
		text.setText(entry.getName());
		
		TextView msg=(TextView)rowView.findViewById(R.id.msg);
		msg.setText(""+entry.getNumMessages());
		
		TextView likes=(TextView)rowView.findViewById(R.id.likes);
		likes.setText(""+entry.getNumLikes());
		
		ImageView icon=(ImageView)rowView.findViewById(R.id.imageView2);
		// Rows without a welcome screen get the default venue icon, which also replaces a
		// thumbnail left on a recycled row.
		if(entry.getWelcomeScreen()!=null)
		{
			objImageLoader.DisplayImage(entry.getWelcomeScreen().getKeyname(), icon, "Thumb");
		}
		else
		{
			icon.setImageResource(R.drawable.venue_icon);
		}
		
		
		ImageView del=(ImageView)rowView.findViewById(R.id.delete);
		// The id rides on the icon's tag, so the handler reads the venue of the row as last bound,
		// even after recycling.
		del.setTag(venueId);
		del.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Stored in the field that the new DelTask copies when it starts.
				id=(Integer)v.getTag();
				new DelTask().execute();
			}
		});
		return rowView;
	}

	/**
	 * onPreExecute copies the id and shows a cancelable dialog, doInBackground talks to App, and
	 * onPostExecute closes the dialog and applies the reloaded list.
	 */
	private class DelTask extends AsyncTask<Void, Void, Integer>
	{
		ProgressDialog pd = null;
		int venueId;
		Vector<Venue> favorites;
		protected void onPreExecute() {
			super.onPreExecute();
			venueId = id;
			pd = new ProgressDialog(context);
			pd.setCancelable(true);
			pd.setMessage("Deleting...");
			pd.show();
		}
		protected Integer doInBackground(Void... params) {
			// The reload runs after the unfavorite call, so it reflects the removal request.
			App.getInstance().makeFavorite(false, venueId);
			favorites=App.getInstance().getFavorites();
			return 1;
		}
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(pd != null) {
				pd.dismiss();
				pd = null;
			}
			// The list is replaced on the UI thread, together with the notice, so the rows redraw
			// from the new list.
			list=favorites;
			notifyDataSetChanged();
		}
	}
	


	/**
	 * Required by ListAdapter; does nothing here.
	 */
	public void onClick(View v) {
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
