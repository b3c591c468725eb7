/*
 * Fills a grid with one cell per album: the cover is its first image, loaded through the shared
 * image loader, and the label is the album's name. Recycled cells are reused and only their
 * contents are rebound.
 */
package com.teltarix.instavideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarix.instavideo.bean.Album;
import com.teltarix.instavideo.constant.ImageLoaderConstants;
import com.zalsario.instavine.R;

import java.util.List;

/**
 * One cell per album: its first image as the cover, and its name.
 */
public class AlbumGridViewAdapter extends BaseAdapter {
	private List<Album> mAlbums;
	private LayoutInflater mInflater;

	public AlbumGridViewAdapter(Context context, List<Album> albums) {
		mAlbums = albums;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Cell count and positions come straight from the list handed to the constructor. The list
		// is kept by reference, not copied.
		return mAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_item_album, parent, false);
		}
		Album album = mAlbums.get(position);
		ImageView cover = (ImageView) convertView.findViewById(R.id.image_album_cover);
		TextView name = (TextView) convertView.findViewById(R.id.tv_album_name);
		// Every album needs at least one image, because the cover is always images.get(0).
		ImageLoaderConstants.imageLoader.displayImage(album.images.get(0).imagePath, cover,
				ImageLoaderConstants.image_display_options);
		name.setText(album.name);
		return convertView;
	}
}
