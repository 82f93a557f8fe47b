package com.selvetix.group.model.http

import com.selvetix.group.corpfoundation.http.BaseResponse
import com.selvetix.group.model.dto.AdDetailBean
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap

/**
 * Retrofit declaration for GET ads/detail. It sends the given map as request headers and returns a
 * BaseResponse wrapping AdDetailBean.
 */
interface AdsDetailService {
    @GET("ads/detail")
    fun getAdDetail(@HeaderMap headerMap: Map<String, @JvmSuppressWildcards Any>): Call<BaseResponse<AdDetailBean>>
}
