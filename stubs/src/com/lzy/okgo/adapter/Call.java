/*
 * Stand-in for OkGo's com.lzy.okgo.adapter.Call (OkGo is not served by any registry): what
 * Request.adapt() returns; execute() runs the request on the calling thread.
 */
package com.lzy.okgo.adapter;

import com.lzy.okgo.model.Response;

public interface Call<T> {

    /**
     * Blocks until the answer is in. A non-2xx answer gives a Response with that code and no
     * body; a network failure throws.
     */
    Response<T> execute() throws Exception;
}
