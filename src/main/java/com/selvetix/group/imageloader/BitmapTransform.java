/*
 * Picasso transformation that scales each bitmap to the display width while keeping its aspect
 * ratio; e.g. a 500x250 image on a 1080-wide display becomes 1080x540.
 */
package com.selvetix.group.imageloader;

import android.graphics.Bitmap;

import com.selvetix.group.corpfoundation.utils.Utils;
import com.squareup.picasso.Transformation;

public class BitmapTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap bitmap) {
        int targetWidth = Utils.getDisplayWidth();
        double aspectRatio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
        int targetHeight = (int) (targetWidth * aspectRatio);
        Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
        if (result != bitmap) {
            // The input is recycled only when a new bitmap was created, since recycling the one
            // being returned would leave Picasso with an unusable result.
            bitmap.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "transformation" + " " + "desiredWidth";
    }
}
