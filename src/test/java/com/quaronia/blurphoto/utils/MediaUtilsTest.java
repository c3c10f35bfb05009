/*
 * Tests MediaUtils. getFileExtension is pinned down on edge-case strings. insertImageToGallery is
 * checked against a test MediaStore provider registered under "media", by reading back the
 * mime_type column of the added rows in insertion order.
 */
package com.quaronia.blurphoto.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.MediaStoreProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void extensionIsTextAfterLastDot() {
        assertEquals("png", MediaUtils.getFileExtension("a.b.png"));
        // Only the last dot counts, even when it sits in a directory name, so "dir.x/file" gives
        // "x/file".
        assertEquals("x/file", MediaUtils.getFileExtension("dir.x/file"));
        assertEquals("", MediaUtils.getFileExtension("name"));
        // A trailing dot, no dot, the empty string and null all give "".
        assertEquals("", MediaUtils.getFileExtension("name."));
        assertEquals("", MediaUtils.getFileExtension(""));
        assertEquals("", MediaUtils.getFileExtension(null));
    }

    @Test
    public void galleryMimeTypeFallsBackToJpeg() {
        // Registers the provider for the "media" authority, so queries on EXTERNAL_CONTENT_URI
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        MediaUtils.insertImageToGallery(context, "/p/a.png");
        MediaUtils.insertImageToGallery(context, "/p/a");
        // Ordering by _id returns rows as inserted: the .png path first, then the path with no
        // extension, which gets image/jpeg.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, null, null, "_id");
        c.moveToFirst();
        assertEquals("image/png", c.getString(0));
        c.moveToNext();
        assertEquals("image/jpeg", c.getString(0));
        c.close();
    }
}
