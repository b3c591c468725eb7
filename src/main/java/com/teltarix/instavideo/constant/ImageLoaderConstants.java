package com.teltarix.instavideo.constant;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalsario.instavine.R;

/**
 * The shared image loader and the display options every grid uses. Images are kept in memory and
 * on disc, so an Instagram photo can later be read from its disc-cache file.
 */
public class ImageLoaderConstants {

	public static ImageLoader imageLoader = ImageLoader.getInstance();

	public static DisplayImageOptions image_display_options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
}
