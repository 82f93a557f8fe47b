package com.selvetix.group.model.http

import com.selvetix.group.corpfoundation.base.Config
import com.selvetix.group.corpfoundation.http.BaseResponse
import com.selvetix.group.model.dto.AppVersionBean
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LaunchService {
    /**
     * Posts {deviceType, versionName}; the answer's data says whether a newer version exists.
     */
    @POST(Config.APP_VERSION)
    fun getAppVersion(@Body body: RequestBody): Call<BaseResponse<AppVersionBean>>
}
