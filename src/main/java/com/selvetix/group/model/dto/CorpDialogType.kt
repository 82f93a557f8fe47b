package com.selvetix.group.model.dto

/**
 * Each Chinese label comment sits below the entry it describes, not above it.
 */
enum class CorpDialogType {
    SINGLE,
    //确认Dialog
    EXCUTE,
    //带两个按钮的专用的Dialog
    CUSTOMER,
    //自定义的Dialog
    PROGRESS,
    CLICKABLE_PROGRESS,
//可点取消的ProgressDialg
}
