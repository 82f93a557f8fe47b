/*
 * Static helpers for the share module: loading, encoding and caching images, copying files, MD5
 * naming, showing toasts and deciding which share targets to offer. getShareBitmap is the main
 * image path. A web link goes to getShareIconFromWeb, which downloads once into a cache file under
 * getShareRootPath named by the link's MD5. A local path is decoded by getBitmap and re-encoded by
 * bmpToByteArray with a growing sample size. mRootPath is computed on the first call that has a
 * context and reused after that.
 */
package com.selvetix.group.share.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.qq.QQApi;
import com.selvetix.group.share.wechat.WeChatApi;
import com.selvetix.group.share.weibo.WeiboApi;
import com.selvetix.group.share.wxwork.WXWorkApi;
import com.selvetix.htkjtrip.share.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.request.GetRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShareUtil {
    /**
     * toHexString maps each 4-bit value 0..15 to its lowercase hex character by indexing this
     * table.
     */
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * generatorFileName builds names with this prefix, and trimShareFile deletes only files that
     * have it; the MD5-named download cache, made only of hex characters, is never matched.
     */
    private static final String PREFIX_FILE_NAME = "shareBitmap";
    /**
     * Stays null until getShareRootPath is called with a non-null context.
     */
    private static String mRootPath;

    /**
     * Encodes at JPEG quality 100; with isNeedRecycle the bitmap is recycled right after compress,
     * so the caller must not use it again. A failure to close the stream is only logged.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap,
                                        final boolean isNeedRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (isNeedRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Chooses LENGTH_LONG when the text is wider than the screen width minus 50dp minus 24px.
     * Example: a 1080px-wide screen at density 3 gives 1080 − 150 − 24 = 906px, so text measuring
     * 1000px gets the long duration. A null paint returns 0, the value of LENGTH_SHORT.
     */
    private static int computeMsgLength(Context context, TextView tv, CharSequence text) {
        Paint paint = tv.getPaint();
        if ( paint == null ) {
            return 0;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int[] wh = ShareUtil.getScreenSize(dm);
        int dip50 = ShareUtil.getPixelFromDip(dm, 50);
        int wcost = wh[0] - dip50 - 24;

        float textLen = paint.measureText(text, 0, text.length());
        return textLen > wcost ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    /**
     * 拷贝文件
     *
     */
    public static boolean copyFile(InputStream is, FileOutputStream fos) {
        // Both streams are closed whether or not the copy succeeds. Any IOException returns
        // false.
        byte[] buffer = new byte[1024 * 10];
        int length;
        try {
            // Copies in 10 KB chunks until read returns -1 at end of stream.
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            is.close();

            fos.flush();
            fos.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
        return false;
    }

    /**
     * sampleSize goes to inSampleSize, so 2 decodes at half width and half height; decodeFile
     * returns null when the file cannot be decoded.
     */
    public static Bitmap getBitmap(String saveFilePath, int sampleSize) {
        if ( TextUtils.isEmpty(saveFilePath) ) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(saveFilePath, options);
    }

    public static int[] getScreenSize(DisplayMetrics dm) {
        int[] size = new int[2];
        int wPixels = dm.widthPixels;
        int hPixels = dm.heightPixels;
        size[0] = wPixels;
        size[1] = hPixels;
        return size;
    }

    public static Bitmap getShareBitmap(final String imgLink) {
        try {
            // Anything starting with "http", including https, is loaded from the web with the app
            // context; anything else is treated as a file path. A null link throws, is caught
            // below and returns null.
            if ( imgLink.startsWith("http") ) {
                return ShareUtil.getShareIconFromWeb(CorpContextHolder.getContext(), imgLink);
            }

            File file = new File(imgLink);
            if ( !file.exists() ) {
                return null;
            }
            // Downsample until the encoded JPEG is at most 32 KB
            int sampleSize = 1;
            Bitmap bitmap = getBitmap(imgLink, sampleSize);
            byte[] bitmapByteArr = bmpToByteArray(bitmap, false);
            // Each pass doubles sampleSize (1, 2, 4, 8…), halving the decoded width and height,
            // until the JPEG fits. The last decoded bitmap is returned, not the bytes. If a decode
            // returns null, compress throws and the method returns null.
            while ( bitmapByteArr.length > 0x8000 ) {
                sampleSize *= 2;
                bitmap = getBitmap(imgLink, sampleSize);
                bitmapByteArr = bmpToByteArray(bitmap, false);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据链接从网络上获取分享图标
     * @param context 上下文
     * @param iconLink 图标链接
     * @return 图标对应的bitmap
     */
    public static Bitmap getShareIconFromWeb(final Context context,
                                             final String iconLink) {
        // Zero for both targets skips the scaling branch, so the cached file is decoded at full
        // size.
        return getShareIconFromWeb(context, iconLink, 0f, 0f);
    }

    public static String getShareRootPath(Context context) {
        // Builds external storage root, then the package name, then Share, ending with a separator
        // so file names can be appended directly.
        if ( mRootPath == null && context != null ) {
            mRootPath = Environment.getExternalStorageDirectory() + File.separator
                    + context.getPackageName() + File.separator
                    + "Share" + File.separator;
        }
        return mRootPath;
    }

    /**
     * Weibo, QQ and WeChat are shown only when their app is installed and their configured id is
     * non-empty; Weibo also needs mounted external storage; WXWork needs only the installed app,
     * and every other type is shown.
     */
    public static boolean isShowShareBtWithShareType(ShareType mShareType) {
        switch (mShareType) {
            case ShareTypeSinaWeibo: {
                try {
                    return isSdCardExist()
                            && WeiboApi.generate(null).isInstalled()
                            && !TextUtils.isEmpty("YOUR_WEIBO_APP_KEY");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // on failure the Weibo button is hidden
            case ShareTypeQQ:
            case ShareTypeQQZone: {
                return QQApi.generate(null).isInstalled()
                        && !TextUtils.isEmpty("YOUR_QQ_APP_ID");
            }
            case ShareTypeWeixinCircle:
            case ShareTypeWeixinFriend: {
                return WeChatApi.generate(null).isInstalled()
                        && !TextUtils.isEmpty("YOUR_WECHAT_APP_ID");
            }
            case ShareTypeWXWork:
                return WXWorkApi.generate(null).isInstalled();

            default:
                return true;
        }
    }

    /**
     * A read-only mount reports a different state, so it counts as absent.
     */
    private static boolean isSdCardExist() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 生成32位MD5摘要
     */
    public static String md5(String string) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            try {
                messageDigest.update(string.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] bytes = messageDigest.digest();
            return toHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Each byte gives two characters, high nibble first. Masking before the unsigned shift
            // keeps negative bytes in range: (byte)0xA5 gives 'a' then '5'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Creates missing parent directories and writes the bitmap as JPEG at quality 90. Errors are
     * only logged, so the caller cannot tell whether the file was written.
     */
    public static void saveMyBitmap(final String bitName, final Bitmap mBitmap) {
        File f = new File(bitName);
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if ( fOut != null ) {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showToast(Context context,String msg) {
        if ( TextUtils.isEmpty(msg) ) {
            return;
        }
        // Uses a custom layout, centered on screen, with a duration chosen by computeMsgLength.
        Toast toast = new Toast(context);
        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.common_share_sdk_toast, null);
        TextView tv = (TextView)v.findViewById(R.id.toast_message);
        tv.setText(msg);
        toast.setView(v);
        toast.setDuration(computeMsgLength(context, tv, msg));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A null or non-directory argument is ignored; the results of the individual deletes are not
     * checked.
     */
    public static void trimShareFile(File shareDir) {
        if ( shareDir == null || !shareDir.isDirectory() ) {
            return;
        }
        File[] files = shareDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(PREFIX_FILE_NAME);
            }
        });
        if ( files != null ) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public static Bitmap getShareIconFromWeb(final Context context,
                                             final String iconLink,
                                             float scaleWidth,
                                             float scaleHeight) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // The cache path is the share root, then md5(link), then ".jpg", so a link fetched
            // once is decoded from disk afterwards with no network call. This first decode only
            // reads outWidth and outHeight.
            String shareFilePath = getShareRootPath(context) + md5(iconLink) + ".jpg";
            File shareFile = new File(shareFilePath);
            shareFile.getParentFile().mkdirs();
            if ( !shareFile.exists() ) {
                // execute runs the download synchronously and writes straight into the cache file;
                // a missing or non-200 response deletes that file and returns null.
                GetRequest<File> getRequest = OkGo.<File>get(iconLink);
                com.lzy.okgo.model.Response<File> response = getRequest.converter(new FileConvert(
                        shareFile.getParentFile().getAbsolutePath(), shareFile.getName())).adapt().execute();
                if (response == null || response.code() != 200) {
                    shareFile.delete();
                    return null;
                }
                shareFile = response.body();
                BitmapFactory.decodeFile(shareFile.getAbsolutePath(), opt);
            } else {
                BitmapFactory.decodeFile(shareFile.getAbsolutePath(), opt);
            }

            // The larger of the two ratios wins, so the image is shrunk the least. Example:
            // 800x600 with targets 200x150 gives ratios 0.25 and 0.25, scale 4, inSampleSize 4. A
            // ratio of 0.3 gives 3.33, truncated to 3.
            if ( scaleWidth > 0f || scaleHeight > 0f ) {
                float widthScale = 1f;
                if ( scaleWidth > 0f ) {
                    widthScale = scaleWidth / opt.outWidth;
                }
                float heightScale = 1f;
                if ( scaleHeight > 0f ) {
                    heightScale = scaleHeight / opt.outHeight;
                }
                float scale = Math.max(widthScale, heightScale);
                if ( scale > 0f ) {
                    scale = 1f / scale;
                } else {
                    scale = 1f;
                }
                opt.inSampleSize = (int)scale;
            }
            // The second decode reads pixels, using the sample size chosen above.
            opt.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(shareFile.getAbsolutePath(), opt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the path is built from the prefix and the current milliseconds; no file is created.
     */
    public static String generatorFileName(File shareDir) {
        File imageFile = new File(shareDir, PREFIX_FILE_NAME + System.currentTimeMillis() + ".jpg");
        return imageFile.getAbsolutePath();
    }

    public static Uri getFileUri(File file) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(CorpContextHolder.getContext(),
                    CorpContextHolder.getContext().getPackageName() + ".fileprovider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 50dp at density 2.625 is 131.25,
     * plus 0.5 gives 131.
     */
    public static int getPixelFromDip(DisplayMetrics dm, float dip) {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, dm) + 0.5f);
    }
}
