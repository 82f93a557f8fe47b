package com.selvetix.group.leoma.model;

/**
 * One bridge call, as the page sends it to LeomaCore.Invoke:
 * {"handler": "Class.method", "data": ..., "interAction": 1|2, "callBack": "id"}.
 * interAction 1 answers synchronously (Invoke's return value), 2 answers through
 * window.Leoma.CallBack(callBack, reply). data keeps whatever Gson made of it (objects as maps,
 * numbers as Double), or what native code put there.
 */
public class LeomaInteractionBean {

    private String handler;
    private Object data;
    private int interAction;
    private String callBack;
    /**
     * The JSON text the page sent; not part of the JSON form itself.
     */
    private transient String rawData;

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getInterAction() {
        return interAction;
    }

    public void setInterAction(int interAction) {
        this.interAction = interAction;
    }

    public String getCallBack() {
        return callBack;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
