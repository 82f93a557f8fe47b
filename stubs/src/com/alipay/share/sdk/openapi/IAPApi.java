// Stand-in for the Alipay share SDK's com.alipay.share.sdk.openapi.IAPApi (libapshare; no registry
// serves it): the handle the app asks about the Alipay app through.
package com.alipay.share.sdk.openapi;

public interface IAPApi {

    /** True when the Alipay app (com.eg.android.AlipayGphone) is installed. */
    boolean isZFBAppInstalled();
}
