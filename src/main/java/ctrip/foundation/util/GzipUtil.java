/*
 * Wraps GZIP streams from java.util.zip around in-memory byte arrays. compress writes one gzip
 * stream and uncompress reads one back, and each returns a new array built from a
 * ByteArrayOutputStream.
 */
package ctrip.foundation.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    /**
     * 压缩
     */
    public static byte[] compress(byte[] data, byte[] bys) throws IOException {
        byte[] buffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOS = new GZIPOutputStream(baos);
        // The optional second array goes into the same gzip stream after data, so uncompress gives
        // back data followed by bys as one array.
        gzipOS.write(data);
        if (bys != null && bys.length > 0) {
            gzipOS.write(bys);
        }
        // Closing the gzip stream writes its trailer, so the buffer must be taken only after this
        // close.
        gzipOS.close();
        buffer = baos.toByteArray();
        baos.close();
        return buffer;
    }

    /**
     * 解压
     */
    public static byte[] uncompress(byte[] data) throws IOException {
        byte[] buffer;
        // Null or empty input returns an empty array and is never parsed as gzip.
        if (data == null || data.length <= 0) {
            buffer = new byte[0];
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gzipOS = new GZIPInputStream(bis);
            byte[] cache = new byte[1024];
            int numReaded;
            while (true) {
                // Each pass reads up to 1024 decompressed bytes. A negative count marks end of
                // stream, and only the bytes actually read are copied.
                numReaded = gzipOS.read(cache);
                if (numReaded < 0) {
                    break;
                }
                baos.write(cache, 0, numReaded);
            }
            gzipOS.close();
            buffer = baos.toByteArray();
            baos.close();
            bis.close();
        }
        return buffer;
    }
}
