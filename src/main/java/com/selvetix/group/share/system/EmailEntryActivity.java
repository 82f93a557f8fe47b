/*
 * A short-lived activity that turns intent extras into an email through the system chooser,
 * attaches a copy of a local image when one can be made, and reports the outcome through the
 * static listener. The caller must set shareResultListener and shareTypeEnum before starting it.
 * With no listener, onCreate sends nothing and the activity stays open. The chooser result returns
 * to onActivityResult under request code 0xFFF2, where each handled case notifies, shows a toast
 * when allowed and finishes.
 */
package com.selvetix.group.share.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class EmailEntryActivity extends Activity {
	public static final String KEY_TITLE = "email_share_title";
	public static final String KEY_CONTENT = "email_share_content";
	public static final String KEY_WEBPAGE_URL = "email_share_webpage_url";
	public static final String KEY_IMAGE_URL = "email_share_image_url";
	public static final String KEY_SHOW_RESULT_TOAST = "email_show_result_toast";
	
	/**
	 * Static, so the starter hands over the callback outside the intent; all instances share it,
	 * and the last assignment wins.
	 */
	public static ShareManager.CTShareResultListener shareResultListener;
	public static ShareType shareTypeEnum;
	private boolean isShowToast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(KEY_TITLE);
		String content = getIntent().getStringExtra(KEY_CONTENT);
		getIntent().getStringExtra(KEY_WEBPAGE_URL);
		String imageUrl = getIntent().getStringExtra(KEY_IMAGE_URL);
		
		// Result toasts are shown unless the caller passes false.
		isShowToast = getIntent().getBooleanExtra(KEY_SHOW_RESULT_TOAST, true);

		if (shareResultListener != null)  
			shareToEmail(imageUrl, content, title);


	}
	
	private void shareToEmail(String imgUrl, String content, String title) {
		
		File imageFile = null;
		boolean success = false;
		try {
			// The attachment is a copy in the share root path, and it is attached only when the
			// source file exists and the copy reports success.
			if (imgUrl != null) {	
				File sourceImgFile = new File(imgUrl);
				if (sourceImgFile.exists()) {
					String dstPath = ShareUtil.getShareRootPath(this)+"shareToEmail.png";
					imageFile = new File(dstPath);
					FileInputStream in = new FileInputStream(sourceImgFile);
					FileOutputStream out;
					try {
						out = new FileOutputStream(imageFile);
					} catch (java.io.FileNotFoundException e) {
						// If the output file cannot be opened, the input stream is closed before
						// rethrowing, and the catch below reports failure.
						in.close();
						throw e;
					}
					success = ShareUtil.copyFile(in, out);
					Log.d("tag", "copy sucess:" + success);

				}
			}
				
			Uri uri;
			Intent intent = new Intent(Intent.ACTION_SEND);
			uri = Uri.parse("mailto:");
			intent.setData(uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			
			if (imageFile != null && success) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));	
				intent.setType("image/*");
			}

			// The request code must match the check in onActivityResult.
			startActivityForResult(Intent.createChooser(intent, "请选择邮件发送系统"), 0xFFF2);
			
		} catch(Exception e) {
			// Any exception reports a failure, shows a toast when allowed and closes the activity.
			CorpLog.d("tag", "share email exception:" + e);
			if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultFail, shareTypeEnum, getString(R.string.share_sdk_failure));
			if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_failure));
			finish();
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 0xFFF2) {
			// -1 is Activity.RESULT_OK. Cancel and OK both report CTShareResultNone and differ
			// only in the message passed. Other result codes leave the activity open without
			// notifying.
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultNone, shareTypeEnum, getString(R.string.share_sdk_finish));
				if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_finish));
				finish();
				break;
			case -1:
				if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultNone, shareTypeEnum, getString(R.string.share_sdk_success));
				if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_finish));
				finish();
				break;
			default:
				break;
			}
		} else {
			// A result for any other request code still notifies and finishes.
			if (shareResultListener != null) shareResultListener.onShareResultBlock(ShareResult.CTShareResultNone, shareTypeEnum, getString(R.string.share_sdk_finish));
			if (isShowToast) ShareUtil.showToast(this, getString(R.string.share_sdk_finish));
			finish();
		}

	}
}
