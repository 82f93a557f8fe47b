/*
 * Reports the current connection as a short label and, on demand, warns the user with a no-network
 * alert at most about once a minute. Both methods read ConnectivityManager's active network. Both
 * return immediately while needBlock is true, which BootPermissionManager keeps set until its
 * stored flag is granted. The time of the last alert lives in updateNetStatusTimestamp and is
 * shared across calls.
 */
package com.selvetix.group.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.selvetix.group.config.CorpConfig
import com.selvetix.group.config.CorpEngine
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher
import com.selvetix.group.corpfoundation.logger.CorpLog
import com.selvetix.group.corpfoundation.ui.IOSConfirm
import com.selvetix.htkjtrip.R

class CorpNetworkUtils {
    companion object {
        /**
         * Set from BootPermissionManager; while it is true, getNetworkType returns "" and
         * updateNetStatus does nothing, not even the alert.
         */
        var needBlock = false;
        /**
         * Milliseconds of the last shown alert; 0 means none yet, so the first check always passes
         * the 60-second gate.
         */
        private var updateNetStatusTimestamp : Long = 0
        @JvmStatic
        fun getNetworkType():String{
            if(needBlock)return ""
            val context = CorpConfig.appContext;
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
            val activeNetwork : NetworkInfo? =  manager.activeNetworkInfo;
            // Stays empty when there is no active network, when it is not connected, or when its
            // type is neither Wi-Fi nor mobile.
            var nettype = ""
            if(activeNetwork!=null){
                if(activeNetwork.isConnected){
                    if(activeNetwork.type == ConnectivityManager.TYPE_WIFI){
                        nettype = "WIFI"
                    }
                    else if(activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
                    {
                        when (activeNetwork.subtype){
                            TelephonyManager.NETWORK_TYPE_LTE -> nettype = "4G"
                            TelephonyManager.NETWORK_TYPE_GPRS,
                            TelephonyManager.NETWORK_TYPE_EDGE,
                            TelephonyManager.NETWORK_TYPE_CDMA,
                            TelephonyManager.NETWORK_TYPE_1xRTT,
                            TelephonyManager.NETWORK_TYPE_IDEN -> nettype = "2G"
                            TelephonyManager.NETWORK_TYPE_UMTS,
                            TelephonyManager.NETWORK_TYPE_EVDO_0,
                            TelephonyManager.NETWORK_TYPE_EVDO_A,
                            TelephonyManager.NETWORK_TYPE_HSDPA,
                            TelephonyManager.NETWORK_TYPE_HSPA,
                            TelephonyManager.NETWORK_TYPE_HSPAP,
                            TelephonyManager.NETWORK_TYPE_HSUPA,
                            TelephonyManager.NETWORK_TYPE_EHRPD,
                            TelephonyManager.NETWORK_TYPE_EVDO_B -> nettype = "3G"
                            else -> {
                                // Subtypes not listed above fall back to the subtype name. Names
                                // matching TD-SCDMA, WCDMA or CDMA2000 in any case become "3G",
                                // other names are returned as they are, and a null name gives "".
                                val type = activeNetwork.subtypeName ?: ""
                                nettype = if (type.equals("TD-SCDMA", true) ||
                                        type.equals("WCDMA", true) ||
                                        type.equals("CDMA2000", true)
                                ) {
                                    "3G"
                                } else {
                                    type
                                }
                            }
                        }
                    }
                }
            }
            return nettype;
        }

        @JvmStatic
        fun updateNetStatus(){
            if(needBlock)return
            val context = CorpConfig.appContext;
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
            val activeNetwork : NetworkInfo? =  manager.activeNetworkInfo;
            // Here only type and subtype decide. Wi-Fi counts as a network, and mobile counts
            // unless its subtype is NETWORK_TYPE_UNKNOWN. Any other type, or no active network,
            // counts as none; isConnected is not consulted.
            var hasNetwork : Boolean = false
            if(activeNetwork!=null){
                CorpLog.e("updateNetStatus","TypeName" + activeNetwork.typeName)
                CorpLog.e("updateNetStatus","Type" + activeNetwork.type)
                CorpLog.e("updateNetStatus","SubtypeName" + activeNetwork.subtypeName)
                CorpLog.e("updateNetStatus","Subtype" + activeNetwork.subtype)
                when(activeNetwork.type){
                    ConnectivityManager.TYPE_WIFI -> { hasNetwork = true }
                    ConnectivityManager.TYPE_MOBILE -> when (activeNetwork.subtype) {
                        TelephonyManager.NETWORK_TYPE_UNKNOWN -> hasNetwork  =  (false)
                        else -> hasNetwork = (true)
                    }
                    else->{ hasNetwork = false}
                }
            }
            // The alert is built inside a Runnable handed to CorpTaskDispatcher.runOnUIThread,
            // since Android dialogs must be shown on the UI thread.
            CorpTaskDispatcher.runOnUIThread(
                Runnable
                {
                    if(!hasNetwork ){
                        // Whole seconds since the last alert must exceed 60. Integer division
                        // turns 60,999 ms into 60, which fails, so at least 61,000 ms must pass.
                        if((System.currentTimeMillis()-updateNetStatusTimestamp)/1000>60){
                            // With no current activity, nothing is shown and the timestamp is left
                            // alone, so the next call may try again right away.
                            CorpEngine.currentActivity()?.let {
                                IOSConfirm.Builder(it)
                                    .setMessage(it.resources.getString(R.string.dialog_no_net_tips))
                                    .setPositiveButton(it.resources.getString(R.string.dialog_no_net_btn_tips)) { dialog, which ->
                                        dialog.dismiss()
                                    }.createAlert().apply {
                                        // The alert is not cancelable, so it closes only through
                                        // its button, which dismisses it.
                                        setCancelable(false)
                                        show()
                                    }
                                updateNetStatusTimestamp=System.currentTimeMillis()
                            }
                        }

                    }
                }
                ,0)
        }
    }
}
