/*
 * Stand-in for OkGo's com.lzy.okgo.callback.StringCallback (OkGo is not served by any registry):
 * a Callback whose result is the response body as text. onError does nothing unless overridden.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Response;

public abstract class StringCallback implements Callback<String> {

    private final StringConvert convert = new StringConvert();

    public StringCallback() {
    }

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        return convert.convertResponse(response);
    }

    @Override
    public abstract void onSuccess(Response<String> response);

    @Override
    public void onError(Response<String> response) {
        if (response.getException() != null) {
            response.getException().printStackTrace();
        }
    }
}
