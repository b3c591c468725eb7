/*
 * Lets the user pick photos either from device albums or from a JSON feed named by a "url" extra,
 * then hands the picks to the shared ChoosedImagesBucket. With no extras it shows the album grid,
 * and tapping an album swaps in an image grid of that album's images. With extras it first shows
 * any list cached by an earlier fetch, then fetches the feed, keeps only JPEG links, rewrites the
 * cache and refreshes the grid. Picks gather in a static list while browsing and move into the
 * bucket only on accept. Back either steps from images to albums or leaves the screen.
 */
package com.teltarix.instavideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.teltarix.instavideo.adapter.AlbumGridViewAdapter;
import com.teltarix.instavideo.adapter.PhotoGridViewAdapter;
import com.teltarix.instavideo.bean.Album;
import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.constant.ImageLoaderConstants;
import com.teltarix.instavideo.dao.LocaImageGetter;
import com.teltarix.instavideo.data.FileCache;
import com.teltarix.instavideo.util.MessagePop;
import com.teltarix.instavideo.view.InstagramAndLocalDialog;
import com.loopj.android.http.FourTeamHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.zalsario.instavine.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseImageActivity extends BaseActivity
{
	FourTeamHttpClient teltaRixHttpClient;
	private GridView imageGridView, albumGridview;

	private AlbumGridViewAdapter albumAdapter;
	private PhotoGridViewAdapter imageAdapter;
	
	/**
	 * Static, so picks outlive this activity instance; it is cleared on a successful accept and
	 * when back leaves the screen.
	 */
	private static ArrayList<Image> choosedImages = new ArrayList<Image>();
	private ChoosedImagesBucket choosedImagesBucket = ChoosedImagesBucket.getInstance();
	private ArrayList<Image> images;
	private ArrayList<Album> albums;
	FileCache fileCache;
	private TextView navigationTitle;
	private View viewLoading;
	/**
	 * Counts picks made in this instance only and feeds the title; it is not derived from the
	 * static list.
	 */
	private int selectedCount = 0;
	
	private static final int VIEW_STATE_IMAGE =1;
	private static final int VIEW_STATE_ALBUM =0;
	private static final int VIEW_STATE_INSTA =2;
	/**
	 * Decides what back does: VIEW_STATE_IMAGE returns to the album grid, and any other state
	 * finishes the activity.
	 */
	private int viewState  = VIEW_STATE_ALBUM ;
	

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_image);
		navigationTitle = (TextView) findViewById(R.id.navigation_title);
		imageGridView = (GridView) findViewById(R.id.image_gridview);
		albumGridview = (GridView) findViewById(R.id.album_gridview);
		viewLoading = findViewById(R.id.navigation_loading_bar);
		Bundle extra = getIntent().getExtras();
		// Any non-null extras select the feed path and read the "url" extra from them.
		if (extra != null)
		{
			String url = (String) extra.get("url");
			viewState = VIEW_STATE_INSTA;
			viewLoading.setVisibility(View.VISIBLE);
			final FileCache fileCache = new FileCache(this);
			// Shows the list stored by an earlier fetch straight away, so the grid has content
			// while the request runs; a null read leaves the grid to the success callback.
			images = (ArrayList<Image>) fileCache.read(FileCache.FileCacheConstants.FILE_NAME_INSTAGRAM_LIST);
			if (images != null)
			{
				setImageGridViewVisible();
				setImageAdapter();
			}
			teltaRixHttpClient = FourTeamHttpClient.getInstance();
			FourTeamHttpClient.get(url, null, new JsonHttpResponseHandler() {
				// Created once per handler and filled by onSuccess.
				final ArrayList<Image> instagramImages = new ArrayList<Image>();
				@Override
				public void onSuccess(int statusCode, JSONObject response)
				{
					try
					{
						JSONArray dataArray = response.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++)
						{
							JSONObject imageNode = dataArray.getJSONObject(i);
							String urlImage = imageNode.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
							// Keeps only links ending in .jpg or .jpeg, either all lower or all
							// upper case; for example, a link ending in .Jpg or .png is skipped.
							if (urlImage.endsWith(".jpg") || urlImage.endsWith(".JPG") || urlImage.endsWith(".JPEG")||urlImage.endsWith(".jpeg")) {
								Image image = new Image();
								// imageFile is the path the image loader's disc cache uses for
								// this link.
								image.imageFile = ImageLoader.getInstance().getDiscCache().get(urlImage).getAbsolutePath();
								image.imagePath = urlImage;
								instagramImages.add(image);
							}
						}
						// The grid changes only when the cache write succeeds; after a failed
						// write the loading bar stays visible and the old list remains.
						if (fileCache.write(instagramImages, FileCache.FileCacheConstants.FILE_NAME_INSTAGRAM_LIST))
						{
							viewLoading.setVisibility(View.GONE);
							images = instagramImages;
							// A missing adapter means no cached list was shown, so the grid is
							// made visible here; otherwise the existing adapter is given the new
							// list.
							if (imageAdapter == null)
							{
								setImageGridViewVisible();
								setImageAdapter();
							} else
							{
								imageAdapter.setPhotoList(images);
								imageAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						viewLoading.setVisibility(View.GONE);
					}
				};
			});
		} else
		{
			setAlbumGridviewVisible();
			initAlbumGrid();
		}
	}

	private void setImageGridViewVisible()
	{
		albumGridview.setVisibility(View.GONE);
		imageGridView.setVisibility(View.VISIBLE);
	}
	
	private void setAlbumGridviewVisible()
	{
		albumGridview.setVisibility(View.VISIBLE);
		imageGridView.setVisibility(View.GONE);
	}

	/**
	 * Builds a fresh adapter over the current images on each call, so the album path creates one
	 * per album tapped. The listener reads image.isSeleted after the tap: true adds the image to
	 * the static picks, false removes it.
	 */
	private void setImageAdapter()
	{
		imageAdapter = new PhotoGridViewAdapter(this, images);
		imageGridView.setAdapter(imageAdapter);
		// Loading continues while scrolling and pauses only during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoaderConstants.imageLoader, false, true);
		imageGridView.setOnScrollListener(listener);
		
		imageAdapter.setOnItemClickListener(new PhotoGridViewAdapter.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(Image image)
			{
				if(image.isSeleted)
				{
					ChooseImageActivity.choosedImages.add(image);
					selectedCount++;
				}
				else
				{
					ChooseImageActivity.choosedImages.remove(image);
					selectedCount--;
				}
				// The title shows the running count; for example, three selections and one
				// deselection give 2.
				navigationTitle.setText(getResources().getString(R.string.xliff_selected_count, selectedCount));
			}
		});
	}

	private void initAlbumGrid()
	{
		LocaImageGetter getImage = new LocaImageGetter(getContentResolver());
		// Albums come from the device content resolver, and each album carries the image list that
		// is shown when it is tapped.
		albums = (ArrayList<Album>) getImage.getImageAlbums();
		albumAdapter = new AlbumGridViewAdapter(this, albums);
		albumGridview.setAdapter(albumAdapter);
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoaderConstants.imageLoader, false, true);
		albumGridview.setOnScrollListener(listener);
		albumGridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
					viewState = VIEW_STATE_IMAGE;
					setImageGridViewVisible();
					images = (ArrayList<Image>) albums.get(position).images;
					setImageAdapter();
			}
		});
	}



	public void onClickEvent(View v)
	{
		switch (v.getId())
		{
		case R.id.navigation_back:
			back();
			break;
		// Accept copies the picks into the bucket, which may already hold earlier images, and goes
		// on if the bucket holds any image at all.
		case R.id.btn_accept:
			 
			for(Image image : choosedImages )
			{
				choosedImagesBucket.addImage(image);
			}
			if (choosedImagesBucket.getImagesCount() > 0)
			{
				choosedImages.clear();
				// Clears the isSeleted flags that the grid set, so every bucket image starts
				// unselected.
				choosedImagesBucket.clearAllSelectedState(); 
				// With the add-photo flag set, finishing alone returns to the previous screen;
				// otherwise the result screen is started first.
				if (InstagramAndLocalDialog.statusAddPhoto)
				{					
					finish();
				} else
				{
					Intent intent = new Intent(ChooseImageActivity.this, ChooseImageResultActivity.class);
					startActivity(intent);
					finish();
				}
			} else
			{
				MessagePop.ToastMessage(ChooseImageActivity.this, R.string.msg_no_select_photo);
			}
			break;
		default:
			break;
		}
	}

	private void back()
	{
		// Outside the add-photo flow, back also empties the shared bucket, even when it only steps
		// from images to albums.
		if (!InstagramAndLocalDialog.statusAddPhoto)
		{
			choosedImagesBucket.clearAllImages();
		} 
		if(viewState == VIEW_STATE_IMAGE)
		{
			viewState = VIEW_STATE_ALBUM;
			albumGridview.setVisibility(View.VISIBLE);
			imageGridView.setVisibility(View.GONE);
		}
		else
		{
			// Leaving drops the unsaved picks and the adapter's selection marks.
			choosedImages.clear();
			if(imageAdapter 	!= null)
				imageAdapter.clearSelectedPhotos();
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The repeat check ignores repeats while the key is held.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			back();
		}
		return false;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	
	}
}
