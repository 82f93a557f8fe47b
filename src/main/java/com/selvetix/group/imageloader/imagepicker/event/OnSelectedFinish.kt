/*
 * Event holding a list of picture strings in a reassignable property.
 */
package com.selvetix.group.imageloader.imagepicker.event

class OnSelectedFinish(picList:ArrayList<String>) {
    var picList : ArrayList<String> = picList
}
