package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.*;
import android.widget.ImageView;

import com.donkingliang.imagesingleselector.entry.Image;
import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

import unnamed.ImagePicker;

import static com.quaronia.blurphoto.Photos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSingleSelectorActivityTest {

    private RecyclerView grid(Activity picker, int count) throws Exception {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        waitForItems(grid, count);
        return grid;
    }

    private ActivityController<ImageSingleSelectorActivity> picker(int flag) {
        return Robolectric.buildActivity(ImageSingleSelectorActivity.class, new Intent().putExtra("ActivityFlag", flag)).setup();
    }

    @Test
    public void tapOpensEditorPagerOrReturnsThePhoto() throws Exception {
        host(true);
        String old = add("DCIM/Camera", Color.RED, 100);
        String newest = add("Pictures/BlurPhotos", Color.BLUE, 300);
        String middle = add("DCIM/Camera", Color.GREEN, 200);

        ImageSingleSelectorActivity single = picker(1).get();
        RecyclerView grid = grid(single, 3);
        ImageView tile = (ImageView) grid.getChildAt(0).findViewById(R.id.image);
        assertEquals(255, Color.blue(((BitmapDrawable) tile.getDrawable()).getBitmap().getPixel(8, 8)), 8);
        tap(grid, 1);
        Intent editor = shadowOf(single).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList(middle), editor.getStringArrayListExtra("select_result"));

        ActivityController<ImageSingleSelectorActivity> multi = picker(2);
        tap(grid(multi.get(), 3), 2);
        Intent pager = shadowOf(multi.get()).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(Arrays.asList(newest, middle, old), pager.getStringArrayListExtra("select_result"));
        assertEquals(old, ((ArrayList<Image>) pager.getSerializableExtra(AppUtils.imagesKey)).get(2).getPath());
        assertEquals(2, pager.getIntExtra(AppUtils.positionKey, -1));

        // The editor's replace picks through ImagePicker, for a result.
        MainActivity editorScreen = Robolectric.buildActivity(MainActivity.class).get();
        ImagePicker.pickImage(editorScreen, 2, true, 0);
        ActivityController<ImageSingleSelectorActivity> forResult = Robolectric.buildActivity(ImageSingleSelectorActivity.class, shadowOf(editorScreen).getNextStartedActivity());
        shadowOf(forResult.get()).setCallingActivity(new ComponentName(editorScreen, MainActivity.class));
        tap(grid(forResult.setup().get(), 3), 0);
        assertTrue(forResult.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forResult.get()).getResultCode());
        assertEquals(Arrays.asList(newest), shadowOf(forResult.get()).getResultIntent().getStringArrayListExtra("select_result"));

        // A photo deleted in the pager leaves the grid once the picker is back in front.
        deleteInPager(pager);
        multi.pause().stop().restart().resume();
        grid(multi.get(), 2);
    }

    @Test
    public void loadsOnlyOnceStorageIsGranted() throws Exception {
        host(false);
        add("DCIM/Camera", Color.RED, 100);
        ImageSingleSelectorActivity picker = picker(1).get();
        RecyclerView grid = grid(picker, 0);
        assertEquals(17, shadowOf(picker).getLastRequestedPermission().requestCode);
        picker.onRequestPermissionsResult(17, null, new int[]{-1});
        run(300);
        assertEquals(0, grid.getAdapter().getItemCount());
        picker.onRequestPermissionsResult(17, null, new int[]{0});
        waitForItems(grid, 1);
    }
}
