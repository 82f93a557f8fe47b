/*
 * Base handler for messages from a web page's Leoma bridge. It builds a reply made of a status and
 * data, and delivers it in one of three ways chosen by the interaction mode. initMessageHandler
 * must run first to store the delegate and the interaction bean, and an execute overload resets
 * the reply bean for each request. finishHandler then fills the shared responseData and either
 * returns its JSON, pushes it to a JavaScript callback, or streams it to the WebView through a
 * pipe written on a background thread. On a non-success code it also unregisters the handler and
 * logs the failure before replying.
 */
package com.selvetix.group.leoma;

import android.webkit.WebResourceResponse;

import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.logger.LogInfo;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.leoma.model.JsNativeBaseBean;
import com.selvetix.group.leoma.model.LeomaInteractionBean;
import com.selvetix.group.leoma.model.Status;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Leoma数据返回父类
 */

public class MessageHandler implements LeomaMessageHandler {

    /**
     * Reply bean shared by every finish path. execute replaces it with a fresh one, and
     * FinishHandlerSync, FinishHandlerAsync and finishAsyncForException overwrite its status and
     * data.
     */
    public JsNativeBaseBean responseData = new JsNativeBaseBean();
    public WebViewOperationDelegate webView;
    /**
     * Write end of the pipe whose read end is the body of response. It is null until
     * prepareAsyncExecute runs and is reset to null after a failure.
     */
    public PipedOutputStream outStream;
    private WebResourceResponse response;
    public LeomaInteractionBean interactionData;

    /**
     * Serializes the reply as UTF-8 into the pipe and closes it so the reader sees end of stream.
     * When no pipe exists only responseData is updated, and any exception switches to the error
     * reply.
     */
    private void FinishHandlerAsync(ResponseStatusCode code, Object data) {
        Status status = new Status();
        try {
            status.setCode(code.value());
            responseData.setStatus(status);
            responseData.setData(data);
            if (outStream != null) {
                String jsonString = JsonUtils.toJson(responseData);
                byte[] bt = jsonString.getBytes("UTF-8");
                outStream.write(bt);
                outStream.flush();
                outStream.close();
            }
        } catch (Exception e) {
            this.finishAsyncForException();
            return;
        }
    }

    /**
     * Fallback after a pipe error: closes the pipe, sets an Error (103) status with null data and
     * replaces the response body with that JSON as a byte-array stream, so the WebView still
     * receives a complete reply.
     */
    private void finishAsyncForException() {
        try {
            if (outStream != null)
                outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        outStream = null;
        Status status = new Status();
        status.setCode(ResponseStatusCode.Error.value());
        responseData.setStatus(status);
        responseData.setData(null);
        String strData = JsonUtils.toJson(responseData);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(strData.getBytes());
        if (response != null) {
            response.setData(inputStream);
        }
    }

    /**
     * Only fills responseData; the caller serializes it.
     */
    public void FinishHandlerSync(ResponseStatusCode code, Object data) {
        Status status = new Status();
        status.setCode(code.value());
        responseData.setStatus(status);
        responseData.setData(data);
    }

    @Override
    public void execute(JsonObject jsonObject, WebResourceResponse response, WebViewOperationDelegate webView) throws UnsupportedEncodingException {
        this.response = response;
        responseData = new JsNativeBaseBean();

    }

    /**
     * Requires initMessageHandler to have set interactionData. Mode 1 returns the JSON string, or
     * null when data is null; mode 2 returns null after the callback; any other mode returns the
     * WebResourceResponse whose body is written later.
     */
    public Object finishHandler(ResponseStatusCode code, Object data) {
        // Any code other than Success, e.g. Fail (101), drops the handler from Leoma's map, resets
        // the recorded WebView and logs the handler name, the numeric code and the request data
        // before the reply is built.
        if (code != ResponseStatusCode.Success) {
            Leoma.getInstance().removeHandlerFromMap(interactionData.getHandler());
            Leoma.getInstance().resetRecordWebView();

            String log = null;
            if (interactionData.getData() != null) {
                log = interactionData.getData().toString();
            }
            LeomaLogInfo.getInstance().addLogAtErrorLevel(interactionData.getHandler(), code.value(), log);
            LeomaLogInfo.getInstance().uploadLogInfo(LogInfo.Level.INFO, LogInfo.Type.MESSAGE, null);
        }

        if (interactionData.getInterAction() == 1) {

            this.FinishHandlerSync(code, data);
            if (data == null) {
                return null;
            } else {
                return JsonUtils.toJson(responseData);
            }

        } else if (interactionData.getInterAction() == 2) {

            // Writes to the pipe only if one was prepared earlier; the reply then also reaches the
            // page through the callback below.
            this.FinishHandlerAsync(code, data);

            if (webView != null) {
                // The callback id is escaped because it is placed inside a double-quoted
                // JavaScript string literal.
                webView.executeJS("window.Leoma.CallBack(\"" + escapeJsString(String.valueOf(interactionData.getCallBack())) + "\"," + JsonUtils.toJson(responseData) + ")", null);
            }


            return null;


        } else {

            // The pipe must be connected and attached to the response before the writer thread
            // starts.
            this.prepareAsyncExecute();
            // Writing on another thread lets the WebView read the returned response while data
            // arrives, since piped streams used from a single thread can deadlock.
            new Thread(() -> this.FinishHandlerAsync(code, data)).start();

            return response;
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void initMessageHandler(WebViewOperationDelegate webView, LeomaInteractionBean interactionData) {
        this.webView = webView;
        this.interactionData = interactionData;
    }

    /**
     * Returns false, after falling back to the error reply, if the pipe cannot be set up.
     */
    public boolean prepareAsyncExecute() {
        try {
            this.response = new WebResourceResponse("application/json", "UTF-8", null);

            outStream = new PipedOutputStream();
            PipedInputStream inputStream = new PipedInputStream(outStream);
            response.setData(inputStream);
            return true;
        } catch (Exception e) {
            this.finishAsyncForException();
            return false;
        }
    }

    /**
     * Same reset as the three-argument execute, for callers without a delegate.
     */
    @Override
    public void execute(JsonObject object, WebResourceResponse response) throws UnsupportedEncodingException {
        this.response = response;
        responseData = new JsNativeBaseBean();
    }

    @Override
    public Object execute() throws UnsupportedEncodingException {
        return null;
    }


}
