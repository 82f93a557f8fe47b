/*
 * Stand-in for OkGo's com.lzy.okgo.convert.StringConvert (OkGo is not served by any registry):
 * the response body as text, in the charset the response declares (UTF-8 by default).
 */
package com.lzy.okgo.convert;

import okhttp3.ResponseBody;

public class StringConvert implements Converter<String> {

    public StringConvert() {
    }

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return body.string();
        } finally {
            response.close();
        }
    }
}
