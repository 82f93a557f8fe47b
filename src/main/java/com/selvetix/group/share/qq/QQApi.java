/*
 * Keeps one shared Tencent SDK handle with the context it was built from, and uses them to check
 * for the QQ client, launch it, and send a QQ share. generate(context) creates the instance on its
 * first call. Each later call with a non-null context swaps in that context and rebuilds the SDK
 * handle, while generate() keeps the last context. shareToQQ chooses between a web page share and
 * an image-only share, and may first write a bitmap to a cache file. The stored context must be an
 * Activity when shareToQQ runs.
 */
package com.selvetix.group.share.qq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.system.QQEntryActivity;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class QQApi {
	
	/**
	 * Created by the first generate call and reused by every later call.
	 */
	private static QQApi instance;
	/**
	 * Used for package queries, toasts, cache paths and as the activity that starts the share;
	 * generate replaces it whenever it gets a non-null context.
	 */
	private Context mContext;
	
	private Tencent mTencentApi;
	public static final int SHARE_TOFRIEND = 3;
	
	private QQApi(Context context) {
		mContext = context;
		initSDK();
	}
	
	/**
	 * Example: generate(activityA) builds the instance; generate(activityB) then rebinds it to B
	 * and rebuilds the SDK handle; once the instance exists, generate(null) returns it unchanged.
	 */
	public static QQApi generate(Context context) {
		if (instance == null)
			instance = new QQApi(context);
		else {
			if (context != null) {
				instance.mContext = context;
				instance.initSDK();
			}
		}
		return instance;
	}
	
	public static QQApi generate() {
		return generate(null);
	}
	
	/**
	 * Runs on every rebind so the SDK handle always belongs to the current context.
	 */
	private void initSDK() {
		mTencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
	}
	

	/**
	 * 是否安装了QQ客户端
	 */
	public boolean isInstalled() {
		 
		boolean installed = false;
		PackageInfo packageInfo = null;

		// A NameNotFoundException means the QQ package is not installed; packageInfo stays null
		// and the method returns false.
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo("com.tencent.mobileqq",0);
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo != null) {
			installed = true;
		} 
		return installed;
	
	}
	
	public void openAPP() {
		
		// Without the client, a toast is shown and nothing is launched.
		if(!isInstalled()) {
			ShareUtil.showToast(mContext, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_app_not_install));
			return;
		}

		try {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			PackageManager packageContext = mContext.getApplicationContext().getPackageManager();
			List<ResolveInfo> applist = packageContext.queryIntentActivities(mainIntent, 0);
			// Launcher activities are sorted by display label, and every one whose package name
			// contains the QQ package string is started in that order.
			Collections.sort(applist, new ResolveInfo.DisplayNameComparator(packageContext));
			for(ResolveInfo ri : applist)
			{

				ActivityInfo activity = ri.activityInfo;
				String pactageName=activity.packageName;
				String className=activity.name;
				if(pactageName.contains("com.tencent.mobileqq"))
				{
					ComponentName componentName = new ComponentName(pactageName, className);  

					Intent intent = new Intent();  
					intent.setComponent(componentName);  
					// NEW_TASK lets startActivity work when mContext is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					mContext.startActivity(intent);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void shareToQQ(ShareModel model) {
		
		boolean fromFriend;
		
		String url	= model.getWebpageUrl();
		String img	= model.getImageUrl();
		Bitmap bmp	= model.getBitMap();
		
		// An image-only share is chosen only when there is no web page URL but there is a bitmap
		// or an image URL. Example: url empty, bmp set, img empty gives an image share; any
		// non-empty url gives a web page share.
		if (TextUtils.isEmpty(url) && (bmp != null || !TextUtils.isEmpty(img))) {
			 fromFriend = false;
		}
		else {
			 fromFriend = true;
		}
		
		// With no image path, the bitmap is saved to a cache file and that path is used; if saving
		// fails, img stays null.
		if (!fromFriend && TextUtils.isEmpty(img)) {
			img = saveBitmap(bmp);
		}
		
		boolean isShareLocalImg = !TextUtils.isEmpty(img);
		
		Bundle params = new Bundle();
		if(fromFriend) {
			// web page share
			params.putString("targetUrl", model.getWebpageUrl());
			params.putString("title", model.getTitle());
			params.putString("imageUrl", model.getImageUrl());
			// The URL is appended straight after the message, with no separator.
			params.putString("summary", model.getMessage() + model.getWebpageUrl());
			params.putInt("req_type", 1);
		} else {
			// image-only share
			if (isShareLocalImg) {
				params.putInt("req_type", 5);
				params.putString("imageLocalUrl", img);
			}
		}
		
		QQEntryActivity act = null;
		
		// An application context fails this check and throws IllegalArgumentException; exceptions
		// from the SDK call are only printed.
		if(mContext != mContext.getApplicationContext()) {
			try {
				// The SDK listener is set only when the context is a QQEntryActivity, which then
				// receives onComplete, onError or onCancel.
				act = mContext instanceof QQEntryActivity ? (QQEntryActivity)mContext : null;
				mTencentApi.shareToQQ((Activity) mContext, params, act);	
			} catch (Exception e) {
				 e.printStackTrace();
			}	
		}else{
			throw new IllegalArgumentException();
		}
			
	} 
	
	private String saveBitmap(Bitmap bmp) {
		// Falls back to the internal cache when external storage is unavailable.
		File dir = mContext.getExternalCacheDir();
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		File file = new File(dir, "qq_share_image.jpg");
		// Deleting first makes the exists check below reflect this save rather than an earlier
		// file with the same name.
		file.delete();
		ShareUtil.saveMyBitmap(file.getAbsolutePath(), bmp);
		return file.exists() ? file.getAbsolutePath() : null;
	}

}
