package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.donkingliang.imagesingleselector.entry.Image;
import com.donkingliang.imagesingleselector.entry.Folder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the media store's photos, newest first, off the UI thread and groups them into albums by
 * folder. The first album holds every photo.
 */
public class AlbumLoader {

    public interface Callback {
        void onAlbumsLoaded(ArrayList<Folder> albums);
    }

    public static void load(final Context context, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onAlbumsLoaded(loadAlbums(context));
            }
        }).start();
    }

    private static ArrayList<Folder> loadAlbums(Context context) {
        ArrayList<Image> all = new ArrayList<Image>();
        LinkedHashMap<String, ArrayList<Image>> folders = new LinkedHashMap<String, ArrayList<Image>>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                Image image = new Image(path);
                all.add(image);
                String folder = new File(path).getParentFile().getName();
                if (!folders.containsKey(folder)) {
                    folders.put(folder, new ArrayList<Image>());
                }
                folders.get(folder).add(image);
            }
            cursor.close();
        }
        ArrayList<Folder> albums = new ArrayList<Folder>();
        albums.add(new Folder("All", all));
        for (String folder : folders.keySet()) {
            albums.add(new Folder(folder, folders.get(folder)));
        }
        return albums;
    }
}
