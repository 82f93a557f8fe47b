/*
 * Event holding a list of SelectedImageInfo by reference, so later changes to that list show
 * through.
 */
package com.selvetix.group.imageloader.imagepicker.event

import com.selvetix.group.imageloader.imagepicker.model.SelectedImageInfo

class OnOperationFinish(operationPicList:ArrayList<SelectedImageInfo>) {

    var operationPicList: ArrayList<SelectedImageInfo> = operationPicList

}
