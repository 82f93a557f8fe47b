/*
 * Stand-in for OkGo's com.lzy.okgo.request.base.Request (OkGo is not served by any registry): the
 * common part of a GET or POST. It builds an okhttp3.Request and runs it on OkGo's OkHttpClient,
 * either on the calling thread (adapt().execute()) or in the background with the callback run on
 * the main thread (execute(callback)). retryCount(n) repeats a request that failed with an
 * IOException up to n more times.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.Call;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.OkHttpClient;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final HttpParams params = new HttpParams();
    protected int retryCount = 0;
    protected Converter<? extends T> converter;

    protected Request(String url) {
        this.url = url;
    }

    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value, isReplace);
        return (R) this;
    }

    public R retryCount(int retryCount) {
        if (retryCount < 0) {
            throw new IllegalArgumentException("retryCount must be >= 0");
        }
        this.retryCount = retryCount;
        return (R) this;
    }

    public R converter(Converter<? extends T> converter) {
        this.converter = converter;
        return (R) this;
    }

    /**
     * The okhttp3 request this GET or POST sends.
     */
    protected abstract okhttp3.Request buildRequest();

    private okhttp3.Response send() throws IOException {
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        okhttp3.Request request = buildRequest();
        IOException last = null;
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            try {
                return client.newCall(request).execute();
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Runs the request and converts a 2xx answer with the given converter; any other answer
     * comes back without a body.
     */
    private Response<T> run(Converter<? extends T> with) throws Throwable {
        okhttp3.Response raw = send();
        if (!raw.isSuccessful()) {
            raw.close();
            return Response.error(raw, new IOException("HTTP " + raw.code()));
        }
        if (with == null) {
            raw.close();
            return Response.success(null, raw);
        }
        return Response.success(with.convertResponse(raw), raw);
    }

    public Call<T> adapt() {
        return new Call<T>() {
            @Override
            public Response<T> execute() throws Exception {
                try {
                    return run(converter);
                } catch (Exception e) {
                    throw e;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        };
    }

    /**
     * Sends the request on a background thread. The callback converts a 2xx answer and gets
     * onSuccess; a non-2xx answer, a network failure or a conversion failure gets onError. Both
     * run on the main thread.
     */
    public void execute(final Callback<T> callback) {
        final Converter<? extends T> with = converter != null ? converter : callback;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    response = Request.this.run(with);
                } catch (Throwable t) {
                    response = Response.error(null, t);
                }
                final Response<T> result = response;
                OkGo.getInstance().getDelivery().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (result.getException() == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(result);
                        }
                    }
                });
            }
        }, "OkGo-" + url);
        worker.setDaemon(true);
        worker.start();
    }
}
