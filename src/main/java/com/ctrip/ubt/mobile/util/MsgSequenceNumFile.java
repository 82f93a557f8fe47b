/*
 * Stores one long sequence number in the first 8 bytes of a file and lets callers guard it with an
 * exclusive file lock. The constructor opens the file for read and write, creating it if absent.
 * Callers take lock(), then use read() and write(), then call unLock(). close() releases the
 * channel, and getNewChannel reopens the same file. I/O errors are logged, not thrown, and read
 * reports them as −1.
 */
package com.ctrip.ubt.mobile.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class MsgSequenceNumFile {

    private FileChannel channel = null;
    private RandomAccessFile raf = null;
    private File lockFile = null;

    public MsgSequenceNumFile(String filePath) {
        try {
            File myFile = new File(filePath);

            // A directory at the path is deleted and replaced by an empty file so the path can be
            // opened as a regular file.
            if (!myFile.exists()) {
                myFile.createNewFile();
            } else if (myFile.isDirectory()) {
                myFile.delete();
                myFile.createNewFile();
            }

            lockFile = myFile;
            raf = new RandomAccessFile(myFile, "rw");
            channel = raf.getChannel();
        }
        catch (IOException e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
            channel = null;
        }
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
            raf = null;
        }
    }

    public void getNewChannel() {
        close();
        try {
            raf = new RandomAccessFile(lockFile, "rw");
            channel = raf.getChannel();
        } catch (Throwable ex) {
            LogCatUtil.e("UBTMobileAgent", ex.getMessage(), ex);
        }
    }

    public FileLock lock() {
        if (channel != null) {
            try {
                // FileChannel.lock blocks until it holds an exclusive lock on the whole file. If
                // there is no channel or locking throws, null is returned.
                return channel.lock();
            } catch (Exception e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
            return null;
        } else {
            return null;
        }
    }

    public long read() {
        ByteBuffer dst = ByteBuffer.allocate(8);
        dst.clear();
        int rLen;
        try {
            // Reads always start at offset 0, so the value comes from the first 8 bytes whatever
            // the channel position was.
            channel.position(0);
            rLen = channel.read(dst);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            return -1L;
        }

        // A new or short file yields 0 as the starting number; for example, a freshly created
        // 0-byte file reads 0.
        if (rLen != 8) {
            return 0;
        }

        dst.flip();
        // Big-endian, the ByteBuffer default, which matches how write stores the value.
        return dst.getLong();
    }

    public void unLock(FileLock lock) {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
        }
    }

    public int write(long seqNum) {
        int wLen = 0;
        ByteBuffer src = ByteBuffer.allocate(8);
        src.clear();
        src.putLong(seqNum);
        try {
            channel.position(0);
            // flip sets the limit to 8, so exactly the long's bytes are written.
            src.flip();
            wLen = channel.write(src);
            // force(false) pushes the content, but not file metadata, to storage before the caller
            // releases the lock.
            channel.force(false);
            LogCatUtil.i("UBTMobileAgent", "write seqNum:" + seqNum + " size: " + wLen);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
        // Returns the byte count from the write. It stays 0 if an exception was thrown before the
        // write finished.
        return wLen;
    }
}
