package com.bravemex.flywheel.util;

import android.content.Context;
import android.widget.ImageView;

/** Loads profile, cover and photo-grid pictures by key, with the size and placeholder of each call. */
public class UpdatedProfileImageLoader extends BaseImageLoader {

	/** Whether shown images stay in memory and in the file cache. */
	public UpdatedProfileImageLoader(Context context, boolean keepInMemory, boolean keepInFile) {
		super(context);
		this.keepInMemory = keepInMemory;
		this.keepInFile = keepInFile;
	}

	/** placeholder: a drawable or colour resource, or a number that is none (0, 12) for none. */
	public void DisplayImage(String key, ImageView view, int size, int placeholder) {
		display(key, view, size, placeholder);
	}

	/** Blocks; call it off the UI thread. */
	public void clearProfilePicFileCache() {
		fileCache.clear();
	}

	public void clearProfilePicMemoryCache() {
		memoryCache.evictAll();
	}
}
