// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2.Permission): the result its callers read.
package com.tbruyelle.rxpermissions2;

/**
 * The answer to a permission request: the permission name (names joined by ", " for a combined
 * answer), whether it was granted, and whether the app may still explain and ask again.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
