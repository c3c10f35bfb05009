/*
 * Checks that AlbumLoader groups the host's images into albums behind a first album that holds all
 * of them. load flattens the callback's album list into one string and hands it back through a
 * one-slot queue, waiting up to five seconds. A callback made on the main looper is not queued, so
 * a result arrives only when the callback runs on another thread.
 */
package unnamed;

import android.graphics.Color;
import android.os.Looper;

import com.donkingliang.imagesingleselector.entry.Image;
import com.donkingliang.imagesingleselector.entry.Folder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.quaronia.blurphoto.Photos.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlbumLoaderTest {

    /** Loads; each album as its name (the first: "every photo") then its paths; off the UI thread only. */
    private String load() throws InterruptedException {
        // Capacity 1: a second off-thread callback would make add throw, because the queue is
        // already full.
        final ArrayBlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
        AlbumLoader.load(RuntimeEnvironment.getApplication(), new AlbumLoader.Callback() {
            public void onAlbumsLoaded(ArrayList<Folder> albums) {
                String described = "";
                for (Folder album : albums) {
                    // The first album's name is replaced by "every photo", so only the folder
                    // albums are compared by their own names.
                    described += "\n" + (described.isEmpty() ? "every photo" : album.getName());
                    for (Image image : album.getImages()) {
                        described += " " + image.getPath();
                    }
                }
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    result.add(described);
                }
            }
        });
        // poll returns null on timeout, which fails the comparison.
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void groupsPhotosByFolderAfterAnAlbumOfAll() throws Exception {
        host(true);
        // With no photos, only the all-photos album appears, and it is empty.
        assertEquals("\nevery photo", load());
        String saved = add("Pictures/BlurPhotos", Color.RED, 100);
        String camera = add("DCIM/Camera", Color.GREEN, 200);
        String newest = add("Pictures/BlurPhotos", Color.BLUE, 300);
        // Each album lists paths from the largest third argument to add down to the smallest (300,
        // 200, 100); folder albums are named after the last folder in the path.
        assertEquals("\nevery photo " + newest + " " + camera + " " + saved
                + "\nBlurPhotos " + newest + " " + saved
                + "\nCamera " + camera, load());
    }
}
