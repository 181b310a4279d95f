// Stand-in for Realm's RealmResults (io.realm): the objects a query found, at the time it ran.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = realm.writable().getOrDefault(clazz, new ArrayList<>()).removeAll(this);
        clear();
        return deleted;
    }
}
