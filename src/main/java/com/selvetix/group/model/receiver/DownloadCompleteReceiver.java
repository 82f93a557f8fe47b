/*
 * Handles DownloadManager broadcasts for the single download whose id is kept in
 * CorpConfig.downloadID. On completion it asks DownloadManager for that download's local location.
 * It accepts the location only when the downloaded byte count equals the total size, then launches
 * the package installer on the file. A notification click opens the system downloads screen
 * instead.
 */
package com.selvetix.group.model.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.CorpLog;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

      // A missing extra yields -1.
      long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

      if (downloadApkId == CorpConfig.downloadID) {
        //下载完成

        //开启自动安装
        String path = getDownloadFilePath(downloadApkId);

        if (!TextUtils.isEmpty(path)) {
          installApk(context, path);
        }
      }
    } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
      long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
      // Every clicked id that matches the tracked download starts the downloads view once.
      for (long id : ids) {
        if (id == CorpConfig.downloadID) {
          //通知栏被点击
          Intent downloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
          // NEW_TASK is needed because a receiver's context is not an Activity.
          downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(downloadIntent);
        }
      }
    }
  }

  /**
   * Returns a URI string or null. The id and STATUS_SUCCESSFUL filters make a running or failed
   * download give an empty cursor, so null is returned.
   */
  private String getDownloadFilePath(long downloadApkId) {
    //获取下载文件的存放地址
    DownloadManager dManager =
        (DownloadManager) CorpConfig.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadApkId);
    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
    Cursor c = dManager.query(query);
    if (c.moveToFirst()) {
      String filePath;
      //Android7.0后需要使用相应的方式调用
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
      } else {
        filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        if (!filePath.startsWith("file://")) {
          filePath = "file://" + filePath;
        }
      }
      CorpLog.d("isDownloadComplete", filePath);

      //判断文件完整性
      long downloadTotalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      long downloadSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      // The cursor is closed on every path before returning.
      c.close();
      if (downloadTotalBytes == downloadSize) {
        return filePath;
      }
      return null;
    }
    c.close();
    return null;
  }

  private void installApk(Context context, String filePath) throws NullPointerException {
    DownloadManager downloadManager =
        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    // Returns silently when the download service is unavailable.
    if (downloadManager == null) {
      return;
    }
    Intent i = new Intent(Intent.ACTION_VIEW);
    Uri uri = Uri.parse(filePath);
    if (uri != null) {
      CorpLog.i("DownloadManager", uri.toString());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        File file = new File(uri.getPath());
        String authorities = context.getPackageName() + ".fileprovider"; //注意要与清单文件中的authorities的name一致
        Uri furi = FileProvider.getUriForFile(CorpContextHolder.getContext(), authorities, file);
        i.setDataAndType(furi, "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        CorpLog.i("DownloadManager", uri.toString());
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(i);
    } else {
      CorpLog.i("DownloadManager", "download error");
    }
  }
}
