package com.selvetix.group.model.protocol;

/**
 * Told when a loading view gives up waiting.
 */
public interface OnLoadingViewListener {

    void onTimeOut();
}
