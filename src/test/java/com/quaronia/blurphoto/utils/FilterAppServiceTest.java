/*
 * Checks that FilterAppService fills AppUtils.appList from the installed packages and then stops
 * itself. install puts packages with chosen ApplicationInfo flags into the shadow package manager.
 * run starts the service through a ServiceController, then polls with short sleeps and main-looper
 * idles until appList refers to a new object. The helpers are public and static so other tests can
 * reuse them.
 */
package com.quaronia.blurphoto.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterAppServiceTest {

    /** Installs a package with these ApplicationInfo flags in the host's package manager. */
    public static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts FilterAppService as Android does and waits (up to 5 s) until it has filled AppUtils.appList. */
    public static FilterAppService run() throws InterruptedException {
        // A fresh list is put in place and kept, so the loop can spot the service's result by
        // identity: it ends once appList is any other object.
        ArrayList<AppInfo> before = AppUtils.appList = new ArrayList<>();
        ServiceController<FilterAppService> controller = Robolectric.buildService(FilterAppService.class).create().startCommand(0, 1);
        // 500 tries of 10 ms make the 5 s limit; idling the main looper runs anything the service
        // posted to it.
        for (int i = 0; i < 500 && AppUtils.appList == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if appList was never replaced within the time limit.
        assertNotSame(before, AppUtils.appList);
        return controller.get();
    }

    private static boolean listed(String packageName) {
        for (AppInfo app : AppUtils.appList) {
            if (app.getPackageName().equals(packageName)) return true;
        }
        return false;
    }

    @Test
    public void serviceListsUserAndUpdatedSystemAppsThenStops() throws Exception {
        // One package for each case: no flags, an updated system app, and a plain system app, the
        // same cases AppUtilsTest covers.
        install("com.whatsapp", 0);
        install("com.twitter.android", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.android.settings", ApplicationInfo.FLAG_SYSTEM);
        FilterAppService service = run();
        assertTrue(listed("com.whatsapp"));
        assertTrue(listed("com.twitter.android"));
        assertFalse(listed("com.android.settings"));
        // Stopping is polled the same way, because it may happen after the list is set.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
