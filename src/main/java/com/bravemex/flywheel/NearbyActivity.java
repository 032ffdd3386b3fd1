/*
 * Lists venues near the user and lets them switch the app to one of them. getNearVenues fetches
 * the venues on a worker thread behind a modal progress dialog and keeps them in the list field
 * and in MyApplication.nearbyVenue. It then binds them to the ListView on the UI thread, or swaps
 * in a not-available layout when none come back. A tap clears the parent and app venue and checks
 * for a stored password on protected venues, using a verification screen if needed. It then
 * reaches goToHome, which saves the venue, shows its splash or restarts the app, records it as
 * recent and finishes.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravemex.flywheel.adapter.VanueListAdapter;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;

import java.util.Vector;

public class NearbyActivity extends Activity implements AdapterView.OnItemClickListener {
	private Venue selectedVenue=null;
	public static final int PASSWORD_REQUEST_CODE=1;
	private Vector<Venue> list=null;
	private ProgressDialog dialog=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().setAppContext(this);
		setContentView(R.layout.switchvenueblank);
	}
	public void getNearVenues() 
	{
		dialog = ProgressDialog.show(NearbyActivity.this,
				"Please wait...", "Getting data");
		dialog.setCancelable(false);
		// The dialog is not cancelable; this listener also consumes the first press of the Search
		// key, while repeats and other keys pass through.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH) {
	                if (event.getRepeatCount() == 0) {
	                    return true;
	                }
	            }
				return false;
			}
		});
		new Thread() {		
			ListView list_view=null;
			VanueListAdapter adapter=null;
			public void run() {
				list=App.getInstance().getVanues(true, 10, 20);
				if(list!=null&&list.size()>0){
					// A copy is stored globally, so later changes to list are not seen through
					// nearbyVenue.
					MyApplication.nearbyVenue = new Vector<Venue>(list);
					
					adapter=new VanueListAdapter(NearbyActivity.this, list,false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							list_view=(ListView)NearbyActivity.this.findViewById(R.id.list);
							list_view.setAdapter(adapter);								
							list_view.setOnItemClickListener(NearbyActivity.this);
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							setContentView(R.layout.not_available);
							((TextView)findViewById(R.id.title)).setText("You have no nearby venues.");
							findViewById(R.id.information).setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			if(App.getInstance().superVenueParent!=null){
				App.getInstance().superVenueParent=null;
			}
			if(MyApplication.appVenue!=null){
				MyApplication.appVenue=null;
			}
			// position indexes list directly, the same Vector the adapter was built from, so both
			// must keep the same order.
			selectedVenue=list.elementAt(position);
			if(selectedVenue.getIsPasswordProtected()){
				// A password saved locally for this venue id skips the verification screen;
				// without one, the outcome comes back through onActivityResult.
				String localPassword=App.getInstance().getVenuePassword(selectedVenue.getVenueId()+"");
				if(localPassword==null){
					Intent intent=new Intent(this, ProtectedVenueVerification.class);
					intent.putExtra("venueId", selectedVenue.getVenueId()+"");
					intent.putExtra("venueName", selectedVenue.getName());
					intent.putExtra("creatorName", selectedVenue.getCreateUserNickname());
					intent.putExtra("creatorId", selectedVenue.getCreateUserId());
					startActivityForResult(intent, PASSWORD_REQUEST_CODE);
				}else{
					goToHome();
				}
			}else{
				goToHome();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void goToHome() 
	{
		App.getInstance().savedVenue = selectedVenue;
		App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);
		if(App.getInstance().savedVenue.getSplashMedia()==null)
			App.getInstance().restart(NearbyActivity.this);
		else
		{
			Intent splashscreen=new Intent(NearbyActivity.this, SplashScreen.class);
			splashscreen.putExtra("calledFrom","NearBy");
			splashscreen.putExtra("key",App.getInstance().savedVenue.getSplashMedia().getKeyname());
			startActivity(splashscreen);
		}
		// setRecentVenue reads App.savedVenue when its thread runs, not at this call, so it relies
		// on that field still holding this venue.
		setRecentVenue();
		this.finish();
	}
	
	
	private void setRecentVenue() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean success = App.getInstance()
						.setCurrentVenue(App.getInstance().getProfile().getUserId(),
								App.getInstance().savedVenue.getVenueId());
				if(success){
					// Removing any existing equal entry first keeps the list free of duplicates;
					// for example, [A, B, C] with B selected becomes [B, A, C]. Nothing changes if
					// the server call reports failure.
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
		if(requestCode==PASSWORD_REQUEST_CODE && resultCode==RESULT_OK){
			goToHome();
		}
	}
	
}
