/*
 * Keeps static references to the CoreApplication and its application context. setApplication must
 * run before either getter is used, because both return null until then.
 */
package net.synoto.android.singletons;

import android.content.Context;

import net.synoto.android.CoreApplication;

public class AppContextHolder {

    private static CoreApplication application;
    private static Context context;

    public static CoreApplication getApplication() {
        return application;
    }


    public static void setApplication(CoreApplication application) {
        AppContextHolder.application = application;
        // The application context is taken once, here, so getContext never calls into the
        // application later. Passing a null application throws NullPointerException.
        context = AppContextHolder.application.getApplicationContext();

    }


    public static Context getContext() {
        return context;
    }
}
