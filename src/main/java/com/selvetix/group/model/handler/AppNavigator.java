/*
 * Builds the bridge handlers a web page calls to open a new web frame, set its title, name a
 * back-key function, show or hide the navigation bar, report a page load result, or run a
 * JavaScript function in another loaded page. Each static factory returns a fresh anonymous
 * MessageHandler whose execute reads the interaction data, acts on the current web activity, the
 * activity stack or EventBus, and replies through finishHandler. Missing or unparseable data
 * replies Illegal, and a missing web activity or target page replies Error.
 */
package com.selvetix.group.model.handler;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.leoma.model.WebViewLoadResultBean;
import com.selvetix.group.model.event.NotifyLoadResultEvent;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.ui.fragment.WebViewComponent;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories, and the handlers they create share no state with each other.
 */
public class AppNavigator {

    public static MessageHandler init_frame() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                if (interactionData.getData() != null) {
                    // The payload may already be an InitFrame or any object whose JSON form
                    // matches one; the JSON round trip converts the latter.
                    InitFrame pageData = interactionData.getData() instanceof InitFrame ? (InitFrame) interactionData.getData() : JsonUtils.fromJson(JsonUtils.toJson(interactionData.getData()), InitFrame.class);
                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the
                    // target activity forward instead of stacking a second one, and navigation
                    // starts from the top of the activity stack.
                    ARouter.getInstance().build("/Business/WebViewActivity").withSerializable("pageData", pageData).withFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).navigation(ActivityStack.Instance().curr());
                    return finishHandler(ResponseStatusCode.Success, null);
                }
                return finishHandler(ResponseStatusCode.Illegal, null);
            }
        };
    }

    public static MessageHandler frame_title() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                // The title is the payload's toString, so a non-string payload becomes its string
                // form; null or empty replies Illegal.
                String title = interactionData.getData() == null ? null : interactionData.getData().toString();
                if (TextUtils.isEmpty(title)) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }
                BaseCorpWebActivity mWebActivity = CorpEngine.currentWebActivity();

                if (mWebActivity == null) {
                    return finishHandler(ResponseStatusCode.Error, null);
                }

                // Without a loading web view the title is dropped, yet the reply is still Success.
                if (mWebActivity.getLoadingWebView() != null) {
                    mWebActivity.getLoadingWebView().setFrameTitle(title);
                }

                return finishHandler(ResponseStatusCode.Success, null);


            }
        };
    }

    public static MessageHandler register_key_event() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                if (interactionData.getData() == null) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }
                try {
                    // The payload's toString must be JSON object text, for example with a back
                    // field naming a page function; anything else throws and replies Illegal.
                    JSONObject jsonObject = new JSONObject(interactionData.getData().toString());
                    if (jsonObject.has("back")) {
                        String backFun = jsonObject.optString("back");
                        if (!TextUtils.isEmpty(backFun)) {
                            // The function name is stored on the calling web view; an empty back
                            // value leaves any earlier one untouched.
                            webView.setJsBackMethod(backFun);
                        }

                    }

                    if (jsonObject.has("home")) {
                        jsonObject.optString("home");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }

                return finishHandler(ResponseStatusCode.Success, null);


            }
        };
    }

    public static MessageHandler display_naviBar() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                if (interactionData.getData() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(interactionData.getData().toString());
                        if (jsonObject.has("isDisplay")) {
                            // A payload without isDisplay still replies Success and changes
                            // nothing.
                            boolean isDisplay = jsonObject.optBoolean("isDisplay");

                            //主线程执行
                            CorpTaskDispatcher.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseCorpWebActivity mWebActivity = CorpEngine.currentWebActivity();
                                    if (mWebActivity != null && mWebActivity.getLoadingWebView() != null) {
                                        mWebActivity.getLoadingWebView().setIsDisplay(isDisplay);
                                    }
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return finishHandler(ResponseStatusCode.Illegal, null);
                    }

                    return finishHandler(ResponseStatusCode.Success, null);
                }
                return finishHandler(ResponseStatusCode.Illegal, null);
            }
        };
    }


    public static MessageHandler notify_load_webview_result() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();

                if (interactionData.getData() != null) {
                    // The payload is converted to WebViewLoadResultBean through JSON; a result
                    // without a URL posts nothing and replies Illegal.
                    WebViewLoadResultBean resultBean = JsonUtils.fromJson(JsonUtils.toJson(interactionData.getData()), WebViewLoadResultBean.class);
                    if (resultBean != null && !TextUtils.isEmpty(resultBean.getUrl())) {
                        // Subscribers to NotifyLoadResultEvent get the success flag and URL, and
                        // the handler replies Success right after posting.
                        EventBus.getDefault().post(new NotifyLoadResultEvent(resultBean.isSuccess(), resultBean.getUrl()));
                        return finishHandler(ResponseStatusCode.Success, null);
                    }
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }
                return finishHandler(ResponseStatusCode.Illegal, null);
            }
        };
    }


    /**
     * Runs "jsToCall" in the web view loaded from "executeWebView" when both are given.
     */
    public static MessageHandler base_handler() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();

                if (interactionData.getData() == null) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }

                JSONObject jsonObject = null;
                try {
                    // Whatever object the payload is passes through JsonUtils first; text that is
                    // not a JSON object replies Illegal.
                    jsonObject = new JSONObject(JsonUtils.toJson(interactionData.getData()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }

                if (jsonObject != null) {

                    //executeJS
                    if (jsonObject.has("executeWebView") && jsonObject.has("jsToCall")) {
                        if (CorpEngine.currentWebActivity() != null) {
                            String requestUrl = jsonObject.optString("executeWebView");
                            if (TextUtils.isEmpty(requestUrl)) {
                                // An empty executeWebView value replies Cancel rather than
                                // Illegal.
                                return finishHandler(ResponseStatusCode.Cancel, null);
                            }
                            String jsToCall = jsonObject.optString("jsToCall");
                            BaseCorpWebActivity mWebActivity = CorpEngine.currentWebActivity();

                            if (mWebActivity == null) {
                                return finishHandler(ResponseStatusCode.Error, null);
                            }
                            // The target page is found by the URL it was loaded from, and no match
                            // replies Error.
                            WebViewComponent webFragment = mWebActivity.getFragmentByUrl(requestUrl);
                            if (webFragment == null) {
                                return finishHandler(ResponseStatusCode.Error, null);
                            }

                            // A bare name gets call parentheses: refresh becomes refresh(), and
                            // refresh() is left unchanged.
                            if (!jsToCall.endsWith("()")) {
                                jsToCall = jsToCall + "()";
                            }
                            // The script runs in the target page, not in the page that sent the
                            // request, and the reply carries no payload.
                            webFragment.executeJS(jsToCall, null);

                            return finishHandler(ResponseStatusCode.Success, null);
                        }
                    }
                }


                // Payloads lacking either key, or arriving when no web activity is current, reach
                // this Success reply without running anything.
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }


}
