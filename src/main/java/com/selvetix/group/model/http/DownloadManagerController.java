/*
 * Queues an APK download through the Android system DownloadManager via a lazily created single
 * instance. The download's ID is kept in CorpConfig.downloadID so that each new request first
 * cancels the previous one.
 */
package com.selvetix.group.model.http;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.logger.CorpLog;

import top.zibin.luban.R;

public class DownloadManagerController {
    private static DownloadManagerController instance;
    private DownloadManagerController() {
    }

    public static DownloadManagerController getInstance() {
        if (instance == null)
            instance = new DownloadManagerController();
        return instance;
    }

    /**
     * Throws on an empty URL before any request is built, so a blank link never reaches
     * DownloadManager.
     */
    public void executeDownloadTask(String DownloadUrl, String versionName) {
        if (TextUtils.isEmpty(DownloadUrl))
            throw new IllegalArgumentException("DownloadUrl should not be null or empty!");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadUrl));
        request.setTitle(CorpConfig.appContext.getResources().getString(R.string.app_name));
        request.setDescription(CorpConfig.appContext.getResources().getString(com.selvetix.htkjtrip.R.string.download_description));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // A null or empty versionName gives "Travel.apk", and "2.1" gives "Travel2.1.apk", saved
        // to the public Downloads folder.
        String version = TextUtils.isEmpty(versionName)?"":versionName;
        String fileName = "Travel"+version+".apk";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) CorpConfig.appContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // Returning here leaves CorpConfig.downloadID untouched, so the earlier download stays
        // queued.
        if(downloadManager == null) {
            CorpLog.e("DownloadManagerController", "DownloadManager is null");
            return;
        }
        // Zero means no download has been recorded yet; otherwise the old entry is removed so only
        // one APK download stays queued.
        if (CorpConfig.downloadID != 0) {
            downloadManager.remove(CorpConfig.downloadID);
        }
        CorpConfig.downloadID = downloadManager.enqueue(request);

    }
}
