/*
 * Builds a dialog fragment from a CorpDialogExchangeModel, wires the callbacks that fit its dialog
 * type, and adds it to the given FragmentManager under the model's tag.
 * createDialogFragmentByModel picks the fragment class and may return null, in which case nothing
 * is shown. The fragment is returned so callers can keep a handle on it.
 */
package com.selvetix.group.util

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.selvetix.group.model.dto.CorpDialogExchangeModel
import com.selvetix.group.model.dto.CorpDialogType
import com.selvetix.group.model.event.CorpDialogCallBackContainer
import com.selvetix.group.ui.activity.BaseCorpActivity
import com.selvetix.group.ui.fragment.CorpBaseDialogFragment
import com.selvetix.group.ui.fragment.CorpCustomerDialogFragment

class CorpDialogManager {
    companion object {
        /**
         * Passed as the request code when a target fragment is set on the dialog.
         */
        const val DIALOG_REQUEST_CODE = 8193

        @JvmStatic
        fun showDialogFragment(
            activity: FragmentActivity?,
            fragment: Fragment?,
            fragmentManager: FragmentManager,
            corpDialogExchangeModel: CorpDialogExchangeModel,
            corpDialogCallBackContainer: CorpDialogCallBackContainer? = null
        ): CorpBaseDialogFragment? {
            val dialogFragment = createDialogFragmentByModel(corpDialogExchangeModel)
            dialogFragment?.let {
                // Callbacks are assigned before the transaction is committed. A CUSTOMER dialog
                // gets only its custom view, and only if the created fragment is a
                // CorpCustomerDialogFragment. SINGLE gets one click callback, and EXCUTE gets
                // positive and negative ones. The dismiss, stop and cancel callbacks are set for
                // every type.
                corpDialogCallBackContainer?.let {
                    if (corpDialogExchangeModel.dialogType == CorpDialogType.CUSTOMER) {
                        if (dialogFragment is CorpCustomerDialogFragment) {
                            dialogFragment.customerView = corpDialogCallBackContainer.customView
                        }
                    } else if (corpDialogExchangeModel.dialogType == CorpDialogType.SINGLE) {
                        dialogFragment.singleClickCallBack = corpDialogCallBackContainer.singleClickCallBack
                    } else if (corpDialogExchangeModel.dialogType == CorpDialogType.EXCUTE) {
                        dialogFragment.positiveClickCallBack = corpDialogCallBackContainer.positiveClickCallBack
                        dialogFragment.negativeClickCallBack = corpDialogCallBackContainer.negativeClickCallBack
                    }
                    dialogFragment.dismissCallBack = corpDialogCallBackContainer.dismissCallBack
                    dialogFragment.onStopCallBack = corpDialogCallBackContainer.onStopCallBack
                    dialogFragment.onCancelCallBack = corpDialogCallBackContainer.onCancelCallBack
                }

                fragment?.let {
                    dialogFragment.setTargetFragment(fragment, DIALOG_REQUEST_CODE)
                }
                if (activity is BaseCorpActivity) {
                    // Only activities extending BaseCorpActivity track the tag; other activities
                    // skip this step.
                    activity.dialogFragmentTags.add(corpDialogExchangeModel.tag)
                }
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.add(dialogFragment, corpDialogExchangeModel.tag)
                // commitAllowingStateLoss lets the commit go through even after the host's state
                // has been saved, instead of throwing.
                fragmentTransaction.commitAllowingStateLoss()
            }
            return dialogFragment

        }

        private fun createDialogFragmentByModel(
            corpDialogExchangeModel: CorpDialogExchangeModel
        ): CorpBaseDialogFragment? {

            var args = Bundle()
            // The model's builder travels to the fragment in its arguments under this key.
            args.putSerializable("CorpBaseDialogFragment", corpDialogExchangeModel.builder)

            // CUSTOMER always yields a fragment. SINGLE and EXCUTE need a non-blank dialogContext,
            // so a blank one, or any other type, returns null and showDialogFragment shows
            // nothing.
            if (corpDialogExchangeModel.dialogType == CorpDialogType.CUSTOMER) {
                return CorpCustomerDialogFragment.getInstance(args)
            } else if (corpDialogExchangeModel.dialogType == CorpDialogType.SINGLE) {
                if (corpDialogExchangeModel.dialogContext.isNotBlank()) {
                    return CorpBaseDialogFragment.getInstance(args)
                }
            } else if (corpDialogExchangeModel.dialogType == CorpDialogType.EXCUTE) {
                if (corpDialogExchangeModel.dialogContext.isNotBlank()) {
                    return CorpBaseDialogFragment.getInstance(args)
                }
            }
            return null
        }
    }
}
