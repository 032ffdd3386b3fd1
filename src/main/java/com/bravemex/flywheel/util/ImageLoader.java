package com.bravemex.flywheel.util;

import android.content.Context;
import android.widget.ImageView;

import com.bravemex.flywheel.R;

/** Loads media images by key at the size asked; "Thumb" ones show default_thumb until they arrive. */
public class ImageLoader extends BaseImageLoader {

	public ImageLoader(Context context) {
		super(context);
	}

	public void DisplayImage(String key, ImageView view, int size, String kind) {
		display(key, view, size, "Thumb".equals(kind) ? R.drawable.default_thumb : 0);
	}
}
