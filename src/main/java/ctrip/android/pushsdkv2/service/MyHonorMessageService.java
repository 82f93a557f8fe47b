/*
 * Handles Honor push callbacks. A data message is forwarded as the brand broadcast, with the raw
 * data string under "data" and the brand "honor", for handleHonorMessage to parse. A new non-empty
 * token is saved with an "HN_" prefix through StorageUtil.savePushToken. A message with no data is
 * at most logged.
 */
package ctrip.android.pushsdkv2.service;

import android.content.Intent;
import android.text.TextUtils;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import ctrip.android.pushsdkv2.utils.StorageUtil;
import ctrip.foundation.util.LogUtil;

public class MyHonorMessageService  extends HonorMessageService {

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        super.onMessageReceived(msg);
        if(null!=msg){
            LogUtil.d("HonorPush", "onMessageReceived>" + msg.getData());
        }
        if(null!=msg && null!=msg.getData()) {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction("ctrip.android.push.brand.MESSAGE");
            intent.putExtra("data", msg.getData());
            intent.putExtra("brand", "honor");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String s) {
        // A null or empty token is ignored, so no bare "HN_" value is ever stored.
        if(!TextUtils.isEmpty(s)) {
            StorageUtil.savePushToken(getApplicationContext(), "HN_" + s, "HN_");
            LogUtil.d("HonorPush-onNewToken>", s);
        }


    }
}
