/*
 * Shows a read-only summary of a channel taken from the launching intent's extras: venue name,
 * channel name, description and an image. The title switches to edit mode when the operation extra
 * is 2. The image is either a file decoded from the channelMedia path and passed to
 * ImageFileManipulation, or a bundled default drawable masked here with rounded corners. The
 * cancel view and the back key both hand control to App.restart, while the create view forwards
 * the venue, channel and password extras to InviteFriend with operation 2.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.ImageFileManipulation;

public class InviteFriendScreen extends Activity
{
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitefriend);
		fillDetail();
	}
	
	/**
	 * Masks the bundled default drawable with a rounded rectangle of radius 4. The rectangle is
	 * filled opaque first, then SRC_IN keeps bitmap pixels only where that shape has alpha. The
	 * rectangle is 13 pixels taller than the output, so its lower corners fall off the canvas and
	 * only the top corners come out rounded. On any exception the stack trace is printed and null
	 * is returned.
	 */
	private Bitmap getRoundedCornerBitmap() 
	{
		Bitmap output = null;		
		try		
		{
			Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_create_channel)).getBitmap();

			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()+13);
			final RectF rectF = new RectF(rect);
			final float roundPx = 4;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		catch (Exception e)

		{
			e.printStackTrace();
		}
		return output;
	}
	
	private void fillDetail()
	{
		try {
			// getExtras() is read before anything else, so an intent without extras ends in the
			// outer catch before any text or listener is set.
			if(getIntent().getExtras().getInt("operation")==2)
				((TextView) findViewById(R.id.title)).setText("Edit Channel");
			TextView txtTitle = (TextView) findViewById(R.id.channel_name);
	         TextView txtName   = (TextView) findViewById(R.id.channelName);
	         TextView txtDis = (TextView) findViewById(R.id.channelDiscription);
	         ImageView imageChannelMedia = (ImageView) findViewById(R.id.channelImage);
			txtTitle.setText(getIntent().getStringExtra("venuName"));
			txtName.setText(getIntent().getStringExtra("ChannelName"));
			txtDis.setText(getIntent().getStringExtra("channelDis"));
			// The literal "NA" is treated like a missing path and falls back to the default image.
			if(getIntent().getStringExtra("channelMedia")!=null && !getIntent().getStringExtra("channelMedia").equals("NA"))
			{
				Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("channelMedia"));
				ImageFileManipulation imageManipulation = new ImageFileManipulation(InviteFriendScreen.this);
				
				imageChannelMedia.setImageBitmap(imageManipulation.getTopRoundedCornerBitmap(bmp));
			}
			else
				imageChannelMedia.setImageBitmap(getRoundedCornerBitmap());
			
			TextView skip=(TextView)findViewById(R.id.cancel);
			skip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					App.getInstance().restart(InviteFriendScreen.this);
				}
			});
	        TextView invite=(TextView)findViewById(R.id.create);
	        invite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(InviteFriendScreen.this, InviteFriend.class);
					// Extras are renamed on the way out: venuName becomes venue and ChannelName
					// becomes channel.
					intent.putExtra("operation", 2);
					intent.putExtra("venue", getIntent().getStringExtra("venuName"));
					intent.putExtra("channel", getIntent().getStringExtra("ChannelName"));
					intent.putExtra("password", getIntent().getStringExtra("password"));
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		App.getInstance().restart(this);
	}
}
