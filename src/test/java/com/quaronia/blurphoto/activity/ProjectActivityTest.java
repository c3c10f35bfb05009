/*
 * Robolectric tests for the saved-photo grid screen. Only photos in Pictures/BlurPhotos are
 * listed, in a two-column staggered grid, with the path stored as newer ahead of the one stored as
 * older. A tap opens the pager with the whole list and the tapped position; in delete mode a tap
 * removes the file instead. The screen reloads to an empty grid once the album is gone, and a
 * refused storage permission leads either to app settings or to closing. Photo setup, waiting,
 * tapping and deletion come from the static Photos helpers.
 */
package com.quaronia.blurphoto.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.*;
import android.view.View;

import com.donkingliang.imagesingleselector.entry.Image;
import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.*;

import static android.content.DialogInterface.*;
import static com.quaronia.blurphoto.Photos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    private RecyclerView grid(ProjectActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void showsSavedPhotosOpensThemAndDeletesInDeleteMode() throws Exception {
        // Here and in the first two tests the argument is true; with false, the refusal test sees
        // a permission request instead.
        host(true);
        // This photo lies outside the album, so two items are expected, not three.
        add("DCIM/Camera", Color.RED, 400);
        String newer = add("Pictures/BlurPhotos", Color.GREEN, 300);
        String older = add("Pictures/BlurPhotos", Color.BLUE, 200);
        ProjectActivity activity = Robolectric.setupActivity(ProjectActivity.class);
        RecyclerView grid = grid(activity);
        waitForItems(grid, 2);
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Position 1 holds the older photo. The pager gets every path in grid order, the same list
        // as Image objects, and the tapped index.
        tap(grid, 1);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(Arrays.asList(newer, older), pager.getStringArrayListExtra("select_result"));
        assertEquals(older, ((ArrayList<Image>) pager.getSerializableExtra(AppUtils.imagesKey)).get(1).getPath());
        assertEquals(1, pager.getIntExtra(AppUtils.positionKey, -1));

        activity.findViewById(R.id.btnSingle).performClick();
        assertEquals(ImageSingleSelectorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // run(50) gives the grid time to rebind its items, so the delete mark is showing before
        // the check.
        activity.findViewById(R.id.btnToggle).performClick();
        run(50);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.delete_mark).getVisibility());
        // In delete mode a tap at 0 removes the newer photo rather than opening it: the file goes,
        // the grid drops to one item, and no screen is started.
        tap(grid, 0);
        waitForItems(grid, 1);
        assertFalse(new File(newer).exists());
        // Three photos were added and one deleted, leaving two rows.
        assertEquals(2, rows());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutBlurPhotosAlbumShowsNothing() throws Exception {
        host(true);
        add("DCIM/Camera", Color.RED, 100);
        ProjectActivity fresh = Robolectric.setupActivity(ProjectActivity.class);
        // run(300) allows the load to finish; the grid stays empty because only the Camera photo
        // exists.
        run(300);
        assertEquals(0, grid(fresh).getAdapter().getItemCount());

        // The album goes: its last photo is deleted in the pager, then the screen comes back to the front and reloads.
        add("Pictures/BlurPhotos", Color.BLUE, 200);
        // The controller is kept so the screen can be sent to the back and brought to the front
        // again.
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        RecyclerView grid = grid(controller.get());
        waitForItems(grid, 1);
        tap(grid, 0);
        deleteInPager(shadowOf(controller.get()).getNextStartedActivity());
        // Coming back to the front makes the screen reload, and the album now has no photos left.
        controller.pause().stop().restart().resume();
        run(300);
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void refusedStorageAsksForSettingsOrCloses() throws Exception {
        host(false);
        ProjectActivity activity = Robolectric.setupActivity(ProjectActivity.class);
        // Storage is not held, so creating the screen asks for it with request code 17.
        assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clearing earlier starts ensures the next started activity read below is the one the
        // dialog launches.
        shadowOf(activity).clearNextStartedActivities();
        // A grant result of -1 is a denial and brings up the dialog.
        activity.onRequestPermissionsResult(17, null, new int[]{-1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        run(20);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings page opens on this app's own package.
        assertEquals("package:com.quaronia.blurphoto", settings.getDataString());
        assertFalse(activity.isFinishing());

        // A second refusal shows the dialog again; its negative button closes the screen.
        activity.onRequestPermissionsResult(17, null, new int[]{-1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        run(20);
        assertTrue(activity.isFinishing());
    }
}
