/*
 * A short-lived activity that opens the SMS composer with the given content, waits for it to
 * return, reports through the static listener and finishes. The composer is started in onCreate
 * whether or not a listener is set. Every reported outcome uses CTShareResultNone.
 */
package com.selvetix.group.share.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;

public class SMSEntryActivity extends Activity {
	public static final String KEY_CONTENT = "sms_share_content";
	/**是否显示分享结果提示，默认显示，传入false不显示。*/
	public static final String KEY_SHOW_RESULT_TOAST = "sms_show_result_toast";

	
	public static ShareManager.CTShareResultListener shareResultListener;
	public static ShareType shareTypeEnum;
	
	private boolean isShowToast;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = Uri.parse("smsto:");
		// ACTION_SENDTO with the smsto: URI targets messaging apps; the body goes in the sms_body
		// extra.
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		isShowToast = getIntent().getBooleanExtra(KEY_SHOW_RESULT_TOAST, true);
		it.putExtra("sms_body", getIntent().getStringExtra(KEY_CONTENT));
		// The request code must match the check in onActivityResult.
		startActivityForResult(it, 0xFFF1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0xFFF1) {
			switch (resultCode) {
			// Cancel and OK (-1) both report CTShareResultNone and differ only in toast text;
			// other result codes leave the activity open without notifying.
			case Activity.RESULT_CANCELED:
				if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultNone, shareTypeEnum, getString(R.string.share_sdk_none));
				if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_cancel));
				finish();
				break;
			case -1:
				if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultNone, shareTypeEnum, getString(R.string.share_sdk_none));
				if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_finish));
				finish();
				break;
			default:
				break;
			}
		} else {
			// A result for any other request code still notifies and finishes.
			if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultNone, shareTypeEnum, getString(R.string.share_sdk_none));
			if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_finish));
			finish();
		}
	}
}
