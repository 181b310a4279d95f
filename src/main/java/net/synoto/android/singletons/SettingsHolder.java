/*
 * Lazily creates a shared ThemeProvider on the first getInstance call, rechecking the field inside
 * a lock on the ThemeProvider class.
 */
package net.synoto.android.singletons;

import net.synoto.android.theme.ThemeProvider;

public class SettingsHolder {

    private static ThemeProvider instance = null;


    public static ThemeProvider getInstance() {
        if (instance == null) {
            synchronized (ThemeProvider.class) {
                if (instance == null) {
                    instance = new ThemeProvider();
                }
            }
        }
        return instance;
    }


}
