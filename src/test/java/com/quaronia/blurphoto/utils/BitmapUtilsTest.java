/*
 * Tests the bitmap helpers on small generated images. The blur is tested with red-only pixels,
 * decoding with PNG and JPEG files written to the app cache, and rotation with the EXIF
 * orientation tag. The sampling test changes the static AppUtils.screenDensity, so the @After
 * method resets it to 0 to keep it out of other tests. Expected values are worked out from the
 * pixel sums and image sizes.
 */
package com.quaronia.blurphoto.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @After
    public void resetDensity() {
        AppUtils.screenDensity = 0;
    }

    /** Blurs a w x h image whose pixels have the given red values; returns the red values. */
    static int[] blur(int w, int h, int... reds) {
        int[] px = new int[reds.length];
        // Green and blue are zero and alpha is opaque, so only the red channel carries the result.
        for (int i = 0; i < px.length; i++) px[i] = Color.rgb(reds[i], 0, 0);
        // With radius 1 the window is three pixels wide: a 90 between zeros spreads to 30 on
        // itself and on each neighbour.
        Bitmap out = BitmapUtils.blurBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), 1);
        out.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // The blur must keep every pixel fully opaque.
            assertEquals(255, Color.alpha(px[i]));
            px[i] = Color.red(px[i]);
        }
        return px;
    }

    static String file(int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // Left half red, right half blue, so rotation and scaling can be read from which colour
        // sits where.
        for (int y = 0; y < h; y++) for (int x = 0; x < w / 2; x++) b.setPixel(x, y, Color.RED);
        File f = File.createTempFile("img", null, RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(f);
        b.compress(format, 100, out);
        out.close();
        return f.getPath();
    }

    static int sampledWidth(int w, int h) throws Exception {
        // The decoded width shows which sample size was chosen.
        return BitmapUtils.decodeSampledFile(file(w, h, Bitmap.CompressFormat.PNG)).getWidth();
    }

    @Test
    public void boxBlurAveragesWindowAndRepeatsEdgePixels() {
        // 90 / 3 = 30 for the centre and its two neighbours.
        assertArrayEquals(new int[]{0, 30, 30, 30, 0}, blur(5, 1, 0, 0, 90, 0, 0));
        // At the left edge, the edge pixel repeats: the window (90, 90, 0) gives 60 at index 0,
        // and (90, 0, 0) gives 30 at index 1.
        assertArrayEquals(new int[]{60, 30, 0, 0, 0}, blur(5, 1, 90, 0, 0, 0, 0));
        // A 1 x 5 image shows the same averaging and edge rule down a column.
        assertArrayEquals(new int[]{0, 0, 0, 30, 60}, blur(1, 5, 0, 0, 0, 0, 90));
        // In 3 x 3, every pixel's window, with repeated edges, contains the centre exactly once:
        // 90 / 9 = 10 everywhere.
        assertArrayEquals(new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10}, blur(3, 3, 0, 0, 0, 0, 90, 0, 0, 0, 0));
    }

    @Test
    public void sampleSizeFollowsImageSizeAndScreenDensity() throws Exception {
        // 700x500 decodes whole, 800x600 is halved to 400, and 1600x100 is quartered to 400 even
        // though its height is small.
        assertEquals(700, sampledWidth(700, 500));
        assertEquals(400, sampledWidth(800, 600));
        assertEquals(400, sampledWidth(1600, 100));
        // At density 480, larger images are kept: 1200 stays whole, 1400 is halved to 700, and
        // 3200 is quartered to 800.
        AppUtils.screenDensity = 480;
        assertEquals(1200, sampledWidth(1200, 100));
        assertEquals(700, sampledWidth(1400, 100));
        assertEquals(800, sampledWidth(3200, 100));
        // decodeScaledFile keeps 3000 at full width but halves 3200 to 1600.
        assertEquals(3000, BitmapUtils.decodeScaledFile(file(3000, 10, Bitmap.CompressFormat.PNG)).getWidth());
        assertEquals(1600, BitmapUtils.decodeScaledFile(file(3200, 10, Bitmap.CompressFormat.PNG)).getWidth());
    }

    @Test
    public void exifOrientationGivesClockwiseRotation() throws Exception {
        String jpeg = file(40, 20, Bitmap.CompressFormat.JPEG);
        assertEquals(0, BitmapUtils.readExifRotation(jpeg));
        // Each pair is an EXIF orientation value and the expected clockwise degrees; 2, a mirror
        // with no turn, gives 0.
        int[][] cases = {{6, 90}, {3, 180}, {8, 270}, {2, 0}};
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(jpeg);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            assertEquals(c[1], BitmapUtils.readExifRotation(jpeg));
        }
        // A file that cannot be read gives 0 instead of throwing.
        assertEquals(0, BitmapUtils.readExifRotation(jpeg + ".missing"));
        // Turning the 40x20 image by 90 degrees swaps it to 20x40.
        Bitmap turned = BitmapUtils.rotateBitmap(90, BitmapUtils.decodeSampledFile(jpeg));
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertTrue(Color.red(turned.getPixel(10, 5)) > 200); // the left half turns to the top
        assertTrue(Color.blue(turned.getPixel(10, 35)) > 200);
    }

    @Test
    public void greyscalePhotoDecodesWithItsGreys() throws Exception {
        // A single-channel grey PNG, so each decoder must expand every grey sample into equal R, G
        // and B.
        BufferedImage grey = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++) grey.getRaster().setSample(x, y, 0, x < 20 ? 200 : 50);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grey.png");
        ImageIO.write(grey, "png", f);
        for (Bitmap b : new Bitmap[]{BitmapUtils.decodeSampledFile(f.getPath()), BitmapUtils.decodeScaledFile(f.getPath())}) {
            assertEquals(Color.rgb(200, 200, 200), b.getPixel(5, 5));
            assertEquals(Color.rgb(50, 50, 50), b.getPixel(30, 5));
        }
    }
}
