package com.selvetix.group.util;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.model.protocol.OnUploadFinishListener;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Sends a picture the image picker made to the upload address the page gave
 * (CorpEngine.noteUploadUrl) as a multipart form: the picture in field "file", the requested
 * width and height when set, and every entry of the page's thirdPartyExtraData as its own field.
 */
public class UploadUtil {

    private static final String TAG = "UploadUtil";

    public static void handleCameraOption(File file, final OnUploadFinishListener listener, int width, int height,
                                          JSONObject thirdPartyExtraData) {
        String uploadUrl = CorpEngine.getInstance().noteUploadUrl;
        if (file == null || !file.exists() || TextUtils.isEmpty(uploadUrl)) {
            if (listener != null) listener.onFailure();
            return;
        }
        PostRequest<String> request = OkGo.<String>post(uploadUrl);
        request.params("file", file);
        if (width > 0) {
            request.params("width", String.valueOf(width));
        }
        if (height > 0) {
            request.params("height", String.valueOf(height));
        }
        if (thirdPartyExtraData != null) {
            Iterator<String> keys = thirdPartyExtraData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                request.params(key, thirdPartyExtraData.optString(key));
            }
        }
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                CorpLog.d(TAG, "upload finished: " + response.code());
                if (listener == null) return;
                if (response.code() == 200) {
                    listener.onSuccess(response.body());
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                CorpLog.d(TAG, "upload failed");
                if (listener != null) listener.onFailure();
            }
        });
    }
}
