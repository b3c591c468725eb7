/*
 * Persists single Java-serialized objects as named files in an app-private folder and reads them
 * back. The constructor resolves and creates the folder once. write and read each build the file
 * path from that folder and a name, store it in the shared cacheFile field, and stream one object
 * through an object stream. Failures are printed, so write returns false and read returns null; a
 * null from read covers both a missing file and an unreadable one.
 */
package com.teltarix.instavideo.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileCache {

	private String cachePath;

	private static final String cachefolder = "instaMoment";

	private File cacheFile;

	/**
	 * Holds the cache file names that callers pass to write and read.
	 */
	public class FileCacheConstants {
		public static final String FILE_NAME_INSTAGRAM_LIST = "instagram_list";
	}

	public FileCache(Context context) {
		// getFileStreamPath resolves the name under the app's private files directory; mkdirs
		// creates the folder if it is absent.
		File cacheDir = context.getFileStreamPath(cachefolder);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cachePath = cacheDir.getAbsolutePath();
	}

	public boolean write(Object obj, String fileName) {
		ObjectOutputStream objectOutputStream = null;
		if (!isFileExist(fileName)) {
			cacheFile = createCacheFile(fileName);
		} else {
			cacheFile = getCacheFile(fileName);
		}
		boolean result = false;
		try {
			// FileOutputStream opens without append, so each write replaces the file's whole
			// contents with one object.
			objectOutputStream = new ObjectOutputStream(new FileOutputStream(cacheFile));

			objectOutputStream.writeObject(obj);
			// result turns true only after writeObject returns. An error while closing is printed
			// but leaves result unchanged.
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public Object read(String fileName) {
		ObjectInputStream objectInputStream = null;
		Object object = null;
		if (isFileExist(fileName)) {
			cacheFile = getCacheFile(fileName);
		} else {
			return object;
		}
		try {
			objectInputStream = new ObjectInputStream(new FileInputStream(cacheFile));
			// Reads exactly one object, which the caller must cast back to the type it wrote.
			// ClassNotFoundException arises if the stored class cannot be resolved.
			object = objectInputStream.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	private boolean isFileExist(String fileName) {
		File file = new File(cachePath, fileName);
		return file.exists();

	}

	private File createCacheFile(String fileName) {
		File file = new File(cachePath, fileName);
		try {
			// createNewFile returns false without error when the file already exists. On
			// IOException the File is still returned, and the later stream open reports any
			// failure.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	private File getCacheFile(String fileName) {
		File file = new File(cachePath, fileName);
		return file;

	}
}
