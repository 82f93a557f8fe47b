/*
 * Keeps the push tokens in a private SharedPreferences file, with one key for the brand-channel
 * token and one for the Google token, plus an in-memory copy. savePushToken writes a token and
 * broadcasts it, CtripPushMessageReceiver then calls setMemoryPushToken, and getPushToken prefers
 * that memory value over disk. Google tokens are broadcast too, so the memory value may hold
 * either kind. Every prefix other than "GL_" writes the same key, so the last brand channel to
 * report overwrites the earlier ones.
 */
package ctrip.android.pushsdkv2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 *
 * @title:  push内部使用的SP工具类
 */
public class StorageUtil {

    private static final String PUSHSDK_V2_KEY = "com_pushsdk_v2_key";
    private static final String TOKEN_KEY = "token_key";
    private static final String GOOGLE_TOKEN_KEY = "google_token_key";
    private static final String TURN_OFF_KEY = "turn_off_key";

    private static String s_token = null;

    /**将token存储到内存中*/
    public static void setMemoryPushToken(String token){
        s_token = token;
    }

    /**获取当前缓存的PushToken*/
    public static String getPushToken(Context context) {
        // When the memory value is null or empty, the stored brand token is loaded and cached. If
        // the stored value is also empty it stays "", so the next call reads disk again.
        if(TextUtils.isEmpty(s_token)){
            SharedPreferences pushSP = context.getSharedPreferences(PUSHSDK_V2_KEY, Context.MODE_PRIVATE);
            s_token = pushSP.getString(TOKEN_KEY, "");
        }
        return s_token;
    }

    /**统一保存各通道异步获取到的token，并广播通知*/
    public static void savePushToken(Context context, String token, String prefix) {
        // Only the prefix argument picks the key, and the comparison ignores case, so "gl_" also
        // counts as Google.
        boolean isGoogle = "GL_".equalsIgnoreCase(prefix);
        String type = "";
        if (isGoogle) {
            context.getSharedPreferences(PUSHSDK_V2_KEY, Context.MODE_PRIVATE)
                    .edit().putString(GOOGLE_TOKEN_KEY, token).commit();
            type = "Google";
        }
        else {
            context.getSharedPreferences(PUSHSDK_V2_KEY, Context.MODE_PRIVATE)
                    .edit().putString(TOKEN_KEY, token).commit();
            type = "Brand";
        }
        //广播token，接收方会在内存中缓存一份
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("ctrip.android.push.pushsdkv2.TOKEN");
        intent.putExtra("token",token);
        // The type is either "Google" or "Brand" and reaches CtripPushMessageReceiver.onToken
        // unchanged.
        intent.putExtra("type",type);
        context.sendBroadcast(intent);

    }

    /**
     * 获取谷歌PushToken
     * @param context
     * @return
     */
    public static String getGooglePushToken(Context context) {
        SharedPreferences pushSP = context.getSharedPreferences(PUSHSDK_V2_KEY, Context.MODE_PRIVATE);
        return pushSP.getString(GOOGLE_TOKEN_KEY, "");
    }

    /**
     * 是否已经拿到token
     *
     * @param context
     * @return
     */
    public static boolean hasTokens(Context context) {
        // The result is true if either token is non-empty. As a side effect, getPushToken may fill
        // the memory cache from disk.
        boolean tokenEmpty = TextUtils.isEmpty(getPushToken(context)) && TextUtils.isEmpty(getGooglePushToken(context));
        return !tokenEmpty;
    }
}
