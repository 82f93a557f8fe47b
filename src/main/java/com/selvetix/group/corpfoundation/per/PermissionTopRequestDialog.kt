/*
 * A permission-explanation dialog that shows at the top of the screen with an 8 margin.
 * newInstance packs an optional description and the permission names into the fragment arguments.
 * convertView reads them back to fill the title and description. So arguments must be set through
 * newInstance before the dialog is shown.
 */
package com.selvetix.group.corpfoundation.per

import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.selvetix.group.corpfoundation.base.BaseDialogFragmentNew
import com.selvetix.group.corpfoundation.base.ViewHolder
import com.selvetix.htkjtrip.corpfoundation.R

/**

 * 权限顶部申请弹窗

 */
class PermissionTopRequestDialog : BaseDialogFragmentNew() {

    init {
        setGravity(Gravity.TOP)
        setMargin(8)
    }

    /**
     * Builds the fallback description with one hint line per permission from PermissionHintUtil,
     * skipping empty hints and repeated ones. For example, two storage permissions that yield the
     * same hint show it once. It then adds the fixed closing line and joins everything with
     * newlines.
     */
    private fun getDesc(data: ArrayList<String>): String {
        val hits = ArrayList<CharSequence>()
        val appName = resources.getString(R.string.app_name)
        data.forEach {
            val hit = PermissionHintUtil.getHitByPermissions(it, appName)
            if (hit.isNotEmpty() && !hits.contains(hit)) {
                hits.add(hit)
            }
        }
        hits.add("拒绝或者取消授权不影响使用其他功能。")
        return hits.joinToString("\n")
    }

    override fun convertView(holder: ViewHolder?, dialog: BaseDialogFragmentNew?) {
        setOutCancel(false)
        // With no arguments, the list is empty and the generated description holds only the
        // closing line.
        val permissions = arguments?.getStringArrayList(KEY_DATA) ?: arrayListOf()
        val desc = arguments?.getString(KEY_DESC)
        holder?.apply {
            getView<TextView>(R.id.tv_title).apply {
                // Fill-and-stroke with a width of 1 makes the title glyphs look bold.
                paint.strokeWidth = 1f
                paint.style = Paint.Style.FILL_AND_STROKE
                text = "${resources.getString(R.string.app_name)}提供服务时需申请以下权限"
            }
            val tvDesc = getView<TextView>(R.id.tv_desc)
            // A non-empty caller description replaces the generated hints entirely.
            tvDesc.text = if (desc.isNullOrEmpty()) getDesc(permissions) else desc
        }
    }

    override fun intLayoutId(): Int = R.layout.permission_dialog_top_request

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private const val KEY_DATA = "PERMISSIONS"
        private const val KEY_DESC = "KEY_DESC"

        fun newInstance(
            desc: String?,
            vararg permission: String
        ): PermissionTopRequestDialog {
            val bundle = Bundle()
            val data = arrayListOf(*permission)
            bundle.putStringArrayList(KEY_DATA, data)
            bundle.putString(KEY_DESC, desc)
            return PermissionTopRequestDialog().apply {
                arguments = bundle
            }
        }
    }
}
