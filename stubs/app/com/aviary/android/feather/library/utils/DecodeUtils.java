/* Stand-in for the Aviary SDK's DecodeUtils (com.aviary.android.feather), which no registry
 * serves: decodes an image file scaled to fit a target size. */
package com.aviary.android.feather.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class DecodeUtils {
	/**
	 * Decodes the image file at uri scaled to fit within maxW x maxH, keeping its aspect ratio
	 * (1000x750 in 640x640 gives 640x480). Returns null if it can't be read.
	 */
	public static Bitmap decode(Context context, Uri uri, int maxW, int maxH, ImageLoader.ImageSizes sizes) {
		String path = uri.getPath();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		double scale = Math.min((double) maxW / bounds.outWidth, (double) maxH / bounds.outHeight);
		int width = Math.max(1, (int) Math.round(bounds.outWidth * scale));
		int height = Math.max(1, (int) Math.round(bounds.outHeight * scale));
		// The largest power-of-two sample that still decodes at least the target size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= width
				&& bounds.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
