package com.quaronia.blurphoto.activity;

import android.content.Intent;

import com.quaronia.blurphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Intent tap(StartActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routingButtonsOpenTheirScreens() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        Intent single = tap(activity, R.id.single_select);
        assertEquals(ImageSingleSelectorActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(1, single.getIntExtra("ActivityFlag", 0));
        Intent multi = tap(activity, R.id.multi_select);
        assertEquals(ImageSingleSelectorActivity.class.getName(), multi.getComponent().getClassName());
        assertEquals(2, multi.getIntExtra("ActivityFlag", 0));
        assertEquals(ProjectActivity.class.getName(), tap(activity, R.id.project_button).getComponent().getClassName());
        assertEquals(AboutMeActivity.class.getName(), tap(activity, R.id.about).getComponent().getClassName());
    }
}
