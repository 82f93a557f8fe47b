package ctrip.android.pushsdk;

import android.content.Context;

import java.io.File;

/**
 * Paths used by the push SDK.
 */
public class PushConfig {

    private static final String PUSH_FOLDER = "pushsdk";

    /**
     * Folder for the push SDK's files (the daemon writes its log there): files/pushsdk of the
     * context the SDK was given. "" when the SDK has no context yet.
     */
    public static String getPushFolder() {
        Context context = PushSDK.getInstance().getContext();
        if (context == null) {
            return "";
        }
        File folder = new File(context.getFilesDir(), PUSH_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }
}
