package com.selvetix.group.model.event;

import android.net.Uri;

/**
 * Posted when the system file picker returns. uri is null when the user cancelled.
 */
public class OnFileSelected {
    public Uri uri;

    public OnFileSelected(Uri uri) {
        this.uri = uri;
    }
}
