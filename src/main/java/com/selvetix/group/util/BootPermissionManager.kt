/*
 * Chooses startup behaviour from a stored flag. Until the flag is set, device-info and network
 * lookups are blocked. Once it is set, the device number and type are filled into CorpConfig, and
 * a background task registers a download receiver and starts the push SDK. doInitForBootPermission
 * is the entry point at launch, and onBootPermissionGranted stores the flag so later launches take
 * the granted path directly.
 */
package com.selvetix.group.util

import android.app.DownloadManager
import android.content.IntentFilter
import android.util.Log
import com.selvetix.group.config.CorpConfig
import com.selvetix.group.corpfoundation.logger.CorpLog
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils
import com.selvetix.group.model.receiver.DownloadCompleteReceiver
import ctrip.android.pushsdk.PushSDK
import ctrip.android.pushsdk.PushSDKConfig

object BootPermissionManager {
    private const val PREF_BOOT_PERMISSION = "boot_permission_dialog_show"
    private const val tag = "BootPermissionManager"
    @JvmField
    var isBootPermissionGranted = false
    private var channelPushToken: String? = null

    @JvmStatic
    fun doInitForBootPermission() {
        // A missing preference reads as false, so a fresh install starts in the blocked state.
        val showBootPermissionDialog =
            com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils.getBoolean(PREF_BOOT_PERMISSION, false)
        isBootPermissionGranted = showBootPermissionDialog
        if (showBootPermissionDialog) {
            doInitWhenBootPermissionGranted()
        } else {
            doInitWhenBootPermissionNotGranted()
        }
    }

    private fun doInitWhenBootPermissionGranted() {
        // Clearing these flags lets CorpNetworkUtils.getNetworkType and updateNetStatus query
        // connectivity again; while the flags are true, both return early.
        com.selvetix.group.corpfoundation.utils.DeviceUtils.needBlock = false
        CorpNetworkUtils.needBlock = false
        CorpConfig.GLOBAL_DEVICE_NO = AppUtils.getDeviceNO(CorpConfig.appContext)
        CorpConfig.GLOBAL_DEVICE_NO_TYPE = AppUtils.getDeviceNOType()
        CorpLog.e(tag, AppUtils.getDeviceNO(CorpConfig.appContext))

        // The device number is assigned above before this task is queued, so the push config built
        // in startupPushService reads it as its client id.
        ThreadUtils.runOnBackgroundThread { lazyClassLoader() }
    }

    private fun doInitWhenBootPermissionNotGranted() {
        com.selvetix.group.corpfoundation.utils.DeviceUtils.needBlock = true
        CorpNetworkUtils.needBlock = true
    }

    private fun lazyClassLoader() {
        registerDownloadReceiver()
        startupPushService()
    }

    @JvmStatic
    fun onBootPermissionGranted() {
        // The flag is set and init runs before the preference is written, so the current session
        // is unblocked at once; the stored value only matters on the next doInitForBootPermission.
        isBootPermissionGranted = true
        doInitWhenBootPermissionGranted()
        com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils.putBoolean(
            PREF_BOOT_PERMISSION,
            true
        )
    }

    private fun registerDownloadReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        val downloadCompleteReceiver = DownloadCompleteReceiver()
        CorpConfig.appContext.registerReceiver(downloadCompleteReceiver, intentFilter)
    }

    private fun startupPushService() {

        /**  启动推送SDK */
        try {
            Log.d("===startupPushService", "startupPushService")
            val env: PushSDKConfig.PushEnv = PushSDKConfig.PushEnv.PRO
            val config = PushSDKConfig.builder().setAppId("YOUR_PUSH_APP_ID")
                    .setClientId(CorpConfig.GLOBAL_DEVICE_NO)
                    .setContext(CorpConfig.appContext)
                    .setPushEnv(env)
                    .setDisableCtripForCondition(false)
                    .setDebugable(true)
                    .build()
            PushSDK.getInstance().init(config)
            PushSDK.getInstance().startPush()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
