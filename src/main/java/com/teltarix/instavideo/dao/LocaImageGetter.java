package com.teltarix.instavideo.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;

import com.teltarix.instavideo.bean.Album;
import com.teltarix.instavideo.bean.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocaImageGetter {

	private static final Uri EXTERNAL_IMAGES_URI = Media.EXTERNAL_CONTENT_URI;
	/**
	 * 图片路径
	 */
	private static final int DATA = 3;
	/**
	 * 图片id
	 */
	private static final int _ID = 2;
	/**
	 * 文件夹显示名字
	 */
	private static final int BUCKET_DISPLAY_NAME = 1;
	/**
	 * 文件夹id
	 */
	private static final int BUCKET_ID = 0;
	/**
	 * 查询条件: 图片大小大于20000字节
	 */
	private final static String ALBUM_SELECTION = Media.SIZE + "> " + 20000;
	/**
	 * The index constants above must match this order: bucket id 0, display name 1, _ID 2, DATA 3.
	 * Reordering one without the other reads the wrong columns.
	 */
	private final static String[] ALBUM_PROJECTION = new String[] {
			ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME,
			Media._ID, MediaColumns.DATA };
	private final ContentResolver mContentResolver;

	public LocaImageGetter(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	/**
	 * 取得所有相册list
	 * 
	 * @return 相册list集合
	 */
	public List<Album> getImageAlbums() {
		List<Album> albums = new ArrayList<Album>();
		// The map finds an album by bucket id in constant time, while the list keeps the order in
		// which albums were first seen.
		Map<String, Album> albumKeys = new HashMap<String, Album>();

		Cursor cursor = mContentResolver.query(EXTERNAL_IMAGES_URI,
				ALBUM_PROJECTION, ALBUM_SELECTION, null, null);
		if (cursor == null) {
			return albums;
		}
		Album album = null;
		try {
			while (cursor.moveToNext()) {
				Image image = new Image();
				image.imageID = cursor.getInt(_ID);
				image.imageFile = cursor.getString(DATA);
				// 添加路径
				image.imagePath = "file://" + cursor.getString(DATA);
				String bucket_id = cursor.getString(BUCKET_ID);
				// The key is the bucket id, not the display name, so two folders with the same
				// name stay separate albums. Rows with bucket ids A, B, A give two albums, and the
				// first holds two images.
				if (!albumKeys.containsKey(bucket_id)) {
					album = new Album();
					album.name = cursor.getString(BUCKET_DISPLAY_NAME);

					album.images = new ArrayList<Image>();
					album.images.add(image);
					albums.add(album);
					albumKeys.put(bucket_id, album);
				} else {
					albumKeys.get(bucket_id).images.add(image);
				}
			}
		} finally {
			// Closing in finally releases the cursor even if reading a column throws.
			cursor.close();
		}
		return albums;
	}
}
