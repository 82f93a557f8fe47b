/*
 * Serializable description of a page navigation: the mode (push, modal or tab), a backward flag,
 * navigation bar settings, the target frame, the tab index and whether to update the title. When
 * the frame's site starts with "native", generateNativeHandler turns the target into a native
 * scene request in interaction mode 1, which MessageHandler.finishHandler answers synchronously.
 */
package com.selvetix.group.leoma.model;

import android.text.TextUtils;

import java.io.Serializable;

public class InitFrame implements Serializable {
    public static final int PUSH = 0;
    public static final int MODAL = 1;
    public static final int TAB = 2;


    /**
     * Defaults to 0, i.e. PUSH.
     */
    private int navi;
    private boolean backward; // 从后往前传递
    private NavigationBarModel bar;
    private FrameInfo frame;
    /**
     * Integer.MAX_VALUE marks that no tab index was set.
     */
    private int index = Integer.MAX_VALUE; // 只能在tab模式下且需知道需要切tab index
    private boolean updateTitle;

    public LeomaInteractionBean generateNativeHandler() {
        String strSite = this.frame.getSite();
        String[] ss = strSite.split("//");
        String pageName = ss[1];
        LeomaInteractionBean leomaInteractionBean = new LeomaInteractionBean();
        String handler = "NativeScene." + pageName;
        leomaInteractionBean.setHandler(handler);
        if (this.frame.getData() != null) {
            leomaInteractionBean.setData(this.frame.getData().toString());
        }
        leomaInteractionBean.setInterAction(1);
        return leomaInteractionBean;
    }

    public boolean isNavigateNativeScene() {
        boolean isNS = false;
        if (this.frame != null) {
            String strSite = this.frame.getSite();
            if (!TextUtils.isEmpty(strSite) && strSite.startsWith("native")) {
                isNS = true;
            }
        }
        return isNS;
    }

    public NavigationBarModel getBar() {
        return bar;
    }

    public FrameInfo getFrame() {
        return frame;
    }

    public int getIndex() {
        return index;
    }

    public int getNavi() {
        return navi;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isModal() {
        return navi == InitFrame.MODAL;
    }

    public boolean isPush() {
        return navi == InitFrame.PUSH;
    }

    public boolean isTab() {
        return navi == InitFrame.TAB;
    }

    public boolean isUpdateTitle() {
        return updateTitle;
    }

    public void setBackward(boolean backward) {
        this.backward = backward;
    }

    public void setBar(NavigationBarModel bar) {
        this.bar = bar;
    }

    public void setFrame(FrameInfo frame) {
        this.frame = frame;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNavi(int navi) {
        this.navi = navi;
    }

    public void setUpdateTitle(boolean updateTitle) {
        this.updateTitle = updateTitle;
    }

    @Override
    public String toString() {
        return "InitFrame{" +
                "navi=" + navi +
                ", backward=" + backward +
                ", bar=" + bar +
                ", frame=" + frame +
                ", index=" + index +
                '}';
    }
}
