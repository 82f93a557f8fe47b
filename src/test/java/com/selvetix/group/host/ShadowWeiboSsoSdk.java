package com.selvetix.group.host;

import com.weibo.ssosdk.VisitorLoginListener;
import com.weibo.ssosdk.WeiboSsoSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: the Weibo SDK's sign-on piece (WeiboSsoSdk) loads libsharewind, a native library
 * built only for Android devices, and then signs the device in as a visitor at Weibo's server.
 * Neither exists under Robolectric, so IWBAPI.registerApp would die with UnsatisfiedLinkError.
 * This shadow plays that piece: no native library, no server call, and the visitor sign-in
 * answers at once with an empty visitor (no aid), which marks the SDK as registered as a device
 * would after a successful sign-in. Everything else in the Weibo SDK (install check, share intent,
 * result parsing) runs as served.
 */
@Implements(value = WeiboSsoSdk.class, isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {

    /** Replaces the static initialiser, whose only work is System.loadLibrary("sharewind"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The real constructor starts threads that post to Weibo's server. */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void visitorLogin(VisitorLoginListener listener) {
        if (listener != null) {
            listener.handler(new WeiboSsoSdk.VisitorLoginInfo());
        }
    }
}
