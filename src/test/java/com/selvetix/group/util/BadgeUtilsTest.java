package com.selvetix.group.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * On a Huawei device the badge count goes to the launcher's badge provider; without that
 * provider the call fails inside BadgeUtils and the app carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeUtilsTest {

    /** The Huawei launcher's side, recording the call. */
    public static class LauncherBadgeProvider extends ContentProvider {
        static String method;
        static Bundle extras;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            LauncherBadgeProvider.method = method;
            LauncherBadgeProvider.extras = extras;
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void huaweiBadgeGoesToLauncherProviderAndItsAbsenceIsNoCrash() {
        ShadowBuild.setManufacturer("HUAWEI");
        // No launcher provider: the provider call fails and is swallowed.
        BadgeUtils.setHWBadge(2);

        Robolectric.buildContentProvider(LauncherBadgeProvider.class).create("com.huawei.android.launcher.settings");
        BadgeUtils.setHWBadge(5);
        assertEquals("change_badge", LauncherBadgeProvider.method);
        assertNotNull(LauncherBadgeProvider.extras);
        assertEquals(5, LauncherBadgeProvider.extras.getInt("badgenumber"));
        assertEquals("com.selvetix.htkjtrip", LauncherBadgeProvider.extras.getString("package"));
    }
}
