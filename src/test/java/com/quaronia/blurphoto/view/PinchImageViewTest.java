/*
 * Checks PinchImageView's static geometry helpers. computeFitRect places content of a given size
 * in a 200x100 container for FIT_CENTER and CENTER_CROP. computeMatrix builds a matrix that maps
 * one rectangle's corners onto another's.
 */
package com.quaronia.blurphoto.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView.ScaleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PinchImageViewTest {

    private static RectF fit(float width, float height, ScaleType type) {
        RectF result = new RectF();
        PinchImageView.Geometry.computeFitRect(new RectF(0, 0, 200, 100), width, height, type, result);
        return result;
    }

    @Test
    public void fitRectCentresContentInsideOrCoveringTheContainer() {
        // FIT_CENTER scales by the smaller ratio: 50x50 becomes 100x100 at x 50 to 150, and
        // 400x100 becomes 200x50 at y 25 to 75.
        assertEquals(new RectF(50, 0, 150, 100), fit(50, 50, ScaleType.FIT_CENTER));
        assertEquals(new RectF(0, 25, 200, 75), fit(400, 100, ScaleType.FIT_CENTER));
        // CENTER_CROP scales by the larger ratio: 50x50 becomes 200x200 at y -50 to 150, and
        // 400x100 stays 400x100 at x -100 to 300.
        assertEquals(new RectF(0, -50, 200, 150), fit(50, 50, ScaleType.CENTER_CROP));
        assertEquals(new RectF(-100, 0, 300, 100), fit(400, 100, ScaleType.CENTER_CROP));
    }

    @Test
    public void matrixMapsOneRectOntoTheOther() {
        Matrix matrix = new Matrix();
        // Mapping 20x40 onto 200x100 needs a scale of 10 in x and 2.5 in y plus a translation;
        // both corners must land within 0.001.
        PinchImageView.Geometry.computeMatrix(new RectF(10, 20, 30, 60), new RectF(100, 0, 300, 100), matrix);
        float[] corners = {10, 20, 30, 60};
        matrix.mapPoints(corners);
        assertArrayEquals(new float[] {100, 0, 300, 100}, corners, 0.001f);
    }
}
