/*
 * Shows a static about screen and offers two ways out. The back label closes the screen. The link
 * label opens WebViewActivity on the terms-of-use address and then closes this screen, so leaving
 * the web view skips past it. closeActivity, overridden from the base activity, also just
 * finishes.
 */
package com.bravemex.flywheel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravemex.flywheel.base.BaseActivity;

public class About extends BaseActivity {

	private String aboutStr = "<html>Speak your mind, share your thoughts, rave about someone, rant about something, send a private message, ask a question or help someone out - all in the context of where you are or want to be."+
	"<br /><br /> Venuechat enables conversation anywhere in the context of a location (aka venue) - be it a local town, college, game, airport or an event halfway across the world. Venuechat can automatically take you" +
			" to the nearest venue around you, or you can cruise the world and switch to any venue that catches your fancy."+
			"<br /><br />Use your chosen nickname or the automatically assigned id, should you so wish - anonymity is your choice. A detailed FAQ for your reading pleasure can be found at <a href=\"http://www.venuechat.example/FAQ\">http://www.venuechat.example/FAQ</a> "+
			"<br /><br /> We are based in Silicon Valley, CA with presence in London, UK and Banglore, India.</html>";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView back = (TextView) findViewById(R.id.aboutBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only finishes, with no result set, so a caller that started this screen for a
				// result would receive RESULT_CANCELED.
				About.this.finish();
			}
		});
		
		TextView link = (TextView) findViewById(R.id.link);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(About.this,WebViewActivity.class);
				intent.putExtra("keyname", "http://www.venuechat.example/terms-of-use.html");
				intent.putExtra("donate", false);
				intent.putExtra("cid", 0);
				startActivity(intent);
				// Finishing right after startActivity takes this screen off the back stack, so
				// pressing back in the web view returns to whatever screen opened About.
				About.this.finish();
			}
		});
	}
	
	@Override
	public void closeActivity() {
		finish();
	}
	
	
}
