package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.content.res.Resources;

public class PxDipUtil {
    private PxDipUtil() {
    }

    /** Screen density (dip to px factor) of the context, 1.0 without one. */
    public static float getDesity(Context context) {
        if (context == null) {
            return 1.0f;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    /** Pixels to dip on this device's screen, rounded. */
    public static int formatPxToDip(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1.0f;
        }
        return Math.round(px / density);
    }
}
