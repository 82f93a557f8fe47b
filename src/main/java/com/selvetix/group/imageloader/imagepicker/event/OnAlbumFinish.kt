package com.selvetix.group.imageloader.imagepicker.event

import com.selvetix.group.imageloader.imagepicker.model.ImageFolder

/**
 * Posted when the album list has been read; the first folder is the one with all pictures.
 */
class OnAlbumFinish(folders: ArrayList<ImageFolder>) {
    var folders: ArrayList<ImageFolder> = folders
}
