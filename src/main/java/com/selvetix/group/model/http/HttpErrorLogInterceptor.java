/*
 * OkHttp interceptor that uploads a log entry through LogUtils whenever a call fails, returns a
 * non-2xx response, or times out. It then passes the response or exception on unchanged. Each
 * entry holds the status name, the URL and, when a response exists, its code and body. Consecutive
 * identical entries are suppressed using lastLog, which is shared across all calls through this
 * instance.
 */
package com.selvetix.group.model.http;

import com.selvetix.group.corpfoundation.http.HttpClientCallBack;
import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.logger.LogInfo;
import com.selvetix.group.corpfoundation.logger.LogUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public class HttpErrorLogInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The last entry sent, used to skip uploading the same error twice in a row.
     */
    private LogInfo lastLog;

    /**
     * Builds "[LEVEL url] - timestamp", then the status code and body when a response exists.
     */
    private String getMessage(Response response, String level, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(level + " ");
        sb.append(msg);
        sb.append("]");
        sb.append(" - ");
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        if (response != null) {
            sb.append("\n" + response.code());
            sb.append("\n" + getResponseBody(response) + "\n");
        }
        return sb.toString();
    }

    /**
     * Same text without the timestamp. This is the form compared when deduplicating, so two
     * identical errors seconds apart count as equal.
     */
    private String getMessageWithoutTimeStamp(Response response, String level, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(level + " ");
        sb.append(msg);
        sb.append("]");
        if (response != null) {
            sb.append("\n" + response.code());
            sb.append("\n" + getResponseBody(response) + "\n");
        }
        return sb.toString();
    }

    /**
     * Buffers the whole body with request(Long.MAX_VALUE) and reads a clone of that buffer, so the
     * body is still readable by whoever receives the response. On any read error the body is
     * logged as "".
     */
    private String getResponseBody(Response response) {
        String bodyStr;
        ResponseBody body = response.body();
        BufferedSource source = body.source();
        try {
            source.request(Long.MAX_VALUE);
            bodyStr = source.buffer().clone().readString(UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            bodyStr = "";
        }
        return bodyStr;
    }

    /**
     * The entry's own level is always INFO; the network status is carried only inside the message
     * text. An entry is skipped when level, tag type, title and timestamp-free value all match the
     * previous upload. Otherwise it becomes lastLog and is uploaded, with both callbacks ignoring
     * the result.
     */
    private void uploadLog(Response response, String level, String msg) {
        LogInfo logInfo = LogUtils.buildLog(LogInfo.Level.INFO, LogInfo.Type.MESSAGE, "", getMessage(response, level, msg));
        logInfo.setValueWithoutTimeStamp(getMessageWithoutTimeStamp(response, level, msg));
        // 上次log跟这次log相同，则不上传
        if(lastLog != null
                && lastLog.getLevel().equals(logInfo.getLevel())
                && lastLog.getTag_type().equals(logInfo.getTag_type())
                && lastLog.getValueWithoutTimeStamp().equals(logInfo.getValueWithoutTimeStamp())
                && lastLog.getTitle().equals(logInfo.getTitle())) {
            return;
        } else {
            lastLog = logInfo;
            LogUtils.uploadLog(logInfo, new HttpClientCallBack() {
                @Override
                public void onResponse(Object response) {

                }

                @Override
                public void onFailure(String message) {

                }
            });
        }
    }

    /**
     * On a timeout or other exception the response is still null, so the logged message has only
     * the status and URL. The exception is rethrown in every case.
     */
    @Override
    public Response intercept(Chain chain) throws SocketTimeoutException, IOException {
        Request request = chain.request();
        Response response = null;
        try {
            response = chain.proceed(request);
            // A null response is logged and turned into a NullPointerException. The general catch
            // below then logs it a second time, but the dedupe check suppresses the repeat.
            if(response == null) {
                uploadLog(response, LeomaLogInfo.Status.NETWORKERROR.toString(), request.url().toString());
                throw new NullPointerException();
            }
            if(!response.isSuccessful()) {
                uploadLog(response, LeomaLogInfo.Status.NETWORKERROR.toString(), request.url().toString());
            }
            return response;
        } catch (SocketTimeoutException e) {
            uploadLog(response, LeomaLogInfo.Status.NETWORKTIMEOUT.toString(), request.url().toString());
            throw e;
        } catch (Exception e) {
            uploadLog(response, LeomaLogInfo.Status.NETWORKERROR.toString(), request.url().toString());
            throw e;
        }
    }
}
