/*
 * Dialog base fragment that takes its settings from a serialized builder stored in its arguments
 * under TAG, applies them in onCreate, and passes cancel, stop and detach events on to optional
 * callbacks. Callbacks are plain properties, so the caller must set them before the matching event
 * fires. Before dismissing, both dismissSelf and dismiss remove the fragment's tag from the host's
 * dialogFragmentTags when the host is a BaseCorpActivity.
 */
package com.selvetix.group.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import com.selvetix.group.model.dto.CorpDialogExchangeModel
import com.selvetix.group.model.event.ICorpDialogHandleEvent
import com.selvetix.group.model.handler.CorpFragmentExchangeController
import com.selvetix.group.ui.activity.BaseCorpActivity
import com.selvetix.htkjtrip.R

open class CorpBaseDialogFragment : DialogFragment() {
    var dialogTag = ""
    var title: CharSequence = ""
    var positiveBtnTxt: CharSequence = ""
    var negativeBtnTxt: CharSequence = ""
    var singleBtnTxt: CharSequence = ""
    var contentTxt: CharSequence = ""
    var subContentTxt: CharSequence = ""
    var gravity: Int = Gravity.CENTER
    var isBackable = false
    var isSpaceable = false
    var isHasTitle = false

    var positiveClickCallBack: ICorpDialogHandleEvent? = null
    var negativeClickCallBack: ICorpDialogHandleEvent? = null
    var singleClickCallBack: ICorpDialogHandleEvent? = null

    //销毁事件
    var dismissCallBack: ICorpDialogHandleEvent? = null

    //停止事件
    var onStopCallBack: ICorpDialogHandleEvent? = null

    //取消回调
    var onCancelCallBack: ICorpDialogHandleEvent? = null

    /**
     * A tap dismisses only when isSpaceable is true, a value onCreate copies from the builder.
     * Subclasses attach this listener to the area around their content.
     */
    val spaceClickListener = View.OnClickListener {
        if (isSpaceable) {
            dismissSelf()
        }
    }

    /**
     * Does not call dismiss(). After removing the tag, it hands removal to
     * CorpFragmentExchangeController, and that step is skipped when fragmentManager is null.
     */
    private fun dismissSelf() {
        if (activity is BaseCorpActivity) {
            (activity as BaseCorpActivity).dialogFragmentTags.remove(tag)
        }
        fragmentManager?.let { CorpFragmentExchangeController.removeFragment(it, this) }
    }

    /**
     * 关闭dialog时从宿主Activity的弹窗标记中移除本标记
     */
    override fun dismiss() {
        if (activity is BaseCorpActivity) {
            (activity as BaseCorpActivity).dialogFragmentTags.remove(tag)
        }
        // dismissAllowingStateLoss does not throw when the host has already saved its state, which
        // plain dismiss would do.
        super.dismissAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        onCancelCallBack?.callBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style must be set here, before the dialog is created, for the frameless theme to
        // take effect.
        setStyle(STYLE_NO_FRAME, R.style.ThemeHolo)
        val arguments = arguments
        if (arguments != null) {
            // Only a CorpDialogExchangeModelBuilder under TAG configures the fragment. Without one
            // the defaults stay: not cancelable, no outside-tap dismissal and empty content.
            val arg = arguments.getSerializable(TAG)
            if (arg is CorpDialogExchangeModel.CorpDialogExchangeModelBuilder) {
                val model = arg.create()
                dialogTag = model.tag
                isBackable = model.isBackable
                isSpaceable = model.isSpaceable
                isHasTitle = model.isHasTitle
                contentTxt = model.dialogContext
                // With the default of false, the back key and other cancel actions do nothing, so
                // onCancelCallBack never fires.
                setCancelable(isBackable)
            }
        }
    }

    override fun onDetach() {
        // Fires whenever the fragment leaves its host, not only after a dismiss call.
        dismissCallBack?.callBack()
        super.onDetach()
    }

    override fun onStop() {
        super.onStop()
        onStopCallBack?.callBack()
    }

    companion object {
        const val TAG = "CorpBaseDialogFragment"
        /**
         * Makes the factory callable from Java as a static method.
         */
        @JvmStatic
        fun getInstance(bundle: Bundle): CorpBaseDialogFragment {
            val dialogFragment = CorpBaseDialogFragment()
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }
}
