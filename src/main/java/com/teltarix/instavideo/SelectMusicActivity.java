/*
 * Lets the user pick a song from the device's audio library and hands it back to the caller.
 * onCreate queries the external audio table for id, path, title, artist and duration, sorted by
 * title, and shows title and artist per row. A tap returns the song's path and its length to the
 * caller as extras with RESULT_OK, then closes. The activity owns the cursor: it is opened in
 * onCreate, read on each tap and closed in onDestroy.
 */
package com.teltarix.instavideo;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zalsario.instavine.R;

/**
 * Lists the device's music; a tap returns the song's path ("musci_uri") and its length in ms
 * ("musci_duration") to the caller.
 */
public class SelectMusicActivity extends ListActivity {

	/**
	 * _ID is in the projection because a cursor-backed adapter needs a column named _id, even
	 * though no row shows it.
	 */
	private static final String[] PROJECTION = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.DURATION };
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_music);
		mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
				null, null, MediaStore.Audio.Media.TITLE);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.media_select_row, mCursor,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
				new int[] { R.id.row_title, R.id.row_artist }, 0);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions map one-to-one onto cursor rows, so moving the cursor to the tapped
		// position selects that song before its columns are read.
		mCursor.moveToPosition(position);
		Intent intent = new Intent();
		intent.putExtra("musci_uri", mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
		// DURATION is in milliseconds and is read as an int.
		intent.putExtra("musci_duration",
				mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because the query in onCreate may have returned no cursor.
		if (mCursor != null) {
			mCursor.close();
		}
	}
}
