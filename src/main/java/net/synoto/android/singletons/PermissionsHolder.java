/*
 * Lazily creates a shared PermissionChecker on the first getInstance call, rechecking the field
 * inside a lock on this holder class before constructing it.
 */
package net.synoto.android.singletons;

import net.synoto.android.utility.permissions.PermissionChecker;

public class PermissionsHolder {

    private static PermissionChecker instance = null;


    public static PermissionChecker getInstance() {
        if (instance == null) {
            synchronized (PermissionsHolder.class) {
                if (instance == null) {
                    instance = new PermissionChecker();
                }
            }
        }
        return instance;
    }


}
