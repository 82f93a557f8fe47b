// Stand-in for the WeCom SDK's com.tencent.wework.api.model.WWMediaLink (no registry serves that
// SDK): a web link card — page URL, title, description and a thumbnail URL.
package com.tencent.wework.api.model;

import android.os.Bundle;
import android.text.TextUtils;

public class WWMediaLink extends BaseMessage {
    public String thumbUrl;
    public String webpageUrl;
    public String title;
    public String description;

    public WWMediaLink() {
    }

    @Override
    public String getType() {
        return "link";
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("_wwwebpageobject_thumbUrl", thumbUrl);
        bundle.putString("_wwwebpageobject_webpageUrl", webpageUrl);
        bundle.putString("_wwobject_title", title);
        bundle.putString("_wwobject_description", description);
    }

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(webpageUrl) || !TextUtils.isEmpty(title);
    }
}
