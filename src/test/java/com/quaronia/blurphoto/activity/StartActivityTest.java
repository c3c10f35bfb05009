/*
 * Checks the launcher screen's buttons through Robolectric. Each click is followed by reading the
 * next started intent from the activity's shadow, so every assertion sees only the intent that
 * click produced. Routing buttons must open the selector, project and about screens with the right
 * extras. Store-link buttons are checked with activity resolution turned on: first with no
 * handler, then with a web handler, then with the store app. The back key and a "receiver_finish"
 * broadcast must each finish the activity.
 */
package com.quaronia.blurphoto.activity;

import android.content.*;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quaronia.blurphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Intent tap(StartActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started; the store test relies on the null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routingButtonsOpenTheirScreens() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        Intent single = tap(activity, R.id.single_select);
        assertEquals(ImageSingleSelectorActivity.class.getName(), single.getComponent().getClassName());
        // Both selection buttons open the same selector and differ only in "ActivityFlag": 1 for
        // single, 2 for multi.
        assertEquals(1, single.getIntExtra("ActivityFlag", 0));
        Intent multi = tap(activity, R.id.multi_select);
        assertEquals(ImageSingleSelectorActivity.class.getName(), multi.getComponent().getClassName());
        assertEquals(2, multi.getIntExtra("ActivityFlag", 0));
        assertEquals(ProjectActivity.class.getName(), tap(activity, R.id.project_button).getComponent().getClassName());
        Intent about = tap(activity, R.id.about);
        assertEquals(AboutMeActivity.class.getName(), about.getComponent().getClassName());
        // The about intent is fed into a new activity to check the name and version texts it
        // shows.
        AboutMeActivity aboutScreen = Robolectric.buildActivity(AboutMeActivity.class, about).setup().get();
        assertEquals("Blur Photo", ((TextView) aboutScreen.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());
    }

    /** Installs an app whose activity views links of that scheme. */
    private void install(String packageName, String scheme) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a component named "View" in the given package, or returns the one already
        // registered.
        ComponentName viewer = packages.addActivityIfNotPresent(new ComponentName(packageName, "View")).getComponentName();
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // ACTION_VIEW plus CATEGORY_DEFAULT and the scheme is what an implicit startActivity needs
        // for this activity to resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeButtonsOpenStoreThenWebThenToast() throws Exception {
        // With checkActivities(true), an intent that no installed activity handles is not started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // With no handler installed, nothing starts and the no-app toast shows instead.
        assertNull(tap(activity, R.id.collage));
        assertEquals(activity.getString(R.string.msg_no_app_found), ShadowToast.getTextOfLatestToast());
        install("browser", "https");
        // With only an https handler, the button falls back to the store's web page for that id.
        assertEquals("https://play.google.com/store/apps/details?id=com.camera.scamera", tap(activity, R.id.scamera).getDataString());

        // Once the store package handles market: links, every button must target it directly.
        install("com.android.vending", "market");
        String[] ids = {"com.photo.collage.photo.grid", "com.quaronia.camera", "com.quaronia.photo.editor",
                "com.quaronia.blurphoto", "com.color.splash.colorsplash", "com.camera.scamera"};
        int[] buttons = {R.id.collage, R.id.camera, R.id.editor, R.id.self, R.id.splash, R.id.scamera};
        // The arrays are parallel: buttons[i] must open the listing for ids[i].
        for (int i = 0; i < 6; i++) {
            Intent store = tap(activity, buttons[i]);
            assertEquals("android.intent.action.VIEW market://details?id=" + ids[i] + " com.android.vending",
                    store.getAction() + " " + store.getDataString() + " " + store.getPackage());
        }
    }

    @Test
    public void backAndFinishBroadcastCloseIt() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        StartActivity other = Robolectric.setupActivity(StartActivity.class);
        // The broadcast is delivered on the main looper, so the looper is idled before the check.
        other.sendBroadcast(new Intent("receiver_finish"));
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
    }
}
