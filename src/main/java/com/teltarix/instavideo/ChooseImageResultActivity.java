/*
 * Shows the bucket's images in a reorderable grid where a tap marks one image and slides up a tool
 * bar to delete, crop or copy it. The mark is held by lastPosition and tempImage together, with -1
 * and null meaning none; each path that drops a mark resets both and hides the bar. A long press
 * drops any mark and starts drag editing, which ends on drop. Accept hands the bucket to a
 * progress dialog, and add opens the source dialog. Cancel and back ask before clearing the
 * bucket, the crop cache and the add-photo flag.
 */
package com.teltarix.instavideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import com.teltarix.instavideo.adapter.PhotoDynamicAdapter;
import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.util.CropImageFileCache;
import com.teltarix.instavideo.view.ExcuteProgressDialog;
import com.teltarix.instavideo.view.InstagramAndLocalDialog;
import com.teltarix.instavideo.view.RemoveAllDialog;
import com.zalsario.instavine.R;

import org.askerov.dynamicgid.DynamicGridView;

public class ChooseImageResultActivity extends BaseActivity
{

	private static final int ANIMATION_DURATION = 250;
	private ChoosedImagesBucket choosedImagesBucket = ChoosedImagesBucket
			.getInstance();
	private Image tempImage;
	private DynamicGridView gridView;
	private View toolBar;
	/**
	 * Grid position of the marked image, or -1; deleteImage, cropImage and copyImage index the
	 * bucket with it, so they need a mark to exist.
	 */
	private int lastPosition = -1;
	/**
	 * Becomes true only when the show animation ends and false when the hide animation ends;
	 * showBar checks it to skip an already shown bar.
	 */
	private boolean toolsBarIsShow = false;
	public static final String INTENT_ADD_PHOTO = "add_photo";
	public static final int REQUEST_CODE_ADD_PHOTO = 1;
	private PhotoDynamicAdapter adapter;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_image_result);

		toolBar = findViewById(R.id.layoutToolBar);
		gridView = (DynamicGridView) findViewById(R.id.gridView);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Built over the list from getChoosedImages, the same list the click handlers index by
		// position.
		adapter = new PhotoDynamicAdapter(this,
				choosedImagesBucket.getChoosedImages(), 3);
		gridView.setAdapter(adapter);
		gridView.setOnDropListener(new DynamicGridView.OnDropListener()
		{

			@Override
			public void onActionDrop()
			{
				gridView.stopEditMode();
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// A long press first drops any mark: it clears the flag, hides the bar and clears
				// the marked cell's highlight when that cell is on screen; off-screen cells are
				// not touched.
				if (lastPosition != -1)
				{
					tempImage.isSeleted = false;
					tempImage = null;
					hideAndShowBar();
					if (parent.getFirstVisiblePosition() <= lastPosition
							&& lastPosition <= parent.getLastVisiblePosition())
					{
						// getChildAt counts from the first visible cell; for example, marked
						// position 10 with first visible position 6 gives child 4.
						View tempConvertView = parent.getChildAt(lastPosition
								- parent.getFirstVisiblePosition());
						tempConvertView.setBackgroundColor(getResources()
								.getColor(R.color.transparent));
						tempConvertView.invalidate();

					}
				}
				lastPosition = -1;
				gridView.startEditMode();
				return false;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressLint("ResourceAsColor")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Image image = choosedImagesBucket.getChoosedImages().get(
						position);
				// Tapping the marked image again unmarks it and hides the bar.
				if (lastPosition == position)
				{
					lastPosition = -1;
					tempImage.isSeleted = false;
					tempImage = null;
					view.setBackgroundColor(getResources().getColor(
							R.color.transparent));
					view.invalidate();
					hideAndShowBar();

				} else
				{
					// Tapping another image moves the mark: the old image loses its flag, and its
					// highlight too if visible, before the new cell is flagged and highlighted
					// orange.
					if (lastPosition != -1)
					{
						tempImage.isSeleted = false;
						if (parent.getFirstVisiblePosition() <= lastPosition
								&& lastPosition <= parent
										.getLastVisiblePosition())
						{
							View tempConvertView = parent
									.getChildAt(lastPosition
											- parent.getFirstVisiblePosition());
							tempConvertView.setBackgroundColor(getResources()
									.getColor(R.color.transparent));
							tempConvertView.invalidate();
						}

					}
					showBar();
					tempImage = image;
					lastPosition = position;
					tempImage.isSeleted = true;
					view.setBackgroundColor(getResources().getColor(
							R.color.orange));
					view.invalidate();
				}

			}
		});
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the add flow rebinds the adapter to the bucket, which may now hold new
		// images; the result code is not checked.
		if (requestCode == REQUEST_CODE_ADD_PHOTO )
		{
			adapter.setImageList(choosedImagesBucket.getChoosedImages());
		}
		// Request 2 is the crop screen started by cropImage, and only an OK result redraws the
		// grid.
		if(requestCode == 2)
		{
			if(resultCode == RESULT_OK)
			{
				adapter.notifyDataSetChanged();
				
			}
		}
	}

	public void onClickEvent(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_accept:
			showDialog();
			break;
		case R.id.addPhoto:
			addDialog();
			break;
		case R.id.navigation_cancel:
			removeAll();
			break;
		}
	}

	private void removeAll()
	{
		RemoveAllDialog dialog = new RemoveAllDialog(this);
		dialog.setDialogEvent(new RemoveAllDialog.DialogEvent()
		{
			
			@Override
			public void yes()
			{
				resetImage();
				choosedImagesBucket.clearAllImages();
				InstagramAndLocalDialog.statusAddPhoto = false;
				CropImageFileCache cache = new CropImageFileCache(ChooseImageResultActivity.this);
				cache.clear();
				finish();
			}
			
			@Override
			public void no()
			{
				
			}
		});
		dialog.show();
	}

	private void showDialog()
	{
		// The dialog receives the whole bucket and starts its work right after being shown.
		ExcuteProgressDialog excuteProgressDialog = new ExcuteProgressDialog(this, choosedImagesBucket);
		excuteProgressDialog.show();
		excuteProgressDialog.excuting();
	}
	
	private void addDialog()
	{
		InstagramAndLocalDialog dialog = new InstagramAndLocalDialog(this, new InstagramAndLocalDialog.OnClickListener()
		{
			
			@Override
			public void onClick()
			{
				// Choosing a source first drops the current mark and hides the bar.
				resetImage();
			}
		});
		dialog.show();

	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back asks to discard everything instead of leaving directly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			removeAll();
		}
		return false;
	}

	private void showBar()
	{
		if (!toolsBarIsShow)
		{
			// Slides the bar up from one own-height below while fading it in; the view becomes
			// visible at once, and the flag is set only at animation end.
			TranslateAnimation inFromBottom = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			inFromBottom.setInterpolator(new DecelerateInterpolator(2.0f));
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

			AnimationSet animationSet = new AnimationSet(false);
			animationSet.addAnimation(inFromBottom);
			animationSet.addAnimation(fadeIn);
			animationSet.setDuration(ANIMATION_DURATION);
			toolBar.startAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					toolsBarIsShow = true;
				}
			});
			toolBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideAndShowBar()
	{
		// Slides the bar down and fades it out, hiding the view only when the animation ends; it
		// runs even if the bar is already hidden.
		TranslateAnimation inFromBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		inFromBottom.setInterpolator(new DecelerateInterpolator(2.0f));
		AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.0f);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(inFromBottom);
		animationSet.addAnimation(fadeIn);
		animationSet.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				toolsBarIsShow = false;
				toolBar.setVisibility(View.GONE);
			}
		});
		animationSet.setDuration(ANIMATION_DURATION);
		toolBar.startAnimation(animationSet);
	}

	public void deleteImage(View v)
	{
		// List.remove(Object) drops the first element equal to the marked image; the mark is then
		// cleared and the adapter rebound.
		Image image = choosedImagesBucket.getChoosedImages().get(
				lastPosition);
		choosedImagesBucket.remove(image);
		lastPosition = -1;
		tempImage.isSeleted = false;
		tempImage = null;
		hideAndShowBar();
		adapter.setImageList(choosedImagesBucket.getChoosedImages());
	}

	public void cropImage(View v)
	{
		Intent intent = new Intent(this, CropImageActivity.class);
		// The crop screen receives the position, not the image, so the bucket order must stay
		// unchanged until it returns.
		intent.putExtra("chooseImagePostion", lastPosition);
		startActivityForResult(intent,2);
		
	}
	
	public void copyImage(View v)
	{
		Image image = choosedImagesBucket.getChoosedImages().get(
				lastPosition);
		Image copyImage;
		try
		{
			// The clone goes right after the original; for example, marked position 2 puts the
			// copy at 3 and shifts later images by one, while the mark stays on the original.
			copyImage = (Image)image.clone();
			copyImage.isSeleted = false;
			choosedImagesBucket.insertImage(lastPosition+1, copyImage);
			adapter.setImageList(choosedImagesBucket.getChoosedImages());
		} catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		
	}

	private void resetImage()
	{
		// Does nothing when no image is marked; the marked cell's background is not reset here.
		if (lastPosition != -1)
		{

			lastPosition = -1;
			tempImage.isSeleted = false;
			tempImage = null;
			hideAndShowBar();
		}
		
	}

}
