/*
 * Backs a drag-to-reorder image grid over a list of Image beans. The list is handed to the base
 * class's addAllStableId so each item keeps its identity while being dragged, and grid moves
 * reorder that same list in place. getView reuses inflated cells through a ViewHolder, loads each
 * image path through the shared image loader, and tints the cell orange when the image is marked
 * selected or transparent otherwise. setImageList swaps the list and rebuilds the stable ids.
 */
package com.teltarix.instavideo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.constant.ImageLoaderConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalsario.instavine.R;

import java.util.List;

import org.askerov.dynamicgid.AbstractDynamicGridAdapter;
import org.askerov.dynamicgid.DynamicGridUtils;

public class PhotoDynamicAdapter extends AbstractDynamicGridAdapter {
	private Context mContext;

	private List<Image> mPhotos;
	private LayoutInflater mInflater;
	private int mColumnCount;
	private ImageLoader imageLoader;

	public PhotoDynamicAdapter(Context ctx, List<Image> photos, int columnCount) {
		mContext = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPhotos = photos;
		mColumnCount = columnCount;
		// The loader and its display options are static members of ImageLoaderConstants, so every
		// adapter shares one loader instance.
		imageLoader = ImageLoaderConstants.imageLoader;
		init(mPhotos);
	}

	/**
	 * The old list's stable ids are cleared before the new list's are added, so ids from the
	 * previous list do not linger in the base class.
	 */
	public void setImageList(List<Image> photos) {
		mPhotos = photos;
		notifyDataSetChanged();
		clearStableIdMap();
		init(mPhotos);
	}

	private void init(List<Image> items) {
		addAllStableId(items);
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos.get(position);
	}

	/**
	 * @return The number of grid columns.
	 */
	@Override
	public int getColumnCount() {
		return mColumnCount;
	}

	/**
	 * Reordering items in our own data collection.
	 */
	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		// mPhotos is the same reference the caller passed in, so the caller's list sees the new
		// order too.
		DynamicGridUtils.reorder(mPhotos, originalPosition, newPosition);
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dynamic_imageview, null);
			// The position is recorded only when a view is first inflated; a recycled view keeps
			// this value, so getmPosition reflects inflation time, not the current row.
			holder = new ViewHolder(convertView, position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); // 得到ViewHolder对象
		}
		holder.build((Image) getItem(position));
		// Both branches set the background because a recycled view may still carry the orange tint
		// from an earlier selected item.
		if (((Image) getItem(position)).isSeleted) {
			holder.mConvertView.setBackgroundColor(mContext.getResources().getColor(R.color.orange));
			holder.mConvertView.invalidate();
		} else {
			holder.mConvertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			holder.mConvertView.invalidate();
		}
		return convertView;
	}

	/**
	 * ViewHolder设计模式
	 */
	public class ViewHolder {
		View mConvertView;
		private ImageView mPic;
		private int mPosition;

		private ViewHolder(View view, int position) {
			mConvertView = view;
			mPosition = position;
			mPic = (ImageView) view.findViewById(R.id.image_view);
		}

		public int getmPosition() {
			return mPosition;
		}

		void build(Image photo) {
			imageLoader.displayImage(photo.imagePath, mPic, ImageLoaderConstants.image_display_options);
		}

	}
}
