package ctrip.foundation.filedownloader;

import java.util.Map;

/**
 * Listener of a FileDownloader. The download threads report their statistics events
 * ("c_thread_download_success", "c_thread_download_failed", "c_thread_download_exception") with
 * their data map through it.
 */
public interface DownloadProgressListener {

    void onSetUbtData(String key, Map<String, String> data);
}
