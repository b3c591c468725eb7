/*
 * Shows photos to pick in a grid, keeping each photo's selection in its own isSeleted flag rather
 * than in the adapter. Each bind sets the tick from that flag. A tap flips the flag, updates the
 * tick on that cell only, then passes the photo to the registered listener. clearSelectedPhotos
 * resets every flag and redraws the whole grid.
 */
package com.teltarix.instavideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.constant.ImageLoaderConstants;
import com.zalsario.instavine.R;

import java.util.ArrayList;

/**
 * Photos to pick from. A tap flips the photo's isSeleted flag and its tick, then tells the
 * listener.
 */
public class PhotoGridViewAdapter extends BaseAdapter {
	private ArrayList<Image> mPhotos;
	private LayoutInflater mInflater;
	private OnItemClickListener mOnItemClickListener;

	public PhotoGridViewAdapter(Context context, ArrayList<Image> photos) {
		mPhotos = photos;
		mInflater = LayoutInflater.from(context);
	}

	public void setPhotoList(ArrayList<Image> photos) {
		// Only swaps the list; the caller has to call notifyDataSetChanged for the grid to show
		// it.
		mPhotos = photos;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void clearSelectedPhotos() {
		for (Image image : mPhotos) {
			image.isSeleted = false;
		}
		// Redraws so the ticks of cells already on screen disappear too.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_imageview, parent, false);
		}
		final Image image = mPhotos.get(position);
		final View selectedIcon = convertView.findViewById(R.id.selected_icon);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
		ImageLoaderConstants.imageLoader.displayImage(image.imagePath, imageView,
				ImageLoaderConstants.image_display_options);
		// Set on every bind because a recycled cell still carries the tick of the photo it showed
		// before.
		selectedIcon.setVisibility(image.isSeleted ? View.VISIBLE : View.GONE);
		// A new click listener is attached on each bind, so a recycled cell toggles the photo it
		// now shows, not its previous one.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is flipped before the listener runs, so the listener reads the photo's
				// new state.
				image.isSeleted = !image.isSeleted;
				selectedIcon.setVisibility(image.isSeleted ? View.VISIBLE : View.GONE);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(image);
				}
			}
		});
		return convertView;
	}

	public interface OnItemClickListener {
		void onItemClick(Image image);
	}
}
