/*
 * Builds and fills the app's private img, temp and audio folders under the files directory, plus
 * the crop cache folder. Each save method copies an InputStream into a named file there, and the
 * delete methods empty a folder. Every constructor call writes the one static context, so the last
 * Utility built supplies the context for all instances.
 */
package com.teltarix.instavideo.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Utility {

	private static final String TAG = Utility.class.getName();

	/**
	 * Each constructor call sets this static field, so a path getter used before any Utility is
	 * constructed has no context.
	 */
	private static Context mContext;

	public Utility(Context context) {
		mContext = context;
	}

	/*
	 * 取得應用儲存路徑
	 */
	public String getImgPathOfAppInternalStorage() {
		String p = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "img";
		return p;
	}

	public String getTempPathOfAppInternalStorage() {
		String p = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "temp";
		// The temp getter creates its folder, so callers can write into the returned path straight
		// away.
		if (isFileExisted(p) == false) {
			File temp = new File(p);
			temp.mkdir();
		}
		return p;
	}

	public String getAudioPathOfAppInternalStorage() {
		String p = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "audio";
		return p;
	}

	/*
	 * Delete App Internal Storage Files.
	 */
	public void deleteImgFileToAppInternalStorage() {
		File p = new File(getImgPathOfAppInternalStorage());
		if (p.exists()) {
			// listFiles returns null when the path is not a readable directory, hence the check.
			// Only direct children are deleted.
			File fList[] = p.listFiles();
			if (fList != null) {
				for (int i = 0; i < fList.length; i++) {
					fList[i].delete();
				}
			}
		}

	}

	/*
	 * Delete App Internal Storage Temp Files.
	 */
	public void deleteTempFileToAppInternalStorage() {
		File p = new File(getTempPathOfAppInternalStorage());
		if (p.exists()) {
			File fList[] = p.listFiles();
			if (fList != null) {
				for (int i = 0; i < fList.length; i++) {
					fList[i].delete();
				}
			}
		}
	}

	/*
	 * 將所有圖片存進應用內部儲存空間。
	 */
	public void saveImgFileToAppInternalStorage(InputStream inputStream, String filename) {
		File p = new File(getImgPathOfAppInternalStorage());
		if (p.exists() == false) {
			p.mkdir();
		}
		File f = new File(p + File.separator + filename);
		// An earlier image with the same name is replaced by deleting it first.
		if (f.exists()) {
			f.delete();
		}

		try {
			FileOutputStream output = new FileOutputStream(f.getAbsolutePath());
			byte[] buffer = new byte[1024];
			int count;
			// Copies up to 1024 bytes per read. read returns -1 at end of stream, which ends the
			// loop.
			while ((count = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			// The caller's input stream is closed here too, so it can't be read again after this
			// call.
			output.close();
			inputStream.close();
		} catch (Exception ex) {
			// Failures are only logged, and the caller gets no signal that the file is missing or
			// partial.
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	/*
	 * 將所有錄音儲存進應用內部儲存空間。
	 */
	public void saveAudioFileToAppInternalStorage(InputStream inputStream, String filename) {
		File p = new File(getAudioPathOfAppInternalStorage());
		if (p.exists() == false) {
			p.mkdir();
		}
		try {
			FileOutputStream output = new FileOutputStream(p + File.separator + filename);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			output.close();
			inputStream.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	/*
	 * 將一些暫時檔存入應用內部儲存空間。
	 */
	public void saveTempFileToAppInternalStorage(InputStream inputStream, String filename) {
		File p = new File(getTempPathOfAppInternalStorage());
		if (p.exists() == false) {
			p.mkdir();
		}
		try {
			FileOutputStream output = new FileOutputStream(p + File.separator + filename);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			output.close();
			inputStream.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	/*
	 * 將快取中的圖片存進應用內部儲存空間。
	 */
	public void saveCropImgFileToAppInternalStorage(InputStream inputStream, String filename) {
		// Constructing the cache makes sure its folder exists before the file is opened inside it.
		CropImageFileCache cropImgFileCache = new CropImageFileCache(mContext);
		String p = cropImgFileCache.getCacheDir().getAbsolutePath() + File.separator + filename;
		try {
			FileOutputStream output = new FileOutputStream(p);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			output.close();
			inputStream.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	/*
	 * delete All the File cache of crop image
	 */
	public void deleteCropImgFileToAppInternalStorage() {
		CropImageFileCache cropImgFileCache = new CropImageFileCache(mContext);

		// Empties the same folder that saveCropImgFileToAppInternalStorage writes into.
		cropImgFileCache.clear();
	}

	public static boolean isFileExisted(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * The boolean result of delete is dropped, so a missing file or a failed delete passes
	 * silently.
	 */
	public static void deleteFileAtPath(String path) {
		File file = new File(path);
		file.delete();
	}

}
