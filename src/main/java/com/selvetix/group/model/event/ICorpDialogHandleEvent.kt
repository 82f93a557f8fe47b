/*
 * A single no-argument callback, used as the type of each callback field in
 * CorpDialogCallBackContainer.
 */
package com.selvetix.group.model.event

interface ICorpDialogHandleEvent {
    fun callBack()
}
