/*
 * Copies every field of an existing ImageInfo at construction and adds a selection flag, initially
 * false.
 */
package com.selvetix.group.imageloader.imagepicker.model

class SelectedImageInfo(imageInfo: ImageInfo) : ImageInfo() {

    init {
        displayName = imageInfo.displayName
        path = imageInfo.path
        state = imageInfo.state
        time = imageInfo.time
    }

    var isSelected: Boolean = false
}
