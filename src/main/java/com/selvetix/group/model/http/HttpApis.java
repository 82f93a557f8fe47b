/*
 * Static helpers for the app's network calls: push-token binding and coordinate conversion via
 * OkGo, building OkHttp clients, a plain HTTPS log upload and a URL scheme rewrite. Both client
 * builders share createHeaders, which reads CorpConfig's device number and context together with
 * the stored token. These all read CorpConfig.appContext, so it must be set before any of them is
 * called.
 */
package com.selvetix.group.model.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.model.handler.NativeStorage;
import com.selvetix.group.model.http.extension.HttpUtils;
import com.selvetix.group.model.http.extension.OkHttpCookieHandler;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.CookieUtils;
import com.selvetix.group.util.EncryptUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import ctrip.android.pushsdkv2.utils.StorageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpApis {

    /**
     * Values sent as the filterSites parameter by createCVHeader.
     */
    public static final int FILTER_CHECK_VERSION = 0;
    public static final int FILTER_UPDATE_SITES = 1;

    /**
     * Registers this device for push with the server, posting the package name, platform, language
     * and the given appID as "token".
     */
    public static void bindPushToken(String appID) {
        String pushToken = StorageUtil.getPushToken(CorpConfig.appContext);
        // CorpConfig.PUSH_TOKEN is only overwritten when the push SDK actually has a token.
        if(!TextUtils.isEmpty(pushToken)) {
            CorpConfig.PUSH_TOKEN = pushToken;
        }

        @SuppressWarnings("all")
        String identifier = CorpConfig.appContext.getPackageName();
        String apiName = "/Account/BindDevice";
        // Falls back to the global device number when no push token exists, so the server always
        // gets a non-empty push_token (assuming that number is set).
        if(TextUtils.isEmpty(pushToken)) {
            pushToken = CorpConfig.GLOBAL_DEVICE_NO;
        }
        // The value saved to native storage is the one actually sent, possibly the device-number
        // fallback.
        NativeStorage.setValueToStorage("push_token", pushToken);
        Log.d("====pushToken" + "bindPushToken", pushToken );
        OkGo.<String>post(HttpUtils.apiToAbsLocation(apiName))
                .params("push_token", pushToken, new boolean[0])
                .params("identifier", identifier, new boolean[0])
                .params("platform", "android", new boolean[0])
                .params("token", appID, new boolean[0])
                .params("language", Config.SYSTEM_LANGUAGE.toUpperCase(), new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        CorpLog.d("ContentValues", response.body());
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        CorpLog.d("ContentValues", response.body());
                    }
                });
    }

    /**
     * The format string receives longitude first and then latitude, the reverse of this method's
     * parameter order. The caller's callback gets the raw response.
     */
    public static void convertGoogleToAMap(double lat, double lng, StringCallback httpCallback) {
        String url = String.format(Config.googleConvertURL, lng, lat);
        OkGo.<String>get(url).execute(httpCallback);

    }

    /**
     * Builds the query parameters for a version or site check, with filterType usually being one
     * of the FILTER_ constants.
     */
    private static HttpParams createCVHeader(int filterType) {
        HttpParams params = new HttpParams();
        params.put("deviceType", "Android", new boolean[0]);
        params.put("versionName", DeviceUtils.getVersionName(), new boolean[0]);
        params.put("deviceNumber", AppUtils.getDeviceNO(CorpConfig.appContext), new boolean[0]);
        params.put("appIdentifier", DeviceUtils.getPackageName(), new boolean[0]);
        params.put("width", "" + DeviceUtils.getDisplayWidth(), new boolean[0]);
        params.put("height", "" + DeviceUtils.getDisplayHeight(), new boolean[0]);
        params.put("language", Config.CURRENT_LANGUAGE.toUpperCase(), new boolean[0]);
        // A random number makes each request's parameters unique.
        params.put("n", "" + Math.random(), new boolean[0]);
        params.put("filterSites", filterType, new boolean[0]);
        return params;
    }

    /**
     * Builds a client with one timeout in milliseconds applied to connect, read and write. It
     * stores cookies through OkHttpCookieHandler and adds the common headers to every request.
     */
    public static OkHttpClient createCustomHttpClient(long timeOut) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
                .cookieJar(new OkHttpCookieHandler())
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // headers() replaces the whole header set, so any header the caller put on
                        // the request is dropped in favour of createHeaders.
                        Request newRequest = chain.request().newBuilder()
                                .headers(createHeaders(chain.request().url().toString())).build();

                        // 记录网络请求日志
                        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.NETWORK, newRequest.url().toString(), null);

                        return chain.proceed(newRequest);
                    }
                })
                .build();
        return okHttpClient;
    }

    /**
     * Same as the one-argument builder, plus a second interceptor that retries unsuccessful
     * (non-2xx) responses. With maxRetry 2 the request is sent at most 3 times. An IOException
     * thrown by proceed is not retried; it propagates at once.
     */
    public static OkHttpClient createCustomHttpClient(long timeOut, final int maxRetry) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
                .cookieJar(new OkHttpCookieHandler())
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request newRequest = chain.request().newBuilder()
                                .headers(createHeaders(chain.request().url().toString())).build();

                        // 记录网络请求日志
                        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.NETWORK, newRequest.url().toString(), null);

                        return chain.proceed(newRequest);
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // This interceptor runs after the header one, so each retry resends the
                        // request that already carries the common headers.
                        Request request = chain.request();
                        okhttp3.Response response = chain.proceed(request);

                        int retryNumber = 0;
                        while (!response.isSuccessful() && retryNumber < maxRetry) {
                            retryNumber++;
                            // The previous response is closed before proceeding again, releasing
                            // its connection.
                            response.close();
                            response = chain.proceed(request);
                        }

                        return response;
                    }
                })
                .build();
        return okHttpClient;
    }

    /**
     * Builds the common header set: an encoded device-number-plus-timestamp value, device and
     * version details, User-Agent and, when available, a token.
     */
    public static Headers createHeaders(String url) {
        Headers.Builder httpHeaders = new Headers.Builder();

        try {
            httpHeaders.add("ctripecName", EncryptUtils.encode(
                    CorpConfig.GLOBAL_DEVICE_NO + "+" + System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpHeaders.add("devicInfoStr", DeviceUtils.getDevString(CorpConfig.appContext));
        httpHeaders.add("versionCode", DeviceUtils.getVersionCode(CorpConfig.appContext) + "");
        httpHeaders.add("versionName", DeviceUtils.getVersionName());
        httpHeaders.add("User-Agent", AppUtils.getCommonUA());

        // The cookie token takes precedence. The "NativeStorageToken" preference is read only when
        // it is empty, and no token header is added when both are empty.
        String value = CookieUtils.getTokenValue();
        //token
        if (!TextUtils.isEmpty(value)) {
            httpHeaders.add("token", value);
        } else {
            String cookieToken = CorpConfig.appContext.getSharedPreferences("NativeStorageToken",
                    Context.MODE_MULTI_PROCESS).getString("NativeStorageToken", "");
            if(!TextUtils.isEmpty(cookieToken)) {
                httpHeaders.add("token", cookieToken);
            }
        }

        return httpHeaders.build();
    }

    /**
     * Sends the map as a form-encoded POST to basicData/appPrintLog over HttpsURLConnection and
     * returns the response text. On an IOException it returns null.
     */
    public static String uploadExceptionLog(Map pars) {
        HttpsURLConnection urlConnection = null;
        String result = null;
        try {
            StringBuffer sb = new StringBuffer();
            Set<Map.Entry<Object, Object>> entries = pars.entrySet();
            for (Map.Entry<Object, Object> nameValuePair : entries) {
                // Keys are written as-is and only values are URL-encoded. For example {a: "x y"}
                // gives "a=x+y", and entries are joined with "&".
                sb.append(nameValuePair.getKey().toString());
                sb.append("=");
                sb.append(URLEncoder.encode(nameValuePair.getValue().toString(), "UTF-8"));
                sb.append("&");
            }
            // Drops the trailing "&". An empty map sends an empty body.
            if (sb.length() > 0)
                sb = sb.deleteCharAt(sb.length() - 1);

            URL url = new URL(HttpUtils.apiToAbsLocation("basicData/appPrintLog"));

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setDoOutput(true);

            // getBytes() uses the platform default charset, while the values are already
            // percent-encoded ASCII.
            byte[] entity = sb.toString().getBytes();
            urlConnection.getOutputStream().write(entity, 0, entity.length);
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = reader.readLine();
            StringBuffer buffer = new StringBuffer();
            // A line separator is appended after every line read, including the last one.
            String line = System.getProperty("line.separator");
            while (str != null) {
                buffer.append(str);
                buffer.append(line);
                str = reader.readLine();
            }
            result = buffer.toString();
            reader.close();
            in.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();

        }
        return result;
    }

    public static String replaceProtocolToHttps(String httpUrl) {
        if(!TextUtils.isEmpty(httpUrl) && httpUrl.startsWith("http://")) {
            // replaceFirst hits the leading "http", since startsWith has already confirmed it is
            // at index 0.
            httpUrl = httpUrl.replaceFirst("http", "https");
        }
        return httpUrl;
    }
}
