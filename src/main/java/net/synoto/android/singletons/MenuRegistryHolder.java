/*
 * Lazily creates a shared MenuRegistry on the first getInstance call, rechecking the field inside
 * a lock on the MenuRegistry class.
 */
package net.synoto.android.singletons;

import net.synoto.android.services.menu.MenuRegistry;

public class MenuRegistryHolder {

    private static MenuRegistry instance = null;


    public static MenuRegistry getInstance() {
        if (instance == null) {
            synchronized (MenuRegistry.class) {
                if (instance == null) {
                    instance = new MenuRegistry();
                }
            }
        }
        return instance;
    }
}
