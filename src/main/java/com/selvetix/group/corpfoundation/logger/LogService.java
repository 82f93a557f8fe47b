package com.selvetix.group.corpfoundation.logger;

import com.selvetix.group.corpfoundation.base.Config;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The log upload endpoint, relative to the Retrofit base URL (Config.HOST_BASE_URL). LogUtils
 * posts one JSON object {level, tags, title, value}.
 */
public interface LogService {

    @POST(Config.UPLOAD_LOG_URL)
    Call<ResponseBody> uploadLog(@Body RequestBody body);
}
