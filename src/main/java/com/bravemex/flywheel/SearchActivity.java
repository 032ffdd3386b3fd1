/*
 * Searches venues by keyword and opens the one the user taps. Each text change calls search(),
 * which drops any pending search and posts mSearchRunnable one second later. The runnable starts
 * Mytask, which fetches venues for the keyword and the current location, refreshes the adapter,
 * and saves the keyword as the last search. onCreate restores that keyword. A tap on a
 * password-protected venue with no saved password first goes to ProtectedVenueVerification; a
 * RESULT_OK from it continues, like other taps, to goToHome. goToHome opens the venue, records it
 * as recent in the background, and finishes.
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

/**
 * This class is used to search for venues matching a keyword
 *
 */
public class SearchActivity extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Preference key for the last keyword; getLastSearch treats the default "NA" as meaning no
	 * saved search.
	 */
	public static final String LAST_SEARCH = "last_keyword";
	
	/* a handler declaration to handle the messages */ 
	private Handler	mMessageHandler = new Handler ();
	private VanueListAdapter adapter;
	
	private static final String SEARCH_LOADING = "Loading...";
	private static final String SEARCH_RESULT_NOT_FOUND = "Sorry, we couldn't find any results for this search";
	
	private Vector<Venue> listItems;
	private EditText ed;
	private ListView listView;
	private TextView tv_bg;
	private String name="";
	private Venue selectedVenue=null;
	
	private InputMethodManager imm =null;
	
	public static final int PASSWORD_REQUEST_CODE=1;
	
	/* Called to execute the Aync Task to get the search list
	 *  matching the keyword */
	private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
        	// The keyword is read from the name field when the runnable fires, not when it was
        	// posted, so it is the latest text search() stored.
        	String keyword = name;
        	if(listItems != null && listItems.size()>0){
     			listItems.removeAllElements();
     		}
        	new Mytask().execute(keyword);
        }
    };
	
	private void saveLastSearch(String keyword) {
    	AppPrefrences pref = new AppPrefrences(this);
    	pref.putString(LAST_SEARCH, keyword);
    	pref.commit();
	}
	
	private String getLastSearch() {
    	AppPrefrences pref = new AppPrefrences(this);
    	// "NA" is the default returned when nothing is saved, and onCreate checks for it.
    	return pref.getString(LAST_SEARCH, "NA");
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// The keyboard is hidden when the screen pauses so it does not stay open over the next
    	// screen.
    	if(imm.isActive()) {
    		imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
    	}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.search);
		
		App.getInstance().setAppContext(SearchActivity.this);
		
		listView = (ListView)findViewById(R.id.list);
		tv_bg = (TextView)findViewById(R.id.tv_bg);
		listItems = new Vector<Venue>();
		adapter = new VanueListAdapter(this, listItems, true);
		listView.setAdapter(adapter);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		ed = (EditText)findViewById(R.id.editText1);
		
		ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				search();
				return;
			}
			
		});
		
		ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {         
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                	imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                	search();
                    handled = true;
                }
                return handled;
            }
        });
		
		// setText already fires afterTextChanged, which calls search(). The explicit call removes
		// that pending runnable and posts it again, so only one request runs.
		if(!getLastSearch().equals("NA")) {
			 ed.setText(getLastSearch());
			 search();
		}
		
	}
	
	/* This method is used to search a the venue
	 * name matching the given keyword */
	private void search() {
		name = ed.getText().toString();
		// Debounce: typing "caf" quickly removes the runnable posted after "c" and after "ca", so
		// only one search, for "caf", runs one second after the last keystroke.
		mMessageHandler.removeCallbacks (mSearchRunnable);
		tv_bg.setText(SEARCH_LOADING);
		if(name.length() > 0) {
			listItems.removeAllElements();
			adapter.setNewList(listItems);
			adapter.notifyDataSetChanged();
			listView.setOnItemClickListener(this);
			tv_bg.setVisibility(View.VISIBLE);
			mMessageHandler.postDelayed (mSearchRunnable, 1000);
		}else {
			if(listItems != null && listItems.size() > 0){
				listItems.removeAllElements();
				adapter.setNewList(listItems);
				adapter.notifyDataSetChanged();
				listView.setOnItemClickListener(this);
			}
			if(tv_bg.getVisibility() == View.VISIBLE)
				tv_bg.setVisibility(View.GONE);
		}
	}
	
	/* This task gets called when a list item is selected */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			// These App-wide venue fields are reset before the new selection is stored in
			// savedVenue.
			if(App.getInstance().superVenueParent != null)
				App.getInstance().superVenueParent = null;
			if(MyApplication.appVenue != null)
				MyApplication.appVenue = null;
			selectedVenue = listItems.elementAt(position);
			App.getInstance().savedVenue = selectedVenue;
			
			// The password lookup uses the venue id as a string, the same key the verification
			// screen saves under. Once a password has been saved, later taps skip that screen.
			if(selectedVenue.getIsPasswordProtected() && 
				App.getInstance().getVenuePassword(selectedVenue.getVenueId()+"")==null){
				Intent intent=new Intent(this, ProtectedVenueVerification.class);
				intent.putExtra("venueId", selectedVenue.getVenueId()+"");
				intent.putExtra("venueName", selectedVenue.getName());
				intent.putExtra("creatorName", selectedVenue.getCreateUserNickname());
				intent.putExtra("creatorId", selectedVenue.getCreateUserId());
				startActivityForResult(intent, PASSWORD_REQUEST_CODE);
				
			}else{
				goToHome();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* This method is used to navigate to the main activity page */
	private void goToHome() {
		try {
			// savedVenue is set again here because this is also reached from onActivityResult.
			App.getInstance().savedVenue = selectedVenue;
			if (App.getInstance().getProfile() != null)
				App.getInstance().getProfile().setVenue
						(App.getInstance().savedVenue);
			// Without splash media the app is restarted on the chosen venue; otherwise
			// SplashScreen is opened with the media key and "Search" as the caller.
			if (App.getInstance().savedVenue.getSplashMedia() == null) {
				App.getInstance().restart(SearchActivity.this);
			}
			else {
				Intent i = new Intent(SearchActivity.this,
						SplashScreen.class);
				i.putExtra("calledFrom", "Search");
				i.putExtra("key", App.getInstance().savedVenue.getSplashMedia()
						.getKeyname());
				startActivity(i);
			}
			setRecentVenue();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs on a background thread and reorders recentVenues only if setCurrentVenue succeeds. An
	 * existing equal entry is removed first so the venue is not listed twice: selecting C from [A,
	 * B, C] gives [C, A, B].
	 */
	private void setRecentVenue() {
		try {
			if (App.getInstance().getProfile() != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (App.getInstance().setCurrentVenue(
								App.getInstance().getProfile()
										.getUserId(),
								App.getInstance().savedVenue.getVenueId())) {
							if (MyApplication.recentVenues
									.contains(App.getInstance().savedVenue))
								MyApplication.recentVenues.remove(App.getInstance().savedVenue);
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
		// Only a verified password (RESULT_OK) continues to the venue; a cancel leaves the results
		// on screen.
		if(requestCode==PASSWORD_REQUEST_CODE && resultCode==RESULT_OK){
			goToHome();
		}
	}
	
	private class Mytask extends AsyncTask<String, String, String>{
		/**
		 * Keeps the keyword this task searched, so the saved keyword is the one that produced
		 * these results even if the text has changed since.
		 */
		String keyword = "";

		@Override
		protected String doInBackground(String... params) {
			keyword = params[0];
			// The fetched Vector replaces listItems and may be null; onPostExecute shows the
			// not-found text for null or empty results.
			listItems = App.getInstance().getSearchVanues(keyword, App.getInstance().getLatitude(), App.getInstance().getLongitude());
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(listItems != null && listItems.size()>0){
				tv_bg.setVisibility(View.GONE);
			}else{
				tv_bg.setText(SEARCH_RESULT_NOT_FOUND);
			}
			adapter.setNewList(listItems);
			adapter.notifyDataSetChanged();
			listView.setOnItemClickListener(SearchActivity.this);
			
			// The keyword is saved even when nothing was found, so an empty search is also
			// restored next time.
			saveLastSearch(keyword);
		}
	}
	
}
