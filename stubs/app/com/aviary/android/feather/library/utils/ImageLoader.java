/* Stand-in for the Aviary SDK's ImageLoader (com.aviary.android.feather), which no registry
 * serves: only the ImageSizes holder that DecodeUtils.decode fills. */
package com.aviary.android.feather.library.utils;

public class ImageLoader {
	/** Sizes seen by a decode: realSize is the file's, bitmapSize the returned bitmap's ({w, h}). */
	public static class ImageSizes {
		public int[] realSize;
		public int[] bitmapSize;

		public ImageSizes() {
		}
	}
}
