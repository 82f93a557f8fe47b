/*
 * Receives WeChat's callbacks after a share, turns the result code into a ShareResult for a
 * listener and then closes itself. Both onCreate and onNewIntent rebind the WeChatApi singleton to
 * this activity and hand it the intent, so the SDK calls onResp here. The listener, the share type
 * and the toast flag are static fields that the sharing side must set before a response arrives.
 */
package com.selvetix.group.share.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.group.share.wechat.WeChatApi;
import com.selvetix.htkjtrip.share.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXBaseEntryActivity extends FragmentActivity implements IWXAPIEventHandler {
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeChatApi.generate(this).handleIntent(getIntent(), this);
	}
    
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent delivered to the already
        // running activity.
        setIntent(intent);
        WeChatApi.generate(this).handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	    //not use
	    Log.e("WXBaseEntryActivity", "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
	    Log.e("WXBaseEntryActivity", "onResp");
		// Failures pass WeChat's errStr, while cancel and success pass localized strings; any
		// other code sends no callback.
		switch (resp.errCode) {
	    case BaseResp.ErrCode.ERR_AUTH_DENIED:
	        WXBaseEntryActivity.mShareResultListener.onShareResultBlock(ShareResult.CTShareResultFail, WXBaseEntryActivity.shareTypeEnum, resp.errStr);
            // The auth-denied toast is fixed English text, unlike the localized toasts below.
            if(isShowResultToast) ShareUtil.showToast(this, "auth denied");
	        break;
	    case BaseResp.ErrCode.ERR_SENT_FAILED:
	        WXBaseEntryActivity.mShareResultListener.onShareResultBlock(ShareResult.CTShareResultFail, WXBaseEntryActivity.shareTypeEnum, resp.errStr);
	        if(isShowResultToast) ShareUtil.showToast(this, getString(R.string.share_sdk_failure));
	        break;
	    case BaseResp.ErrCode.ERR_USER_CANCEL:
	        WXBaseEntryActivity.mShareResultListener.onShareResultBlock(ShareResult.CTShareResultCancel, WXBaseEntryActivity.shareTypeEnum, getString(R.string.share_sdk_cancel));
	        if(isShowResultToast) ShareUtil.showToast(this, getString(R.string.share_sdk_cancel));
	        break;
	    case BaseResp.ErrCode.ERR_OK:
	        WXBaseEntryActivity.mShareResultListener.onShareResultBlock(ShareResult.CTShareResultSuccess, WXBaseEntryActivity.shareTypeEnum, getString(R.string.share_sdk_success));
            if(isShowResultToast) ShareUtil.showToast(this, getString(R.string.share_sdk_success));
	        break;
      default:
	        break;
	    }
	    // The activity finishes after every response, including unhandled codes, so it never stays
	    // on screen.
	    this.finish();
	}
	
	/**
	 * These are static so that values set before calling WeChat can be read here when the response
	 * arrives; the listener must be non-null for the four handled codes.
	 */
	public static ShareManager.CTShareResultListener mShareResultListener;
	public static ShareType shareTypeEnum;
	public static boolean isShowResultToast;
}
