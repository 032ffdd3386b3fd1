package com.bravemex.flywheel.util;

import android.content.Context;

import java.io.File;

/**
 * The on-disk image cache: one file per media key in the app's cache folder.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String key) {
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
