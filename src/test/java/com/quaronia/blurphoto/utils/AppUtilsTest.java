/*
 * Checks AppUtils.isAllowedApp on bare ApplicationInfo flags: a user app (no flags) and an updated
 * system app are accepted, and a system app without the update flag is rejected.
 */
package com.quaronia.blurphoto.utils;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static boolean allowed(int flags) {
        ApplicationInfo info = new ApplicationInfo();
        info.flags = flags;
        return AppUtils.isAllowedApp(info);
    }

    @Test
    public void allowsUserAndUpdatedSystemAppsButNotPlainSystemApps() {
        assertTrue(allowed(0));
        assertTrue(allowed(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
        assertFalse(allowed(ApplicationInfo.FLAG_SYSTEM));
    }
}
