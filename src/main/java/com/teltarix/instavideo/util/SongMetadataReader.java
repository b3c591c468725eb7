package com.teltarix.instavideo.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Looks up a song's title in the device's media library, falling back to the file's name.
 */
public class SongMetadataReader {

	public String mTitle;

	public SongMetadataReader(Activity activity, String filename) {
		mTitle = queryTitle(activity, filename);
		if (mTitle == null || mTitle.length() == 0) {
			String name = new File(filename).getName();
			int dot = name.lastIndexOf('.');
			mTitle = dot > 0 ? name.substring(0, dot) : name;
		}
	}

	/**
	 * Returns the library's title for the file, or null if the library has none.
	 */
	private static String queryTitle(Activity activity, String filename) {
		Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE }, MediaStore.Audio.Media.DATA + " = ?",
				new String[] { filename }, null);
		if (cursor == null) {
			return null;
		}
		String title = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return title;
	}
}
