/*
 * Turns each chosen image into a 640 by 640 JPEG on a white square and saves them in order as
 * img000.JPEG, img001.JPEG and so on in the app's img folder. The work runs on BaseDialog's worker
 * thread. onCreate sets the total from the bucket, and each saved image advances the bar. On
 * completion the crop cache is emptied and EditActivity starts.
 */
package com.teltarix.instavideo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.teltarix.instavideo.ChoosedImagesBucket;
import com.teltarix.instavideo.EditActivity;
import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.util.CropImageFileCache;
import com.teltarix.instavideo.util.MyLog;
import com.teltarix.instavideo.util.SimpleBitmapCache;
import com.teltarix.instavideo.util.ThumbBitmapUtils;
import com.teltarix.instavideo.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 圖片處理的對話盒
 * 
 */
public class ExcuteProgressDialog extends BaseDialog {

	private Context mContext;
	private ChoosedImagesBucket mChoosedImagesBucket;

	public ExcuteProgressDialog(Context context, ChoosedImagesBucket choosedImagesBucket) {
		super(context);
		mContext = context;
		mChoosedImagesBucket = choosedImagesBucket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAllCount(mChoosedImagesBucket.getImagesCount());

	}

	@Override
	protected void successUpdate() {
		super.successUpdate();

		// 清除
		CropImageFileCache cropImgFileCache = new CropImageFileCache(getContext());
		cropImgFileCache.clear();

		// 跳到編輯圖片
		mContext.startActivity(new Intent(mContext, EditActivity.class));

	}

	@Override
	protected void backgroundTask() {
		// 處理並儲存圖片
		saveInputImgToAppInternalStorage();
	}

	private void saveInputImgToAppInternalStorage() {

		// A fresh cache for each run means no thumbnail from an earlier run is reused.
		ThumbBitmapUtils.setBitmapCache(new SimpleBitmapCache());

		Utility mUtility = new Utility(mContext);

		// Old frames are deleted first, so a shorter selection leaves no stale higher-numbered
		// files behind.
		mUtility.deleteImgFileToAppInternalStorage();

		for (int i = 0; i < mChoosedImagesBucket.getChoosedImages().size(); i++) {
			Image image = mChoosedImagesBucket.getChoosedImages().get(i);
			MyLog.e(image.imagePath);

			// Zero-padded to three digits: index 7 gives "img007", and index 1000 gives "img1000".
			String imgName = String.format("img%03d", i);

			Bitmap editedImage = ThumbBitmapUtils
					.getThumbBitmap(mContext, image.imageFile, 640, 640);
			Bitmap modifiedBitmap = Bitmap.createBitmap(640, 640,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(modifiedBitmap);// 以modifiedBitmap为底布
			canvas.drawColor(Color.WHITE);// 先绘制白色背景

			Rect srcRect = new Rect(0, 0, 640, 640);
			Rect destRect = new Rect(0, 0, 640, 640);
			// A photo that can't be decoded is drawn as the white square itself, so its frame is
			// white and the frames keep their numbering.
			if (editedImage == null) {
				editedImage = modifiedBitmap.copy(Bitmap.Config.ARGB_8888, false);
			}

			int bitmapWidth = editedImage.getWidth();
			int bitmapHeight = editedImage.getHeight();
			int x = 0, y = 0;
			// Narrow images are centred. A 480-wide bitmap gives x = 320 - 240 = 80, and since
			// source and destination are both 640 wide, it is drawn unscaled at columns 80 to 560.
			if (bitmapWidth < 640) {
				x = (640 / 2) - (bitmapWidth / 2);
				destRect = new Rect(x, 0, x + 640, 640);
			}
			// Height gets the same treatment, keeping x from the width step. A bitmap at least 640
			// in both directions is drawn from the top-left corner.
			if (bitmapHeight < 640) {
				y = (640 / 2) - (bitmapHeight / 2);
				destRect = new Rect(x, y, x + 640, y + 640);
			}

			Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(editedImage, srcRect, destRect, mPaint); // 把图片画到这底布上

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			modifiedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			ByteArrayInputStream isBm = new ByteArrayInputStream(baos
					.toByteArray());
			// The name of CompressFormat.JPEG gives the ".JPEG" extension, as in "img000.JPEG".
			mUtility.saveImgFileToAppInternalStorage(isBm, imgName + "."
					+ Bitmap.CompressFormat.JPEG);
			sendExcutedCountMessage();
		}
		sendSuccessMessage();
	}
}
