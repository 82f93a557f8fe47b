// Stand-in, for runs and tests under Robolectric only, for the Alipay SDK's
// com.alipay.sdk.app.PayTask (test classes come first on the class path, so it replaces the served
// class there; the app itself compiles and ships with the served one). Alipay's payment service
// (the Alipay app, or Alipay's H5 cashier and servers) is not rebuilt, and the served PayTask can't
// run here: Robolectric's bytecode instrumentation fails on it (so no shadow can take its place),
// and uninstrumented it calls Alipay's servers. So every payment ends as the user leaving the
// cashier unpaid — Alipay's "6001" answer — unless a test's own call to setNextResult sets the next
// answer. Only the members the app calls exist.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.regex.Pattern;

public class PayTask {

    /** What Alipay answers when the user closes the cashier without paying. */
    public static final String CANCELLED =
            "resultStatus={6001};memo={The user cancelled the payment};result={}";

    /** Alipay's H5 cashier pages, which the served interceptor takes over. */
    private static final Pattern H5_CASHIER = Pattern.compile(
            "^(http|https)://(wappaygw\\.alipay\\.com/service/rest\\.htm|mclient\\.alipay\\.com/"
                    + "(service/rest\\.htm|home/exterfaceAssign\\.htm|cashier/mobilepay\\.htm)).*");

    private static String nextResult;
    private static String lastOrder;

    public PayTask(Activity activity) {
    }

    /** Blocks like the served call would, then answers in Alipay's string form. */
    public synchronized String pay(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            lastOrder = orderInfo;
            String result = nextResult != null ? nextResult : CANCELLED;
            nextResult = null;
            return result;
        }
    }

    /**
     * True when the URL is one of Alipay's H5 cashier pages: the payment is then taken over and,
     * on a background thread as the served SDK does, answered unpaid (result code 6001, no return
     * URL). Any other URL is left to the web view.
     */
    public synchronized boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        if (url == null || !H5_CASHIER.matcher(url.trim()).matches()) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                H5PayResultModel result = new H5PayResultModel();
                result.setResultCode("6001");
                result.setReturnUrl("");
                if (callback != null) {
                    callback.onPayResult(result);
                }
            }
        }).start();
        return true;
    }

    /** For a test: the answer the next payment gets, in PayTask's own string form. */
    public static synchronized void setNextResult(String result) {
        nextResult = result;
    }

    /** The order string the app handed to the last payment. */
    public static synchronized String lastOrder() {
        return lastOrder;
    }

    /** For a test: forgets the last order and any answer set for the next payment. */
    public static synchronized void reset() {
        nextResult = null;
        lastOrder = null;
    }
}
