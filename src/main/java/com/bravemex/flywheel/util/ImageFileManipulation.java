package com.bravemex.flywheel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for picked photos, and the upload settings the server's app defaults overwrite.
 */
public class ImageFileManipulation {
	/**
	 * How long stored passwords and cached files live: "never", "daily", "weekly", "monthly",
	 * "atexit", or "NA" while the server has not said.
	 */
	public static String DELETE_CACHE_INTERVAL = "NA";
	public static int MESSAGE_IMAGE_WIDTH_TO_UPLOAD = 640;
	public static int MESSAGE_IMAGE_HEIGHT_TO_UPLOAD = 640;
	public static int PROFILE_IMAGE_WIDTH_TO_UPLOAD = 640;
	public static int PROFILE_IMAGE_HEIGHT_TO_UPLOAD = 640;
	/**
	 * JPEG quality as a fraction: 0.8 saves at quality 80.
	 */
	public static double IAMGE_COMPRESSION_RATIO = 0.8;

	private Context context;

	public ImageFileManipulation(Context context) {
		this.context = context;
	}

	/**
	 * A fresh file-name stem; callers add the extension.
	 */
	public static String getFileName() {
		return "img_" + System.currentTimeMillis();
	}

	/**
	 * Decodes the image behind uri, subsampled by the largest power of two that keeps its longer
	 * side at least size. Returns null when the content is no image.
	 */
	public Bitmap getThumbnail(Uri uri, int size) throws FileNotFoundException, IOException {
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(input, null, bounds);
		input.close();
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		int ratio = Math.max(bounds.outWidth, bounds.outHeight) / size;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = ratio > 1 ? Integer.highestOneBit(ratio) : 1;
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();
		return bitmap;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return round(bitmap, 0);
	}

	/**
	 * Only the top corners come out rounded: the mask runs past the bottom edge.
	 */
	public Bitmap getTopRoundedCornerBitmap(Bitmap bitmap) {
		return round(bitmap, 13);
	}

	private Bitmap round(Bitmap bitmap, int extraBottom) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight() + extraBottom), 10, 10, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
