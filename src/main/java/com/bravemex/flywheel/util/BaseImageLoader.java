package com.bravemex.flywheel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bravemex.flywheel.NewHomeActivity;
import com.bravemex.flywheel.network.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one mechanism behind the image loaders. An image is named by a media key (fetched from
 * Client.FULL_API + key) or by a full http URL. It is fetched off the UI thread into FileCache's
 * folder, decoded no smaller than the size asked (in pixels, on its shorter side), kept in memory
 * and set on the ImageView, unless the view has been asked for another image meanwhile. The
 * placeholder shows until then.
 */
class BaseImageLoader {

	/** Shared by all loaders; sizes in KB. */
	static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};
	private static final ExecutorService pool = Executors.newFixedThreadPool(4);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	final Context context;
	final FileCache fileCache;
	/** Whether images stay in memory / in FileCache's folder after they are shown. */
	boolean keepInMemory = true, keepInFile = true;
	/** Whether the top corners are rounded, as the app's channel and venue tiles are. */
	boolean round = false;

	BaseImageLoader(Context context) {
		this.context = context;
		fileCache = new FileCache(context);
	}

	/** placeholder: a drawable or colour resource; 0 (or any number that is no resource id) for none. */
	void display(final String key, final ImageView view, final int size, int placeholder) {
		final String name = name(key, size);
		views.put(view, name);
		Bitmap bitmap = memoryCache.get(name);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			shown();
			return;
		}
		if ((placeholder >>> 24) != 0)
			view.setImageResource(placeholder);
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(key, size);
				handler.post(new Runnable() {
					public void run() {
						if (loaded != null && name.equals(views.get(view))) {
							view.setImageBitmap(loaded);
							shown();
						}
					}
				});
			}
		});
	}

	/** Called on the UI thread each time a fetched image has been set on its view. */
	void shown() {
	}

	private String name(String key, int size) {
		return size + (round ? "r:" : ":") + key;
	}

	/** The image, from memory, FileCache's folder or the network; null when it cannot be had. Blocks. */
	Bitmap load(String key, int size) {
		String name = name(key, size);
		Bitmap bitmap = memoryCache.get(name);
		if (bitmap != null)
			return bitmap;
		String url = key.startsWith("http") ? key : Client.FULL_API + key;
		File file = fileCache.getFile(url);
		try {
			if (!file.exists() || !keepInFile) {
				// Written aside and renamed, so a file in the cache is always whole.
				File part = File.createTempFile("part", null, file.getParentFile());
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(part);
				try {
					Utils.CopyStream(in, out);
				} finally {
					in.close();
					out.close();
				}
				part.renameTo(file);
			}
			bitmap = decode(file, size);
			if (!keepInFile)
				file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap != null && round)
			bitmap = NewHomeActivity.getRoundedCornerBitmap(bitmap, 10);
		if (bitmap != null && keepInMemory)
			memoryCache.put(name, bitmap);
		return bitmap;
	}

	/** Decodes the file at the largest power-of-two reduction that keeps its shorter side >= size. */
	private static Bitmap decode(File file, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
