/*
 * Shows one chosen photo in a square, zoomable view and crops it to what the view frames. setImage
 * decodes the photo picked by the intent's index. The first matrix report from PhotoViewAttacher
 * records the fitted rectangle and the bitmap-to-screen scale. accept turns the current display
 * rectangle into a pixel region, crops it, saves it as JPEG and writes the new path into the
 * Image. Rotation redraws from the unrotated decode and clears the record, so the next report
 * measures the new fit.
 */
package com.teltarix.instavideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.util.BitmapTool;
import com.teltarix.instavideo.util.CropImageFileCache;
import com.teltarix.instavideo.util.Utility;
import com.zalsario.instavine.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 圖片裁剪
 */
public class CropImageActivity extends BaseActivity{
	
	private ImageView photoView;
	private Image image;
	private PhotoViewAttacher attacher;
	/**
	 * Bitmap currently shown and cropped from: after a rotation it is the turned copy, while
	 * bitmapLoaded keeps the decode as loaded.
	 */
	private Bitmap bitmapSource;
	private Bitmap bitmapLoaded;
	private int rotateDegrees = 0;
	/**
	 * Bitmap pixels per screen pixel at the first fit; a 2000-pixel-wide bitmap fitted 1000 pixels
	 * wide gives 2.0.
	 */
	private float bitmapScale = 0f;
	private RectF rectFStart;
	private float rectFStartLeft = 0f;
	private float rectFStartTop = 0f;
	private float rectFStartWidth = 0f;
	private float rectFStartHeight = 0f;
	private int imageIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_crop_image);
	    imageIndex = (Integer) getIntent().getExtras().get("chooseImagePostion");
	    photoView = (ImageView) findViewById(R.id.photoView);
	    photoView.post(new Runnable() {
			
			@Override
			public void run() {
				// Posted so the view has been laid out and getWidth is known; the view is then
				// made square, width by width.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(photoView.getWidth(),photoView.getWidth());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                 photoView.setLayoutParams(layoutParams);
				setImage();
			}
		});
	}
	
	private void setImage() {
		image = ChoosedImagesBucket.getInstance().getImage(imageIndex);
		bitmapSource = BitmapTool.decodeFile(CropImageActivity.this, image.imageFile);
		bitmapLoaded = bitmapSource;
		// When decoding yields null, nothing is shown and no attacher is created.
		if(bitmapSource != null){
		  BitmapDrawable drawable = new BitmapDrawable(bitmapSource);
		  attacher = new PhotoViewAttacher(photoView);
		  attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  attacher.setOnMatrixChangeListener(new MatrixChangeListener());
	      photoView.setImageDrawable(drawable);
	      
		}
	}
	
	/**
	 * 返回鍵
	 * @param view
	 */
	public void back(View view){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * 返回鍵
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return false;
	}
	
	/**
	 * 裁剪圖片
	 * @param view
	 */
	@SuppressLint("NewApi")
	public void accept(View view){
		Bitmap bitmap = null;
		try {
			// Dividing a screen offset by the zoom gives units of the first fit, and cropBitmap
			// scales those to pixels. With left at -300 and zoom 2, x is 150; with bitmapScale 2
			// the crop starts at pixel 300.
			RectF rect = attacher.getDisplayRect();
			float scale = attacher.getScale();
			// Both edges negative means the zoomed photo runs past the view's top-left corner. The
			// side is the fitted extent less the overflow at both ends, and width and height are
			// kept equal.
			if (!(rect.left >= 0) && !(rect.top >= 0)) {

				float x = -rect.left / scale;
                float y = -rect.top / scale;
                float width = 0;
                float height = 0;
                if(rectFStartHeight >rectFStartWidth){
                	width = rectFStartWidth - x - (rect.right - rectFStartHeight)/scale;
                	height = width ;
                }else{
                	height = rectFStartHeight - y - (rect.bottom - rectFStartWidth )/scale;
                	width = height;
                }
				bitmap = cropBitmap(x, y, width, height);

			} else {

				float x = 0;
				float y = 0;
				float width = 0;
				float height = 0;
				// At least one edge is inside the view. With left at or past zero, the full fitted
				// width is kept and only the vertical offset is cut; with top at or past zero it
				// is the reverse. When both hold, the top case runs second and wins.
				if (rect.left >= 0) {
					x = 0;
					y = (rectFStartTop - rect.top) / scale;
					width = rectFStartWidth;
					height = rectFStartHeight / scale;
				}

				if (rect.top >= 0) {
					x = (rectFStartLeft - rect.left) / scale;
					y = 0;
					height =rectFStartHeight;
					width = rectFStartWidth / scale;
				}
				
				bitmap = cropBitmap(x,y,width,height);
			}
			saveBitmap(bitmap);
			
			setResult(Activity.RESULT_OK);
			finish();
			
		} catch (Exception e) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	}
	
	
	/**
	 * 裁剪圖片
	 */
	private Bitmap cropBitmap(float x,float y,float width,float height){
		// Casting to int truncates. Bitmap.createBitmap throws IllegalArgumentException when the
		// region leaves the source, and accept turns that into a cancel.
		int cropX = (int) (x*bitmapScale);
		int cropY = (int) (y*bitmapScale);
		int cropWidth = (int) (width*bitmapScale);
		int cropHeight = (int) (height*bitmapScale);
		return Bitmap.createBitmap(bitmapSource, cropX, cropY, cropWidth, cropHeight);
	}
	
	/**
	 * 儲存圖片
	 * @param bitmap
	 */
	private void saveBitmap(Bitmap bitmap){
	    ByteArrayOutputStream tempByte = new ByteArrayOutputStream(); 
	    // Encodes as JPEG at quality 100 in memory. The bytes go to Utility under the current time
	    // in milliseconds, and CropImageFileCache resolves that name to the saved file's path.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempByte); 
	    InputStream isBm = new ByteArrayInputStream(tempByte.toByteArray()); 
	    
	    Utility mUtility = new Utility(CropImageActivity.this);
	    String name = System.currentTimeMillis() + "";
	    mUtility.saveCropImgFileToAppInternalStorage(isBm, name);
	    CropImageFileCache mCropImageFileCache = new CropImageFileCache(this);
	    String filePath = mCropImageFileCache.getFile(name).getAbsolutePath();
	    image.imageFile = filePath;
	    image.imagePath = "file://" + filePath;
	    bitmap.recycle();
		
	}
	
	/**
	 * 向左旋转
	 * @param v
	 */
	public void rotateLeft(View v){
		rotateBitmap(-30);
	}
	
	/**
	 * 向右旋转
	 * @param v
	 */
	public void rotateRight(View v){
	    rotateBitmap(30);
	}
	
	/**
	 * Turns add up, each drawn from the photo as loaded. The turned bitmap becomes the crop's
	 * source, and the fit is measured again for it.
	 */
	private void rotateBitmap(int rotateAngle){
		rotateDegrees += rotateAngle;
		Matrix mat = new Matrix();
		mat.postRotate(rotateDegrees);
		// Rotates the loaded copy by the running total; at 30 degrees the result's bounds grow to
		// hold the turned rectangle.
		Bitmap bitmap = Bitmap.createBitmap(bitmapLoaded, 0, 0, bitmapLoaded.getWidth(), bitmapLoaded.getHeight(), mat, true);
		bitmapSource = bitmap;
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		photoView.setImageDrawable(drawable);
		rectFStart = null;
		attacher.update();
	}
	
	
	
	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener{

		@Override
		public void onMatrixChanged(RectF rect) {
			// Only the first report after a reset is kept, so later zooming and panning leave the
			// fitted values untouched.
			if(rectFStart == null){
			   rectFStart =  rect;
			   bitmapScale = bitmapSource.getWidth() / rectFStart.width();
			   rectFStartLeft = rectFStart.left;
			   rectFStartTop = rectFStart.top;
			   rectFStartWidth = rectFStart.width();
			   rectFStartHeight = rectFStart.height();
			}
		}
	}

}
