/*
 * Builds message handlers for page requests that pick a local file, pick and upload one, open a
 * URI in another app, show a share panel, or upload a file by its path. Each factory returns a new
 * anonymous MessageHandler. Its execute reads interactionData and reports back through
 * finishHandler with a ResponseStatusCode. The two picker handlers start the system chooser and
 * then register on the default EventBus, so the chosen file arrives later as an OnFileSelected
 * event, and they unregister when it comes. The asynchronous handlers return null from execute and
 * call finishHandler later from a callback, while open_file and share return finishHandler's
 * result at once.
 */
package com.selvetix.group.model.handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.newpermission.PermissionUtilNew;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.imageloader.imagepicker.model.ImageUploadResponse;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.model.event.OnFileSelected;
import com.selvetix.group.model.handler.bean.UploadFileBean;
import com.selvetix.group.model.handler.bean.UploadResult;
import com.selvetix.group.model.share.ShareObject;
import com.selvetix.group.model.share.SharePlatformInfo;
import com.selvetix.group.share.ShareEvent;
import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.util.FileUtils;
import com.selvetix.group.util.GetFilePathFromUri;
import com.selvetix.group.util.Utils;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.utils.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories; every call builds a fresh handler, so per-request state such as a
 * chosen upload URL never leaks between requests.
 */
public class NativeComponent {

    /**
     * The data is a semicolon-separated list of file types, and the handler answers with the
     * chosen file's path and extension as a JSON string.
     */
    public static MessageHandler choose_file() {
        MessageHandler handler = new MessageHandler() {

            private void parseData() {
                if (null != interactionData.getData()) {
                    // Splitting "a;b" gives two entries and a trailing ";" is dropped, but an
                    // empty string still yields one empty entry, so the array is not empty in that
                    // case.
                    String[] types = interactionData.getData().toString().split(";");
                    if (!IOUtils.isArrayEmpty(types)) {
                        Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                        String[] mimetypes = new String[types.length];
                        for (int i = 0; i < types.length; i++) {
                            String type = FileUtils.getIntentSpecificTypeByFileType(FileUtils.getFileType(types[i]));
                            // setType runs on each pass, so the intent's own type ends as the last
                            // entry's MIME type; the full list reaches the chooser only through
                            // EXTRA_MIME_TYPES.
                            intent1.setType(type);
                            mimetypes[i] = type;
                        }
                        intent1.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                        // CATEGORY_OPENABLE restricts the chooser to content that can be opened as
                        // a stream.
                        intent1.addCategory(Intent.CATEGORY_OPENABLE);
                        // The result is only seen through OnFileSelected, so the handler registers
                        // right after the chooser starts; the isRegistered check keeps a repeated
                        // call from registering twice, which EventBus rejects with an exception.
                        ActivityStack.Instance().curr().startActivityForResult(intent1, BaseCorpWebActivity.FILE_CHOOSER_RESULT_CODE);
                        if (!EventBus.getDefault().isRegistered(this)) {
                            EventBus.getDefault().register(this);
                        }
                    } else {
                        finishHandler(ResponseStatusCode.Illegal, null);
                    }
                } else {
                    finishHandler(ResponseStatusCode.Illegal, null);
                }
            }

            @Subscribe
            public void onFileSelected(OnFileSelected event) {
                // Unregisters before handling, so one selection answers once and later selections
                // never reach this finished handler.
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister((this));
                }
                // A null uri means nothing was chosen and is reported as Cancel rather than Error.
                if (null != event.uri) {
                    // An empty resolved path, for content that cannot be mapped to a file, ends
                    // with Error before any File is built.
                    String path = Utils.getPath(CorpContextHolder.getContext(), event.uri);
                    if (TextUtils.isEmpty(path)) {
                        finishHandler(ResponseStatusCode.Error, null);
                        return;
                    }
                    CorpLog.e("choose_file", "onFileSelected: " + path);
                    File file = new File(path);
                    if (file.exists()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("filePath", path);
                            // The extension is the text after the last dot, so "report.pdf" gives
                            // "pdf"; a name with no dot makes lastIndexOf return -1 and
                            // substring(0) returns the whole name.
                            jsonObject.put("fileType", file.getName().substring(file.getName().lastIndexOf(".") + 1));
                            finishHandler(ResponseStatusCode.Success, jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishHandler(ResponseStatusCode.Error, null);
                        }
                    } else {
                        finishHandler(ResponseStatusCode.Error, null);
                    }
                } else {
                    finishHandler(ResponseStatusCode.Cancel, null);
                }
            }

            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                // The cast needs the current activity to be a FragmentActivity. parseData runs
                // only when every requested permission is granted; otherwise the caller gets Deny
                // and no chooser opens.
                PermissionUtilNew.requestPermissions((FragmentActivity) CorpEngine.currentActivity(), 1, 64, (allGranted, grantedList) -> {
                    if (allGranted) {
                        parseData();
                    } else {
                        finishHandler(ResponseStatusCode.Deny, null);
                    }
                });
                // Returns null because the answer comes later through finishHandler, from the
                // permission callback or the event.
                return null;
            }
        };
        return handler;
    }

    /**
     * The data is JSON with a semicolon-separated fileType and an uploadUrl. The chosen file is
     * posted there and the answer carries the URL read from the server reply.
     */
    public static MessageHandler choose_file_upload() {
        MessageHandler handler = new MessageHandler() {
            // Set in parseData and read in onFileSelected after the chooser returns; it stays
            // empty if the request had no uploadUrl key.
            private String uploadUrl;

            private void parseData() {
                if (null != interactionData.getData()) {
                    try {
                        // The data is turned back into JSON text and parsed, so malformed data
                        // falls into the catch below and ends as Illegal; optString yields "" for
                        // a missing key.
                        JSONObject object = new JSONObject(JsonUtils.toJson(interactionData.getData()));
                        String[] types = object.optString("fileType").split(";");
                        uploadUrl = object.optString("uploadUrl");
                        if (!IOUtils.isArrayEmpty(types)) {
                            Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                            String[] mimetypes = new String[types.length];
                            for (int i = 0; i < types.length; i++) {
                                String type = FileUtils.getIntentSpecificTypeByFileType(FileUtils.getFileType(types[i]));
                                intent1.setType(type);
                                mimetypes[i] = type;
                            }
                            intent1.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                            intent1.addCategory(Intent.CATEGORY_OPENABLE);
                            ActivityStack.Instance().curr().startActivityForResult(intent1, BaseCorpWebActivity.FILE_CHOOSER_RESULT_CODE);
                            if (!EventBus.getDefault().isRegistered(this)) {
                                EventBus.getDefault().register(this);
                            }
                        } else {
                            finishHandler(ResponseStatusCode.Illegal, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishHandler(ResponseStatusCode.Illegal, null);
                    }

                } else {
                    finishHandler(ResponseStatusCode.Illegal, null);
                }
            }

            @Subscribe
            public void onFileSelected(OnFileSelected event) {
                // Drops this request's entry from Leoma's handler map as soon as a selection
                // arrives, before the upload finishes; finishHandler is still called on this
                // object later.
                Leoma.getInstance().removeHandlerFromMap("NativeComponent.choose_file_upload");
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister((this));
                }
                if (null != event.uri) {
                    // Resolves the path with GetFilePathFromUri, unlike choose_file, which uses
                    // Utils.getPath.
                    String path = GetFilePathFromUri.getFileAbsolutePath(CorpContextHolder.getContext(), event.uri);
                    if (TextUtils.isEmpty(path)) {
                        finishHandler(ResponseStatusCode.Error, null);
                        return;
                    }
                    CorpLog.e("choose_file", "onFileSelected: " + path);
                    File file = new File(path);
                    if (file.exists()) {
                        try {
                            List<HttpParams.FileWrapper> fileWrappers = new ArrayList<>();
                            // The part's file name is URL-encoded, so "a b.pdf" is sent as
                            // "a+b.pdf".
                            fileWrappers.add(new HttpParams.FileWrapper(file, URLEncoder.encode(file.getName()), MediaType.parse("multipart/form-data")));
                            // The multipart POST puts the file in the "file" field; its outcome
                            // reaches the caller only through the callbacks below.
                            OkGo.<String>post(uploadUrl)
                                    .addFileWrapperParams("file", fileWrappers)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onError(Response<String> response) {
                                            super.onError(response);
                                            finishHandler(ResponseStatusCode.Error, null);
                                        }

                                        @Override
                                        public void onSuccess(Response<String> response) {
                                            // Success needs HTTP 200 and a non-empty body;
                                            // anything else goes through onError, so the caller
                                            // gets Error.
                                            if (response.code() == 200 && response.body().length() > 0) {
                                                CorpLog.e("upload_file", "onSuccess: " + response.body());
                                                // The body is read as an ImageUploadResponse, and
                                                // its data field becomes the URL returned to the
                                                // caller.
                                                ImageUploadResponse body = JsonUtils.fromJson(response.body(), new TypeToken<ImageUploadResponse>(){});
                                                UploadResult uploadResult = new UploadResult();
                                                uploadResult.setUrl(body.getData());
                                                finishHandler(ResponseStatusCode.Success, uploadResult);
                                            } else {
                                                onError(response);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishHandler(ResponseStatusCode.Error, null);
                        }
                    } else {
                        finishHandler(ResponseStatusCode.Error, null);
                    }
                } else {
                    finishHandler(ResponseStatusCode.Cancel, null);
                }
            }

            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                PermissionUtilNew.requestPermissions((FragmentActivity) CorpEngine.currentActivity(), 1, 64, (allGranted, grantedList) -> {
                    if (allGranted) {
                        parseData();
                    } else {
                        finishHandler(ResponseStatusCode.Deny, null);
                    }
                });
                return null;
            }
        };
        return handler;
    }


    /**
     * The data is taken as a URI string and handed to whatever app handles ACTION_VIEW for it.
     */
    public static MessageHandler open_file() {
        MessageHandler handler = new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();

                if (null != interactionData.getData()) {
                    Uri uri = Uri.parse(interactionData.getData().toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Starting an activity from the application context, not an activity, requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CorpContextHolder.getApplication().startActivity(intent);
                    // Success is reported as soon as the activity is started; the handler does not
                    // wait for the viewer.
                    return finishHandler(ResponseStatusCode.Success, null);
                } else {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }
            }
        };
        return handler;
    }

    /**
     * Shows a share panel built from the request's title, text, URL, image and platform list. It
     * answers Success once the panel is scheduled, not when sharing ends.
     */
    public static MessageHandler share() {
        MessageHandler handler = new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();

                JSONObject object;
                try {
                    object = new JSONObject(JsonUtils.toJson(interactionData.getData()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return finishHandler(ResponseStatusCode.Error, null);
                }

                // Only the presence of "show" is checked, never its value.
                if (!(object.has("show"))) {
                    return finishHandler(ResponseStatusCode.Error, null);
                }

                // Sharing needs a current web activity; without one the caller gets Error before
                // any registration.
                if (CorpEngine.currentWebActivity() == null) {
                    return finishHandler(ResponseStatusCode.Error, null);
                }

                // Registers so a later ShareEvent can clear this request's map entry and
                // unregister it.
                if (!EventBus.getDefault().isRegistered(this))
                    EventBus.getDefault().register(this);

                ShareObject shareData = JsonUtils.fromJson(object.toString(), ShareObject.class);
                ArrayList<SharePlatformInfo> shareUIParams = shareData.getPlatforms();

                Map<Integer, String> iconMap = new HashMap<>();
                int platForms = 0;
                // Platform values are ORed into one mask, so platforms 1 and 4 give 5. iconMap is
                // keyed by platform, so a repeated platform keeps the last logo URL.
                for (SharePlatformInfo info : shareUIParams)  {
                    int platform = info.getPlatform();
                    platForms = platForms | platform;
                    iconMap.put(platform, info.getLogoUrl());
                }

                ShareManager shareManager = new ShareManager(CorpEngine.currentActivity());
                // Copied into an effectively final local because the anonymous Runnable below
                // cannot capture the reassigned platForms.
                int finalPlatForms = platForms;
                CorpTaskDispatcher.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        shareManager.doCustomShare(new ShareManager.CTShareDataSourceListener() {
                            @Override
                            public ShareModel getShareModel(ShareType shareType) {
                                ShareModel shareModel = new ShareModel(shareData.getShareTitle(), shareData.getShareInfo(), shareData.getShareUrl(), shareData.getShareImg());
                                shareModel.setIconMap(iconMap);
                                // For the ShareTypeSinaWeibo type the map entry is removed as soon
                                // as the model is built, without waiting for a share result.
                                if (shareType == ShareType.ShareTypeSinaWeibo)
                                    Leoma.getInstance().removeHandlerFromMap("NativeComponent.share");
                                return shareModel;
                            }
                        }, new ShareManager.CTShareResultListener() {
                            @Override
                            public void onShareResultBlock(ShareResult shareResult, ShareType shareType, String message) {
                                // The entry is removed on every share result, whatever shareResult
                                // holds.
                                Leoma.getInstance().removeHandlerFromMap("NativeComponent.share");
                            }
                        }, finalPlatForms);
                    }
                });
                // Returns Success right after scheduling the panel on the UI thread, before the
                // user picks a platform.
                return finishHandler(ResponseStatusCode.Success, null);
            }

            // This event is the only place where this handler unregisters from EventBus.
            @Subscribe
            public void onShareEvent(ShareEvent event) {
                Leoma.getInstance().removeHandlerFromMap("NativeComponent.share");
                if (EventBus.getDefault().isRegistered(this))
                    EventBus.getDefault().unregister(this);
            }
        };
        return handler;
    }

    /**
     * The data maps to an UploadFileBean. The file at its path is posted with its type and extra
     * parameters, and the raw server reply is passed back on success.
     */
    public static MessageHandler upload_file() {
        MessageHandler handler = new MessageHandler() {

            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                if (null != interactionData.getData()) {
                    UploadFileBean bean =
                            JsonUtils.fromJson(JsonUtils.toJson(interactionData.getData()),
                                    UploadFileBean.class);

                    // uploadUrl, fileType and filePath are all required; any empty one ends with
                    // Illegal.
                    if (TextUtils.isEmpty(bean.getUploadUrl()) || TextUtils.isEmpty(bean.getFileType()) || TextUtils.isEmpty(bean.getFilePath())) {
                        finishHandler(ResponseStatusCode.Illegal, null);
                        return null;
                    }
                    File file = new File(bean.getFilePath());
                    // Only a file on the shared storage, where the files the page chose lie, is
                    // sent; the app's own files are not.
                    if (!Utils.isInFolder(Environment.getExternalStorageDirectory(), file)) {
                        finishHandler(ResponseStatusCode.Illegal, null);
                        return null;
                    }
                    // The size is in whole kilobytes by integer division, so 600000 bytes gives
                    // 585. A missing file has length 0, so it passes this check and is caught by
                    // the exists check below.
                    long fileSize = file.length() / 1024;
                    // A limit of 0 or less turns the check off. With a limit of 500, a 585 KB file
                    // shows the request's errTips as a toast and ends with Error.
                    if (bean.getFileSize() > 0 && fileSize > bean.getFileSize()) {
                        ToastUtils.showToast(CorpContextHolder.getContext(), bean.getErrTips());
                        finishHandler(ResponseStatusCode.Error, null);
                        return null;
                    }
                    if (file.exists()) {
                        // The file goes as fileData, next to fileType and uploadParams; the result
                        // is reported only from the callbacks.
                        OkGo.<String>post(bean.getUploadUrl())
                                .params("fileData", file)
                                .params("fileType", bean.getFileType())
                                .params("uploadParams", bean.getUploadParams())
                                .execute(new StringCallback() {
                                    @Override
                                    public void onError(Response<String> response) {
                                        super.onError(response);

                                        // The caller gets ErrorTip with JSON holding Result false,
                                        // the HTTP code as Errcode, a fixed message saying the
                                        // network request failed, and an empty Response.
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("Result", false);
                                            jsonObject.put("Errcode", response.code());
                                            jsonObject.put("ErrMessage", "网络请求失败");
                                            jsonObject.put("Response", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        finishHandler(ResponseStatusCode.ErrorTip, jsonObject.toString());
                                    }

                                    @Override
                                    public void onSuccess(Response<String> response) {
                                        if (response.code() == 200 && response.body().length() > 0) {
                                            CorpLog.e("upload_file", "onSuccess: " + response.body());
                                            // The body is passed through untouched as the success
                                            // result.
                                            finishHandler(ResponseStatusCode.Success, response.body());
                                        } else {
                                            // A non-200 code or an empty body reuses onError, so
                                            // the caller gets the same ErrorTip JSON.
                                            onError(response);
                                        }
                                    }
                                });
                    } else {
                        finishHandler(ResponseStatusCode.Error, null);
                    }

                } else {
                    finishHandler(ResponseStatusCode.Illegal, null);
                }
                // Always null; every outcome, including the validation failures above, goes
                // through finishHandler.
                return null;
            }
        };
        return handler;
    }

}
