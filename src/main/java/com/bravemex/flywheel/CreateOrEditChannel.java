/*
 * Collects a name, a description, a protected toggle and an optional cover picture for a new
 * channel, then creates it on the server from a background task. The cover comes from the camera
 * or the gallery through a bottom popup. onActivityResult turns the pick into a real file, may
 * rotate it by 90 degrees, shows a rounded 480 by 480 preview and shrinks the file in place.
 * imageFilePath links the two halves: the task uploads whatever file it names once the channel
 * exists, so a picture must be chosen before create is pressed. On success the screen hands over
 * to InviteFriendScreen and closes.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravemex.flywheel.network.Client;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.PhotoUtil;
import com.bravemex.flywheel.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CreateOrEditChannel extends Activity  implements View.OnClickListener
{
	private ImageView imgCover = null;
	private static final int INTENT_FROM_CAMERA = 1;
	private static final int INTENT_FROM_GALLERY = 2;
	/**
	 * Uri of the most recently picked image, either the one returned by the picker or the camera's
	 * target file.
	 */
	private Uri image = null;
	/**
	 * Target file handed to the camera through EXTRA_OUTPUT, kept so onActivityResult can fall
	 * back to it when the camera returns no data Uri.
	 */
	private Uri imageUri = null;
	private ImageFileManipulation objImageFileManipulation= null;
	private ProgressDialog pd = null;
	/**
	 * Path of the local cover file. "NA" means nothing has been picked yet, and null means the
	 * file was already uploaded and renamed; uploadChannelCoverPic skips both.
	 */
	private String imageFilePath = "NA";
	/**
	 * Latest reply from createChannel, written and read only on the background thread.
	 */
	private JSONObject response;
	private String txtChannelName;
	private String txtChannelDis;
	private String venuName;
	/**
	 * Where the uploaded cover ends up after its rename. It stays null when no cover was uploaded
	 * and is forwarded to InviteFriendScreen as channelMedia.
	 */
	private String FilePath;
	/**
	 * Read with isChecked from the background task, so the toggle's state at the moment create
	 * runs is what gets sent.
	 */
	private ToggleButton visibility = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_edit_channel);
		
		// Used here only for display and for forwarding to InviteFriendScreen; the venue id sent
		// to the server comes from App.savedVenue instead.
		venuName = getIntent().getStringExtra("venueName");
		
		init();
	}

	private void init()
	{
		TextView txtSetCoverPic = (TextView) findViewById(R.id.txtSetCoverPic);
		
		TextView create = (TextView) findViewById(R.id.create);
		TextView cancel = (TextView) findViewById(R.id.cancel);
		
		TextView txtvenu = (TextView) findViewById(R.id.txtvenu);
		txtvenu.setText(venuName);
		
		txtSetCoverPic.setOnClickListener(this);
		create.setOnClickListener(this);
		cancel.setOnClickListener(this);

		imgCover = (ImageView) findViewById(R.id.imgCover);
		
		visibility = (ToggleButton)findViewById(R.id.tglprotected);
		
		objImageFileManipulation = new ImageFileManipulation(this);
		
	}

	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
		case R.id.txtSetCoverPic:
			showSelectImagePopup();
			break;

		case R.id.create:
			createOrEditChannel();
			break;
			
		case R.id.cancel:
			this.finish();
			break;
		}
	}
	
	
	private void createOrEditChannel()
	{
		EditText edtChannelName = (EditText) findViewById(R.id.edit_channel_name);
		EditText edtChannelDis = (EditText) findViewById(R.id.edit_channel_dis);
		
		txtChannelName = edtChannelName.getText().toString();
		txtChannelDis = edtChannelDis.getText().toString();
		
		// getText().toString() does not return null, so the length test is the real check. An
		// empty name shows a toast and sends nothing, while a name of only spaces has length of at
		// least 1 and is sent.
		if(txtChannelName == null || txtChannelName.length() < 1)
		{
			Toast.makeText(this, "Enter Channel Name", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Arguments are positional: doInBackground reads index 0 as the user id, 1 as the
			// venue id, 2 as the name and 4 as the description.
			new CreateOrEdit().execute(""+App.getInstance().getProfile().getUserId(),""+App.getInstance().savedVenue.getVenueId(),txtChannelName,"",txtChannelDis);
		}
		
	}
	
	/**
	 * Runs the create call off the UI thread, with the progress dialog open from onPreExecute
	 * until onPostExecute.
	 */
	private class CreateOrEdit extends  AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			showDialog();
		}
		
		@Override
		protected Integer doInBackground(String... params) 
		{
			// Result codes: 1 means created (cover upload attempted), 2 means the response had no
			// channelId (reported as already existing), 0 means an exception, reported as an error.
			Integer result;
			try 
			{
				response = App.getInstance().createChannel(
						params[0], params[1], params[2], visibility.isChecked(), params[4]);
				
				if(response != null && response.has("channelId"))
				{
					// The cover upload runs before the channel info is fetched and swallows its
					// own failures, so a failed upload still ends in result 1. An exception from
					// getInt or getChannelInfo lands in the catch and gives 0, even though
					// createChannel already returned a channelId.
					uploadChannelCoverPic(response.getInt("channelId"));
					// The newly created channel becomes App's saved channel for the screens that
					// follow.
					App.getInstance().savedChanel = App.getInstance().getChannelInfo(response.getInt("channelId"));
					result =1;
				}
				else
				{
					result = 2;
				}
				
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				result =0;
			}
			return result;
		}
		
		

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);

			closeDialog();
			if(result == 1)
			{
				// Besides the form values, operation 1 is passed along; channelMedia is null when
				// no cover was uploaded.
				Intent intent = new Intent(CreateOrEditChannel.this,InviteFriendScreen.class);
				intent.putExtra("ChannelName", txtChannelName);
				intent.putExtra("venuName", venuName);
				intent.putExtra("channelDis", txtChannelDis);
				intent.putExtra("channelMedia", FilePath);
				intent.putExtra("operation", 1);
				startActivity(intent);
				
				finish();
			}
			else if(result == 2)
			{
				Toast.makeText(CreateOrEditChannel.this, txtChannelName+" channel is already exist." , Toast.LENGTH_SHORT).show();
			}
			else if(result == 0)
			{
				Toast.makeText(CreateOrEditChannel.this, "Error, please try again later", Toast.LENGTH_SHORT).show();
			}

		}
		
		private void uploadChannelCoverPic(int channelId) 
		{
			try 
			{
				if(imageFilePath != null && !imageFilePath.equals("NA"))
				{
					String mediaKey = App.getInstance().UploadMedia(imageFilePath, null, ""+App.getInstance().getProfile().getUserId(), true);

					// The rename happens only when the upload returns a non-empty key and
					// updateChannelMedia accepts it with the home-screen argument. Otherwise the
					// file stays where it is and FilePath stays null.
					if(mediaKey != null && mediaKey.length() > 0 && App.getInstance().updateChannelMedia(channelId, mediaKey, "home-screen"))
					{
						// The local image is renamed to the URL-encoded download address of the
						// channel's cover under the profile folder, replacing any file already there.
						String newName = URLEncoder.encode(Client.API + "media/channel/download?id=" + channelId);
						File newFile = new File(Environment.getExternalStorageDirectory()+"/.BraveMex/profile/"+ newName);

						if(newFile.exists())
							newFile.delete();

						FilePath = newFile.getAbsolutePath();
						File file = new File(imageFilePath);
						file.renameTo(newFile);

						// Clearing the path marks the picture as used, so a later call does not
						// upload it again.
						imageFilePath=null;
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a fresh file name in the profile folder and stores it in imageFilePath as a side
	 * effect, before the camera has written anything there.
	 */
	private Uri getImageUri()
	{
		imageFilePath = Environment.getExternalStorageDirectory()+"/.BraveMex/profile/"+ ImageFileManipulation.getFileName() +".jpeg";

		File file = new File(imageFilePath);

		return Uri.fromFile(file);
	}
	
	/**
	 * Builds a bottom popup of image sources anchored to the createparent view. The talking button
	 * in the layout is hidden, leaving camera, gallery and cancel.
	 */
	private void showSelectImagePopup() 
	{
		try 
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popView = inflater.inflate(R.layout.change_bg_menu, (ViewGroup) findViewById(R.id.chng_bg_popup_menu));
			// The last argument makes the popup focusable, so it takes touches and key presses
			// while it is open.
			final PopupWindow popup =new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT, MyApplication.POPUP_HEIGHT, true);
			popup.setAnimationStyle(R.style.Animation_InOut);
			popup.update();
			popup.setOutsideTouchable(false);
			popup.showAtLocation((ViewGroup) findViewById(R.id.createparent), Gravity.BOTTOM, 0, 0);

			Button cancel = (Button) popView.findViewById(R.id.ch_bg_cancel);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					popup.dismiss();
				}
			});

			Button camera = (Button) popView.findViewById(R.id.camera);
			camera.setText("Camera");
			camera.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try			
					{
						popup.dismiss();

						// When EXTRA_OUTPUT is given, camera apps usually write the photo to that
						// file and may return no data Uri, which is why onActivityResult falls
						// back to imageUri.
						imageUri = getImageUri();
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(cameraIntent, INTENT_FROM_CAMERA);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			});

			Button gallery = (Button) popView.findViewById(R.id.gallery);
			gallery.setText("Photo Gallery");
			gallery.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						popup.dismiss();
						// ACTION_GET_CONTENT returns a content Uri rather than a file, so
						// onActivityResult copies it into a real file.
						Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
						galleryIntent.setType("image/*");
						startActivityForResult(galleryIntent, INTENT_FROM_GALLERY);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

				}
			});

			Button talking = (Button) popView.findViewById(R.id.talking);
			talking.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Looks up the DATA column, which holds the file path, for a media content Uri and returns it
	 * from the first row. managedQuery ties the cursor to this activity's lifecycle. A missing
	 * column throws, and the method expects at least one row.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		String[] proj = { MediaStore.Images.Media.DATA };            
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			if (requestCode == INTENT_FROM_CAMERA && resultCode == Activity.RESULT_OK)
			{
				// Some camera apps return their own Uri; otherwise the photo is in the file
				// prepared by getImageUri.
				if(data != null && data.getData() != null)
				{
					image = data.getData();
					imageFilePath = getRealPathFromURI(image);
				}
				else
				{
					image = imageUri;
					imageFilePath = imageUri.getPath();
				}

				if(image != null)
				{
					try
					{
						String orrientation = PhotoUtil.getImageOrientation(image);

						InputStream inputStream = getContentResolver().openInputStream(image); 

						BitmapFactory.Options options=new BitmapFactory.Options(); 
						options.inTempStorage=new byte[16*1024]; 
						// This first pass only reads the width and height, without allocating
						// pixels.
						options.inJustDecodeBounds = true; 
						InputStream boundsStream = new FileInputStream(image.getPath());
						BitmapFactory.decodeStream(boundsStream, null, options);
						boundsStream.close();

						int IMAGE_MAX_SIZE = 640;
						int scale = 1; 
						if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE)
						{ 
							// Picks the power of two that brings the longer side closest to 640.
							// For 2560, 640/2560 = 0.25 and log(0.25)/log(0.5) = 2, so scale = 4.
							// For 1000 the exponent is about 0.64 and rounds to 1, so scale = 2.
							// For 800 it rounds to 0 and scale stays 1.
							scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
						}

						options=new BitmapFactory.Options(); 
						options.inSampleSize = scale; 
						options.inPurgeable=true;
						options.outHeight = 480;
						options.outWidth = 640;

						// This sampled bitmap exists only to be passed, with the orientation read
						// above, to checkOrrintation. It is recycled at once, and a true answer
						// rotates the image by 90 degrees.
						Bitmap b = BitmapFactory.decodeStream(inputStream, null, options);
						inputStream.close();
						boolean flag = PhotoUtil.checkOrrintation(orrientation,b);

						b.recycle(); 
						b=null;

						if(flag)
						{
							PhotoUtil.rotate(image, 90, CreateOrEditChannel.this);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					Bitmap decodedBitmap = objImageFileManipulation.getThumbnail(image, 480);
					// extractThumbnail centre-crops to a 480 by 480 square before the rounded
					// corners are applied for the preview.
					Bitmap completeBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, 480, 480);

					imgCover.setImageBitmap(objImageFileManipulation.getRoundedCornerBitmap(completeBitmap));

					// Rewrites the picked file itself at reduced size, and that file is the one
					// uploaded later.
					shrinkBitmap(imageFilePath, 480,480);
					
					if (completeBitmap != null)
					{
						completeBitmap.recycle();
						completeBitmap=null;
					}
				}
			}
			else if (requestCode == INTENT_FROM_GALLERY && resultCode == Activity.RESULT_OK)
			{
				image = data.getData();

				if(data != null && image!=null)
				{
					InputStream is = getContentResolver().openInputStream(image);

					// The gallery content is copied to a real file so the rotate, shrink and
					// upload steps can work on a path. This copy goes in /sdcard/.BraveMex/, not the
					// profile folder.
					String currentFileName = "" +ImageFileManipulation.getFileName() + ".jpeg";

					imageFilePath= Environment.getExternalStorageDirectory()+"/.BraveMex/"+currentFileName;

					OutputStream os = new FileOutputStream(new File(imageFilePath));

					Utils.CopyStream(is, os);

					os.close();

					if (is != null) 
					{
				        is.close();
				   }

					try
					{
						File imageFile = new File(imageFilePath);

						Uri imgUri = Uri.fromFile(imageFile);

						// From here on, the copied file is what gets inspected and possibly
						// rotated, not the gallery Uri.
						String orrientation = PhotoUtil.getImageOrientation(imgUri);

						InputStream inputStream = getContentResolver().openInputStream(imgUri); 

						BitmapFactory.Options options = new BitmapFactory.Options(); 
						options.inTempStorage=new byte[16*1024]; 
						options.inJustDecodeBounds = true; 
						InputStream boundsStream = new FileInputStream(imgUri.getPath());
						BitmapFactory.decodeStream(boundsStream, null, options);
						boundsStream.close();

						int IMAGE_MAX_SIZE = 640;
						int scale = 1; 
						if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE)
						{ 
							scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
						}

						options=new BitmapFactory.Options(); 
						options.inSampleSize = scale; 
						options.inPurgeable=true;
						options.outHeight = 480;
						options.outWidth = 640;

						Bitmap b = BitmapFactory.decodeStream(inputStream, null, options);
						inputStream.close();
						boolean flag = PhotoUtil.checkOrrintation(orrientation,b);

						b.recycle(); 
						b=null;

						if(flag)
						{
							PhotoUtil.rotate(imgUri, 90, CreateOrEditChannel.this);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// The preview is decoded from the original gallery Uri, while shrinkBitmap
					// below works on the copy.
					Bitmap decodedBitmap = objImageFileManipulation.getThumbnail(image, 480);
					Bitmap completeBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, 480, 480);

					imgCover.setImageBitmap(objImageFileManipulation.getRoundedCornerBitmap(completeBitmap));

					if (completeBitmap != null)
					{
						completeBitmap.recycle();
						completeBitmap=null;
					}
					shrinkBitmap(imageFilePath,480,480);
				
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Downsamples an image file in place by a whole sampling factor and rewrites it as JPEG. The
	 * larger of the two ceiling ratios becomes inSampleSize. For 3264 by 2448 against 480 by 480,
	 * ceil(6.8) = 7 and ceil(5.1) = 6, so 7 is used; BitmapFactory rounds that down to 4, which
	 * yields 816 by 612. The full decode must finish before the output stream is opened, because
	 * opening it truncates the same file. A file that cannot be decoded leaves bitmap null, and
	 * the compress call then throws.
	 */
	public void shrinkBitmap(String file, int width, int height) throws IOException 
	{
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight / height);
		int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth / width);

		if (heightRatio > 1 || widthRatio > 1)
		{
			if (heightRatio > widthRatio)
			{
				bmpFactoryOptions.inSampleSize = heightRatio;
			} 
			else 
			{
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		OutputStream out = new FileOutputStream(file);
		// Quality is 100 times ImageFileManipulation.IAMGE_COMPRESSION_RATIO, cast down to an int.
		bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (100 * ImageFileManipulation.IAMGE_COMPRESSION_RATIO), out);
		out.close();
		bitmap.recycle();
	}

	/**
	 * Opens a progress dialog that cannot be cancelled. The key listener consumes the first search
	 * key press, the one with repeat count 0, and every other key falls through. Back has no
	 * effect because the dialog is not cancelable.
	 */
	private void showDialog()
	{
		pd = new ProgressDialog(this);

		pd.setMessage("Please Wait...");

		pd.setCancelable(false);

		pd.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}
				return false;
			}
		});
		
		pd.show();
	}

	/**
	 * Does nothing when no dialog is open, and clearing pd makes a second call do nothing.
	 */
	private void closeDialog() 
	{
		if (pd != null)
		{
			pd.dismiss();
			pd = null;
		}
	}
}
