package com.selvetix.group.leoma.model;

import java.io.Serializable;

/**
 * A bridge reply as the page receives it: {"status": {"code": N}, "data": ...}.
 */
public class JsNativeBaseBean implements Serializable {

    private Status status;
    private Object data;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
