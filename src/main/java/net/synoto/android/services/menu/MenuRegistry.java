package net.synoto.android.services.menu;

import android.content.Context;

import net.synoto.android.singletons.AppContextHolder;

/**
 * The app's UI texts by key: string resources named menu_<Key> (res/values/menu_texts.xml).
 */
public class MenuRegistry {

    /**
     * @param key text key, e.g. "OK".
     * @return the text for the key, or the key itself when there is none.
     */
    public String getText(String key) {
        Context context = AppContextHolder.getContext();
        String name = "menu_" + key.replaceAll("[^A-Za-z0-9_]", "_");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    public String getMenuName(String key) {
        return getText(key);
    }

    public String translate(String key) {
        return getText(key);
    }

    public String getString(String key) {
        return getText(key);
    }

    public String getLabel(String key) {
        return getText(key);
    }

    public String getTranslation(String key) {
        return getText(key);
    }
}
