/*
 * Shows a feedback prompt from the sendfeedback string resource, a send label and a back label.
 * Send opens the Feedback screen for a result, and back closes this screen. When Feedback comes
 * back cancelled, this screen closes too, so the user returns straight to where they started. Any
 * other result leaves it open. The back method and closeActivity both simply finish.
 */
package com.bravemex.flywheel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravemex.flywheel.base.BaseActivity;

public class ContactUs extends BaseActivity
{
	private static final int FEEDBACK_REQUEST = 1;
	private String contactUsStr = "<html>Please feel free to send us a note if you desire a new feature, add a specific new channel, support your preferred venue or have any other feedback."+
	"<br><br>We also have a detailed FAQ for your reading pleasure at <a href=\"http://www.venuechat.example/FAQ\">http://www.venuechat.example/FAQ</a>" +
	"<br><br></html>";

	private TextView contactView = null;
	private TextView send = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);

		contactView = (TextView) findViewById(R.id.contactView);                        
		contactView.setText(R.string.sendfeedback);

		send = (TextView) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				startActivityForResult(new Intent(ContactUs.this, Feedback.class), FEEDBACK_REQUEST);
			}
		});

		TextView back = (TextView) findViewById(R.id.contactBack);
		back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ContactUs.this.finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CANCELED is also what Android reports when Feedback finishes without calling
		// setResult, so backing out of Feedback closes both screens.
		if(requestCode == FEEDBACK_REQUEST && resultCode == RESULT_CANCELED)
		{
			finish();
		}

	}

	public void back(View view)
	{
		finish();
	}

	@Override
	public void closeActivity() 
	{
		finish();
	}



}
