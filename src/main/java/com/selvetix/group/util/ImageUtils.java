package com.selvetix.group.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the single-image picker: EXIF rotation, thumbnails and scaled copies.
 * The copy makers return the written path, or "" when nothing could be written.
 */
public class ImageUtils {

    /** Longest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIZE = 200;
    /** Longest side of a scaled copy, in pixels. */
    public static final int SCALED_SIZE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Turns the photo upright by its EXIF orientation and writes it back in place, with the
     * orientation tag reset. A photo already upright, or one that cannot be read, is left as it is.
     */
    public static void rotatePhoto(String path) {
        int degree = readPictureDegree(path);
        if (degree == 0) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (saveJpeg(rotated, path)) {
            try {
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Degrees the EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static String createThumbnail(String srcPath, String dstPath) {
        return scaleTo(srcPath, dstPath, THUMBNAIL_SIZE);
    }

    /**
     * Writes a copy of srcPath whose longest side is at most SCALED_SIZE. With deleteSource the
     * original is removed once the copy exists.
     */
    public static String compressImageByScaleSize(String srcPath, String dstPath, boolean deleteSource) {
        String result = scaleTo(srcPath, dstPath, SCALED_SIZE);
        if (deleteSource && !TextUtils.isEmpty(result) && !srcPath.equals(result)) {
            new File(srcPath).delete();
        }
        return result;
    }

    private static String scaleTo(String srcPath, String dstPath, int maxSide) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath) || !new File(srcPath).exists()) {
            return "";
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return "";
        }
        int longest = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (longest / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
        if (bitmap == null) {
            return "";
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > maxSide) {
            float scale = (float) maxSide / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return saveJpeg(bitmap, dstPath) ? dstPath : "";
    }

    private static boolean saveJpeg(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
