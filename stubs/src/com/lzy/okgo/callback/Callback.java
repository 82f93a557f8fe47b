/*
 * Stand-in for OkGo's com.lzy.okgo.callback.Callback (OkGo is not served by any registry): the
 * result of Request.execute(callback). It also converts the response (Converter), and its methods
 * run on the main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;

public interface Callback<T> extends Converter<T> {

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
