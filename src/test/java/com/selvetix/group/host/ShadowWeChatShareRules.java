package com.selvetix.group.host;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: before handing a web page to WeChat, the WeChat SDK (WXAPiSecurityHelper) fetches
 * its share rules from WeChat's server (mp.weixin.qq.com) when it has none stored. Runs and tests
 * reach no outside host, so this shadow drops that background request, as on a device without a
 * network: the SDK then goes on exactly as it does when the fetch fails — the share is handed to
 * WeChat under no rule.
 */
@Implements(className = "com.tencent.mm.opensdk.openapi.WXAPiSecurityHelper", isInAndroidSdk = false)
public class ShadowWeChatShareRules {

    @Implementation
    protected void doRequestAsync(
            @ClassName("com.tencent.mm.opensdk.openapi.WXAPiSecurityHelper$PassContext") Object passContext) {
    }
}
