/*
 * Stand-in for EasyPermissions, bundled under this package and served by no registry: only the
 * check DeviceInfo calls.
 */
package com.velretia.sdk.common.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class EasyPermissions {

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (context.checkPermission(perm, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
