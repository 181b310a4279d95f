// Stand-in for Realm's RealmQuery (io.realm): equalTo matches a field by name through reflection.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new String[] {fieldName, value});
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, clazz);
        for (RealmObject object : realm.table(clazz)) {
            boolean matches = true;
            for (String[] condition : conditions) {
                matches &= Objects.equals(Realm.get(object, condition[0]), condition[1]);
            }
            if (matches) {
                results.add((E) object);
            }
        }
        return results;
    }
}
