/*
 * Starts the dialer or an SMS compose screen through one lazily created shared instance, and posts
 * each startActivity call to the main looper with ThreadUtils.runOnUIThread.
 */
package com.selvetix.group.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.text.TextUtils
import com.selvetix.group.config.CorpConfig
import kotlin.jvm.JvmStatic

class DeviceUtils private constructor() {

    companion object {
        @JvmStatic
        fun getInstance() = DeviceUtilsHolder.instance
    }

    object DeviceUtilsHolder {
        val instance = DeviceUtils()
    }

    /**
     * 拨打电话
     */
    fun dial(context: Context, phone: String) {
        if (phone.isBlank())
            return

        // Adds the tel: scheme only when it is missing, so "123" becomes tel:123 and "tel:123" is
        // used as is.
        val telephone = if (phone.startsWith("tel:")) Uri.parse(phone) else Uri.parse("tel:$phone")
        val intent = Intent(Intent.ACTION_DIAL, telephone)
        ThreadUtils.runOnUIThread {
            context.startActivity(intent)
        }
    }

    /**
     * 发送短信
     */
    fun sendSMS(numbers: List<String>, content: String) {
        // Samsung devices get comma-separated recipients and others get semicolons, so ["1","2"]
        // gives smsto:1;2, and an empty list gives smsto: alone.
        val delimiter = if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) "," else ";"
        val phones = if (numbers.isNotEmpty()) TextUtils.join(delimiter, numbers) else ""
        val uri = Uri.parse("smsto:$phones")
        val intent = Intent()
        intent.data = uri
        intent.putExtra("sms_body", content)
        intent.action = Intent.ACTION_SENDTO
        // Pins the intent to the default SMS app when the system reports one.
        val defaultPackageName = Telephony.Sms.getDefaultSmsPackage(CorpConfig.appContext)
        if (defaultPackageName != null) {
            intent.setPackage(defaultPackageName)
        }
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        ThreadUtils.runOnUIThread {
            CorpConfig.appContext.startActivity(intent)
        }
    }
}
