package com.selvetix.group.model.protocol;

/**
 * Taps on the navigation bar's buttons and on its "more" menu rows.
 */
public interface NavigationOperationListener {

    void onClickBackButton();

    void onClickCloseButton();

    void onClickHomeButton();

    void onClickRefreshButton();

    void onClickShareButton();

    void onClickOpenUrlButton();
}
