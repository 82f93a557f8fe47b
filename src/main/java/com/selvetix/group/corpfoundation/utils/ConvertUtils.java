package com.selvetix.group.corpfoundation.utils;

import android.content.res.Resources;

/**
 * dp/px conversion with the device's display density (Resources.getSystem()), rounded to the
 * nearest pixel or dp.
 */
public class ConvertUtils {

    public static int dipToPx(float dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
    }

    public static int pxToDip(float px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / density + (px >= 0 ? 0.5f : -0.5f));
    }
}
