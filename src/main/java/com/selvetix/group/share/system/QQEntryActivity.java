/*
 * A short-lived activity that turns intent extras into a ShareModel for QQApi and receives the
 * Tencent SDK's outcome as an IUiListener. Calling QQApi.generate(this) binds the shared QQApi to
 * this activity, so QQApi uses it both to start the share and as the SDK listener. The SDK's
 * activity result comes back through onActivityResult, is forwarded to the SDK, and reaches
 * onComplete, onError or onCancel. Those methods report through the static listener and show a
 * toast. The activity finishes after any result.
 */
package com.selvetix.group.share.system;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.qq.QQApi;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQEntryActivity extends Activity implements IUiListener {

	public static final String KEY_TITLE = "qq_share_title";
	public static final String KEY_CONTENT = "qq_share_content";
	public static final String KEY_WEBPAGE_URL = "qq_share_webpage_url";
	public static final String KEY_IMAGE_URL = "qq_share_image_url";
	public static final String KEY_IMAGE_BITMAP = "qq_share_image_bitmap";
	public static final String KEY_SHOW_RESULT_TOAST = "qq_show_result_toast";
	
	/**
	 * Must be set before the activity starts: onCreate does nothing while it is null, and the
	 * three callbacks use it without a null check.
	 */
	public static ShareManager.CTShareResultListener shareResultListener;
	public static ShareType shareTypeEnum;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(KEY_TITLE);
		String content = getIntent().getStringExtra(KEY_CONTENT);
		String webpageUrl = getIntent().getStringExtra(KEY_WEBPAGE_URL);
		String imageUrl = getIntent().getStringExtra(KEY_IMAGE_URL);
		// The bitmap arrives as a Parcelable extra; it may be null when only URLs are passed.
		Bitmap bitMap = getIntent().getParcelableExtra(KEY_IMAGE_BITMAP);

		if (shareResultListener != null)
			shareToQQ(imageUrl, webpageUrl, content, title, bitMap);

	}
	
	private void shareToQQ(String imgUrl, String webpageUrl, String content, String title, Bitmap bitMap) {
		ShareModel shareModel = new ShareModel(title, content, webpageUrl, bitMap);
		shareModel.setImageUrl(imgUrl);
		// Passing this rebinds the shared QQApi to this activity, which QQApi.shareToQQ requires
		// since it rejects an application context.
		QQApi.generate(this).shareToQQ(shareModel);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Hands the result to the SDK, with this activity as the listener.
		Tencent.onActivityResultData(requestCode,resultCode,data,this);
		// Tencent SDK request/result codes
		if (requestCode == 10100) {
			if (resultCode == 10103  ||
				resultCode == 10104 ||
				resultCode == 11103) {
				// For these codes, the data is also passed to handleResultData with this activity
				// as listener.
				Tencent.handleResultData(data, this);
			}
		}
		// Finishes after every result, whatever the codes.
		finish();

	}

	

	@Override
	public void onCancel() {
		shareResultListener.onShareResultBlock(ShareResult.CTShareResultCancel, shareTypeEnum, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_cancel));
		ShareUtil.showToast(QQEntryActivity.this, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_cancel));
	}

	@Override
	public void onComplete(Object obj) {
		shareResultListener.onShareResultBlock(ShareResult.CTShareResultSuccess, shareTypeEnum, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_success));
		ShareUtil.showToast(QQEntryActivity.this, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_success));
	}

	@Override
	public void onError(UiError error) {
		// The listener gets the SDK's error message, while the toast shows the generic failure
		// string.
		shareResultListener.onShareResultBlock(ShareResult.CTShareResultFail, shareTypeEnum, error.errorMessage);
		ShareUtil.showToast(QQEntryActivity.this, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_failure));
	}

}
