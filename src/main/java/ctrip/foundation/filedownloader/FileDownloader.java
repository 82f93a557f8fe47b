package ctrip.foundation.filedownloader;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state of one multi-thread download. Each DownloadThread fetches one slice and reports
 * to it: updateThreadData() the bytes its slice holds so far, addDownloadSize() each chunk added to the total, and it stops
 * as soon as getState() is no longer "DOWNLOADING".
 */
public class FileDownloader {

    public static final String STATE_DOWNLOADING = "DOWNLOADING";

    /* 下载状态 */
    private volatile String state = STATE_DOWNLOADING;
    /* 各线程已下载的长度 (threadId -> length) */
    private final Map<Integer, Integer> threadData = new ConcurrentHashMap<>();
    /* 已下载的总长度 */
    private int downloadSize = 0;
    /* 下载监听 */
    private final ArrayList<DownloadProgressListener> listeners = new ArrayList<>();

    public String getState() {
        return state;
    }

    /**
     * Records how many bytes the slice of thread threadId holds, so a resumed download continues
     * after them.
     */
    public void updateThreadData(int threadId, int downLength) {
        threadData.put(threadId, downLength);
    }

    /**
     * Adds a chunk that a thread has just written to the total downloaded size.
     */
    public synchronized void addDownloadSize(int size) {
        downloadSize += size;
    }

    public ArrayList<DownloadProgressListener> getListener() {
        return listeners;
    }
}
