/*
 * Wraps one OkHttpClient and a Retrofit built on it in a lazily created, process-wide singleton,
 * and runs Retrofit calls either with callbacks or blocking. The constructor sets up header
 * logging in debug builds, 10-second timeouts and a 10 MiB disk cache, then builds Retrofit with a
 * Gson converter against the configured base URL. The typed methods unwrap a BaseResponse to its
 * data. The ResponseBody methods hand back the raw body or its text. updateRetrofitBaseUrl swaps
 * only the Retrofit instance, so every request keeps going through the same OkHttpClient, cache
 * and interceptor.
 */
package com.selvetix.group.corpfoundation.http;

import android.util.Log;

import androidx.annotation.NonNull;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.Env;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TravelHTTPClient {
    private OkHttpClient okClient;
    private Retrofit retrofit;
    private static TravelHTTPClient instance;
    /**
     * Milliseconds, applied separately to connect, read and write, so each phase may take up to 10
     * seconds.
     */
    public static final long TIMEOUT = 10000;

    /**
     * Synchronized so that concurrent first calls build only one client. The first call must come
     * after CorpContextHolder holds the application, because the constructor reads its cache
     * directory.
     */
    public static synchronized TravelHTTPClient getInstance() {
        if (instance == null) {
            instance = new TravelHTTPClient();
        }
        return instance;
    }

    private TravelHTTPClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor("OkHttp");
        // Debug builds log request and response headers but not bodies; other builds log nothing.
        interceptor.setPrintLevel(Env.isDebug ? HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.NONE);
        interceptor.setColorLevel(Level.INFO);
        okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .cache(new Cache(CorpContextHolder.getApplication().getCacheDir(), 10 * 1024 * 1024))
                .build();
        // Must run after okClient is assigned, because the Retrofit instance is given that client.
        initRetrofit();
    }

    private void initRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl(Config.HOST_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();
    }


    /**
     * A 2xx reply hands callBack the unwrapped data, which may be null. A non-2xx reply passes the
     * error body text to onFailure. A transport failure passes the exception's localized message,
     * which can be null.
     */
    public <T> void asyncRequest(final Call<BaseResponse<T>> call, final HttpClientCallBack callBack) {
        Log.d("request_url", call.request().url().toString());
        call.enqueue(new Callback<BaseResponse<T>>() {

                         @Override
                         public void onResponse(@NonNull Call<BaseResponse<T>> call, @NonNull Response<BaseResponse<T>> response) {
                             if (response.isSuccessful()) {
                                 // An empty body yields null rather than throwing, so callers must
                                 // accept null data.
                                 T obj = response.body() != null ? response.body().getData() : null;
                                 callBack.onResponse(obj);
                                 Log.d("=======sssssnnn", new Gson().toJson(obj));
                             } else {
                                 try {
                                     callBack.onFailure(response.errorBody().string());
                                     Log.d("=======sssss1a111", response.errorBody().string());
                                 } catch (IOException e) {
                                     e.printStackTrace();
                                     // If the error body cannot be read, the failure is reported
                                     // as the fixed text "IOException".
                                     callBack.onFailure("IOException");
                                     Log.d("=======sssss1b111", "111");
                                 }
                             }
                         }

                         @Override
                         public void onFailure(@NonNull Call<BaseResponse<T>> call, @NonNull Throwable t) {
                             callBack.onFailure(t.getLocalizedMessage());
                         }
                     }
        );
    }

    private static final IOException timeoutException = new IOException("网络请求超时,超过设定timeout(-110)");


    /**
     * Blocks the calling thread until the exchange ends. Null comes back for a non-2xx status, an
     * empty body, an IOException or null data, and these cases cannot be told apart.
     */
    public <T> T syncRequest(Call<BaseResponse<T>> call) {
        try {
            Response<BaseResponse<T>> response = call.execute();
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    return response.body().getData();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Services already created from the previous Retrofit keep its base URL; only those created
     * from getRetrofit afterwards use the new one.
     */
    public void updateRetrofitBaseUrl(String hostBaseUrl){
        retrofit = new Retrofit.Builder()
                .baseUrl(hostBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();
    }


    public Retrofit getRetrofit() {
        return retrofit;
    }


    /**
     * Same flow as asyncRequest, but the raw ResponseBody (possibly null) is passed on unparsed,
     * and the receiver must read and close it.
     */
    public void asyncRequestCommonResp(final Call<ResponseBody> call, final HttpClientCallBack callBack) {
        call.enqueue(new Callback<ResponseBody>() {

                         @Override
                         public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                             if (response.isSuccessful()) {
                                 callBack.onResponse(response.body());
                             } else {
                                 try {
                                     callBack.onFailure(response.errorBody().string());
                                 } catch (IOException e) {
                                     e.printStackTrace();
                                     callBack.onFailure("IOException");
                                 }
                             }
                         }

                         @Override
                         public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                             callBack.onFailure(t.getLocalizedMessage());
                         }
                     }
        );
    }

    public String syncRequCommonResp(Call<ResponseBody> call) {
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it.
                    return response.body() != null ? response.body().string() : null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public OkHttpClient getOkHttpClient(){
        return okClient;
    }


}
