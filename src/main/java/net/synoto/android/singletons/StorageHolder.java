/*
 * Lazily creates two shared objects, a RequestSender and a Volley RequestQueue, each guarded by a
 * lock on its own class. The queue is built from the stored application context, so
 * AppContextHolder must have its application set before the first getRequestQueue call.
 */
package net.synoto.android.singletons;

import net.synoto.android.network.RequestSender;

public class StorageHolder {

    private static RequestSender dataStore = null;
    private static com.android.volley.RequestQueue requestQueue = null;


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

    public static com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            synchronized (com.android.volley.RequestQueue.class) {
                if (requestQueue == null) {
                    requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(AppContextHolder.getContext());
                }
            }
        }
        return requestQueue;
    }



}
