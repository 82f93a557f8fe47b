/*
 * Checked exception that carries either a message or a wrapped cause and holds no state of its
 * own.
 */
package com.selvetix.group.corpfoundation.per;

public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(Throwable cause) {
        super(cause);
    }
}
