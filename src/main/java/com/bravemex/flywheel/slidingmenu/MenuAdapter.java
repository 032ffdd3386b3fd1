/*
 * Feeds an expandable navigation drawer from a mixed list of DrawerCategory headers and DrawerItem
 * groups, whose children are Venue, Channel or Notifications objects chosen by comparing the group
 * position with DrawerBaseActivity constants. getGroupView draws headers, icons, unread badges
 * read from static counters, and expand arrows, while getChildView inflates a row for a child and
 * shows a placeholder row when the group's first child is named "None". Accept and reject on
 * channel-request notifications run on a background thread, reload
 * MyApplication.notificationHistory and post a message through the Messenger given to the
 * constructor, with the shared progressDialog field shown before the call and dismissed after it.
 * The notification refresh icon reloads history on a thread, copies it into
 * DrawerBaseActivity.items and then calls notifyDataSetChanged.
 */
package com.bravemex.flywheel.slidingmenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.R;
import com.bravemex.flywheel.base.DrawerBaseActivity;
import com.bravemex.flywheel.object.Channel;
import com.bravemex.flywheel.object.DrawerCategory;
import com.bravemex.flywheel.object.DrawerItem;
import com.bravemex.flywheel.object.Notifications;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MenuAdapter extends BaseExpandableListAdapter{
	

	/**
	 * Must be an Activity rather than a plain Context, because background threads use
	 * runOnUiThread on it and the progress dialog is shown in it.
	 */
	private Activity mContext = null;
	/**
	 * Groups in drawer order; the index of each entry is what the DrawerBaseActivity position
	 * constants are compared against.
	 */
	private List<Object> mItems;    
	private LayoutInflater inflater = null;
	
	private FullImageLoader objImageLoader = null;
	/**
	 * Receives a Message with what set to 1 after an accept or reject call succeeds.
	 */
	private Messenger messanger = null;
	
	public MenuAdapter(final List<Object> items, Activity context, Messenger objMessenger) {
		
		// The list is stored by reference, so later changes to it by the caller are seen by this
		// adapter.
		this.mItems = items;
		this.mContext=context;	
	    inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
	    objImageLoader = new FullImageLoader(mContext, false, 2);
		messanger = objMessenger;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only valid for groups that are DrawerItem; calling it for a DrawerCategory position
		// fails on the cast.
		return ((DrawerItem) mItems.get(groupPosition)).getChildItem().get(childPosition);


	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child's index within its group.
		return childPosition;
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		    View rowView = null;
			final Venue objVenue;
			try {
		    // Favorite, recently visited, nearby and popular groups all hold Venue children; any
		    // other group is handled as a channel group unless it is the notification group.
		    if (groupPosition == DrawerBaseActivity.FAVORITE || groupPosition == DrawerBaseActivity.RECENTLY_VISITED || groupPosition == DrawerBaseActivity.NEARBY || groupPosition == DrawerBaseActivity.POPULAR) {
		    	objVenue = (Venue) ((DrawerItem) mItems.get(groupPosition)).getChildItem().get(0); 
		    	// A first child named "None" marks the group as empty, so the placeholder layout
		    	// is shown instead of venue rows.
		    	if(objVenue.getName().equals("None")){
		    		rowView = inflater.inflate(R.layout.empty_slider, null);
		    		TextView msg1 = (TextView)rowView.findViewById(R.id.msg1);
					TextView msg2 = (TextView)rowView.findViewById(R.id.msg2);
					if(groupPosition == DrawerBaseActivity.NEARBY){
						msg1.setText("Unable to find Nearby venues,");
						msg2.setText("may be your location is off");
					}
		    		// A position tag of 0 lets code that reads the tag tell a placeholder apart
		    		// from real rows, which are tagged VENUES, CHANNELS or NOTIFICATION.
		    		rowView.setTag(R.string.position, 0);
		    	}else{
		    	final List<Object> mVenueList = ((DrawerItem) mItems.get(groupPosition)).getChildItem();
		        rowView = inflater.inflate(R.layout.drawer_child_row, null);
		        TextView venueName = (TextView) rowView.findViewById(R.id.dr_venue);
		        ImageView venueImage = (ImageView) rowView.findViewById(R.id.dr_venueImage);
		        
		        // If the list is null or empty, the row stays inflated but blank and untagged.
		        if(mVenueList != null && mVenueList.size() > 0){
		        Venue venue = (Venue) mVenueList.get(childPosition);
		        venueName.setText(venue.getName());
		        if (venue.getWelcomeScreen() != null) {
					// The "Thumb" argument requests the thumbnail form of the welcome-screen
					// image; a venue without a welcome screen gets the bundled default image.
					objImageLoader.DisplayImage(venue.getWelcomeScreen().getKeyname(),venueImage, "Thumb");
				} else {
					venueImage.setImageResource(R.drawable.default_venue);
				}
		        
				if (venue.getIsPasswordProtected()) {
					ImageView lock = (ImageView) rowView.findViewById(R.id.lock_item);

					lock.setVisibility(View.VISIBLE);
				}
		         // Two tags are set: the keyed tag gives the row kind, and the plain tag holds the
		         // Venue itself for click handling.
		         rowView.setTag(R.string.position, DrawerBaseActivity.VENUES);
				 rowView.setTag(venue);  
		        }
		    	}
		    } else if(groupPosition != DrawerBaseActivity.NOTIFICATION){
		    	
		    	// Every group not matched above, other than NOTIFICATION, is assumed to hold
		    	// Channel children.
		    	Channel mChannel = (Channel) ((DrawerItem) mItems.get(groupPosition)).getChildItem().get(0); 
		    	if(mChannel.getName().equals("None")){
		    		
		    		rowView = inflater.inflate(R.layout.empty_slider, null);
		    		TextView msg1 = (TextView)rowView.findViewById(R.id.msg1);
					TextView msg2 = (TextView)rowView.findViewById(R.id.msg2);
					// Only MY_OWN and SUBSCRIBED get their own empty-state text; other channel
					// groups keep the layout's default messages.
					if(groupPosition == DrawerBaseActivity.MY_OWN ){
						msg1.setText(R.string.udontownanychnl);
				    	msg2.setText(R.string.creatcommunityucare);
					}else if(groupPosition == DrawerBaseActivity.SUBSCRIBED){
						msg1.setText(R.string.nochnlsub);
				    	msg2.setText(R.string.subanychnl);
					}
		    		rowView.setTag(R.string.position, 0);
		    
		    	}else{
			    	          
			        final List<Object> mChannelList = ((DrawerItem) mItems.get(groupPosition)).getChildItem();
			        rowView = inflater.inflate(R.layout.drawer_channel_row, null);
			        TextView venueName = (TextView) rowView.findViewById(R.id.dr_venue);
			        ImageView venueImage = (ImageView) rowView.findViewById(R.id.dr_venueImage);
			        if(mChannelList != null && mChannelList.size() > 0){
			        Channel channel = (Channel) mChannelList.get(childPosition);
			        // A "None" entry that is not first in the list still produces a row, but that
			        // row is left blank and untagged.
			        if(!channel.getName().equals("None")){
			        venueName.setText(channel.getName());
				        
				        if (channel.getChannelBgHome() != null) {
							objImageLoader.DisplayImage(channel.getChannelBgHome().getKeyname(),
									venueImage, "Thumb");
						}else {
							venueImage.setImageResource(R.drawable.thumb_channel);
						}
						TextView venue = (TextView) rowView.findViewById(R.id.explore_venue_name);
						venue.setVisibility(View.VISIBLE);
						venue.setText(channel.getVenueName());
						
						// The red dot appears for any non-zero follow-notification count, negative
						// values included.
						if(channel.getFollowNotificationCount()!=0 ){
							ImageView dot = (ImageView) rowView.findViewById(R.id.redDot);
							dot.setVisibility(View.VISIBLE);
						}
						
						// The lock icon covers both password-protected and private channels.
						if(channel.isPasswordProtected() || channel.isPrivateChannel()){
							ImageView lock = (ImageView) rowView.findViewById(R.id.lock_item);
							lock.setVisibility(View.VISIBLE);
						}
						
						 rowView.setTag(R.string.position, DrawerBaseActivity.CHANNELS);
						 rowView.setTag(channel);   
			        }
			        }
		    	}
		    	
		    
		    } else {

				// The same "None" sentinel is checked here on the notification message instead of
				// a name.
				if (((Notifications) ((DrawerItem) mItems.get(groupPosition)).getChildItem().get(0)).getNotification_Message().equals("None")) {
					rowView = inflater.inflate(R.layout.empty_slider, null);
					TextView msg1 = (TextView) rowView.findViewById(R.id.msg1);
					TextView msg2 = (TextView) rowView.findViewById(R.id.msg2);

					msg1.setText("You don't have any notifications, yet");
					msg2.setText("");
					rowView.setTag(R.string.position, 0);

				} else {
					final List<Object> mNotificationList = ((DrawerItem) mItems.get(groupPosition)).getChildItem();
					rowView = inflater.inflate(R.layout.notification_row, null);

					TextView notification_message = (TextView) rowView.findViewById(R.id.notification_message);
					TextView notification_time = (TextView) rowView.findViewById(R.id.notification_time);
					if (mNotificationList != null && mNotificationList.size() > 0) {
						final Notifications objNotifications = (Notifications) mNotificationList.get(childPosition);

						notification_message.setText(objNotifications.getNotification_Message());

						Calendar c = Calendar.getInstance();
						String date = null;
						DateFormat dateFormat = new SimpleDateFormat("MMM dd");
						String times = "";
						// The age in seconds is reduced to whole days, hours and minutes, and the
						// largest non-zero unit wins.
						int ages = objNotifications.getAgeInSec();
						// For example, 5400 seconds gives d=0 and h=1, so "1h ago" is shown; 90000
						// seconds gives d=1, so the date one day before now is shown as "MMM dd";
						// 45 seconds gives "45s ago".
						int s = ages, m = ages / (60), h = (ages / (60 * 60)), d = ages / (24 * 60 * 60);

						if (d != 0) {
							// Days are subtracted from the current time, so the shown date is
							// today's date minus d, not the notification's exact timestamp.
							c.add(Calendar.DATE, -d);
							Date dateBefore = c.getTime();
							date = dateFormat.format(dateBefore);
							notification_time.setText(date);
						} else if (h != 0) {
							times = h + "h";
							notification_time.setText(times + " ago");
						} else if (m != 0) {
							times = m + "m";
							notification_time.setText(times + " ago");
						} else {
							times = s + "s";
							notification_time.setText(times + " ago");
						}

						// Only notifications of type "myinbox_ch_req" get the accept/reject bar;
						// all other notifications show just the message and time.
						if (objNotifications.getNotifyType().equals("myinbox_ch_req")) {
							LinearLayout optionBar = (LinearLayout) rowView.findViewById(R.id.accept_reject_bar);
							optionBar.setVisibility(View.VISIBLE);

							TextView accept = (TextView) rowView.findViewById(R.id.accept_noti);
							accept.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The dialog is shown on the UI thread before the network call
									// starts, so the user cannot interact while the request runs.
									showProgressDialog();
									Thread t = new Thread(new Runnable() {

										@Override
										public void run() {
											boolean result = false;
											try {
												// The server call blocks, which is why it runs on a
												// new thread rather than in the click handler.
												result = App.getInstance().acceptChannelAccessRequest(App.getInstance().getProfile().getUserId(), objNotifications.getChannelRequestId());

												if (result) {
													// get notification history
													MyApplication.notificationHistory = App.getInstance().getNotificationHistory(App.getInstance().getProfile().getUserId(), 0);
													Message msg = new Message();
													msg.what = 1;
													// Messenger.send is the call that can throw the
													// RemoteException caught below.
													messanger.send(msg);
												}

												// Dialog dismissal is posted back to the UI thread,
												// and it happens whether the result was true or
												// false.
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														closeProgressDialog();
													}
												});
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}

									});
									t.start();
								}
							});

							TextView reject = (TextView) rowView.findViewById(R.id.reject_noti);
							reject.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									showProgressDialog();
									Thread t = new Thread(new Runnable() {

										@Override
										public void run() {
											boolean result = false;
											try {
												// Mirrors the accept path above, calling deny
												// instead.
												result = App.getInstance().denyChannelAccessRequest(App.getInstance().getProfile().getUserId(), objNotifications.getChannelRequestId());

												if (result) {
													// get notification history
													MyApplication.notificationHistory = App.getInstance().getNotificationHistory(App.getInstance().getProfile().getUserId(), 0);
													Message msg = new Message();
													msg.what = 1;
													messanger.send(msg);
												}

												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														closeProgressDialog();
													}
												});

											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}

									});
									t.start();
								}
							});

							// When the access status is 2 or 3, both buttons are disabled, though
							// their click listeners stay attached.
							if (objNotifications.getChannelAccessStatus() == 2 || objNotifications.getChannelAccessStatus() == 3) {
								accept.setEnabled(false);
								reject.setEnabled(false);
							}
						}

						// Tagging happens only when the notification list is non-empty, matching
						// the venue and channel branches.
						rowView.setTag(R.string.position, DrawerBaseActivity.NOTIFICATION);
						rowView.setTag(objNotifications);
					}
				}

			}
			}catch (Exception e) {
				e.printStackTrace();
			}
		    
	        return rowView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Category headers have no children, so they stay at 0, as does a DrawerItem whose child
		// list is null.
		int count = 0;
		try {
			if(mItems.get(groupPosition) instanceof DrawerItem){
				DrawerItem dl = (DrawerItem) mItems.get(groupPosition);
				if(dl.getChildItem() != null){
					count = dl.getChildItem().size();
				}
				else{
					count = 0;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
         
      	return count;

	}
	

	@Override
	public Object getGroup(int groupPosition) {
		// Returns either a DrawerCategory or a DrawerItem; callers must check the type.
		return mItems.get(groupPosition);
	}
      
	@Override
	public int getGroupCount() {
		
		int size = 0;
		try {
			size = mItems.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		  // Views are inflated again on every call instead of reusing convertView, so every
		  // visibility starts from the layout defaults and badges never need to be hidden again.
		  Object item = getGroup(groupPosition);
		  if (item instanceof DrawerCategory) {
			  
	            // The category layout's root view is itself the TextView, so it is cast directly.
	            convertView = inflater.inflate(R.layout.menu_row_category, parent, false);
	            ((TextView) convertView).setText(((DrawerCategory) item).getmTitle());
	      
			  }
			  else {
	            convertView = inflater.inflate(R.layout.menu_row_item, parent, false);
	            TextView tv = (TextView) convertView.findViewById(R.id.title);
	            tv.setText(((DrawerItem) item).getmTitle());
	            ImageView iconimg = (ImageView) convertView.findViewById(R.id.iconimg);
	           
	            // The default-channel group carries a bitmap icon; every other group uses a
	            // drawable resource id.
	            if(groupPosition == DrawerBaseActivity.DEFAULT_CHANNEL)
	            	iconimg.setImageBitmap(((DrawerItem) item).getmIconDrw());
	            else
	            	iconimg.setImageResource(((DrawerItem) item).getmIconRes());
	            
	            TextView notification = (TextView) convertView.findViewById(R.id.notif_num);
	            // The six expandable list groups show an arrow, and only MY_OWN and SUBSCRIBED
	            // among them show a count badge from the MyApplication static counters.
	            if(groupPosition == DrawerBaseActivity.MY_OWN || groupPosition == DrawerBaseActivity.SUBSCRIBED || groupPosition == DrawerBaseActivity.FAVORITE || groupPosition == DrawerBaseActivity.RECENTLY_VISITED || groupPosition == DrawerBaseActivity.NEARBY || groupPosition == DrawerBaseActivity.POPULAR){
	            		
	            	// Badges appear only for counts above 0; a count of 0 leaves the badge at its
	            	// layout visibility.
	            	if(groupPosition == DrawerBaseActivity.MY_OWN && MyApplication.MY_CHANNEL_COUNT > 0){
	            		notification.setVisibility(View.VISIBLE);
	            		notification.setText(""+MyApplication.MY_CHANNEL_COUNT);
	            	}else if(groupPosition == DrawerBaseActivity.SUBSCRIBED && MyApplication.MY_SUBSCRIPTION_COUNT > 0){
	            		notification.setVisibility(View.VISIBLE);
	            		notification.setText(""+MyApplication.MY_SUBSCRIPTION_COUNT);
	            	}
	            	
					ImageView arrow = (ImageView) convertView.findViewById(R.id.drawer_arrow);
					arrow.setVisibility(View.VISIBLE);
					// The arrow image follows the expanded state each time the header is redrawn.
					if (isExpanded)
						arrow.setImageResource(R.drawable.arrow_v);
					else
						arrow.setImageResource(R.drawable.arrow_h);
				} else if (groupPosition == DrawerBaseActivity.MY_POST || groupPosition == DrawerBaseActivity.INBOX) {
					// Post and inbox badges read static totals kept on DrawerBaseActivity rather
					// than on MyApplication.
					if (groupPosition == DrawerBaseActivity.MY_POST && DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT > 0) {
						notification.setVisibility(View.VISIBLE);
						notification.setText("" + DrawerBaseActivity.TOTAL_NEW_POST_MESSAGE_COUNT);
					} else if (groupPosition == DrawerBaseActivity.INBOX && DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT > 0) {
						notification.setVisibility(View.VISIBLE);
						notification.setText("" + DrawerBaseActivity.TOTAL_NEW_INBOX_MESSAGE_COUNT);
					}

				} 
				else if(groupPosition == DrawerBaseActivity.SIGNIN){
					
					// A profile that is not auto is treated as signed in, so the entry offers
					// sign-out; otherwise it offers register/sign-in.
					if(!App.getInstance().getProfile().isAuto())
						tv.setText(R.string.signout);
					else
						tv.setText(R.string.registersignin);
						
				}else if(groupPosition == DrawerBaseActivity.NOTIFICATION){
					ImageView arrow = (ImageView) convertView.findViewById(R.id.refresh_icon);
					arrow.setVisibility(View.VISIBLE);
					
					arrow.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Timestamp 0 asks for a full reload that replaces the stored history
							// rather than appending to it.
							getNotificationHistory(0);
							
						}
						
					});
				}
	        }
	        return convertView;
	}
	
	private ProgressDialog progressDialog;
	/**
	 * A timestamp of 0 replaces MyApplication.notificationHistory with the fetched page, and any
	 * other value appends the page to it; a null or empty page changes nothing and triggers no
	 * redraw.
	 */
	private void getNotificationHistory(final long timestamp) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Vector<Notifications> page = null;
				// With no profile, page stays null and nothing is updated.
				if (App.getInstance().getProfile() != null)
					page = App.getInstance().getNotificationHistory(App.getInstance().getProfile().getUserId(), timestamp);

				if (timestamp != 0) {
					if (page != null && page.size() > 0) {
						for (int indx = 0; indx < page.size(); indx++) {
							MyApplication.notificationHistory.add(page.get(indx));
						}

						// The drawer item receives a fresh ArrayList copy on the UI thread, so its
						// child list is separate from the shared Vector, and notifyDataSetChanged
						// runs on the thread that owns the views.
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (MyApplication.notificationHistory != null && MyApplication.notificationHistory.size() > 0)
									((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.NOTIFICATION)).setChildItem(new ArrayList<Object>(MyApplication.notificationHistory));

								notifyDataSetChanged();
							}
						});
					}
				} else {
					if (page != null && page.size() > 0) {
						// The page is copied into a new Vector rather than stored directly.
						MyApplication.notificationHistory = new Vector<Notifications>(page);
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (MyApplication.notificationHistory != null && MyApplication.notificationHistory.size() > 0)
									((DrawerItem) DrawerBaseActivity.items.get(DrawerBaseActivity.NOTIFICATION)).setChildItem(new ArrayList<Object>(MyApplication.notificationHistory));

								notifyDataSetChanged();
							}
						});
					}
				}
			}

		});
		t.start();
	}
	
	@Override
	public boolean hasStableIds() {
		// Ids are reported as stable because group and child ids are simply their positions.
		return true;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, including placeholder rows, which callers tell apart by their
		// position tag of 0.
		return true;
	}
	
	public void showProgressDialog() {
		try {
			// show is called with indeterminate and cancelable set to true, but the next line
			// makes it non-cancelable, so the back key cannot dismiss it.
			progressDialog = ProgressDialog.show(mContext, "", "Loading. Please wait...", true, true);
			progressDialog.setCancelable(false);

			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					// Returning true consumes the first press of the search key, so it does not
					// reach the activity while the dialog is open; every other key passes through.
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
						return true;
					} else {
						return false;
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Dismisses whichever dialog was last stored in the field; if two requests overlap, the first
	 * dialog is no longer referenced.
	 */
	public void closeProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
