/*
 * Wraps the Alipay share SDK handle and the Alipay payment task behind one process-wide instance.
 * generate creates the instance on first use; later calls with a non-null context swap in that
 * context and rebuild the SDK handle. isInstalled queries that handle, while pay runs the payment
 * off the main thread and reports only the status string.
 */
package com.selvetix.group.model.share;

import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.IAPApi;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.model.protocol.OnPayFinishListener;

public class AlipayApi {

    private static AlipayApi instance = null;

    private Context mContext;

    private static final String APPID = "Travel";

    private IAPApi mAlipayApi;


    private AlipayApi(Context context) {
        mContext = context;
        initSDK();
    }

    /**
     * The first call builds the instance from whatever context it gets. The no-argument overload
     * passes null, which leaves the current context and handle untouched.
     */
    public static AlipayApi generate(Context context) {
        if (instance == null) {
            instance = new AlipayApi(context);
        } else {
            if (context != null) {
                instance.mContext = context;
                instance.initSDK();
            }
        }
        return instance;
    }

    public static AlipayApi generate() {
        return generate(null);
    }

    private void initSDK() {
        mAlipayApi = APAPIFactory.createZFBApi(mContext, APPID);
    }

    public boolean isInstalled() {
        return mAlipayApi.isZFBAppInstalled();
    }

    public void pay(final String payInfo, final OnPayFinishListener completion) {
        CorpTaskDispatcher.runBackGround(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(CorpEngine.currentActivity());
                String result = alipay.pay(payInfo, true);
                PayResult payResult = new PayResult(result);
                String resultStatus = payResult.getResultStatus();

                // The listener runs on the background thread, not the UI thread, and a null
                // listener simply drops the status.
                if (completion != null) {
                    completion.finishWithResult(resultStatus);
                }
            }
        });
    }

}
