/* Stand-in for the device's media library (MediaStore, authority "media"): answers queries for
 * images and audio from folders on this machine, kept in an in-memory SQLite table so the caller's
 * projection, selection, arguments and sort order apply as on a device. Images come from the
 * subfolders of an albums folder (one album each), audio from the files of a music folder. */
package com.teltarix.instavideo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("deprecation") // MediaColumns.DATA: the app reads file paths
public class MediaStoreProvider extends ContentProvider {
    // column name -> SQL type, for both tables
    private static final String[][] IMAGE_COLUMNS = {
            {BaseColumns._ID, "INTEGER PRIMARY KEY"}, {MediaColumns.DATA, "TEXT"}, {MediaColumns.SIZE, "INTEGER"},
            {MediaColumns.DISPLAY_NAME, "TEXT"}, {MediaColumns.TITLE, "TEXT"}, {MediaColumns.MIME_TYPE, "TEXT"},
            {MediaColumns.DATE_ADDED, "INTEGER"}, {MediaColumns.DATE_MODIFIED, "INTEGER"},
            {ImageColumns.DATE_TAKEN, "INTEGER"}, {MediaColumns.WIDTH, "INTEGER"}, {MediaColumns.HEIGHT, "INTEGER"},
            {ImageColumns.ORIENTATION, "INTEGER"}, {ImageColumns.BUCKET_ID, "INTEGER"},
            {ImageColumns.BUCKET_DISPLAY_NAME, "TEXT"}, {MediaColumns.VOLUME_NAME, "TEXT"}};
    private static final String[][] AUDIO_COLUMNS = {
            {BaseColumns._ID, "INTEGER PRIMARY KEY"}, {MediaColumns.DATA, "TEXT"}, {MediaColumns.SIZE, "INTEGER"},
            {MediaColumns.DISPLAY_NAME, "TEXT"}, {MediaColumns.TITLE, "TEXT"}, {MediaColumns.MIME_TYPE, "TEXT"},
            {MediaColumns.DATE_ADDED, "INTEGER"}, {MediaColumns.DATE_MODIFIED, "INTEGER"},
            {AudioColumns.ARTIST, "TEXT"}, {AudioColumns.ARTIST_ID, "INTEGER"}, {AudioColumns.ALBUM, "TEXT"},
            {AudioColumns.ALBUM_ID, "INTEGER"}, {AudioColumns.DURATION, "INTEGER"}, {AudioColumns.TRACK, "INTEGER"},
            {AudioColumns.YEAR, "INTEGER"}, {AudioColumns.IS_MUSIC, "INTEGER"}, {AudioColumns.IS_RINGTONE, "INTEGER"},
            {AudioColumns.IS_ALARM, "INTEGER"}, {AudioColumns.IS_NOTIFICATION, "INTEGER"},
            {AudioColumns.IS_PODCAST, "INTEGER"}, {AudioColumns.BUCKET_ID, "INTEGER"},
            {AudioColumns.BUCKET_DISPLAY_NAME, "TEXT"}, {MediaColumns.VOLUME_NAME, "TEXT"}};
    private static final String UNKNOWN = MediaStore.UNKNOWN_STRING;

    private static File albumsRoot;
    private static File musicRoot;
    private static MediaStoreProvider installed;

    private SQLiteDatabase db;
    private long nextId = 1;

    /** The folders read by providers created from now on (null: none of that kind). */
    public static void setRoot(File albums, File music) {
        albumsRoot = albums;
        musicRoot = music;
    }

    /** Sets the folders and registers a provider for authority "media" in the running Robolectric test. */
    public static MediaStoreProvider install(File albums, File music) {
        uninstall();
        setRoot(albums, music);
        installed = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return installed;
    }

    /** Closes the installed provider's table (the registration itself ends with the test). */
    public static void uninstall() {
        if (installed != null) {
            installed.shutdown();
            installed = null;
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL(createTable("images", IMAGE_COLUMNS));
        db.execSQL(createTable("audio", AUDIO_COLUMNS));
        for (File album : sortedFiles(albumsRoot)) {
            if (!album.isDirectory()) continue;
            for (File f : sortedFiles(album)) {
                String mime = mimeType(f);
                if (mime != null && mime.startsWith("image/")) addImage(f, mime);
            }
        }
        for (File f : sortedFiles(musicRoot)) {
            String mime = mimeType(f);
            if (mime != null && mime.startsWith("audio/")) addAudio(f, mime);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://media/<volume>/<images|audio>/media[/<id>]
        List<String> seg = uri.getPathSegments();
        String table = seg.size() >= 3 && seg.get(2).equals("media") ? seg.get(1) : "";
        if (!table.equals("images") && !table.equals("audio") || seg.size() > 4) {
            // other kinds (video, genres, ...): this device has none
            return new MatrixCursor(projection != null ? projection : new String[] {BaseColumns._ID});
        }
        String volume = seg.get(0).equals(MediaStore.VOLUME_INTERNAL) ? MediaStore.VOLUME_INTERNAL : MediaStore.VOLUME_EXTERNAL;
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(MediaColumns.VOLUME_NAME + " = ?");
        args.add(volume);
        if (seg.size() == 4) {
            where.append(" AND " + BaseColumns._ID + " = ?");
            args.add(seg.get(3));
        }
        if (selection != null && !selection.trim().isEmpty()) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor c = db.query(table, projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public void shutdown() {
        if (db != null) db.close();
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

    private void addImage(File f, String mime) {
        ContentValues v = common(f, mime);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        v.put(MediaColumns.WIDTH, o.outWidth);
        v.put(MediaColumns.HEIGHT, o.outHeight);
        v.put(ImageColumns.ORIENTATION, 0);
        v.put(ImageColumns.DATE_TAKEN, f.lastModified());
        db.insertOrThrow("images", null, v);
    }

    private void addAudio(File f, String mime) {
        Map<String, String> tags = MediaDurations.probe(f);
        ContentValues v = common(f, mime);
        String title = tags.get("title");
        if (title != null) v.put(MediaColumns.TITLE, title);
        String artist = tags.getOrDefault("artist", UNKNOWN);
        String album = tags.getOrDefault("album", f.getParentFile().getName());
        v.put(AudioColumns.ARTIST, artist);
        v.put(AudioColumns.ARTIST_ID, Math.abs((long) artist.hashCode()));
        v.put(AudioColumns.ALBUM, album);
        v.put(AudioColumns.ALBUM_ID, Math.abs((long) album.hashCode()));
        v.put(AudioColumns.DURATION, Math.max(0, MediaDurations.durationMs(f)));
        v.put(AudioColumns.TRACK, 0);
        v.put(AudioColumns.IS_MUSIC, 1);
        v.put(AudioColumns.IS_RINGTONE, 0);
        v.put(AudioColumns.IS_ALARM, 0);
        v.put(AudioColumns.IS_NOTIFICATION, 0);
        v.put(AudioColumns.IS_PODCAST, 0);
        db.insertOrThrow("audio", null, v);
    }

    // The columns images and audio share; bucket_id is the folder path's hash, as MediaStore makes it.
    private ContentValues common(File f, String mime) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        File parent = f.getAbsoluteFile().getParentFile();
        ContentValues v = new ContentValues();
        v.put(BaseColumns._ID, nextId++);
        v.put(MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaColumns.SIZE, f.length());
        v.put(MediaColumns.DISPLAY_NAME, name);
        v.put(MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        v.put(MediaColumns.MIME_TYPE, mime);
        v.put(MediaColumns.DATE_ADDED, f.lastModified() / 1000);
        v.put(MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
        v.put(ImageColumns.BUCKET_ID, parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        v.put(ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        v.put(MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL);
        return v;
    }

    private static String createTable(String name, String[][] columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE " + name + " (");
        for (int i = 0; i < columns.length; i++) {
            sb.append(i > 0 ? ", " : "").append(columns[i][0]).append(' ').append(columns[i][1]);
        }
        return sb.append(')').toString();
    }

    private static List<File> sortedFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return Collections.emptyList();
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private static String mimeType(File f) {
        if (!f.isFile()) return null;
        String n = f.getName().toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/x-wav";
            case "amr": return "audio/amr";
            case "3gp": return "audio/3gpp";
            case "flac": return "audio/flac";
            case "wma": return "audio/x-ms-wma";
            case "mid": case "midi": return "audio/midi";
            default: return null;
        }
    }
}
