/*
 * Loads the popular venues on a worker thread behind a progress dialog, then either fills the list
 * or switches to a "no popular venues" screen. The `list` field is written by that thread and read
 * by `onItemClick`. A tap clears `App`'s super venue parent and `MyApplication.appVenue`, then
 * picks the venue. A protected venue with no stored password first goes through
 * `ProtectedVenueVerification` and comes back through `onActivityResult`. Every other tap goes
 * straight to `goToHome`, which saves the venue, opens the splash screen or restarts, records the
 * venue as recent and closes this screen.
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

public class PopularActivity extends Activity implements AdapterView.OnItemClickListener {

    private ProgressDialog dialog;
    /**
     * Filled by the fetch thread. Row taps are only wired once it holds at least one venue, so
     * `onItemClick` never sees it null or empty.
     */
    private Vector<Venue> list;
    /**
     * Kept in a field so the venue survives the password round trip and `goToHome` can still read
     * it from `onActivityResult`.
     */
    private Venue selectedVenue = null;
    /**
     * Sent with the verification request and checked again in `onActivityResult`, so both places
     * must use this same value.
     */
    public static final int PASSWORD_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.switchvenueblank);

        App.getInstance().setAppContext(this);

        // Shown before the thread starts, so that both fetch outcomes have a dialog to dismiss.
        // Non-cancelable, so Back cannot close it while the fetch is running.
        dialog = ProgressDialog.show(this, "Please wait...", "Getting data");
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Consume the first press of the [Search] key, pass everything else through.
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);

            }

        });
        new Thread() {
            @Override
            public void run() {
                // A null result and an empty vector both take the `else` branch below and show the
                // not-available layout.
                list = App.getInstance().getPopular();
                if (list != null && list.size() > 0) {

                    // Stores a separate copy, so changes made to `MyApplication.popularVenue`
                    // later do not alter `list` or the rows shown.
                    MyApplication.popularVenue = new Vector<Venue>(list);
                    // Built on the worker thread but attached inside `runOnUiThread`, because
                    // views may only be touched on the main thread.
                    final VanueListAdapter adapter = new VanueListAdapter(PopularActivity.this, list, false);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            dialog.dismiss();
                            ListView listView = (ListView) findViewById(R.id.list);
                            listView.setAdapter(adapter);
                            // Registered only on this success path, so a tap can only reach
                            // `onItemClick` when the list is non-empty.
                            listView.setOnItemClickListener(PopularActivity.this);

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                            // Swapping the layout drops the list view, so `title` and
                            // `information` must be looked up after this call.
                            setContentView(R.layout.not_available);
                            TextView title = (TextView) findViewById(R.id.title);
                            title.setText("You have no popular venues.");
                            TextView info = (TextView) findViewById(R.id.information);
                            info.setVisibility(View.INVISIBLE);

                        }
                    });

                }
            }

        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog goes with the screen; the fetch's later dismiss then does nothing.
        dialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // Clears the state left by an earlier choice before the new venue is set up.
            if (App.getInstance().superVenueParent != null)
                App.getInstance().superVenueParent = null;

            if (MyApplication.appVenue != null)
                MyApplication.appVenue = null;
            // position is the tapped row. It indexes list directly because the adapter was
            // built from this same vector.
            selectedVenue = list.elementAt(position);
            // check if venue has password

            if (selectedVenue.getIsPasswordProtected()) {
                // Any non-null stored password skips verification and goes straight to `goToHome`.
                String password = App.getInstance().getVenuePassword(selectedVenue.getVenueId() + "");
                if (password == null) {
                    Intent passwordVerification = new Intent(this, ProtectedVenueVerification.class);
                    passwordVerification.putExtra("venueId", selectedVenue.getVenueId() + "");
                    passwordVerification.putExtra("venueName", selectedVenue.getName());
                    passwordVerification.putExtra("creatorName", selectedVenue.getCreateUserNickname());
                    passwordVerification.putExtra("creatorId", selectedVenue.getCreateUserId());
                    // The result arrives in `onActivityResult`. `selectedVenue` keeps the venue
                    // until then.
                    startActivityForResult(passwordVerification, PASSWORD_REQUEST_CODE);
                } else {
                    goToHome();
                }
            } else {
                goToHome();
            }
        } catch (Exception e) {

            // Any exception from the steps above is printed and the tap is ignored, so the user
            // stays on the list.
            e.printStackTrace();
        }

    }

    private void goToHome() {

        // Set first, because everything after this, including the thread in `setRecentVenue`,
        // reads the venue from `App.savedVenue` rather than `selectedVenue`.
        App.getInstance().savedVenue = selectedVenue;
        App.getInstance().getProfile().setVenue(App.getInstance().savedVenue);

        // Without splash media the app restarts directly. Otherwise `SplashScreen` opens with a
        // "calledFrom" of "Popular" and the media key name.
        if (App.getInstance().savedVenue.getSplashMedia() == null) {

            App.getInstance().restart(PopularActivity.this);

        } else {
            Intent intent = new Intent(PopularActivity.this, SplashScreen.class);
            intent.putExtra("calledFrom", "Popular");
            intent.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
            startActivity(intent);
        }

        // Started before `finish`; its thread reads only `App` state, so it can go on after this
        // screen closes.
        setRecentVenue();

        finish();
    }

    private void setRecentVenue() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The recent list changes only when the server call returns true. The venue is
                // removed wherever it is and re-added at index 0, so it appears once, at the
                // front. For example, [A, B, C] with C chosen becomes [C, A, B].
                if (App.getInstance().setCurrentVenue(App.getInstance().getProfile().getUserId(), App.getInstance().savedVenue.getVenueId())) {
                    if (MyApplication.recentVenues.contains(App.getInstance().savedVenue))
                        MyApplication.recentVenues.remove(App.getInstance().savedVenue);
                    MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
                }

            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled verification, leaves the user on the list without
        // selecting anything.
        if (requestCode == PASSWORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            goToHome();
        }
    }
}
