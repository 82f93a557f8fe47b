/*
 * Event carrying an ImageFolder in a nullable, reassignable folder property.
 */
package com.selvetix.group.imageloader.imagepicker.event

import com.selvetix.group.imageloader.imagepicker.model.ImageFolder

class OnFolderFinish(folder: ImageFolder) {
    var folder : ImageFolder? = folder
}
