/*
 * Robolectric tests for the share screen shown after a photo is saved. Each test opens the screen
 * on a freshly written 40x40 photo and taps its buttons. The tests check the preview, the viewer
 * launch, closing and going home, direct sharing to installed apps only, the general share
 * chooser, promotion links that match the home screen's, and the rate prompt on the twentieth
 * start. writePhoto and near are package-visible because the viewer test uses them too.
 */
package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;
import com.quaronia.blurphoto.utils.FilterAppServiceTest;
import com.quaronia.blurphoto.utils.RateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Written again before every test, since one test deletes it.
     */
    private File photo;

    /** A saved 40x40 JPEG, red on the left half and blue on the right, in Pictures/BlurPhotos. */
    static File writePhoto(String name) throws Exception {
        // The storage state is set to mounted before the public Pictures directory is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BlurPhotos");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Stride 20, x 20, y 0, width 20 and height 40 cover columns 20 to 39 of every row, which
        // takes exactly the 800 pixels supplied.
        bitmap.setPixels(blue(20 * 40), 0, 20, 20, 0, 20, 40);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 is still lossy JPEG, which is why colours are checked with near.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /** Equal but for JPEG's small error in each channel. */
    static boolean near(int expected, int actual) {
        // Compares the four 8-bit channels (blue, green, red, alpha as the shift grows); any
        // channel off by more than 24 fails. For example, expected 0xFFFF0000 against 0xFFF00A05
        // differs by 15, 10 and 5 and passes.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((expected >>> shift & 255) - (actual >>> shift & 255)) > 24) return false;
        }
        return true;
    }

    private static int[] blue(int n) {
        int[] pixels = new int[n];
        Arrays.fill(pixels, Color.BLUE);
        return pixels;
    }

    @Before
    public void setUp() throws Exception {
        photo = writePhoto("saved.jpg");
        // Static state carries between tests: an empty app list means no direct-share target is
        // known, and the rate dialog's click count starts from zero.
        AppUtils.appList = new ArrayList<>();
        RateDialog.clickCount = 0;
    }

    private ShareActivity open(String path) {
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("extra_output", path)).setup().get();
    }

    private Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started no activity; the direct-share test relies on this.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The SEND intent inside the chooser that a share button started. */
    private Intent sent(Intent chooser) {
        // Share buttons start a chooser that wraps the actual SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareScreenShowsPhotoClosesGoesHomeAndOpensViewer() {
        // The start and main screens are created first so the test can later check that going home
        // finishes them.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(photo.getPath()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putStringArrayListExtra("select_result", paths)).setup().get();
        ShareActivity share = open(photo.getPath());
        ImageView preview = share.findViewById(R.id.sapling_image);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // x 5 and x 35 on row 20 fall well inside the red and blue halves.
        assertTrue(near(Color.RED, shown.getPixel(5, 20)) && near(Color.BLUE, shown.getPixel(35, 20)));

        Intent viewer = tap(share, R.id.sapling_image);
        assertEquals(PicViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo.getPath(), viewer.getStringExtra("image_file"));
        Rect rect = new Rect();
        preview.getGlobalVisibleRect(rect);
        assertFalse(rect.isEmpty());
        // The viewer gets the preview's on-screen rectangle, which must be non-empty, to start its
        // zoom from.
        assertEquals(rect, viewer.getParcelableExtra("rect"));
        assertEquals(ImageView.ScaleType.FIT_CENTER, viewer.getSerializableExtra("scaleType"));

        share.findViewById(R.id.btn1).performClick();
        assertTrue(share.isFinishing());
        // A finished screen is opened anew before checking that Back also finishes it.
        share = open(photo.getPath());
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(share.isFinishing());

        ShareActivity again = open(photo.getPath());
        Intent home = tap(again, R.id.btn_home_1);
        assertTrue(again.isFinishing());
        assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
        StartActivity opened = Robolectric.buildActivity(StartActivity.class, home).setup().get();
        // Idling the main looper delivers whatever the new home screen posts, after which both
        // earlier screens are finishing and the new one is not.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
        assertTrue(main.isFinishing());
        assertFalse(opened.isFinishing());
    }

    @Test
    public void directShareGoesToAnInstalledAppOnly() throws Exception {
        // None of the four packages is installed yet, so each button shows one more toast and
        // starts nothing.
        FilterAppServiceTest.run();
        ShareActivity share = open(photo.getPath());
        String[] packages = {"com.instagram.android", "com.twitter.android", "com.whatsapp", "com.facebook.katana"};
        int[] buttons = {R.id.instagram, R.id.twitter, R.id.whatsapp, R.id.facebook};
        for (int i = 0; i < 4; i++) {
            assertNull(tap(share, buttons[i]));
            assertEquals(i + 1, ShadowToast.shownToastCount());
        }
        assertEquals("You have not installed this app", ShadowToast.getTextOfLatestToast());

        // After installing the packages and running the scan again, a new screen is opened so the
        // buttons see the new list.
        for (String name : packages) FilterAppServiceTest.install(name, 0);
        FilterAppServiceTest.run();
        share = open(photo.getPath());
        for (int i = 0; i < 4; i++) {
            Intent send = sent(tap(share, buttons[i]));
            assertEquals(packages[i], send.getPackage());
            assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void moreSharesTheFileOrNothingWhenItIsMissing() {
        ShareActivity share = open(photo.getPath());
        Intent send = sent(tap(share, R.id.more_share));
        // With no package set, the chooser offers every app that can take the photo.
        assertNull(send.getPackage());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Robolectric's decodeFile creates a missing file, so the file goes missing after the screen opens.
        assertTrue(photo.delete());
        // Once the file is gone, the same button still sends, but with no stream attached.
        assertNull(sent(tap(share, R.id.more_share)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void promotionsOpenStoreLinksAsTheHomeScreenDoes() {
        ShareActivity share = open(photo.getPath());
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The two arrays pair up: share button i must start an intent that filterEquals the home
        // screen's button i, comparing action, data, type, package, component and categories but
        // not extras.
        int[] buttons = {R.id.editor_layout, R.id.camera_layout, R.id.collage_layout, R.id.splash_layout, R.id.Scamera_layout};
        int[] home = {R.id.editor, R.id.camera, R.id.collage, R.id.splash, R.id.scamera};
        for (int i = 0; i < buttons.length; i++) {
            Intent store = tap(share, buttons[i]);
            assertTrue(store.filterEquals(tap(start, home[i])));
            assertEquals("com.android.vending", store.getPackage());
        }
        // This promotion has no home-screen twin, so only its store link is checked.
        assertEquals(Uri.parse("market://details?id=me.dawson.promosaic"), tap(share, R.id.diy_layout).getData());

        // With activity checking on, only intents that resolve can start. The store intent no
        // longer resolves, and the page URL registered for the browser does.
        shadowOf(share.getApplication()).checkActivities(true); // no store app: the web page in a browser
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.camera.scamera");
        shadowOf(share.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        Intent web = tap(share, R.id.Scamera_layout);
        assertEquals(page, web.getData());
        assertTrue(web.filterEquals(tap(start, R.id.scamera)));
    }

    @Test
    public void twentiethStartShowsTheRatePrompt() {
        ActivityController<ShareActivity> controller =
                Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("extra_output", photo.getPath())).setup();
        // restart() runs onRestart and onStart.
        for (int i = 1; i < 19; i++) controller.pause().stop().restart().resume();
        assertNull(ShadowDialog.getLatestDialog());
        // The twentieth start shows the rate dialog.
        controller.pause().stop().restart().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.rate_button));
        // Showing the prompt does not count as a click.
        assertEquals(0, RateDialog.clickCount);
    }
}
