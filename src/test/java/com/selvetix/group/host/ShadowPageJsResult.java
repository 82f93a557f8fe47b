package com.selvetix.group.host;

import android.webkit.JsResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Robolectric's JsResult only notes a cancel and never tells the page. As a WebView
 * does, a cancelled alert/confirm answers the page (confirm() gets false).
 */
@Implements(JsResult.class)
public class ShadowPageJsResult extends ShadowJsResult {

    @RealObject
    private JsResult real;

    @Implementation
    @Override
    protected void cancel() {
        super.cancel();
        ReflectionHelpers.setField(real, "mResult", false);
        ReflectionHelpers.callInstanceMethod(real, "wakeUp");
    }
}
