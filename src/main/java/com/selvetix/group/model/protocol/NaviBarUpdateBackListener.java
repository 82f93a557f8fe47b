package com.selvetix.group.model.protocol;

/**
 * Told by the web view whether the page has its own JavaScript back handler, so the navigation
 * bar can restore its back text when it has none.
 */
public interface NaviBarUpdateBackListener {

    void shouldUpdateBackText(boolean isOpenJSBack);
}
