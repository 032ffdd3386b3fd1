/*
 * Provides a venue search screen with a debounced query. Each text change or keyboard search
 * action calls search(), which clears the list, shows a loading label and reposts one delayed
 * runnable on the Handler, so only the last edit in a burst starts a query. The runnable starts
 * Mytask, which fetches venues in the background for the keyword and the app's stored location,
 * then fills the adapter and saves the keyword. Tapping a venue stores it as the app's saved
 * venue. A password-protected venue with no stored password first goes through a verification
 * screen whose OK result leads to goToHome().
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravemex.flywheel.adapter.VanueListAdapter;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;

import java.util.Vector;

public class NewSearch extends Activity implements AdapterView.OnItemClickListener{
	
private static final String SEARCH_RESULT_NOT_FOUND = "Sorry, we couldn't find any results for this search" ;
private static final String SEARCH_LOADING = "Loading...";
/**
 * The list the adapter shows. search() and the runnable empty it in place, while Mytask replaces
 * it with a new Vector, which onItemClick then indexes by row position.
 */
private Vector<Venue> listItems;
/**
 * Keyword captured by search() and read later by mSearchRunnable, so the query uses the text as of
 * the most recent call.
 */
private String name = "";
private Handler mMessageHandler = new Handler(); 
public static final int PASSWORD_REQUEST_CODE = 1;
/**
 * Preference key for the last completed keyword; getLastSearch returns "NA" when it is absent,
 * which onCreate treats as no earlier search.
 */
public static final String LAST_SEARCH = "last_keyword";
private ListView listView;
private EditText ed;
private Venue selectedVenue = null;
private InputMethodManager imm = null;
private VanueListAdapter adapter;
private TextView tv_bg;

private void saveLastSearch(String keyword){
	AppPrefrences pref = new  AppPrefrences(this);
	pref.putString(LAST_SEARCH, keyword);
	pref.commit();
}

private String getLastSearch(){
	return new  AppPrefrences(this).getString(LAST_SEARCH, "NA");
}

@Override
protected void onPause() {
	super.onPause();
	// Closes the soft keyboard when the screen leaves the foreground, if the input method is
	// active.
	if(imm.isActive())
		imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
}

@Override
public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.newserach);
		App.getInstance().setAppContext(this);
		
		listView = (ListView) findViewById(R.id.list);
		tv_bg =  (TextView)findViewById(R.id.tv_bg);	
		listItems = new Vector<Venue>();
		
		adapter = new VanueListAdapter(NewSearch.this,listItems,true);
		listView.setAdapter(adapter);
		imm = (InputMethodManager) getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		ed = (EditText)findViewById(R.id.editText1);
		ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				search();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			
		});
		
		ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId ==EditorInfo.IME_ACTION_SEARCH) {
	               imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
	               search();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		if (!getLastSearch().equals("NA")) {
			// setText fires afterTextChanged, which already calls search(); the explicit call then
			// cancels that pending runnable and reposts it, so the restored keyword still runs one
			// query.
			ed.setText(getLastSearch());
			search();
		}
				
TextView back = (TextView) findViewById(R.id.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				finish();
			}
		});
	
				
}

private void search() {
	name = ed.getText().toString();
	// Cancelling before reposting is what debounces: typing "caf" and then "cafe" within a second
	// removes the first post, and one query for "cafe" runs 1000 ms after the last edit.
	mMessageHandler.removeCallbacks(mSearchRunnable);
	tv_bg.setText(SEARCH_LOADING);
	// Non-empty text empties the list and shows "Loading..." until Mytask fills it; empty text
	// clears the list and hides the label without querying.
	if (name.length() > 0) {
		listItems.removeAllElements();
		adapter.setNewList(listItems);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(this);
		tv_bg.setVisibility(View.VISIBLE);
		mMessageHandler.postDelayed(mSearchRunnable, 1000);
	} else {
		if(listItems!=null && listItems.size()>0){
			listItems.removeAllElements();
			adapter.setNewList(listItems);
			adapter.notifyDataSetChanged();
			listView.setOnItemClickListener(this);
		}
	
		if (tv_bg.getVisibility() == View.VISIBLE) {
			tv_bg.setVisibility(View.GONE);
		}
	}
}

/**
 * Runs one venue search. The result replaces the listItems field on the UI thread, in
 * onPostExecute, where the adapter gets it too. A null result (a failed search) becomes an empty
 * list, and an empty one shows the not-found text.
 */
private class Mytask extends AsyncTask<String, String, String> {
		
	String keyword  = "";
	Vector<Venue> found;
	@Override
	protected String doInBackground(String... params) {
		keyword = params[0];
		found = App.getInstance().getSearchVanues(keyword, App.getInstance().getLatitude(), App.getInstance().getLongitude());
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null result from the search call becomes an empty Vector, so the size check and the
		// adapter never see null.
		listItems = found != null ? found : new Vector<Venue>();
		if(listItems!=null && listItems.size()>0){
			tv_bg.setVisibility(View.GONE);
		}else{
			tv_bg.setText(SEARCH_RESULT_NOT_FOUND);
		}
		adapter.setNewList(listItems);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(NewSearch.this);
		// The keyword is stored only after a search completes, so the next onCreate restores the
		// last query that returned.
		saveLastSearch(keyword);
	}
}

private Runnable mSearchRunnable = new Runnable() {
	@Override
	public void run() {
		// Reads name at the moment the delay ends, which is the text from the most recent search()
		// call.
		final String keyword = name;
		if(listItems!=null && listItems.size()>0){
			listItems.removeAllElements();
		}
		
		 Mytask mytask = new Mytask();
         mytask.execute(keyword);
	}
};

@Override
public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	try {
		
			// Clears the previously selected parent venue and app venue before the new selection
			// replaces them.
			if (App.getInstance().superVenueParent != null) {
				App.getInstance().superVenueParent = null;
			}		
				
			if (MyApplication.appVenue != null) {
				MyApplication.appVenue = null;
			}
			
			// The position maps into listItems because the adapter was last given this same
			// Vector.
			selectedVenue = listItems.elementAt(position);
			App.getInstance().savedVenue = selectedVenue;
			// The venue id is turned into a String for the password lookup; a null stored password
			// means the user has not unlocked this protected venue yet.
			if(selectedVenue.getIsPasswordProtected() && App.getInstance().getVenuePassword(selectedVenue.getVenueId()+"")==null){
				Intent intent = new Intent(this,ProtectedVenueVerification.class);
				intent.putExtra("venueId", selectedVenue.getVenueId()+"");
				intent.putExtra("venueName", selectedVenue.getName());
				intent.putExtra("creatorName", selectedVenue.getCreateUserNickname());
				intent.putExtra("creatorId", selectedVenue.getCreateUserId());
				startActivityForResult(intent, PASSWORD_REQUEST_CODE);
			}else{
				goToHome();
			}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

private void goToHome(){
	try {
		App.getInstance().savedVenue = selectedVenue;
		if(App.getInstance().getProfile()!=null)
			App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
	
		// Without splash media the app is restarted straight away; otherwise SplashScreen opens
		// with the media key and is told the call came from Search.
		if (App.getInstance().savedVenue.getSplashMedia() == null) {
			
			App.getInstance().restart(this);

		} else {
			Intent intent = new Intent(this, SplashScreen.class);
			intent.putExtra("calledFrom", "Search");
			intent.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
			startActivity(intent);
		}
		// Runs before finish() and reads savedVenue when its thread executes.
		setRecentVenue();
		finish();
	} catch (Exception e) {
		e.printStackTrace();
	}
}


private void setRecentVenue() {
	try {
		if (App.getInstance().getProfile() != null) {
		new Thread(new Runnable() {
		public void run() {
			boolean success = false;
			// Runs on its own thread because setCurrentVenue is a blocking call; the recent list
			// changes only when it reports success.
			success = App.getInstance().setCurrentVenue(App.getInstance().getProfile().getUserId(),
					App.getInstance().savedVenue.getVenueId());
	
			if (success) {
						
				// Removing an equal entry before inserting at index 0 keeps the venue in the list
				// once and moves it to the front.
				if (MyApplication.recentVenues.contains(App.getInstance().savedVenue)) {
					MyApplication.recentVenues.remove(App.getInstance().savedVenue);
				}
							
				MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
			}
			
		}
		}).start();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Only a RESULT_OK from the password screen continues to the venue; a cancel leaves the user
	// on the search list.
	if(requestCode == PASSWORD_REQUEST_CODE && resultCode == Activity.RESULT_OK){
		goToHome();
	}
}
}
