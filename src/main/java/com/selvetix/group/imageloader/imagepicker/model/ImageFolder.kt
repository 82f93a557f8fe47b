/*
 * Plain serializable model of one image folder: its path, first image path, display name, image
 * count, id and an optional list of its pictures.
 */
package com.selvetix.group.imageloader.imagepicker.model

import java.io.Serializable

class ImageFolder : Serializable {
    /**
     * 获取当前文件夹的路径
     */
    var dirPath: String = ""

    /**
     * 获取当前文件夹的第一张图片的路径
     */
    var firstImagePath: String = ""
    /**
     * 文件夹的名字
     */
    var folderName: String = ""

    /**
     * 图片的数目
     */
    var count: Int = 0

    var id: String = ""

    var pictures: ArrayList<ImageInfo>? = null
}
