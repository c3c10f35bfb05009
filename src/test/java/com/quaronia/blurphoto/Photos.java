package com.quaronia.blurphoto;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.support.v7.widget.RecyclerView;

import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.quaronia.blurphoto.activity.ShowImageActivity;

import host.MediaStoreProvider;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests (storage, the media store stand-in) and photos of one colour. */
public class Photos {

    public static void host(boolean grant) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes a JPEG into dir under external storage and registers it as added at date. */
    public static String add(String dir, int color, long date) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + date + ".jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(Media.DATA, file.getPath());
        values.put(Media.DATE_ADDED, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    public static int rows() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs the main looper, frames included, for at least ms milliseconds (and 4 ms looper time for each). */
    public static void run(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 5, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits up to 5 s for the list to show count items. */
    public static void waitForItems(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 250 && (list.getAdapter().getItemCount() != count || list.getChildCount() != count); i++) {
            run(20);
        }
        assertEquals(count, list.getChildCount());
    }

    public static void tap(RecyclerView list, int position) throws InterruptedException {
        run(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens the pager as the intent says and deletes the photo it shows. */
    public static void deleteInPager(Intent intent) throws InterruptedException {
        ShowImageActivity pager = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        pager.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(20);
    }
}
