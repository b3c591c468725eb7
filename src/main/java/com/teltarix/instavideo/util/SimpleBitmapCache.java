package com.teltarix.instavideo.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * In-memory bitmap cache. Entries are soft references, so the memory can be reclaimed and a miss
 * then decodes again.
 */
public class SimpleBitmapCache {

	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public Bitmap getBitmapFromCache(String key) {
		SoftReference<Bitmap> reference = cache.get(key);
		return reference == null ? null : reference.get();
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}
}
