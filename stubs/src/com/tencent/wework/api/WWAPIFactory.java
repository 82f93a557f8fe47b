// Stand-in for the WeCom (WeChat Work) SDK's com.tencent.wework.api.WWAPIFactory (no registry
// serves that SDK). The handle it makes checks the WeCom app through PackageManager and hands
// messages to it as an Intent (action ACTION_SEND_MESSAGE, package com.tencent.wework, the
// message's fields as extras, the registered scheme as "_wwapi_schema").
package com.tencent.wework.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.wework.api.model.BaseMessage;

public class WWAPIFactory {
    public static final String WEWORK_PACKAGE = "com.tencent.wework";
    public static final String ACTION_SEND_MESSAGE = "com.tencent.wework.api.action.SEND_MESSAGE";

    private WWAPIFactory() {
    }

    public static IWWAPI createWWAPI(Context context) {
        return new WWAPIImpl(context);
    }

    private static class WWAPIImpl implements IWWAPI {
        private final Context context;
        private String schema;

        WWAPIImpl(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String schema) {
            if (TextUtils.isEmpty(schema)) {
                return false;
            }
            this.schema = schema;
            return true;
        }

        @Override
        public boolean isWWAppInstalled() {
            if (context == null) {
                return false;
            }
            try {
                context.getPackageManager().getPackageInfo(WEWORK_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWWAppSupportAPI() {
            // Any installed WeCom takes the share intent.
            return isWWAppInstalled();
        }

        @Override
        public boolean openWWApp() {
            if (!isWWAppInstalled()) {
                return false;
            }
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(WEWORK_PACKAGE);
            if (launch == null) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(WEWORK_PACKAGE);
            }
            return start(launch);
        }

        @Override
        public boolean sendMessage(BaseMessage message) {
            if (message == null || !message.checkArgs() || !isWWAppSupportAPI()) {
                return false;
            }
            Bundle extras = new Bundle();
            message.toBundle(extras);
            extras.putString("_wwapi_schema", schema);
            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.setPackage(WEWORK_PACKAGE);
            intent.putExtras(extras);
            return start(intent);
        }

        private boolean start(Intent intent) {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }
}
