package com.selvetix.group.corpfoundation.listener;

/**
 * Shows or hides the loading view over a web view, after the given delay in milliseconds.
 */
public interface OnLoadingDisplayListener {

    void displayLoading(long delayTime);

    void hideLoading(long delayTime);
}
