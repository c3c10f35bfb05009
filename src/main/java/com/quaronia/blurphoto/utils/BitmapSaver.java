package com.quaronia.blurphoto.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to files.
 */
public class BitmapSaver {

	/**
	 * Saves the bitmap as a JPEG of quality 100 at path. Returns false when the file cannot be
	 * written.
	 */
	public static boolean save(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return written;
		} catch (IOException e) {
			return false;
		}
	}
}
