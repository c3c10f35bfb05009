/*
 * Robolectric test of the full-screen viewer's open and close animation. A tap on the share
 * screen's preview yields an intent carrying the thumbnail's screen rectangle. The viewer must
 * first draw the photo exactly where the preview drew it, grow to fill the view, and on a tap
 * shrink back to the thumbnail and finish. Helpers step the main looper frame by frame, render the
 * view into a bitmap, and round float rectangles so comparisons tolerate sub-pixel error.
 */
package com.quaronia.blurphoto.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.ImageView;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.view.PinchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static com.quaronia.blurphoto.activity.ShareActivityTest.near;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicViewActivityTest {

    /** Moves the clock frame by frame (animations step once per frame). */
    private static void frames(int millis) {
        // Each pass idles 16 ms, so frames(1) gives one frame and frames(300) gives 19 frames (t =
        // 0, 16, ..., 288), 304 ms in all.
        for (int t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static Bitmap draw(PinchImageView view) {
        // The bitmap takes the laid-out view's size, so this is only called after layout, when
        // width and height are above zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Rect round(RectF rect) {
        Rect result = new Rect();
        // Each edge is rounded to the nearest integer, so float rectangles that differ by under
        // half a pixel compare equal.
        rect.round(result);
        return result;
    }

    @Test
    public void viewerZoomsFromTheThumbnailToFullScreenAndFadesOutOnTap() throws Exception {
        Intent saved = new Intent().putExtra("extra_output", ShareActivityTest.writePhoto("saved.jpg").getPath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, saved).setup().get();
        ImageView preview = share.findViewById(R.id.sapling_image);
        preview.performClick();
        Intent intent = shadowOf(share).getNextStartedActivity();
        Rect thumb = intent.getParcelableExtra("rect");
        // Drawable bounds mapped through the preview's image matrix give the photo's rectangle
        // inside the ImageView. Offsetting by the thumbnail's left and top moves it into the same
        // screen coordinates as the "rect" extra.
        RectF photoInThumb = new RectF(preview.getDrawable().getBounds()); // where the preview shows the photo
        preview.getImageMatrix().mapRect(photoInThumb);
        photoInThumb.offset(thumb.left, thumb.top);

        // With the choreographer paused, setup cannot advance the animation, so the first frame's
        // state can still be observed.
        ShadowChoreographer.setPaused(true); // frames come only as the test moves the clock
        PicViewActivity activity = Robolectric.buildActivity(PicViewActivity.class, intent).setup().get();
        PinchImageView view = activity.findViewById(R.id.pic_ivFullScreen);
        while (view.getMask() == null) frames(1);
        assertEquals(new RectF(thumb), view.getMask());
        int width = view.getWidth(), height = view.getHeight();
        // writePhoto makes a square 40x40 photo, so fitted to the view's width it is a width-sized
        // square centred vertically; for example, width 320 and height 480 give top 80 and bottom
        // 400.
        RectF fitted = new RectF(0, (height - width) / 2f, width, (height + width) / 2f); // the square photo, fitted
        view.getOuterMatrix().mapRect(fitted);
        assertEquals(round(photoInThumb), round(fitted));
        Bitmap start = draw(view);
        int y = (int) photoInThumb.centerY();
        assertTrue(near(Color.RED, start.getPixel((int) photoInThumb.left + 3, y)));
        assertTrue(near(Color.BLUE, start.getPixel((int) photoInThumb.right - 3, y)));
        // Above the thumbnail nothing is drawn, because the mask still clips to the thumbnail
        // rectangle.
        assertEquals(0, start.getPixel(width / 2, thumb.top - 3));

        // By now the open animation has ended: the mask covers the whole view and the outer matrix
        // no longer transforms.
        frames(300);
        assertEquals(new RectF(0, 0, width, height), view.getMask());
        assertTrue(view.getOuterMatrix().isIdentity());
        Bitmap full = draw(view);
        assertTrue(near(Color.RED, full.getPixel(3, height / 2)) && near(Color.BLUE, full.getPixel(width - 3, height / 2)));

        view.performClick();
        // frames(100) is 7 frames, or 112 ms, and frames(200) is 208 ms more, so the close must
        // take longer than 112 ms and end within 320 ms.
        frames(100);
        assertFalse(activity.isFinishing());
        frames(200);
        assertTrue(activity.isFinishing());
        // The close leaves the mask back on the thumbnail rectangle it started from.
        assertEquals(new RectF(thumb), view.getMask());
    }
}
