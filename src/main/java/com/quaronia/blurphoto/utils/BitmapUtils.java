/*
 * Decodes image files at reduced size, reads EXIF rotation, rotates bitmaps and applies a box
 * blur. Both decode methods make two passes: a bounds-only decode to learn width and height, then
 * a full decode with an inSampleSize chosen from those sizes. blurBitmap runs boxBlur twice. Each
 * pass blurs along rows and writes its output transposed, so the second call, with width and
 * height swapped, blurs the original columns and turns the image back upright.
 */
package com.quaronia.blurphoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class BitmapUtils {

	/**
	 * 缩放由path指定的图片大小
	 */
	public static Bitmap decodeSampledFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 只读取图片尺寸
		options.inPreferredConfig= Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode allocates no pixels and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(path, options);

		int width = options.outWidth;
		int height = options.outHeight;
		// Checks run in ascending order and the last match wins; e.g. 2000x3000 matches the >720
		// and >1500 tests and ends at 4, while exactly 720x1080 matches none and keeps the default
		// sample size.
		if (AppUtils.screenDensity < 480) {
			if (width < 720 && height < 1080) {
				options.inSampleSize = 1;
			}
			if (width > 720 | height > 1080) {
				options.inSampleSize = 2;
			}
			if (width > 1500 | height > 2000) {
				options.inSampleSize = 4;
			}
			if (width > 3000 | height > 4000) {
				options.inSampleSize = 6;
			}
		} else {
			// Screens of density 480 or more keep more pixels; e.g. 3200x2400 gets 4 here but 6 on
			// the branch above.
			if (width < 1280 && height < 1500) {
				options.inSampleSize = 1;
			}
			if (width > 1280 | height > 2000) {
				options.inSampleSize = 2;
			}
			if (width > 3000 | height > 4000) {
				options.inSampleSize = 4;
			}
		}

		// 加载缩放图片
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
	public static Bitmap decodeScaledFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 只读取图片尺寸
		options.inPreferredConfig= Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int width = options.outWidth;
		int height = options.outHeight;
		// Only images wider than 3000 or taller than 4000 are halved, so exactly 3000x4000 decodes
		// at full size.
		if (width > 3000 | height > 4000) {
			options.inSampleSize = 2;
		} else {
			options.inSampleSize = 1;
		}

		// 加载缩放图片
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * Returns a new bitmap turned by orientation degrees with filtering on; createBitmap sizes the
	 * result to the rotated bounds, so a 90-degree turn swaps width and height.
	 */
	public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees; flipped orientations, a missing
	 * tag and an unreadable file all give 0.
	 */
	public static int readExifRotation(String path) {

		int orientation = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int o = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ((ExifInterface.ORIENTATION_ROTATE_90)):
				orientation = 90;
				break;
			case (ExifInterface.ORIENTATION_ROTATE_180):
				orientation = 180;
				break;
			case (ExifInterface.ORIENTATION_ROTATE_270):
				orientation = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}
	
	public static Bitmap blurBitmap(final Bitmap img, final int radius) {
	    final int w = img.getWidth();
	    final int h = img.getHeight();
	    Bitmap blur;
	    final int MAX_ITERATIONS = 1;
	    try {
	        final int[] pix = new int[w * h];
	        final int[] tmp = new int[w * h];
	        blur = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        img.getPixels(pix, 0, w, 0, 0, w, h);
	        for (int i = 0; i < MAX_ITERATIONS; i++) {
	            // 横向模糊后转置，再对转置结果横向模糊
	            boxBlur(pix, tmp, w, h, radius);
	            // tmp holds the transposed h-by-w result, so this call swaps the dimensions and
	            // writes pix back in the original w-by-h layout.
	            boxBlur(tmp, pix, h, w, radius);
	        }
	        blur.setPixels(pix, 0, w, 0, 0, w, h);
	    } catch (java.lang.OutOfMemoryError ex) {
	        // An OutOfMemoryError from either buffer or the output bitmap is logged with the size
	        // and the method returns null, so callers must handle null.
	        Log.i("图片尺寸过大", "宽" + w + "高" + h);
	        blur = null;
	    }
	    return blur;
	}
	
	/**
	 * Averages each row of a width x height ARGB array over a window of 2*radius+1 pixels, with
	 * indices clamped at the edges, and writes pixel (x, y) to out[x*height + y].
	 */
	private static void boxBlur(final int[] in, final int[] out, final int width, final int height, final int radius) {
	    int widthMinus1 = width - 1;
	    int tableSize = 2 * radius + 1;
	    // Lookup table that turns a channel sum into its average; a sum never exceeds
	    // 255*tableSize, e.g. radius 2 gives tableSize 5, sums up to 1275 and 1280 entries.
	    int divide[] = new int[256 * tableSize];
	    for (int i = 0; i < 256 * tableSize; i++)
	        divide[i] = i / tableSize;

	    int inIndex = 0;
	    for (int y = 0; y < height; y++) {
	        int outIndex = y;
	        int ta = 0, tr = 0, tg = 0, tb = 0;
	        // Seed the window for x = 0; clamping repeats the edge pixel, so with radius 2 the
	        // first pixel is counted three times (i = -2, -1, 0).
	        for (int i = -radius; i <= radius; i++) {
	            int rgb = in[inIndex + clamp(i, 0, width - 1)];
	            ta += (rgb >> 24) & 0xff;
	            tr += (rgb >> 16) & 0xff;
	            tg += (rgb >> 8) & 0xff;
	            tb += rgb & 0xff;
	        }
	        for (int x = 0; x < width; x++) {
	            out[outIndex] = (divide[ta] << 24) | (divide[tr] << 16) | (divide[tg] << 8) | divide[tb];
	            // Slide the window one step: add the pixel entering at x+radius+1 and drop the one
	            // leaving at x-radius, both clamped into the row, so each sum stays over tableSize
	            // samples.
	            int i1 = x + radius + 1;
	            if (i1 > widthMinus1)
	                i1 = widthMinus1;
	            int i2 = x - radius;
	            if (i2 < 0)
	                i2 = 0;
	            int rgb1 = in[inIndex + i1];
	            int rgb2 = in[inIndex + i2];

	            ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
	            // Red and green are subtracted in place and shifted afterwards, which gives the
	            // same per-channel difference as extracting each channel first.
	            tr += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
	            tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
	            tb += (rgb1 & 0xff) - (rgb2 & 0xff);
	            // Step by height because the output is transposed: the next x of this row is the
	            // next row of out.
	            outIndex += height;
	        }
	        inIndex += width;
	    }
	}

	private static int clamp(int x, int a, int b) {
	    return (x < a) ? a : (x > b) ? b : x;
	}
}
