package com.quaronia.blurphoto.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
    static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE};
    BlurView view;
    Bitmap photo;

    /** Whether the view shows the photo's own pixel at x on the middle row. */
    boolean sharp(int x) {
        Bitmap b = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int a = b.getPixel(x, 100), p = photo.getPixel(x, 100);
        for (int s = 0; s < 32; s += 8) if (Math.abs((a >> s & 255) - (p >> s & 255)) > 8) return false;
        return true;
    }

    void touch(int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    @Test
    public void maskShowsPhotoSharpInsideBlurredOutsideTogglesAndMoves() throws Exception {
        photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, BANDS[x / 64]);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        FileOutputStream out = new FileOutputStream(f);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        view = new BlurView(RuntimeEnvironment.getApplication());
        view.setSrcPath(f.getPath());
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 200);
        // the square mask fits the photo's height, centred: x 60 to 260
        assertTrue(sharp(66) && sharp(250));
        assertFalse(sharp(30) || sharp(290));
        view.toggleBlurred();
        assertFalse(sharp(66) || sharp(250));
        assertTrue(sharp(30) && sharp(290));
        touch(MotionEvent.ACTION_DOWN, 160);
        touch(MotionEvent.ACTION_MOVE, 110);
        touch(MotionEvent.ACTION_UP, 110);
        assertFalse(sharp(30));
        assertTrue(sharp(250));
    }
}
