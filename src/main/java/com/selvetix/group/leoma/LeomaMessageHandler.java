/*
 * Contract for a bridge handler: a no-argument execute that returns its result, and two execute
 * variants that take request data and a web resource response, one of which is also given the web
 * view delegate.
 */
package com.selvetix.group.leoma;

import android.webkit.WebResourceResponse;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

public interface LeomaMessageHandler {

    /**
     * @return 返回对应操作结果的字符串(json字符串),web界面的处理，没有返回.
     */
    Object execute() throws UnsupportedEncodingException;

    /**
     * @param data 请求参数
     * @param resourceResponse WebResourceResponse
     */
    void execute(JsonObject data, WebResourceResponse resourceResponse) throws UnsupportedEncodingException;

    void execute(JsonObject data, WebResourceResponse resourceResponse, WebViewOperationDelegate wv) throws UnsupportedEncodingException;

}
