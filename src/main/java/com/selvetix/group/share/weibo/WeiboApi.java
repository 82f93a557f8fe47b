/*
 * Holds one shared Weibo SDK handle, used to launch Weibo and to check whether it is installed.
 * generate creates or rebinds the static instance, and initSdk builds an AuthInfo and registers
 * the app against the current context each time a context is supplied.
 */
package com.selvetix.group.share.weibo;

import android.content.Context;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.share.system.WeiboEntryActivity;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

public class WeiboApi {
    public static final int SHARE_TO_FRIEND = 0x01;
    
    private static WeiboApi  instance= null;
    
    private  Context mContext;
    private IWBAPI mWeiboApi;
    
    private WeiboApi(Context context) {
        this.mContext = context;
        initSdk();
    }
    
    /**
     * Returns null when no instance exists and no context is given, so the first call must pass a
     * context.
     */
    public static WeiboApi generate(Context context) {
        if (instance == null) {
            if (context == null) {
                return null; 
            }
            instance = new WeiboApi(context);
        } else {
            if (context != null) {
                instance.mContext = context;
                instance.initSdk();
            }
        }
        return instance;
    }
    
    private void initSdk() {
        AuthInfo authInfo = new AuthInfo(mContext, "WEIBO_APP_KEY_PLACEHOLDER", "https://share.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mWeiboApi = WBAPIFactory.createWBAPI(mContext);
        mWeiboApi.registerApp(mContext, authInfo);
    }
    
  /**
   * Builds a throwaway API without registering it, so installation can be checked before any
   * instance exists.
   */
  public static boolean isInstalled(Context mContext) {
	    IWBAPI mWeiboApi =WBAPIFactory.createWBAPI(mContext);
	    return mWeiboApi.isWBAppInstalled();
	}
    
    
    public boolean isInstalled() {
        return mWeiboApi.isWBAppInstalled();
    }
    
    public void openApp() {
        if (!isInstalled()) {
            ShareUtil.showToast(mContext, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_app_not_install));
            return;
        }
        // Starts WeiboEntryActivity with empty strings, null and false instead of share content.
        WeiboEntryActivity.start(mContext,"","","","",null,false);
    }
}
