/*
 * Drives BlurView off-screen at a fixed 320x200 size. show saves a photo of five vertical colour
 * bands as a PNG, loads it into a new view, then measures and lays the view out. touch sends one-
 * or two-finger events on the middle row. sharp draws the view into a bitmap and tells whether a
 * middle-row point shows the photo's own colour, so each check reads where the mask's sharp and
 * blurred areas lie.
 */
package com.quaronia.blurphoto.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlurViewTest {
    /**
     * Each band fills a fifth of the photo's width.
     */
    static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE};
    BlurView view;
    Bitmap photo;

    /** Whether the 320x200 view shows the photo's own pixel at x on the middle row. */
    boolean sharp(int x) {
        Bitmap b = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        // The photo pixel is taken at the same fraction of the width, so the check also works for
        // photos larger than the view.
        int a = b.getPixel(x, 100), p = photo.getPixel(x * photo.getWidth() / 320, photo.getHeight() / 2);
        // Compares all four 8-bit channels (shifts 0, 8, 16, 24), each within a tolerance of 8.
        for (int s = 0; s < 32; s += 8) if (Math.abs((a >> s & 255) - (p >> s & 255)) > 8) return false;
        return true;
    }

    /** Fingers on the middle row at the given x values. */
    void touch(int action, float... x) {
        // Pointer ids 0 and 1; only the first x.length of them are used.
        int[] ids = {0, 1};
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = x[i];
            c[i].y = 100;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.length, ids, c, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A w x h photo of five bands in a new 320x200 view, loaded with the mask (setSrcPath) or without it. */
    void show(int w, int h, boolean withMask) throws Exception {
        photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) photo.setPixel(x, y, BANDS[x * 5 / w]);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        FileOutputStream out = new FileOutputStream(f);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        view = new BlurView(RuntimeEnvironment.getApplication());
        if (withMask) view.setSrcPath(f.getPath());
        else view.loadSrcPathUnblurred(f.getPath());
        // An exact measure and layout give the view its size without a window, before it is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 200);
    }

    @Test
    public void maskShowsPhotoSharpInsideBlurredOutsideTogglesAndMoves() throws Exception {
        show(320, 200, true);
        // the square mask fits the photo's height, centred: x 60 to 260
        assertTrue(sharp(66) && sharp(250));
        assertFalse(sharp(30) || sharp(290));
        // Toggling swaps the two areas: inside the mask is now blurred and outside is sharp.
        view.toggleBlurred();
        assertFalse(sharp(66) || sharp(250));
        assertTrue(sharp(30) && sharp(290));
        touch(MotionEvent.ACTION_DOWN, 160);
        // A 50 px drag to the left moves the mask to about x 10 to 210, so x 30 falls inside
        // (blurred after the toggle) and x 250 falls outside (sharp).
        touch(MotionEvent.ACTION_MOVE, 110);
        touch(MotionEvent.ACTION_UP, 110);
        assertFalse(sharp(30));
        assertTrue(sharp(250));
    }

    @Test
    public void maskFollowsFingerOnLargerPhotoAndShrinksInSlowPinch() throws Exception {
        show(640, 400, true);
        // the mask, photo x 120 to 520, shows at view x 60 to 260; 60 px to the right moves it to 120
        touch(MotionEvent.ACTION_DOWN, 160);
        touch(MotionEvent.ACTION_MOVE, 220);
        touch(MotionEvent.ACTION_UP, 220);
        // The mask now covers about view x 120 to 320: x 104 is outside and blurred, and x 130 is
        // inside and sharp.
        assertTrue(!sharp(104) && sharp(130));
        touch(MotionEvent.ACTION_DOWN, 120);
        // A second finger at x 320 joins, 200 px from the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 320);
        // Over 20 steps, the spread shrinks by 4 px per step, from 200 to 120 px.
        for (int d = 2; d <= 40; d += 2) touch(MotionEvent.ACTION_MOVE, 120 + d, 320 - d); // 4 px a step
        touch(MotionEvent.ACTION_UP, 160);
        // After the pinch, x 130 is no longer inside the mask, and x 220 still is.
        assertTrue(!sharp(130) && sharp(220));
    }

    @Test
    public void photoLoadedWithoutMaskShows() throws Exception {
        show(320, 200, false);
        // With the photo loaded without the mask, both ends still show the photo's own colours
        // after toggling.
        view.toggleBlurred();
        assertTrue(sharp(30) && sharp(250));
    }
}
