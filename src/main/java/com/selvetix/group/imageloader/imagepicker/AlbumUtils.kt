/*
 * Builds image album lists from the device MediaStore and reports each result both as a return
 * value and as an EventBus post. getAlbums first builds the all-images entry through getAllPhotos.
 * It then reads JPEG and PNG rows newest first and keeps one ImageFolder per bucket, counting that
 * folder's files from the directory on disk. getFolder fills a single folder's pictures from the
 * rows with its bucket id, or reuses pictures already loaded. All queries run on the caller's
 * thread.
 */
package com.selvetix.group.imageloader.imagepicker

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.selvetix.group.imageloader.imagepicker.event.OnAlbumFinish
import com.selvetix.group.imageloader.imagepicker.event.OnFolderFinish
import com.selvetix.group.imageloader.imagepicker.model.ImageFolder
import com.selvetix.group.imageloader.imagepicker.model.ImageInfo
import java.io.File
import org.greenrobot.eventbus.EventBus

class AlbumUtils(private var mContext: Context) {

    /**
     * The all-images entry is always at index 0, followed by one entry per bucket whose directory
     * holds at least one non-empty .png, .jpg or .jpeg file; with a null contentResolver only the
     * all-images entry is returned.
     */
    fun getAlbums(): ArrayList<ImageFolder> {
        val list: ArrayList<ImageFolder> = ArrayList()
        list.add(getAllPhotos())
        val cr: ContentResolver? = mContext.contentResolver
        var imageFolder: ImageFolder
        if (cr != null) {
            // Rows are read newest first and only the first row of each BUCKET_ID is kept, so
            // there is one entry per folder.
            val cursor: Cursor? = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                ),
                MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + "=?",
                arrayOf("image/jpeg", "image/png", "image/jpg"), MediaStore.Images.Media.DATE_MODIFIED + " desc"
            )

            cursor?.run {
                // Since rows arrive newest first, the first row kept for a bucket is its newest
                // image and supplies firstImagePath; rows whose bucket id is null all share the ""
                // key, so only one of them yields a folder.
                val seenBuckets = mutableSetOf<String>()
                while (cursor.moveToNext()) {
                    val bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)) ?: ""
                    if (!seenBuckets.add(bucketId)) continue
                    val file = File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)))
                    imageFolder = ImageFolder()
                    imageFolder.dirPath = file.parent ?: ""
                    imageFolder.firstImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                            ?: ""
                    imageFolder.id =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
                            ?: ""
                    imageFolder.folderName =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                            ?: ""


                    // The count comes from the directory listing rather than from MediaStore rows,
                    // so files the media store has not indexed are still counted; names match
                    // case-insensitively, so "A.JPG" counts and "b.gif" does not.
                    val fileNames = file.parentFile?.list { _, filename ->
                        filename.toLowerCase().endsWith(".png") ||
                                filename.toLowerCase().endsWith(".jpg") ||
                                filename.toLowerCase().endsWith(".jpeg")
                    }

                    // If the directory cannot be listed (null) or holds no matching files, the
                    // bucket is left out of the result.
                    if (fileNames != null && fileNames.isNotEmpty()) {
                        val imageFiles = mutableListOf<String>()
                        fileNames.forEach {
                            // Zero-length files are not counted: a directory with a.jpg (10 KB),
                            // b.png (0 bytes) and notes.txt gives count 1.
                            if (File("${file.parent}${File.separator}${it}").length() > 0) {
                                imageFiles.add(it)
                            }
                        }
                        imageFolder.count = imageFiles.size
                        list.add(imageFolder)
                    }

                }
                cursor.close()
            }

        }
        // Posted after the whole list is built; getAllPhotos has already posted OnFolderFinish for
        // the first entry by this point.
        EventBus.getDefault().post(OnAlbumFinish(list))
        return list
    }

    /**
     * Unlike the other two queries, this one has no MIME type filter, so it takes every image row
     * with a positive SIZE; when the resolver or cursor is null, only folderName is set here.
     */
    private fun getAllPhotos(): ImageFolder {

        val imageFolder = ImageFolder()
        // Fixed display name for the all-images entry.
        imageFolder.folderName = "所有图片"

        val images = ArrayList<ImageInfo>()
        val cr: ContentResolver? = mContext.contentResolver
        if (cr != null) {
            val cursor: Cursor? = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED ),
                null,
                null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc"
            )

            cursor?.run {
                while (cursor.moveToNext()) {

                    // Rows with SIZE 0 are skipped: five rows with one zero size give count 4.
                    if (cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)) > 0) {
                        val image = ImageInfo()
                        image.path =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) ?: ""
                        image.displayName =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                        image.time =
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED))
                        images.add(image)
                    }

                }
                cursor.close()
                // Rows are sorted by DATE_MODIFIED descending, so index 0 is the newest image; an
                // empty result leaves the path as "".
                imageFolder.firstImagePath = if (images.size != 0) images[0].path else ""
                imageFolder.pictures = images
                imageFolder.count = images.size
            }

        }
        // Posted even when no query could run, so listeners still receive a folder.
        EventBus.getDefault().post(OnFolderFinish(imageFolder))
        return imageFolder
    }

    /**
     * Returns the folder unchanged if it already has pictures, the all-images folder for null, and
     * otherwise one filled by a query on folder.id; it returns null only when contentResolver is
     * null.
     */
    fun getFolder(folder: ImageFolder?): ImageFolder? {
        val cr: ContentResolver? = mContext.contentResolver
        // A folder that already has pictures is returned without a new query, so images added to
        // the media store after the first load do not show up.
        if (folder?.pictures != null && folder.pictures?.size!! > 0) {
            EventBus.getDefault().post(OnFolderFinish(folder))
            return folder
        }
        if (folder == null) {
            // getAllPhotos posts its own OnFolderFinish, so nothing more is posted on this path.
            return getAllPhotos()
        }

        if (cr != null) {
            // folder.id is matched against BUCKET_ID, the same column getAlbums stores in id.
            val cursor: Cursor? = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.SIZE
                ),
                MediaStore.Images.Media.BUCKET_ID + "=? and (" +
                        MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + "=?) ",
                arrayOf(folder.id, "image/jpeg", "image/png", "image/jpg"), MediaStore.Images.Media.DATE_MODIFIED + " desc"
            )
            val images = ArrayList<ImageInfo>()
            // Attached before filling, so the folder sees every image the loop adds; if the cursor
            // is null the folder ends with an empty list and count 0.
            folder.pictures = images
            cursor?.run {
                while (cursor.moveToNext()) {

                    if (cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)) > 0) {
                        val image = ImageInfo()
                        image.path =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) ?: ""
                        image.displayName =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                        image.time =
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED))
                        images.add(image)
                    }

                }
                cursor.close()
            }
            // This count is the number of rows with a positive size, which can differ from the
            // count getAlbums took from the directory listing.
            folder.count = images.size
        } else {
            // No OnFolderFinish is posted on this path.
            return null
        }
        EventBus.getDefault().post(OnFolderFinish(folder))
        return folder
    }
}
