/*
 * Configures the shared Universal Image Loader once, when the app process starts.
 */
package com.teltarix.instavideo;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(this);
	}

	/**
	 * 初始化ImageLorder
	 * 
	 * @param context
	 */
	private void initImageLoader(Context context) {

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Each image held in memory is capped at a third of the screen width on both sides; a
		// 1080-pixel-wide screen gives 360 by 360. Weak references let the collector drop entries,
		// and only one size per image is kept.
		int height = metrics.widthPixels / 3;

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).memoryCacheExtraOptions(height, height)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);

	}
}
