/*
 * Checks that RectUtils.scaleRect changes a rectangle in place about its centre, with results
 * truncated toward zero.
 */
package com.quaronia.blurphoto.utils;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RectUtilsTest {

    /**
     * The rectangle is changed in place, so the helper returns that same object for comparison.
     */
    static Rect scaled(Rect r, float scale) {
        RectUtils.scaleRect(r, scale);
        return r;
    }

    @Test
    public void scalesAboutCentreTruncatingTowardZero() {
        // Width 10 becomes 20 around x 15 (5 to 25), and height 20 becomes 40 around y 20 (0 to
        // 40).
        assertEquals(new Rect(5, 0, 25, 40), scaled(new Rect(10, 10, 20, 30), 2));
        // Centre 15 with half-width 2.5 gives 12.5 and 17.5, which truncate to 12 and 17.
        assertEquals(new Rect(12, 12, 17, 17), scaled(new Rect(10, 10, 20, 20), 0.5f));
        // Centre -5 gives -7.5 and -2.5, which truncate toward zero to -7 and -2, not down to -8
        // and -3.
        assertEquals(new Rect(-7, -7, -2, -2), scaled(new Rect(-10, -10, 0, 0), 0.5f));
    }
}
