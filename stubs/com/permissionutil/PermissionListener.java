/*
 * Stand-in for the PermissionListener of the permissionutil library (not served here): what
 * became of a permission request.
 */
package com.permissionutil;

import java.util.List;

public interface PermissionListener {
    /** Every permission asked for is granted. */
    void onGranted();

    /** Denied, and the system will not ask again (or was never allowed to). */
    void onDenied(List<String> deniedPermission);

    /** Denied, and the user should be told why before the next request. */
    void onShouldShowRationale(List<String> deniedPermission);
}
