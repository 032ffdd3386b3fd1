/*
 * Shows the right-hand slider of the chat screen as a ViewSwitcher holding a channel detail page
 * and a member list page. updateData fills the channel page from App.getInstance().savedChanel and
 * from the public static flags, then calls updateMembers, which filters and sorts the static
 * ReadConversationsActivity.membersOfChannel list and rebinds it to MembersAdapter. Clicks on
 * buttons, popup entries and member rows are turned into integer action codes, optionally with a
 * Bundle, and passed to the host activity through RightMenuClickHandler, which onAttach takes from
 * the activity. isEditMode is shared by channel editing and member editing, and each updateData
 * call redraws the views from it.
 */
package com.bravemex.flywheel.sliders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.bravemex.flywheel.InviteFriend;
import com.bravemex.flywheel.MyApplication;
import com.bravemex.flywheel.ProfileActivity;
import com.bravemex.flywheel.R;
import com.bravemex.flywheel.ReadConversationsActivity;
import com.bravemex.flywheel.object.UserInfo;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/*****************************************************************
 * the right slider in chat screen
 *****************************************************************/
public class RightSliderMenu extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Root of the inflated layout; every findViewById in this class goes through it, so it must be
	 * set before initChannelView and initMemberView run.
	 */
	private View baseView = null;
	/**
	 * The members row calls showNext to move forward to the member list, and the back arrow calls
	 * showPrevious to return.
	 */
	private ViewSwitcher mSwitcher = null;
	/**
	 * Assigned in onAttach; every action code in this class is delivered through this reference.
	 */
	private RightMenuClickHandler rightMenuClickHandler;
	/**
	 * Holds only the picture-source popup; onClick dismisses it and sets it back to null on any
	 * click.
	 */
	private PopupWindow popup = null;
	private Button cancel = null, camera = null, gallery = null;
	/**
	 * Attributes last passed to setChannelPicture; only the "imageUri" entry is read.
	 */
	private HashMap<String, String> picAttr = null;
	private ImageView channelPicture = null, lockChannel = null, donateChannel = null, readChannel = null;
	private TextView venueName = null, setPic = null, edit = null,
			done = null, subscribe = null, unsubscribe = null, ownerTxt = null, passwordTxt = null;
	private EditText channelName = null, channelDesc = null, owner = null,
			password = null;
	private ToggleButton visibility = null;
	private LinearLayout member = null, invite = null, delete = null;
	/**
	 * These flags are static, so all instances share them and they keep their values when the
	 * fragment is recreated; updateData reads them, so they must be set before it runs for a
	 * change to show.
	 */
	public static boolean isOwnChannel = false;
	public static boolean isSuperUser = false;
	public static boolean isVenueOwner = false;
	public static boolean isSubscribed = false;
	public static boolean isPrivateChannel = false; 
	public static boolean isProtected = false; 
	public static boolean isPremium = false;
	/**
	 * Shared by the channel edit/done buttons and the member edit/done buttons, so a later
	 * updateData call made while members are being edited also enables the channel fields.
	 */
	private boolean isEditMode = false;
	/**
	 * Action codes sent to handleRightMenuClick; the camera and gallery buttons send the literal
	 * values 5 and 10 instead.
	 */
	public final static int SUBSCRIBE_CHANNEL = 101;
	public final static int UNSUBSCRIBE_CHANNEL = 102;
	public final static int EDIT_CHANNEL = 103;
	public final static int DELETE_CHANNEL = 104;
	public final static int ACCEPT_REQUEST = 105;
	public final static int DENY_REQUEST = 106;
	public final static int MEMBER_EDITING_DONE = 107;
	private ListView membersList = null;
	/**
	 * Created in onCreateView; adapter rows and the member popup both use it to load profile
	 * pictures.
	 */
	public UpdatedProfileImageLoader objProfileImageLoader = null;
	private TextView editMember = null, doneMember = null, memberCount = null;
	/**
	 * Replaced by a new adapter on every updateMembers call; the member edit/done buttons call
	 * notifyDataSetChanged on it so rows redraw their delete icons.
	 */
	private MembersAdapter objMembersAdapter = null;

	// ==========================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((ReadConversationsActivity) getActivity()).getSlidingMenu()
				.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Inflated without a parent, so the container given to onCreateView plays no part in the
		// root's layout params.
		baseView = inflater.inflate(R.layout.rightslidermenu, null);
		mSwitcher = (ViewSwitcher) baseView
				.findViewById(R.id.rt_slider_switcher);
		// initChannelView ends by calling updateData, which already sets the member adapter; the
		// loader below is assigned before rows are drawn, because getView runs only when the list
		// lays out.
		initChannelView(inflater);
		initMemberView(inflater);
		objProfileImageLoader = new UpdatedProfileImageLoader(getActivity().getApplicationContext(), true, true);
		return baseView;
	}

	// ==========================================================
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement RightMenuClickHandler.
		rightMenuClickHandler = (RightMenuClickHandler) activity;
	}

	// ==========================================================
	private void initChannelView(LayoutInflater inflater) {
		venueName = (TextView) baseView.findViewById(R.id.channelVenue);		
		channelPicture = (ImageView) baseView.findViewById(R.id.channelImage);
		lockChannel = (ImageView) baseView.findViewById(R.id.rtLock);
		donateChannel = (ImageView) baseView.findViewById(R.id.rtDonate);
		readChannel = (ImageView) baseView.findViewById(R.id.rtRead);		
		setPic = (TextView) baseView.findViewById(R.id.setchannelPic);
		setPic.setOnClickListener(this);
		channelName = (EditText) baseView.findViewById(R.id.edit_channel_name);		
		channelDesc = (EditText) baseView
				.findViewById(R.id.edit_channel_description);		
		ownerTxt = (TextView) baseView.findViewById(R.id.ownerTxt);	
		owner = (EditText) baseView.findViewById(R.id.edit_channel_owner);		
		visibility = (ToggleButton) baseView.findViewById(R.id.tglprotected);		
		passwordTxt = (TextView) baseView.findViewById(R.id.pwdTxt);	
		password = (EditText) baseView.findViewById(R.id.edit_channel_password);
		member = (LinearLayout) baseView.findViewById(R.id.members);
		member.setOnClickListener(this);
		memberCount = (TextView) baseView.findViewById(R.id.channelMember);
		invite = (LinearLayout) baseView.findViewById(R.id.invite);
		invite.setOnClickListener(this);
		delete = (LinearLayout) baseView.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		edit = (TextView) baseView.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		done = (TextView) baseView.findViewById(R.id.done);
		done.setOnClickListener(this);
		subscribe = (TextView) baseView.findViewById(R.id.subscribe);
		subscribe.setOnClickListener(this);
		unsubscribe = (TextView) baseView.findViewById(R.id.unsubscribe);
		unsubscribe.setOnClickListener(this);
		membersList = (ListView) baseView.findViewById(R.id.memberList);
		membersList.setOnItemClickListener(this);
		editMember = (TextView) baseView.findViewById(R.id.edit_member);
		editMember.setOnClickListener(this);
		doneMember = (TextView) baseView.findViewById(R.id.done_member);
		doneMember.setOnClickListener(this);
		// Runs last because it writes to every view looked up above.
		updateData();
	}

	// ==========================================================
	public void updateData() {
		// Prepare venue name
		venueName.setText(getString(R.string.venuenew)+": "+App.getInstance().savedChanel.getVenueName());

		// Prepare picture
		if (App.getInstance().savedChanel.getChaneelMedia() != null)
		{			
			// Shows the newest media entry, taken as the last in the list; with three entries it
			// loads index 2.
			new FullImageLoader(getActivity(), true,0).DisplayImage(App.getInstance().savedChanel.getChaneelMedia().get(App.getInstance().savedChanel.getChaneelMedia().size() - 1)
					.getKeyname(), channelPicture, "Full");			
		}
		// These icons are only ever made VISIBLE here and never hidden again, so their hidden
		// state comes from the layout.
		if(App.getInstance().savedChanel.isPasswordProtected() || App.getInstance().savedChanel.isPrivateChannel())
			lockChannel.setVisibility(View.VISIBLE);
		
		if(App.getInstance().savedChanel.ismDonnateChannel())
			donateChannel.setVisibility(View.VISIBLE);
		
		// Read only channel
		if(App.getInstance().savedChanel.isReadOnly())
			readChannel.setVisibility(View.VISIBLE);		
		
		// Prepare edit mode
		if (isOwnChannel && isEditMode)
			setPic.setVisibility(View.VISIBLE);
		else
			setPic.setVisibility(View.INVISIBLE);

		// Prepare channel name
		channelName.setText(App.getInstance().savedChanel.getName());
		// Name, description, owner and toggle are editable only when the user owns the channel and
		// edit mode is on.
		channelName.setEnabled(isOwnChannel && isEditMode);

		// Prepare channel description
		channelDesc.setText(App.getInstance().savedChanel.getDiscription());
		channelDesc.setEnabled(isOwnChannel && isEditMode);

		// Prepare channel owner
		owner.setText(App.getInstance().savedChanel.getCreateUserName());
		owner.setEnabled(isOwnChannel && isEditMode);
		
		// The owner row is hidden when the creator nickname is null, even though the field shows
		// the creator user name.
		if(App.getInstance().savedChanel.getCreateNickname()==null) {
			owner.setVisibility(View.GONE);
			ownerTxt.setVisibility(View.GONE);
		}

		// Prepare channel visibility
		visibility.setChecked(App.getInstance().savedChanel.isPasswordProtected() || App.getInstance().savedChanel.isPrivateChannel());
		// setChecked above runs before the new listener is attached, so on a first call nothing
		// reacts to the initial state; on later calls the listener from the previous call reacts.
		visibility.setEnabled(isOwnChannel && isEditMode);
		// A new listener replaces the old one on each updateData; the password row shows only when
		// the toggle is checked and the static isProtected flag is true.
		visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if(isChecked && isProtected) {
						passwordTxt.setVisibility(View.VISIBLE);
						password.setVisibility(View.VISIBLE);
					} else {
						passwordTxt.setVisibility(View.GONE);
						password.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// The members row is only made visible for private channels; for other channels it keeps
		// the layout's state.
		if(isPrivateChannel)
			member.setVisibility(View.VISIBLE);
		
		// Prepare layout for owner
		if (isOwnChannel) {
			// The owner of a private channel cannot open the member list while editing the
			// channel.
			if(isPrivateChannel)
				member.setEnabled(!isEditMode);
			if (isEditMode)
				delete.setVisibility(View.VISIBLE);
			else
				delete.setVisibility(View.INVISIBLE);
			edit.setVisibility(View.VISIBLE);
			// The cast requires edit's parent to be a RelativeLayout; this sets a 5 px right
			// margin.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)edit.getLayoutParams(); 
			params.setMargins(0, 0, 5, 0);
			edit.setLayoutParams(params);
			editMember.setVisibility(View.VISIBLE);
		} else {
			edit.setVisibility(View.GONE);
		}

		// Unsubscribed users see the subscribe button; on protected or private channels it is
		// disabled and greyed out unless ReadConversationsActivity.accessStatus equals 2.
		if (isSubscribed == false) {
			subscribe.setEnabled(true);
			subscribe.setBackgroundResource(R.drawable.subscribe_button);
			subscribe.setVisibility(View.VISIBLE);
			unsubscribe.setVisibility(View.GONE);
			if(isProtected || isPrivateChannel) {
				if(ReadConversationsActivity.accessStatus!=2) {
					subscribe.setEnabled(false);
					subscribe.setBackgroundResource(R.drawable.subscribe_disabled);
				}
			}
		} else {
			unsubscribe.setVisibility(View.VISIBLE);
			subscribe.setVisibility(View.GONE);			
		}		
		// Runs last so the member list reflects the same flags as the channel page.
		updateMembers();
	}
	
	// ==========================================================
	public void updateMembers() {
		try {
			// Removes entries from the shared static list itself, so every other reader of that
			// list loses them too. Matches are collected first and removed afterwards, because
			// removing during the for-each loop would throw ConcurrentModificationException.
			if(!isOwnChannel) {
				// Non-owners don't see members with status 1 or 3
				ArrayList<UserInfo> memberToRemove = new ArrayList<UserInfo>();
				for(UserInfo mUserInfo:ReadConversationsActivity.membersOfChannel) {
					if(mUserInfo.getStatus()==1 || mUserInfo.getStatus()==3) {
						memberToRemove.add(mUserInfo);
					}
				}
				if(memberToRemove.size()>0)
					ReadConversationsActivity.membersOfChannel.removeAll(memberToRemove);
			}
			// Sorts ascending by status, so statuses [2, 1, 3] become [1, 2, 3] and status-1 rows
			// come first; Collections.sort is stable, so members with equal status keep their
			// order.
			Collections.sort(ReadConversationsActivity.membersOfChannel, new Comparator<UserInfo>() {
				  @Override
				  public int compare(final UserInfo lhs, UserInfo rhs) {
					  return Integer.valueOf(lhs.getStatus()).compareTo(rhs.getStatus());
				  }
			});
			// The count is taken after filtering, so for non-owners it leaves out members with
			// status 1 or 3.
			memberCount.setText("Members ("+ReadConversationsActivity.membersOfChannel.size()+")" );
			objMembersAdapter = new MembersAdapter(getActivity(), R.layout.member_row, ReadConversationsActivity.membersOfChannel);
			membersList.setAdapter(objMembersAdapter);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	// ==========================================================
	private Bundle getUpdatedChannelData() {
		Bundle bundle = new Bundle();
		// The password string is always put, even when empty; changePassword tells the receiver
		// whether to use it.
		bundle.putString("channelName", channelName.getText().toString());
		bundle.putString("description", channelDesc.getText().toString());
		bundle.putString("password", password.getText().toString());
		// changePassword follows the visibility of the password row, which the toggle listener
		// shows only for a checked toggle on a protected channel.
		if(password.getVisibility()==View.VISIBLE && password.getText()!=null)
			bundle.putBoolean("changePassword", true);
		else
			bundle.putBoolean("changePassword", false);
		// privateChannel carries the toggle state whether or not a password was entered.
		bundle.putBoolean("privateChannel", visibility.isChecked());
		return bundle;
	}

	// ==========================================================
	private void initMemberView(LayoutInflater inflater) {
		ImageView back = (ImageView) baseView.findViewById(R.id.rtBack);
		// Returns from the member list page to the channel page.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSwitcher.showPrevious();
			}
		});
	}

	// ==========================================================
	private int getPopupWidth() {
		WindowManager w = getActivity().getWindowManager();
		Display d = w.getDefaultDisplay();
		// Display.getWidth is deprecated, hence the suppression; it gives the width in pixels.
		@SuppressWarnings("deprecation")
		int width = d.getWidth();
		// Leaves a 40 px margin; a 720 px wide display gives a 680 px popup.
		return width - 40;
	}

	// ==========================================================
	private void showMenuPopup() {
		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View popView = inflater.inflate(R.layout.new_bg_menu, null);
			// The popup is focusable, so it takes input while open; its buttons use this
			// fragment's onClick.
			popup = new PopupWindow(popView, getPopupWidth(),
					MyApplication.POPUP_HEIGHT, true);
			popup.setAnimationStyle(R.style.Animation_InOut);
			popup.update();
			popup.setOutsideTouchable(false);
			popup.showAtLocation(
					(ViewGroup) baseView.findViewById(R.id.rt_slider_switcher),
					Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
			cancel = (Button) popView.findViewById(R.id.ch_bg_cancel);
			// ch_bg_cancel has no case in onClick; the dismissal at the top of onClick is its only
			// effect.
			cancel.setOnClickListener(this);
			camera = (Button) popView.findViewById(R.id.camera);
			camera.setText("Camera");
			camera.setOnClickListener(this);
			gallery = (Button) popView.findViewById(R.id.gallery);
			gallery.setText("Photo Gallery");
			gallery.setOnClickListener(this);
			// The layout's third option is hidden because only camera and gallery are offered
			// here.
			Button btn = (Button) popView.findViewById(R.id.talking);
			btn.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==========================================================
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Any click first closes an open popup, so choosing camera, gallery or cancel also
		// dismisses it.
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
		Bundle data = null;
		switch (id) {
		case R.id.delete:
			showDeleteAlert();
			break;
		case R.id.subscribe:
			rightMenuClickHandler.handleRightMenuClick(SUBSCRIBE_CHANNEL, null);
			break;
		case R.id.unsubscribe:
			rightMenuClickHandler.handleRightMenuClick(UNSUBSCRIBE_CHANNEL,	null);
			break;
		case R.id.edit:
			// updateData makes the fields editable and sets edit VISIBLE for owners, so the
			// edit/done swap must come after it.
			isEditMode = true;
			updateData();
			edit.setVisibility(View.GONE);
			done.setVisibility(View.VISIBLE);
			break;
		case R.id.done:
			// Field values are read before updateData, because updateData rewrites the text fields
			// from savedChanel and would discard the edits.
			data = getUpdatedChannelData();
			isEditMode = false;
			updateData();
			edit.setVisibility(View.VISIBLE);
			done.setVisibility(View.GONE);
			rightMenuClickHandler.handleRightMenuClick(EDIT_CHANNEL, data);
			break;
		case R.id.setchannelPic:
			showMenuPopup();
			break;
		case R.id.camera:
			// Camera and gallery send literal codes 5 and 10, not the constants declared above;
			// the host handles the chosen image.
			rightMenuClickHandler.handleRightMenuClick(5, null);
			break;
		case R.id.gallery:
			rightMenuClickHandler.handleRightMenuClick(10, null);
			break;
		case R.id.members:
			mSwitcher.showNext();
			break;
		case R.id.invite:
			Intent intent = new Intent(getActivity(), InviteFriend.class);
			// InviteFriend gets operation 2 when the user owns the channel and 3 otherwise,
			// together with the venue and channel names.
			if (isOwnChannel) {
				intent.putExtra("operation", 2);
			} else {
				intent.putExtra("operation", 3);
			}
			intent.putExtra("venue", App.getInstance().savedChanel.getVenueName());
			intent.putExtra("channel", App.getInstance().savedChanel.getName());
			startActivity(intent);
			break;
		case R.id.edit_member:
			// Member editing changes no channel views directly; notifyDataSetChanged makes getView
			// redraw rows with the delete icon shown for other members.
			isEditMode = true;
			editMember.setVisibility(View.GONE);
			doneMember.setVisibility(View.VISIBLE);
			objMembersAdapter.notifyDataSetChanged();
			break;
		case R.id.done_member:
			isEditMode = false;
			editMember.setVisibility(View.VISIBLE);
			doneMember.setVisibility(View.GONE);
			objMembersAdapter.notifyDataSetChanged();
			// The host is told after edit mode is off and rows are redrawn without delete icons.
			rightMenuClickHandler.handleRightMenuClick(MEMBER_EDITING_DONE, null);
			break;
		}
	}

	// ==========================================================
	private void showDeleteAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog can't be dismissed with back or an outside touch, so only Delete or Cancel
		// closes it; only Delete sends DELETE_CHANNEL.
		builder.setCancelable(false);
		builder.setMessage("Are you sure you want to delete this channel?");

		// add some buttons
		builder.setPositiveButton("Delete",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						rightMenuClickHandler.handleRightMenuClick(
								DELETE_CHANNEL, null);
					}
				});
		builder.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	// ==========================================================
	public interface RightMenuClickHandler {
		/**
		 * action is one of the codes above, or 5 or 10; data is null for every action except
		 * EDIT_CHANNEL, ACCEPT_REQUEST and DENY_REQUEST.
		 */
		void handleRightMenuClick(int action, Bundle data);
	}

	// ==========================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getView tags each row with its UserInfo, so the user comes from the row itself rather
		// than from position.
		UserInfo mUserInfo = (UserInfo) view.getTag();
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("userId", mUserInfo.getUserId());
		// The profile opens for the tapped user with conversationId 0 and the otheruser flag set.
		intent.putExtra("conversationId", 0);
		intent.putExtra("otheruser", true);
		getActivity().startActivity(intent);
	}

	// ==========================================================
	public void setChannelPicture(HashMap<String, String> attributes) {
		try {
			picAttr = attributes;
			// Only the "imageUri" attribute is used; the image is scaled to about 480 px, then
			// centre-cropped to 480x480 and given rounded corners. This only updates the preview;
			// it does not send anything to the host.
			Uri image = Uri.parse(picAttr.get("imageUri"));
			ImageFileManipulation objImageFileManipulation = new ImageFileManipulation(getActivity());
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(objImageFileManipulation.getThumbnail(image, 480), 480, 480);
			channelPicture.setImageBitmap(objImageFileManipulation.getRoundedCornerBitmap(thumbnail));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ==========================================================
	private class MembersAdapter extends ArrayAdapter<UserInfo> {
		LayoutInflater inflater = null;
		/**
		 * Shared across getView calls and only meaningful during the call that set it.
		 */
		View rowview = null;

		public MembersAdapter(Context context, int textViewResourceId,
				List<UserInfo> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the list offers one, so per-row state must be fully reset
			// below.
			if (convertView == null) {
				rowview = inflater.inflate(R.layout.member_row, null);
			} else {
				rowview = convertView;
			}

			// Reads the static list directly rather than getItem; it is the same list object this
			// adapter was built with.
			final UserInfo objMember = ReadConversationsActivity.membersOfChannel.get(position);
			ImageView profilePic = (ImageView) rowview.findViewById(R.id.member_pic);
			
			// The default drawable is set first so a reused row does not show the previous
			// member's picture while the new one loads.
			if (objMember.isUserProfilePicAvail()) {
				profilePic.setImageResource(R.drawable.rt_profile);
				objProfileImageLoader.DisplayImage(objMember.getObjProfileImageMedia().getKeyname() + "", profilePic, 50, R.drawable.rt_profile);
			} else {
				profilePic.setImageResource(R.drawable.rt_profile);
			}
			
			TextView name = (TextView) rowview.findViewById(R.id.member_name);
			name.setText(objMember.getFirstname());
			TextView accept = (TextView)rowview.findViewById(R.id.accept);
			ImageView reject = (ImageView)rowview.findViewById(R.id.reject);
			// Listeners are rebuilt on each bind so they capture this row's member, not the one a
			// reused row showed before.
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						Bundle data = new Bundle();
						data.putInt("requestId", objMember.getRequestedId());
						data.putInt("userId", objMember.getUserId());
						rightMenuClickHandler.handleRightMenuClick(ACCEPT_REQUEST, data);
				}
			});
			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putInt("requestId", objMember.getRequestedId());
					data.putInt("userId", objMember.getUserId());
					rightMenuClickHandler.handleRightMenuClick(DENY_REQUEST, data);
				}
			});
			
			// The delete icon sends DENY_REQUEST with the same data as reject.
			ImageView deleteMember = (ImageView)rowview.findViewById(R.id.delete);
			deleteMember.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putInt("requestId", objMember.getRequestedId());
					data.putInt("userId", objMember.getUserId());
					rightMenuClickHandler.handleRightMenuClick(DENY_REQUEST, data);	
				}
			});
			 
			// The current user's own row never shows the action buttons, also when it reuses a
			// row that showed them.
			if(objMember.getUserId()!=App.getInstance().getProfile().getUserId()) {
				// Other members with status 1 get accept and reject buttons; the delete icon shows
				// only in edit mode.
				if(objMember.getStatus()==1) {
					accept.setVisibility(View.VISIBLE);
					reject.setVisibility(View.VISIBLE);
				} else {
					accept.setVisibility(View.GONE);
					reject.setVisibility(View.GONE);
				}
				if(isEditMode)
					deleteMember.setVisibility(View.VISIBLE);
				else
					deleteMember.setVisibility(View.GONE);
			} else {
				accept.setVisibility(View.GONE);
				reject.setVisibility(View.GONE);
				deleteMember.setVisibility(View.GONE);
			}
			// onItemClick reads this tag to find the tapped member.
			rowview.setTag(objMember);
			return rowview;
		}
	}

	// ==========================================================
	public void showMemberList() {
		// Lets the host move the switcher forward to the member list without a click.
		mSwitcher.showNext();
	}

	// ==========================================================
	public void resetEditMode() {
		// All four buttons are hidden first, then updateData shows edit and editMember again for
		// owners; done and doneMember stay hidden.
		isEditMode = false;
		edit.setVisibility(View.GONE);
		done.setVisibility(View.GONE);
		editMember.setVisibility(View.GONE);
		doneMember.setVisibility(View.GONE);
		updateData();
	}

	// ==========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// ==========================================================
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// ==========================================================
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// ==========================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	
	// ==========================================================
		private void showMemberPopup(final UserInfo member) {
			
			
			
			// Shows a centred popup 10 px wider than the picture popup, then fills in description
			// and counts from a background lookup.
			try {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View popView = inflater.inflate(R.layout.rts_member_popup, null);
				final PopupWindow popup = new PopupWindow(popView, getPopupWidth()+10,
						MyApplication.MEMBER_POPUP_HEIGHT, true);
				popup.setAnimationStyle(R.style.Animation_InOut);
				popup.update();
				popup.setOutsideTouchable(false);
				popup.showAtLocation(
						(ViewGroup) baseView.findViewById(R.id.rt_slider_switcher),
						Gravity.CENTER , 0, 0);		
				
				ImageView profilePic = (ImageView) popView.findViewById(R.id.memberImage);
				
				if (member.isUserProfilePicAvail()) {
					profilePic.setImageResource(R.drawable.rt_profile);
					objProfileImageLoader.DisplayImage(member.getObjProfileImageMedia().getKeyname() + "", profilePic, 50, R.drawable.rt_profile);
				} else {
					profilePic.setImageResource(R.drawable.rt_profile);
				}
				
				TextView name = (TextView)popView.findViewById(R.id.member_name);
				name.setText(member.getFirstname());
				
				ImageButton cancel = (ImageButton)popView.findViewById(R.id.cancel_popup);
				cancel.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						popup.dismiss();					
					}
				});
				
				
				final TextView desc = (TextView)popView.findViewById(R.id.memb_desc);
				final TextView yakks = (TextView)popView.findViewById(R.id.rt_yakks);
				final TextView like = (TextView)popView.findViewById(R.id.rt_like);
				final ProgressBar progress = (ProgressBar)popView.findViewById(R.id.rt_progress);				
				
				new Thread(new Runnable() {					
					@Override
					public void run() {
						// The lookup runs off the UI thread; when it returns null, the progress
						// bar stays visible and the text fields keep their layout defaults.
						final UserInfo objUserInfo = App.getInstance().getPublicUserInfo(member.getUserId());
						if(objUserInfo!=null) {
							// View changes must happen on the UI thread, so the results are posted
							// back through the activity.
							getActivity().runOnUiThread(new Runnable() {						
								@Override
								public void run() {	
									progress.setVisibility(View.GONE);
									// The description is shown only when it is non-null, non-empty
									// and not the literal text "null".
									if(objUserInfo.getDescription()!=null && objUserInfo.getDescription().length()>0 && !objUserInfo.getDescription().equals("null"))
										desc.setText(objUserInfo.getDescription());	
									// With 12 yakks and 3 likes the two fields read "12 Yakks, "
									// and "3 Likes".
									yakks.setText(objUserInfo.getTotalYakkCount()+ " Yakks, ");
									like.setText(objUserInfo.getTotalLikeCount()+ " Likes");
								}
							});
						} 
					}
				}).start();
				
				
				
			}
			catch(Exception e){
				// Failures while building the popup are printed; the background lookup's own
				// failures are not caught here.
				e.printStackTrace();
			}
			
		
			
		}
}
