package com.selvetix.group.corpfoundation.per

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.selvetix.group.corpfoundation.base.BaseDialogFragmentNew
import com.selvetix.group.corpfoundation.base.ViewHolder
import com.selvetix.htkjtrip.corpfoundation.R

/**
 * Explains why permissions are needed; onDialogClick gets true for agree and false for cancel.
 */
class PermissionRejectDialog : BaseDialogFragmentNew(), View.OnClickListener {

    var onDialogClick: (Boolean) -> Unit = {}
    override fun intLayoutId(): Int {
        return R.layout.permission_dialog_reject
    }

    override fun convertView(holder: ViewHolder?, dialog: BaseDialogFragmentNew?) {
        // Outside taps do not close the dialog, so a button must be chosen.
        isOutCancel = false
        setMargin(40)
        // Missing arguments give an empty list and so an empty generated hint.
        val data = arguments?.getStringArrayList(KEY_DATA)
            ?: arrayListOf()
        val desc = arguments?.getString(KEY_DESC)
        val hint = getHint(data)
        holder?.run {
            val hintView = getView<TextView>(R.id.tv_hint)
            // A non-empty desc from the caller replaces the generated per-permission hint.
            hintView.text = if (desc.isNullOrEmpty() == true) {
                hint
            } else {
                desc
            }
            val title = getView<TextView>(R.id.tv_title)
            val titleHint = "为" + resources.getString(R.string.app_name)+"提供服务时需申请以下权限"
            title.text = titleHint
            val maxHeightScrollView = getView<MaxHeightScrollView>(R.id.sr_content)
            // Content scrolls past a quarter of the screen height, e.g. 600 px on a 2400 px
            // screen.
            maxHeightScrollView.setMaxHeight(getScreenHeight(maxHeightScrollView.context) / 4)
            setOnClickListener(R.id.tv_agree, this@PermissionRejectDialog)
            setOnClickListener(R.id.tv_cancel, this@PermissionRejectDialog)

        }
    }

    // 各权限对应提示去重后按行拼接
    private fun getHint(data: ArrayList<String>): String {
        val cnStr = mutableListOf<String>()
        val appName = (resources.getString(R.string.app_name))
        data.forEach {
            val h = PermissionHintUtil.getHitByPermissions(it,appName)
            if (h.isNotEmpty() && !cnStr.contains(h)) {
                cnStr.add(h)
            }
        }
        return cnStr.joinToString("\n")
    }

    companion object {

        private val KEY_DATA = "PERMISSIONS"
        private val KEY_DESC = "KEY_DESC"

        /**
         * The array is copied into an ArrayList because the Bundle stores string lists, not
         * arrays.
         */
        fun newInstance(desc: String?, permission: Array<out String>,function: (Boolean) -> Unit): PermissionRejectDialog {
            val args = Bundle()
            val permissions = arrayListOf<String>()
            permissions.addAll(permission)
            args.putStringArrayList(KEY_DATA, permissions)
            args.putString(KEY_DESC, desc)
            val fragment = PermissionRejectDialog()
            fragment.arguments = args
            fragment.onDialogClick = function
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


    override fun onClick(v: View?) {
        // Dismissed before the callback runs; allowing state loss keeps a click after state saving
        // from throwing.
        dismissAllowingStateLoss()
        when (v?.id) {
            R.id.tv_agree -> onDialogClick.invoke(true)
            R.id.tv_cancel -> onDialogClick.invoke(false)
        }
    }

}
