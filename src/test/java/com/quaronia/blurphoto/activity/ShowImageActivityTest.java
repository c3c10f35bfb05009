/*
 * Exercises the full-screen image pager through Robolectric. Each test seeds three image files
 * with the shared Photos helpers, opens the pager with the same extras the project screen uses,
 * and drives it with touches, flings and button clicks. The current page is read from the
 * RecyclerView's LinearLayoutManager, and outgoing intents come from the activity's shadow. The
 * rate prompt's static RateDialog fields are reset before each test, because as statics they keep
 * their values from one activity instance to the next.
 */
package com.quaronia.blurphoto.activity;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.Color;
import android.support.v7.widget.*;
import android.view.MotionEvent;
import android.view.View;

import com.donkingliang.imagesingleselector.entry.Image;
import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;
import com.quaronia.blurphoto.utils.RateDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import static com.quaronia.blurphoto.Photos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {
    private ArrayList<String> paths = new ArrayList<String>();

    @Before
    public void photos() throws Exception {
        host(true);
        // These counters are static, so a click count or dismissal left by an earlier test would
        // change when the prompt appears.
        RateDialog.clickCount = 0;
        RateDialog.openedStore = RateDialog.rateDismissed = false;
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            // The third argument drops as the list grows: 300 for red, 299 for green, 298 for
            // blue.
            paths.add(add("Pictures/Blur_Photos", color, 300 - paths.size()));
        }
    }

    /** Opens the pager the way ProjectActivity does. */
    private ActivityController<ShowImageActivity> open(int position) throws Exception {
        // Image entries are built from the same paths, so the "select_result" list and the images
        // extra describe identical pages.
        ArrayList<Image> images = new ArrayList<Image>();
        for (String path : paths) {
            images.add(new Image(path));
        }
        Intent intent = new Intent().putStringArrayListExtra("select_result", paths)
                .putExtra(AppUtils.imagesKey, images).putExtra(AppUtils.positionKey, position);
        // setup() runs create, start and resume, so the returned pager is laid out at the
        // requested position.
        return Robolectric.buildActivity(ShowImageActivity.class, intent).setup();
    }

    private RecyclerView pager(ShowImageActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.pager);
    }

    /** Swipes (a short drag, then a fling) and returns the page shown. */
    private int swipe(ShowImageActivity activity, int velocity) throws Exception {
        // The short scroll is the velocity divided by 100; for example, 5000 gives 50 px forward
        // and -5000 gives 50 px back.
        pager(activity).scrollBy(velocity / 100, 0);
        pager(activity).fling(velocity, 0);
        run(500);
        // This returns -1 when no page is fully visible, so a pager that has not settled fails the
        // callers' page assertions.
        return ((LinearLayoutManager) pager(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void slowDragSharesThePageItSettlesOn() throws Exception {
        ShowImageActivity activity = open(0).get();
        for (int i = 0; i <= 30; i++) { // 200 px left in 2 s, then held still for 1 s and let go
            // The first event is DOWN, the last (i = 30) is UP, and every event in between is
            // MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 30 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 100 ms apart. x moves from 250 by 10 px per event until i = 20 (x = 50),
            // then stays at 50 for the last ten events, so the finger is still when it lifts.
            pager(activity).dispatchTouchEvent(MotionEvent.obtain(0, i * 100, action, 250 - 200f * Math.min(i, 20) / 20, 100, 0));
        }
        run(500);
        assertEquals(1, ((LinearLayoutManager) pager(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Share must use the page the pager settled on (1), not the position it was opened with
        // (0).
        activity.findViewById(R.id.share_button).performClick();
        // The started intent is a chooser, and its EXTRA_INTENT holds the actual share intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + paths.get(1), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void pagesTogglesBarsSharesEditsAndDeletes() throws Exception {
        ShowImageActivity activity = open(1).get();
        View top = activity.findViewById(R.id.top_bar), bottom = activity.findViewById(R.id.bottom_bar);
        // The first tap hides both bars and the second shows them again, so each tap toggles them.
        tap(pager(activity), 1);
        assertTrue(!top.isShown() && !bottom.isShown());
        tap(pager(activity), 1);
        assertTrue(top.isShown() && bottom.isShown());

        // Opened on page 1, a forward swipe at 5000 lands on the last page, index 2.
        assertEquals(2, swipe(activity, 5000));
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + paths.get(2), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Edit passes the whole path list plus the current index, so the editor opens on the image
        // being shown.
        activity.findViewById(R.id.edit_button).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(paths, editor.getStringArrayListExtra("select_result"));
        assertEquals(2, editor.getIntExtra("imagePosition", -1));

        // The second pager opens on the last page and needs two backward swipes to reach page 0;
        // only the second result is checked.
        ShowImageActivity other = open(2).get();
        swipe(other, -5000);
        assertEquals(0, swipe(other, -5000));
        String twin = add("Pictures/Blur-Photos", Color.GRAY, 300); // its path differs only where the other has _
        // The twin is created before the delete, so the test can check that only the file at the
        // exact path of page 0 is removed.
        other.findViewById(R.id.delete_button).performClick();
        // Nothing is deleted until the confirm dialog's positive button is pressed.
        assertTrue(new File(paths.get(0)).exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(20);
        assertFalse(new File(paths.get(0)).exists());
        assertTrue(new File(twin).exists());
        // Four files were added (the three seeded images plus the twin); after the delete, rows()
        // reports 3.
        assertEquals(3, rows());
        assertTrue(other.isFinishing());
    }

    /** Brings the pager back to the front that many times; returns the latest dialog. */
    private AlertDialog start(ActivityController<ShowImageActivity> pager, int times) {
        // Each pause, stop, restart and resume cycle counts as one more return to the front.
        for (int i = 0; i < times; i++) {
            pager.pause().stop().restart().resume();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void twentiethStartAsksForRating() throws Exception {
        ActivityController<ShowImageActivity> pager = open(0);
        // setup() was the first start, and 18 more make 19 with no dialog yet; the next start, the
        // 20th, shows it.
        assertNull(start(pager, 18));
        AlertDialog rate = start(pager, 1);
        // Three more starts happen while the prompt is still open.
        start(pager, 3);
        // "Remind" closes the prompt, marks it dismissed and resets the click count to zero.
        rate.findViewById(R.id.remind_button).performClick();
        assertTrue(RateDialog.rateDismissed && RateDialog.clickCount == 0 && !rate.isShowing());
        // getLatestAlertDialog still returns the same object after 40 more starts, so a dismissed
        // prompt creates no new dialog.
        assertSame(rate, start(pager, 40));

        // The app restarts: the prompt's state is in memory only.
        RateDialog.rateDismissed = false;
        RateDialog.clickCount = 0;
        // With both fields cleared, 20 more starts bring the prompt back.
        rate = start(pager, 20);
        rate.findViewById(R.id.rate_button).performClick();
        Intent store = shadowOf(pager.get()).getNextStartedActivity();
        // The rate button opens a market: link for the app's own id, addressed to the store
        // package.
        assertEquals("market://details?id=com.quaronia.blurphoto com.android.vending", store.getDataString() + " " + store.getPackage());
        assertTrue(RateDialog.openedStore && !rate.isShowing());
        // After the store was opened, 40 more starts create no new prompt.
        assertSame(rate, start(pager, 40));
    }
}
