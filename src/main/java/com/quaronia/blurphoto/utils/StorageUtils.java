/*
 * Chooses the folder images are saved to and builds file names in it. getSaveDirectory prefers a
 * BlurPhotos folder in the public Pictures directory, deleting a plain file of that name, and
 * falls back to the external storage root. createImageFile names a .jpg after the current
 * millisecond time. getSaveFile returns null when the chosen directory does not exist.
 */
package com.quaronia.blurphoto.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
	/**
	 * 根据不同的Android版本，取得SD卡或者内部存储的路径。
	 */
	public static File getSaveDirectory() {
		File saveDir = null;
		// Below API 8 the public Pictures lookup is unavailable, so BlurPhotos is placed under the
		// storage root.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			saveDir = Environment.getExternalStorageDirectory();
		} else {
			saveDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}

		if (saveDir == null) {
			saveDir = Environment.getExternalStorageDirectory();
		} else {
			saveDir = new File(saveDir, "BlurPhotos");
			if (!saveDir.isDirectory()) {
				// 若该目录已存在，但不是文件夹，则删除
				if (saveDir.isFile()) {
					saveDir.delete();
				}
				// If the folder cannot be created, files go straight into the storage root.
				if (!saveDir.mkdirs()) {
					saveDir = Environment.getExternalStorageDirectory();
				}
			}
		}

		return saveDir;
	}

	/**
	 * create output image file named by the current time
	 */
	public static File createImageFile() {
		// Two calls within the same millisecond produce the same name.
		String name = System.currentTimeMillis() + ".jpg";
		return getSaveFile(name);
	}

	public static File getSaveFile(String name) {
		File dir = getSaveDirectory();
		if (dir != null && dir.exists()) {
			return new File(dir, name);
		} else {
			return null;
		}
	}
}
