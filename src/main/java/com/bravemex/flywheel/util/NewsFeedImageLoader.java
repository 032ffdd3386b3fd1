package com.bravemex.flywheel.util;

import android.content.Context;
import android.widget.ImageView;

import com.bravemex.flywheel.R;

/** Loads news-feed images by their full URL at the size asked, default_thumb until they arrive. */
public class NewsFeedImageLoader extends BaseImageLoader {

	public NewsFeedImageLoader(Context context) {
		super(context);
	}

	public void DisplayImage(String url, ImageView view, int size) {
		display(url, view, size, R.drawable.default_thumb);
	}
}
