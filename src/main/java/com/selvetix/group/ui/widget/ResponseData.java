/*
 * Holds a single appbook string with a plain getter and setter.
 */
package com.selvetix.group.ui.widget;

public class ResponseData {
    private String appbook;

    public String getAppbook() {
        return appbook;
    }

    public void setAppbook(String appbook) {
        this.appbook = appbook;
    }
}
