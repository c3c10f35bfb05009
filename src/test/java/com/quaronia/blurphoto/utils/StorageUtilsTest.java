/*
 * Checks where StorageUtils saves. With external storage mounted, it uses a BlurPhotos folder in
 * the public Pictures directory, replacing a plain file of that name, and names new images as
 * digits plus .jpg. When that folder cannot be made, or storage is not mounted, it falls back to
 * the external storage root. The steps must run in this order, because each one reuses the files
 * the step before left behind.
 */
package com.quaronia.blurphoto.utils;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void savesInPicturesBlurPhotosElseStorageRoot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File folder = new File(pictures, "BlurPhotos");
        pictures.mkdirs();
        assertTrue(folder.createNewFile()); // a file in the way gives way to the folder
        assertEquals(folder, StorageUtils.getSaveDirectory());
        assertTrue(folder.isDirectory());
        File image = StorageUtils.createImageFile();
        assertEquals(folder, image.getParentFile());
        // The name must be only digits followed by .jpg.
        assertTrue(image.getName().matches("\\d+\\.jpg"));
        File root = Environment.getExternalStorageDirectory();
        File stop = new File(pictures, "stop");
        assertTrue(folder.delete() && stop.createNewFile()); // a link into a file: no folder can be made
        // The link points to a path under a regular file, so the link cannot lead to a directory
        // and no folder can be created in its place.
        Files.createSymbolicLink(folder.toPath(), new File(stop, "x").toPath());
        assertEquals(root, StorageUtils.getSaveDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // no public directory
        assertEquals(root, StorageUtils.getSaveDirectory());
    }
}
