/*
 * Robolectric tests of the editing flow, each run on the sample data set up by the base class.
 * They cover the arrange screen's square 640x640 frames and the sample editor's seven photos. They
 * check that speed changes the video's length and that title and watermark are drawn into the
 * frames. They also check that saving writes an 8 s 640x640 mp4, inspected with ffprobe, and that
 * sharing sends the video or reports a failure.
 */
package com.teltarix.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.InterstitialAd;
import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.util.Utility;
import com.teltarix.instavideo.view.BaseDialog;
import com.zalsario.instavine.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class EditorTest extends AppTestBase {

	/**
	 * Resolves a frame name in the app's internal image directory, where the editor writes
	 * img000.JPEG, img001.JPEG and so on.
	 */
	private static File frame(String name) {
		return new File(new Utility(RuntimeEnvironment.getApplication()).getImgPathOfAppInternalStorage(), name);
	}

	private static String text(EditActivity editor, int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	@Test
	public void acceptOnArrangeScreenWritesCentredFramesAndOpensTheEditor() throws Exception {
		ChoosedImagesBucket.getInstance().addImage(LocalPhotosTest.photo("wide.jpg", 800, 400));
		ChoosedImagesBucket.getInstance().addImage(LocalPhotosTest.photo("tall.jpg", 400, 800));
		Image unreadable = LocalPhotosTest.photo("unreadable.jpg", 10, 10);
		// The third image's file is overwritten with text, so it can no longer be decoded.
		Files.write(new File(unreadable.imageFile).toPath(), "not a picture".getBytes());
		ChoosedImagesBucket.getInstance().addImage(unreadable);
		final ChooseImageResultActivity arrange = Robolectric.buildActivity(ChooseImageResultActivity.class).setup().get();

		arrange.findViewById(R.id.btn_accept).performClick();
		waitFor("the editor", () -> shadowOf(arrange).peekNextStartedActivity() != null);
		// Waits until no thread still runs code from BaseDialog, so the background work that
		// writes the frames has finished before they are read.
		waitFor("the worker's end", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(BaseDialog.class.getName())));

		assertEquals(EditActivity.class.getName(), shadowOf(arrange).getNextStartedActivity().getComponent().getClassName());
		Bitmap wide = BitmapFactory.decodeFile(frame("img000.JPEG").getPath());
		Bitmap tall = BitmapFactory.decodeFile(frame("img001.JPEG").getPath());
		assertEquals(640, wide.getWidth());
		assertEquals(640, wide.getHeight());
		// Each frame is 640x640 with the photo fitted and centred on white. The 800x400 photo
		// becomes 640x320 in rows 160 to 480, so row 20 is white. ORing with 0x030303 sets the two
		// low bits of each channel, so JPEG noise such as 0xFFFDFEFC still compares equal to
		// white.
		assertEquals(Color.WHITE, wide.getPixel(320, 20) | 0x030303);
		assertTrue(Color.red(wide.getPixel(100, 320)) > 200 && Color.blue(wide.getPixel(100, 320)) < 60);
		assertTrue(Color.blue(wide.getPixel(540, 320)) > 200 && Color.red(wide.getPixel(540, 320)) < 60);
		// The 400x800 photo becomes 320x640 in columns 160 to 480, so column 20 is white and
		// column 200 shows the photo.
		assertEquals(Color.WHITE, tall.getPixel(20, 320) | 0x030303);
		assertTrue(Color.red(tall.getPixel(200, 320)) > 200);
		Bitmap blank = BitmapFactory.decodeFile(frame("img002.JPEG").getPath());
		// The unreadable file still gets a frame, which is plain white.
		assertEquals(Color.WHITE, blank.getPixel(320, 320) | 0x030303);
	}

	@Test
	public void sampleOpensTheEditorWithSevenPhotosAndShowsTheAd() {
		EditActivity editor = sampleEditor();

		// The description reads photo count, then length as mm:ss.hh. The sample's default is 8 s.
		assertEquals("7 photos|00:08.00", text(editor, R.id.txt_description));
		for (int i = 0; i < 7; i++) {
			assertTrue(frame(String.format("img%03d.JPEG", i)).isFile());
		}
		File audio = new File(new Utility(editor).getAudioPathOfAppInternalStorage());
		assertNotNull(BitmapFactory.decodeFile(new File(audio, "water.png").getPath()));
		// The interstitial ad has not loaded when the editor opens.
		assertFalse(ReflectionHelpers.<InterstitialAd>getField(editor, "interstitial").isReady());
	}

	@Test
	public void previewPlaysForTheVideoLengthAndSpeedSetsIt() {
		final EditActivity editor = sampleEditor();
		SeekBar speed = (SeekBar) editor.findViewById(R.id.seek_speed);

		// Speed bar extremes: progress 0 gives 1.70 s and progress 19 gives 15.00 s.
		speed.setProgress(0);
		assertEquals("7 photos|00:01.70", text(editor, R.id.txt_description));
		speed.setProgress(19);
		assertEquals("7 photos|00:15.00", text(editor, R.id.txt_description));
		speed.setProgress(2);
		editor.findViewById(R.id.img_play).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.img_play).getVisibility());
		long started = System.currentTimeMillis();
		waitFor("the end of the preview", () -> editor.findViewById(R.id.img_play).getVisibility() == View.VISIBLE);
		// At progress 2 the preview hides the play button and shows it again only after at least
		// 3.1 s.
		assertTrue(System.currentTimeMillis() - started >= 3100);

		((CheckBox) editor.findViewById(R.id.checkbox_auto_instagram)).setChecked(true);
		// Auto-Instagram fixes the length at 15 s and locks the speed bar.
		assertEquals("7 photos|00:15.00", text(editor, R.id.txt_description));
		assertFalse(speed.isEnabled());
	}

	@Test
	public void captionShowsOnThePreviewAndIsDrawnIntoTheFrames() throws Exception {
		EditActivity editor = sampleEditor();
		((EditText) editor.findViewById(R.id.edit_title)).setText("HELLO WORLD");
		((EditText) editor.findViewById(R.id.edit_watermark)).setText("mark");
		assertEquals("HELLO WORLD", text(editor, R.id.txt_title));
		assertEquals("mark", text(editor, R.id.txt_watermark));

		export(editor, R.id.btn_save);

		// The title is drawn only into the first and last frames (img000, img006), together with
		// the watermark. Middle frames such as img003 get only the watermark.
		assertTrue(frame("img000_title_water.JPEG").isFile());
		assertTrue(frame("img006_title_water.JPEG").isFile());
		assertTrue(frame("img003_water.JPEG").isFile());
		assertFalse(frame("img003_title_water.JPEG").exists());
		Bitmap plain = square(frame("img000.JPEG"));
		Bitmap titled = square(frame("img000_title_water.JPEG"));
		Bitmap marked = square(frame("img003_water.JPEG"));
		Bitmap unmarked = square(frame("img003.JPEG"));
		// The title shows in the middle band, rows 280 to 360, and leaves the top rows untouched.
		// The watermark sits in the bottom-right corner, x 440 to 640, y 560 to 640.
		assertTrue(differs(plain, titled, 0, 280, 640, 360));
		assertFalse(differs(plain, titled, 0, 0, 640, 60));
		assertTrue(differs(unmarked, marked, 440, 560, 640, 640));
		assertFalse(differs(unmarked, marked, 0, 280, 640, 360));
	}

	/** The frame stretched to the video's 640x640, as the export draws it. */
	private static Bitmap square(File frame) {
		// Scaling both images to 640x640 lets frames of different stored sizes be compared pixel
		// by pixel.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(frame.getPath()), 640, 640, true);
	}

	/** Whether the two frames differ clearly somewhere in the rectangle. */
	private static boolean differs(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				int p = a.getPixel(x, y), q = b.getPixel(x, y);
				// Sums the red and green differences and ignores blue. A total over 120 counts as
				// a real change, so JPEG noise stays below it.
				if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) > 120) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void saveWritesTheVideoAndSaysWhere() throws Exception {
		// Saving needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EditActivity editor = sampleEditor();

		File video = export(editor, R.id.btn_save);

		assertEquals("InstaVine", video.getParentFile().getName());
		// The video goes into an InstaVine folder, named with twelve digits and .mp4.
		assertTrue(video.getName().matches("\\d{12}\\.mp4"));
		String probe = probe(video);
		assertTrue(probe, probe.contains("width=640\nheight=640"));
		// The video's duration must match the 8 s in the description, within 0.2 s.
		assertEquals(8.0, probed(probe, "duration"), 0.2);
		assertTrue(shows(editor.findViewById(R.id.alternate_view_group).getRootView(),
				editor.getString(R.string.save_at, video.getPath())));
	}

	@Test
	public void shareExportsThenSendsTheVideoAndSaysWhenItFailsOrTheAppIsMissing() {
		final EditActivity editor = sampleEditor();
		Object encoder = ReflectionHelpers.getField(editor, "ffmpegController");
		// Removing the encoder makes the export fail. The failure alert must show, nothing must be
		// started and hasSaved must stay false.
		ReflectionHelpers.setField(editor, "ffmpegController", null);
		editor.findViewById(R.id.btn_instagram).performClick();
		waitFor("the failure", () -> shows(editor.getWindow().getDecorView(), editor.getString(R.string.alert_title_failure)));
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertFalse(ReflectionHelpers.<Boolean>getField(editor, "hasSaved"));

		ReflectionHelpers.setField(editor, "ffmpegController", encoder);
		File video = export(editor, R.id.btn_instagram);
		Intent send = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		// Once the encoder is back, sharing exports first, then sends the file to the Instagram
		// app as an ACTION_SEND stream.
		assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Robolectric now resolves started intents against installed activities, so sharing to
		// Facebook finds no app and shows the no_facebook message.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		editor.findViewById(R.id.btn_facebook).performClick();
		waitFor("the message", () -> shows(editor.getWindow().getDecorView(), editor.getString(R.string.no_facebook)));
	}
}
