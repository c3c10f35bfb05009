package com.quaronia.blurphoto.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to files.
 */
public class BitmapSaver {

	/**
	 * Saves the bitmap as a JPEG of quality 100 at path. Returns false when the bitmap is null or
	 * recycled, or the file cannot be written.
	 */
	public static boolean save(Bitmap bitmap, String path) {
		if (bitmap == null || bitmap.isRecycled() || path == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			// Closed here so a failed close also counts as a failed save.
			out.close();
			out = null;
			return written;
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Already failing; nothing more to do.
				}
			}
		}
	}
}
