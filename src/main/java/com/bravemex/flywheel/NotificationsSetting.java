/*
 * Edits two message-notification switches, one in-app and one email. Each switch is a pair of
 * images of which exactly one is visible, and tapping the visible one shows its partner and flips
 * the matching boolean. Starting values come from the loaded user info, or from the field defaults
 * when none is loaded. Changes are kept only when Save is tapped. Back closes the screen without
 * writing anything.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravemex.flywheel.util.App;

public class NotificationsSetting  extends Activity implements View.OnClickListener{
	
	//Views
	private ImageView appOn = null, appOff = null, emailOn = null, emailOff = null;
	private TextView save = null;
	private TextView back = null;
	
	//Data
	private boolean messageNotfApp = true;
	/**
	 * Default used when no user info is loaded: email notifications off.
	 */
	private boolean messageNotfEmail = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		App.getInstance().setAppContext(this);
		
		appOn = (ImageView) findViewById(R.id.r1_on_btn);
		appOff = (ImageView) findViewById(R.id.r1_off_btn);
		emailOn = (ImageView) findViewById(R.id.r2_on_btn);
		emailOff = (ImageView) findViewById(R.id.r2_off_btn);
		save = (TextView) findViewById(R.id.save_changes);
		back = (TextView) findViewById(R.id.backFromNotification);
		
		appOn.setOnClickListener(this);
		appOff.setOnClickListener(this);
		emailOn.setOnClickListener(this);
		emailOff.setOnClickListener(this);
		save.setOnClickListener(this);
		back.setOnClickListener(this);
		
		if(MyApplication.objUserInfo!=null){
			messageNotfApp = MyApplication.objUserInfo.isMessageNotfApp();
			messageNotfEmail = MyApplication.objUserInfo.isMessageNotfEmail();
		}
			
		setupViews();
	}
	
	
	/**
	 * Makes the visible images match the two booleans once at startup; onClick then keeps them in
	 * step on each tap.
	 */
	private void setupViews(){
		
		try{
			if(messageNotfApp){
				appOff.setVisibility(View.GONE);
				appOn.setVisibility(View.VISIBLE);
			}else{
				appOff.setVisibility(View.VISIBLE);
				appOn.setVisibility(View.GONE);
			}
			
			if(messageNotfEmail){
				emailOff.setVisibility(View.GONE);
				emailOn.setVisibility(View.VISIBLE);
			}else{
				emailOff.setVisibility(View.VISIBLE);
				emailOn.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
	
					
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.backFromNotification:	
					finish();			
				break;
		
			// The "on" image is the one visible when enabled, so tapping it turns the setting off,
			// and the "off" image turns it on.
			case R.id.r1_on_btn:
				appOff.setVisibility(View.VISIBLE);
				appOn.setVisibility(View.GONE);
				messageNotfApp = false;
				break;
				
			case R.id.r1_off_btn:
				appOff.setVisibility(View.GONE);
				appOn.setVisibility(View.VISIBLE);
				messageNotfApp = true;
				break;
			
			case R.id.r2_on_btn:
				emailOff.setVisibility(View.VISIBLE);
				emailOn.setVisibility(View.GONE);
				messageNotfEmail = false;
				break;
				
			case R.id.r2_off_btn:
				emailOff.setVisibility(View.GONE);
				emailOn.setVisibility(View.VISIBLE);
				messageNotfEmail = true;
				break;
				
			// Save updates the in-memory user info when it is loaded, the server (on a background
			// thread) and local storage, then broadcasts the change.
			case R.id.save_changes:
				if(MyApplication.objUserInfo!=null){
					MyApplication.objUserInfo.setMessageNotfApp(messageNotfApp);
					MyApplication.objUserInfo.setMessageNotfEmail(messageNotfEmail);
				}
				sendNotificationSetting();
				App.getInstance().saveNotificationSettings(messageNotfApp, messageNotfEmail);
				sendBroadcast(new Intent("com.bravemex.message_notification_off"));
				Toast.makeText(this, "Notification setting updated successfully.", Toast.LENGTH_SHORT).show();
				finish();
				break;
		
		}
	}
	
	
/**
 * Sends the server update on a background thread so the network call does not block the UI. It
 * needs a loaded profile for the user id, and it reads both booleans when the thread runs.
 */
private void sendNotificationSetting(){
	new Thread(new Runnable(){
		public void run(){
			App.getInstance().editNotification(App.getInstance().getProfile().getUserId(),
					messageNotfApp,
					messageNotfEmail);
		}
	}).start();
}

}
