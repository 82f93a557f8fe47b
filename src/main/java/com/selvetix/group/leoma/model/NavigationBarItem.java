package com.selvetix.group.leoma.model;

import java.io.Serializable;

/**
 * A button of the page's navigation bar. type: 1 close, 2 home, 3 more (opens subItem); a
 * sub-item's type: 1 refresh, 2 share, 3 open in browser.
 */
public class NavigationBarItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;
    /**
     * May be null.
     */
    private NavigationBarItem[] subItem;

    public int getType() {
        return type;
    }

    public NavigationBarItem[] getSubItem() {
        return subItem;
    }
}
