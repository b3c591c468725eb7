/* Stand-in for the Aviary SDK's ImageLoader (com.aviary.android.feather), which no registry
 * serves: only the ImageSizes type that DecodeUtils.decode takes. */
package com.aviary.android.feather.library.utils;

public class ImageLoader {
	/** Sizes of a decode; the callers keep none. */
	public static class ImageSizes {
	}
}
