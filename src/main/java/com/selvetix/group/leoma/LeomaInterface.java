/*
 * Exposes methods that page JavaScript can call: screen size in dip, the user agent, switching the
 * view's layer type, and Invoke, which parses a JSON request and passes it to the shared Leoma
 * dispatcher along with this object's delegate. Layer changes are posted to the view's thread
 * because JavaScript bridge calls arrive on a background thread.
 */
package com.selvetix.group.leoma;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.utils.ConvertUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.leoma.model.LeomaInteractionBean;

public class LeomaInterface {
    private WebViewOperationDelegate wv;
    public LeomaInterface(WebViewOperationDelegate wv){
        this.wv = wv;
    }
    /**
     * Converts the screen height once and caches it in Config, so later calls return the cached
     * value; a conversion that yields 0 is repeated on each call.
     */
    @JavascriptInterface
    public int Height(){
        if (Config.webViewHeight == 0){
            Config.webViewHeight = ConvertUtils.pxToDip(Config.ScreenHeight);
        }
        return Config.webViewHeight;
    }

    @JavascriptInterface
    public String Invoke(String dataString) {
        CorpLog.e("dataString", dataString);
        Log.d("=======tag","dataString" + dataString);
        // Null or empty input returns null, and parse errors or a handler result that is not a
        // String are caught and also return null. The raw text is stored on the bean so handlers
        // can read the original JSON.
        if (dataString != null && dataString.length() > 0) {
            try {
                LeomaInteractionBean interactionBean = JsonUtils.fromJson(dataString, LeomaInteractionBean.class);
                interactionBean.setRawData(dataString);
                return (String) Leoma.getInstance().LeomaInterActionDispatcher(interactionBean, wv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @JavascriptInterface
    public String UserAgent(){
        // Only a delegate that is itself a WebView can report its user agent; any other delegate
        // gets an empty string.
        if ( wv instanceof WebView){
            return ((WebView)wv).getSettings().getUserAgentString();
        }
        return "";
    }

    @JavascriptInterface
    public int Width(){
        if (Config.webViewWidth == 0){
            Config.webViewWidth = ConvertUtils.pxToDip(Config.ScreenWidth);
        }
        return Config.webViewWidth;
    }

    @JavascriptInterface
    public void activateHardwareLayer(){
        wv.getWebView().post(new Runnable(){
            @Override
            public void run() {
                wv.setLayerType(WebView.LAYER_TYPE_HARDWARE,null);
                CorpLog.i("LeomaLayer", "HardwareType");
            }
        });
    }

    @JavascriptInterface
    public void activateSoftwareLayer(){
        wv.getWebView().post(new Runnable(){
            @Override
            public void run() {
                wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
                CorpLog.i("LeomaLayer", "SoftwareType");
            }
        });
    }

    @JavascriptInterface
    public void inactivateLayer(){
        wv.getWebView().post(new Runnable(){
            @Override
            public void run() {
                wv.setLayerType(WebView.LAYER_TYPE_NONE,null);
                CorpLog.i("LeomaLayer", "NoneType");
            }
        });
    }
}
