/*
 * Measures and clears the app's internal and external cache directories through a single lazily
 * created instance reached via CacheManager.instance. Sizes are summed recursively in bytes and
 * reported in megabytes.
 */
package com.selvetix.group.util

import android.os.Environment
import com.selvetix.group.config.CorpConfig
import java.io.File
import java.io.IOException

class CacheManager private constructor() {
    /**
     * 清除缓存
     */
    fun clearAllCache() {
        deleteDir(CorpConfig.appContext.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val context = CorpConfig.appContext
            if (context != null) {
                // The external cache is touched only when storage is mounted and externalCacheDir
                // is non-null; the result of deleteDir is not checked here.
                context.externalCacheDir?.let { deleteDir(it) }
            }
        }
    }

    fun deleteDir(file: File): Boolean {
        return try {
            // deleteDirectory removes the directory itself along with its contents; an IOException
            // is reported as false.
            org.apache.commons.io.FileUtils.deleteDirectory(file)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取文件夹大小
     */
    fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            // listFiles gives null for a plain file or an unreadable directory; the resulting
            // exception is caught and the size summed so far is returned, which is 0 in that case.
            val fileList = file.listFiles()
            for (i in fileList.indices) {
                // 如果下面还有文件
                size += if (fileList[i].isDirectory) {
                    getFolderSize(fileList[i])
                } else {
                    fileList[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * 获取应用缓存大小
     */
    fun getTotalCacheSize(): Float {
        var cacheSize = getFolderSize(CorpConfig.appContext.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val context = CorpConfig.appContext
            if (context != null) {
                context.externalCacheDir?.let { cacheSize += getFolderSize(it) }
            }
        }
        //转成M格式
        return getFormatSize(cacheSize)
    }

    fun getFormatSize(size: Long): Float {
        // Converts bytes to megabytes: 3,145,728 bytes gives 3,145,728 / 1024 / 1024 = 3.0.
        return (size / 1024f / 1024)
    }

    object CacheManagerHolder {
        val instance = CacheManager()
    }

    companion object {
        val instance: CacheManager
            get() = CacheManagerHolder.instance
    }
}
