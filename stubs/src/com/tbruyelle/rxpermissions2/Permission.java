/*
 * Stand-in for com.tbruyelle.rxpermissions2.Permission of the RxPermissions 2 library, which no
 * package registry serves. Written from this app's callers (corpfoundation.per.PermissionHelper):
 * the outcome of one runtime permission request.
 */
package com.tbruyelle.rxpermissions2;

public class Permission {

    public final String name;
    public final boolean granted;
    /** After a denial: true while the system would still show the prompt again. */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
