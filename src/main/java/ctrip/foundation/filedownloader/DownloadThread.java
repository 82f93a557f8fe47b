/*
 * Downloads one part of a file on its own thread for a FileDownloader, which passes in the shared
 * target file, the part size and how much of that part is already on disk. When both the part size
 * and the resumed length are zero, the whole resource is fetched with one plain request and
 * written over the file. Otherwise only this thread's byte range is requested and written in place
 * at its offset. Progress goes back to the downloader after every chunk, and the loop stops once
 * the downloader's state leaves DOWNLOADING. The outcome of a ranged part is reported to the
 * downloader's listeners as analytics events.
 */
package ctrip.foundation.filedownloader;

import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.NetworkStateUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadThread extends Thread {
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

    /**
     * Only stores the arguments; the transfer happens when the thread is started and run executes.
     */
    public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, int block, int downLength, int threadId) {
        this.downUrl = downUrl;
        this.saveFile = saveFile;
        this.block = block;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downLength = downLength;
    }

    @Override
    public void run() {
        // Both zero means no part layout is known, so the whole body is read with one request that
        // has no Range header.
        if (block == 0 && downLength == 0) {
            HttpURLConnection http = null;
            InputStream inStream = null;
            FileOutputStream fos = null;
            try {
                http = (HttpURLConnection) downUrl.openConnection();
                inStream = http.getInputStream();
                // FileOutputStream truncates saveFile, so this path always rewrites the file from
                // byte 0.
                fos = new FileOutputStream(saveFile);
                byte[] buffer = new byte[bufferSize];
                int offset = 0;
                while ((offset = inStream.read(buffer)) != -1) {
                    downLength += offset;
                    fos.write(buffer, 0, offset);
                    // Only the per-thread count is reported here; unlike the ranged path, this one
                    // does not call addDownloadSize.
                    downloader.updateThreadData(threadId, downLength);
                    // Checked after each write, so a pause or cancel keeps the chunk already
                    // written and counted.
                    if (!downloader.getState().equals("DOWNLOADING")) {
                        break;
                    }
                }
                inStream.close();
                fos.close();
                finish = true;
                LogUtil.d("filedownloader","threadId success, threadId = " + threadId + " ");
            } catch (IOException e) {
                e.printStackTrace();
                // -1 marks the failure for whoever polls getDownLength; finish is still set in the
                // finally block.
                downLength = -1;
                LogUtil.d("filedownloader","threadId failed, threadId = " + threadId + " " );
            }finally {
                closeQuietly(inStream);
                closeQuietly(fos);
                if (http != null) {
                    http.disconnect();
                }
                // Set on every exit, success or failure, so a caller polling isFinish must also
                // check getDownLength for -1.
                finish = true;
            }
        } else {
            // A part already fully on disk needs no request and is just marked finished.
            if (downLength < block) {
                HttpURLConnection http1 = null;
                InputStream inStream = null;
                BufferedInputStream bis = null;
                RandomAccessFile threadFile = null;
                try {
                    http1 = (HttpURLConnection) downUrl.openConnection();
                    http1.setConnectTimeout(20 * 1000);
                    // threadId counts from 1. Example: block 1000, threadId 3 and downLength 200
                    // give bytes 2200 to 2999, resuming where an earlier run of this part stopped.
                    int startPos = (threadId - 1) * block + downLength;// 开始位置
                    int endPos = threadId * block - 1;// 结束位置
                    http1.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                    http1.setRequestProperty("Connection", "close");
                    inStream = http1.getInputStream();
                    bis = new BufferedInputStream(inStream);
                    byte[] buffer = new byte[bufferSize];
                    int offset = 0;
                    // Mode rwd writes file content synchronously to storage; each thread writes
                    // its own disjoint range of the same file through its own handle.
                    threadFile = new RandomAccessFile(saveFile, "rwd");
                    threadFile.seek(startPos);
                    while ((offset = bis.read(buffer, 0, bufferSize)) != -1) {
                        threadFile.write(buffer, 0, offset);
                        downLength += offset;
                        downloader.updateThreadData(threadId, downLength);
                        // Adds to the downloader's total shared by all threads, besides this
                        // thread's own count above.
                        downloader.addDownloadSize(offset);// 公用downloadSize
                        if (!downloader.getState().equals("DOWNLOADING")) {
                            break;
                        }
                    }
                    threadFile.close();
                    bis.close();
                    inStream.close();
                    finish = true;
                    // A short part means the loop was stopped by a state change, or the stream
                    // ended before the whole range arrived.
                    if (downLength < block) {
                        ubtDataFailed();
                    } else {
                        ubtDataSuccess();
                    }
                } catch (Exception e) {
                    // Any exception, including a connect that exceeds the 20 second timeout, marks
                    // the part failed with -1 and reports it.
                    downLength = -1;
                    ubtDataException(e);
                    LogUtil.d("filedownloader","threadId failed, threadId = " + threadId + " ");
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
                finish = true;
            }
        }
    }

    /**
     * 文件下载过程中异常统计
     */
    public void ubtDataException(Exception e){
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("threadId", "" + threadId);
        // Records whether the current network type is reported as WIFI.
        dataMap.put("iswifi", "" + NetworkStateUtil.getNetworkTypeInfo().equals("WIFI"));
        dataMap.put("downtype", "main");
        dataMap.put("url", downUrl.toString());
        // Only the cause is recorded, so an exception without a cause adds no Exception entry.
        if (e != null && e.getCause() != null) {
            dataMap.put("Exception", e.getCause().toString());
        }
        ArrayList<DownloadProgressListener> listenerList = downloader.getListener();
        // With no listener list nothing is sent; null entries in the list are skipped.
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
     * 文件下载失败，上传文件大小异常
     */
    public void ubtDataFailed(){
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("threadId", "" + threadId);
        dataMap.put("iswifi", "" + NetworkStateUtil.getNetworkTypeInfo().equals("WIFI"));
        dataMap.put("downtype", "main");
        // Adds the downloader state at report time, which shows whether the loop stopped on a
        // state change.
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
     * 文件下载结束统计
     */
    public void ubtDataSuccess(){
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("threadId", "" + threadId);
        dataMap.put("iswifi", "" + NetworkStateUtil.getNetworkTypeInfo().equals("WIFI"));
        dataMap.put("downtype", "main");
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
     * Accepts null or already closed streams and prints instead of throwing an IOException, so the
     * finally block can go on to release every resource.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载了多少字节
     */
    public long getDownLength() {
        // Returns -1 after a failed run; otherwise returns the bytes of this part on disk,
        // including any resumed amount.
        return downLength;
    }

    /**
     * 下载是否完成
     */
    public boolean isFinish() {
        return finish;
    }
}
