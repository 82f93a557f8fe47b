// Stand-in for the WeCom (WeChat Work) SDK's com.tencent.wework.api.IWWAPI (no registry serves
// that SDK): the handle the app talks to the WeCom app through.
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPI {

    /** Remembers the scheme WeCom answers to; false when it is empty. */
    boolean registerApp(String schema);

    /** True when the WeCom app (com.tencent.wework) is installed. */
    boolean isWWAppInstalled();

    /** True when the installed WeCom app can take a message from this SDK. */
    boolean isWWAppSupportAPI();

    /** Opens WeCom's launcher screen; false when it isn't installed. */
    boolean openWWApp();

    /** Hands the message to WeCom by an Intent; false when WeCom can't take it. */
    boolean sendMessage(BaseMessage message);
}
