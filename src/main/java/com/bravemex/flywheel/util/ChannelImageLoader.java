package com.bravemex.flywheel.util;

import android.content.Context;
import android.widget.ImageView;

import com.bravemex.flywheel.R;

/** Loads channel and venue tile images by key, 200 px, with rounded top corners like the default tile. */
public class ChannelImageLoader extends BaseImageLoader {

	public ChannelImageLoader(Context context) {
		super(context);
		round = true;
	}

	public void DisplayImage(String key, ImageView view) {
		DisplayImage(key, view, false);
	}

	/** placeholder: whether default_create_channel shows until the image arrives. */
	public void DisplayImage(String key, ImageView view, boolean placeholder) {
		display(key, view, 200, placeholder ? R.drawable.default_create_channel : 0);
	}
}
