/*
 * Stand-in for OkGo's com.lzy.okgo.convert.Converter (OkGo is not served by any registry): turns
 * a successful OkHttp response into the request's result type.
 */
package com.lzy.okgo.convert;

public interface Converter<T> {

    T convertResponse(okhttp3.Response response) throws Throwable;
}
