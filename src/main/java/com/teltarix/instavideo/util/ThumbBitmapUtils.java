/*
 * Decodes image files into size-bounded thumbnails and stores them in one static SimpleBitmapCache
 * that both overloads share. setBitmapCache must run before any lookup, because the getters use
 * bitmapCache directly.
 */
package com.teltarix.instavideo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageLoader;

import java.io.File;

public class ThumbBitmapUtils {
	public static SimpleBitmapCache bitmapCache;

	public static Bitmap getThumbBitmap(Context context, String imgPath, int width, int height) {
		// The key joins the path and sizes as text, so "a.jpg" at 640 by 640 becomes
		// "a.jpg640640".
		String url = imgPath + width + height;
		Bitmap bitmap = bitmapCache.getBitmapFromCache(url);
		// A recycled hit is treated like a miss and decoded again.
		if (bitmap == null || bitmap.isRecycled()) {
			try {
				bitmap = DecodeUtils.decode(context, Uri.fromFile(new File(imgPath)), width, height,
						new ImageLoader.ImageSizes());
			} catch (Exception ex) {
				// decode failure leaves the previous value in place
			}

			bitmapCache.addBitmapToCache(url, bitmap);
		}

		return bitmap;
	}

	public static Bitmap getThumbBitmap(Context context, String imgPath, int width, int height, long origin_id) {
		// Appending origin_id keeps entries for the same file and size separate for each id.
		String url = imgPath + width + height + origin_id;
		Bitmap bitmap = bitmapCache.getBitmapFromCache(url);
		if (bitmap == null || bitmap.isRecycled()) {
			try {
				bitmap = DecodeUtils.decode(context, Uri.fromFile(new File(imgPath)), width, height,
						new ImageLoader.ImageSizes());
			} catch (Exception ex) {
				// decode failure leaves the previous value in place
			}

			bitmapCache.addBitmapToCache(url, bitmap);
		}

		return bitmap;
	}

	/**
	 * set the bitmapCache table
	 * 
	 * @param bitmap
	 */
	public static void setBitmapCache(SimpleBitmapCache bitmap) {
		bitmapCache = bitmap;
	}
}
