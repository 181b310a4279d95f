/*
 * Realm-persisted record holding a single string value, read and written through its accessors.
 */
package net.synoto.android.model;

import io.realm.RealmObject;

public class StringRecord extends RealmObject {
    private
    String value;

    public StringRecord() {
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
