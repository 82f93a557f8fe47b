/*
 * Event pairing a list of ImageUploadResponse entries with a failCount, and both properties are
 * reassignable.
 */
package com.selvetix.group.imageloader.imagepicker.event

import com.selvetix.group.imageloader.imagepicker.model.ImageUploadResponse

class OnUploadFinish(picList:ArrayList<ImageUploadResponse>, failCount:Int) {

    var picList : ArrayList<ImageUploadResponse> = picList

    var failCount : Int = failCount
}
