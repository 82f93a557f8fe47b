/*
 * A boot-time permission prompt that shows agreement text with highlighted terms and forwards
 * agree and refuse taps. render() inflates the prompt into this FrameLayout. It then marks every
 * occurrence of the service-agreement and privacy-policy strings in the content with a styled
 * ClickableSpan and wires the two buttons. Both callback properties are lateinit, so they must be
 * assigned before a button is tapped, or the access throws.
 */
package com.selvetix.group.ui.widget

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.selvetix.group.model.event.ICorpDialogHandleEvent
import com.selvetix.htkjtrip.R

class BootPermissionView : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    )

    lateinit var positiveClickCallBack : ICorpDialogHandleEvent
    lateinit var negativeClickCallBack: ICorpDialogHandleEvent

    // 给 content 中每处 spanText 设置可点击样式
    private fun initSpanStyle(
            contentString: SpannableString,
            content: String,
            spanText: String,
            jumpUrl: String
    ) {

        if (TextUtils.isEmpty(contentString) || TextUtils.isEmpty(content) || TextUtils.isEmpty(
                        spanText
                )
        ) {
            return
        }
        // Collects [start, end) pairs for each non-overlapping match; for example, content "ab ab"
        // with spanText "ab" gives [0, 2, 3, 5].
        var startIndex = 0
        val colorSize = ArrayList<Int>()
        while (true) {
            val subIndex: Int = content.indexOf(spanText, startIndex, false)
            if (subIndex == -1) {
                break
            }
            // Resumes the search after the whole match, so overlapping occurrences are skipped and
            // the loop always moves forward.
            startIndex = subIndex + spanText.length
            colorSize.add(subIndex)
            colorSize.add(startIndex)
        }
        // Even indices are starts, and the next element is the matching end, so each pair becomes
        // one span.
        colorSize.forEachIndexed { index, _ ->
            if (index % 2 == 0) {
                contentString.setSpan(
                        LoggableSpan(
                                context,
                                jumpUrl
                        ),
                        colorSize[index],
                        colorSize[index + 1],
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    class LoggableSpan constructor(private val context: Context, private val url: String) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Draws the span text in a fixed color with no underline, whatever the default link
            // style is.
            ds.color = Color.parseColor("#5269D9")
            ds.isUnderlineText = false
        }

        override fun onClick(widget: View) {
        }
    }

    fun render() {
        // The prompt is added to this view; inflate then returns this view.
        val view = LayoutInflater.from(context)
                .inflate(R.layout.common_boot_permission_dialog, this, true)

        val contentTv: TextView = view.findViewById(R.id.common_boot_permission_content_tv)!!
        // Without LinkMovementMethod, the TextView would not route taps to the ClickableSpans.
        contentTv.movementMethod = LinkMovementMethod.getInstance()
        val content: String = context.getString(R.string.service_agreement_and_privacy_policy_content)
        val spanContent = SpannableString(content)
        val serviceProviderTxt: String = context.getString(R.string.service_agreement)
        initSpanStyle(
                spanContent,
                content,
                serviceProviderTxt,
                "login.html#/Login/serviceAgreement"
        )
        val privacyPolicyTxt: String = context.getString(R.string.privacy_policy)
        // Adds to the same SpannableString, so both sets of spans appear in the text set below.
        initSpanStyle(
                spanContent,
                content,
                privacyPolicyTxt,
                "login.html#/Login/servicePrivacy"
        )

        contentTv.text = spanContent
        val btnCommit: TextView = view.findViewById(R.id.common_boot_permission_positive_btn)!!
        btnCommit.text = btnCommit.context.getString(com.ctrip.ct.corpdebug.R.string.string_agree)
        btnCommit.setOnClickListener { positiveClickCallBack.callBack()}

        val btnCancel: TextView = view.findViewById(R.id.common_boot_permission_negative_btn)!!
        btnCancel.text = btnCancel.context.getString(com.ctrip.ct.corpdebug.R.string.string_refuse)
        btnCancel.setOnClickListener {negativeClickCallBack.callBack() }
    }

    companion object {
        const val TAG = "BootPermissionView"
    }

}
