/*
 * Shows a full-screen image, either one picture or a swipeable pager over PhotoSlider.photoList,
 * with venue, date and channel captions and an optional audio clip tied to a progress wheel.
 * onCreate reads the intent extras to pick the mode. In pager mode PhotoPagerAdapter builds one
 * zoomable page per message and onPageSelected refreshes the captions. Otherwise a single
 * TouchImageView is filled from a local file, the image loader or a remote picture URL. Audio
 * clicks go through playsongurl or playsong, which install a new MediaPlayer in the shared
 * mediaPlayer field; release tears it down, and a local broadcast on ZOOM_IMAGE_ACTION toggles the
 * captions.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravemex.flywheel.custom.views.TouchImageView;
import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.object.Conversation;
import com.bravemex.flywheel.object.Message;
import com.bravemex.flywheel.object.PublicConversation;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;
import com.bravemex.flywheel.util.ImageFileManipulation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements OnPageChangeListener itself, so swipes in pager mode arrive at onPageSelected.
 */
public class ShowImage extends Activity implements OnPageChangeListener {

	private TouchImageView fullImage = null;
	private FullImageLoader objFullImageLoader = null;
	/**
	 * Local file path from the "full" extra; when it is non-null in single mode, the image is
	 * decoded from disk through shrinkBitmap instead of the loader.
	 */
	private String fullImagePathCache = null;
	/**
	 * Selects pager mode; it stays false unless the "isFrom" extra is present and true.
	 */
	private boolean isFromPhotoGrid = false;
	private ViewPager pager = null;
	private TextView venue = null;
	private TextView photoTimePlace = null;
	private ImageView doneView = null;
	/**
	 * Message whose captions are shown; instantiateItem also assigns it while building pages, and
	 * onPageSelected reassigns it for the visible page.
	 */
	private Message msg = null;
	/**
	 * The single current player, null when nothing is loaded; progress threads loop only while
	 * their player is still this field, so replacing or nulling it ends them.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Count of wheel ticks, reset to 0 on each new play and on completion.
	 */
	int progress = 0;
	ProgressWheel pwAudio;
	String audiokeyName;
	String length;
	/**
	 * True only after a click paused the player, so the next click resumes instead of restarting;
	 * release and both play methods clear it.
	 */
	boolean paused;

	/**
	 * Static, so it is shared by every instance: true after showOptions, false after hideOptions.
	 */
	public static boolean isHideTextVisible = false;
	/**
	 * Local broadcasts with this action carry a boolean "message" extra: true hides the captions,
	 * false shows them.
	 */
	public static final String ZOOM_IMAGE_ACTION = "com.bravemex.TOUCH.EVENT";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs in one try, so any exception, such as missing extras or a bad cast, is
		// only printed and the remaining setup is skipped.
		try {
			String key = getIntent().getExtras().getString("keyname");
			fullImagePathCache = getIntent().getExtras().getString("full");
			if (getIntent().getExtras().containsKey("isFrom")) {
				isFromPhotoGrid = getIntent().getExtras().getBoolean("isFrom");
			}
			if (getIntent().getExtras().containsKey("audiokey")) {
				audiokeyName = getIntent().getStringExtra("audiokey");
				length = getIntent().getStringExtra("length");

			}

			// The layout must be set before the findViewById calls below.
			setContentView(R.layout.showimage);

			NewHomeActivity.reload = 1;
			objFullImageLoader = new FullImageLoader(this, false, 1);

			doneView = (ImageView) findViewById(R.id.doneFull);
			doneView.setVisibility(View.VISIBLE);
			doneView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			venue = (TextView) findViewById(R.id.photoVenue);
			venue.setVisibility(View.VISIBLE);
			photoTimePlace = (TextView) findViewById(R.id.photoTimePlace);
			photoTimePlace.setVisibility(View.VISIBLE);

			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(ZOOM_IMAGE_ACTION));
			
			// Captions and the done button start hidden right after being made visible; the
			// broadcast receiver reveals them later.
			hideOptions();

			if (isFromPhotoGrid) {
				msg = (Message) getIntent().getExtras().getSerializable("message");
				pager = (ViewPager) findViewById(R.id.photo_slider);
				pager.setVisibility(View.VISIBLE);
				pager.setAdapter(new PhotoPagerAdapter());
				pager.setOnPageChangeListener(this);
				// getInt returns 0 when "selectedIndex" is absent. The captions below come from
				// the "message" extra, not from the list entry at that index.
				pager.setCurrentItem(getIntent().getExtras().getInt("selectedIndex"));
				venue.setText(msg.getVenueName());
				photoTimePlace.setText(formatTime(msg.getTimestamp()) + " - " + msg.getChannelName());
			} else {

				// Caption source priority is the "conversation" extra first, then the "message"
				// extra.
				if (getIntent().getExtras().containsKey("conversation")) {
					if (getIntent().getExtras().getSerializable("conversation") instanceof Conversation) {
						Conversation conv = (Conversation) getIntent().getExtras().getSerializable("conversation");
						venue.setText(conv.getVenueName());
						// For a Conversation: if "isSocial" is true the date comes from
						// getAgeInSec; if it is present but false no date caption is set; if it is
						// absent getTimestamp is used.
						if (getIntent().getExtras().containsKey("isSocial")) {
							if (getIntent().getExtras().getBoolean("isSocial")) {
								photoTimePlace.setText(formatTime(conv.getAgeInSec()) + " - " + conv.getChannelName());
							}
						} else {
							photoTimePlace.setText(formatTime(conv.getTimestamp()) + " - " + conv.getChannelName());
						}
					} else if (getIntent().getExtras().getSerializable("conversation") instanceof PublicConversation) {
						PublicConversation conv = (PublicConversation) getIntent().getExtras().getSerializable("conversation");
						venue.setText(conv.getVenueName());
						photoTimePlace.setText(formatTime(conv.getConversation().getTimestamp()) + " - " + conv.getChannelName());
					}
				} else if (getIntent().getExtras().containsKey("message")) {
					Message objMessage = (Message) getIntent().getExtras().getSerializable("message");
					venue.setText(objMessage.getVenueName());
					photoTimePlace.setText(formatTime(objMessage.getTimestamp()) + " - " + objMessage.getChannelName());
				}

				fullImage = (TouchImageView) findViewById(R.id.fullImageView);
				pwAudio = (ProgressWheel) findViewById(R.id.progressBar);
				fullImage.setMaxZoom(10f);

				// Image source: "isSocial" true loads a remote picture; present but false sets no
				// image; absent uses the local file if a "full" path was given, else the loader by
				// key.
				if (getIntent().getExtras().containsKey("isSocial")) {
					if (getIntent().getExtras().getBoolean("isSocial")) {
						fullImage.setVisibility(View.VISIBLE);
						String url = App.getInstance().savedChanel.getUrl();
						// The saved channel's getUrl holds a JSON object; its access_token is
						// URL-encoded into the picture query.
						String tokn = new JSONObject(url).getString("access_token");
						final String pictureUrl = "https://graph.facebook.com/" + key + "/picture?access_token=" + URLEncoder.encode(tokn);
						// The picture is fetched off the main thread and shown on it.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									final Bitmap bitmap = BitmapFactory.decodeStream((InputStream) new URL(pictureUrl).getContent());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											fullImage.setImageBitmap(bitmap);
										}
									});
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				} else {
					if (fullImagePathCache != null) {
						fullImage.setVisibility(View.VISIBLE);
						// Decodes at a reduced size bounded by the upload width and height
						// constants, keeping the bitmap small.
						fullImage.setImageBitmap(shrinkBitmap(fullImagePathCache, ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD, ImageFileManipulation.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD));
					} else {
						objFullImageLoader.DisplayImage(key, fullImage, "Full");
					}
				}

				// The wheel appears only when an "audiokey" extra was passed; its text starts as
				// the clip length string.
				if (audiokeyName != null) {
					pwAudio.setVisibility(View.VISIBLE);

				} else {
					pwAudio.setVisibility(View.GONE);
				}
				if (length != null) {
					pwAudio.setText(length);

				}
				pwAudio.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Looks up the same wheel view again for this click.
						ProgressWheel pwAudio = (ProgressWheel) findViewById(R.id.progressBar);
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							paused = true;
						} else {
							// playsongurl has already set up the new player, which starts once
							// prepared, by the time the progress counter and wheel are reset.
							if (!paused) {
								// A click with no player, or after completion, streams from
								// Client.FULL_API joined with the key.
								playsongurl(Client.FULL_API + audiokeyName, pwAudio, length);
								progress = 0;
								pwAudio.resetCount();
							} else {
								// Resumes the paused player from where it stopped.
								if (mediaPlayer != null) {
									mediaPlayer.start();
								}
							}
						}

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// A paused player is not playing, so it survives onPause and can still be resumed.
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			release();
		}
		super.onPause();
	}

	/**
	 * Replaces any current player, starts an asynchronous prepare and returns at once; playback
	 * and the progress thread begin in onPrepared. A setup exception is only printed.
	 */
	public void playsongurl(String uri, final ProgressWheel pw, final String length) {
		if (mediaPlayer != null) {
			release();
		}
		try {
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setDataSource(uri);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Resets the wheel, frees the player (which ends the progress loop) and
					// restores the total length text.
					progress = 0;
					pw.resetCount();
					release();
					pw.setText(length);
				}
			});
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(final MediaPlayer mp) {
					// The stream buffers off the main thread; playback starts once it is ready.
					mp.start();

					// Advances the progress wheel while this player is the current one
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								int currentDuration;
								// Identity check: once release nulls the field or a new play
								// replaces it, this loop exits.
								while (mp == mediaPlayer) {
									if ((mp.isPlaying()) && (mp.getCurrentPosition() < mp.getDuration())) {
										pw.incrementProgress();
										progress++;
										// length must parse as an integer; otherwise the exception
										// ends the thread through the empty catch.
										int len = Integer.parseInt(length);
										// Seconds played, e.g. 4500 ms gives "4".
										currentDuration = (mediaPlayer.getCurrentPosition()) / 1000;
										pw.setText("" + currentDuration);

										// Milliseconds slept per tick, chosen from the clip length
										// in seconds: length "10" sleeps 25 ms, "1" or "2" sleep 7
										// ms, and anything outside 1 to 20 sleeps 54 ms, the same
										// as 20.
										int speed;
										if (len == 20) {
											speed = 54;
										} else if (len == 19) {
											speed = 52;
										} else if (len == 18) {
											speed = 49;
										} else if (len == 17) {
											speed = 46;
										} else if (len == 16) {
											speed = 42;
										} else if (len == 15) {
											speed = 39;
										} else if (len == 14) {
											speed = 37;
										} else if (len == 13) {
											speed = 33;
										} else if (len == 12) {
											speed = 30;
										} else if (len == 11) {
											speed = 27;
										} else if (len == 10) {
											speed = 25;
										} else if (len == 9) {
											speed = 23;
										} else if (len == 8) {
											speed = 22;
										} else if (len == 7) {
											speed = 20;
										} else if (len == 6) {
											speed = 17;
										} else if (len == 5) {
											speed = 16;
										} else if (len == 4) {
											speed = 14;
										} else if (len == 3) {
											speed = 10;
										} else if (len == 2) {
											speed = 7;
										} else if (len == 1) {
											speed = 7;
										} else {
											speed = 54;
										}

										try {
											Thread.sleep(speed);

										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
							}
						}
					});
					t.start();

				}
			});

			paused = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as playsongurl, used by pager pages; it differs only in setting the text before
	 * release on completion and in printing progress-thread exceptions.
	 */
	public void playsong(String uri, final ProgressWheel pw, final String length) {
		if (mediaPlayer != null) {
			release();
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(uri);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					progress = 0;
					pw.resetCount();
					pw.setText(length);
					release();
				}
			});
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(final MediaPlayer mp) {
					// The stream buffers off the main thread; playback starts once it is ready.
					mp.start();

					// Advances the progress wheel while this player is the current one
					Thread t = new Thread(new Runnable() {
						// Seconds played; it is kept on the runnable and rewritten each tick.
						int currentDuration;

						@Override
						public void run() {
							try {
								while (mp == mediaPlayer) {
									if ((mp.isPlaying()) && (mp.getCurrentPosition() < mp.getDuration())) {
										pw.incrementProgress();
										progress++;
										int len = Integer.parseInt(length);
										currentDuration = (mediaPlayer.getCurrentPosition()) / 1000;
										pw.setText("" + currentDuration);

										int speed;
										if (len == 20) {
											speed = 54;
										} else if (len == 19) {
											speed = 52;
										} else if (len == 18) {
											speed = 49;
										} else if (len == 17) {
											speed = 46;
										} else if (len == 16) {
											speed = 42;
										} else if (len == 15) {
											speed = 39;
										} else if (len == 14) {
											speed = 37;
										} else if (len == 13) {
											speed = 33;
										} else if (len == 12) {
											speed = 30;
										} else if (len == 11) {
											speed = 27;
										} else if (len == 10) {
											speed = 25;
										} else if (len == 9) {
											speed = 23;
										} else if (len == 8) {
											speed = 22;
										} else if (len == 7) {
											speed = 20;
										} else if (len == 6) {
											speed = 17;
										} else if (len == 5) {
											speed = 16;
										} else if (len == 4) {
											speed = 14;
										} else if (len == 3) {
											speed = 10;
										} else if (len == 2) {
											speed = 7;
										} else if (len == 1) {
											speed = 7;
										} else {
											speed = 54;
										}

										try {
											Thread.sleep(speed);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					t.start();
				}
			});

			paused = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the player if it is playing, frees it and nulls the field, which also ends any
	 * progress thread; with no player it only clears paused.
	 */
	public void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		paused = false;

	}

	/**
	 * Treats the argument as seconds since the epoch: 86400 becomes 86,400,000 ms, one day after
	 * the epoch, printed in the default time zone as full month name, day and year.
	 */
	private String formatTime(long ageInSec) {
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
		return formatter.format(new Date(ageInSec * 1000));
	}

	/**
	 * Decodes in two passes. The first reads only the dimensions; then the larger ceiling ratio
	 * becomes inSampleSize. Example: a 3000x2000 file with a 1000x1000 bound gives widthRatio 3
	 * and heightRatio 2, so 3, which the decoder rounds down to a power of two, 2.
	 */
	public Bitmap shrinkBitmap(String file, int width, int height) throws FileNotFoundException {

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
		Bitmap bmp = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) width);

		// If both ratios are 1 or less, the image is decoded at full size.
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		return bmp;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back clears the cached path and closes the screen; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fullImagePathCache = null;
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate; release then stops audio and ends the progress
		// thread.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		release();
	}
	
	/**
	 * Hides the done button and both captions and records that state in the static flag.
	 */
	private void hideOptions() {
		doneView.setVisibility(View.INVISIBLE);
		photoTimePlace.setVisibility(View.INVISIBLE);
		venue.setVisibility(View.INVISIBLE);
		isHideTextVisible = false;
	}

	private void showOptions() {
		doneView.setVisibility(View.VISIBLE);
		photoTimePlace.setVisibility(View.VISIBLE);
		venue.setVisibility(View.VISIBLE);
		isHideTextVisible = true;
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, so such a broadcast shows the options.
			boolean message = intent.getBooleanExtra("message", false);
			if (message) {
				hideOptions();
			} else {
				showOptions();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Reads from the static list; captions are refreshed, options hidden and audio released so
		// a clip does not keep playing across pages.
		msg = PhotoSlider.photoList.get(position);
		venue.setText(msg.getVenueName());
		photoTimePlace.setText(formatTime(msg.getTimestamp()) + " - " + msg.getChannelName());
		hideOptions();
		release();
	}

	/**
	 * Pages come from the static PhotoSlider.photoList; noOfPages only mirrors the last count.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		int noOfPages = 1;

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page when the adapter reports a data
			// change.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// A null list yields zero pages.
			int count = 0;
			if (PhotoSlider.photoList != null) {
				count = PhotoSlider.photoList.size();
				noOfPages = count;
			}
			return count;
		}

		@Override
		@SuppressWarnings({ "deprecation" })
		public Object instantiateItem(View container, final int position) {
			View imageLayout = null;

			try {
				// A null entry adds no view and returns null for that position.
				if (PhotoSlider.photoList.get(position) != null) {


					msg = PhotoSlider.photoList.get(position);

					imageLayout = getLayoutInflater().inflate(R.layout.touch_image_layout, null);

					TouchImageView ivImage = (TouchImageView) imageLayout.findViewById(R.id.preview);
					
					objFullImageLoader.DisplayImage(msg.getObjMediaListBean().getKeyname(), ivImage, "Full");

					// The shared length field ends up holding the value from whichever page was
					// built last; the click handler below re-reads its own position's values
					// before playing.
					length = PhotoSlider.photoList.get(position).getObjMediaListBean().getLengthSecs();

					final ProgressWheel pwAud = (ProgressWheel) imageLayout
							.findViewById(R.id.progressBar);
					

					
					// Only entries with an audio key get a visible wheel and a click handler.
					if (msg.getObjMediaListBean().getAudiokey() != null)

					{
						pwAud.setVisibility(View.VISIBLE);
						pwAud.setText(length);

						pwAud.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Reloads this page's key and length, since the shared fields may
								// hold another page's values.
								audiokeyName = PhotoSlider.photoList
										.get(position).getObjMediaListBean()
										.getAudiokey();
								length = PhotoSlider.photoList.get(position)
										.getObjMediaListBean().getLengthSecs();

								if (mediaPlayer != null
										&& mediaPlayer.isPlaying()) {
									mediaPlayer.pause();
									paused = true;
								} else {
									// Same pause, resume or restart logic as single mode, but the
									// counter is reset before the new player starts.
									if (!paused) {
										progress = 0;
										pwAud.resetCount();
										playsong(Client.FULL_API + audiokeyName,
												pwAud, length);
									} else {
										if (mediaPlayer != null) {

											mediaPlayer.start();
										}
									}
								}

							}
						});

					} else {
						pwAud.setVisibility(View.GONE);

					}

					((ViewPager) container).addView(imageLayout);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageLayout;

		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is enough to match it.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

	}

}
