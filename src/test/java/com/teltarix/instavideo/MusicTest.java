/*
 * Tests picking background music for the editor and the sound-file code behind it. editorWithMusic
 * walks the editor to SelectMusicActivity and back by feeding the chooser's result into the
 * editor. The tests then check the shown clip range, the player, the exported video's audio as
 * read by probe, CheapSoundFile.WriteFile's frame count and the refusal of an unsupported
 * extension.
 */
package com.teltarix.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltarix.instavideo.soundfile.CheapSoundFile;
import com.teltarix.instavideo.util.Utility;
import com.zalsario.instavine.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class MusicTest extends AppTestBase {

	/**
	 * The mp3 under SAMPLE; the wav test copies it under another name.
	 */
	private static final File SONG = new File(SAMPLE, "music/morning_tone.mp3");

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the music list from the editor and picks the song titled "Morning Tone". */
	private static EditActivity editorWithMusic() {
		final EditActivity editor = sampleEditor();
		editor.findViewById(R.id.btn_music).performClick();
		// The music button starts SelectMusicActivity for a result; that request's intent both
		// builds the chooser and routes its answer back to the editor.
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		SelectMusicActivity select = Robolectric.buildActivity(SelectMusicActivity.class, request.intent).setup().visible().get();
		ListView list = select.getListView();
		waitFor("the songs", () -> list.getChildCount() == 2);
		// The two rows may come in either order, so the row showing the title is found first.
		int row = shows(list.getChildAt(0), "Morning Tone") ? 0 : 1;
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		assertTrue(select.isFinishing());
		shadowOf(editor).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		waitFor("the music bar", () -> editor.findViewById(R.id.bar_music).getVisibility() == View.VISIBLE);
		return editor;
	}

	@Test
	public void chosenSongShowsItsTitleAndTheClipRange() {
		EditActivity editor = editorWithMusic();

		assertEquals("Morning Tone", text(editor, R.id.music_title));
		// The window spans eight seconds; at progress 5000 it runs from 5 s to 13 s, so progress
		// counts milliseconds of offset.
		assertEquals("00:00.00", text(editor, R.id.music_start));
		assertEquals("00:08.00", text(editor, R.id.music_end));
		SeekBar offset = (SeekBar) editor.findViewById(R.id.seek_music);
		assertTrue(offset.isEnabled());
		offset.setProgress(5000);
		assertEquals("00:05.00", text(editor, R.id.music_start));
		assertEquals("00:13.00", text(editor, R.id.music_end));

		// a real player refuses to seek or start once stopped
		waitFor("the player", () -> ReflectionHelpers.getField(editor, "mPlayer") != null);
		MediaPlayer player = ReflectionHelpers.getField(editor, "mPlayer");
		// ASSERT makes the shadow player fail on any call invalid in its current state, so a
		// cancelled music change must leave the player able to play on the next click.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		editor.findViewById(R.id.img_play).performClick();
		assertTrue(player.isPlaying());
		editor.findViewById(R.id.change_music).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		editor.findViewById(R.id.img_play).performClick();
		assertTrue(player.isPlaying());
	}

	@Test
	public void savedVideoCarriesTheChosenClip() throws Exception {
		EditActivity editor = editorWithMusic();
		((SeekBar) editor.findViewById(R.id.seek_music)).setProgress(3000);

		String probe = probe(export(editor, R.id.btn_save));

		assertTrue(probe, probe.contains("codec_type=audio"));
		// With a 3000 offset, both the exported video and the saved music.mp3 last about the
		// eight-second window.
		assertEquals(8.0, probed(probe, "duration"), 0.2);
		File clip = new File(new Utility(editor).getAudioPathOfAppInternalStorage(), "music.mp3");
		assertEquals(8.0, probed(probe(clip), "duration"), 0.1);
	}

	@Test
	public void writeFileCopiesExactlyTheFramesAsked() throws Exception {
		CheapSoundFile song = CheapSoundFile.create(SONG.getPath(), null);
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp3");

		// Starting at frame 100, 77 frames are copied; the duration then follows as frames times
		// samples per frame over the rate, e.g. 77 x 1152 / 44100 is about 2.01 s.
		song.WriteFile(clip, 100, 77);

		String probe = probe(clip);
		assertEquals(77, (int) probed(probe, "nb_read_packets"));
		assertEquals(77.0 * song.getSamplesPerFrame() / song.getSampleRate(), probed(probe, "duration"), 0.03);
	}

	@Test
	public void unknownTypeIsRefusedWithTheEditorsMessage() throws Exception {
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav");
		// The content is still mp3 and only the name changes, so create returns null on the
		// extension alone.
		Files.copy(SONG.toPath(), wav.toPath());
		assertNull(CheapSoundFile.create(wav.getPath(), null));

		final EditActivity editor = sampleEditor();
		editor.findViewById(R.id.btn_music).performClick();
		// The extras use the editor's own keys, musci_uri and musci_duration, as a picked song
		// would.
		Intent picked = new Intent().putExtra("musci_uri", wav.getPath()).putExtra("musci_duration", 30000);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, picked);
		final String message = editor.getString(R.string.bad_extension_error) + " wav";
		waitFor("the message", () -> shows(editor.getWindow().getDecorView(), message));
		// After the refusal message, the export carries no audio stream.
		assertFalse(probe(export(editor, R.id.btn_save)).contains("codec_type=audio"));
	}
}
