package com.teltarix.instavideo.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Manages one directory under the app cache dir that holds temporary crop images; the directory
 * name matches InstaMomentCropImgTemp.
 */
public class CropImageFileCache {

	static public final String InstaMomentCropImgTemp = "InstaMomentCropImgTemp";
	private File cacheDir;

	/**
	 * 建立裁切圖片的快取目錄
	 * 
	 * @param context
	 */
	public CropImageFileCache(Context context) {
		// 找一个用来缓存图片的路径
		String p = context.getCacheDir().getAbsolutePath() + File.separator + InstaMomentCropImgTemp;
		// The directory is created eagerly, so getCacheDir() points at an existing folder unless
		// mkdirs failed.
		cacheDir = new File(p);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}

	public File getCacheDir() {
		return cacheDir;
	}
	
	/**
	 * 创建cacheDir目录下，名称为filename的文件目录
	 * 
	 * @param filename 文件名
	 */
	public File createFilePath(String filename) {
		
		File f = new File(cacheDir, filename);
		
		if(!f.exists()) {
			f.mkdir();
		}
	
		return f;
	}
	
	/**
	 * 创建cacheDir目录下，名称为filename的文件
	 * @param filename
	 */
	public File createFile(String filename) {
		
		File f = new File(cacheDir, filename);
		try {
			// createNewFile keeps an existing file and its content; on IOException the File is
			// still returned even though nothing was created.
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return f;
	}

	/**
	 * 获得缓存目录下名称为url的文件(文件也可能不存在)
	 * 
	 * @param url
	 *            文件名
	 * @return file 获得url的File对象
	 */
	public File getFile(String url) {
		File f = new File(cacheDir, url);
		return f;
	}

	/**
	 * 清除所有缓存
	 */
	public void clear() {
		// listFiles returns null if the directory is missing or unreadable.
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Only direct children are deleted; a non-empty subfolder made by createFilePath is not
			// removed, because File.delete fails on it.
			f.delete();
		}
	}

	public boolean isFileExisted(String path) {
		File file = new File(path);
		return file.exists();
	}

}
