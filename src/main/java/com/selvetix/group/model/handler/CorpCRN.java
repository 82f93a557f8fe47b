package com.selvetix.group.model.handler;

import android.text.TextUtils;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.util.DeviceUtils;

import java.io.UnsupportedEncodingException;

public class CorpCRN {

    public static MessageHandler make_call() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String phoneNumber = null;
                if (interactionData.getData() != null) {
                    phoneNumber = interactionData.getData().toString();
                }
                if(TextUtils.isEmpty(phoneNumber)){
                    return finishHandler(ResponseStatusCode.Success, null);
                }
                DeviceUtils.getInstance().dial(CorpEngine.currentActivity(), phoneNumber);
                return finishHandler(ResponseStatusCode.Success, null);

            }
        };
    }
}
