/*
 * An open holder for a dialog's optional custom view and its nullable callbacks for cancel,
 * dismiss, positive, negative, single-click and stop events; every field starts null.
 */
package com.selvetix.group.model.event

import android.view.View

open class CorpDialogCallBackContainer {
    var customView: View? = null
    var onCancelCallBack: ICorpDialogHandleEvent? = null
    var dismissCallBack: ICorpDialogHandleEvent? = null
    var positiveClickCallBack: ICorpDialogHandleEvent? = null
    var negativeClickCallBack: ICorpDialogHandleEvent? = null
    var singleClickCallBack: ICorpDialogHandleEvent? = null
    var onStopCallBack: ICorpDialogHandleEvent? = null
}
