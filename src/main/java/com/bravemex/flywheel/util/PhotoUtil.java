package com.bravemex.flywheel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * EXIF orientation helpers for photos stored as files.
 */
public class PhotoUtil {

	/**
	 * The EXIF orientation of the file behind uri ("6" for a photo taken turned by 90 degrees), or
	 * null when it cannot be read.
	 */
	public static String getImageOrientation(Uri uri) {
		try {
			return new ExifInterface(uri.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when the EXIF says the photo is turned by 90 degrees and its pixels are still wider than
	 * high, i.e. it has not been rotated yet.
	 */
	public static boolean checkOrrintation(String orientation, Bitmap bitmap) {
		return String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation)
				&& bitmap != null && bitmap.getWidth() > bitmap.getHeight();
	}

	/**
	 * Rewrites the image behind uri turned by degrees. The new file carries no EXIF orientation.
	 */
	public static void rotate(Uri uri, int degrees, Context context) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap src = BitmapFactory.decodeStream(in);
			in.close();
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			OutputStream out = context.getContentResolver().openOutputStream(uri);
			rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
