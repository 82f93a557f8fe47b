/*
 * Serializable description of one picture: display name, file path, an integer state and a time
 * value.
 */
package com.selvetix.group.imageloader.imagepicker.model

import java.io.Serializable

open class ImageInfo : Serializable {
    var displayName: String? = null
        get
        set

    var path: String = ""
        get
        set

    var state: Int = 0
        get

        set

    var time: Long = 0
        get
        set
}
