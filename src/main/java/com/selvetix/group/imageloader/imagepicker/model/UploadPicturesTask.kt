/*
 * Uploads selected pictures. Each one is first compressed into a temporary JPEG beside its source
 * and then posted to the given URL as the "file" form field through OkGo. The JSON replies are
 * parsed into ImageUploadResponse objects. EventBus carries DisplayLoadingView at the start and
 * OnUploadFinish at the end, with the replies and the failure count. The shared uploadCount is
 * raised once per finished picture, and the finish event fires when it equals the list size.
 */
package com.selvetix.group.imageloader.imagepicker.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.selvetix.group.corpfoundation.logger.CorpLog
import com.selvetix.group.corpfoundation.utils.JsonUtils
import com.selvetix.group.imageloader.imagepicker.event.DisplayLoadingView
import com.selvetix.group.imageloader.imagepicker.event.OnUploadFinish
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger

class UploadPicturesTask {

    /**
     * Raised by the compression loop and by every request callback; it is never reset here.
     */
    val uploadCount: AtomicInteger = AtomicInteger(0)

    // Writes a JPEG copy (quality 60) next to the source file, named "<name>_temp.<ext>"
    private fun generateCompressFile(filePath: String): File {
        val file = File(filePath)
        val compressFile = File(file.parent + File.separator + file.nameWithoutExtension
                + "_temp" + "." + file.extension)
        // If the temp file already exists, createNewFile returns false and the stream simply
        // overwrites it.
        compressFile.createNewFile()
        val outputStream = FileOutputStream(compressFile)
        try {
            // decodeFile returns null for unreadable images, so compress throws. The catch then
            // removes the partial file before rethrowing. For "/x/b.png" the output is
            // "/x/b_temp.png", holding JPEG data.
            BitmapFactory.decodeFile(file.absolutePath).compress(Bitmap.CompressFormat.JPEG, 60, outputStream)
            outputStream.flush()
        } catch (e: Exception) {
            outputStream.close()
            compressFile.delete()
            throw e
        }
        outputStream.close()

        return compressFile
    }

    fun uploadPictures(pictures: ArrayList<SelectedImageInfo>, uploadUrl: String) {
        // For an empty list, OnUploadFinish is posted with no replies and zero failures, and no
        // loading view is shown.
        if (pictures.size > 0) {
            EventBus.getDefault().post(DisplayLoadingView())
        } else {
            EventBus.getDefault().post(OnUploadFinish(ArrayList(), 0))
            return
        }

        // Shared with the callbacks; its size gives the failure count. For example, 3 pictures
        // with 2 replies gives 1 failure.
        val webIds = ArrayList<ImageUploadResponse>()
        for (pic: ImageInfo in pictures) {
            // Each picture is compressed on the calling thread before its request is queued. A
            // picture that cannot be decoded or written counts as failed.
            val file = try {
                generateCompressFile(pic.path)
            } catch (e: Exception) {
                e.printStackTrace()
                // No request runs for this picture, so the loop itself posts the finish event if
                // this was the last picture to complete.
                if (uploadCount.incrementAndGet() == pictures.size) {
                    EventBus.getDefault().post(OnUploadFinish(webIds, pictures.size - webIds.size))
                }
                continue
            }
            OkGo.post<String>(uploadUrl)
                    .params("file", file)
                    .execute(object : StringCallback() {
                        override fun onSuccess(response: Response<String>) {
                            if (response.body() != null) {
                                CorpLog.e("uploadPictures", response.body())
                                // Parses the body into an ImageUploadResponse using a Gson
                                // TypeToken.
                                val uploadResponse: ImageUploadResponse = JsonUtils.fromJson(response.body(), object : TypeToken<ImageUploadResponse>() {})
                                webIds.add(uploadResponse)
                                countResult()
                                sendResult()
                                file.delete()
                            }
                        }

                        override fun onError(response: Response<String>) {
                            super.onError(response)
                            countResult()
                            sendResult()
                            file.delete()
                        }

                        // Posts the result once every picture has either succeeded or failed
                        fun sendResult() {
                            // With 2 pictures, the first completion brings the count to 1 and
                            // posts nothing. The second brings it to 2 and posts the result.
                            if (uploadCount.get() == pictures.size) {
                                EventBus.getDefault().post(OnUploadFinish(webIds, pictures.size - webIds.size))
                            }
                        }

                        fun countResult() {
                            uploadCount.incrementAndGet()
                        }
                    })
        }
    }
}
