package com.selvetix.group.leoma.model;

import java.io.Serializable;

/**
 * The "status" object of a bridge reply: {"code": N}, N being a ResponseStatusCode value
 * (Success 0, Illegal 99, Cancel 100, Fail 101, Deny 102, Error 103, Inaccuracy 104, ErrorTip 105).
 * A new Status has code 0.
 */
public class Status implements Serializable {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
