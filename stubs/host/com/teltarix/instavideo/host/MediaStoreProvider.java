/* Stand-in for the device's media library (MediaStore, authority "media"): answers image and audio
 * queries from folders on this machine, kept in an in-memory SQLite table so the caller's
 * projection, selection, arguments and sort order apply as on a device. Images come from the
 * subfolders of an albums folder (one album each), audio from the files of a music folder. */
package com.teltarix.instavideo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("deprecation") // MediaStore's DATA column: the app reads file paths
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, title TEXT, "
            + "bucket_id INTEGER, bucket_display_name TEXT";

    private static File albumsRoot;
    private static File musicRoot;
    private static MediaStoreProvider installed;

    private SQLiteDatabase db;

    /** Registers a provider for authority "media" over these folders in the running Robolectric test. */
    public static MediaStoreProvider install(File albums, File music) {
        uninstall();
        albumsRoot = albums;
        musicRoot = music;
        installed = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return installed;
    }

    /** Closes the installed provider's table (the registration itself ends with the test). */
    public static void uninstall() {
        if (installed != null) {
            installed.db.close();
            installed = null;
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE audio (" + COLUMNS + ", artist TEXT, album TEXT, duration INTEGER)");
        for (File album : sorted(albumsRoot)) {
            for (File f : sorted(album)) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    db.insertOrThrow("images", null, row(f));
                }
            }
        }
        for (File f : sorted(musicRoot)) {
            Map<String, String> tags = MediaDurations.probe(f);
            ContentValues v = row(f);
            if (tags.containsKey("title")) v.put(MediaStore.Audio.Media.TITLE, tags.get("title"));
            v.put(MediaStore.Audio.Media.ARTIST, tags.getOrDefault("artist", MediaStore.UNKNOWN_STRING));
            v.put(MediaStore.Audio.Media.ALBUM, tags.getOrDefault("album", musicRoot.getName()));
            v.put(MediaStore.Audio.Media.DURATION, MediaDurations.durationMs(f));
            db.insertOrThrow("audio", null, v);
        }
        return true;
    }

    /** content://media/external/images/media and content://media/external/audio/media. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(1);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // The columns images and audio share; an album is its folder, bucket_id the hash of its path.
    private static ContentValues row(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        File folder = f.getAbsoluteFile().getParentFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.SIZE, f.length());
        v.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        v.put(MediaStore.Images.ImageColumns.BUCKET_ID, folder.getPath().hashCode());
        v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        return v;
    }

    private static File[] sorted(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
