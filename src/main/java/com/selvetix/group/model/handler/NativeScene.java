/*
 * Builds handlers for native image scenes: image_picker comes from CorpCameraNavigator,
 * photo_gallery shows an image exhibition over the current activity, and upload_multiple_images
 * opens ImagePickerActivity. The last handler then waits on EventBus, first for a
 * DisplayLoadingView event that shows a loading view and then for OnUploadFinish, which hides it,
 * unregisters and reports the uploaded URLs.
 */
package com.selvetix.group.model.handler;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.utils.ConvertUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.imageloader.imagepicker.event.DisplayLoadingView;
import com.selvetix.group.imageloader.imagepicker.event.OnUploadFinish;
import com.selvetix.group.imageloader.imagepicker.model.ImageUploadResponse;
import com.selvetix.group.imageloader.imagepicker.model.MultiImagePickDto;
import com.selvetix.group.imageloader.imagepicker.ui.ImagePickerActivity;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.model.dto.ExhibitionObject;
import com.selvetix.group.model.dto.Rect;
import com.selvetix.group.model.dto.UploadMultiResult;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.ui.widget.CTLoadingView;
import com.selvetix.group.ui.widget.CorpPicExhibitionView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeScene {
    public static MessageHandler image_picker() {
        return CorpCameraNavigator.genInstance();
    }

    public static MessageHandler photo_gallery() {
        MessageHandler handler = new MessageHandler() {

            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();

                // Null data, or data whose text form is empty, ends with Illegal before any
                // parsing.
                if (null == interactionData.getData() || TextUtils.isEmpty(interactionData.getData().toString())) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }


                ExhibitionObject object =
                        JsonUtils.fromJson(JsonUtils.toJson(interactionData.getData()),
                                ExhibitionObject.class);

                // The offset arrives in dp and is converted to pixels in place on the object, so
                // the exhibitor receives pixel values.
                Rect rect = object.getOffset();
                rect.setHeight(ConvertUtils.dipToPx(rect.getHeight()));
                rect.setWidth(ConvertUtils.dipToPx(rect.getWidth()));
                rect.setLeft(ConvertUtils.dipToPx(rect.getLeft()));
                rect.setTop(ConvertUtils.dipToPx(rect.getTop()));
                // The exhibition is shown only over a BaseCorpActivity, yet Success is returned
                // either way.
                if (CorpEngine.currentActivity() instanceof BaseCorpActivity) {
                    CorpPicExhibitionView.showExhibitor((BaseCorpActivity) CorpEngine.currentActivity(), object);
                }

                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
        return handler;
    }

    public static MessageHandler upload_multiple_images() {
        MessageHandler handler = new MessageHandler() {

            // Set when DisplayLoadingView arrives and hidden in uploadFinish; it stays null if
            // that event never came or there was no current activity.
            public CTLoadingView loadingView;

            // Runs on the main thread because it builds a view and attaches it to the activity's
            // content view.
            @Subscribe(threadMode = ThreadMode.MAIN)
            public void displayLoadingView(DisplayLoadingView event) {
                Activity activity = CorpEngine.currentActivity();
                if (activity != null) {
                    loadingView =
                            new CTLoadingView((ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content), activity, null);
                    loadingView.updateLoading(true, true);
                }

            }

            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();

                if (null == interactionData.getData() || TextUtils.isEmpty(interactionData.getData().toString())) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }

                // Registers before the picker starts, so loading and upload events raised while it
                // is open reach this handler.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                MultiImagePickDto dto =
                        JsonUtils.fromJson(JsonUtils.toJson(interactionData.getData()),
                                MultiImagePickDto.class);
                Intent intent = new Intent(CorpEngine.currentActivity(), ImagePickerActivity.class);
                intent.putExtra("EXTRA_KEY_INIT_DATA", dto);
                CorpEngine.currentActivity().startActivity(intent);
                // Returns null; the answer comes later from uploadFinish.
                return null;
            }

            @Subscribe(threadMode = ThreadMode.MAIN)
            public void uploadFinish(OnUploadFinish event) {

                if (loadingView != null) {
                    loadingView.updateLoading(false, false);
                }

                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                int failCount = event.getFailCount();
                ArrayList<ImageUploadResponse> picList = event.getPicList();
                if (0 == picList.size()) {
                    if (failCount == 0) {
                        finishHandler(ResponseStatusCode.Cancel, null);
                    } else {
                        finishHandler(ResponseStatusCode.Fail, null);
                    }
                } else {
                    UploadMultiResult result = new UploadMultiResult();
                    String[] urls = new String[picList.size()];
                    for (int i = 0; i < picList.size(); i++) {
                        urls[i] = picList.get(i).getData();
                    }
                    result.setUrls(urls);
                    result.setFailCount(failCount);
                    finishHandler(ResponseStatusCode.Success, result);
                }
            }

        };
        return handler;
    }

}
