/*
 * Shows a paged grid of the saved venue's messages that carry media. SliderTask loads the first
 * page with timestamp 0 under a progress dialog into the static photoList and builds
 * PhotoGridAdapter on that same list. The scroll listener starts LoadOldPhotos near the end of the
 * grid; it fetches the next page using the last item's timestamp and appends to photoList, then
 * refreshes the adapter. Tapping a cell opens ShowImage with the message taken from the row's tag.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;

import java.util.ArrayList;

public class PhotoSlider extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Static, so it outlives the activity; both tasks write it and the adapter reads it as its
	 * backing list.
	 */
	public static ArrayList<Message> photoList = null;
	private ProgressDialog dialog = null;
	
	private TextView title = null;
	
	private GridView photoGrid = null;
	private PhotoGridAdapter objPhotoGridAdapter = null;
	
	public static int PHOTO_COUNT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_slider);
		
		title = (TextView)findViewById(R.id.hd_title);		
		photoGrid = (GridView)findViewById(R.id.photo_grid);
		photoGrid.setOnItemClickListener(this);
		photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// How many rows before the end the grid may be when the next page is requested.
			private int visibleThreshold = 1;
			// Item count seen when the last page arrived; a load counts as finished only when the
			// total grows past it.
			private int previousTotal = 0;
			// Starts true so that no page is requested until the first data arrives and raises the
			// total above 0.
			private boolean loading = true;
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				try{
					if (loading) {
						if (totalItemCount > previousTotal) {
							loading = false;
							previousTotal = totalItemCount;							
						}
					}
					
					// Example: 20 items, 12 visible, first visible 8 gives 20 - 12 = 8 <= 8 + 1,
					// so a page is requested. If a page adds nothing, the total never passes
					// previousTotal and no further loads are started.
					if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
						
						//Send request to load next items in back ground
						if(PhotoSlider.photoList!=null && PhotoSlider.photoList.size()>0)
							new LoadOldPhotos().execute();
						
						loading = true;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		new SliderTask().execute();
		
		ImageView back =  (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
	}
	
	
	private void showAlertProgress() {
      try{		
			dialog = ProgressDialog.show(this, "Please wait", "Getting data");
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consumes the first press of the search key; the dialog is also not
					// cancelable, so it stays up until closeAlertProgress runs.
					return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
				}
			});
			
	 	}catch(Exception e){
			e.printStackTrace();
		}
  }
  
	private void closeAlertProgress(){
      try{  
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				// Clearing the reference means a second close call does nothing.
				dialog = null;
			}
      }catch(Exception e){
			e.printStackTrace();
		}
	}
  
	private class SliderTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showAlertProgress();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			// Timestamp 0 requests the first page; the result goes straight into the static list.
			photoList = App.getInstance().getVenueMessagesWithMedia(App.getInstance().getProfile().getUserId(),
					App.getInstance().savedVenue.getVenueId(), 0);
			
			if(photoList != null && photoList.size()>0){
				return 1;
			}else{
				return -1;
			}
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeAlertProgress();
						
			// 1 means at least one photo came back; -1 covers both null and empty results.
			if(result == 1){			
				title.setText("Photos@"+App.getInstance().savedVenue.getName());
				objPhotoGridAdapter = new PhotoGridAdapter(getApplicationContext(), R.layout.grid_item, photoList);
				photoGrid.setAdapter(objPhotoGridAdapter);
			
			}else{
				Toast.makeText(PhotoSlider.this, "There is no pictures posted for this community", Toast.LENGTH_LONG).show();				
			}
		}
	}
	
	public class PhotoGridAdapter extends ArrayAdapter<Message>{
		
		private UpdatedProfileImageLoader objUpdatedProfileImageLoader = null;
		private ArrayList<Message> messageList = null;
		
		int imgSize=0;
		/**
		 * Cell size in dp, lowered to 100 on screens with density below 1.
		 */
		int scaleImage=125;
		
		public PhotoGridAdapter(Context context, int textViewResourceId, ArrayList<Message> objects){
			super(context, textViewResourceId, objects);
			messageList = objects;
			
			objUpdatedProfileImageLoader = new UpdatedProfileImageLoader(context,false,false);
			
			DisplayMetrics ds = getResources().getDisplayMetrics();
			float density = ds.density;
			if(density<1)
				scaleImage = 100;
				
			final float scale =getResources().getDisplayMetrics().density;
			// Converts dp to pixels, rounded: density 2.0 gives 125 * 2 + 0.5 = 250.5, so 250 px;
			// density 0.75 gives 100 * 0.75 + 0.5 = 75.5, so 75 px.
			imgSize = (int) (scaleImage*scale + 0.5f);
			
			Logger.printLog(3,"Photo Image Width "+imgSize+" Height "+MyApplication.PHOTO_SIZE+" Scale "+scale);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			try{
				Message entry = null;
				
				if(convertView==null)
				{
					// Inflates a new cell only when there is no recycled view to reuse.
					row = getLayoutInflater().inflate(R.layout.grid_item, null);
				}else{
					row = convertView;
				}
				
				if(messageList!=null && !messageList.isEmpty()){
				     entry = messageList.get(position);
				}
				
				ImageView item = (ImageView)row.findViewById(R.id.gridItem);
				item.setScaleType(ImageView.ScaleType.CENTER_CROP);
				item.setLayoutParams(new FrameLayout.LayoutParams(imgSize, imgSize));
				// Resets to the placeholder color first so a recycled cell does not keep showing
				// its previous image while the new one loads.
				item.setImageResource(R.color.pt_slider_thumb_bg);
				
				if(entry.getObjMediaListBean()!=null){
					objUpdatedProfileImageLoader.DisplayImage(entry.getObjMediaListBean().getKeyname()+"",item,imgSize,R.color.pt_slider_thumb_bg);
					
					TextView audio = (TextView) row.findViewById(R.id.ic_audio);
					// An audio key marks a voice clip; the badge shows its length in seconds.
					if(entry.getObjMediaListBean().getAudiokey()!=null){
						audio.setVisibility(View.VISIBLE);
						audio.setText(entry.getObjMediaListBean().getLengthSecs()+"");
					}else{
						audio.setVisibility(View.GONE);
					}
				}else{
					item.setImageResource(R.color.pt_slider_thumb_bg);
				}
				
				// onItemClick reads the message back from this tag.
				row.setTag(entry);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
				return(row);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Takes the message from the tapped cell's tag; the position is passed on as the selected
		// index.
		Message msg = (Message) view.getTag();		
		Intent intent = new Intent(this,ShowImage.class);
		intent.putExtra("keyname", msg.getObjMediaListBean().getKeyname());
		intent.putExtra("full", msg.getObjMediaListBean().getFullLocal());
		intent.putExtra("isFrom", true);
		intent.putExtra("message", msg);
		intent.putExtra("selectedIndex", position);
		startActivity(intent);
		
	}
	
	private class LoadOldPhotos extends AsyncTask<Void, Void, Integer>{
		
		private ArrayList<Message> tempPhotoList = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			// The last item's timestamp is the paging cursor, where the first load uses 0. This
			// expects photoList to be non-empty, which the scroll listener checks before it starts
			// the task.
			long time = photoList.get(photoList.size()-1).getTimestamp();
			tempPhotoList = App.getInstance().getVenueMessagesWithMedia(App.getInstance().getProfile().getUserId(),
					App.getInstance().savedVenue.getVenueId(), time);
			
			if(tempPhotoList!=null && tempPhotoList.size()>0){
				return 1;
			}else{
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if(result == 1){
				Message msg;
				int itemSize = tempPhotoList.size();
				
				for(int i=0; i<itemSize; i++){
					msg = tempPhotoList.get(i);
					// Appends, on the main thread, into the same list the adapter was built on, so
					// notifyDataSetChanged is enough to show the new rows.
					photoList.add(msg);
				}
				
				if(objPhotoGridAdapter!=null){
					objPhotoGridAdapter.notifyDataSetChanged();
				}
			}		
		}
		
	}
	
}
