package com.selvetix.group.model.protocol;

/**
 * Receives the end of one upload: the server's response body, or a failure.
 */
public interface OnUploadFinishListener {

    void onSuccess(String responseBody);

    void onFailure();
}
