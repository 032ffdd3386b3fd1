/*
 * Shows a brief popup whose image is chosen by the "fav" extra: 1 gives the save-settings
 * drawable, 2 the photo-message alert, and any other value keeps the layout's default. A
 * background thread then waits two seconds and calls `finish`.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Popup extends Activity {
    private Thread popupThread;
    TextView popupimg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);
        popupimg = (TextView) findViewById(R.id.addfav);
        int fav = getIntent().getIntExtra("fav", 0);
        if (fav != 0) {
            if (fav == 1) {
                // The text is cleared so that only the background drawable shows.
                popupimg.setText("");
                popupimg.setBackgroundResource(R.drawable.save_settings);
            } else if (fav == 2) {
                popupimg.setText("");
                popupimg.setBackgroundResource(R.drawable.photo_msg_alert);

            }
		}
        // Close the popup automatically after two seconds.
        popupThread = new Thread() {
            public void run() {
                try {
                    synchronized (this) {
                        // Waits on the thread's own monitor with nothing to notify it, so only the
                        // timeout or an interrupt ends the wait. Either way `finish` still runs.
                        wait(2000);
                    }
                } catch (InterruptedException ex) {
                }

                finish();
            }
        };
        popupThread.start();
    }
}
