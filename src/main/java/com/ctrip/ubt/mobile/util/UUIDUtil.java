/*
 * Produces visitor ids: a non-blank UBT_UUID config value is reused, otherwise a new hyphen-free
 * uppercase id is generated and, for a new visitor, saved and announced by a delayed trace event.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.os.Handler;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.eaio.uuid.UUID;

public class UUIDUtil {

    private static final String LOG_TAG = "UBTMobileAgent" + "-" + UUIDUtil.class.getSimpleName();

    /**
     * 获取用户的唯一ID，生成后保存到Config中，下次直接获取使用
     * @param context
     * @return 用户唯一ID
     */
    public static String generateAndSaveUUID(final Context context, boolean isNewVid) {
        String uuid = DispatcherContext.getInstance().getConfigString("UBT_UUID", "");
        boolean hasStoreUUID = uuid != null && uuid.trim().length() > 0;
        if( hasStoreUUID ) {                                            // 如果之前已存储UUID则直接返回
            return uuid;
        }
        try {
            // If the context-based generator throws, the catch falls back to java.util.UUID in the
            // same 32-character uppercase hex form.
            uuid = new UUID(context).toString().replaceAll("-", "").toUpperCase();            // 则生成新的UUID
            return uuid;
        }catch ( Throwable ex ) {
            LogCatUtil.e(LOG_TAG, ex.getMessage());
            uuid = java.util.UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
            return uuid;
        }finally {
            // finally runs after uuid is assigned in either branch, so the saved value is the one
            // returned; when isNewVid is false the id is not stored and the next call generates
            // another.
            if( isNewVid ) {
                sendNewVidTrace(context);
                DispatcherContext.getInstance().updateConfig("UBT_UUID", uuid);   // 将新生成的UUID保存到配置中
            }
        }
    }

    /**
     * 生成一个唯一ID
     */
    public static String generateUUID() {
        return new UUID().toString();
    }

    public static void sendNewVidTrace(final Context context) {
        try {
            Handler handler = new Handler( context.getMainLooper() );
            // The trace event runs on the main looper 6000 ms later; failures creating the Handler
            // are logged, not thrown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UBTMobileAgent.getInstance().trace( "fx.ubt.mobile.visitor.new" , null );
                }
            } , 6000 );
        } catch ( Throwable ex ) {
            LogCatUtil.e("UBTMobileAgent", ex.getMessage(), ex);
        }
    }
    private UUIDUtil(){}
}
