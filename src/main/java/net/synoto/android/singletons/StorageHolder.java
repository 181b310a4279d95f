package net.synoto.android.singletons;

import net.synoto.android.network.RequestSender;

public class StorageHolder {

    private static RequestSender dataStore = null;
    private static c.a.b.n database = null;


    public static RequestSender getDataStore() {
        if (dataStore == null) {
            synchronized (RequestSender.class) {
                if (dataStore == null) {
                    dataStore = new RequestSender();
                }
            }
        }
        return dataStore;
    }

    public static c.a.b.n getDatabase() {
        if (database == null) {
            synchronized (c.a.b.n.class) {
                if (database == null) {
                    database = c.a.b.v.m.a(AppContextHolder.getContext());
                }
            }
        }
        return database;
    }



}
