/*
 * Builds request beans for the native handler bridge by filling in the handler name, an
 * interaction action and optional data; the two shorter overloads use action 1.
 */
package com.selvetix.group.leoma;

import android.text.TextUtils;

import com.selvetix.group.leoma.model.LeomaInteractionBean;

public class LeomaHandlerGenerator {
    private static LeomaHandlerGenerator instance;

    private LeomaHandlerGenerator() {

    }

    /**
     * Double-checked locking creates the instance only once, even when several threads call this
     * at first use.
     */
    public static LeomaHandlerGenerator getInstance() {
        if (instance == null) {
            synchronized (LeomaHandlerGenerator.class) {
                if (instance == null)
                    instance = new LeomaHandlerGenerator();
            }
        }
        return instance;
    }



    // 生成无参数据handler
    public final LeomaInteractionBean generateLeomaHandler(String handlerName) {
        return generateLeomaHandler(handlerName, 1, null);
    }

    // 生成有参数据handler
    public final LeomaInteractionBean generateLeomaHandler(String handlerName, Object data) {
        return generateLeomaHandler(handlerName, 1, data);
    }


    /**
     * Returns null for a null or empty name instead of building a bean without a handler; data may
     * be null.
     */
    public LeomaInteractionBean generateLeomaHandler(String handlerName, int action, Object data) {
        if (TextUtils.isEmpty(handlerName)) {
            return null;
        }
        LeomaInteractionBean leomaInteractionBean = new LeomaInteractionBean();
        leomaInteractionBean.setHandler(handlerName);
        leomaInteractionBean.setInterAction(action);
        leomaInteractionBean.setData(data);
        return leomaInteractionBean;
    }

}
