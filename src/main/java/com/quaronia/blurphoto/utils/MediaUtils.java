/*
 * Registers a saved image with the device media store. insertImageToGallery inserts a row with the
 * file path and a MIME type built from the file extension. It then starts a MediaScanner, which
 * connects to the scanning service, scans the path once connected and disconnects when the scan
 * completes.
 */
package com.quaronia.blurphoto.utils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaUtils {
	/**
	 * 获取文件扩展名
	 */
	public static String getFileExtension(String path) {

		if (path != null && path.length() > 0) {
			// 从后向前寻找
			int pos = path.lastIndexOf('.');
			// The dot must exist and not be last: "a.png" gives "png", ".jpg" gives "jpg", and
			// "photo." or "photo" give "".
			if (pos > -1 && pos < path.length() - 1) {
				return path.substring(pos + 1);
			}
		}
		return "";
	}
	
	public static void insertImageToGallery(Context context, String filePath) {
		if (!TextUtils.isEmpty(filePath) && context != null) {
			ContentValues content = new ContentValues(2);
			String ext = getFileExtension(filePath);
			content.put(
					MediaStore.Images.ImageColumns.MIME_TYPE,
					"image/" + (TextUtils.isEmpty(ext) ? "jpeg" : ext));
			content.put(MediaStore.Images.ImageColumns.DATA, filePath);
			context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
			// The scanner is not kept; its own callbacks drive the connect, scan and disconnect.
			new MediaScanner(context, filePath);
		}
	}

	private static class MediaScanner implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection scannerConnection;
		private String filePath;

		/**
		 * Scan the specified file to Gallery
		 * 
		 */
		public MediaScanner(Context context, String fp) {
			filePath = fp;
			scannerConnection = new MediaScannerConnection(context, this);
			scannerConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type leaves the scanner to work out the type from the file.
			scannerConnection.scanFile(filePath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scannerConnection.disconnect();
		}

	}
}
