/*
 * Builds the headers for the ad detail request and sends it asynchronously, handing the result to
 * the caller's callback. The token comes from CookieUtils when that value is non-empty, otherwise
 * from the NativeStorageToken shared preference. If neither has a value, no token header is sent.
 * The source is always APP.
 */
package com.selvetix.group.model.http

import android.content.Context
import android.content.SharedPreferences
import com.selvetix.group.config.CorpConfig
import com.selvetix.group.corpfoundation.http.BaseResponse
import com.selvetix.group.corpfoundation.http.HttpClientCallBack
import com.selvetix.group.corpfoundation.http.TravelHTTPClient
import com.selvetix.group.model.dto.AdDetailBean
import com.selvetix.group.util.CookieUtils
import retrofit2.Call

object SendRequestManager {

    fun adsDetail(callBack: HttpClientCallBack) {
        val params = HashMap<String, Any>()
        if (!CookieUtils.getTokenValue().isNullOrEmpty()) {
            params["token"] = CookieUtils.getTokenValue()
        } else {
            // MODE_MULTI_PROCESS asks for preferences to be reloaded so that values written by
            // other processes are seen.
            val nativeStorage: SharedPreferences = CorpConfig.appContext.getSharedPreferences("NativeStorageToken", Context.MODE_MULTI_PROCESS)
            val token = nativeStorage.getString("NativeStorageToken", "")
            if (token?.isNotEmpty() == true) {
                params["token"] = token
            }
        }
        params["source"] = "APP"
        // The map goes out as headers through @HeaderMap, not as query parameters.
        val call: Call<BaseResponse<AdDetailBean>> = TravelHTTPClient.getInstance()
                .getRetrofit().create(AdsDetailService::class.java).getAdDetail(params)
        TravelHTTPClient.getInstance().asyncRequest(call, callBack)
    }
}
