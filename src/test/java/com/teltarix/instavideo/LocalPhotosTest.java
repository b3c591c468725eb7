/*
 * Drives the local-photo screens under Robolectric through their widgets: picking photos in
 * ChooseImageActivity fills the ChoosedImagesBucket singleton and starts
 * ChooseImageResultActivity, which copies, deletes and drag-reorders the bucket's images, and
 * CropImageActivity rewrites one bucket entry to a cropped file. Each test builds its own
 * activities and waits with shownGrid until a grid has the expected number of cells before
 * touching them. It then checks the bucket directly, so the counts asserted assume the bucket
 * holds only what that test adds.
 */
package com.teltarix.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.util.CropImageFileCache;
import com.teltarix.instavideo.view.InstagramAndLocalDialog;
import com.zalsario.instavine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LocalPhotosTest extends AppTestBase {

	/** A JPEG of the given size: red on the left half, blue on the right. */
	static Image photo(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		// Clipping to the right half before the second fill keeps a split that can still be
		// checked after crop and rotation; for 300x200 the blue spans x from 150 to 300.
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Image image = new Image();
		image.imageFile = file.getAbsolutePath();
		image.imagePath = "file://" + file.getAbsolutePath();
		return image;
	}

	private static void back(Activity activity) {
		// Only the key-down event is sent; the back-step and remove-all tests rely on the screens
		// treating it as a back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static GridView shownGrid(Activity activity, int id, final int count) {
		final GridView grid = (GridView) activity.findViewById(id);
		// getChildAt indexes only laid-out cells, so waiting for exactly count children keeps
		// later clicks from hitting null or a stale cell.
		waitFor("the grid's cells", () -> grid.getChildCount() == count);
		return grid;
	}

	@Test
	public void albumPhotosChosenOpenTheArrangeScreen() {
		ChooseImageActivity choose = Robolectric.buildActivity(ChooseImageActivity.class).setup().visible().get();
		GridView albums = shownGrid(choose, R.id.album_gridview, 2);
		assertTrue(shows(albums, "Camera"));

		albums.performItemClick(albums.getChildAt(0), 0, 0);
		GridView photos = shownGrid(choose, R.id.image_gridview, 3);
		// Cells 0 and 2 are chosen, so the title shows a count of two and the bucket's second
		// entry is the third cell's file, IMG_0003.
		photos.getChildAt(0).performClick();
		photos.getChildAt(2).performClick();
		assertEquals(choose.getString(R.string.xliff_selected_count, 2),
				((TextView) choose.findViewById(R.id.navigation_title)).getText().toString());
		choose.findViewById(R.id.btn_accept).performClick();

		// getChoosedImages hands back the live list, which is why it grows to 3 below without
		// being fetched again.
		LinkedList<Image> bucket = ChoosedImagesBucket.getInstance().getChoosedImages();
		assertEquals(2, bucket.size());
		assertTrue(bucket.get(1).imageFile.endsWith("Camera/IMG_0003.jpg"));
		assertEquals(ChooseImageResultActivity.class.getName(),
				shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

		// addAllImage must add entries without draining the caller's list: one in, bucket from 2
		// to 3, argument still 1.
		List<Image> more = new ArrayList<Image>(Arrays.asList(new Image()));
		ChoosedImagesBucket.getInstance().addAllImage(more);
		assertEquals(3, bucket.size());
		assertEquals(1, more.size());
	}

	@Test
	public void acceptWithNoneWarnsAndBackStepsOut() {
		ChooseImageActivity choose = Robolectric.buildActivity(ChooseImageActivity.class).setup().visible().get();
		GridView albums = shownGrid(choose, R.id.album_gridview, 2);
		albums.performItemClick(albums.getChildAt(1), 1, 1);

		choose.findViewById(R.id.btn_accept).performClick();
		assertEquals(choose.getString(R.string.msg_no_select_photo), ShadowToast.getTextOfLatestToast());
		assertFalse(choose.isFinishing());

		// The first back returns from the photo grid to the album grid; only a second back, from
		// the album grid, finishes the activity.
		back(choose);
		assertEquals(View.VISIBLE, albums.getVisibility());
		assertFalse(choose.isFinishing());
		back(choose);
		assertTrue(choose.isFinishing());
	}

	@Test
	public void arrangeCopiesDeletesAndReorders() throws Exception {
		ChoosedImagesBucket bucket = ChoosedImagesBucket.getInstance();
		Image a = photo("a.jpg", 300, 200), b = photo("b.jpg", 300, 200), c = photo("c.jpg", 300, 200);
		bucket.addImage(a);
		bucket.addImage(b);
		bucket.addImage(c);
		ChooseImageResultActivity arrange = Robolectric.buildActivity(ChooseImageResultActivity.class).setup().visible().get();
		GridView grid = shownGrid(arrange, R.id.gridView, 3);

		// A tap selects a and shows the toolbar; copy then inserts an unselected copy with the
		// same path right after it, so the bucket reads a, copy, b, c.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(a.isSeleted);
		assertEquals(View.VISIBLE, arrange.findViewById(R.id.layoutToolBar).getVisibility());
		arrange.findViewById(R.id.btn_copy).performClick();
		Image copy = bucket.getImage(1);
		assertNotSame(a, copy);
		assertEquals(a.imagePath, copy.imagePath);
		assertFalse(copy.isSeleted);

		// Delete drops only the selected a, leaving copy, b, c.
		arrange.findViewById(R.id.btn_delete).performClick();
		assertEquals(3, bucket.getImagesCount());
		assertSame(copy, bucket.getImage(0));

		// The grid is awaited again after the delete before its cells are read.
		grid = shownGrid(arrange, R.id.gridView, 3);
		View first = grid.getChildAt(0), last = grid.getChildAt(2);
		// The long click goes straight to the listener to start the drag; the down, move and up
		// events then carry the first cell onto the centre of the third, so copy moves from 0 to 2
		// and b and c each shift up one.
		grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, grid.getItemIdAtPosition(0));
		long now = SystemClock.uptimeMillis();
		float y = first.getTop() + first.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, first.getLeft() + 5, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE,
				last.getLeft() + last.getWidth() / 2f, last.getTop() + last.getHeight() / 2f, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP,
				last.getLeft() + last.getWidth() / 2f, last.getTop() + last.getHeight() / 2f, 0));
		assertSame(b, bucket.getImage(0));
		assertSame(c, bucket.getImage(1));
		assertSame(copy, bucket.getImage(2));
	}

	@Test
	public void cropSavesTheVisibleSquareAndRepointsThePhoto() throws Exception {
		Image image = photo("wide.jpg", 1200, 800);
		String source = image.imageFile;
		ChoosedImagesBucket.getInstance().addImage(image);
		// The extra is the bucket index of the image to crop; 0 is the one just added.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
				.putExtra("chooseImagePostion", 0);

		CropImageActivity cancelled = Robolectric.buildActivity(CropImageActivity.class, intent).setup().visible().get();
		// attacher is set once the photo is loaded, so waiting for it keeps the back click from
		// racing the load.
		waitFor("the photo", () -> ReflectionHelpers.getField(cancelled, "attacher") != null);
		cancelled.findViewById(R.id.navigation_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// Backing out leaves the image pointing at its source file.
		assertEquals(source, image.imageFile);

		final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().visible().get();
		waitFor("the photo", () -> ReflectionHelpers.getField(crop, "attacher") != null);
		View photoView = crop.findViewById(R.id.photoView);
		// The crop view is square even though the source is 3:2.
		assertEquals(photoView.getWidth(), photoView.getHeight());
		Object before = ((android.widget.ImageView) photoView).getDrawable();
		crop.findViewById(R.id.RotateRightBtn).performClick();
		assertNotSame(before, ((android.widget.ImageView) photoView).getDrawable());
		crop.findViewById(R.id.RotateRightBtn).performClick();
		Drawable turned = ((android.widget.ImageView) photoView).getDrawable();
		// two turns of 30 degrees stand the wide photo on its end
		assertTrue(turned.getIntrinsicHeight() > turned.getIntrinsicWidth());
		PhotoViewAttacher attacher = ReflectionHelpers.getField(crop, "attacher");
		// Zooming to 2x makes the visible square a smaller part of the photo, so the saved cut
		// must come out smaller than the 1200x800 source.
		attacher.setScale(2f);
		crop.findViewById(R.id.btn_accept).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		File cropped = new File(image.imageFile);
		// Accept writes the cut into the crop cache folder and repoints both imageFile and
		// imagePath at it.
		assertEquals(new CropImageFileCache(crop).getCacheDir(), cropped.getParentFile());
		assertEquals("file://" + image.imageFile, image.imagePath);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cropped.getPath(), size);
		assertEquals("image/jpeg", size.outMimeType);
		assertTrue(size.outWidth > 0 && size.outWidth < 1200 && size.outHeight < 800);
		// cut from the turned photo: the red left half has turned up to the top, the blue to the bottom
		Bitmap cut = BitmapFactory.decodeFile(cropped.getPath());
		// The samples sit an eighth in from the top-right and bottom-left corners, and the 200
		// threshold on the 0 to 255 channel leaves room for JPEG error.
		assertTrue(Color.red(cut.getPixel(cut.getWidth() * 7 / 8, cut.getHeight() / 8)) > 200);
		assertTrue(Color.blue(cut.getPixel(cut.getWidth() / 8, cut.getHeight() * 7 / 8)) > 200);
	}

	@Test
	public void removeAllAsksThenEmptiesTheBucketAndCropCache() throws Exception {
		ChoosedImagesBucket.getInstance().addImage(photo("a.jpg", 300, 200));
		// statusAddPhoto starts true so the test can see removal reset it.
		InstagramAndLocalDialog.statusAddPhoto = true;
		ChooseImageResultActivity arrange = Robolectric.buildActivity(ChooseImageResultActivity.class).setup().visible().get();
		File cache = new CropImageFileCache(arrange).getCacheDir();
		// A file placed in the crop cache shows whether confirming removal also clears that
		// folder.
		new File(cache, "1.jpg").createNewFile();

		// Back only asks first; No keeps the activity and its one image.
		back(arrange);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		assertFalse(arrange.isFinishing());
		assertEquals(1, ChoosedImagesBucket.getInstance().getImagesCount());

		// The cancel button asks the same question; Yes finishes, empties the bucket, clears
		// statusAddPhoto and deletes every cached crop.
		arrange.findViewById(R.id.navigation_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(arrange.isFinishing());
		assertEquals(0, ChoosedImagesBucket.getInstance().getImagesCount());
		assertFalse(InstagramAndLocalDialog.statusAddPhoto);
		assertEquals(0, cache.list().length);
	}
}
