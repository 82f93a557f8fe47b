// Stand-in for the QQ open SDK's com.tencent.tauth.IUiListener (no registry serves that SDK): the
// three outcomes of a share that QQ hands back to the calling activity.
package com.tencent.tauth;

public interface IUiListener {

    /** QQ sent the message; the argument is QQ's reply (a JSONObject, possibly empty). */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
