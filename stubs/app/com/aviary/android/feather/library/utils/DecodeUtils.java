/* Stand-in for the Aviary SDK's DecodeUtils (com.aviary.android.feather), which no registry
 * serves: decodes an image file sampled and scaled to fit a target size. */
package com.aviary.android.feather.library.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.aviary.android.feather.headless.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {
	/**
	 * Decodes the image at uri (file or content) to fit within maxW x maxH, keeping its aspect
	 * ratio. Returns null if it can't be read. sizes, if given, gets the file's and the result's
	 * sizes.
	 */
	public static Bitmap decode(Context context, Uri uri, int maxW, int maxH, ImageLoader.ImageSizes sizes) {
		if (uri == null) {
			return null;
		}
		// Bounds first, without pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = null;
		try {
			in = open(context, uri);
			if (in == null) {
				return null;
			}
			BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException | SecurityException e) {
			return null;
		} finally {
			IOUtils.closeSilently(in);
		}
		int w = opts.outWidth;
		int h = opts.outHeight;
		if (w <= 0 || h <= 0) {
			return null;
		}
		if (sizes != null) {
			sizes.realSize = new int[] {w, h};
		}

		// Target size: the whole image scaled to fit the box.
		int[] target = fit(w, h, maxW, maxH);

		// Largest power-of-two sample that keeps the decode at least the target size.
		int sample = 1;
		while (w / (sample * 2) >= target[0] && h / (sample * 2) >= target[1]) {
			sample *= 2;
		}

		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		decodeOpts.inSampleSize = sample;
		decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap;
		in = null;
		try {
			in = open(context, uri);
			if (in == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeStream(in, null, decodeOpts);
		} catch (IOException | SecurityException | OutOfMemoryError e) {
			return null;
		} finally {
			IOUtils.closeSilently(in);
		}
		if (bitmap == null) {
			return null;
		}

		if (bitmap.getWidth() != target[0] || bitmap.getHeight() != target[1]) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, target[0], target[1], true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		if (sizes != null) {
			sizes.bitmapSize = new int[] {bitmap.getWidth(), bitmap.getHeight()};
		}
		return bitmap;
	}

	// Size of w x h scaled to fit within maxW x maxH (either bound <= 0 means no bound).
	private static int[] fit(int w, int h, int maxW, int maxH) {
		double scale = Double.MAX_VALUE;
		if (maxW > 0) {
			scale = Math.min(scale, (double) maxW / w);
		}
		if (maxH > 0) {
			scale = Math.min(scale, (double) maxH / h);
		}
		if (scale == Double.MAX_VALUE) {
			return new int[] {w, h};
		}
		int tw = Math.max(1, (int) Math.round(w * scale));
		int th = Math.max(1, (int) Math.round(h * scale));
		return new int[] {tw, th};
	}

	private static InputStream open(Context context, Uri uri) throws IOException {
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			return path == null ? null : new FileInputStream(path);
		}
		if (context == null) {
			return null;
		}
		return context.getContentResolver().openInputStream(uri);
	}
}
