package net.synoto.android;

import android.app.Application;

import net.synoto.android.singletons.AppContextHolder;

public class CoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setApplication(this);
    }
}
