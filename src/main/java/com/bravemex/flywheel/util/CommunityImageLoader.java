package com.bravemex.flywheel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravemex.flywheel.R;

/** Loads venue (community) images by key, 200 px, with rounded top corners like the default tile. */
public class CommunityImageLoader extends BaseImageLoader {

	public CommunityImageLoader(Context context) {
		super(context);
		round = true;
	}

	public void DisplayImage(String key, ImageView view) {
		display(key, view, 200, R.drawable.default_create_channel);
	}

	/** The image itself, waiting for it; call it off the UI thread. Null when it cannot be had. */
	public Bitmap getBitmap(String key) {
		return load(key, 200);
	}
}
