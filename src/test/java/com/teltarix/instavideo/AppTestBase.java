package com.teltarix.instavideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.teltarix.instavideo.data.MySharedPreferencesEdit;
import com.teltarix.instavideo.host.Device;
import com.teltarix.instavideo.host.InstagramServer;
import com.teltarix.instavideo.view.InstagramAndLocalDialog;
import com.zalsario.instavine.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Puts the device and Instagram stand-ins in place over stubs/sample, and clears the app's static
 * state, which outlives a test inside Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final File SAMPLE = new File("stubs/sample").getAbsoluteFile();
	protected InstagramServer instagram;

	@Before
	public void installDevice() throws Exception {
		ReflectionHelpers.setStaticField(MySharedPreferencesEdit.class, "_instance", null);
		ReflectionHelpers.<List<?>>getStaticField(ChooseImageActivity.class, "choosedImages").clear();
		ChoosedImagesBucket.instance = null;
		InstagramAndLocalDialog.statusAddPhoto = false;
		Crouton.cancelAllCroutons();
		instagram = Device.install(SAMPLE);
	}

	@After
	public void uninstallDevice() {
		Device.uninstall();
		ImageLoader.getInstance().destroy();
	}

	/** Runs the main looper until the condition holds, as the app's threads and servers answer. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// the app's clock moves on with the real one, so its delayed messages come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editor as the main screen's sample opens it: seven built-in photos. */
	protected static EditActivity sampleEditor() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.mainLogoImage).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(EditActivity.class, edit).setup().visible().get();
	}

	/** Exports through the given button and waits until the video is written; returns its path. */
	protected static File export(final EditActivity editor, int button) {
		editor.findViewById(button).performClick();
		waitFor("the export", () -> ReflectionHelpers.<Boolean>getField(editor, "hasSaved"));
		return new File(ReflectionHelpers.<String>getField(editor, "mVideoPath"));
	}

	/** ffprobe's description of a media file's streams and format, one key=value a line. */
	protected static String probe(File media) throws Exception {
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
				"stream=codec_type,width,height,duration,nb_read_packets:format=duration", "-of", "default=nw=1",
				media.getPath()).redirectErrorStream(true).start();
		String out = new String(ffprobe.getInputStream().readAllBytes());
		ffprobe.waitFor();
		return out;
	}

	/** A value of ffprobe's output, e.g. "duration" of the format (its last duration line). */
	protected static double probed(String probe, String key) {
		String value = null;
		for (String line : probe.split("\n")) {
			if (line.startsWith(key + "=")) {
				value = line.substring(key.length() + 1);
			}
		}
		return Double.parseDouble(value);
	}

	/** Whether a shown view under root holds this text. */
	protected static boolean shows(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
