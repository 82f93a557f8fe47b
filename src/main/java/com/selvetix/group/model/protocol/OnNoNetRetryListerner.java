package com.selvetix.group.model.protocol;

/**
 * The Retry button of the no-network / load-error overlay.
 */
public interface OnNoNetRetryListerner {

    void onRetry();
}
