/*
 * Runs the same part download as its parent, but caps it at five minutes counted from the start of
 * run and tags every analytics event with downtype zeroflow. It keeps its own copies of all the
 * parent's private fields. It overrides getDownLength and isFinish to return those copies, because
 * its run updates only them. The whole-file path swallows any exception and sends no events. The
 * ranged path reports success, a short download or an exception to the downloader's listeners, as
 * the parent does.
 */
package ctrip.foundation.filedownloader;

import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.NetworkStateUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadThreadForZeroFlow extends DownloadThread {
    /*缓冲区大小*/
    private int bufferSize = 1024 * 50;
    /*已下载的长度*/
    private int downLength;
    /*文件下载地址*/
    private URL downUrl;
    /*保存文件*/
    private File saveFile;
    /*判断是否下载完成*/
    private boolean finish = false;
    /*文件下载器*/
    private FileDownloader downloader;
    /*每条线程需要下载内容的大小*/
    private int block;
    /*每条线程下载的id*/
    private int threadId;
    /*最长下载时间（毫秒）*/
    private long mDownLoadTime = 5 * 60 * 1000;
    /**
     * Set at the start of run; each loop iteration compares the elapsed time against
     * mDownLoadTime, which is five minutes in milliseconds.
     */
    private long mStartTime;

    public DownloadThreadForZeroFlow(FileDownloader downloader, URL downUrl, File saveFile, int block, int downLength, int threadId) {
        // The parent receives the same values, but this class's run never touches the parent's
        // fields, so only the copies below reflect progress.
        super(downloader, downUrl, saveFile, block, downLength, threadId);
        this.downUrl = downUrl;
        this.saveFile = saveFile;
        this.block = block;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downLength = downLength;
    }

    @Override
    public void run() {
        // Timing starts when the thread runs, not when it is constructed, so time spent before
        // start does not count.
        mStartTime = System.currentTimeMillis();
        LogUtil.d("ctrip_receiver", "downLoad start time = " + mStartTime);
        if (block == 0 && downLength == 0) {
            HttpURLConnection http = null;
            InputStream inStream = null;
            FileOutputStream fos = null;
            try {
                http = (HttpURLConnection) downUrl.openConnection();
                inStream = http.getInputStream();
                fos = new FileOutputStream(saveFile);
                byte[] buffer = new byte[bufferSize];
                int offset = 0;
                while ((offset = inStream.read(buffer)) != -1) {
                    // Checked after a read returns but before the write, so the chunk read past
                    // the deadline is dropped and not counted. A read that blocks is not cut short
                    // by this check.
                    if (System.currentTimeMillis() - mStartTime > mDownLoadTime) {
                        LogUtil.d("ctrip_receiver", "break down");
                        break;
                    }
                    downLength += offset;
                    fos.write(buffer, 0, offset);
                    // Progress is pushed on every chunk.
                    downloader.updateThreadData(threadId, downLength);
                    if (!downloader.getState().equals("DOWNLOADING")) {
                        LogUtil.d("ctrip_receiver","break down");
                        break;
                    }
                }
                // Unlike the parent, this path neither sets finish here nor logs success; finish
                // comes from the finally block alone.
                inStream.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Catches every exception, not only IOException, and the whole-file path sends no
                // analytics event.
                downLength = -1;
            }finally {
                closeQuietly(inStream);
                closeQuietly(fos);
                if (http != null) {
                    http.disconnect();
                }
                // Always reached, so isFinish turns true after a timeout, a stop, a success or a
                // failure alike.
                finish = true;
            }
        } else {
            // The range layout matches the parent's: for block 500, threadId 2 and downLength 0,
            // the request covers bytes 500 to 999.
            if (downLength < block) {
                HttpURLConnection http1 = null;
                InputStream inStream = null;
                BufferedInputStream bis = null;
                RandomAccessFile threadFile = null;
                try {
                    http1 = (HttpURLConnection) downUrl.openConnection();
                    http1.setConnectTimeout(20 * 1000);
                    int startPos = (threadId - 1) * block + downLength;// 开始位置
                    int endPos = threadId * block - 1;// 结束位置
                    http1.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                    http1.setRequestProperty("Connection", "close");
                    inStream = http1.getInputStream();
                    bis = new BufferedInputStream(inStream);
                    byte[] buffer = new byte[bufferSize];
                    int offset = 0;
                    threadFile = new RandomAccessFile(saveFile, "rwd");
                    threadFile.seek(startPos);
                    while ((offset = bis.read(buffer, 0, bufferSize)) != -1) {

                        // After a break here downLength is usually below block, so the part is
                        // reported through ubtDataFailed below.
                        if (System.currentTimeMillis() - mStartTime > mDownLoadTime) {
                            break;
                        }

                        threadFile.write(buffer, 0, offset);
                        downLength += offset;
                        downloader.updateThreadData(threadId, downLength);
                        // The shared total grows only by chunks actually written, never by the
                        // chunk dropped at the deadline.
                        downloader.addDownloadSize(offset);// 公用downloadSize
                        if (!downloader.getState().equals("DOWNLOADING")) {
                            LogUtil.d("ctrip_receiver","break down");
                            break;
                        }
                    }
                    threadFile.close();
                    bis.close();
                    inStream.close();
                    finish = true;
                    // Covers both a deadline break and a state-change break, as well as a stream
                    // that ended early.
                    if (downLength < block) {
                        ubtDataFailed();
                    } else {
                        ubtDataSuccess();
                    }
                } catch (Exception e) {
                    // The event is sent before downLength becomes -1; the map holds no length, so
                    // this order does not change what is reported.
                    ubtDataException(e);
                    downLength = -1;
                }finally {
                    closeQuietly(threadFile);
                    closeQuietly(bis);
                    closeQuietly(inStream);
                    if (http1 != null) {
                        http1.disconnect();
                    }
                    finish = true;
                }
            }else {
                // Unlike the parent, a part that was already complete also sends a success event,
                // without making any request.
                finish = true;
                ubtDataSuccess();
            }
        }
    }

    /**
     * Same event as the parent's but with downtype zeroflow; the Exception entry holds only the
     * cause, when there is one.
     */
    @Override
    public void ubtDataException(Exception e) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("threadId", "" + threadId);
        dataMap.put("iswifi", "" + NetworkStateUtil.getNetworkTypeInfo().equals("WIFI"));
        dataMap.put("downtype", "zeroflow");
        dataMap.put("url", downUrl.toString());
        if (e != null && e.getCause() != null) {
            dataMap.put("Exception", e.getCause().toString());
        }
        ArrayList<DownloadProgressListener> listenerList = downloader.getListener();
        if (listenerList == null) {
            return;
        }

        for (DownloadProgressListener listener : listenerList) {
            if (listener != null) {
                listener.onSetUbtData("c_thread_download_exception", dataMap);
            }
        }
    }

    /**
     * Sends c_thread_download_failed with the downloader state at the moment of reporting,
     * skipping null listeners and returning early when the list is null.
     */
    @Override
    public void ubtDataFailed() {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("threadId", "" + threadId);
        dataMap.put("iswifi", "" + NetworkStateUtil.getNetworkTypeInfo().equals("WIFI"));
        dataMap.put("downtype", "zeroflow");
        dataMap.put("downState", downloader.getState());
        dataMap.put("url", downUrl.toString());
        ArrayList<DownloadProgressListener> listenerList = downloader.getListener();
        if (listenerList == null) {
            return;
        }

        for (DownloadProgressListener listener : listenerList) {
            if (listener != null) {
                listener.onSetUbtData("c_thread_download_failed", dataMap);
            }
        }
    }

    /**
     * Reached both after a full ranged download and when the part was complete before run started.
     */
    @Override
    public void ubtDataSuccess() {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("threadId", "" + threadId);
        dataMap.put("iswifi", "" + NetworkStateUtil.getNetworkTypeInfo().equals("WIFI"));
        dataMap.put("downtype", "zeroflow");
        dataMap.put("url", downUrl.toString());

        ArrayList<DownloadProgressListener> listenerList = downloader.getListener();
        if (listenerList == null) {
            return;
        }
        for (DownloadProgressListener listener : listenerList) {
            if (listener != null) {
                listener.onSetUbtData("c_thread_download_success", dataMap);
            }
        }
    }

    /**
     * Unlike the parent's version, any Exception from close is ignored silently.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Overridden to return this class's own count, which is -1 after a caught exception; the
     * parent's field keeps its constructor value.
     */
    @Override
    public long getDownLength() {
        return downLength;
    }

    /**
     * Overridden because run sets only this class's flag; the parent's getter would keep returning
     * false.
     */
    @Override
    public boolean isFinish() {
        return finish;
    }
}
