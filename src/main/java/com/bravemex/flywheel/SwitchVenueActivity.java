/*
 * Hosts four venue tabs and keeps a row of TextView labels in step with them, reopening the tab
 * chosen last. onCreate sets the App context and profile, adds the tabs in a fixed order whose
 * indexes 0 to 3 match the switch cases, wires the labels in setupUI and only then calls
 * showLastSelectedTab, which uses those labels. Each label tap highlights it, switches tab and
 * stores the index in AppPrefrences under TAB_INDEX. Back returns RESULT_FIRST_USER while
 * closeActivity returns RESULT_CANCELED, so the caller can tell them apart.
 */
package com.bravemex.flywheel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravemex.flywheel.base.BaseTabActivity;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;

public class SwitchVenueActivity extends BaseTabActivity implements View.OnClickListener {
	
	private TextView rbFirst = null;
	private TextView rbSecond = null;
	private TextView rbThird = null;
	private TextView rbForth = null;
	
	/**
	 * Preference key holding the last tab index, 0 to 3.
	 */
	public static final String TAB_INDEX = "tabIndex";
	public static final String CLOSED_TAB="com.bravemex.closed.tabs";
	
	/**
	 * Label shown highlighted; onClick resets it to white before highlighting the new one.
	 */
	private TextView currentSelected = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App.getInstance().setAppContext(SwitchVenueActivity.this);
		App.getInstance().initProfile();
		setContentView(R.layout.switchvenue);
		
		TabHost tabHost = getTabHost(); 
		// Tab order fixes the indexes: nearby 0, popular 1, favorites 2, search 3; stored values
		// and both switches depend on it.
		Intent intent = new Intent().setClass(this, NearbyActivity.class);
		
		tabHost.addTab(tabHost.newTabSpec("nearby").setIndicator("nearby").setContent(intent));
		intent = new Intent().setClass(this, PopularActivity.class);
		
		tabHost.addTab(tabHost.newTabSpec("popular").setIndicator("popular").setContent(intent));
		intent = new Intent().setClass(this, FavoritesActivity.class);
		
		tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator("favorites").setContent(intent));
		intent = new Intent().setClass(this, SearchActivity.class);
		
		tabHost.addTab(tabHost.newTabSpec("search").setIndicator("search").setContent(intent));
		
		TextView back = (TextView) findViewById(R.id.close);
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});		
		
		// setupUI must come first, because showLastSelectedTab dereferences the rb labels it
		// assigns.
		setupUI();
		showLastSelectedTab();

	}
		
	/**
	 * Used to save last selected tab index.
	 * @param index
	 */
	private void saveLastSelectedTabIndex(int index){
		AppPrefrences pref = new AppPrefrences(this);
		pref.putInteger(TAB_INDEX, index);
		pref.commit();					
	}
	
	/**
	 * Used to get Last selected tab. by default it will return Search Tab.
	 * @return
	 */
	private int getLastSelectedTabIndex(){
		AppPrefrences pref = new AppPrefrences(this);
		// Default 3 opens the search tab on first run; a stored value outside 0 to 3 matches no
		// case, so no label is highlighted and the TabHost stays on its first tab.
		return pref.getInteger(TAB_INDEX, 3);
	}
	
	
	/**
	 * Used to show last selected tab. 
	 */
	private void showLastSelectedTab(){
		int index = getLastSelectedTabIndex();
		switch(index){
		
		case 0:
			currentSelected = rbFirst;
			rbFirst.setTextColor(Color.parseColor("#e0face"));
			// Nearby venues are loaded explicitly after switching; the cast relies on tab 0
			// hosting NearbyActivity.
			getTabHost().setCurrentTab(0);
			((NearbyActivity)getCurrentActivity()).getNearVenues();
			
			saveLastSelectedTabIndex(0);
			
			break;
			
		case 1:
			currentSelected = rbSecond;
			rbSecond.setTextColor(Color.parseColor("#e0face"));
			getTabHost().setCurrentTab(1);
			saveLastSelectedTabIndex(1);
			
			break;
			
		case 2:
			currentSelected = rbThird;
			rbThird.setTextColor(Color.parseColor("#e0face"));
			getTabHost().setCurrentTab(2);
			saveLastSelectedTabIndex(2);
			
			break;
			
		case 3:
			currentSelected = rbForth;
			rbForth.setTextColor(Color.parseColor("#e0face"));
			getTabHost().setCurrentTab(3);
			saveLastSelectedTabIndex(3);
			
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Used to integrate with respective objects with UI.
	 */
	private void setupUI(){
		rbFirst  	 = (TextView)findViewById(R.id.nearby);
		rbSecond     = (TextView)findViewById(R.id.popular);
		rbThird 	 = (TextView)findViewById(R.id.favorites);
		rbForth 	 = (TextView)findViewById(R.id.search);
		
		rbFirst.setOnClickListener(this);
		rbSecond.setOnClickListener(this);
		rbThird.setOnClickListener(this);
		rbForth.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean val = false;
		// Only the back key is consumed here; other keys return false and pass on unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			setResult(RESULT_FIRST_USER);
			finish();
			val =  true;
		} 
		
		return val;			
	}
	
	@Override
	public void closeActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		if(currentSelected != null) 
			currentSelected.setTextColor(Color.WHITE);
		
		// The cast holds because only the four labels wired in setupUI use this listener.
		currentSelected = (TextView)v ;
				
		int checkedId = v.getId();
		// Same highlight colour as showLastSelectedTab, so restored and tapped tabs look alike.
		currentSelected.setTextColor(Color.parseColor("#e0face"));

		switch(checkedId){
		
		case R.id.nearby:
			getTabHost().setCurrentTab(0);
			((NearbyActivity)getCurrentActivity()).getNearVenues();
			saveLastSelectedTabIndex(0);
			saveLastSelectedTabIndex(0);
			
			break;
			
		case R.id.popular:
			getTabHost().setCurrentTab(1);
			saveLastSelectedTabIndex(1);
			
			break;
			
		case R.id.favorites:
			getTabHost().setCurrentTab(2);
			saveLastSelectedTabIndex(2);
			
			break;
			
		case R.id.search:
			getTabHost().setCurrentTab(3);
			saveLastSelectedTabIndex(3);
			
			break;
		}
	}
}
