package com.selvetix.group.model.protocol;

import com.selvetix.group.model.dto.Contact;

/**
 * Receives the contact picked from the system contacts screen, or a cancel.
 */
public interface OnPickListener {

    void onPickFinish(Contact contact);

    void onPickCancel();
}
