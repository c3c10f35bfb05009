package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.view.MosaicView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import host.MediaStoreProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editor jobs on a 320x200 photo of five 64 px bands, shown 1:1 in the 320x307 view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE};
    MainActivity activity;
    MosaicView view;
    Bitmap ref;
    String path;
    int top;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        path = photo("a.jpg", 320, 200, 0);
        ref = BitmapFactory.decodeFile(path);
        activity = open(path);
        view = activity.mosaicView;
        top = (view.getHeight() - 200) / 2;
    }

    static String photo(String name, int w, int h, int first) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, BANDS[(first + x / 64) % 5]);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return f.getPath();
    }

    static ArrayList<String> list(String p) {
        ArrayList<String> l = new ArrayList<>();
        l.add(p);
        return l;
    }

    static MainActivity open(String p) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putStringArrayListExtra("select_result", list(p))).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Fingers at photo coordinates (x, y pairs), as seen before any zoom. */
    void fingers(int action, float... xy) {
        int n = xy.length / 2;
        int[] ids = new int[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1] + top;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, c, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    void drag(float x0, float y0, float x1, float y1, boolean release) {
        fingers(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) fingers(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        if (release) fingers(MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    void stroke() {
        drag(10, 100, 310, 100, true);
    }

    Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** The view as drawn, at photo coordinates. */
    int shown(int x, int y) {
        return shot().getPixel(x, y + top);
    }

    static boolean near(int a, int b) {
        for (int s = 0; s < 32; s += 8) if (Math.abs((a >> s & 255) - (b >> s & 255)) > 8) return false;
        return true;
    }

    boolean sharp(int x, int y) {
        return near(shown(x, y), ref.getPixel(x, y));
    }

    /** Answers Yes to the latest dialog, which must ask the given question. */
    void yes(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void openShowsPhotoFittedAndZoomTipUntilTurnedOff() {
        assertEquals(320, view.getDisplayedWidth());
        assertEquals(200, view.getDisplayedHeight());
        assertTrue(sharp(10, 0) && sharp(70, 199) && sharp(300, 100));
        assertEquals(0, shown(100, -10));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.tip_not_show_checkbox).performClick();
        tip.findViewById(R.id.tip_ok_button).performClick();
        assertFalse(tip.isShowing());
        assertEquals(1, activity.getSharedPreferences("showZoomTip", 0).getInt("showZoomTip", 0));
        int shownDialogs = ShadowDialog.getShownDialogs().size();
        open(path);
        assertEquals(shownDialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void brushBlurThenSaveWritesSharesAndRegisters() throws Exception {
        stroke();
        assertFalse(sharp(66, 100));
        tap(R.id.saveEditing);
        Intent share = null;
        for (int i = 0; i < 100 && share == null; i++) {
            Thread.sleep(50);
            idle();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File out = new File(share.getStringExtra("extra_output"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BlurPhotos"), out.getParentFile());
        assertEquals("SAVED", ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(200, saved.getHeight());
        for (int x : new int[]{62, 66, 126, 130, 190, 194, 254, 258})
            assertFalse(near(saved.getPixel(x, 100), ref.getPixel(x, 100)));
        for (int x = 0; x < 320; x++) // JPEG blends two pixels on each side of a band edge
            for (int y : new int[]{0, 20, 180, 199}) assertTrue((x + 3) % 64 < 6 || near(saved.getPixel(x, y), ref.getPixel(x, y)));
        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{out.getPath()}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void eraseStrokeBringsPhotoBack() {
        stroke();
        tap(R.id.drawButtonLayout);
        drag(66, 40, 66, 160, true);
        assertTrue(sharp(66, 100));
        assertFalse(sharp(130, 100));
    }
    PopupWindow effectMenu() {
        tap(R.id.effectButtonLayout);
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    void pick(PopupWindow menu, int id) {
        menu.getContentView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void effectMenuSwitchesGridRectangleBlurAndPath() {
        PopupWindow menu = effectMenu();
        assertTrue(menu.isShowing());
        pick(menu, R.id.grid_cb);
        stroke();
        Bitmap s = shot();
        for (int x = 40; x < 280; x++) // cells of 5 px each take their top-left colour
            for (int y = 95; y < 105; y++) assertTrue(near(s.getPixel(x - x % 5, y - y % 5 + top), s.getPixel(x, y + top)));
        assertTrue(near(shown(64, 100), ref.getPixel(60, 100)));
        assertFalse(near(shown(64, 100), ref.getPixel(64, 100)));
        pick(menu, R.id.blur_cb);
        assertFalse(sharp(66, 100));
        pick(menu, R.id.grid_mode_cb);
        assertTrue(sharp(66, 100));
        drag(40, 10, 90, 60, false);
        assertTrue(sharp(66, 35));
        fingers(MotionEvent.ACTION_UP, 90, 60);
        idle();
        assertFalse(sharp(66, 35));
        pick(menu, R.id.path_cb);
        assertTrue(sharp(66, 35));
        assertFalse(sharp(66, 100));
    }

    @Test
    public void undoAndRedoStrokesAndRectangles() {
        stroke();
        tap(R.id.restoreButtonLayout);
        assertTrue(sharp(66, 100));
        tap(R.id.redoButtonLayout);
        assertFalse(sharp(66, 100));
        pick(effectMenu(), R.id.grid_mode_cb);
        drag(40, 10, 90, 60, true);
        assertFalse(sharp(66, 35));
        tap(R.id.restoreButtonLayout);
        assertTrue(sharp(66, 35));
        tap(R.id.redoButtonLayout);
        assertFalse(sharp(66, 35));
    }

    @Test
    public void magnifierShowsAreaUnderFingerOnlyWhenOn() {
        tap(R.id.magnifierbuttonLayout);
        fingers(MotionEvent.ACTION_DOWN, 128, 100);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Bitmap zoom = ((BitmapDrawable) ((ImageView) popup.getContentView().findViewById(R.id.magnifier_iv)).getDrawable()).getBitmap();
        int half = zoom.getWidth() / 2;
        assertTrue(near(zoom.getPixel(half - 10, half), ref.getPixel(118, 100)));
        assertTrue(near(zoom.getPixel(half + 10, half), ref.getPixel(138, 100)));
        fingers(MotionEvent.ACTION_UP, 128, 100);
        assertFalse(popup.isShowing());
        tap(R.id.magnifierbuttonLayout);
        fingers(MotionEvent.ACTION_DOWN, 128, 100);
        assertFalse(popup.isShowing());
    }

    @Test
    public void twoFingersPinchAndPan() {
        pick(effectMenu(), R.id.grid_mode_cb);
        fingers(MotionEvent.ACTION_DOWN, 100, -20); // a tap beside the photo leaves no rectangle
        fingers(MotionEvent.ACTION_UP, 100, -20);
        fingers(MotionEvent.ACTION_DOWN, 110, 100);
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 110, 100, 210, 100);
        fingers(MotionEvent.ACTION_MOVE, 60, 100, 260, 100);
        fingers(MotionEvent.ACTION_MOVE, 90, 100, 290, 100);
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 90, 100, 290, 100);
        fingers(MotionEvent.ACTION_UP, 90, 100);
        idle();
        assertEquals(640, view.getDisplayedWidth());
        assertEquals(400, view.getDisplayedHeight());
        // photo x shows at view x 2x - 130: zoomed 2x about the centre, then moved 30 right
        assertTrue(near(shown(10, -top), BANDS[1]));
        assertTrue(near(shown(110, 100), BANDS[1]));
        assertTrue(near(shown(250, 100), BANDS[2]));
    }

    @Test
    public void slowPinchZoomsAndZoomedBrushKeepsItsWidthOnScreen() throws Exception {
        fingers(MotionEvent.ACTION_DOWN, 100, 100);
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 220, 100);
        for (int d = 2; d <= 60; d += 2) fingers(MotionEvent.ACTION_MOVE, 100 - d, 100, 220 + d, 100); // 4 px a step
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 100, 280, 100);
        fingers(MotionEvent.ACTION_UP, 40, 100);
        idle();
        assertEquals(640, view.getDisplayedWidth(), 4);
        stroke();
        // photo x 132 shows at view x 104; the brush of 50 and its soft edge, both twice as wide on screen
        int rows = 0;
        Bitmap s = shot();
        for (int y = 0; y < s.getHeight(); y++) if (!near(s.getPixel(104, y), BANDS[2])) rows++;
        assertEquals(50 + 2 * 22, rows, 8);
        // a 640x200 photo shows at half size: the brush takes 100 photo px, 50 on screen
        view = open(photo("wide.jpg", 640, 200, 0)).mosaicView;
        top = (view.getHeight() - 100) / 2;
        drag(10, 50, 310, 50, true);
        rows = 0;
        s = shot();
        for (int y = top; y < top + 100; y++) if (!near(s.getPixel(66, y), BANDS[2])) rows++;
        assertEquals(50 + 22 / 2, rows, 6);
    }

    @Test
    public void photoChangedWhileAwayIsBlurredAfresh() throws Exception {
        ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class,
                new Intent().putStringArrayListExtra("select_result", list(path))).setup();
        view = editor.get().mosaicView;
        photo("a.jpg", 320, 200, 2); // blue first, where red was
        editor.pause().stop().restart().start().resume();
        idle();
        stroke();
        assertTrue(near(shown(32, 100), BANDS[2]));
    }

    @Test
    public void resetRemovesEveryEdit() {
        stroke();
        tap(R.id.drawButtonLayout);
        drag(66, 40, 66, 160, true);
        tap(R.id.resetImageView);
        yes("Reset all?");
        for (int x = 0; x < 320; x++) assertTrue(sharp(x, 100));
    }

    @Test
    public void replaceLoadsAndFitsThePickedPhoto() throws Exception {
        tap(R.id.photoselectImageView);
        yes("Do you want to replace the picture?");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageSingleSelectorActivity.class.getName(), pick.getComponent().getClassName());
        String portrait = photo("b.jpg", 100, 200, 2);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", list(portrait)));
        idle();
        assertEquals(153, view.getDisplayedWidth());
        assertEquals(307, view.getDisplayedHeight());
        assertTrue(near(shown(130, 100), BANDS[2]));
        assertTrue(near(shown(200, 100), BANDS[3]));
        assertEquals(0, shown(50, 100));
    }

    @Test
    public void backAsksWhenUnsavedOrSaveFailedAndFinishBroadcastCloses() throws Exception {
        stroke();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BlurPhotos");
        folder.getParentFile().mkdirs();
        Files.createSymbolicLink(folder.toPath(), new File("/proc").toPath()); // no file can be made there
        tap(R.id.saveEditing);
        for (int i = 0; i < 100 && !"Save failed".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown(100, -10)); // the photo is back in its place
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(activity.isFinishing());
        yes("Not saved, do you want to exit?");
        assertTrue(activity.isFinishing());
        MainActivity other = open(path);
        other.sendBroadcast(new Intent("receiver_finish"));
        idle();
        assertTrue(other.isFinishing());
    }
    int blurredRows(int x) {
        int n = 0;
        Bitmap s = shot();
        for (int y = 0; y < 200; y++) if (!near(s.getPixel(x, y + top), ref.getPixel(x, y))) n++;
        return n;
    }

    void slide(SeekBar bar, int action, float part) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * part, bar.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void sizeBarsSetWidthAndMirrorBlurBarAppliesOnRelease() {
        SeekBar brush = activity.findViewById(R.id.brushSeekBar);
        SeekBar mosaic = activity.findViewById(R.id.mosaicSeekBar);
        SeekBar blur = activity.findViewById(R.id.blurSeekBar);
        brush.setProgress(80);
        assertEquals(80, mosaic.getProgress());
        drag(56, 100, 72, 100, true);
        mosaic.setProgress(20);
        assertEquals(20, brush.getProgress());
        drag(186, 100, 198, 100, true);
        brush.setProgress(5);
        assertEquals(20, mosaic.getProgress());
        drag(250, 100, 262, 100, true);
        // a stroke blurs the rows of its width plus about 22 of soft edge
        assertEquals(80 + 22, blurredRows(66), 6);
        assertEquals(20 + 22, blurredRows(194), 6);
        assertEquals(10 + 22, blurredRows(258), 6);
        assertTrue(sharp(84, 100));
        slide(blur, MotionEvent.ACTION_DOWN, 0.1f);
        slide(blur, MotionEvent.ACTION_MOVE, 0.6f);
        assertTrue(sharp(84, 100));
        slide(blur, MotionEvent.ACTION_UP, 0.6f);
        assertFalse(sharp(84, 100));
    }
}
