/*
 * Serializable settings for a page's navigation bar: title, style, left action, previous title,
 * h5Back value, left visibility and right-side items. It is a plain holder with getters and
 * setters and no checks, and it is carried inside InitFrame.
 */
package com.selvetix.group.leoma.model;

import java.io.Serializable;

public class NavigationBarModel implements Serializable {
    /**
     * The fixed id keeps serialized instances readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 3823834977877944683L;
    private String title; // 标题文案
    private int style; // Navi的样式
    private String left; // 返回功能
    private String preTitle; // 上一页标题
    private String h5Back; // h5是否可以通过js进行绑定点击事件
    private boolean hideLeft; // left是否可见
    /**
     * Serializing an instance that has items also requires NavigationBarItem to be serializable;
     * getRight returns this same array.
     */
    private NavigationBarItem[] right; // 右侧按钮

    public String getH5Back() {
        return h5Back;
    }

    public String getLeft() {
        return left;
    }

    public String getPreTitle() {
        return preTitle;
    }

    public NavigationBarItem[] getRight() {
        return right;
    }

    public int getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHideLeft() {
        return hideLeft;
    }

    public void setH5Back(String h5Back) {
        this.h5Back = h5Back;
    }

    public void setHideLeft(boolean hideLeft) {
        this.hideLeft = hideLeft;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setPreTitle(String preTitle) {
        this.preTitle = preTitle;
    }

    public void setRight(NavigationBarItem[] right) {
        this.right = right;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
