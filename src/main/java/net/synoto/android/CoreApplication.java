package net.synoto.android;

import android.app.Application;

import net.synoto.android.javascript.JsEngineHelper;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.LocationHolder;
import net.synoto.android.singletons.SettingsHolder;
import timber.log.Timber;

public class CoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setApplication(this);
        Timber.plant(new Timber.DebugTree());
        // The script engine's bridge to the app, and its helper functions
        JsEngineHelper jsEngine = new JsEngineHelper();
        jsEngine.registerInterfaces();
        jsEngine.loadUtilities();
        // Node styles from the assets
        SettingsHolder.getInstance().loadStyleListAsync().subscribe();
        // Tracks the user's location while a screen is in front
        LocationHolder.getCallbacks();
    }
}
