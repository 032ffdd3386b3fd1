/*
 * Shows the user's favorite venues in a list and switches the app to the one tapped. On creation a
 * background task loads the favorites behind a progress dialog, then either fills the list or
 * swaps in an empty-state layout. Tapping a password-protected venue that has no stored password
 * first opens a verification screen. An OK result from that screen, like any other tap, leads to
 * goToHome, which saves the venue app-wide, starts either a restart or a splash screen, reports
 * the venue as current on a separate thread and finishes.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravemex.flywheel.adapter.VanueListAdapter;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;

import java.util.Vector;

public class FavoritesActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Ties the verification screen's result back to onActivityResult; results with any other
	 * request code are ignored there.
	 */
	public static final int PASSWORD_REQUEST_CODE = 1;
	
	private ListView	listView					= null;
	private ProgressDialog dialog;
	/**
	 * Filled by FavoriteTask on a background thread; onItemClick indexes into it by list position,
	 * so it has to hold the same venues the adapter shows.
	 */
	private Vector<Venue> list;
	/**
	 * Kept in a field so goToHome can still use the tapped venue after the verification screen
	 * returns.
	 */
	private Venue selectedVenue = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		App.getInstance().setAppContext(this);
		setContentView(R.layout.switchvenueblank);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		// Casting null to Void[] passes a null varargs array rather than an array holding one null
		// element.
		new FavoriteTask().execute((Void[]) null);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The dialog goes with the screen, so the task finds none left to dismiss.
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			// Position maps straight to the Vector index because the adapter is built from this
			// same list; any exception here is caught below and the tap is dropped.
			selectedVenue = list.elementAt(position);
			if(selectedVenue.getIsPasswordProtected())
			{
				// A password already stored for this venue id skips verification; the id becomes a
				// String by appending an empty string.
				if (App.getInstance().getVenuePassword(selectedVenue.getVenueId()+"") == null)
				{
					Intent intent = new Intent(this, ProtectedVenueVerification.class);
					intent.putExtra("venueId", selectedVenue.getVenueId() + "");
					intent.putExtra("venueName", selectedVenue.getName());
					intent.putExtra("creatorName", selectedVenue.getCreateUserNickname());
					intent.putExtra("creatorId", selectedVenue.getCreateUserId());
					startActivityForResult(intent, PASSWORD_REQUEST_CODE);
				}
				else
					goToHome();
			}
			else
			{	
				goToHome();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void goToHome(){
		// Clears both app-wide venue references before the new venue is stored.
		if(App.getInstance().superVenueParent != null)
			App.getInstance().superVenueParent = null;
		if(MyApplication.appVenue!= null)
			MyApplication.appVenue = null;
		
		App.getInstance().savedVenue = selectedVenue;
		App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
		// Without splash media the app restarts directly; otherwise the splash screen gets the
		// media key and is told it came from Favorites.
		if(App.getInstance().savedVenue.getSplashMedia() == null)
			App.getInstance().restart(this);
		else
		{
			Intent splash = new Intent(this, SplashScreen.class);
			splash.putExtra("calledFrom", "Favorites");
			splash.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
			startActivity(splash);
		}
		// Called after navigation has been started; the server call itself runs on its own thread.
		setRecentVenue();
		finish();
	}
	
	private void setRecentVenue(){
		new Thread(new Runnable() {
			public void run() {
				// On success the venue moves to the front of the recent list, and removing an
				// equal entry first keeps it from appearing twice; a failed call leaves the list
				// as it was.
				boolean success = App.getInstance().setCurrentVenue(App.getInstance().getProfile().getUserId(), App.getInstance().savedVenue.getVenueId());
				if(success)
				{
					if(MyApplication.recentVenues.contains(App.getInstance().savedVenue))
						MyApplication.recentVenues.remove(App.getInstance().savedVenue);
					MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == PASSWORD_REQUEST_CODE)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				goToHome();
			}
		}
	}

	private class FavoriteTask extends AsyncTask<Void, Void, Integer>
	{
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = ProgressDialog.show(FavoritesActivity.this,"Please wait...", "Getting data");
			// Back can cancel the dialog, but that does not stop the task, so onPostExecute still
			// runs afterwards.
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Consumes the first press of the search key while loading; repeats and all
					// other keys fall through.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) 
					{
						if (event.getRepeatCount() == 0) 
						{
							return true;
						}
					}
					return false;
				}
			});
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			Integer success = 0;
			try 
			{
				list= App.getInstance().getFavorites();
				// An empty list counts as failure, the same as null or an exception, so all three
				// end in the empty-state layout.
				success = (list != null && list.size() > 0) ? 1 : 0;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				success = 0;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if(dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
			if (result == 1)
				listView.setAdapter(new VanueListAdapter(FavoritesActivity.this, list, false));
			else if(result == 0){
				// Replaces the whole content view, so the list view found in onCreate is no longer
				// on screen.
				setContentView(R.layout.no_fav);
			}
		}
	}
}
