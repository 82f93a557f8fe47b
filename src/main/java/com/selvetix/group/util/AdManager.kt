/*
 * Fetches ad details through SendRequestManager and keeps the outcome in two shared fields that
 * other code reads: needShowAd and adDetailBean.
 */
package com.selvetix.group.util

import android.util.Log
import com.selvetix.group.corpfoundation.http.HttpClientCallBack
import com.selvetix.group.model.dto.AdDetailBean
import com.selvetix.group.model.http.SendRequestManager
import com.google.gson.Gson

object AdManager {
    var adDetailBean = AdDetailBean()
    var needShowAd = false

    fun sendAdDetailRequest(callBack: HttpClientCallBack? = null) {
        SendRequestManager.adsDetail(object : HttpClientCallBack {
            override fun onFailure(errorMsg: String?) {
                needShowAd = false
                callBack?.onFailure(errorMsg)
            }

            // Both shared fields are updated before the caller's callback runs, so the callback
            // sees the new values. A null result or a failure clears needShowAd but leaves the
            // previous adDetailBean in place.
            override fun onResponse(t: Any?) {
                if (t == null) {
                    needShowAd = false
                } else {
                    needShowAd = true
                    adDetailBean = t as AdDetailBean
                }
                callBack?.onResponse(t)
                Log.d("=======sssss", Gson().toJson(t))
            }

        })
    }
}
